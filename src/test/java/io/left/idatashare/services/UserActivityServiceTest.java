/*
 * Tests the accessibility guard UserActivityService against the ForegroundRestartService
 * subclasses under Robolectric. In one test the guard is connected, the client scanner is given
 * one hotspot client, and a text-change event holding that client's address must make the running
 * ServerService stop itself; in the other no guard is connected, and ServerService and
 * ClientService must each stop themselves as soon as they start. Both end by checking that the
 * shadow AlarmManager holds no scheduled alarm once the services are destroyed.
 */
package io.left.idatashare.services;

import android.app.AlarmManager;
import android.app.Application;
import android.view.accessibility.AccessibilityEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;

import backend.BackendServer;
import io.left.idatashare.SharerFixture;
import io.left.idatashare.hotspot.ClientScanner;
import io.left.idatashare.model.ConnectionInfo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserActivityServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the service as the app does and returns it as the system runs it. */
    private ServiceController<? extends ForegroundRestartService> start(Class<? extends ForegroundRestartService> type) {
        // ServiceManager's start is only recorded by the shadow application; that intent is popped
        // and handed to a freshly built service, which is created and then given start id 1 with
        // no flags.
        ServiceManager.getInstance(app).startService(type, null);
        return Robolectric.buildService(type, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void typingAPeersAddressStopsTheService() throws Exception {
        BackendServer server = SharerFixture.start();
        // The backend server is stopped in finally so that a failing assertion does not leave it
        // running.
        try {
            // the guard was turned on before, and an earlier session's scanner has gone
            UserActivityService guard = Robolectric.buildService(UserActivityService.class).create().get();
            // Called directly, as the system would once the accessibility service is enabled.
            guard.onServiceConnected();
            ClientScanner.getInstance().stop();
            // a device on the hotspot, as the ARP table lists it
            ClientScanner.getInstance().start(() -> Collections.singletonList(
                    new ConnectionInfo("127.0.0.2", "02:00:00:00:00:02", "wlan0", true)), false);
            ServiceController<? extends ForegroundRestartService> service = start(ServerService.class);

            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED);
            // The typed text equals that client's IP address, which is the case the guard must act
            // on.
            event.getText().add("127.0.0.2");
            guard.onAccessibilityEvent(event);
            // Waits on the condition rather than asserting once, so a stop that lands after
            // onAccessibilityEvent returns is still seen.
            SharerFixture.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
            // After the self-stop and destroy, no alarm may be left scheduled.
            assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void servicesRefuseToStartWithoutIt() {
        // Each type is started, checked and destroyed in turn, and the alarm check after the loop
        // covers both.
        for (Class<? extends ForegroundRestartService> type : Arrays.asList(ServerService.class, ClientService.class)) {
            ServiceController<? extends ForegroundRestartService> service = start(type);
            assertTrue(shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        }
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }
}
