package com.melvovio.app.utils;

import org.json.JSONObject;

/** An object from the backend, backed by its JSON. */
public class TCObject {
    public final JSONObject json;

    public TCObject(JSONObject json) {
        this.json = json;
    }

    /** The field as text; the default when it is missing or null. */
    public String getString(String key, String defaultValue) {
        // isNull is true for a missing key as well as for JSON null, so both give the default.
        // optString turns numbers and booleans into text.
        return json.isNull(key) ? defaultValue : json.optString(key, defaultValue);
    }
}
