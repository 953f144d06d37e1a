package com.melvovio.app.utils;

import android.util.Base64;
import android.util.Log;

/** App-wide configuration and logging. */
public class AppConfig2 {
    /** The app whose event is open; the container's own id (the number in its package) until an access code selects another. */
    public static String appId = "300000911";
    /** Images are shown at half the screen size when set. */
    public static boolean useReducedImages = false;
    /** Sender id the push registration and login records name. */
    public static String senderId = "300000911";

    /** The app id in the code's hidden form. */
    public static String getAppKey() {
        // NO_WRAP and NO_PADDING give a single line with no trailing "=". getBytes uses the
        // platform's default charset.
        return Base64.encodeToString(appId.getBytes(), Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static class Log2 {
        public static void log(String tag, String message) {
            // A null message is logged as the text "null".
            Log.d(tag, String.valueOf(message));
        }
    }
}
