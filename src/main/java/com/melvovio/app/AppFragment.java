package com.melvovio.app;

import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import com.melvovio.app.utils.Links;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the screens hosted by the Navigator host activity. It keeps the downloads that wait for
 * the storage permission and opens them once the permission is granted.
 */
public class AppFragment extends Fragment {
    /** Intent extra: whether the host slides in (Navigator) */
    public static final String EXTRA_SLIDE_IN = "EXTRA_SLIDE_IN";
    /** Intent extra: whether the action bar shows the up navigation */
    public static final String KEY_SHOW_NAV = "KEY_SHOW_NAV";

    public final List<PendingDownload> pendingDownloads = new ArrayList<>();

    public static class PendingDownload {
        public final int requestCode;
        public final String url;

        public PendingDownload(int requestCode, String url) {
            this.requestCode = requestCode;
            this.url = url;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            granted &= result == PackageManager.PERMISSION_GRANTED;
        // Downloads waiting for this request are opened when it was granted and dropped either way.
        for (Iterator<PendingDownload> it = pendingDownloads.iterator(); it.hasNext(); ) {
            PendingDownload download = it.next();
            if (download.requestCode != requestCode)
                continue;
            it.remove();
            if (granted && getActivity() != null)
                Links.openPdf(getActivity(), download.url);
        }
    }
}
