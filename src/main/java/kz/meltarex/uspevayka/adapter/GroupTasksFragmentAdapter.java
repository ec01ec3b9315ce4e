/*
 * Shows the four settings sections of a group task (date and time, notification sound, prize and
 * task list) as rows that expand one at a time to host that section's fragment. Each section
 * fragment is built once in the constructor around the same GroupTask, which serves as a shared
 * working copy. Tapping a header records the old and new open rows, lets the closing fragment
 * write its input into the working copy, and rebinds every row; binding clears each row's frame
 * and attaches a fragment only to the open row. saveDataTo flushes the open section, copies the
 * collected values into a target task and marks headers whose required values are absent.
 */
package kz.meltarex.uspevayka.adapter;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.fragment.forparents.TasksFragment;
import kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog.GroupTaskMainInformationFragment;
import kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog.PrizeFragment;
import kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog.SoundFragment;
import kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog.TimeFragment;
import kz.meltarex.uspevayka.helper.Utils;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.model.GroupTaskFragmentData;
import kz.meltarex.uspevayka.viewholder.GroupTasksFragmentViewHolder;

public class GroupTasksFragmentAdapter extends RecyclerView.Adapter<GroupTasksFragmentViewHolder> {
    private Context mContext;
    private ArrayList<GroupTaskFragmentData> mFragmentData;
    private FragmentManager mFragmentManager;
    private GroupTask mGroupTask;
    private RecyclerView mRvFragments;
    /**
     * Row that was open before the last header tap, or -1; together with expandedFragmentPosition
     * it decides which rows animate their arrow on the next bind.
     */
    private int oldPosition = -1;
    /**
     * The single open row, or -1 when every section is collapsed.
     */
    private int expandedFragmentPosition = -1;
    public GroupTasksFragmentAdapter(Context context, FragmentManager fm, GroupTask groupTask) {
        mFragmentData = new ArrayList<>();
        mContext = context;
        mGroupTask = groupTask;
        mFragmentManager = fm;
        // Sections are added in a fixed order (time 0, sound 1, prize 2, tasks 3), and saveDataTo
        // relies on that order when it marks rows 0 and 2. Heights are converted from dp to pixels
        // here, while the tasks section uses WRAP_CONTENT. Every section fragment gets the same
        // GroupTask, so all of them edit one working copy.
        GroupTaskFragmentData timeDataModel = new GroupTaskFragmentData(context.getString(R.string.date_and_time),R.drawable.ic_calendar_clock_white_24dp,
                R.color.timeLayoutColor,(int)Utils.convertDpToPixel(240,mContext),TimeFragment.newInstance(groupTask));
        GroupTaskFragmentData melodyDataModel = new GroupTaskFragmentData(context.getString(R.string.notification),R.drawable.ic_music_note_white_24dp,
                R.color.melodyLayoutColor,(int)Utils.convertDpToPixel(400,mContext),SoundFragment.newInstance(groupTask));
        GroupTaskFragmentData prizeDataModel = new GroupTaskFragmentData(context.getString(R.string.prize),R.drawable.ic_candycane_white_24dp,
                R.color.prizeLayoutColor,(int)Utils.convertDpToPixel(400,mContext),PrizeFragment.newInstance(groupTask));
        GroupTaskFragmentData tasksDataModel = new GroupTaskFragmentData(context.getString(R.string.tasks),R.drawable.ic_check_white_24dp,
                R.color.tasksLayoutColor,ViewGroup.LayoutParams.WRAP_CONTENT,TasksFragment.newInstance(groupTask,true));
        mFragmentData.add(timeDataModel);
        mFragmentData.add(melodyDataModel);
        mFragmentData.add(prizeDataModel);
        mFragmentData.add(tasksDataModel);
    }

