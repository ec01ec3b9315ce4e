/*
 * Answers whether any child currently has a group task in its open time window. It asks the
 * database for all children, then for each child's group tasks, and stops at the first task whose
 * isTimeToComplete returns true. No children or no tasks gives false.
 */
package kz.meltarex.uspevayka.helper;

import java.util.List;

import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.model.Child;
import kz.meltarex.uspevayka.model.GroupTask;

public class TasksHelper {
    public static boolean isChildrenTime(DBHelper dbHelper) {
        boolean isChildrenTime = false;

        for (Child child: dbHelper.query().getChildren()) {
            List<GroupTask> groupTasks = dbHelper.query().getGroupTasks("group_task_child_id=?", new String[] {String.valueOf(child.getId())}, null);
            for (GroupTask task: groupTasks) {
                if (task.isTimeToComplete(dbHelper)) {
                    isChildrenTime = true;
                    break;
                }
            }

            // The inner break only leaves the task loop, so this second check ends the child loop
            // too and avoids querying the remaining children.
            if (isChildrenTime) {
                break;
            }
        }

        return isChildrenTime;
    }
}
