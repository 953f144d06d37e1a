package com.melvovio.app.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.util.HashMap;
import java.util.Map;

/** One database row: column name to text value. */
public class DataRow {
    /**
     * Public and mutable; callers fill the map directly.
     */
    public Map<String, String> values = new HashMap<>();

    /** The value, or null when the column is missing or null. */
    public String getString(String key) {
        return values.get(key);
    }

    public String getString(String key, String defaultValue) {
        String value = values.get(key);
        return value == null ? defaultValue : value;
    }

    /** True when the column is present and not null. */
    public boolean has(String key) {
        // A column holding null counts as missing, the same as an absent key.
        return values.get(key) != null;
    }

    /** The value parsed as HTML, or null when there is no value. */
    public Spanned getSpanned(String key) {
        return getSpanned(key, null);
    }

    public Spanned getSpanned(String key, String defaultValue) {
        String value = getString(key, defaultValue);
        // Null only when the column is missing and defaultValue is null.
        if (value == null) return null;
        // From Android N on, the legacy mode gives the same result as the one-argument fromHtml of
        // older versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(value);
    }
}
