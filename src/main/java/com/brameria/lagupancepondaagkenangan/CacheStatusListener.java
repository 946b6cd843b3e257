/*
 * Callback through which a cache map reports item changes, by track key.
 */
package com.brameria.lagupancepondaagkenangan;

/**
 * Told of every change to an item of an AudioCacheMap, with the item's status after it.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
