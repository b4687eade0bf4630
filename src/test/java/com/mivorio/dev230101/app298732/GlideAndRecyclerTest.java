/*
 * Two Robolectric checks: that Glide, once configured, prefers ARGB_8888 decoding, and that the
 * RecyclerView in audio_main drops its adapter and item views when it is taken off the screen.
 */
package com.mivorio.dev230101.app298732;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GlideAndRecyclerTest {

    @Test
    public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The decode format is read through reflection from Glide's private decodeFormat field.
        Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
        decodeFormat.setAccessible(true);

        assertSame(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapterWhenDetached() {
        // setup() carries the activity through creation to resumed, so views added to it are laid
        // out.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.audio_main);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // The recycler's first child is expected to be a ViewGroup holding one view for each of
        // the three items.
        assertEquals(3, ((ViewGroup) recycler.getChildAt(0)).getChildCount());

        View content = activity.findViewById(android.R.id.content);
        ((ViewGroup) content).removeAllViews();

        assertNull(recycler.getAdapter());
        assertEquals(0, ((ViewGroup) recycler.getChildAt(0)).getChildCount());
    }
}
