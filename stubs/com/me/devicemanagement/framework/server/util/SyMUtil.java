// Stand-in for the host server's framework utilities: store access, SyMParams, product and install properties.
package com.me.devicemanagement.framework.server.util;

import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceStore;
import com.adventnet.persistence.Row;

import java.io.File;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyMUtil {

    protected static final Logger LOGGER = Logger.getLogger("SyMLogger");

    public static Persistence getPersistence() {
        return PersistenceStore.getInstance();
    }

    public static String getInstallationDir() {
        return System.getProperty("server.home");
    }

    /** Reads a key of conf/product.conf under server.home; null when absent. */
    public static String getProductProperty(String key) {
        return confProperty("product.conf", key);
    }

    /** Reads a key of conf/install.conf under server.home; null when absent. */
    public static String getInstallationProperty(String key) {
        return confProperty("install.conf", key);
    }

    /** "(GMT+05:30) Asia/Kolkata" for a zone id; the id itself when it is unknown. */
    public static String getFormattedTimeZone(String timeZone) {
        TimeZone zone = TimeZone.getTimeZone(timeZone);
        if (!zone.getID().equals(timeZone)) {
            return timeZone;
        }
        int minutes = Math.abs(zone.getRawOffset()) / 60000;
        return String.format("(GMT%s%02d:%02d) %s", zone.getRawOffset() < 0 ? "-" : "+", minutes / 60, minutes % 60, timeZone);
    }

    public static String getSyMParameter(String paramName) {
        return getParameter("SyMParams", new Criteria(new Column("SyMParams", "PARAM_NAME"), paramName, 0));
    }

    public static void updateSyMParameter(String paramName, String paramValue) {
        Criteria criteria = new Criteria(new Column("SyMParams", "PARAM_NAME"), paramName, 0);
        Row row = new Row("SyMParams");
        row.set("PARAM_NAME", paramName);
        setParameter("SyMParams", criteria, row, paramValue);
    }

    /** PARAM_VALUE of the first row of table matching criteria, or null. */
    protected static String getParameter(String table, Criteria criteria) {
        try {
            DataObject dataObject = getPersistence().get(table, criteria);
            if (dataObject.isEmpty()) {
                return null;
            }
            Object value = dataObject.getFirstValue(table, "PARAM_VALUE");
            return value == null ? null : value.toString();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error in reading " + table, e);
            return null;
        }
    }

    /** Updates PARAM_VALUE of the rows matching criteria, or adds newRow holding the value. */
    protected static void setParameter(String table, Criteria criteria, Row newRow, String paramValue) {
        try {
            PersistenceStore.getInstance().setOrAdd(table, criteria, newRow, "PARAM_VALUE", paramValue);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Error in updating " + table, e);
        }
    }

    private static String confProperty(String fileName, String key) {
        return FileAccessUtil.readPropertiesOrEmpty(new File(getInstallationDir(), "conf" + File.separator + fileName)).getProperty(key);
    }
}
