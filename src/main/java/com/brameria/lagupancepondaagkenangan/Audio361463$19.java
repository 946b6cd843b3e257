package com.brameria.lagupancepondaagkenangan;

import android.widget.Toast;

final class Audio361463$19 implements Runnable {

    Audio361463$19(Audio361463 audio361463) {
        this$0 = audio361463;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio361463 this$0;
}
