package kz.meltarex.uspevayka.alarm;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import java.util.Calendar;

import kz.meltarex.uspevayka.R;
import kz.meltarex.uspevayka.activity.ChildActivity;

/**
 * Shows the notification for a fired group-task alarm; alarms missing required extras are ignored.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if ((bundle == null) || (!bundle.containsKey(AlarmHelper.ARG_CHILD_ID)) || (!bundle.containsKey(AlarmHelper.ARG_TITLE)) || (!bundle.containsKey(AlarmHelper.ARG_TIME_STAMP)) || (!bundle.containsKey(AlarmHelper.ARG_COLOR)))
            return;

        int childId = intent.getIntExtra(AlarmHelper.ARG_CHILD_ID, -1);
        String title = intent.getStringExtra(AlarmHelper.ARG_TITLE);
        long timeStamp = intent.getLongExtra(AlarmHelper.ARG_TIME_STAMP, 0L);
        int color = intent.getIntExtra(AlarmHelper.ARG_COLOR, 0);
        String melody = intent.getStringExtra(AlarmHelper.ARG_MELODY);

        // make sure that user won't be notified more than 5 minutes after alarm scheduled time
        Calendar calendar = Calendar.getInstance();
        long currentTime = calendar.getTimeInMillis();
        // The timestamp is the first trigger; later weeks repeat it, so the lateness is taken
        // within the week. A weekly alarm whose first trigger lay in the past fires immediately
        // with its old timestamp; those more than five minutes late are dropped rather than shown.
        if ((currentTime - timeStamp) % (AlarmManager.INTERVAL_DAY * 7) > 5 * 60 * 1000)
            return;

        // set up notification
        Intent contentIntent = new Intent(context, ChildActivity.class);
        contentIntent.putExtra("arg_child_id", childId);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The timestamp, cast to int, serves as both request code and notification id, so alarms
        // for different times get separate notifications; two timestamps whose lower 32 bits match
        // would share one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) timeStamp, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notificationBuilder = new Notification.Builder(context);
        notificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
        notificationBuilder.setContentText(title);
        // A null melody falls back to the default notification sound; the same choice is repeated
        // for the channel below.
        notificationBuilder.setSound(melody != null ? Uri.parse(melody) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setSmallIcon(R.drawable.ic_check_grey600_24dp);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The color extra holds a color resource id, not a color value, so it has to be
            // resolved here.
            notificationBuilder.setColor(ContextCompat.getColor(context, color));
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // set up Notification Channel (for Android O and higher)
            // the channel ID contains the child id and the melody,
            // so that a changed melody gets its own channel instead of reusing an existing one,
            // whose sound would not change.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                // With no melody the channel id is childId, app name and the numeric notification
                // type, e.g. "3" + name + "2".
                String channelID = childId + (melody != null ? melody : context.getString(R.string.app_name) + RingtoneManager.TYPE_NOTIFICATION);
                NotificationChannel androidNotificationChannel = new NotificationChannel(channelID, title, NotificationManager.IMPORTANCE_HIGH);
                androidNotificationChannel.setSound(melody != null ? Uri.parse(melody) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null);
                // Creating a channel with an existing id keeps its original sound, so the id
                // itself has to differ when the sound changes.
                notificationManager.createNotificationChannel(androidNotificationChannel);
                notificationBuilder.setChannelId(channelID);
            }

            // build and fire the notification
            Notification notification = notificationBuilder.build();
            // Set after build() so tapping the notification dismisses it.
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify((int) timeStamp, notification);
        }
    }
}
