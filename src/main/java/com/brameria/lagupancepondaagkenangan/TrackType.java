/*
 * Parses a track_types entry into one of four track kinds, ignoring surrounding whitespace and
 * case, and tells whether a kind is a live stream.
 */
package com.brameria.lagupancepondaagkenangan;

import java.util.Locale;

/**
 * The type of a track, named in a screen's track_types array (any case):
 * <ul>
 * <li>"asset": a bundled file; its track_files entry is its name in the playlist's asset folder.</li>
 * <li>"file": a remote audio file, given by its URL; it can be downloaded.</li>
 * <li>"stream": a live stream, given by its URL; it is neither downloaded nor set as a ringtone,
 * and its track info comes from the stream server.</li>
 * <li>"playlist": a link to a playlist file (.m3u, or .pls when its path ends so). Building the
 * list fetches it and puts its entries in its place as remote files.</li>
 * </ul>
 */
public enum TrackType {
    ASSET, FILE, STREAM, PLAYLIST;

    /**
     * The type named by a track_types entry; an unknown name throws IllegalArgumentException.
     */
    static TrackType of(String name) {
        return valueOf(name.trim().toUpperCase(Locale.ROOT));
    }

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
