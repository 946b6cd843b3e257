package com.brameria.lagupancepondaagkenangan;

final class Audio361457$16 implements AssetInfoLoader.ResultListener {

    final Audio361457 activity;
    final AudioItem item;

    Audio361457$16(Audio361457 audio361457, AudioItem audioItem)
    {
        activity = audio361457;
        item = audioItem;
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the string in lastBadHtml. Every other error code is ignored.
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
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
