/*
 * Lets the user view and edit one group task's image and title, together with a list of
 * sub-sections shown as child fragments. newInstance packs the task and optional transition names
 * into arguments, which onCreate reads back. onCreateView then binds the views, shows either the
 * stored image or a sample image picked by title, and builds the adapter that holds the child
 * fragments. saveGroupTask needs those views and that adapter, so it can run only after
 * onCreateView. It pulls the latest data into the shared mGroupTask, validates it, writes it to
 * the local database and Firestore, sets its alarm and stores any edited image.
 */
package kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.TransitionInflater;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Calendar;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.adapter.GroupTaskSampleAdapter;
import kz.meltarex.uspevayka.adapter.GroupTasksFragmentAdapter;
import kz.meltarex.uspevayka.alarm.AlarmHelper;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.dialog.SelectImageDialog;
import kz.meltarex.uspevayka.fragment.forparents.TasksFragment;
import kz.meltarex.uspevayka.helper.ImageHelper;
import kz.meltarex.uspevayka.model.GroupTask;

/**
 * Suppresses the lint check for a Parcelable with no CREATOR field, which covers the anonymous
 * image listener built in onCreateView.
 */
@SuppressLint("ParcelCreator")
public class GroupTaskMainInformationFragment extends Fragment {
    public static final String TAG = "GroupTaskMainInformationFragment";
    public static final String ARG_GROUP_TASK = "arg_grouptask";
    public static final String ARG_IMAGE_TRANSITION = "arg_image_transition";
    public static final String ARG_TEXT_TRANSITION = "arg_text_transition";
    private ImageView mGroupTaskImage;
    private TextInputLayout tilGroupTaskName;
    private GroupTask mGroupTask;
    /**
     * Built in onCreateView; saveGroupTask and onActivityResult reach child fragments through it
     * by index, with index 3 cast to TasksFragment and index 2 receiving activity results.
     */
    GroupTasksFragmentAdapter mFragmentsAdapter;
    private String mImageTransition;
    private String mTextTransition;
    /**
     * Stays null until a new image is chosen or a sample image is applied, and the image file is
     * written on save only when it is set.
     */
    private Bitmap mEditedBitmap;
    private AlarmHelper mAlarmHelper;
    private static final String COLLECTION_TASKS_GROUP = "task_groups";

    public interface GroupTaskDialog{
        void setInfoAt(GroupTask groupTask);
    }


