/*
 * Formats a play position in milliseconds as minutes and seconds, with negative positions shown as
 * 0:00.
 */
package com.dranelix.LaguJudikaOffline;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** "M:SS", e.g. 83,000 ms gives "1:23". */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
