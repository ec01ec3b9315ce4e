/*
 * Hosts the main parent screen. A bottom bar swaps a children, group-tasks or settings fragment
 * into one container, and a floating action menu acts according to the current tab. On each resume
 * the activity may ask for the PIN through CustomPinActivity or switch to child mode;
 * mShouldShowPasswordDialog is a one-shot flag that skips that check after the app's own restart,
 * the intro or a returning activity result. Billing callbacks decide whether the AdMob banner is
 * loaded or hidden. onActivityResult sends PIN, lock-setup and image-crop results to the current
 * fragment or the open dialog, and mCurrentFragment and mCurrentState are always assigned together
 * in onTabSelected.
 */
package kz.meltarex.uspevayka.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.github.omadahealth.lollipin.lib.managers.LockManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabReselectListener;
import com.roughike.bottombar.OnTabSelectListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.adapter.NavigationAdapter;
import kz.meltarex.uspevayka.database.DBHelper;
import kz.meltarex.uspevayka.dialog.AddEditChildDialog;
import kz.meltarex.uspevayka.dialog.AddEditGroupTaskDialog;
import kz.meltarex.uspevayka.dialog.PasswordRecoverySetupDialog;
import kz.meltarex.uspevayka.dialog.RateAppDialog;
import kz.meltarex.uspevayka.dialog.SelectChildToCopyGroupTaskDialog;
import kz.meltarex.uspevayka.fragment.ChildrenFragment;
import kz.meltarex.uspevayka.fragment.forparents.GroupTasksShellFragment;
import kz.meltarex.uspevayka.fragment.forparents.SettingsFragment;
import kz.meltarex.uspevayka.helper.AppHelper;
import kz.meltarex.uspevayka.helper.Purchases;
import kz.meltarex.uspevayka.helper.TasksHelper;
import kz.meltarex.uspevayka.helper.UserTips;
import kz.meltarex.uspevayka.model.Child;

/**
 * The class overrides describeContents and writeToParcel but declares no CREATOR field, and this
 * annotation turns off lint's check for that field.
 */
