/*
 * Binds a list of group tasks to a RecyclerView, with an optional header view as row 0 that shifts
 * every data row down by one adapter position. Each data row shows a group task's title, times,
 * weekday selection and active switch, and a tapped row expands to host a TasksFragment in its
 * frame. Expanded rows are remembered by adapter position in a shared list that moves, removal,
 * undo and detaching all keep in step. Drag moves persist the new order at once, while a dismissed
 * row is deleted from the database only after its undo Snackbar goes away unused. The holder of
 * the first data row is tracked so that item animations can sync a header image's scroll and
 * showDescription can run a tap-target tour on that row.
 */
package kz.meltarex.uspevayka.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.touchboarder.weekdaysbuttons.WeekdaysDataItem;
import com.touchboarder.weekdaysbuttons.WeekdaysDataSource;

import java.util.ArrayList;
import java.util.Collections;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.alarm.AlarmHelper;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.dialog.SelectChildToCopyGroupTaskDialog;
import kz.meltarex.uspevayka.fragment.forparents.GroupTasksFragment;
import kz.meltarex.uspevayka.fragment.forparents.GroupTasksShellFragment;
import kz.meltarex.uspevayka.fragment.forparents.TasksFragment;
import kz.meltarex.uspevayka.helper.AppHelper;
import kz.meltarex.uspevayka.helper.ImageHelper;
import kz.meltarex.uspevayka.helper.ItemTouchHelperAdapter;
import kz.meltarex.uspevayka.helper.UserTips;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.model.Task;
import kz.meltarex.uspevayka.viewholder.GroupTasksViewHolder;

/**
 * onItemMove and onItemDismiss come from ItemTouchHelperAdapter; onItemDismiss is also reached
 * from the row menu's delete item, so both paths share one removal and undo flow.
 */
public class GroupTasksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements ItemTouchHelperAdapter {

    /**
     * Header type is returned only for position 0 when a header view was supplied; every other
     * position is a group task row.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ITEM = 1;

    /**
     * Either 0 or 1, and adapter position equals list index plus this value; with a header, list
     * index 2 sits at adapter position 3.
     */
    private int mPositionShift;
    private ArrayList<GroupTask> mGroupTasksList;
    private FragmentManager mFragmentManager;
    /**
     * Holds adapter positions, not list indices, as Integer objects; removals pass Integer.valueOf
     * so List.remove deletes by value rather than by index.
     */
    private ArrayList<Integer> mExpandedPositions = new ArrayList<>();
    private Context mContext;
    /**
     * Written on the UI thread and read from AsyncTask threads in scrollImage and showDescription,
     * hence volatile; set to null whenever rows shift so stale holders are not measured.
     */
    private volatile GroupTasksViewHolder mFirstHolder;
    private View mHeaderView;
    private InputMethodManager mImm;
    private RecyclerView mRvGroupTasks;
    private DBHelper mDBHelper;
    private AlarmHelper mAlarmHelper;

    /**
     * The view references let the shared listener tell which tour step was just dismissed, by
     * identity.
     */
    private TapTargetView.Listener mTargetListener;
    private TapTargetView mWeekdaysTargetView;
    private TapTargetView mTimeTargetView;
    private TapTargetView mSettingsTargetView;
    private TapTargetView mEnableTargetView;
    private TapTargetView mTitleTargetView;

