package com.melvovio.app.utils;

public class EventTracker {

    public static class Tracker {
        /** Records the action on the typed item locally. */
        public static void logEvent(String type, String id, String action) {
            // Fully qualified because this nested class is also named Tracker. The action goes
            // first, in the kind position.
            com.melvovio.app.utils.Tracker.instance.track(action, type, id, null);
        }
    }
}
