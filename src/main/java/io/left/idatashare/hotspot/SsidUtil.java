/*
 * Derives hotspot SSIDs by hashing a string resource combined with the next half-hour slot, and
 * provides small helpers that remove the first match from a string.
 */
package io.left.idatashare.hotspot;

import android.content.Context;

import io.base.lib.core.util.ValueUtils;
import io.left.idatashare.R;
import io.left.idatashare.scheduler.HalfHourTime;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class SsidUtil {

    private static String TAG = "SsidUtil";

    public static String getHotspotName(Context context) {
        String hashedSsid = null;
        if (context != null) {
            String hotspotName = context.getString(R.string.hotspot_name);
            // The "kk_mm" pattern gives hours 1 to 24 and minutes, so a 14:30 slot appends "14_30"
            // and midnight appends "24_00" before hashing; the name changes with each slot.
            hashedSsid = hotspotName + (new SimpleDateFormat("kk_mm", Locale.US)).format(HalfHourTime.nextHalfHour());
            hashedSsid = ValueUtils.hashString(hashedSsid);
        }
        return hashedSsid;
    }

    public static String buildSsid(Context context, String ssid) {
        String finalSsid = null;
        if (context != null) {
            String hotspotPrefix = SsidUtil.getHotspotName(context);
            String suffix = ValueUtils.hashString(ssid);
            finalSsid = hotspotPrefix + "_" + suffix;
        }
        return finalSsid;
    }

    public static String removeFirstUnderscore(String ssid) {
        return ssid.replaceFirst("_", "");
    }

    public static String removeFirstMatch(String ssid, String delim) {
        // delim is a regular expression, so characters such as '.' or '|' match more than
        // themselves.
        return ssid.replaceFirst(delim, "");
    }
}
