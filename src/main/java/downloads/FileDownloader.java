package downloads;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.melvovio.app.utils.AppConfig2.Log2;
import com.melvovio.app.utils.ImageLoader2;

import java.io.File;
import java.io.IOException;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import resources.ResourceHolder;

/**
 * Shares an image: downloads it into the image cache, gives the cached file the URL's file name
 * so the receiving app sees a proper name, and opens the share chooser for REQUEST_SHARE (the
 * gallery then moves the file back to its cache path). The download ends with the holder.
 */
public class FileDownloader {

    public static final int REQUEST_SHARE = 454;

    public void download(final Activity activity, final String url, final String message, ResourceHolder holder) {
        // Added to the holder so the download is ended along with it, and share does not run after
        // that.
        holder.add(Single.fromCallable(() -> {
                    File cached = ImageLoader2.fetch(url);
                    // The name is the text after the last '/': ".../img/a.jpg" gives "a.jpg".
                    File named = new File(cached.getParentFile(), url.substring(url.lastIndexOf('/') + 1));
                    // renameTo reports failure by returning false, not by throwing. Throwing here
                    // sends the failure to the error handler.
                    if (!cached.renameTo(named)) {
                        throw new IOException("Cannot rename " + cached + " to " + named);
                    }
                    return named;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(file -> share(activity, file, message),
                        error -> Log2.log("FileDownloader", "Download of " + url + " failed: " + error)));
    }

    private void share(Activity activity, File file, String message) {
        // The authority must match a provider declared as package name plus ".fileprovider", and
        // the file must lie in a path that provider exposes, or this throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (message != null) {
            send.putExtra(Intent.EXTRA_TEXT, message);
        }
        // A null chooser title gives the platform default.
        activity.startActivityForResult(Intent.createChooser(send, null), REQUEST_SHARE);
    }
}
