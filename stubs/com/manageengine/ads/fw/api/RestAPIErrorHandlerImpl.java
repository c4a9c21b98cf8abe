// Stand-in for the host server's ADS REST error handler: error properties of the REST error codes, from conf/host/ads-api-errors.properties.
package com.manageengine.ads.fw.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RestAPIErrorHandlerImpl {

    private static final Logger logger = Logger.getLogger("ADSLogger");

    /** ERROR_CODE and STATUS_MESSAGE of a known error code, else null. */
    public Properties getErrorProperties(String errorCode) {
        Properties all = new Properties();
        try (InputStream in = new FileInputStream(new File(System.getProperty("server.home"), "conf/host/ads-api-errors.properties"))) {
            all.load(in);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in reading the API error properties", e);
        }
        String message = errorCode == null ? null : all.getProperty(errorCode.trim());
        if (message == null) {
            return null;
        }
        Properties error = new Properties();
        error.setProperty("ERROR_CODE", errorCode.trim());
        error.setProperty("STATUS_MESSAGE", message);
        return error;
    }
}
