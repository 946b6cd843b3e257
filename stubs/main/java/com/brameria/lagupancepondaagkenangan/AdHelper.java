package com.brameria.lagupancepondaagkenangan;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad is loaded, so the container stays
 * empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    public static void loadInto(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
