/*
 * Lists the saved children in a RecyclerView row each, showing the photo, a round badge with the
 * count of tasks still left, and the name tinted by gender. Each row also has edit and delete
 * buttons that are shown only when parent functions are switched on. Deleting asks for
 * confirmation, removes the row at once and shows a Snackbar with an undo action. The child's
 * tasks, group tasks, images, alarms and record are deleted on a background thread only after that
 * Snackbar is dismissed without undo. The context must be a MainActivity, because the edit dialog
 * and the Snackbar anchor are reached through it.
 */
package kz.meltarex.uspevayka.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amulyakhare.textdrawable.TextDrawable;

import java.util.List;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.alarm.AlarmHelper;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.dialog.AddEditChildDialog;
import kz.meltarex.uspevayka.helper.ImageHelper;
import kz.meltarex.uspevayka.model.Child;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.model.Task;
import kz.meltarex.uspevayka.viewholder.ChildrenViewHolder;

public class ChildrenAdapter extends RecyclerView.Adapter<ChildrenViewHolder> {
    /**
     * Read during each bind, so a change through setParentFunctions reaches only rows that are
     * bound again.
     */
    private boolean mShowParentFunctions;
    private Context mContext;
    private DBHelper mDbHelper;
    private List<Child> mChildrenList;
    private AlarmHelper mAlarmHelper;

    public ChildrenAdapter(Context context) {
        this.mContext = context;
        this.mDbHelper = new DBHelper(mContext);
        this.mAlarmHelper = new AlarmHelper(mContext);
        // The list returned by the query is kept as is, and updateChildrenList replaces it with a
        // new one.
        mChildrenList = mDbHelper.query().getChildren();
    }

    @Override
    public ChildrenViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_child, parent, false);

        return new ChildrenViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChildrenViewHolder holder, final int position) {
        final Child child = mChildrenList.get(position);

        //Устанавливаем фото ребенка
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap childPhoto = new ImageHelper(mContext).setFileName(String.valueOf(child.getId())).load();
                if (childPhoto == null)
                    childPhoto = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.sample_child_photo);

                final Bitmap finalChildPhoto = childPhoto;

                if (mContext != null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (holder.ivChildPhoto != null)
                                holder.ivChildPhoto.setImageBitmap(finalChildPhoto);
                        }
                    });
                }
            }
        });

        //Определяем кол-во не выполненных задач
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (mContext != null) {
                    ((Activity) mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (holder.ivTodayGroupTasksDoneCount != null) {
                                TextDrawable todayDoneTasksCount = TextDrawable.builder()
                                        .beginConfig()
                                        .textColor(ContextCompat.getColor(mContext, R.color.white))
                                        .bold()
                                        .endConfig()
                                        .buildRound(String.valueOf(child.getCurrentLeftTasksCount(mDbHelper)), ContextCompat.getColor(mContext, R.color.colorAccent));

                                holder.ivTodayGroupTasksDoneCount.setImageDrawable(todayDoneTasksCount);
                            }
                        }
                    });
                }
            }
        });

        //Показываем доступные функции для родителей, только если передан такой аргумент
        holder.groupParentFunctions.setVisibility(mShowParentFunctions ? View.VISIBLE : View.GONE);

        // The edit dialog is opened for this child's id through MainActivity's fragment manager.
        holder.ivEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddEditChildDialog.newInstance(child.getId())
                        .show(((MainActivity) mContext).getSupportFragmentManager(), "AddEditChildDialog");
            }
        });

        holder.ivDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is removed only after the user confirms; cancelling or dismissing the
                // dialog leaves the list as it was.
                AlertDialog.Builder deleteChildDialog = new AlertDialog.Builder(mContext);
                deleteChildDialog.setTitle(R.string.deleting);
                deleteChildDialog.setMessage(mContext.getString(R.string.delete_all_information_about_child) + " " + child.getName() + "? ");
                deleteChildDialog.setCancelable(true);
                deleteChildDialog.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The index is looked up at confirm time because the list may have
                                // changed since this row was bound; -1 when another confirm has
                                // already removed the child.
                                int position = mChildrenList.indexOf(child);
                                if (position != -1)
                                    removeItem(position);
                            }
                        });
                deleteChildDialog.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.cancel();
                            }
                        });

                final AlertDialog deleteChildDialogAlert = deleteChildDialog.create();

                deleteChildDialogAlert.show();
            }
        });

        holder.tvName.setText(child.getName());
        // The name's background uses one colour for boys and another for girls, chosen by
        // isGenderMale.
        holder.tvName.setBackgroundColor(child.isGenderMale() ? ContextCompat.getColor(mContext, R.color.boyColor) : ContextCompat.getColor(mContext, R.color.girlColor));
    }

    @Override
    public int getItemCount() {
        return mChildrenList.size();
    }

    // Обновление списка детей
    public void updateChildrenList() {
        // Reloads every child and redraws all rows, for example after a child has been added or
        // edited.
        mChildrenList = mDbHelper.query().getChildren();

        notifyDataSetChanged();
    }

    // Удаление ребенка из списка и из БД, если время вышла для восстановления. Иначе вернуть на то же место
    private void removeItem(final int position) {
        // A one-element array lets the anonymous listeners below change the flag while the
        // variable stays effectively final. It starts true, and only the undo action sets it to
        // false.
        final boolean[] isRemoved = {true};

        final Child child = mChildrenList.get(position);

        // The row disappears at once, but nothing is deleted from storage yet.
        mChildrenList.remove(position);
        notifyItemRemoved(position);

        Snackbar snackbar = Snackbar.make(((MainActivity) mContext).findViewById(R.id.clSnack), R.string.entry_deleted, Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.CANCEL, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isRemoved[0] = false;

                // Undo puts the same Child object back at the index it had when it was removed.
                mChildrenList.add(position, child);
                notifyItemInserted(position);
            }
        });
        // Deletion waits until the Snackbar's view leaves the window, which happens when the
        // Snackbar is dismissed by timeout, swipe or its undo action. Only at that moment does
        // isRemoved decide whether the data is deleted.
        snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {

            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (isRemoved[0])
                    AsyncTask.execute(new Runnable() {
                        @Override
                        public void run() {
                            // Удаление связанных заданий вместе с их картинками, а также удаление картинки ребенка
                            for (GroupTask groupTask : mDbHelper.query().getGroupTasks("group_task_child_id = ?", new String[]{String.valueOf(child.getId())}, null)) {
                                for (Task task : mDbHelper.query().getTasks("task_group_task_id = ?", new String[]{String.valueOf(groupTask.getId())}, null)) {
                                    ImageHelper.deleteImage(mContext, "task" + task.getId());
                                    mDbHelper.removeTask(task.getId());
                                }

                                ImageHelper.deleteImage(mContext, "group_task" + groupTask.getId());
                                mDbHelper.removeGroupTask(groupTask.getId());

                                //Удаляем установленные будильники
                                mAlarmHelper.removeAlarm(groupTask.getId());
                            }

                            //Удаляем фотографию ребенка
                            ImageHelper.deleteImage(mContext, String.valueOf(child.getId()));

                            //Удаляем из БД
                            mDbHelper.removeChild(child.getId());

                        }
                    });
            }
        });
        snackbar.show();
    }

    public void setParentFunctions(boolean showParentFunction) {
        mShowParentFunctions = showParentFunction;
    }

    /**
     * Returns null for any position outside the current list instead of throwing.
     */
    public Child getChildFromPosition(int position) {
        return position >= 0 && position < getItemCount() ? mChildrenList.get(position) : null;
    }
}
