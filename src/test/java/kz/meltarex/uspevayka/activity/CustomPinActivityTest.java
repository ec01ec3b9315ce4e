/*
 * Robolectric tests of the PIN lock that MainActivity asks for on start and of password recovery
 * from the PIN screen. setUp skips the intro and tips and turns the lock on with PIN 1357, so each
 * MainActivity built here is expected to start CustomPinActivity with REQUEST_CODE_CHECK.
 * pinScreen from LockFixtures returns that screen, enterPin types a code and returnResult hands
 * the PIN screen's result back to MainActivity. Recovery runs through PasswordRecoveryDialog,
 * found by tag, and the mail tests read what LocalServers received.
 */
package kz.meltarex.uspevayka.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.omadahealth.lollipin.lib.managers.LockManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

import kz.meltarex.uspevayka.LocalServers;
import kz.meltarex.uspevayka.ChildFixtures;
import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.dialog.PasswordRecoveryDialog;
import kz.meltarex.uspevayka.helper.AppHelper;

import static kz.meltarex.uspevayka.LockFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** PIN on resume (job 20) and password recovery (job 21) with a lock that is on. */
@RunWith(RobolectricTestRunner.class)
public class CustomPinActivityTest {

    /**
     * The application context, so settings written through it apply to every activity the tests
     * build.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MainFixtures.skipIntroAndTips();
        lock(mContext, "1357");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds a fresh MainActivity and returns the PIN screen it started, ready for the recovery
     * steps.
     */
    private CustomPinActivity askedPin() {
        return pinScreen(Robolectric.buildActivity(MainActivity.class).setup().get(), MainActivity.REQUEST_CODE_CHECK);
    }

    /**
     * The recovery dialog is looked up on getFragmentManager, not the support manager, after idle
     * has let it attach.
     */
    private static AlertDialog forgot(CustomPinActivity pin) {
        pin.findViewById(R.id.pin_button_forgot).performClick();
        idle();
        return (AlertDialog) ((PasswordRecoveryDialog) pin.getFragmentManager()
                .findFragmentByTag(PasswordRecoveryDialog.TAG)).getDialog();
    }

    /**
     * etAnswer is filled before the positive button is clicked, and idle runs whatever the click
     * posts.
     */
    private static void answer(AlertDialog dialog, String answer) {
        ((EditText) dialog.findViewById(R.id.etAnswer)).setText(answer);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // Job 20: a restart asks the PIN, a wrong one is refused, the right one opens the app
    @Test
    public void resumeAsksPinWrongIsRefusedRightOpensApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CustomPinActivity pin = pinScreen(main, MainActivity.REQUEST_CODE_CHECK);

        // A wrong code keeps the screen open with the wrong-PIN message; the right one then sets
        // RESULT_OK.
        enterPin(pin, "0000");
        assertFalse(pin.isFinishing());
        assertEquals(pin.getString(R.string.pin_wrong), text(pin, R.id.pin_message));
        enterPin(pin, "1357");
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        returnResult(main, pin);

        // After the right PIN the app stays out of child mode and shows the bottom bar.
        assertFalse(AppHelper.isFieldDone(main, AppHelper.ARG_CHILD_MODE));
        assertEquals(View.VISIBLE, main.getBottomBar().getVisibility());
    }

