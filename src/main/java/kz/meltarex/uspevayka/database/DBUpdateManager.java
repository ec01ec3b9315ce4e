/*
 * Writes edits to the children, group task and task tables one column at a time: each public
 * setter names a column and passes the row id and new value to a private update helper for that
 * table. The helper wraps the value in ContentValues and runs an UPDATE matching that _id. Each
 * helper's overloads differ only in value type, so Java picks the String, int or long version from
 * the argument's static type. The child, groupTask and task methods copy a whole model object by
 * calling every setter of that table in turn, each as its own UPDATE.
 */
package kz.meltarex.uspevayka.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import kz.meltarex.uspevayka.model.Child;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.model.Task;

/** Класс DBUpdateManager - класс для выполнения запросов к базе данных (запись).
 */
public class DBUpdateManager {
    private SQLiteDatabase database;

    /**
     * Package-private, so only code in the database package can create an instance.
     */
    DBUpdateManager(SQLiteDatabase database) {
        this.database = database;
    }

    public void childName(int id, String name){
        updateChild("child_name", id, name);
    }

    public void childAge(int id, int age){
        updateChild("child_age", id, age);
    }

    /**
     * Stored as 1 for male and 0 otherwise; DBQueryManager treats any nonzero value as male.
     */
    public void childIsMale(int id, boolean isMale){
        updateChild("child_is_gender_male", id, isMale ? 1 : 0);
    }

    public void childCharacter(int id, String characterID){
        updateChild("child_character_id", id, characterID);
    }

    /**
     * The int id is concatenated into the where clause, so key 7 gives "_id = 7". An id with no
     * matching row updates zero rows, and the affected count is discarded, so the caller gets no
     * signal.
     */
    private void updateChild(String column, int key, String value){
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        database.update("children_table", cv, "_id = " + key, null);
    }

    private void updateChild(String column, int key, int value){
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        database.update("children_table", cv, "_id = " + key, null);
    }

    /**
     * Runs four separate UPDATE statements for the child's id. Nothing here inserts, so only a row
     * that already exists is changed.
     */
    public void child(Child child){
        childName(child.getId(), child.getName());
        childAge(child.getId(), child.getAge());
        childIsMale(child.getId(), child.isGenderMale());
        childCharacter(child.getId(), child.getSelectedCharacterID());
    }

    public void groupTaskOrder(int id, int order){
        updateGroupTask("group_task_order", id, order);
    }

    public void groupTaskChildId(int id, int childID){
        updateGroupTask("group_task_child_id", id, childID);
    }

    public void groupTaskTitle(int id, String title){
        updateGroupTask("group_task_title", id, title);
    }

    public void groupTaskDaysOfWeek(int id, String daysOfWeek){
        updateGroupTask("group_task_weekdays", id, daysOfWeek);
    }

    public void groupTaskStartAtTime(int id, String startAtTime){
        updateGroupTask("group_task_start_at_time", id, startAtTime);
    }

    public void groupTaskEndAtTime(int id, String endAtTime){
        updateGroupTask("group_task_end_at_time", id, endAtTime);
    }

    public void groupTaskSound(int id, String sound){
        updateGroupTask("group_task_sound", id, sound);
    }

    /**
     * DBQueryManager reads this column back as active only when it equals 1, which is exactly what
     * true writes here.
     */
    public void groupTaskIsActive(int id, boolean isActive){
        updateGroupTask("group_task_is_active", id, isActive ? 1 : 0);
    }

    public void groupTaskPrize(int id, String prize){
        updateGroupTask("group_task_prize", id, prize);
    }

    public void groupTaskLastVideoId(int id, String lastVideoId){
        updateGroupTask("group_task_video", id, lastVideoId);
    }

    public void groupTaskLastUpdatedTime(int id, long lastUpdatedTime){
        updateGroupTask("group_task_last_done_time", id, lastUpdatedTime);
    }

    /**
     * Takes a long, so it goes through the long overload of updateGroupTask, while DBQueryManager
     * reads this column back with getInt.
     */
    public void groupTaskLastWaterLevel(int id, long lastWaterLevel){
        updateGroupTask("group_task_last_water_level", id, lastWaterLevel);
    }

    private void updateGroupTask(String column, int key, String value){
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        database.update("group_tasks_table", cv, "_id = " + key, null);
    }

    private void updateGroupTask(String column, int key, int value){
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        database.update("group_tasks_table", cv, "_id = " + key, null);
    }
    private void updateGroupTask(String column, int key, long value){
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        database.update("group_tasks_table", cv, "_id = " + key, null);
    }

    /**
     * Issues twelve UPDATE statements against the same row, one per column, in the order below,
     * covering every group task column this class can write.
     */
    public void groupTask(GroupTask groupTask){
        groupTaskOrder(groupTask.getId(), groupTask.getOrder());
        groupTaskChildId(groupTask.getId(), groupTask.getChildId());
        groupTaskTitle(groupTask.getId(), groupTask.getTitle());
        groupTaskDaysOfWeek(groupTask.getId(), groupTask.getDaysOfWeek());
        groupTaskStartAtTime(groupTask.getId(), groupTask.getStartAtTime());
        groupTaskEndAtTime(groupTask.getId(), groupTask.getEndAtTime());
        groupTaskSound(groupTask.getId(), groupTask.getNotificationSound());
        groupTaskIsActive(groupTask.getId(), groupTask.isActive());
        groupTaskPrize(groupTask.getId(), groupTask.getPrize());
        groupTaskLastVideoId(groupTask.getId(), groupTask.getLastVideoId());
        groupTaskLastUpdatedTime(groupTask.getId(), groupTask.getLastUpdatedTime());
        groupTaskLastWaterLevel(groupTask.getId(), groupTask.getLastWaterLevel());
    }

    public void taskOrder(int id, int order){
        updateTask("task_order", id, order);
    }

    public void taskGroupTaskId(int id, int groupTaskId){
        updateTask("task_group_task_id", id, groupTaskId);
    }

    public void taskTitle(int id, String title){
        updateTask("task_title", id, title);
    }

    /**
     * getTasks treats any nonzero value as done but getTaskById only 1, so writing exactly 1 or 0
     * keeps both readers in agreement.
     */
    public void taskDone(int id, boolean done){
        updateTask("task_is_done", id, done ? 1 : 0);
    }

    private void updateTask(String column, int key, String value){
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        database.update("tasks_table", cv, "_id = " + key, null);
    }

    private void updateTask(String column, int key, int value){
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        database.update("tasks_table", cv, "_id = " + key, null);
    }

    /**
     * Four UPDATE statements for the task's id, one for each task column this class writes.
     */
    public void task(Task task){
        taskOrder(task.getId(), task.getOrder());
        taskGroupTaskId(task.getId(), task.getGroupTaskId());
        taskTitle(task.getId(), task.getTitle());
        taskDone(task.getId(), task.isDone());
    }
}
