/*
 * Fills the track-info fields of Audio361458 with only the item's title and description, blanks
 * every other field, then closes dialog 3 and opens dialog 2.
 */
package com.brameria.lagupancepondaagkenangan;

final class ShowEmptyTrackInfoRunnable implements Runnable
{
   ShowEmptyTrackInfoRunnable(Audio361458 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      audio.clearTrackInfo();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }

   private final Audio361458 audio;
   private final AudioItem item;
}
