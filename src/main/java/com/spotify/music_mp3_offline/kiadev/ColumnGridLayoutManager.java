package com.spotify.music_mp3_offline.kiadev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This LayoutManager automatically adjusts the number of columns based on the width of the
 * recycler view and the reference grid width provided by {@link GridSettings}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{

    /**
     * Mirrors the last value passed to setSpanCount. Counts adjusted by calculateSpanCount go to
     * the superclass alone, so each recalculation starts from the requested count.
     */
    protected int spanCount;
    /**
     * Weak, so a detached RecyclerView is not kept alive. It is cleared on detach, and
     * calculateSpanCount then returns the requested count.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int defaultSpanCount)
    {
        super(context, defaultSpanCount);
    }

    /**
     * Set the number of columns for the grid.
     *
     * @param spanCount The desired number of columns in the grid
     */
    @Override
    public void setSpanCount(int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view)
    {
        super.onAttachedToWindow(view);
        this.recyclerView = new WeakReference<>(view);
        super.setSpanCount(calculateSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerView = new WeakReference<>(null);
    }

    /**
     * Calculates the actual span size (number of columns). When the adaptive grid is enabled,
     * this picks the column count, from the requested one up to eight more, whose column width
     * is closest to the reference grid width divided by the requested count.
     *
     * @param spanCount The requested number of columns, not taking into account any spacing issues.
     **/
    protected final int calculateSpanCount(int spanCount)
    {

        final RecyclerView recyclerView_ = this.recyclerView.get();
        if (recyclerView_ == null)
        {
            return spanCount;
        }

        final int availableWidth = recyclerView_.getWidth();

        // A width of 0 means the view has not been laid out yet. The count is recalculated after
        // the next layout pass, and the requested count is kept meanwhile.
        if (availableWidth == 0)
        {
            {
                recyclerView_.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView_));
            }
            return spanCount;
        }

        final Context context = recyclerView_.getContext();

        if (GridSettings.isAdaptiveGrid(context))
        {
            // spanCount must be nonzero. Example: width 1080, reference 720, requested 2 gives a
            // target of 360. A count of 2 gives 540 (delta 180), 3 gives 360 (0), and 4 gives 270
            // (90), so the loop stops and returns 3.
            final int targetColumnWidth = GridSettings.getReferenceGridWidth(context) / spanCount;
            final int minSpanDelta = 9;
            int minDelta = Integer.MAX_VALUE;
            int minSpanCount = spanCount;
            int lastDelta = Integer.MAX_VALUE;
            for (int adjustedSpanCount = spanCount;
                 adjustedSpanCount < spanCount + minSpanDelta;
                 ++adjustedSpanCount)
            {
                final int columnWidth = availableWidth / adjustedSpanCount;
                final int delta = Math.abs(columnWidth - targetColumnWidth);
                if (delta < minDelta)
                {
                    minDelta = delta;
                    minSpanCount = adjustedSpanCount;
                } else if (delta > lastDelta)
                {
                    break;
                }
                lastDelta = delta;
            }
            return minSpanCount;
        } else
        {
            return spanCount;
        }
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener
    {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            // Removed first so the listener runs only once. The JELLY_BEAN name replaced
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else
            {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
