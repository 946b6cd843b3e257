package com.brameria.lagupancepondaagkenangan;

/**
 * Only codes -3 and -1 keep the message in lastBadHtml; other errors are dropped. Results go to
 * onTrackInfoReady.
 */
final class Audio361455$16 implements AssetInfoLoader.ResultListener {
  final Audio361455 this$0;
  
  final AudioItem val$audioItem;
  
  Audio361455$16(Audio361455 activity, AudioItem audioItem) {
    this.this$0 = activity;
    this.val$audioItem = audioItem;
  }
  
  @Override
  public final void onError(String message, int code) {
    if (code == -3 || code == -1)
      this.this$0.lastBadHtml = message; 
  }
  
  @Override
  public final void onResult(StreamInfo result) {
    this.this$0.onTrackInfoReady(this.val$audioItem, result);
  }
}
