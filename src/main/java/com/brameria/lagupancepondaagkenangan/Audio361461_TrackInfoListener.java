/*
 * Handles a TrackInfo callback for one item on an Audio361461 screen. It closes dialog 3, resets
 * the screen's lookup state, copies the item's title and description plus the callback's artist,
 * album and year, and opens dialog 2.
 */
package com.brameria.lagupancepondaagkenangan;

// Anonymous
final class Audio361461_TrackInfoListener implements TrackInfoListener {
    final Audio361461 audio;
    final AudioItem item;

    Audio361461_TrackInfoListener(Audio361461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog (3);
        // Fields are cleared first so the values assigned below are not wiped.
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and year. The item's title and description are
        // still shown.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Shoutcast is blanked on both paths, because a TrackInfo supplies no value for it here.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        // The flag is set before showDialog(2) runs.
        audio.showingTrackInfo = true;
        audio.showDialog (2);
    }
}
