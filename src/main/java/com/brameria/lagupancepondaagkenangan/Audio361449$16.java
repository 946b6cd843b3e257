package com.brameria.lagupancepondaagkenangan;

/**
 * Receives the stream info lookup for one item and hands the result to the activity together with
 * that item.
 */
final class Audio361449$16
    implements AssetInfoLoader.ResultListener
{
    @Override
    public void onResult(StreamInfo streaminfo)
    {
        activity.showTrackInfo(item, streaminfo);
    }

    @Override
    public void onError(String s, int i)
    {
        // Only these error codes keep the returned page.
        if(i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    Audio361449$16(Audio361449 audio, AudioItem audioitem)
    {
        super();
        activity = audio;
        item = audioitem;
    }

    private final Audio361449 activity;
    private final AudioItem item;
}
