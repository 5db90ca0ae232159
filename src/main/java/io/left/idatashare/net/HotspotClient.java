/*
 * Keeps one client connection to the sharing device and reports data use over it. connect opens a
 * socket to the sharer address on port 50000, or on 50001 with a read timeout when alternatePort
 * is set. It wraps the socket in a SocketConnection whose reader thread calls back into
 * onMessageText and onConnectionClosed, and these pass events on to the public listener. Connect
 * attempts and sendMessage calls run one at a time on a single background executor. TrafficMonitor
 * runs on its own daemon thread, sending a heartbeat with the device's traffic delta every 10
 * seconds and counting only the deltas whose heartbeat went out.
 */
package io.left.idatashare.net;

import android.content.Context;
import android.net.TrafficStats;
import android.util.Log;

import io.base.lib.core.util.Logger;
import io.left.idatashare.net.message.MessageBuilder;
import io.left.idatashare.net.listener.ConnectionListener;
import io.left.idatashare.net.listener.ServerEventListener;
import io.left.idatashare.net.listener.ShareEventListener;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.AppUtils;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class HotspotClient implements ShareEventListener {
    /**
     * Set on the first getInstance call and returned by every later one.
     */
    public static HotspotClient instance;//singleton instance
    private String className = getClass().getSimpleName();
    /**
     * Created and started by other code; release stops it and clears this field.
     */
    public TrafficMonitor monitor;
    /**
     * Set by the connect task and cleared by disconnect and by onConnectionClosed on the reader
     * thread, so readers copy it to a local first.
     */
    SocketConnection connection;//connection to the hotspot server
    public ServerEventListener listener;
    /**
     * One thread, so connect attempts and queued sends run in the order they were submitted.
     */
    private Executor executor;
    /**
     * Device-wide bytes received plus sent between the two latest samples; updateUsedData adds it
     * to totalBytesUsed.
     */
    long bytesDelta;
    long currentTotalBytes;
    /**
     * Previous TrafficStats rx plus tx sample; set when a TrafficMonitor is built and reset to 0
     * when one stops.
     */
    long lastTotalBytes;

    /**
     * Sum of the deltas whose heartbeat was sent while connected; lastBytesUsed holds its value at
     * the previous updateUsedData call.
     */
    private long totalBytesUsed;
    private long lastBytesUsed;
    private SettingsStore settingsStore;

    private HotspotClient(Context context) {
        settingsStore = SettingsStore.getInstance(context);
        executor = Executors.newSingleThreadExecutor();
    }

    // Adds the last traffic delta to the total and returns the usage since the previous call
    private long updateUsedData() {
        // Because lastBytesUsed always holds the previous total, the returned delta equals
        // bytesDelta: total 3000 with bytesDelta 500 becomes 3500 and returns 500.
        totalBytesUsed += bytesDelta;
        AppUtils.formatBytes(totalBytesUsed);
        new StringBuilder("Data::currentUseddata():: ").append(totalBytesUsed);
        long currentData = totalBytesUsed;
        long delta = currentData - lastBytesUsed;
        lastBytesUsed = currentData;
        return delta;
    }

    /**
     * get singleton instance of the client class
     *
     * @param context activity context or application context
     * @return singleton instance
     */
    public static HotspotClient getInstance(Context context) {
        // The context is used only on the first call; later calls ignore the one they pass.
        if (instance == null)
            instance = new HotspotClient(context);
        Log.e("Web_socket", " Client Initialize");
        return instance;
    }

    /**
     * Returns false when there is no connection, the message is empty or the write fails;
     * TrafficMonitor uses this as its heartbeat success flag.
     */
    private boolean sendToServer(String message) {
        boolean sendToSocket = false;
        // read once: the reader thread clears the field when the connection drops
        SocketConnection connection = this.connection;
        if (connection != null) {
            Log.e("Web_socket", " =" + message);
            sendToSocket = connection.send(message);
        }
        return sendToSocket;
    }

    @Override
    public final void onMessageText(SocketConnection client, String message) {
        Log.e("Web_socket", " Client Message =" + message);
        new StringBuilder().append(message).append("::from::").append(client.remoteAddress);
        // listener must be set before any message arrives, as it is called without a null check.
        listener.onMessageText(client, message);
    }

    @Override
    public final void onConnectionClosed(SocketConnection client, boolean reconnectOnError) {
        Log.e("Web_socket", " Client Disconnect mClient =" + client.getName());
        // Only connections opened with alternatePort carry reconnectOnError, so a dropped port
        // 50000 connection is not reported to the listener.
        if (reconnectOnError && listener != null)
            listener.onDisconnected(client);
        connection = null;
    }

    /**
     * Sends message to the server
     *
     * @param message message to send
     */
    public final void sendMessage(final String message) {
        // Queued behind any pending connect attempt; if that attempt failed, connection is null
        // and the message is dropped.
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                sendToServer(message);
            }
        });
    }

    /**
     * client connection status
     *
     * @return true if connected and ready to send/receive messages
     */
    public final boolean isConnected() {
        SocketConnection connection = this.connection;
        // Connected means the reader thread is still alive; it ends when a read fails or the
        // socket closes.
        return connection != null && connection.isAlive();
    }

    /**
     * Disconnects from the server
     */
    public final void disconnect() {
        if (connection != null) {
            // shutdown closes the socket, so the reader thread also ends and calls
            // onConnectionClosed, which clears the field again.
            connection.shutdown();
            connection = null;
        }
    }

    /**
     * Stops the traffic monitor
     */
    public final HotspotClient release() {
        if (monitor != null) {
            monitor.stop();
            monitor = null;
        }
        return this;
    }

    /**
     * Connects with socket
     *
     * @param alternatePort use port 50001 with read timeout instead of port 50000
     */
    public final void connect(final ConnectionListener cb,
                              final String message,
                              final boolean alternatePort) {

        // Here cb runs on the caller's thread; in the queued path below it runs on the executor
        // thread.
        if (isConnected()) {
            cb.onStateChanged(true);
            sendMessage(message);
        } else {
            executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // an attempt queued before this one may have connected meanwhile
                    if (isConnected()) {
                        cb.onStateChanged(true);
                        sendToServer(message);
                        return;
                    }
                    try {
                        // A failing socket or stream setup throws IOException and lands in the
                        // catch with no connection stored.
                        Socket socket = new Socket(SettingsStore.getSharerAddress(), (alternatePort ? 50001 : 50000));
                        // alternatePort selects both the 120000 ms (two minute) read timeout and
                        // reconnectOnError.
                        connection = new SocketConnection(HotspotClient.this, socket, alternatePort, 120000L, alternatePort);
                        connection.start();
                        new StringBuilder("Connection thread created::").append(connection.remoteAddress);
                        connection.send(message);
                        // cb reports true once the reader thread is started, whatever the send
                        // returned.
                        cb.onStateChanged(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        cb.onStateChanged(false);
                    }
                }
            });
        }
    }

    /**
     * Periodically sends a heartbeat with the traffic used to the server
     * and notifies the listener with the data used
     */
    public final class TrafficMonitor implements Runnable {
        public volatile boolean running;
        private Thread thread;

        public TrafficMonitor() {
            thread = new Thread(this);
            thread.setDaemon(true);
            // Baseline sample, so the first heartbeat reports only traffic since this monitor was
            // built.
            lastTotalBytes = TrafficStats.getTotalRxBytes()
                    + TrafficStats.getTotalTxBytes();
        }

        public final synchronized void start() {
            if (!running) {
                running = true;
                // thread is made once in the constructor, so a monitor starts only once; after
                // release a new TrafficMonitor is needed.
                thread.start();
            }
        }

        final synchronized void stop() {
            if (running) {
                running = false;
                // The interrupt wakes the 10 second sleep in run, ending the loop through
                // InterruptedException.
                thread.interrupt();
                lastTotalBytes = 0L;
            }
        }

        @Override
        public final void run() {
            running = true;
            try {
                if (running) {
                    // Adds any bytesDelta left from an earlier monitor and brings lastBytesUsed up
                    // to totalBytesUsed, so later calls return one interval each.
                    updateUsedData();
                    do {
                        currentTotalBytes = TrafficStats.getTotalRxBytes()
                                + TrafficStats.getTotalTxBytes();

                        // Samples 10000 then 13000 give bytesDelta 3000; TrafficStats counts every
                        // app on the device.
                        bytesDelta = currentTotalBytes - lastTotalBytes;

                        lastTotalBytes = currentTotalBytes;

                        long consumedbytes = bytesDelta;

                        JSONObject jsonObject = MessageBuilder
                                .buildHeartbeatMessage(SettingsStore
                                        .getUserId(), consumedbytes);
                        boolean sendToSocket = sendToServer(jsonObject.toString());
                        if (listener != null) {
                            // A heartbeat counts only if the write succeeded and the reader is
                            // still alive; otherwise the listener gets -1 and that interval's
                            // bytes go into neither client_data_usage nor totalBytesUsed.
                            if (sendToSocket && isConnected()) {
                                long actualConsumeData = consumedbytes + SettingsStore
                                        .getClientDataUsage();

                                Logger.close();
                                // Stored usage grows by this interval: stored 500 plus 3000
                                // consumed saves 3500.
                                SettingsStore.editor.putLong("client_data_usage", actualConsumeData);
                                SettingsStore.editor.commit();

                                long delta = updateUsedData();
                                listener.onDataCountUpdate(delta);
                            } else {
                                listener.onDataCountUpdate(-1L);
                            }
                        }
                        // heartbeat every 10 seconds
                        Thread.sleep(10000L);
                    } while (running);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            running = false;
        }
    }

}
