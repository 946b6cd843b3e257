/*
 * Receives a TrackInfo for one item on an Audio361463 screen, closes dialog 3, fills the
 * track-info fields and opens dialog 2 with showingTrackInfo set.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361463_TrackInfoListener implements TrackInfoListener {

    Audio361463_TrackInfoListener(Audio361463 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog: artist, album and year become empty strings
        // instead of null. Title and description always come from the item.
        if (trackinfo != null) {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio361463 activity;
    final AudioItem item;

}
