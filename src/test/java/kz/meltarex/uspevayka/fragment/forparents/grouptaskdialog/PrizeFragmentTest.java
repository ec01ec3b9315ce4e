/*
 * Robolectric tests of the prize section in the group task dialog. Each test builds a
 * GroupTaskDialogFixtures with a stored prize and opens the prize section. It then drives the tab
 * row, the pages, their lists and the gallery crop flow, saves, and compares the prize string now
 * stored. The strings seen here take the form type, colon, value: for example "text:Ice cream",
 * "animation:" plus a drawable id, "image:" plus digits, and "video:" followed by order or random,
 * then videos or playlists, then ids that each end with a colon. The stored prize and the
 * playlists reach the pages only after the looper runs, so the tests poll the loading indicators
 * with waitFor. The video tests start LocalServers first.
 */
package kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import kz.meltarex.uspevayka.LocalServers;
import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.TasksFixtures;
import kz.meltarex.uspevayka.helper.ImageHelper;

import static kz.meltarex.uspevayka.fragment.forparents.grouptaskdialog.GroupTaskDialogFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 17: the prize section of the group task dialog and its pages (animation, video, image,
 * text) -> the prize string stored with the group task, and that string read back into the pages
 * when the group task is edited again.
 */
@RunWith(RobolectricTestRunner.class)
public class PrizeFragmentTest {

    /**
     * Indices into both the vtlPrizeTypes tab row and the pager. The animation tab and page are
     * index 0.
     */
    private static final int TAB_VIDEO = 1, TAB_IMAGE = 2, TAB_TEXT = 3;

    /**
     * Clicks the tab row's child view at that index and idles, so the pager has moved before
     * anything is asserted.
     */
    private static void selectTab(View root, int tab) {
        ((ViewGroup) root.findViewById(R.id.vtlPrizeTypes)).getChildAt(tab).performClick();
        idle();
    }

    /** Waits until the stored prize has been handed to its page. */
    private static void waitForStoredPrize(View root) {
        final View loading = root.findViewById(R.id.pbLoading);
        // pbLoading going to GONE is taken as the sign that the stored prize has reached its page.
        waitFor(() -> loading.getVisibility() == View.GONE);
    }

    /** Waits for the channel's playlists (the list may still show ones loaded earlier). */
    private static RecyclerView waitForPlaylists(View root) {
        final View loading = root.findViewById(R.id.pbLoadingVideo);
        final RecyclerView playlists = root.findViewById(R.id.rvPlaylists);
        // Three is the number of playlists the local channel is expected to return, so a stale
        // list of another size keeps the wait going.
        waitFor(() -> loading.getVisibility() == View.GONE && playlists.getChildCount() == 3);
        return playlists;
    }

