package com.melvovio.app.modules.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.modules.activityFeed1.SpeakerListFragment;
import com.melvovio.app.modules.networking.view.DiscoverFragment;
import com.melvovio.app.modules.photos.PhotoCaptureFragment;
import com.melvovio.app.utils.DataRow;
import com.melvovio.app.utils.Navigator;
import com.melvovio.app.utils.UiUtils;
import com.melvovio.app.utils.UserSession;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import database.Database;

/**
 * First screen of an opened event: the event's bar (title or logo) and one row per launcher
 * (module) of the event that the app has a screen for; a row opens that screen.
 */
public class BaseLauncher extends BaseActivity {

    /** Launcher type and the screen that shows it. */
    private static final String[][] MODULES = {
            {"activityfeed", Navigator.ACTIVITY_FEED},
            {"followspeaker", SpeakerListFragment.class.getName()},
            {"networking", DiscoverFragment.class.getName()},
            {"photos", PhotoCaptureFragment.class.getName()},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_launcher);
        UiUtils.setupDefaultActionBar(this);

        String eventId = UserSession.getInstance().getEventId();
        // As in the modules themselves, a "slidein" launcher view opens screens without sliding.
        final boolean slideIn = !Database.getRow("events", "id", eventId).getString("launcherview", "").equals("slidein");
        ViewGroup list = findViewById(R.id.screens_launcher_list);
        // Launchers appear in rowid order, the order their rows were stored.
        for (final DataRow launcher : Database.query("launchers", "eventid", eventId, "rowid")) {
            // Types absent from MODULES get no row at all.
            final String fragment = screenOf(launcher.getString("type", ""));
            if (fragment == null)
                continue;
            final String title = launcher.getString("title", "");
            UiUtils.addCell(list, title, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // Each screen gets the id of the launcher row that opened it as "launcherid".
                    intent.putExtra("launcherid", launcher.getString("id"));
                    Navigator.navigate(BaseLauncher.this, intent, fragment, title, Navigator.ActivityType.ActivityChild, true, slideIn);
                }
            }, null).setBackground(UiUtils.defaultCellBackground());
        }
    }

    private static String screenOf(String type) {
        // The first entry with a matching type wins.
        for (String[] module : MODULES)
            if (module[0].equals(type))
                return module[1];
        return null;
    }
}
