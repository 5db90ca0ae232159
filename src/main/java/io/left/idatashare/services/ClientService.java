/*
 * Keeps this device attached to a sharer and enforces the sharer's limits. onCommand (or onBind)
 * runs startServices, which stops at once unless UserActivityService is running; otherwise it
 * starts the scanner, the Wi-Fi monitor and the hotspot client, with this service as their
 * callback. onConnected sends the CR message. Replies arrive in onMessageText, where a
 * SessionLimit arms the time and data runnables. onDataCountUpdate adds traffic to usedData and
 * arms the data runnable once the limit is reached. notifyMode is set by messages, statuses and
 * EventBus events, and it decides how cleanup shuts the monitor down; the EventBus registration
 * made in onCreate is undone in cleanup.
 */
package io.left.idatashare.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import io.base.lib.core.util.HandlerUtils;
import io.base.lib.core.util.Logger;
import io.left.idatashare.R;
import io.left.idatashare.activity.ClientActivity;
import io.left.idatashare.api.ApiCallbacks;
import io.left.idatashare.app.model.AppEvent;
import io.left.idatashare.hotspot.ClientScanner;
import io.left.idatashare.hotspot.WifiAutoConnector;
import io.left.idatashare.model.ConnectedSignal;
import io.left.idatashare.model.ConnectionInfo;
import io.left.idatashare.model.ControlEvent;
import io.left.idatashare.model.SessionLimit;
import io.left.idatashare.net.message.MessageBuilder;
import io.left.idatashare.net.message.MessageParser;
import io.left.idatashare.net.HotspotClient;
import io.left.idatashare.net.SocketConnection;
import io.left.idatashare.net.listener.ConnectionListener;
import io.left.idatashare.net.listener.ServerEventListener;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.AppUtils;
import io.left.idatashare.util.NotificationHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * Background service for maintaining connection with the sharing device
 * <p/>
 * Connects to the network and performs the data and time limit checks.
 */
