package device;

import android.content.Intent;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stand-in for the device's Wi-Fi hotspot (soft AP), which these machines lack: the hidden
 * WifiManager calls SDK 35 still has, getWifiApState and isWifiApEnabled (getWifiApConfiguration
 * and setWifiApConfiguration are Robolectric's own), and the WIFI_AP_STATE_CHANGED broadcast a
 * state change sends. SDK 35 has no setWifiApEnabled, so the app cannot switch the AP itself: a
 * run or test switches it with {@link #setWifiApState(int)}, as the device's user would.
 */
@Implements(WifiManager.class)
public class ShadowWifiApManager extends ShadowWifiManager {

    private int wifiApState = WifiManager.WIFI_AP_STATE_DISABLED;

    @Implementation
    protected int getWifiApState() {
        return wifiApState;
    }

    @Implementation
    protected boolean isWifiApEnabled() {
        return wifiApState == WifiManager.WIFI_AP_STATE_ENABLED;
    }

    /**
     * Puts the AP in the state (WIFI_AP_STATE_*) and sends the broadcast the system sends.
     */
    public void setWifiApState(int state) {
        Intent intent = new Intent(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_AP_STATE, wifiApState);
        intent.putExtra(WifiManager.EXTRA_WIFI_AP_STATE, state);
        wifiApState = state;
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
