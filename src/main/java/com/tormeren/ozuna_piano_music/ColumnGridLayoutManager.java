/*
 * Picks a grid column count so each column's width stays close to a reference width split over the
 * span count given to the constructor. On attach it keeps a weak reference to the RecyclerView and
 * computes the count at once. If the view has no width yet, it keeps the default and registers a
 * one-shot layout listener that computes again once layout has run. Detaching clears the
 * reference, so any later computation falls back to the default.
 */
package com.tormeren.ozuna_piano_music;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached RecyclerView alive; empty until attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Tracks the last value passed to setSpanCount, for subclasses.
     */
    protected int spanCount;
    /**
     * The span count given to the constructor, which every computation starts from.
     */
    private final int defaultSpanCount;

    protected final class LayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // The listener removes itself first so it fires only once; the removal method was
            // renamed at Jelly Bean, hence the version split.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager())
                    .setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        this.defaultSpanCount = spanCount;
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null) {
            return defaultSpanCount;
        } else if(recyclerView.getWidth() == 0) {
            // Width 0 means the view has not been measured, so the computation is put off until
            // the next global layout.
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new LayoutListener(recyclerView));
            return defaultSpanCount;
        }
        Context context = recyclerView.getContext();
        if(DisplayUtils.shouldAdjustColumns(context)) {
            final int recyclerWidth = recyclerView.getWidth();
            // Target width per column: the reference width split evenly over the default count.
            final int referenceColumnWidth =
                    DisplayUtils.getReferenceWidth(context)
                            / defaultSpanCount;
            int noSpans = defaultSpanCount;
            int prevError = Integer.MAX_VALUE;
            int minError = Integer.MAX_VALUE;
            int bestSpanCount = defaultSpanCount;
            // Tries the default count through default+8 and keeps the count whose column width is
            // nearest the target, stopping once the error starts growing. Example: default 2,
            // reference 1080, target 540, view width 1600: 2 columns give 800 (error 260), 3 give
            // 533 (error 7), 4 give 400 (error 140, which is above 7), so the loop stops and
            // returns 3.
            for (int diff = 0; diff < 9; ++diff) {
                noSpans = defaultSpanCount + diff;
                int newColumnWidth =
                        recyclerWidth / noSpans;
                int minErrorCandidate =
                        Math.abs(newColumnWidth - referenceColumnWidth);
                if(minErrorCandidate < minError) {
                    minError = minErrorCandidate;
                    bestSpanCount = noSpans;
                } else if(minErrorCandidate > prevError) {
                    break;
                }
                prevError = minErrorCandidate;
            }
            return bestSpanCount;
        } else {
            return defaultSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Starts from the constructor's span count, so attaching again at the same width gives the
        // same result.
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(
            RecyclerView recyclerView,
            RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Cleared so computeSpanCount returns the default while detached.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
