// Stand-in for the q.rorbin VerticalTabLayout library (not served by any registry): a column of
// tabs bound to a ViewPager, one per page, titled by the adapter's getPageTitle; a tapped tab shows
// its page and a page change selects its tab.
package q.rorbin.verticaltablayout;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import q.rorbin.verticaltablayout.widget.ITabView;
import q.rorbin.verticaltablayout.widget.TabView;

public class VerticalTabLayout extends LinearLayout {
    private ViewPager mViewPager;
    private int mSelectedPosition;

    public VerticalTabLayout(Context context) {
        this(context, null);
    }

    public VerticalTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /**
     * Makes one tab per page of the pager's adapter, which must be set already.
     */
    public void setupWithViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        removeAllViews();
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            final int position = i;
            TabView tab = new TabView(getContext());
            CharSequence title = viewPager.getAdapter().getPageTitle(i);
            tab.setTitle(new ITabView.TabTitle.Builder()
                    .setContent(title == null ? "" : title.toString()).build());
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setTabSelected(position);
                }
            });
            addView(tab, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showSelected(position);
            }
        });
        showSelected(viewPager.getCurrentItem());
    }

    public int getTabCount() {
        return getChildCount();
    }

    public TabView getTabAt(int position) {
        return (TabView) getChildAt(position);
    }

    /**
     * Selects the tab and shows its page at once: a smooth scroll still running when the pager's
     * width changes ends at the page's absolute offset, which differs from the page's place when
     * the pager first opened on another page.
     */
    public void setTabSelected(int position) {
        showSelected(position);
        mViewPager.setCurrentItem(position, false);
    }

    public int getSelectedTabPosition() {
        return mSelectedPosition;
    }

    private void showSelected(int position) {
        mSelectedPosition = position;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
