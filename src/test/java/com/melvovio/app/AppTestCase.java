package com.melvovio.app;

import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.melvovio.app.modules.networking.NetworkingRepository;
import com.melvovio.app.utils.ChannelSync;
import com.melvovio.app.utils.UserSession;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import database.Database;
import stubs.backend.BackendStub;

/**
 * Base of the app's tests: the application as the manifest starts it, the backend stub on the port
 * that the app's base URL names, and the app's static state cleared after each test (Robolectric
 * keeps static fields between tests of one sandbox, a real process would start afresh).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected TCApplication app;

    /** Whether this sandbox has decoded its first image (see decodeFirstImage). */
    private static boolean imageDecoded;

    /**
     * Decodes one PNG file on the main thread before any screen starts its background decodes. The
     * first native file decode runs a one-time initialisation in Robolectric's native runtime
     * (BitmapFactory.nativeIsSeekable) that hangs or aborts the JVM when two threads start it at
     * once (a device does not do this), as a Gallery with two images did.
     */
    private static void decodeFirstImage() throws IOException {
        // Static, so it survives between tests of one sandbox and the decode runs once.
        if (imageDecoded) return;
        File png = File.createTempFile("first", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A PNG on disk, because the hang is in file decodes.
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(png.getPath());
        png.delete();
        imageDecoded = true;
    }

    @Before
    public void startApp() throws IOException {
        decodeFirstImage();
        app = (TCApplication) RuntimeEnvironment.getApplication();
        // The port of the app's base URL, so the app's requests reach the stub.
        BackendStub.start(Uri.parse(app.getString(R.string.base_api_url)).getPort());
    }

    @After
    public void clearStaticState() throws Exception {
        Object db = get(Database.class, "db");
        // Closed before the field is cleared, so the next test opens a new database and no handle
        // stays open.
        if (db != null) ((SQLiteDatabase) db).close();
        set(Database.class, "db", null);
        set(TCApplication.class, "instance", null);
        set(TCApplication.class, "pubNub", null);
        set(TCApplication.class, "activeEventId", "");
        set(TCApplication.class, "activityVisible", false);
        set(TCApplication.class, "currentActivity", null);
        set(UserSession.class, "instance", null);
        set(NetworkingRepository.class, "instance", null);
        // app is still null when decodeFirstImage threw before it was assigned.
        if (app != null) app.onAppBackgrounded();
        // The process lifecycle owner outlives the test. Without this, the application of an
        // earlier test would keep getting later tests' lifecycle events.
        if (app != null) ProcessLifecycleOwner.get().getLifecycle().removeObserver(app);
        TCActivity.sessionData.clear();
        ChannelSync.Loader.currentConversationId = null;
        ((Map<?, ?>) get(FileProvider.class, "sCache")).clear();
    }

    /** Runs the main looper until the condition holds (background work delivers there), at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The time limit is 10 s. The 20 ms sleep lets background threads progress between looper
        // runs.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within 10 s");
            // Background work posts its results here, so they land only while the main looper
            // runs.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
