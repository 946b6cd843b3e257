/*
 * Fixed answers to both cache switches, so the screens' sync always keeps, plays and
 * auto-downloads tracks.
 */
package com.brameria.lagupancepondaagkenangan;

/**
 * The switches of the screens' cache sync. The app has no settings screen, so both are on.
 */
public final class CacheSettings {

    /**
     * Cached files may be kept and played.
     */
    public static boolean isCacheEnabled() {
        return true;
    }

    /**
     * Queued items may be downloaded without asking.
     */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
