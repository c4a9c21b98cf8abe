// Stand-in for the host server's Windows registry reader: install paths by product GUID from conf/host/registry.properties.
package com.manageengine.ads.startup.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RegistryUtil {

    private static final Logger logger = Logger.getLogger("ADSLogger");

    /** The product's install folder (a path relative to server.home made absolute), or null when not listed. */
    public static String getInstalledLocation(String productGUID) {
        File home = new File(System.getProperty("server.home"));
        Properties registry = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "conf/host/registry.properties"))) {
            registry.load(in);
            String path = productGUID == null ? null : registry.getProperty(productGUID);
            return path == null ? null : new File(home, path).getCanonicalPath();
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in reading the install location of " + productGUID, e);
            return null;
        }
    }
}
