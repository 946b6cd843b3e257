/*
 * Runnable that removes dialog 3 on an Audio361465 screen, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.brameria.lagupancepondaagkenangan;

import android.widget.Toast;

final class Audio361465_TrackInfoError implements Runnable {
	final Audio361465 audio;

	Audio361465_TrackInfoError(Audio361465 owner) {
		audio = owner;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
