/*
 * Robolectric tests for the parents' tasks tab, driven end to end through MainActivity. Each test
 * stores children and group tasks with the shared fixtures and starts the activity. It then taps
 * cards, menus, dialogs and drag callbacks, and checks both the views and what the database, image
 * files and alarms hold afterwards. The fixture helpers share one database and context, so each
 * test writes its rows before startMain and reads them back through db().query(). Between an
 * action and its assertions the looper is drained with idle, flush, settle or idleFor, so the
 * checks see the state after the app's work has run.
 */
package kz.meltarex.uspevayka.fragment.forparents;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import kz.meltarex.uspevayka.ChildFixtures;
import kz.meltarex.uspevayka.LockFixtures;
import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.adapter.ChildrenAdapter;
import kz.meltarex.uspevayka.alarm.AlarmHelper;
import kz.meltarex.uspevayka.fragment.ChildrenFragment;
import kz.meltarex.uspevayka.helper.AppHelper;
import kz.meltarex.uspevayka.helper.ImageHelper;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.model.Task;

import static kz.meltarex.uspevayka.TasksFixtures.*;
import static kz.meltarex.uspevayka.activity.MainFixtures.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class TasksTabTest {

    /**
     * Writes a 4x4 bitmap under the given name. Only the file's presence matters: later checks ask
     * whether a copy or a delete carried the group_task<id> or task<id> file along.
     */
    private static void saveImage(String name) {
        new ImageHelper(context()).setFileName(name).save(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
    }

    /** Taps a card open and returns the task list shown in it. */
    private static View expandCard(MainActivity activity, int index) {
        // Tapping llParent expands the card. Its task list lives in a child fragment of the pager
        // page now shown, tagged "TasksFragment" plus the card index, so card 0 gives
        // TasksFragment0.
        card(activity, index).findViewById(R.id.llParent).performClick();
        // The click adds that fragment, so the looper must run before findFragmentByTag can see
        // it.
        idle();
        return shell(activity).getPagerAdapter().getItemAt(shell(activity).getPager().getCurrentItem())
                .getChildFragmentManager().findFragmentByTag("TasksFragment" + index).getView();
    }

    /** Job 9: one page per child, titled by name, with that child's group task cards. */
    @Test
    public void tabShowsPagePerChildWithCards() {
        // The assertions below expect the tabs in the order the children were saved, so Ann's page
        // is the one shown at start.
        int ann = saveChild(db(), "Ann", true);
        int bob = saveChild(db(), "Bob", true);
        addGroupTask(ann, "Morning", "07:30", "08:00");
        addGroupTask(bob, "Evening", "21:00", "21:30");
        MainActivity activity = startMain();

        TabLayout tabs = shell(activity).getView().findViewById(R.id.tlChildren);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Ann", tabs.getTabAt(0).getText());
        assertEquals("Bob", tabs.getTabAt(1).getText());
        // Ann has one group task, yet the adapter reports two items, so her list holds one row
        // besides her card.
        assertEquals(2, cards(activity).getAdapter().getItemCount());
        View card = card(activity, 0);
        assertEquals("Morning", text(card, R.id.tvGroupTaskName));
        assertEquals("07:30", text(card, R.id.tvTimeStart));
        assertEquals("08:00", text(card, R.id.tvTimeEnd));
        assertTrue(((SwitchCompat) card.findViewById(R.id.scGroupIsActive)).isChecked());
        ViewGroup days = card.findViewById(R.id.weekdays);
        // The fixture's group task is expected to run on the first five weekdays: children 0 to 4
        // of the weekdays row are selected, and 5 and 6 are not.
        for (int i = 0; i < 7; i++) {
            assertEquals(i < 5, days.getChildAt(i).isSelected());
        }

        // Selecting Bob's tab swaps the page, so card 0 now reads from his list and shows Evening.
        tabs.getTabAt(1).select();
        idle();
        assertEquals("Evening", text(card(activity, 0), R.id.tvGroupTaskName));
    }

    /** Job 13: card menu copy -> pick a child -> a full copy for that child, with alarms. */
    @Test
    public void copyGroupTaskToAnotherChild() {
        int ann = saveChild(db(), "Ann", true);
        int bob = saveChild(db(), "Bob", true);
        // Two tasks, Wash then Dress, so the copy can be checked for both task count and order.
        int original = addGroupTask(ann, "Morning", "07:30", "08:00", "Wash", "Dress");
        // Images are saved for the group task and for its first task, so the copy must produce
        // files under its own new ids.
        saveImage("group_task" + original);
        saveImage("task" + tasksOf(original).get(0).getId());
        MainActivity activity = startMain();

        clickMenu(card(activity, 0), R.string.menu_copy);
        // The picker is a framework DialogFragment, looked up on the activity's framework fragment
        // manager and not the support one.
        android.app.DialogFragment picker = (android.app.DialogFragment)
                activity.getFragmentManager().findFragmentByTag("SelectChildToCopyGroupTaskDialog");
        RecyclerView children = picker.getDialog().findViewById(R.id.childButtons);
        // The children list is filled after the dialog opens, so the looper runs before the
        // adapter is read.
        idle();
        ChildrenAdapter adapter = (ChildrenAdapter) children.getAdapter();
        // This test does not fix the adapter's order of children, so Bob's row is found by id:
        // position 0 if it holds Bob, otherwise 1.
        int bobRow = adapter.getChildFromPosition(0).getId() == bob ? 0 : 1;
        children.findViewHolderForAdapterPosition(bobRow).itemView.performClick();
        flush(); // the copy
        flush(); // the move to the child's page
        // After the copy the pager has moved to Bob's page, index 1.
        assertEquals(1, shell(activity).getPager().getCurrentItem());

        List<GroupTask> copies = db().query().getGroupTasks("group_task_child_id = ?", new String[]{String.valueOf(bob)}, null);
        assertEquals(1, copies.size());
        GroupTask copy = copies.get(0);
        assertEquals("Morning", copy.getTitle());
        assertEquals("07:30", copy.getStartAtTime());
        assertEquals("08:00", copy.getEndAtTime());
        // The copy keeps the weekday set and the "text:Ice cream" prize that the fixture gave the
        // original.
        assertEquals(WEEKDAYS, copy.getDaysOfWeek());
        assertEquals("text:Ice cream", copy.getPrize());
        List<Task> tasks = tasksOf(copy.getId());
        assertEquals(2, tasks.size());
        assertEquals("Wash", tasks.get(0).getTitle());
        assertEquals("Dress", tasks.get(1).getTitle());
        assertTrue(imageExists("group_task" + copy.getId()));
        assertTrue(imageExists("task" + tasks.get(0).getId()));
        // Five alarms are expected for the copy, as many as its weekdays.
        assertEquals(5, alarmsOf(copy.getId()).size());
        // The original is left as it was: two tasks, and still the first card on the page shown.
        assertEquals(2, tasksOf(original).size());
        assertEquals("Morning", text(card(activity, 0), R.id.tvGroupTaskName));

        // The picker cancelled while the copy runs; the copy is still made in full
        CountDownLatch hold = ChildFixtures.holdBackgroundWork();
        // With background work held by the latch, a second copy is started, Bob is picked, and the
        // picker is cancelled before the held work can run.
        clickMenu(card(activity, 0), R.string.menu_copy);
        picker = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("SelectChildToCopyGroupTaskDialog");
        children = picker.getDialog().findViewById(R.id.childButtons);
        idle();
        children.findViewHolderForAdapterPosition(bobRow).itemView.performClick();
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Releasing the latch lets the held copy go on after the dialog is gone, and flush drains
        // it.
        hold.countDown();
        flush();
        // Bob now has both copies, and the newest group task id carries both tasks, so cancelling
        // did not cut the copy short.
        assertEquals(2, db().query().getGroupTasks("group_task_child_id = ?", new String[]{String.valueOf(bob)}, null).size());
        assertEquals(2, tasksOf(db().query().getLastGroupTaskId()).size());
    }

    /** Job 14: the active switch sets and removes alarms, drag reorders, delete has undo and then removes everything. */
    @Test
    public void switchReorderAndDeleteGroupTasks() {
        int ann = saveChild(db(), "Ann", true);
        // Bob's row comes first, so Ann's row ids differ from her list positions
        addGroupTask(saveChild(db(), "Bob", true), "Reading", "18:00", "18:30");
        // Morning has one task and later an image file, so deleting it must also remove a task row
        // and a file; Evening and Night have neither.
        int morning = addGroupTask(ann, "Morning", "07:30", "08:00", "Wash");
        int evening = addGroupTask(ann, "Evening", "21:00", "21:30");
        int night = addGroupTask(ann, "Night", "22:00", "22:30");
        // Alarms for Morning are set before start, so switching it off has alarms to remove.
        new AlarmHelper(context()).setAlarm(db().query().getGroupTaskById(morning));
        saveImage("group_task" + morning);
        MainActivity activity = startMain();

        SwitchCompat active = card(activity, 0).findViewById(R.id.scGroupIsActive);
        // The first click turns the switch off: every alarm of Morning goes and it is stored
        // inactive. The second click sets the five alarms again and stores it active.
        active.performClick();
        flush();
        assertTrue(alarmsOf(morning).isEmpty());
        assertFalse(db().query().getGroupTaskById(morning).isActive());
        active.performClick();
        flush();
        assertEquals(5, alarmsOf(morning).size());
        assertTrue(db().query().getGroupTaskById(morning).isActive());

        RecyclerView list = cards(activity);
        ItemTouchHelper.Callback drag = dragCallback(list);
        // Adapter position 0 returns no movement flags, so it cannot be dragged. Morning, Evening
        // and Night sit at positions 1 to 3.
        assertEquals(0, drag.getMovementFlags(list, list.findViewHolderForAdapterPosition(0)));
        // Moving position 3 (Night) onto 2 (Evening) swaps them, so ordering by group_task_order
        // reads Morning, Night, Evening.
        assertTrue(drag.onMove(list, list.findViewHolderForAdapterPosition(3), list.findViewHolderForAdapterPosition(2)));
        idle();
        List<GroupTask> ordered = db().query().getGroupTasks("group_task_child_id = ?", new String[]{String.valueOf(ann)}, "group_task_order");
        assertEquals(morning, ordered.get(0).getId());
        assertEquals(night, ordered.get(1).getId());
        assertEquals(evening, ordered.get(2).getId());
        // Leaving the tab and coming back shows the order the drag left
        activity.findViewById(R.id.tab_children).performClick();
        activity.findViewById(R.id.tab_tasks).performClick();
        settle();
        // The list view is fetched again after the tab round trip, and cards are read from it
        // afresh.
        list = cards(activity);
        // card(activity, n) counts cards, not adapter positions: card 1 is the second card, now
        // Night.
        assertEquals("Night", text(card(activity, 1), R.id.tvGroupTaskName));
        assertEquals("Evening", text(card(activity, 2), R.id.tvGroupTaskName));

        // Delete hides the card at once, leaving three items, and a snackbar offers undo; nothing
        // is checked against the database yet.
        clickMenu(card(activity, 0), R.string.menu_delete);
        assertEquals(3, list.getAdapter().getItemCount());
        // Undo restores the card, giving four items again with Morning first.
        snackbar(activity).findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Morning", text(card(activity, 0), R.id.tvGroupTaskName));

        clickMenu(card(activity, 0), R.string.menu_delete);
        // Waiting 5000 ms lets the snackbar time out. After that the delete is carried out: the
        // row, its tasks, its alarms and its image file are gone, while Evening remains.
        idleFor(5000);
        assertNull(snackbar(activity));
        assertNull(db().query().getGroupTaskById(morning));
        assertTrue(tasksOf(morning).isEmpty());
        assertTrue(alarmsOf(morning).isEmpty());
        assertFalse(imageExists("group_task" + morning));
        assertNotNull(db().query().getGroupTaskById(evening));
    }

    /** Job 15: in an opened card, add a task with a picture, reorder, rename it and change its picture, delete with undo. */
    @Test
    public void editTasksOfGroupTask() {
        int ann = saveChild(db(), "Ann", true);
        // Bob's task comes first, so Ann's task ids differ from their list positions
        addGroupTask(saveChild(db(), "Bob", true), "Reading", "18:00", "18:30", "Read");
        int morning = addGroupTask(ann, "Morning", "07:30", "08:00", "Wash", "Dress");
        MainActivity activity = startMain();
        // Card 0 is Ann's Morning, and expanding it gives the view that holds its rvTasks list.
        View tasks = expandCard(activity, 0);
        RecyclerView rows = tasks.findViewById(R.id.rvTasks);

        // addTask is expected to store the new task last, as the third row, with an image file
        // under its id.
        addTask(activity, tasks, "Brush teeth");
        List<Task> saved = tasksOf(morning);
        assertEquals(3, saved.size());
        assertEquals("Brush teeth", saved.get(2).getTitle());
        assertTrue(imageExists("task" + saved.get(2).getId()));
        assertEquals(3, rows.getAdapter().getItemCount());

        // Dragged up one place with the first row left, then the first row renamed: the order shown stays
        ItemTouchHelper.Callback drag = dragCallback(rows);
        // Brush teeth at position 2 is moved above Dress at position 1, giving Wash, Brush teeth,
        // Dress.
        drag.onMove(rows, rows.findViewHolderForAdapterPosition(2), rows.findViewHolderForAdapterPosition(1));
        idle();
        View wash = rows.findViewHolderForAdapterPosition(0).itemView;
        // The first btnEdit click opens the row for editing. The second click, after the name is
        // set and an image picked, saves both.
        wash.findViewById(R.id.btnEdit).performClick();
        ((EditText) wash.findViewById(R.id.etTaskName)).setText("Wash hands");
        wash.findViewById(R.id.ivTaskImage).performClick();
        pickFirstImage(activity);
        wash.findViewById(R.id.btnEdit).performClick();
        idle();
        // saved was read before the drag, so index 0 still holds Wash's id.
        int washId = saved.get(0).getId();
        assertEquals("Wash hands", db().query().getTaskById(washId).getTitle());
        assertTrue(imageExists("task" + washId));
        // The rename must not undo the drag: the stored order stays Wash hands, Brush teeth,
        // Dress.
        assertEquals("Wash hands", tasksOf(morning).get(0).getTitle());
        assertEquals("Brush teeth", tasksOf(morning).get(1).getTitle());
        assertEquals("Dress", tasksOf(morning).get(2).getTitle());

        // Delete hides the row at once, leaving two. Undo through the snackbar brings the count
        // back to three before the real delete below.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnDelete).performClick();
        idle();
        assertEquals(2, rows.getAdapter().getItemCount());
        snackbar(activity).findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals(3, rows.getAdapter().getItemCount());
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnDelete).performClick();
        // After the snackbar's 5000 ms the delete goes through, and flush drains the database
        // work, leaving Brush teeth first and Dress second.
        idleFor(5000);
        flush();
        assertEquals(2, tasksOf(morning).size());
        assertEquals("Brush teeth", tasksOf(morning).get(0).getTitle());
    }

    /** Scrolling the cards, whose rows are then reused, leaves each group task's active state as it was. */
    @Test
    public void scrollingKeepsActiveStates() {
        int ann = saveChild(db(), "Ann", true);
        // Ten group tasks: indices 0 to 4 are stored active and 5 to 9 inactive, so a reused row
        // bound with the wrong state would show up as a changed value.
        int[] ids = new int[10];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = addGroupTask(ann, "Task " + i, "07:30", "08:00");
            db().update().groupTaskIsActive(ids[i], i < 5);
        }
        MainActivity activity = startMain();
        RecyclerView list = cards(activity);
        // Scrolls 50 px at a time until the list cannot move further down. The looper runs after
        // each step so rows are bound as they scroll in.
        while (list.canScrollVertically(1)) {
            list.scrollBy(0, 50);
            idle();
        }
        // flush drains any writes that rebinding set off before the stored states are compared
        // with i < 5.
        flush();
        for (int i = 0; i < ids.length; i++) {
            assertEquals(i < 5, db().query().getGroupTaskById(ids[i]).isActive());
        }
    }

    /** TasksFragment refuses an empty task title, and a new task while another one is being edited. */
    @Test
    public void newTaskRefusals() {
        int ann = saveChild(db(), "Ann", true);
        int morning = addGroupTask(ann, "Morning", "07:30", "08:00", "Wash");
        MainActivity activity = startMain();
        View tasks = expandCard(activity, 0);

        View newTask = newTaskRow(tasks);
        // Confirming with an empty title shows the enter_task_title toast.
        newTask.findViewById(R.id.btnConfirm).performClick();
        assertEquals(context().getString(R.string.enter_task_title), ShadowToast.getTextOfLatestToast());

        RecyclerView rows = tasks.findViewById(R.id.rvTasks);
        // With Wash in edit mode, confirming a named new task is refused with
        // complete_editing_previous_task, and Morning keeps its single task.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnEdit).performClick();
        ((EditText) newTask.findViewById(R.id.etTaskName)).setText("Dress");
        newTask.findViewById(R.id.btnConfirm).performClick();
        assertEquals(context().getString(R.string.complete_editing_previous_task), ShadowToast.getTextOfLatestToast());
        assertEquals(1, tasksOf(morning).size());
    }

    /** Job 23: tips on again in Settings, a card edited and saved: the three card tips run, then the tabs answer. */
    @Test
    public void cardTipsRunAfterEditWithTipsOnAgain() {
        addGroupTask(saveChild(db(), "Ann", true), "Morning", "07:30", "08:00", "Wash");
        MainActivity activity = startMain();
        View settings = LockFixtures.openSettings(activity).getView();
        // cvShowHelp turns tips back on from Settings.
        settings.findViewById(R.id.cvShowHelp).performClick();
        settle();
        tap(activity, settings.findViewById(R.id.scLockApp), 0);
        tap(activity, activity.findViewById(R.id.tab_tasks), 0);
        // Editing the card and saving it unchanged is what starts the card tips.
        clickMenu(card(activity, 0), R.string.menu_edit);
        dialog(activity).getView().findViewById(R.id.btnSave).performClick();
        settle();

        // Each tip must be showing before its target is tapped, in this order: the menu icon, the
        // active switch, then the title. After the third tap no tip is left, and the
        // description-seen flag is stored.
        for (int target : new int[]{R.id.ivMenu, R.id.scGroupIsActive, R.id.tvGroupTaskName}) {
            assertNotNull(tip(activity));
            tap(activity, card(activity, 0).findViewById(target), 0);
        }
        assertNull(tip(activity));
        assertTrue(AppHelper.isFieldDone(context(), AppHelper.ARG_GROUP_TASK_DESCRIPTION_SEEN));
        // Once the tips are done, the bottom tab responds again and opens ChildrenFragment.
        tap(activity, activity.findViewById(R.id.tab_children), 0);
        assertTrue(activity.getCurrentFragment() instanceof ChildrenFragment);
    }
}
