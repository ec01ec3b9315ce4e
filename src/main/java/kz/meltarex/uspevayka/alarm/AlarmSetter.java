/*
 * Re-registers the alarms of every group task whose active column is 1, taken in start-time order.
 * Each task goes to AlarmHelper.setAlarm, which clears and rebuilds its weekly alarms; the
 * intent's action is never read.
 */
package kz.meltarex.uspevayka.alarm;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.model.GroupTask;

public class AlarmSetter extends BroadcastReceiver {
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {
        DBHelper dbHelper = new DBHelper(context);
        AlarmHelper alarmHelper = new AlarmHelper(context);

        List<GroupTask> groupTasks = new ArrayList<>();
        // saveGroupTask stores the active flag as a boolean, which SQLite keeps as 1 or 0, so
        // matching the string "1" selects the active tasks.
        groupTasks.addAll(dbHelper.query().getGroupTasks(
                DBHelper.GROUP_TASK_IS_ACTIVE + " = ?", new String[]{Integer.toString(1)},
                DBHelper.GROUP_TASK_START_AT_TIME));

        for (GroupTask groupTask : groupTasks)
            alarmHelper.setAlarm(groupTask);
        dbHelper.close();
    }
}
