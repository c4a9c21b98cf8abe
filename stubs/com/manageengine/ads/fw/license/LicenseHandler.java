// Stand-in for the host server's ADS license handler: the base of the module's LicenseHandler.
package com.manageengine.ads.fw.license;

public class LicenseHandler {
}
