// Stand-in for the host server's sequence generator: the number of the latest DB sync sent by this server.
package com.manageengine.ads.fw.service.util;

public class ProductUniqueSeqGenerator {

    private static long current = System.currentTimeMillis();

    /** The current number, as text. */
    public static synchronized Object getCurrentSeqNumber() {
        return String.valueOf(current);
    }

    /** Moves to the next number and answers it, as text. */
    public static synchronized String nextSeqNumber() {
        return String.valueOf(++current);
    }
}
