package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import database.Database;
import settings.EventSettings;

public class DeviceUtils {
    /** Languages an event can be shown in: code to name. */
    public static final Map<String, String> LANGUAGES = new HashMap<>();

    static {
        // The entries are code and name pairs, so the array needs an even length or the loop reads
        // past its end. "pt-BR", "zh-CN" and "zh-TW" are keys of their own, apart from "pt" and
        // "zh".
        String[] languages = {"en", "English", "nl", "Nederlands", "de", "Deutsch", "fr", "Français",
                "es", "Español", "it", "Italiano", "pt", "Português", "pt-BR", "Português (Brasil)",
                "sv", "Svenska", "da", "Dansk", "nb", "Norsk", "fi", "Suomi", "pl", "Polski", "tr", "Türkçe",
                "ru", "Русский", "ja", "日本語", "ko", "한국어", "zh-CN", "简体中文", "zh-TW", "繁體中文"};
        for (int i = 0; i < languages.length; i += 2) {
            LANGUAGES.put(languages[i], languages[i + 1]);
        }
    }

    /** The id of this installation, made once and kept. */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DeviceUtils", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply makes the value visible to the next read at once, before it reaches disk.
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /** The event's setting for the key; null when it has none. */
    public static String getSetting(Context context, String eventId, String key) {
        // The database is initialised before the settings are read, in case nothing else has
        // opened it yet.
        Database.init(context);
        return EventSettings.getValue(key, AppConfig2.appId, eventId);
    }

    /** The given language, or the device's when none is given. */
    public static String getLang(Context context, String language) {
        // getLanguage gives only the language, such as "pt" without "BR", so the device default
        // never matches a region key of LANGUAGES.
        return StringUtils.isEmpty(language) ? Locale.getDefault().getLanguage() : language;
    }
}
