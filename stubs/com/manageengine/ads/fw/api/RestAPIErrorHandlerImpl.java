// Stand-in for the host server's ADS REST error handler: error properties of the REST error codes, from conf/host/ads-api-errors.properties.
package com.manageengine.ads.fw.api;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import java.io.File;
import java.util.Properties;

public class RestAPIErrorHandlerImpl {


    /** ERROR_CODE and STATUS_MESSAGE of a known error code, else null. */
    public Properties getErrorProperties(String errorCode) {
        Properties all = FileAccessUtil.readPropertiesOrEmpty(new File(System.getProperty("server.home"), "conf/host/ads-api-errors.properties"));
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
