/*
 * Models a group of tasks assigned to a child, with weekday flags, a daily start and end time and
 * state such as prize and last water level. The task-count methods and removeDoneMarks query the
 * database for tasks whose task_group_task_id is this id. isTimeToComplete combines the active
 * flag, today's weekday flag and a non-empty task list with a check that now lies inside today's
 * start and end times. The DB-aware setLastWaterLevel updates the field and the stored row
 * together.
 */
package kz.meltarex.uspevayka.model;

import java.io.Serializable;
import java.util.List;
import java.util.Calendar;

import kz.meltarex.uspevayka.database.DBHelper;

public class GroupTask implements Serializable {
    /**
     * Stays -1 until assigned, so task queries for an unsaved group match nothing.
     */
    private int id = -1;
    private Integer order;
    private int childId = -1;
    private String title;
    /**
     * Comma-separated "true"/"false" entries indexed Monday first, Sunday at index 6.
     */
    private String daysOfWeek;
    /**
     * Parsed as "hour:minute"; both parts must be integers or isTimeToComplete throws.
     */
    private String startAtTime;
    private String endAtTime;
    private String notificationSound;
    private boolean isActive = true;
    private String prize;
    private String lastVideoId;
    private long lastUpdatedTime;
    private int lastWaterLevel;

    public GroupTask() {
    }

    public GroupTask(int id) {
        this.setId(id);
    }

    public GroupTask(int id, Integer order, int childId, String title, String daysOfWeek, String startAtTime, String endAtTime, String notificationSound, boolean isActive, String prize, String lastVideoId, long lastUpdatedTime, int lastWaterLevel) {
        this.setId(id);
        this.setOrder(order);
        this.setChildId(childId);
        this.setTitle(title);
        this.setDaysOfWeek(daysOfWeek);
        this.setStartAtTime(startAtTime);
        this.setEndAtTime(endAtTime);
        this.setNotificationSound(notificationSound);
        this.setActive(isActive);
        this.setPrize(prize);
        this.setLastVideoId(lastVideoId);
        this.setLastUpdatedTime(lastUpdatedTime);
        this.setLastWaterLevel(lastWaterLevel);
    }

    /**
     * Leaves id and childId at -1 and keeps isActive true.
     */
    public GroupTask(String title, String daysOfWeek, String startAtTime, String endAtTime) {
        this.setTitle(title);
        this.setDaysOfWeek(daysOfWeek);
        this.setStartAtTime(startAtTime);
        this.setEndAtTime(endAtTime);
    }

    /**
     * Issues one database update per task, clearing each done mark.
     */
    public void removeDoneMarks(DBHelper db) {
        List<Task> tasks = db.query().getTasks("task_group_task_id= ?", new String[] {String.valueOf(this.id)}, null);

        for (Task task: tasks) {
            db.update().taskDone(task.getId(), false);
        }
    }

    public int getTasksCount(DBHelper db) {
        return db.query().getTasks("task_group_task_id= ?", new String[] {String.valueOf(this.id)}, null).size();
    }

    public int getDoneTasksCount(DBHelper db) {
        int tasksCount = 0;
        List<Task> tasks = db.query().getTasks("task_group_task_id= ?", new String[] {String.valueOf(this.id)}, null);

        for (Task task: tasks) {
            if (task.isDone()) {
                tasksCount++;
            }
        }

        return tasksCount;
    }

    /**
     * Returns true only inside today's window, both ends included. For start "08:00" and end
     * "09:30", 09:30:00.000 is inside and 09:30:01 is not. Both bounds are set on today's date, so
     * an end earlier than the start gives a window that never matches.
     */
    public boolean isTimeToComplete(DBHelper db) {
        boolean isTimeToComplete = false;
        String[] daysOfWeekBool = this.daysOfWeek.split(",");
        Calendar currentTime = Calendar.getInstance();
        // Monday maps to 0 and Sunday from -1 to 6, the same mapping as in Child.
        int dayOfWeek = currentTime.get(Calendar.DAY_OF_WEEK) - 2;
        if (dayOfWeek < 0) {
            dayOfWeek = 6 + (dayOfWeek + 1);
        }

        // The && order means the tasks query runs only for active groups scheduled today;
        // Boolean.parseBoolean treats anything other than "true", ignoring case, as false.
        if (this.isActive && Boolean.parseBoolean(daysOfWeekBool[dayOfWeek]) && (this.getTasksCount(db) > 0)) {
            String[] startTimeArray = this.startAtTime.split(":");
            String[] endTimeArray = this.endAtTime.split(":");

            Calendar startTime = Calendar.getInstance();
            startTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(startTimeArray[0]));
            startTime.set(Calendar.MINUTE, Integer.parseInt(startTimeArray[1]));
            // Seconds and milliseconds are zeroed so the bounds fall exactly on the minute.
            startTime.set(Calendar.SECOND, 0);
            startTime.set(Calendar.MILLISECOND, 0);

            Calendar endTime = Calendar.getInstance();
            endTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(endTimeArray[0]));
            endTime.set(Calendar.MINUTE, Integer.parseInt(endTimeArray[1]));
            endTime.set(Calendar.SECOND, 0);
            endTime.set(Calendar.MILLISECOND, 0);

            if (((startTime.getTimeInMillis() - currentTime.getTimeInMillis()) <= 0) &&
                    ((currentTime.getTimeInMillis() - endTime.getTimeInMillis()) <= 0)) {
                isTimeToComplete = true;
            }
        }

        return isTimeToComplete;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Integer getOrder() {
        return order;
    }

    private void setOrder(Integer order) {
        this.order = order;
    }

    public int getChildId() {
        return childId;
    }

    public void setChildId(int childId) {
        this.childId = childId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDaysOfWeek() {
        return daysOfWeek;
    }

    public void setDaysOfWeek(String daysOfWeek) {
        this.daysOfWeek = daysOfWeek;
    }

    public String getStartAtTime() {
        return startAtTime;
    }

    public void setStartAtTime(String startAtTime) {
        this.startAtTime = startAtTime;
    }

    public String getEndAtTime() {
        return endAtTime;
    }

    public void setEndAtTime(String endAtTime) {
        this.endAtTime = endAtTime;
    }

    public String getNotificationSound() {
        return notificationSound;
    }

    public void setNotificationSound(String notificationSound) {
        this.notificationSound = notificationSound;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public String getPrize() {
        return prize;
    }

    public void setPrize(String prize) {
        this.prize = prize;
    }

    public String getLastVideoId() {
        return lastVideoId;
    }

    public void setLastVideoId(String lastVideoId) {
        this.lastVideoId = lastVideoId;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    private void setLastUpdatedTime(long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public int getLastWaterLevel() {
        return lastWaterLevel;
    }

    /**
     * Used only by the constructor so that loading from the database does not write back.
     */
    private void setLastWaterLevel(int lastWaterLevel) {
        this.lastWaterLevel = lastWaterLevel;
    }

    /**
     * Updates the field and then the stored row through the database helper.
     */
    public void setLastWaterLevel(int lastWaterLevel, DBHelper db) {
        this.lastWaterLevel = lastWaterLevel;

        db.update().groupTaskLastWaterLevel(this.id, lastWaterLevel);
    }
}
