/*
 * Lets the user enter or scan an access code, looks up the matching container app on the server,
 * stores it, and opens that event's splash screen. It also lists recently loaded events and shows
 * an app-update banner. A submitted code goes through submitAccessCode, whose callback saves the
 * returned row and selects the event. After a two-second delay it preloads the splash and navbar
 * images in turn, then openSplash starts the splash activity. While a request runs, the window
 * ignores touches and the OK button shows progress; hideLoading undoes both. Every onResume
 * rebuilds the layout and calls bindViews to reattach all views, listeners and the update
 * receiver.
 */
package com.melvovio.app.loopdcontainer;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melvovio.app.AventriEventsActivity;
import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.AppConfig2;
import com.melvovio.app.utils.AppUpdateHelper;
import com.melvovio.app.utils.ContainerJsonCache;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.EventOpener;
import com.melvovio.app.utils.ImageLoader2;
import com.melvovio.app.utils.NotificationRouter;
import com.melvovio.app.utils.StartupTask;
import com.melvovio.app.utils.StringUtils;
import com.melvovio.app.utils.TextBinder;
import com.melvovio.app.utils.UiUtils;
import com.melvovio.app.utils.UrlBuilder;
import com.melvovio.app.utils.UserSession;
import com.melvovio.app.views.loopdcontainer.LoopdContainerButton;
import com.melvovio.app.views.AlertDialogHelper;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import java.util.List;

import org.json.JSONArray;

import constants.ActivityRequestCodes;
import database.Database;
import settings.AppSettings;
import settings.EventSettings;

public class LoopdAccessCodeActivity extends AventriEventsActivity {

    /**
     * Rows from the events table, filled by loadRecentEvents in onCreate and onResume and again
     * whenever the adapter reports a change.
     */
    private List<DataRow> recentEvents;
    private RecyclerView recentEventsList;
    private RecentEventsAdapter recentEventsAdapter;

    /**
     * Null until the first bindViews runs; this is why hideLoading and the request's onStart check
     * okButton before using it.
     */
    private LoopdContainerButton okButton, qrButton;
    private TextView updateText;
    /**
     * Assigned anew in each bindViews; UpdateReceiver shows or hides this box when an "appUpdate"
     * broadcast arrives.
     */
    private LinearLayout updateBox;
    private Button updateButton;
    private UpdateReceiver updateReceiver;
    /**
     * Set to true once any recent event is found and never set back to false in this class. It
     * picks the layout and whether the recent-events views are bound, and it gates notification
     * routing.
     */
    private boolean hasRecentEvents;

