/*
 * Checks one application start under Robolectric. The database has an events table and rows in the
 * ad table. A value stored under the barcode string keeps its first content through a second
 * onCreate. The launcher intent leads through SplashPicker to the access code screen.
 */
package com.melvovio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.melvovio.app.loopdcontainer.LoopdAccessCodeActivity;
import com.melvovio.app.utils.Analytics2;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import database.Database;

/** The application starts from the manifest and the launcher leads to the access code screen. */
public class AppStartTest extends AppTestCase {

    @Test
    public void startCreatesTablesKeepsFirstLaunchTimeAndShowsAccessCodeScreen() throws Exception {
        // sqlite_master lists each table once, so exactly one row means start-up created the
        // events table.
        assertEquals(1, Database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", "events").size());
        assertFalse(Database.rawQuery("SELECT * FROM ad").isEmpty());

        String key = app.getString(R.string.barcode);
        String first = Analytics2.getValue(app, "QXBw", key, "");
        assertFalse(first.isEmpty());
        // The pause moves the clock on, so a second onCreate that wrote a new value would return a
        // different string and fail the check below.
        Thread.sleep(5);
        app.onCreate();
        assertEquals(first, Analytics2.getValue(app, "QXBw", key, ""));

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashPicker.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume. SplashPicker starts its next screen during these,
        // and Robolectric records that intent instead of launching it.
        SplashPicker picker = Robolectric.buildActivity(SplashPicker.class, launch).setup().get();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(LoopdAccessCodeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(picker.isFinishing());
        // Builds the access code screen from the recorded intent, so the test fails if that screen
        // cannot start with it.
        Robolectric.buildActivity(LoopdAccessCodeActivity.class, next).setup();
    }
}
