package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Opens what a tapped chat notification refers to: its event, through the event's splash screen
 * (which downloads it again and opens its first screen). The app has no screen of its own for a
 * single conversation, so the conversation is reached inside the opened event.
 */
public class NotificationRouter {

    /**
     * The conversation id is only logged.
     */
    public static void route(Activity activity, Intent intent, String eventId, String conversationId) {
        // The flag is consumed so a recreated activity does not open the event again.
        intent.removeExtra("notificationClicked");
        // Without an event nothing opens. The flag is already removed, so the notification is not
        // handled again.
        if (StringUtils.isEmpty(eventId)) {
            AppConfig2.Log2.log("NotificationRouter", "No event for conversation " + conversationId);
            return;
        }
        AppConfig2.Log2.log("NotificationRouter", "Opening event " + eventId + " for conversation " + conversationId);
        EventOpener.open(activity, eventId, true);
    }
}
