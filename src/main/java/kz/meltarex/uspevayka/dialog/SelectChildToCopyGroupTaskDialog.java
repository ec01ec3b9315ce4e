/*
 * Lets the user pick a child and copies one stored group task, with its tasks, image files and
 * alarm, to that child. newInstance stores the group task id, onCreate loads that group task from
 * the database, and onCreateDialog lists the children. The first tap on a child starts the copy on
 * a background thread, which inserts the group task row, copies its image, then inserts each task
 * with its image and sets an alarm if the copy is active. The host activity must implement
 * ChildSelectedListener, which is told the child once the copy ends, just before the dialog
 * closes.
 */
package kz.meltarex.uspevayka.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import java.util.List;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.adapter.ChildrenAdapter;
import kz.meltarex.uspevayka.alarm.AlarmHelper;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.helper.ImageHelper;
import kz.meltarex.uspevayka.helper.ItemClickSupport;
import kz.meltarex.uspevayka.model.Child;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.model.Task;

public class SelectChildToCopyGroupTaskDialog extends DialogFragment {
	public static final String TAG = "SelectChildToCopyGroupTaskDialog";
	public static final String ARG_GROUP_TASK_ID = "arg_group_task_id";

	private ChildrenAdapter mChildrenAdapter;
	private DBHelper mDbHelper;
	private GroupTask mGroupTask;
	private ProgressBar mProgressBar;
	/**
	 * Set on the first tap and not cleared in this class, so later taps on any child start no
	 * second copy.
	 */
	private boolean mIsCopying;
	private ChildSelectedListener mChildSelectedListener;

	/**
	 * groupTaskId must not be null, because putInt unboxes it and would throw
	 * NullPointerException.
	 */
	public static SelectChildToCopyGroupTaskDialog newInstance(Integer groupTaskId) {
		SelectChildToCopyGroupTaskDialog selectChildDialog = new SelectChildToCopyGroupTaskDialog();

		Bundle args = new Bundle();
		args.putInt(ARG_GROUP_TASK_ID, groupTaskId);
		selectChildDialog.setArguments(args);

		return selectChildDialog;
	}

	public interface ChildSelectedListener {
		void onGroupTaskCopied(Child child);
	}

	private void attach(Context context) {
		try {
			mChildSelectedListener = (ChildSelectedListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString() + " must implement ChildSelectedListener");
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		attach(context);
	}

	// if SDK int < API 23
	@SuppressWarnings("deprecation")
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onAttach(Context) exists on the framework Fragment only from API 23 (M), so below that
		// the listener is set here instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			attach(activity);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDbHelper = new DBHelper(getActivity());

		Bundle args = getArguments();

		// newInstance always sets this key. Without it, mGroupTask would stay null and the copy
		// would fail when it reads the title.
		if (args.containsKey(ARG_GROUP_TASK_ID)) {
			mGroupTask = mDbHelper.query().getGroupTaskById(args.getInt(ARG_GROUP_TASK_ID));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.select_child);

		View container = getActivity().getLayoutInflater().inflate(R.layout.dialog_select_child, null);

		mProgressBar = container.findViewById(R.id.pbCopying);

		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

		RecyclerView rvChildren = container.findViewById(R.id.childButtons);
		rvChildren.setLayoutManager(layoutManager);
		rvChildren.setItemAnimator(new DefaultItemAnimator());

		mChildrenAdapter = new ChildrenAdapter(getActivity());
		rvChildren.setAdapter(mChildrenAdapter);

		ItemClickSupport.addTo(rvChildren).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
			@Override
			public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
				if (!mIsCopying) {
					mIsCopying = true;
					mProgressBar.setVisibility(View.VISIBLE);
					// The database and file work runs off the UI thread with the activity taken
					// now, as the dialog may be cancelled or recreated meanwhile; the result is
					// posted back through runOnUiThread.
					final Activity activity = getActivity();
					AsyncTask.execute(new Runnable() {
						@Override
						public void run() {
							ImageHelper imageHelper = new ImageHelper(activity);
							// copy group task
							GroupTask newGroupTask = new GroupTask();
							// Only the child id differs from the source. The id is not copied; it
							// is read back after the save.
							newGroupTask.setChildId(mChildrenAdapter.getChildFromPosition(position).getId());
							newGroupTask.setTitle(mGroupTask.getTitle());
							newGroupTask.setStartAtTime(mGroupTask.getStartAtTime());
							newGroupTask.setEndAtTime(mGroupTask.getEndAtTime());
							newGroupTask.setPrize(mGroupTask.getPrize());
							newGroupTask.setNotificationSound(mGroupTask.getNotificationSound());
							newGroupTask.setActive(mGroupTask.isActive());
							newGroupTask.setDaysOfWeek(mGroupTask.getDaysOfWeek());
							mDbHelper.saveGroupTask(newGroupTask); // save the group task copy into DB

							// copy group task image and save it to File
							int newGroupTaskId = mDbHelper.query().getLastGroupTaskId(); // get the new group task id
							// The new id is read as the last group task id, which holds only if
							// the save above was the latest group task insert. Images are files
							// named by prefix and id: with source id 7 and new id 12, group_task7
							// is copied to group_task12, and a source with no image is skipped.
							Bitmap groupTaskImage = imageHelper.setFileName("group_task" + mGroupTask.getId()).load();
							if (groupTaskImage != null) {
								imageHelper.setFileName("group_task" + newGroupTaskId).save(groupTaskImage);
							}

							// copy tasks
							List<Task> tasks = mDbHelper.query().getTasks("task_group_task_id = ?",
									new String[]{String.valueOf(mGroupTask.getId())},
									"task_order");

							// Tasks come back in task_order, so the copies are inserted in the
							// same order. Each task's image is named after the last task id, read
							// right after that task's own save.
							for (Task task : tasks) {
								Task newTask = new Task(newGroupTaskId, task.getTitle(), false);
								mDbHelper.saveTask(newTask);

								// save the task copy image
								Bitmap taskImage = imageHelper
										.setFileName("task" + task.getId())
										.load();
								if (taskImage != null) {
									imageHelper
											.setFileName("task" + mDbHelper.query().getLastTaskId())
											.save(taskImage);
								}
							}

							// The id is set before the alarm, so the alarm is built with the
							// copy's id; an inactive copy gets no alarm.
							newGroupTask.setId(newGroupTaskId);
							if (newGroupTask.isActive()) {
								new AlarmHelper(activity).setAlarm(newGroupTask);
							}

							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mProgressBar.setVisibility(View.GONE);
									// A dialog cancelled or recreated meanwhile has left its activity.
									if (isAdded()) {
										mChildSelectedListener.onGroupTaskCopied(mChildrenAdapter.getChildFromPosition(position));
										dismiss();
									}
								}
							});
						}
					});
				}
			}
		});

		builder.setView(container);
		// Cancel button
		builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// cancel rather than dismiss, so the dialog's cancel handling runs; a copy that
				// has already started keeps running.
				dialog.cancel();
			}
		});

		return builder.create();
	}
}
