package com.melvovio.app.utils;

import android.content.Context;

import com.melvovio.app.TCApplication;

import database.Database;

/** The event the user is in; the last opened event is kept across starts. */
public class UserSession {
    private static UserSession instance;
    private String eventId;
    private String eventKey;

    /**
     * Created lazily. The last event id is read from preferences only once, and only if the
     * application object already exists. Otherwise eventId stays null until initEvent.
     */
    public static synchronized UserSession getInstance() {
        if (instance == null) {
            instance = new UserSession();
            TCApplication app = TCApplication.getInstance();
            if (app != null) {
                instance.eventId = app.getSharedPreferences("UserSession", Context.MODE_PRIVATE).getString("lasteventid", null);
            }
        }
        return instance;
    }

    public String getEventId() {
        return eventId;
    }

    public String getEventKey() {
        return eventKey;
    }

    public void clearEventKey() {
        eventKey = null;
    }

    /** Makes the event the session's event and points the app id at the event's app. */
    public void initEvent(Context context, String eventId) {
        this.eventId = eventId;
        // The database must be open before getRow. init does nothing when it already is.
        Database.init(context);
        DataRow event = Database.getRow("events", "id", eventId);
        // getRow gives an empty row for an unknown id, so the app id is then left as it was.
        if (event.has("appid")) {
            AppConfig2.appId = event.getString("appid");
        }
    }

    /** Opens the event for the session: selected, remembered and its language applied. */
    public void selectEvent(Context context, String eventId) {
        initEvent(context, eventId);
        setLastEventId(context, eventId);
        TCApplication.updateLanguage(context, eventId);
    }

    public void setLastEventId(Context context, String eventId) {
        // apply() writes to disk in the background, but later reads of these preferences see the
        // value at once.
        context.getSharedPreferences("UserSession", Context.MODE_PRIVATE).edit().putString("lasteventid", eventId).apply();
    }

    /** The event's language setting; null when the event has none. */
    public String getLanguage() {
        return DeviceUtils.getSetting(TCApplication.getInstance(), eventId, "language");
    }

    /** The user is known by this device's id. */
    public String getUserId() {
        return DeviceUtils.getDeviceId(TCApplication.getInstance());
    }
}