    public GroupTasksAdapter(Context context,
                             FragmentManager fragmentManager,
                             ArrayList<GroupTask> groupTasks,
                             View headerView) {
        mContext = context;
        mFragmentManager = fragmentManager;
        mGroupTasksList = groupTasks;
        mHeaderView = headerView;
        // A null header means no header row, so data rows start at adapter position 0.
        mPositionShift = mHeaderView == null ? 0 : 1;
        mDBHelper = new DBHelper(context);
        mAlarmHelper = new AlarmHelper(context);
        // Used to hide the soft keyboard when an expanded row, whose fragment may hold focused
        // input, is collapsed.
        mImm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // The single header view passed in is wrapped as is; onBindViewHolder skips header
        // holders.
        if (viewType == VIEW_TYPE_HEADER) {
            holder = new HeaderViewHolder(mHeaderView);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_grouptask, parent, false);
            holder = new GroupTasksViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GroupTasksViewHolder) {
            final GroupTasksViewHolder groupTasksViewHolder = (GroupTasksViewHolder) holder;
            // Converts the adapter position to a list index by subtracting the header shift.
            final GroupTask groupTask = mGroupTasksList.get(position - mPositionShift);
            final boolean isExpanded = mExpandedPositions.contains(position);
            // Days are stored as comma-separated booleans, one per day; any token other than
            // "true" (ignoring case) parses to false, so "true,false,true" gives {true, false,
            // true}.
            String[] selectedDaysString = groupTask.getDaysOfWeek().split(",");
            final boolean[] selectedDays = new boolean[selectedDaysString.length];
            for (int i = 0; i < selectedDaysString.length; i++) {
                selectedDays[i] = Boolean.parseBoolean(selectedDaysString[i]);
            }

            // A tap on a day button puts back the stored selection, so the buttons only display
            // days, and then runs the row layout's click listener set below, as if the row itself
            // were tapped.
            WeekdaysDataSource.Callback weekDaysCallback = new WeekdaysDataSource.Callback() {
                @Override
                public void onWeekdaysItemClicked(int attachId, WeekdaysDataItem item) {
                    groupTasksViewHolder.wdWDaysOfWeek.setSelectedDays(selectedDays);
                    groupTasksViewHolder.llGroupTask.callOnClick();
                }

                @Override
                public void onWeekdaysSelected(int attachId, ArrayList<WeekdaysDataItem> items) {
                }
            };

            groupTasksViewHolder.wdWDaysOfWeek.start(weekDaysCallback);
            groupTasksViewHolder.wdWDaysOfWeek.setSelectedDays(selectedDays);

            groupTasksViewHolder.tvTitle.setText(groupTask.getTitle());
            groupTasksViewHolder.tvTimeStart.setText(groupTask.getStartAtTime());
            groupTasksViewHolder.tvTimeEnd.setText(groupTask.getEndAtTime());

            // The listener of the holder's previous row goes first, so setting this row's state
            // does not write it to the previous row's group task.
            groupTasksViewHolder.scIsActive.setOnCheckedChangeListener(null);
            groupTasksViewHolder.scIsActive.setChecked(groupTask.isActive());
            groupTasksViewHolder.scIsActive.setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                            // The model, the database flag and the alarm are updated off the UI
                            // thread; switching on schedules the group task's alarm, switching off
                            // removes it by id.
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    groupTask.setActive(isChecked);
                                    mDBHelper.update().groupTaskIsActive(groupTask.getId(), isChecked);
                                    if (isChecked) {
                                        mAlarmHelper.setAlarm(groupTask);
                                    } else {
                                        mAlarmHelper.removeAlarm(groupTask.getId());
                                    }
                                }
                            });
                        }
                    });

            // A recycled frame can still host the fragment of the row it showed before; removing
            // it and executing pending transactions right away finishes the removal before any new
            // fragment is placed in the frame.
            if (mFragmentManager.findFragmentById(groupTasksViewHolder.flTasksFrame.getId()) != null) {
                mFragmentManager.beginTransaction()
                        .remove(mFragmentManager.findFragmentById(groupTasksViewHolder.flTasksFrame.getId()))
                        .commit();
                mFragmentManager.executePendingTransactions();
            }

            if (isExpanded) {
                // A fresh container id keeps the new fragment bound to this recycled frame
                int id = View.generateViewId();
                groupTasksViewHolder.flTasksFrame.setId(id);
                TasksFragment tasksFragment;
                // The tag carries the list index, so two rows never share a tag in the same bind
                // pass.
                tasksFragment = TasksFragment.newInstance(groupTask, false);

                if (groupTasksViewHolder.flTasksFrame != null) {
                    mFragmentManager.beginTransaction()
                            .replace(id, tasksFragment, "TasksFragment" + (position - mPositionShift))
                            .commit();
                }
            }

            // Collapsed rows hide their frame and clear the activated state, matching what the
            // expanded-position list says for this position.
            groupTasksViewHolder.flTasksFrame
                    .setVisibility(isExpanded ? View.VISIBLE : View.GONE);
            groupTasksViewHolder.itemView.setActivated(isExpanded);

            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                @SuppressLint("RestrictedApi")
                public void onClick(final View v) {
                    switch (v.getId()) {
                        case R.id.llParent:
                            // The position is found again at click time from the list, because the
                            // bound position goes stale after moves, removals or undo; it shadows
                            // the bind-time parameter.
                            final int position = mGroupTasksList.indexOf(groupTask) + mPositionShift;
                            // The frame's current visibility decides the toggle, so a row
                            // collapses if it shows its frame even when the position list
                            // disagrees.
                            boolean isVisible = groupTasksViewHolder.flTasksFrame.getVisibility() == View.VISIBLE;
                            groupTasksViewHolder.itemView.setActivated(!isVisible);
                            if (isVisible) {
                                mImm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                                // Removing by Integer value; passing the int directly would remove
                                // by index instead.
                                mExpandedPositions.remove(Integer.valueOf(position));
                            } else {
                                mExpandedPositions.add(position);
                            }
                            // Rebinding this position does the real work: it removes any old
                            // fragment and, if now expanded, adds a new TasksFragment.
                            notifyItemChanged(position);

                            break;
                        case R.id.ivMenu:
                            // The menu is built per click and anchored to the row's menu icon.
                            PopupMenu popup = new PopupMenu(mContext, groupTasksViewHolder.ivMenu);
                            popup.inflate(R.menu.group_task_menu);
                            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    switch (item.getItemId()) {
                                        case R.id.menu_copy:
                                            SelectChildToCopyGroupTaskDialog.newInstance(groupTask.getId())
                                                    .show(((Activity)mContext).getFragmentManager(),
                                                            "SelectChildToCopyGroupTaskDialog");
                                            break;
                                        case R.id.menu_edit:
                                            ((MainActivity)mContext).showEditGroupTaskDialog(groupTask.getId(),
                                                    groupTasksViewHolder.getAdapterPosition());
                                            break;
                                        case R.id.menu_delete:
                                            // Deleting through the menu takes the same path as a
                                            // swipe, with the position rebuilt from the list so it
                                            // matches the current layout.
                                            onItemDismiss(mGroupTasksList.indexOf(groupTask) + mPositionShift);
                                            break;
                                    }
                                    // Returning false reports the click as unhandled to the popup,
                                    // after the chosen action has already run.
                                    return false;
                                }
                            });

                            // MenuPopupHelper shows the popup's menu with icons forced on; this
                            // restricted support API is why the click handler carries
                            // SuppressLint.
                            MenuPopupHelper menuHelper = new MenuPopupHelper(mContext,
                                    (MenuBuilder) popup.getMenu(), v);
                            menuHelper.setForceShowIcon(true);
                            menuHelper.show();
                            break;
                    }
                }
            };

            groupTasksViewHolder.ivMenu.setOnClickListener(onClickListener);
            groupTasksViewHolder.llGroupTask.setOnClickListener(onClickListener);

        }
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Only a holder bound to the first data position becomes the tracked first holder; with a
        // header that is position 1.
        if (holder instanceof GroupTasksViewHolder
                && holder.getAdapterPosition() == mPositionShift) {
            mFirstHolder = (GroupTasksViewHolder) holder;
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // A row that scrolls out of view drops its expanded mark, so it binds collapsed when it
        // comes back.
        if (mExpandedPositions.contains(holder.getAdapterPosition())) {
            mExpandedPositions.remove(Integer.valueOf(holder.getAdapterPosition()));
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRvGroupTasks = recyclerView;
        // Each finished item animation on a group task row triggers scrollImage, so header image
        // syncing follows expands, moves and removals.
        mRvGroupTasks.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void onAnimationFinished(final RecyclerView.ViewHolder viewHolder) {
                if (mContext != null && viewHolder instanceof GroupTasksViewHolder) {
                    scrollImage();
                }
            }

        });
    }

    /**
     * Measures how far the first data row has risen past the header image and hands that to the
     * visible GroupTasksFragment. The measuring runs on a background thread and the result is
     * applied on the UI thread, together with showing the FAB when the list cannot scroll or sits
     * at its top.
     */
    private void scrollImage() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Cleared while moves or removals shift rows; skipping avoids measuring a holder
                // that no longer sits first. Read once, as the UI thread may clear it meanwhile.
                final GroupTasksViewHolder firstHolder = mFirstHolder;
                if (firstHolder == null)
                    return;
                // Only acts when the current screen of MainActivity is the group tasks shell;
                // otherwise nothing is measured.
                if (mContext instanceof MainActivity &&
                        ((MainActivity)mContext).getCurrentFragment() instanceof GroupTasksShellFragment) {
                    final GroupTasksShellFragment fragment =
                            (GroupTasksShellFragment) ((MainActivity)mContext).getCurrentFragment();
                    NavigationAdapter adapter = fragment.getPagerAdapter();
                    // Without a pager adapter or pager there is no page fragment to update.
                    if (adapter == null || fragment.getPager() == null)
                        return;
                    // The fragment on the pager's current page is the one whose header follows
                    // this list.
                    final GroupTasksFragment groupTasksFragment =
                            adapter.getItemAt(fragment.getPager().getCurrentItem());

                    if (groupTasksFragment == null)
                        return;

                    final int[] location = new int[2];
                    firstHolder.itemView.getLocationOnScreen(location);
                    final int y = location[1];

                    final int finalScroll;
                    // Image height plus status bar height minus the row's screen top, floored at
                    // 0; with a 300px image, 24px status bar and the row at y = 224 the scroll is
                    // 100, and at y = 324 or lower it is 0.
                    int scroll = mContext.getResources().getDimensionPixelSize(R.dimen.flexible_space_image_height) +
                            fragment.getStatusBarHeight() - y;
                    finalScroll =
                            scroll < 0 ? 0 : scroll;

                    ((Activity)mContext).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            groupTasksFragment.onScrollChanged(finalScroll, false, false);
                            // canScrollVertically(-1) is false when the list is already at its
                            // top.
                            if (!isRecyclerScrollable() ||
                                    !mRvGroupTasks.canScrollVertically(-1)) {
                                ((MainActivity)mContext).showFab(true);
                            }

                        }
                    });
                }
            }
        });
    }

    /**
     * Returns false for an empty list, and also when position 1 is the first fully visible row
     * while the last row is fully visible too, meaning every row fits on screen; otherwise true.
     */
    private boolean isRecyclerScrollable() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRvGroupTasks.getLayoutManager();
        if (getItemCount() == 0) {
            return false;
        }
        return !(layoutManager.findFirstCompletelyVisibleItemPosition() == 1
                && layoutManager.findLastCompletelyVisibleItemPosition() == getItemCount() - 1);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        boolean isMoved;
        // Moves only between two different data rows; with a header and three tasks, both
        // positions must lie in 1..3, so the header can never move or be a target.
        if (fromPosition != toPosition
                && fromPosition >= mPositionShift && toPosition >= mPositionShift
                && fromPosition < mGroupTasksList.size() + mPositionShift
                && toPosition < mGroupTasksList.size() + mPositionShift) {


            // Positions are turned into list indices before swapping, so the list order matches
            // the new screen order.
            Collections.swap(mGroupTasksList, fromPosition - mPositionShift, toPosition - mPositionShift);

            // Every row stores its list position as its order, so the stored order mirrors the
            // list after the swap.
            for (int i = 0; i < mGroupTasksList.size(); i++)
                mDBHelper.update().groupTaskOrder(mGroupTasksList.get(i).getId(), i);

            // An expanded mark follows its row across the swap; when both rows or neither are
            // expanded, the marks already fit and nothing changes.
            if (mExpandedPositions.contains(fromPosition)
                    && !mExpandedPositions.contains(toPosition)) {
                mExpandedPositions.remove(Integer.valueOf(fromPosition));
                mExpandedPositions.add(toPosition);
            } else if (mExpandedPositions.contains(toPosition)
                    && !mExpandedPositions.contains(fromPosition)) {
                mExpandedPositions.remove(Integer.valueOf(toPosition));
                mExpandedPositions.add(fromPosition);
            }

            // The first data row may change with this move, so scrollImage skips until a holder
            // attaches again at the first data position.
            mFirstHolder = null;
            notifyItemMoved(fromPosition, toPosition);
            isMoved = true;
        } else {
            isMoved = false;
        }
        return isMoved;
    }

    @Override
    public void onItemDismiss(final int position) {

        // A one-element array lets the Snackbar callbacks change the flag; it stays true unless
        // the user taps Cancel.
        final boolean[] isRemoved = {true};
        final boolean isExpanded = mExpandedPositions.contains(position);
        final GroupTask groupTask = mGroupTasksList.get(position - mPositionShift);
        // Kept so undo can restore the tracked first holder cleared below.
        final GroupTasksViewHolder savedFirstHolder = mFirstHolder;

        // Only the in-memory list changes now; database rows, images and the alarm are removed
        // after the Snackbar leaves without undo.
        mGroupTasksList.remove(position - mPositionShift);
        if (isExpanded) {
            mExpandedPositions.remove(Integer.valueOf(position));
        }
        // The rows below move up one place, and their expanded marks with them.
        for (int i = 0; i < mExpandedPositions.size(); i++)
            if (mExpandedPositions.get(i) > position) mExpandedPositions.set(i, mExpandedPositions.get(i) - 1);
        mFirstHolder = null;
        notifyItemRemoved(position);

        // The Snackbar is anchored to MainActivity's clSnack view, so the context must be a
        // MainActivity.
        Snackbar snackbar = Snackbar.make((View) ((MainActivity)mContext).findViewById(R.id.clSnack),
                R.string.entry_deleted,
                Snackbar.LENGTH_LONG);
        snackbar.setAction(R.string.CANCEL, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isRemoved[0] = false;
                // Undo puts the task back at its old list index, pushes marks at or past that
                // position down by one, then restores its own mark; removing position 2 turns a
                // mark at 4 into 3, and undo turns it back into 4.
                mGroupTasksList.add(position - mPositionShift, groupTask);
                for (int i = 0; i < mExpandedPositions.size(); i++)
                    if (mExpandedPositions.get(i) >= position) mExpandedPositions.set(i, mExpandedPositions.get(i) + 1);
                if (isExpanded) {
                    mExpandedPositions.add(Integer.valueOf(position));
                }
                mFirstHolder = savedFirstHolder;
                notifyItemInserted(position);
            }
        });
        // Detaching happens when the Snackbar times out, is swiped away or is replaced, and also
        // after Cancel, which is why the flag is checked.
        snackbar.getView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (isRemoved[0]) {
                    // The deletion is posted to the current thread's looper, so it runs after this
                    // detach callback returns.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Child tasks go first, each with its stored image and database row,
                            // then the group's alarm, its image and its own row.
                            for (Task task : mDBHelper.query().getTasks("task_group_task_id = ?",
                                    new String[]{String.valueOf(groupTask.getId())}, null)) {
                                ImageHelper.deleteImage(mContext, "task" + task.getId());
                                mDBHelper.removeTask(task.getId());
                            }
                            mAlarmHelper.removeAlarm(groupTask.getId());
                            ImageHelper.deleteImage(mContext, "group_task" + groupTask.getId());
                            mDBHelper.removeGroupTask(groupTask.getId());
                        }
                    });
                }
            }
        });

        snackbar.show();

        ((MainActivity)mContext).showFab(true);

    }

    /**
     * Collapses every row and rebinds all, then a background thread polls every 10 ms until a
     * first holder is tracked before starting the tour on the UI thread. It goes ahead at once if
     * a holder is already tracked; otherwise it waits until a holder attaches at the first data
     * position or the thread is interrupted.
     */
    public void showDescription() {
        mExpandedPositions.clear();
        notifyDataSetChanged();


        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                while (mFirstHolder == null) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showMainDescription();
                    }
                });
            }
        });
    }

    private void showMainDescription() {
        // showDescription()'s rebinding re-attached the row, which leaves its views marked as not
        // laid out, and TapTargetView waits for them to be laid out; laying out the menu icon's
        // line lays out the switch and the title beside it too.
        mFirstHolder.ivMenu.requestLayout();
        // Every target points at a view in the first data row, can be cancelled, and keeps the
        // target see-through over a dimmed screen; the weekdays target's radius is the default
        // weekday button width.
        final TapTarget weekdaysTarget = TapTarget.forView(
                mFirstHolder.itemView.findViewById(R.id.weekdays),
                mContext.getString(R.string.weekdays_description),
                mContext.getString(R.string.skip_education))
                .targetRadius(mContext.getResources().getDimensionPixelSize(R.dimen.weekdays_button_default_width))
                .dimColor(R.color.colorDivider)
                .cancelable(true)
                .transparentTarget(true);

        final TapTarget timeTarget = TapTarget.forView(
                mFirstHolder.itemView.findViewById(R.id.tvTimeStart),
                mContext.getString(R.string.time_description),
                mContext.getString(R.string.skip_education))
                .dimColor(R.color.colorDivider)
                .cancelable(true)
                .transparentTarget(true);

        final TapTarget settingsTarget = TapTarget.forView(
                mFirstHolder.itemView.findViewById(R.id.ivMenu),
                mContext.getString(R.string.group_task_menu_description),
                mContext.getString(R.string.skip_education))
                .dimColor(R.color.colorDivider)
                .cancelable(true)
                .transparentTarget(true);

        final TapTarget enableTarget = TapTarget.forView(
                mFirstHolder.itemView.findViewById(R.id.scGroupIsActive),
                mContext.getString(R.string.group_task_enable_description),
                mContext.getString(R.string.skip_education))
                .dimColor(R.color.colorDivider)
                .cancelable(true)
                .transparentTarget(true);

        final TapTarget titleTarget = TapTarget.forView(
                mFirstHolder.itemView.findViewById(R.id.tvGroupTaskName),
                mContext.getString(R.string.group_task_title_description),
                mContext.getString(R.string.skip_education))
                .dimColor(R.color.colorDivider)
                .cancelable(true)
                .transparentTarget(true);


        // Each dismissed step opens the next one, chosen by which stored view was dismissed; from
        // the start below the chain runs settings, then enable, then title.
        mTargetListener = new TapTargetView.Listener() {
            @Override
            public void onOuterCircleClick(TapTargetView view) {
                super.onOuterCircleClick(view);
                // Clicks outside a target are handed to UserTips with this listener.
                UserTips.onOuterCircleClick(mContext, view, this);
            }

            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                super.onTargetDismissed(view, userInitiated);
                // Once the seen flag is set, dismissing any target starts no further step.
                if (!AppHelper.isFieldDone(mContext, AppHelper.ARG_GROUP_TASK_DESCRIPTION_SEEN)) {
                    if (view == mWeekdaysTargetView) {
                        mTimeTargetView = TapTargetView.showFor(
                                (Activity)mContext,
                                timeTarget,
                                mTargetListener);
                    } else if (view == mTimeTargetView) {
                        mSettingsTargetView = TapTargetView.showFor(
                                (Activity)mContext,
                                settingsTarget,
                                mTargetListener);
                    } else if (view == mSettingsTargetView) {
                        mEnableTargetView = TapTargetView.showFor(
                                (Activity)mContext,
                                enableTarget,
                                mTargetListener);
                    } else if (view == mEnableTargetView) {
                        mTitleTargetView = TapTargetView.showFor(
                                (Activity)mContext,
                                titleTarget,
                                mTargetListener);
                    } else if (view == mTitleTargetView) {
                        // After the last step, the first data row is expanded and scrolled into
                        // view, and the seen flag is stored so the chain ends.
                        mFirstHolder = null;
                        mExpandedPositions.add(mPositionShift);
                        notifyItemChanged(mPositionShift);
                        mRvGroupTasks.smoothScrollToPosition(mPositionShift);
                        AppHelper.setToField(mContext, AppHelper.ARG_GROUP_TASK_DESCRIPTION_SEEN, true);
                    }
                }
            }
        };

        // The tour starts at the menu icon target; each later step is opened from the listener.
        mSettingsTargetView = TapTargetView.showFor((Activity) mContext, settingsTarget, mTargetListener);


    }


    @Override
    public int getItemCount() {
        // The count includes the header row when one exists, so it is always the list size plus
        // the shift.
        return mGroupTasksList.size() + mPositionShift;
    }

    @Override
    public int getItemViewType(int position) {
        // The second condition holds only when a header exists, since position is 0 there.
        return (position == 0 && mPositionShift > position) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
    }

    /**
     * Exposed so callers can convert between adapter positions and list indices.
     */
    public int getPositionShift() {
        return mPositionShift;
    }

    /**
     * Wraps the header view as it is; no data is bound to it.
     */
    private static class HeaderViewHolder extends RecyclerView.ViewHolder {

        HeaderViewHolder(View view) {
            super(view);
        }
    }
}
