/*
 * Formats the current time in the default locale and time zone, by default as "yyyy-MM-dd
 * HH:mm:ss".
 */
package com.es.es702lib.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT_NO_SPACE = "yyyyMMddHHmmss";

    public static String getCurrentTimeInString() {
        return getCurrentTimeInString(DATE_FORMAT);
    }

    public static String getCurrentTimeInString(String format) {
        // A new SimpleDateFormat is built on each call, which avoids sharing that non-thread-safe
        // class between threads.
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date());
    }
}
