/*
 * Renders millisecond times as minutes and two-digit seconds, truncating, with negatives shown as
 * 0:00.
 */
package com.cydevia.laguhijaudaun;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /** Milliseconds as "m:ss", e.g. 185000 gives "3:05". */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
