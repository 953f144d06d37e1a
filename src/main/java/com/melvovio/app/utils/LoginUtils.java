package com.melvovio.app.utils;

import database.Database;

public class LoginUtils {

    /** True when stored events belong to an app other than the current one. */
    public static boolean isMultiApp() {
        // In SQL, a null appid never matches !=, so such rows do not count.
        return !Database.rawQuery("SELECT appid FROM events WHERE appid != ? LIMIT 1", AppConfig2.appId).isEmpty();
    }
}