    /**
     * Factory that creates GroupTaskMainInformationFragment
     * @param groupTask object that is passed into fragment
     * @param imageTransitionName transition name for the picture
     * @param textTransitionName transition name for the text
     * @return created fragment
     */
    public static GroupTaskMainInformationFragment newInstance(GroupTask groupTask, String imageTransitionName, String textTransitionName) {
        GroupTaskMainInformationFragment groupTaskMainInformationFragment = new GroupTaskMainInformationFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_GROUP_TASK, groupTask);
        // A transition name is stored only when it is non-null, so onCreate's containsKey check
        // leaves the field null and onCreateView then skips setTransitionName.
        if (imageTransitionName!=null){
            args.putString(ARG_IMAGE_TRANSITION, imageTransitionName);
        }
        if (textTransitionName!=null){
            args.putString(ARG_TEXT_TRANSITION, textTransitionName);
        }
        groupTaskMainInformationFragment.setArguments(args);
        return groupTaskMainInformationFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        postponeEnterTransition();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The move transition animates shared elements matched by transition name, and it is
            // applied only on Lollipop and above, where the transition API exists.
            setSharedElementEnterTransition(TransitionInflater.from(getContext()).inflateTransition(android.R.transition.move));
        }
        mAlarmHelper = new AlarmHelper(getActivity());
        Bundle args = getArguments();
        // Assumes arguments were set, as newInstance always does.
        mGroupTask = (GroupTask) args.getSerializable(ARG_GROUP_TASK);
        if (args.containsKey(ARG_IMAGE_TRANSITION)){
            mImageTransition = args.getString(ARG_IMAGE_TRANSITION);
        }
        if (args.containsKey(ARG_TEXT_TRANSITION)){
            mTextTransition = args.getString(ARG_TEXT_TRANSITION);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_task_main_information, null);
        mGroupTaskImage = (ImageView) view.findViewById(R.id.ivGroupTaskImage);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mImageTransition != null) {
            mGroupTaskImage.setTransitionName(mImageTransition);
        }
        ImageView changeImage = (ImageView) view.findViewById(R.id.ivChangeImage);
        View.OnClickListener changeImageClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener type declares the Parcelable methods, so the anonymous class must
                // implement them, and a chosen bitmap is passed to setNewImage.
                DialogFragment dialogFragment = SelectImageDialog.newInstance(new SelectImageDialog.ImageSelectedListener() {
                    @Override
                    public void onImageSelected(Bitmap resultBitmap) {
                        setNewImage(resultBitmap);
                    }
                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel dest, int flags) {
                    }
                }, "type_group_task", 2);
                dialogFragment.show(getActivity().getSupportFragmentManager(), "SelectTaskImageDialogFragment");
            }
        };
        // The task image and the separate change icon share one listener, so tapping either opens
        // the same picker.
        mGroupTaskImage.setOnClickListener(changeImageClickListener);
        changeImage.setOnClickListener(changeImageClickListener);
        //Setting information to the dialog from
        //grouptask object, or sample image if
        //isNew
        if (mGroupTask.getId() != -1){
            //Load image of the group task
            ImageHelper imageHelper = new ImageHelper(getActivity());
            Bitmap oldImage = imageHelper.setFileName("group_task" + mGroupTask.getId()).load();
            if (oldImage != null) {
                mGroupTaskImage.setImageBitmap(oldImage);
            }

        }else{
            // For a new task with a title, the sample image matching that title goes through
            // setNewImage, so it is also kept in mEditedBitmap and written on the first save.
            if (mGroupTask.getTitle()!=null && mGroupTask.getTitle().length() != 0){
                //Load sample image depending on group task title
                Bitmap sampleImage = GroupTaskSampleAdapter.getSampleImage(getActivity(), mGroupTask.getTitle());
                setNewImage(sampleImage);
            }

        }
        tilGroupTaskName = (TextInputLayout) view.findViewById(R.id.tilGroupTaskName);
        if (tilGroupTaskName.getEditText() != null && mGroupTask.getTitle()!=null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mTextTransition!=null) {
                tilGroupTaskName.setTransitionName(mTextTransition);
            }
            tilGroupTaskName.getEditText().setText(mGroupTask.getTitle());
            // Places the cursor after the last character of the prefilled title.
            tilGroupTaskName.getEditText().setSelection(mGroupTask.getTitle().length());
        }
        RecyclerView rvFragments = (RecyclerView) view.findViewById(R.id.rvGroupTasksFragments);
        rvFragments.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvFragments.setHasFixedSize(false);
        // The adapter gets the child fragment manager and the same mGroupTask, and saveGroupTask
        // later collects the child fragments' input through saveDataTo.
        mFragmentsAdapter = new GroupTasksFragmentAdapter(getActivity(), getChildFragmentManager(), mGroupTask);
        rvFragments.setAdapter(mFragmentsAdapter);
        return view;
    }


    /**
     * A null bitmap is ignored, so a picker returning nothing keeps the image that was shown
     * before.
     */
    public void setNewImage(Bitmap image){
        if (image != null) {
            mEditedBitmap = image;
            mGroupTaskImage.setImageBitmap(mEditedBitmap);
        }
    }









    /**
     * Saves information, retrieved from dialog to
     * the database through DBHelper
     * @return true if the data was correct and saved
     */
    public boolean saveGroupTask(){
        // Computed before saving because mGroupTask's id is replaced later in this method.
        boolean isGroupTaskNew = (mGroupTask.getId() == -1);
        boolean result = true;
        //Getting latest title from the editText
        if (tilGroupTaskName.getEditText() != null) {
            mGroupTask.setTitle(tilGroupTaskName.getEditText().getText().toString());
        }
        //Saving information which might be collected in fragments
        mFragmentsAdapter.saveDataTo(mGroupTask);
        // An empty title shows an error on the field and fails the save, but the remaining checks
        // still run.
        if (mGroupTask.getTitle().length() == 0){
            tilGroupTaskName.getEditText().setError(getString(R.string.enter_title));
            result = false;
        }
        // Missing start time, end time, days or prize fail the save here without a message.
        if (mGroupTask.getStartAtTime() == null || mGroupTask.getEndAtTime() == null || mGroupTask.getDaysOfWeek() == null || mGroupTask.getPrize() == null){
            result = false;
        }
        //Checking tasks count; -1 means the tasks list was not checked.
        //If task is new, data will be saved
        //only if tasks are checked
        if (result && mFragmentsAdapter.getFragment(3) != null) {
            int tasksCount = ((TasksFragment) mFragmentsAdapter.getFragment(3)).getTasksCount();
            if (isGroupTaskNew){
                if (tasksCount == -1){
                    Toast.makeText(getActivity(), R.string.check_tasks_list_before_save, Toast.LENGTH_SHORT).show();
                    result = false;
                }
            }else{
                if (tasksCount < 1 && tasksCount != -1){
                    Toast.makeText(getActivity(), R.string.create_at_least_one_task, Toast.LENGTH_SHORT).show();
                    result = false;
                }
            }
        }
        if (result) {
            DBHelper dbHelper = new DBHelper(getActivity());
            ImageHelper imageHelper = new ImageHelper(getActivity());
            //If grouptask is new
            // save group task
            // and save tasks with correct group task id
            int groupTaskID;
            if (isGroupTaskNew){
                // A new task is inserted, then the last group task id is read back and used to
                // save the tasks under that id.
                dbHelper.saveGroupTask(mGroupTask);
                groupTaskID = dbHelper.query().getLastGroupTaskId();
                ((TasksFragment) mFragmentsAdapter.getFragment(3)).saveTasksWithGroupTaskId(groupTaskID);
            }else{
                dbHelper.update().groupTask(mGroupTask);
                groupTaskID = mGroupTask.getId();
            }
            // Storing the real id makes a later save of the same fragment take the update branch
            // instead of inserting again.
            mGroupTask.setId(groupTaskID);
            //Setting new alarm for the group task
            mAlarmHelper.setAlarm(mGroupTask);
            // Store the group task in Cloud Firestore
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            // The document id is the current time in milliseconds, so each save writes a new
            // document. The write runs asynchronously and is not awaited before returning.
            db.collection(COLLECTION_TASKS_GROUP)
                    .document(String.valueOf(Calendar.getInstance().getTimeInMillis()))
                    .set(mGroupTask);
            if (mEditedBitmap!=null) {
                // The file is named with the final id, matching the name onCreateView loads for a
                // saved task.
                imageHelper.setFileName("group_task" + groupTaskID)
                        .save(mEditedBitmap);
            }
        }
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the child fragment at index 2 when it exists.
        if (mFragmentsAdapter.getFragment(2) != null) {
            mFragmentsAdapter.getFragment(2).onActivityResult(requestCode, resultCode, data);
        }
    }
}
