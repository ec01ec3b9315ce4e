/*
 * Defines the app's SQLite schema of four tables: children, group tasks, the tasks inside them,
 * and map flag positions. It also performs the inserts and deletes on these tables, while reads
 * and updates go through query and update managers built over the same database. The constructor
 * opens the database, so onCreate or onUpgrade has run before a caller gets the object. Saving a
 * group task or a task inserts the row, then reads the newest id back through the query manager
 * and hands it to the update manager's order method.
 */
package kz.meltarex.uspevayka.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import kz.meltarex.uspevayka.model.Child;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.model.Task;

public class DBHelper extends SQLiteOpenHelper {

    // database settings
    private static final String DATABASE_NAME = "uspevajka_database";
    /**
     * Raising this number makes onUpgrade drop and recreate every table on the next open, which
     * erases all stored rows.
     */
    private static final int DATABASE_VERSION = 7;

    // children table
    public static final String CHILDREN_TABLE = "children_table";
    public static final String CHILD_NAME = "child_name";
    public static final String CHILD_AGE = "child_age";
    public static final String CHILD_IS_MALE = "child_is_gender_male";
    public static final String CHILD_CHARACTER_ID = "child_character_id";
    /**
     * Boolean values such as the gender flag land in the INTEGER column as 1 or 0.
     */
    private static final String CHILDREN_TABLE_CREATE_SCRIPT =
            "CREATE TABLE " + CHILDREN_TABLE + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    CHILD_NAME + " TEXT NOT NULL, " +
                    CHILD_AGE + " INTEGER, " +
                    CHILD_IS_MALE + " INTEGER, " +
                    CHILD_CHARACTER_ID + " TEXT" +
            ");";

    // group tasks table
    public static final String GROUP_TASKS_TABLE = "group_tasks_table";
    public static final String GROUP_TASK_ORDER = "group_task_order";
    public static final String GROUP_TASK_CHILD_ID = "group_task_child_id";
    public static final String GROUP_TASK_TITLE = "group_task_title";
    /**
     * Holds the comma-separated true/false list that AlarmHelper splits, with index 0 standing for
     * Monday.
     */
    public static final String GROUP_TASK_WEEKDAYS = "group_task_weekdays";
    /**
     * Text holding the hour and minute separated by a colon, the hour in 24-hour form, as
     * AlarmHelper parses it.
     */
    public static final String GROUP_TASK_START_AT_TIME = "group_task_start_at_time";
    public static final String GROUP_TASK_END_AT_TIME = "group_task_end_at_time";
    public static final String GROUP_TASK_SOUND = "group_task_sound";
    public static final String GROUP_TASK_PRIZE = "group_task_prize";
    public static final String GROUP_TASK_LAST_VIDEO_ID = "group_task_video";
    public static final String GROUP_TASK_LAST_UPDATED_TIME = "group_task_last_done_time";
    public static final String GROUP_TASK_LAST_WATER_LEVEL = "group_task_last_water_level";
    /**
     * Stored as 1 or 0; AlarmSetter selects rows equal to 1.
     */
    public static final String GROUP_TASK_IS_ACTIVE = "group_task_is_active";
    private static final String GROUP_TASKS_CREATE_SCRIPT =
            "CREATE TABLE " + GROUP_TASKS_TABLE + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    GROUP_TASK_ORDER + " INTEGER, " +
                    GROUP_TASK_CHILD_ID + " INTEGER NOT NULL, " +
                    GROUP_TASK_TITLE + " TEXT NOT NULL, " +
                    GROUP_TASK_WEEKDAYS + " TEXT NOT NULL, " +
                    GROUP_TASK_START_AT_TIME + " TEXT, " +
                    GROUP_TASK_END_AT_TIME + " TEXT, " +
                    GROUP_TASK_SOUND + " TEXT, " +
                    GROUP_TASK_PRIZE + " TEXT, " +
                    GROUP_TASK_LAST_VIDEO_ID + " TEXT, " +
                    GROUP_TASK_LAST_UPDATED_TIME + " LONG, " +
                    GROUP_TASK_LAST_WATER_LEVEL + " INTEGER, " +
                    GROUP_TASK_IS_ACTIVE + " INTEGER" +
            ");";

    // tasks table
    public static final String TASKS_TABLE = "tasks_table";
    public static final String TASK_ORDER = "task_order";
    public static final String TASK_GROUP_TASK_ID = "task_group_task_id";
    public static final String TASK_IMAGE_ID = "task_image_id";
    public static final String TASK_TITLE_COLUMN = "task_title";
    public static final String TASK_IS_DONE = "task_is_done";
    /**
     * The order column is left empty by the insert, and saveTask fills it in afterwards.
     */
    private static final String TASKS_TABLE_CREATE_SCRIPT =
            "CREATE TABLE " + TASKS_TABLE + " (" +
                    BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    TASK_ORDER + " INTEGER, " +
                    TASK_GROUP_TASK_ID + " TEXT NOT NULL, " +
                    TASK_IMAGE_ID + " TEXT, " +
                    TASK_TITLE_COLUMN + " TEXT NOT NULL, " +
                    TASK_IS_DONE + " INTEGER" +
            ");";

    // map flags table
    public static final String MAP_FLAGS_POSITIONS_TABLE = "map_flags_table";
    public static final String POSITIONS_GROUP_TASK_ID = "positions_group_task_id";
    public static final String POSITIONS_X = "positions_x";
    public static final String POSITIONS_Y = "positions_y";
    /**
     * This table has no id column, so its rows are reached only through the group task id, and one
     * delete removes every row for that task.
     */
    private static final String MAP_FLAGS_POSITIONS_TABLE_CREATE_SCRIPT =
            "CREATE TABLE " + MAP_FLAGS_POSITIONS_TABLE + " (" +
                    POSITIONS_GROUP_TASK_ID + " INTEGER NOT NULL, " +
                    POSITIONS_X + " TEXT, " +
                    POSITIONS_Y + " TEXT" +
            ");";

