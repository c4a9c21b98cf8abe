// Stand-in for the host server's general license implementation: module properties of the license in force (the free edition has none).
package com.me.dconpremise.server.license;

import com.me.devicemanagement.framework.server.license.LicenseProvider;

import java.util.Properties;

public class DCGeneralLicenseImpl {

    public Properties getModuleProperties(String moduleName) {
        return LicenseProvider.getInstance().getModuleProperties(moduleName);
    }
}
