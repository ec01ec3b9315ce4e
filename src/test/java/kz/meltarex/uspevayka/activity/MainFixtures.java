package kz.meltarex.uspevayka.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.getkeepsafe.taptargetview.TapTargetView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.helper.AppHelper;
import kz.meltarex.uspevayka.helper.UserTips;
import kz.meltarex.uspevayka.model.Child;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.model.Task;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up for tests of the parent side: prefs that skip the intro and tips, rows saved
 * through the app's DBHelper, and a wait for the app's background work (AsyncTask.execute and the
 * fab's 100 ms timer) followed by the main looper.
 */
public final class MainFixtures {

    /**
     * Seven comma-separated weekday flags, every one set; the first flag is Monday, as AlarmTest's
     * request codes show.
     */
    public static final String ALL_DAYS = "true,true,true,true,true,true,true";

    private MainFixtures() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static void skipIntroAndTips() {
        AppHelper.setToField(context(), AppHelper.ARG_NOT_FIRST_START, true);
        UserTips.skipOrShowEducation(context(), true);
    }

    public static MainActivity startMain() {
        skipIntroAndTips();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** Runs what the app handed to AsyncTask.execute (one serial queue), then the main looper. */
    public static void flush() {
        // The executor is serial, so this latch opens only after every task queued before it has
        // ended.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            // A five-second bound makes stuck background work fail the test instead of hanging it.
            if (!done.await(5, TimeUnit.SECONDS)) {
                throw new AssertionError("background work did not end");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Runs what the background work posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** flush() plus MainActivity.showFab's 100 ms timer and its 50 ms hide. */
    public static void settle() {
        flush();
        try {
            // 150 ms is the 100 ms timer plus the 50 ms hide; the wait is on real time, not on the
            // looper's clock.
            Thread.sleep(150);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // Runs main-thread posts made during the sleep, including ones delayed up to 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        // Second pass for background work started by those posts.
        flush();
    }

    /** The tip shown over the activity's window, or null. */
    public static TapTargetView tip(Activity activity) {
        // Tips are direct children of the decor view; the first one found is returned.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) {
                return (TapTargetView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** A tap on the window (a tip on top takes it), dy pixels below the centre of the view, then its animations. */
    public static void tap(Activity activity, View view, int dy) {
        View window = activity.getWindow().getDecorView();
        int[] at = new int[2];
        int[] origin = new int[2];
        view.getLocationOnScreen(at);
        window.getLocationOnScreen(origin);
        // Coordinates are relative to the decor view, which takes the event. For a view at screen
        // x 40, 200 wide, with the decor at x 0, the tap lands at x 140.
        float x = at[0] - origin[0] + view.getWidth() / 2f;
        float y = at[1] - origin[1] + view.getHeight() / 2f + dy;
        long now = SystemClock.uptimeMillis();
        // Sent to the window rather than to the view, so a tip covering the view receives the tap
        // first. A down and an up at the same time and place make one tap.
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        // One second of looper time lets the tip's animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        settle();
    }

    public static int saveChild(DBHelper db, String name, boolean male) {
        // A new row is saved with id -1 and age 6; the id comes from reading back the last child
        // id.
        db.saveChild(new Child(-1, name, male, 6, null));
        return db.query().getLastChildrenId();
    }

    /** A group task with tasks titled "t0".."t(n-1)"; the first `done` of them are done. */
    public static int saveGroupTask(DBHelper db, int childId, String days, String start, String end,
                                    boolean active, int tasks, int done) {
        // The title is "g" plus the child id.
        GroupTask groupTask = new GroupTask("g" + childId, days, start, end);
        groupTask.setChildId(childId);
        groupTask.setActive(active);
        db.saveGroupTask(groupTask);
        int id = db.query().getLastGroupTaskId();
        for (int i = 0; i < tasks; i++) {
            // Only the first `done` tasks are created as done.
            db.saveTask(new Task(id, "t" + i, i < done));
        }
        return id;
    }
}
