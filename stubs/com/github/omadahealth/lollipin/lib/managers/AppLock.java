// Stand-in for the Lollipin library (not served by any registry): the lock's settings, kept in
// SharedPreferences; the PIN is stored only as its SHA-256 hash.
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppLock {

    /** Value of the "type" extra of AppLockActivity: enter a new PIN twice. */
    public static final int ENABLE_PINLOCK = 0;
    /** Value of the "type" extra of AppLockActivity: check the stored PIN (the default). */
    public static final int UNLOCK_PIN = 4;

    public static final String EXTRA_TYPE = "type";

    private static final String PREFS_NAME = "app_lock";
    private static final String KEY_PASSCODE_HASH = "passcode_hash";
    private static final String KEY_SHOW_FORGOT = "show_forgot";
    private static final String KEY_ENABLED = "enabled";

    private final SharedPreferences mPreferences;

    AppLock(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the hash of the passcode; null clears it.
     */
    public void setPasscode(String passcode) {
        if (passcode == null) {
            mPreferences.edit().remove(KEY_PASSCODE_HASH).apply();
        } else {
            mPreferences.edit().putString(KEY_PASSCODE_HASH, hash(passcode)).apply();
        }
    }

    public boolean checkPasscode(String passcode) {
        String stored = mPreferences.getString(KEY_PASSCODE_HASH, null);
        return stored != null && stored.equals(hash(passcode));
    }

    public boolean isPasscodeSet() {
        return mPreferences.contains(KEY_PASSCODE_HASH);
    }

    public void setShouldShowForgot(boolean showForgot) {
        mPreferences.edit().putBoolean(KEY_SHOW_FORGOT, showForgot).apply();
    }

    public boolean shouldShowForgot() {
        return mPreferences.getBoolean(KEY_SHOW_FORGOT, false);
    }

    void setEnabled(boolean enabled) {
        mPreferences.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    boolean isEnabled() {
        return mPreferences.getBoolean(KEY_ENABLED, false);
    }

    private static String hash(String passcode) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(passcode.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
