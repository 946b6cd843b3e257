/*
 * Receives a TrackInfo for one item on an Audio361469 screen, closes dialog 3, fills every
 * track-info field and opens dialog 2 with showingTrackInfo set.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361469_TrackInfoListener implements TrackInfoListener
{
  final Audio361469 outer; final AudioItem item;

  Audio361469_TrackInfoListener( Audio361469 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.trackInfoTitle = item.title;
    // Without trackinfo, artist, album and year become empty strings rather than null.
    if(trackinfo != null)
    {
      outer.trackInfoArtist = trackinfo.artist;
      outer.trackInfoAlbum = trackinfo.album;
      outer.trackInfoYear = trackinfo.year;
    } else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // Shoutcast is always emptied, and the description always comes from the item, whatever the
    // callback supplied.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
