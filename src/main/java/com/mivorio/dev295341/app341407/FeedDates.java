/*
 * Converts between dates and text for the feed store. parseDate tries each pattern of FORMATS in
 * order and returns the first that parses the trimmed text. formatDate and currentDateString write
 * the UTC stamp, and formatElapsed shows a date relative to now. Each call builds a fresh
 * SimpleDateFormat, because that class keeps state per instance and can't be shared across
 * threads.
 */
package com.mivorio.dev295341.app341407;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates of the feed store. Stamps are written as "yyyy-MM-dd HH:mm:ss.SSS" in UTC, so they sort
 * and compare as strings; parseDate also reads the RFC 822 and ISO 8601 dates that feeds carry.
 */
final class FeedDates {
    private static final String STAMP = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final String[] FORMATS = {
            STAMP,
            "EEE, d MMM yyyy HH:mm:ss Z",
            "EEE, d MMM yyyy HH:mm:ss zzz",
            "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd",
    };

    private FeedDates() {
    }

    private static SimpleDateFormat format(String pattern) {
        // Locale.US keeps day and month names in English, as feed dates write them, and strict
        // parsing rejects values such as month 13 instead of rolling them over.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    /** Null when the text is in none of the known forms. */
    static Date parseDate(String text) {
        // text must not be null.
        String trimmed = text.trim();
        for (String pattern : FORMATS) {
            try {
                // The first pattern that parses wins, so the order of FORMATS matters; a bare day
                // in yyyy-MM-dd form reaches the last pattern and means midnight UTC.
                return format(pattern).parse(trimmed);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    static String formatDate(Date date) {
        return format(STAMP).format(date);
    }

    static String currentDateString() {
        return formatDate(new Date());
    }

    /** "5 minutes ago", "2 days ago" and the like. */
    static String formatElapsed(Date date, Date now) {
        // MINUTE_IN_MILLIS sets the finest unit shown to minutes.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
