package com.renrofen.sholawatnabilengkap;

/**
 * What a bound caller may ask of the audio cache.
 */
public interface CacheListener {
    boolean startDownload(String key);

    boolean deleteCached(String uri);

    CacheItem getItem(String key);

    boolean hasEntry(String uri);

    boolean isCached(String key);

    String getFilePath(String key);

    interface ItemStatusListener {
        void onStatusChanged(String key, CacheItem.Status newStatus);
    }
}
