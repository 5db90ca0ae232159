/*
 * Feeds AP state changes through a shadow of WifiManager and records what HotspotManager's
 * listener reports. apUpAndDown sets an AP configuration, switches the AP on and off, and drains
 * the main looper after each change so the state broadcasts reach the manager. The single test
 * runs three cycles in order: an AP named by SsidUtil for the current slot, a foreign SSID, and no
 * configuration at all.
 */
package io.left.idatashare.hotspot;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import device.ShadowWifiApManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HotspotManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** The device's AP comes up with the SSID (null: with no configuration), and goes down again. */
    private void apUpAndDown(String ssid) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiApManager device = Shadow.extract(wifiManager);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        // A null SSID stands for no configuration at all rather than a configuration whose SSID is
        // null.
        wifiManager.setWifiApConfiguration(ssid == null ? null : config);
        device.setWifiApState(WifiManager.WIFI_AP_STATE_ENABLED);
        shadowOf(Looper.getMainLooper()).idle();
        device.setWifiApState(WifiManager.WIFI_AP_STATE_DISABLED);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onlyAnApNamedForThisSlotCountsAsOurs() {
        final List<Integer> states = new ArrayList<>();
        HotspotManager.getInstance(context).setListener(new HotspotManager.HotspotListener() {
            @Override
            public void onPasswordChanged(String password) {
            }

            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }
        });
        apUpAndDown(SsidUtil.buildSsid(context, "restart-after-a-bad-client"));
        apUpAndDown("AndroidAP");
        apUpAndDown(null);
        // Six states for three cycles: the slot-named AP reports 13 on the way up, the foreign and
        // unconfigured ones report 14, and each going down reports 11.
        assertEquals(Arrays.asList(13, 11, 14, 11, 14, 11), states);
    }
}
