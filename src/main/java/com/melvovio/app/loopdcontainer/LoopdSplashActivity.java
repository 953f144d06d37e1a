package com.melvovio.app.loopdcontainer;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.AppConfig2;
import com.melvovio.app.utils.EventOpener;
import com.melvovio.app.utils.ImageLoader2;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import database.Database;
import settings.AppSettings;
import settings.EventSettings;

/**
 * Splash of one event (extra "eventid"): shows the event's splash image while the event is
 * downloaded and stored, then opens the event's first screen and closes. With EXTRA_OPEN_EVENT
 * false the event is only stored. A failed download still opens an event stored before.
 */
public class LoopdSplashActivity extends TCActivity {

    public static final String EXTRA_OPEN_EVENT = "openEvent";

    private String eventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_event_splash);
        getSupportActionBar().hide();
        eventId = getIntent().getStringExtra("eventid");
        showSplashImage();

        EventOpener.download(this, eventId, new EventOpener.Listener() {
            @Override
            public void onStored() {
                showSplashImage();
                finishWithEvent();
            }

            @Override
            public void onFailed(String error) {
                if (Database.getRow("events", "id", eventId).has("id")) {
                    finishWithEvent();
                } else {
                    Toast.makeText(getApplicationContext(), AppSettings.getString("general_alert_message_event_not_loaded"), Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    private void showSplashImage() {
        String url = EventSettings.getValue("splashscreeniPhone5", AppConfig2.appId, eventId);
        if (url != null)
            ImageLoader2.loadImage((ImageView) findViewById(R.id.screens_splash_image), url);
    }

    private void finishWithEvent() {
        if (getIntent().getBooleanExtra(EXTRA_OPEN_EVENT, true))
            EventOpener.openEvent(this, eventId);
        finish();
    }
}
