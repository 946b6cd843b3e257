/*
 * Bridges a stream info load for a single AudioItem back to activity. The item is fixed at
 * construction, so each load needs its own listener. onResult passes the item and the StreamInfo
 * to loadTrackInfo, and onError can only update activity.lastBadHtml.
 */
package com.brameria.lagupancepondaagkenangan;

final class Audio361457_StreamInfoListener implements AssetInfoLoader.ResultListener {

    final Audio361457 activity;
    final AudioItem item;

    Audio361457_StreamInfoListener(Audio361457 activity, AudioItem audioItem)
    {
        this.activity = activity;
        item = audioItem;
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only codes -3 and -1 keep the string in lastBadHtml. Every other error code is ignored.
        if (code == -3 || code == -1)
        {
            activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        // Result handling is delegated to the activity, along with the item this listener was
        // created for.
        activity.loadTrackInfo(item, streamInfo);
    }
}
