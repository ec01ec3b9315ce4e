package kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import kz.meltarex.uspevayka.R;

import static kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog.GroupTaskDialogFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 16: the sound section of the group task dialog lists the device's notification, alarm,
 * ringtone or music sounds; the picked one's URI is stored with the group task.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundFragmentTest {

    /**
     * Points at row 2 of SOUNDS: its first path segment is "internal" and its last is "2", which
     * query() matches when no selection is given.
     */
    private static final String ALARM_URI = "content://media/internal/audio/media/2";
    private static final String MUSIC_URI = "content://media/external/audio/media/7";

    /**
     * Test fixture standing in for the device's media store: a few sounds on the internal volume
     * (found by RingtoneManager) and one music file on the external one.
     */
    public static class MediaStoreFixture extends ContentProvider {
        /**
         * Columns are id, title, volume (the URI's first path segment) and a flag that a selection
         * string must contain for the row to be listed.
         */
        private static final Object[][] SOUNDS = {
                {1L, "Chime", "internal", "is_notification"},
                {2L, "Wake up", "internal", "is_alarm"},
                {3L, "Ring ring", "internal", "is_ringtone"},
                {7L, "Lullaby", "external", "is_music"},
        };

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // The cursor has exactly the caller's projection as its columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] sound : SOUNDS) {
                // Without a selection a single sound is looked up by the id in the last path
                // segment, so ALARM_URI gives "Wake up". With one, a row matches when its flag
                // occurs anywhere in the selection text, for example a selection naming is_alarm.
                boolean wanted = selection == null
                        ? uri.getLastPathSegment().equals(String.valueOf(sound[0]))
                        : selection.contains((String) sound[3]);
                // Also requires the volume to match, so MUSIC_URI ("external", id 7) finds Lullaby
                // while an internal query never does.
                if (wanted && uri.getPathSegments().get(0).equals(sound[2])) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // Every column other than _id gets the title, whichever name the caller
                        // uses for it.
                        row[i] = projection[i].equals("_id") ? sound[0] : sound[1];
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreFixture.class, "media");
        // The sounds can be played (as a device's media would)
        for (String uri : new String[]{ALARM_URI, MUSIC_URI}) {
            // ShadowMediaPlayer refuses data sources it has no MediaInfo for, so each URI a test
            // may play is registered.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                    Uri.parse(uri)), new ShadowMediaPlayer.MediaInfo());
        }
    }

    private static String name(RecyclerView melodies, int position) {
        return ((TextView) row(melodies, position).findViewById(R.id.tvMelodyTitle)).getText().toString();
    }

    /**
     * With no names this waits for an empty list, as the music case without permission needs.
     */
    private static void waitForList(View root, String... names) {
        final RecyclerView melodies = root.findViewById(R.id.rvMelodies);
        waitFor(() -> {
            // Checks the count first, so name() is never asked for a row that is not there.
            if (melodies.getChildCount() != names.length) return false;
            for (int i = 0; i < names.length; i++) {
                if (!names[i].equals(name(melodies, i))) return false;
            }
            return true;
        });
    }

    private static RadioButton tick(View root, int position) {
        return row((RecyclerView) root.findViewById(R.id.rvMelodies), position).findViewById(R.id.rbIsSelected);
    }

    private static AppCompatSpinner category(View root) {
        return root.findViewById(R.id.spMelodyType);
    }

    @Test
    public void pickedAlarmSoundUriIsStoredAndShownAgainWhenEdited() {
        GroupTaskDialogFixtures fixture = new GroupTaskDialogFixtures(null, "text:Ice cream");
        View root = fixture.openSection(SECTION_SOUND);
        // The section opens on category 0, whose only row is the notification sound.
        waitForList(root, "Chime");
        category(root).setSelection(1);
        waitForList(root, "Wake up");
        row((RecyclerView) root.findViewById(R.id.rvMelodies), 0).performClick();
        // Lets the click's work run before the tick is checked.
        idle();
        assertTrue(tick(root, 0).isChecked());
        save(root);
        assertEquals(ALARM_URI, fixture.stored().getNotificationSound());

        // Edited again: the alarm category with the stored sound ticked, kept when saved
        final View reopened = fixture.openSection(SECTION_SOUND);
        waitForList(reopened, "Wake up");
        // The stored sound's tick may be set only after the list has loaded, hence a wait rather
        // than an assertion.
        waitFor(() -> tick(reopened, 0).isChecked());
        // The category is chosen from the stored URI, here the alarm one at position 1.
        assertEquals(1, category(reopened).getSelectedItemPosition());
        save(reopened);
        assertEquals(ALARM_URI, fixture.stored().getNotificationSound());
    }

    @Test
    public void musicIsListedOnlyWithStoragePermission() {
        GroupTaskDialogFixtures fixture = new GroupTaskDialogFixtures(null, "text:Ice cream");
        View root = fixture.openSection(SECTION_SOUND);
        waitForList(root, "Chime");
        category(root).setSelection(3);
        // Without the storage permission the music category shows nothing and a permission request
        // is made.
        waitForList(root);
        ShadowActivity.PermissionsRequest request = shadowOf(fixture.activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(SoundFragment.PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, request.requestCode);
        // Closes the dialog without saving before the permission is granted and the section is
        // opened again.
        root.findViewById(R.id.btnCancel).performClick();
        idle();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        root = fixture.openSection(SECTION_SOUND);
        waitForList(root, "Chime");
        category(root).setSelection(3);
        // Once the permission is granted, the external volume is queried and Lullaby is listed.
        waitForList(root, "Lullaby");
        row((RecyclerView) root.findViewById(R.id.rvMelodies), 0).performClick();
        save(root);
        assertEquals(MUSIC_URI, fixture.stored().getNotificationSound());
    }
}
