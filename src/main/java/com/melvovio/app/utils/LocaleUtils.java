package com.melvovio.app.utils;

import android.content.Context;

public class LocaleUtils {

    /** The event's language, or the device's when the event sets none. */
    public static String getLanguage(Context context, String eventId) {
        // The event's stored language setting is passed to getLang, which picks the language.
        return DeviceUtils.getLang(context, DeviceUtils.getSetting(context, eventId, "language"));
    }
}
