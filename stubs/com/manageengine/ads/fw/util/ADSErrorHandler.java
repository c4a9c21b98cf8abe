// Stand-in for the host server's ADS error handler: the error object of a failed integration update.
package com.manageengine.ads.fw.util;

import com.manageengine.ads.fw.api.RestAPIErrorHandlerImpl;

import java.util.Properties;

import org.json.JSONObject;

public class ADSErrorHandler {

    public static Object getErrorObject(String responseText) {
        Properties error = new RestAPIErrorHandlerImpl().getErrorProperties(responseText);
        return new JSONObject().put("STATUS", "Failed").put("RESPONSE", responseText).put("STATUS_MESSAGE",
                error != null ? error.getProperty("STATUS_MESSAGE") : "ads.admin.integration_settings.message.failure");
    }
}
