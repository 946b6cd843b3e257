/*
 * Receives fetched track info for an item, fills Audio361458's fields from it, then swaps dialog 3
 * for dialog 2. A null result leaves artist, album and year blank.
 */
package com.brameria.lagupancepondaagkenangan;

final class TrackInfoDialogCallback implements TrackInfoListener
{
   TrackInfoDialogCallback(Audio361458 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      audio.removeDialog(3);
      audio.clearTrackInfo();
      audio.trackInfoTitle = item.title;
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
      // The shoutcast and description fields are set the same way whether or not trackInfo is
      // null.
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      // Set after the fields are filled and before dialog 2 is shown.
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }

   private final Audio361458 audio;
   private final AudioItem item;
}
