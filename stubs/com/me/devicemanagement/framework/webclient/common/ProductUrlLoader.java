// Stand-in for the host server's product settings loader: values of conf/product.conf under server.home.
package com.me.devicemanagement.framework.webclient.common;

import com.me.devicemanagement.framework.server.util.SyMUtil;

public class ProductUrlLoader {

    private static final ProductUrlLoader INSTANCE = new ProductUrlLoader();

    public static ProductUrlLoader getInstance() {
        return INSTANCE;
    }

    public String getValue(String key) {
        return SyMUtil.getProductProperty(key);
    }
}
