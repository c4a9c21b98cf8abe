// Stand-in for the host server's build history provider: the date text it stores with a build.
package com.me.devicemanagement.onpremise.server.service;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DCServerBuildHistoryProvider {

    /** e.g. "2024-03-05 14:30:00". */
    public static String getDate(long timeInMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeInMillis));
    }
}
