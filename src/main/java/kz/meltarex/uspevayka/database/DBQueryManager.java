package kz.meltarex.uspevayka.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import kz.meltarex.uspevayka.model.Child;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.model.Task;

/** Класс DBQueryManager - класс для выполнения запросов к базе данных (чтение).
 */
public class DBQueryManager {
    private SQLiteDatabase database;

    DBQueryManager(SQLiteDatabase database){
        this.database = database;
    }
    /** Метод getLastChildrenId - метод для получения последнего _id ребенка.
     * @return -1 - если таблица пустая.
     */
    public int getLastChildrenId() {
        int id = -1;
        // Rows come back sorted ascending by _id, so the last row holds the largest _id; an empty
        // table leaves the cursor unable to move and -1 is returned.
        Cursor c = database.query("children_table", null, null, null, null, null, "_id");
        // This reads the whole table just to reach one row, so the cost grows with the table size.
        if (c.moveToLast()){
            id = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();
        return id;
    }

    /** Метод getLastGroupTaskId - метод для получения последнего _id группового задания.
     * @return -1 - если таблица пустая.
     */
    public int getLastGroupTaskId() {
        int id = -1;
        Cursor c = database.query("group_tasks_table", null, null, null, null, null, "_id");
        if (c.moveToLast()){
            id = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();
        return id;
    }

    /** Метод getLastTaskId - метод для получения последнего _id задания.
     * @return -1 - если таблица пустая.
     */
    public int getLastTaskId() {
        int id = -1;
        Cursor c = database.query("tasks_table", null, null, null, null, null, "_id");
        if (c.moveToLast()){
            id = c.getInt(c.getColumnIndex("_id"));
        }
        c.close();
        return id;
    }

    /** Метод getChildren - метод для получения списка всех детей, записанных в базе данных.
     * @return List<Child>
     */
    public List<Child> getChildren() {
        List<Child> childList = new ArrayList<>();
        // With no selection and no order, the rows come back in whatever order SQLite yields;
        // callers must not rely on that order.
        Cursor c = database.query("children_table", null, null, null, null, null, null);
        if (c.moveToFirst()) {
            do {
                Integer id = c.getInt(c.getColumnIndex("_id"));
                String name = c.getString(c.getColumnIndex("child_name"));
                // The gender is stored as an integer, and any non-zero value counts as male.
                Integer genderMale = c.getInt(c.getColumnIndex("child_is_gender_male"));
                Integer age = c.getInt(c.getColumnIndex("child_age"));
                String selectedCharacterID = c.getString(c.getColumnIndex("child_character_id"));
                Child child = new Child(id, name, genderMale != 0, age, selectedCharacterID);
                childList.add(child);
            } while (c.moveToNext());
        }
        c.close();
        return childList;
    }

    /** Метод getGroupTasks - метод для получения списка групповых заданий.
     * @param selection условие where
     * @param selectionArgs аргументы к условию where
     * @param orderBy условие сортировки
     * @return List<GroupTask>
     */
    public List<GroupTask> getGroupTasks(String selection, String[] selectionArgs, String orderBy){
        List<GroupTask> groupTaskList = new ArrayList<>();
        // The selection, arguments and order are passed through unchanged; null selection returns
        // every row, and selectionArgs must match the number of '?' placeholders in selection.
        Cursor c = database.query("group_tasks_table", null, selection, selectionArgs, null, null, orderBy);
        if (c.moveToFirst()){
            do {
                int id = c.getInt(c.getColumnIndex("_id"));
                // A null column is read by getInt as 0, so a missing order comes back as 0, not as
                // null.
                Integer order = c.getInt(c.getColumnIndex("group_task_order"));
                int childId = c.getInt(c.getColumnIndex("group_task_child_id"));
                String title = c.getString(c.getColumnIndex("group_task_title"));
                String daysOfWeek = c.getString(c.getColumnIndex("group_task_weekdays"));
                String startAtTime = c.getString(c.getColumnIndex("group_task_start_at_time"));
                String endAtTime = c.getString(c.getColumnIndex("group_task_end_at_time"));
                String sound = c.getString(c.getColumnIndex("group_task_sound"));
                // Only exactly 1 counts as active here, unlike the != 0 test used for the child
                // gender and for task_is_done in getTasks.
                boolean isActive = c.getInt(c.getColumnIndex("group_task_is_active")) == 1;
                String prize = c.getString(c.getColumnIndex("group_task_prize"));
                String lastVideoId = c.getString(c.getColumnIndex("group_task_video"));
                // This is read with getLong because the value may exceed the int range, and
                // DBUpdateManager writes it as a long.
                long lastUpdatedTime = c.getLong(c.getColumnIndex("group_task_last_done_time"));
                int lastWaterLevel = c.getInt(c.getColumnIndex("group_task_last_water_level"));
                GroupTask groupTask = new GroupTask(id, order, childId, title, daysOfWeek,
                        startAtTime, endAtTime, sound, isActive, prize,
                        lastVideoId, lastUpdatedTime, lastWaterLevel);
                groupTaskList.add(groupTask);
            } while (c.moveToNext());
        }
        c.close();
        return groupTaskList;
    }

    /** Метод getTasks - метод для получения списка заданий.
     * @param selection условие where
     * @param selectionArgs аргументы к условию where
     * @param orderBy условие сортировки
     * @return List<Task>
     */
    public List<Task> getTasks(String selection, String[] selectionArgs, String orderBy){
        List<Task> tasks = new ArrayList<>();
        Cursor c = database.query("tasks_table", null, selection, selectionArgs,     null, null, orderBy);
        if (c.moveToFirst()){
            do{
                int id = c.getInt(c.getColumnIndex("_id"));
                int order = c.getInt(c.getColumnIndex("task_order"));
                int groupTaskId = c.getInt(c.getColumnIndex("task_group_task_id"));

                String title = c.getString(c.getColumnIndex("task_title"));
                // Any non-zero value means done, whereas getTaskById accepts only exactly 1.
                int done = c.getInt(c.getColumnIndex("task_is_done"));
                Task task = new Task(id, order, groupTaskId, title, done != 0);
                tasks.add(task);
            } while (c.moveToNext());
        }
        c.close();
        return tasks;
    }

    /** Метод getChildById - метод для получения ребенка по _id ребенка.
     * @param id _id ребенка, которого необходимо вернуть.
     * @return child
     */
    public Child getChildById(int id) {
        // Stays null when no row has this _id, so callers must check for null.
        Child returnChild = null;
        // The id is bound as a '?' argument, so _id is matched by SQLite's comparison rules
        // against the text form of the number.
        Cursor c = database.query("children_table", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()){
            String name = c.getString(c.getColumnIndex("child_name"));
            Integer genderMale = c.getInt(c.getColumnIndex("child_is_gender_male"));
            Integer age = c.getInt(c.getColumnIndex("child_age"));
            String selectedCharacterID = c.getString(c.getColumnIndex("child_character_id"));
            // The id passed in is reused rather than read back from the row, because the query
            // matched that _id.
            returnChild = new Child(id, name, genderMale != 0, age,
                    selectedCharacterID);
        }
        c.close();
        return returnChild;
    }
    /** Метод getGroupTaskById - метод для получения группового задания по _id группового задания.
     * @param id _id группового задания, которое нужно вернуть.
     * @return groupTask
     */
    public GroupTask getGroupTaskById(int id){
        GroupTask groupTask = null;
        Cursor c = database.query("group_tasks_table", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            Integer order = c.getInt(c.getColumnIndex("group_task_order"));
            int childId = c.getInt(c.getColumnIndex("group_task_child_id"));
            String title = c.getString(c.getColumnIndex("group_task_title"));
            String daysOfWeek = c.getString(c.getColumnIndex("group_task_weekdays"));
            String startAtTime = c.getString(c.getColumnIndex("group_task_start_at_time"));
            String endAtTime = c.getString(c.getColumnIndex("group_task_end_at_time"));
            String sound = c.getString(c.getColumnIndex("group_task_sound"));
            boolean isActive = c.getInt(c.getColumnIndex("group_task_is_active")) == 1;
            String prize = c.getString(c.getColumnIndex("group_task_prize"));
            String lastVideoId = c.getString(c.getColumnIndex("group_task_video"));
            long lastUpdatedTime = c.getLong(c.getColumnIndex("group_task_last_done_time"));
            int lastWaterLevel = c.getInt(c.getColumnIndex("group_task_last_water_level"));
            groupTask = new GroupTask(id, order, childId, title, daysOfWeek,
                    startAtTime, endAtTime, sound, isActive, prize,
                    lastVideoId, lastUpdatedTime, lastWaterLevel);
        }
        c.close();
        return groupTask;
    }

    /** Метод getTaskById - метод возвращает задание по _id задания.
     * @param id _id задания, которое нужно вернуть.
     * @return task
     */
    public Task getTaskById(int id){
        Task task = null;
        Cursor c = database.query("tasks_table", null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
        if (c.moveToFirst()) {
            int order = c.getInt(c.getColumnIndex("task_order"));
            int groupTaskID = c.getInt(c.getColumnIndex("task_group_task_id"));
            // The value read here is discarded, so task_image_id never reaches the Task object.
            c.getString(c.getColumnIndex("task_image_id"));
            String title = c.getString(c.getColumnIndex("task_title"));
            // Only 1 counts as done here, while getTasks treats any non-zero value as done.
            boolean isDone = c.getInt(c.getColumnIndex("task_is_done")) == 1;
            task = new Task(id, order, groupTaskID, title, isDone);
        }
        c.close();
        return task;
    }

    /** Метод getFlagsXPositions - возвращает строку с позициями флажков по оси X внутри группового задания по ид группового задания.
     * @param groupTaskId - ид группового задания для которого нужно вернуть позицию флажков.
     * @return positionX
     */
    public String getFlagsXPositions(int groupTaskId){
        // Returns null both when no row exists and when the column itself is null.
        String xPositions = null;
        // Only the first matching row is used; if several rows share the group task id, the rest
        // are ignored.
        Cursor c = database.query("map_flags_table", null, "positions_group_task_id = ?", new String[]{String.valueOf(groupTaskId)}, null, null, null);
        if (c.moveToFirst()){
            xPositions = c.getString(c.getColumnIndex("positions_x"));
        }
        c.close();
        return xPositions;
    }

    /** Метод getFlagsYPositions - возвращает строку с позициями флажков по оси Y внутри группового задания по ид группового задания.
     * @param groupTaskId - ид группового задания для которого нужно вернуть позицию флажков.
     * @return positionY
     */
    public String getFlagsYPositions(int groupTaskId){
        String yPositions = null;
        // Runs the same query as getFlagsXPositions separately, so reading both axes costs two
        // queries that may see different rows if the table changes between them.
        Cursor c = database.query("map_flags_table", null, "positions_group_task_id = ?", new String[]{String.valueOf(groupTaskId)}, null, null, null);
        if (c.moveToFirst()){
            yPositions = c.getString(c.getColumnIndex("positions_y"));
        }
        c.close();
        return yPositions;

    }
}
