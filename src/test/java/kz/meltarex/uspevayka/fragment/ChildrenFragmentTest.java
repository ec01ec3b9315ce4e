package kz.meltarex.uspevayka.fragment;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import kz.meltarex.uspevayka.ChildFixtures;
import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.ChildActivity;
import kz.meltarex.uspevayka.activity.CustomPinActivity;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.alarm.AlarmHelper;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.dialog.AddEditChildDialog;
import kz.meltarex.uspevayka.fragment.forparents.GroupTasksShellFragment;
import kz.meltarex.uspevayka.helper.AppHelper;
import kz.meltarex.uspevayka.helper.ImageHelper;
import kz.meltarex.uspevayka.model.Child;

import static kz.meltarex.uspevayka.activity.MainFixtures.ALL_DAYS;
import static kz.meltarex.uspevayka.activity.MainFixtures.context;
import static kz.meltarex.uspevayka.activity.MainFixtures.flush;
import static kz.meltarex.uspevayka.activity.MainFixtures.saveChild;
import static kz.meltarex.uspevayka.activity.MainFixtures.saveGroupTask;
import static kz.meltarex.uspevayka.activity.MainFixtures.settle;
import static kz.meltarex.uspevayka.activity.MainFixtures.startMain;
import static kz.meltarex.uspevayka.activity.MainFixtures.tap;
import static kz.meltarex.uspevayka.activity.MainFixtures.tip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 3-8: the children tab of MainActivity (add, edit, delete, the list rows, the parent/child
 * switch and opening a child).
 */
@RunWith(RobolectricTestRunner.class)
public class ChildrenFragmentTest {

    private DBHelper mDb;
    private TimeZone mZone;
    private Intent mPinIntent;

    @Before
    public void setUp() {
        mDb = new DBHelper(context());
        // A zone in which it is about midday now, so "0:00".."23:59" is open and "0:00".."1:00" is past.
        mZone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // The offset is 12 h minus the UTC time of day, so local time comes out at 12:00. It
        // always lies between -12 h and +12 h and fits an int. For example, at 09:00 UTC the
        // offset is +3 h.
        TimeZone.setDefault(new SimpleTimeZone((int) (12 * 3600000L - now % 86400000L), "midday"));
    }

    @After
    public void tearDown() {
        // setDefault changes the whole JVM, so without this the midday zone would carry into later
        // tests.
        TimeZone.setDefault(mZone);
    }

    // Job 3: FAB -> dialog (name, age, gender, photo through the crop screen, rotate) -> row + photo file.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels, to see the crop and the turn
    public void fabAddsChildWithCroppedRotatedPhoto() throws Exception {
        MainActivity activity = startMain();
        fabButton(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = childDialog(activity);
        flush();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The positive button stays disabled until a name is typed.
        assertFalse(ok.isEnabled());
        ((TextInputLayout) dialog.findViewById(R.id.tilDialogChildName)).getEditText().setText("Ann");
        assertTrue(ok.isEnabled());
        ((NumberPicker) dialog.findViewById(R.id.npChildAge)).setValue(9);
        // Checked means girl. A new child starts unchecked, so this one click makes Ann a girl
        // (asserted below).
        dialog.findViewById(R.id.swChildGender).performClick();

        // 80x40, left half red, right half blue: the square crop keeps x 20..59.
        Bitmap picked = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        picked.eraseColor(0xffff0000);
        for (int x = 40; x < 80; x++) {
            for (int y = 0; y < 40; y++) {
                picked.setPixel(x, y, 0xff0000ff);
            }
        }
        File file = new File(context().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        dialog.findViewById(R.id.civChildPhoto).performClick();
        ShadowActivity.IntentForResult cropRequest = shadowOf(activity).getNextStartedActivityForResult();
        // The crop screen is built from the exact intent MainActivity started, so its options
        // reach it.
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest.intent).setup().get();
        Intent pick = shadowOf(crop).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answering the crop screen's own picker request with the PNG finishes it, asserted next.
        shadowOf(crop).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertTrue(crop.isFinishing());
        // The crop result is passed on to MainActivity by hand; only then does the dialog get the
        // photo.
        shadowOf(activity).receiveResult(cropRequest.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        dialog.findViewById(R.id.imRotateRight).performClick();
        ok.performClick();
        settle();

        // Ann is the only child, so she is at index 0.
        Child child = mDb.query().getChildren().get(0);
        assertEquals("Ann", child.getName());
        assertEquals(9, child.getAge());
        assertFalse(child.isGenderMale());
        Bitmap photo = new ImageHelper(context()).setFileName(String.valueOf(child.getId())).load();
        assertEquals(40, photo.getWidth());
        assertEquals(40, photo.getHeight());
        // Turned right: the red left half is now on top.
        int top = photo.getPixel(20, 5);
        int bottom = photo.getPixel(20, 35);
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 50);
        assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 50);
        assertEquals(context().getString(R.string.child_added) + " Ann", ShadowToast.getTextOfLatestToast());
        assertEquals(1, children(activity).getAdapter().getItemCount());
    }

