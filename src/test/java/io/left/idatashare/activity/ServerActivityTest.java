/*
 * Robolectric tests of ServerActivity, the sharing screen. Each test opens the screen against a
 * backend that setUp starts through SharerFixture. It then checks which dialog, toast, started
 * service or view state follows from a given setting, click or ApiCallbacks event. Settings and
 * Android shadows are set before the screen is built, so the screen meets them while it opens. UI
 * work is posted to the main looper, so each step idles the looper before it asserts. A test that
 * starts ServerService keeps its controller in service, so that tearDown stops it along with the
 * backend.
 */
package io.left.idatashare.activity;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.BackendServer;
import io.left.idatashare.R;
import io.left.idatashare.SharerFixture;
import io.left.idatashare.api.ApiCallbacks;
import io.left.idatashare.app.database.UserViewRegistry;
import io.left.idatashare.app.util.RippleBackground;
import io.left.idatashare.model.UsageStats;
import io.left.idatashare.services.ServerService;
import io.left.idatashare.services.UserActivityService;
import io.left.idatashare.settings.SettingsStore;
import io.left.idatashare.util.AppUtils;
import io.left.idatashare.util.NotificationHelper;

import static io.left.idatashare.SharerFixture.MB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServerActivityTest {

    /**
     * Application shared by all tests: string resources, its system-service shadows and its queue
     * of started services are all read through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    /**
     * Stays null unless a test starts ServerService; tearDown passes it on as it is, and the
     * on/off test clears it after destroying the service itself.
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
     * Runs every task already due on the paused main looper without moving the clock, so posted UI
     * updates land before the next assertion; delayed tasks need idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True when a view of the dialog shows this text. */
    private static boolean shows(View view, String text) {
        // Depth-first search: a TextView matches only on exact text equality, a ViewGroup matches
        // if any descendant does, and any other view, or a group with no children, yields false.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Opens the screen and answers whether it showed the dialog titled title and started nothing. */
    private boolean blockedWith(int title) {
        // setup() runs create, start and resume, so every check the screen makes on opening
        // happens here.
        Robolectric.buildActivity(ServerActivity.class).setup();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getNextStartedService also removes the intent from the queue, so each call sees only
        // what this opening started; a null dialog or a hidden one counts as not blocked.
        boolean blocked = dialog != null && dialog.isShowing()
                && shows(dialog.getWindow().getDecorView(), app.getString(title))
                && shadowOf(app).getNextStartedService() == null;
        // Cleared so that the next call cannot pick up this dialog as its latest one.
        ShadowDialog.reset();
        return blocked;
    }

    @Test
    public void eachMissingNetworkPartShowsItsDialogInsteadOfSharing() {
        // With a limit already stored, each opening goes on to the network checks.
        SettingsStore.setDataLimit(MB);
        // NetworkHelper reads it from System, which a device (not Robolectric) redirects to Global
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        // The three blocks are met one at a time: each step clears the condition just checked, so
        // the next condition is what stops sharing.
        assertTrue(blockedWith(R.string.no_cellular_network_title));
        Settings.System.putInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(false);
        assertTrue(blockedWith(R.string.mobile_data_off));
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataEnabled(true);
        // With airplane mode off and mobile data on, this running() call with no service classes
        // leaves the accessibility dialog as the block.
        SharerFixture.running();
        assertTrue(blockedWith(R.string.accessibility_service));
    }

    @Test
    public void limitDialogStartsSharingOnlyWithAnAmount() {
        // No limit is stored in this test, so setup alone leaves the limit dialog as the latest
        // dialog.
        ServerActivity screen = Robolectric.buildActivity(ServerActivity.class).setup().get();
        View turnOn = screen.findViewById(R.id.turn_on_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling shows the warning toast and leaves the turn-on button enabled for another
        // try.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.data_limit_warning_popup), ShadowToast.getTextOfLatestToast());
        assertTrue(turnOn.isEnabled());

        turnOn.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dataLimitTxt)).setText("0");
        // Reset so that the next assertion reads a toast raised by this click, not the identical
        // one left by the cancel.
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.data_limit_warning_popup), ShadowToast.getTextOfLatestToast());
        // A zero amount must start no service.
        assertNull(shadowOf(app).getNextStartedService());

        turnOn.performClick();
        // Selection 1 of the spinner switches the unit, and the values expected below treat the
        // typed 1 as 1024 * MB.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.dataTypeSpinner)).setSelection(1);
        // Lets the spinner's selection callback run before the amount is typed, so the cost is
        // worked out in the new unit.
        idle();
        ((EditText) dialog.findViewById(R.id.dataLimitTxt)).setText("1");
        // The token field updates as the text changes, with no click, and must equal
        // AppUtils.calculateCost for the same amount in bytes.
        assertEquals(AppUtils.calculateCost("1", 1024 * MB) + "",
                ((EditText) dialog.findViewById(R.id.token_limit)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ServerService.class.getName(), start.getComponent().getClassName());
        // The limit goes both into the start intent's data_limit extra and into SettingsStore, and
        // both must hold 1024 * MB.
        assertEquals(1024 * MB, start.getLongExtra("data_limit", 0));
        assertEquals(1024 * MB, SettingsStore.getDataLimit());
        assertEquals(app.getString(R.string.power_on_message),
                ((TextView) screen.findViewById(R.id.turn_on_off_text)).getText().toString());
    }

    @Test
    public void screenFollowsTheServiceOnAndOff() throws Exception {
        // The limit, the warning switch and ServerActivity's static dataWarningShown flag are set
        // before setup, so the usage event below can raise the warning.
        SettingsStore.setDataLimit(MB);
        SettingsStore.setDataLimitWarning(true);
        ServerActivity.dataWarningShown = false;
        ServerActivity screen = Robolectric.buildActivity(ServerActivity.class).setup().get();
        View turnOn = screen.findViewById(R.id.turn_on_button);
        View turnOff = screen.findViewById(R.id.turn_off_button);
        // The service is started after the screen is up, to check that the screen follows it: on
        // becomes disabled and off becomes enabled.
        service = SharerFixture.startService();
        idle();
        assertFalse(turnOn.isEnabled());
        assertTrue(turnOff.isEnabled());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Id under which NotificationHelper posts the warning; it is used both to look the warning
        // up and to cancel it.
        int warning = NotificationHelper.getInstance(app).messageNotificationId;
        SettingsStore.setDataUsage(900 * 1024);
        ApiCallbacks.getInstance().onEvent(10000, String.valueOf(900 * 1024));
        idle();
        assertEquals(AppUtils.formatBytes(900 * 1024),
                ((TextView) screen.findViewById(R.id.currentSharedDataTxt)).getText().toString());
        assertNotNull(shadowOf(notifications).getNotification(warning));
        // The warning is cancelled and the same event is sent again, and no new warning may be
        // posted.
        notifications.cancel(warning);
        ApiCallbacks.getInstance().onEvent(10000, String.valueOf(900 * 1024));
        idle();
        assertNull(shadowOf(notifications).getNotification(warning));

        // This event code, sent with value 0, must raise an alert titled Time mismatch.
        ApiCallbacks.getInstance().onEvent(10004, "0");
        idle();
        assertEquals("Time mismatch", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Both services are marked as running, so the off click takes the stop path.
        SharerFixture.running(UserActivityService.class, ServerService.class);
        turnOff.performClick();
        // idleFor moves the looper clock on by a second, so work that the click posts with a delay
        // runs, which idle() alone would not do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent stop = shadowOf(app).getNextStartedService();
        assertTrue(stop.getBooleanExtra("IS_TO_KILL_SERVICE", false));
        // The stop intent is handed to the live service directly; with IS_TO_KILL_SERVICE set, the
        // service stops itself.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        // Already destroyed, so it is cleared to keep tearDown from stopping it a second time.
        service = null;
        idle();
        assertTrue(turnOn.isEnabled());
        assertFalse(turnOff.isEnabled());

        // Only UserActivityService is running now, so the on click must send a start intent
        // without the kill flag.
        SharerFixture.running(UserActivityService.class);
        turnOn.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ServerService.class.getName(), start.getComponent().getClassName());
        assertFalse(start.getBooleanExtra("IS_TO_KILL_SERVICE", false));
    }

    @Test
    public void aRefreshedConsumerIsCountedOnce() {
        // The consumer is registered before the screen opens, and refresh() afterwards must not
        // count it a second time, so the count reads 1.
        UsageStats consumer = new UsageStats();
        consumer.ipAddress = "192.168.43.2";
        UserViewRegistry.getInstance().addUser(consumer);
        ServerActivity screen = Robolectric.buildActivity(ServerActivity.class).setup().get();
        UserViewRegistry.getInstance().refresh();
        assertEquals("1", ((TextView) screen.findViewById(R.id.tv_user_count)).getText().toString());
    }

    @Test
    public void newRippleColourReplacesTheCircles() {
        ServerActivity screen = Robolectric.buildActivity(ServerActivity.class).setup().get();
        RippleBackground ripple = screen.findViewById(R.id.server_ripple);
        // Child count taken before the ripple starts: recolouring must replace the circles rather
        // than add to them, and must leave the last one visible.
        int views = ripple.getChildCount();
        ripple.startRipple();
        ripple.setRippleColor(R.color.light_ripple_color);
        assertEquals(views, ripple.getChildCount());
        assertEquals(View.VISIBLE, ripple.getChildAt(views - 1).getVisibility());
    }
}
