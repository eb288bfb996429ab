/*
 * Checks TimeUtil's duration text and timestamp shape with fixed inputs.
 */
package com.miveria.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class TimeUtilTest {

    @Test
    void durationShowsTheTwoLargestUnits() {
        // 2 days 3 hours 59 seconds shows only the two largest units, so the 59 seconds are
        // dropped.
        assertEquals("2d 3h", TimeUtil.formatDuration(2 * 86400 + 3 * 3600 + 59));
        assertEquals("1h 0m", TimeUtil.formatDuration(3600));
        assertEquals("5m 6s", TimeUtil.formatDuration(306));
        assertEquals("7s", TimeUtil.formatDuration(7));
        // Negative input is shown as "0s".
        assertEquals("0s", TimeUtil.formatDuration(-42));
    }

    @Test
    void timestampFitsACsvColumn() {
        String ts = TimeUtil.formatTimestamp(1_700_000_000_000L);
        assertEquals(19, ts.length());
        assertFalse(ts.contains(","));
    }
}
