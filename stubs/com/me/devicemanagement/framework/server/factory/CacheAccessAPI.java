// Stand-in for the host server's cache API: values kept in memory for the life of the process.
package com.me.devicemanagement.framework.server.factory;

import java.util.HashMap;
import java.util.Map;

public class CacheAccessAPI {

    private final Map<String, Object> cache = new HashMap<>();

    public synchronized void putCache(String key, Object value) {
        cache.put(key, value);
    }

    public synchronized Object getCache(String key) {
        return cache.get(key);
    }
}
