/*
 * Holds one item until run is called, then replaces activity's track info fields with the item's
 * title and description and empty strings everywhere else. Dialog 3 is removed and clearTrackInfo
 * is called before the fields are written, and showingTrackInfo is set before dialog 2 is shown.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361457_TrackInfoFallback implements Runnable {

    final Audio361457 activity;
    final AudioItem item;

    Audio361457_TrackInfoFallback(Audio361457 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Shows dialog 2 with only the item's title and description. Every other info field is set
        // empty.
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
}
