// Stand-in for the host server's ADS integration utility: checks a product's integration settings.
package com.manageengine.ads.fw.util;

import org.json.JSONObject;

public class IntegrationUtil {

    /** True for settings of a known product with an http(s) protocol, a host and a valid port. */
    public static boolean isIntegratedProduct(JSONObject productSettings) {
        String protocol = productSettings.optString("PROTOCOL");
        int port = productSettings.optInt("PORT", -1);
        return CommonUtil.getProductName(productSettings.optLong("PRODUCT_ID")) != null
                && ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol))
                && !productSettings.optString("HOST").trim().isEmpty() && port > 0 && port < 65536;
    }
}
