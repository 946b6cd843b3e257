/*
 * A RecyclerView that gives up its adapter whenever it leaves its window, so a detached list keeps
 * no reference to the adapter or to the adapter's data.
 */
package com.brameria.lagupancepondaagkenangan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Runs after the superclass detach; passing true removes and recycles the current child
        // views instead of keeping them for a later adapter.
        swapAdapter(null, true);
    }

}
