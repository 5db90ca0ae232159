/*
 * Tests how the sharer treats devices found in the ARP table. ConnectionInfo has to act as a map
 * key by value, because each scan builds new objects for the same address. The second test writes
 * an ARP file, points ArpTableReader at it, starts ServerService through ServiceManager and the
 * fixture, and waits for the service to stop itself because the listed device never opens a
 * session. It then fires the next scheduled alarm and expects it to start ServerService again with
 * RESTART_PURPOSE 1.
 */
package io.left.idatashare.hotspot;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import backend.BackendServer;
import io.left.idatashare.SharerFixture;
import io.left.idatashare.model.ConnectionInfo;
import io.left.idatashare.services.ServerService;
import io.left.idatashare.services.ServiceManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClientScannerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Each scan reads the ARP table afresh: one address is one suspect, whichever scan saw it. */
    @Test
    public void oneAddressIsOneKey() {
        Map<ConnectionInfo, Integer> suspects = new ConcurrentHashMap<>();
        // Two distinct objects with identical fields; a size of 1 shows they are equal keys and
        // the second put replaced the value 1 with 2.
        suspects.put(new ConnectionInfo("127.0.0.2", "02:00:00:00:00:02", "wlan0", true), 1);
        suspects.put(new ConnectionInfo("127.0.0.2", "02:00:00:00:00:02", "wlan0", true), 2);
        assertEquals(1, suspects.size());
    }

    @Test
    public void arpEntryWithNoSessionIsReportedTwiceAndRestartsTheSharing() throws Exception {
        BackendServer server = SharerFixture.start();
        try {
            // the ARP table holds a device that opens no session
            File table = new File("target/arp-table");
            // Header and columns laid out as in Linux's /proc/net/arp, with a single entry on
            // wlan0.
            Files.write(table.toPath(), Arrays.asList(
                    "IP address       HW type     Flags       HW address            Mask     Device",
                    "127.0.0.2        0x1         0x2         02:00:00:00:00:02     *        wlan0"));
            // The static path makes the reader use this file instead of the device's table; it is
            // set before the service starts scanning.
            ArpTableReader.arpTablePath = table.getPath();
            ServiceManager.getInstance(app).startService(ServerService.class, null);
            ServiceController<ServerService> service = SharerFixture.startService();

            // seen at the first scan, and still without a session 10 s later
            SharerFixture.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
            // The service is destroyed by hand after it stopped itself; the restart is then
            // expected from the next scheduled alarm.
            service.destroy();
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            Intent restart = shadowOf(app).getNextStartedService();
            assertEquals(ServerService.class.getName(), restart.getComponent().getClassName());
            assertEquals(1, restart.getIntExtra("RESTART_PURPOSE", -1));
        } finally {
            // Stops the fixture's backend even when an assertion fails.
            server.stop();
        }
    }
}
