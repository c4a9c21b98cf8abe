// Stand-in for the host server's nginx helper: no nginx runs here, so the standalone configuration is only logged.
package com.me.devicemanagement.onpremise.start.util;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NginxServerUtils {

    private static final Logger LOGGER = Logger.getLogger("WebServerLogger");

    public static void generateNginxStandaloneConf(Properties wsProps) {
        LOGGER.log(Level.INFO, "No nginx here; standalone configuration not generated for {0}", wsProps);
    }
}
