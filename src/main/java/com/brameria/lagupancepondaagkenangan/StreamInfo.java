/*
 * Holds one stream status. The counters are public fields set after construction, while the title
 * is fixed when the object is built. One shared empty instance stands for "no info".
 */
package com.brameria.lagupancepondaagkenangan;

/**
 * The status of a live stream server, as its /7.html page gives it.
 */
public class StreamInfo {

    /**
     * Callers test for this instance by identity through empty(), so a separately built
     * StreamInfo("") is never treated as empty.
     */
    private static final StreamInfo EMPTY = new StreamInfo("");

    /** Nonzero when the server has a source. */
    public int online;
    public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    private final String songTitle;

    StreamInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    /**
     * The shared "no info" result; callers compare it by identity.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    /**
     * The title the stream plays now, "" if none.
     */
    public String getSongTitle() {
        return songTitle;
    }
}
