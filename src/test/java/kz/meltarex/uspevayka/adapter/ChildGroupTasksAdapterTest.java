/*
 * Each test adds one child and some group tasks through ChildFixtures, starts ChildActivity for
 * that child and reads the titles in the childGroupTasks RecyclerView rows, in row order. Every
 * test runs between ChildFixtures.setUp and tearDown. The fixtures' advance and idling the main
 * looper let the app's timers and background work run. Some assertions read the screen; others
 * read the database the adapter writes to, such as water level, done marks and last-updated times.
 */
package kz.meltarex.uspevayka.adapter;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kz.meltarex.uspevayka.ChildFixtures;
import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.ChildActivity;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.helper.AppHelper;
import kz.meltarex.uspevayka.model.Task;

import static java.util.Arrays.asList;
import static kz.meltarex.uspevayka.ChildFixtures.ALL_DAYS;
import static kz.meltarex.uspevayka.ChildFixtures.addChild;
import static kz.meltarex.uspevayka.ChildFixtures.addGroupTask;
import static kz.meltarex.uspevayka.ChildFixtures.advance;
import static kz.meltarex.uspevayka.ChildFixtures.context;
import static kz.meltarex.uspevayka.ChildFixtures.dayMask;
import static kz.meltarex.uspevayka.ChildFixtures.db;
import static kz.meltarex.uspevayka.ChildFixtures.holdBackgroundWork;
import static kz.meltarex.uspevayka.ChildFixtures.rowTexts;
import static kz.meltarex.uspevayka.ChildFixtures.startChildActivity;
import static kz.meltarex.uspevayka.ChildFixtures.tasksOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ChildGroupTasksAdapter's rules, through the child's list in ChildActivity at 10:00 local time:
 * which of today's group tasks are active, overdue or coming, the hide-overdue setting
 * and the done marks cleared on a new day (job 28).
 */
@RunWith(RobolectricTestRunner.class)
public class ChildGroupTasksAdapterTest {
    /**
     * Id of the child that owns every group task in a test; a new one is made for each test.
     */
    private int mChild;

    @Before
    public void setUp() {
        ChildFixtures.setUp();
        // The id is kept for addGroupTask and for the intent that opens this child's list.
        mChild = addChild("Ann", "id_ghost");
    }

    @After
    public void tearDown() {
        ChildFixtures.tearDown();
    }

    /**
     * Starts a new ChildActivity on each call, so a setting changed between two calls is used by
     * the next load.
     */
    private List<String> listedTitles() {
        ChildActivity activity = startChildActivity(mChild).get();
        return rowTexts((RecyclerView) activity.findViewById(R.id.childGroupTasks), R.id.tvGroupTaskName);
    }

    /**
     * Adds an every-day group task with exactly one task and marks that task done directly in the
     * database, so get(0) is that task.
     */
    private int addDoneGroupTask(String title, String start, String end) {
        int id = addGroupTask(mChild, title, ALL_DAYS, start, end, null, "Wash");
        db().update().taskDone(tasksOf(id).get(0).getId(), true);
        return id;
    }

    @Test
    public void todaysGroupTasksAreSplitIntoActiveOverdueAndComing() {
        // At the fixed 10:00, a 10:01 start is still to come and a 9:00 start is under way.
        addGroupTask(mChild, "Soon", ALL_DAYS, "10:01", "11:00", null, "Wash");
        addGroupTask(mChild, "Active", ALL_DAYS, "9:00", "11:00", null, "Wash");
        // One of these ended at 9:59 and one at 9:29; only the 9:59 one is expected in the list.
        addGroupTask(mChild, "Ended a minute ago", ALL_DAYS, "8:00", "9:59", null, "Wash");
        addGroupTask(mChild, "Ended 31 min ago", ALL_DAYS, "8:00", "9:29", null, "Wash");
        addDoneGroupTask("Ended and done", "8:00", "9:50");
        addGroupTask(mChild, "Starts now", ALL_DAYS, "10:00", "11:00", null, "Wash");
        addGroupTask(mChild, "Not today", dayMask(1), "9:00", "11:00", null, "Wash");
        addGroupTask(mChild, "No tasks", ALL_DAYS, "9:00", "11:00", null);
        int inactive = addGroupTask(mChild, "Inactive", ALL_DAYS, "9:00", "11:00", null, "Wash");
        db().update().groupTaskIsActive(inactive, false);

        ChildActivity activity = startChildActivity(mChild).get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.childGroupTasks);
        // Traced at 10:00: the running rows come first in the order they were added (9:00, then
        // 10:00), then the 9:59 one that has ended, then the 10:01 one. The 9:29 end, the done
        // 9:50 one, the other-day one, the one with no tasks and the inactive one are all left
        // out.
        assertEquals(asList("Active", "Starts now", "Ended a minute ago", "Soon"),
                rowTexts(list, R.id.tvGroupTaskName));

