/*
 * Forwards one item's AssetInfoLoader result to showTrackInfo on an Audio361463 screen and keeps
 * error HTML for only two codes. The activity and item are final fields, assigned once in the
 * constructor and declared at the end of the class.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361463_StreamInfoListener implements AssetInfoLoader.ResultListener {

    Audio361463_StreamInfoListener(Audio361463 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo streaminfo) {
        activity.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String errorHtml, int statusCode) {
        // Only status codes -3 and -1 keep the error HTML in lastBadHtml. Every other code is
        // ignored.
        if (statusCode != -3 && statusCode != -1)
            return;
        activity.lastBadHtml = errorHtml;
    }

    final Audio361463 activity;
    final AudioItem item;

}
