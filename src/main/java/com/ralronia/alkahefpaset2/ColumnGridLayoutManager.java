/*
 * Lays out a RecyclerView grid whose column count can grow to fit the view's measured width. The
 * app's requested count is kept in spanCount, and the computed count is passed straight to
 * GridLayoutManager. When the grid attaches to a window, onAttachedToWindow records the
 * RecyclerView and recomputes the count. If the view has no width yet, a one-shot global layout
 * listener waits for the first layout, then computes the count and removes itself. Detaching
 * clears the reference, so a later computation returns the base count unchanged.
 */
package com.ralronia.alkahefpaset2;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * Empty while detached; computeSpanCount then returns its argument unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef;
    /**
     * The span count that the app set, by the constructor or setSpanCount. Each computation starts
     * from it; the computed counts go straight to GridLayoutManager, so a re-attach does not add
     * columns again.
     */
    protected int spanCount;

    /**
     * Removes itself on the first layout pass, so each registration recomputes the count only
     * once.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public final void onGlobalLayout() {
            View view = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Calls GridLayoutManager directly so that the stored base spanCount is not
            // overwritten by the computed value.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.recyclerRef = new WeakReference<>(null);
    }

    /**
     * Searches counts from spanCount to spanCount+8 for the one whose column width is closest to
     * the target width. For example, if getTargetWidth returns 720 and spanCount is 2, the target
     * column is 360; at width 1080, 2 columns give a difference of 180 and 3 give 0; 4 give 90,
     * which is larger than the previous difference, so the loop stops and returns 3.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerRef.get();
        if (recyclerView == null) {
            return spanCount;
        } else if (recyclerView.getWidth() == 0) {
            // Every call made while the width is zero registers another listener, and each
            // listener repeats the computation once layout has run.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return spanCount;
        } else {
            Context context = recyclerView.getContext();
            if (ScreenUtils.isAdaptiveGrid(context)) {
                int recyclerViewWidth = recyclerView.getWidth();

                int columnWidth = ScreenUtils.getTargetWidth(context) / spanCount;

                int smallestDiff = Integer.MAX_VALUE;
                int bestSpanCount = spanCount;
                int previousDiff = Integer.MAX_VALUE;

                // Try up to nine more columns, stopping once the width difference grows again
                for (int i = 0; i < 9; ++i) {
                    int newSpanCount = spanCount + i;
                    int actualColumnWidth = recyclerViewWidth / newSpanCount;
                    int newDiff = Math.abs(actualColumnWidth - columnWidth);
                    if (newDiff < smallestDiff) {
                        smallestDiff = newDiff;
                        bestSpanCount = newSpanCount;
                    } else if (newDiff > previousDiff) {
                        break;
                    }

                    previousDiff = newDiff;
                }

                return bestSpanCount;
            } else {
                return spanCount;
            }
        }
    }

    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Set before computing, because computeSpanCount reads the width through this reference.
        recyclerRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
