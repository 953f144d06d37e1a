package setup;

import android.content.Context;

import com.melvovio.app.utils.AppConfig2;

/** Start-up steps run before anything else in the application. */
public class Startup {

    /** Restores the app id of the event selected in an earlier run (see AppSettings.saveEvent). */
    public static void init(Context context) {
        String appId = context.getSharedPreferences("AppSettings", Context.MODE_PRIVATE).getString("appid", null);
        // Nothing is stored on a first run, and AppConfig2.appId keeps its own value.
        if (appId != null) {
            AppConfig2.appId = appId;
        }
    }
}
