/*
 * Controls the device's Wi-Fi access point through hidden WifiManager methods called by
 * reflection, and passes AP state changes from WifiEventRegistrar on to a HotspotListener.
 * Building the getInstance() singleton generates an initial TOTP password, schedules an AP job for
 * the next half hour and registers for Wi-Fi events. Both startHotspot variants generate a fresh
 * password, report it to the listener, build a WPA-PSK configuration, turn station Wi-Fi off and
 * then call the AP switch. stop() unregisters the receiver and clears the instance.
 */
package io.left.idatashare.hotspot;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import io.base.lib.core.util.ValueUtils;
import io.left.idatashare.scheduler.ApJobCreator;
import io.left.idatashare.scheduler.HalfHourTime;
import io.left.idatashare.util.AppUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

@SuppressWarnings("WeakerAccess")
public final class HotspotManager implements WifiEventRegistrar.WifiEventListener {

    private final String tag = getClass().getSimpleName();
    /**
     * onState() sets this to 13, to 11, or to -1 for any other input.
     */
    private int lastState = -1;

    private WifiManager wifiManager;
    private WifiConfiguration config;
    private Context context;
    public WifiEventRegistrar eventRegistrar;
    public String password;
    public HotspotListener listener;
    private static final Object LOCK = new Object();

    private HotspotManager(Context context) {
        this.context = context;
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        // Each startHotspot call replaces this password.
        password = AppUtils.generateTotpCode(context);
        new StringBuilder("[Alex] Server TOTP password::").append(password);
        new StringBuilder("AP job schedule =").append(new Date(HalfHourTime.nextHalfHour().getTime()).toString());
        ApJobCreator.scheduleApJob(HalfHourTime.nextHalfHour().getTime());
        eventRegistrar = new WifiEventRegistrar(context, this);
        eventRegistrar.register();
    }

    public static HotspotManager instance;

    /**
     * Only the first call's context is kept; later calls return the same manager until stop()
     * clears it.
     */
    public synchronized static HotspotManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new HotspotManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns -1 when the hidden method is missing or its call throws.
     */
    private int queryWifiApState() {
        int state = -1;
        try {
            Method getWifiApState = wifiManager.getClass().getMethod("getWifiApState");
            state = (int) getWifiApState.invoke(wifiManager);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ignored) {
        }
        return state;
    }

    @Override
    public void onState(final int state) {
        int out = -1;
        // State 0 is reported as 13 only when the running AP's SSID starts with the expected
        // hashed hotspot name, and as 14 otherwise. State 1 is reported as 11, and any other state
        // is not reported. lastState becomes 13 for state 0 even when 14 was reported.
        if (state == 0) {
            int outStateCode = 13;
            if (listener != null) {
                // getWifiApSsid() returns null when the AP state is not accepted, which also leads
                // to 14.
                String currentAPName = WifiApHelper.getWifiApSsid(context);
                String expectedAPName = SsidUtil.getHotspotName(context);
                int reportedState;
                reportedState = currentAPName != null && currentAPName.startsWith(expectedAPName) ? outStateCode : 14;
                if (reportedState == 14) {
                    new StringBuilder("currentAPName::").append(currentAPName).append("::expectedAPName::").append(expectedAPName);
                }
                listener.onStateChanged(reportedState);
            }
            out = 13;
        } else if (state == 1) {
            if (listener != null) {
                listener.onStateChanged(11);
            }
            out = 11;
        }
        lastState = out;
    }

    @Override
    public void onSsid(final String ssid) {
    }

    public void setListener(HotspotListener listener) {
        this.listener = listener;
    }

    /**
     * Unregisters the Wi-Fi event receiver and drops the listener and the instance, so the next
     * getInstance() registers again.
     */
    public void stop() {
        eventRegistrar.unregister();
        listener = null;
        instance = null;
    }

    public boolean startHotspot() {
        boolean success = false;
        // The SSID gets a new random part on each start: the hashed name for the next half hour,
        // an underscore, then the hash of the random id. The password is derived from the hash of
        // that same id.
        final String ssidUid = AppUtils.generateRandomId();
        final String hashedValue = ValueUtils.hashString(ssidUid);
        password = AppUtils.generatePassword(context, hashedValue);
        if (listener != null) {
            listener.onPasswordChanged(password);
        }
        final String psk = password;
        final String ssid = SsidUtil.buildSsid(context, ssidUid);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.preSharedKey = psk;
        this.config = config;

        // Turns off station Wi-Fi first and waits up to 10 × 500 ms = 5 s for WIFI_STATE_DISABLED.
        // After that it proceeds regardless; an interrupt ends the start instead.
        if (wifiManager.getConnectionInfo() != null) {
            wifiManager.setWifiEnabled(false);
            int loopLimit = 10;
            while (loopLimit > 0 && wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
                try {
                    Thread.sleep(500);
                    loopLimit--;
                } catch (Exception e) {
                    new StringBuilder("[Sam] toggleWifiApState: if enabled & connection info not null").append(e);
                    Thread.currentThread().interrupt();
                    return success;
                }
            }
        }

        try {
            // Any exception from either reflective lookup or call returns false before the final
            // state is read.
            Method setWifiApEnabled = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
            setWifiApEnabled.invoke(wifiManager, this.config, true);
            Method getWifiApState = wifiManager.getClass().getMethod("getWifiApState");
            getWifiApState.invoke(wifiManager);
        } catch (Exception e) {
            new StringBuilder("[Sam] toggleWifiApState: set enabled & get state").append(e);
            e.printStackTrace();
            return success;
        }

        int finalState = queryWifiApState();
        // Success is judged by the state read straight after enabling, so 12 counts as well as 13.
        success = finalState == 13 || finalState == 12;
        return success;
    }

    /**
     * Uses the TOTP code as the password and the bare hashed hotspot name as the SSID. success
     * only means the reflective call returned without an exception, not that the AP reached a
     * given state.
     */
    public boolean startHotspot(boolean enable) {
        boolean success = false;
        password = AppUtils.generateTotpCode(context);
        if (listener != null) {
            listener.onPasswordChanged(password);
        }
        final String psk = password;
        final String ssid = SsidUtil.getHotspotName(context);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        config.preSharedKey = psk;
        this.config = config;

        // Station Wi-Fi is turned off only when enabling the AP. An interrupt while waiting for it
        // ends the start.
        if (enable && wifiManager.getConnectionInfo() != null) {
            wifiManager.setWifiEnabled(false); // Disable Wifi
            int loopLimit = 10;
            while (loopLimit > 0 && wifiManager.getWifiState() != WifiManager.WIFI_STATE_DISABLED) {
                try {
                    Thread.sleep(500);
                    loopLimit--;
                } catch (Exception e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return success;
                }
            }
        }

        try {
            Method setWifiApEnabled = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, Boolean.TYPE);
            // The same configuration is passed whether enabling or disabling, and this.config is
            // overwritten either way.
            setWifiApEnabled.invoke(wifiManager, this.config, enable);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    public interface HotspotListener {
        void onPasswordChanged(String password);

        void onStateChanged(int state);
    }
}
