/*
 * Keeps one shared manager that drives a hotspot client connection alongside a Wi-Fi
 * auto-connector and guards the attempt with a watchdog on the background handler. The watchdog is
 * armed for 30 seconds at construction and re-armed for 2 minutes on each onConnected. If it
 * fires, it posts event 10013, shuts down the session, cancels the API task and reports
 * disconnected to the state callback. release cancels the watchdog, tears down both connections
 * and clears the singletons, so the next getInstance starts fresh.
 */
package io.left.idatashare.share;

import android.content.Context;

import io.base.lib.core.util.HandlerUtils;
import io.left.idatashare.api.ApiCallbacks;
import io.left.idatashare.app.ApiTask;
import io.left.idatashare.hotspot.WifiAutoConnector;
import io.left.idatashare.net.HotspotClient;
import io.left.idatashare.net.listener.ConnectionListener;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class ShareManager implements ConnectionListener, WifiAutoConnector.ConnectionCallback {
    private static ShareManager instance;
    public final String tag = getClass().getSimpleName();
    public Context context;
    public WifiAutoConnector session;
    public ApiTask sessionTask;
    public ApiCallbacks.ChannelCallback listener;
    public StateCallback callback;
    private final int retryCount = 11;
    private HotspotClient connection;
    private Executor executor;
    private String pendingUserId = null;
    private int state = 0;

    /**
     * The context from the first call is kept; later calls return the same instance until release
     * clears it.
     */
    public synchronized static ShareManager getInstance(Context context) {
        if (instance == null) {
            instance = new ShareManager(context);
        }

        return instance;
    }

    private ShareManager(Context context) {
        this.context = context;
        connection = HotspotClient.getInstance(context);
        executor = Executors.newSingleThreadExecutor();

        // start a timeout timer
        HandlerUtils.postToBackgroundDelayed(timeoutRunnable, 30000L);
    }

    public final void release() {
        HandlerUtils.removeFromBackground(timeoutRunnable);

        if (session != null) {
            WifiAutoConnector session = this.session;
            // The saved network for the current SSID is disabled before shutdown.
            session.disableSavedNetwork(WifiAutoConnector.getCurrentSsid(session.context));
            session.shutdown(true);
        }

        if (connection != null) {
            connection.disconnect();
            // Clearing HotspotClient.instance makes its getInstance build a new client next time.
            HotspotClient.instance = null;
        }

        instance = null;
    }

    @Override
    public final void onStateChanged(boolean connected) {
    }

    @Override
    public final void onStatus(int code) {
    }

    @Override
    public final void onConnected() {
        // reset watchdog timer
        HandlerUtils.removeFromBackground(timeoutRunnable);
        // Removing first leaves a single pending watchdog; 120000 ms is 2 minutes.
        HandlerUtils.postToBackgroundDelayed(timeoutRunnable, 120000L);

        if (callback != null) {
            callback.onStateChanged(true);
        }

        if (connection != null) {
            if (connection.isConnected()) {
                // An open connection just gets sendMessage(null); otherwise connect is called with
                // this manager as its listener.
                connection.sendMessage(null);
            } else {
                connection.connect(this, null, true);
            }
        }
    }

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public final void run() {
            // post activity timeout notification
            ApiCallbacks.getInstance().sendEvent(10013, null);

            if (session != null) {
                session.shutdown(true);
            }

            if (sessionTask != null) {
                sessionTask.cancel(true);
                sessionTask = null;
            }

            if (callback != null) {
                callback.onStateChanged(false);
            }
        }
    };

    public interface StateCallback {
        void onStateChanged(boolean connected);
    }
}
