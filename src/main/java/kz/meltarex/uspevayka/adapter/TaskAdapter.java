/*
 * Shows a group's tasks in an editable, reorderable list where at most one row is in edit mode;
 * mInEditModePosition tracks it, with -1 meaning none. For a stored group (id not -1), tasks load
 * from the database by task_order, and title, order, image and deletion changes are written back
 * as they happen. Otherwise tasks come from a named sample set, their images stay in mTasksImages,
 * and saveTasksWithGroupTaskId later stores everything under a real group id. Click, drag and
 * swipe handlers all consult the edit position, and entering or leaving edit mode hides or shows
 * the MainActivity floating button.
 */
package kz.meltarex.uspevayka.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Parcel;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.dialog.SelectImageDialog;
import kz.meltarex.uspevayka.helper.ImageHelper;
import kz.meltarex.uspevayka.helper.ItemTouchHelperAdapter;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.model.Task;
import kz.meltarex.uspevayka.viewholder.TaskViewHolder;

public class TaskAdapter extends RecyclerView.Adapter<TaskViewHolder> implements ItemTouchHelperAdapter {
    public static final String COLLECTION_TASKS = "tasks";

    private Context mContext;
    private ArrayList<Task> mTasks = new ArrayList<>();
    /**
     * Images held in memory for tasks that are not stored yet. Stored tasks read theirs from files
     * named "task" plus the task id.
     */
    private HashMap<Task, Bitmap> mTasksImages = new HashMap<>();
    private int mInEditModePosition = -1;
    private InputMethodManager mImm;
    private DBHelper mDBHelper;
    /**
     * True only when the group id passed in is not -1; it selects database-backed behaviour
     * throughout.
     */
    private boolean mIsGroupTaskExist;
    private boolean mIsInDialog;

