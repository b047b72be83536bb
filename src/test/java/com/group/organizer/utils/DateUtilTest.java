/*
 * Checks that the day patterns of DateUtil drop the time of day, that formatting and parsing them
 * round-trip to local midnight, and that a day can be shifted by an offset.
 */
package com.group.organizer.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.Locale;

public class DateUtilTest {

    @Test
    public void dayPatternsRoundTrip() {
        Calendar c = Calendar.getInstance();
        // Calendar.set keeps the current milliseconds, so the midnight value below must clear them
        // for the comparison to hold.
        c.set(2024, Calendar.MARCH, 9, 17, 45, 30);
        long millis = c.getTimeInMillis();
        c.set(2024, Calendar.MARCH, 9, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        long midnight = c.getTimeInMillis();
        Locale locale = Locale.getDefault();

        String tag = DateUtil.formatDate(DateUtil.PATTERN_5, millis, locale);
        long day = DateUtil.getTimestamp(DateUtil.PATTERN_5, tag, locale);
        // Parsing the formatted day gives midnight, so PATTERN_5 keeps only the date.
        assertEquals(midnight, day);
        assertEquals(tag, DateUtil.formatDate(DateUtil.PATTERN_5, day, locale));

        String date = DateUtil.formatDate(DateUtil.PATTERN_7, millis, locale);
        assertEquals("20240309", date);
        // PATTERN_10 takes the date digits followed by six time digits, so appending "000000"
        // gives midnight.
        assertEquals(midnight, DateUtil.getTimestamp(DateUtil.PATTERN_10, date + "000000", locale));
        // An offset of -1 moves 9 March back to 8 March.
        assertEquals("20240308", DateUtil.getPreOrNextDay(DateUtil.PATTERN_7, millis, -1, locale));
        // Text that does not parse yields 0.
        assertEquals(0, DateUtil.getTimestamp(DateUtil.PATTERN_5, "not a date", locale));
    }
}
