/*
 * Fallback runnable that opens activity's dialog 2 with only the item's title and description. It
 * removes dialog 3, resets the lookup state through clearTrackInfo, and writes every track field,
 * including trackShoutcast, so none of them keeps an earlier track's value.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361455_TrackInfoFallback implements Runnable {
  final Audio361455 activity;
  
  final AudioItem item;
  
  Audio361455_TrackInfoFallback(Audio361455 activity, AudioItem audioItem) {
    this.activity = activity;
    this.item = audioItem;
  }
  
  /**
   * Sets the same fields as the track-info callback, but artist, album and year are always empty.
   */
  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
