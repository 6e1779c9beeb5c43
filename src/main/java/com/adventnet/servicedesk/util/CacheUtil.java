package com.adventnet.servicedesk.util;

import com.adventnet.persistence.cache.CacheManager;

import java.util.List;

public class CacheUtil {

    /** The value cached under key, or null once any of its tables was written. */
    public static Object getFromCache(Object key, List tableNames, boolean cloned) {
        return CacheManager.getCacheRepository().getFromCache(key, tableNames, cloned);
    }

    /** Caches value under key until any of tableNames is written. */
    public static void addToCache(Object key, Object value, List tableNames) {
        CacheManager.getCacheRepository().addToCache(key, value, tableNames);
    }
}
