// Stand-in for the host server's API factory: the file access and in-memory cache APIs.
package com.me.devicemanagement.framework.server.factory;

public class ApiFactoryProvider {

    private static final FileAccessAPI FILE_ACCESS = new FileAccessAPI();
    private static final CacheAccessAPI CACHE_ACCESS = new CacheAccessAPI();

    public static FileAccessAPI getFileAccessAPI() {
        return FILE_ACCESS;
    }

    public static CacheAccessAPI getCacheAccessAPI() {
        return CACHE_ACCESS;
    }
}
