/*
 * Tests SocketClient and ResponseRelay against a local backend started for each test, with a
 * registered sharer account whose id and password sit in SettingsStore. connect() attaches a
 * status listener, opens the socket and blocks until status 0 is reported and EcdhKeyExchange
 * holds a new shared secret, so events are sent only after authentication. Each test ends by
 * disconnecting the singleton client before the backend stops, so the next test does not inherit
 * an open socket. Waits drain the main looper between sleeps because answers arrive on other
 * threads.
 */
package io.left.idatashare.app.service.socket;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.BackendStore;
import io.left.idatashare.TestBackend;
import io.left.idatashare.app.ConsumerListLoader;
import io.left.idatashare.app.database.DataUseDatabaseHelper;
import io.left.idatashare.app.service.DataUsageManager;
import io.left.idatashare.app.service.ResponseRelay;
import io.left.idatashare.encoding.EcdhKeyExchange;
import io.left.idatashare.model.UsageStats;
import io.left.idatashare.settings.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backend socket as ServerService runs it: the hub's parts are built, SocketClient connects
 * and authenticates (ECDH), and the encrypted events get their decrypted answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketClientTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Statuses from the client's listener, read by the test while the listener may still add to
     * it.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        server.store.register("sharer", "Sam", "pw", "google", null, null, null);
        SettingsStore.getInstance(context);
        SettingsStore.editor.putString("user_id", "sharer").commit();
        SettingsStore.setPassword("pw");
    }

    @After
    public void tearDown() {
        SocketClient.getInstance(context).disconnect(-1);
        server.stop();
    }

    @Test
    public void dataUsageReportIsRecordedAndItsAnswerDeletesTheRow() {
        // A token issued by the store itself, so the socket authenticates without a sign-in.
        SettingsStore.setWebToken(server.store.issueToken(server.store.account("sharer")));
        DataUsageManager manager = new DataUsageManager(context);
        connect();
        new ConsumerListLoader(context).initialData();
        await(() -> SettingsStore.getDataUsageId() != null);
        // 3 × 1024 × 1024 / 2 is 1,572,864 bytes, one and a half MiB; the backend is expected to
        // record 1.0 MB, so the half megabyte does not show in the report.
        manager.addUsage("consumer", 3 * 1024 * 1024 / 2);
        // Both must hold: the backend has the usage and the local data_usages table is empty
        // again, the row being deleted when the answer to the report arrives.
        await(() -> server.store.usages.size() == 1 && rows() == 0);
        BackendStore.Usage usage = server.store.usages.get(0);
        assertEquals("consumer|sharer|1.0|" + SettingsStore.getDataUsageId(),
                usage.consumerId + "|" + usage.ownerId + "|" + usage.mb + "|" + usage.dataShareId);
    }

    @Test
    public void clientInfoQueryGivesTheConsumersDecryptedLimits() {
        SettingsStore.setWebToken(server.store.issueToken(server.store.account("sharer")));
        server.store.register("consumer", "Cat", null, "google", null, null, null);
        // The consumer has used 100 MB from another sharer; with the 1024 MB data limit the
        // expected remainder is 924 MB, which in bytes is 924 × 1024 × 1024 = 968,884,224.
        server.store.addUsage("1", "consumer", "other", null, 100);
        final List<UsageStats> answers = new CopyOnWriteArrayList<>();
        ResponseRelay relay = new ResponseRelay(context);
        relay.setListener(answers::add);
        connect();
        // The query goes out over the encrypted socket and the listener receives the decrypted
        // UsageStats.
        relay.queryUserInfo("consumer");
        await(() -> !answers.isEmpty());
        UsageStats stats = answers.get(0);
        assertEquals("consumer", stats.userAccountId);
        assertEquals(924L * 1024 * 1024, stats.remainingData);
        assertEquals("30|1024|100", stats.sessionTime + "|" + stats.dataLimit + "|" + stats.totalData);
    }

    @Test
    public void refusedTokenSignsInAndReconnectsOrStopsWhenSignInFails() {
        // The socket refuses this token; by the time connect() sees status 0, the stored token
        // must be a fresh one the store maps to the sharer.
        SettingsStore.setWebToken("expired");
        connect();
        assertEquals("sharer", server.store.tokens.get(SettingsStore.getWebToken()));
        // Exactly one socket on the backend, so the refused attempt left no second connection
        // open.
        await(() -> server.socketClients() == 1);

        SocketClient.getInstance(context).disconnect(-1);
        statuses.clear();
        SettingsStore.setWebToken("expired");
        // With a wrong password the sign-in fails, so status 1 must be reported and the old token
        // kept rather than replaced.
        SettingsStore.setPassword("wrong");
        SocketClient client = SocketClient.getInstance(context);
        client.setStatusListener(statuses::add);
        client.connect();
        await(() -> statuses.contains(1));
        assertEquals("expired", SettingsStore.getWebToken());
    }

    /** Connects as ServerService does and waits until the shared secret of this connection is made. */
    private void connect() {
        // The array reference is compared, not its contents, so any new key exchange counts even
        // if it yields equal bytes.
        final byte[] before = EcdhKeyExchange.getInstance().sharedSecret;
        SocketClient client = SocketClient.getInstance(context);
        client.setStatusListener(statuses::add);
        client.connect();
        await(() -> statuses.contains(0) && EcdhKeyExchange.getInstance().sharedSecret != before);
    }

    private int rows() {
        // Counts the rows of data_usages and closes the cursor before returning.
        Cursor cursor = DataUseDatabaseHelper.getInstance(context).query("SELECT * FROM data_usages", null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static void await(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
