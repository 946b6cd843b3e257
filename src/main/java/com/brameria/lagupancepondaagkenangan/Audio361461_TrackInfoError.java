/*
 * Runnable that reports a failed track-info fetch on an Audio361461 screen. It holds no item, so
 * the same toast appears whatever track was requested.
 */
package com.brameria.lagupancepondaagkenangan;

import android.widget.Toast;

// Anonymous
final class Audio361461_TrackInfoError implements Runnable {
    final Audio361461 audio;

    Audio361461_TrackInfoError(Audio361461 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed before the long toast reports that track info is unavailable.
        audio.removeDialog (3);
        Toast.makeText (audio,
                        R.string.unable_to_get_track_info,
                        Toast.LENGTH_LONG).show ();
    }
}
