package com.mivorio.dev628627.app649760;

import java.util.Locale;

/**
 * Formats a playing time for display.
 */
public final class TimeFormatter {
    /** Minutes and seconds, as m:ss; 0:00 for zero or less. */
    public static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
