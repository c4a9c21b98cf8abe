/*
 * Reads the integrated products from the ADSProducts table, meaning rows whose IS_CUSTOM_APP is
 * false, through the persistence inherited from CommonUtil. From those rows it derives product ID
 * lists, a map from product ID to tag name, and product base URLs. Every public method catches its
 * own exceptions and logs them at SEVERE. On failure it returns an empty list, an empty map or
 * null, so a caller cannot tell an error apart from having no data.
 */
package com.me.rmm.ads.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class AdsCommonUtilExtn extends CommonUtil {

    private static Logger logger = Logger.getLogger("RmmLogger");

    /**
     * Turns each non-custom ADSProducts row into a map and returns the list of maps. Both
     * getAllIntegratedProductIds and getAllIntegratedProductIdTagName build on it.
     */
    public static List getAllIntegratedProducts() {
        try {
            DataObject dataObject = getPersistence().get("ADSProducts",
                    new Criteria(Column.getColumn("ADSProducts", "IS_CUSTOM_APP"), false, QueryConstants.EQUAL));
            return DBUtil.getListfromDataObject(dataObject, "ADSProducts");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting all integrated product details",e);
            return new ArrayList();
        }
    }

    public static List getAllIntegratedProductIds() {
        try {
            List<Map> adsProducts = getAllIntegratedProducts();
            // PRODUCT_ID is parsed from its string form, so the column value can be either a Long
            // or a String. If any row lacks the ID, the resulting NullPointerException is caught
            // and the whole result becomes an empty list, not a partial one.
            return adsProducts.stream().map(e -> Long.parseLong(e.get("PRODUCT_ID").toString())).collect(Collectors.toList());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting all integrated product IDs", e);
            return new ArrayList();
        }
    }

    public static Map<Long, Object> getAllIntegratedProductIdTagName() {
        try {
            Map<Long, Object> returnMap = new HashMap<>();
            List<Map> adsProducts = getAllIntegratedProducts();
            // When two rows share an ID, the later row's tag name wins. If the lookup or the
            // parsing fails partway through, the partly filled map is dropped and an empty one is
            // returned.
            adsProducts.forEach(e -> returnMap.put(Long.parseLong(e.get("PRODUCT_ID").toString()), e.get("TAG_NAME")));
            return returnMap;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting all integrated product & its tag name", e);
            return new HashMap<>();
        }
    }

    public static String getProductURLWithoutContext(Long productId) {
        try {
            // Looks the product up by its PRODUCT_ID column. The overload below catches its own
            // errors, so this returns null both when the product is absent and when the lookup
            // fails.
            return getProductURLWithoutContext("PRODUCT_ID", productId);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting product url for a product - " +getProductName(productId), e);
            return null;
        }
    }

    public static String getProductURLWithoutContext(String colName, Object colVal) throws Exception {
        String url=null;
        try {
            Criteria c1 = new Criteria(Column.getColumn("ADSProducts", colName), colVal, QueryConstants.EQUAL);
            Criteria c2 = new Criteria(Column.getColumn("ADSProducts", "IS_CUSTOM_APP"), false, QueryConstants.EQUAL);
            List<String> tableList = new ArrayList<String>();
            tableList.add("ADSProducts");
            tableList.add("ADSProductDetails");
            // Fetches the product row and its details rows in one query, limited to the row that
            // matches the given column and is not a custom app.
            DataObject dO = getPersistence().get(tableList, c1.and(c2));
            if (!dO.isEmpty()) {
                Row productRow = dO.getRow("ADSProductDetails");
                String protocol = (String) productRow.get("PROTOCOL");
                String host = (String) productRow.get("HOST");
                // Unboxing a null PORT throws; the catch below handles it, so the method returns
                // null. PORT is held as an Integer, and that is why update can convert the string
                // "8443" into this column's type.
                int port = (Integer) productRow.get("PORT");
                url = CommonUtil.constructURL(protocol, host, port).toString();
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting product url for "+colName+"="+colVal,e);
        }
        return url;
    };
}
