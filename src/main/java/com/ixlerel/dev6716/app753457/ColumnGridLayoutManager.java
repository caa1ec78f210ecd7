/*
 * Recomputes the span count whenever the manager is attached to a RecyclerView, and again after
 * the next global layout if the view had no width yet. setSpanCount records a minimum; computed
 * counts bypass it and go straight to the base class, so every recompute starts from that minimum.
 */
package com.ixlerel.dev6716.app753457;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Subclass of GridLayoutManager that adjusts span count automatically
 * so that column width comes closest to a reference width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Held weakly, so the manager does not keep a view alive; it is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int minSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int computeSpanCount(int minSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return minSpanCount;
        }

        // Width 0 means the view has not been laid out yet.
        if (recyclerView.getWidth() == 0) {

            // not laid out yet; recompute once layout is done
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
            return minSpanCount;
        }

        final Context context = recyclerView.getContext();

        if (ThemeUtils.hasSecondaryColumn(context)) {
            final int recyclerViewWidth = recyclerView.getWidth();
            final int secondaryColumnWidth = ThemeUtils.getSecondaryColumnWidth(context);
            // Example: a secondary width of 600 and a minimum of 2 give a target of 300. With a
            // view width of 1000, 2 columns are 500 wide (diff 200), 3 are 333 (diff 33), and 4
            // are 250 (diff 50, worse), so the loop stops and returns 3. Ties keep the smaller
            // count.
            final int targetColumnWidth = secondaryColumnWidth / minSpanCount;
            final int maxSpanCount = minSpanCount + 8;
            int bestSpanCount = minSpanCount;
            int bestAbsSizeDiff = Integer.MAX_VALUE;
            int currentAbsSizeDiff;

            for (int idx = 0; idx <= (maxSpanCount - minSpanCount); idx++) {
                final int newSpanCount = minSpanCount + idx;
                final int newColumnWidth = recyclerViewWidth / newSpanCount;
                currentAbsSizeDiff = Math.abs(newColumnWidth - targetColumnWidth);
                if (currentAbsSizeDiff < bestAbsSizeDiff) {
                    bestAbsSizeDiff = currentAbsSizeDiff;
                    bestSpanCount = newSpanCount;
                } else if (currentAbsSizeDiff > bestAbsSizeDiff) {
                    // Column width only shrinks as the count grows, so once the difference
                    // worsens, later counts cannot do better.
                    break;
                }
            }

            return bestSpanCount;
        }

        return minSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView view) {
        super.onAttachedToWindow(view);

        this.recyclerViewRef = new WeakReference<>(view);
        // minSpanCount holds the minimum last passed to setSpanCount; computed counts go to the base
        // class only, so each recompute starts from that minimum again.
        super.setSpanCount(this.computeSpanCount(this.minSpanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView view, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int minSpanCount) {
        super.setSpanCount(minSpanCount);

        this.minSpanCount = minSpanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView view;

        public SpanUpdateListener(final RecyclerView view) {
            super();

            this.view = view;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Removed first so the listener fires only once; before API 16 the method had the
                // older removeGlobalOnLayoutListener name.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            // The qualified super call bypasses the overridden setSpanCount, so minSpanCount is
            // not replaced by the computed count.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(minSpanCount));
        }
    }
}