    private DBQueryManager queryManager;
    private DBUpdateManager updateManager;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Both calls open the database, which triggers onCreate on the first run or onUpgrade
        // after a version change, before either manager is used.
        queryManager = new DBQueryManager(getReadableDatabase());
        updateManager = new DBUpdateManager(getWritableDatabase());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CHILDREN_TABLE_CREATE_SCRIPT);
        db.execSQL(GROUP_TASKS_CREATE_SCRIPT);
        db.execSQL(TASKS_TABLE_CREATE_SCRIPT);
        db.execSQL(MAP_FLAGS_POSITIONS_TABLE_CREATE_SCRIPT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE " + GROUP_TASKS_TABLE);
        db.execSQL("DROP TABLE " + MAP_FLAGS_POSITIONS_TABLE);
        db.execSQL("DROP TABLE " + TASKS_TABLE);
        db.execSQL("DROP TABLE " + CHILDREN_TABLE);
        onCreate(db);
    }

    /**
     * Every call returns the same manager that the constructor built.
     */
    public DBQueryManager query() {
        return queryManager;
    }

    public DBUpdateManager update() {
        return updateManager;
    }

    public void saveChild(Child child) {
        ContentValues values = new ContentValues();
        values.put(CHILD_NAME, child.getName());
        values.put(CHILD_AGE, child.getAge());
        values.put(CHILD_CHARACTER_ID, child.getSelectedCharacterID());
        // The boolean is bound as 1 or 0.
        values.put(CHILD_IS_MALE, child.isGenderMale());
        getWritableDatabase().insert(CHILDREN_TABLE, null, values);
    }

    public void saveGroupTask(GroupTask groupTask) {
        ContentValues values = new ContentValues();
        values.put(GROUP_TASK_CHILD_ID, groupTask.getChildId());
        values.put(GROUP_TASK_TITLE,  groupTask.getTitle());
        values.put(GROUP_TASK_WEEKDAYS, groupTask.getDaysOfWeek());
        values.put(GROUP_TASK_START_AT_TIME, groupTask.getStartAtTime());
        values.put(GROUP_TASK_END_AT_TIME, groupTask.getEndAtTime());
        values.put(GROUP_TASK_SOUND, groupTask.getNotificationSound());
        values.put(GROUP_TASK_IS_ACTIVE, groupTask.isActive());
        values.put(GROUP_TASK_PRIZE, groupTask.getPrize());
        values.put(GROUP_TASK_LAST_VIDEO_ID, groupTask.getLastVideoId());
        values.put(GROUP_TASK_LAST_UPDATED_TIME, groupTask.getLastUpdatedTime());
        values.put(GROUP_TASK_LAST_WATER_LEVEL, groupTask.getLastWaterLevel());
        // After this insert the newest group task id is read back and passed as both arguments of
        // groupTaskOrder, so the order step depends on getLastGroupTaskId returning the row just
        // inserted.
        getWritableDatabase().insert(GROUP_TASKS_TABLE, null, values);

        // set new order
        update().groupTaskOrder(query().getLastGroupTaskId(), query().getLastGroupTaskId());
    }

    public void saveTask(Task task) {
        ContentValues values = new ContentValues();
        values.put(TASK_GROUP_TASK_ID, task.getGroupTaskId());
        values.put(TASK_TITLE_COLUMN, task.getTitle());
        values.put(TASK_IS_DONE, task.isDone());
        // Only the group task id, title and done flag are written here; the order column is set by
        // the taskOrder call that follows, using the newest task id.
        getWritableDatabase().insert(TASKS_TABLE, null, values);

        // set new order
        update().taskOrder(query().getLastTaskId(), query().getLastTaskId());
    }

    /**
     * Stores both positions as the given text; each call adds one row, so repeated calls for the
     * same group task add further rows rather than replacing the first.
     */
    public void saveMapPositions(int groupTaskId, String initialX, String initialY) {
        ContentValues values = new ContentValues();
        values.put(POSITIONS_GROUP_TASK_ID, groupTaskId);
        values.put(POSITIONS_X, initialX);
        values.put(POSITIONS_Y, initialY);
        getWritableDatabase().insert(MAP_FLAGS_POSITIONS_TABLE, null, values);
    }

    public void removeChild(int id) {
        // Deletes by primary key only; rows in other tables that hold this id are not touched
        // here.
        getWritableDatabase().delete(CHILDREN_TABLE, BaseColumns._ID + " = ?", new String[] {Integer.toString(id)});
    }

    public void removeGroupTask(int id) {
        // Removes only the group task row; its tasks, its map positions and its alarms need
        // separate calls.
        getWritableDatabase().delete(GROUP_TASKS_TABLE, BaseColumns._ID + " = ?", new String[] {Integer.toString(id)});
    }

    public void removeTask(int id) {
        getWritableDatabase().delete(TASKS_TABLE, BaseColumns._ID + " = ?", new String[] {Integer.toString(id)});
    }

    public void removeMapPositions(int groupTaskId) {
        // Removes every position row for the group task, so duplicates left by repeated saves go
        // as well.
        getWritableDatabase().delete(MAP_FLAGS_POSITIONS_TABLE, POSITIONS_GROUP_TASK_ID + " = ?", new String[] {Integer.toString(groupTaskId)});
    }
}
