package sync;

import android.content.ContentValues;

import com.melvovio.app.utils.AppConfig2.Log2;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.HttpHelper;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import database.Database;

/**
 * Fetches what changed for the current event since its stored timestamp and stores it. Run by
 * TCApplication's poll timer, off the main thread.
 */
public class SyncManager {

    /**
     * Column names per table, read once. Only store() reaches it, and store() is synchronized.
     */
    private static final Map<String, Set<String>> COLUMNS = new HashMap<>();

    public void sync() {
        String eventId = UserSession.getInstance().getEventId();
        if (StringUtils.isEmpty(eventId)) return;
        // "0" when the event has no timestamp yet, which asks for every change.
        String since = Database.getRow("events", "id", eventId).getString("timestamp", "0");
        try {
            // The reply holds "tables" (table name to array of rows) and a new "timestamp".
            JSONObject changes = new JSONObject(HttpHelper.get("sync", "eventid", eventId, "timestamp", since));
            JSONObject tables = changes.getJSONObject("tables");
            int count = 0;
            for (Iterator<String> it = tables.keys(); it.hasNext(); ) {
                String table = it.next();
                JSONArray rows = tables.getJSONArray(table);
                for (int i = 0; i < rows.length(); i++) {
                    store(table, rows.getJSONObject(i));
                    count++;
                }
            }
            ContentValues values = new ContentValues();
            // Saved only after every row is stored. A failure before this keeps the old timestamp,
            // so the next run fetches the same changes again.
            values.put("timestamp", changes.getString("timestamp"));
            Database.update("events", values, "id = ?", eventId);
            Log2.log("SyncManager", "Event " + eventId + ": " + count + " changed rows");
        } catch (IOException | JSONException e) {
            Log2.log("SyncManager", "Sync of event " + eventId + " failed: " + e);
        }
    }

    /**
     * Stores a backend row: the fields that are columns of the table replace the row with the
     * same id, or, for a table without ids, the row with the same event id (and the same key, for
     * key/value tables such as settings); without such a row the row is added.
     */
    public static synchronized void store(String table, JSONObject json) {
        Set<String> columns = columns(table);
        ContentValues values = new ContentValues();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            // Fields that are not columns of the table are dropped, so extra backend fields don't
            // break the insert.
            if (columns.contains(key)) {
                // JSON null becomes SQL NULL; every other value is stored as its string form.
                values.put(key, json.isNull(key) ? null : json.optString(key));
            }
        }
        // Nothing matches a column, for example when the table does not exist. Nothing is stored.
        if (values.size() == 0) return;
        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        // An id alone identifies the row. Otherwise eventid and key are used, each only if
        // present: {eventid:1001, key:welcometext} gives "eventid = ? AND key = ?".
        for (String key : values.getAsString("id") != null ? new String[]{"id"} : new String[]{"eventid", "key"}) {
            if (values.getAsString(key) == null) continue;
            where.append(where.length() == 0 ? "" : " AND ").append(key).append(" = ?");
            args.add(values.getAsString(key));
        }
        // With no identifying field the row is always added.
        if (args.isEmpty() || Database.update(table, values, where.toString(), args.toArray(new String[0])) == 0) {
            Database.insert(table, values);
        }
    }

    private static Set<String> columns(String table) {
        Set<String> columns = COLUMNS.get(table);
        if (columns == null) {
            columns = new HashSet<>();
            for (DataRow row : Database.rawQuery("PRAGMA table_info(" + table + ")")) {
                columns.add(row.getString("name"));
            }
            // An empty result is not cached, so a table created later is still found.
            if (!columns.isEmpty()) COLUMNS.put(table, columns);
        }
        return columns;
    }
}
