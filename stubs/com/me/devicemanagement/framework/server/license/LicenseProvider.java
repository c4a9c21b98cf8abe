// Stand-in for the host server's license provider: always the free edition ("F"), with no licensed modules.
package com.me.devicemanagement.framework.server.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The license in force is the free edition and nothing changes that: there is no key, file, setting
 * or date that this class reads for the license type. Only the product type and version (facts about
 * the installed product, not the license) come from conf/host/license.properties.
 */
public class LicenseProvider {

    private static final Logger LOGGER = Logger.getLogger("LicenseLogger");
    private static final String FREE_EDITION = "F";
    private static final LicenseProvider INSTANCE = new LicenseProvider();

    public static LicenseProvider getInstance() {
        return INSTANCE;
    }

    public final String getLicenseType() {
        return FREE_EDITION;
    }

    public String getProductType() {
        return productInfo().getProperty("producttype");
    }

    public String getLicenseVersion() {
        return productInfo().getProperty("licenseversion");
    }

    /** The free edition licenses no modules. */
    public Properties getModuleProperties(String moduleName) {
        return null;
    }

    private static Properties productInfo() {
        Properties props = new Properties();
        File file = new File(System.getProperty("server.home"), "conf/host/license.properties");
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot read " + file, e);
        }
        return props;
    }
}
