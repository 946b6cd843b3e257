/*
 * Passes a downloaded StreamInfo, with its AudioItem, to the screen's onTrackInfoReady.
 */
package com.brameria.lagupancepondaagkenangan;

final class TrackInfoDownloadListener implements AssetInfoLoader.ResultListener {

    final TrackInfoScreen activity;
    final AudioItem item;

    TrackInfoDownloadListener(TrackInfoScreen screen, AudioItem audioitem)
    {
        activity = screen;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo downloadresult)
    {
        activity.onTrackInfoReady(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the message in lastBadHtml; other errors are dropped.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
