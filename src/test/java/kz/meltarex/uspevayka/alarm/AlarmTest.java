/*
 * AlarmHelper schedules alarms here, and Robolectric's ShadowAlarmManager is used to inspect them.
 * A test either fires an alarm or sends its saved intent as a broadcast so AlarmReceiver runs,
 * then reads the notifications from the shadow NotificationManager. scheduled() turns the alarms
 * into a map keyed by each PendingIntent's request code, so one comparison checks both the codes
 * and their times. Rows are written with ChildFixtures helpers between its setUp and tearDown.
 */
package kz.meltarex.uspevayka.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kz.meltarex.uspevayka.ChildFixtures;
import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.ChildActivity;

import static java.util.Arrays.asList;
import static kz.meltarex.uspevayka.ChildFixtures.ALL_DAYS;
import static kz.meltarex.uspevayka.ChildFixtures.addChild;
import static kz.meltarex.uspevayka.ChildFixtures.addGroupTask;
import static kz.meltarex.uspevayka.ChildFixtures.advance;
import static kz.meltarex.uspevayka.ChildFixtures.context;
import static kz.meltarex.uspevayka.ChildFixtures.dayMask;
import static kz.meltarex.uspevayka.ChildFixtures.db;
import static kz.meltarex.uspevayka.ChildFixtures.rowTexts;
import static kz.meltarex.uspevayka.ChildFixtures.startChildActivity;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Alarms (jobs 33 and 34): AlarmHelper's weekly alarm per chosen weekday, AlarmReceiver's
 * notification (dropped when more than 5 minutes late) and AlarmSetter after boot. The local time
 * is 10:00.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    @Before
    public void setUp() {
        ChildFixtures.setUp();
    }

    @After
    public void tearDown() {
        ChildFixtures.tearDown();
    }

    /**
     * The shadow keeps every alarm set on the system AlarmManager, so tests can list alarms and
     * fire them.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** Sets the group task's alarms as the app does, fires the (single) one it set, removes it. */
    private static void setAndFireAlarm(int groupTaskId) {
        AlarmHelper helper = new AlarmHelper(context());
        helper.setAlarm(db().query().getGroupTaskById(groupTaskId));
        // Only the first scheduled alarm is fired, so callers pass a group task with a single
        // chosen day.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        // Idling the main looper lets the broadcast reach AlarmReceiver before notifications are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the alarm empties the schedule, so the next call's get(0) finds only its own
        // alarm.
        helper.removeAlarm(groupTaskId);
    }

    /** The scheduled alarms by request code, as "weekday hour:minute every n days". */
    private static Map<Integer, String> scheduled() {
        // TreeMap keeps the entries sorted by request code, which makes map equality and keySet
        // order predictable.
        Map<Integer, String> byCode = new TreeMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // For example, a weekly Monday alarm at 13:05 becomes "2 13:5 every 7 days":
            // Calendar.MONDAY is 2, the minute has no zero padding, and 7 × INTERVAL_DAY divided
            // by INTERVAL_DAY is 7.
            byCode.put(shadowOf(alarm.operation).getRequestCode(), at.get(Calendar.DAY_OF_WEEK) + " "
                    + at.get(Calendar.HOUR_OF_DAY) + ":" + at.get(Calendar.MINUTE)
                    + " every " + alarm.getIntervalMs() / AlarmManager.INTERVAL_DAY + " days");
        }
        return byCode;
    }

    // Job 33
    @Test
    public void alarmAtTheStartTimeNotifiesAndTheNotificationOpensThatChildsList() throws Exception {
        int ann = addChild("Ann", "id_ghost");
        // A second child makes the notification name and open the alarm's own child, not the child
        // whose list is showing.
        int ben = addChild("Ben", "id_ghost");
        addGroupTask(ann, "Morning", ALL_DAYS, "9:00", "11:00", null, "Wash");
        // The 10:00 start equals the fixed local time, so the alarm fires on time and is not
        // dropped.
        int reading = addGroupTask(ben, "Reading", dayMask(0), "10:00", "11:00", null, "Read");
        ActivityController<ChildActivity> controller = startChildActivity(ann);

        setAndFireAlarm(reading);
        Notification notification = notifications().get(0);
        assertEquals("Ben! It is time for \"Reading\"", shadowOf(notification).getContentText().toString());

        // Sending the content intent starts ChildActivity. That intent is then given to the open
        // activity as a new intent, and after 100 ms the list shows only the second child's group
        // task.
        notification.contentIntent.send(0);
        Intent tapped = shadowOf(context()).getNextStartedActivity();
        assertEquals(ChildActivity.class.getName(), tapped.getComponent().getClassName());
        controller.newIntent(tapped);
        advance(100);
        assertEquals(asList("Reading"), rowTexts(
                (RecyclerView) controller.get().findViewById(R.id.childGroupTasks), R.id.tvGroupTaskName));
    }

    @Test
    public void alarmsAreSetForEachChosenWeekdayUnderItsOwnRequestCode() {
        int ann = addChild("Ann", null);
        int id = addGroupTask(ann, "Evening", "true,false,true,false,false,false,true", "13:05", "14:00", null, "Read");
        AlarmHelper helper = new AlarmHelper(context());
        helper.setAlarm(db().query().getGroupTaskById(id));
        Map<Integer, String> expected = new TreeMap<>();
        // The request code is the id plus 100000 for each place in the days string. Place 0 is
        // Monday, 2 is Wednesday and 6 is Sunday, so for example Sunday is id + 600000.
        expected.put(id, Calendar.MONDAY + " 13:5 every 7 days");
        expected.put(id + 200000, Calendar.WEDNESDAY + " 13:5 every 7 days");
        expected.put(id + 600000, Calendar.SUNDAY + " 13:5 every 7 days");
        assertEquals(expected, scheduled());

        // an edit to Tuesday at 12:30 replaces them
        db().update().groupTaskDaysOfWeek(id, "false,true,false,false,false,false,false");
        // After the edit only id + 100000 (Tuesday) is left, so setAlarm also cancels the three
        // codes it set earlier.
        db().update().groupTaskStartAtTime(id, "12:30");
        helper.setAlarm(db().query().getGroupTaskById(id));
        expected.clear();
        expected.put(id + 100000, Calendar.TUESDAY + " 12:30 every 7 days");
        assertEquals(expected, scheduled());
    }

    @Test
    public void notificationsAreDroppedMoreThanFiveMinutesLateOrWithoutTheAlarmsExtras() {
        int ann = addChild("Ann", null);
        // A 9:54 start is six minutes before the fixed 10:00, past the five-minute limit.
        setAndFireAlarm(addGroupTask(ann, "Six minutes ago", dayMask(0), "9:54", "11:00", null, "Read"));
        // A broadcast that carries only child_id, without the alarm's other extras, posts nothing
        // either.
        context().sendBroadcast(new Intent(context(), AlarmReceiver.class).putExtra("child_id", ann));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications().size());

        // A 9:56 start is four minutes back, inside the limit, so one notification is posted.
        setAndFireAlarm(addGroupTask(ann, "Four minutes ago", dayMask(0), "9:56", "11:00", null, "Read"));
        assertEquals(1, notifications().size());

        // the weekly repeat of an alarm set a week ago
        new AlarmHelper(context()).setAlarm(db().query().getGroupTaskById(
                addGroupTask(ann, "Two minutes ago", dayMask(0), "9:58", "11:00", null, "Read")));
        // The alarm is set but not fired. Its saved intent is sent with the time stamp moved back
        // exactly seven days, and the count reaching 2 shows that this stamp still counts as on
        // time for a 9:58 start.
        Intent fired = shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent();
        context().sendBroadcast(fired.putExtra(AlarmHelper.ARG_TIME_STAMP,
                fired.getLongExtra(AlarmHelper.ARG_TIME_STAMP, 0) - AlarmManager.INTERVAL_DAY * 7));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, notifications().size());
    }

    // Job 34
    @Test
    public void afterBootTheAlarmsOfAllActiveGroupTasksAreSetAgain() {
        int ann = addChild("Ann", null);
        int ben = addChild("Ben", null);
        int morning = addGroupTask(ann, "Morning", "true,true,false,false,false,false,false", "9:00", "11:00", null, "Wash");
        int reading = addGroupTask(ben, "Reading", "false,false,false,false,false,false,true", "18:00", "19:00", null, "Read");
        int inactive = addGroupTask(ben, "Inactive", ALL_DAYS, "9:00", "11:00", null, "Wash");
        db().update().groupTaskIsActive(inactive, false);

        // The boot broadcast reaches AlarmSetter, which reads the group tasks back from the
        // database and sets their alarms.
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // Traced: Monday and Tuesday for the first group task give morning and morning + 100000;
        // Sunday for the second gives reading + 600000; the inactive one gets none.
        assertEquals(asList(morning, morning + 100000, reading + 600000),
                new ArrayList<>(scheduled().keySet()));
    }
}
