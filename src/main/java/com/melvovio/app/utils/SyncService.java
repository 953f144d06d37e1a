package com.melvovio.app.utils;

import android.content.Context;

import org.json.JSONArray;

import java.io.IOException;

/**
 * Sends changed meta values (such as a ticked checkbox) of the current event to the backend, off
 * the main thread.
 */
public class SyncService {

    public static void sync(Context context, final JSONArray metaValues) {
        // The event id is read at call time, so switching the event later does not change where
        // these values go.
        final String eventId = UserSession.getInstance().getEventId();
        // The array is serialized only when the task runs, so changing it after this call changes
        // what is sent.
        BackgroundTaskUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // The request is made only once; a failure is logged and the values are not
                    // sent again.
                    HttpHelper.postJson("metavalues?eventid=" + eventId, metaValues.toString());
                    AppConfig2.Log2.log("SyncService", metaValues.length() + " meta values synced");
                } catch (IOException e) {
                    AppConfig2.Log2.log("SyncService", "Meta value sync failed: " + e);
                }
            }
        });
    }
}
