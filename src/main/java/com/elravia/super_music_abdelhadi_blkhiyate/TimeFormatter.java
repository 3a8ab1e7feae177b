package com.elravia.super_music_abdelhadi_blkhiyate;

import java.util.Locale;

/** Formats a time in milliseconds the way the player shows it: "m:ss", or "h:mm:ss" from one hour. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative input shows as 0:00, and parts of a second are dropped, so 3661999 ms gives
        // "1:01:01".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
