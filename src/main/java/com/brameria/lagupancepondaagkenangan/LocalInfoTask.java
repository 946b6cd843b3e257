/*
 * Loads a TrackInfo for a path or URL through MediaMetadataRetriever and passes it, or null on
 * failure, to a TrackInfoListener.
 */
package com.brameria.lagupancepondaagkenangan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from its local path or its http(s) URL.
 */
public class LocalInfoTask extends AudioInfoTask<String, TrackInfo> {

    private final TrackInfoListener listener;

    public LocalInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo load(String uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any uri starting with "http", https included, goes through the overload that takes
            // request headers, here an empty map.
            if (uri.startsWith("http")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
