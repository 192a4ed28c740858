package com.company.product.util;

import java.util.TimeZone;

public final class DatetimeUtils {

    /**
     * The zone that date formatting is to use, kept apart from the JVM default.
     */
    private static volatile TimeZone dateFormatTimezone = TimeZone.getDefault();

    private DatetimeUtils() {
    }

    public static void setDateFormatTimezone(TimeZone timeZone) {
        dateFormatTimezone = timeZone;
    }

    public static long getNanoSecTime() {
        return System.nanoTime();
    }
}
