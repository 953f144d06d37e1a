/*
 * Answers two device questions: whether the active network is connected, read through the
 * application instance so no context is passed, and whether the screen size class marks a tablet.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melvovio.app.TCApplication;

/** Network state and device class. */
public class ConnectivityChecker {

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) TCApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network counts as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A large or extra-large screen counts as a tablet. */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size bits. LARGE and XLARGE pass the check; SMALL and NORMAL do
        // not.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