    private static int currentTab(View root) {
        return ((ViewPager) root.findViewById(R.id.viewPager)).getCurrentItem();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the four tabs in turn: each time the pager is scrolled to the page of the tapped tab. */
    private static void assertEachTabShowsItsPage(View root) {
        ViewPager pager = root.findViewById(R.id.viewPager);
        int[] pageViews = {R.id.rvAnimations, R.id.rvPlaylists, R.id.rvImages, R.id.etPrizeText};
        for (int tab = 0; tab < pageViews.length; tab++) {
            selectTab(root, tab);
            assertEquals(tab, pager.getCurrentItem());
            View page = pager.findViewById(pageViews[tab]);
            // Climbs from the page's inner view to the pager's direct child. That child's left
            // edge equals the pager's scroll offset only when its page is the one in view.
            while (page.getParent() != pager) {
                page = (View) page.getParent();
            }
            assertEquals(pager.getScrollX(), page.getLeft());
        }
    }

    /** A tapped tab shows its page, in the edit dialog of a stored text prize and in a new group task. */
    @Test
    public void tappedTabShowsItsPage() {
        // The first round uses the edit dialog of a stored text prize. After that dialog is
        // dismissed, the new group task dialog opened from the FAB is checked the same way.
        GroupTaskDialogFixtures fixture = new GroupTaskDialogFixtures(null, "text:Ice cream");
        View root = fixture.openSection(SECTION_PRIZE);
        waitForStoredPrize(root);
        assertEachTabShowsItsPage(root);
        TasksFixtures.dialog(fixture.activity).dismiss();
        idle();
        TasksFixtures.clickFabItem(fixture.activity, R.string.create_new);
        assertEachTabShowsItsPage(TasksFixtures.clickSection(fixture.activity, SECTION_PRIZE));
    }

    /** A stored prize with no value ("" or no colon) opens on the first page, a text with colons opens whole; each is kept on save. */
    @Test
    public void storedPrizeWithoutValueOrWithColonsIsKept() {
        GroupTaskDialogFixtures fixture = new GroupTaskDialogFixtures(null, "");
        // Each round reuses the activity from the first openSection and reopens the dialog. Both
        // an empty prize and a bare type with no colon open on tab 0 and are saved back unchanged.
        for (String stored : new String[]{"", "text"}) {
            fixture.db.update().groupTaskPrize(fixture.groupTaskId, stored);
            View root = fixture.openSection(SECTION_PRIZE);
            assertEquals(0, currentTab(root));
            save(root);
            assertEquals(stored, fixture.stored().getPrize());
        }

        // Only the first colon splits type from value, so the text keeps the colon in "18:00" both
        // when shown and when saved again.
        fixture.db.update().groupTaskPrize(fixture.groupTaskId, "text:Ice cream at 18:00");
        View root = fixture.openSection(SECTION_PRIZE);
        waitForStoredPrize(root);
        assertEquals("Ice cream at 18:00", ((EditText) root.findViewById(R.id.etPrizeText)).getText().toString());
        save(root);
        assertEquals("text:Ice cream at 18:00", fixture.stored().getPrize());
    }

    /** The dialog closed while a playlist's videos load; the late answers are dropped. */
    @Test
    public void dialogClosedWhileVideosLoad() {
        LocalServers.start();
        GroupTaskDialogFixtures fixture = new GroupTaskDialogFixtures(null, null);
        View root = fixture.openSection(SECTION_PRIZE);
        selectTab(root, TAB_VIDEO);
        row(waitForPlaylists(root), 0).performClick();
        // The dialog is dismissed right after a playlist is tapped, before its videos have come
        // back.
        TasksFixtures.dialog(fixture.activity).dismiss();
        fixture.activity.getSupportFragmentManager().executePendingTransactions();
        // Runs the looper for two seconds so any late answers arrive. The dialog must still be
        // absent afterwards.
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertNull(TasksFixtures.dialog(fixture.activity));
    }

    /**
     * Expects the local channel's three playlists in order, then the first playlist's three
     * videos. Durations are shown as mm:ss, and as h:mm:ss once an hour is reached, as in 1:02:05.
     */
    @Test
    public void videoTabListsChannelPlaylistsAndPlaylistVideosWithDurations() {
        LocalServers.start();
        GroupTaskDialogFixtures fixture = new GroupTaskDialogFixtures(null, null);
        View root = fixture.openSection(SECTION_PRIZE);
        selectTab(root, TAB_VIDEO);

        RecyclerView playlists = waitForPlaylists(root);
        assertEquals("Cartoons", text(row(playlists, 0), R.id.tvPlaylistTitle));
        assertEquals("Песенки", text(row(playlists, 1), R.id.tvPlaylistTitle));
        assertEquals("Animals and nature", text(row(playlists, 2), R.id.tvPlaylistTitle));

        row(playlists, 0).performClick();
        final RecyclerView videos = root.findViewById(R.id.rvVideos);
        waitFor(() -> videos.getVisibility() == View.VISIBLE && videos.getChildCount() == 3);
        // Opening a playlist hides the playlists list and shows the videos list in its place.
        assertEquals(View.GONE, playlists.getVisibility());
        assertEquals("The brave little boat", text(row(videos, 0), R.id.tvVideoTitle));
        assertEquals("04:07", text(row(videos, 0), R.id.tvVideoDuration));
        assertEquals("Sleepy bear", text(row(videos, 1), R.id.tvVideoTitle));
        assertEquals("1:02:05", text(row(videos, 1), R.id.tvVideoDuration));
        assertEquals("00:45", text(row(videos, 2), R.id.tvVideoDuration));

        // Two videos, to be played in order, kept in the order they were ticked
        row(videos, 2).performClick();
        row(videos, 0).performClick();
        ((AppCompatSpinner) root.findViewById(R.id.spSelectOrder)).setSelection(1);
        // Spinner item 1 is stored as order; item 0 is stored as random, as the next test shows.
        save(root);

        // The videos were ticked third and then first, so the ids are stored as lclCartn003 then
        // lclCartn001, each followed by a colon.
        assertEquals("video:order:videos:lclCartn003:lclCartn001:", fixture.stored().getPrize());
    }

    @Test
    public void storedVideoPrizeReopensOnVideoTabAndAllPlaylistsCanBeChosen() {
        LocalServers.start();
        // A single-playlist prize in order mode. Reopening it must land on the video tab with
        // spinner item 1 selected.
        String stored = "video:order:playlists:PLuspevaykaLocalSongs0002:";
        GroupTaskDialogFixtures fixture = new GroupTaskDialogFixtures(null, stored);
        View root = fixture.openSection(SECTION_PRIZE);
        waitForStoredPrize(root);
        assertEquals(TAB_VIDEO, currentTab(root));
        assertEquals(1, ((AppCompatSpinner) root.findViewById(R.id.spSelectOrder)).getSelectedItemPosition());
        // The playlists are awaited before saving; the stored string must come back unchanged.
        waitForPlaylists(root);
        save(root);
        assertEquals(stored, fixture.stored().getPrize());

        // A video ticked in a playlist is dropped when going back to all playlists
        root = fixture.openSection(SECTION_PRIZE);
        RecyclerView reopened = waitForPlaylists(root);
        // Row 1 opens the second playlist, which is expected to hold two videos.
        row(reopened, 1).performClick();
        final RecyclerView videos = root.findViewById(R.id.rvVideos);
        waitFor(() -> videos.getVisibility() == View.VISIBLE && videos.getChildCount() == 2);
        row(videos, 0).performClick();
        // Going back to the playlists hides the videos and drops the one ticked there, so it does
        // not appear in the saved prize.
        root.findViewById(R.id.backToPlaylists).performClick();
        idle();
        assertEquals(View.GONE, videos.getVisibility());
        assertEquals(View.VISIBLE, reopened.getVisibility());
        // cbSelectAll picks every playlist. With spinner item 0 the prize becomes random, followed
        // by all three playlist ids in list order.
        root.findViewById(R.id.cbSelectAll).performClick();
        ((AppCompatSpinner) root.findViewById(R.id.spSelectOrder)).setSelection(0);
        save(root);
        assertEquals("video:random:playlists:PLuspevaykaLocalCartoons01:"
                + "PLuspevaykaLocalSongs0002:PLuspevaykaLocalNature003:", fixture.stored().getPrize());
    }

    @Test
    public void animationAndTextPrizesAreStoredAndShownAgainWhenEdited() {
        GroupTaskDialogFixtures fixture = new GroupTaskDialogFixtures(null, null);
        View root = fixture.openSection(SECTION_PRIZE);
        // Tapping row 3 of the animation list stores "animation:" plus the id of prize_anim_3.
        row((RecyclerView) root.findViewById(R.id.rvAnimations), 3).performClick();
        save(root);
        assertEquals("animation:" + R.drawable.prize_anim_3, fixture.stored().getPrize());

        // The stored animation is ticked again; an empty text page leaves the prize as it was
        root = fixture.openSection(SECTION_PRIZE);
        waitForStoredPrize(root);
        assertEquals(View.VISIBLE, row((RecyclerView) root.findViewById(R.id.rvAnimations), 3)
                .findViewById(R.id.ivIsSelected).getVisibility());
        // Moving to the text tab and saving with the text empty keeps the stored animation prize.
        selectTab(root, TAB_TEXT);
        save(root);
        assertEquals("animation:" + R.drawable.prize_anim_3, fixture.stored().getPrize());

        root = fixture.openSection(SECTION_PRIZE);
        selectTab(root, TAB_TEXT);
        ((EditText) root.findViewById(R.id.etPrizeText)).setText("Ice cream");
        save(root);
        assertEquals("text:Ice cream", fixture.stored().getPrize());

        // A stored text prize reopens on TAB_TEXT with its text filled in.
        root = fixture.openSection(SECTION_PRIZE);
        waitForStoredPrize(root);
        assertEquals(TAB_TEXT, currentTab(root));
        assertEquals("Ice cream", ((EditText) root.findViewById(R.id.etPrizeText)).getText().toString());
    }

    @Test
    public void imagePrizeFromListOrGalleryCropIsStoredAsImageFile() throws Exception {
        GroupTaskDialogFixtures fixture = new GroupTaskDialogFixtures(null, null);
        View root = fixture.openSection(SECTION_PRIZE);
        selectTab(root, TAB_IMAGE);
        // Row 1 of the image list is expected to hold prize_image_1. The saved prize is "image:"
        // plus digits, and substring(6) drops that six-character prefix to get the file name to
        // load.
        row((RecyclerView) root.findViewById(R.id.rvImages), 1).performClick();
        save(root);
        String listPrize = fixture.stored().getPrize();
        assertTrue(listPrize, listPrize.matches("image:\\d+"));
        Bitmap listImage = new ImageHelper(fixture.activity).setFileName(listPrize.substring(6)).load();
        Bitmap sample = BitmapFactory.decodeResource(fixture.activity.getResources(), R.drawable.prize_image_1);
        // Matching the drawable's width and height shows the saved file holds that picture.
        assertEquals(sample.getWidth(), listImage.getWidth());
        assertEquals(sample.getHeight(), listImage.getHeight());

        // Edit again: the stored image comes first and ticked; then a photo from the gallery
        root = fixture.openSection(SECTION_PRIZE);
        waitForStoredPrize(root);
        final RecyclerView images = root.findViewById(R.id.rvImages);
        // The list is expected to reach 13 rows, with the stored image first and ticked.
        waitFor(() -> images.getAdapter().getItemCount() == 13);
        assertEquals(View.VISIBLE, row(images, 0).findViewById(R.id.ivIsSelected).getVisibility());
        root.findViewById(R.id.llSelectFromGallery).performClick();
        // The gallery click starts the crop screen for a result. That screen is built from the
        // same intent, and its own pick request is answered with a 150 by 50 PNG written to its
        // cache directory.
        ShadowActivity.IntentForResult crop = shadowOf(fixture.activity).getNextStartedActivityForResult();
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        File photo = new File(cropScreen.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(150, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(cropScreen).receiveResult(shadowOf(cropScreen).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Once the crop screen finishes, its result code and intent are handed back to
        // MainActivity as the answer to the crop request.
        assertTrue(cropScreen.isFinishing());
        shadowOf(fixture.activity).receiveResult(crop.intent, shadowOf(cropScreen).getResultCode(),
                shadowOf(cropScreen).getResultIntent());
        idle();
        save(root);

        String galleryPrize = fixture.stored().getPrize();
        // The gallery photo is saved under a new file name. Its 150 by 50 size shows the stored
        // file is the cropped photo, not the list image.
        assertNotEquals(listPrize, galleryPrize);
        Bitmap galleryImage = new ImageHelper(fixture.activity).setFileName(galleryPrize.substring(6)).load();
        assertEquals(150, galleryImage.getWidth());
        assertEquals(50, galleryImage.getHeight());
    }
}
