/*
 * Exercises TCApplication's static and lifecycle behaviour. It covers PubNub clients built from an
 * event's messagingsettings row and where a delivered message appears: as a toast, in the open
 * dialog, or nowhere once the screen is paused. It also covers the event's language setting
 * becoming the locale, and the poll timer that runs the sync task while the process is in front.
 * Messages are pushed straight into the client's listener manager. The private fields pollTimer
 * and pollTask are read by reflection, so renaming them in TCApplication breaks these tests.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle.Event;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.gson.JsonPrimitive;
import com.melvovio.app.loopdcontainer.LoopdAccessCodeActivity;
import com.melvovio.app.loopdcontainer.LoopdSplashActivity;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.DimensionUtils;
import com.melvovio.app.views.AlertDialogHelper;
import com.pubnub.api.PubNub;
import com.pubnub.api.managers.ListenerManager;
import com.pubnub.api.models.consumer.pubsub.BasePubSubResult;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import database.Database;

/** Realtime messages, event language, sync polling and clean-up, through TCApplication. */
public class TCApplicationTest extends AppTestCase {

    @Test
    public void messageOfEventClientShowsAsToastOnVisibleScreen() throws Exception {
        PubNub client = clientWithKeys("1001");
        String uuid = DeviceUtils.getDeviceId(app);
        // The client uses the device id as its UUID and derives its auth key from that id, so both
        // are compared with what DeviceUtils and DimensionUtils produce.
        assertEquals(uuid, client.getConfiguration().getUuid());
        assertEquals(DimensionUtils.createAuthKey(uuid), client.getConfiguration().getAuthKey());
        assertEquals("sub-1001", client.getConfiguration().getSubscribeKey());
        // A set-up activity is resumed, which gives the app a visible screen for the toast.
        Robolectric.buildActivity(LoopdAccessCodeActivity.class).setup();
        deliver(client, "Keynote moved to Hall B");
        waitFor(() -> "Keynote moved to Hall B".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void clientNeedsKeysIsKeptPerEventAndMessagesGoToDialogOrNowhere() throws Exception {
        // Event 1002 has no messagingsettings row, so no client is made for it.
        assertNull(TCApplication.getPubNubForEvent("1002"));
        PubNub client = clientWithKeys("1001");
        // Asking again for the same event returns the same instance, while another event gets its
        // own client.
        assertSame(client, TCApplication.getPubNubForEvent("1001"));
        PubNub other = clientWithKeys("1003");
        assertNotSame(client, other);

        ActivityController<LoopdAccessCodeActivity> screen = Robolectric.buildActivity(LoopdAccessCodeActivity.class).setup();
        AlertDialogHelper.show(screen.get(), true, "Welcome");
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("MessageDialog");
        deliver(other, "Room changed");
        // While the message dialog is open, a delivered text replaces the dialog's message instead
        // of showing a toast.
        waitFor(() -> "Room changed".equals(text(dialog)));
        assertEquals(0, ShadowToast.shownToastCount());

        // After pause the screen is no longer visible, so the next message neither changes the
        // dialog nor shows a toast.
        screen.pause();
        deliver(other, "Unseen");
        assertEquals("Room changed", text(dialog));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void eventLanguageBecomesLocale() {
        Locale device = Locale.getDefault();
        // Event 999 has no language row, so the default locale is left unchanged.
        TCApplication.updateLanguage(app, "999");
        assertEquals(device, Locale.getDefault());
        // Event ids 1000 to 1002 each get one language row: zh_TW maps to TRADITIONAL_CHINESE,
        // zh_CN to SIMPLIFIED_CHINESE and de to GERMAN. Both the resources configuration and the
        // JVM default locale must follow.
        String[] languages = {"zh_TW", "zh_CN", "de"};
        Locale[] locales = {Locale.TRADITIONAL_CHINESE, Locale.SIMPLIFIED_CHINESE, Locale.GERMAN};
        for (int i = 0; i < languages.length; i++) {
            ContentValues values = new ContentValues();
            values.put("eventid", "100" + i);
            values.put("key", "language");
            values.put("value", languages[i]);
            Database.insert("settings", values);
            TCApplication.updateLanguage(app, "100" + i);
            assertEquals(locales[i], app.getResources().getConfiguration().locale);
            assertEquals(locales[i], Locale.getDefault());
        }
    }

    @Test
    public void openedEventSyncsEveryMinuteInFrontOnlyAndCacheIsClearedWithoutSession() throws Exception {
        // The process lifecycle is a LifecycleRegistry, so the test sends it process events
        // directly rather than moving activities.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        process.handleLifecycleEvent(Event.ON_RESUME);
        Robolectric.buildActivity(LoopdSplashActivity.class, new Intent(app, LoopdSplashActivity.class).putExtra("eventid", "1001")).setup();
        // Opening event 1001 on the splash screen sets pollTimer, and waitFor idles the main
        // looper until the field is set.
        waitFor(() -> field("pollTimer") != null);
        Timer first = (Timer) field("pollTimer");
        assertTrue(scheduling(first));
        // What the timer runs each minute: a row changed at the backend is fetched and stored.
        Database.delete("settings", "key = ?", "welcometext");
        // The welcometext row was deleted first so that only the sync can bring it back. Running
        // the task on its own thread and joining it performs one poll at once, without waiting for
        // the timer.
        Thread sync = new Thread((TimerTask) field("pollTask"));
        sync.start();
        sync.join();
        // After the poll, the event's stored timestamp is the one the backend stub returned.
        assertEquals("200", Database.getRow("events", "id", "1001").getString("timestamp"));
        assertEquals(1, Database.rawQuery("SELECT * FROM settings WHERE key = ?", "welcometext").size());

        long restart = System.currentTimeMillis();
        app.initSyncManager();
        // Calling initSyncManager again cancels the earlier timer, so the first timer no longer
        // takes tasks.
        assertFalse(scheduling(first));
        // A dialog over the app (pause without stop) keeps polling; the background stops it.
        process.handleLifecycleEvent(Event.ON_PAUSE);
        process.handleLifecycleEvent(Event.ON_RESUME);
        Timer second = (Timer) field("pollTimer");
        assertTrue(scheduling(second));
        process.handleLifecycleEvent(Event.ON_STOP);
        assertFalse(scheduling(second));

        // The cache file survives a return to front while sessionData holds a login entry. It is
        // deleted on a return to front with empty sessionData.
        File cached = new File(app.getCacheDir(), "image.png");
        assertTrue(cached.createNewFile());
        TCActivity.sessionData.put("login", "1");
        process.handleLifecycleEvent(Event.ON_START);
        assertTrue(scheduling((Timer) field("pollTimer")));
        // The task on the restarted timer was scheduled no earlier than the restart time taken
        // above.
        assertTrue(((TimerTask) field("pollTask")).scheduledExecutionTime() >= restart);
        assertTrue(cached.exists());
        process.handleLifecycleEvent(Event.ON_STOP);
        TCActivity.sessionData.clear();
        process.handleLifecycleEvent(Event.ON_START);
        assertFalse(cached.exists());
    }

    /**
     * Inserts a messagingsettings row with keys sub-<id> and pub-<id> and returns the client
     * TCApplication builds from that row.
     */
    private static PubNub clientWithKeys(String eventId) {
        ContentValues values = new ContentValues();
        values.put("eventid", eventId);
        values.put("pubnubsubscribekey", "sub-" + eventId);
        values.put("pubnubpublishkey", "pub-" + eventId);
        Database.insert("messagingsettings", values);
        return TCApplication.getPubNubForEvent(eventId);
    }

    /** Hands a message to the client's listeners as the SDK does when the subscription receives one. */
    private static void deliver(PubNub client, String text) {
        // Reaches the SDK's private subscriptionManager and its listenerManager by reflection. It
        // announces a message on channel event with the text as a JSON string, then idles the main
        // looper so posted UI work runs.
        ListenerManager listeners = (ListenerManager) field(field(client, "subscriptionManager"), "listenerManager");
        listeners.announce(new PNMessageResult(BasePubSubResult.builder().channel("event").build(), new JsonPrimitive(text)));
        ShadowLooper.idleMainLooper();
    }

    private static String text(DialogFragment dialog) {
        // The dialog's text sits in the android.R.id.message view, as in an AlertDialog.
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Whether the timer still takes tasks, i.e. has not been cancelled. */
    private static boolean scheduling(Timer timer) {
        try {
            // The no-op task is an hour away, so it never runs during the test. Timer.schedule
            // throws IllegalStateException once the timer has been cancelled.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 3600000L);
            return true;
        } catch (IllegalStateException cancelled) {
            return false;
        }
    }

    private Object field(String name) {
        return field(app, name);
    }

    private static Object field(Object owner, String name) {
        try {
            // Looks only at fields declared on the object's own class, not inherited ones. A
            // failed lookup becomes an AssertionError, so callers need no throws clause.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
