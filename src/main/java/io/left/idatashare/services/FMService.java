package io.left.idatashare.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.z;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import io.left.idatashare.R;
import io.left.idatashare.activity.NavigationActivity;
import io.left.idatashare.settings.SettingsStore;

import java.util.Map;

public class FMService extends FirebaseMessagingService {

    private final String logTag = getClass().getSimpleName();

    @Override
    public void a(com.google.firebase.messaging.a_2 message) {
        new StringBuilder("From: ").append(message.a.getString("from"));

        if (message.a().size() > 0) {
            Log.e(logTag, "Data Payload: " + message.a().toString());
            Map<String, String> payload = message.a();
            String type = payload.get("type");
            // Messages with an empty or missing type, or an unknown type, are ignored.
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
                            if ((condition == 0 && appVer < blockVer) || (condition == 1 && appVer == blockVer)) {
                                SettingsStore.getInstance(getApplicationContext());
                                // Each key is committed on its own. An empty value leaves the
                                // previously stored one in place.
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
                    // "product": shows a notification from title and description that opens
                    // NavigationActivity in a fresh task.
                    case "product":
                        String desc = (String) message.a().get("description");
                        String title = (String) message.a().get("title");
                        message.a().get("timestamp");
                        z.c nBuilder = new z.c(this, (byte) 0)
                                .a(Build.VERSION.SDK_INT >= 21 ? R.mipmap.noti_tricker_icon : R.mipmap.ic_launcher);
                        nBuilder.h = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher);
                        nBuilder = nBuilder
                                .a(title)
                                .b(desc);

                        nBuilder.b(16);
                        Intent intent = new Intent(this, NavigationActivity.class);
                        intent.putExtra("is_push_message", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                                PendingIntent.FLAG_ONE_SHOT);
                        nBuilder.e = pendingIntent;
                        NotificationManager notificationManager =
                                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

                        // The fixed id 100 means each new product message replaces the previous
                        // notification.
                        notificationManager.notify(100 /* ID of notification */, nBuilder.a());
                        break;
                }

            }
        }
    }

}
