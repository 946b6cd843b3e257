/*
 * Failure runnable for a track info lookup: it dismisses dialog 3 on activity and shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.brameria.lagupancepondaagkenangan;

import android.widget.Toast;

final class Audio361455_TrackInfoError implements Runnable {
  final Audio361455 activity;
  
  Audio361455_TrackInfoError(Audio361455 activity) {
    this.activity = activity;
  }
  
  @Override
  public final void run() {
    activity.removeDialog(3);
    // Dialog 3 is dismissed first.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
