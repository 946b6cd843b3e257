/*
 * One listener is created per item, so each result is matched to the item it was requested for.
 * Errors never reach the user from here; they only update lastBadHtml.
 */
package com.brameria.lagupancepondaagkenangan;

/**
 * Only codes -3 and -1 keep the message in lastBadHtml; other errors are dropped. Results go to
 * onTrackInfoReady.
 */
final class Audio361455_StreamInfoListener implements AssetInfoLoader.ResultListener {
  final Audio361455 activity;
  
  final AudioItem item;
  
  Audio361455_StreamInfoListener(Audio361455 activity, AudioItem audioItem) {
    this.activity = activity;
    this.item = audioItem;
  }
  
  @Override
  public final void onError(String message, int code) {
    if (code == -3 || code == -1)
      activity.lastBadHtml = message; 
  }
  
  @Override
  public final void onResult(StreamInfo result) {
    activity.onTrackInfoReady(item, result);
  }
}
