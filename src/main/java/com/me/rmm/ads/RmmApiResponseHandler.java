package com.me.rmm.ads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Response check named as API_ERROR_HANDLING_CLASS by both integrated products. An array reply is
 * a success; an object reply fails when it carries an error (errorCode, errorMsg or error) or a
 * status of failed / failure / error; no reply, empty text or other text than "success" fails.
 */
public class RmmApiResponseHandler extends RmmApiErrorHandling {

    @Override
    public String apiResponseCheck(Object apiResponse) throws JSONException {
        // Any JSON array counts as success, whatever it holds, even an empty one.
        if (apiResponse instanceof JSONArray) {
            return "Success";
        }
        if (apiResponse instanceof JSONObject) {
            JSONObject response = (JSONObject) apiResponse;
            // The lowercase "status" key wins; "STATUS" is read only when "status" is absent.
            String status = response.optString("status", response.optString("STATUS", ""));
            // The key alone is enough: an errorCode, errorMsg or error key fails the reply
            // whatever its value.
            boolean isFailed = response.has("errorCode") || response.has("errorMsg") || response.has("error")
                    || status.equalsIgnoreCase("failed") || status.equalsIgnoreCase("failure") || status.equalsIgnoreCase("error");
            return isFailed ? "Failed" : "Success";
        }
        // Any other value is judged by its trimmed text, so " SUCCESS " passes and "ok" or null
        // fails.
        return apiResponse != null && apiResponse.toString().trim().equalsIgnoreCase("success") ? "Success" : "Failed";
    }
}
