/*
 * Runnable that closes dialog 3 on an Audio361463 screen, then shows a long
 * unable_to_get_track_info toast. Its only state is the activity.
 */
package com.brameria.lagupancepondaagkenangan;

import android.widget.Toast;

final class Audio361463_TrackInfoError implements Runnable {

    Audio361463_TrackInfoError(Audio361463 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio361463 activity;
}
