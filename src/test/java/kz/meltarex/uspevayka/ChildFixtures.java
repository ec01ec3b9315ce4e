package kz.meltarex.uspevayka;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kz.meltarex.uspevayka.activity.ChildActivity;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.model.Child;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.model.Task;

import static org.robolectric.Shadows.shadowOf;

/**
 * Fixtures for the child side's tests: children and group tasks in the app's database, a local
 * time of day fixed through the default time zone (the app reads the wall clock through
 * Calendar), ChildActivity started for a child, and the main looper run until the app's
 * background work (AsyncTask) is finished.
 */
public final class ChildFixtures {
    /**
     * Seven booleans, Monday first, in the same form dayMask builds.
     */
    public static final String ALL_DAYS = "true,true,true,true,true,true,true";
    /**
     * Read when the class loads, before any setLocalTime, so tearDown brings back the JVM's own
     * zone.
     */
    private static final TimeZone ORIGINAL_TIME_ZONE = TimeZone.getDefault();

    private ChildFixtures() {
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    public static DBHelper db() {
        return new DBHelper(context());
    }

    /** Makes the wall clock read hour:minute:00 local time now, by choosing the default zone. */
    public static void setLocalTime(int hour, int minute) {
        long now = System.currentTimeMillis();
        // now % 86400000 - now % 1000 is the UTC time of day in whole seconds. Example: at
        // 22:30:15.250 UTC with 10:00 wanted, the offset is 36000000 - 81015000 = -45015000.
        long offset = hour * 3600000L + minute * 60000L - (now % 86400000L - now % 1000L);
        // Keeps the shift within half a day either way: -45015000 becomes 41385000 (+11:29:45).
        // The local date is then at most one day from the UTC date.
        offset = Math.floorMod(offset + 43200000L, 86400000L) - 43200000L;
        // The value lies within ±43200000, so the int cast cannot overflow.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "Test"));
    }

    /** For @Before: frames only when the test moves the clock on, and the local time 10:00. */
    public static void setUp() {
        ShadowChoreographer.setPaused(true);
        setLocalTime(10, 0);
        // Robolectric starts each test's clock anew, but the main thread's animation clock keeps
        // the last time it read and never reports less during a frame, so a scroll started in a
        // frame would stand still until the clock passed an earlier test's time. Reading the clock
        // outside a frame sets it to now.
        AnimationUtils.currentAnimationTimeMillis();
    }

    /** For @After. */
    public static void tearDown() {
        TimeZone.setDefault(ORIGINAL_TIME_ZONE);
    }

    /** The weekday mask (Monday first) with only the day `shift` days from today set. */
    public static String dayMask(int shift) {
        // Calendar counts Sunday 1 to Saturday 7. Adding 5 mod 7 maps Monday to 0 and Sunday to 6.
        int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        StringBuilder mask = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            // Example: with today Wednesday (2) and shift 1, only index 3 is true. A shift that
            // makes the sum negative leaves every day false.
            mask.append(i == 0 ? "" : ",").append(i == (today + shift) % 7);
        }
        return mask.toString();
    }

    public static int addChild(String name, String characterId) {
        DBHelper db = db();
        // -1 marks the child as new. Its id is read back as the last child saved, so nothing else
        // may save in between.
        db.saveChild(new Child(-1, name, true, 7, characterId));
        return db.query().getLastChildrenId();
    }

    /** Saves an active group task with the given undone tasks; returns its id. */
    public static int addGroupTask(int childId, String title, String days, String start, String end,
                                   String prize, String... tasks) {
        DBHelper db = db();
        GroupTask groupTask = new GroupTask(title, days, start, end);
        groupTask.setChildId(childId);
        groupTask.setPrize(prize);
        db.saveGroupTask(groupTask);
        int id = db.query().getLastGroupTaskId();
        for (String task : tasks) {
            db.saveTask(new Task(id, task, false));
        }
        return id;
    }

    public static List<Task> tasksOf(int groupTaskId) {
        return db().query().getTasks("task_group_task_id = ?",
                new String[]{String.valueOf(groupTaskId)}, "task_order");
    }

    public static ActivityController<ChildActivity> startChildActivity(int childId) {
        ActivityController<ChildActivity> controller = Robolectric.buildActivity(ChildActivity.class,
                new Intent(context(), ChildActivity.class).putExtra("arg_child_id", childId)).setup();
        // Lets the activity's first loads and background queries finish before the test looks at
        // it.
        advance(100);
        return controller;
    }

    /** The texts of the given view in a list's rows, in adapter order (scrolling to each row). */
    public static List<String> rowTexts(RecyclerView list, int textViewId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A row off screen has no holder until it is scrolled to and a frame is run.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder == null) {
                list.scrollToPosition(i);
                advance(0);
                holder = list.findViewHolderForAdapterPosition(i);
            }
            texts.add(((TextView) holder.itemView.findViewById(textViewId)).getText().toString());
        }
        return texts;
    }

    /**
     * Runs the main looper for the given time in steps of 10 ms (one long idleFor may jump past
     * delayed work while a frame waits), with the app's background work finished at each step;
     * then two more frames lay out what changed.
     */
    public static void advance(long ms) {
        settle();
        // The 40 extra ms are four more steps, so even advance(0) moves the clock 40 ms.
        for (long left = ms + 40; left > 0; left -= 10) {
            // The last step is shortened when ms is not a multiple of 10, so the total is exactly
            // ms + 40.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, left)));
            settle();
        }
    }

    /** Holds the app's background work (AsyncTask.execute) back until the returned latch opens. */
    public static CountDownLatch holdBackgroundWork() {
        CountDownLatch held = new CountDownLatch(1);
        // The executor is serial, so all background work queued after this waits for the latch.
        // Until it opens, settle gives up after 10 seconds and throws.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        return held;
    }

    /**
     * Runs the main looper until the app's background work (AsyncTask.execute, one serial queue)
     * is finished: a marker queued behind that work has run and the looper has nothing left due.
     */
    public static void settle() {
        for (int i = 0; i < 1000; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // Queued behind any pending background work. When it runs, everything queued earlier
            // has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                // A marker that has not run in 10 s ends the loop, and the throw below reports it.
                if (!done.await(10, TimeUnit.SECONDS)) {
                    break;
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // If the looper still has work due, running it may queue more background work, so the
            // check repeats, up to 1000 times.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new IllegalStateException("background work did not finish");
    }
}
