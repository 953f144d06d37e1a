package cleanup;

import android.content.Context;

import java.io.File;

/** Clears the app's cached data. */
public class Cleaner {

    public static void clear(Context context) {
        delete(context.getCacheDir());
    }

    /** Deletes what the folder holds, keeping the folder itself. */
    private static void delete(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isDirectory()) delete(file);
            file.delete();
        }
    }
}
