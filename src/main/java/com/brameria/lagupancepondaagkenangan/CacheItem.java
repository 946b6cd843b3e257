/*
 * Plain mutable record of one track's cache entry: status, keep flag, key, file path and saved
 * position, with one shared empty instance standing for a key that is not held.
 */
package com.brameria.lagupancepondaagkenangan;

/**
 * One entry of an AudioCacheMap: the state of one track in the cache.
 */
public class CacheItem {

    /**
     * The names go out in AudioCacheService's STATUS_CHANGE broadcast, so they must not change.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Built with an empty key; writing to it would change what every lookup that misses returns.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /**
     * The file is downloaded and kept.
     */
    public boolean keep;
    public CacheState status = CacheState.NONE;
    /**
     * The key the item is filed under; AudioCacheService.getItemPath(fileName) gives the path of
     * its file.
     */
    public String fileName;
    /**
     * The absolute path of the cached file, or "" when none is assigned yet.
     */
    String path = "";
    /**
     * The saved playback position in ms.
     */
    int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * One shared item that stands for a key the cache doesn't hold. Callers only read it.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
