/*
 * Runs the server side under Robolectric with a 3 MB limit and 1 MB already used, then checks the
 * ongoing power notification's total and current rows and follows its stop button to the end. The
 * button's broadcast is read from the shadow application and handed to a new StopServiceReceiver,
 * whose started-service intent is delivered back to the running ServerService, which must then
 * have stopped itself. Before each test a backend server is started through SharerFixture, and
 * after it the service controller and that server both go to SharerFixture.stop.
 */
package io.left.idatashare.services;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import backend.BackendServer;
import io.left.idatashare.R;
import io.left.idatashare.SharerFixture;
import io.left.idatashare.activity.ServerActivity;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.AppUtils;
import io.left.idatashare.util.NotificationHelper;

import static io.left.idatashare.SharerFixture.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopServiceReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    /**
     * Null until the test starts the service; tearDown passes it to SharerFixture.stop whatever it
     * holds, so a test that fails before that point hands over null.
     */
    private ServiceController<ServerService> service;

    @Before
    public void setUp() throws Exception {
        server = SharerFixture.start();
    }

    @After
    public void tearDown() {
        SharerFixture.stop(service, server);
    }

    /**
     * Reads the text of the view with this id in the inflated notification; an absent id gives
     * null from findViewById and so a NullPointerException, and a view that is not a TextView
     * fails the cast.
     */
    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void notificationShowsSharedAndLimitAndItsStopButtonStopsTheService() {
        // With 3 MB as limit and 1 MB as usage, the total row must read the total label, a space
        // and formatBytes(3 * MB), and the current row the current label, a space and
        // formatBytes(MB).
        SettingsStore.setDataLimit(3 * MB);
        SettingsStore.setDataUsage(MB);
        Robolectric.buildActivity(ServerActivity.class).setup();
        service = SharerFixture.startService();

        // The notification is looked up in the shadow NotificationManager by the id
        // NotificationHelper posts it under; if none was posted, reading its flags below fails.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(NotificationHelper.getInstance(app).powerNotificationId);
        // Masks out only the ongoing bit, so any other flags may also be set.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Inflating the RemoteViews into a real view tree is what lets the test read its texts and
        // click its button.
        View view = notification.contentView.apply(app, null);
        assertEquals(app.getString(R.string.total) + " " + AppUtils.formatBytes(3 * MB), text(view, R.id.total_shared));
        assertEquals(app.getString(R.string.current) + " " + AppUtils.formatBytes(MB), text(view, R.id.current_shared));

        SharerFixture.running(UserActivityService.class, ServerService.class);
        view.findViewById(R.id.connect_button).performClick();
        // Runs everything the click posted to the main looper before the broadcasts are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric sends the button's broadcast but registers no manifest receiver: deliver it
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The newest broadcast is taken as the button's, and its explicit component must name
        // StopServiceReceiver.
        Intent button = broadcasts.get(broadcasts.size() - 1);
        assertEquals(StopServiceReceiver.class.getName(), button.getComponent().getClassName());
        new StopServiceReceiver().onReceive(app, button);
        // Pops the next intent the application passed to startService; it must target
        // ServerService and carry IS_TO_KILL_SERVICE as true, the false default making a missing
        // extra fail.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ServerService.class.getName(), stop.getComponent().getClassName());
        assertTrue(stop.getBooleanExtra("IS_TO_KILL_SERVICE", false));
        // Delivers that intent to the already running instance as start id 2 with no flags; the
        // service must then have called stopSelf.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
