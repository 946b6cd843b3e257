/*
 * Receives a TrackInfo for one item on an Audio361471 screen and fills its trackTitle,
 * trackArtist, trackAlbum, trackYear, trackShoutcast and trackDescription fields before opening
 * dialog 2.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361471_TrackInfoListener implements TrackInfoListener {
   final Audio361471 activity;
   final AudioItem item;

   Audio361471_TrackInfoListener(Audio361471 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before the track dialog, dialog 2, is shown.
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      // The title comes from the item, not from the TrackInfo, so the dialog keeps the playlist
      // title even when metadata is found.
      this.activity.trackTitle = this.item.title;
      if(info != null) {
         this.activity.trackArtist = info.artist;
         this.activity.trackAlbum = info.album;
         this.activity.trackYear = info.year;
      } else {
         // When there is no track info the fields are set to empty strings, never null.
         this.activity.trackArtist = "";
         this.activity.trackAlbum = "";
         this.activity.trackYear = "";
      }

      // Always cleared for an item, whether or not info arrived.
      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.item.description;
      // Set before showDialog(2) so the dialog sees the flag.
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
