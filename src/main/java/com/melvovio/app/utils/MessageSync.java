/*
 * For each distinct stored event id, fetches that event's messages for this device from the
 * backend and stores each one through SyncManager, tagged with the event id.
 */
package com.melvovio.app.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import database.Database;
import sync.SyncManager;

/**
 * Loads the plain (broadcast) messages of the stored events into the messages table. A message
 * already stored keeps its read flag.
 */
public class MessageSync {

    public static final MessageSync sync = new MessageSync();

    /** Blocking; run off the main thread. */
    public void syncMessages(Context context) {
        Database.init(context);
        for (DataRow event : Database.rawQuery("SELECT DISTINCT id FROM events WHERE id IS NOT NULL")) {
            String eventId = event.getString("id");
            try {
                JSONArray messages = new JSONArray(HttpHelper.get("messages", "eventid", eventId, "deviceid", DeviceUtils.getDeviceId(context)));
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject message = messages.getJSONObject(i).put("eventid", eventId);
                    // The backend's read value is dropped so it cannot overwrite the flag stored
                    // on the device.
                    message.remove("read");
                    // A message with no stored row is new and starts as unread ("0").
                    boolean known = Database.getRow("messages", "id", message.optString("id")).has("id");
                    SyncManager.store("messages", known ? message : message.put("read", "0"));
                }
            } catch (IOException | JSONException e) {
                // A failed event is logged and skipped; the loop goes on with the next event.
                AppConfig2.Log2.log("MessageSync", "Loading messages of event " + eventId + " failed: " + e);
            }
        }
    }
}
