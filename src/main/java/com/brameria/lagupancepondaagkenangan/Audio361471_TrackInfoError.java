/*
 * Runnable that reports a failed track-info request on an Audio361471 screen: dialog 3 is removed
 * and a long unable_to_get_track_info toast appears.
 */
package com.brameria.lagupancepondaagkenangan;

import android.widget.Toast;

final class Audio361471_TrackInfoError implements Runnable {
   final Audio361471 activity;

   Audio361471_TrackInfoError(Audio361471 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      // Dialog 3 is removed first.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
