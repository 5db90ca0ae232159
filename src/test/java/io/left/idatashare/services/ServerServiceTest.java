/*
 * Runs ServerService against the app's own HotspotClient over loopback, with a local backend, and
 * checks the whole sharer session. The consumer method installs a listener that parses each text
 * frame into the received queue, and next takes frames from it in order. One test follows a
 * consumer from connection through heartbeats until the data limit ends the session. The other
 * checks that destroying the service releases its ports, its notification and the client
 * connection. setUp and tearDown put a fresh backend around each test, and tearDown also ends any
 * service and client left running.
 */
package io.left.idatashare.services;

import android.app.Application;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import io.left.idatashare.R;
import io.left.idatashare.SharerFixture;
import io.left.idatashare.activity.ServerActivity;
import io.left.idatashare.encoding.EcdhKeyExchange;
import io.left.idatashare.net.HotspotClient;
import io.left.idatashare.net.SocketConnection;
import io.left.idatashare.net.listener.ServerEventListener;
import io.left.idatashare.net.message.MessageBuilder;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.AppUtils;
import io.left.idatashare.util.NotificationHelper;

import static io.left.idatashare.SharerFixture.MB;
import static io.left.idatashare.SharerFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the client's thread and drained by the test thread, so a blocking queue passes
     * messages between them.
     */
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    private BackendServer server;
    /**
     * Stays null when a test clears it after destroying the service itself, so tearDown never
     * destroys it twice.
     */
    private ServiceController<ServerService> service;

    @Before
    public void setUp() throws Exception {
        server = SharerFixture.start();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        // HotspotClient is a singleton, so a connection left open would carry into the next test.
        if (HotspotClient.instance != null) {
            HotspotClient.instance.disconnect();
        }
        server.stop();
    }

    /** The consumer: the app's own HotspotClient, pointed at this machine. */
    private HotspotClient consumer() {
        SettingsStore.setSharerAddress("127.0.0.1");
        HotspotClient client = HotspotClient.getInstance(app);
        client.listener = new ServerEventListener() {
            @Override
            public void onDisconnected(SocketConnection connection) {
            }

            @Override
            public void onMessageText(SocketConnection connection, String message) {
                try {
                    received.add(new JSONObject(message));
                } catch (Exception e) {
                    // A frame that is not JSON fails loudly on the client thread instead of being
                    // dropped.
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public void onDataCountUpdate(long time) {
            }

            @Override
            public void onStatus(String status) {
            }
        };
        return client;
    }

    private JSONObject next() throws InterruptedException {
        // On a 20 second timeout an empty object is returned, so optString("t") yields "" and the
        // assertion fails on a wrong type instead of a NullPointerException.
        JSONObject message = received.poll(20, TimeUnit.SECONDS);
        return message == null ? new JSONObject() : message;
    }

    @Test
    public void consumerSessionIsCountedReportedAndStoppedAtTheLimit() throws Exception {
        server.store.register("consumer-1", "Bob", null, "google", null, null, null);
        SettingsStore.setDataLimit(3 * MB);
        // an earlier test's secret stays in the key exchange: wait for the one this service's socket makes
        byte[] before = EcdhKeyExchange.getInstance().sharedSecret;
        ServerActivity screen = Robolectric.buildActivity(ServerActivity.class).setup().get();
        service = SharerFixture.startService();
        // The != compares array references, so only a secret newly assigned by this service's
        // exchange ends the wait, even if it held the same bytes as before.
        waitFor(() -> EcdhKeyExchange.getInstance().sharedSecret != before && SettingsStore.getDataUsageId() != null);

        HotspotClient consumer = consumer();
        // The uaid field ties the connection to the consumer registered on the backend, so its
        // usage is recorded under consumer-1.
        JSONObject cr = MessageBuilder.buildCrMessage(app, null, "device-1", "Bob").put("uaid", "consumer-1");
        consumer.connect(active -> { }, cr.toString(), false);
        assertEquals("crc", next().optString("t"));
        JSONObject ui = next();
        assertEquals("ui", ui.optString("t"));
        // The rd field is the remaining data the service reports, 1024 MB here, not the 3 MB limit
        // set on the sharer.
        assertEquals(1024 * MB, ui.getLong("rd"));
        // The service updates the screen through the main looper, so it is idled before the
        // counters and names are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", ((TextView) screen.findViewById(R.id.tv_user_count)).getText().toString());
        assertEquals("consumer-1", ((TextView) screen.findViewById(R.id.consumer_name1)).getText().toString());

        consumer.sendMessage(MessageBuilder.buildHeartbeatMessage("consumer-1", 2 * MB).toString());
        waitFor(() -> server.store.consumedMb("consumer-1") == 2);
        // The backend's usage record for sharer-1 carries the same data share id the sharer stored
        // when the service started, which links the two sides.
        assertEquals(SettingsStore.getDataUsageId(), server.store.usagesOf("sharer-1").get(0).dataShareId);
        assertEquals(AppUtils.formatBytes(2 * MB),
                ((TextView) screen.findViewById(R.id.currentSharedDataTxt)).getText().toString());

        // After this second 2 MB heartbeat the service replies with cra and the stored usage ends
        // at exactly the 3 MB limit.
        consumer.sendMessage(MessageBuilder.buildHeartbeatMessage("consumer-1", 2 * MB).toString());
        JSONObject cra = next();
        assertEquals("cra", cra.optString("t"));
        assertEquals(3 * MB, SettingsStore.getDataUsage());
        // the service raises the event that shows the message only after it sent cra
        waitFor(() -> screen.findViewById(R.id.text_data_limit_message).getVisibility() == View.VISIBLE);
    }

    private static boolean inUse(int port) {
        // Binding succeeds only on a free port, and try-with-resources releases it straight away.
        // A bind failure is taken to mean another socket holds the port.
        try (ServerSocket socket = new ServerSocket(port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @Test
    public void stoppingEndsEveryPartTheServiceStarted() throws Exception {
        SharerFixture.running();
        // After running() with no arguments, a ServerService started directly stops itself during
        // its first start command.
        ServiceController<ServerService> refused = Robolectric.buildService(ServerService.class).create().startCommand(0, 1);
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());
        refused.destroy();

        // deviceReady is called before the real service is started, and this time it does not stop
        // itself.
        SharerFixture.deviceReady();
        SettingsStore.setDataLimit(3 * MB);
        Robolectric.buildActivity(ServerActivity.class).setup();
        service = SharerFixture.startService();
        HotspotClient consumer = consumer();
        consumer.connect(active -> { }, MessageBuilder.buildCrMessage(app, null, "device-1", "Bob").toString(), false);
        assertEquals("crc", next().optString("t"));
        // Ports 50000 and 50001 are held while the service is running, and the end of the test
        // checks that they are let go.
        assertTrue(inUse(50000) && inUse(50001));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        int id = NotificationHelper.getInstance(app).powerNotificationId;
        assertNotNull(shadowOf(notifications).getNotification(id));

        service.destroy();
        // Cleared so that tearDown does not destroy the service a second time.
        service = null;
        assertNull(shadowOf(notifications).getNotification(id));
        // Shutdown finishes in the background, so the test waits for the client to see the
        // disconnect and for both ports to bind again.
        waitFor(5, () -> !consumer.isConnected() && !inUse(50000) && !inUse(50001));
    }
}
