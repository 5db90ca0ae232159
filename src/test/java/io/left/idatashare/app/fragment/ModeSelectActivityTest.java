package io.left.idatashare.app.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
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

import java.util.Collections;

import io.left.idatashare.R;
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

    private static final int NIFTY_TITLE = com.gitonway.lee.niftymodaldialogeffects.lib.R.id.alertTitle;
    private static final int NIFTY_OK = com.gitonway.lee.niftymodaldialogeffects.lib.R.id.button1;

    @Test
    public void tutorialSharerNoticeAndConsumerPathToClientActivity() throws Exception {
        signIn("Ann");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityManager.RunningServiceInfo guard = new ActivityManager.RunningServiceInfo();
        guard.service = new ComponentName(app, UserActivityService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(guard));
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

        nav.findViewById(R.id.serverBtn).performClick();
        idle(1000);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertEquals(nav.getString(R.string.os_version_title), ((TextView) notice.findViewById(NIFTY_TITLE)).getText().toString());
        screenshot(notice.getWindow().getDecorView(), "dashboard-sharer-notice");
        notice.findViewById(NIFTY_OK).performClick();
        assertFalse(notice.isShowing());

        nav.findViewById(R.id.consumerBtn).performClick();
        idle(1000);
        Dialog battery = ShadowDialog.getLatestDialog();
        assertEquals(nav.getString(R.string.battery_save_mode_on), ((TextView) battery.findViewById(NIFTY_TITLE)).getText().toString());
        screenshot(battery.getWindow().getDecorView(), "dashboard-battery");
        ((CheckBox) battery.findViewById(R.id.userAgreeCheckbox)).setChecked(true);
        battery.findViewById(NIFTY_OK).performClick();
        idle(500);
        assertTrue(SettingsStore.getAgreedToExpiry());
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        screenshot(agreement.getWindow().getDecorView(), "dashboard-agreement");
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertFalse(SettingsStore.isFirstTimePress());

        // location is off: its settings open, and coming back with it on goes on to the consumer
        ShadowActivity.IntentForResult settings = shadowOf(nav).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(nav).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle(1000);
        assertEquals(ClientActivity.class.getName(), shadowOf(nav).getNextStartedActivity().getComponent().getClassName());
    }
}
