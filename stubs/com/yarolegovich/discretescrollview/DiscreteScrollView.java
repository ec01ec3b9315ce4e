// Stand-in for the com.yarolegovich discrete-scrollview library (not served by any registry): a
// horizontal RecyclerView that settles one item in its centre, reports that item as the current
// one and lets an item transformer scale the items by their distance from the centre.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.util.ArrayList;
import java.util.List;

public class DiscreteScrollView extends RecyclerView {
    private final LinearLayoutManager mLayoutManager;
    private final LinearSnapHelper mSnapHelper = new LinearSnapHelper();
    private final List<OnItemChangedListener> mOnItemChangedListeners = new ArrayList<>();
    private ScaleTransformer mItemTransformer;
    private int mCurrentItem;
    private int mReportedItem = NO_POSITION;

    private final Runnable mReportCurrentItem = new Runnable() {
        @Override
        public void run() {
            reportCurrentItem();
        }
    };

    public interface OnItemChangedListener<T extends ViewHolder> {
        void onCurrentItemChanged(@Nullable T viewHolder, int adapterPosition);
    }

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(mLayoutManager);
        // The side paddings let the first and the last item reach the centre.
        setClipToPadding(false);
        mSnapHelper.attachToRecyclerView(this);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                transformItems();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                View centreView = mSnapHelper.findSnapView(mLayoutManager);
                if (newState == SCROLL_STATE_IDLE && centreView != null) {
                    mCurrentItem = getChildAdapterPosition(centreView);
                    reportCurrentItem();
                }
            }
        });
    }

    public <T extends ViewHolder> void addOnItemChangedListener(OnItemChangedListener<T> listener) {
        mOnItemChangedListeners.add(listener);
    }

    /**
     * Takes only a ScaleTransformer in this stub, unlike the library, which accepts any
     * DiscreteScrollItemTransformer.
     */
    public void setItemTransformer(ScaleTransformer transformer) {
        mItemTransformer = transformer;
        transformItems();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    @Override
    public void scrollToPosition(int position) {
        mCurrentItem = position;
        super.scrollToPosition(position);
    }

    /**
     * Scrolls until the item at the position stands in the centre.
     */
    @Override
    public void smoothScrollToPosition(int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }
        };
        scroller.setTargetPosition(position);
        mLayoutManager.startSmoothScroll(scroller);
    }

    /**
     * Pads both sides by half the free width around an item (laying out again when that changes),
     * so an item laid out at the start stands in the centre; then reports the current item.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (getChildCount() == 0) {
            return;
        }
        int padding = (getWidth() - getChildAt(0).getWidth()) / 2;
        if (padding != getPaddingLeft()) {
            setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
            mLayoutManager.scrollToPosition(mCurrentItem);
            super.onLayout(changed, l, t, r, b);
        }
        transformItems();
        if (mCurrentItem != mReportedItem) {
            post(mReportCurrentItem);
        }
    }

    private void transformItems() {
        if (mItemTransformer == null) {
            return;
        }
        float centre = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float distance = ((child.getLeft() + child.getRight()) / 2f - centre) / child.getWidth();
            mItemTransformer.transformItem(child, Math.max(-1f, Math.min(1f, distance)));
        }
    }

    @SuppressWarnings("unchecked")
    private void reportCurrentItem() {
        if (mCurrentItem == mReportedItem) {
            return;
        }
        mReportedItem = mCurrentItem;
        ViewHolder holder = findViewHolderForAdapterPosition(mCurrentItem);
        for (OnItemChangedListener listener : mOnItemChangedListeners) {
            listener.onCurrentItemChanged(holder, mCurrentItem);
        }
    }
}
