/*
 * Persists small app settings as string or boolean entries in the default shared preferences,
 * keyed by the string constants declared here. Every read and write first checks the context, so a
 * null context turns writes into no-ops and reads into their defaults. A key must be read with the
 * getter matching the overload that wrote it, since shared preferences reject a string read of a
 * boolean entry and the reverse.
 */
package kz.meltarex.uspevayka.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class AppHelper {
    public static String ARG_APP_LANGUAGE_CODE = "ARG_LANGUAGE_CODE";
    public static String ARG_USER_EMAIL = "ARG_USER_EMAIL";
    public static String ARG_USER_QUESTION = "ARG_USER_QUESTION";
    public static String ARG_USER_ANSWER = "ARG_USER_ANSWER";
    public static String ARG_NOT_FIRST_START = "ARG_NOT_FIRST_START";
    public static String ARG_APP_LOCKED = "ARG_APP_LOCKED";
    public static String ARG_CHILD_MODE = "ARG_CHILD_MODE";

    public static String ARG_HIDE_OVERDUE_GROUP_TASKS = "ARG_SHOW_OVERDUE_GROUP_TASKS";
    public static String ARG_CHILDREN_SCREEN_SEEN = "ARG_CHILDREN_SCREEN_SEEN";
    public static String ARG_CREATE_GROUP_TASK_SEEN = "ARG_CREATE_GROUP_TASK_SEEN";
    public static String ARG_GROUP_TASK_DESCRIPTION_SEEN = "ARG_GROUP_TASK_DESCRIPTION_SEEN";
    public static String ARG_SETTINGS_SCREEN_SEEN = "ARG_SETTINGS_SCREEN_SEEN";
    public static String ARG_PRIZE_SEEN = "ARG_PRIZE_SEEN";


    /**
     * Writes through apply(), which updates the in-memory preferences at once and saves to disk in
     * the background, so an immediate getFieldValue already sees the new value.
     */
    public static void setToField(Context context, String field, String value) {
        if (context != null) {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putString(field, value);
            ed.apply();
        }
    }

    /**
     * Returns null both when the context is null and when the key was never written, so callers
     * cannot tell the two cases apart.
     */
    public static String getFieldValue(Context context, String field) {
        String s = null;
        if (context != null) {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
            s = sPref.getString(field, null);
        }

        return s;
    }

    public static void setToField(Context context, String field, boolean value) {
        if (context != null) {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putBoolean(field, value);
            ed.apply();
        }
    }

    /**
     * Defaults to false for a missing key or null context, so a flag counts as done only after an
     * explicit true write.
     */
    public static boolean isFieldDone(Context context, String field) {
        boolean s = false;
        if (context != null) {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
            s = sPref.getBoolean(field, false);
        }

        return s;
    }


}