    public GroupTasksFragmentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new GroupTasksFragmentViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_grouptask_fragment, viewGroup, false));
    }

    public void onBindViewHolder(final GroupTasksFragmentViewHolder viewHolder, int position) {
        boolean isExpanded;
        GroupTaskFragmentData dataModel = this.mFragmentData.get(viewHolder.getAdapterPosition());
        if (this.expandedFragmentPosition == viewHolder.getAdapterPosition()) {
            isExpanded = true;
        } else {
            isExpanded = false;
        }
        viewHolder.llButtonField.setBackground(new ColorDrawable(ContextCompat.getColor(this.mContext, dataModel.getColorId())));
        viewHolder.tvFieldName.setText(dataModel.getFieldName());
        viewHolder.tvFieldName.setCompoundDrawablesWithIntrinsicBounds(this.mContext.getResources().getDrawable(dataModel.getIconResourceId()), null, null, null);
        // Only the row just closed and the row just opened animate their arrow;
        // notifyDataSetChanged rebinds every row, so without this check every arrow would turn on
        // each tap.
        if (viewHolder.getAdapterPosition() == this.oldPosition || viewHolder.getAdapterPosition() == this.expandedFragmentPosition) {
            rotateExpandButton(viewHolder, isExpanded);
        }
        // A collapsed row gets a frame height of 0 besides being hidden.
        viewHolder.flFragmentFrame.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, isExpanded ? dataModel.getHeightInPx() : 0));
        viewHolder.llButtonField.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Worked toggle: with row 1 open, tapping row 1 gives old 1 and expanded -1, which
                // closes it; tapping row 3 instead gives old 1 and expanded 3.
                GroupTasksFragmentAdapter.this.oldPosition = GroupTasksFragmentAdapter.this.expandedFragmentPosition;
                GroupTasksFragmentAdapter.this.expandedFragmentPosition = GroupTasksFragmentAdapter.this.oldPosition == viewHolder.getAdapterPosition() ? -1 : viewHolder.getAdapterPosition();
                // The closing section writes its input into the shared GroupTask before rows are
                // rebound and its fragment is removed; if that row is off screen its holder is
                // null and nothing is saved.
                if (GroupTasksFragmentAdapter.this.oldPosition != -1) {
                    GroupTasksFragmentViewHolder oldHolder = (GroupTasksFragmentViewHolder) GroupTasksFragmentAdapter.this.mRvFragments.findViewHolderForAdapterPosition(GroupTasksFragmentAdapter.this.oldPosition);
                    if (oldHolder != null) {
                        GroupTasksFragmentAdapter.this.saveDataFromFragment(oldHolder);
                    }
                }
                GroupTasksFragmentAdapter.this.notifyDataSetChanged();
            }
        });
        int containerId = viewHolder.flFragmentFrame.getId();
        // Rows are recycled, so whatever fragment sits in this row's frame is removed on every
        // bind; executing the transaction at once makes the removal finish before a new fragment
        // is placed.
        Fragment oldFragment = this.mFragmentManager.findFragmentById(containerId);
        if (oldFragment != null) {
            this.mFragmentManager.beginTransaction().remove(oldFragment).commit();
            this.mFragmentManager.executePendingTransactions();
        }
        if (isExpanded) {
            // The frame gets a new id, taken from the thread's CPU-time clock, and the section
            // fragment is then placed into it by that id.
            containerId = (int) SystemClock.currentThreadTimeMillis();
            viewHolder.flFragmentFrame.setId(containerId);
            this.mFragmentManager.beginTransaction().replace(containerId,dataModel.getFrameFragment()).commit();
        }
        viewHolder.flFragmentFrame.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
    }

    /**
     * Expanding turns the arrow from 0 to 180 degrees and collapsing turns it from 180 back to 0,
     * over 500 ms.
     */
    private void rotateExpandButton(GroupTasksFragmentViewHolder viewHolder, boolean isExpanded) {
        int rotationAngle;
        int rotationDelta = 180;
        if (isExpanded) {
            rotationAngle = 0;
        } else {
            rotationAngle = 180;
        }
        String propertyName = "rotation";
        float[] values = new float[2];
        if (!isExpanded) {
            rotationDelta = -180;
        }
        values[0] = rotationAngle;
        values[1] = rotationAngle + rotationDelta;
        ObjectAnimator arrowRotation = ObjectAnimator.ofFloat(viewHolder.ivExpand,propertyName,values);
        arrowRotation.setDuration(500);
        arrowRotation.start();
    }

    private void saveDataFromFragment(GroupTasksFragmentViewHolder viewHolder) {
        // Only section fragments that implement GroupTaskDialog take part; setInfoAt is handed the
        // shared GroupTask to write into, and other fragments are skipped.
        if (this.mFragmentData.get(viewHolder.getAdapterPosition()).getFrameFragment() instanceof GroupTaskMainInformationFragment.GroupTaskDialog) {
            ((GroupTaskMainInformationFragment.GroupTaskDialog) this.mFragmentData.get(viewHolder.getAdapterPosition()).getFrameFragment()).setInfoAt(this.mGroupTask);
        }
    }

    private void setError(GroupTasksFragmentViewHolder viewHolder, boolean error) {
        // A null holder, meaning the row is not laid out, is skipped; true puts an
        // exclamation-mark error on the header and false clears it.
        if (viewHolder != null) {
            viewHolder.tvFieldName.setError(error ? "!" : null);
        }
    }

    /**
     * Copies the collected values into groupTask, which may be a different object from the working
     * copy. Fields the working copy leaves null are not copied, so groupTask keeps its own value
     * for them.
     */
    public void saveDataTo(GroupTask groupTask) {
        boolean prizeMissing = true;
        // The open section is flushed first, because sections otherwise write back only when they
        // collapse.
        if (this.expandedFragmentPosition != -1) {
            GroupTasksFragmentViewHolder viewHolder = (GroupTasksFragmentViewHolder) this.mRvFragments.findViewHolderForAdapterPosition(this.expandedFragmentPosition);
            if (viewHolder != null) {
                saveDataFromFragment(viewHolder);
            }
        }
        if (this.mGroupTask.getStartAtTime() != null) {
            groupTask.setStartAtTime(this.mGroupTask.getStartAtTime());
        }
        if (this.mGroupTask.getEndAtTime() != null) {
            groupTask.setEndAtTime(this.mGroupTask.getEndAtTime());
        }
        if (this.mGroupTask.getDaysOfWeek() != null) {
            groupTask.setDaysOfWeek(this.mGroupTask.getDaysOfWeek());
        }
        // The time header is marked when start, end or days are still null on groupTask after
        // copying, and cleared otherwise.
        setError((GroupTasksFragmentViewHolder) this.mRvFragments.findViewHolderForAdapterPosition(0),groupTask.getStartAtTime() == null || groupTask.getEndAtTime() == null || groupTask.getDaysOfWeek() == null);
        if (this.mGroupTask.getNotificationSound() != null) {
            groupTask.setNotificationSound(this.mGroupTask.getNotificationSound());
        }
        if (this.mGroupTask.getPrize() != null) {
            groupTask.setPrize(this.mGroupTask.getPrize());
        }
        // The prize header is marked when groupTask has no prize; the notification sound is copied
        // but not checked.
        GroupTasksFragmentViewHolder prizeHolder = (GroupTasksFragmentViewHolder) this.mRvFragments.findViewHolderForAdapterPosition(2);
        if (groupTask.getPrize() != null) {
            prizeMissing = false;
        }
        setError(prizeHolder,prizeMissing);
    }

    public Fragment getFragment(int position) {
        // Returns null for positions outside the four sections.
        if (position < 0 || position >= this.mFragmentData.size()) {
            return null;
        }
        return this.mFragmentData.get(position).getFrameFragment();
    }

    public int getItemCount() {
        return this.mFragmentData.size();
    }

    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for findViewHolderForAdapterPosition in the click handler and in saveDataTo, which
        // therefore need the adapter attached first.
        this.mRvFragments = recyclerView;
    }
}
