/*
 * Each track call writes one row into the tracker table through Database, stamped with the current
 * time in milliseconds stored as text.
 */
package com.melvovio.app.utils;

import android.content.ContentValues;

import database.Database;

/** Records user actions in the local tracker table; nothing is sent. */
public class Tracker {
    public static final Tracker instance = new Tracker();

    public void track(String action, String type, String parentId, String value) {
        ContentValues values = new ContentValues();
        values.put("action", action);
        values.put("type", type);
        values.put("parentid", parentId);
        values.put("value", value);
        values.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // Database.init must already have run, since insert uses its shared static connection.
        Database.insert("tracker", values);
    }
}
