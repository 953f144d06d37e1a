package com.melvovio.app.modules.activityFeed1;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melvovio.app.utils.AppConfig2.Log2;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.HttpHelper;
import com.melvovio.app.utils.UserSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import database.Database;
import settings.AppSettings;
import sync.SyncManager;

/**
 * The activity feed's topics and the speakers one can follow, for the current event: fetched
 * from the backend, kept in the database. The load methods block; call them off the main thread.
 */
public class TopicRepository {

    public interface TopicSubscribeCallback {
        /** ctx is what the call was about (the speaker row); result is Boolean.TRUE when the change was made. */
        void onComplete(Object ctx, Object result);
    }

    /**
     * These two ids mark the strip entries that are not topic rows; neither is stored in the
     * topics table.
     */
    static final String TOPIC_ID_GENERAL = "TOPIC_ID_GENERAL_";
    static final String TOPIC_ID_SUBSCRIBE = "TOPIC_ID_SUBSCRIBE";

    /** The number of topics the current event has. */
    public int getTopicCount() {
        return Database.countRows("topics", "eventid", UserSession.getInstance().getEventId());
    }

    /**
     * Refreshes the event's topics with this device's subscriptions, then returns the topic strip:
     * the general feed (selected), the subscribed topics, and last the entry that opens topic
     * selection.
     */
    public List<DataRow> loadTopics(Context context) {
        String eventId = UserSession.getInstance().getEventId();
        try {
            JSONArray topics = new JSONArray(HttpHelper.get("activityfeed/topics", "eventid", eventId, "deviceid", DeviceUtils.getDeviceId(context)));
            // The old rows go only after the response has parsed as an array, so a failed fetch
            // leaves the stored topics to be shown.
            Database.delete("topics", "eventid = ?", eventId);
            for (int i = 0; i < topics.length(); i++) {
                SyncManager.store("topics", topics.getJSONObject(i).put("eventid", eventId));
            }
        } catch (IOException | JSONException e) {
            // A failure is only logged; the strip is still built from whatever is stored.
            Log2.log("TopicRepository", "Loading topics failed: " + e);
        }
        List<DataRow> strip = new ArrayList<>();
        strip.add(entry(TOPIC_ID_GENERAL, AppSettings.getString("activityfeed_label_activity_feed"), "1"));
        // With no subscribed topics the strip holds just the general entry and the selection
        // entry.
        strip.addAll(Database.rawQuery("SELECT * FROM topics WHERE eventid = ? AND Subscribed = '1' ORDER BY name", eventId));
        strip.add(entry(TOPIC_ID_SUBSCRIBE, AppSettings.getString("activityfeed_title_selecttopics"), "0"));
        return strip;
    }

    private static DataRow entry(String id, String name, String selected) {
        DataRow row = new DataRow();
        row.values.put("id", id);
        row.values.put("name", name);
        row.values.put("KEY_TOPIC_SELECTED", selected);
        return row;
    }

    /** Refreshes the event's speakers with this device's follow state and returns them by name. */
    public List<DataRow> loadSpeakers(Context context) {
        String eventId = UserSession.getInstance().getEventId();
        try {
            JSONArray speakers = new JSONArray(HttpHelper.get("speakers", "eventid", eventId, "deviceid", DeviceUtils.getDeviceId(context)));
            // Unlike topics, stored speakers are not cleared first, so one absent from the
            // response stays in the table.
            for (int i = 0; i < speakers.length(); i++) {
                SyncManager.store("speakers", speakers.getJSONObject(i).put("eventid", eventId));
            }
        } catch (IOException | JSONException e) {
            Log2.log("TopicRepository", "Loading speakers failed: " + e);
        }
        return Database.query("speakers", "eventid", eventId, "name, firstname");
    }

    /**
     * Follows the speaker of the row, or unfollows one that is followed, at the backend and in the
     * database. The row itself is left to the callback, which gets it on the main thread.
     */
    public void toggleFollow(Context context, final DataRow row, final TopicSubscribeCallback callback) {
        // Anything but "1", including a missing value, counts as not followed, so the request asks
        // for "1".
        String follow = "1".equals(row.getString("Following")) ? "0" : "1";
        boolean done = false;
        try {
            JSONObject result = new JSONObject(HttpHelper.post("speakers/follow", "eventid", UserSession.getInstance().getEventId(),
                    "deviceid", DeviceUtils.getDeviceId(context), "speakerid", row.getString("id"), "follow", follow));
            ContentValues values = new ContentValues();
            // The backend's value is stored rather than the requested one, so the table matches
            // the backend even when it refused.
            values.put("Following", result.getString("Following"));
            Database.update("speakers", values, "id = ?", row.getString("id"));
            // True only when the backend ended in the requested state.
            done = follow.equals(result.getString("Following"));
        } catch (IOException | JSONException e) {
            Log2.log("TopicRepository", "Follow change failed: " + e);
        }
        final Boolean result = done;
        // The request runs on the calling thread; only the callback moves to the main thread, and
        // it comes on failure too, with FALSE.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(row, result);
            }
        });
    }
}
