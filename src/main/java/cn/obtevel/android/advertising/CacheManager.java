package cn.obtevel.android.advertising;

import java.util.Hashtable;

/**
 * The image cache, kept in AdStatsStore under the md5 of each image's url.
 */
final class CacheManager {

    /**
     * Puts the cached data under tagName in dataCache and returns true; returns false when nothing
     * valid is cached under key.
     */
    boolean loadFromCache(AdStatsStore store, String tagName, String key, Hashtable dataCache) {
        byte[] data = store.loadCache(key);
        if (data == null) {
            return false;
        }
        dataCache.put(tagName, data);
        return true;
    }

    void saveToCache(AdStatsStore store, String key, byte[] data) {
        store.saveCache(key, data);
    }
}
