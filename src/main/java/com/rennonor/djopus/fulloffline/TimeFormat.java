package com.rennonor.djopus.fulloffline;

import java.util.Locale;

/** Formats a time in milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(final int millis) {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
