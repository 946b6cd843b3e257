package com.brameria.lagupancepondaagkenangan;

import android.widget.Toast;

final class Audio361459$19 implements Runnable {

	final Audio361459 this$0;

	Audio361459$19(Audio361459 audio361459) {
		this$0 = audio361459;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
