package kz.meltarex.uspevayka;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.dialog.AddEditGroupTaskDialog;
import kz.meltarex.uspevayka.fragment.forparents.GroupTasksShellFragment;
import kz.meltarex.uspevayka.model.Task;

import static kz.meltarex.uspevayka.activity.MainFixtures.context;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the tasks-tab and group-task-dialog tests (on top of MainFixtures): group tasks
 * saved through DBHelper, and the clicks a parent makes on the tasks tab and in the group task
 * dialog.
 */
public final class TasksFixtures {
    /**
     * Monday to Friday in the Monday-first mask.
     */
    public static final String WEEKDAYS = "true,true,true,true,true,false,false";

    private TasksFixtures() {
    }

    public static DBHelper db() {
        return new DBHelper(context());
    }

    /** Saves an active group task with the given tasks and returns its id. */
    public static int addGroupTask(int childId, String title, String start, String end, String... tasks) {
        // Every group task made here gets weekdays, the same prize text and undone tasks.
        return ChildFixtures.addGroupTask(childId, title, WEEKDAYS, start, end, "text:Ice cream", tasks);
    }

    public static List<Task> tasksOf(int groupTaskId) {
        return ChildFixtures.tasksOf(groupTaskId);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        // One jump of the clock. Unlike ChildFixtures.advance, it does not wait for background
        // work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static GroupTasksShellFragment shell(MainActivity activity) {
        return (GroupTasksShellFragment) activity.getCurrentFragment();
    }

    /** The group task list of the tasks tab's current page. */
    public static RecyclerView cards(MainActivity activity) {
        GroupTasksShellFragment shell = shell(activity);
        // The card list is in the view of the current page's fragment, so that page must already
        // be created.
        return shell.getPagerAdapter().getItemAt(shell.getPager().getCurrentItem()).getView()
                .findViewById(R.id.rvGroupTasks);
    }

    /** Card of the index-th group task (the list starts with a header row). */
    public static View card(MainActivity activity, int index) {
        // The index is shifted by 1 past the header row. The card must be laid out, or there is no
        // holder.
        return cards(activity).findViewHolderForAdapterPosition(index + 1).itemView;
    }

    /** Taps the card's menu button, then the menu entry with that title. */
    public static void clickMenu(View card, int titleRes) {
        card.findViewById(R.id.ivMenu).performClick();
        idle();
        // The latest popup window is taken, so the menu button click above must be what opened it.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Entries are matched by their shown text. If nothing matches, nothing is tapped.
            if (list.getAdapter().getItem(i).toString().equals(context().getString(titleRes))) {
                // The entry's position is passed as both position and id.
                list.performItemClick(null, i, i);
                break;
            }
        }
        idle();
    }

    /** Opens the tasks tab's floating menu and taps the entry with that label. */
    public static void clickFabItem(MainActivity activity, int labelRes) {
        FloatingActionMenu fab = activity.getFab();
        // The first child is tapped to open the menu before an entry is looked for.
        fab.getChildAt(0).performClick();
        idle();
        for (int i = 0; i < fab.getChildCount(); i++) {
            View child = fab.getChildAt(i);
            if (child instanceof FloatingActionButton
                    && context().getString(labelRes).equals(((FloatingActionButton) child).getLabelText())) {
                child.performClick();
                break;
            }
        }
        idle();
    }

    public static AddEditGroupTaskDialog dialog(FragmentActivity activity) {
        return (AddEditGroupTaskDialog) activity.getSupportFragmentManager().findFragmentByTag("AddEditGroupTaskDialog");
    }

    public static EditText titleField(FragmentActivity activity) {
        return ((TextInputLayout) dialog(activity).getView().findViewById(R.id.tilGroupTaskName)).getEditText();
    }

    /** Taps the header of a section of the group task dialog (0 time, 1 sound, 2 prize, 3 tasks). */
    public static View clickSection(FragmentActivity activity, int position) {
        // Looked up again after the tap, because the row can be rebound when the section expands.
        section(activity, position).findViewById(R.id.llButtonField).performClick();
        idle();
        return section(activity, position);
    }

    /** A section of the group task dialog, scrolled into view. */
    public static View section(FragmentActivity activity, int position) {
        RecyclerView sections = dialog(activity).getView().findViewById(R.id.rvGroupTasksFragments);
        // Scrolling and idling lay the row out, so it has a holder.
        sections.scrollToPosition(position);
        idle();
        return sections.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Picks the first picture in the open image chooser. */
    public static void pickFirstImage(FragmentActivity activity) {
        // Lets the chooser dialog opened by the previous tap show before its list is read.
        idle();
        View chooser = activity.getSupportFragmentManager().findFragmentByTag("SelectTaskImageDialogFragment").getView();
        ((RecyclerView) chooser.findViewById(R.id.rvImages)).getChildAt(0).performClick();
        idle();
    }

    /** Adds a task in the open tasks list (in the dialog or in an expanded card) with a picture. */
    public static void addTask(FragmentActivity activity, View tasksList, String title) {
        View newTask = newTaskRow(tasksList);
        ((EditText) newTask.findViewById(R.id.etTaskName)).setText(title);
        newTask.findViewById(R.id.ivTaskImage).performClick();
        pickFirstImage(activity);
        newTask.findViewById(R.id.btnConfirm).performClick();
        idle();
    }

    /** The row under a task list where a new task is typed (the list rows use the same ids). */
    public static View newTaskRow(View tasksList) {
        // findViewById gives the first match in view-tree order, so this finds the row whose
        // confirm button comes first.
        return (View) tasksList.findViewById(R.id.btnConfirm).getParent();
    }

    public static List<ShadowAlarmManager.ScheduledAlarm> alarmsOf(int groupTaskId) {
        List<ShadowAlarmManager.ScheduledAlarm> result = new ArrayList<>();
        AlarmManager alarmManager = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // The request code is compared modulo 100000, so code 300042 matches group task 42.
            // Ids of 100000 or more never match.
            if (shadowOf(alarm.operation).getRequestCode() % 100000 == groupTaskId) {
                result.add(alarm);
            }
        }
        return result;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static boolean imageExists(String name) {
        // Looks in the app's private files folder by file name.
        return context().getFileStreamPath(name).exists();
    }

    /** The Snackbar shown at the bottom of the main screen, or null. */
    public static Snackbar.SnackbarLayout snackbar(MainActivity activity) {
        // Only the direct children of clSnack are searched. The result is null when no Snackbar is
        // shown.
        ViewGroup root = activity.findViewById(R.id.clSnack);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Snackbar.SnackbarLayout) {
                return (Snackbar.SnackbarLayout) root.getChildAt(i);
            }
        }
        return null;
    }

    /** The drag helper attached to a list, used to move rows as a drag would. */
    public static ItemTouchHelper.Callback dragCallback(RecyclerView list) {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // ItemTouchHelper attaches itself as an item decoration. Its callback is read from
                // the private field mCallback by name. The result is null when no helper is
                // attached.
                return ReflectionHelpers.getField(list.getItemDecorationAt(i), "mCallback");
            }
        }
        return null;
    }
}
