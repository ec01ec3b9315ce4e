/*
 * Runs the child's screen: a child picker, a content frame that swaps between the group tasks list
 * and one group task's tasks, a timed map overlay, a prize overlay and a character chooser.
 * setChild sets mChildId and mChildCharacter, which the picker, the fragments, the dialog and the
 * DB update all read. So setChild must run before setupFragment(false, ...), which builds the list
 * for the current mChildId. mCurrentFragment tracks what the frame shows, and back presses and
 * character visibility depend on it. The activity also owns the billing processor, the ad view and
 * the prize video player, and releases them in onDestroy.
 */
package kz.meltarex.uspevayka.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.transition.ChangeBounds;
import android.transition.ChangeImageTransform;
import android.transition.ChangeTransform;
import android.transition.Fade;
import android.transition.TransitionSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdView;
import com.google.android.youtube.player.YouTubePlayer;
import com.yarolegovich.discretescrollview.DiscreteScrollView;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.adapter.ChildSelectorAdapter;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.dialog.SelectCharacterDialog;
import kz.meltarex.uspevayka.fragment.forchildren.ChildGroupTasksFragment;
import kz.meltarex.uspevayka.fragment.forchildren.ChildTasksFragment;
import kz.meltarex.uspevayka.helper.ItemClickSupport;
import kz.meltarex.uspevayka.helper.Purchases;
import kz.meltarex.uspevayka.model.Character;
import kz.meltarex.uspevayka.model.Child;

/**
 * The child's side of the app: today's group tasks of one child, the tasks of one group task with
 * the character walking over a flag map, and the prize when every task is done. Started with the
 * int extra "arg_child_id".
 */
