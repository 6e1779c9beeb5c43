// Stand-in for outside code: a cache whose entries are registered against tables and dropped
// when any of those tables is written through DataAccess.
package com.adventnet.persistence.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CacheManager {

    private static final CacheRepository REPOSITORY = new CacheRepository();

    private CacheManager() {
    }

    public static CacheRepository getCacheRepository() {
        return REPOSITORY;
    }

    public static class CacheRepository {

        private final Map<Object, Object> values = new ConcurrentHashMap<>();
        private final Map<Object, List> tables = new ConcurrentHashMap<>();

        public Object getFromCache(Object key, List tableNames, boolean cloned) {
            return values.get(key);
        }

        public void addToCache(Object key, Object value, List tableNames) {
            tables.put(key, tableNames);
            values.put(key, value);
        }

        public void tableWritten(String tableName) {
            tables.forEach((key, names) -> {
                if (names.stream().anyMatch(name -> tableName.equalsIgnoreCase(name.toString()))) {
                    values.remove(key);
                    tables.remove(key);
                }
            });
        }

        public void clear() {
            values.clear();
            tables.clear();
        }
    }
}
