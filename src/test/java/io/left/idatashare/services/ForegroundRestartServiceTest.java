/*
 * Checks that ServerService is restarted by an alarm when it is destroyed without being asked to
 * stop, and is not restarted after a deliberate stop. The test starts the service through
 * ServiceManager, destroys it, fires the alarm that is left behind and runs the service again. It
 * then stops the service through ServiceManager, delivers the kill intent that this produces, and
 * expects no alarm to remain scheduled.
 */
package io.left.idatashare.services;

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
import io.left.idatashare.hotspot.ClientScanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForegroundRestartServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs ServerService for the intent it was last started with; the ARP table is empty. */
    private ServiceController<ServerService> run() {
        // An empty supplier stands in for the ARP table, so the scanner never finds a client.
        ClientScanner.getInstance().start(Collections::emptyList, false);
        return SharerFixture.startService();
    }

    @Test
    public void killedServiceIsRestartedOneStoppedOnPurposeIsNot() throws Exception {
        BackendServer server = SharerFixture.start();
        try {
            ServiceManager.getInstance(app).startService(ServerService.class, null);
            ServiceController<ServerService> service = run();

            service.destroy();
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            // This relies on destroy having scheduled an alarm; with none scheduled the peek
            // returns nothing to fire.
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            service = run();
            assertFalse(shadowOf(service.get()).isStoppedBySelf());

            // The two services are marked as running before stopService so that it has a running
            // ServerService to send its stop intent to.
            SharerFixture.running(UserActivityService.class, ServerService.class);
            ServiceManager.getInstance(app).stopService(ServerService.class);
            Intent stop = shadowOf(app).getNextStartedService();
            assertTrue(stop.getBooleanExtra("IS_TO_KILL_SERVICE", false));
            // The stop intent is delivered as a second start command, id 2, to the instance that
            // is already running, which is how a real stopService request would reach it.
            service.withIntent(stop).startCommand(0, 2);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            // An empty alarm list shows that the deliberate stop cancelled the restart, unlike the
            // earlier destroy.
            assertEquals(0, alarms.getScheduledAlarms().size());
        } finally {
            server.stop();
        }
    }
}
