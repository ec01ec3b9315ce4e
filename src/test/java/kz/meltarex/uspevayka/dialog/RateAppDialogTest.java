/*
 * Robolectric tests of the rate prompt, which is driven by calling
 * RateAppDialog.showDialogIfNecessary directly and by building MainActivity. Whether a prompt
 * appeared is judged by the growth of ShadowDialog's shown-dialog list. The pass helper rewinds
 * the stored first-launch time, so elapsed days are simulated without touching the clock. The
 * press helper finds a dialog button by its text and clicks it. Counts and times persist in the
 * application's preferences within a test, so the order of launches, rewinds and presses decides
 * each outcome.
 */
package kz.meltarex.uspevayka.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.activity.MainFixtures;

import static kz.meltarex.uspevayka.LockFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rate prompt after 12 launches and 7 days (job 25) and its buttons. */
@RunWith(RobolectricTestRunner.class)
public class RateAppDialogTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MainFixtures.skipIntroAndTips();
    }

    /** Launches n times; true when the last launch showed the prompt. */
    private boolean launch(int n) {
        // Taking the count first keeps dialogs from earlier calls out of the result, which is true
        // when any of the n calls added a dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        for (int i = 0; i < n; i++) {
            RateAppDialog.showDialogIfNecessary(mContext);
        }
        return ShadowDialog.getShownDialogs().size() > shown;
    }

    /** Moves the stored first launch back, as if that time had passed (the app reads the wall clock). */
    private void pass(Duration time) {
        // Mode 0 is MODE_PRIVATE, and this opens the preferences file named by RateAppDialog.TAG.
        SharedPreferences preferences = mContext.getSharedPreferences(RateAppDialog.TAG, 0);
        // Subtracting moves the first launch earlier; seven days subtracts 604,800,000 ms, and
        // commit writes synchronously so the next call reads it.
        preferences.edit().putLong("date_firstlaunch", preferences.getLong("date_firstlaunch", 0) - time.toMillis()).commit();
    }

    private static void press(Dialog dialog, int text) {
        press(dialog.getWindow().getDecorView(), dialog.getContext().getString(text));
        idle();
    }

    /**
     * Searches the view tree depth-first and clicks only the first Button whose text matches;
     * false means no match, which the resource overload ignores.
     */
    private static boolean press(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (press(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Job 25 (rate prompt)
    @Test
    public void twelfthLaunchAfterSevenDaysPromptsAndRateOpensStore() {
        // Eleven launches stay below the launch threshold however much time has passed.
        assertFalse(launch(11));
        pass(Duration.ofDays(7));
        // Setting up the activity is expected to count as the twelfth launch and show the prompt.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        press(prompt, R.string.RATE);
        assertFalse(prompt.isShowing());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(main.getString(R.string.app_reference), store.getDataString());

        // After Rate, neither threshold brings the prompt back.
        pass(Duration.ofDays(7));
        assertFalse(launch(12));
    }

    // RateAppDialog's thresholds and buttons
    @Test
    public void promptWaitsForBothThresholdsLaterRestartsThemNeverEndsThem() {
        assertFalse(launch(12));
        // Twelve launches but one minute short of seven days: the thirteenth launch still shows
        // nothing.
        pass(Duration.ofDays(7).minusMinutes(1));
        assertFalse(launch(1));
        // The extra minute reaches exactly seven days, which is enough for the fourteenth launch.
        pass(Duration.ofMinutes(1));
        assertTrue(launch(1));

        // Later: the launches are counted again from zero
        press(ShadowDialog.getLatestDialog(), R.string.LATER);
        // The stored first launch is rewound again so that only the launch count holds the prompt
        // back.
        pass(Duration.ofDays(7));
        assertFalse(launch(11));
        assertTrue(launch(1));

        press(ShadowDialog.getLatestDialog(), R.string.NEVER);
        pass(Duration.ofDays(7));
        assertFalse(launch(12));
    }
}
