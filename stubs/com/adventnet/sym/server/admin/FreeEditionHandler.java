// Stand-in for the host server's free-edition handler: the free counts of the FreeEditionCount the product registers.
package com.adventnet.sym.server.admin;

import com.me.devicemanagement.framework.server.license.FreeEditionCount;

public class FreeEditionHandler {

    private static volatile FreeEditionCount freeEditionCount = new FreeEditionCount();

    /** Called by the host at start with the product's counts. */
    public static void registerFreeEditionCount(FreeEditionCount count) {
        freeEditionCount = count;
    }

    public int getFreeEditionComputers() {
        return freeEditionCount.getFreeEditionComputers();
    }

    public int getFreeEditionUsers() {
        return freeEditionCount.getFreeEditionUsers();
    }
}
