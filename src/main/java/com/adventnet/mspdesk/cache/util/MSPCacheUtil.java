/*
 * Passes cache reads and writes straight through to CacheUtil, with key, tables and cloned flag
 * unchanged.
 */
package com.adventnet.mspdesk.cache.util;

import com.adventnet.servicedesk.util.CacheUtil;

import java.util.List;

public class MSPCacheUtil {

    public static Object getFromCache(Object key, List tableNames, boolean cloned) {
        return CacheUtil.getFromCache(key, tableNames, cloned);
    }

    public static void addToCache(Object key, Object value, List tableNames) {
        CacheUtil.addToCache(key, value, tableNames);
    }
}
