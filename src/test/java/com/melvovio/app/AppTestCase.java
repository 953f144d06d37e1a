package com.melvovio.app;

import android.net.Uri;

import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendStub;

/**
 * Base of the app's tests: the application as the manifest starts it, the backend stub on the port
 * that the app's base URL names, and the app's static state cleared after each test (Robolectric
 * keeps static fields between tests of one sandbox, a real process would start afresh).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected TCApplication app;

    @Before
    public void startApp() {
        app = (TCApplication) RuntimeEnvironment.getApplication();
        BackendStub.start(Uri.parse(app.getString(R.string.base_api_url)).getPort());
    }

    @After
    public void clearStaticState() throws Exception {
        Object db = get(database.Database.class, "db");
        if (db != null) ((android.database.sqlite.SQLiteDatabase) db).close();
        set(database.Database.class, "db", null);
        set(TCApplication.class, "instance", null);
        set(TCApplication.class, "pubNub", null);
        set(TCApplication.class, "activeEventId", "");
        set(TCApplication.class, "activityVisible", false);
        set(TCApplication.class, "currentActivity", null);
        set(com.melvovio.app.utils.UserSession.class, "instance", null);
        set(com.melvovio.app.modules.networking.NetworkingRepository.class, "instance", null);
        if (app != null) app.onAppBackgrounded();
        if (app != null) androidx.lifecycle.ProcessLifecycleOwner.get().getLifecycle().removeObserver(app);
        TCActivity.sessionData.clear();
        com.melvovio.app.utils.ChannelSync.Loader.currentConversationId = null;
        ((java.util.Map<?, ?>) get(androidx.core.content.FileProvider.class, "sCache")).clear();
    }

    /** Runs the main looper until the condition holds (background work delivers there), at most 10 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met within 10 s");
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
