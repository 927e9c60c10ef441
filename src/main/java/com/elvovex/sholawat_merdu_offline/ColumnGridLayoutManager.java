package com.elvovex.sholawat_merdu_offline;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * On large screens, picks a column count that keeps each column close to the width it would have
 * at the base count across the full screen.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * This field has no initializer. The value stored by setSpanCount during the super constructor
     * is therefore kept as the base count; recalculations set the span through super and leave it.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int baseSpanCount) {
        RecyclerView rc = recyclerViewRef.get();
        if (rc == null) {
            return baseSpanCount;
        }

        // Before the first layout the width is 0. Keep the base count for now and recompute once
        // after layout.
        if (rc.getWidth() == 0) {
            ViewTreeObserver observer = rc.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ColumnLayoutListener(rc));
            return baseSpanCount;
        }

        Context context = rc.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            // Get the measured width of the RecyclerView
            int currentWidth = rc.getWidth();
            // Calculate desired width for each column (base width layout)
            int screenWidth = ScreenUtils.getScreenWidth(context);
            // baseSpanCount must be positive. Example: screen 1200 and base 3 give a desired width
            // of 400. A RecyclerView 1600 wide tests 3 columns (533, off by 133), then 4 (400, off
            // by 0), then 5 (320, off by 80). The difference grows at 5, so 4 wins.
            int desiredColumnWidth = screenWidth / baseSpanCount;
            // Calculate best number of columns to display the items
            int resultSpanCount = baseSpanCount;
            int testSpanCount, columnWidth, widthDif, minWidthDif = Integer.MAX_VALUE;
            // Keep the last value of width difference
            int lastWidthDif = Integer.MAX_VALUE;
            // Check span count values from baseSpanCount up to baseSpanCount + 8
            for (int i = 0; i < 9; i++) {
                // Test a span count value
                testSpanCount = baseSpanCount + i;
                // Check the current column width
                columnWidth = currentWidth / testSpanCount;
                // Get the absolute difference between desired column width and calculated column width
                widthDif = Math.abs(columnWidth - desiredColumnWidth);
                // If the width difference is less than previous calculated difference, keep it as the new better span count
                if (widthDif < minWidthDif) {
                    resultSpanCount = testSpanCount;
                    minWidthDif = widthDif;
                } else {
                    // Widths only shrink as the count rises, so once the difference grows again,
                    // later counts cannot do better.
                    if (widthDif > lastWidthDif) {
                        // The difference is growing again, so the best span count was already found
                        break;
                    }
                }
                lastWidthDif = widthDif;
            }
            return resultSpanCount;
        } else {
            return baseSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Recompute on attach, because the width available may differ from the last attachment.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Clearing the reference makes calculateSpanCount fall back to the base count while
        // detached, and it does not keep the view alive.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView view) {
            recyclerView = view;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // The listener removes itself first, so each registration causes exactly one
            // recalculation.
            // Before API 16 only the deprecated removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
