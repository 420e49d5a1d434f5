/*
 * Negative times are clamped to zero and fractions of a second dropped. For example, 3725000 gives
 * "1:02:05", because minutes wrap modulo sixty once hours appear. Locale.US keeps the digits
 * ASCII.
 */
package media;

import java.util.Locale;

/**
 * Formats a time in milliseconds as m:ss, or h:mm:ss from one hour on, e.g. 65000 gives "1:05".
 */
public final class TimeFormatter {
    public static String format(long ms) {
        long seconds = Math.max(ms, 0L) / 1000L;
        long hours = seconds / 3600L;
        if (hours > 0L) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60L % 60L, seconds % 60L);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60L, seconds % 60L);
    }
}