        // at its start the coming one's countdown ends and it becomes active
        ChildFixtures.setLocalTime(10, 1);
        // Once setLocalTime has moved the clock, idling 61 s lets the countdown set for 10:01
        // fire, and advance(100) gives the list time to reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        advance(100);
        // The 10:01 group task now joins the running rows and comes first, since it was added
        // first.
        assertEquals(asList("Soon", "Active", "Starts now", "Ended a minute ago"),
                rowTexts(list, R.id.tvGroupTaskName));
    }

    // The list is left while its rows' images are still loading
    @Test
    public void imageLoadEndingAfterTheListIsLeftStillFillsTheWave() {
        // Of the two tasks, only the first is marked done before the activity opens.
        int id = addGroupTask(mChild, "Morning", ALL_DAYS, "9:00", "11:00", null, "Wash", "Dress");
        db().update().taskDone(tasksOf(id).get(0).getId(), true);
        // The latch is counted down only after the activity has been destroyed, so the work it
        // holds back finishes after the list is gone.
        CountDownLatch held = holdBackgroundWork();
        ActivityController<ChildActivity> controller = Robolectric.buildActivity(ChildActivity.class,
                new Intent(context(), ChildActivity.class).putExtra("arg_child_id", mChild)).setup();
        // 100 ms on the main looper lets the rows bind and start their image loads before the
        // activity is torn down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        controller.pause().stop().destroy();
        held.countDown();
        // No view is left after the release, so the outcome is checked through the stored water
        // level.
        advance(2000);
        assertEquals(5000, db().query().getGroupTaskById(id).getLastWaterLevel());
    }

    @Test
    public void hideOverdueSettingLeavesOverdueGroupTasksOut() {
        // It ended at 9:50, ten minutes before the fixed time, so it counts as overdue. It is
        // listed only while the setting is off.
        addGroupTask(mChild, "Breakfast", ALL_DAYS, "8:00", "9:50", null, "Eat");
        AppHelper.setToField(context(), AppHelper.ARG_HIDE_OVERDUE_GROUP_TASKS, true);
        assertEquals(asList(), listedTitles());
        AppHelper.setToField(context(), AppHelper.ARG_HIDE_OVERDUE_GROUP_TASKS, false);
        assertEquals(asList("Breakfast"), listedTitles());
    }

    // Job 28
    @Test
    public void doneMarksAreClearedOnTheFirstLoadOfANewDay() {
        // Read before any row is written, so a last-updated time reset by the load is at least
        // this value.
        long now = System.currentTimeMillis();
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        int yesterday = addDoneGroupTask("Yesterday", "9:00", "11:00");
        // It starts at 13:00, later than the fixed 10:00, so its done mark is cleared even though
        // it is not yet running.
        int yesterdayComing = addDoneGroupTask("Yesterday, coming", "13:00", "14:00");
        int aYearAgo = addDoneGroupTask("A year ago", "9:00", "11:00");
        int today = addDoneGroupTask("Today", "9:00", "11:00");
        // This one gets no last-updated time. The assertions show that a zero time keeps its done
        // mark and stays zero.
        int never = addDoneGroupTask("Never", "9:00", "11:00");
        DBHelper db = db();
        // 86400000 ms is 24 hours, which lands on yesterday. 3600000 ms is one hour, which at
        // 10:00 is still today at 9:00.
        db.update().groupTaskLastUpdatedTime(yesterday, now - 86400000L);
        db.update().groupTaskLastUpdatedTime(yesterdayComing, now - 86400000L);
        db.update().groupTaskLastUpdatedTime(aYearAgo, lastYear.getTimeInMillis());
        db.update().groupTaskLastUpdatedTime(today, now - 3600000L);

        // The first load of the list does the clearing; the titles themselves are not needed.
        listedTitles();
        for (int id : new int[]{yesterday, yesterdayComing, aYearAgo}) {
            assertFalse(tasksOf(id).get(0).isDone());
            assertTrue(db.query().getGroupTaskById(id).getLastUpdatedTime() >= now);
        }
        for (int id : new int[]{today, never}) {
            assertTrue(tasksOf(id).get(0).isDone());
        }
        assertEquals(0, db.query().getGroupTaskById(never).getLastUpdatedTime());
    }
}