    // Job 4: the dialog closed before the stored photo has loaded; the load still ends, on the UI thread.
    @Test
    public void childDialogClosedBeforePhotoLoads() {
        int id = saveChild(mDb, "Ann", false);
        new ImageHelper(context()).setFileName(String.valueOf(id)).save(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
        MainActivity activity = startMain();
        // The latch is released only after the cancel below, so the photo load cannot finish while
        // the dialog is open.
        CountDownLatch hold = ChildFixtures.holdBackgroundWork();
        AddEditChildDialog.newInstance(id).show(activity.getSupportFragmentManager(), "AddEditChildDialog");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = childDialog(activity);
        // The view is kept before the cancel so the late load can still be checked on it.
        ImageView photo = dialog.findViewById(R.id.civChildPhoto);
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        hold.countDown();
        flush();
        // 30 is the width of the bitmap stored for this child, so the held load did reach the
        // view.
        assertEquals(30, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
    }

    // Job 4: edit button -> same dialog filled in -> row updated, stored photo kept.
    @Test
    public void editButtonUpdatesChildAndKeepsPhoto() {
        int id = saveChild(mDb, "Ann", false);
        new ImageHelper(context()).setFileName(String.valueOf(id)).save(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
        AppHelper.setToField(context(), AppHelper.ARG_CHILD_MODE, true); // opens on the children tab
        MainActivity activity = startMain();
        // Position 0 is parent mode, where the edit button is visible.
        tapSwitch(activity, 0);
        settle();

        row(activity, 0).findViewById(R.id.btnEdit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = childDialog(activity);
        flush();
        TextView name = ((TextInputLayout) dialog.findViewById(R.id.tilDialogChildName)).getEditText();
        assertEquals("Ann", name.getText().toString());
        assertEquals(6, ((NumberPicker) dialog.findViewById(R.id.npChildAge)).getValue());
        // Ann was saved as a girl, and checked means girl.
        assertTrue(((Checkable) dialog.findViewById(R.id.swChildGender)).isChecked());
        name.setText("Bob");
        dialog.findViewById(R.id.swChildGender).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        Child child = mDb.query().getChildById(id);
        assertEquals("Bob", child.getName());
        assertTrue(child.isGenderMale());
        assertEquals(1, mDb.query().getChildren().size());
        // The edit saved no new photo, so the 30-wide stored one is unchanged.
        assertEquals(30, new ImageHelper(context()).setFileName(String.valueOf(id)).load().getWidth());
        assertEquals(context().getString(R.string.successfully_changed), ShadowToast.getTextOfLatestToast());
        assertEquals("Bob", ((TextView) row(activity, 0).findViewById(R.id.tvChildName)).getText().toString());
    }

    // Job 5: delete -> confirm -> Snackbar; when it goes, the child's group tasks, tasks, alarms and
    // images go too (another child's stay); undo keeps everything.
    @Test
    public void deleteRemovesChildWithItsTasksAlarmsAndImagesUnlessUndone() {
        int ann = saveChild(mDb, "Ann", false);
        int bob = saveChild(mDb, "Bob", true);
        int annGroup = saveGroupTask(mDb, ann, ALL_DAYS, "8:00", "9:00", true, 2, 0);
        int bobGroup = saveGroupTask(mDb, bob, "true,false,false,false,false,false,false", "8:00", "9:00", true, 1, 0);
        AlarmHelper alarms = new AlarmHelper(context());
        alarms.setAlarm(mDb.query().getGroupTaskById(annGroup));
        alarms.setAlarm(mDb.query().getGroupTaskById(bobGroup));
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Image files are named by the child id, "group_task" plus id, and "task" plus id. The
        // checks below find them with getFileStreamPath.
        String annTask = "task" + mDb.query().getTasks("task_group_task_id = ?", new String[]{String.valueOf(annGroup)}, null).get(0).getId();
        for (String name : new String[]{String.valueOf(ann), "group_task" + annGroup, annTask, String.valueOf(bob)}) {
            new ImageHelper(context()).setFileName(name).save(image);
        }
        ShadowAlarmManager alarmManager = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        // Ann's group task is on every day and Bob's on one, so there are 7 + 1 = 8 alarms. After
        // Ann is deleted, only Bob's 1 is left.
        assertEquals(8, alarmManager.getScheduledAlarms().size());
        AppHelper.setToField(context(), AppHelper.ARG_CHILD_MODE, true);
        MainActivity activity = startMain();
        tapSwitch(activity, 0);
        settle();

        deleteFirstRow(activity);
        // The row leaves the list at once, while the database is changed only once the Snackbar
        // has gone.
        assertEquals(1, children(activity).getAdapter().getItemCount());
        assertEquals(2, mDb.query().getChildren().size()); // only once the Snackbar has gone
        // Five seconds outlast the Snackbar, so it dismisses itself and the delete goes through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        flush();

        assertNull(mDb.query().getChildById(ann));
        assertTrue(mDb.query().getGroupTasks("group_task_child_id = ?", new String[]{String.valueOf(ann)}, null).isEmpty());
        assertTrue(mDb.query().getTasks("task_group_task_id = ?", new String[]{String.valueOf(annGroup)}, null).isEmpty());
        assertEquals(1, alarmManager.getScheduledAlarms().size());
        assertFalse(context().getFileStreamPath(String.valueOf(ann)).exists());
        assertFalse(context().getFileStreamPath("group_task" + annGroup).exists());
        assertFalse(context().getFileStreamPath(annTask).exists());
        assertEquals(1, mDb.query().getTasks("task_group_task_id = ?", new String[]{String.valueOf(bobGroup)}, null).size());
        assertTrue(context().getFileStreamPath(String.valueOf(bob)).exists());

        // The first row is now Bob. Undo is pressed before the Snackbar times out.
        deleteFirstRow(activity);
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        flush();
        assertEquals(1, children(activity).getAdapter().getItemCount());
        assertEquals("Bob", mDb.query().getChildById(bob).getName());
        // Bob's single alarm is still scheduled after the undo.
        assertEquals(1, alarmManager.getScheduledAlarms().size());
    }

    // Job 6: photo (stored or sample), name on the gender colour, badge = undone tasks of the active
    // group tasks open now (inactive, past and other-day ones don't count).
    @Test
    public void rowShowsPhotoNameGenderColourAndTasksLeftNow() {
        int ann = saveChild(mDb, "Ann", false);
        saveChild(mDb, "Bob", true);
        new ImageHelper(context()).setFileName(String.valueOf(ann)).save(Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
        // This group task alone gives the badge of 2. Each of the next three must add nothing.
        saveGroupTask(mDb, ann, ALL_DAYS, "0:00", "23:59", true, 3, 1);
        saveGroupTask(mDb, ann, ALL_DAYS, "0:00", "23:59", false, 2, 0);
        // Ends at 1:00, which is past in the midday zone set in setUp.
        saveGroupTask(mDb, ann, ALL_DAYS, "0:00", "1:00", true, 2, 0);
        // No day is selected, so it is never open today.
        saveGroupTask(mDb, ann, "false,false,false,false,false,false,false", "0:00", "23:59", true, 2, 0);
        AppHelper.setToField(context(), AppHelper.ARG_CHILD_MODE, true);
        MainActivity activity = startMain();

        View annRow = row(activity, 0);
        View bobRow = row(activity, 1);
        assertEquals(30, photo(annRow).getWidth());
        // Bob has no stored photo, so his row shows the sample drawable, compared by width.
        assertEquals(context().getResources().getDrawable(R.drawable.sample_child_photo).getIntrinsicWidth(), photo(bobRow).getWidth());
        TextView annName = annRow.findViewById(R.id.tvChildName);
        assertEquals("Ann", annName.getText().toString());
        assertEquals(ContextCompat.getColor(context(), R.color.girlColor), ((ColorDrawable) annName.getBackground()).getColor());
        assertEquals(ContextCompat.getColor(context(), R.color.boyColor), ((ColorDrawable) bobRow.findViewById(R.id.tvChildName).getBackground()).getColor());
        assertEquals("2", badge(annRow));
        assertEquals("0", badge(bobRow));
    }

    // Job 7: child mode hides bar, FAB and edit/delete; back to parent asks the PIN when locked
    // (back on the PIN screen keeps child mode, the right PIN gives parent mode).
    @Test
    public void childModeHidesParentControlsAndParentModeAsksPinWhenLocked() {
        saveChild(mDb, "Ann", false);
        AppHelper.setToField(context(), AppHelper.ARG_CHILD_MODE, true);
        MainActivity activity = startMain();
        tapSwitch(activity, 0);
        settle();
        assertFalse(AppHelper.isFieldDone(context(), AppHelper.ARG_CHILD_MODE));
        assertEquals(View.VISIBLE, activity.getBottomBar().getVisibility());
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.btnEdit).getVisibility());
        // Without the app lock, parent mode is given with no PIN screen.
        assertNull(shadowOf(activity).getNextStartedActivity()); // unlocked: no PIN

        tapSwitch(activity, 1);
        settle();
        assertTrue(AppHelper.isFieldDone(context(), AppHelper.ARG_CHILD_MODE));
        assertEquals(View.GONE, activity.getBottomBar().getVisibility());
        assertEquals(View.GONE, activity.getFab().getVisibility());
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.btnEdit).getVisibility());
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.btnDelete).getVisibility());

