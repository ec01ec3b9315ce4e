/*
 * Robolectric tests of SettingsFragment hosted in MainActivity: each builds the activity, opens
 * the settings, clicks card views by id and checks switch states, values stored through AppHelper,
 * started intents and dialogs. Lock tests pass through CustomPinActivity using the LockFixtures
 * helpers, then through a password-recovery DialogFragment. The ads test replaces the Play billing
 * service with a dynamic proxy bound through the shadow application. Stored settings outlive the
 * activity within a test, so a second MainActivity built in the same test sees earlier choices.
 */
package kz.meltarex.uspevayka.fragment.forparents;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.CustomPinActivity;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.activity.MainFixtures;
import kz.meltarex.uspevayka.helper.AppHelper;
import kz.meltarex.uspevayka.helper.Purchases;
import kz.meltarex.uspevayka.helper.UserTips;

import static kz.meltarex.uspevayka.LockFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Settings screen: lock on/off (jobs 18, 19), language, tips, ads, share, hide overdue (22-26). */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        MainFixtures.skipIntroAndTips();
    }

    /**
     * Clicks the view with this id inside the fragment's layout, then calls idle() before any
     * assertion.
     */
    private static void click(SettingsFragment settings, int id) {
        settings.getView().findViewById(id).performClick();
        idle();
    }

    /**
     * Throws ClassCastException if the id does not name a SwitchCompat.
     */
    private static boolean checked(SettingsFragment settings, int id) {
        return ((SwitchCompat) settings.getView().findViewById(id)).isChecked();
    }

    /**
     * Found by fragment tag; it only exists after the PIN screen has returned a result, otherwise
     * the cast chain fails with a NullPointerException.
     */
    private static AlertDialog recoverySetupDialog(MainActivity main) {
        return (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("PasswordRecoverySetupDialogFragment")).getDialog();
    }

    // Job 18: lock on, then a restart asks the new PIN
    @Test
    public void lockOnTakesPinTwiceAndRecoveryInfoThenAsksPinOnRestart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = openSettings(main);
        click(settings, R.id.cvLockApp);

        // The enabling request hides the forgot button, since no recovery data exists yet.
        CustomPinActivity pin = pinScreen(main, MainActivity.REQUEST_CODE_ENABLE);
        assertEquals(View.GONE, pin.findViewById(R.id.pin_button_forgot).getVisibility());
        // The PIN is entered twice, once to set it and once to confirm it.
        enterPin(pin, "1234");
        enterPin(pin, "1234");
        returnResult(main, pin);

        AlertDialog dialog = recoverySetupDialog(main);
        ((EditText) dialog.findViewById(R.id.etQuestion)).setText("Pet's name?");
        ((EditText) dialog.findViewById(R.id.etAnswer)).setText("Rex");
        ((EditText) dialog.findViewById(R.id.etEmail)).setText("parent@mail.example");
        // The positive button stores the question, answer and email and turns the lock on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(checked(settings, R.id.scLockApp));
        assertTrue(AppHelper.isFieldDone(main, AppHelper.ARG_APP_LOCKED));
        assertEquals("Rex", AppHelper.getFieldValue(main, AppHelper.ARG_USER_ANSWER));
        assertEquals("parent@mail.example", AppHelper.getFieldValue(main, AppHelper.ARG_USER_EMAIL));

        // The lock holds on a restart: the PIN is asked and only the new one opens the app
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The restarted activity asks for the PIN with the check request code, and now the forgot
        // button is offered.
        pin = pinScreen(restarted, MainActivity.REQUEST_CODE_CHECK);
        assertEquals(View.VISIBLE, pin.findViewById(R.id.pin_button_forgot).getVisibility());
        enterPin(pin, "1234");
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    }

    // Job 18: cancelling leaves the lock off; the recovery dialog waits for question and answer
    @Test
    public void lockStaysOffWhenPinOrRecoveryInfoIsCancelled() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = openSettings(main);

        // Back on the PIN screen
        click(settings, R.id.cvLockApp);
        CustomPinActivity pin = pinScreen(main, MainActivity.REQUEST_CODE_ENABLE);
        // Backing out of the PIN screen returns no PIN, so the switch stays off and a toast
        // reports missing fields.
        pin.onBackPressed();
        returnResult(main, pin);
        assertFalse(checked(settings, R.id.scLockApp));
        assertFalse(AppHelper.isFieldDone(main, AppHelper.ARG_APP_LOCKED));
        assertEquals(main.getString(R.string.fields_not_entered), ShadowToast.getTextOfLatestToast());

        // Cancel on the recovery dialog, whose "set" waits for a question and an answer
        click(settings, R.id.cvLockApp);
        pin = pinScreen(main, MainActivity.REQUEST_CODE_ENABLE);
        enterPin(pin, "1234");
        enterPin(pin, "1234");
        returnResult(main, pin);
        AlertDialog dialog = recoverySetupDialog(main);
        View set = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // The set button is disabled until both question and answer have text; the email is not
        // required.
        assertFalse(set.isEnabled());
        ((EditText) dialog.findViewById(R.id.etQuestion)).setText("Pet's name?");
        assertFalse(set.isEnabled());
        ((EditText) dialog.findViewById(R.id.etAnswer)).setText("Rex");
        assertTrue(set.isEnabled());
        // Cancelling here leaves the lock off and stores no answer, even though a PIN was entered
        // twice.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertFalse(checked(settings, R.id.scLockApp));
        assertFalse(AppHelper.isFieldDone(main, AppHelper.ARG_APP_LOCKED));
        assertFalse(main.getLockManager().isAppLockEnabled());
        assertNull(AppHelper.getFieldValue(main, AppHelper.ARG_USER_ANSWER));
    }

    // Job 19
    @Test
    public void lockOffAfterConfirmClearsLockAndPin() {
        // Starts from a locked app with PIN 1357, so the first launch asks for it.
        lock(mContext, "1357");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        CustomPinActivity pin = pinScreen(main, MainActivity.REQUEST_CODE_CHECK);
        enterPin(pin, "1357");
        returnResult(main, pin);
        SettingsFragment settings = openSettings(main);
        assertTrue(checked(settings, R.id.scLockApp));

        // Cancel keeps the lock
        click(settings, R.id.cvLockApp);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(checked(settings, R.id.scLockApp));
        assertTrue(main.getLockManager().getAppLock().checkPasscode("1357"));

        click(settings, R.id.cvLockApp);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(checked(settings, R.id.scLockApp));
        assertFalse(AppHelper.isFieldDone(main, AppHelper.ARG_APP_LOCKED));
        assertFalse(main.getLockManager().isAppLockEnabled());
        // Enabling the lock again shows that the old passcode was removed along with the lock.
        main.getLockManager().enableAppLock(main, CustomPinActivity.class);
        assertFalse(main.getLockManager().getAppLock().isPasscodeSet());
    }

    // Job 22
    @Test
    public void languageChangeRestartsMainActivityInIt() {
        // The default locale is saved and restored in finally because a language change may
        // replace it for later tests.
        Locale locale = Locale.getDefault();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            SettingsFragment settings = openSettings(main);
            ((AppCompatSpinner) settings.getView().findViewById(R.id.spSelectLanguage)).setSelection(1);
            idle();
            click(settings, R.id.btnChangeLanguage);

            assertEquals("ru", AppHelper.getFieldValue(main, AppHelper.ARG_APP_LANGUAGE_CODE));
            assertTrue(main.isFinishing());
            Intent restart = shadowOf(main).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
            // The restart intent carries ARG_CHECK_PASSWORD false, so the PIN is not asked again.
            assertFalse(restart.getBooleanExtra(MainActivity.ARG_CHECK_PASSWORD, true));

            settings = openSettings(Robolectric.buildActivity(MainActivity.class, restart).setup().get());
            // The restarted screen shows the button label from the Russian resources.
            assertEquals("Применить", ((TextView) settings.getView().findViewById(R.id.btnChangeLanguage)).getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    // Job 23
    @Test
    public void helpSwitchShowsOrSkipsTours() {
        // With the education not skipped, a tip appears on launch.
        UserTips.skipOrShowEducation(mContext, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(MainFixtures.tip(main));
        SettingsFragment settings = openSettings(main);
        assertTrue(checked(settings, R.id.scAppHelp));
        // Turning help off is stored at once, and the next launch shows no tip.
        click(settings, R.id.cvShowHelp);
        assertTrue(UserTips.isGuideOff(main));

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(MainFixtures.tip(main));
        settings = openSettings(main);
        assertNull(MainFixtures.tip(main));
        assertFalse(checked(settings, R.id.scAppHelp));
        // Turning help back on shows a tip immediately in the current activity.
        click(settings, R.id.cvShowHelp);
        assertNotNull(MainFixtures.tip(main));
        assertFalse(UserTips.isGuideOff(main));
    }

    // Job 24
    @Test
    public void disableAdsStartsPurchaseAndPurchaseHidesAds() {
        // A Play Store that owns nothing and answers a buy request with its purchase screen
        final List<String> bought = new ArrayList<>();
        // The proxy records the third argument of each getBuyIntent call, answers int methods with
        // 0, which is the billing OK code, and answers every other method with a bundle whose only
        // entry is a BUY_INTENT for the action "store.BUY"; with no purchase list in it, nothing
        // is owned.
        IInAppBillingService store = (IInAppBillingService) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IInAppBillingService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getBuyIntent")) {
                        bought.add((String) args[2]);
                    }
                    if (method.getReturnType() == int.class) {
                        return 0;
                    }
                    Bundle answer = new Bundle();
                    answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0,
                            new Intent("store.BUY"), PendingIntent.FLAG_IMMUTABLE));
                    return answer;
                });
        Binder binder = new Binder();
        // Attaching the interface lets the bound binder hand back the proxy as a local interface
        // instead of going through IPC.
        binder.attachInterface(store, IInAppBillingService.class.getName());
        // The shadow application answers the billing bind intent with this binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), binder);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AdView adView = (AdView) main.findViewById(R.id.adView);
        // Billing reports "initialized" from a background task; then the ad is requested
        MainFixtures.flush();
        assertNotNull(adView.getAdListener());
        // The load callback is invoked by hand to mimic an ad arriving, which makes the banner
        // visible.
        adView.getAdListener().onAdLoaded();
        assertEquals(View.VISIBLE, adView.getVisibility());

        SettingsFragment settings = openSettings(main);
        click(settings, R.id.cvDisableAds);
        // The first buy request must be for the ad-removal product, and its PendingIntent is
        // started for a result.
        assertEquals(Purchases.PURCHASE_ID_DISABLE_ADVERTISING, bought.get(0));
        assertEquals("store.BUY", shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // The purchase callback is called directly with null details, as if the store finished the
        // purchase; it hides both the banner and the disable-ads card.
        main.onProductPurchased(Purchases.PURCHASE_ID_DISABLE_ADVERTISING, null);
        assertEquals(View.GONE, adView.getVisibility());
        assertEquals(View.GONE, settings.getView().findViewById(R.id.cvDisableAds).getVisibility());
    }

    // Job 25 (share)
    @Test
    public void shareOffersTextWithStoreLink() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(openSettings(main), R.id.cvShare);

        // The share intent is wrapped in a chooser, with the ACTION_SEND intent placed in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text is the recommendation string, a newline, then the store link for the app's
        // package.
        assertEquals(main.getString(R.string.recommend_app)
                + "\nhttps://play.google.com/store/apps/details?id=kz.meltarex.uspevayka",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // Job 26
    @Test
    public void hideOverdueSwitchIsStored() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingsFragment settings = openSettings(main);
        // Hiding overdue group tasks is off by default; a click on the card toggles it and stores
        // it.
        assertFalse(checked(settings, R.id.scHiderOverdueGroupTasks));
        click(settings, R.id.cvHideOverdueText);
        assertTrue(AppHelper.isFieldDone(main, AppHelper.ARG_HIDE_OVERDUE_GROUP_TASKS));

        // Shown again as stored; off again by the switch itself
        settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(checked(settings, R.id.scHiderOverdueGroupTasks));
        // Clicking the switch itself also toggles; the value is read back through the first
        // activity because the stored setting is shared.
        click(settings, R.id.scHiderOverdueGroupTasks);
        assertFalse(AppHelper.isFieldDone(main, AppHelper.ARG_HIDE_OVERDUE_GROUP_TASKS));
    }
}
