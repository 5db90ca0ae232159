/*
 * Millisecond constants for common time spans and a formatter for the current local date and time.
 */
package io.base.lib.core.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class TimeUtils {

    public static long secondMillis;
    public static long minuteMillis;
    public static long halfMinuteMillis;
    public static long hourMillis;
    public static long dayMillis;

    static {
        secondMillis = 1000;
        minuteMillis = 60 * secondMillis;
        halfMinuteMillis = 30 * secondMillis;
        hourMillis = 60 * minuteMillis;
        dayMillis = 24 * hourMillis;
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static String getFormattedDateTime() {
        // Twelve-hour clock with an AM/PM marker and a short month name, using the default locale
        // and time zone.
        String pattern = "dd-MMM-yyyy hh:mm:ss aa";
        Calendar calendar = Calendar.getInstance();
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

}
