/*
 * Builds the child's list of group tasks for today and shows each with a time-left bar, countdowns
 * and an image that a wave fills to the share of tasks done. updateData reads the tasks from the
 * database and keeps those that are active, scheduled for today's weekday and hold at least one
 * task. It sorts them into active, recently overdue and coming lists, joined in that order into
 * mAllGroupTasks, which every position refers to. Countdown ends call updateData again, so rows
 * move between groups as time passes. Attaching a row starts an async image load and a wave
 * animation.
 */
package kz.meltarex.uspevayka.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.iwgang.countdownview.CountdownView;

import com.race604.drawable.wave.WaveDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Calendar;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.ChildActivity;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.fragment.forchildren.ChildGroupTasksFragment;
import kz.meltarex.uspevayka.helper.AppHelper;
import kz.meltarex.uspevayka.helper.ImageHelper;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.viewholder.ChildGroupTasksViewHolder;
import kz.meltarex.uspevayka.widget.GroupTaskTimeLeftWidget;

public class ChildGroupTasksAdapter extends RecyclerView.Adapter<ChildGroupTasksViewHolder> {

    private ChildGroupTasksFragment mFragment;
    private RecyclerView mRecyclerView;
    private int mChildId = -1;
    private DBHelper mDbHelper;

    /**
     * mAllGroupTasks is the adapter's data. The other three only classify the same objects, and
     * contains checks on them decide how each row is bound and clicked.
     */
    private ArrayList<GroupTask> mAllGroupTasks = new ArrayList<>();
    private ArrayList<GroupTask> mActiveGroupTasks = new ArrayList<>();
    private ArrayList<GroupTask> mOverdueGroupTasks = new ArrayList<>();
    private ArrayList<GroupTask> mComingGroupTasks = new ArrayList<>();

    public ChildGroupTasksAdapter(ChildGroupTasksFragment fragment, int childId) {
        mFragment = fragment;
        mChildId = childId;
        mDbHelper = new DBHelper(mFragment.getActivity());
        updateData();
    }

    private void updateData() {
        mAllGroupTasks.clear();
        mActiveGroupTasks.clear();
        mOverdueGroupTasks.clear();
        mComingGroupTasks.clear();
        Calendar currentTime = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so subtracting 2 makes Monday 0. Sunday
        // gives -1 and is wrapped to 6 below.
        int currentDayOfWeek = currentTime.get(Calendar.DAY_OF_WEEK) - 2; //0 - 1 - 2 - 3 - 4 - 5 - 6 - MON TUE WED THU FRI SAT SUN
        if (currentDayOfWeek < 0)
            currentDayOfWeek = currentDayOfWeek + 7;
        List<GroupTask> groupTasks = mDbHelper.query()
                .getGroupTasks("group_task_child_id = ?",
                        new String[]{String.valueOf(mChildId)}, "group_task_order");
        for (GroupTask groupTask : groupTasks) {
            // The days field is a comma-separated list of booleans indexed Monday first, so it
            // needs at least seven entries for every weekday to be readable.
            String[] daysMask = groupTask.getDaysOfWeek().split(",");
            if (groupTask.isActive() &&
                    Boolean.parseBoolean(daysMask[currentDayOfWeek]) && groupTask.getTasksCount(mDbHelper) > 0) {
                // Start and end are hour:minute times placed on today's date, so they are compared
                // with now within a single day.
                Calendar groupTaskStartTime = setupCalendarWithDate(groupTask.getStartAtTime().split(":"));
                Calendar groupTaskEndTime = setupCalendarWithDate(groupTask.getEndAtTime().split(":"));
                boolean started = groupTaskStartTime.getTimeInMillis() <= currentTime.getTimeInMillis();
                boolean overdue = groupTaskEndTime.getTimeInMillis() < currentTime.getTimeInMillis();
                boolean coming = groupTaskStartTime.getTimeInMillis() > currentTime.getTimeInMillis();

                // Checks run in order. Started and not yet ended is active. Otherwise, an ended
                // task is overdue only if the hide-overdue flag is off, not all its tasks are done
                // and it ended under 30 minutes ago. Otherwise, a task not yet started is coming.
                // E.g. ending at 10:00 is overdue at 10:20 and dropped at 10:40.
                if (started && !overdue) {
                    mActiveGroupTasks.add(groupTask);
                } else if (overdue && !AppHelper.isFieldDone(mFragment.getActivity(), AppHelper.ARG_HIDE_OVERDUE_GROUP_TASKS) &&
                        groupTask.getDoneTasksCount(mDbHelper) != groupTask.getTasksCount(mDbHelper) &&
                        currentTime.getTimeInMillis() - groupTaskEndTime.getTimeInMillis() < 1000 * 60 * 30) {
                    mOverdueGroupTasks.add(groupTask);
                } else if (coming) {
                    mComingGroupTasks.add(groupTask);
                }

                // For started or coming tasks, the first load on a new day or year stores now as
                // the last update and clears the done marks, so each day starts fresh. Tasks that
                // ended earlier today are not reset here.
                if (started || coming) {
                    Calendar lastUpdatedTime = Calendar.getInstance();
                    lastUpdatedTime.setTimeInMillis(groupTask.getLastUpdatedTime());

                    int lastUpdatedGroupTaskYear = lastUpdatedTime.get(Calendar.YEAR);
                    int lastUpdatedGroupTaskDay = lastUpdatedTime.get(Calendar.DAY_OF_YEAR);

                    int currentYear = currentTime.get(Calendar.YEAR);
                    int currentDay = currentTime.get(Calendar.DAY_OF_YEAR);

                    if ((lastUpdatedGroupTaskYear == currentYear &&
                            lastUpdatedGroupTaskDay != currentDay) ||
                            lastUpdatedGroupTaskYear != currentYear) {

                        // A stored last-update time of zero is left alone: such a task gets no
                        // stored time and keeps its marks.
                        if (groupTask.getLastUpdatedTime() != 0) {
                            mDbHelper.update().groupTaskLastUpdatedTime(groupTask.getId(),
                                    currentTime.getTimeInMillis());
                            groupTask.removeDoneMarks(mDbHelper);
                        }
                    }
                }
            }
        }

        // Active rows come first, then overdue, then coming; within each group the query's
        // group_task_order is kept.
        mAllGroupTasks.addAll(mActiveGroupTasks);
        mAllGroupTasks.addAll(mOverdueGroupTasks);
        mAllGroupTasks.addAll(mComingGroupTasks);

        // The whole list is notified, since any call can move rows between groups or remove them.
        ChildGroupTasksAdapter.this.notifyDataSetChanged();
    }

