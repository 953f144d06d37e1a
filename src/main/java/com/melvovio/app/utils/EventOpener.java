package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.TCApplication;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.modules.launcher.BaseLauncher;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import database.Database;

/**
 * Opening an event: its download from the backend ("getevent"), storing it, and starting its first
 * screen. Also reads the stored events for the event lists.
 */
public class EventOpener {

    /** Intent extra: the event is opened once it is stored, not only stored. */
    public static final String EXTRA_AUTO_OPEN = "autoOpen";

    public interface Listener {
        void onStored();

        void onFailed(String error);
    }

    /** Shows the event's splash screen, which downloads the event and, with autoOpen, opens it. */
    public static void open(Activity activity, String eventId, boolean autoOpen) {
        Intent intent = new Intent(activity, LoopdSplashActivity.class);
        intent.putExtra("eventid", eventId);
        // With false, the splash screen only downloads and stores the event.
        intent.putExtra(LoopdSplashActivity.EXTRA_OPEN_EVENT, autoOpen);
        activity.startActivity(intent);
    }

    /** Downloads the event and stores it; the listener is called on the main thread. */
    public static void download(Context context, final String eventId, final Listener listener) {
        // As a GET, the event id goes in the query string.
        new ApiRequest(context, "getevent", ApiRequest.HttpMethod.GET)
                .addParam("eventid", eventId)
                .setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    protected void onSuccess(JSONObject reply) {
                        JSONArray events = reply.optJSONArray("events");
                        // A reply without event rows is a failure, and nothing is stored.
                        if (events == null || events.length() == 0) {
                            listener.onFailed("No event " + eventId);
                            return;
                        }
                        store(eventId, reply);
                        listener.onStored();
                    }

                    @Override
                    public void onError(String error) {
                        // The superclass logs the error before the listener hears of it.
                        super.onError(error);
                        listener.onFailed(error);
                    }
                })
                .execute();
    }

    /**
     * Replaces the event's stored rows by those of the reply, one array of rows per table. Only
     * tables that hold the event id and fields that are their columns are kept; event rows are
     * marked as written by this call.
     */
    private static void store(String eventId, JSONObject reply) {
        for (Iterator<String> tables = reply.keys(); tables.hasNext(); ) {
            String table = tables.next();
            JSONArray rows = reply.optJSONArray(table);
            List<String> columns = new ArrayList<>();
            for (DataRow column : Database.rawQuery("PRAGMA table_info(" + table + ")"))
                columns.add(column.getString("name"));
            // Events are keyed by id; every other table is keyed by eventid.
            String idColumn = table.equals("events") ? "id" : "eventid";
            if (rows == null || !columns.contains(idColumn))
                continue;
            // Old rows are deleted first, so rows missing from the reply vanish, and an empty
            // array leaves the table empty for this event.
            Database.delete(table, idColumn + " = ?", eventId);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null)
                    continue;
                ContentValues values = new ContentValues();
                for (String name : columns)
                    if (row.has(name) && !row.isNull(name))
                        values.put(name, row.optString(name));
                // The id column is always set to eventId, even when the row named another event.
                values.put(idColumn, eventId);
                if (table.equals("events"))
                    values.put("datafromgeteventcall", "1");
                Database.insert(table, values);
            }
        }
    }

    /** Makes the stored event the session's event, registers it for pushes and shows its first screen. */
    public static void openEvent(Activity activity, String eventId) {
        // The session's event is selected before push registration and the launcher, which use it.
        UserSession.getInstance().selectEvent(activity, eventId);
        PushUtil.registerIfNeeded(activity, AppConfig2.appId, eventId);
        activity.startActivity(new Intent(activity, BaseLauncher.class));
        TCApplication.getInstance().initSyncManager();
    }

    /**
     * The stored events ordered by start date, then name: those downloaded by the event call only,
     * when asked, and those of the access code given as key, when there is one.
     */
    public static List<DataRow> loadEvents(String key, boolean downloadedOnly) {
        // "1 = 1" lets each optional filter begin with " AND".
        StringBuilder sql = new StringBuilder("SELECT * FROM events WHERE 1 = 1");
        List<String> args = new ArrayList<>();
        if (downloadedOnly)
            sql.append(" AND datafromgeteventcall = '1'");
        if (key != null) {
            // The access code is bound as an argument, not written into the SQL.
            sql.append(" AND id IN (SELECT tceventid FROM appcontainer WHERE accesscode = ?)");
            args.add(key);
        }
        // GROUP BY id turns duplicate rows of one event into a single row.
        sql.append(" GROUP BY id ORDER BY datefrom ASC, name ASC");
        return Database.rawQuery(sql.toString(), args.toArray(new String[0]));
    }
}
