package com.brameria.lagupancepondaagkenangan;

/**
 * Gets the tags that an {@link AssetInfoTask} or {@link LocalInfoTask} read, on the main thread.
 */
public interface TrackInfoListener {

    /**
     * @param info the tags, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo info);
}
