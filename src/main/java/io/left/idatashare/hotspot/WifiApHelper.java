/*
 * Reads the Wi-Fi access point's state and configured SSID through hidden WifiManager methods
 * found by reflection on the application context's service. getWifiApSsid() calls
 * isWifiApEnabled() first, so it yields null whenever the state read fails or the state is outside
 * the accepted set.
 */
package io.left.idatashare.hotspot;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class WifiApHelper {

    /**
     * Reads the hidden Wi-Fi AP state via reflection.
     *
     * @return true if the AP state is 12, 13 or 10
     */
    public static boolean isWifiApEnabled(Context context) {

        boolean result = false;
        if (context != null) {
            try {
                WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                Method method = manager.getClass().getDeclaredMethod("getWifiApState");
                method.setAccessible(true);
                // Any exception, including a missing method or a null service, leaves the result
                // false.
                int actualState = (Integer) method.invoke(manager, (Object[]) null);
                result = (actualState == 12 || actualState == 13 || actualState == 10);
            } catch (final Exception e) {
            }
        }
        return result;
    }

    /**
     * Returns the SSID of the current Wi-Fi AP configuration, or null if unavailable.
     */
    public static String getWifiApSsid(Context context) {
        String currentApSsid = null;
        // When isWifiApEnabled() is false, the configuration is not read at all and null is
        // returned.
        if (context != null && isWifiApEnabled(context)) {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Declared methods are matched by name instead of being looked up by signature. If
            // more than one matches, the last non-null SSID read wins.
            final Method[] methods = manager.getClass().getDeclaredMethods();
            for (final Method method : methods) {
                if (method.getName().equals("getWifiApConfiguration")) {
                    try {
                        final WifiConfiguration config = (WifiConfiguration) method.invoke(manager);
                        // An AP without a stored configuration has none to read.
                        if (config == null) continue;
                        if (config.SSID != null) {
                            currentApSsid = config.SSID;
                        }

                        config.toString();

                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return currentApSsid;
    }

}
