// Stand-in for the host server's integration settings listener: may veto, and hears of, a product's settings update.
package com.manageengine.ads.fw.integration;

import org.json.JSONObject;

public interface IntegrationSettingsChangeListener {

    boolean preUpdate(JSONObject settings) throws Exception;

    void postUpdate(JSONObject settings);
}
