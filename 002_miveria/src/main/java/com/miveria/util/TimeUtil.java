package com.miveria.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Formats durations and points in time for players and exports.
 */
public final class TimeUtil {

    private TimeUtil() {}

    /**
     * Formats whole seconds as "2d 3h", "4h 5m", "5m 6s" or "7s", the two largest units that are
     * set. A negative duration, time already past, is shown as "0s".
     */
    public static String formatDuration(long seconds) {
        if (seconds <= 0) {
            return "0s";
        }
        long days = seconds / 86400;
        long hours = seconds % 86400 / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        if (days > 0) {
            return days + "d " + hours + "h";
        }
        if (hours > 0) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0) {
            return minutes + "m " + secs + "s";
        }
        return secs + "s";
    }

    /**
     * Formats epoch milliseconds as "yyyy-MM-dd HH:mm:ss" in the server's time zone; the
     * result has no comma, so it fits a CSV column.
     */
    public static String formatTimestamp(long epochMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(epochMillis));
    }
}
