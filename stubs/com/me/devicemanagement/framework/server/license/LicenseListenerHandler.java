// Stand-in for the host server's license listener registry: this install registers no listeners, so events are logged.
package com.me.devicemanagement.framework.server.license;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseListenerHandler {

    private static final Logger LOGGER = Logger.getLogger("LicenseLogger");
    private static final LicenseListenerHandler INSTANCE = new LicenseListenerHandler();

    public static LicenseListenerHandler getInstance() {
        return INSTANCE;
    }

    public void invokeLicenseChangedListeners(LicenseEvent event) {
        LOGGER.log(Level.INFO, "License changed ({0}); no license listeners are registered", event);
    }
}