    /**
     * Expects at least hour and minute strings and returns today at that time with seconds and
     * milliseconds zeroed; e.g. {"14","30"} gives today at 14:30:00.000.
     */
    private Calendar setupCalendarWithDate(String[] hourMinuteSecond){
        Calendar returnTime = Calendar.getInstance();
        returnTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hourMinuteSecond[0]));
        returnTime.set(Calendar.MINUTE, Integer.parseInt(hourMinuteSecond[1]));
        returnTime.set(Calendar.SECOND, 0);
        returnTime.set(Calendar.MILLISECOND, 0);
        return returnTime;
    }

    /**
     * Coming tasks only show a toast. Others open the group screen with the row's progress bar,
     * looked up through the RecyclerView saved in onAttachedToRecyclerView, so the row needs a
     * bound view holder at that position.
     */
    public void clickedOn(int position) {
        GroupTask groupTask = mAllGroupTasks.get(position);
        if (mComingGroupTasks.contains(groupTask)) {
            Toast.makeText(mFragment.getActivity(), R.string.group_is_not_active, Toast.LENGTH_SHORT).show();
        } else
            ((ChildActivity) mFragment.getActivity()).setupFragment(true, groupTask.getId(),
                    ((ChildGroupTasksViewHolder)mRecyclerView.findViewHolderForAdapterPosition(position)).pbTimeLeft);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public ChildGroupTasksViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_grouptask_with_image, parent, false);
        return new ChildGroupTasksViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ChildGroupTasksViewHolder holder, int position) {
        final GroupTask groupTask = mAllGroupTasks.get(holder.getAdapterPosition());

        holder.pbTimeLeft.setVisibility(View.VISIBLE);
        // Appending the position gives each row's bar a distinct transition name when it is handed
        // to setupFragment.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            holder.pbTimeLeft.setTransitionName(mFragment.getActivity()
                    .getString(R.string.group_task_progress_time_left_transition_name) + position);
        }

        GroupTaskTimeLeftWidget groupTaskTimeLeftWidget = new GroupTaskTimeLeftWidget(groupTask, holder.pbTimeLeft);
        groupTaskTimeLeftWidget.show();

        holder.tvGroupTaskName.setText(groupTask.getTitle());

        Calendar currentTime = Calendar.getInstance();
        Calendar groupTaskStartTime = setupCalendarWithDate(groupTask.getStartAtTime().split(":"));
        Calendar groupTaskEndTime = setupCalendarWithDate(groupTask.getEndAtTime().split(":"));
        // Milliseconds until today's start time; this is positive only for coming tasks, the only
        // case that uses it.
        long timeLeft = groupTaskStartTime.getTimeInMillis() - currentTime.getTimeInMillis();

        if (mComingGroupTasks.contains(groupTask)) {
            holder.llTimer.setVisibility(View.VISIBLE);
            holder.countDownView.start(timeLeft);

            holder.hourGlassView.start(timeLeft);

            // Whole hours come from integer division: 2.5 h left gives 2 and orange sand, 0.5 h
            // gives 0 and green, and 3 h or more gives red.
            int hoursLeft = (int)(timeLeft/(1000*60*60));
            if(hoursLeft>=1&&hoursLeft<3){
                holder.hourGlassView.
                        setSandColor(ContextCompat.getColor(mFragment.getActivity(), R.color.orange));
            }else if (hoursLeft<1){
                holder.hourGlassView.
                        setSandColor(ContextCompat.getColor(mFragment.getActivity(), R.color.green));
            }else{
                holder.hourGlassView.
                        setSandColor(ContextCompat.getColor(mFragment.getActivity(), R.color.red));
            }


            // When the start time arrives, both timers stop and updateData reclassifies the list,
            // moving this task into the active group.
            holder.countDownView.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
                @Override
                public void onEnd(CountdownView cv) {
                    holder.countDownView.stop();
                    holder.hourGlassView.stop();
                    updateData();
                }
            });
        } else {
            holder.llTimer.setVisibility(View.GONE);
            if (mOverdueGroupTasks.contains(groupTask)) {
                // Counts down what is left of the 30-minute overdue window. Ending at 10:00 with
                // now at 10:20 leaves 10 minutes, after which updateData drops the row. A negative
                // remainder is clamped to 0.
                long timeBeforeDeleteFromOverdueList = 1000 * 60 * 30;
                long timeToHide = timeBeforeDeleteFromOverdueList -
                        (currentTime.getTimeInMillis() - groupTaskEndTime.getTimeInMillis());

                if (timeToHide < 0)
                    timeToHide = 0;
                holder.countDownView.start(timeToHide);
                holder.countDownView.setOnCountdownEndListener(new CountdownView.OnCountdownEndListener() {
                    @Override
                    public void onEnd(CountdownView cv) {
                        holder.countDownView.stop();
                        updateData();
                    }
                });
            }
        }
    }

    @Override
    public void onViewAttachedToWindow(final ChildGroupTasksViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // The image and wave are rebuilt each time the row appears, off the main thread for the
        // database and file reads. The activity is taken now, while the fragment is attached, and
        // the row is marked with its task, so a load that ends after the row was reused for
        // another task leaves it alone.
        final GroupTask groupTask = mAllGroupTasks.get(holder.getAdapterPosition());
        final Activity activity = mFragment.getActivity();
        holder.itemView.setTag(groupTask);
        holder.ivGroupTaskImage.setVisibility(View.INVISIBLE);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                int tasksCount = groupTask.getTasksCount(mDbHelper);
                // The done share is scaled to the drawable level range 0..10000; e.g. 3 of 4 done
                // gives 7500. When the list was built, updateData only kept tasks whose count was
                // above zero.
                int incomeLevel = (int) (10000.0F * groupTask.getDoneTasksCount(mDbHelper) / tasksCount);

                final Bitmap bitmap = new ImageHelper(activity)
                        .setFileName("group_task" + groupTask.getId())
                        .load();

                final Bitmap finalGroupTaskImage;

                // Without a saved image for this group, the bundled sample drawable is used.
                if (bitmap == null)
                    finalGroupTaskImage = BitmapFactory.decodeResource(activity.getResources(),
                            R.drawable.grouptask_sample);
                else finalGroupTaskImage = bitmap;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (holder.itemView.getTag() != groupTask)
                            return;
                        holder.ivGroupTaskImage.setImageBitmap(finalGroupTaskImage);

                        // The image view is drawn into a bitmap the size of the row so the wave
                        // covers exactly what is shown. This needs the row laid out with non-zero
                        // width and height, since createBitmap rejects zero sizes.
                        Bitmap cropped = Bitmap.createBitmap(holder.itemView.getWidth(),
                                holder.itemView.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas cv = new Canvas(cropped);
                        holder.ivGroupTaskImage.draw(cv);
                        final WaveDrawable waveDrawable = new WaveDrawable(
                                new BitmapDrawable(activity.getResources(), cropped));
                        waveDrawable.setIndeterminate(false);
                        waveDrawable.setWaveSpeed(4);
                        waveDrawable.setWaveAmplitude(4);
                        waveDrawable.setWaveLength(512);
                        // The wave starts at the level saved last time and then animates toward
                        // the current done share.
                        waveDrawable.setLevel(groupTask.getLastWaterLevel());
                        holder.ivGroupTaskImage.setImageDrawable(waveDrawable);
                        holder.ivGroupTaskImage.setVisibility(View.VISIBLE);
                        final Handler updateWaveHandler = new Handler();
                        // A one-element array lets the anonymous Runnable change the level it
                        // captures.
                        final int[] waveLevel = new int[]{groupTask.getLastWaterLevel()};
                        new Runnable() {
                            @Override
                            public void run() {
                                waveDrawable.setLevel(waveLevel[0]);
                                // Moves 100 every 30 ms toward incomeLevel, rising when that is
                                // above the saved level and falling otherwise. Once the step
                                // passes incomeLevel, it is saved as the new last level and the
                                // loop stops. E.g. going from 5000 to 7500 takes 26 steps and
                                // stops after drawing 7600.
                                if ((incomeLevel > groupTask.getLastWaterLevel() ?
                                        waveLevel[0] > incomeLevel : waveLevel[0] < incomeLevel)) {
                                    groupTask.setLastWaterLevel(incomeLevel, mDbHelper);
                                    updateWaveHandler.removeCallbacks(this);
                                } else {
                                    waveLevel[0] += incomeLevel > groupTask.getLastWaterLevel() ? 100 : -100;
                                    updateWaveHandler.postDelayed(this, 30);
                                }
                            }
                        }.run();
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return mAllGroupTasks.size();
    }
}
