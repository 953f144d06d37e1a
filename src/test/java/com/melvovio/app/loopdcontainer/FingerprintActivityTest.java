/*
 * Drives the fingerprint prompt screen under Robolectric and checks what it leaves behind: flags
 * in shared preferences, tracker rows in the database and the activity result. open builds the
 * screen from paired string extras. page, settings and loginsOf read back the first pager page,
 * the "FingerPrintSettings" preferences and the count of matching login rows. The second test
 * opens the screen twice, so its second half starts with the "prompted" flag the first half
 * already stored.
 */
package com.melvovio.app.loopdcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melvovio.app.AppTestCase;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import database.Database;
import settings.AppSettings;

/** The fingerprint prompt stores the choice, logs the login and returns REQUEST_TOUCHID. */
public class FingerprintActivityTest extends AppTestCase {

    /**
     * Extras come as key, value pairs; an odd count makes extras[i + 1] throw
     * ArrayIndexOutOfBoundsException. Idling the main looper runs posted work, so the pager page
     * exists before callers look it up.
     */
    private FingerprintActivity open(String... extras) {
        Intent intent = new Intent(app, FingerprintActivity.class);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        FingerprintActivity screen = Robolectric.buildActivity(FingerprintActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * The prompt's label, image and button all sit in the pager's first child, so every view
     * lookup in the tests goes through this page.
     */
    private static View page(FingerprintActivity screen) {
        return ((ViewPager) screen.findViewById(R.id.viewerpager)).getChildAt(0);
    }

    /**
     * Reads the private preferences file where the tests expect the screen to keep its "prompted"
     * and "enabled" flags.
     */
    private SharedPreferences settings() {
        return app.getSharedPreferences("FingerPrintSettings", Context.MODE_PRIVATE);
    }

    /**
     * Counts tracker rows whose action is "login" and whose value is the given login; one enabling
     * click with a hash present yields 1.
     */
    private static int loginsOf(String login) {
        return Database.rawQuery("SELECT * FROM tracker WHERE action = ? AND value = ?", "login", login).size();
    }

    @Test
    public void enablingStoresSettingLogsLoginAndReturnsTouchId() {
        FingerprintActivity screen = open("login", "anna@example.com", "passHash", "5f4dcc3b");
        // Opening the screen alone marks the prompt as shown, before any click.
        assertTrue(settings().getBoolean("prompted", false));
        assertEquals(AppSettings.getString("login_label_enable_touchid"),
                ((TextView) page(screen).findViewById(R.id.label)).getText().toString());
        // Only a non-null color filter on the image is checked, not which color it applies.
        assertNotNull(((ImageView) page(screen).findViewById(R.id.image)).getDrawable().getColorFilter());

        page(screen).findViewById(R.id.button).performClick();
        assertTrue(settings().getBoolean("enabled", false));
        // Exactly one row: the click logs the login once, and the screen did not log it on open.
        assertEquals(1, loginsOf("anna@example.com"));
        assertEquals(LoopdLoginActivity.REQUEST_TOUCHID, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backAndMissingHashReturnTouchIdWithoutLogging() {
        // With no extras at all, back still returns REQUEST_TOUCHID and leaves "enabled" false.
        FingerprintActivity dismissed = open();
        dismissed.onBackPressed();
        assertEquals(LoopdLoginActivity.REQUEST_TOUCHID, shadowOf(dismissed).getResultCode());
        assertTrue(dismissed.isFinishing());
        assertTrue(settings().getBoolean("prompted", false));
        assertFalse(settings().getBoolean("enabled", false));

        // Without passHash, enabling still stores the flag but adds no tracker row, hence the
        // count of 0.
        FingerprintActivity screen = open("login", "anna@example.com");
        page(screen).findViewById(R.id.button).performClick();
        assertTrue(settings().getBoolean("enabled", false));
        assertEquals(0, loginsOf("anna@example.com"));
        assertEquals(LoopdLoginActivity.REQUEST_TOUCHID, shadowOf(screen).getResultCode());
    }
}
