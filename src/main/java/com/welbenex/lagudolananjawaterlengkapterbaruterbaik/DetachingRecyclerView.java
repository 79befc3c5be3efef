/*
 * A RecyclerView that gives up its adapter whenever it is detached from a window, so a detached
 * view no longer holds the adapter or its items.
 */
package com.welbenex.lagudolananjawaterlengkapterbaruterbaik;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Subclass of RecyclerView that clears its adapter on detach.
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

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach work. The true argument also removes and recycles the
        // child views that are currently shown.
        swapAdapter(null, true);
    }
}
