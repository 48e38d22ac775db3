/*
 * A RecyclerView that lets go of its adapter whenever it is detached from its window; the three
 * constructors only forward to RecyclerView's matching ones.
 */
package com.mivorio.dev396765.app385832;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        // The superclass detach runs first. Passing true to swapAdapter makes RecyclerView remove
        // and recycle its current views instead of keeping them.
        super.onDetachedFromWindow();

        // release the adapter once the view leaves the window
        swapAdapter(null, true);
    }
}
