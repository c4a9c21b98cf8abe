// Stand-in for the host server's license provider: always the free edition ("F"), with no licensed modules.
package com.me.devicemanagement.framework.server.license;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import java.io.File;
import java.util.Properties;

/**
 * The license in force is the free edition and nothing changes that: there is no key, file, setting
 * or date that this class reads for the license type. Only the product type and version (facts about
 * the installed product, not the license) come from conf/host/license.properties.
 */
public class LicenseProvider {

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
        return FileAccessUtil.readPropertiesOrEmpty(new File(System.getProperty("server.home"), "conf/host/license.properties"));
    }
}
