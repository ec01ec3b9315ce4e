// Stand-in for the Lollipin library (com.github.omadahealth:lollipin, not served by any registry): the
// single manager that turns the app lock on and off and hands out its AppLock.
package com.github.omadahealth.lollipin.lib.managers;

import android.content.Context;

public class LockManager<T extends AppLockActivity> {

    private static LockManager sInstance;

    private AppLock mAppLock;

    @SuppressWarnings("unchecked")
    public static synchronized <T extends AppLockActivity> LockManager<T> getInstance() {
        if (sInstance == null) {
            sInstance = new LockManager<T>();
        }
        return (LockManager<T>) sInstance;
    }

    public void enableAppLock(Context context, Class<T> activityClass) {
        mAppLock = new AppLock(context);
        mAppLock.setEnabled(true);
    }

    public void disableAppLock() {
        if (mAppLock != null) {
            mAppLock.setEnabled(false);
        }
        mAppLock = null;
    }

    public boolean isAppLockEnabled() {
        return mAppLock != null && mAppLock.isEnabled();
    }

    /**
     * The lock of the app; null while the lock is disabled.
     */
    public AppLock getAppLock() {
        return mAppLock;
    }
}