    // Job 20: extras from outside the app (the skip flag or any other) don't skip the PIN; the
    // app's own restart after a language change still does
    @Test
    public void outsideExtrasDoNotSkipPinButLanguageRestartDoes() {
        // Neither ARG_CHECK_PASSWORD set to false nor an unrelated extra in the starting intent
        // keeps MainActivity from asking for the PIN; pinScreen gets the PIN screen from each
        // start.
        pinScreen(Robolectric.buildActivity(MainActivity.class, new Intent(mContext, MainActivity.class)
                .putExtra(MainActivity.ARG_CHECK_PASSWORD, false)).setup().get(), MainActivity.REQUEST_CODE_CHECK);
        pinScreen(Robolectric.buildActivity(MainActivity.class, new Intent(mContext, MainActivity.class)
                .putExtra("from", "shortcut")).setup().get(), MainActivity.REQUEST_CODE_CHECK);

        // The language change alters the default locale, so it is saved here and restored in
        // finally to keep later tests on the original locale.
        Locale locale = Locale.getDefault();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            CustomPinActivity pin = pinScreen(main, MainActivity.REQUEST_CODE_CHECK);
            enterPin(pin, "1357");
            returnResult(main, pin);
            View settings = openSettings(main).getView();
            ((AppCompatSpinner) settings.findViewById(R.id.spSelectLanguage)).setSelection(1);
            idle();
            settings.findViewById(R.id.btnChangeLanguage).performClick();
            // The activity started by the language change is rebuilt from its intent, and that
            // restart opens no PIN screen.
            main = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            Locale.setDefault(locale);
        }
    }

    // Job 20: back on the PIN screen, child mode, children time
    @Test
    public void backOnPinOrChildrenTimeGoesToChildMode() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CustomPinActivity pin = pinScreen(main, MainActivity.REQUEST_CODE_CHECK);
        // Back on the PIN screen turns child mode on and hides the bottom bar once the result
        // reaches MainActivity.
        pin.onBackPressed();
        returnResult(main, pin);
        assertTrue(AppHelper.isFieldDone(main, AppHelper.ARG_CHILD_MODE));
        assertEquals(View.GONE, main.getBottomBar().getVisibility());

        // In child mode the PIN is not asked on resume
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());

        // A group task running now ("children time") goes straight to child mode
        AppHelper.setToField(mContext, AppHelper.ARG_CHILD_MODE, false);
        TimeZone zone = TimeZone.getDefault();
        // local noon, far from the day's ends
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - utcHour)));
        try {
            DBHelper db = new DBHelper(mContext);
            // A group task from 00:00 to 23:59 on all days is running at local noon.
            MainFixtures.saveGroupTask(db, MainFixtures.saveChild(db, "Aru", false), MainFixtures.ALL_DAYS, "00:00", "23:59", true, 1, 0);

            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertNull(shadowOf(main).getNextStartedActivity());
            assertTrue(AppHelper.isFieldDone(main, AppHelper.ARG_CHILD_MODE));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // Job 21: "forgot" with the right answer lets a new PIN be set
    @Test
    public void forgotWithRightAnswerLetsNewPinBeSet() {
        CustomPinActivity pin = askedPin();
        AlertDialog dialog = forgot(pin);
        assertEquals("Pet's name?", ((TextView) dialog.findViewById(R.id.tvQuestion)).getText().toString());

        answer(dialog, "Rex");
        assertEquals(pin.getString(R.string.pin_enter_new), text(pin, R.id.pin_message));
        // The new PIN is entered twice, once to set it and once to confirm it; after that only
        // 2468 opens the lock.
        enterPin(pin, "2468");
        enterPin(pin, "2468");

        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        assertTrue(LockManager.getInstance().getAppLock().checkPasscode("2468"));
        assertFalse(LockManager.getInstance().getAppLock().checkPasscode("1357"));
    }

    // Job 21: the recovery dialog's refusals
    @Test
    public void recoveryRefusesEmptyAndWrongAnswers() {
        CustomPinActivity pin = askedPin();
        // An empty answer and a wrong one are each refused with their own toast; the screen still
        // asks for the PIN, and the old one still works.
        answer(forgot(pin), "");
        assertEquals(pin.getString(R.string.enter_answer), ShadowToast.getTextOfLatestToast());
        answer(forgot(pin), "Rax");
        assertEquals(pin.getString(R.string.incorrect_answer), ShadowToast.getTextOfLatestToast());

        assertEquals(pin.getString(R.string.pin_enter), text(pin, R.id.pin_message));
        assertTrue(LockManager.getInstance().getAppLock().checkPasscode("1357"));
    }

    // Job 21: "send" mails the question and answer over SMTP
    @Test
    public void sendMailsQuestionAndAnswerToStoredAddress() {
        // LocalServers takes the mail over SMTP and keeps each one as recipient, subject and body,
        // read back as mail[0] to mail[2].
        LocalServers.start();
        AlertDialog dialog = forgot(askedPin());
        dialog.findViewById(R.id.sendEmail).performClick();

        // The mail goes out on a background thread; the dialog then reports it on the UI thread
        MainFixtures.flush();
        assertEquals(mContext.getString(R.string.text_sent_on, "parent@mail.example"),
                ((TextView) dialog.findViewById(R.id.tvSendToEmail)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.sendEmail).getVisibility());

        List<String[]> mails = LocalServers.receivedMails();
        String[] mail = mails.get(mails.size() - 1);
        assertEquals("parent@mail.example", mail[0]);
        assertEquals(mContext.getString(R.string.app_password_recovery), mail[1]);
        // The body carries the question HTML-escaped, so its apostrophe appears as &#39;.
        assertTrue(mail[2], mail[2].contains("Pet&#39;s name?") && mail[2].contains("Rex"));
    }

    // Job 21: a mail that can't go out (a typo in the address) is told as not sent; a dialog
    // closed while its mail is being sent still sends it
    @Test
    public void sendTellsFailureAndGoesOnAfterDialogClosed() throws Exception {
        LocalServers.start();
        // An address with a space in place of the dot cannot be sent to; the dialog reports this
        // and keeps the send button visible.
        AppHelper.setToField(mContext, AppHelper.ARG_USER_EMAIL, "parent@mail example");
        AlertDialog dialog = forgot(askedPin());
        dialog.findViewById(R.id.sendEmail).performClick();
        MainFixtures.flush();
        assertEquals(mContext.getString(R.string.text_not_sent_on, "parent@mail example"),
                ((TextView) dialog.findViewById(R.id.tvSendToEmail)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.sendEmail).getVisibility());

        AppHelper.setToField(mContext, AppHelper.ARG_USER_EMAIL, "parent@mail.example");
        int mails = LocalServers.receivedMails().size();
        dialog = forgot(askedPin());
        // With background work held, the send is queued, the dialog is cancelled and idled, and
        // only then is the work let go; the mail count still grows by one.
        CountDownLatch hold = ChildFixtures.holdBackgroundWork();
        dialog.findViewById(R.id.sendEmail).performClick();
        dialog.cancel();
        idle();
        hold.countDown();
        MainFixtures.flush();
        assertEquals(mails + 1, LocalServers.receivedMails().size());
    }
}
