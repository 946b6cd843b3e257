package com.brameria.lagupancepondaagkenangan;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Returns the player type; there is no setting for it, so it is always STREAM.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
