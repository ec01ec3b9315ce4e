package kz.meltarex.uspevayka.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.ChildActivity;
import kz.meltarex.uspevayka.activity.CustomPinActivity;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.adapter.ChildrenAdapter;
import kz.meltarex.uspevayka.helper.AppHelper;
import kz.meltarex.uspevayka.helper.ItemClickSupport;
import kz.meltarex.uspevayka.helper.UserTips;

/**
 * Switches a child list between parent mode and child mode and runs a two-step help tour the first
 * time the screen is seen. The mode is kept in mCurrentState, which only ever holds STATE_PARENT
 * or STATE_CHILD, and customizeParentFunctions() writes it to storage and to the UI.
 */
public class ChildrenFragment extends Fragment {
    public static final String TAG = "ChildrenFragment";
    public static final String ARG_CHILD_ID = "arg_child_id";

    private ChildrenAdapter mChildrenAdapter;
    private MainActivity mMainActivity;
    private RadioRealButtonGroup mRrSwitch;
    private final String STATE_PARENT = "state_parent";
    private final String STATE_CHILD = "state_child";
    private String mCurrentState;
    private boolean mIsInHelpMode;
    private TapTargetView mStickySwitchTargetView;
    private TapTargetView mButtonTargetView;
    private boolean mIsHelpShown;
    private TapTargetView.Listener mTargetListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast fails if this fragment is attached to any activity other than MainActivity, and
        // the click handlers and customizeParentFunctions() rely on mMainActivity.
        mMainActivity = (MainActivity) getActivity();
        // Help mode stays on until the second help target is dismissed or the tips are skipped,
        // and while it is on the switch ignores user taps.
        mIsInHelpMode = !AppHelper.isFieldDone(getActivity(), AppHelper.ARG_CHILDREN_SCREEN_SEEN);
        // default state is 'parent' if it is the first time the screen is shown, otherwise take the value from the storage
        mCurrentState = AppHelper.isFieldDone(getActivity(), AppHelper.ARG_CHILD_MODE) ? STATE_CHILD : STATE_PARENT;
        mChildrenAdapter = new ChildrenAdapter(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_children, container, false);

        RecyclerView rvChildren = (RecyclerView) view.findViewById(R.id.childButtons);
        rvChildren.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvChildren.setItemAnimator(new DefaultItemAnimator());
        rvChildren.setAdapter(mChildrenAdapter);

        mRrSwitch = (RadioRealButtonGroup) view.findViewById(R.id.rrSwitch);
        mRrSwitch.setOnClickedButtonListener(new RadioRealButtonGroup.OnClickedButtonListener() {
            @Override
            public void onClickedButton(RadioRealButton button, int position) {
                String currentState = position == 0 ? STATE_PARENT : STATE_CHILD;
                // do nothing if the state is already the same or the help is shown
                if (mCurrentState.equals(currentState) || mIsInHelpMode) {
                    return;
                }
                mCurrentState = currentState;

                // Going to child mode never asks for the PIN. Going to parent mode asks only when
                // the app lock is enabled.
                if (mCurrentState.equals(STATE_CHILD) ||
                        (mCurrentState.equals(STATE_PARENT) && !mMainActivity.getLockManager().isAppLockEnabled())) {
                    customizeParentFunctions();
                } else {
                    // mCurrentState already reads 'parent' here, but the UI is not updated until
                    // onActivityResult sets the final state from the PIN result.
                    mMainActivity.getLockManager().getAppLock().setShouldShowForgot(true);
                    Intent intent = new Intent(getActivity(), CustomPinActivity.class);
                    // The request is started on the activity, not on this fragment, so its result
                    // reaches onActivityResult here only if MainActivity passes it on.
                    getActivity().startActivityForResult(intent, MainActivity.REQUEST_CODE_CHECK);
                }
            }
        });

