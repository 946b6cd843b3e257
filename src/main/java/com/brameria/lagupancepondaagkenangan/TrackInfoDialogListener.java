/*
 * Receives a TrackInfo and fills the same activity fields as ShowTrackInfoRunnable, but takes
 * artist, album and year from it; title and description still come from the playlist item, and
 * dialog 3 gives way to dialog 2.
 */
package com.brameria.lagupancepondaagkenangan;

final class TrackInfoDialogListener implements TrackInfoListener
{
    TrackInfoDialogListener(Audio361467 audio361467, AudioItem playlistitem)
    {
        activity = audio361467;
        item = playlistitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, so the dialog still
        // opens.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final Audio361467 activity;
    final AudioItem item;
}
