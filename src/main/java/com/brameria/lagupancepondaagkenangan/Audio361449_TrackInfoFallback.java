package com.brameria.lagupancepondaagkenangan;

/**
 * Fallback with no lookup result: closes dialog 3 and opens dialog 2 showing only the item's title
 * and description.
 */
final class Audio361449_TrackInfoFallback
    implements Runnable
{
    @Override
    public void run()
    {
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

    Audio361449_TrackInfoFallback(Audio361449 audio, AudioItem item)
    {
        super();
        activity = audio;
        this.item = item;
    }

    private final Audio361449 activity;
    private final AudioItem item;
}
