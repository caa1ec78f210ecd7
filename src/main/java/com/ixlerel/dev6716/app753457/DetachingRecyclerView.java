/*
 * A RecyclerView that drops its adapter after being detached from the window; the constructors
 * only forward to RecyclerView.
 */
package com.ixlerel.dev6716.app753457;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView
        extends RecyclerView {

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
        // With true, existing views are removed and recycled as the adapter becomes null.
        swapAdapter(null, true);
    }
}
