package com.brameria.lagupancepondaagkenangan;

import android.widget.Toast;

final class Audio361449_TrackInfoError
    implements Runnable
{
    @Override
    public void run()
    {
        // Dialog 3 is closed first.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio361449_TrackInfoError(Audio361449 audio)
    {
        super();
        activity = audio;
    }

    private final Audio361449 activity;
}
