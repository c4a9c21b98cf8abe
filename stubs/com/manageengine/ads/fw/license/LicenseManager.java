// Stand-in for the host server's ADS license manager: the base of the module's LicenseManager.
package com.manageengine.ads.fw.license;

public class LicenseManager {

    public LicenseManager() throws Exception {
    }
}
