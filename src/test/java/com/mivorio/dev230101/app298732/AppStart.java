/*
 * Drives the app end to end in one Robolectric test. It resolves the launcher activity from the
 * package manager, builds it through its full setup, and reads the action-bar title and the list
 * rows. It then taps the first row, asks the audio service what it now plays, renders the whole
 * window into a bitmap and writes that as a PNG. Each step that sets work off is followed by
 * host.settle(), so the host can do the services' part before anything is read, and host.close()
 * ends the run.
 */
package com.mivorio.dev230101.app298732;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches the manifest's launcher activity as a user does, with
 * AppHost playing Android's part for the services, prints the screen's title and rows, taps the
 * first row, prints what plays and saves a screenshot as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // The class started is whichever activity the manifest names as launcher; asSubclass makes
        // the run fail with ClassCastException unless that class is Audio33106 or a subclass of
        // it.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Audio33106 activity = (Audio33106) Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Audio33106.class), launch)
                .setup().get();
        // Settled after setup so the services started while the screen was created have done their
        // part before the title and rows are read.
        host.settle();

        System.out.println("Title: " + activity.getActionBar().getTitle());
        // The recycler's first child is taken as the container of the rows, and each row is read
        // as a TextView; a row of another view type would fail the cast.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ": " + ((TextView) rows.getChildAt(i)).getText());
        }
        rows.getChildAt(0).performClick();
        host.settle();
        // The service is looked up under SoundboardService's class name but used through
        // AudioService.
        AudioService service = (AudioService) host.service(SoundboardService.class.getName());
        System.out.println("Tapped row 1; now " + service.getPlaybackState() + ": " + service.getNowPlayingText()
                + " (" + service.getPlaylist().folder + "/" + service.getCurrentItem().uri + ")");

        View screen = activity.getWindow().getDecorView();
        // Measured and laid out by hand at exactly 480x800, the same size as the bitmap below, so
        // the drawing fills it without clipping.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so a target folder must exist
        // there or FileOutputStream throws.
        File file = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        host.close();
    }
}
