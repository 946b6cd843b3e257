/*
 * Bridges an AssetInfoLoader to an Audio361471 screen for one item fixed at construction. Results
 * go to showTrackInfo with that item, and errors only set lastBadHtml, and only for two codes.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361471_StreamInfoListener implements AssetInfoLoader.ResultListener {
   final Audio361471 activity;
   final AudioItem item;

   Audio361471_StreamInfoListener(Audio361471 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onResult(StreamInfo info) {
      // Passes the item and its stream info back to the activity.
      this.activity.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String response, int code) {
      // Keep the response text for error codes -3 and -1
      if(code == -3 || code == -1) {
         // Other error codes are dropped, and nothing else happens on error.
         this.activity.lastBadHtml = response;
      }
   }
}
