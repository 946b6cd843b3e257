package com.brameria.lagupancepondaagkenangan;

import android.app.Activity;
import android.widget.Toast;

/**
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast. It serves
 * screens 361458, 361467 and 361473.
 */
final class TrackInfoErrorRunnable implements Runnable
{
   TrackInfoErrorRunnable(Activity audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }

   private final Activity audio;
}
