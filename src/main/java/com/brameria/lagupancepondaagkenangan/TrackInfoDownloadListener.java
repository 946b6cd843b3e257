package com.brameria.lagupancepondaagkenangan;

final class TrackInfoDownloadListener implements MetadataLoadTask.DownloadListener {

    final Audio361467 activity;
    final AudioItem item;

    TrackInfoDownloadListener(Audio361467 audio361467, AudioItem audioitem)
    {
        activity = audio361467;
        item = audioitem;
    }

    @Override
    public final void onDownloadResult(DownloadResult downloadresult)
    {
        activity.onTrackInfoReady(item, downloadresult);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Only codes -3 and -1 keep the error text in lastBadHtml; any other code is ignored.
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }
}
