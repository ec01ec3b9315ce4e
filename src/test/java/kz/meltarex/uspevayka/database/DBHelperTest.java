/*
 * A DBHelper over the Robolectric application context is made for each test. Tests write through
 * its save, update and remove methods and read back through query(). MainFixtures' saveChild and
 * saveGroupTask return the last inserted id read from the database, so the ids and orders in
 * assertions come from the database itself. ids() and groupTaskIds() turn values and query results
 * into id lists that can be compared.
 */
package kz.meltarex.uspevayka.database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kz.meltarex.uspevayka.model.Child;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.model.Task;

import static kz.meltarex.uspevayka.activity.MainFixtures.ALL_DAYS;
import static kz.meltarex.uspevayka.activity.MainFixtures.context;
import static kz.meltarex.uspevayka.activity.MainFixtures.saveChild;
import static kz.meltarex.uspevayka.activity.MainFixtures.saveGroupTask;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The database layer's rules: ids and order on insert, selection and ordering, updates and removals.
 */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private DBHelper mDb;

    @Before
    public void setUp() {
        // Every test expects empty tables at the start, as the -1 checks for last ids show.
        mDb = new DBHelper(context());
    }

    @Test
    public void childRowsRoundTripUpdateAndRemoveOneByOne() {
        // With no children the last child id is -1.
        assertEquals(-1, mDb.query().getLastChildrenId());
        int ann = saveChild(mDb, "Ann", false);
        int bob = saveChild(mDb, "Bob", true);
        assertEquals(bob, mDb.query().getLastChildrenId());
        Child read = mDb.query().getChildById(ann);
        assertEquals("Ann", read.getName());
        assertFalse(read.isGenderMale());
        assertEquals(6, read.getAge());
        // An id past the last row returns null instead of throwing.
        assertNull(mDb.query().getChildById(bob + 1));

        // The update writes every field, including the selected character that saveChild leaves
        // null.
        mDb.update().child(new Child(ann, "Anna", true, 8, "character2"));
        read = mDb.query().getChildById(ann);
        assertEquals("Anna", read.getName());
        assertTrue(read.isGenderMale());
        assertEquals(8, read.getAge());
        assertEquals("character2", read.getSelectedCharacterID());
        // Only the row with the given id changes; the other child keeps its name.
        assertEquals("Bob", mDb.query().getChildById(bob).getName());

        mDb.removeChild(ann);
        assertEquals(1, mDb.query().getChildren().size());
        assertEquals(bob, mDb.query().getChildren().get(0).getId());
    }

    // A new group task or task takes its id as order; lists filter by the given selection and sort
    // by the given order, so swapping two orders (a drag) swaps them in the list.
    @Test
    public void newRowsTakeTheirIdAsOrderAndListsFollowSelectionAndOrder() {
        assertEquals(-1, mDb.query().getLastGroupTaskId());
        assertEquals(-1, mDb.query().getLastTaskId());
        // The first group task gets two tasks, and only the first is done. The second belongs to
        // child 2 and has none. The third belongs to child 1 and has one task.
        int first = saveGroupTask(mDb, 1, ALL_DAYS, "8:00", "9:00", true, 2, 1);
        saveGroupTask(mDb, 2, ALL_DAYS, "8:00", "9:00", true, 0, 0);
        int third = saveGroupTask(mDb, 1, ALL_DAYS, "8:00", "9:00", true, 1, 0);
        assertEquals(third, mDb.query().getLastGroupTaskId());

        String[] child1 = {"1"};
        // The selection arguments fill the ? placeholder, and the last argument names the sort
        // column, so child 2's row is left out.
        assertEquals(ids(first, third), groupTaskIds(mDb.query().getGroupTasks("group_task_child_id = ?", child1, "group_task_order")));
        assertEquals(Integer.valueOf(third), mDb.query().getGroupTaskById(third).getOrder());
        // Swapping the two order values, as a drag does, reverses the sorted list.
        mDb.update().groupTaskOrder(first, third);
        mDb.update().groupTaskOrder(third, first);
        assertEquals(ids(third, first), groupTaskIds(mDb.query().getGroupTasks("group_task_child_id = ?", child1, "group_task_order")));

        List<Task> tasks = mDb.query().getTasks("task_group_task_id = ?", new String[]{String.valueOf(first)}, "task_order");
        assertEquals(2, tasks.size());
        // 2 + 0 + 1 = 3 tasks were saved and ids start at 1, so the last task id is 3.
        assertEquals(3, mDb.query().getLastTaskId());
        assertEquals(tasks.get(0).getId(), tasks.get(0).getOrder());
        assertTrue(tasks.get(0).isDone());
        assertFalse(tasks.get(1).isDone());
        // Swapping the orders of the two tasks moves "t1" to the front.
        mDb.update().taskOrder(tasks.get(0).getId(), tasks.get(1).getOrder());
        mDb.update().taskOrder(tasks.get(1).getId(), tasks.get(0).getOrder());
        assertEquals("t1", mDb.query().getTasks("task_group_task_id = ?", new String[]{String.valueOf(first)}, "task_order").get(0).getTitle());
    }

    @Test
    public void groupTaskAndTaskUpdatesWriteEveryField() {
        int id = saveGroupTask(mDb, 1, ALL_DAYS, "8:00", "9:00", true, 1, 0);
        long lastUpdated = 1_700_000_000_000L; // past the int range
        // The values given here match the getters read below: id, order 5, child 2, title, days,
        // start, end, sound, inactive, prize, last video id, last-updated time and water level 40.
        mDb.update().groupTask(new GroupTask(id, 5, 2, "Evening", "true,false,true,false,true,false,true",
                "19:30", "20:15", "content://sound/1", false, "text:Well done", "abc", lastUpdated, 40));
        GroupTask read = mDb.query().getGroupTaskById(id);
        assertEquals(Integer.valueOf(5), read.getOrder());
        assertEquals(2, read.getChildId());
        assertEquals("Evening", read.getTitle());
        assertEquals("true,false,true,false,true,false,true", read.getDaysOfWeek());
        assertEquals("19:30", read.getStartAtTime());
        assertEquals("20:15", read.getEndAtTime());
        assertEquals("content://sound/1", read.getNotificationSound());
        assertFalse(read.isActive());
        assertEquals("text:Well done", read.getPrize());
        assertEquals("abc", read.getLastVideoId());
        assertEquals(lastUpdated, read.getLastUpdatedTime());
        assertEquals(40, read.getLastWaterLevel());
        // Selecting by child 2 finds the row, which shows the child id really moved.
        assertFalse(mDb.query().getGroupTasks("group_task_child_id = ?", new String[]{"2"}, null).get(0).isActive());
        assertNull(mDb.query().getGroupTaskById(id + 1));

        // The fixture added exactly one task, so get(0) is that task.
        Task task = mDb.query().getTasks(null, null, null).get(0);
        // The arguments are id, order 9, group task id, title and done, as the reads below check.
        mDb.update().task(new Task(task.getId(), 9, id, "Brush teeth", true));
        Task readTask = mDb.query().getTaskById(task.getId());
        assertEquals(9, readTask.getOrder());
        assertEquals("Brush teeth", readTask.getTitle());
        assertTrue(readTask.isDone());
        mDb.update().taskDone(task.getId(), false);
        assertFalse(mDb.query().getTaskById(task.getId()).isDone());
        mDb.removeTask(task.getId());
        assertNull(mDb.query().getTaskById(task.getId()));
        mDb.removeGroupTask(id);
        assertTrue(mDb.query().getGroupTasks(null, null, null).isEmpty());
    }

    @Test
    public void mapFlagPositionsArePerGroupTaskAndRemovedTogether() {
        // Positions are stored per group task id as the strings given.
        mDb.saveMapPositions(3, "0.1;0.5", "0.2;0.6");
        mDb.saveMapPositions(4, "0.9", "0.8");
        assertEquals("0.1;0.5", mDb.query().getFlagsXPositions(3));
        assertEquals("0.2;0.6", mDb.query().getFlagsYPositions(3));
        // Removing by one id leaves the other group task's positions in place, and a missing row
        // reads as null.
        mDb.removeMapPositions(3);
        assertNull(mDb.query().getFlagsXPositions(3));
        assertEquals("0.8", mDb.query().getFlagsYPositions(4));
    }

    // Any version change starts over with empty tables.
    @Test
    public void upgradeRecreatesEmptyTables() {
        saveGroupTask(mDb, saveChild(mDb, "Ann", false), ALL_DAYS, "8:00", "9:00", true, 1, 0);
        mDb.saveMapPositions(1, "0.1", "0.2");
        // onUpgrade is called directly with version 6 going to 7, on the writable database.
        mDb.onUpgrade(mDb.getWritableDatabase(), 6, 7);
        assertTrue(mDb.query().getChildren().isEmpty());
        assertTrue(mDb.query().getGroupTasks(null, null, null).isEmpty());
        assertTrue(mDb.query().getTasks(null, null, null).isEmpty());
        assertNull(mDb.query().getFlagsXPositions(1));
        // The recreated tables accept new rows.
        saveChild(mDb, "Bob", true);
        assertEquals(1, mDb.query().getChildren().size());
    }

    /**
     * Boxes the given ints into a list so it can be compared with equals against groupTaskIds'
     * result.
     */
    private static List<Integer> ids(int... ids) {
        List<Integer> list = new ArrayList<>();
        for (int id : ids) {
            list.add(id);
        }
        return list;
    }

    /**
     * Keeps the ids in query order, so comparisons also check the sort.
     */
    private static List<Integer> groupTaskIds(List<GroupTask> groupTasks) {
        List<Integer> list = new ArrayList<>();
        for (GroupTask groupTask : groupTasks) {
            list.add(groupTask.getId());
        }
        return list;
    }
}
