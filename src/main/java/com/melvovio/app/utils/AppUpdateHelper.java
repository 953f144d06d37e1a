package com.melvovio.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.io.File;

/**
 * Compares the installed app version with the newest one the backend named (stored by
 * StartupTask), and tells when an installed update calls for a reset of the stored data.
 */
public class AppUpdateHelper {

    private static final String NEWEST_VERSION = "newestVersion";
    private static final String DATA_VERSION = "dataVersion";

    static SharedPreferences prefs(Context context) {
        // The file is named after the class, so renaming or moving the class loses the stored
        // versions.
        return context.getSharedPreferences(AppUpdateHelper.class.getName(), Context.MODE_PRIVATE);
    }

    static String installedVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // A missing version name counts as "", so compare and equals always get a string.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    static void storeNewestVersion(Context context, String version) {
        prefs(context).edit().putString(NEWEST_VERSION, version).apply();
    }

    /** True when the backend has named a version newer than the installed one. */
    public static boolean isUpdateAvailable(Context context) {
        String newest = prefs(context).getString(NEWEST_VERSION, null);
        // With no stored newest version there is no update. A stored "1.10" against an installed
        // "1.9" is true.
        return newest != null && compare(newest, installedVersion(context)) > 0;
    }

    /**
     * True when the stored data was written by another app version. The first start records the
     * version and needs no reset.
     */
    public static boolean needsDbReset(Context context) {
        String dataVersion = prefs(context).getString(DATA_VERSION, null);
        if (dataVersion == null) {
            // The first start records the installed version as the data version.
            prefs(context).edit().putString(DATA_VERSION, installedVersion(context)).apply();
            return false;
        }
        // This is an exact string match, so any change counts, older or newer, and "1.0" differs
        // from "1.0.0".
        return !dataVersion.equals(installedVersion(context));
    }

    /** Deletes the cached files (images and other downloads) and records the current version as the data version. */
    public static void clearCachedData(Context context) {
        // Only the contents of the cache directory are deleted; the directory itself stays.
        delete(context.getCacheDir());
        prefs(context).edit().putString(DATA_VERSION, installedVersion(context)).apply();
    }

    private static void delete(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null when the path is not a readable directory.
        if (files == null) return;
        for (File file : files) {
            // Contents go first, because File.delete fails on a directory that is not empty.
            if (file.isDirectory()) delete(file);
            file.delete();
        }
    }

    /** Compares dotted version numbers part by part ("1.10" is newer than "1.9"); missing parts count as 0. */
    static int compare(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? number(pa[i]) : 0;
            int y = i < pb.length ? number(pb[i]) : 0;
            // "2.0" against "2" is 0; "2.1" against "2" is 1.
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static int number(String part) {
        // Keeps a part's leading digits: "3beta" gives 3, and "rc1" gives "" and so 0.
        String digits = part.replaceAll("\\D.*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
