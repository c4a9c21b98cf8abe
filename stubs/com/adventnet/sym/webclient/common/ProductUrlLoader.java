// Stand-in for the host server's older product settings loader name: the framework loader's values.
package com.adventnet.sym.webclient.common;

public class ProductUrlLoader extends com.me.devicemanagement.framework.webclient.common.ProductUrlLoader {

    private static final ProductUrlLoader INSTANCE = new ProductUrlLoader();

    public static ProductUrlLoader getInstance() {
        return INSTANCE;
    }
}
