/*
 * Hosts a dialog for adding or editing a group task and switches child fragments inside
 * R.id.flRoot through its own child fragment manager. The arguments choose the mode: adding takes
 * a child id and a from-sample flag, while editing loads the task by id and keeps its list
 * position. In add-from-sample mode a samples list is shown first. Picking a sample copies its
 * fields into the shared mGroupTask and replaces the list with the main information fragment,
 * using a shared-element transition where supported. Save acts only while the main fragment is
 * current: it delegates to saveGroupTask and, on success, notifies the host with the stored
 * position and dismisses. Activity results are forwarded to the current child fragment.
 */
package kz.meltarex.uspevayka.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.ChildActivity;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog.GroupTaskMainInformationFragment;
import kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog.GroupTasksSamplesFragment;
import kz.meltarex.uspevayka.model.GroupTask;

public class AddEditGroupTaskDialog extends DialogFragment {
    public static final String TAG = "AddEditGroupTaskDialog";

    /**
     * Bundle keys. The first and third are set only by newAddInstance; the two public ones are set
     * only by newEditInstance.
     */
    private static final String ADDING_ARG_CHILD_ID = "arg_child_id";
    public static final String EDITING_ARG_GROUP_TASK_ID = "arg_grouptask_id";
    private static final String ADDING_ARG_FROM_SAMPLE = "arg_from_sample";
    public static final String EDITING_ARG_GROUP_TASK_POSITION = "arg_grouptask_position";

    /**
     * Fragment type values passed to setupFragment. Any value other than FRAGMENT_SAMPLE gives the
     * main fragment.
     */
    public static final String FRAGMENT_MAIN = "fragment_main";
    public static final String FRAGMENT_SAMPLE = "fragment_sample";

    private Button btnCancel;
    private Button btnSave;

    private FragmentManager mFragmentManager;
    private boolean mFromSample = false;
    /**
     * A single instance shared with both child fragments. A sample selection writes into it before
     * the main fragment is built from it, and edit mode replaces it in onCreate.
     */
    private GroupTask mGroupTask = new GroupTask();
    /**
     * Stays null in add mode, so the host receives a null position after adding.
     */
    private Integer mGroupTaskPosition;

    private Fragment mCurrentFragment;

    /**
     * The host activity must implement this. It receives the position stored for editing, or null
     * when adding.
     */
    public interface AddOrEditGroupTaskListener extends Parcelable {
        void onGroupTaskAddedOrEdited(Integer position);
    }

    private AddOrEditGroupTaskListener mAddOrEditGroupTaskListener;

