package com.me.rmm.server.util;

import com.me.devicemanagement.onpremise.server.service.DCServerBuildHistoryProvider;

import java.util.Map;

public class SupportUtil {

    /**
     * Turns one RmmServerBuildHistory row into its display form in place: the detection time
     * becomes a date text ("--" when never stamped), the build type a name, and the management
     * build number that the caller put under "buildNumber" moves to "dcBuildNumber".
     */
    public void transformBuildHistoryDetails(Map buildHistoryDetails) {
        Object detectedAt = buildHistoryDetails.get("buildDetectedAt");
        // Null, 0 or a negative time gives "--". Non-numeric text throws NumberFormatException.
        long time = detectedAt == null ? -1 : Long.parseLong(detectedAt.toString());
        buildHistoryDetails.put("buildDetectedAt", time > 0 ? DCServerBuildHistoryProvider.getDate(time) : "--");
        Object buildType = buildHistoryDetails.get("buildType");
        String type = String.valueOf(buildType);
        // A null type becomes "null" and so "--". Only "1" and "2" have names.
        buildHistoryDetails.put("buildType", type.equals("1") ? "EXE" : type.equals("2") ? "PPM" : "--");
        // Without a "buildNumber" key, "dcBuildNumber" is set to null.
        buildHistoryDetails.put("dcBuildNumber", buildHistoryDetails.remove("buildNumber"));
    }
}
