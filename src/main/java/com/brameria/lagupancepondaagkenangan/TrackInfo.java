/*
 * Copies the artist, album and year tags out of a MediaMetadataRetriever into plain string fields,
 * so nothing holds on to the retriever once read returns.
 */
package com.brameria.lagupancepondaagkenangan;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file. Any of them may be null when the file lacks it.
 */
public class TrackInfo {

    public String artist, album, year;

    /**
     * Reads the tags from a retriever that has its data source set.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // read neither sets nor releases the data source; the retriever stays the caller's to
        // manage.
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
