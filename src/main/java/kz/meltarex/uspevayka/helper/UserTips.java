/*
 * Drives the skip step of the on-screen guide and stores whether its screens were seen. A first
 * tap outside a tip target shows a hint and opens a 3000 ms window. A second tap inside that
 * window marks all five guide flags as seen, cancels the tip through its listener and shows a
 * toast. The flag and timer are static, so the window is shared by every tip in the process.
 */
package kz.meltarex.uspevayka.helper;

import android.content.Context;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTargetView;

import java.util.Timer;
import java.util.TimerTask;

import kz.meltarex.uspevayka.R;

public class UserTips {
    /**
     * Holds the last scheduled reset, so a new first tap can cancel a pending one and only one
     * reset is ever waiting.
     */
    private static Timer mSkipEducationTimer;
    private static volatile boolean mIsUserAllowedToSkipEducation;

    public static void onOuterCircleClick(final Context context, TapTargetView view, TapTargetView.Listener listener) {
        if (context != null) {
            // A null context makes the whole tap a no-op, so the window is neither opened nor
            // used.
            if (!mIsUserAllowedToSkipEducation) {
                Toast.makeText(context, context.getString(R.string.press_again_to_skip), Toast.LENGTH_SHORT).show();
                mIsUserAllowedToSkipEducation = true;

                if (mSkipEducationTimer != null) {
                    mSkipEducationTimer.cancel();
                }
                // After the earlier timer is cancelled a new Timer is needed, because a cancelled
                // Timer accepts no further tasks.
                mSkipEducationTimer = new Timer();
                mSkipEducationTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the Timer thread, not the UI thread, so the field is volatile.
                        mIsUserAllowedToSkipEducation = false;
                    }
                }, 3000);
            } else {
                skipOrShowEducation(context, true);

                listener.onTargetCancel(view);

                Toast.makeText(context, context.getString(R.string.you_can_start_education), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Writes the same value to all five guide flags; passing false makes isGuideOff return false
     * again so the guide can be shown anew.
     */
    public static void skipOrShowEducation(Context context, boolean value) {
        AppHelper.setToField(context, AppHelper.ARG_CHILDREN_SCREEN_SEEN, value);
        AppHelper.setToField(context, AppHelper.ARG_CREATE_GROUP_TASK_SEEN, value);
        AppHelper.setToField(context, AppHelper.ARG_GROUP_TASK_DESCRIPTION_SEEN, value);
        AppHelper.setToField(context, AppHelper.ARG_PRIZE_SEEN, value);
        AppHelper.setToField(context, AppHelper.ARG_SETTINGS_SCREEN_SEEN, value);
    }

    /**
     * True only when every one of the five flags reads true; a missing flag counts as false, so on
     * a fresh install this returns false.
     */
    public static boolean isGuideOff(Context context) {
        return AppHelper.isFieldDone(context, AppHelper.ARG_CHILDREN_SCREEN_SEEN) &&
                AppHelper.isFieldDone(context, AppHelper.ARG_CREATE_GROUP_TASK_SEEN) &&
                AppHelper.isFieldDone(context, AppHelper.ARG_GROUP_TASK_DESCRIPTION_SEEN) &&
                AppHelper.isFieldDone(context, AppHelper.ARG_PRIZE_SEEN) &&
                AppHelper.isFieldDone(context, AppHelper.ARG_SETTINGS_SCREEN_SEEN);
    }
}
