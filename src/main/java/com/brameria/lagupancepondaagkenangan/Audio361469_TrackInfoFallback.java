/*
 * Runnable that opens dialog 2 on an Audio361469 screen using only one AudioItem. Dialog 3 is
 * closed, clearTrackInfo runs, title and description come from the item, and showingTrackInfo is
 * set before the dialog opens.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361469_TrackInfoFallback
  implements Runnable
{
  final Audio361469 outer; final AudioItem item;

  Audio361469_TrackInfoFallback( Audio361469 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    // Artist, album, year and shoutcast always end up empty.
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
