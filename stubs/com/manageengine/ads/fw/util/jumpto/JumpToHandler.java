// Stand-in for the host server's jump-to handler: products' integration settings over the ADS tables, and a reachability test.
package com.manageengine.ads.fw.util.jumpto;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class JumpToHandler {

    private static final Logger logger = Logger.getLogger("ADSLogger");

    /**
     * The settings of the named product (of every product for null), each keyed by its
     * PRIORITY_ID: its ADSProducts and ADSProductDetails columns, IS_ENABLED and IS_INTEGRATED.
     */
    public static JSONObject getProductSettings(String productName, Object arg1, boolean arg2, boolean arg3, boolean arg4) {
        JSONObject settings = new JSONObject();
        for (Row product : CommonUtil.getRows("ADSProducts", new Criteria(Column.getColumn("ADSProducts", "IS_CUSTOM_APP"), false, 0))) {
            String name = (String) product.get("PRODUCT_NAME");
            if (productName == null || productName.equalsIgnoreCase(name)) {
                settings.put(String.valueOf(product.get("PRIORITY_ID")), CommonUtil.getADSProductDetails(name));
            }
        }
        return settings;
    }

    /** Every product's settings, keyed by PRIORITY_ID. */
    public static JSONObject getProductSettingsWOPC() {
        return getProductSettings(null, null, false, false, false);
    }

    /** Writes the settings' ADSProductDetails columns back to the row of their PRODUCT_ID, adding it if missing. */
    public static void updateSettings(JSONObject productSettings) {
        try {
            Long productId = productSettings.getLong("PRODUCT_ID");
            DataObject dataObject = CommonUtil.getPersistence().get("ADSProductDetails",
                    new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0));
            boolean isNew = dataObject.isEmpty();
            Row row = isNew ? new Row("ADSProductDetails") : dataObject.getFirstRow("ADSProductDetails");
            row.set("PRODUCT_ID", productId);
            for (String key : productSettings.keySet()) {
                if (!key.equals("PRODUCT_ID") && row.getColumns().contains(key)) {
                    row.set(key, MetaDataUtil.convert(String.valueOf(productSettings.get(key)), row.getColumnType(key)));
                }
            }
            if (isNew) {
                dataObject.addRow(row);
                CommonUtil.getPersistence().add(dataObject);
            } else {
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in updating product settings " + productSettings, e);
        }
    }

    /** Boolean.TRUE when an HTTP server answers at the URL within the timeout (ms). */
    public static Object testConnection(Object url, int timeout) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(String.valueOf(url)).openConnection();
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            try {
                return connection.getResponseCode() > 0;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            logger.log(Level.FINE, "No answer from " + url, e);
            return Boolean.FALSE;
        }
    }
}