public class ClientService extends ForegroundRestartService implements ConnectionListener,
        ServerEventListener, WifiAutoConnector.ConnectionCallback {

    /**
     * Static, so every instance shares it. onStateChanged retries while it is at most 3: four
     * disconnects in a row retry (counts 0 to 3), the fifth resets it to 0, and any connected
     * state also resets it.
     */
    private static int retryCount = 0;
    private final String logTag = getClass().getSimpleName();
    private HotspotClient hotspotClient;
    private WifiAutoConnector wifiConnector;
    /**
     * -1 is the sentinel meaning no 23 status has arrived since startServices; onStatus ignores 21
     * while lastState still holds it.
     */
    private int noState = -1;
    private int lastState = noState;
    private SessionLimit sessionLimit;
    private long usedData;
    /**
     * Records why the session is ending: 2 for a stop event, 3 for sharer available, 4 for a
     * connected signal, 5 or 6 for control events. cleanup only tests for 3.
     */
    private int notifyMode = 0;
    InterstitialAd interstitialAd;
    private String androidId;
    /**
     * Posted on the background handler with a delay of the remaining session seconds; it stops the
     * service without restart and reports event 10019. cleanup removes it.
     */
    private Runnable timeLimitRunnable = new Runnable() {
        @Override
        public void run() {
            stopWithoutRestart();
            ApiCallbacks.getInstance().sendEvent(10019, "-1");
        }
    };
    /**
     * Works like the time runnable but reports 10020. It is posted with delay 0 for a non-positive
     * data limit, or 3000 ms after usedData reaches the limit.
     */
    private Runnable dataLimitRunnable = new Runnable() {
        @Override
        public void run() {
            stopWithoutRestart();
            ApiCallbacks.getInstance().sendEvent(10020, "-1");
        }
    };


    /**
     * Requires UserActivityService to be running; otherwise the service stops without restart
     * before any component below is started.
     */
    private void startServices(Intent intent) {
        if (!ServiceManager.getInstance(getApplicationContext()).
                isServiceRunning(UserActivityService.class)) {
            stopWithoutRestart();
        } else {
            // The sharer's address below is read from the settings.
            SettingsStore.getInstance(getApplicationContext());
            ClientScanner.getInstance().start(new ClientScanner.ClientSource() {
                @Override
                public List<ConnectionInfo> getClients() {
                    // Builds a fresh one-entry list on every call, so the scanner always sees the
                    // address currently stored in the settings; hostname and password are null and
                    // secure is true.
                    List<ConnectionInfo> clients = new ArrayList<>(1);
                    clients.add(new ConnectionInfo(
                            SettingsStore.getSharerAddress(),
                            null,
                            null,
                            true
                    ));
                    return clients;
                }
            }, false);

            wifiConnector = WifiAutoConnector.getInstance(getApplicationContext());
            // Resetting lastState makes onStatus ignore 21 until a 23 arrives in this run.
            lastState = noState;
            // This only switches autoReconnect on, and only when the start intent carries
            // IS_USER_TRIGGER; a null intent leaves the flag as it was.
            if (intent != null && wifiConnector != null && intent.getBooleanExtra("IS_USER_TRIGGER", false)) {
                wifiConnector.autoReconnect = true;
            }

            // The callback is registered before monitoring starts so the first status reports
            // already reach this service.
            wifiConnector.setCallback(this);
            wifiConnector.startMonitoring();

            androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            // Created here, but loaded and shown only after a ConnectedSignal while
            // AppUtils.isUpdateDue holds.
            interstitialAd = new InterstitialAd(getApplicationContext());
            interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
            hotspotClient = HotspotClient.getInstance(getApplicationContext());
            // Makes the client's callbacks land in this service.
            hotspotClient.listener = this;
            ApiCallbacks.getInstance().sendEvent(10015, null);

            ApiCallbacks.getInstance().init();

            NotificationHelper notificationHelper = NotificationHelper.getInstance(getApplicationContext());
            ApiCallbacks.getInstance();
            // The first notification shows ApiCallbacks.getSessionBytes; onDataCountUpdate later
            // replaces it with this session's usedData.
            notificationHelper.showSharedNotification(ApiCallbacks.getSessionBytes());
        }
    }


    @Override
    public void onTaskRemovedHook() {
        // Disconnects the socket and shuts the monitor down with true. A service stopped at once
        // in startServices (no accessibility service) made neither.
        if (hotspotClient != null) hotspotClient.disconnect();
        if (wifiConnector != null) wifiConnector.shutdown(true);
    }

    @Override
    public void onConnected() {
        // Event 1 is reported on every call, including retries from onStateChanged. With an open
        // socket the CR message (user id, Android id and name) is sent directly; otherwise it is
        // handed to connect with this service as the listener.
        ApiCallbacks.getInstance().sendEvent(1, "-1");
        new StringBuilder().append(logTag).append("DC_issue");
        if (hotspotClient != null && hotspotClient.isConnected()) {
            Logger.flush();

            SettingsStore.getInstance(getApplicationContext());
            String name = SettingsStore.getName();
            SettingsStore.getInstance(getApplicationContext());
            String userAccountId = SettingsStore.getUserId();
            JSONObject cr = MessageBuilder.buildCrMessage(getApplicationContext(), userAccountId, androidId, name);
            hotspotClient.sendMessage(cr.toString());
            new StringBuilder().append(logTag).append("DC_issue");
        } else {
            Logger.flush();

            SettingsStore.getInstance(getApplicationContext());
            String name = SettingsStore.getName();
            SettingsStore.getInstance(getApplicationContext());
            String userAccountId = SettingsStore.getUserId();
            JSONObject cr = MessageBuilder.buildCrMessage(getApplicationContext(), userAccountId, androidId, name);
            hotspotClient.connect(this, cr.toString(), false);
        }
    }


    @Override
    public void onDisconnected(SocketConnection socket) {
        // not used.
    }

    @Override
    public void onMessageText(SocketConnection socket, String message) {
        // Empty or null messages are ignored. Parsed objects other than ControlEvent,
        // ConnectedSignal and SessionLimit fall through every branch and are dropped.
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Object obj = MessageParser.parseMessage(message);
        if (obj instanceof ControlEvent) {
            int eventType = ((ControlEvent) obj).eventType;
            // Every control event is reported as event 2 with its code, but only codes 5 and 6
            // act; both forget the current network and differ only in the notifyMode they leave.
            ApiCallbacks.getInstance().sendEvent(2, String.valueOf(eventType));
            switch (eventType) {
                case 6:
                    notifyMode = 6;
                    wifiConnector.forgetCurrentNetwork();
                    break;
                case 5:
                    notifyMode = 5;
                    wifiConnector.forgetCurrentNetwork();
                    break;
            }
        } else if (obj instanceof ConnectedSignal) {
            // Reports event 3 and releases the client. A TrafficMonitor is started only if there
            // is none or the old one has stopped running, so a repeated signal does not start a
            // second monitor.
            ApiCallbacks.getInstance().sendEvent(3, null);
            notifyMode = 4;
            hotspotClient.release();
            // start the monitor unless it is already running.
            if (hotspotClient.monitor == null || !hotspotClient.monitor.running) {
                hotspotClient.monitor = hotspotClient.new TrafficMonitor();
                hotspotClient.monitor.start();
            }
            // show interstitial
            if (AppUtils.isUpdateDue()) {
                // Ad calls go to the main thread; the ad is shown from onAdLoaded only if it
                // reports itself loaded.
                HandlerUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        AdRequest adRequest = new AdRequest.Builder().build();
                        interstitialAd.loadAd(adRequest);
                        interstitialAd.setAdListener(new AdListener() {
                                              @Override
                                              public void onAdLoaded() {
                                                  if (interstitialAd.isLoaded()) {
                                                      interstitialAd.show();
                                                  }
                                              }
                                          }
                        );
                    }
                });
            }

        } else if (obj instanceof SessionLimit) {
            SessionLimit limit = (SessionLimit) obj;
            SettingsStore.getInstance(getApplicationContext());
            String userId = SettingsStore.getUserId();
            // Limits for other owners are ignored, and so are all limits while the stored user id
            // is empty.
            if (!TextUtils.isEmpty(userId) && userId.equals(limit.ownerId)) {
                // current user.
                sessionLimit = limit;
                // Toasts need the main looper. The remaining seconds are computed when the toast
                // runs, so they can be slightly lower than at arrival.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ClientService.this, "Time limit:"
                                + limit.remainingSeconds() + " seconds, "
                                + "Data limit:"
                                + limit.dataLimit + " bytes", Toast.LENGTH_LONG).show();
                    }
                });
                //update stats.
                ApiCallbacks apiCallbacks = ApiCallbacks.getInstance();
                // appEvent is created on first use so the limit fields below have an object to
                // land in.
                if (ApiCallbacks.appEvent == null) {
                    ApiCallbacks.appEvent = new AppEvent();
                }
                apiCallbacks.sessionLimit = limit;
                ApiCallbacks.appEvent.dataLimit = limit.dataLimit;
                ApiCallbacks.appEvent.dataUsed = limit.dataUsed;
                apiCallbacks.sendEvent(10018, null);
                new StringBuilder().append(logTag).append("DC_issue");
                new StringBuilder("OnSelfInfo::data::").append(limit.dataLimit).append("::time::").append(limit.remainingSeconds());
                // A data limit of 0 or below ends the session at once (delay 0).
                if (limit.dataLimit < 1) {
                    new StringBuilder().append(logTag).append("_data_limit");
                    HandlerUtils.postToBackgroundDelayed(dataLimitRunnable, 0);
                }
                // The delay in ms is remaining seconds times 1000: a timeLimit of 600 with 90 s
                // elapsed gives 510 000 ms.
                HandlerUtils.postToBackgroundDelayed(timeLimitRunnable, limit.remainingSeconds() * 1000);
            }
        }
    }

    @Override
    public void onStateChanged(boolean isConnected) {
        if (!isConnected && retryCount <= 3) {
            retryCount++;
            onConnected();
        } else {
            retryCount = 0;
        }
    }

    @Override
    public void cleanup() {

        // Teardown order: close the socket, shut the monitor down, cancel every tracked
        // notification, report 1006, drop the session limit and the pending limit runnables, then
        // leave the EventBus.
        if (hotspotClient != null) {
            hotspotClient.disconnect();
            hotspotClient.release();
        }

        if (wifiConnector != null) {
            // Passes false only when notifyMode is 3 (sharer available); every other mode passes
            // true.
            wifiConnector.shutdown(notifyMode != 3);
        }

        NotificationHelper notificationHelper = NotificationHelper.getInstance(getApplicationContext());
        NotificationManager mgr = (NotificationManager) notificationHelper.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Every id in both of NotificationHelper's id collections is cancelled.
        for (int notId : notificationHelper.pendingIds) {
            mgr.cancel(notId);
        }
        for (int notId : notificationHelper.notificationIds) {
            mgr.cancel(notId);
        }

        ApiCallbacks.getInstance().sendEvent(1006, null);
        ApiCallbacks.getInstance().sessionLimit = null;
        // Removing both runnables keeps a queued limit from calling stopWithoutRestart after
        // teardown.
        HandlerUtils.removeFromBackground(timeLimitRunnable);
        HandlerUtils.removeFromBackground(dataLimitRunnable);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStatus(String status) {

    }

    @Override
    public void onStatus(int status) {
        // 15, 22 and 24 are only forwarded as events; codes with no case do nothing.
        switch (status) {
            case 15:
                ApiCallbacks.getInstance().sendEvent(status, null);
                break;
            case 21:
                // 21 is forwarded, and the client released, only once a 23 has set lastState in
                // this run.
                if (lastState == noState) {
                    // NO-OP
                } else {
                    lastState = status;
                    ApiCallbacks.getInstance().sendEvent(status, null);
                    if (hotspotClient != null) {
                        hotspotClient.release();
                    }
                }
                break;
            case 22:
                ApiCallbacks.getInstance().sendEvent(status, null);
                break;
            // There is no break here, so 23 is stored in lastState and then forwarded by the 24
            // case.
            case 23:
                lastState = status;
            case 24:
                ApiCallbacks.getInstance().sendEvent(status, null);
                break;
            case 10016: {
                // A sharer is available: notifyMode 3 makes cleanup pass false to shutdown. A
                // notification that opens ClientActivity is shown under secondaryNotificationId,
                // then the service stops.
                notifyMode = 3;
                NotificationHelper notificationHelper = NotificationHelper.getInstance(getApplicationContext());
                NotificationCompat.Builder builder = new NotificationCompat.Builder(notificationHelper.context).setSmallIcon(NotificationHelper.getNotificationIcon());
                builder.setLargeIcon(BitmapFactory.decodeResource(notificationHelper.context.getResources(), R.mipmap.ic_launcher));
                NotificationCompat.Builder contentBuilder = builder.setContentTitle(notificationHelper.context.getString(R.string.sharer_available_noti_title))
                        .setContentText(notificationHelper.context.getString(R.string.sharer_available_noti_body));
                contentBuilder.setAutoCancel(true);
                Intent intent = new Intent(notificationHelper.context, ClientActivity.class);
                intent.putExtra(NotificationHelper.class.getSimpleName(), true);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
                // replaces its extras with this intent's.
                contentBuilder.setContentIntent(PendingIntent.getActivity(notificationHelper.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                ((NotificationManager) notificationHelper.context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .notify(notificationHelper.secondaryNotificationId, contentBuilder.build());
                // The service stops right after posting, and cleanup then sees notifyMode 3.
                stopWithoutRestart();
                break;
            }
            case 10017: {
                // Removes the notification posted under the same id by status 10016.
                NotificationHelper notificationHelper = NotificationHelper.getInstance(getApplicationContext());
                ((NotificationManager) notificationHelper.context.getSystemService(Context.NOTIFICATION_SERVICE))
                        .cancel(notificationHelper.secondaryNotificationId);
                break;
            }
        }
    }

    @Override
    public void onDataCountUpdate(long diffData) {
        // -1 means no count and is skipped. Diffs add up per service instance: 1 000 then 2 500
        // bytes give usedData 3 500. Once a SessionLimit is set and usedData reaches its
        // dataLimit, the data runnable is posted to run 3000 ms later.
        if (diffData != -1) {
            usedData += diffData;
            new StringBuilder().append(logTag).append("onDataCountUpdate");
            new StringBuilder("diffData::").append(AppUtils.formatBytes(diffData)).append("::usedData::").append(AppUtils.formatBytes(usedData));
            ApiCallbacks.getInstance().sendEvent(10000, String.valueOf(diffData));

            // The notification shows the session's running total beside the data used in all.
            NotificationHelper.getInstance(getApplicationContext()).showSharedNotification(usedData);
            if (sessionLimit != null) {
                if (usedData >= sessionLimit.dataLimit) {
                    new StringBuilder().append(logTag).append("_data_limit");
                    HandlerUtils.postToBackgroundDelayed(dataLimitRunnable, 3000);
                }
            }

        }
    }

    @Override
    protected void onCommand(Intent intent, int flags, int startId) {
        // super runs first. The intent may be null, which startServices checks before it reads
        // IS_USER_TRIGGER.
        super.onCommand(intent, flags, startId);
        startServices(intent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // startServices runs before the throw, so a bind attempt still starts the client work but
        // returns no binder.
        startServices(intent);
        throw new UnsupportedOperationException("Not yet implemented");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // This registration pairs with the unregister at the end of cleanup.
        EventBus.getDefault().register(this);
    }

    /**
     * Stops the service when one of the stop events arrives.
     *
     * @param intent
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing extra reads as -1. Codes other than 10030 and 10031, such as the 5 posted by
        // ApRestartJob, are ignored.
        int eventCode = intent.getIntExtra("event", -1);
        switch (eventCode) {
            case 10030:
            case 10031:
                // Mode 2 makes cleanup shut the monitor down with true.
                notifyMode = 2;
                stopWithoutRestart();
                break;
        }
    }

}
