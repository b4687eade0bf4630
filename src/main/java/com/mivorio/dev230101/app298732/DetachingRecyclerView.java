/*
 * Clears the adapter every time the list leaves the window, so a detached list stops holding its
 * adapter and views.
 */
package com.mivorio.dev230101.app298732;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Releases its adapter when detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Calls the superclass first, then swaps in a null adapter with the existing views removed and
     * recycled.
     */
    @Override
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        //cleanup
        swapAdapter(null, true);
    }
}
