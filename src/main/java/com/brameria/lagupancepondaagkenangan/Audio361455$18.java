package com.brameria.lagupancepondaagkenangan;

final class Audio361455$18 implements Runnable {
  final Audio361455 this$0;
  
  final AudioItem val$audioItem;
  
  Audio361455$18(Audio361455 activity, AudioItem audioItem) {
    this.this$0 = activity;
    this.val$audioItem = audioItem;
  }
  
  /**
   * Sets the same fields as the track-info callback, but artist, album and year are always empty.
   */
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.clearTrackInfo();
    Audio361455 activity = this.this$0;
    AudioItem audioItem = this.val$audioItem;
    activity.trackTitle = audioItem.title;
    activity = this.this$0;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackYear = "";
    activity.trackShoutcast = "";
    activity.trackDescription = audioItem.description;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
