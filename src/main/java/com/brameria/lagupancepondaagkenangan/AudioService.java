package com.brameria.lagupancepondaagkenangan;

/**
 * Placeholder for the playback service, holding only what the playlist classes and managers use;
 * the playback service replaces this file.
 */
public class AudioService {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public static void onPlaylistLoaded(Playlist fresh) {
        // The playback service picks up a freshly loaded list here.
    }

    public static void onPlaylistExpanded(Playlist old) {
        // The playback service learns here that the list it may hold is being replaced.
    }
}
