package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConfig2.Log2;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Texts and colours of the app. The bundled defaults ship in assets/settings.json (colours as
 * "#RRGGBB") and are read by load().
 */
public class AppSettings {
    private static final Map<String, String> values = new HashMap<>();

    public static synchronized void load() {
        try (InputStream in = TCApplication.getInstance().getAssets().open("settings.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read() returns -1 at the end of the stream, which ends the copy.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, json.getString(key));
            }
        } catch (Exception e) {
            // When the file can't be opened or parsed, values stays empty and the next lookup
            // calls load() again.
            Log2.log("AppSettings", "Settings not loaded: " + e.getMessage());
        }
    }

    private static synchronized String get(String key) {
        // An empty map means nothing is loaded yet, so the first lookup loads. A failed load, or a
        // file with no keys, makes every lookup try again.
        if (values.isEmpty()) load();
        return values.get(key);
    }

    /** The text for the key; "" when there is none. */
    public static String getString(String key) {
        String value = get(key);
        return value == null ? "" : value;
    }

    /** The colour for the key; black when there is none. */
    public static int getColor(String key) {
        String value = get(key);
        // Only "" and a missing key give black. Any other value must be a format Color.parseColor
        // accepts, or it throws IllegalArgumentException.
        return value == null || value.isEmpty() ? Color.BLACK : Color.parseColor(value);
    }

    private static SharedPreferences prefs() {
        return TCApplication.getInstance().getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
    }

    /** Stores the app and event that are selected now. */
    public static void saveEvent(String appId, String eventId) {
        // Startup.init reads "appid" back at the next start.
        prefs().edit().putString("appid", appId).putString("eventid", eventId).apply();
    }

    /** Adds the app and event pair to the stored set of opened events. */
    public static void saveEventIds(String appId, String eventId) {
        // Copied: the set that getStringSet returns must not be modified.
        Set<String> ids = new HashSet<>(prefs().getStringSet("eventids", new HashSet<String>()));
        // Stored as "appId:eventId"; opening the same pair again leaves the set unchanged.
        ids.add(appId + ":" + eventId);
        prefs().edit().putStringSet("eventids", ids).apply();
    }
}
