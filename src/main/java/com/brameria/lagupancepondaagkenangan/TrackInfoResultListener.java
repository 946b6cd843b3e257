/*
 * Forwards a loader result with its item to Audio361458.loadTrackInfo. On error, it only stores
 * the HTML in lastBadHtml, and only for codes -3 and -1; other errors are ignored.
 */
package com.brameria.lagupancepondaagkenangan;

final class TrackInfoResultListener implements AssetInfoLoader.ResultListener
{
   TrackInfoResultListener(Audio361458 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(StreamInfo info)
   {
      audio.loadTrackInfo(item, info);
   }

   @Override
   public final void onError(String html, int errorCode)
   {
      if (errorCode == -3 || errorCode == -1)
      {
         audio.lastBadHtml = html;
      }
   }

   private final Audio361458 audio;
   private final AudioItem item;
}
