// Stand-in for the host server's API (com.zenlafen.core), written from the module's callers.
package com.zenlafen.core.common.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Midnight (UTC) at the start of today, tomorrow and yesterday; a new Calendar on each call.
 */
public class DateUtil {

    public static Calendar today() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Calendar tomorrow() {
        Calendar calendar = today();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar;
    }

    public static Calendar yesterday() {
        Calendar calendar = today();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar;
    }
}
