// Stand-in for the ringtone picker library (com.kevalpatel2106:ringtonepicker, not served by any
// registry): the display name of a sound Uri, as listed by RingtoneManager or the media store.
package com.kevalpatel.ringtonepicker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public final class RingtoneUtils {

    private RingtoneUtils() {
    }

    /**
     * The title of the sound from its media row, or null when it has none.
     */
    public static String getRingtoneName(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.TITLE}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
