package settings;

import com.melvovio.app.utils.DataRow;

import java.util.List;

import database.Database;

/** Settings of the downloaded events, stored in the settings table. */
public class EventSettings {

    /** The event's value for the key, else the app's own value; null when neither is set. */
    public static String getValue(String key, String appId, String eventId) {
        // "eventid IS NULL" sorts the event's row (0) before the app's row (1), so LIMIT 1 prefers
        // the event's value.
        List<DataRow> rows = Database.rawQuery("SELECT value FROM settings WHERE key = ? AND (eventid = ? OR (eventid IS NULL AND appid = ?)) ORDER BY eventid IS NULL LIMIT 1", key, eventId, appId);
        return rows.isEmpty() ? null : rows.get(0).getString("value");
    }
}
