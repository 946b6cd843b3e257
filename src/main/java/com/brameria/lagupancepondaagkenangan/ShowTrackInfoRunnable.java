/*
 * Fills the activity's track-info fields from the playlist item alone, with artist, album, year
 * and shoutcast empty, then removes dialog 3 and shows dialog 2.
 */
package com.brameria.lagupancepondaagkenangan;

final class ShowTrackInfoRunnable implements Runnable
{

    ShowTrackInfoRunnable(Audio361467 audio361467, AudioItem playlistitem)
    {
        this.activity = audio361467;
        this.item = playlistitem;
    }

    final Audio361467 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Fields are cleared first, and showingTrackInfo is set before showDialog(2) is called.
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
