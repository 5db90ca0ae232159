/*
 * Returns the next half-hour boundary after now, with seconds and milliseconds zeroed. At 10:47,
 * 47+30-17 gives minute 60, which the lenient calendar rolls to 11:00, and exactly 10:30 also
 * gives 11:00.
 */
package io.left.idatashare.scheduler;

import java.util.Calendar;
import java.util.Date;

public final class HalfHourTime {

    public static Date nextHalfHour() {
        Date now = new Date(System.currentTimeMillis());
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);

        int minutes = cal.get(Calendar.MINUTE);
        cal.set(Calendar.MINUTE, minutes + 30 - minutes%30);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }
}
