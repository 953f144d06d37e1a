package com.melvovio.app.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {

    /** The date in the pattern, with names in the current language. */
    public static String format(Date date, String pattern) {
        // SimpleDateFormat is not thread-safe; making one per call lets any thread use this
        // method.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }
}
