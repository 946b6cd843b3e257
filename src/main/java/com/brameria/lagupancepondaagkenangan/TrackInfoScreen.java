/*
 * Base class for album screens that show live-stream status. Subclasses turn the result into a
 * dialog, and lastBadHtml is the state they share with the listener.
 */
package com.brameria.lagupancepondaagkenangan;

/**
 * An album screen whose live-stream lookup reports through {@link TrackInfoDownloadListener}
 * (screens 361467 and 361473): the listener passes the result to its handler and keeps the URL of
 * a failed lookup in lastBadHtml.
 */
public abstract class TrackInfoScreen extends AndromoActivity {

    /**
     * Written by the listener and possibly read from another thread; volatile makes each write
     * visible without locking.
     */
    volatile String lastBadHtml;

    /**
     * Shows the track info dialog for the stream status; may be called off the main thread.
     */
    abstract void onTrackInfoReady(AudioItem item, StreamInfo info);
}
