// Stand-in for the host server's ADS framework utilities: product, param and URL look-ups over the ADS tables.
package com.manageengine.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceStore;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.jumpto.JumpToHandler;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class CommonUtil {

    private static final Logger logger = Logger.getLogger("ADSLogger");

    public static Persistence getPersistence() {
        return PersistenceStore.getInstance();
    }

    /** The rows of a table that match the criteria (all rows for null); empty on a read error. */
    public static List<Row> getRows(String tableName, Criteria criteria) {
        List<Row> rows = new ArrayList<>();
        try {
            DataObject dataObject = getPersistence().get(tableName, criteria);
            for (Iterator it = dataObject.getRows(tableName); it.hasNext();) {
                rows.add((Row) it.next());
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in reading " + tableName, e);
        }
        return rows;
    }

    private static Criteria eq(String table, String column, Object value) {
        return new Criteria(Column.getColumn(table, column), value, 0);
    }

    private static Object value(String table, String column, Object value, String wanted) {
        List<Row> rows = getRows(table, eq(table, column, value));
        return rows.isEmpty() ? null : rows.get(0).get(wanted);
    }

    public static String getProductName() {
        return getProductParamValue("PRODUCT_NAME");
    }

    public static String getProductName(Long productId) {
        return (String) value("ADSProducts", "PRODUCT_ID", productId, "PRODUCT_NAME");
    }

    /** An application param (ADSAppParams). */
    public static String getProductParamValue(String paramName) {
        return (String) value("ADSAppParams", "PARAM_NAME", paramName, "PARAM_VALUE");
    }

    /** A param of one product (ADSProductParams). */
    public static String getProductParamValue(Long productId, String paramName) {
        List<Row> rows = getRows("ADSProductParams", eq("ADSProductParams", "PRODUCT_ID", productId)
                .and(eq("ADSProductParams", "PARAM_NAME", paramName)));
        return rows.isEmpty() ? null : (String) rows.get(0).get("PARAM_VALUE");
    }

    public static Long getParentProductId() {
        return (Long) value("ADSProducts", "IS_PARENT_PRODUCT", true, "PRODUCT_ID");
    }

    public static Long getProductIdByTagName(String tagName) {
        return (Long) value("ADSProducts", "TAG_NAME", tagName, "PRODUCT_ID");
    }

    public static Long getProductId(String productName) {
        return (Long) value("ADSProducts", "PRODUCT_NAME", productName, "PRODUCT_ID");
    }

    public static String getProductTagName(Long productId) {
        return (String) value("ADSProducts", "PRODUCT_ID", productId, "TAG_NAME");
    }

    /** The product's ADSProducts row joined with its ADSProductDetails row, plus IS_INTEGRATED; null for an unknown product. */
    public static JSONObject getADSProductDetails(String productName) {
        List<Row> products = getRows("ADSProducts", eq("ADSProducts", "PRODUCT_NAME", productName));
        if (products.isEmpty()) {
            return null;
        }
        JSONObject details = JSONUtil.getRowAsJSON(products.get(0));
        List<Row> rows = getRows("ADSProductDetails", eq("ADSProductDetails", "PRODUCT_ID", details.get("PRODUCT_ID")));
        boolean enabled = false;
        if (!rows.isEmpty()) {
            JSONObject row = JSONUtil.getRowAsJSON(rows.get(0));
            row.keySet().forEach(key -> details.put(key, row.get(key)));
            enabled = row.optBoolean("IS_ENABLED");
        }
        details.put("IS_ENABLED", enabled);
        details.put("IS_INTEGRATED", enabled);
        return details;
    }

    /** Component name to product name of every product that is not a custom app. */
    public static JSONObject getLicenseComponents() {
        JSONObject components = new JSONObject();
        for (Row row : getRows("ADSProducts", eq("ADSProducts", "IS_CUSTOM_APP", false))) {
            if (row.get("COMPONENT_NAME") != null) {
                components.put((String) row.get("COMPONENT_NAME"), row.get("PRODUCT_NAME"));
            }
        }
        return components;
    }

    public static boolean isProductIntegrated(String productName) {
        JSONObject details = getADSProductDetails(productName);
        return details != null && details.optBoolean("IS_INTEGRATED");
    }

    /** protocol://host:port of the product, or null without details. */
    public static Object getProductURL(long productId) {
        List<Row> rows = getRows("ADSProductDetails", eq("ADSProductDetails", "PRODUCT_ID", productId));
        if (rows.isEmpty() || rows.get(0).get("PORT") == null) {
            return null;
        }
        Row row = rows.get(0);
        return constructURL((String) row.get("PROTOCOL"), (String) row.get("HOST"), (Integer) row.get("PORT"));
    }

    public static String getApplicationDomainName() {
        return getProductParamValue("APPLICATION_DOMAIN_NAME");
    }

    /** Writes every product's current settings to conf/host/product-details.json under server.home. */
    public static void storeProductDetails() {
        try {
            File file = new File(System.getProperty("server.home"), "conf/host/product-details.json");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), JumpToHandler.getProductSettingsWOPC().toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in storing product details", e);
        }
    }

    /** True when the host names this machine. */
    public static boolean isSameHost(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            return address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null
                    || host.equalsIgnoreCase(InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            return false;
        }
    }

    public static String constructURL(String protocol, String host, int port) {
        return protocol + "://" + host + ":" + port;
    }

    public static String constructURL(String protocol, String host, Integer port, String context, String path) {
        StringBuilder url = new StringBuilder(constructURL(protocol, host, port));
        for (String part : new String[] {context, path}) {
            if (part != null && !part.isEmpty()) {
                url.append(part.startsWith("/") ? "" : "/").append(part);
            }
        }
        return url.toString();
    }
}
