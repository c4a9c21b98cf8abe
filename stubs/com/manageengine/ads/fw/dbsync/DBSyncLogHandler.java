// Stand-in for the host server's DB sync log: numbers and logs each delivery of events to a product.
package com.manageengine.ads.fw.dbsync;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DBSyncLogHandler {

    private static final Logger logger = Logger.getLogger("ADSLogger");
    private static long latestIndex;

    static synchronized void log(Long productId, String sequence, int events, String status) {
        latestIndex++;
        logger.log(Level.INFO, "DB sync #{0}: {1} events of sequence {2} to product {3}: {4}",
                new Object[] {latestIndex, events, sequence, productId, status});
    }

    /** The index of the latest logged delivery, as text ("0" before any). */
    public static synchronized Object getLatestIndex() {
        return String.valueOf(latestIndex);
    }
}
