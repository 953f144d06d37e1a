package com.melvovio.app.utils;

import com.melvovio.app.TCApplication;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

/**
 * Turns a backend path such as "containerapps?accesscode=x" into a full URL on the app's base API
 * URL. A full URL is returned as it is.
 */
public class UrlBuilder {

    public static String build(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = TCApplication.getInstance().getString(R.string.base_api_url);
        // Only one leading slash is dropped. With a base ending in "/", "/events" and "events"
        // give the same URL.
        return base + (path.startsWith("/") ? path.substring(1) : path);
    }
}
