/*
 * Runnable that fills an Audio361461 screen's track-info fields from one AudioItem and then opens
 * dialog 2. It reads no fetched metadata, so every run gives the same dialog contents for the same
 * item.
 */
package com.brameria.lagupancepondaagkenangan;

// Anonymous
final class Audio361461_TrackInfoFallback implements Runnable {
    final Audio361461 audio;
    final AudioItem item;

    Audio361461_TrackInfoFallback(Audio361461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // With no track info, only the item's title and description are filled in, and the other
        // fields stay blank.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // The flag is set before showDialog(2) runs.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
