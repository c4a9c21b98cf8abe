// Stand-in for the host server's high-availability handler: this install is a single, master server.
package com.manageengine.ads.fw.ha;

public class HAHandler {

    public static boolean isMasterServer() {
        return true;
    }
}
