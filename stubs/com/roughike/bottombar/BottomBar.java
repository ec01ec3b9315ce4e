// Stand-in for the com.roughike bottom-bar library (not served by any registry): a horizontal
// bar whose child views (declared in the layout) are the tabs, identified by their ids.
package com.roughike.bottombar;

import android.content.Context;
import android.support.annotation.IdRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {
    private static final float UNSELECTED_ALPHA = 0.5f;

    private int mSelectedId = View.NO_ID;
    private OnTabSelectListener mOnTabSelectListener;
    private OnTabReselectListener mOnTabReselectListener;

    private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View tab) {
            selectTabWithId(tab.getId());
        }
    };

    public BottomBar(Context context) {
        this(context, null);
    }

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views are the tabs here, unlike the library, which builds its tabs from a tab
        // XML resource.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(mTabClickListener);
        }
        if (getChildCount() > 0) {
            showSelected(getChildAt(0).getId());
        }
    }

    /**
     * Reports the currently selected tab to the new listener at once.
     */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        mOnTabSelectListener = listener;
        if (listener != null && mSelectedId != View.NO_ID) {
            listener.onTabSelected(mSelectedId);
        }
    }

    public void setOnTabReselectListener(OnTabReselectListener listener) {
        mOnTabReselectListener = listener;
    }

    /**
     * Selects the tab and reports it; the tab that is already selected is reported as reselected.
     */
    public void selectTabWithId(@IdRes int tabId) {
        if (tabId == mSelectedId) {
            if (mOnTabReselectListener != null) {
                mOnTabReselectListener.onTabReSelected(tabId);
            }
            return;
        }
        showSelected(tabId);
        if (mOnTabSelectListener != null) {
            mOnTabSelectListener.onTabSelected(tabId);
        }
    }

    private void showSelected(int tabId) {
        mSelectedId = tabId;
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            tab.setSelected(tab.getId() == tabId);
            tab.setAlpha(tab.getId() == tabId ? 1f : UNSELECTED_ALPHA);
        }
    }
}
