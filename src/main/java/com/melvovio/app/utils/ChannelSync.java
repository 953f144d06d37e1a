package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;

import sync.SyncManager;

/**
 * Loads an event's chat channels (conversations) from the backend into the conversation table.
 */
public class ChannelSync {

    /** Fetches and stores the event's channels; false when the backend could not be read. Blocking. */
    static boolean fetchChannels(Context context, String eventId) {
        try {
            // The device id is sent along with the event id.
            JSONArray channels = new JSONArray(HttpHelper.get("channels", "eventid", eventId, "deviceid", DeviceUtils.getDeviceId(context)));
            for (int i = 0; i < channels.length(); i++) {
                // put writes the event id into each channel object, so every stored row carries
                // its event.
                SyncManager.store("conversation", channels.getJSONObject(i).put("eventid", eventId));
            }
            AppConfig2.Log2.log("ChannelSync", channels.length() + " channels stored for event " + eventId);
            // True even when the backend returned no channels.
            return true;
        } catch (IOException | JSONException e) {
            AppConfig2.Log2.log("ChannelSync", "Loading channels of event " + eventId + " failed: " + e);
            return false;
        }
    }

    public static class Loader {
        /** Extra set on a push intent that is handled again after its channels were loaded. */
        private static final String EXTRA_CHANNELS_LOADED = "channelsLoaded";

        /** The conversation the user has open, if any; its pushes show no notification. */
        public static String currentConversationId;

        /** (Re)starts the channel sync of the event. */
        public static void start(Context context, String eventId) {
            // No intent is passed, so no push is handled again after this load.
            new FetchTask(context, null, eventId).execute();
        }

        /**
         * Loads the channels for a push about an unknown conversation, then handles the push
         * again. A push is handled again only once, so an unknown conversation cannot loop.
         */
        public void load(Context context, String eventId, Intent intent) {
            // The flag is set only after a successful load, so this push already had one retry.
            if (intent.getBooleanExtra(EXTRA_CHANNELS_LOADED, false)) {
                AppConfig2.Log2.log("ChannelSync", "Conversation still unknown after loading channels; push dropped");
                return;
            }
            new FetchTask(context, intent, eventId).execute();
        }

        /** Loads the channels off the calling thread; a given push intent is handled again after a successful load. */
        public static class FetchTask {
            private final Context context;
            private final Intent intent;
            private final String eventId;

            public FetchTask(Context context, Intent intent, String eventId) {
                // The application context, so a task that outlives the caller holds no activity.
                this.context = context.getApplicationContext();
                this.intent = intent;
                this.eventId = eventId;
            }

            public void execute() {
                BackgroundTaskUtil.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        // A failed load drops the push. The flag is set before the push is handled
                        // again, so the next load() stops it.
                        if (fetchChannels(context, eventId) && intent != null) {
                            intent.putExtra(EXTRA_CHANNELS_LOADED, true);
                            PushUtil.handleMessage(context, intent);
                        }
                    }
                });
            }
        }
    }
}
