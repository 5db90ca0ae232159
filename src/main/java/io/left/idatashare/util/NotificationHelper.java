/*
 * Builds and posts the app's notifications: an ongoing traffic notification with a custom layout
 * showing two byte totals and a stop button, and a message notification with optional sound and
 * vibration. Each kind is posted under a fixed id, so a new post replaces the earlier one of that
 * kind, and removePowerNotification cancels the traffic one. Byte figures and the sound preference
 * come from SettingsStore's static getters, read after SettingsStore.getInstance runs with the
 * held context. One shared instance keeps the context from its first creation, and getInstance is
 * not synchronized.
 */
package io.left.idatashare.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import io.left.idatashare.R;
import io.left.idatashare.activity.NavigationActivity;
import io.left.idatashare.services.StopServiceReceiver;
import io.left.idatashare.settings.SettingsStore;

import java.util.ArrayList;

public class NotificationHelper {

    public Context context;
    /**
     * Starts out holding only powerNotificationId.
     */
    public volatile ArrayList<Integer> notificationIds;
    public int powerNotificationId = 112233;
    public int secondaryNotificationId = 112234;
    public int messageNotificationId = 112235;
    public volatile ArrayList<Integer> pendingIds;

    /**
     * Activation States
     */
    public final int stateIdle = 0, stateActive = 1, stateStopped = 2, stateNone = -1;

    private static NotificationHelper instance = null;

    private NotificationHelper(Context con) {
        this.context = con;
        notificationIds = new ArrayList<>();
        notificationIds.add(powerNotificationId);
        pendingIds = new ArrayList<>();
        pendingIds.add(secondaryNotificationId);
        // This second assignment replaces the list, so pendingIds ends up holding only
        // messageNotificationId.
        pendingIds = new ArrayList<>();
        pendingIds.add(messageNotificationId);
    }

    public static int getNotificationIcon() {
        // Lollipop and later use the dedicated notification icon; older versions use the launcher
        // icon.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                R.mipmap.noti_tricker_icon : R.mipmap.ic_launcher;
    }

    public static NotificationHelper getInstance(final Context con) {
        // Later calls ignore their argument and return the instance built with the first context.
        if (instance == null) instance = new NotificationHelper(con);
        return instance;
    }

    /**
     * Removes the posted notification with the given id.
     */
    public static void cancelActiveNotification(Context context, int notificationId) {
        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(notificationId);
    }

    /**
     * Fills the custom layout with the two formatted byte counts, wires up its button and tap
     * intents, and posts the result under powerNotificationId.
     */
    private void showTrafficNotification(long totalData, long cycleData) {
        final RemoteViews remoteView = new RemoteViews(context.getPackageName(),
                R.layout.notification_power);

        // Configure the view
        remoteView.setTextViewText(R.id.title,
                context.getString(R.string.app_name));
        remoteView.setTextViewText(R.id.total_shared,
                context.getResources().getString(R.string.total) + " " + AppUtils.formatBytes(totalData));
        remoteView.setTextViewText(R.id.current_shared,
                context.getResources().getString(R.string.current) + " " + AppUtils.formatBytes(cycleData));

        // Creates a button event that calls a stop service receiver 
        final Intent stopIntent = new Intent(context, StopServiceReceiver.class);
        // The action string from resources is set on the broadcast so that StopServiceReceiver can
        // recognise the stop request.
        stopIntent.setAction(context.getString(R.string.notify_service_stop_action));
        // FLAG_CANCEL_CURRENT discards any earlier PendingIntent for this request, so the newly
        // built one is used.
        remoteView.setOnClickPendingIntent(R.id.connect_button,
                PendingIntent.getBroadcast(context, 0, stopIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context).setSmallIcon(getNotificationIcon());
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher));
        builder.setContent(remoteView);
        // The same RemoteViews is set through both the older setContent and setCustomContentView.
        builder.setCustomContentView(remoteView);

        Intent resultIntent;

        // Tapping opens the navigation screen with the data message
        resultIntent = new Intent(context, NavigationActivity.class);
        resultIntent.putExtra("is_data_showing_message", true);
        // NEW_TASK combined with CLEAR_TASK opens NavigationActivity in a fresh task and drops any
        // activities already in it; the extra tells the activity to show the data message.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Build the notification
        Notification notification = builder.build();

        // Let the notification stay ongoing, can't be cleared
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        // Configure the manager and notify
        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(powerNotificationId, notification);
    }


    public final void showSharedNotification(long cycleData) {
        SettingsStore.getInstance(context);
        // Shows the client's total usage next to the given cycle bytes.
        long totalData = SettingsStore.getClientDataUsage();
        showTrafficNotification(totalData, cycleData);
    }

    public final void showMessageNotification(String title, String msgBody) {
        SettingsStore.getInstance(context);
        boolean soundVibrate = SettingsStore.isSoundVibrate();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context).setSmallIcon(getNotificationIcon());
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                R.mipmap.ic_launcher));
        builder = builder.setContentTitle(title).
                setContentText(msgBody);
        // Sound uses the default notification tone. The vibrate pattern alternates off and on
        // durations in milliseconds, starting with a 100 ms wait.
        if (soundVibrate) {
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(alarmSound);
            long[] pattern = {100, 200, 300, 500};
            builder.setVibrate(pattern);
        }

        // Empty intent as the content action
        Intent resultIntent = new Intent();
        // The PendingIntent wraps an intent with no component or action.
        builder.setContentIntent(PendingIntent.getActivity(context, 0, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

        // Marked ongoing, so the user cannot swipe the message away.
        builder.setOngoing(true);
        Notification notification = builder.build();

        // Configure the manager and notify
        NotificationManager mNotificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posted under messageNotificationId, which replaces any earlier message notification.
        mNotificationManager.notify(messageNotificationId, notification);
    }

    /**
     * Removes the ongoing traffic notification.
     */
    public final void removePowerNotification() {
        cancelActiveNotification(context, powerNotificationId);
    }

    public final void showStatusNotification() {
        SettingsStore.getInstance(context);
        // Here the data limit fills the total field and the current usage fills the current field
        // of the same layout.
        long totalData = SettingsStore.getDataLimit();
        long cycleData = SettingsStore.getDataUsage();
        showTrafficNotification(totalData, cycleData);
    }

}