@SuppressLint("ParcelCreator")
public class MainActivity extends AppCompatActivity implements
        AddEditChildDialog.AddOrEditChildListener,
        AddEditGroupTaskDialog.AddOrEditGroupTaskListener,
        SelectChildToCopyGroupTaskDialog.ChildSelectedListener,
        PasswordRecoverySetupDialog.RecoverySetListener,
        BillingProcessor.IBillingHandler {

    // States
    final String STATE_CHILDREN = "state_children";
    /**
     * These state strings serve as the fragment tags in replace and as the keys that the fab click
     * and back-press logic switch on.
     */
    final String STATE_TASKS = "state_tasks";
    final String STATE_SETTINGS = "state_settings";

    // Arguments
    public static final String ARG_CHECK_PASSWORD = "arg_check_password";
    // Set by the app itself right before it restarts this activity with ARG_CHECK_PASSWORD; an
    // intent from outside the app can't set it
    public static boolean sRestartedByApp;

    // String Constants
    public static final String TAG = "MainActivity";

    // Request codes
    public static final int REQUEST_CODE_ENABLE = 200;
    /**
     * This activity starts only REQUEST_CODE_CHECK requests itself; REQUEST_CODE_ENABLE results
     * are received in onActivityResult and held until the recovery dialog answers.
     */
    public static final int REQUEST_CODE_CHECK = 202;

    // UI
    private BottomBar mBottomBar;

    // Fragments
    private Fragment mCurrentFragment;

    // App lock
    private LockManager<CustomPinActivity> mLockManager;

    // AdMob
    private AdView mAdView;

    // State
    private String mCurrentState;
    /**
     * checkPasswordIfNecessary sets this back to true on every call, so setting it to false skips
     * exactly one resume check.
     */
    private boolean mShouldShowPasswordDialog = true;

    // Floating Action Menu
    private FloatingActionMenu mFab;
    /**
     * Both mini buttons are rebuilt each time the menu opens and are removed when it closes, so
     * they are part of the menu only while it is open.
     */
    private FloatingActionButton mFabCreate;
    private FloatingActionButton mFabSelect;

    // Tooltips
    private TapTargetView mTasksTargetView;

    // DB Helper
    private DBHelper mDbHelper;

    // InApp purchases
    private BillingProcessor billingProcessor;

    // Handling onActivityResult for password recovery
    private int mSavedRequest;
    /**
     * These hold the last REQUEST_CODE_ENABLE result, so onRecoveryInfoSet can pass it to the
     * fragment once the recovery dialog finishes.
     */
    private int mSavedResult;
    private Intent mSavedData;

    // Only the last fab visibility call within a short delay is applied
    private Timer mTimerToCheckLastFabVisibilityCall;

    /**
     * Back is handled in order: first an open menu is closed; on the tasks tab the shell fragment
     * may consume the press; then any other tab returns to the children tab; only on the children
     * tab does the activity finish. For example, from settings the first back selects children and
     * the second exits.
     */
    @Override
    public void onBackPressed() {
        if (mFab.isOpened()) {
            mFab.close(false);
        } else if (!mCurrentState.equals(STATE_TASKS) || !((GroupTasksShellFragment) mCurrentFragment).onBackPressedCalled()) {
            if (!mCurrentState.equals(STATE_CHILDREN)) {
                mBottomBar.selectTabWithId(R.id.tab_children);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check password arguments
        if (sRestartedByApp && (getIntent() != null) && (getIntent().getExtras() != null)) {
            // An explicit false in the app's own restart intent skips the password on the first
            // resume; extras of any other intent are ignored, so they can't skip it.
            mShouldShowPasswordDialog = getIntent().getExtras().getBoolean(ARG_CHECK_PASSWORD, true);
        }
        // The flag is cleared so that a later recreation of this activity does not read the
        // restart intent's extras again.
        sRestartedByApp = false;

        // Apply locale if has any
        if (AppHelper.getFieldValue(this, AppHelper.ARG_APP_LANGUAGE_CODE) != null) {
            // The saved language code becomes the default locale and updates the base context's
            // resources before setContentView, so the inflated layout uses that language.
            Locale locale = new Locale(AppHelper.getFieldValue(this, AppHelper.ARG_APP_LANGUAGE_CODE));
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }

        // Billing
        billingProcessor = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);

        // DB Helper
        mDbHelper = new DBHelper(this);

        // Set application lock if it needs
        setAppLocked(AppHelper.isFieldDone(this, AppHelper.ARG_APP_LOCKED));

        // Set layout
        setContentView(R.layout.activity_main);

        // App rate
        RateAppDialog.showDialogIfNecessary(this);

        // Initialize fab, set listeners
        mFab = (FloatingActionMenu) findViewById(R.id.fab);
        // When the menu opens, the two buttons are created and added; when it closes, they are all
        // removed, so a closed menu holds no buttons.
        mFab.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                if (opened) {
                    initializeFabButtons();
                    mFab.addMenuButton(mFabCreate);
                    mFab.addMenuButton(mFabSelect);
                } else {
                    mFab.removeAllMenuButtons();
                }
            }
        });

        View.OnClickListener onFabMenuClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the children tab the main button opens the add-child dialog directly, and on
                // the tasks tab it toggles the menu; no case covers settings, where showFab(false)
                // hides the button.
                switch (mCurrentState) {
                    case STATE_CHILDREN:
                        // Show Dialog To Add Child
                        showAddChildDialog();
                        break;
                    case STATE_TASKS:
                        if (mFab.isOpened()) {
                            mFab.close(true);
                        } else {
                            mFab.open(true);
                        }
                        break;
                }
            }
        };
        mFab.setOnMenuButtonClickListener(onFabMenuClickListener);

        // Initialize bottom bar, set listeners
        mBottomBar = (BottomBar) findViewById(R.id.bottomBar);
        mBottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                MainActivity.this.onTabSelected(tabId);
            }
        });
        // A reselect runs the same handler as a select, so tapping the current tab creates a new
        // instance of its fragment.
        mBottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(int tabId) {
                MainActivity.this.onTabSelected(tabId);
            }
        });

        // The activity opens on the tasks tab only when at least one child exists and the app is
        // neither in child mode nor locked; otherwise the bar keeps its starting tab.
        if ((mDbHelper.query().getChildren().size() != 0) && !AppHelper.isFieldDone(this, AppHelper.ARG_CHILD_MODE) && !AppHelper.isFieldDone(this, AppHelper.ARG_APP_LOCKED)) {
            mBottomBar.selectTabWithId(R.id.tab_tasks);
        }

        // Initialize intro if not shown yet
        if (!AppHelper.isFieldDone(this, AppHelper.ARG_NOT_FIRST_START)) {
            // The intro activity covers this one, so the resume check is skipped once, when the
            // user comes back from it.
            mShouldShowPasswordDialog = false;
            startActivity(new Intent(MainActivity.this, IntroActivity.class));
        }
    }

    private void initializeFabButtons() {
        // Init Create fab button
        mFabCreate = new FloatingActionButton(this);
        mFabCreate.setButtonSize(FloatingActionButton.SIZE_MINI);
        mFabCreate.setLabelText(getString(R.string.create_new));
        mFabCreate.setColorNormal(ContextCompat.getColor(this, R.color.colorAccent));
        mFabCreate.setImageResource(R.drawable.ic_add_white_24dp);

        // Init Select fab button
        mFabSelect = new FloatingActionButton(this);
        mFabSelect.setButtonSize(FloatingActionButton.SIZE_MINI);
        mFabSelect.setLabelText(getString(R.string.select_from_template));
        mFabSelect.setColorNormal(ContextCompat.getColor(this, R.color.colorAccent));
        mFabSelect.setImageResource(R.drawable.ic_newspaper_white_24dp);

        // Set listeners
        View.OnClickListener onFabCreateClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close Fab
                mFab.close(false);

                // Show add group task dialog
                showAddGroupTaskDialog(false);
            }
        };
        mFabCreate.setOnClickListener(onFabCreateClickListener);

        View.OnClickListener onFabSelectClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close Fab
                mFab.close(false);

                // Show Select Dialog
                showAddGroupTaskDialog(true);
            }
        };
        mFabSelect.setOnClickListener(onFabSelectClickListener);
    }

    /**
     * Every call builds a new fragment and replaces what is in llRoot, tagged with the state
     * string. An id not listed in the switch leaves both fields unchanged and commits the same
     * fragment again.
     */
    private void onTabSelected(int tabId) {
        // Close Floating Action Menu If Opened
        if (mFab.isOpened()) {
            mFab.close(true);
        }

        switch (tabId) {
            case R.id.tab_children:
                mCurrentFragment = new ChildrenFragment();
                mCurrentState = STATE_CHILDREN;
                showFab(true);
                break;
            case R.id.tab_tasks:
                mCurrentFragment = new GroupTasksShellFragment();
                mCurrentState = STATE_TASKS;
                showFab(true);
                break;
            case R.id.tab_settings:
                mCurrentFragment = new SettingsFragment();
                mCurrentState = STATE_SETTINGS;
                showFab(false);
                break;
        }

        // Show Fragment
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.llRoot, mCurrentFragment, mCurrentState)
                .commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPasswordIfNecessary();
    }

    /**
     * The check runs only when the lock is on and child mode is off. If TasksHelper.isChildrenTime
     * reports children's time, child mode is turned on without asking for the PIN; otherwise the
     * PIN screen opens. In both cases the flag is reset for the next resume.
     */
    private void checkPasswordIfNecessary() {
        // Check password if necessary
        if (mShouldShowPasswordDialog && (AppHelper.isFieldDone(this, AppHelper.ARG_APP_LOCKED) && !AppHelper.isFieldDone(this, AppHelper.ARG_CHILD_MODE))) {
            if (TasksHelper.isChildrenTime(mDbHelper)) {
                setChildMode();
            } else {
                checkPassword();
            }
        }
        mShouldShowPasswordDialog = true;
    }

    private void checkPassword() {
        // Check current password
        mLockManager.getAppLock().setShouldShowForgot(true);
        Intent intent = new Intent(this, CustomPinActivity.class);
        startActivityForResult(intent, REQUEST_CODE_CHECK);
    }

    /**
     * Public members
     */
    public void openFabMenu() {
        mFab.open(true);
    }

    @Override
    public void onChildAddedOrEdited() {
        // Calls the fragment's onResume directly so that it reloads its content after the child
        // dialog has saved.
        mCurrentFragment.onResume();

        // Show tasks tab hint
        if (!AppHelper.isFieldDone(this, AppHelper.ARG_CREATE_GROUP_TASK_SEEN)) {
            showTasksButtonDescription();
        }
    }

    @Override
    public void onGroupTaskAddedOrEdited(Integer position) {
        // Only the tasks shell reacts, and on the first added or edited task it also shows the
        // description tip; on other tabs the callback does nothing.
        if (mCurrentFragment instanceof GroupTasksShellFragment) {
            // On group task added or edited
            ((GroupTasksShellFragment) mCurrentFragment).onGroupTaskAddedOrEdited(position);

            // Show group task description tip
            if (!AppHelper.isFieldDone(this, AppHelper.ARG_GROUP_TASK_DESCRIPTION_SEEN)) {
                ((GroupTasksShellFragment) mCurrentFragment).showDescription();
            }
        }
    }

    @Override
    public void onGroupTaskCopied(Child selectedChild) {
        // Show child tasks tab with id
        showChildTasksTabWithId(selectedChild.getId());
    }

    /**
     * Selecting the tab swaps in a new shell fragment. A background thread polls every 10 ms until
     * mCurrentState reads STATE_TASKS, then returns to the UI thread to find the pager page whose
     * child id matches and switch to it. If no page matches, the pager stays where it is.
     */
    public void showChildTasksTabWithId(final int childId) {
        // Select tab
        mBottomBar.selectTabWithId(R.id.tab_tasks);

        // Navigate to selected child id
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                while (!mCurrentState.equals(STATE_TASKS)) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        NavigationAdapter navigationAdapter = ((GroupTasksShellFragment) mCurrentFragment).getPagerAdapter();
                        // The adapter can be null before the new shell fragment has set up its
                        // pager, and then no page is chosen.
                        if (navigationAdapter != null) {
                            for (int i = 0; i < navigationAdapter.getCount(); i++) {
                                if (navigationAdapter.getChildId(i) == childId) {
                                    ((GroupTasksShellFragment) mCurrentFragment).getPager().setCurrentItem(i);
                                    return;
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onProductPurchased(@NonNull String productId, @Nullable TransactionDetails details) {
        // The ad-removal product is the only purchase this activity responds to.
        if (productId.equals(Purchases.PURCHASE_ID_DISABLE_ADVERTISING)) {
            hideAds();
        }
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Do nothing
    }

    /**
     * After a billing error, the same purchase check as at initialization still decides whether an
     * ad is loaded.
     */
    @Override
    public void onBillingError(int errorCode, @Nullable Throwable error) {
        showAdsIfNecessary();
    }

    @Override
    public void onBillingInitialized() {
        // Billing has been initialized, show ads unless they were disabled by a purchase
        showAdsIfNecessary();
    }

    private void showAdsIfNecessary() {
        // Once an ad view is held, it is never loaded again; while ads are bought off the field
        // stays null, so the next billing callback checks again.
        if (mAdView == null) {
            mAdView = loadAdUnlessPurchased(this, billingProcessor, R.id.adView);
        }
    }

    /**
     * Loads an ad into the activity's AdView with that id and returns the view, or returns null
     * while advertising is bought off.
     */
    static AdView loadAdUnlessPurchased(Activity activity, BillingProcessor billingProcessor, int adViewId) {
        // When ads are bought off, the ad SDK is never initialized. Otherwise the view keeps its
        // layout visibility until onAdLoaded makes it visible, so a failed load shows no empty
        // banner.
        if (billingProcessor.isPurchased(Purchases.PURCHASE_ID_DISABLE_ADVERTISING)) {
            return null;
        }
        MobileAds.initialize(activity, "YOUR_ADMOB_APP_ID");
        final AdView adView = (AdView) activity.findViewById(adViewId);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.loadAd(adRequest);
        return adView;
    }

    /**
     * The banner is hidden and destroyed, but mAdView is not cleared, so showAdsIfNecessary will
     * not load it again during this activity's lifetime.
     */
    private void hideAds() {
        if (mAdView != null) {
            mAdView.setVisibility(View.GONE);
            mAdView.destroy();
        }

        // Notify current fragment about removed ads
        if (mCurrentFragment instanceof SettingsFragment) {
            ((SettingsFragment) mCurrentFragment).onAdsDisabled();
        }
    }

    /* Password Recovery Listener */
    @Override
    public void onRecoveryInfoSet(boolean recoverySet) {
        // If no recovery info was set, the fragment gets RESULT_CANCELED in place of the saved
        // code, so it treats lock setup as not finished.
        mCurrentFragment.onActivityResult(mSavedRequest, recoverySet ? mSavedResult : RESULT_CANCELED, mSavedData);
    }

    private void showTasksButtonDescription() {
        // The tooltip points at the tasks tab and cannot be dismissed by tapping outside;
        // outer-circle taps go to UserTips. Tapping the target opens the tasks tab and the menu
        // and records the hint as seen, so onChildAddedOrEdited will not show it again.
        mTasksTargetView = TapTargetView.showFor(this,
                TapTarget.forView(findViewById(R.id.tab_tasks), getString(R.string.bottom_tasks_description), getString(R.string.skip_education))
                        .cancelable(false)
                        .transparentTarget(true),
                new TapTargetView.Listener() {
                    @Override
                    public void onOuterCircleClick(TapTargetView view) {
                        super.onOuterCircleClick(view);
                        UserTips.onOuterCircleClick(MainActivity.this, mTasksTargetView, this);
                    }

                    @Override
                    public void onTargetClick(TapTargetView view) {
                        super.onTargetClick(view);
                        mBottomBar.selectTabWithId(R.id.tab_tasks);
                        openFabMenu();
                        AppHelper.setToField(MainActivity.this, AppHelper.ARG_CREATE_GROUP_TASK_SEEN, true);
                    }
                });
    }

    public void showSelectImage(boolean keepSquareRatio) {
        CropImage.ActivityBuilder activityBuilder = CropImage.activity()
                .setAllowFlipping(false)
                .setCropMenuCropButtonTitle(getString(R.string.FINISH))
                .setActivityTitle(getString(R.string.select_image));
        // With keepSquareRatio the crop is an oval held to 1:1, as for avatars; otherwise the
        // cropper's default shape and a free aspect ratio apply.
        if (keepSquareRatio) {
            activityBuilder.setCropShape(CropImageView.CropShape.OVAL).setAspectRatio(1, 1);
        }
        activityBuilder.start(this);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing processor handles its own purchase results first; only results it does not
        // handle go to the switch below.
        if ((billingProcessor == null) || !billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onPostResume();

            // Don't ask for the password again when resuming after this result
            mShouldShowPasswordDialog = false;

            // Because the flag is now false, the onResume that follows this result does not ask
            // for the PIN.
            switch (requestCode) {
                case REQUEST_CODE_CHECK:
                    // Check a password
                    if (resultCode == RESULT_OK) {
                        // A passed PIN goes to the current fragment; leaving the PIN screen any
                        // other way turns on child mode, since setChildMode persists it and
                        // selects the children tab.
                        mCurrentFragment.onActivityResult(requestCode, resultCode, data);
                    } else {
                        setChildMode();
                    }
                    break;
                case REQUEST_CODE_ENABLE:
                    // The result is saved before branching because the recovery dialog answers
                    // later through onRecoveryInfoSet, after this method has returned.
                    mSavedRequest = requestCode;
                    mSavedResult = resultCode;
                    mSavedData = data;
                    // Enable Application Lock
                    if (resultCode == RESULT_OK) {
                        // Show a password recovery dialog
                        new PasswordRecoverySetupDialog().show(getSupportFragmentManager(), "PasswordRecoverySetupDialogFragment");
                    } else {
                        // Pass it to current fragment
                        mCurrentFragment.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    // Image crop result, pass it to the open dialog
                    Fragment frgAddEditChildDialog = getSupportFragmentManager().findFragmentByTag("AddEditChildDialog");
                    Fragment frgSelectTaskImageDialogFragment = getSupportFragmentManager().findFragmentByTag("SelectTaskImageDialogFragment");
                    Fragment frgAddEditGroupTaskDialog = getSupportFragmentManager().findFragmentByTag("AddEditGroupTaskDialog");
                    // Only one dialog receives the crop result, checked in this order: child
                    // dialog, task-image dialog, then group-task dialog; if none is open, the
                    // result is dropped.
                    if (frgAddEditChildDialog != null) {
                        frgAddEditChildDialog.onActivityResult(requestCode, resultCode, data);
                    } else if (frgSelectTaskImageDialogFragment != null) {
                        frgSelectTaskImageDialogFragment.onActivityResult(requestCode, resultCode, data);
                    } else if (frgAddEditGroupTaskDialog != null) {
                        frgAddEditGroupTaskDialog.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
            }
        }
    }

    /**
     * Public members
     */

    public void onScrollChanged(int scrollY, Scrollable s) {
        if (mCurrentFragment instanceof GroupTasksShellFragment) {
            ((GroupTasksShellFragment) mCurrentFragment).onScrollChanged(scrollY, s);
        }
    }

    public void showAddChildDialog() {
        new AddEditChildDialog().show(getSupportFragmentManager(), "AddEditChildDialog");
    }

    public void showAddGroupTaskDialog(boolean fromExisting) {
        // Adding a group task works only on the tasks tab and needs at least one child; otherwise
        // a toast explains that a child must be added first.
        if (mCurrentFragment instanceof GroupTasksShellFragment) {
            // Check for children counts
            if (mDbHelper.query().getChildren().size() != 0) {
                // Hide floating action menu
                showFab(false);

                GroupTasksShellFragment fragment = (GroupTasksShellFragment) mCurrentFragment;
                // The new task belongs to the child on the pager's current page.
                Integer childId = fragment.getPagerAdapter().getChildId(fragment.getPager().getCurrentItem());
                AddEditGroupTaskDialog.newAddInstance(childId, fromExisting).show(getSupportFragmentManager(), "AddEditGroupTaskDialog");
            } else {
                Toast.makeText(this, R.string.have_to_add_children, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void showEditGroupTaskDialog(int id, int position) {
        AddEditGroupTaskDialog.newEditInstance(id, position).show(getSupportFragmentManager(), "AddEditGroupTaskDialog");
    }

    /**
     * Lets other screens skip the PIN check on the next resume only, because
     * checkPasswordIfNecessary resets the flag.
     */
    public void setShouldNotShowPasswordDialog() {
        mShouldShowPasswordDialog = false;
    }

    /**
     * Enabling the lock registers CustomPinActivity as the lock screen. Disabling it first clears
     * any stored passcode and then turns the lock off.
     */
    private void setAppLocked(boolean locked) {
        if (mLockManager == null) {
            mLockManager = LockManager.getInstance();
        }

        if (locked) {
            mLockManager.enableAppLock(this, CustomPinActivity.class);
        } else {
            if (mLockManager.getAppLock() != null) {
                mLockManager.getAppLock().setPasscode(null);
            }
            mLockManager.disableAppLock();
        }
    }

    /**
     * Child mode is saved, so later resume checks are skipped until something clears it; the
     * children tab is then selected.
     */
    private void setChildMode() {
        // Set child mode
        AppHelper.setToField(this, AppHelper.ARG_CHILD_MODE, true);
        mBottomBar.selectTabWithId(R.id.tab_children);
    }

    /**
     * Each call cancels the previous timer and schedules its own for 100 ms later, so only the
     * last call in a burst takes effect. For example, showFab(false) followed within 100 ms by
     * showFab(true) only shows the button. The timer runs on its own thread, so the view work is
     * posted to the UI thread.
     */
    public void showFab(final boolean show) {
        if (mTimerToCheckLastFabVisibilityCall != null) {
            mTimerToCheckLastFabVisibilityCall.cancel();
        }
        mTimerToCheckLastFabVisibilityCall = new Timer();
        mTimerToCheckLastFabVisibilityCall.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (show) {
                            // Show fab
                            ViewPropertyAnimator.animate(mFab).cancel();
                            ViewPropertyAnimator.animate(mFab).scaleX(1).scaleY(1).setDuration(50).start();
                            mFab.setClickable(true);
                            mFab.setVisibility(View.VISIBLE);
                        } else {
                            // Hide fab
                            mFab.close(false);
                            ViewPropertyAnimator.animate(mFab).cancel();
                            // The hide shrinks the menu over 50 ms and then makes it GONE after 50
                            // ms, once the shrink has played, and it stops taking clicks at once.
                            ViewPropertyAnimator.animate(mFab).scaleX(0).scaleY(0).setDuration(50).start();
                            mFab.setClickable(false);

                            if ((mFab != null) && (mFab.getHandler() != null)) {
                                mFab.getHandler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mFab != null) {
                                            mFab.setVisibility(View.GONE);
                                        }
                                    }
                                }, 50);
                            }
                        }
                    }
                });
            }
        }, 100);
    }

    public BillingProcessor getBillingProcessor() {
        return billingProcessor;
    }

    public FloatingActionMenu getFab() {
        return mFab;
    }

    public LockManager<CustomPinActivity> getLockManager() {
        return mLockManager;
    }

    public Fragment getCurrentFragment() {
        return mCurrentFragment;
    }

    public BottomBar getBottomBar() {
        return mBottomBar;
    }

    /**
     * A return value of 0 tells Parcelable callers there are no special contents such as file
     * descriptors; writeToParcel writes nothing, so no activity state is put into a parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Do nothing
    }
}
