/*
 * Reports whether location is switched on, counting it as on when either the GPS provider or the
 * network provider is enabled.
 */
package io.left.idatashare.util;

import android.content.Context;
import android.location.LocationManager;

public final class LocationUtils {

    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled;
        boolean network_enabled;

        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        return gps_enabled || network_enabled;
    }
}
