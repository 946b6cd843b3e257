/*
 * Runnable that opens dialog 2 on an Audio361471 screen from one AudioItem alone. This screen
 * keeps the values in trackTitle, trackArtist, trackAlbum, trackYear, trackShoutcast and
 * trackDescription.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361471_TrackInfoFallback implements Runnable {
   final Audio361471 activity;
   final AudioItem item;

   Audio361471_TrackInfoFallback(Audio361471 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      // Used when no track info is available: only the item's title and description are shown, and
      // the other fields are cleared.
      this.activity.removeDialog(3);
      this.activity.clearTrackInfo();
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
      this.activity.trackShoutcast = "";
      this.activity.trackDescription = this.item.description;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
