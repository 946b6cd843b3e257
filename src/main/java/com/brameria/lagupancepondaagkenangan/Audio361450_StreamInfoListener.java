/*
 * Forwards the outcome of one stream-info lookup to the activity given at construction: a result
 * goes to showTrackInfo together with the captured item, and an error only changes state by
 * recording the failing URL in lastBadHtml.
 */
package com.brameria.lagupancepondaagkenangan;

/**
 * Receives the stream info lookup for one item and hands the result to the activity together with
 * that item.
 */
final class Audio361450_StreamInfoListener
    implements AssetInfoLoader.ResultListener
{
    @Override
    public void onResult(StreamInfo streaminfo)
    {
        activity.showTrackInfo(item, streaminfo);
    }

    @Override
    public void onError(String url, int code)
    {
        // Only these error codes keep the returned page.
        if(code == -3 || code == -1)
            activity.lastBadHtml = url;
    }

    Audio361450_StreamInfoListener(Audio361450 audio, AudioItem item)
    {
        super();
        activity = audio;
        this.item = item;
    }

    private final Audio361450 activity;
    private final AudioItem item;
}