    // ----- update receiver -----------------------------------------------------------------------
    public class UpdateReceiver extends BroadcastReceiver {
        /**
         * Ignores the intent's contents and asks AppUpdateHelper again, so the banner matches
         * whatever that helper reports when the broadcast arrives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppUpdateHelper.isUpdateAvailable(LoopdAccessCodeActivity.this)) {
                updateBox.setVisibility(View.VISIBLE);
            } else {
                updateBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handed to the adapter in bindViews. Each change reloads the rows from the database rather
     * than trusting the adapter's own copy.
     */
    private class RecentEventsListener implements RecentEventsAdapter.Listener {
        @Override
        public void onDataChanged() {
            recentEvents = loadRecentEvents();
            recentEventsAdapter.setItems(recentEvents);
            recentEventsAdapter.refreshItems();

            // An empty list hides the whole recent-events block; the layout stays the one with
            // content, as hasRecentEvents is never switched back off.
            if (recentEvents.size() == 0) {
                findViewById(R.id.recent_events_wrapper).setVisibility(View.GONE);
            } else {
                findViewById(R.id.recent_events_wrapper).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reverses the request's onStart: it stops the button's progress and clears FLAG_NOT_TOUCHABLE
     * so the window takes touches again.
     */
    private void hideLoading() {
        if (okButton != null) {
            okButton.hideProgress();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    private void openLostAccessCode() {
        startActivity(new Intent(getApplicationContext(), LoopdLostAccessCodeActivity.class));
    }

    /**
     * Used for scanned codes and for the "accessCode" launch extra; it puts the code in the field
     * and submits at once. A null code or a missing field does nothing.
     */
    private void fillAccessCode(String accesscodeString) {
        if (accesscodeString == null) return;
        EditText codeText = (EditText) findViewById(R.id.access_code_input);
        if (codeText == null) return;
        codeText.setText(accesscodeString);
        submitAccessCode();
    }

    /**
     * Second step of the open chain. When a navbar title image URL is configured for this app and
     * event it is loaded first, but openSplash runs on success and on failure alike, so a failed
     * load never stops navigation.
     */
    private void loadNavbarAndOpen(String containerappid, String eventid) {
        String url = EventSettings.getValue("navbarTitleImage", containerappid, eventid);

        // if loading an image is needed
        if (url != null) {
            ImageLoader2.load(url, new ImageLoader2.ImageLoadListener() {
                @Override
                public void onLoaded() {
                    openSplash(eventid);
                }

                @Override
                public void onFailed() {
                    openSplash(eventid);
                }
            });
        } else {
            openSplash(eventid);
        }
    }

    /**
     * First step of the open chain. With both image URLs set, the order is splash load, then
     * navbar load, then openSplash. With neither set, openSplash runs immediately.
     */
    private void loadSplashAndOpen(String containerappid, String eventid) {
        final String splashUrl = EventSettings.getValue("splashscreeniPhone5", containerappid, eventid);
        if (splashUrl != null) {
            ImageLoader2.load(splashUrl, new ImageLoader2.ImageLoadListener() {
                @Override
                public void onLoaded() {
                    loadNavbarAndOpen(containerappid, eventid);
                }

                @Override
                public void onFailed() {
                    loadNavbarAndOpen(containerappid, eventid);
                }
            });
        } else {
            // skip the saving to image
            loadNavbarAndOpen(containerappid, eventid);
        }
    }

    // ----- buttons -------------------------------------------------------------------------------

    private void submitAccessCode() {
        // An empty code gets an error dialog and no request is sent.
        final EditText codeText = (EditText) findViewById(R.id.access_code_input);
        if (codeText == null) return;
        final String accesscode = codeText.getText().toString();

        if (StringUtils.isEmpty(accesscode)) {
            AlertDialogHelper.show(this, false, AppSettings.getString("homescreen_error_invalid_code"));
            return;
        }

        // The code is appended as typed; for example, "abc" gives "containerapps?accesscode=abc",
        // which UrlBuilder.build turns into the request URL.
        final String containerappsurl = "containerapps" + "?accesscode=" + accesscode;

        // The callback's onStart turns loading on, and onError, the empty-response branch, the
        // invalid-code branch and openSplash each turn it off.
        new ApiRequest(LoopdAccessCodeActivity.this, UrlBuilder.build(containerappsurl), ApiRequest.HttpMethod.GET)
                .setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    protected void onSuccess(JSONArray array) {
                        super.onSuccess(array);

                        // An empty or null response ends the loading and changes nothing else.
                        if (array == null || array.length() == 0) {
                            hideLoading();
                            return;
                        }

                        try {
                            // An unknown code comes back as a one-element array holding JSON null.
                            // org.json stores that as JSONObject.NULL, which is not Java null but
                            // prints as "null", so [null] passes the null check and matches here.
                            if (array.length() == 1 && array.get(0) != null && array.get(0).toString().equals("null")) {
                                // "homescreen_error_invalid_code"
                                AlertDialogHelper.showWithTitle(LoopdAccessCodeActivity.this, false, "" ,AppSettings.getString("homescreen_error_invalid_code"));
                                hideLoading();
                                return;
                            }
                        } catch (Exception ex) {
                            // If reading the element fails, the error is only logged and the
                            // response is still saved and used below.
                            ex.printStackTrace();
                        }

                        // The code is stored and the JSON array cached, then the row is read back
                        // by the same access code to get tcappid and tceventid.
                        Database.saveRow("appcontainer", "accesscode", accesscode);
                        ContainerJsonCache.save("appcontainer", array);
                        final DataRow appContainer = Database.getRow("appcontainer", "accesscode", accesscode);
                        // The global app id is set before the session selects the event.
                        AppConfig2.appId = appContainer.getString("tcappid");
                        final String eventid = appContainer.getString("tceventid");

                        UserSession.getInstance().selectEvent(LoopdAccessCodeActivity.this, eventid);

                        // Save selected event
                        AppSettings.saveEvent(appContainer.getString("tcappid"), appContainer.getString("tceventid"));
                        AppSettings.saveEventIds(appContainer.getString("tcappid"), appContainer.getString("tceventid"));

                        // Open the event after a short delay
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                openEventFromResponse(appContainer);
                            }
                        }, 2000);
                    }

                    private void openEventFromResponse(DataRow appContainer) {
                        loadSplashAndOpen(appContainer.getString("tcappid"), appContainer.getString("tceventid"));
                    }

                    @Override
                    public void onError(String errorString) {
                        super.onError(errorString);
                        // Ending the loading state here lets the user edit the code and try again.
                        hideLoading();
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        if (okButton != null) {
                            okButton.showProgress();
                        }
                        // Blocks touches on the whole window, so no button or field reacts until
                        // hideLoading clears the flag.
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                })
                .execute();
    }

    private void openSplash(String eventId) {
        Intent splashIntent = new Intent(this, LoopdSplashActivity.class);
        splashIntent.putExtra("eventid", eventId);
        startActivity(splashIntent);
        // Loading is cleared after the splash starts, so this screen is usable again when the user
        // comes back to it.
        hideLoading();
    }

