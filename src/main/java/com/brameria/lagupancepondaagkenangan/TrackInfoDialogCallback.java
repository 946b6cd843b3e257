package com.brameria.lagupancepondaagkenangan;

final class TrackInfoDialogCallback implements DialogCallback
{
   TrackInfoDialogCallback(Audio361458 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo)
   {
      // Old values are cleared before the fields are filled.
      audio.removeDialog(3);
      audio.clearTrackInfo();
      audio.trackInfoTitle = item.title;
      // A null trackInfo leaves artist, album and year empty instead of holding earlier values.
      if (trackInfo != null)
      {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      }
      else
      {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.updateTrackInfoViews();
      // Set after the views are updated and before dialog 2 is shown.
      audio.showingTrackInfo = true;
      audio.showTrackInfoControls();
      audio.showDialog(2);
   }

   private final Audio361458 audio;
   private final AudioItem item;
}
