/*
 * Robolectric tests of DiscoverFragment opened through Navigator with a viewmode extra, 1 for the
 * discover list and 2 for badge contacts, against the contacts event 1001 returns. Row helpers lay
 * the list out and find a contact's action button by name. Failures are read from toasts, from the
 * message argument of the MessageDialog fragment and from the view model's event stream. Switching
 * the session to event 9999 or removing the active network makes the actions fail.
 */
package com.melvovio.app.modules.networking.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.AppTestCase;
import com.melvovio.app.FragmentHostActivity;
import com.melvovio.app.modules.networking.view.viewmodel.DiscoverViewModel;
import com.melvovio.app.modules.networking.view.viewmodel.DownloadContactViewModel;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.UserSession;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The discover screen opened through Navigator, against the stub's contacts of event 1001. */
public class DiscoverFragmentTest extends AppTestCase {
    /**
     * The texts of the generic failure toast and of the no-connection dialog.
     */
    private static final String WRONG = "Something went wrong, please try again", OFFLINE = "Please check your internet connection";

    private FragmentHostActivity open(String eventId, int mode) {
        UserSession.getInstance().initEvent(app, eventId);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Navigator.navigate(caller, new Intent().putExtra("viewmode", mode), DiscoverFragment.class.getName(), "", Navigator.ActivityType.ActivityChild, true, false);
        return Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    /** The button of the row of that name; null while not listed. */
    private static TextView button(Activity activity, String firstName) {
        RecyclerView list = activity.findViewById(R.id.rv_discover);
        // A fixed 480 by 800 layout attaches the rows; a contact outside that area, or not loaded
        // yet, gives null, which callers poll on.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Matches the start of the shown name, so a first name is enough.
            if (((TextView) row.findViewById(R.id.tv_contact_name)).getText().toString().startsWith(firstName)) return row.findViewById(R.id.bt_contact_action);
        }
        return null;
    }

    private boolean shows(Activity activity, String firstName, int text) {
        TextView button = button(activity, firstName);
        return button != null && button.getText().toString().equals(app.getString(text));
    }

    private static String dialog(FragmentHostActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("MessageDialog");
        // The message argument of the dialog tagged MessageDialog, or null while no such dialog is
        // added.
        return dialog == null ? null : dialog.requireArguments().getString("message");
    }

    private void offline() {
        // A null active network is what makes the screen report no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void downloadContactModelReleasesBeforeAnyPresenterIsSet() {
        // Passes as long as release does not throw on a model that never got a presenter.
        new DownloadContactViewModel(app).release();
    }

    @Test
    public void discoverListsContactsAcceptsPendingAndRequestsOthers() throws Exception {
        FragmentHostActivity discover = open("1001", 1);
        // Omar's pending request shows Accept and Lena shows Connect; tapping both turns them into
        // Connected and Requested.
        waitFor(() -> shows(discover, "Omar", R.string.frag_accept) && shows(discover, "Lena", R.string.frag_connect));
        button(discover, "Omar").performClick();
        button(discover, "Lena").performClick();
        waitFor(() -> shows(discover, "Omar", R.string.frag_connected) && shows(discover, "Lena", R.string.frag_requested));

        FragmentHostActivity badge = open("1001", 2);
        waitFor(() -> shows(badge, "Grace", R.string.frag_connected));
        // Badge mode lists Grace as connected and leaves Lena out.
        assertNull(button(badge, "Lena"));
    }

    @Test
    public void failedActionsShowTheirMessageAndRestoreTheContact() throws Exception {
        FragmentHostActivity discover = open("1001", 1);
        waitFor(() -> button(discover, "Omar") != null);
        UserSession.getInstance().initEvent(app, "9999"); // unknown to the backend: every action fails there
        for (int i = 0; i < 4; i++) { // request and accept fail online, then offline
            String name = i % 2 == 0 ? "Lena" : "Omar";
            if (i == 2) offline();
            int toasts = ShadowToast.shownToastCount();
            button(discover, name).performClick();
            // The button stays disabled while the action runs and must be enabled again once its
            // failure is shown.
            assertFalse(button(discover, name).isEnabled());
            if (i < 2) {
                waitFor(() -> ShadowToast.shownToastCount() > toasts);
                assertEquals(WRONG, ShadowToast.getTextOfLatestToast());
            } else {
                waitFor(() -> dialog(discover) != null);
                assertEquals(OFFLINE, dialog(discover));
                ((DialogFragment) discover.getSupportFragmentManager().findFragmentByTag("MessageDialog")).dismiss();
                // Dismissing and running the pending transaction removes the dialog now, so the
                // next offline pass waits for a new dialog instead of matching this one.
                discover.getSupportFragmentManager().executePendingTransactions();
            }
            assertTrue(button(discover, name).isEnabled());
        }
        // After four failed actions, Omar's request is still pending.
        assertTrue(shows(discover, "Omar", R.string.frag_accept));
    }

    @Test
    public void badgeErrorsShowOnlyInBadgeMode() throws Exception {
        offline();
        FragmentHostActivity discover = open("9999", 1);
        // This is the fragment-scoped DiscoverViewModel the screen itself uses, so refresh and its
        // events belong to the screen.
        DiscoverViewModel model = new ViewModelProvider(discover.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).get(DiscoverViewModel.class);
        List<Object> events = new ArrayList<>();
        model.getEvents().observeForever(events::add);
        model.refresh();
        waitFor(() -> events.contains("ERROR_DISCOVER_CONTACT_FOR_BADGE_INTERNET_UNAVAILABLE"));
        // In discover mode this badge error shows only the generic toast and no dialog; in badge
        // mode the same failure opens the offline dialog.
        assertEquals(WRONG, ShadowToast.getTextOfLatestToast());
        assertNull(dialog(discover));

        FragmentHostActivity badge = open("9999", 2);
        waitFor(() -> dialog(badge) != null);
        assertEquals(OFFLINE, dialog(badge));
    }
}
