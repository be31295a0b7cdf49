package com.fenmeno.songs.ikhits;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A RecyclerView LayoutManager that adjusts its span count to the width of the RecyclerView, and attempts to
 * equalize the widths of the columns across all devices.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /** Record the span count, in case it should be different from the one used in the super class's constructor. */
    protected int spanCount;
    /** Record the recyclerView, for use in adjusting the span count. */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /** Returns the ideal column count for the specified span count, in an attempt to equalize the widths
     * of the columns across all devices. */
    protected final int computeSpanCount(final int spanCount) {
        // With no attached RecyclerView, the requested count is returned unchanged.
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        int adjustedSpanCount = spanCount;

        // Width is 0 before the first layout. The listener recomputes once the layout is done, and
        // the requested count is kept until then.
        if (recyclerView.getWidth() == 0) {
            // RecyclerView hasn't been laid out yet; re-calculate once its layout is done.
            RecyclerLayoutListener recyclerLayoutListener = new RecyclerLayoutListener(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(recyclerLayoutListener);
        } else {
            final Context context = recyclerView.getContext();
            // Only large screens are adjusted; other screens keep the requested count.
            if (DisplayUtils.isLargeScreen(context)) {
                int measuredRecyclerWidth = recyclerView.getWidth();

                final int maxIconWidth = DisplayUtils.getMaxIconWidth(context);
                // Calculate what the measuredRecyclerWidth / spanCount should be
                final int idealColumnWidth = (maxIconWidth / spanCount);
                int bestSpanCountSoFar = spanCount;
                int bestDifferenceSoFar = Integer.MAX_VALUE; // ..abs(idealColumnWidth - actualColumnWidth)
                int previousDifference = Integer.MAX_VALUE;
                int actualColumnWidth;
                int differenceFromIdeal;

                // Pick the column count whose width is closest to the ideal width, stopping once the difference grows.
                for (int i = 0; i < 9; i++) {
                    // Try spanCount + i columns.
                    actualColumnWidth = measuredRecyclerWidth / (spanCount + i);
                    differenceFromIdeal = Math.abs(actualColumnWidth - idealColumnWidth);
                    if (differenceFromIdeal < bestDifferenceSoFar) {
                        bestSpanCountSoFar = spanCount + i;
                        bestDifferenceSoFar = differenceFromIdeal;
                    } else if (differenceFromIdeal > previousDifference) {
                        // We're not getting closer to the ideal anymore.
                        break;
                    }
                    // Updated even when not the best, so the loop stops at the first rise after
                    // any improvement.
                    previousDifference = differenceFromIdeal;
                }

                adjustedSpanCount = bestSpanCountSoFar;
            }
        }

        return adjustedSpanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // spanCount holds the count that was asked for, so every attach starts from it: the
        // adjusted count goes to the superclass alone.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // While detached, computeSpanCount returns its input unchanged.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Records the count that was asked for, so computeSpanCount starts from it.
        this.spanCount = spanCount;
    }

    /** A ViewTreeObserver OnGlobalLayoutListener used to recalculate the span count only when the parent RecyclerView is available. */
    protected final class RecyclerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Strong reference, held only until onGlobalLayout runs and removes this listener.
         */
        private RecyclerView recyclerView;

        public RecyclerLayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before recomputing, so it fires once. If the width is
            // still 0, computeSpanCount registers a fresh one. removeOnGlobalLayoutListener only
            // exists from API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
