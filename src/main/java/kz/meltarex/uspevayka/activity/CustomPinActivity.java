package kz.meltarex.uspevayka.activity;

import com.github.omadahealth.lollipin.lib.managers.AppLock;
import com.github.omadahealth.lollipin.lib.managers.AppLockActivity;
import com.github.omadahealth.lollipin.lib.managers.LockManager;

import kz.meltarex.uspevayka.dialog.PasswordRecoveryDialog;

/**
 * The app's PIN screen. "Forgot" asks the recovery question; the right answer clears the stored
 * PIN and the screen then asks for a new one twice.
 */
public class CustomPinActivity extends AppLockActivity implements PasswordRecoveryDialog.PasswordResetListener {

    @Override
    public void showForgotDialog() {
        new PasswordRecoveryDialog().show(getFragmentManager(), PasswordRecoveryDialog.TAG);
    }

    @Override
    public void onPasswordReset() {
        // With the stored passcode cleared, switching to ENABLE_PINLOCK makes the screen ask for a
        // new PIN twice instead of checking the old one.
        LockManager.<CustomPinActivity>getInstance().getAppLock().setPasscode(null);
        setType(AppLock.ENABLE_PINLOCK);
    }
}
