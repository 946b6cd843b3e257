package com.brameria.lagupancepondaagkenangan;

/**
 * Only codes -3 and -1 keep the message in lastBadHtml; other errors are dropped. Results go to
 * access$2900.
 */
final class Audio361455$16 implements Downloader.DownloadListener {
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
  public final void onResult(DownloadResult result) {
    Audio361455.access$2900(this.this$0, this.val$audioItem, result);
  }
}
