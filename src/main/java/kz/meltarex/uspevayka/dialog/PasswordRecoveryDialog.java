/*
 * Shows a password recovery dialog that checks the user's answer to a stored security question
 * and, when an e-mail address is stored, can mail that question and answer to it. onCreateDialog
 * inflates the layout, reads the stored question, answer and address through AppHelper, and wires
 * the buttons. The send button builds a mail session, sends on a background thread and posts the
 * outcome back to the UI thread. mSession is shared between these steps as a guard: while it is
 * non-null further presses do nothing, and it is cleared only after a failed send. A correct
 * answer notifies the host through PasswordResetListener and closes the dialog.
 */
package kz.meltarex.uspevayka.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.helper.AppHelper;

public class PasswordRecoveryDialog extends DialogFragment {
    public static final String TAG = "PasswordRecoveryDialogFragment";
    /**
     * Set in attach from the host context; the reset button calls it, so the host must implement
     * the interface before the dialog is used.
     */
    private PasswordResetListener mPasswordResetListener;
    private TextView mTvSendToEmail;
    private ProgressBar mProgressBar;
    private EditText mAnswer;
    /**
     * Non-null from the first send press until a failure resets it, which keeps repeated presses
     * from sending twice; after a success it stays set and the send button is hidden.
     */
    private Session mSession;

    public interface PasswordResetListener {
        void onPasswordReset();
    }

    /**
     * Casts the host to the listener and rethrows a failed cast with a message naming the host, so
     * a wrong host fails at attach time instead of at the first reset.
     */
    private void attach(Context context) {
        try {
            mPasswordResetListener = (PasswordResetListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PasswordResetListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attach(context);
    }

    /**
     * Below Android M the framework never calls onAttach(Context), so the listener is taken here;
     * on M and later onAttach(Context) has already done it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attach(activity);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.password_recovery);
        View container = getActivity().getLayoutInflater().inflate(R.layout.dialog_password_recovery, null);
        LinearLayout containerEmail = (LinearLayout) container.findViewById(R.id.llEmailExists);
        final Button btnSend = (Button) container.findViewById(R.id.sendEmail);
        mTvSendToEmail = (TextView) container.findViewById(R.id.tvSendToEmail);
        mProgressBar = (ProgressBar) container.findViewById(R.id.sendMailProgress);
        // The send section is shown and its click handler attached only when an address is stored;
        // otherwise the section keeps the visibility set in the layout and no handler is attached.
        if (AppHelper.getFieldValue(getActivity(), AppHelper.ARG_USER_EMAIL) != null) {
            containerEmail.setVisibility(View.VISIBLE);
            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Send the recovery answer to the saved e-mail address
                    if (mSession == null) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        // Connects over SSL on port 465 through the socket factory; mail.smtp.auth
                        // set to true makes the session ask the authenticator below for
                        // credentials.
                        final Properties properties = new Properties();
                        //server setting
                        properties.put("mail.smtp.host", "smtp.gmail.com");
                        //ssl port
                        properties.put("mail.smtp.socketFactory.port", "465");
                        //ssl factory class
                        properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                        //Auth
                        properties.put("mail.smtp.auth", "true");
                        //port
                        properties.put("mail.smtp.port", "465");

                        mSession = Session.getDefaultInstance(properties, new Authenticator() {
                            @Override
                            protected PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication("sender@mail.example", "YOUR_SMTP_PASSWORD");
                            }
                        });
                        // Taken here, as getActivity() is null once the dialog is closed while sending
                        final Activity activity = getActivity();
                        // Sending blocks on the network, so it runs on the shared AsyncTask
                        // executor rather than on the UI thread.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                boolean sent = false;
                                try {
                                    Message message = new MimeMessage(mSession);
                                    message.setFrom(new InternetAddress("sender@mail.example"));
                                    // A malformed stored address makes parse throw an
                                    // AddressException, which is a MessagingException, so it lands
                                    // in the catch below with sent left false.
                                    message.setRecipients(Message.RecipientType.TO,InternetAddress.parse(AppHelper.getFieldValue(activity, AppHelper.ARG_USER_EMAIL)));
                                    message.setSubject(activity.getString(R.string.app_password_recovery));
                                    // Question and answer are HTML-escaped before being formatted
                                    // into the string resource, because the body is sent as
                                    // text/html.
                                    message.setContent(activity.getString(R.string.your_answer_on_question, htmlText(AppHelper.getFieldValue(activity, AppHelper.ARG_USER_QUESTION)), htmlText(AppHelper.getFieldValue(activity, AppHelper.ARG_USER_ANSWER))), "text/html; charset=utf-8");
                                    Transport.send(message);
                                    sent = true;
                                } catch (MessagingException e) {
                                    e.printStackTrace();
                                }
                                // Copied into a final local because the anonymous Runnable below
                                // can only capture final variables.
                                final boolean mailSent = sent;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Skips the update when the fragment is no longer
                                        // attached, because getString and getActivity need a host;
                                        // the send result is then dropped.
                                        if (mProgressBar != null && getActivity() != null) {
                                            mProgressBar.setVisibility(View.GONE);
                                            // One status line serves both outcomes, picking the
                                            // sent or the not-sent string, each formatted with the
                                            // stored address.
                                            mTvSendToEmail.setText(getString(mailSent ? R.string.text_sent_on : R.string.text_not_sent_on, AppHelper.getFieldValue(getActivity(), AppHelper.ARG_USER_EMAIL)));
                                            if (mailSent) {
                                                btnSend.setVisibility(View.GONE);
                                            } else {
                                                // Not sent: the button stays and sends again
                                                mSession = null;
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }
                }
            });
        }
        TextView question = (TextView) container.findViewById(R.id.tvQuestion);
        mAnswer = (EditText) container.findViewById(R.id.etAnswer);
        // The question is shown only when one is stored; otherwise the TextView keeps its layout
        // text.
        if (AppHelper.getFieldValue(getActivity(), AppHelper.ARG_USER_QUESTION) != null) {
            question.setText(AppHelper.getFieldValue(getActivity(), AppHelper.ARG_USER_QUESTION));
        }
        builder.setView(container);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.RESET, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // An empty field gets the enter_answer prompt; otherwise the text must equal the
                // stored answer exactly, so a stored "Paris" does not match a typed "paris" or
                // "Paris ", and a null stored answer matches nothing.
                if (mAnswer.getText() != null && mAnswer.getText().toString().length() != 0) {
                    if (mAnswer.getText().toString().equals(AppHelper.getFieldValue(getActivity(), AppHelper.ARG_USER_ANSWER))) {
                        // The host is told before the dialog is dismissed, while the fragment is
                        // still attached.
                        mPasswordResetListener.onPasswordReset();
                        dismiss();
                    } else {
                        Toast.makeText(getActivity(), R.string.incorrect_answer, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.enter_answer, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * Escapes HTML special characters, so for example a<b becomes a&lt;b; null passes through
     * unchanged.
     */
    private static String htmlText(String text) {
        return text == null ? null : TextUtils.htmlEncode(text);
    }
}
