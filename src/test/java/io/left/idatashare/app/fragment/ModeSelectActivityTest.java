/*
 * Walks the NavigationActivity dashboard of a signed-in account through the tutorial dialog, the
 * sharer notice and the consumer path, saving a screenshot of each dialog. Sign-in, opening the
 * screen, idling and screenshots come from the NavigationHost base class. Both location providers
 * start off, so the consumer path has to send the user to the location settings screen and carry
 * on once a result comes back with GPS enabled. Checks read state from SettingsStore and from
 * Robolectric's latest dialog and started activities.
 */
package io.left.idatashare.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import io.left.idatashare.R;
import io.left.idatashare.SharerFixture;
import io.left.idatashare.activity.ClientActivity;
import io.left.idatashare.activity.NavigationActivity;
import io.left.idatashare.activity.NavigationHost;
import io.left.idatashare.services.UserActivityService;
import io.left.idatashare.settings.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ModeSelectActivityTest extends NavigationHost {

    /**
     * View ids from the nifty dialog library's layout, used to read the title and press the OK
     * button of the dialogs it shows.
     */
    private static final int NIFTY_TITLE = com.gitonway.lee.niftymodaldialogeffects.lib.R.id.alertTitle;
    private static final int NIFTY_OK = com.gitonway.lee.niftymodaldialogeffects.lib.R.id.button1;

    /** Taps a dashboard button and returns the dialog it opens, checking its title; saves a screenshot. */
    private static Dialog tapForDialog(NavigationActivity nav, int button, int title, String screen) throws Exception {
        // Waits a second after the click so the dialog is already showing when it is fetched as
        // the latest one.
        nav.findViewById(button).performClick();
        idle(1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(nav.getString(title), ((TextView) dialog.findViewById(NIFTY_TITLE)).getText().toString());
        screenshot(dialog.getWindow().getDecorView(), screen);
        return dialog;
    }

    @Test
    public void tutorialSharerNoticeAndConsumerPathToClientActivity() throws Exception {
        signIn("Ann");
        Application app = RuntimeEnvironment.getApplication();
        // Phone state and both location permissions are granted up front, so no permission prompt
        // comes between the taps and the dialogs.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SharerFixture.running(UserActivityService.class);
        NavigationActivity nav = open();
        screenshot(nav.getWindow().getDecorView(), "dashboard");

        nav.findViewById(R.id.textView2).performClick();
        idle(500);
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        assertTrue(tutorial.findViewById(R.id.crossBtn).isShown());
        screenshot(tutorial.getWindow().getDecorView(), "dashboard-tutorial");
        tutorial.findViewById(R.id.crossBtn).performClick();
        assertFalse(tutorial.isShowing());

        // The sharer button only shows a notice in this setup; pressing OK must close it.
        Dialog notice = tapForDialog(nav, R.id.serverBtn, R.string.os_version_title, "dashboard-sharer-notice");
        notice.findViewById(NIFTY_OK).performClick();
        assertFalse(notice.isShowing());

        // The consumer button first asks about battery saving; ticking the checkbox and pressing
        // OK records the battery check and brings up the agreement dialog, whose positive button
        // clears the first-time flag.
        Dialog battery = tapForDialog(nav, R.id.consumerBtn, R.string.battery_save_mode_on, "dashboard-battery");
        ((CheckBox) battery.findViewById(R.id.userAgreeCheckbox)).setChecked(true);
        battery.findViewById(NIFTY_OK).performClick();
        idle(500);
        assertTrue(SettingsStore.getBatteryCheck());
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        screenshot(agreement.getWindow().getDecorView(), "dashboard-agreement");
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(SettingsStore.isFirstTimePress());

        // location is off: its settings open, and coming back with it on goes on to the consumer
        ShadowActivity.IntentForResult settings = shadowOf(nav).getNextStartedActivityForResult();
        // Turning on GPS alone is enough: with the network provider still off, the returned result
        // goes on to start ClientActivity.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(nav).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle(1000);
        assertEquals(ClientActivity.class.getName(), shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
    }
}
