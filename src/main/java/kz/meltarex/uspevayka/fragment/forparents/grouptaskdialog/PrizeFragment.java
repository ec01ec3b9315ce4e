/*
 * Lets a parent pick the prize for a group task from four pager pages (animation, video, image,
 * text), each shown as an icon-only tab in a vertical tab strip. onCreateView builds the pager. If
 * the task already has a prize stored as "type:value", it switches to that page and passes the
 * value to the page once the adapter returns its fragment. setInfoAt reads the prize back from the
 * page selected in the tab strip and writes it into a GroupTask. showDescription runs a guided
 * tour over the prize area and each tab inside the group task dialog.
 */
package kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import java.io.Serializable;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.adapter.ViewPagerAdapter;
import kz.meltarex.uspevayka.fragment.forparents.selectprize.AnimationFragment;
import kz.meltarex.uspevayka.fragment.forparents.selectprize.ImageFragment;
import kz.meltarex.uspevayka.fragment.forparents.selectprize.TextFragment;
import kz.meltarex.uspevayka.fragment.forparents.selectprize.VideoFragment;
import kz.meltarex.uspevayka.helper.AppHelper;
import kz.meltarex.uspevayka.model.GroupTask;

import q.rorbin.verticaltablayout.VerticalTabLayout;
import q.rorbin.verticaltablayout.widget.ITabView;

