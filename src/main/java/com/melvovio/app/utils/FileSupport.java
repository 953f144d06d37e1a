package com.melvovio.app.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Storage permission for downloads and image import. From Android 10 on, apps keep to their own
 * and shared media storage without it, so there is nothing to ask there.
 */
public class FileSupport {

    /**
     * Both permissions are always asked for together.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** True while a storage permission is still to be asked for. */
    public static boolean shouldRequestStoragePermission(Context context) {
        // Q is Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return false;
        // True when either permission is still missing.
        for (String permission : STORAGE)
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                return true;
        return false;
    }

    /** Asks for both storage permissions; the answer comes to onRequestPermissionsResult. */
    public static void requestStoragePermission(Activity activity, int requestCode) {
        ActivityCompat.requestPermissions(activity, STORAGE, requestCode);
    }
}
