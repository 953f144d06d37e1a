/*
 * Exercises the access code screen end to end against the backend stub: submitting codes, the
 * splash download, the recent events list, QR scanning, the update banner and start extras. launch
 * goes through SplashPicker so the screen receives the intent the launcher path would give it, and
 * keeps the controller for lifecycle checks. next consumes one started intent per call, so an
 * assertion on a later intent only works after earlier ones have been taken. idleScreen is the
 * loading probe, and several tests wait for it after a submit to see that loading has ended.
 */
package com.melvovio.app.loopdcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.melvovio.app.AppTestCase;
import com.melvovio.app.SplashPicker;
import com.melvovio.app.TCApplication;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.AppConfig2;
import com.melvovio.app.utils.ImageLoader2;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.UserSession;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

import constants.ActivityRequestCodes;
import database.Database;
import stubs.backend.BackendStub;

/** Access code login, recent events, scanning, update banner, notification routing and opening an event. */
public class LoopdAccessCodeActivityTest extends AppTestCase {
    /**
     * Holds the controller from the most recent launch, so the last test can pause, resume, stop
     * and destroy that same screen.
     */
    private ActivityController<LoopdAccessCodeActivity> controller;

    /** The access code screen as the launcher opens it, with the given start extras. */
    private LoopdAccessCodeActivity launch(String... extras) {
        // Starts from the package's launch intent so SplashPicker picks the next screen. The value
        // "true" is put as a boolean extra and any other value as a string, which makes
        // "notificationClicked" arrive as a boolean.
        Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2)
            if (extras[i + 1].equals("true")) start.putExtra(extras[i], true); else start.putExtra(extras[i], extras[i + 1]);
        SplashPicker picker = Robolectric.buildActivity(SplashPicker.class, start).setup().get();
        controller = Robolectric.buildActivity(LoopdAccessCodeActivity.class, shadowOf(picker).getNextStartedActivity());
        return controller.setup().get();
    }

    /**
     * Pops one started intent from the application's queue and returns null when none is queued;
     * tests use null to prove nothing was opened.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertSplashOpened(String eventId) {
        Intent splash = next();
        assertEquals(LoopdSplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(eventId, splash.getStringExtra("eventid"));
    }

    /**
     * Moves the main looper clock forward by millis and runs every post that falls due within that
     * time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * pairs are column, value; every value is stored as a string.
     */
    private static void store(String table, String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put(pairs[i], pairs[i + 1]);
        Database.insert(table, values);
    }

    /** Two downloaded events, the later one stored first. */
    private static void storeEvents() {
        // The later-dated event is inserted first, so a card order with "Conference" at position 0
        // comes from the dates and not from insert order.
        store("events", "id", "1002", "name", "Workshop", "datefrom", "2026-09-03", "datafromgeteventcall", "1");
        store("events", "id", "1001", "name", "Conference", "datefrom", "2026-06-10", "datafromgeteventcall", "1");
    }

    /**
     * A code counts as saved once its appcontainer row carries a tceventid.
     */
    private static boolean saved(String code) {
        return Database.getRow("appcontainer", "accesscode", code).has("tceventid");
    }

    private static void submit(LoopdAccessCodeActivity screen, String code) {
        ((EditText) screen.findViewById(R.id.access_code_input)).setText(code);
        screen.findViewById(R.id.access_code_ok).performClick();
    }

    /**
     * Idling 10 ms lets a posted dialog appear. Dismissing it keeps the next call from reading a
     * stale dialog.
     */
    private static String shownMessage() {
        idle(10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        return shadowOf(dialog).getMessage().toString();
    }

    /** Not loading: the Go button takes clicks and the window takes touches. */
    private static boolean idleScreen(LoopdAccessCodeActivity screen) {
        // Both must hold: a disabled Go button or FLAG_NOT_TOUCHABLE on the window means a request
        // is still loading.
        return screen.findViewById(R.id.access_code_ok).isEnabled()
                && (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0;
    }

    @Test
    public void knownCodeSavesEventLoadsImagesAndOpensSplash() throws Exception {
        // The image URLs sit under the base API URL, so the stub serves them and both files can be
        // checked in the image cache.
        String base = app.getString(R.string.base_api_url);
        store("settings", "eventid", "1001", "key", "splashscreeniPhone5", "value", base + "images/splash.png");
        store("settings", "eventid", "1001", "key", "navbarTitleImage", "value", base + "images/navbar.png");
        LoopdAccessCodeActivity screen = launch();
        submit(screen, "NHF2026");
        // Loading begins at once on submit, before any response arrives.
        assertFalse(idleScreen(screen));
        waitFor(() -> saved("NHF2026"));
        assertEquals("300000911", AppConfig2.appId);
        assertEquals("1001", UserSession.getInstance().getEventId());
        // Runs two seconds of delayed posts queued after the save, before the screen is expected
        // to settle and open the splash.
        idle(2000);
        waitFor(() -> idleScreen(screen));
        assertSplashOpened("1001");
        assertTrue(new File(ImageLoader2.getCachePath(base + "images/splash.png")).length() > 0);
        assertTrue(new File(ImageLoader2.getCachePath(base + "images/navbar.png")).length() > 0);
    }

    @Test
    public void emptyUnknownAndFailedCodesShowErrorOrEndLoading() throws Exception {
        LoopdAccessCodeActivity screen = launch();
        // An empty code is refused locally: the screen never enters loading, yet the error dialog
        // still shows.
        submit(screen, "");
        assertTrue(idleScreen(screen));
        assertEquals("Invalid access code", shownMessage());

        // An unknown code does go through loading before the same message appears.
        submit(screen, "NOPE");
        assertFalse(idleScreen(screen));
        waitFor(() -> idleScreen(screen));
        assertEquals("Invalid access code", shownMessage());

        // The stub is started and stopped on the backend's port, so the request finds nothing
        // listening. The screen must still leave loading, save nothing and open nothing.
        int port = Uri.parse(app.getString(R.string.base_api_url)).getPort();
        BackendStub.start(port).stop();
        submit(screen, "NHF2026");
        assertFalse(idleScreen(screen));
        waitFor(() -> idleScreen(screen));
        assertFalse(saved("NHF2026"));
        assertNull(next());

        // A server that answers with an empty list.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Any path answers with the two bytes of "[]", matching the declared length of 2.
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("[]".getBytes());
            exchange.close();
        });
        empty.start();
        try {
            submit(screen, "NHF2026");
            assertFalse(idleScreen(screen));
            waitFor(() -> idleScreen(screen));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            empty.stop(0);
        }
        // An empty list from the server yields no event, so nothing is saved for the code.
        assertFalse(saved("NHF2026"));
    }

    @Test
    public void splashDownloadsStoresAndOpensEvent() throws Exception {
        shadowOf(app).checkActivities(true); // as on a device: an undeclared screen fails to start
        // A stored token lets the splash register it for event 1001, which the pushtoken row count
        // confirms further down.
        new PushUtil().storeToken(app, "token-1");
        LoopdSplashActivity splash = Robolectric.buildActivity(LoopdSplashActivity.class,
                new Intent(app, LoopdSplashActivity.class).putExtra("eventid", "1001")).setup().get();
        // The splash downloads in the background and finishes itself once done.
        waitFor(splash::isFinishing);
        assertEquals("1", Database.getRow("events", "id", "1001").getString("datafromgeteventcall"));
        assertEquals("Convention Center", Database.getRow("venues", "eventid", "1001").getString("name"));
        assertEquals("sub-c-demo-1001", Database.getRow("messagingsettings", "eventid", "1001").getString("pubnubsubscribekey"));
        assertEquals(BaseLauncher.class.getName(), next().getComponent().getClassName());
        assertEquals("1001", UserSession.getInstance().getEventId());
        // syncManager is private, so it is read by reflection; only non-null is checked.
        Field sync = TCApplication.class.getDeclaredField("syncManager");
        sync.setAccessible(true);
        assertTrue(sync.get(app) != null);
        // Waits here because the token row for the event can appear after the splash has finished.
        waitFor(() -> Database.countRows("pushtoken", "eventid", "1001") == 1);

        // A fresh access screen lists the one downloaded event as recent.
        RecyclerView list = launch().findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void recentEventsOpenOnTapAndEditModeRemovesThem() {
        storeEvents();
        LoopdAccessCodeActivity screen = launch();
        idle(100);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertEquals(RecyclerView.HORIZONTAL, ((LinearLayoutManager) list.getLayoutManager()).getOrientation());
        assertEquals(2, list.getAdapter().getItemCount());
        View card = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Conference", ((TextView) card.findViewById(R.id.screens_card_name)).getText().toString());
        // Outside edit mode, tapping a card opens its splash.
        card.performClick();
        assertSplashOpened("1001");

        View gear = screen.findViewById(R.id.access_code_recent_events_gear), done = screen.findViewById(R.id.access_code_recent_events_gear_done);
        gear.performClick();
        idle(100);
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals(View.GONE, gear.getVisibility());
        card = list.findViewHolderForAdapterPosition(0).itemView;
        // In edit mode, a tap opens nothing and only the delete button acts.
        card.performClick();
        assertNull(next());
        // Deleting sets the event's datafromgeteventcall to "0" instead of removing the row, and
        // the card leaves the list.
        card.findViewById(R.id.screens_card_delete).performClick();
        idle(100);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("0", Database.getRow("events", "id", "1001").getString("datafromgeteventcall"));
        // Done leaves edit mode, shows the gear again and hides the delete buttons.
        done.performClick();
        idle(100);
        assertEquals(View.VISIBLE, gear.getVisibility());
        card = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(View.GONE, card.findViewById(R.id.screens_card_delete).getVisibility());
        // Removing the last recent event hides the whole recent events wrapper.
        gear.performClick();
        idle(100);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.screens_card_delete).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.recent_events_wrapper).getVisibility());
    }

    @Test
    public void scannedQrCodeIsFilledInAndSubmitted() throws Exception {
        LoopdAccessCodeActivity screen = launch();
        screen.findViewById(R.id.access_code_qr).performClick();
        Intent scanIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(LoopdScanAccessCodeActivity.class.getName(), scanIntent.getComponent().getClassName());
        // The camera permission is granted after the scan intent is captured and before the
        // scanner is built.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        LoopdScanAccessCodeActivity scan = Robolectric.buildActivity(LoopdScanAccessCodeActivity.class, scanIntent).setup().get();

        // A preview frame (NV21) of the camera looking at a QR code.
        Camera camera = Camera.open();
        // An NV21 frame holds width*height luma bytes plus half as many chroma bytes; a 640x480
        // preview gives 460800. All bytes are set to 255 (white) and the dark QR modules are
        // written as 0 into the luma plane, offset 150 to the right and 60 down. This needs a
        // preview at least 450 wide and 360 tall, or the index runs past the frame.
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode("NHF2026", BarcodeFormat.QR_CODE, 300, 300);
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < qr.getHeight(); y++)
            for (int x = 0; x < qr.getWidth(); x++)
                if (qr.get(x, y)) frame[(y + 60) * size.width + x + 150] = 0;
        // The frame is fed straight to the preview callback instead of coming from a live camera.
        scan.onPreviewFrame(frame, camera);
        waitFor(scan::isFinishing);
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals("NHF2026", result.getStringExtra(ActivityRequestCodes.EXTRA_ACCESS_CODE));

        // Hands the scanner's result back to the access screen, which fills in the code and
        // submits it without a click.
        shadowOf(screen).receiveResult(scanIntent, shadowOf(scan).getResultCode(), result);
        assertEquals("NHF2026", ((EditText) screen.findViewById(R.id.access_code_input)).getText().toString());
        waitFor(() -> saved("NHF2026"));
    }

    @Test
    public void newerVersionShowsBannerUpdateOpensStoreElseWebAndInstalledUpdateClearsCache() throws Exception {
        // The banner appears once the backend reports a newer version than the installed one.
        View banner = launch().findViewById(R.id.linear_update_box);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        View update = ((View) banner.getParent()).findViewById(R.id.button_update_text);
        // Activity checks are off at this point, so the store link is recorded even though nothing
        // handles it.
        update.performClick();
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), next().getData());
        // With activity checks on, the store link has no handler and the web link is opened
        // instead; the fake browser entry is what lets that web intent resolve.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app.getPackageName()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = browser.activityInfo.name = "browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        update.performClick();
        assertEquals(web.getData(), next().getData());

        // The installed app is updated past the backend's newest version.
        File cached = new File(app.getCacheDir(), "images/old");
        // The non-short-circuit | runs both calls, so the check passes whether the folder or the
        // file is new.
        assertTrue(cached.getParentFile().mkdirs() | cached.createNewFile());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "10.0";
        assertEquals(View.GONE, launch().findViewById(R.id.linear_update_box).getVisibility());
        assertFalse(cached.exists());
    }

    @Test
    public void notificationAndLaunchExtrasOpenEventOrSubmitCode() throws Exception {
        // With no stored events, a notification for event 1001 opens nothing.
        launch("notificationClicked", "true", "eventid", "1001", "conversationId", "501");
        assertNull(next());

        storeEvents();
        // Once the event is stored, the same extras open its splash, as does openEventId.
        launch("notificationClicked", "true", "eventid", "1001", "conversationId", "501");
        assertSplashOpened("1001");
        launch("openEventId", "1002");
        assertSplashOpened("1002");

        // An accessCode extra fills the input and submits it without a click.
        LoopdAccessCodeActivity screen = launch("accessCode", "WORKSHOP");
        assertEquals("WORKSHOP", ((EditText) screen.findViewById(R.id.access_code_input)).getText().toString());
        waitFor(() -> saved("WORKSHOP"));

        // Back on the screen: the code is not sent again, and one update receiver stays registered.
        long receivers = updateReceivers();
        // Two pause and resume rounds leave the input empty and the receiver count unchanged, so
        // resuming neither resends the code nor registers a receiver again.
        for (int i = 0; i < 2; i++) controller.pause().resume();
        assertEquals("", ((EditText) screen.findViewById(R.id.access_code_input)).getText().toString());
        assertEquals(receivers, updateReceivers());
        // Destroying the screen unregisters its one receiver.
        controller.pause().stop().destroy();
        assertEquals(receivers - 1, updateReceivers());
    }

    private long updateReceivers() {
        // Counts registered receivers whose filter includes the "appUpdate" action.
        return shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.getIntentFilter().hasAction("appUpdate")).count();
    }
}
