/*
 * Runnable for a failed track info lookup on activity: it removes dialog 3, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.brameria.lagupancepondaagkenangan;

import android.widget.Toast;

final class Audio361457_TrackInfoError implements Runnable
{

    final Audio361457 activity;

    Audio361457_TrackInfoError(Audio361457 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
