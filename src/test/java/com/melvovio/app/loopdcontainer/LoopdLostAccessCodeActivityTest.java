/*
 * Checks the lost access code screen against the backend stub, which serves one answer per
 * regional backend. send fills in the address and submits. awaitDialog waits for the background
 * work to re-enable the form, then returns the "MessageDialog" fragment's dialog, or null. The
 * outcomes covered are sent, not found, rejected by the server, offline, and refused by the local
 * address check, along with whether the OK button closes the screen.
 */
package com.melvovio.app.loopdcontainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.melvovio.app.AppTestCase;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import settings.AppSettings;

/** The lost access code screen asks every regional backend and shows the outcome. */
public class LoopdLostAccessCodeActivityTest extends AppTestCase {

    /**
     * Rebuilt by open in each test; every helper reads this field.
     */
    private LoopdLostAccessCodeActivity screen;

    /**
     * The intent may be null, which builds the screen without extras.
     */
    private void open(Intent intent) {
        screen = Robolectric.buildActivity(LoopdLostAccessCodeActivity.class, intent).setup().get();
    }

    private EditText input() {
        return screen.findViewById(R.id.access_code_lost_email_input);
    }

    /**
     * FLAG_NOT_TOUCHABLE on the window marks the loading state, together with a disabled input.
     */
    private boolean touchBlocked() {
        return (screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
    }

    private void send(String email) {
        input().setText(email);
        screen.findViewById(R.id.access_code_lost_submit_button).performClick();
    }

    /** Waits for the background task to release the form; the dialog it showed, or null. */
    private AlertDialog awaitDialog() throws InterruptedException {
        // The input comes back enabled once requests end. Idling then commits the dialog fragment,
        // and touch must be unblocked by then.
        waitFor(() -> input().isEnabled());
        ShadowLooper.idleMainLooper();
        assertFalse(touchBlocked());
        DialogFragment shown = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("MessageDialog");
        return shown == null ? null : (AlertDialog) shown.getDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void addressKnownInOneRegionIsSentAndOkCloses() throws Exception {
        // Opens the screen from the access code screen's lost code link, the way a user reaches
        // it.
        LoopdAccessCodeActivity codeScreen = Robolectric.buildActivity(LoopdAccessCodeActivity.class).setup().get();
        codeScreen.findViewById(R.id.access_code_lost).performClick();
        open(shadowOf(codeScreen).getNextStartedActivity());
        assertEquals(AppSettings.getString("lostcode_label_lost_access_code"),
                ((TextView) screen.findViewById(R.id.access_code_lost_label)).getText().toString());

        send("eu.attendee@example.com"); // only the eu region knows it, the other five answer not found
        // While the regions are being asked, the input is disabled and the window ignores touches.
        assertFalse(input().isEnabled());
        assertTrue(touchBlocked());
        AlertDialog dialog = awaitDialog();
        assertEquals(AppSettings.getString("lostcode_label_email_sent"), message(dialog));
        // After a sent message, OK closes the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void notFoundAndRejectedAddressShowTheirTextAndStay() throws Exception {
        open(null);
        send("nobody@example.com");
        AlertDialog dialog = awaitDialog();
        assertEquals(AppSettings.getString("lostcode_label_not_found"), message(dialog));
        // After not found, OK dismisses the dialog but the screen stays open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(screen.isFinishing());

        send("nobody@example.c"); // passes the local check, every region answers "Parameter not set"
        assertEquals(AppSettings.getString("general_alert_message_provide_valid_email"), message(awaitDialog()));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void offlineAsksNoRegionAndShowsNothing() throws Exception {
        // A null active network makes the screen ask no region, so no dialog is ever added.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        open(null);
        send("attendee@example.com"); // any region asked would answer sent
        assertNull(awaitDialog());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void emptyOrMalformedAddressIsRefusedLocally() {
        open(null);
        // Both addresses fail the local check: a toast appears and the form never enters loading.
        for (String email : new String[] {"", "attendee@example"}) {
            send(email);
            assertEquals(AppSettings.getString("general_alert_message_provide_valid_email"), ShadowToast.getTextOfLatestToast());
            assertTrue(input().isEnabled());
            assertFalse(touchBlocked());
        }
    }
}
