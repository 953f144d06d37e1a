/*
 * Reads and writes string values in a private preferences file chosen by name. A missing key reads
 * as the given default, and writes are applied asynchronously.
 */
package com.melvovio.app.utils;

import android.content.Context;

/** Values kept in a named preferences file. */
public class Analytics2 {

    public static String getValue(Context context, String name, String key, String defaultValue) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void setValue(Context context, String name, String key, String value) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