    /**
     * Casts the host to the listener, so a host without the interface fails at attach time with a
     * ClassCastException naming it.
     */
    private void attach(Context context) {
        try {
            mAddOrEditGroupTaskListener = (AddOrEditGroupTaskListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement AddOrEditGroupTaskListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attach(context);
    }

    /**
     * Deprecated in API 23
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On M and later the Context overload already calls attach, so this overload only does it
        // on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) attach(activity);
    }

    public static AddEditGroupTaskDialog newAddInstance(int childId, boolean fromSample) {
        AddEditGroupTaskDialog addEditGroupTaskDialog = new AddEditGroupTaskDialog();
        Bundle args = new Bundle();
        args.putInt(ADDING_ARG_CHILD_ID, childId);
        args.putBoolean(ADDING_ARG_FROM_SAMPLE, fromSample);
        addEditGroupTaskDialog.setArguments(args);
        return addEditGroupTaskDialog;
    }

    public static AddEditGroupTaskDialog newEditInstance(int groupTaskId, int groupTaskPosition) {
        AddEditGroupTaskDialog addEditGroupTaskDialog = new AddEditGroupTaskDialog();
        Bundle args = new Bundle();
        args.putInt(EDITING_ARG_GROUP_TASK_ID, groupTaskId);
        args.putInt(EDITING_ARG_GROUP_TASK_POSITION, groupTaskPosition);
        addEditGroupTaskDialog.setArguments(args);
        return addEditGroupTaskDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);

        // The child manager keeps the inner fragments and their back stack owned by this dialog
        // rather than by the activity.
        mFragmentManager = this.getChildFragmentManager();

        Bundle args = getArguments();

        // Both factories set arguments, so args is not null when the dialog is built through them.
        if (args.containsKey(ADDING_ARG_CHILD_ID))
            mGroupTask.setChildId(args.getInt(ADDING_ARG_CHILD_ID));

        if (args.containsKey(ADDING_ARG_FROM_SAMPLE))
            mFromSample = args.getBoolean(ADDING_ARG_FROM_SAMPLE);

        // Edit mode replaces the blank task with the stored one, so a child id set above would not
        // survive.
        if (args.containsKey(EDITING_ARG_GROUP_TASK_ID)) {
            DBHelper dbHelper = new DBHelper(getActivity());
            mGroupTask = dbHelper
                    .query()
                    .getGroupTaskById(args.getInt(EDITING_ARG_GROUP_TASK_ID));
        }

        if (args.containsKey(EDITING_ARG_GROUP_TASK_POSITION))
            mGroupTaskPosition = getArguments().getInt(EDITING_ARG_GROUP_TASK_POSITION);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Makes the window background transparent and keeps the keyboard hidden when the dialog
        // opens.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }

        View view = inflater.inflate(R.layout.dialog_add_edit_group_task, null);

        btnCancel = view.findViewById(R.id.btnCancel);
        btnSave = view.findViewById(R.id.btnSave);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == btnCancel) {
                    getDialog().cancel();
                } else if (v == btnSave) {
                    // Save does nothing while the samples list is current; the button is also
                    // invisible then.
                    if (mCurrentFragment instanceof GroupTaskMainInformationFragment) {
                        // When saveGroupTask returns false, the dialog stays open and the host is
                        // not notified.
                        if (((GroupTaskMainInformationFragment) mCurrentFragment).saveGroupTask()) {
                            mAddOrEditGroupTaskListener.onGroupTaskAddedOrEdited(mGroupTaskPosition);
                            dismiss();
                        }
                    }
                }
            }
        };

        btnCancel.setOnClickListener(onClickListener);
        btnSave.setOnClickListener(onClickListener);

        // Set start fragment on top
        setupFragment(mFromSample ? FRAGMENT_SAMPLE : FRAGMENT_MAIN);

        return view;
    }

    public void setupFragment(String fragmentType) {
        // FRAGMENT_SAMPLE builds the samples list. Anything else builds the main fragment with no
        // transition names.
        mCurrentFragment = fragmentType.equals(FRAGMENT_SAMPLE) ?
                getNewGroupTasksSamplesFragment() : getNewMainInformationFragment(null, null);

        // Save is hidden for the samples list because saving is only possible from the main
        // fragment.
        btnSave.setVisibility(fragmentType.equals(FRAGMENT_SAMPLE) ?
                View.INVISIBLE : View.VISIBLE);

        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        // Each replacement is pushed onto the child back stack before it is committed.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.flRoot, mCurrentFragment);
        fragmentTransaction.commit();
    }

    @SuppressLint("NewApi")
    public void setupMainFragmentWithTransition(View sharedImage, View sharedText) {
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();

        // Transition names and shared elements are only used from Lollipop on.
        boolean isSupportTransition = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        // Null shared views (a sample scrolled off screen) give no transition names.
        mCurrentFragment = getNewMainInformationFragment(
                isSupportTransition && sharedImage != null ? sharedImage.getTransitionName() : null,
                isSupportTransition && sharedText != null ? sharedText.getTransitionName() : null);

        // Shared elements and fades are added only when both views exist and transitions are
        // supported. Otherwise the replacement is plain.
        if (sharedImage != null && sharedText != null && isSupportTransition) {
            mCurrentFragment.setSharedElementEnterTransition(
                    new ChildActivity.DetailsTransition());
            mCurrentFragment.setEnterTransition(new Fade());
            mCurrentFragment.setExitTransition(new Fade());
            fragmentTransaction.addSharedElement(sharedImage, sharedImage.getTransitionName());
            fragmentTransaction.addSharedElement(sharedText, sharedText.getTransitionName());
        }

        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.flRoot, mCurrentFragment);
        // The sample's delayed tap may land after the user left the app and the state was saved.
        fragmentTransaction.commitAllowingStateLoss();

        // Save becomes visible because the main fragment is now current.
        btnSave.setVisibility(View.VISIBLE);
    }

    private Fragment getNewGroupTasksSamplesFragment() {
        return GroupTasksSamplesFragment.newInstance(new GroupTasksSamplesFragment.SampleGroupTaskSelectedListener() {
            @Override
            public void onSampleGroupTaskSelected(GroupTask groupTask, View sharedImage, View sharedText) {
                // Only the title, days of week, start time and end time are copied, so the child
                // id set in onCreate is kept.
                mGroupTask.setTitle(groupTask.getTitle());
                mGroupTask.setDaysOfWeek(groupTask.getDaysOfWeek());
                mGroupTask.setStartAtTime(groupTask.getStartAtTime());
                mGroupTask.setEndAtTime(groupTask.getEndAtTime());

                setupMainFragmentWithTransition(sharedImage, sharedText);
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel parcel, int i) {

            }
        });
    }

    private Fragment getNewMainInformationFragment(String sharedImageTransitionName,
                                                   String sharedTextTransitionName) {
        return GroupTaskMainInformationFragment.newInstance(
                mGroupTask, sharedImageTransitionName, sharedTextTransitionName);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only a MainActivity host gets its floating action button shown again on dismiss.
        if (getActivity() instanceof MainActivity)
            ((MainActivity) getActivity()).showFab(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results are forwarded only once a child fragment has been set.
        if (mCurrentFragment != null)
            mCurrentFragment.onActivityResult(requestCode, resultCode, data);
    }
}