    /**
     * Only events stored from the get-event call are listed. GROUP BY id gives one row per event
     * id, sorted by start date and then name. bindViews scrolls to the adapter's last position.
     */
    private List<DataRow> loadRecentEvents() {
        String sql = "SELECT * " +
                "FROM events " +
                "WHERE datafromgeteventcall = '1' " +
                "GROUP BY id " +
                "ORDER BY datefrom ASC, name ASC";
        return Database.rawQuery(sql);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the QR scanner's result is handled, and only when it carries an access code;
        // fillAccessCode then submits it.
        if (requestCode == ActivityRequestCodes.SCAN_QR && data != null) {
            if (data.hasExtra(ActivityRequestCodes.EXTRA_ACCESS_CODE)) {
                fillAccessCode(data.getStringExtra(ActivityRequestCodes.EXTRA_ACCESS_CODE));
            }
        }
    }

    // ----- lifecycle -----------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset the stored timestamps if the database needs a reset.
        if (AppUpdateHelper.needsDbReset(this)) {
            ContentValues values = new ContentValues();
            values.put("timestamp", "0");
            Database.insert("events", values);
            Database.insert("app", values);

            // Clear the cached data.
            AppUpdateHelper.clearCachedData(this);
        }



        // Creating the receiver here means the first onResume has one to pass to
        // unregisterReceiver. That call throws IllegalArgumentException because the receiver was
        // never registered, and the exception is caught.
        updateReceiver = new UpdateReceiver();
        // Runs on each creation of this activity, before the recent events are read.
        new StartupTask(this).execute();


        // Worked out here as well as in onResume because the notification check just below runs
        // before the first onResume.
        recentEvents = loadRecentEvents();
        if (recentEvents.size() > 0)
            hasRecentEvents = true;

        // A tapped notification is routed only when recent events exist; otherwise the intent is
        // ignored.
        if (getIntent().getBooleanExtra("notificationClicked", false) && hasRecentEvents) {
            String eventId = getIntent().getStringExtra("eventid");
            String conversationId = getIntent().getStringExtra("conversationId");
            NotificationRouter.route(this, getIntent(), eventId, conversationId);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (updateReceiver != null) {
            try {
                // The catch covers the case where the receiver is not registered at that moment.
                unregisterReceiver(updateReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        AppConfig2.Log2.log("FRD_FROMURL", "LoopdAccessCodeActivity ON NEW INtent");

        // The notification text is shown in a plain dialog, and the message with that id is marked
        // read, with single quotes doubled inside the id. With no "messageid" extra, the null
        // concatenates as text and the clause becomes id == 'null'.
        if (newIntent.hasExtra("notification")) {
            // show the message
            String message = newIntent.getStringExtra("notification");
            String messageid = null;
            if (newIntent.hasExtra("messageid")) {
                messageid = newIntent.getStringExtra("messageid");
            }

            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();

            //mark the message as read
            ContentValues cv = new ContentValues();
            cv.put("read", "1");
            Database.update("messages", cv, "id == '" + (messageid == null ? null : messageid.replace("'", "''")) + "'");
        }

        // This uses the new intent directly. Because setIntent is not called, getIntent() in
        // bindViews still returns the intent that first created the activity.
        if (newIntent.getBooleanExtra("notificationClicked", false) && hasRecentEvents) {
            String eventId = newIntent.getStringExtra("eventid");
            String conversationId = newIntent.getStringExtra("conversationId");
            NotificationRouter.route(this, newIntent, eventId, conversationId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloaded on each resume, so events added while away can switch to the layout with
        // content; an empty result leaves the flag as it was.
        recentEvents = loadRecentEvents();
        if (recentEvents.size() > 0)
            hasRecentEvents = true;

        if (hasRecentEvents) {
            // setContentView replaces the whole view tree, so every view field and listener has to
            // be bound again, which bindViews does next.
            setContentView(R.layout.layout_loopd_login_with_content);
        } else {
            setContentView(R.layout.layout_loopd_login);
        }


        bindViews();

        // Registered here, and unregistered in onDestroy. Each resume unregisters the receiver of
        // the last resume before it registers a new one, so only one is ever registered.
        try {
            unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException e) {
        }
        updateReceiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter("appUpdate");
        this.registerReceiver(updateReceiver, filter);
    }

    /**
     * Called after every setContentView in onResume. It sets texts and listeners, sets up the
     * recent-events views when hasRecentEvents is true, handles launch extras, and sets up the
     * update banner.
     */
    public void bindViews() {
        TextBinder.setText((TextView) findViewById(R.id.access_code_label), "homescreen_label_access_code");
        TextBinder.setText((TextView) findViewById(R.id.access_code_or), "homescreen_label_or");
        TextBinder.setButtonText((LoopdContainerButton) findViewById(R.id.access_code_ok), "homescreen_action_go");
        TextBinder.setText((TextView) findViewById(R.id.access_code_lost), "homescreen_action_lost_access_code");
        // The QR button starts the scanner for a result; onActivityResult receives the scanned
        // code.
        qrButton = (LoopdContainerButton) findViewById(R.id.access_code_qr);
        qrButton.setContentDescription(AppSettings.getString("general_action_scan"));
        qrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent qrIntent = new Intent(getApplicationContext(), LoopdScanAccessCodeActivity.class);
                startActivityForResult(qrIntent, ActivityRequestCodes.SCAN_QR);
            }
        });

        if (hasRecentEvents) {
            // With recent events the QR button shows only the scan icon, with no text.
            qrButton.setText(null);
            qrButton.setImageResource(R.drawable.qr_scan);
            TextBinder.setText((TextView) findViewById(R.id.access_code_recent_events), "homescreen_label_recent_events");
        } else {
            TextBinder.setButtonText((LoopdContainerButton) findViewById(R.id.access_code_qr), "homescreen_action_scan_code");
        }

        findViewById(R.id.access_code_lost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLostAccessCode();
            }
        });
        okButton = (LoopdContainerButton) findViewById(R.id.access_code_ok);
        okButton.setContentDescription(AppSettings.getString("homescreen_action_go"));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitAccessCode();
            }
        });