public class PrizeFragment extends Fragment
        implements
        GroupTaskMainInformationFragment.GroupTaskDialog,
        Serializable {
    private static final String ARG_GROUPTASK = "arg_grouptask";
    private static final String ARG_PAGER_POSITION = "arg_pager_position";

    public static final String TAG = "PrizeFragment";

    private View mParentView;
    private View mPbLoading;
    private GroupTask mGroupTask;
    private ViewPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private VerticalTabLayout mTabLayout;

    /**
     * Grey icons indexed by tab position. The order must match the order in which setupViewPager
     * adds the pages, and both icon arrays need an entry for every tab, or setupTabIcons indexes
     * past the end.
     */
    private int[] mTabIcons = {
            R.drawable.ic_animation_grey600_48dp,
            R.drawable.ic_youtube_play_grey600_48dp,
            R.drawable.ic_image_filter_vintage_grey600_48dp,
            R.drawable.ic_format_text_grey600_48dp
    };
    /**
     * Accent icons at the same indexes as mTabIcons; setupTabIcons pairs each one with its grey
     * counterpart as the tab's two icon states.
     */
    private int[] mTabIconsAccent = {
            R.drawable.ic_animation_accent_48dp,
            R.drawable.ic_youtube_play_accent_48dp,
            R.drawable.ic_image_filter_vintage_accent_48dp,
            R.drawable.ic_format_text_accent_48dp
    };

    /**
     * Prefixes of the stored prize string "type:value". onCreateView maps them to pager positions
     * 0 animation, 1 video, 2 image and 3 text, which is the order in which setupViewPager adds
     * the pages.
     */
    public static final String PRIZE_TYPE_ANIMATION = "animation";
    public static final String PRIZE_TYPE_TEXT = "text";
    public static final String PRIZE_TYPE_IMAGE = "image";
    public static final String PRIZE_TYPE_VIDEO = "video";

    /**
     * Stores the task as a serializable argument for onCreate to read back. A fragment made with
     * the plain constructor has no task, so it opens on the first page with nothing preset.
     */
    public static PrizeFragment newInstance(GroupTask groupTask) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_GROUPTASK, groupTask);
        PrizeFragment prizeFragment = new PrizeFragment();
        prizeFragment.setArguments(args);
        return prizeFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey(ARG_GROUPTASK)) {
            mGroupTask = (GroupTask) getArguments().getSerializable(ARG_GROUPTASK);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mParentView = inflater.inflate(R.layout.fragment_group_task_prize, null);

        mPbLoading = mParentView.findViewById(R.id.pbLoading);

        mViewPager = (ViewPager) mParentView.findViewById(R.id.viewPager);
        mTabLayout = (VerticalTabLayout) mParentView.findViewById(R.id.vtlPrizeTypes);
        // The adapter must be set on the pager before setupWithViewPager so the strip gets one tab
        // per page, and the tabs must exist before setupTabIcons styles them.
        setupViewPager(mViewPager);
        mTabLayout.setupWithViewPager(mViewPager);
        setupTabIcons();

        // Set current prize
        if (mGroupTask != null && mGroupTask.getPrize() != null) {

            // Example: "image:cat" splits into ["image","cat"], giving position 2 and the value
            // "cat". Trailing empty pieces are dropped by split, so "video:" yields a single
            // element.
            String[] prizeDivided = mGroupTask.getPrize().split(":");
            // An unknown type prefix falls through to 0, the animation page. A prize with no
            // value after the colon leaves the pager on that first page.
            int prizePosition = 0;
            if (prizeDivided.length > 1) {
                switch (prizeDivided[0]) {
                    case PRIZE_TYPE_ANIMATION:
                        prizePosition = 0;
                        break;
                    case PRIZE_TYPE_VIDEO:
                        prizePosition = 1;
                        break;
                    case PRIZE_TYPE_IMAGE:
                        prizePosition = 2;
                        break;
                    case PRIZE_TYPE_TEXT:
                        prizePosition = 3;
                        break;
                }
                mViewPager.setCurrentItem(prizePosition);

                final int finalPrizePosition = prizePosition;
                // Only video and text rejoin the remaining pieces. For animation and image,
                // anything after a second colon is lost: "text:a:b" keeps "a:b", while "image:a:b"
                // keeps only "a".
                StringBuilder prizeString = new StringBuilder(prizeDivided[1]);
                if (prizePosition == 1 || prizePosition == 3) { // It might have one or more ":" in link -- Video link, or in text
                    for (int i = 2; i < prizeDivided.length; i++) {
                        prizeString.append(":").append(prizeDivided[i]);
                    }
                }
                final String finalPrizeString = prizeString.toString();

                // The progress bar stays visible until the background task below has handed the
                // value to the page.
                mPbLoading.setVisibility(View.VISIBLE);
                // Polls off the UI thread every 10 ms until the adapter returns a fragment for the
                // target position. It then switches to the UI thread, because the progress bar and
                // the page's views may only be touched there.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        while (mPagerAdapter.getItem(finalPrizePosition) == null) {
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        // If the fragment has been detached in the meantime, the UI step is
                        // skipped and setupPrize is never called. The page must implement
                        // PrizeSetListener, or the cast throws ClassCastException.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPbLoading.setVisibility(View.GONE);
                                    ((PrizeSetListener) mPagerAdapter.getItem(finalPrizePosition)).setupPrize(finalPrizeString);
                                }
                            });
                        }
                    }
                });
            }
        }

        return mParentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the visible page. onViewStateRestored runs after onCreateView, so when the
        // fragment is recreated this saved position replaces the one chosen from the stored prize.
        if (mViewPager != null) {
            outState.putInt(ARG_PAGER_POSITION, mViewPager.getCurrentItem());
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_PAGER_POSITION))
            mViewPager.setCurrentItem(savedInstanceState.getInt(ARG_PAGER_POSITION));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result to whichever page is current when it arrives, not necessarily the
        // page that started the request.
        getPagerAdapter().getItem(getViewPagerPosition()).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setInfoAt(GroupTask groupTask) {
        // Retrieve prize
        String selectedPrize = getSelectedPrize();
        // A null from the selected page leaves the task's existing prize unchanged.
        if (selectedPrize != null)
            groupTask.setPrize(selectedPrize);
    }

    private void setupViewPager(ViewPager viewPager) {
        mPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        mPagerAdapter.addFragment(new AnimationFragment(), getString(R.string.animation));
        mPagerAdapter.addFragment(new VideoFragment(), getString(R.string.video));
        mPagerAdapter.addFragment(new ImageFragment(), getString(R.string.image));
        mPagerAdapter.addFragment(new TextFragment(), getString(R.string.text));
        viewPager.setAdapter(mPagerAdapter);
    }

    private void setupTabIcons() {
        // Titles are set to empty content so each tab shows only its icon.
        for (int i = 0; i < mTabLayout.getTabCount(); i ++) {
            mTabLayout.getTabAt(i).setIcon(new ITabView.TabIcon.Builder()
                    .setIcon(mTabIconsAccent[i], mTabIcons[i])
                    .build());
            mTabLayout.getTabAt(i).setTitle(new ITabView.TabTitle.Builder()
                    .setContent("").build());
        }
    }

    /**
     * Shows the prize area first, then the four tabs in page order. It needs the view to have been
     * created and the activity to be attached. The sequence is hosted in the dialog registered
     * under the tag "AddEditGroupTaskDialog"; if no fragment has that tag, nothing is shown.
     */
    public void showDescription() {
        TapTarget viewTarget = TapTarget.forView(
                mParentView.findViewById(R.id.targetView),
                getString(R.string.prize_view_description))
                .targetRadius(136)
                .dimColor(R.color.colorDivider)
                .textColor(R.color.textColorPrimary)
                .cancelable(true)
                .transparentTarget(true);
        TapTarget animationTarget = TapTarget.forView(
                mTabLayout.getTabAt(0),
                getString(R.string.animation_description))
                .dimColor(R.color.colorDivider)
                .textColor(R.color.textColorPrimary)
                .cancelable(true)
                .transparentTarget(true);
        TapTarget videoTarget = TapTarget.forView(
                mTabLayout.getTabAt(1),
                getString(R.string.video_description),
                getString(R.string.video_description_more))
                .dimColor(R.color.colorDivider)
                .textColor(R.color.textColorPrimary)
                .cancelable(true)
                .transparentTarget(true);
        TapTarget imageTarget = TapTarget.forView(
                mTabLayout.getTabAt(2),
                getString(R.string.image_description),
                getString(R.string.image_description_more))
                .dimColor(R.color.colorDivider)
                .textColor(R.color.textColorPrimary)
                .cancelable(true)
                .transparentTarget(true);
        TapTarget textTarget = TapTarget.forView(
                mTabLayout.getTabAt(3),
                getString(R.string.text_prize_description))
                .dimColor(R.color.colorDivider)
                .textColor(R.color.textColorPrimary)
                .cancelable(true)
                .transparentTarget(true);

        DialogFragment dialogFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("AddEditGroupTaskDialog");
        if (dialogFragment != null) {
            final TapTargetSequence tapTargetSequence = new TapTargetSequence(dialogFragment.getDialog());
            // Cancelling one target moves on to the next instead of ending the tour.
            tapTargetSequence.continueOnCancel(true);
            tapTargetSequence.targets().targets(viewTarget, animationTarget, videoTarget, imageTarget, textTarget);
            tapTargetSequence.listener(new TapTargetSequence.Listener() {
                @Override
                public void onSequenceFinish() {
                    // Returns to the first tab and stores ARG_PRIZE_SEEN as true through
                    // AppHelper.
                    mTabLayout.setTabSelected(0);
                    AppHelper.setToField(getActivity(), AppHelper.ARG_PRIZE_SEEN, true);
                }

                @Override
                public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                    // When a tab's target is dismissed, the next tab is selected, so that page is
                    // on screen while its description shows. Nothing is selected after the text
                    // target; onSequenceFinish handles that step.
                    if (lastTarget == animationTarget) mTabLayout.setTabSelected(1);
                    else if (lastTarget == videoTarget) mTabLayout.setTabSelected(2);
                    else if (lastTarget == imageTarget) mTabLayout.setTabSelected(3);
                }

                @Override
                public void onSequenceCanceled(TapTarget lastTarget) {
                }
            });
            tapTargetSequence.start();
        }
    }

    public String getSelectedPrize() {
        // Uses the tab strip's selected position, not the pager's current item. The page must
        // implement PrizeSetListener.
        Fragment fragment = mPagerAdapter.getItem(mTabLayout.getSelectedTabPosition());
        return ((PrizeSetListener) fragment).getPrizeString();
    }

    /**
     * Contract for the pager pages: setupPrize receives the stored value without its type prefix,
     * and getPrizeString returns what setInfoAt saves as the task's prize.
     */
    public interface PrizeSetListener extends Serializable {
        void setupPrize(String prizeString);
        String getPrizeString();
    }

    public ViewPagerAdapter getPagerAdapter() {
        return mPagerAdapter;
    }

    public int getViewPagerPosition() {
        return mViewPager.getCurrentItem();
    }
}
