package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melvovio.app.utils.AppConfig2.Log2;
import com.melvovio.app.utils.DataRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one SQLite database. Every table and column the app reads or writes is created by
 * initTables; rows come back as DataRow maps of column name to text.
 */
public class Database {
    /**
     * Shared by all callers. Every method except init and initTables needs init to have run first,
     * or db is null.
     */
    private static SQLiteDatabase db;

    /** Table definitions: only the columns the code reads or writes. */
    private static final String[] TABLES = {
            "ad(logged_this_session)",
            "app(id, name, timestamp)",
            "events(id, appid, name, launcherview, datefrom, dateto, eventlogo, datafromgeteventcall, timestamp)",
            "venues(id, eventid, name)",
            "appcontainer(accesscode, tcappid, tceventid)",
            "settings(appid, eventid, key, value)",
            "launchers(id, eventid, type, title, moduletypeid)",
            "messagingsettings(eventid, pubnubsubscribekey, pubnubpublishkey)",
            "activityfeedsettings(eventid, disable_socialfeeds)",
            "pushtoken(id, eventid, token, enabled)",
            "conversation(id, eventid, muted, is_session_conversation)",
            "messages(id, eventid, title, message, read)",
            "metavalues(id, metaId, parentType, parentId, type, name, value, sortorder)",
            "fieldsettings(metaid, launcherid, show)",
            "registrantmetavalue(registrantid, name, value, sortorder)",
            "registrant(id, eventid)",
            "news(id, eventid)",
            "exhibitors(id, eventid)",
            "sessions(id, eventid)",
            "attendees(id, eventid)",
            "catalog(id, eventid)",
            "sponsors(id, eventid)",
            "speakers(id, eventid, firstname, name, imageurl, Function, Company, Following)",
            "places(id, eventid)",
            "topics(id, eventid, name, Subscribed)",
            "tracker(action, type, parentid, value, timestamp)",
            "networkingcontacts(eventid, mode, id, json)",
    };

    public static synchronized void init(Context context) {
        // Reopens a closed database. The application context keeps the database from holding on to
        // an activity.
        if (db == null || !db.isOpen()) {
            db = context.getApplicationContext().openOrCreateDatabase("app.db", Context.MODE_PRIVATE, null);
        }
    }

    public static void initTables(Context context) {
        init(context);
        for (String table : TABLES) {
            // The columns have no type, so SQLite keeps values as given. IF NOT EXISTS leaves
            // existing tables unchanged, so a column added to TABLES later does not reach a table
            // already on the device.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table);
        }
    }

    public static long insert(String table, ContentValues values) {
        return db.insert(table, null, values);
    }

    public static int update(String table, ContentValues values, String where, String... args) {
        return db.update(table, values, where, args);
    }

    public static int delete(String table, String where, String... args) {
        return db.delete(table, where, args);
    }

    /** Replaces the rows whose column holds the value by one row holding just that value. */
    public static void saveRow(String table, String column, String value) {
        // Delete then insert: afterwards exactly one row holds that value, and all its other
        // columns are null.
        db.delete(table, column + " = ?", new String[]{value});
        ContentValues values = new ContentValues();
        values.put(column, value);
        db.insert(table, null, values);
    }

    /** The first row whose column equals the value; an empty row when there is none. */
    public static DataRow getRow(String table, String column, String value) {
        // Table and column are joined into the SQL text. Only the value is bound as an argument.
        List<DataRow> rows = rawQuery("SELECT * FROM " + table + " WHERE " + column + " = ? LIMIT 1", value);
        // An empty DataRow, never null, so callers test fields with has.
        return rows.isEmpty() ? new DataRow() : rows.get(0);
    }

    public static List<DataRow> getRows(String table) {
        return rawQuery("SELECT * FROM " + table);
    }

    /** The rows whose column equals the value, in the given order. */
    public static List<DataRow> query(String table, String column, String value, String orderBy) {
        // orderBy is written into the SQL as given, for example "sortorder" or "name DESC".
        return rawQuery("SELECT * FROM " + table + " WHERE " + column + " = ? ORDER BY " + orderBy, value);
    }

    public static int countRows(String table, String column, String value) {
        List<DataRow> rows = rawQuery("SELECT COUNT(*) AS n FROM " + table + " WHERE " + column + " = ?", value);
        // COUNT always yields one row. The empty check covers a failed query, which gives no rows.
        return rows.isEmpty() ? 0 : Integer.parseInt(rows.get(0).getString("n", "0"));
    }

    /** Runs the query with its ? arguments; a failing query is logged and gives no rows. */
    public static List<DataRow> rawQuery(String sql, String... args) {
        List<DataRow> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            while (cursor.moveToNext()) {
                DataRow row = new DataRow();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // getString gives numbers as text and SQL NULL as null.
                    row.values.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        } catch (Exception e) {
            Log2.log("Database", "Query failed: " + sql + " : " + e.getMessage());
        } finally {
            // Closed in every case, including after an error, so the cursor is released.
            if (cursor != null) cursor.close();
        }
        return rows;
    }
}