public class ChildActivity extends AppCompatActivity implements
        SelectCharacterDialog.CharacterSelectedListener,
        BillingProcessor.IBillingHandler {

    // Arguments
    private static final String ARG_CHILD_ID = "arg_child_id";

    // UI
    private DiscreteScrollView mChildPicker;
    private View mMapView;
    private ImageView mCharacterOnMap;
    private View mPrizeView;
    private ImageView mSelectedCharacterView;
    private FloatingActionButton mFab;

    // Fragments
    private Fragment mCurrentFragment;

    // Child
    private ChildSelectorAdapter mChildSelectorAdapter;
    /**
     * Holds -1 when the starting intent has no "arg_child_id". It changes only through setChild.
     */
    private int mChildId;
    /**
     * Null when the child is not found, has no character id, or has an id that matches no app
     * character.
     */
    private Character mChildCharacter;

    // DB Helper
    private DBHelper mDbHelper;

    // InApp purchases
    private BillingProcessor billingProcessor;

    // AdMob
    private AdView mAdView;

    // Prize video player
    private YouTubePlayer mYPlayer;

    /**
     * A single shared instance, so removeCallbacks can cancel a pending hide before a new one is
     * posted.
     */
    private final Runnable mHideMapRunnable = new Runnable() {
        @Override
        public void run() {
            mMapView.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_child);

        // Billing
        billingProcessor = new BillingProcessor(this, Purchases.PURCHASE_LICENSE_KEY, this);

        // DB Helper
        mDbHelper = new DBHelper(this);

        // The map stays INVISIBLE rather than GONE, so the character on it is measured before
        // the tasks list reads its size.
        mMapView = findViewById(R.id.flMap);
        mCharacterOnMap = (ImageView) findViewById(R.id.givCharacterOnMap);
        mPrizeView = findViewById(R.id.flPrize);

        mSelectedCharacterView = (ImageView) findViewById(R.id.ivSelectedCharacter);
        mSelectedCharacterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSelectCharacterDialogFragmentIfNecessary(true);
            }
        });

        mFab = (FloatingActionButton) findViewById(R.id.fabBackToGroupTasks);
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupFragment(false, 0, null);
            }
        });

        // Child picker
        mChildSelectorAdapter = new ChildSelectorAdapter(this);
        mChildPicker = (DiscreteScrollView) findViewById(R.id.childPicker);
        mChildPicker.setAdapter(mChildSelectorAdapter);
        ItemClickSupport.addTo(mChildPicker).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                mChildPicker.smoothScrollToPosition(position);
            }
        });

        // setChild runs first because scrollPickerToChild looks up the position of mChildId.
        setChild(getIntent().getIntExtra(ARG_CHILD_ID, -1));
        scrollPickerToChild();

        mChildPicker.addOnItemChangedListener(new DiscreteScrollView.OnItemChangedListener<RecyclerView.ViewHolder>() {
            @Override
            public void onCurrentItemChanged(@Nullable RecyclerView.ViewHolder viewHolder, int adapterPosition) {
                // Only a different child rebuilds the list
                Child child = mChildSelectorAdapter.getChildFromPosition(adapterPosition);
                // Comparing ids stops a rebuild when the picker lands on the child already shown,
                // for example after scrollPickerToChild moved it there.
                if (child != null && child.getId() != mChildId) {
                    mChildSelectorAdapter.setSelectedPosition(adapterPosition);
                    setChild(child.getId());
                    setupFragment(false, 0, null);
                }
            }
        });

        // After recreation, the fragment manager has already restored the content fragment, so
        // only its reference is fetched. Without it, mCurrentFragment would stay null and back
        // would leave the activity even from the tasks screen.
        if (savedInstanceState == null) {
            setupFragment(false, 0, null);
        } else {
            mCurrentFragment = getSupportFragmentManager().findFragmentById(R.id.flChildContent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The notification starts this activity with CLEAR_TOP | SINGLE_TOP, so another child
        // arrives here.
        setIntent(intent);
        // The current mChildId is the fallback, so an intent without the extra reloads the same
        // child.
        setChild(intent.getIntExtra(ARG_CHILD_ID, mChildId));
        scrollPickerToChild();
        setupFragment(false, 0, null);
    }

    private void scrollPickerToChild() {
        int position = mChildSelectorAdapter.getPositionFromChildId(mChildId);
        // getPositionFromChildId gives -1 when the child is not in the picker; the picker then
        // stays where it is.
        if (position != -1) {
            mChildSelectorAdapter.setSelectedPosition(position);
            mChildPicker.scrollToPosition(position);
        }
    }

    /**
     * Makes the child current, with its character from children_table.
     */
    private void setChild(int childId) {
        mChildId = childId;
        mChildCharacter = null;
        Child child = mDbHelper.query().getChildById(childId);
        if (child != null && child.getSelectedCharacterID() != null) {
            // Searches the app characters for the stored id, and the first match wins. A stored id
            // with no match leaves the character null, so the images are cleared.
            for (Character character : Character.getAppCharacters(this)) {
                if (character.getCharacterId().equals(child.getSelectedCharacterID())) {
                    mChildCharacter = character;
                    break;
                }
            }
        }
        showCharacter();
    }

    private void showCharacter() {
        if (mChildCharacter != null) {
            mSelectedCharacterView.setImageResource(mChildCharacter.getDefaultResourceId());
            mCharacterOnMap.setImageResource(mChildCharacter.getDefaultResourceId());
        } else {
            // Clearing both images keeps a previous child's character from showing for a child
            // without one.
            mSelectedCharacterView.setImageDrawable(null);
            mCharacterOnMap.setImageDrawable(null);
        }
    }

    /**
     * Shows the tasks of a group task (with the time-left bar as shared element) or, with
     * showTasks false, the child's group tasks list.
     */
    public void setupFragment(boolean showTasks, int groupTaskId, ProgressBar sharedView) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        Fragment fragment;
        if (showTasks) {
            // The shared element needs Lollipop or later and a view. Otherwise the tasks fragment
            // gets a null transition name and the replace runs without transitions.
            boolean isSupportTransition = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && sharedView != null;
            String transitionName = isSupportTransition ? sharedView.getTransitionName() : null;
            fragment = ChildTasksFragment.newInstance(groupTaskId, transitionName);
            if (isSupportTransition) {
                fragment.setSharedElementEnterTransition(new DetailsTransition());
                fragment.setEnterTransition(new Fade());
                // The exit fade goes on the outgoing fragment and must be set before
                // mCurrentFragment is overwritten below.
                if (mCurrentFragment != null)
                    mCurrentFragment.setExitTransition(new Fade());
                fragmentTransaction.addSharedElement(sharedView, transitionName);
            }
        } else {
            // Returning to the list closes the prize and its player, cancels any pending map hide
            // and makes the map INVISIBLE at once.
            hidePrize();
            mMapView.removeCallbacks(mHideMapRunnable);
            mMapView.setVisibility(View.INVISIBLE);
            fragment = ChildGroupTasksFragment.newInstance(mChildId);
        }
        // Set before commit, which runs later. Calls made in between, such as onBackPressed or
        // onCharacterSelected, already see the new fragment.
        mCurrentFragment = fragment;
        fragmentTransaction.replace(R.id.flChildContent, fragment).commit();
    }

    @Override
    public void onBackPressed() {
        // Back from the tasks (or their prize) returns to the group tasks list
        if (mCurrentFragment instanceof ChildTasksFragment) {
            setupFragment(false, 0, null);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shared element transition between the group tasks list and the tasks screen.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static class DetailsTransition extends TransitionSet {
        public DetailsTransition() {
            // ORDERING_TOGETHER starts the bounds, transform and image changes at the same time.
            setOrdering(ORDERING_TOGETHER);
            addTransition(new ChangeBounds())
                    .addTransition(new ChangeTransform())
                    .addTransition(new ChangeImageTransform());
        }
    }

    /**
     * Map
     */
    public View getMapView() {
        return mMapView;
    }

    public ImageView getCharacterOnMap() {
        return mCharacterOnMap;
    }

    /**
     * Shows the map over the tasks for the given time, then hides it again.
     */
    public void showMap(int ms) {
        // Cancelling first restarts the timer. For example, showMap(2000) and then showMap(1000)
        // 500 ms later hides the map at 1500 ms, not 2000 ms.
        mMapView.removeCallbacks(mHideMapRunnable);
        mMapView.setVisibility(View.VISIBLE);
        mMapView.postDelayed(mHideMapRunnable, ms);
    }

    /**
     * Prize
     */
    public View getPrizeView() {
        return mPrizeView;
    }

    public void showPrize() {
        mPrizeView.setVisibility(View.VISIBLE);
    }

    private void hidePrize() {
        mPrizeView.setVisibility(View.GONE);
        // The player is released before its fragment in flVideoPrize is removed.
        releaseYPlayer();
        Fragment videoFragment = getSupportFragmentManager().findFragmentById(R.id.flVideoPrize);
        if (videoFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(videoFragment).commit();
        }
    }

    public void setYPlayer(YouTubePlayer player) {
        // Kept so hidePrize and onDestroy can release it.
        mYPlayer = player;
    }

    private void releaseYPlayer() {
        if (mYPlayer != null) {
            // Nulling the field after release makes a second releaseYPlayer call do nothing.
            mYPlayer.release();
            mYPlayer = null;
        }
    }

    /**
     * Floating action button: back from the tasks to the group tasks list
     */
    public void showFab() {
        mFab.show();
    }

    public void hideFab() {
        mFab.hide();
    }

    /**
     * Child picker and character
     */
    public DiscreteScrollView getChildPicker() {
        return mChildPicker;
    }

    /**
     * The child's character from children_table, or null when none is chosen.
     */
    public Character getChildCharacter() {
        return mChildCharacter;
    }

    public ImageView getSelectedCharacterView() {
        return mSelectedCharacterView;
    }

    public void showSelectCharacterDialogFragmentIfNecessary(boolean force) {
        // Shows the dialog when forced (a tap on the character) or when no character is chosen
        // yet. The tag lookup stops a second copy from opening.
        if ((force || mChildCharacter == null)
                && getSupportFragmentManager().findFragmentByTag(SelectCharacterDialog.TAG) == null) {
            // The current character id is passed for the dialog to start from, or null when there
            // is none.
            SelectCharacterDialog.newInstance(mChildCharacter != null ? mChildCharacter.getCharacterId() : null)
                    .show(getSupportFragmentManager(), SelectCharacterDialog.TAG);
        }
    }

    @Override
    public void onCharacterSelected(Character character) {
        // The choice is written to the DB for mChildId first, so setChild later reads the same
        // character back.
        mDbHelper.update().childCharacter(mChildId, character.getCharacterId());
        mChildCharacter = character;
        showCharacter();
        // Seen on the tasks screen only
        if (mCurrentFragment instanceof ChildTasksFragment) {
            mSelectedCharacterView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Billing and ads
     */
    public BillingProcessor getBillingProcessor() {
        return billingProcessor;
    }

    public void showAd() {
        // The ad is loaded only once per activity, and the AdView returned is kept for destroy.
        if (mAdView == null) {
            mAdView = MainActivity.loadAdUnlessPurchased(this, billingProcessor, R.id.adViewChild);
        }
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        // A finished purchase refreshes the open character dialog so the bought character appears
        // unlocked.
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(SelectCharacterDialog.TAG);
        if (dialog != null) {
            ((SelectCharacterDialog) dialog).getCharacterSelectorAdapter().notifyDataSetChanged();
            ((SelectCharacterDialog) dialog).onCharacterPurchased();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Do nothing
    }

    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
        // Do nothing
    }

    @Override
    public void onBillingInitialized() {
        // Do nothing
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor gets the result first, and only results it does not handle go to
        // super.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player, the ad and the billing connection before super.onDestroy.
        releaseYPlayer();
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (billingProcessor != null) {
            billingProcessor.release();
        }
        super.onDestroy();
    }
}
