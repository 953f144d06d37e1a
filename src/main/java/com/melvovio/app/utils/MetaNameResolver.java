package com.melvovio.app.utils;

import java.util.List;

import database.Database;

/** Looks up the launchers (modules) of an event. */
public class MetaNameResolver {

    /** The id of the event's launcher that shows the parent type; "" when there is none. */
    public static String resolve(String parentType, String eventId) {
        // Without ORDER BY, any one of several matching launchers may be returned.
        List<DataRow> rows = Database.rawQuery("SELECT id FROM launchers WHERE type = ? AND eventid = ? LIMIT 1", parentType, eventId);
        // A row without an id also gives "".
        return rows.isEmpty() ? "" : rows.get(0).getString("id", "");
    }

    /** True when the event has a launcher of the module type. */
    public static boolean isEnabled(String moduleTypeId, String eventId) {
        return !Database.rawQuery("SELECT id FROM launchers WHERE moduletypeid = ? AND eventid = ? LIMIT 1", moduleTypeId, eventId).isEmpty();
    }
}