    public TaskAdapter(final Context context, GroupTask groupTask, boolean isInDialog) {
        mContext = context;
        mDBHelper = new DBHelper(mContext);
        mImm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mIsGroupTaskExist = groupTask.getId() != -1;
        mIsInDialog = isInDialog;
        // A stored group loads its tasks from the database. A new group with a title loads the
        // matching sample tasks and any sample images. With neither, the list starts empty.
        if (mIsGroupTaskExist) {
            mTasks.addAll(mDBHelper.query().getTasks(
                    "task_group_task_id = ?",
                    new String[]{String.valueOf(groupTask.getId())},
                    "task_order"));
        } else if (groupTask.getTitle() != null) {
            for (Task task : GroupTaskSampleAdapter.getTasksFromGroupTasksSample(mContext, groupTask.getTitle())) {
                mTasks.add(task);
                Bitmap taskImage = GroupTaskSampleAdapter.getSampleTaskImage(mContext, task.getTitle());
                if (taskImage != null)
                    mTasksImages.put(task, taskImage);
            }
        }
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_task, parent, false);
        return new TaskViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final TaskViewHolder holder, int position) {
        final Task task = mTasks.get(position);
        holder.etTaskName.setText(task.getTitle());

        // Rebinding restores edit mode for the tracked row, so scrolling away and back keeps the
        // editor open.
        if (holder.getAdapterPosition() == mInEditModePosition) {
            setInEditMode(holder);
        } else {
            setStandardMode(holder);
        }

        View.OnClickListener viewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position is read at click time rather than bind time because drags may have
                // moved this row since it was bound.
                final boolean inEditPosition = mInEditModePosition == holder.getAdapterPosition();
                switch (view.getId()) {
                    case R.id.ivTaskImage:
                        if (inEditPosition) showSelectImageDialog(holder);
                        else showOnImageClickedWarning();
                        break;

                    // In the edited row, delete acts as cancel: setStandardMode restores the
                    // stored title and drops any unsaved image. Outside edit mode, it dismisses
                    // the row.
                    case R.id.btnDelete: {
                        if (inEditPosition) {
                            showActivityControls();
                            setStandardMode(holder);
                        } else if (mInEditModePosition != -1) {
                            showFinishPreviousEditingWarning();
                        } else {
                            // Looks up the task rather than using the bound position, since the
                            // row may have moved.
                            onItemDismiss(mTasks.indexOf(task));
                        }
                        break;
                    }
                    // In the edited row, this confirms and saves the changes. Otherwise it starts
                    // editing, but only when no other row is being edited.
                    case R.id.btnEdit: {
                        if (inEditPosition || mInEditModePosition == -1) {
                            if (inEditPosition) {
                                updateTask(task, holder);
                                showActivityControls();
                                setStandardMode(holder);
                            } else {
                                setInEditMode(holder);
                                hideActivityControls();
                            }
                        } else if (mInEditModePosition != -1) {
                            showFinishPreviousEditingWarning();
                        }
                        break;
                    }
                }
            }
        };
        holder.civTaskImage.setOnClickListener(viewClickListener);
        holder.ivEdit.setOnClickListener(viewClickListener);
        holder.ivDelete.setOnClickListener(viewClickListener);
    }

    /**
     * Appends the stored task with this id at the end of the list.
     */
    public void addNewTask(int taskId) {
        mTasks.add(mDBHelper.query().getTaskById(taskId));
    }

    /**
     * A null image is not stored, so the row later shows the task_sample drawable.
     */
    public void addNewTask(Task task, Bitmap image) {
        mTasks.add(task);
        if (image != null)
            mTasksImages.put(task, image);
    }

    private void setStandardMode(final TaskViewHolder holder) {
        Task task = mTasks.get(holder.getAdapterPosition());
        // The edit position is cleared only if this row was the one being edited.
        if (holder.getAdapterPosition() == mInEditModePosition)
            mInEditModePosition = -1;
        // Stored tasks load their image from a file, and unsaved ones from memory, each falling
        // back to task_sample.
        if (mIsGroupTaskExist) {
            asyncLoadImage(holder, task);
        } else {
            if (mTasksImages.containsKey(task))
                holder.civTaskImage.setImageBitmap(mTasksImages.get(task));
            else
                holder.civTaskImage.setImageResource(R.drawable.task_sample);
        }
        // Puts the stored title back, which discards any unsaved text, and drops the mark of an
        // unsaved image.
        holder.civTaskImage.setTag(null);
        holder.etTaskName.setText(mTasks.get(holder.getAdapterPosition()).getTitle());

        holder.ivEdit.setImageResource(R.drawable.ic_pencil_grey600_24dp);
        holder.ivDelete.setImageResource(R.drawable.ic_delete_grey600_24dp);
        holder.etTaskName.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        ));
        holder.etTaskName.setCursorVisible(false);
        holder.etTaskName.setFocusableInTouchMode(false);
        holder.etTaskName.setEnabled(false);
        holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        holder.etTaskName.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
        // Closes the keyboard that setInEditMode forced open.
        mImm.hideSoftInputFromWindow(holder.itemView.getWindowToken(), 0);
    }

    private void setInEditMode(TaskViewHolder holder) {
        // Marks this row as the single row in edit mode; the click handlers refuse to start a
        // second one.
        mInEditModePosition = holder.getAdapterPosition();

        holder.ivEdit.setImageResource(R.drawable.ic_check_grey600_24dp);
        holder.ivDelete.setImageResource(R.drawable.ic_close_grey600_24dp);
        holder.etTaskName.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        ));
        holder.etTaskName.setCursorVisible(true);
        holder.etTaskName.setFocusableInTouchMode(true);
        holder.etTaskName.setEnabled(true);
        holder.itemView.setBackgroundColor(Color.LTGRAY);
        holder.etTaskName.setBackgroundResource(android.R.drawable.editbox_background);
        // Puts the cursor after the existing text before focusing and forcing the keyboard open.
        holder.etTaskName.setSelection(holder.etTaskName.getText().length());
        holder.etTaskName.requestFocus();
        mImm.showSoftInput(holder.etTaskName, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Requires mContext to be a MainActivity, which supplies the fragment manager.
     */
    private void showSelectImageDialog(final TaskViewHolder holder) {
        mImm.hideSoftInputFromWindow(holder.itemView.getWindowToken(), 0);
        SelectImageDialog selectImageDialog = SelectImageDialog.newInstance(
                new SelectImageDialog.ImageSelectedListener() {
                    @Override
                    public int describeContents() {
                        return 0;
                    }

                    @Override
                    public void writeToParcel(Parcel parcel, int i) {

                    }

                    @Override
                    public void onImageSelected(Bitmap resultBitmap) {
                        if (resultBitmap != null) {
                            // The tag marks an image that is not saved yet; updateTask saves it on
                            // confirm, and setStandardMode discards it on cancel.
                            holder.civTaskImage.setTag("image_changed");
                            holder.civTaskImage.setImageBitmap(resultBitmap);
                        }
                    }
                },
                "type_tasks",
                3);
        selectImageDialog.show(((MainActivity) mContext).getSupportFragmentManager(), "SelectTaskImageDialogFragment");
    }

    /**
     * The title is always taken from the text field; the image is saved only if the tag shows it
     * was changed.
     */
    private void updateTask(Task task, TaskViewHolder holder) {
        task.setTitle(holder.etTaskName.getText().toString());
        boolean imageChanged = holder.civTaskImage.getTag() != null;
        if (mIsGroupTaskExist) {
            // Only the title: the order held here is older than the stored one after a drag.
            mDBHelper.update().taskTitle(task.getId(), task.getTitle());
            if (imageChanged) {
                // Overwrites the stored image file "task" plus id with the bitmap currently shown.
                new ImageHelper(mContext)
                        .setFileName("task" + task.getId())
                        .save(((BitmapDrawable) holder.civTaskImage.getDrawable()).getBitmap());
            }
        } else if (imageChanged) {
            // For an unsaved group, the new image replaces any earlier one in memory until the
            // tasks are stored.
            mTasksImages.put(task, ((BitmapDrawable) holder.civTaskImage.getDrawable()).getBitmap());
        }
        holder.civTaskImage.setTag(null);
    }

    private void showOnImageClickedWarning() {
        Toast.makeText(mContext, R.string.to_change_task_image_switch_to_edit, Toast.LENGTH_SHORT).show();
    }

    private void showFinishPreviousEditingWarning() {
        Toast.makeText(mContext, R.string.complete_editing_previous_task, Toast.LENGTH_SHORT).show();
    }

    private void showActivityControls() {
        ((MainActivity) mContext).showFab(true);
    }

    private void hideActivityControls() {
        ((MainActivity) mContext).showFab(false);
    }

    @Override
    public int getItemCount() {
        return mTasks.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        boolean result = false;
        // Ignores moves onto the same row or outside the list, returning false.
        if (fromPosition != toPosition && fromPosition >= 0 && toPosition >= 0
                && fromPosition < mTasks.size() && toPosition < mTasks.size()) {
            // The edit position follows the moved rows. For example, when editing row 2 and
            // dragging 2 to 3, the edit position becomes 3; when editing 3 and dragging 2 to 3, it
            // becomes 2.
            if (mInEditModePosition == fromPosition)
                mInEditModePosition = toPosition;
            else if (mInEditModePosition == toPosition)
                mInEditModePosition = fromPosition;
            Collections.swap(mTasks, fromPosition, toPosition);
            if (mIsGroupTaskExist) {
                // Every row stores its list position as its order, so the stored order mirrors
                // the list after the swap.
                for (int i = 0; i < mTasks.size(); i++)
                    mDBHelper.update().taskOrder(mTasks.get(i).getId(), i);
            }
            notifyItemMoved(fromPosition, toPosition);
            result = true;
        }
        return result;
    }

    @Override
    public void onItemDismiss(final int position) {
        // -1, as returned by indexOf for a task no longer in the list, is ignored.
        if (position != -1) {
            // A one-element array so the anonymous listeners below can change the flag.
            final boolean[] isRemoved = {true};
            final Task task = mTasks.get(position);
            mTasks.remove(position);
            // A task without a group id is not stored, so only its in-memory image is dropped.
            if (task.getGroupTaskId() == -1) {
                if (mTasksImages.containsKey(task))
                    mTasksImages.remove(task);
            } else {
                // Inside a dialog there is no undo, so the file and database row are deleted at
                // once on a background thread.
                if (mIsInDialog) {
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            ImageHelper.deleteImage(mContext, "task" + task.getId());
                            mDBHelper.removeTask(task.getId());
                        }
                    });
                } else {
                    // Otherwise the row leaves the list now, but the file and database row are
                    // deleted only when the snackbar view detaches without Cancel having been
                    // pressed. Cancel reinserts the task at its old position.
                    Snackbar snackbar = Snackbar.make(((MainActivity) mContext).findViewById(R.id.clSnack), R.string.entry_deleted, Snackbar.LENGTH_LONG);
                    snackbar.setAction(R.string.CANCEL, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            isRemoved[0] = false;
                            mTasks.add(position, task);
                            notifyItemInserted(position);
                        }
                    });
                    snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                        @Override
                        public void onViewAttachedToWindow(View view) {
                        }

                        @Override
                        public void onViewDetachedFromWindow(View view) {
                            if (isRemoved[0]) {
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        ImageHelper.deleteImage(mContext, "task" + task.getId());
                                        mDBHelper.removeTask(task.getId());
                                    }
                                });
                            }
                        }
                    });
                    snackbar.show();
                }
            }
            notifyItemRemoved(position);
        }
    }

    /**
     * The no-argument Handler posts to the calling thread's looper, so the file load runs later on
     * that thread. When no file exists, the task_sample drawable is decoded instead.
     */
    private void asyncLoadImage(final TaskViewHolder holder, final Task task) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Bitmap taskImage = new ImageHelper(mContext)
                        .setFileName("task" + task.getId())
                        .load();
                if (taskImage == null) {
                    taskImage = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.task_sample);
                }
                final Bitmap finalTaskImage = taskImage;
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.civTaskImage.setImageBitmap(finalTaskImage);
                    }
                });
            }
        });
    }

    /**
     * Stores each task under the given group id. Its in-memory image is saved under the last
     * stored task id, which relies on saveTask having just added this task. Each task is also
     * written to the Firestore "tasks" collection, with the current time in milliseconds as the
     * document id.
     */
    public void saveTasksWithGroupTaskId(int id) {
        for (Task task : mTasks) {
            task.setGroupTaskId(id);
            mDBHelper.saveTask(task);
            if (mTasksImages.containsKey(task)) {
                new ImageHelper(mContext)
                        .setFileName("task" + mDBHelper.query().getLastTaskId())
                        .save(mTasksImages.get(task));
            }
            FirebaseFirestore.getInstance().collection(COLLECTION_TASKS).document(String.valueOf(Calendar.getInstance().getTimeInMillis())).set(task);
        }
    }

    public int getInEditModePosition() {
        return mInEditModePosition;
    }

    /**
     * Lets callers set or clear the tracked edit row, with -1 meaning none; this does not change
     * how any row looks.
     */
    public void setInEditModePosition(int inEditModePosition) {
        mInEditModePosition = inEditModePosition;
    }
}
