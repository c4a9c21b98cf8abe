package com.me.rmm.common;

import com.me.rmm.license.utils.RMMLicenseConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads the product properties of conf/rmm-product.conf under server.home. The file is read on
 * every call, so values written to it at runtime are seen at once.
 */
public class RmmProductLoader {

    private static Logger logger = Logger.getLogger("RmmLogger");
    private static RmmProductLoader rmmProductLoader = null;

    /**
     * Created on the first call. The method is synchronized, so concurrent first calls share one
     * instance.
     */
    public static synchronized RmmProductLoader getInstance() {
        if (rmmProductLoader == null) {
            rmmProductLoader = new RmmProductLoader();
        }
        return rmmProductLoader;
    }

    /**
     * Returns null for a missing key or an unreadable file.
     */
    public String getValue(String key) {
        Properties props = new Properties();
        // When server.home is unset, the path begins with "null", the read fails and every key
        // gives null.
        File confFile = new File(System.getProperty("server.home") + File.separator + "conf" + File.separator + "rmm-product.conf");
        try (InputStream in = new FileInputStream(confFile)) {
            props.load(in);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Error in reading " + confFile, e);
        }
        return props.getProperty(key);
    }

    /**
     * The file is read once per value, and either value may be null.
     */
    public Map getProductInfo() {
        Map productInfo = new HashMap();
        productInfo.put(RMMLicenseConstants.PRODUCT_NAME, getValue("productname"));
        productInfo.put(RMMLicenseConstants.BUILD_NUMBER, getValue("rmm_buildnumber"));
        return productInfo;
    }
}
