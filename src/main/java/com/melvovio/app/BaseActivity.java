package com.melvovio.app;

/**
 * A screen that the application tracks as the visible one while it is resumed. With
 * reloadOnResume set, coming back to the screen builds it anew.
 */
public class BaseActivity extends TCActivity {

    protected boolean reloadOnResume;
    private boolean wasPaused;

    @Override
    protected void onResume() {
        super.onResume();
        TCApplication.setCurrentActivity(this);
        if (reloadOnResume && wasPaused) {
            wasPaused = false;
            recreate();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        wasPaused = true;
        TCApplication.clearActivityVisible();
    }
}
