package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

/** Screen views and logins, recorded locally through Tracker; nothing is sent. */
public class Analytics {

    /** A screen name: module type, kind of screen and, when given, the item id. */
    public static String buildScreen(String moduleTypeId, String kind, String id) {
        // The parts are joined with "/".
        return StringUtils.join("/", moduleTypeId, kind, id);
    }

    public static void trackScreen(Fragment fragment, String screen) {
        // The fragment's class name is recorded, so renaming a fragment class changes its recorded
        // screen name.
        Tracker.instance.track("screen", fragment.getClass().getSimpleName(), UserSession.getInstance().getEventId(), screen);
    }

    public static class FingerPrintSettings {
        private static void set(Context context, String key, boolean value) {
            // Both flags share the "FingerPrintSettings" file. apply writes to disk later, but a
            // read right after sees the new value.
            context.getSharedPreferences("FingerPrintSettings", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
        }

        public static void enableFingerprintLogin(Context context, boolean enabled) {
            set(context, "enabled", enabled);
        }

        public static void setFingerPrintPrompted(Context context, boolean prompted) {
            set(context, "prompted", prompted);
        }
    }

    public static class AnalyticsLogger {

        /** Records the login of the user; the password hash is not recorded. */
        public static void sendLogin(Context context, String senderId, String userId, String login, String passHash) {
            // The context is not used; only the login name, sender id and user id are recorded.
            Tracker.instance.track("login", senderId, userId, login);
        }

        public static void setEnabled(Context context, Boolean enabled) {
            // enabled must not be null, because it is unboxed for putBoolean.
            context.getSharedPreferences("AnalyticsLogger", Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
        }

        /** Records that the user leaves the app for another app's screen. */
        public static void onExternalActivityStart(Activity activity) {
            // No item id is recorded, only the activity's class name and the current event id.
            Tracker.instance.track("externalactivity", activity.getClass().getSimpleName(), UserSession.getInstance().getEventId(), null);
        }
    }
}
