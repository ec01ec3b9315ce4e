package kz.meltarex.uspevayka.widget;

import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.widget.ProgressBar;

import java.util.Calendar;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.model.GroupTask;

/**
 * Shows how far the current time has moved through a group task's start-to-end window on a
 * progress bar, refreshed every half second.
 */
public class GroupTaskTimeLeftWidget {

    private GroupTask mCurrentGroupTask;
    private ProgressBar mPbTimeLeft;

    public GroupTaskTimeLeftWidget(GroupTask mCurrentGroupTask, ProgressBar mPbTimeLeft) {
        this.mCurrentGroupTask = mCurrentGroupTask;
        this.mPbTimeLeft = mPbTimeLeft;
    }

    public void show(){
        // A refresh loop that an earlier call started on this bar is stopped, so one bar has one
        // loop.
        mPbTimeLeft.removeCallbacks((Runnable) mPbTimeLeft.getTag());
        // Start and end times are read as "H:mm" strings; a missing colon or non-numeric part
        // throws before anything is posted.
        int groupTaskStartAtHour = Integer.valueOf(mCurrentGroupTask.getStartAtTime().split(":")[0]);
        int groupTaskStartAtMin = Integer.valueOf(mCurrentGroupTask.getStartAtTime().split(":")[1]);
        int groupTaskEndAtHour = Integer.valueOf(mCurrentGroupTask.getEndAtTime().split(":")[0]);
        int groupTaskEndAtMin = Integer.valueOf(mCurrentGroupTask.getEndAtTime().split(":")[1]);
        final Calendar startTime = Calendar.getInstance();
        // Hour 12 stays in AM with HOUR 12, which Calendar rolls to the next day's noon rather
        // than today's noon.
        startTime.set(Calendar.AM_PM, groupTaskStartAtHour > 12 ? Calendar.PM : Calendar.AM);
        startTime.set(Calendar.HOUR, groupTaskStartAtHour > 12 ? groupTaskStartAtHour - 12 : groupTaskStartAtHour);
        startTime.set(Calendar.MINUTE, groupTaskStartAtMin);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);
        final Calendar endTime = Calendar.getInstance();
        endTime.set(Calendar.AM_PM, groupTaskEndAtHour > 12 ? Calendar.PM : Calendar.AM);
        endTime.set(Calendar.HOUR, groupTaskEndAtHour > 12 ? groupTaskEndAtHour - 12 : groupTaskEndAtHour);
        endTime.set(Calendar.MINUTE, groupTaskEndAtMin);
        endTime.set(Calendar.SECOND, 0);
        endTime.set(Calendar.MILLISECOND, 0);
        // If the end hour is earlier than the start, this is negative, the percent is never in
        // range and the loop stops after one run.
        final long groupTaskDuration =  endTime.getTimeInMillis() - startTime.getTimeInMillis() ;//task duration in milliseconds
        Runnable updateLeftTime = new Runnable(){
            public void run() {
                Calendar currentTime = Calendar.getInstance();
                try {
                  // Example: 30 minutes into a 2-hour task gives 1,800,000 / 7,200,000 * 100 = 25,
                  // shown green.
                  int percent = (int) ((float) (currentTime.getTimeInMillis() - startTime.getTimeInMillis()) / groupTaskDuration * 100);
                  // Values outside 0..100 (before start or after end) leave the bar as it was.
                  if (percent >= 0 && percent <= 100) {
                      mPbTimeLeft.getProgressDrawable().setColorFilter(
                              ContextCompat.getColor(mPbTimeLeft.getContext(),
                                      percent <= 66 ? percent <= 33 ? R.color.green : R.color.orange : R.color.red),
                              PorterDuff.Mode.SRC_IN);
                      mPbTimeLeft.setProgress(percent);

                  }

                } finally {
                    // keep refreshing until the task's time span has passed
                    if(currentTime.getTimeInMillis() - startTime.getTimeInMillis() < groupTaskDuration && mPbTimeLeft != null) {
                        // The loop also keeps posting before the task starts, since the elapsed
                        // time is then negative. Posted through the bar, it waits while the bar is
                        // off the window and ends with the bar's screen.
                        mPbTimeLeft.postDelayed(this, 500);
                    }else {
                        mPbTimeLeft.removeCallbacks(this);
                    }

                }
            }
        };
        mPbTimeLeft.setTag(updateLeftTime);
        updateLeftTime.run();
    }


}
