/*
 * Builds the parents' settings screen. It has three switches backed by stored flags (hide overdue
 * group tasks, lock parent functions with a PIN, show in-app tips), a language spinner applied by
 * a separate button, an ad-removal purchase card, a share card and a card that replays the intro.
 * Card clicks only flip their switch, so all saving happens in the shared checked-change listener.
 * Turning the lock on opens the PIN screen through the host activity. The outcome comes back in
 * onActivityResult, which stores the flag and resyncs the switch while mShouldExecuteListener is
 * lowered. A chosen language is held in currentLanguageCode until the button restarts
 * MainActivity.
 */
package kz.meltarex.uspevayka.fragment.forparents;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.CardView;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.github.omadahealth.lollipin.lib.managers.AppLock;

import java.util.Locale;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.CustomPinActivity;
import kz.meltarex.uspevayka.activity.IntroActivity;
import kz.meltarex.uspevayka.activity.MainActivity;
import kz.meltarex.uspevayka.helper.AppHelper;
import kz.meltarex.uspevayka.helper.Purchases;
import kz.meltarex.uspevayka.helper.UserTips;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    private final String GOOGLE_PLAY_REFERENCE = "https://play.google.com/store/apps/details?id=kz.meltarex.uspevayka";
    private static final String LANGUAGE_CODE_KAZAKH = "kk";
    private static final String LANGUAGE_KAZAKH = "Қазақша";
    private static final String LANGUAGE_CODE_RUSSIAN = "ru";
    private static final String LANGUAGE_RUSSIAN = "Русский";
    private static final String LANGUAGE_CODE_ENGLISH = "en";
    private static final String LANGUAGE_ENGLISH = "English";

    /**
     * The two arrays are parallel: the label at index i pairs with the code at index i, and the
     * spinner positions 0 to 2 rely on that order, so reordering one means reordering the other.
     */
    final String[] languages = { LANGUAGE_ENGLISH, LANGUAGE_RUSSIAN, LANGUAGE_KAZAKH };
    final String[] languageCodes = { LANGUAGE_CODE_ENGLISH, LANGUAGE_CODE_RUSSIAN, LANGUAGE_CODE_KAZAKH };
    /**
     * Set only by the spinner's selection callback; while it is still null the change-language
     * button does nothing.
     */
    String currentLanguageCode = null;

    /**
     * Cached in onCreate; the cast requires the fragment to be hosted by MainActivity, which
     * supplies the billing processor and lock manager used below.
     */
    private MainActivity mMainActivity;

    private SwitchCompat mScHideOverdueTasks;
    private SwitchCompat mScLockParentFunctions;
    private SwitchCompat mScShowAppHelp;
    private CardView mCvDisableAds;

    /**
     * Lowered around code-driven setChecked calls on the lock switch so the listener skips its
     * reset dialog or PIN flow; the other two switches ignore it.
     */
    private boolean mShouldExecuteListener = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMainActivity = ((MainActivity) getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        TextView tvAppVersion = (TextView) view.findViewById(R.id.tvAppVersion);
        // The version number is fixed in this string, not read from the installed package.
        String appVersion = getString(R.string.app_name) + " 1.0.2";
        tvAppVersion.setText(appVersion);

        CardView cvHideOverdueTasks = (CardView) view.findViewById(R.id.cvHideOverdueText);
        cvHideOverdueTasks.setOnClickListener(this);
        mScHideOverdueTasks = (SwitchCompat) view.findViewById(R.id.scHiderOverdueGroupTasks);
        // Initial switch states are restored here, before the listener is attached, so restoring
        // them neither rewrites flags nor opens dialogs.
        mScHideOverdueTasks.setChecked(AppHelper.isFieldDone(getActivity(), AppHelper.ARG_HIDE_OVERDUE_GROUP_TASKS));

        CardView cvLockParentFunctions = (CardView) view.findViewById(R.id.cvLockApp);
        cvLockParentFunctions.setOnClickListener(this);
        mScLockParentFunctions = (SwitchCompat) view.findViewById(R.id.scLockApp);
        mScLockParentFunctions.setChecked(AppHelper.isFieldDone(getActivity(), AppHelper.ARG_APP_LOCKED));

        CardView cvShowAppDescriptionOnStart = (CardView) view.findViewById(R.id.cvShowDescriptionOnStart);
        cvShowAppDescriptionOnStart.setOnClickListener(this);

        CardView cvShowAppHelp = (CardView) view.findViewById(R.id.cvShowHelp);
        cvShowAppHelp.setOnClickListener(this);
        mScShowAppHelp = (SwitchCompat) view.findViewById(R.id.scAppHelp);
        // The help switch shows the inverse of the stored guide-off flag.
        mScShowAppHelp.setChecked(!UserTips.isGuideOff(getActivity()));

        // Attached only after every switch holds its stored state; attaching earlier would make
        // the setChecked calls above start, for the lock switch, the PIN flow.
        mScHideOverdueTasks.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mScLockParentFunctions.setOnCheckedChangeListener(mOnCheckedChangeListener);
        mScShowAppHelp.setOnCheckedChangeListener(mOnCheckedChangeListener);

        Button btnChangeLanguage = (Button) view.findViewById(R.id.btnChangeLanguage);
        btnChangeLanguage.setOnClickListener(this);

        AppCompatSpinner spLanguage = (AppCompatSpinner) view.findViewById(R.id.spSelectLanguage);

        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, languages);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLanguage.setAdapter(spinnerArrayAdapter);

        // The stored code is preferred, then the device language. Any code other than the three
        // leaves position 0, so a device set to "de" with nothing stored shows English.
        String previousLanguageCode = AppHelper.getFieldValue(getActivity(), AppHelper.ARG_APP_LANGUAGE_CODE);

        if (previousLanguageCode == null) previousLanguageCode = Locale.getDefault().getLanguage();

        int previousLanguagePosition = 0;
        if (previousLanguageCode.equals(languageCodes[0])) {
            previousLanguagePosition = 0;
        } else if (previousLanguageCode.equals(languageCodes[1])) {
            previousLanguagePosition = 1;
        } else if (previousLanguageCode.equals(languageCodes[2])) {
            previousLanguagePosition = 2;
        }

        spLanguage.setSelection(previousLanguagePosition);
        // Selecting an item only records its code; the locale changes only when the
        // change-language button is pressed.
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                switch (position) {
                    case 0: currentLanguageCode = languageCodes[0];
                        break;
                    case 1: currentLanguageCode = languageCodes[1];
                        break;
                    case 2: currentLanguageCode = languageCodes[2];
                        break;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        mCvDisableAds = (CardView) view.findViewById(R.id.cvDisableAds);
        mCvDisableAds.setOnClickListener(this);
        // The card is made visible only while the purchase is not recorded; otherwise it keeps its
        // layout visibility, and onAdsDisabled hides it after a later purchase.
        if (!mMainActivity.getBillingProcessor().isPurchased(Purchases.PURCHASE_ID_DISABLE_ADVERTISING)) {
            mCvDisableAds.setVisibility(View.VISIBLE);
        }

        CardView cvShare = (CardView) view.findViewById(R.id.cvShare);
        cvShare.setOnClickListener(this);

        // guide
        if (!AppHelper.isFieldDone(getActivity(), AppHelper.ARG_SETTINGS_SCREEN_SEEN)) {
            // The guide keeps appearing on each visit until its dismissal stores the screen-seen
            // flag.
            showDescription();
        }

        return view;
    }

    /**
     * Highlights the lock switch with an explanation and a skip label. Dismissal marks the screen
     * as seen, and a tap outside the circle is handed to UserTips with this listener. It is also
     * called when the help switch is turned on.
     */
    private void showDescription() {
        TapTarget mainTarget = TapTarget.forView(mScLockParentFunctions, getString(R.string.lock_description), getString(R.string.skip_education))
                .dimColor(R.color.colorDivider)
                .transparentTarget(true);

        TapTargetView.showFor(getActivity(), mainTarget, new TapTargetView.Listener() {
            @Override
            public void onTargetDismissed(TapTargetView view, boolean userInitiated) {
                super.onTargetDismissed(view, userInitiated);
                AppHelper.setToField(getActivity(), AppHelper.ARG_SETTINGS_SCREEN_SEEN, true);
            }
            @Override
            public void onOuterCircleClick(TapTargetView view) {
                super.onOuterCircleClick(view);
                UserTips.onOuterCircleClick(getActivity(), view, this);
            }
        });
    }

    /**
     * Null check covers a call that arrives before onCreateView has found the card.
     */
    public void onAdsDisabled() {
        if (mCvDisableAds != null) {
            mCvDisableAds.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The request code used when launching CustomPinActivity from the lock switch;
            // MainActivity must forward the result here, since the activity, not the fragment,
            // started it.
            case MainActivity.REQUEST_CODE_ENABLE:
                // Any result other than RESULT_OK, including leaving the PIN screen, counts as no
                // PIN being set.
                boolean passwordSet = (resultCode == Activity.RESULT_OK);

                if (passwordSet) {
                    mMainActivity.getLockManager().enableAppLock(getActivity(), CustomPinActivity.class);
                } else {
                    // Undoes the enable made before the PIN screen opened: the passcode is cleared
                    // and the lock disabled, each step guarded against a missing lock manager or
                    // lock.
                    if (mMainActivity.getLockManager() != null) {
                        if (mMainActivity.getLockManager().getAppLock() != null) {
                            mMainActivity.getLockManager().getAppLock().setPasscode(null);
                        }

                        mMainActivity.getLockManager().disableAppLock();
                    }

                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.fields_not_entered, Toast.LENGTH_SHORT).show();
                    }
                }

                // The stored flag and the switch always end up matching the outcome. The guard is
                // lowered so that setChecked(false) does not open the reset dialog and
                // setChecked(true) does not restart the PIN screen.
                AppHelper.setToField(getActivity(), AppHelper.ARG_APP_LOCKED, passwordSet);
                mShouldExecuteListener = false;
                mScLockParentFunctions.setChecked(passwordSet);
                mShouldExecuteListener = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cvHideOverdueText:
                // Flipping the switch fires the shared checked-change listener, which does the
                // saving or opens the dialog, so the card and switch act the same.
                mScHideOverdueTasks.setChecked(!mScHideOverdueTasks.isChecked());
                break;

            case R.id.cvLockApp:
                mScLockParentFunctions.setChecked(!mScLockParentFunctions.isChecked());
                break;

            case R.id.cvShowHelp:
                mScShowAppHelp.setChecked(!mScShowAppHelp.isChecked());
                break;

            case R.id.cvDisableAds:
                ((MainActivity) getActivity()).getBillingProcessor().purchase(getActivity(), Purchases.PURCHASE_ID_DISABLE_ADVERTISING);
                break;

            case R.id.cvShowDescriptionOnStart:
                // Before the intro starts, the host is told to skip its password dialog and the
                // not-first-start flag is reset to false.
                mMainActivity.setShouldNotShowPasswordDialog();
                AppHelper.setToField(getActivity(), AppHelper.ARG_NOT_FIRST_START, false);

                startActivity(new Intent(getActivity(), IntroActivity.class));
                break;

            case R.id.cvShare:
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                // Shared text is the recommendation string, a newline, then the store page
                // address.
                String sAux = getString(R.string.recommend_app);
                sAux += "\n";
                sAux += GOOGLE_PLAY_REFERENCE;
                shareIntent.putExtra(Intent.EXTRA_TEXT, sAux);
                startActivity(Intent.createChooser(shareIntent, getString(R.string.choose_app)));
                break;

            case R.id.btnChangeLanguage:
                if (currentLanguageCode != null) {
                    Resources res = getActivity().getResources();
                    DisplayMetrics dm = res.getDisplayMetrics();
                    Configuration conf = res.getConfiguration();
                    // Updates the activity's resource configuration to the chosen locale. The code
                    // is also stored so the spinner reads it back when this screen is next
                    // created.
                    conf.setLocale(new Locale(currentLanguageCode.toLowerCase()));
                    res.updateConfiguration(conf, dm);

                    AppHelper.setToField(getActivity(), AppHelper.ARG_APP_LANGUAGE_CODE, currentLanguageCode);

                    Bundle args = new Bundle();
                    // The new MainActivity gets arg_check_password false and the static
                    // sRestartedByApp flag, and the current activity is finished so only the
                    // restarted one remains.
                    args.putBoolean("arg_check_password", false);
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.putExtras(args);
                    MainActivity.sRestartedByApp = true;
                    startActivity(intent);

                    getActivity().finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shared by all three switches; the source is identified by reference against the cached
     * fields.
     */
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton view, boolean isChecked) {
            if (view == mScHideOverdueTasks) {
                // Saved on every change with no guard, whether the user or code changed it.
                AppHelper.setToField(getActivity(), AppHelper.ARG_HIDE_OVERDUE_GROUP_TASKS, isChecked);
            } else if (view == mScLockParentFunctions) {
                // Skipped entirely when the change comes from onActivityResult or the cancel
                // handler below.
                if (mShouldExecuteListener) {
                    // Unchecking asks for confirmation; only the positive button clears the
                    // passcode, disables the lock and stores false.
                    if (!isChecked) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setTitle(R.string.reset_password);
                        builder.setMessage(R.string.are_you_sure_to_reset_password);
                        builder.setCancelable(true);
                        builder.setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        mMainActivity.getLockManager().getAppLock().setPasscode(null);
                                        mMainActivity.getLockManager().disableAppLock();
                                        AppHelper.setToField(getActivity(), AppHelper.ARG_APP_LOCKED, false);
                                    }
                                });
                        builder.setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Cancelling routes into the cancel listener, as do back
                                        // and outside taps because the dialog is cancelable.
                                        dialog.cancel();
                                    }
                                });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Re-checks the switch with the guard lowered so the listener does
                                // not treat it as turning the lock on and open the PIN screen.
                                mShouldExecuteListener = false;
                                mScLockParentFunctions.setChecked(true);
                                mShouldExecuteListener = true;
                            }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else {
                        // Turning the lock on enables it with a cleared passcode and no "forgot"
                        // option, then opens the PIN screen. The result comes back through
                        // onActivityResult with REQUEST_CODE_ENABLE.
                        Intent intent = new Intent(getActivity(), CustomPinActivity.class);
                        mMainActivity.getLockManager().enableAppLock(getActivity(), CustomPinActivity.class);
                        mMainActivity.getLockManager().getAppLock().setPasscode(null);
                        mMainActivity.getLockManager().getAppLock().setShouldShowForgot(false);
                        // The PIN screen asks for a new PIN twice.
                        intent.putExtra(AppLock.EXTRA_TYPE, AppLock.ENABLE_PINLOCK);
                        // Started from the activity rather than the fragment, so the result first
                        // reaches MainActivity.
                        getActivity().startActivityForResult(intent, MainActivity.REQUEST_CODE_ENABLE);
                    }
                }
            } else if (view == mScShowAppHelp) {
                // The stored guide-off value is the inverse of the switch; turning help on also
                // replays the lock tip at once.
                UserTips.skipOrShowEducation(getActivity(), !isChecked);
                if (isChecked) {
                    showDescription();
                }
            }
        }
    };
}