        if (hasRecentEvents) {
            // A horizontal, fixed-size list whose adapter gets the rows already loaded in onResume
            // and the listener that reloads them.
            recentEventsList = findViewById(R.id.recyclerView);
            recentEventsList.setHasFixedSize(true);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
            recentEventsList.setLayoutManager(linearLayoutManager);
            recentEventsAdapter = new RecentEventsAdapter(this, recentEvents, new RecentEventsListener());
            recentEventsList.setAdapter(recentEventsAdapter);
            // The scroll runs only when the adapter has at least one event.
            if (recentEventsAdapter.getEventCount() > 0)
                recentEventsList.scrollToPosition(recentEventsAdapter.getLastItemPosition());

            TextView doneButton = (TextView) findViewById(R.id.access_code_recent_events_gear_done);
            // The gear and done controls swap visibility with each other and switch the adapter
            // into and out of edit mode; done starts hidden.
            doneButton.setVisibility(View.GONE);
            TextBinder.setText(doneButton, "general_action_done");

            View gear = findViewById(R.id.access_code_recent_events_gear);
            gear.setContentDescription(AppSettings.getString("general_action_edit"));
            gear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.access_code_recent_events_gear_done).setVisibility(View.VISIBLE);
                    findViewById(R.id.access_code_recent_events_gear).setVisibility(View.GONE);
                    recentEventsAdapter.enterEditMode();
                }
            });

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    findViewById(R.id.access_code_recent_events_gear).setVisibility(View.VISIBLE);
                    findViewById(R.id.access_code_recent_events_gear_done).setVisibility(View.GONE);
                    recentEventsAdapter.exitEditMode();
                }
            });
        }



        // FOR targeting a specific event with a provided access code
        final Intent launchIntent = getIntent();
        // Removed after use, because bindViews runs on every resume and would submit it again.
        if (launchIntent.hasExtra("accessCode")) {
            // fillAccessCode submits the code, so a launch with "accessCode" starts the lookup
            // without a tap.
            fillAccessCode(launchIntent.getStringExtra("accessCode"));
            launchIntent.removeExtra("accessCode");
        }

        if (launchIntent.hasExtra("openEventId")) {
            // The auto-open flag defaults to false when the launch intent does not set it.
            EventOpener.open(this, launchIntent.getStringExtra("openEventId"), launchIntent.getBooleanExtra(EventOpener.EXTRA_AUTO_OPEN, false));
            launchIntent.removeExtra("openEventId");
        }



        // update notifier
        updateText = findViewById(R.id.text_view_update_text);

        // The banner texts are set on every bind because each resume inflates a fresh layout.
        UiUtils.applyFont(updateText);
        updateText.setText(AppSettings.getString("update_app_label_update_available_android"));
        updateButton =  findViewById(R.id.button_update_text);
        updateButton.setText(AppSettings.getString("update_app_action_update"));
        updateBox = findViewById(R.id.linear_update_box);
        // Sets the banner's starting state; after that, UpdateReceiver changes it when an
        // "appUpdate" broadcast arrives.
        if (AppUpdateHelper.isUpdateAvailable(this)) {
            updateBox.setVisibility(View.VISIBLE);
        } else {
            updateBox.setVisibility(View.GONE);
        }

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String appPackageName = view.getContext().getPackageName(); // getPackageName() from Context or Activity object
                // Tries the store app's market link first; if no activity can handle it, the same
                // package id is opened as a web page.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
    }
}
