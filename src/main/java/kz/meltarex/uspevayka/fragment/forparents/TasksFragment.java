/*
 * Shows the tasks of one group task in a RecyclerView, with an ItemTouchHelper driven by
 * SimpleItemTouchHelperCallback, and an input row for adding a task with an optional image.
 * newInstance stores the GroupTask and the in-dialog flag as arguments, and onCreate builds the
 * adapter from them before onCreateView attaches it. A new task is saved at once (local database,
 * Firestore, image file) when the group already has a database id; otherwise only the adapter
 * receives it. saveTasksWithGroupTaskId passes a group id to the adapter's method of that name.
 * onBackPressed lets the host close a row's edit mode before handling back itself.
 */
package kz.meltarex.uspevayka.fragment.forparents;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Calendar;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.adapter.TaskAdapter;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.dialog.SelectImageDialog;
import kz.meltarex.uspevayka.helper.ImageHelper;
import kz.meltarex.uspevayka.helper.SimpleItemTouchHelperCallback;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.model.Task;

public class TasksFragment extends Fragment {

    public static final String TAG = "TasksFragment";

    private static final String ARG_GROUP_TASK = "arg_group_task";
    private static final String ARG_IS_IN_DIALOG = "arg_is_in_dialog";

    private GroupTask mGroupTask;
    private TaskAdapter mTaskAdapter;
    private DBHelper mDBHelper;


    public RecyclerView rvTasks;
    public ImageView ivNewTaskConfirm;
    public ImageView ivNewTaskDeleteText;
    public CircularImageView civAddNewTaskImage;
    public EditText etNewTaskTitle;

    /**
     * Arguments are kept by the fragment manager across re-creation, so onCreate can rebuild the
     * adapter from them.
     */
    public static TasksFragment newInstance(GroupTask groupTask, boolean isInDialog) {
        TasksFragment tasksFragment = new TasksFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_GROUP_TASK, groupTask);
        args.putBoolean(ARG_IS_IN_DIALOG, isInDialog);
        tasksFragment.setArguments(args);

