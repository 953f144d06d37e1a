package com.melvovio.app.utils;

import android.content.ContentValues;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

import database.Database;

/**
 * Stores the container rows of a backend reply in a table: the first object completes the row
 * saved last (the one keyed by the access code), any further object becomes a row of its own.
 * Only fields that are columns of the table are stored.
 */
public class ContainerJsonCache {

    public static void save(String table, JSONArray array) {
        // Column names come from the table itself, so a reply field with no matching column is
        // dropped.
        List<DataRow> columns = Database.rawQuery("PRAGMA table_info(" + table + ")");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.optJSONObject(i);
            // Non-objects are skipped but still count as an index. If index 0 is not an object, no
            // entry updates the last row.
            if (object == null) continue;
            ContentValues values = new ContentValues();
            for (DataRow column : columns) {
                String name = column.getString("name");
                // JSON nulls leave the column out rather than storing the text "null".
                if (object.has(name) && !object.isNull(name)) values.put(name, object.optString(name));
            }
            // When the table is empty, the update touches no row, so the first object is inserted
            // instead.
            if (i > 0 || Database.update(table, values, "rowid = (SELECT MAX(rowid) FROM " + table + ")") == 0) {
                Database.insert(table, values);
            }
        }
    }
}
