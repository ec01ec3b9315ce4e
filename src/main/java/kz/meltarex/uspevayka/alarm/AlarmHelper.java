/*
 * Schedules and cancels weekly wake-up alarms for a group task. setAlarm first clears earlier
 * alarms through removeAlarm. It then registers one repeating broadcast to AlarmReceiver for each
 * weekday flagged true, with extras for the child's id, a reminder text, the first trigger time, a
 * color resource and the melody. Each weekday gets its own request code, built from the task id
 * and ALARM_SHIFT, and removeAlarm uses these codes to find the alarms again.
 */
package kz.meltarex.uspevayka.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.model.Child;
import kz.meltarex.uspevayka.model.GroupTask;

public class AlarmHelper {
    /**
     * Spaces request codes per weekday: task 42 on day index 3 gets 42 + 3 * 100000 = 300042, so
     * the codes stay distinct while task ids are below 100000.
     */
    private final int ALARM_SHIFT = 100000;
    private Context mContext;
    private DBHelper mDBHelper;
    static final String ARG_CHILD_ID = "child_id";
    static final String ARG_TITLE = "title";
    static final String ARG_TIME_STAMP = "time_stamp";
    static final String ARG_COLOR = "color";
    static final String ARG_MELODY = "melody";
    private AlarmManager mAlarmManager;

    public AlarmHelper(Context context) {
        mContext = context;
        mDBHelper = new DBHelper(context);
        mAlarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    }

    public void setAlarm(GroupTask groupTask) {
        removeAlarm(groupTask.getId());

        // This check runs after removeAlarm, so a task without a start time ends up with no alarms
        // at all.
        if ((groupTask.getStartAtTime() == null) || (groupTask.getStartAtTime().length() == 0))
            return;

        Child child = mDBHelper.query().getChildById(groupTask.getChildId());

        // parse time
        String[] split = groupTask.getStartAtTime().split(":");
        int hour = Integer.valueOf(split[0]);
        boolean isPM = false;
        // Converts the 24-hour input into the HOUR plus AM_PM pair: "18:30" gives hour 6 with isPM
        // set and minute 30.
        if (hour > 12) {
            isPM = true;
            hour -= 12;
        }
        int minute = Integer.valueOf(split[1]);

        String[] days = groupTask.getDaysOfWeek().split(",");
        for (int i = 0; i < days.length; i++) {
            int realDay = i + 2; // because Calendar.getInstance counts days from 1 to 7 with day 1 = Sunday and we count from 0 to 6 with day 0 = Monday
            // Index 6 (Sunday) gives 8, which wraps to Calendar.SUNDAY = 1.
            if (realDay > 7)
                realDay -= 7;
            if (Boolean.parseBoolean(days[i])) {
                Calendar calendar = Calendar.getInstance();
                // Only these fields are overwritten, so the date stays in the current week and may
                // already be past; AlarmReceiver's lateness check deals with that first firing.
                calendar.set(Calendar.DAY_OF_WEEK, realDay);
                calendar.set(Calendar.HOUR, hour);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                calendar.set(Calendar.AM_PM, isPM ? Calendar.PM : Calendar.AM);
                long timeStamp = calendar.getTimeInMillis();
                Intent intent = new Intent(mContext, AlarmReceiver.class);
                intent.putExtra(ARG_CHILD_ID, child.getId());
                intent.putExtra(ARG_TITLE, child.getName() + "! " + mContext.getString(R.string.it_is_time_to) + groupTask.getTitle() + "\"");
                intent.putExtra(ARG_TIME_STAMP, timeStamp);
                intent.putExtra(ARG_COLOR, child.isGenderMale() ? R.color.colorPrimary : R.color.colorAccent);
                intent.putExtra(ARG_MELODY, groupTask.getNotificationSound());
                // Extras take no part in PendingIntent matching, so the request code alone
                // separates the seven alarms, and FLAG_UPDATE_CURRENT refreshes the extras of an
                // existing one.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext.getApplicationContext(), groupTask.getId() + i * ALARM_SHIFT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeStamp, AlarmManager.INTERVAL_DAY * 7, pendingIntent);
            }
        }
    }

    public void removeAlarm(int groupTaskID) {
        Intent intent = new Intent(mContext, AlarmReceiver.class);
        for (int i = 0; i < 7; i++) {
            // Tries all seven possible codes, including days that were never set; the extra-less
            // intent still matches the ones built in setAlarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, groupTaskID + i * ALARM_SHIFT, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (pendingIntent != null)
                mAlarmManager.cancel(pendingIntent);
        }
    }
}
