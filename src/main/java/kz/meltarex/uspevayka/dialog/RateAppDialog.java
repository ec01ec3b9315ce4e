/*
 * Decides, each time it is called, whether to ask the user to rate the app, and builds that prompt
 * in code. showDialogIfNecessary keeps a launch count, a start date and a do-not-show flag in a
 * private SharedPreferences file named after TAG, and shows the dialog once at least
 * LAUNCHES_UNTIL_PROMPT launches and DAYS_UNTIL_PROMPT days have passed. Its editor is passed on
 * to showRateDialog, whose Later, Never and Rate buttons write to it and commit after the caller
 * has already applied. Later restarts the wait, while Never and Rate set the flag that stops all
 * further counting.
 */
package kz.meltarex.uspevayka.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import kz.meltarex.uspevayka.R;

public class RateAppDialog {
    public static final String TAG = "RateAppDialog";
    private static final String ARG_DATE_FIRST_LAUNCH = "date_firstlaunch";
    private static final String ARG_LAUNCH_COUNT = "launch_count";
    private static final String ARG_DO_NOT_SHOW_AGAIN = "dontshowagain";
    private static final int DAYS_UNTIL_PROMPT = 7;//Min number of days
    private static final int LAUNCHES_UNTIL_PROMPT = 12;//Min number of launches

    public static void showDialogIfNecessary(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // Once the flag is set nothing is read or written any more, so the count stops.
        if (!preferences.getBoolean(ARG_DO_NOT_SHOW_AGAIN, false)) {
            SharedPreferences.Editor editor = preferences.edit();
            // The count grows by one on every call until the flag is set; showing the prompt does
            // not reset it, only Later does.
            long launch_count = preferences.getLong(ARG_LAUNCH_COUNT, 0) + 1;
            editor.putLong(ARG_LAUNCH_COUNT, launch_count);
            Long date_firstLaunch = preferences.getLong(ARG_DATE_FIRST_LAUNCH, 0);
            // A stored 0 means no date yet, so the first call records the current time.
            if (date_firstLaunch == 0L) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong(ARG_DATE_FIRST_LAUNCH, date_firstLaunch);
            }
            // Wait at least n days before opening
            if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
                // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in int before being
                // added to the long date. For example, with launch 12 on day 3 nothing shows; the
                // count keeps rising and the first call after day 7 shows the prompt.
                if (System.currentTimeMillis() >= date_firstLaunch + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
                    // Moving the date to now means a prompt closed without a button, for example
                    // with the back key, returns only after another 7 days; the count stays at 12
                    // or more, so no further launches are needed.
                    editor.putLong(ARG_DATE_FIRST_LAUNCH, System.currentTimeMillis());
                    showRateDialog(context, editor);
                }
            }
            // Saves count and date asynchronously; the button handlers reuse this editor and
            // commit their own changes later.
            editor.apply();
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(context);
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rootLayout.setPadding(8, 8, 8, 8);

        TextView text = new TextView(context);
        text.setText(R.string.rate_our_app);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(21);
        text.setPadding(4, 4, 4, 4);
        text.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 0.26f;
        layoutParams.gravity = Gravity.CENTER;
        text.setLayoutParams(layoutParams);
        rootLayout.addView(text);

        // Horizontal line over buttons
        View ruler = new View(context);
        // A full-width rule 3 pixels high.
        ruler.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3));
        ruler.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        rootLayout.addView(ruler);

        TextView tv = new TextView(context);
        tv.setText(context.getString(R.string.if_you_like_our_app_please_rate, context.getString(R.string.app_name)));
        // Widths and paddings set in code are pixels, while setTextSize takes scaled pixels.
        tv.setWidth(290);
        tv.setTextSize(15);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(4, 4, 4, 4);
        rootLayout.addView(tv);

        // Container for buttons
        LinearLayout rootButtons = new LinearLayout(context);
        rootButtons.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.addView(rootButtons);

        // Button LATER
        Button btn1 = new Button(context);
        btn1.setText(R.string.LATER);
        btn1.setBackgroundColor(255);
        btn1.setGravity(Gravity.CENTER);
        btn1.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        btn1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    // Later restarts the wait: with the count at 0 and the date at now, both 12
                    // more launches and 7 more days are needed.
                    editor.putLong(ARG_DATE_FIRST_LAUNCH, System.currentTimeMillis());
                    editor.putLong(ARG_LAUNCH_COUNT, 0);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        rootButtons.addView(btn1);

        // Button NEVER
        Button btn2 = new Button(context);
        btn2.setText(R.string.NEVER);
        btn2.setGravity(Gravity.CENTER);
        btn2.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        btn2.setBackgroundColor(255);
        btn2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    // Never sets the flag that makes showDialogIfNecessary skip everything from
                    // now on.
                    editor.putBoolean(ARG_DO_NOT_SHOW_AGAIN, true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });
        rootButtons.addView(btn2);

        // Button RATE NOW
        Button btn3 = new Button(context);
        btn3.setText(R.string.RATE);
        btn3.setGravity(Gravity.CENTER);
        btn3.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
        btn3.setBackgroundColor(255);
        btn3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editor != null) {
                    // The flag is committed before the app_reference link is opened, so the prompt
                    // does not come back after Rate.
                    editor.putBoolean(ARG_DO_NOT_SHOW_AGAIN, true);
                    editor.commit();
                }
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.app_reference))));
                dialog.dismiss();
            }
        });
        rootButtons.addView(btn3);
        // The no-title feature must be requested before setContentView, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(rootLayout);
        dialog.show();
    }
}
