// Stand-in for the host server's ADS REST client: calls a product's API by name and keeps the reply.
package com.manageengine.ads.fw.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class RestAPI {

    private String responseText;

    /** Calls the product's API (URL, method and headers from the ADS tables); a non-2xx reply throws. */
    public void execute(Long productId, String apiName) throws Exception {
        execute(productId, apiName, null);
    }

    /** The same with a request body. */
    public void execute(Long productId, String apiName, String body) throws Exception {
        Long apiId = RestAPIUtil.getAPIId(productId, apiName);
        String url = RestAPIUtil.getAPIURL(apiId);
        if (url == null) {
            throw new Exception("00000002");
        }
        String[] reply = RestAPIUtil.send(url, RestAPIUtil.getAPIMethod(apiId), RestAPIUtil.headers(apiId), body);
        responseText = reply[1];
        if (Integer.parseInt(reply[0]) >= 300) {
            throw new Exception("00000011");
        }
    }

    public String getResponseText() {
        return responseText;
    }

    /** The reply as a JSONObject or JSONArray, or null when it is not JSON. */
    public Object getResponseJSON() {
        String text = responseText == null ? "" : responseText.trim();
        try {
            return text.startsWith("{") ? new JSONObject(text) : text.startsWith("[") ? new JSONArray(text) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
