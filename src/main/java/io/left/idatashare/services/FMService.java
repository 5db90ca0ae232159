/*
 * Handles Firebase messages that carry a data payload by dispatching on its type field; messages
 * with no data, an empty type or another type do nothing. "block" compares the installed
 * versionCode with client_version under a condition code and, on a match, stores a non-empty title
 * and url under b_title and b_url. "product" posts a notification with the given title and
 * description that opens NavigationActivity.
 */
package io.left.idatashare.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.left.idatashare.R;
import io.left.idatashare.activity.NavigationActivity;
import io.left.idatashare.settings.SettingsStore;

import java.util.Map;

public class FMService extends FirebaseMessagingService {

    private final String logTag = getClass().getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage message) {
        new StringBuilder("From: ").append(message.getFrom());

        // Notification-only messages have an empty data map and are skipped.
        if (message.getData().size() > 0) {
            Log.e(logTag, "Data Payload: " + message.getData().toString());
            Map<String, String> payload = message.getData();
            String type = payload.get("type");
            if (!TextUtils.isEmpty(type)) {
                switch (type) {
                    case "block":
                        //manage block policy.
                        String msg = payload.get("title");
                        String url = payload.get("url");
                        String clientVer = payload.get("client_version");
                        // 0: block older versions, 1: block this exact version
                        int condition = Integer.parseInt(payload.get("condition"));

                        int blockVer = Integer.parseInt(clientVer);
                        try {
                            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                            int appVer = pInfo.versionCode;
                            // Condition 0 blocks every older build and condition 1 blocks exactly
                            // one. With client_version 40, versionCode 38 matches only condition
                            // 0, 40 matches only condition 1, and 41 matches neither.
                            if ((condition == 0 && appVer < blockVer) || (condition == 1 && appVer == blockVer)) {
                                // getInstance comes before each use of the static editor. Each
                                // value is committed on its own, and an empty title or url leaves
                                // any earlier stored value in place.
                                SettingsStore.getInstance(getApplicationContext());
                                if (!TextUtils.isEmpty(msg)) {
                                    SettingsStore.editor.putString("b_title", msg);
                                    SettingsStore.editor.commit();
                                }
                                SettingsStore.getInstance(getApplicationContext());
                                if (!TextUtils.isEmpty(url)) {
                                    SettingsStore.editor.putString("b_url", url);
                                    SettingsStore.editor.commit();
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "product":
                        String desc = message.getData().get("description");
                        String title = message.getData().get("title");
                        message.getData().get("timestamp");
                        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this)
                                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.mipmap.noti_tricker_icon : R.mipmap.ic_launcher);
                        nBuilder.setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher));
                        nBuilder = nBuilder
                                .setContentTitle(title)
                                .setContentText(desc);

                        nBuilder.setAutoCancel(true);
                        Intent intent = new Intent(this, NavigationActivity.class);
                        intent.putExtra("is_push_message", true);
                        // NEW_TASK is needed to start an activity from a service context;
                        // CLEAR_TASK replaces any existing task, so NavigationActivity opens on
                        // its own with is_push_message set to true.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // FLAG_ONE_SHOT lets the notification's intent fire only once.
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                        nBuilder.setContentIntent(pendingIntent);
                        NotificationManager notificationManager =
                                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                        // A fixed id of 100 means each product message replaces the previous one.
                        notificationManager.notify(100 /* ID of notification */, nBuilder.build());
                        break;
                }

            }
        }
    }

}
