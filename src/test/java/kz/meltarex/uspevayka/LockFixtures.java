/*
 * Drives the lock flow on Robolectric's main looper. lock writes a finished lock's state directly,
 * openSettings reaches the settings tab, and pinScreen builds the PIN activity the caller asked
 * for. enterPin then taps its digits and returnResult delivers its result back, so a test calls
 * these three in that order. State is shared through the LockManager singleton and the AppHelper
 * fields.
 */
package kz.meltarex.uspevayka;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.github.omadahealth.lollipin.lib.managers.LockManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import kz.meltarex.uspevayka.activity.CustomPinActivity;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.fragment.forparents.SettingsFragment;
import kz.meltarex.uspevayka.helper.AppHelper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the lock and settings tests (not a test). */
public final class LockFixtures {

    private LockFixtures() {
    }

    /**
     * Runs only the main-looper tasks due at the current time; delayed ones stay queued.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The state a finished "lock on" leaves: PIN, recovery question/answer/e-mail, ARG_APP_LOCKED. */
    public static void lock(Context context, String pin) {
        // The lock is enabled first; the PIN is then set on the lock that getAppLock returns.
        LockManager.<CustomPinActivity>getInstance().enableAppLock(context, CustomPinActivity.class);
        LockManager.<CustomPinActivity>getInstance().getAppLock().setPasscode(pin);
        AppHelper.setToField(context, AppHelper.ARG_USER_QUESTION, "Pet's name?");
        AppHelper.setToField(context, AppHelper.ARG_USER_ANSWER, "Rex");
        AppHelper.setToField(context, AppHelper.ARG_USER_EMAIL, "parent@mail.example");
        AppHelper.setToField(context, AppHelper.ARG_APP_LOCKED, true);
    }

    public static SettingsFragment openSettings(MainActivity main) {
        // idle lets the tab switch commit its fragment. The lookup gives null if no fragment has
        // that tag.
        main.findViewById(R.id.tab_settings).performClick();
        idle();
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag("state_settings");
    }

    /** Opens the PIN screen the activity asked for with the given request code. */
    public static CustomPinActivity pinScreen(Activity caller, int requestCode) {
        // Takes the oldest recorded start-for-result off the queue; it is null when nothing was
        // started, which fails on the next line.
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(CustomPinActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // Robolectric records a start-for-result in the plain started list as well. Taking it off
        // here means a later getNextStartedActivity sees only what started after it.
        assertEquals(started.intent, shadowOf(caller).getNextStartedActivity());
        return Robolectric.buildActivity(CustomPinActivity.class, started.intent).setup().get();
    }

    /** Hands the PIN screen's result back to the activity that started it. */
    public static void returnResult(Activity caller, CustomPinActivity pin) {
        // receiveResult finds the request code by the starting intent, the same one pinScreen
        // built this screen from. The caller then gets the result code and intent the PIN screen
        // set.
        shadowOf(caller).receiveResult(pin.getIntent(), shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        idle();
    }

    public static void enterPin(Activity pin, String digits) {
        for (char digit : digits.toCharArray()) {
            // Each character maps to the view id pin_button_<char>; "1234" taps four buttons. For
            // any other character getIdentifier gives 0, findViewById finds nothing and the click
            // throws.
            pin.findViewById(pin.getResources().getIdentifier("pin_button_" + digit, "id", pin.getPackageName())).performClick();
        }
    }
}
