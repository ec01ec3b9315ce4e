/*
 * Models a child profile and counts the tasks left for today. getTodayGroupTasks loads the child's
 * group tasks ordered by group_task_order and keeps the active ones scheduled for the current
 * weekday. The count methods then add up tasks only from groups whose time window is open now. A
 * new Child keeps id -1 until one is assigned, so its queries match no rows.
 */
package kz.meltarex.uspevayka.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import kz.meltarex.uspevayka.database.DBHelper;

public class Child implements Serializable {
    private int id = -1;
    private String name;
    private boolean isGenderMale = true;
    private int age = 7;

    private String selectedCharacterID;

    public Child() {
    }

    public Child(int id, String name, boolean isGenderMale, int age, String selectedCharacterID) {
        this.setId(id);
        this.setName(name);
        this.setGenderMale(isGenderMale);
        this.setAge(age);
        this.setSelectedCharacter(selectedCharacterID);
    }

    private ArrayList<GroupTask> getTodayGroupTasks(DBHelper db) {
        ArrayList<GroupTask> groupTasks = new ArrayList<>();

        // Calendar numbers Sunday 1 to Saturday 7; subtracting 2 gives Monday 0 through Saturday 5
        // and Sunday -1, which the next step maps to 6 (6 + 0).
        int dayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
        if (dayOfWeek < 0) {
            dayOfWeek = 6 + (dayOfWeek + 1);
        }


        for (GroupTask task: db.query().getGroupTasks("group_task_child_id=?", new String[] {String.valueOf(this.id)}, "group_task_order")) {
            // daysOfWeek is split on commas and the entry at the Monday-first index must equal the
            // text "true".
            if (task.isActive() && task.getDaysOfWeek().split(",")[dayOfWeek].equals(String.valueOf(true))) {
                groupTasks.add(task);
            }
        }

        return groupTasks;
    }

    /**
     * Sums every task in each open group, done or not.
     */
    private int getCurrentActiveTasksCount(DBHelper db) {
        int activeTasksNumber = 0;

        ArrayList<GroupTask> todayTasks = getTodayGroupTasks(db);

        for (GroupTask groupTask: todayTasks) {
            if (groupTask.isTimeToComplete(db)) {
                activeTasksNumber += groupTask.getTasksCount(db);
            }
        }

        return activeTasksNumber;
    }

    /**
     * Total tasks in open groups minus those already done; for example open groups holding 3 and 2
     * tasks with 1 done give 5 - 1 = 4. Today's groups are loaded twice, once here and once in
     * getCurrentActiveTasksCount.
     */
    public int getCurrentLeftTasksCount(DBHelper db) {
        int doneNumber = 0;

        ArrayList<GroupTask> todayTasks = getTodayGroupTasks(db);

        for (GroupTask groupTask: todayTasks) {
            if (groupTask.isTimeToComplete(db)) {
                doneNumber += groupTask.getDoneTasksCount(db);
            }
        }

        return getCurrentActiveTasksCount(db) - doneNumber;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGenderMale() {
        return isGenderMale;
    }

    public void setGenderMale(boolean genderMale) {
        isGenderMale = genderMale;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getSelectedCharacterID() {
        return selectedCharacterID;
    }

    public void setSelectedCharacter(String selectedCharacterID) {
        this.selectedCharacterID = selectedCharacterID;
    }

}
