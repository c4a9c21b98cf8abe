/*
 * Wraps DBSynchronizer so callers can trigger a subscriber sync through a static call.
 */
package com.me.dc.common.util;

import com.manageengine.ads.fw.dbsync.DBSynchronizer;

public class RmmDbSyncUtil {

    public static void dbSyncWithSubscribers() {
        DBSynchronizer.syncWithSubscribers();
    }

}
