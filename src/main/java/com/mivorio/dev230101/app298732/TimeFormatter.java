package com.mivorio.dev230101.app298732;

import java.util.Locale;

/**
 * Formats a playback position for display.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from one hour; a negative time shows as "0:00".
     * Example: 83000 gives "1:23".
     */
    static String format(int millis) {
        // Integer division drops the partial second: 83999 also gives "1:23".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        // Only the minutes within the hour are shown: 3723000 gives "1:02:03".
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
