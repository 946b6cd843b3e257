/*
 * Applies the outcome of a track info lookup for one item to activity and shows dialog 2. The
 * listener is bound to its item at construction, so the title and description shown always come
 * from the item the lookup was started for, whatever the result holds. Every trackInfo field is
 * written on each call.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361457_TrackInfoListener implements TrackInfoListener {
    final Audio361457 activity;
    final AudioItem item;

    Audio361457_TrackInfoListener(Audio361457 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown. The finished lookup is cleared, then the
        // fields are filled from the item and the track info.
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty rather than keeping values from an
        // earlier item.
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for an item's info.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // showingTrackInfo is raised before the dialog opens, so it is already set while the
        // dialog is being prepared and shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