        ItemClickSupport.addTo(rvChildren).setOnItemClickListener(
                new ItemClickSupport.OnItemClickListener() {
                    @Override
                    public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                        // In child mode a tap opens the child's own screen. In parent mode it
                        // opens that child's tasks tab.
                        if (mCurrentState.equals(STATE_CHILD)) {
                            Intent intent = new Intent(getActivity(), ChildActivity.class);
                            intent.putExtra(ARG_CHILD_ID, mChildrenAdapter.getChildFromPosition(position).getId());
                            startActivity(intent);
                        } else {
                            mMainActivity.showChildTasksTabWithId(mChildrenAdapter.getChildFromPosition(position).getId());
                        }
                    }
                }
        );

        // Applies the stored mode to the new views. It runs on every view creation because
        // mRrSwitch and the bars do not keep their state.
        customizeParentFunctions();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume so changes made in other screens show up.
        mChildrenAdapter.updateChildrenList();
        // the help is shown once, while the screen has not been seen yet
        if (mIsInHelpMode && !mIsHelpShown && getView() != null) {
            mIsHelpShown = true;
            // the help starts in 'child' state
            mCurrentState = STATE_CHILD;
            customizeParentFunctions();
            TapTarget stickySwitchTarget = TapTarget.forView(getView().findViewById(R.id.rrSwitch),
                    getString(R.string.sticky_switch_description),
                    getString(R.string.skip_education))
                    .transparentTarget(true)
                    .targetRadius(90)
                    .cancelable(true);

            final TapTarget buttonTarget = TapTarget.forView(getActivity().findViewById(R.id.fab),
                    getString(R.string.add_child_button_description),
                    getString(R.string.skip_education))
                    .transparentTarget(true)
                    .cancelable(true);

            mTargetListener = new TapTargetView.Listener() {
                @Override
                public void onOuterCircleClick(TapTargetView view) {
                    super.onOuterCircleClick(view);
                    // The same listener object is passed on so that targets shown later keep these
                    // callbacks.
                    UserTips.onOuterCircleClick(getActivity(), view, mTargetListener);
                }

                @Override
                public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                    super.onTargetDismissed(view, userInitiated);

                    // Views are compared by identity, so each showFor result must be stored before
                    // its dismissal can arrive.
                    if (view == mStickySwitchTargetView) {
                        // first help screen is closed so a second one is prepared to be shown
                        // the switch to 'parent' state
                        mCurrentState = STATE_PARENT;
                        customizeParentFunctions();

                        // Checks storage again so the second target is not shown once the screen
                        // is already marked as seen.
                        if (!AppHelper.isFieldDone(getActivity(), AppHelper.ARG_CHILDREN_SCREEN_SEEN)) {
                            // the second help is shown once the fab has become visible
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // this loop waits until the view is shown
                                    while (mMainActivity.getFab().getVisibility() != View.VISIBLE) {
                                        try {
                                            Thread.sleep(10);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // short extra delay before showing the target
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    // getView() is null once the fragment's view is destroyed. In
                                    // that case the second target is skipped, and the screen stays
                                    // unmarked as seen, so the tour runs again next time.
                                    if (getView() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mButtonTargetView = TapTargetView.showFor(getActivity(), buttonTarget, mTargetListener);
                                            }
                                        });
                                    }
                                }
                            });
                        } else {
                            // the tips were skipped, so no second target ends help mode
                            mIsInHelpMode = false;
                        }
                    } else if (view == mButtonTargetView) {
                        mIsInHelpMode = false;
                        // Only dismissing the second target ends the tour for good. Closing the
                        // app after the first target leaves the flag unset.
                        AppHelper.setToField(getActivity(), AppHelper.ARG_CHILDREN_SCREEN_SEEN, true);
                    }
                }

                @Override
                public void onTargetClick(TapTargetView view) {
                    super.onTargetClick(view);
                    if (view == mButtonTargetView) {
                        ((MainActivity) getActivity()).showAddChildDialog();
                    }
                }
            };

            mStickySwitchTargetView = TapTargetView.showFor(getActivity(), stickySwitchTarget, mTargetListener);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MainActivity.REQUEST_CODE_CHECK:
                // if the pin is unlocked, then switch from child to parent.
                // otherwise remain on child mode
                mCurrentState = resultCode == Activity.RESULT_OK ? STATE_PARENT : STATE_CHILD;
                customizeParentFunctions();
                break;
        }
    }

    /**
     * This is the single place that applies the mode. It persists ARG_CHILD_MODE as true for child
     * mode, sets the switch to position 0 for parent or 1 for child, and shows the bottom bar, the
     * fab and the adapter's parent functions only in parent mode.
     */
    private void customizeParentFunctions() {
        boolean enable = mCurrentState.equals(STATE_PARENT);
        // stores whether we are in child or parent state
        AppHelper.setToField(getActivity(), AppHelper.ARG_CHILD_MODE, !enable);
        // moves the button 'stick' according to the state
        mRrSwitch.setPosition(enable ? 0 : 1);
        // shows/hides the bottom bar
        mMainActivity.getBottomBar().setVisibility(enable ? View.VISIBLE : View.GONE);
        // shows/hides the button considering the state
        mMainActivity.showFab(enable);
        // notifies the adapter about the state change
        mChildrenAdapter.setParentFunctions(enable);
        // A full refresh is used because every row's controls depend on the mode.
        mChildrenAdapter.notifyDataSetChanged();
    }
}
