package kz.meltarex.uspevayka.fragment.forparents;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.ksoichiro.android.observablescrollview.Scrollable;

import java.util.ArrayList;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.adapter.NavigationAdapter;
import kz.meltarex.uspevayka.database.DBHelper;

/**
 * Tasks tab: a header image with a tab strip of the children over a pager holding one
 * GroupTasksFragment per child. The header moves up with the current page's list until only the
 * tab strip is left; the image moves at half that speed.
 */
public class GroupTasksShellFragment extends Fragment {

    private ViewPager mPager;
    private NavigationAdapter mPagerAdapter;
    private TabLayout mTabLayout;
    private View mHeader;
    private View mHeaderImage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_tasks_shell, container, false);

        mHeader = view.findViewById(R.id.flGroupTasksHeader);
        mHeaderImage = view.findViewById(R.id.ivGroupTasksHeader);
        mTabLayout = (TabLayout) view.findViewById(R.id.tlChildren);
        mPager = (ViewPager) view.findViewById(R.id.vpGroupTasks);

        // One page per child, in the order getChildren returns them.
        mPagerAdapter = new NavigationAdapter(getChildFragmentManager(),
                new ArrayList<>(new DBHelper(getActivity()).query().getChildren()));
        mPager.setAdapter(mPagerAdapter);
        mTabLayout.setupWithViewPager(mPager);

        // Pages other than the current one don't move the header, so they are brought in line
        // with it when a swipe starts and when a page is selected.
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                propagateHeaderScroll();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Syncing at the start of a drag lets the neighbouring page slide in already
                // matching the header.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    propagateHeaderScroll();
                }
            }
        });

        return view;
    }

    private GroupTasksFragment getCurrentPage() {
        if (mPagerAdapter == null || mPager == null) {
            return null;
        }
        return mPagerAdapter.getItemAt(mPager.getCurrentItem());
    }

    // How far the header can move up: all of it but the tab strip.
    private int getMaxHeaderScroll() {
        // For example, a 600 px header image with a 144 px tab strip gives 456.
        return getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height) - mTabLayout.getHeight();
    }

    private void propagateHeaderScroll() {
        // The header moves up with a negative translation, so the sign is flipped to get the
        // scroll.
        int headerScroll = (int) -mHeader.getTranslationY();
        for (int i = 0; i < mPagerAdapter.getCount(); i++) {
            GroupTasksFragment page = mPagerAdapter.getItemAt(i);
            if (page != null) {
                // The current page already matches the header, so scrollToHeader leaves it where
                // it is.
                page.scrollToHeader(headerScroll, getMaxHeaderScroll());
            }
        }
    }

    /**
     * Moves the header with the list of the current page; scrolls of other pages are ignored.
     */
    public void onScrollChanged(int scrollY, Scrollable s) {
        GroupTasksFragment page = getCurrentPage();
        if (page == null || page.getView() != s) {
            return;
        }
        // Clamped to 0..max. For example, an overscroll of -20 gives 0, and 1000 with max 456
        // gives -456.
        int translationY = -Math.max(0, Math.min(scrollY, getMaxHeaderScroll()));
        mHeader.setTranslationY(translationY);
        // The image gets half the opposite shift. With the header at -456 the image sits +228
        // inside it, so on screen it moves up only 228.
        mHeaderImage.setTranslationY(-translationY / 2f);
    }

    /**
     * Screen y at which the shell starts, which is the status bar's height when the shell sits at
     * the top of the content under it.
     */
    public int getStatusBarHeight() {
        if (getView() == null) {
            // 0 before the view exists.
            return 0;
        }
        int[] location = new int[2];
        getView().getLocationOnScreen(location);
        return location[1];
    }

    public ViewPager getPager() {
        return mPager;
    }

    public NavigationAdapter getPagerAdapter() {
        return mPagerAdapter;
    }

    /**
     * Reloads the current child's page; position is the edited card's adapter position, or null
     * for a new group task.
     */
    public void onGroupTaskAddedOrEdited(Integer position) {
        GroupTasksFragment page = getCurrentPage();
        if (page != null) {
            page.onGroupTaskAddedOrEdited(position);
        }
    }

    public void showDescription() {
        GroupTasksFragment page = getCurrentPage();
        if (page != null) {
            page.showDescription();
        }
    }

    /**
     * True when the current page used the back press up (an expanded card left edit mode).
     */
    public boolean onBackPressedCalled() {
        GroupTasksFragment page = getCurrentPage();
        return page != null && page.onBackPressed();
    }
}
