/*
 * Robolectric tests of ChildActivity that build their data through ChildFixtures, start the
 * activity, tap rows and then advance the clock by fixed amounts. The amounts are chosen so each
 * step (the tick's write, the walk on the map, the prize) has finished before the views and the
 * database are checked. setUp and tearDown hand the shared fixture state to ChildFixtures around
 * every test. The private helpers bundle the recurring tap-then-advance steps, and all timings are
 * counted from TICK. win must start from the group-task list, since it taps that list's first row.
 */
package kz.meltarex.uspevayka.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import kz.meltarex.uspevayka.ChildFixtures;
import kz.meltarex.uspevayka.LocalServers;
import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.dialog.SelectCharacterDialog;
import kz.meltarex.uspevayka.helper.ImageHelper;

import static java.util.Arrays.asList;
import static kz.meltarex.uspevayka.ChildFixtures.ALL_DAYS;
import static kz.meltarex.uspevayka.ChildFixtures.addChild;
import static kz.meltarex.uspevayka.ChildFixtures.addGroupTask;
import static kz.meltarex.uspevayka.ChildFixtures.advance;
import static kz.meltarex.uspevayka.ChildFixtures.context;
import static kz.meltarex.uspevayka.ChildFixtures.dayMask;
import static kz.meltarex.uspevayka.ChildFixtures.db;
import static kz.meltarex.uspevayka.ChildFixtures.holdBackgroundWork;
import static kz.meltarex.uspevayka.ChildFixtures.rowTexts;
import static kz.meltarex.uspevayka.ChildFixtures.startChildActivity;
import static kz.meltarex.uspevayka.ChildFixtures.tasksOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ChildActivity (jobs 27 and 29-32): the child's list of today's group tasks, ticking tasks on the
 * map, the prize, the child picker and the character. The local time is 10:00; the ghost walks
 * 3 s per step, so a tick takes 0.4 s + 3 s and the last one shows the prize 3 s later.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildActivityTest {
    /**
     * Advancing by TICK after a tap ends both the 400 ms step and the 3000 ms walk; the prize
     * appears 3000 ms after that, at 6400 ms, which the prize test straddles.
     */
    private static final long TICK = 400 + 3000;

    /**
     * The static helpers used in the tests, such as db(), advance() and context(), belong to
     * ChildFixtures, whose setup and teardown run around each test here.
     */
    @Before
    public void setUp() {
        ChildFixtures.setUp();
    }

    @After
    public void tearDown() {
        ChildFixtures.tearDown();
    }

    /**
     * The cast throws a ClassCastException if the id names a view that is not a RecyclerView.
     */
    private static RecyclerView list(ChildActivity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so position
     * must be a bound row; the 100 ms advance lets work posted by the click run before the caller
     * checks anything.
     */
    private static void tapRow(RecyclerView list, int position) {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        advance(100);
    }

    /** Starts the activity for the child and opens its first group task. */
    private static ChildActivity openFirstGroupTask(int childId) {
        // Row 0 is the first row in the list's own order; the tests that call this give the child
        // a single group task, so that is the one opened.
        ChildActivity activity = startChildActivity(childId).get();
        tapRow(list(activity, R.id.childGroupTasks), 0);
        return activity;
    }

    // Job 27
    @Test
    public void listsTodaysActiveOverdueAndComingGroupTasksOrNoTasks() {
        // At 10:00 Breakfast (8:00-9:50) is over, Morning (9:00-11:00) is running and Evening
        // (13:00-14:00) is still to come; Tomorrow uses dayMask(1) and is expected to be absent
        // from today's list.
        int ann = addChild("Ann", "id_ghost");
        addGroupTask(ann, "Evening", ALL_DAYS, "13:00", "14:00", null, "Read");
        addGroupTask(ann, "Breakfast", ALL_DAYS, "8:00", "9:50", null, "Eat");
        int morning = addGroupTask(ann, "Morning", ALL_DAYS, "9:00", "11:00", null, "Wash", "Dress");
        addGroupTask(ann, "Tomorrow", dayMask(1), "9:00", "11:00", null, "Walk");
        // Ticking the first of Morning's two tasks leaves it half done, which the water level
        // check below relies on.
        db().update().taskDone(tasksOf(morning).get(0).getId(), true);

        ChildActivity activity = startChildActivity(ann).get();
        // The rows are checked after 3000 ms, so the countdown below has run for about 3 s.
        advance(3000);
        RecyclerView groupTasks = list(activity, R.id.childGroupTasks);
        // The expected order puts the running task first, the overdue one next and the coming one
        // last, not the order they were added in.
        assertEquals(asList("Morning", "Breakfast", "Evening"), rowTexts(groupTasks, R.id.tvGroupTaskName));
        View active = groupTasks.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.GONE, active.findViewById(R.id.llTimeToStart).getVisibility());
        // Half of the 9:00-11:00 window has passed at 10:00 (60 of 120 minutes), hence 50; the
        // stored water level 5000 is likewise half of 10000 for 1 of 2 tasks done.
        assertEquals(50, ((ProgressBar) active.findViewById(R.id.pbTimeLeft)).getProgress());
        // the image fills up to the done share: 1 of 2
        assertEquals(5000, db().query().getGroupTaskById(morning).getLastWaterLevel());
        View coming = groupTasks.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.VISIBLE, coming.findViewById(R.id.llTimeToStart).getVisibility());
        assertEquals(View.VISIBLE, coming.findViewById(R.id.hgTimer).getVisibility());
        // Evening starts at 13:00, three hours after 10:00, and about 3 s have been advanced, so
        // the countdown reads 02:59:5x, or 03:00:00 if no time has been taken off yet; the pattern
        // accepts both.
        assertTrue(((TextView) coming.findViewById(R.id.cdTimer)).getText().toString().matches("0[23]:[0-5]\\d:[0-5]\\d"));
        // A tap on a coming group task only shows the toast; the group-task list fragment stays in
        // flChildContent.
        tapRow(groupTasks, 2);
        assertEquals(context().getString(R.string.group_is_not_active), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.flChildContent)
                instanceof kz.meltarex.uspevayka.fragment.forchildren.ChildGroupTasksFragment);

        // Ben has no group tasks at all, so the list view is hidden and the empty text is shown
        // instead.
        ChildActivity other = startChildActivity(addChild("Ben", "id_ghost")).get();
        assertEquals(View.GONE, other.findViewById(R.id.childGroupTasks).getVisibility());
        assertEquals(context().getString(R.string.no_tasks),
                ((TextView) other.findViewById(R.id.tvNoAvailableGroupTasks)).getText().toString());
    }

    // Job 29: a tap on an active group task opens its tasks on the map
    @Test
    public void tickingATaskMarksItDoneMovesItDownAndWalksTheCharacterToTheNextFlag() {
        int ann = addChild("Ann", "id_ghost");
        int morning = addGroupTask(ann, "Morning", ALL_DAYS, "9:00", "11:00", "text:Cake", "Wash", "Dress", "Eat");
        ChildActivity activity = openFirstGroupTask(ann);
        RecyclerView tasks = list(activity, R.id.childTasks);
        assertEquals(asList("Wash", "Dress", "Eat"), rowTexts(tasks, R.id.tvTaskName));
        ImageView character = activity.getCharacterOnMap();

        tapRow(tasks, 0);
        // 400 ms after the tap the task is already stored as done, while the map is still up for
        // the walk.
        advance(400);
        assertTrue(tasksOf(morning).get(0).isDone());
        assertEquals(View.VISIBLE, activity.getMapView().getVisibility());
        // The rest of TICK ends the walk: the map is hidden and the done task has moved to the
        // bottom of the list.
        advance(TICK - 400);
        assertEquals(View.INVISIBLE, activity.getMapView().getVisibility());
        assertEquals(asList("Dress", "Eat", "Wash"), rowTexts(tasks, R.id.tvTaskName));
        // flags: start, finish, then one between each two tasks
        View flag = ((ViewGroup) activity.findViewById(R.id.rlMapFlags)).getChildAt(2);
        // Comparing centres, within 2 px, keeps the check independent of the sizes of the flag and
        // the character views.
        assertEquals(flag.getLeft() + flag.getWidth() / 2f, character.getX() + character.getWidth() / 2f, 2);
        assertEquals(flag.getTop() + flag.getHeight() / 2f, character.getY() + character.getHeight() / 2f, 2);

        // Wash is now the last row; ticking it again clears it, restores the order the tasks were
        // added in and puts the character back at 0, 0.
        tapRow(tasks, 2);
        advance(TICK);
        assertFalse(tasksOf(morning).get(0).isDone());
        assertEquals(asList("Wash", "Dress", "Eat"), rowTexts(tasks, R.id.tvTaskName));
        assertEquals(0, character.getX(), 0.5);
        assertEquals(0, character.getY(), 0.5);
    }

    // A tick whose write waits behind other background work; the time-left bar of a
    // tasks screen that was left is no longer refreshed, the list's bar still is
    @Test
    public void aTickWrittenAfterTheRowMovedMarksTheTappedTaskAndALeftScreensBarStops() {
        int ann = addChild("Ann", "id_ghost");
        int morning = addGroupTask(ann, "Morning", ALL_DAYS, "9:00", "11:00", null, "Wash", "Dress", "Eat");
        ChildActivity activity = openFirstGroupTask(ann);
        // From here the tick's background write waits on this latch, so the screen can move on
        // while the database still has the task unticked.
        CountDownLatch held = holdBackgroundWork();
        list(activity, R.id.childTasks).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Only the main looper is idled, for 500 ms, which is past the 400 ms step, before
        // countDown lets the held write go.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        held.countDown();
        advance(TICK);
        // The tapped first task is the one marked done even though its row had moved before the
        // write ran; the second task is untouched.
        assertTrue(tasksOf(morning).get(0).isDone());
        assertFalse(tasksOf(morning).get(1).isDone());

        // The tasks screen's own bar is taken before back leaves that screen; the row's bar is
        // looked up afterwards in the group-task list.
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.pbTimeLeft);
        back(activity);
        ProgressBar rowBar = (ProgressBar) list(activity, R.id.childGroupTasks)
                .findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pbTimeLeft);
        // Both bars are zeroed by hand; after 1000 ms only the list row's bar is set again, to 50
        // for 10:00 within 9:00-11:00, while the left screen's bar stays at 0.
        bar.setProgress(0);
        rowBar.setProgress(0);
        advance(1000);
        assertEquals(0, bar.getProgress());
        assertEquals(50, rowBar.getProgress());
    }

    // Job 30: ticking every task shows the stored prize
    @Test
    public void tickingTheLastTaskShowsTheStoredPrizeAfterTheWalk() {
        int ann = addChild("Ann", "id_ghost");
        int morning = addGroupTask(ann, "Morning", ALL_DAYS, "9:00", "11:00", "text:Ice cream at 18:00", "Wash");
        ChildActivity activity = openFirstGroupTask(ann);
        tapRow(list(activity, R.id.childTasks), 0);
        // tapRow already advanced 100 ms, so the clock stands 6300 ms after the tap, short of the
        // 6400 ms at which the prize appears; the next 300 ms passes it.
        advance(TICK + 2800);
        assertEquals(View.VISIBLE, activity.getMapView().getVisibility());
        assertEquals(View.GONE, activity.getPrizeView().getVisibility());

        advance(300);
        assertEquals(View.INVISIBLE, activity.getMapView().getVisibility());
        assertEquals(View.VISIBLE, activity.getPrizeView().getVisibility());
        TextView text = (TextView) activity.findViewById(R.id.tvTextPrize);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("Ice cream at 18:00", text.getText().toString());
        // Finishing the group task records a last-updated time, checked only as positive.
        assertTrue(db().query().getGroupTaskById(morning).getLastUpdatedTime() > 0);

        // The back button hides the prize and shows the group-task list again with Morning still
        // in it.
        activity.findViewById(R.id.fabBackToGroupTasks).performClick();
        advance(100);
        assertEquals(View.GONE, activity.getPrizeView().getVisibility());
        assertEquals(asList("Morning"), rowTexts(list(activity, R.id.childGroupTasks), R.id.tvGroupTaskName));
    }

    /** Ticks the one task of the first group task again with the given prize; back to the list after. */
    private static View win(ChildActivity activity, int groupTaskId, String prize) {
        DBHelper db = db();
        db.update().groupTaskPrize(groupTaskId, prize);
        // The one task is unticked first, so the tap below ticks it again and completes the group
        // task on every call.
        db.update().taskDone(tasksOf(groupTaskId).get(0).getId(), false);
        tapRow(list(activity, R.id.childGroupTasks), 0);
        tapRow(list(activity, R.id.childTasks), 0);
        // TICK plus 3200, plus tapRow's 100 ms, reaches 6700 ms after the tap, past the 6400 ms at
        // which the prize shows.
        advance(TICK + 3200);
        View prizeView = activity.getPrizeView();
        assertEquals(View.VISIBLE, prizeView.getVisibility());
        return prizeView;
    }

    /**
     * The cast needs the player fragment's root view to be a TextView; the id of the video being
     * played is read from its text.
     */
    private static String playedVideo(ChildActivity activity) {
        Fragment player = activity.getSupportFragmentManager().findFragmentById(R.id.flVideoPrize);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.flVideoPrize).getVisibility());
        return ((TextView) player.getView()).getText().toString();
    }

    /**
     * Back returns to the group-task list, which the next call of win needs because it taps that
     * list's first row.
     */
    private static void back(ChildActivity activity) {
        activity.onBackPressed();
        advance(100);
    }

    // The stored prize strings: none, text, image (missing or saved), animation, videos in order
    @Test
    public void eachStoredPrizeKindIsShown() {
        int ann = addChild("Ann", "id_ghost");
        int morning = addGroupTask(ann, "Morning", ALL_DAYS, "9:00", "11:00", null, "Wash");
        ChildActivity activity = startChildActivity(ann).get();
        TextView text = (TextView) activity.findViewById(R.id.tvTextPrize);

        // A null prize falls back to the all-tasks-done text.
        win(activity, morning, null);
        assertEquals(context().getString(R.string.all_tasks_done), text.getText().toString());
        back(activity);

        // An image prize whose file was never saved shows the loading error in the text view.
        win(activity, morning, "image:prize_missing");
        assertEquals(context().getString(R.string.eror_loading_image), text.getText().toString());
        back(activity);

        // An 8x8 bitmap is stored under the file name the next prize refers to, so the image view
        // is shown and the text is hidden.
        new ImageHelper(context()).setFileName("prize_saved").save(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        View prize = win(activity, morning, "image:prize_saved");
        assertEquals(View.VISIBLE, prize.findViewById(R.id.ivImagePrize).getVisibility());
        assertEquals(View.GONE, text.getVisibility());
        back(activity);

        // The animation prize carries a drawable resource id as a number; the shadow confirms that
        // the view's drawable was created from that id.
        prize = win(activity, morning, "animation:" + R.drawable.character_snail_prize);
        ImageView animation = (ImageView) prize.findViewById(R.id.givAnimationPrize);
        assertEquals(View.VISIBLE, animation.getVisibility());
        assertEquals(R.drawable.character_snail_prize, shadowOf(animation.getDrawable()).getCreatedFromResId());
        back(activity);

        // In order, each win plays the video after the stored last one: with none stored it plays
        // vidA, then vidB is played and stored, and a stored vidC, the last one, wraps round to
        // vidA.
        String videos = "video:order:videos:vidA:vidB:vidC";
        win(activity, morning, videos);
        assertEquals("vidA", playedVideo(activity));
        back(activity);
        win(activity, morning, videos);
        assertEquals("vidB", playedVideo(activity));
        assertEquals("vidB", db().query().getGroupTaskById(morning).getLastVideoId());
        back(activity);
        db().update().groupTaskLastVideoId(morning, "vidC");
        win(activity, morning, videos);
        assertEquals("vidA", playedVideo(activity));
    }

    // A playlist prize reaches the player with a video of that playlist (in order, the
    // playlists are chained: after the last video of the first comes the first of the second)
    @Test
    public void playlistPrizeIsFetchedFromTheDataApiAndPlayed() throws InterruptedException {
        // LocalServers.start brings up local servers that answer the playlist requests made by
        // this test.
        LocalServers.start();
        int ann = addChild("Ann", "id_ghost");
        int morning = addGroupTask(ann, "Morning", ALL_DAYS, "9:00", "11:00", null, "Wash");
        // With lclCartn003 stored as the last video, ordered play is expected to move on to the
        // second playlist.
        db().update().groupTaskLastVideoId(morning, "lclCartn003");
        ChildActivity activity = startChildActivity(ann).get();
        win(activity, morning, "video:order:playlists:PLuspevaykaLocalCartoons01:PLuspevaykaLocalSongs0002");
        // The playlists load off the main thread, so the loop sleeps real time and advances the
        // clock in 20 ms steps, up to 200 rounds (about 4 s), until the player fragment appears.
        for (int i = 0; i < 200 && activity.getSupportFragmentManager().findFragmentById(R.id.flVideoPrize) == null; i++) {
            Thread.sleep(20);
            advance(20);
        }
        assertEquals("lclSongs001", playedVideo(activity));
        assertEquals("lclSongs001", db().query().getGroupTaskById(morning).getLastVideoId());

        // back to the list while the playlists still load
        back(activity);
        // This win goes back to the list before its playlists have loaded; the 2 s wait that
        // follows lets the load finish, and the prize must stay hidden.
        win(activity, morning, "video:order:playlists:PLuspevaykaLocalSongs0002:PLuspevaykaLocalCartoons01:PLuspevaykaLocalNature003");
        back(activity);
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            advance(20);
        }
        assertEquals(View.GONE, activity.getPrizeView().getVisibility());
    }

    // Job 31
    @Test
    public void pickerWheelSwitchesToAnotherChild() {
        int ann = addChild("Ann", "id_ghost");
        int ben = addChild("Ben", "id_ghost");
        addGroupTask(ann, "Morning", ALL_DAYS, "9:00", "11:00", null, "Wash");
        addGroupTask(ben, "Reading", ALL_DAYS, "9:00", "11:00", null, "Read");
        ChildActivity activity = startChildActivity(ann).get();
        assertEquals(asList("Morning"), rowTexts(list(activity, R.id.childGroupTasks), R.id.tvGroupTaskName));

        // Row 1 of the child picker is Ben, the second child added; after 3000 ms his group tasks
        // replace Ann's.
        tapRow(activity.getChildPicker(), 1);
        advance(3000);
        assertEquals(asList("Reading"), rowTexts(list(activity, R.id.childGroupTasks), R.id.tvGroupTaskName));
    }

    // Job 32
    @Test
    public void characterChosenInTheDialogIsStoredAndShown() {
        // With no character stored, opening a group task brings up the character dialog, which is
        // then fetched by its tag.
        int ann = addChild("Ann", null);
        addGroupTask(ann, "Morning", ALL_DAYS, "9:00", "11:00", null, "Wash");
        ChildActivity activity = openFirstGroupTask(ann);
        SelectCharacterDialog dialog = (SelectCharacterDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(SelectCharacterDialog.TAG);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        // One scroll right moves the selection from position 0 to position 1, the snail, whose id
        // the positive button stores.
        alert.findViewById(R.id.scrollRight).performClick();
        advance(2000);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        advance(100);
        assertEquals("id_snail", db().query().getChildById(ann).getSelectedCharacterID());
        ImageView shown = activity.getSelectedCharacterView();
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(R.drawable.character_snail_move_0, shadowOf(shown.getDrawable()).getCreatedFromResId());

        // A tap on the shown character reopens the dialog with the stored character, position 1,
        // preselected.
        shown.performClick();
        advance(100);
        dialog = (SelectCharacterDialog) activity.getSupportFragmentManager().findFragmentByTag(SelectCharacterDialog.TAG);
        assertEquals(1, dialog.getCharacterSelectorAdapter().getSelectedPosition());
    }
}
