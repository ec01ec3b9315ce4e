package kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.function.BooleanSupplier;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.activity.MainFixtures;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.viewholder.GroupTasksFragmentViewHolder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A child with one group task (no tasks) holding the given sound and prize, MainActivity over it,
 * and the group task's edit dialog opened on one section.
 */
final class GroupTaskDialogFixtures {
    /**
     * Sections are adapter positions in the dialog's rvGroupTasksFragments list, so these must
     * follow the order of that list.
     */
    static final int SECTION_SOUND = 1;
    static final int SECTION_PRIZE = 2;

    final DBHelper db = new DBHelper(MainFixtures.context());
    final int groupTaskId;
    MainActivity activity;

    GroupTaskDialogFixtures(String sound, String prize) {
        // The sound and prize are written by separate updates after the save, so null or "" reach
        // the stored row exactly as passed.
        groupTaskId = MainFixtures.saveGroupTask(db, MainFixtures.saveChild(db, "Aida", false),
                MainFixtures.ALL_DAYS, "08:00", "09:00", true, 0, 0);
        db.update().groupTaskSound(groupTaskId, sound);
        db.update().groupTaskPrize(groupTaskId, prize);
    }

    GroupTask stored() {
        return db.query().getGroupTaskById(groupTaskId);
    }

    /** Opens the edit dialog as the card's menu does (the card sits below the list header). */
    View openSection(int section) {
        // The activity is started once and reused, so reopening a section opens a fresh dialog
        // over the same activity and database.
        if (activity == null) {
            activity = MainFixtures.startMain();
        }
        activity.showEditGroupTaskDialog(groupTaskId, 1);
        idle();
        // The tag must match the one the activity shows the dialog under; otherwise the cast
        // result is null and getView() throws.
        View root = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("AddEditGroupTaskDialog")).getView();
        RecyclerView sections = root.findViewById(R.id.rvGroupTasksFragments);
        ((GroupTasksFragmentViewHolder) sections.findViewHolderForAdapterPosition(section))
                .llButtonField.performClick();
        idle();
        return root;
    }

    static void save(View root) {
        root.findViewById(R.id.btnSave).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the app's background work or requests make it true (10 s at most). */
    static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time, because background threads and local requests run
        // outside the paused main looper.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked after every idle, so a condition already true passes even
            // when the deadline is reached.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Interrupts are rethrown unchecked so callers' lambdas and tests need no throws
                // clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Only rows laid out on screen have a holder; any other position gives null and a
     * NullPointerException here.
     */
    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
