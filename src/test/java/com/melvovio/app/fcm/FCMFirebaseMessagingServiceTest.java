/*
 * Drives FCMFirebaseMessagingService as Firebase would, calling onNewToken and onMessageReceived
 * directly. It checks the results in the database, the backend stub and Robolectric's shadow
 * NotificationManager. Each test starts with event 1001 of app 300000911 and its messagingsettings
 * row. push builds a RemoteMessage from name/value pairs, and chat wraps a conversation alert in
 * JSON. Several paths load chat channels in the background, so many tests end with
 * waitForChannels. It waits until conversation 501 from the stub's channel list is stored, letting
 * that load finish before the test ends.
 */
package com.melvovio.app.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.google.firebase.messaging.RemoteMessage;
import com.melvovio.app.AppTestCase;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.loopdcontainer.LoopdAccessCodeActivity;
import com.melvovio.app.utils.ChannelSync;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.HttpHelper;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import database.Database;

/** Push token and push messages, driven as Firebase drives the service. */
public class FCMFirebaseMessagingServiceTest extends AppTestCase {

    private FCMFirebaseMessagingService service;
    private ShadowNotificationManager notifications;

    @Before
    public void createService() {
        // create() runs the service's onCreate, so the service can take direct calls afterwards.
        service = Robolectric.buildService(FCMFirebaseMessagingService.class).create().get();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        row("events", "id", "1001", "appid", "300000911", "name", "Conference");
        row("messagingsettings", "eventid", "1001", "pubnubsubscribekey", "sub-c", "pubnubpublishkey", "pub-c");
    }

