// Stand-in for the host server's formatting helpers: millisecond times as display text.
package com.me.devicemanagement.framework.server.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /** e.g. "Mar 05, 2024 02:30 PM". */
    public static String getTime(Long timeInMillis) {
        return timeInMillis == null ? "--" : new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(new Date(timeInMillis));
    }

    /** e.g. "Mar 05, 2024". */
    public static String getDate(long timeInMillis) {
        return new SimpleDateFormat("MMM dd, yyyy").format(new Date(timeInMillis));
    }
}