        return tasksFragment;
    }

    /**
     * Returns true only when back was used to leave edit mode (-1 means no row is editing); the
     * old row is refreshed so it redraws normally. Otherwise it returns false and the caller
     * handles back.
     */
    public boolean onBackPressed() {
        boolean result = false;

        if (mTaskAdapter != null) {
            if (mTaskAdapter.getInEditModePosition() != -1) {
                result = true;
                int oldPosition = mTaskAdapter.getInEditModePosition();

                mTaskAdapter.setInEditModePosition(-1);
                mTaskAdapter.notifyItemChanged(oldPosition);
            }
        }

        return result;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDBHelper = new DBHelper(getActivity());
        Bundle args = getArguments();
        // getArguments is assumed non-null, so the fragment must be created through newInstance.
        mGroupTask = (GroupTask) args.getSerializable(ARG_GROUP_TASK);
        mTaskAdapter = new TaskAdapter(getActivity(), mGroupTask, args.getBoolean(ARG_IS_IN_DIALOG, false));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tasks, null);

        // use a linear layout manager
        rvTasks = (RecyclerView) view.findViewById(R.id.rvTasks);
        rvTasks.setLayoutManager(new LinearLayoutManager(getActivity()));
        rvTasks.setHasFixedSize(false);

        rvTasks.setAdapter(mTaskAdapter);

        // The same adapter backs both the list and the touch callback, so moves and swipes act on
        // the adapter's own data.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(mTaskAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(rvTasks);

        civAddNewTaskImage = (CircularImageView) view.findViewById(R.id.ivTaskImage);
        etNewTaskTitle = (EditText) view.findViewById(R.id.etTaskName);
        ivNewTaskConfirm = (ImageView) view.findViewById(R.id.btnConfirm);
        ivNewTaskDeleteText = (ImageView) view.findViewById(R.id.btnDelete);
        etNewTaskTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ((MainActivity) getActivity()).showFab(!hasFocus);
            }
        });

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.ivTaskImage:
                        SelectImageDialog.newInstance(new SelectImageDialog.ImageSelectedListener() {
                            @Override
                            public void onImageSelected(Bitmap resultBitmap) {
                                // A null result leaves the current image and tag. The tag is the
                                // only marker that a chosen picture replaced the placeholder.
                                if (resultBitmap != null) {
                                    civAddNewTaskImage.setTag("image_changed");
                                    civAddNewTaskImage.setImageBitmap(resultBitmap);
                                }
                            }

                            // The listener type requires Parcelable methods; this one writes
                            // nothing to the parcel.
                            @Override
                            public int describeContents() {
                                return 0;
                            }

                            @Override
                            public void writeToParcel(Parcel parcel, int flags) { }
                        }, "type_tasks", 3).show(getActivity().getSupportFragmentManager(), "SelectTaskImageDialogFragment");
                        break;

                    case R.id.btnConfirm:
                        // Adding is refused while any row is in edit mode, and an empty title is
                        // refused with a prompt.
                        if (mTaskAdapter.getInEditModePosition() == -1) {
                            if (!etNewTaskTitle.getText().toString().isEmpty()) {
                                // A group id of -1 means the group is not stored yet, so the task
                                // cannot be linked to it in the database.
                                boolean isGroupTaskExistInDB = mGroupTask.getId() != -1;
                                boolean imageChanged = civAddNewTaskImage.getTag() != null;

                                Task task = new Task(mGroupTask.getId(), etNewTaskTitle.getText().toString(), false);
                                Bitmap taskImage = null;

                                if (imageChanged) {
                                    // The cast holds because a non-null tag is set only together
                                    // with setImageBitmap.
                                    taskImage = ((BitmapDrawable) civAddNewTaskImage.getDrawable()).getBitmap();
                                }

                                if (isGroupTaskExistInDB) {
                                    // The Firestore document is keyed by the current time in
                                    // milliseconds.
                                    FirebaseFirestore.getInstance()
                                            .collection("tasks")
                                            .document(String.valueOf(Calendar.getInstance().getTimeInMillis()))
                                            .set(task);

                                    // Saving must come first: the new row and the image file both
                                    // use the last task id read back afterwards, e.g. id 42 gives
                                    // file name "task42".
                                    mDBHelper.saveTask(task);
                                    mTaskAdapter.addNewTask(mDBHelper.query().getLastTaskId());

                                    if (taskImage != null) {
                                        new ImageHelper(getActivity())
                                                .setFileName("task" + mDBHelper.query().getLastTaskId())
                                                .save(taskImage);
                                    }
                                } else {
                                    // For an unsaved group, the task and its bitmap are kept only
                                    // in the adapter.
                                    mTaskAdapter.addNewTask(task, taskImage);
                                }

                                // Relies on the adapter having appended the task at the end of its
                                // list.
                                mTaskAdapter.notifyItemInserted(mTaskAdapter.getItemCount() - 1);

                                etNewTaskTitle.getText().clear();
                                // Clearing the tag makes the next task count as having no image
                                // unless one is picked again.
                                civAddNewTaskImage.setTag(null);
                                civAddNewTaskImage.setImageResource(R.drawable.ic_plus_grey600_24dp);
                            } else {
                                Toast.makeText(getActivity(), R.string.enter_task_title, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(getActivity(), R.string.complete_editing_previous_task, Toast.LENGTH_SHORT).show();
                        }

                        break;

                    case R.id.btnDelete:
                        etNewTaskTitle.getText().clear();
                        etNewTaskTitle.clearFocus();

                        civAddNewTaskImage.setImageResource(R.drawable.ic_plus_grey600_24dp);
                        civAddNewTaskImage.setTag(null);
                        break;
                }
            }
        };

        civAddNewTaskImage.setOnClickListener(onClickListener);
        ivNewTaskConfirm.setOnClickListener(onClickListener);
        ivNewTaskDeleteText.setOnClickListener(onClickListener);

        return view;
    }

    public int getTasksCount() {
        // Returns -1 before onCreate has built the adapter, which tells that case apart from an
        // empty list.
        return mTaskAdapter != null ? mTaskAdapter.getItemCount() : -1;
    }

    public void saveTasksWithGroupTaskId(int groupTaskId) {
        // Requires onCreate to have run, since the adapter is created there.
        mTaskAdapter.saveTasksWithGroupTaskId(groupTaskId);
    }
}
