package com.brameria.lagupancepondaagkenangan;

final class Audio361469$17 implements DialogCallback
{
  final Audio361469 outer; final AudioItem item;

  Audio361469$17( Audio361469 audio361469, AudioItem audioitem)
  {
    outer = audio361469;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    outer.removeDialog(3);
    Audio361469.clearTrackInfo(outer);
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
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    // The fields are filled and the views updated before dialog 2 is prepared and shown.
    Audio361469.updateTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    Audio361469.prepareTrackInfoDialog(outer);
    outer.showDialog(2);
  }
}
