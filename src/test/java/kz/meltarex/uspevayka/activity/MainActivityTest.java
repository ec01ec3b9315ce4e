/*
 * Robolectric tests of MainActivity's start screen, bottom-bar navigation, back handling and the
 * first-run intro. Each check reads the fragment in llRoot through shown(), after idling the main
 * looper so that a fragment change posted by a tab click or back has been committed. Settings
 * written with AppHelper before startMain decide which fragment the activity opens on.
 */
package kz.meltarex.uspevayka.activity;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.fragment.ChildrenFragment;
import kz.meltarex.uspevayka.fragment.forparents.GroupTasksShellFragment;
import kz.meltarex.uspevayka.fragment.forparents.SettingsFragment;
import kz.meltarex.uspevayka.helper.AppHelper;
import kz.meltarex.uspevayka.helper.UserTips;

import static kz.meltarex.uspevayka.activity.MainFixtures.context;
import static kz.meltarex.uspevayka.activity.MainFixtures.saveChild;
import static kz.meltarex.uspevayka.activity.MainFixtures.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 and 2: start, the bottom bar's tabs, back, and the first-run intro.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Job 1: children tab at start; settings and tasks swap the fragment in llRoot; back returns to
    // children, and from children it leaves.
    @Test
    public void tabsSwapFragmentsAndBackReturnsToChildren() {
        MainActivity activity = startMain();
        assertTrue(shown(activity) instanceof ChildrenFragment);

        activity.findViewById(R.id.tab_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof SettingsFragment);
        // Back from settings or tasks swaps the children fragment back in instead of leaving.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ChildrenFragment);

        activity.findViewById(R.id.tab_tasks).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof GroupTasksShellFragment);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof ChildrenFragment);
        assertFalse(activity.isFinishing());

        // Back pressed while the children fragment is shown finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    // Job 1, the start rule: with children it opens on tasks, unless child mode or the lock is on.
    @Test
    public void startsOnTasksOnlyWithChildrenAndNeitherChildModeNorLock() {
        // One saved child is enough to open on tasks; each flag set below moves the start back to
        // children.
        saveChild(new DBHelper(context()), "Ann", false);
        assertTrue(shown(startMain()) instanceof GroupTasksShellFragment);

        AppHelper.setToField(context(), AppHelper.ARG_CHILD_MODE, true);
        assertTrue(shown(startMain()) instanceof ChildrenFragment);

        AppHelper.setToField(context(), AppHelper.ARG_CHILD_MODE, false);
        AppHelper.setToField(context(), AppHelper.ARG_APP_LOCKED, true);
        assertTrue(shown(startMain()) instanceof ChildrenFragment);
    }

    // Job 2: the intro comes up on the first start, finishing it marks the first start done, and
    // Settings "show description on start" brings it back.
    @Test
    public void introOnFirstStartAndFromSettings() {
        // skipOrShowEducation is called with true before the start; the intro is then found as the
        // next started activity, not run.
        UserTips.skipOrShowEducation(context(), true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        android.content.Intent intro = shadowOf(activity).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());

        // Clicking btnIntroStart finishes the intro and records ARG_NOT_FIRST_START, so the next
        // start launches nothing.
        IntroActivity introActivity = Robolectric.buildActivity(IntroActivity.class, intro).setup().get();
        introActivity.findViewById(R.id.btnIntroStart).performClick();
        assertTrue(introActivity.isFinishing());
        assertTrue(AppHelper.isFieldDone(context(), AppHelper.ARG_NOT_FIRST_START));

        activity = startMain();
        assertNull(shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.tab_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // cvShowDescriptionOnStart starts the intro again and clears the first-start flag.
        activity.findViewById(R.id.cvShowDescriptionOnStart).performClick();
        assertEquals(IntroActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(AppHelper.isFieldDone(context(), AppHelper.ARG_NOT_FIRST_START));
    }

    /**
     * Returns the fragment now placed in llRoot, or null if there is none.
     */
    private static android.support.v4.app.Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.llRoot);
    }
}
