/*
 * Collects a security question, its answer and an optional e-mail address, stores them through
 * AppHelper and reports the outcome to the host via RecoverySetListener. onCreateDialog pre-fills
 * the stored question and address, never the answer, and attaches text watchers once the dialog is
 * shown, so the Set button is enabled only while question and answer are both non-empty. Pressing
 * Set saves all three fields and reports true; cancelling, by the Cancel button or otherwise,
 * reports false through onCancel.
 */
package kz.meltarex.uspevayka.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.helper.AppHelper;

public class PasswordRecoverySetupDialog extends DialogFragment {
    public static final String TAG = "PasswordRecoverySetupDialogFragment";
    /**
     * Taken from the host in attach; both the Set handler and onCancel call it.
     */
    private RecoverySetListener mRecoverySetListener;

    private EditText mQuestionEditText;
    private EditText mAnswerEditText;
    private EditText mEmailEditText;

    public interface RecoverySetListener {
        void onRecoveryInfoSet(boolean success);
    }

    /**
     * Fails at attach time with a message naming the host if it does not implement
     * RecoverySetListener.
     */
    private void attach(Context context) {
        try {
            mRecoverySetListener = (RecoverySetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement RecoverySetListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attach(context);
    }

    /**
     * Below Android M attach runs here as well, after onAttach(Context); it only reassigns the
     * same listener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attach(activity);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.information_for_recovery);
        View container = getActivity().getLayoutInflater().inflate(R.layout.dialog_create_password_recovery, null);
        mQuestionEditText = (EditText) container.findViewById(R.id.etQuestion);
        mAnswerEditText = (EditText) container.findViewById(R.id.etAnswer);
        mEmailEditText = (EditText) container.findViewById(R.id.etEmail);
        if (AppHelper.getFieldValue(getActivity(), AppHelper.ARG_USER_QUESTION) != null) {
            mQuestionEditText.setText(AppHelper.getFieldValue(getActivity(), AppHelper.ARG_USER_QUESTION));
            // Puts the cursor after the pre-filled question so typing continues at its end.
            mQuestionEditText.setSelection(mQuestionEditText.getText().toString().length());
        }
        if (AppHelper.getFieldValue(getActivity(), AppHelper.ARG_USER_EMAIL) != null) {
            mEmailEditText.setText(AppHelper.getFieldValue(getActivity(), AppHelper.ARG_USER_EMAIL));
        }
        builder.setView(container);
        builder.setPositiveButton(R.string.SET, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Both fields are checked again here: an empty question gets the enter_question
                // prompt first, then an empty answer gets enter_answer, and nothing is saved in
                // either case.
                if (mQuestionEditText.getText() != null && mQuestionEditText.getText().toString().length() != 0) {
                    if (mAnswerEditText.getText() != null && mAnswerEditText.getText().toString().length() != 0) {
                        // An empty address is stored as null, so the recovery dialog does not
                        // offer sending, since its send section appears only for a non-null
                        // address.
                        if (mEmailEditText.getText() != null && mEmailEditText.getText().toString().length() != 0) {
                            AppHelper.setToField(getActivity(), AppHelper.ARG_USER_EMAIL, mEmailEditText.getText().toString());
                        } else {
                            AppHelper.setToField(getActivity(), AppHelper.ARG_USER_EMAIL, null);
                        }
                        AppHelper.setToField(getActivity(), AppHelper.ARG_USER_QUESTION, mQuestionEditText.getText().toString());
                        AppHelper.setToField(getActivity(), AppHelper.ARG_USER_ANSWER, mAnswerEditText.getText().toString());
                        // Reported before dismiss; dismiss does not trigger onCancel, so no false
                        // follows this true.
                        mRecoverySetListener.onRecoveryInfoSet(true);
                        dismiss();
                    } else {
                        Toast.makeText(getActivity(), R.string.enter_answer, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.enter_question, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        final AlertDialog alertDialog = builder.create();
        // The buttons of an AlertDialog exist only once it is shown, so the button lookup and the
        // watchers are set up in onShow.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                final Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                // Sets the initial state for pre-filled text, for example a stored question with
                // an empty answer leaves Set disabled until an answer is typed.
                positiveButton.setEnabled(isDataCorrect());
                TextWatcher textWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        positiveButton.setEnabled(isDataCorrect());
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                    }
                };
                // The e-mail field is optional and is not watched.
                mQuestionEditText.addTextChangedListener(textWatcher);
                mAnswerEditText.addTextChangedListener(textWatcher);
            }
        });
        return alertDialog;
    }

    private boolean isDataCorrect() {
        return mQuestionEditText.getText().length() != 0 && mAnswerEditText.getText().length() != 0;
    }

    /**
     * Runs for the Cancel button, which calls dialog.cancel(), and for other cancels such as the
     * back key, and reports false to the host.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        mRecoverySetListener.onRecoveryInfoSet(false);
    }
}