    /**
     * kv must alternate column names and values, so it needs an even number of entries.
     */
    private static void row(String table, String... kv) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) values.put(kv[i], kv[i + 1]);
        Database.insert(table, values);
    }

    /**
     * Reads the column from the row Database.getRow returns for that eventid.
     */
    private static String col(String table, String eventId, String column) {
        return Database.getRow(table, "eventid", eventId).getString(column);
    }

    private void push(String... kv) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < kv.length; i += 2) message.addData(kv[i], kv[i + 1]);
        service.onMessageReceived(message.build());
    }

    /**
     * Builds an alert with title Chat, the conversation id, event 1001, the body and
     * messageSenderId, and pushes it under the alert key.
     */
    private void chat(String conversationId, String body, String sender) throws Exception {
        JSONObject alert = new JSONObject().put("title", "Chat").put("conversationid", conversationId).put("eventid", "1001");
        push("alert", alert.put("body", body).put("messageSenderId", sender).toString());
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static Intent tapped(Notification n) {
        // Robolectric's shadow PendingIntent keeps the intent it was made with, which is what a
        // tap on the notification would start.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private void waitForChannels() throws Exception {
        waitFor(() -> Database.countRows("conversation", "id", "501") > 0);
    }

    @Test
    public void newTokenIsStoredAndEachEventRegisteredWithItsChannels() throws Exception {
        row("events", "id", "1002", "appid", "300000911", "name", "Workshop");
        service.onNewToken("tok-1");
        // Both events are registered with the token: 1002 gets a pushtoken row, and 1001 also gets
        // the two conversations loaded after its registration.
        waitFor(() -> Database.countRows("pushtoken", "eventid", "1002") == 1 && Database.countRows("conversation", "eventid", "1001") == 2);
        assertEquals("tok-1", PushUtil.getRegId(app));
        assertEquals("1", col("pushtoken", "1001", "enabled"));
        assertEquals("0", col("pushtoken", "1002", "enabled")); // the stub answers isdisabled '1'
        assertEquals("tok-1", col("pushtoken", "1001", "token"));
        assertTrue(PushUtil.isEventEnabled("1001"));
    }

    @Test
    public void emptyTokenIgnoredReRegistrationUpdatesAndOpenedEventRegisteredOnce() throws Exception {
        row("pushtoken", "eventid", "1001", "id", "old", "enabled", "0");
        // An empty token changes nothing: getRegId still returns an empty string, and the old row
        // stays until a real token comes.
        service.onNewToken("");
        assertEquals("", PushUtil.getRegId(app));
        service.onNewToken("tok-2");
        // Registering with the new token replaces the old row's id instead of adding a row, so
        // 1001 still has exactly one row, now enabled.
        waitFor(() -> !"old".equals(col("pushtoken", "1001", "id")));
        assertEquals(1, Database.countRows("pushtoken", "eventid", "1001"));
        assertEquals("1", col("pushtoken", "1001", "enabled"));
        waitForChannels();

        PushUtil.setEventEnabled("1001", false);
        row("events", "id", "1002", "appid", "300000911", "name", "Workshop");
        // 1001 is already registered, so its row stays disabled and only the new event 1002 gets a
        // pushtoken row.
        PushUtil.registerIfNeeded(app, "300000911", "1001");
        PushUtil.registerIfNeeded(app, "300000911", "1002");
        waitFor(() -> Database.countRows("pushtoken", "eventid", "1002") == 1);
        assertEquals("0", col("pushtoken", "1001", "enabled"));
    }

    @Test
    public void chatMessageShowsConversationNotification() throws Exception {
        PushUtil.setEventEnabled("1001", true);
        // Conversation 601 is known, not muted and not a session conversation, so the alert is
        // shown at once under notification id 601.
        row("conversation", "id", "601", "eventid", "1001", "muted", "0", "is_session_conversation", "0");
        chat("601", "See you at lunch", "someone-else");
        Notification n = notifications.getNotification(601);
        assertEquals("See you at lunch", text(n));
        assertEquals(SplashPicker.class.getName(), tapped(n).getComponent().getClassName());
        // A tap goes through SplashPicker and carries the conversation id as an extra.
        assertEquals("601", tapped(n).getStringExtra("conversationId"));
        waitForChannels();
    }

    @Test
    public void chatMessageNotShownWhenOpenOwnEmptyMutedDisabledOrWithoutEvent() throws Exception {
        PushUtil.setEventEnabled("1001", true);
        row("conversation", "id", "601", "eventid", "1001", "muted", "0", "is_session_conversation", "0");
        row("conversation", "id", "602", "eventid", "1001", "muted", "1", "is_session_conversation", "0");
        // Setting the loader's current conversation to 601 makes it the open conversation, so its
        // alert is suppressed.
        ChannelSync.Loader.currentConversationId = "601";
        chat("601", "open", "x");
        ChannelSync.Loader.currentConversationId = null;
        // A sender id equal to this device's id marks the user's own message.
        chat("601", "mine", DeviceUtils.getDeviceId(app));
        chat("601", "", "x");
        chat("602", "muted", "x");
        // This alert carries no eventid.
        push("alert", "{\"conversationid\":\"999\",\"body\":\"no event\"}");
        PushUtil.setEventEnabled("1001", false);
        chat("601", "disabled", "x");
        // None of the six alerts (open, own, empty, muted, without event, push disabled) produced
        // a notification.
        assertEquals(0, notifications.size());
        waitForChannels();
    }

    @Test
    public void unknownConversationLoadsChannelsThenNotifiesExceptSessionChat() throws Exception {
        PushUtil.setEventEnabled("1001", true);
        // Conversation 501 is not stored yet, so the service loads the channels from the stub and
        // notifies only afterwards, which is why waitFor is needed.
        chat("501", "From the backend's channel", "x");
        waitFor(() -> notifications.getNotification(501) != null);
        // Alert 502, sent after the channel load, adds no notification, so only 501's stays.
        chat("502", "Session question", "x");
        assertEquals(1, notifications.size());
        assertEquals("From the backend's channel", text(notifications.getNotification(501)));
    }

    @Test
    public void contactExchangeNotifiesOnlyWhileNoActivityIsVisible() throws Exception {
        // While no activity is visible, a contactExchange push shows its summary. Once an activity
        // is set up, a second push adds nothing.
        push("type", "contactExchange", "summary", "Lena shared her contact");
        assertEquals("Lena shared her contact", text(notifications.getAllNotifications().get(0)));
        Robolectric.buildActivity(LoopdAccessCodeActivity.class).setup();
        push("type", "contactExchange", "summary", "again");
        assertEquals(1, notifications.size());
    }

    @Test
    public void contactRequestActionsAcceptOrDenyAtBackendAndRemoveNotification() throws Exception {
        // A contact request without requestid shows no notification.
        push("payload", "{\"category\":\"notification.contact-request\",\"eventid\":\"1001\"}", "message", "no request id");
        assertEquals(0, notifications.size());
        answer("77", "c1", 0, "accepted");
        answer("78", "c2", 1, "denied");
    }

    /**
     * Pushes a contact request whose notification id is the request id, with Accept and Deny as
     * actions 0 and 1. It fires the chosen action and waits until the stub reports the contact
     * with the expected status, after which the notification must be gone.
     */
    private void answer(String requestId, String contactId, int action, String status) throws Exception {
        String payload = "{\"category\":\"notification.contact-request\",\"requestid\":\"" + requestId
                + "\",\"eventid\":\"1001\",\"registrantid\":\"" + contactId + "\"}";
        push("payload", payload, "message", "Wants to connect");
        Notification n = notifications.getNotification(Integer.parseInt(requestId));
        assertEquals("Accept", n.actions[0].title.toString());
        assertEquals("Deny", n.actions[1].title.toString());
        n.actions[action].actionIntent.send();
        waitFor(() -> status(contactId).equals(status));
        assertEquals(null, notifications.getNotification(Integer.parseInt(requestId)));
    }

    private String status(String contactId) {
        try {
            // Asks the stub for the discover list and returns the given contact's status, or an
            // empty string when the contact is absent. Any failure fails the test.
            JSONArray contacts = new JSONArray(HttpHelper.get("networking/discover", "eventid", "1001", "deviceid", DeviceUtils.getDeviceId(app)));
            for (int i = 0; i < contacts.length(); i++)
                if (contacts.getJSONObject(i).getString("id").equals(contactId)) return contacts.getJSONObject(i).getString("status");
            return "";
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void plainMessageOpensAccessCodeScreenWithMessageMarkedRead() throws Exception {
        ActivityController<LoopdAccessCodeActivity> screen = Robolectric.buildActivity(LoopdAccessCodeActivity.class).setup();
        // Pausing and stopping leaves the screen created but not visible. The plain message then
        // becomes a notification titled with the app name, and the message is stored unread.
        screen.pause().stop();
        push("message", "Welcome to the conference!", "messageId", "901");
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        waitFor(() -> "0".equals(Database.getRow("messages", "id", "901").getString("read")));

        // The tap goes through SplashPicker, which starts a singleTask screen.
        SplashPicker picker = Robolectric.buildActivity(SplashPicker.class, tapped(n)).setup().get();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode);
        // newIntent hands that intent to the existing screen. Bringing the screen back shows the
        // message in an alert dialog and marks it read.
        screen.newIntent(next).restart().resume();
        assertEquals("Welcome to the conference!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("1", Database.getRow("messages", "id", "901").getString("read"));
    }
}
