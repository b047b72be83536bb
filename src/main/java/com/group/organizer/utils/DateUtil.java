package com.group.organizer.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date formatting and parsing with SimpleDateFormat patterns, in the default time zone.
 */
public class DateUtil {

    public static final String PATTERN_1 = "HH:mm";
    public static final String PATTERN_4 = "yyyy-MM-dd HH:mm";
    public static final String PATTERN_5 = "yyyy-MM-dd";
    public static final String PATTERN_6 = "MMM d";
    public static final String PATTERN_7 = "yyyyMMdd";
    public static final String PATTERN_8 = "yyyy";
    public static final String PATTERN_9 = "yyyyMMddHHmm";
    public static final String PATTERN_10 = "yyyyMMddHHmmss";
    public static final String PATTERN_HH = "HH";
    public static final String SIMPLE_PATTERN = "yyyyMMdd_HHmmss";

    /**
     * The L makes the arithmetic long; DAY is 86,400,000.
     */
    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public static String formatDate(String pattern, long millis, Locale locale) {
        // A new SimpleDateFormat each call, because one instance is not safe to share across
        // threads.
        return new SimpleDateFormat(pattern, locale).format(millis);
    }

    /** The milliseconds of date read with pattern, or 0 when it does not parse. */
    public static long getTimestamp(String pattern, String date, Locale locale) {
        try {
            return new SimpleDateFormat(pattern, locale).parse(date).getTime();
        } catch (ParseException | NullPointerException e) {
            return 0;
        }
    }

    /** The day dayOffset days from millis (negative: before), formatted with pattern. */
    public static String getPreOrNextDay(String pattern, long millis, int dayOffset, Locale locale) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Whole calendar days: across a daylight-saving change the clock time is kept, so the step
        // is not always 24 hours.
        calendar.add(Calendar.DAY_OF_MONTH, dayOffset);
        return formatDate(pattern, calendar.getTimeInMillis(), locale);
    }

    /** The current time formatted with pattern. */
    public static String getCurPatternTime(String pattern) {
        return formatDate(pattern, System.currentTimeMillis(), Locale.getDefault());
    }

    /** The time of millis for today, else with the day, and with the year in another year. */
    public static String getLastUpdateTime(long millis) {
        Locale locale = Locale.getDefault();
        long now = System.currentTimeMillis();
        // Days are compared in the local zone: 23:50 yesterday and 00:10 today count as different
        // days.
        if (formatDate(PATTERN_5, millis, locale).equals(formatDate(PATTERN_5, now, locale))) {
            return formatDate(PATTERN_1, millis, locale);
        } else if (formatDate(PATTERN_8, millis, locale).equals(formatDate(PATTERN_8, now, locale))) {
            return formatDate(PATTERN_6 + " " + PATTERN_1, millis, locale);
        }
        return formatDate(PATTERN_4, millis, locale);
    }

    /** How long ago millis was, such as "just now", "5 min ago", "2 h ago" or "3 days ago". */
    public static String getPassedTime(long millis) {
        long passed = System.currentTimeMillis() - millis;
        // A future millis gives a negative passed and reads "just now".
        if (passed < MINUTE) {
            return "just now";
        } else if (passed < HOUR) {
            // Rounds down: 119 seconds reads "1 min ago".
            return passed / MINUTE + " min ago";
        } else if (passed < DAY) {
            return passed / HOUR + " h ago";
        }
        // Rounds down: 47 hours reads "1 day ago".
        long days = passed / DAY;
        return days + (days == 1 ? " day ago" : " days ago");
    }
}
