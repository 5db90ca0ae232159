/*
 * Checks that opening ClientActivity while a sharer runs hands over to the client side: the screen
 * must first send ServerService a stop request, then start ClientService flagged as a user start.
 * The test builds ClientService from that same recorded intent, so the status text it reads comes
 * from a real service start and destroy. The main looper is idled after each change because the
 * screen's text only updates when posted messages run. Finally, back must open NavigationActivity
 * and finish the screen.
 */
package io.left.idatashare.activity;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import io.left.idatashare.R;
import io.left.idatashare.SharerFixture;
import io.left.idatashare.services.ClientService;
import io.left.idatashare.services.ServerService;
import io.left.idatashare.services.UserActivityService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClientActivityTest {

    @Test
    public void openingStartsClientServiceAsAUserStartAndShowsWhatItReports() {
        Application app = RuntimeEnvironment.getApplication();
        // Reporting ServerService as running gives the screen a sharer to stop, and reporting
        // UserActivityService keeps the guard in place; ClientService is left out of the list.
        SharerFixture.running(UserActivityService.class, ServerService.class);
        ActivityController<ClientActivity> screen = Robolectric.buildActivity(ClientActivity.class).setup();

        // the sharer's service is stopped first, then ClientService started as a user start
        Intent stopSharer = shadowOf(app).getNextStartedService();
        assertEquals(ServerService.class.getName(), stopSharer.getComponent().getClassName());
        assertTrue(stopSharer.getBooleanExtra("IS_TO_KILL_SERVICE", false));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ClientService.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("IS_USER_TRIGGER", false));

        // Built from the recorded intent so that its extras reach onStartCommand, with flags 0 and
        // start id 1.
        ServiceController<ClientService> service =
                Robolectric.buildService(ClientService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = screen.get().findViewById(R.id.client_status);
        assertEquals(app.getString(R.string.client_searching), status.getText().toString());
        // Destroying the service must switch the shown status from searching to stopped once the
        // looper runs.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.client_stopped), status.getText().toString());

        // back leads to the navigation screen
        screen.get().onBackPressed();
        assertEquals(NavigationActivity.class.getName(),
                shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
    }
}
