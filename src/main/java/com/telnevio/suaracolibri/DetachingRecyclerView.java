package com.telnevio.suaracolibri;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Drops its adapter when detached from the window, so the adapter can be garbage collected.
 */
public class DetachingRecyclerView extends  RecyclerView {
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current item views. The list stays empty
        // after reattaching until an adapter is set again.
        swapAdapter(null, true);
    }

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
