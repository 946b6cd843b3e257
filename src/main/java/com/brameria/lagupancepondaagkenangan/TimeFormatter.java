/*
 * Turns a millisecond time into the "m:ss" text of a time label.
 */
package com.brameria.lagupancepondaagkenangan;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Returns ms as minutes and seconds, "m:ss"; 0 and negative values give "0:00".
     */
    public static String format(int ms) {
        // Integer division truncates, so 61999 ms gives 61 s and "1:01". Minutes are not capped,
        // so 3600000 ms gives "60:00".
        int seconds = Math.max(ms, 0) / 1000;
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
