package com.renvovik.eminemnewsongs;

import java.util.Locale;

/**
 * Formats a playback time for the control bar.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * "m:ss" below an hour (0 gives "0:00"), "h:mm:ss" from an hour on.
     */
    public static String format(int millis) {
        // Truncates, e.g. 3725000 ms: 3725 s, 1 h, 62 % 60 = 2 min, 5 s, giving "1:02:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
