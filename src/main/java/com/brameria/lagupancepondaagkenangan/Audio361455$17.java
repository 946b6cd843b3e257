package com.brameria.lagupancepondaagkenangan;

final class Audio361455$17 implements TrackInfoListener {
  final Audio361455 this$0;
  
  final AudioItem val$audioItem;
  
  Audio361455$17(Audio361455 activity, AudioItem audioItem) {
    this.this$0 = activity;
    this.val$audioItem = audioItem;
  }
  
  /**
   * Dialog 3 is removed before dialog 2 is shown. Without track info, artist, album and year
   * become empty strings, so no values from an earlier track remain.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    Audio361455 activity = this.this$0;
    AudioItem audioItem = this.val$audioItem;
    activity.trackTitle = audioItem.title;
    if (trackInfo != null) {
      activity = this.this$0;
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackYear = trackInfo.year;
    } else {
      activity = this.this$0;
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackYear = "";
    } 
    this.this$0.trackShoutcast = "";
    this.this$0.trackDescription = this.val$audioItem.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
