/*
 * Implements the hooks of the integration settings change listener. preRemove returns false and
 * preUpdate returns true. postUpdate stores the product details again through
 * AdsCommonUtilExtn.storeProductDetails.
 */
package com.me.rmm.ads.listener;

import com.manageengine.ads.fw.integration.IntegrationSettingsChangeListener;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class IntegrationChangeListenerImpl implements IntegrationSettingsChangeListener {

    private static Logger logger = Logger.getLogger("RmmLogger");


    public boolean preRemove(JSONObject jsonObject) throws Exception {
        return false;
    }

    public void postRemove(JSONObject jsonObject) {
    }

    @Override
    public boolean preUpdate(JSONObject settings) throws Exception {
        return true;
    }

    @Override
    public void postUpdate(JSONObject settings) {
        try {
            Long productId = (Long) settings.get("PRODUCT_ID");
            AdsCommonUtilExtn.storeProductDetails();
        } catch (Exception e) {
            // Any failure in postUpdate is only logged at INFO and then swallowed, so the caller
            // never sees an exception from this hook.
            logger.log(Level.INFO, "Post Update Error while integration");
        }
    }
}
