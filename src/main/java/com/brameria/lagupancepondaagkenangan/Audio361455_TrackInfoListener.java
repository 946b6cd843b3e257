/*
 * Turns a TrackInfo result for one item into the track fields of activity and opens dialog 2. The
 * item supplies title and description and the result supplies artist, album and year.
 * trackShoutcast is always set empty, and showingTrackInfo is set true just before showDialog(2).
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361455_TrackInfoListener implements TrackInfoListener {
  final Audio361455 activity;
  
  final AudioItem item;
  
  Audio361455_TrackInfoListener(Audio361455 activity, AudioItem audioItem) {
    this.activity = activity;
    this.item = audioItem;
  }
  
  /**
   * Dialog 3 is removed before dialog 2 is shown. Without track info, artist, album and year
   * become empty strings, so no values from an earlier track remain.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    activity.clearTrackInfo();
    activity.trackTitle = item.title;
    // A null result is a normal outcome here, not an error; dialog 2 still opens with the item's
    // own title and description.
    if (trackInfo != null) {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackYear = trackInfo.year;
    } else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    } 
    activity.trackShoutcast = "";
    activity.trackDescription = item.description;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
