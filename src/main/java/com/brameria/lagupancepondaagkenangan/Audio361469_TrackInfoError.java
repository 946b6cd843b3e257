/*
 * Runnable that ends a track-info request on an Audio361469 screen by removing dialog 3 and
 * showing a long unable_to_get_track_info toast.
 */
package com.brameria.lagupancepondaagkenangan;

import android.widget.Toast;

final class Audio361469_TrackInfoError
  implements Runnable
{
  final Audio361469 outer;

  Audio361469_TrackInfoError(Audio361469 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed and a long toast is shown in place of the track info dialog.
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
