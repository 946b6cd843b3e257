/*
 * Runnable that removes dialog 3 from an Audio361459 screen, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.brameria.lagupancepondaagkenangan;

import android.widget.Toast;

final class Audio361459_TrackInfoError implements Runnable {

	final Audio361459 activity;

	Audio361459_TrackInfoError(Audio361459 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
