package com.brameria.lagupancepondaagkenangan;

/**
 * Closes dialog 3, fills the track info fields for the item, then opens dialog 2.
 */
final class Audio361449_TrackInfoListener
    implements TrackInfoListener
{
    @Override
    public void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result still opens the dialog, with artist, album and year blanked rather
            // than kept from an earlier track.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio361449_TrackInfoListener(Audio361449 audio, AudioItem item)
    {
        super();
        activity = audio;
        this.item = item;
    }

    private final Audio361449 activity;
    private final AudioItem item;
}
