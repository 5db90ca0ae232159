package io.left.idatashare.services;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.left.idatashare.R;
import io.left.idatashare.SharerFixture;
import io.left.idatashare.activity.ClientActivity;
import io.left.idatashare.hotspot.SsidUtil;
import io.left.idatashare.hotspot.WifiAutoConnector;
import io.left.idatashare.model.HeartBeat;
import io.left.idatashare.model.UsageStats;
import io.left.idatashare.net.HotspotClient;
import io.left.idatashare.net.SocketConnection;
import io.left.idatashare.net.SocketServer;
import io.left.idatashare.net.listener.ServerEventListener;
import io.left.idatashare.net.message.MessageBuilder;
import io.left.idatashare.net.message.MessageParser;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.AppUtils;
import io.left.idatashare.util.NotificationHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Consumer mode as the app runs it: ClientActivity starts ClientService, which joins the slot's
 * hotspot on the shadowed Wi-Fi device and talks to a sharer served by the app's own SocketServer
 * on 127.0.0.1:50000 (the test answers for the sharer with MessageBuilder's messages).
 */
@RunWith(RobolectricTestRunner.class)
public class ClientServiceTest {

    private static final String USER = "consumer-1";
    private static final int MB = 1024 * 1024;

    private Application app;
    private WifiManager wifiManager;
    private ShadowWifiManager wifi;
    private String ssid;
    private SocketServer server;
    /**
     * Parsed messages and status strings from the sharer side in arrival order; socket threads add
     * to it while the test scans it.
     */
    private final List<Object> received = new CopyOnWriteArrayList<>();
    /**
     * Every connection that sent text, so a test can tell one connection from several.
     */
    private final Set<SocketConnection> senders = ConcurrentHashMap.newKeySet();
    /**
     * The connection that sent the latest text; volatile because a socket thread sets it while the
     * test thread polls it.
     */
    private volatile SocketConnection consumer;
    private ClientActivity screen;
    private ServiceController<ClientService> service;
    /**
     * Set once the service is destroyed, so tearDown does not destroy it a second time.
     */
    private boolean destroyed;

    @Before
    public void setUp() throws Exception {
        SharerFixture.inOneSlot();
        app = RuntimeEnvironment.getApplication();
        SettingsStore.getInstance(app);
        SettingsStore.setSharerAddress("127.0.0.1");
        SettingsStore.editor.putString("user_id", USER).commit();
        SharerFixture.running(UserActivityService.class);
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi = shadowOf(wifiManager);
        ssid = SsidUtil.getHotspotName(app);
        // Counters start at zero so the used data in heartbeats equals what a test sets
        // afterwards.
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        // the sharer side, started as ServerService starts it
        server = SocketServer.getInstance();
        server.listener = new ServerEventListener() {
            @Override
            public void onMessageText(SocketConnection connection, String message) {
                consumer = connection;
                senders.add(connection);
                // Each text is parsed on arrival, so awaitMessage can match by type.
                received.add(MessageParser.parseMessage(message));
            }

            @Override
            public void onDisconnected(SocketConnection connection) {
            }

            @Override
            public void onDataCountUpdate(long time) {
            }

            @Override
            public void onStatus(String status) {
                received.add(status);
            }
        };
        server.startConnectionServer();
    }

    @After
    public void tearDown() throws Exception {
        if (service != null && !destroyed) {
            service.destroy();
        }
        // Closes the server and its connections, then requires port 50000 to be free so the next
        // test's server can bind it.
        server.closeAll();
        ServerSocket port = takePort();
        assertNotNull("the sharer's server let port 50000 go", port);
        port.close();
    }

    /** Port 50000 once the sharer's server has let it go, or null after 5 s. */
    private static ServerSocket takePort() throws InterruptedException {
        // 100 tries 50 ms apart, about 5 s in all.
        for (int i = 0; i < 100; i++) {
            try {
                return new ServerSocket(50000);
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        return null;
    }

    /** A consumer's connection to the sharer, as HotspotClient opens it, or null if none is accepted. */
    private static SocketConnection connectToSharer() {
        try {
            Socket socket = new Socket();
            // the connection and the stream header are awaited for 5 s at most
            socket.connect(new InetSocketAddress("127.0.0.1", 50000), 5000);
            socket.setSoTimeout(5000);
            SocketConnection connection = new SocketConnection(null, socket, false, 0, false);
            // A timeout of 0 means reads block without limit, so the started connection's reads do
            // not time out after 5 s of silence.
            socket.setSoTimeout(0);
            connection.start();
            return connection;
        } catch (IOException e) {
            // A refused connection or a missing header gives null, which callers of waitFor treat
            // as not listening yet.
            return null;
        }
    }

    @Test
    public void aConnectionServerThatFoundItsPortTakenStartsAgain() throws Exception {
        waitFor("listening", () -> connectToSharer() != null);
        // After reset the test holds port 50000 itself, so the next start finds it taken and must
        // report "port already in use" through onStatus.
        server.reset();
        ServerSocket taken = takePort();
        server.startConnectionServer();
        waitFor("port taken reported", () -> received.contains("port already in use"));
        taken.close();
        // Start is called again inside the wait; the test only requires that some start after the
        // port is freed ends up accepting connections.
        waitFor("accepting again", () -> {
            server.startConnectionServer();
            return connectToSharer() != null;
        });
    }

    @Test
    public void aConsumerBackBeforeItsOldConnectionEndedReplacesIt() throws Exception {
        waitFor("first connection", () -> connectToSharer() != null);
        // connectedClients is keyed by peer address, so every connection from this host shares the
        // key 127.0.0.1.
        waitFor("first connection kept", () -> server.connectedClients.containsKey("127.0.0.1"));
        SocketConnection old = server.connectedClients.get("127.0.0.1");
        // A second connection from the same address while the first is alive: the old one must end
        // and the map must hold a live connection.
        connectToSharer();
        waitFor("old connection closed", () -> !old.isAlive());
        assertTrue(server.connectedClients.get("127.0.0.1").isAlive());
    }

    @Test
    public void twoConnectsInARowOpenOneConnection() throws Exception {
        // This probe connection never sends text, so it is not counted in senders.
        waitFor("listening", () -> connectToSharer() != null);
        HotspotClient client = HotspotClient.getInstance(app);
        String cr = MessageBuilder.buildCrMessage(app, USER, "device-1", "Bob").toString();
        // Two connect calls back to back with the same cr message; both messages must arrive, yet
        // over a single connection.
        client.connect(active -> { }, cr, false);
        client.connect(active -> { }, cr, false);
        waitFor("both sent", () -> received.size() == 2);
        assertEquals(1, senders.size());
    }

    @Test
    public void wifiTurnedOffIsReportedOnce() {
        WifiAutoConnector.getInstance(app).setCallback(new WifiAutoConnector.ConnectionCallback() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onStatus(int status) {
                received.add(status);
            }
        });
        // A broadcast that Wi-Fi was disabled; received must then hold status 21 once and nothing
        // else.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(21), received);
        WifiAutoConnector.getInstance(app).shutdown(false);
    }

    @Test
    public void joinsTheSlotHotspotAndRunsTheSessionWithItsLimits() throws Exception {
        // Starting with Wi-Fi off checks that joining turns it on.
        wifiManager.setWifiEnabled(false);
        int networkId = joinHotspot();
        assertTrue("Wi-Fi turned on", wifiManager.isWifiEnabled());
        // The network's pre-shared key is the slot's TOTP code in quotes, the form
        // WifiConfiguration uses for a passphrase.
        assertEquals("\"" + AppUtils.generateTotpCode(app) + "\"",
                wifi.getWifiConfiguration(networkId).preSharedKey);
        // The consumer's first message parses as UsageStats carrying its account id.
        assertEquals(USER, awaitMessage(UsageStats.class, 0).userAccountId);
        assertStatus(R.string.client_joined);

        openSession();
        awaitMessage(HeartBeat.class, 0);
        // 1 MB left and 30 minutes for this account, which the screen shows as the data left.
        sendToConsumer(uiMessage(USER, 1, 30));
        waitFor("data left shown", () -> text(R.id.client_data_left)
                .equals(app.getString(R.string.client_data_left, AppUtils.formatBytes(MB))));

        // Received bytes are now 2 MB above the start, so the next heartbeat reports 2 MB used,
        // more than the 1 MB allowed.
        ShadowTrafficStats.setTotalRxBytes(2 * MB);
        awaitMessage(HeartBeat.class, 2 * MB);
        waitFor("data used shown", () -> text(R.id.client_data_used)
                .equals(app.getString(R.string.client_data_used, AppUtils.formatBytes(2 * MB))));

        // A cra from the sharer ends the session: the screen says so, the hotspot network is
        // removed and Wi-Fi turned off.
        sendToConsumer(MessageBuilder.buildCraMessage().toString());
        waitFor("cra shown", () -> text(R.id.client_status).equals(app.getString(R.string.client_ended_by_sharer)));
        waitFor("network forgotten", () -> wifi.getWifiConfiguration(networkId) == null
                && !wifiManager.isWifiEnabled());

        // The service has not stopped right after the cra; once the main looper's clock moves 3 s
        // it stops and shows that the data ran out.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor("stopped when the data ran out", () -> shadowOf(service.get()).isStoppedBySelf()
                && text(R.id.client_status).equals(app.getString(R.string.client_data_out)));
    }

    @Test
    public void notificationShowsTheDataOfThisSessionAndInAll() throws Exception {
        // 5 MB from earlier sessions are stored; this session then uses 1 MB and 2 MB more, so the
        // notification's total is 5 + 3 = 8 MB and its current figure 3 MB.
        SettingsStore.editor.putLong("client_data_usage", 5L * MB).commit();
        joinHotspot();
        openSession();
        awaitMessage(HeartBeat.class, 0);
        // Each heartbeat carries the bytes since the previous one: 1 MB when 1 MB is received,
        // then 2 MB when the counter reaches 3 MB.
        ShadowTrafficStats.setTotalRxBytes(MB);
        awaitMessage(HeartBeat.class, MB);
        ShadowTrafficStats.setTotalRxBytes(3 * MB);
        awaitMessage(HeartBeat.class, 2 * MB);

        String total = app.getString(R.string.total) + " " + AppUtils.formatBytes(8L * MB);
        waitFor("total shown", () -> notificationText(R.id.total_shared).equals(total));
        assertEquals(app.getString(R.string.current) + " " + AppUtils.formatBytes(3 * MB),
                notificationText(R.id.current_shared));
    }

    @Test
    public void networkChangesAreReportedAndANearbySharerIsNotified() throws Exception {
        // The device sits on HomeNet while a scan sees the slot's hotspot; the service must stop
        // itself and post a notification that a sharer is available.
        connectDevice("HomeNet", 7);
        wifi.setScanResults(Collections.singletonList(hotspotResult()));
        startFromScreen();
        waitFor("sharer available", () -> shadowOf(service.get()).isStoppedBySelf());
        int availableId = NotificationHelper.getInstance(app).secondaryNotificationId;
        Notification available = notifications().getNotification(availableId);
        assertEquals(app.getString(R.string.sharer_available_noti_title),
                shadowOf(available).getContentTitle());
        destroyService();
        assertTrue("Wi-Fi left on", wifiManager.isWifiEnabled());

        // tapping it opens ClientActivity, which starts the service again; the device is on the
        // hotspot by the time the next scan results come, so the notification goes away (10017)
        Intent open = shadowOf(available.contentIntent).getSavedIntent();
        assertEquals(ClientActivity.class.getName(), open.getComponent().getClassName());
        // Empty connection info and no scan results until the service is scanning again, so the
        // notification stays until the device is shown on the hotspot.
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance());
        wifi.setScanResults(Collections.emptyList());
        SharerFixture.running(UserActivityService.class);
        screen = Robolectric.buildActivity(ClientActivity.class, open).setup().get();
        // The activity opened from the notification sends its own start, which is run here like
        // the first one.
        startService(shadowOf(app).getNextStartedService());
        waitFor("scanning", this::scanReceiverRegistered);
        connectDevice(ssid, 8);
        wifi.setScanResults(Collections.singletonList(hotspotResult()));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        waitFor("notification removed", () -> notifications().getNotification(availableId) == null);

        // With the session screen up, Wi-Fi enabled must show searching, a lost Wi-Fi connection
        // disconnected, and Wi-Fi disabled the Wi-Fi off text.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertStatus(R.string.client_searching);
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, lost));
        shadowOf(Looper.getMainLooper()).idle();
        assertStatus(R.string.client_disconnected);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertStatus(R.string.client_wifi_off);
    }

    @Test
    public void stopOnTheScreenEndsTheSessionAndTheWifiMonitor() throws Exception {
        joinHotspot();
        // The notification posted on start is kept so a new one posted by a heartbeat can be told
        // apart.
        int id = NotificationHelper.getInstance(app).powerNotificationId;
        Notification started = notifications().getNotification(id);
        openSession();
        HotspotClient.TrafficMonitor monitor = HotspotClient.getInstance(app).monitor;
        assertTrue(monitor.running);
        // the first heartbeat posts the notification anew, so the monitor is between heartbeats
        // when it is stopped
        waitFor("first heartbeat counted", () -> notifications().getNotification(id) != started);

        screen.findViewById(R.id.client_stop_button).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        // The stop button sends a start with IS_TO_KILL_SERVICE set; running it as start id 2 must
        // make the service stop itself.
        assertTrue(stop.getBooleanExtra("IS_TO_KILL_SERVICE", false));
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        destroyService();

        // After destroy: no socket, the monitor stopped and dropped, no receivers left, Wi-Fi off,
        // the ongoing notification gone, no restart alarm and the stopped status shown.
        assertFalse(HotspotClient.getInstance(app).isConnected());
        assertFalse(monitor.running);
        assertNull(HotspotClient.getInstance(app).monitor);
        assertTrue("Wi-Fi receivers unregistered", shadowOf(app).getRegisteredReceivers().isEmpty());
        assertFalse(wifiManager.isWifiEnabled());
        assertNull(notifications().getNotification(NotificationHelper.getInstance(app).powerNotificationId));
        assertTrue("no restart", alarms().getScheduledAlarms().isEmpty());
        assertStatus(R.string.client_stopped);
    }

    @Test
    public void limitsOfOtherAccountsAreIgnoredAndNoDataLeftStopsAtOnce() throws Exception {
        joinHotspot();
        openSession();
        // A ui message for another account with 0 MB must change nothing; only this account's 1 MB
        // is shown and the service keeps running.
        sendToConsumer(uiMessage("someone-else", 0, 30));
        sendToConsumer(uiMessage(USER, 1, 30));
        waitFor("own limit shown", () -> text(R.id.client_data_left)
                .equals(app.getString(R.string.client_data_left, AppUtils.formatBytes(MB))));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // 0 MB left for this account must stop the service and show that the data ran out.
        sendToConsumer(uiMessage(USER, 0, 30));
        waitFor("stopped at once", () -> shadowOf(service.get()).isStoppedBySelf());
        waitFor("no data left shown", () -> text(R.id.client_status).equals(app.getString(R.string.client_data_out)));
    }

    @Test
    public void theSessionTimeRunningOutStopsTheService() throws Exception {
        joinHotspot();
        openSession();
        // A 1 minute session: after 59 s of looper time it still runs, after 61 s it has stopped
        // with the time-up text.
        sendToConsumer(uiMessage(USER, 1, 1));
        waitFor("limit applied", () -> text(R.id.client_data_left).length() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor("stopped when the time ran out", () -> shadowOf(service.get()).isStoppedBySelf());
        waitFor("time up shown", () -> text(R.id.client_status).equals(app.getString(R.string.client_time_up)));
    }

    @Test
    public void withoutTheAccessibilityServiceItStopsAtOnceAndLeavesWifiAlone() {
        // Called with no service classes, unlike the other tests that list UserActivityService;
        // the service must stop on start, register no scan receiver, leave Wi-Fi on and schedule
        // no restart even after onTaskRemoved.
        SharerFixture.running();
        startFromScreen();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(scanReceiverRegistered());
        service.get().onTaskRemoved(null);
        destroyService();
        assertTrue(wifiManager.isWifiEnabled());
        assertTrue("no restart", alarms().getScheduledAlarms().isEmpty());
    }

    /** Opens the screen as the dashboard does and runs the service start it sends. */
    private void startFromScreen() {
        screen = Robolectric.buildActivity(ClientActivity.class).setup().get();
        startService(shadowOf(app).getNextStartedService());
    }

    private void startService(Intent start) {
        // Every start the screen sends must be flagged as triggered by the user.
        assertTrue(start.getBooleanExtra("IS_USER_TRIGGER", false));
        // Start id 1 for the first command; the stop test later runs id 2 on the same controller.
        service = Robolectric.buildService(ClientService.class, start).create().startCommand(0, 1);
        destroyed = false;
        SharerFixture.running(UserActivityService.class, ClientService.class);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void destroyService() {
        service.destroy();
        destroyed = true;
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ScanResult hotspotResult() {
        // Only the SSID is set, since that is the field matched against the slot's hotspot name
        // here.
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    /** Scans find the slot's hotspot; once the app enables it, the device associates. */
    private int joinHotspot() throws Exception {
        wifi.setScanResults(Collections.singletonList(hotspotResult()));
        startFromScreen();
        // The service adds and enables the hotspot network; its id and its SSID, quoted as
        // WifiConfiguration stores it, are read back from the shadow.
        waitFor("hotspot network enabled", () -> wifi.getLastEnabledNetwork() != null);
        int networkId = wifi.getLastEnabledNetwork().first;
        assertEquals("\"" + ssid + "\"", wifi.getWifiConfiguration(networkId).SSID);
        // The connection is reported by hand, connection info first and then the broadcast, before
        // waiting for the consumer's cr.
        connectDevice(ssid, networkId);
        waitFor("cr received", () -> consumer != null);
        return networkId;
    }

    /** The device is connected to the given network: connection info and the broadcast. */
    private void connectDevice(String network, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(network);
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        wifi.setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Extra info holds the SSID in quotes, the form the platform uses in Wi-Fi network info.
        shadowOf(connected).setExtraInfo("\"" + network + "\"");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, connected));
    }

    /** The sharer answers the cr with crc and the consumer starts its heartbeats. */
    private void openSession() throws Exception {
        waitFor("cr received", () -> consumer != null);
        // After the reply, both the connected status and a heartbeat monitor must appear before
        // any further message is sent.
        sendToConsumer(MessageBuilder.buildServerTimeMessage().toString());
        waitFor("connected shown", () -> text(R.id.client_status).equals(app.getString(R.string.client_connected)));
        waitFor("heartbeats started", () -> HotspotClient.getInstance(app).monitor != null);
    }

    /** A ui message as the sharer relays the backend's client_info answer. */
    private static String uiMessage(String user, int remainingMb, int sessionMinutes) {
        // Goes through parseDataUsage and buildUiMessage like the sharer's relay, so the consumer
        // gets the real ui format; remaining data is given in MB and session time in minutes.
        return MessageBuilder.buildUiMessage(MessageParser.parseDataUsage("{\"message\":{\"user_id\":\""
                + user + "\",\"remaining_data\":" + remainingMb + ",\"session_time\":" + sessionMinutes + "}}"));
    }

    private void sendToConsumer(String message) {
        server.sendTo(consumer, message);
    }

    /**
     * Scans every message received so far; a HeartBeat matches only with the given used data,
     * while any other type matches on its first instance.
     */
    private <T> T awaitMessage(Class<T> type, long usedData) throws Exception {
        Object[] found = new Object[1];
        waitFor(type.getSimpleName() + " " + usedData, () -> {
            for (Object message : received) {
                if (type.isInstance(message) && (!(message instanceof HeartBeat)
                        || ((HeartBeat) message).usedData == usedData)) {
                    found[0] = message;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

    private boolean scanReceiverRegistered() {
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.getBroadcastReceiver() instanceof WifiAutoConnector.ScanResultReceiver);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String notificationText(int id) {
        // Always reads the power notification; id only picks the text view inside its inflated
        // content view.
        Notification notification = notifications().getNotification(NotificationHelper.getInstance(app).powerNotificationId);
        View view = notification.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void assertStatus(int resId) {
        assertEquals(app.getString(resId), text(R.id.client_status));
    }

    /** Runs the main looper and waits (up to 20 s) for a background thread to get there. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of idling then a 50 ms sleep, about 20 s; the final check gives the failure
        // its label.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
