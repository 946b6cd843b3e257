package com.brameria.lagupancepondaagkenangan;

import android.widget.Toast;

final class Audio361453$19 implements Runnable {
	final Audio361453 owner;

	Audio361453$19(Audio361453 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
