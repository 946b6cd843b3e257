package com.brameria.lagupancepondaagkenangan;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

    TrackInfoErrorRunnable(Audio361467 audio361467)
    {
        activity = audio361467;
    }

    final Audio361467 activity;

    @Override
    public final void run()
    {
        // Dialog 3 is removed before the toast reports the failure.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
