/*
 * Runnable for the failure path of a track info lookup. outer must be a Context, since it is
 * passed straight to Toast.makeText.
 */
package com.brameria.lagupancepondaagkenangan;

import android.widget.Toast;

final class Audio361454_TrackInfoError implements Runnable {
	final Audio361454 outer;

	Audio361454_TrackInfoError(Audio361454 outer) { this.outer = outer; }

	 @Override
	 public final void run() {
	 	 // On failure, dialog 3 is removed and a toast is shown instead of dialog 2.
	 	 outer.removeDialog(3);
	 	 Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	 }
	
}
