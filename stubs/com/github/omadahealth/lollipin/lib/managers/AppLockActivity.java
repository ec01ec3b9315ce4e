// Stand-in for the Lollipin library (not served by any registry): the PIN screen, a pad for a 4-digit PIN.
// With the "type" extra AppLock.ENABLE_PINLOCK it asks for a new PIN twice and stores it; otherwise it
// checks the PIN against the stored one. Success: RESULT_OK; back: RESULT_CANCELED.
package com.github.omadahealth.lollipin.lib.managers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import kz.meltarex.uspevayka.R;

public abstract class AppLockActivity extends AppCompatActivity {

    private static final int PIN_LENGTH = 4;
    private static final int[] DIGIT_BUTTON_IDS = {R.id.pin_button_0, R.id.pin_button_1, R.id.pin_button_2,
            R.id.pin_button_3, R.id.pin_button_4, R.id.pin_button_5, R.id.pin_button_6, R.id.pin_button_7,
            R.id.pin_button_8, R.id.pin_button_9};

    private AppLock mAppLock;
    private int mType;
    // The first entry of a new PIN, waiting for its confirmation
    private String mNewPin;
    private final StringBuilder mPin = new StringBuilder();

    private TextView mTvMessage;
    private TextView mTvDots;
    private View mBtnForgot;

    /**
     * Called by the "forgot" button.
     */
    public abstract void showForgotDialog();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_activity);
        mAppLock = new AppLock(this);
        mTvMessage = (TextView) findViewById(R.id.pin_message);
        mTvDots = (TextView) findViewById(R.id.pin_dots);
        mBtnForgot = findViewById(R.id.pin_button_forgot);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == R.id.pin_button_forgot) {
                    showForgotDialog();
                } else if (view.getId() == R.id.pin_button_delete) {
                    if (mPin.length() > 0) {
                        mPin.setLength(mPin.length() - 1);
                        updateDots();
                    }
                } else {
                    for (int digit = 0; digit < DIGIT_BUTTON_IDS.length; digit++) {
                        if (view.getId() == DIGIT_BUTTON_IDS[digit]) {
                            onDigit(digit);
                        }
                    }
                }
            }
        };
        for (int id : DIGIT_BUTTON_IDS) {
            findViewById(id).setOnClickListener(listener);
        }
        findViewById(R.id.pin_button_delete).setOnClickListener(listener);
        mBtnForgot.setOnClickListener(listener);

        setType(getIntent().getIntExtra(AppLock.EXTRA_TYPE, AppLock.UNLOCK_PIN));
    }

    /**
     * Switches the pad to AppLock.ENABLE_PINLOCK (a new PIN twice) or to checking the stored PIN, and
     * starts the entry over.
     */
    protected void setType(int type) {
        mType = type;
        mNewPin = null;
        mPin.setLength(0);
        mTvMessage.setText(type == AppLock.ENABLE_PINLOCK ? R.string.pin_enter_new : R.string.pin_enter);
        mBtnForgot.setVisibility((type != AppLock.ENABLE_PINLOCK) && mAppLock.shouldShowForgot() ? View.VISIBLE : View.GONE);
        updateDots();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void onDigit(int digit) {
        mPin.append(digit);
        updateDots();
        if (mPin.length() < PIN_LENGTH) {
            return;
        }

        String pin = mPin.toString();
        mPin.setLength(0);
        updateDots();
        if (mType == AppLock.ENABLE_PINLOCK) {
            if (mNewPin == null) {
                mNewPin = pin;
                mTvMessage.setText(R.string.pin_confirm);
            } else if (mNewPin.equals(pin)) {
                mAppLock.setPasscode(pin);
                setResult(RESULT_OK);
                finish();
            } else {
                mNewPin = null;
                mTvMessage.setText(R.string.pin_mismatch);
            }
        } else if (mAppLock.checkPasscode(pin)) {
            setResult(RESULT_OK);
            finish();
        } else {
            mTvMessage.setText(R.string.pin_wrong);
        }
    }

    private void updateDots() {
        StringBuilder dots = new StringBuilder();
        for (int i = 0; i < PIN_LENGTH; i++) {
            dots.append(i < mPin.length() ? '\u25CF' : '\u25CB');
        }
        mTvDots.setText(dots);
    }
}
