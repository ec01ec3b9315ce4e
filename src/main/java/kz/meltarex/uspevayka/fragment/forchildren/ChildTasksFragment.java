/*
 * Shows one group of a child's tasks as a list, with a countdown bar, and drives a map on the host
 * activity where the child's character walks from flag to flag as tasks are done. onCreate loads
 * the group from the database by the id in the arguments. onCreateView builds the list with an
 * anonymous adapter subclass whose hooks draw the flags, place and animate the character, and show
 * the prize once every task is done. The prize comes from a colon-separated string on the group:
 * text, an image file, an animation resource, or a YouTube video picked from listed ids or from
 * fetched playlists. An in-turn video choice is saved to the database, so the next full completion
 * plays the following video.
 */
package kz.meltarex.uspevayka.fragment.forchildren;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import java.util.ArrayList;
import java.util.Calendar;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.ChildActivity;
import kz.meltarex.uspevayka.adapter.ChildTasksAdapter;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.helper.ImageHelper;
import kz.meltarex.uspevayka.model.GroupTask;
import kz.meltarex.uspevayka.model.YouTubeContent;
import kz.meltarex.uspevayka.widget.GroupTaskTimeLeftWidget;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class ChildTasksFragment extends Fragment {
    /**
     * Arguments key for the group task id; onCreate reads it from getArguments, so a fragment made
     * without the arguments from newInstance fails there.
     */
    public final static String ARG_ID = "arg_id";
    /**
     * Optional arguments key for the transition name set on the countdown bar so it can take part
     * in a shared-element transition.
     */
    public static final String ARG_SHARED_VIEW_NAME = "arg_shared_view_name";
    /**
     * Prize views are looked up again in the activity's prize view each time showPrize runs; the
     * video callbacks read the loading bar, video container and text, so they depend on showPrize
     * having run first.
     */
    private ProgressBar mPBPrizeLoading;
    private GifImageView mGifPrize;
    private ImageView mImagePrize;
    private FrameLayout mVideoPrize;
    private TextView mTextPrize;
    private ChildActivity mChildActivity;
    /**
     * Set once the activity's ad has been shown, so each fragment instance shows it at most once.
     */
    private boolean mIsAdShown;
    private DBHelper mDbHelper;
    private GroupTask mCurrentGroupTask;
    private ChildTasksAdapter childTasksAdapter;
    /**
     * The move played last, kept so the next animated step picks a different one when the
     * character has more than one move.
     */
    private kz.meltarex.uspevayka.model.Character.Moving mLastMoving;
    private String mTransitionName;
    public static final String TAG = "ChildTasksFragment";

    /**
     * Builds the fragment with its arguments: id selects the group task and transitionName is
     * stored for the countdown bar.
     */
    public static ChildTasksFragment newInstance(int id, String transitionName) {
        ChildTasksFragment fragment = new ChildTasksFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ID, id);
        args.putString(ARG_SHARED_VIEW_NAME, transitionName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads the group task before any view exists, since onCreateView and the adapter hooks read
     * it. The host must be a ChildActivity, or the cast throws. When mCurrentGroupTask ends up
     * null, onCreateView builds no adapter.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        mChildActivity = (ChildActivity) getActivity();
        mDbHelper = new DBHelper(getActivity());
        mCurrentGroupTask = mDbHelper.query().getGroupTaskById(args.getInt(ARG_ID));
        // Without the key, mTransitionName stays null.
        if (args.containsKey(ARG_SHARED_VIEW_NAME)) {
            mTransitionName= args.getString(ARG_SHARED_VIEW_NAME);
        }
    }

    /**
     * Inflates the list, starts the countdown on the time-left bar, attaches the adapter and asks
     * the activity to show the character dialog if needed, each time the view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_child_tasks, container, false);
        //setup timer
        ProgressBar progressBar = (ProgressBar)rootView.findViewById(R.id.pbTimeLeft);
        // setTransitionName exists only from API 21, so older devices get no shared-element name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            progressBar.setTransitionName(mTransitionName);
        GroupTaskTimeLeftWidget timeLeftWidget = new GroupTaskTimeLeftWidget(mCurrentGroupTask, progressBar);
        timeLeftWidget.show();

        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.childTasks);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(dividerItemDecoration);

        // Without a group no adapter is attached, so the list stays empty and
        // onConfigurationChanged skips the map.
        if (mCurrentGroupTask != null) {
            // The adapter gets the group id; the four methods below override its hooks and read
            // its fields such as mTasks, the position lists and the sizes.
            childTasksAdapter = new ChildTasksAdapter(getActivity(), mCurrentGroupTask.getId()) {
                // Stores the character's top-left corner for the current done count in
                // mCharacterXPosition and mCharacterYPosition for moveCharacter. Between start and
                // finish it centres the character on the last done task's point: x - f/2 - (w -
                // f)/2 equals x - w/2, so with x 300, flag 40 and width 100 the left edge is 250.
                // In landscape the map is turned: screen x comes from mYPositions, screen y from
                // the map width less mXPositions and the status bar, plus a quarter flag.
                @Override
                public void findPositionToCharacter() {
                    if (getDoneTasksCount() > 0 && getDoneTasksCount() < getItemCount()) {
                        mCharacterXPosition = (int) (mIsInPortraitOrientation ? mXPositions.get(getDoneTasksCount() - 1) : mYPositions.get(getDoneTasksCount() - 1)).floatValue() - mFlagSize / 2 - (mCharacterWidthPx - mFlagSize) / 2;
                        mCharacterYPosition = (int) (mIsInPortraitOrientation ? mYPositions.get(getDoneTasksCount() - 1) : mMapAbsoluteWidthPx - mXPositions.get(getDoneTasksCount() - 1) - mStatusBarHeightPx + mFlagSize / 4) - mFlagSize / 2 - (mCharacterHeightPx - mFlagSize) / 2;
                    } else if (getDoneTasksCount() == 0) {
                        mCharacterXPosition = 0;
                        mCharacterYPosition = mIsInPortraitOrientation ? 0 : mMapAbsoluteWidthPx - mCharacterHeightPx - mStatusBarHeightPx;
                    } else if (getDoneTasksCount() == getItemCount()) {
                        mCharacterXPosition = mIsInPortraitOrientation ? mMapAbsoluteWidthPx / 2 - mCharacterWidthPx / 2 : mMapAbsoluteHeightPx - mCharacterWidthPx + mStatusBarHeightPx;
                        mCharacterYPosition = mIsInPortraitOrientation ? mMapAbsoluteHeightPx - mCharacterHeightPx : mMapAbsoluteWidthPx / 2 - mStatusBarHeightPx - mCharacterHeightPx / 2;
                    }
                }

                // Handles only landscape and portrait; any other value leaves the map and
                // character unchanged. It places the character at once with no animation, then
                // redraws the start flag, the finish flag and one flag for each task but the last.
                @Override
                public void setupMap(int orientation) {
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE || orientation == Configuration.ORIENTATION_PORTRAIT) {
                        mIsInPortraitOrientation = orientation == Configuration.ORIENTATION_PORTRAIT;
                        moveCharacter(true, false);
                        RelativeLayout relativeLayout = (RelativeLayout) mChildActivity.getMapView().findViewById(R.id.rlMapFlags);
                        // Old flags are removed before drawing, so calling this again after a
                        // rotation never stacks flags, and mFlagsImageViews holds only the new ones.
                        relativeLayout.removeAllViews();
                        mFlagsImageViews.clear();
                        ImageView flagStart = new ImageView(getActivity());
                        ImageView flagFinish = new ImageView(getActivity());

                        flagStart.setImageResource(R.drawable.map_start);
                        flagStart.setLayoutParams(new RelativeLayout.LayoutParams(mFlagSize, mFlagSize));
                        ((RelativeLayout.LayoutParams) flagStart.getLayoutParams()).setMargins(0, mIsInPortraitOrientation ? 0 : mMapAbsoluteWidthPx - mFlagSize - mStatusBarHeightPx, 0, 0);
                        relativeLayout.addView(flagStart);

                        flagFinish.setImageResource(R.drawable.map_finish);
                        flagFinish.setLayoutParams(new RelativeLayout.LayoutParams(mFlagSize, mFlagSize));
                        ((RelativeLayout.LayoutParams) flagFinish.getLayoutParams()).setMargins(mIsInPortraitOrientation ? mMapAbsoluteWidthPx / 2 - mFlagSize / 2 : mMapAbsoluteHeightPx - mFlagSize + mStatusBarHeightPx, mIsInPortraitOrientation ? mMapAbsoluteHeightPx - mFlagSize : mMapAbsoluteWidthPx / 2 - mStatusBarHeightPx - mFlagSize / 2, 0, 0);
                        relativeLayout.addView(flagFinish);

                        ArrayList<Integer> availableFlags = new ArrayList<>();
                        availableFlags.add(R.drawable.map_flag_1);
                        availableFlags.add(R.drawable.map_flag_2);
                        availableFlags.add(R.drawable.map_flag_3);
                        availableFlags.add(R.drawable.map_flag_4);
                        availableFlags.add(R.drawable.map_flag_5);
                        availableFlags.add(R.drawable.map_flag_6);
                        availableFlags.add(R.drawable.map_flag_7);
                        ArrayList<Integer> usedFlags = new ArrayList<>();
                        // Flag i marks task i-1 done, so mTasks.size() - 1 flags are made and
                        // mFlagsImageViews index done-1 is the flag the character stands on; the
                        // last task uses the finish flag instead.
                        for (int i = 1; i < mTasks.size(); i++) {
                            ImageView imageView = new ImageView(getActivity());
                            ImageView tempImageView = new ImageView(getActivity());
                            Integer randomInt = 0;
                            // Retries while the pick is already used and unused images remain;
                            // once all seven are used, repeats are accepted, so the loop ends for
                            // any number of tasks.
                            do {
                                randomInt = availableFlags.get((int) (Math.random() * 7));
                            } while (usedFlags.size() < availableFlags.size() && usedFlags.contains(randomInt));
                            usedFlags.add(randomInt);

                            // The drawable is loaded through a throwaway ImageView and set as
                            // background, which is drawn to the view's bounds and so fills the
                            // mFlagSize square.
                            tempImageView.setImageResource(randomInt);
                            imageView.setBackground(tempImageView.getDrawable());

                            imageView.setLayoutParams(new RelativeLayout.LayoutParams(mFlagSize, mFlagSize));
                            ((RelativeLayout.LayoutParams) imageView.getLayoutParams()).setMargins((int) (mIsInPortraitOrientation ? mXPositions.get(i - 1) - mFlagSize / 2 : mYPositions.get(i - 1) - mFlagSize / 2), (int) (mIsInPortraitOrientation ? mYPositions.get(i - 1) - mFlagSize / 2 : mMapAbsoluteWidthPx - mXPositions.get(i - 1) - mStatusBarHeightPx + mFlagSize / 4 - mFlagSize / 2), 0, 0);
                            mFlagsImageViews.add(imageView);
                            relativeLayout.addView(imageView);
                        }
                    }
                }

                @Override
                public void moveCharacter(boolean isTaskDone, final boolean animate) {
                    final boolean isAllTasksDone;
                    if (getDoneTasksCount() == getItemCount())
                        isAllTasksDone = true;
                    else
                        isAllTasksDone = false;
                    kz.meltarex.uspevayka.model.Character.Moving moving = null;
                    int movingTime = 0;
                    if (mChildActivity.getChildCharacter() != null && animate) {

                        // A random move, redrawn while it equals the last one; with a single move
                        // the repeat is accepted.
                        do {
                            int movingPosition = (int) (Math.random() * mChildActivity.getChildCharacter().getMoves().size());
                            moving = mChildActivity.getChildCharacter().getMoves().get(movingPosition);
                        } while (moving == mLastMoving && mChildActivity.getChildCharacter().getMoves().size() > 1);
                        movingTime = moving.movingTime;
                        mChildActivity.getCharacterOnMap().setImageResource(moving.resourceId);
                        // Mirrored to face left in portrait on even done counts, and in landscape
                        // when isTaskDone is false.
                        boolean isLeftDirection = getDoneTasksCount() % 2 == 0 && mIsInPortraitOrientation || (!isTaskDone && !mIsInPortraitOrientation);
                        mChildActivity.getCharacterOnMap().setScaleX(isLeftDirection ? -1 : 1);
                    }
                    // Stored even when null, so after a non-animated call any move may come next.
                    mLastMoving = moving;
                    findPositionToCharacter();
                    final kz.meltarex.uspevayka.model.Character.Moving finalMoving = moving;
                    final int finalMovingTime = movingTime;
                    // Waits pauseBeforeStart, then slides for movingTime minus that pause, so the
                    // move ends movingTime after the call: with 2000 and 500 it starts at 500 and
                    // lasts 1500. Teleporting moves, non-animated calls and a missing character
                    // get duration 0, a jump.
                    int animationStartDelay = moving != null ? moving.pauseBeforeStart : 0;

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            mChildActivity.getCharacterOnMap().animate().x(mCharacterXPosition).y(mCharacterYPosition).setDuration(animate && finalMoving != null && !finalMoving.isTeleported ? finalMovingTime - finalMoving.pauseBeforeStart : 0).start();
                        }
                    }, animationStartDelay);
                    if (animate) {
                        hideFab();
                        // The map stays up for the move, plus three seconds when the last task is
                        // done, during which the happy image set next is shown.
                        mChildActivity.showMap(((isAllTasksDone) ? 3000 : 0) + movingTime);
                        if (isAllTasksDone) {
                            mChildActivity.getPrizeView().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (mChildActivity.getChildCharacter() != null)
                                        mChildActivity.getCharacterOnMap().setImageResource(mChildActivity.getChildCharacter().getHappyResourceId());
                                }
                            }, movingTime);
                        }

                        // Flag pulse: grows to 1.2 over 750 ms, then the second animation, offset
                        // by 750 ms, shrinks it back, 1.5 s in all around the flag's centre.
                        ScaleAnimation scaleOutAnimation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        // Duration is in Milliseconds
                        scaleOutAnimation.setDuration(750);

                        ScaleAnimation scaleInAnimation = new ScaleAnimation(1.2f, 1.0f, 1.2f, 1.0f,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        // Duration is in Milliseconds
                        scaleInAnimation.setDuration(750);
                        scaleInAnimation.setStartOffset(750);

                        AnimationSet scaleOutScaleInAnimationSet = new AnimationSet(true);
                        scaleOutScaleInAnimationSet.setInterpolator(new LinearInterpolator());
                        scaleOutScaleInAnimationSet.addAnimation(scaleOutAnimation);
                        scaleOutScaleInAnimationSet.addAnimation(scaleInAnimation);

                        // Only intermediate flags pulse: none is reached at zero done, and the
                        // finish flag is not in mFlagsImageViews.
                        if (getDoneTasksCount() != 0 && !isAllTasksDone)
                            mFlagsImageViews.get(getDoneTasksCount() - 1).startAnimation(scaleOutScaleInAnimationSet);
                        // Runs when the map's time ends; getActivity is checked because the
                        // fragment may have been detached by then.
                        mChildActivity.getPrizeView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    if (isAllTasksDone) {
                                        // The completion time is saved to the group before the
                                        // prize is shown.
                                        mDbHelper.update().groupTaskLastUpdatedTime(mCurrentGroupTask.getId(), Calendar.getInstance().getTimeInMillis());
                                        showPrize();

                                    } else {
                                        if (((ChildActivity) getActivity()).getChildCharacter() != null)
                                            mChildActivity.getCharacterOnMap().setImageResource(((ChildActivity) getActivity()).getChildCharacter().getDefaultResourceId());
                                    }
                                    showFab();
                                    // The ad shows when exactly one task is left in a list of more
                                    // than two: with 5 tasks, right after the fourth is done.
                                    if (!mIsAdShown && !isAllTasksDone && getItemCount() > 2 && getDoneTasksCount() == getItemCount() - 1) {
                                        ((ChildActivity) getActivity()).showAd();
                                        mIsAdShown = true;
                                    }
                                }
                            }
                        }, ((isAllTasksDone) ? 3000 : 0) + finalMovingTime);
                    }
                }

                @Override
                public void showPrize() {
                    final View prizeView = ((ChildActivity) getActivity()).getPrizeView();
                    mPBPrizeLoading = (ProgressBar) prizeView.findViewById(R.id.pbLoadingPrize);
                    mPBPrizeLoading.setVisibility(View.VISIBLE);
                    mGifPrize = (GifImageView) prizeView.findViewById(R.id.givAnimationPrize);
                    mGifPrize.setVisibility(View.GONE);
                    mImagePrize = (ImageView) prizeView.findViewById(R.id.ivImagePrize);
                    mImagePrize.setVisibility(View.GONE);
                    mVideoPrize = (FrameLayout) prizeView.findViewById(R.id.flVideoPrize);
                    mVideoPrize.setVisibility(View.GONE);
                    mTextPrize = (TextView) prizeView.findViewById(R.id.tvTextPrize);
                    mTextPrize.setVisibility(View.GONE);
                    if (mCurrentGroupTask.getPrize() == null) {
                        mPBPrizeLoading.setVisibility(View.GONE);
                        mTextPrize.setText(R.string.all_tasks_done);
                        mTextPrize.setVisibility(View.VISIBLE);
                    }
                    else {
                        String[] prizeParams = mCurrentGroupTask.getPrize().split(":");
                        switch (prizeParams[0]) {
                            // Video prizes read video:<mode>:<kind>:<id>:<id>..., where mode
                            // "order" means in turn and anything else random, and kind "videos" or
                            // "playlists" says what the ids are.
                            case "video":
                                String[] videoIds;
                                boolean isChosenInOrder = prizeParams[1].equals("order");
                                videoIds = new String[prizeParams.length - 3];
                                System.arraycopy(prizeParams, 3, videoIds, 0, prizeParams.length - 3);
                                switch (prizeParams[2]) {
                                    case "videos":
                                        String videoId = null;
                                        // In turn: the id after the stored last one, wrapping to
                                        // the start; with a,b,c and last c, index 3 wraps to 0,
                                        // giving a. A stored id no longer listed restarts at the
                                        // first. The choice is saved to the group and the database
                                        // for next time.
                                        if (isChosenInOrder) {
                                            if (mCurrentGroupTask.getLastVideoId() != null) {
                                                for (int i = 0; i < videoIds.length; i++) {
                                                    if (videoIds[i].equals(mCurrentGroupTask.getLastVideoId())) {
                                                        int index = i + 1 >= videoIds.length ? i + 1 - videoIds.length : i + 1;
                                                        videoId = videoIds[index];
                                                        break;
                                                    }
                                                }
                                                if (videoId == null)
                                                    videoId = videoIds[0];
                                            } else
                                                videoId = videoIds[0];
                                            mCurrentGroupTask.setLastVideoId(videoId);
                                            mDbHelper.update().groupTaskLastVideoId(mCurrentGroupTask.getId(), videoId);
                                        } else {
                                            // Random: any listed id, repeats allowed.
                                            videoId = videoIds[(int) (Math.random() * videoIds.length)];
                                        }
                                        playVideo(videoId);
                                        break;
                                    case "playlists":
                                        // Order 0 starts the in-turn chain over every playlist; -1
                                        // asks for one random playlist.
                                        if (videoIds.length > 0)
                                            playVideoFromPlaylist(videoIds, isChosenInOrder ? 0 : -1);
                                        break;
                                }
                                break;
                            case "animation":
                                mPBPrizeLoading.setVisibility(View.GONE);
                                // The parameter is parsed as a drawable resource id.
                                mGifPrize.setImageResource(Integer.parseInt(prizeParams[1]));
                                mGifPrize.setVisibility(View.VISIBLE);
                                break;
                            case "image":
                                mPBPrizeLoading.setVisibility(View.GONE);
                                // The parameter is a file name; when loading gives null, an error
                                // text shows instead.
                                Bitmap bitmap = new ImageHelper(getActivity()).setFileName(prizeParams[1]).load();
                                if (bitmap != null) {
                                    mImagePrize.setImageBitmap(bitmap);
                                    mImagePrize.setVisibility(View.VISIBLE);
                                } else {
                                    mTextPrize.setText(R.string.eror_loading_image);
                                    mTextPrize.setVisibility(View.VISIBLE);
                                }
                                break;
                            case "text":
                                mPBPrizeLoading.setVisibility(View.GONE);
                                // All that follows the type, as the text may hold ":" itself.
                                mTextPrize.setText(mCurrentGroupTask.getPrize().substring(prizeParams[0].length() + 1));
                                mTextPrize.setVisibility(View.VISIBLE);
                                break;
                        }
                    }

                    // Runs after every case, so video prizes appear with the loading bar still up.
                    mChildActivity.showPrize();
                }
            };
            recyclerView.setAdapter(childTasksAdapter);
        }

        mChildActivity.showSelectCharacterDialogFragmentIfNecessary(false);
        return rootView;
    }

    /**
     * Sets the activity's controls for this screen: the FAB shown, the chosen character's view
     * only when a character exists, and the child picker hidden.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mChildActivity.showFab();
        mChildActivity.getSelectedCharacterView().setVisibility(mChildActivity.getChildCharacter() != null ? View.VISIBLE : View.GONE);
        mChildActivity.getChildPicker().setVisibility(View.GONE);
    }

    /**
     * Redraws flags and character for the new orientation through the adapter's setupMap.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (childTasksAdapter != null)
            childTasksAdapter.setupMap(newConfig.orientation);
    }

    /**
     * Puts a new YouTube player fragment into the prize panel's video container, replacing any
     * earlier one, then initializes it with the app's key. On success the player goes to the
     * activity, the loading bar hides, the container shows and the video plays full screen; on
     * failure the not-uploaded text shows.
     */
    private void playVideo(String videoId) {
        final String id = videoId;
        YouTubePlayerSupportFragment youTubePlayerFragment = YouTubePlayerSupportFragment.newInstance();
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flVideoPrize, youTubePlayerFragment).commit();

        // Initializing video player with developer key
        youTubePlayerFragment.initialize(getString(R.string.DEVELOPER_KEY), new YouTubePlayer.OnInitializedListener() {

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, final YouTubePlayer player, boolean wasRestored) {
                // A restored player is left as it is, with no new video loaded.
                if (!wasRestored) {
                    ((ChildActivity) getActivity()).setYPlayer(player);
                    player.setOnFullscreenListener(new YouTubePlayer.OnFullscreenListener() {
                        @Override
                        public void onFullscreen(boolean isFullscreen) {
                            // While full screen the player may control orientation; on leaving
                            // full screen the flags are cleared.
                            player.setFullscreenControlFlags(isFullscreen ? YouTubePlayer.FULLSCREEN_FLAG_CONTROL_ORIENTATION : 0);
                        }
                    });
                    mPBPrizeLoading.setVisibility(View.GONE);
                    mVideoPrize.setVisibility(View.VISIBLE);
                    player.loadVideo(id);
                    player.setFullscreen(true);
                    player.play();
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult result) {
                mPBPrizeLoading.setVisibility(View.GONE);
                mTextPrize.setText(R.string.videos_are_not_uploaded);
                mTextPrize.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Fetches one playlist and adds its video ids to the shared YouTubeContent list. With order -1
     * it fetches a random playlist and plays a random video from it. With order n it walks the
     * playlists in turn, each response calling the next, and after the last plays the video after
     * the stored last id in the combined list. Example: playlists [a,b] and [c] give a,b,c; last b
     * gives c, last c wraps to a.
     */
    private void playVideoFromPlaylist(final String[] ids, final int order) {
        // The list is static and shared, so it is cleared at the start of each chain (order 0 or
        // -1) and only added to by later steps.
        if (order <= 0)
            YouTubeContent.clearVideos();

        // Each fetch has its own queue, stopped once its answer (or error) is in.
        final RequestQueue queue = Volley.newRequestQueue(getActivity());
        // Request a string response from the provided URL.
        final String urlGetPlaylistItems = "https://www.googleapis.com/youtube/v3/playlistItems?playlistId=" + ((order == -1) ? ids[(int) (Math.random() * ids.length)] : ids[order]) + "&maxResults=50&part=snippet%2CcontentDetails&key=" + getResources().getString(R.string.DEVELOPER_KEY);
        // One page of at most 50 items is requested, so a longer playlist adds only its first 50
        // videos.
        StringRequest getVideosRequest = new StringRequest(Request.Method.GET, urlGetPlaylistItems,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String stringResponse) {
                        queue.stop();
                        // The user may have left the screen while the playlist was loading.
                        if (getActivity() == null)
                            return;
                        JSONObject response = null;
                        try {
                            response = new JSONObject(stringResponse);
                            JSONArray items = response.getJSONArray("items");
                            // Each item's video id comes from contentDetails; a missing snippet,
                            // thumbnails or contentDetails object throws and ends the chain in the
                            // catch below.
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                JSONObject snippet = item.getJSONObject("snippet");
                                String title = snippet.optString("title");
                                // Private or removed videos come without a medium thumbnail.
                                JSONObject thumbnails = snippet.getJSONObject("thumbnails");
                                JSONObject medium = thumbnails.optJSONObject("medium");
                                String thumbnail = medium != null ? medium.optString("url") : null;

                                JSONObject contentDetails = item.getJSONObject("contentDetails");
                                String id = contentDetails.optString("videoId");

                                YouTubeContent.YouTubeVideo youTubeVideo = new YouTubeContent.YouTubeVideo(id);
                                YouTubeContent.addVideo(youTubeVideo);
                            }
                            // Random mode: the list holds only this playlist, since it was cleared
                            // at order -1.
                            if (order == -1) {
                                playVideo(YouTubeContent.VIDEO_ITEMS.get((int) (Math.random() * YouTubeContent.VIDEO_ITEMS.size())).id);
                            }
                            else if (order == ids.length - 1) { //check if it is the last playlist
                                // Last playlist reached: the same wrap-around choice as the
                                // "videos" case over the combined list, saved for the next
                                // completion.
                                String videoId = null;
                                if (mCurrentGroupTask.getLastVideoId() != null) {
                                    for (int i = 0; i < YouTubeContent.VIDEO_ITEMS.size(); i++) {
                                        if (YouTubeContent.VIDEO_ITEMS.get(i).id.equals(mCurrentGroupTask.getLastVideoId())) {
                                            int index = i + 1 >= YouTubeContent.VIDEO_ITEMS.size() ? i + 1 - YouTubeContent.VIDEO_ITEMS.size() : i + 1;
                                            videoId = YouTubeContent.VIDEO_ITEMS.get(index).id;
                                            break;
                                        }
                                    }
                                    if (videoId == null)
                                        videoId = YouTubeContent.VIDEO_ITEMS.get(0).id;
                                } else
                                    videoId = YouTubeContent.VIDEO_ITEMS.get(0).id;
                                mCurrentGroupTask.setLastVideoId(videoId);
                                mDbHelper.update().groupTaskLastVideoId(mCurrentGroupTask.getId(), videoId);
                                playVideo(videoId);
                            }
                            else
                                playVideoFromPlaylist(ids, order + 1);
                        } catch (JSONException e) {
                            // A malformed response stops the chain; as on a network error, the
                            // loading bar stays visible and a toast is shown.
                            e.printStackTrace();
                            Toast.makeText(getActivity(), R.string.error_loading_playlists, Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The queue is stopped on error as on success; the toast is skipped when the
                // fragment is detached.
                queue.stop();
                if (getActivity() != null)
                    Toast.makeText(getActivity(), R.string.error_loading_playlists, Toast.LENGTH_SHORT).show();

            }
        });
// Add the request to the RequestQueue.
        queue.add(getVideosRequest);
    }

    /**
     * Guarded by getActivity, so a call while detached does nothing.
     */
    private void hideFab() {
        if (getActivity() != null)
            mChildActivity.hideFab();
    }

    /**
     * Forwards to the activity without a check; the delayed step in moveCharacter calls it only
     * after its own getActivity check.
     */
    private void showFab() {
        mChildActivity.showFab();
    }
}
