/*
 * MainFixtures.startMain opens MainActivity, and the add/edit group task dialog is opened from the
 * fab menu or from a card's edit menu. The dialog's sections are opened by position: 0 for time, 2
 * for prize and 3 for tasks. After save the tests check the rows through db(), the images saved as
 * "group_task" plus id and "task" plus id, the alarms set for the group task and the card.
 * setTime, setTextPrize, save and sectionError wrap dialog steps, and idle after clicks so the
 * work a click posts has run before the next step.
 */
package kz.meltarex.uspevayka.dialog;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import kz.meltarex.uspevayka.ChildFixtures;
import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.model.Task;

import static kz.meltarex.uspevayka.TasksFixtures.*;
import static kz.meltarex.uspevayka.activity.MainFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddEditGroupTaskDialogTest {

    /** Sets a time in the time picker that is showing and confirms it. */
    private static void setTime(int hour, int minute) {
        // The latest dialog is the picker showing now. The end picker opens once the start is
        // confirmed, so a second call sets the end.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        // Clicking the positive button runs the picker's listener, as a user's confirm does;
        // updateTime alone only moves the picker.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Opens the prize section, picks the text prize and types it. */
    private static void setTextPrize(MainActivity activity, String text) {
        // In the prize type list, child 3 is the text prize, as the saved "text:Cake" shows.
        View prize = clickSection(activity, 2);
        ((ViewGroup) prize.findViewById(R.id.vtlPrizeTypes)).getChildAt(3).performClick();
        idle();
        ((EditText) prize.findViewById(R.id.etPrizeText)).setText(text);
    }

    private static void save(MainActivity activity) {
        dialog(activity).getView().findViewById(R.id.btnSave).performClick();
        idle();
    }

    private static CharSequence sectionError(MainActivity activity, int position) {
        // A section that fails on save marks its name field with a "!" error.
        return ((TextView) section(activity, position).findViewById(R.id.tvFieldName)).getError();
    }

    /** Job 10: FAB menu "create new", fill every part of the dialog, save. */
    @Test
    public void createGroupTask() {
        // The child exists before the activity starts, so the new group task is linked to it.
        int childId = saveChild(db(), "Ann", true);
        MainActivity activity = startMain();
        clickFabItem(activity, R.string.create_new);
        titleField(activity).setText("Homework");
        dialog(activity).getView().findViewById(R.id.ivChangeImage).performClick();
        // The image picked here is saved under the group task's file name, as checked below.
        pickFirstImage(activity);

        View time = clickSection(activity, 0);
        time.findViewById(R.id.etTimeStart).performClick();
        setTime(16, 0);
        setTime(17, 0); // the end picker opens after the start is set
        setTextPrize(activity, "Cake");
        View tasks = clickSection(activity, 3);
        addTask(activity, tasks, "Read");
        save(activity);

        assertNull(dialog(activity));
        List<GroupTask> saved = db().query().getGroupTasks(null, null, null);
        assertEquals(1, saved.size());
        GroupTask groupTask = saved.get(0);
        assertEquals("Homework", groupTask.getTitle());
        assertEquals(childId, groupTask.getChildId());
        assertEquals("16:00", groupTask.getStartAtTime());
        assertEquals("17:00", groupTask.getEndAtTime());
        // Days are never touched in the dialog, so the saved days are the default WEEKDAYS.
        assertEquals(WEEKDAYS, groupTask.getDaysOfWeek());
        assertEquals("text:Cake", groupTask.getPrize());
        List<Task> taskRows = tasksOf(groupTask.getId());
        assertEquals(1, taskRows.size());
        assertEquals("Read", taskRows.get(0).getTitle());
        assertTrue(imageExists("group_task" + groupTask.getId()));
        assertTrue(imageExists("task" + taskRows.get(0).getId()));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmsOf(groupTask.getId());
        // There are five alarms, one for each weekday, all at 16:00 and none on Saturday or
        // Sunday.
        assertEquals(5, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(16, at.get(Calendar.HOUR_OF_DAY));
            assertNotEquals(Calendar.SATURDAY, at.get(Calendar.DAY_OF_WEEK));
            assertNotEquals(Calendar.SUNDAY, at.get(Calendar.DAY_OF_WEEK));
        }
        assertEquals("Homework", text(card(activity, 0), R.id.tvGroupTaskName));
    }

    /** Job 11: FAB menu "select from template" -> a sample fills title, days, times and tasks. */
    @Test
    public void createFromTemplate() {
        saveChild(db(), "Ann", true);
        MainActivity activity = startMain();
        clickFabItem(activity, R.string.select_from_template);
        // The save button is hidden while the list of samples is showing.
        assertEquals(View.INVISIBLE, dialog(activity).getView().findViewById(R.id.btnSave).getVisibility());
        RecyclerView samples = dialog(activity).getView().findViewById(R.id.rvGroupTasks);
        assertEquals(4, samples.getAdapter().getItemCount());
        // The sample fills the form after a delay, so the looper is idled 500 ms before the form
        // is read.
        samples.findViewHolderForAdapterPosition(1).itemView.performClick();
        idleFor(500);

        String title = context().getString(R.string.before_school);
        assertEquals(title, titleField(activity).getText().toString());
        View time = clickSection(activity, 0);
        assertEquals("07:30", text(time, R.id.etTimeStart));
        assertEquals("08:00", text(time, R.id.etTimeEnd));
        setTextPrize(activity, "Cake");
        View tasks = clickSection(activity, 3);
        assertEquals(7, ((RecyclerView) tasks.findViewById(R.id.rvTasks)).getAdapter().getItemCount());
        save(activity);

        GroupTask groupTask = db().query().getGroupTasks(null, null, null).get(0);
        assertEquals(title, groupTask.getTitle());
        assertEquals(WEEKDAYS, groupTask.getDaysOfWeek());
        assertEquals("07:30", groupTask.getStartAtTime());
        assertEquals("08:00", groupTask.getEndAtTime());
        assertTrue(imageExists("group_task" + groupTask.getId()));
        List<Task> taskRows = tasksOf(groupTask.getId());
        assertEquals(7, taskRows.size());
        assertEquals(context().getString(R.string.wash_up), taskRows.get(0).getTitle());
        assertEquals(context().getString(R.string.have_breakfast), taskRows.get(3).getTitle());
        assertTrue(imageExists("task" + taskRows.get(0).getId()));
        assertEquals(5, alarmsOf(groupTask.getId()).size());
    }

    /** Job 11: a sample tapped and scrolled off screen still opens, as does one tapped as the app is left; one tapped as the dialog closes does nothing. */
    @Test
    public void templateScrolledOffLeftOrClosedAfterTap() {
        saveChild(db(), "Ann", true);
        MainActivity activity = startMain();
        clickFabItem(activity, R.string.select_from_template);
        RecyclerView samples = dialog(activity).getView().findViewById(R.id.rvGroupTasks);
        samples.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Scrolling to the last sample can take the tapped row off screen before the delay ends,
        // yet the day_tasks sample still opens.
        samples.scrollToPosition(3);
        idleFor(500);
        assertEquals(context().getString(R.string.day_tasks), titleField(activity).getText().toString());

        // The app is left within the delay: the form opens once the user is back
        dialog(activity).dismiss();
        clickFabItem(activity, R.string.select_from_template);
        samples = dialog(activity).getView().findViewById(R.id.rvGroupTasks);
        samples.findViewHolderForAdapterPosition(0).itemView.performClick();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, save state and stop happen before the delay ends. The delay passes while the
        // activity is stopped, and the form appears only after restart, start and resume.
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnSaveInstanceState(activity, new Bundle());
        instrumentation.callActivityOnStop(activity);
        idleFor(500);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
        assertEquals(context().getString(R.string.day_tasks), titleField(activity).getText().toString());

        dialog(activity).dismiss();
        clickFabItem(activity, R.string.select_from_template);
        samples = dialog(activity).getView().findViewById(R.id.rvGroupTasks);
        samples.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Dismissed before the delay ends, the tapped sample leaves no dialog afterwards.
        dialog(activity).dismiss();
        idleFor(500);
        assertNull(dialog(activity));
    }

    /** Job 12: card menu edit -> the dialog shows the group task -> rows and alarms are updated; a task dragged in it keeps its place. */
    @Test
    public void editGroupTask() {
        int childId = saveChild(db(), "Ann", true);
        // Bob's task comes first, so Ann's task ids differ from their list positions
        addGroupTask(saveChild(db(), "Bob", true), "Reading", "18:00", "18:30", "Read");
        // The group task is added with its start, end and three tasks in order: Wash, Dress, Comb.
        int id = addGroupTask(childId, "Morning", "07:30", "08:00", "Wash", "Dress", "Comb");
        MainActivity activity = startMain();
        clickMenu(card(activity, 0), R.string.menu_edit);

        assertEquals("Morning", titleField(activity).getText().toString());
        titleField(activity).setText("Early morning");
        View time = clickSection(activity, 0);
        assertEquals("07:30", text(time, R.id.etTimeStart));
        time.findViewById(R.id.etTimeStart).performClick();
        setTime(6, 0);
        RecyclerView rows = clickSection(activity, 3).findViewById(R.id.rvTasks);
        // Moving position 2 onto position 1 puts "Comb" ahead of "Dress".
        dragCallback(rows).onMove(rows, rows.findViewHolderForAdapterPosition(2), rows.findViewHolderForAdapterPosition(1));
        idle();
        assertEquals(Arrays.asList("Wash", "Comb", "Dress"), ChildFixtures.rowTexts(rows, R.id.etTaskName));
        save(activity);

        assertNull(dialog(activity));
        GroupTask groupTask = db().query().getGroupTaskById(id);
        assertEquals("Early morning", groupTask.getTitle());
        assertEquals("06:00", groupTask.getStartAtTime());
        assertEquals("08:00", groupTask.getEndAtTime());
        // The prize is never set in this test, so it comes from the fixture and the edit keeps it.
        assertEquals("text:Ice cream", groupTask.getPrize());
        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarmsOf(id);
        assertEquals(5, alarms.size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms.get(0).triggerAtTime);
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals("Early morning", text(card(activity, 0), R.id.tvGroupTaskName));
        // Opening the dialog again shows the dragged order was saved.
        clickMenu(card(activity, 0), R.string.menu_edit);
        assertEquals(Arrays.asList("Wash", "Comb", "Dress"), ChildFixtures.rowTexts(clickSection(activity, 3).findViewById(R.id.rvTasks), R.id.etTaskName));
    }

    /** In a new group task, a picture picked for a task that has none and then cancelled is no longer shown. */
    @Test
    public void cancelledTaskPictureIsNotShown() {
        saveChild(db(), "Ann", true);
        MainActivity activity = startMain();
        clickFabItem(activity, R.string.create_new);
        View tasks = clickSection(activity, 3);
        ((EditText) newTaskRow(tasks).findViewById(R.id.etTaskName)).setText("Read");
        // The task is confirmed first, so a row exists at position 0 with no image.
        newTaskRow(tasks).findViewById(R.id.btnConfirm).performClick();
        idle();
        View row = ((RecyclerView) tasks.findViewById(R.id.rvTasks)).findViewHolderForAdapterPosition(0).itemView;
        ImageView image = row.findViewById(R.id.ivTaskImage);
        // In edit mode a tap on the row image starts the picker, and the picked drawable is kept.
        row.findViewById(R.id.btnEdit).performClick();
        image.performClick();
        pickFirstImage(activity);
        Drawable picked = image.getDrawable();
        // Pressed after the pick, delete cancels the edit. assertNotSame compares identity, so any
        // other drawable, or none, passes.
        row.findViewById(R.id.btnDelete).performClick();
        idle();
        assertNotSame(picked, image.getDrawable());
    }

    /** A photo added to the prize pictures comes first, and the pictures move down one place. */
    @Test
    public void prizePhotoComesBeforeThePictures() throws Exception {
        saveChild(db(), "Ann", true);
        MainActivity activity = startMain();
        clickFabItem(activity, R.string.create_new);
        // In the prize type list, child 2 is the picture prize, and flush runs its picture
        // loading.
        View prize = clickSection(activity, 2);
        ((ViewGroup) prize.findViewById(R.id.vtlPrizeTypes)).getChildAt(2).performClick();
        flush();
        RecyclerView images = prize.findViewById(R.id.rvImages);
        Drawable first = ((ImageView) images.getChildAt(0).findViewById(R.id.ivImagePrize)).getDrawable();
        File photo = new File(activity.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 150-pixel-wide PNG can be told apart from the built-in pictures by its width.
            Bitmap.createBitmap(150, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        prize.findViewById(R.id.llSelectFromGallery).performClick();
        // The gallery request gets RESULT_OK with the file URI.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        flush();
        // There are now 13 items. The earlier first picture is at position 1, and the photo, 150
        // pixels wide, is at position 0.
        assertEquals(13, images.getAdapter().getItemCount());
        assertSame(first, ((ImageView) images.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivImagePrize)).getDrawable());
        assertEquals(150, ((BitmapDrawable) ((ImageView) images.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivImagePrize)).getDrawable()).getBitmap().getWidth());
    }

    /** Job 10's refusals: a missing title, time, prize or unchecked task list keeps the dialog open and saves nothing. */
    @Test
    public void saveRefusesMissingParts() {
        saveChild(db(), "Ann", true);
        MainActivity activity = startMain();
        clickFabItem(activity, R.string.create_new);

        // On a blank form one save marks the title, the time section and the prize section all at
        // once.
        save(activity);
        assertEquals(context().getString(R.string.enter_title), titleField(activity).getError().toString());
        assertEquals("!", sectionError(activity, 0).toString());
        assertEquals("!", sectionError(activity, 2).toString());

        titleField(activity).setText("Homework");
        View time = clickSection(activity, 0);
        // With the time section open but empty, the start field gets the error.
        save(activity);
        assertEquals(context().getString(R.string.enter_error), ((TextView) time.findViewById(R.id.etTimeStart)).getError().toString());

        time.findViewById(R.id.etTimeStart).performClick();
        setTime(16, 0);
        setTime(17, 0);
        clickSection(activity, 0); // closing the section takes its times
        save(activity);
        assertNull(sectionError(activity, 0));
        // The prize is still marked until a prize is set.
        assertEquals("!", sectionError(activity, 2).toString());

        setTextPrize(activity, "Cake");
        save(activity);
        assertNull(sectionError(activity, 2));
        // The task section was never opened, so save shows a toast, the dialog stays open and no
        // row is written.
        assertEquals(context().getString(R.string.check_tasks_list_before_save), ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog(activity));
        assertTrue(db().query().getGroupTasks(null, null, null).isEmpty());
    }

    /** Editing refuses a group task whose task list was opened and left empty. */
    @Test
    public void editRefusesEmptyTaskList() {
        int id = addGroupTask(saveChild(db(), "Ann", true), "Morning", "07:30", "08:00", "Wash");
        MainActivity activity = startMain();
        clickMenu(card(activity, 0), R.string.menu_edit);
        View tasks = clickSection(activity, 3);
        RecyclerView rows = tasks.findViewById(R.id.rvTasks);
        // The only task is deleted, which leaves the list empty.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnDelete).performClick();
        titleField(activity).setText("Renamed");
        save(activity);

        assertEquals(context().getString(R.string.create_at_least_one_task), ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog(activity));
        // The refused save changes nothing in the database, including the title.
        assertEquals("Morning", db().query().getGroupTaskById(id).getTitle());
    }

    /** TimeFragment: the start picker moves an earlier end to 30 minutes later, the end must follow the start, and a day must be chosen. */
    @Test
    public void timeSectionRules() {
        saveChild(db(), "Ann", true);
        MainActivity activity = startMain();
        clickFabItem(activity, R.string.create_new);
        titleField(activity).setText("Homework");
        View time = clickSection(activity, 0);
        TextView start = time.findViewById(R.id.etTimeStart);
        TextView end = time.findViewById(R.id.etTimeEnd);

        start.performClick();
        // 23:40 plus 30 minutes wraps past midnight to 00:10.
        setTime(23, 40); // the suggested end wraps past midnight
        assertEquals("00:10", end.getText().toString());
        setTime(0, 10);
        start.performClick();
        // A start of 10:40 moves the earlier 00:10 end to 11:10.
        setTime(10, 40);
        assertEquals("11:10", end.getText().toString());
        // An end equal to the start is also refused; it has to come after the start.
        setTime(10, 40);
        save(activity);
        assertEquals(context().getString(R.string.end_time_has_to_be), ShadowToast.getTextOfLatestToast());
        assertEquals("!", sectionError(activity, 0).toString());

        end.performClick();
        // With an end of 11:00 the time check passes, leaving the day check to fail.
        setTime(11, 0);
        time.findViewById(R.id.cbCheckAll).performClick(); // all days
        time.findViewById(R.id.cbCheckAll).performClick(); // no day
        save(activity);
        assertEquals(context().getString(R.string.days_not_selected), ShadowToast.getTextOfLatestToast());
        assertEquals("!", sectionError(activity, 0).toString());

        ((ViewGroup) time.findViewById(R.id.rvSetupWeekdays)).getChildAt(5).performClick(); // Saturday
        save(activity);
        assertNull(sectionError(activity, 0));
        setTextPrize(activity, "Cake");
        // With the task section opened, this save goes through even though no task was added.
        clickSection(activity, 3);
        save(activity);
        GroupTask groupTask = db().query().getGroupTasks(null, null, null).get(0);
        assertEquals("10:40", groupTask.getStartAtTime());
        assertEquals("11:00", groupTask.getEndAtTime());
        // Saturday is the sixth flag in the days string, counted from Monday.
        assertEquals("false,false,false,false,false,true,false", groupTask.getDaysOfWeek());
    }
}
