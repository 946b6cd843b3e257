/*
 * Failure path of a track info lookup: removes the owner's dialog 3, then shows a long toast
 * saying the track info could not be fetched.
 */
package com.brameria.lagupancepondaagkenangan;

import android.widget.Toast;

final class Audio361453_TrackInfoError implements Runnable {
	final Audio361453 owner;

	Audio361453_TrackInfoError(Audio361453 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
