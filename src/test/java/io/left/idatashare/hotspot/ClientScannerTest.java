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

import java.util.Collections;

import backend.BackendServer;
import io.left.idatashare.SharerFixture;
import io.left.idatashare.TestBackend;
import io.left.idatashare.model.ConnectionInfo;
import io.left.idatashare.services.ServerService;
import io.left.idatashare.services.ServiceManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClientScannerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void arpEntryWithNoSessionIsReportedTwiceAndRestartsTheSharing() throws Exception {
        BackendServer server = TestBackend.start();
        try {
            SharerFixture.signIn(server, "sharer-1");
            SharerFixture.deviceReady();
            // the ARP table holds a device that opens no session; ServerService's own start of the
            // scanner then finds it running (ArpTableReader reads only /proc/net/arp)
            ClientScanner.getInstance().start(() -> Collections.singletonList(
                    new ConnectionInfo("127.0.0.2", "02:00:00:00:00:02", "wlan0", true)), true);
            ServiceManager.getInstance(app).startService(ServerService.class, null);
            ServiceController<ServerService> service = SharerFixture.startService();

            // seen at the first scan, and still without a session 10 s later
            SharerFixture.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            Intent restart = shadowOf(app).getNextStartedService();
            assertEquals(ServerService.class.getName(), restart.getComponent().getClassName());
            assertEquals(1, restart.getIntExtra("RESTART_PURPOSE", -1));
        } finally {
            server.stop();
        }
    }
}
