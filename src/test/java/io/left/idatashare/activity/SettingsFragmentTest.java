/*
 * Drives the settings page inside NavigationActivity through the NavigationHost helpers. saveLimit
 * enters a limit in gigabytes, checks the token preview, confirms, and expects the dashboard
 * again. The test then checks what SettingsStore keeps and whether opening the contact page warns,
 * first with a limit below the stored usage and then with one above it.
 */
package io.left.idatashare.activity;

import android.app.Dialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendStore;
import io.left.idatashare.R;
import io.left.idatashare.app.fragment.ModeSelectActivity;
import io.left.idatashare.settings.SettingsStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SettingsFragmentTest extends NavigationHost {

    /**
     * Long from the first factor: 4 * GB is 4294967296, which would overflow int.
     */
    private static final long GB = 1024L * 1024 * 1024;

    /** Types the limit in GB and presses OK, then the confirmation's button. */
    private static void saveLimit(NavigationActivity nav, String gigabytes, String name) throws Exception {
        ((Spinner) nav.findViewById(R.id.data_limit_spinner)).setSelection(1);
        // Selection 1 is the GB unit, as the stored type checked later shows; the idle lets the
        // spinner callback run before typing.
        idle(100);
        ((EditText) nav.findViewById(R.id.data_limit_value)).setText(gigabytes);
        idle(100);
        // The preview runs at 512 per GB, so typing 2 gives 1024.0 and typing 4 gives 2048.0.
        assertEquals(Integer.parseInt(gigabytes) * 512 + ".0",
                ((TextView) nav.findViewById(R.id.etToken)).getText().toString());
        screenshot(nav.getWindow().getDecorView(), name);
        nav.findViewById(R.id.button_setting_ok).performClick();
        idle(100);
        Dialog confirmation = ShadowDialog.getLatestDialog();
        confirmation.findViewById(R.id.button_ok).performClick();
        // A longer wait, so the page switch after the confirmation completes before the page and
        // title are read.
        idle(500);
        assertTrue(page(nav) instanceof ModeSelectActivity);
        assertEquals(nav.getString(R.string.dashboard), title(nav));
    }

    @Test
    public void savesPasswordLimitAndSwitchesWarnsWhenLimitIsUsedAndReturnsToDashboard() throws Exception {
        BackendStore.Account ann = signIn("Ann");
        // A usage of 3 GB sits above the first limit saved (2 GB) and below the second (4 GB).
        SettingsStore.setDataUsage(3 * GB);
        NavigationActivity nav = open();

        select(nav, R.id.drawer_settings);
        assertEquals("Ann", ((TextView) nav.findViewById(R.id.name)).getText().toString());
        assertEquals(ann.password, ((EditText) nav.findViewById(R.id.pass)).getText().toString());
        int[] switches = {R.id.toggle_scale_data_limit, R.id.toggle_data_limit, R.id.toggle_data_disconnect,
                R.id.toggle_vibrate};
        // Each switch starts off, so one click turns it on; the store flags are checked after
        // saving.
        for (int id : switches) {
            ((SwitchCompat) nav.findViewById(id)).performClick();
        }
        saveLimit(nav, "2", "settings");
        // The 2 GB limit is under the 3 GB already used and is not kept, so the stored limit stays
        // 0, while the password and switches are still saved.
        assertEquals(0, SettingsStore.getDataLimit());
        assertEquals(ann.password, SettingsStore.getPassword());
        assertTrue(SettingsStore.isDataLimitWarning() && SettingsStore.isDataLimitEnabled()
                && SettingsStore.isDisconnectMoment() && SettingsStore.isSoundVibrate());
        select(nav, R.id.drawer_contact);
        // With usage over the limit and the warning on, leaving for the contact page raises the
        // limit warning toast.
        assertEquals(nav.getString(R.string.data_limit_warning), ShadowToast.getTextOfLatestToast());

        nav.onBackPressed();
        select(nav, R.id.drawer_settings);
        saveLimit(nav, "4", "settings-4gb");
        // 4 GB is above the usage, so it is stored in bytes (4 * GB), along with the unit GB and
        // the typed value 4.
        assertEquals(4 * GB, SettingsStore.getDataLimit());
        assertEquals("GB", SettingsStore.getDataLimitType());
        assertEquals(4, SettingsStore.prefs.getInt("data_limit_value", 0));
        int toasts = ShadowToast.shownToastCount();
        select(nav, R.id.drawer_contact);
        // The toast count is unchanged, because usage is now below the limit.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
