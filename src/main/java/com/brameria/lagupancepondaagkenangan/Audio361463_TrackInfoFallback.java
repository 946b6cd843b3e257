/*
 * Runnable that shows dialog 2 on an Audio361463 screen with only the item's title and
 * description, and sets artist, album, year and shoutcast to empty strings. clearTrackInfo runs
 * before the assignments, and showingTrackInfo is set before the dialog opens.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361463_TrackInfoFallback implements Runnable {

    Audio361463_TrackInfoFallback(Audio361463 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio361463 activity;
    final AudioItem item;
}
