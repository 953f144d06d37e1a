/*
 * Shows a splash image chosen by device type and, on tablets, by orientation, then closes the
 * activity at the end of onCreate.
 */
package com.melvovio.app.loopdcontainer;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ImageView;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.ConnectivityChecker;
import com.melvovio.app.utils.UiUtils;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

public class LoopdContainerSplashActivity extends TCActivity {

    public void updateSplashImage() {
        final ImageView splashImageView = findViewById(R.id.splash);

        // Tablets get a landscape or portrait image matching the current orientation; other
        // devices always get the single splash image.
        if (ConnectivityChecker.isTablet(getApplicationContext())) {
            final int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                splashImageView.setImageResource(R.drawable.splash_tablet_landscape);
            } else {
                splashImageView.setImageResource(R.drawable.splash_tablet_portrait);
            }
        } else {
            splashImageView.setImageResource(R.drawable.splash);
        }
    }

    public void finishSplash() {
        finish();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Reapplied on configuration changes so the tablet image follows rotation.
        updateSplashImage();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The layout is set before updateSplashImage because that method needs the splash
        // ImageView.
        setContentView(R.layout.splash);

        updateSplashImage();

        super.onCreate(savedInstanceState);
        UiUtils.setupDefaultActionBar(this);

        // finish is called inside onCreate, so the activity closes right after it is created.
        finishSplash();
    }
}
