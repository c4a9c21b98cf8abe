// Stand-in for the host server's integration handler: sets whether a product's integration is enabled.
package com.manageengine.ads.fw.integration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegrationHandler {

    private static final Logger logger = Logger.getLogger("ADSLogger");

    /** Writes IS_ENABLED of the product's ADSProductDetails row, when it has one. */
    public static void updateProductStatus(Long productId, boolean status) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().get("ADSProductDetails",
                    new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), productId, 0));
            if (!dataObject.isEmpty()) {
                Row row = dataObject.getFirstRow("ADSProductDetails");
                row.set("IS_ENABLED", status);
                dataObject.updateRow(row);
                CommonUtil.getPersistence().update(dataObject);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in updating the status of product " + productId, e);
        }
    }
}
