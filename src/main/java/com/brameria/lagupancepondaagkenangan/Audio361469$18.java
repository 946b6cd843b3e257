package com.brameria.lagupancepondaagkenangan;

final class Audio361469$18
  implements Runnable
{
  final Audio361469 outer; final AudioItem item;

  Audio361469$18( Audio361469 audio361469, AudioItem audioitem)
  {
    outer = audio361469;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audio361469.clearTrackInfo(outer);
    // Here the dialog is prepared before the fields are set. Artist, album, year and shoutcast
    // always end up empty.
    Audio361469.prepareTrackInfoDialog(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Audio361469.updateTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