        AppHelper.setToField(context(), AppHelper.ARG_APP_LOCKED, true);
        LockManager.<CustomPinActivity>getInstance().enableAppLock(context(), CustomPinActivity.class);
        LockManager.<CustomPinActivity>getInstance().getAppLock().setPasscode("1234");
        // The activity is started again after the lock is set, so the lock is in force on the
        // switch.
        activity = startMain();
        tapSwitch(activity, 0);
        CustomPinActivity pin = pinScreen(activity);
        pin.onBackPressed();
        // This must be the same intent that started the PIN screen, because the shadow finds the
        // request code from it.
        shadowOf(activity).receiveResult(mPinIntent, shadowOf(pin).getResultCode(), null);
        settle();
        assertTrue(AppHelper.isFieldDone(context(), AppHelper.ARG_CHILD_MODE));
        assertEquals(View.GONE, activity.getBottomBar().getVisibility());

        tapSwitch(activity, 0);
        pin = pinScreen(activity);
        // These four digits match the passcode "1234" set above.
        for (int id : new int[]{R.id.pin_button_1, R.id.pin_button_2, R.id.pin_button_3, R.id.pin_button_4}) {
            pin.findViewById(id).performClick();
        }
        assertTrue(pin.isFinishing());
        shadowOf(activity).receiveResult(mPinIntent, shadowOf(pin).getResultCode(), null);
        settle();
        assertFalse(AppHelper.isFieldDone(context(), AppHelper.ARG_CHILD_MODE));
        assertEquals(View.VISIBLE, activity.getBottomBar().getVisibility());
        assertEquals(View.VISIBLE, activity.getFab().getVisibility());
    }

    // Job 8: in child mode a tap starts ChildActivity for that child; in parent mode it opens the
    // tasks tab on that child's page.
    @Test
    public void tapOpensChildScreenInChildModeAndChildsTasksPageInParentMode() {
        saveChild(mDb, "Ann", false);
        int bob = saveChild(mDb, "Bob", true);
        AppHelper.setToField(context(), AppHelper.ARG_CHILD_MODE, true);
        MainActivity activity = startMain();

        // Rows follow save order, so row 1 is Bob.
        row(activity, 1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChildActivity.class.getName(), started.getComponent().getClassName());
        // -1 makes a missing extra fail against Bob's id.
        assertEquals(bob, started.getIntExtra("arg_child_id", -1));

        tapSwitch(activity, 0);
        settle();
        row(activity, 1).performClick();
        flush();
        GroupTasksShellFragment tasks = (GroupTasksShellFragment) activity.getCurrentFragment();
        // Page 1 is Bob, the same position as his row.
        assertEquals(1, tasks.getPager().getCurrentItem());
        assertEquals("Bob", tasks.getPagerAdapter().getPageTitle(1));
    }

    // The tips skipped on the first tip (two taps beside the switch) leave the switch working.
    @Test
    public void switchWorksAfterTipsSkippedOnFirstTip() {
        MainActivity activity = startMainWithTips();
        View rrSwitch = activity.findViewById(R.id.rrSwitch);
        // 150 px below the switch: outside its 90dp target circle, inside the tip's outer circle
        tap(activity, rrSwitch, 150);
        tap(activity, rrSwitch, 150);
        assertNull(tip(activity));

        tapSwitch(activity, 1);
        settle();
        assertEquals(View.GONE, activity.getBottomBar().getVisibility());
        tapSwitch(activity, 0);
        settle();
        assertEquals(View.VISIBLE, activity.getBottomBar().getVisibility());
    }

    // The tasks-tab tip after a child is saved opens the tasks tab with its menu, and only once.
    @Test
    public void tasksTabTipOpensTasksMenuOnce() {
        AppHelper.setToField(context(), AppHelper.ARG_CHILDREN_SCREEN_SEEN, true);
        MainActivity activity = startMainWithTips();
        addChild(activity, "Ann");
        tap(activity, activity.findViewById(R.id.tab_tasks), 0);
        assertTrue(activity.getCurrentFragment() instanceof GroupTasksShellFragment);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < activity.getFab().getChildCount(); i++) {
            View child = activity.getFab().getChildAt(i);
            // Only visible buttons with a label count. This leaves out the main menu button, and
            // the order must match the list below.
            if (child instanceof FloatingActionButton && child.isShown() && ((FloatingActionButton) child).getLabelText() != null) {
                shown.add(((FloatingActionButton) child).getLabelText());
            }
        }
        assertEquals(Arrays.asList(context().getString(R.string.create_new), context().getString(R.string.select_from_template)), shown);

        activity.findViewById(R.id.tab_children).performClick();
        settle();
        addChild(activity, "Bob");
        // A second saved child brings no tip, so the tasks-tab tip shows only once.
        assertNull(tip(activity));
    }

    private static MainActivity startMainWithTips() {
        AppHelper.setToField(context(), AppHelper.ARG_NOT_FIRST_START, true);
        // Built directly rather than with startMain, so the tips are left on.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    private static void addChild(MainActivity activity, String name) {
        fabButton(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = childDialog(activity);
        flush();
        ((TextInputLayout) dialog.findViewById(R.id.tilDialogChildName)).getEditText().setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private CustomPinActivity pinScreen(MainActivity activity) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CustomPinActivity.class.getName(), request.intent.getComponent().getClassName());
        // Kept so the PIN result can later be handed back against this request.
        mPinIntent = request.intent;
        return Robolectric.buildActivity(CustomPinActivity.class, request.intent).setup().get();
    }

    private static void deleteFirstRow(MainActivity activity) {
        row(activity, 0).findViewById(R.id.btnDelete).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Child 0 switches to parent mode and child 1 to child mode.
     */
    private static void tapSwitch(MainActivity activity, int position) {
        ((ViewGroup) activity.findViewById(R.id.rrSwitch)).getChildAt(position).performClick();
    }

    private static View fabButton(MainActivity activity) {
        // The first FloatingActionButton child is the main button that opens the add dialog.
        for (int i = 0; i < activity.getFab().getChildCount(); i++) {
            if (activity.getFab().getChildAt(i) instanceof FloatingActionButton) {
                return activity.getFab().getChildAt(i);
            }
        }
        throw new AssertionError("no fab button");
    }

    private static AlertDialog childDialog(MainActivity activity) {
        // The tag must be the same one the dialog is shown under.
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("AddEditChildDialog")).getDialog();
    }

    private static RecyclerView children(MainActivity activity) {
        return activity.findViewById(R.id.childButtons);
    }

    private static View row(MainActivity activity, int position) {
        // Returns null for a row that is not laid out, so callers settle first.
        return children(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    private static Bitmap photo(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.civChildPhoto)).getDrawable()).getBitmap();
    }

    private static String badge(View row) {
        Drawable drawable = ((ImageView) row.findViewById(R.id.ivTodayGroupTasksDoneCount)).getDrawable();
        // The badge is a drawable, so it is drawn onto a 40x40 canvas. Its first recorded text
        // draw is the count.
        Canvas canvas = new Canvas(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        drawable.setBounds(0, 0, 40, 40);
        drawable.draw(canvas);
        return shadowOf(canvas).getDrawnTextEvent(0).text;
    }
}
