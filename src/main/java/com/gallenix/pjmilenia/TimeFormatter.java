package com.gallenix.pjmilenia;

/**
 * Formats milliseconds as m:ss; a negative time is 0:00.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int milliseconds) {
        // Truncates: 1999 ms gives 0:01, 61000 ms gives 1:01, and minutes go past 59 uncapped.
        int seconds = Math.max(milliseconds, 0) / 1000;
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
