package com.me.rmm.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.me.rmm.ads.util.AdsCommonUtilExtn;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DBUtil {

    private static Logger logger = Logger.getLogger("RmmLogger");

    /**
     * Value of the column in the first row matching the criteria; null when no row matches or the
     * lookup fails.
     */
    public static Object getColumnValue(String tableName, String columnName, Criteria criteria) {
        // Any exception, a bad table or column name included, is logged and gives null. A null
        // answer cannot tell no row from failure.
        try {
            DataObject dataObject = AdsCommonUtilExtn.getPersistence().get(tableName, criteria);
            if (dataObject != null && !dataObject.isEmpty()) {
                // Only the first matching row is read, and its value may itself be null.
                return dataObject.getFirstValue(tableName, columnName);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error in getting " + columnName + " from " + tableName, e);
        }
        return null;
    }
}
