package com.melvovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.melvovio.app.TCApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Downloads images into a file cache (one file per URL, see getCachePath) and decodes them off the
 * main thread. Results reach the callers on the main thread.
 */
public class ImageLoader2 {

    public interface ImageLoadListener {
        void onLoaded();

        void onFailed();
    }

    public interface ImageLoadCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /** The cache file of an image URL: the MD5 of the URL in the app's image cache folder. */
    public static String getCachePath(String url) {
        File dir = new File(TCApplication.getInstance().getCacheDir(), "images");
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
            // The signum 1 keeps the digest positive and %032x keeps leading zeros, so every name
            // is exactly 32 hex digits.
            return new File(dir, String.format("%032x", new BigInteger(1, digest))).getAbsolutePath();
        } catch (NoSuchAlgorithmException | IOException e) {
            // The platform always provides MD5 and UTF-8.
            throw new IllegalStateException(e);
        }
    }

    /** The cached file of the URL, downloaded first when it is not cached yet. Blocking. */
    public static File fetch(String url) throws IOException {
        File file = new File(getCachePath(url));
        // An empty file does not count as cached, so the image is downloaded again.
        if (file.exists() && file.length() > 0) {
            return file;
        }
        file.getParentFile().mkdirs();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(HttpHelper.TIMEOUT);
        connection.setReadTimeout(HttpHelper.TIMEOUT);
        // The part file name holds the thread id, so two threads fetching the same URL never write
        // the same file. Only a complete download is renamed to the cache name, so a partial file
        // is never taken as cached.
        File part = new File(file.getPath() + "." + Thread.currentThread().getId() + ".part");
        try {
            // The status is checked first because getInputStream would throw on an error status.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            in.close();
        } finally {
            connection.disconnect();
        }
        if (!part.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
        return file;
    }

    /** Decodes the cached image of the URL, sampled down to about the given size (0 = full size). Blocking. */
    static Bitmap decode(String url, int reqWidth, int reqHeight) throws IOException {
        String path = fetch(url).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the image size into outWidth and outHeight, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles the sample while the halved image still covers the request in both directions.
        // For 4000 x 3000 and 500 x 500: 2 gives 2000 x 1500, 4 gives 1000 x 750, and 8 would give
        // 375 rows, so 4 is used. A 0 in either size keeps 1.
        while (reqWidth > 0 && reqHeight > 0
                && options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // decodeFile returns null for data it cannot decode.
        if (bitmap == null) {
            throw new IOException("Not an image: " + url);
        }
        return bitmap;
    }

    /** Loads the image synchronously as a drawable; for callers already off the main thread. */
    public static Drawable loadFromUrl(String url) throws Exception {
        return new BitmapDrawable(TCApplication.getInstance().getResources(), decode(url, 0, 0));
    }

    /** Puts the image into the cache, then tells the listener. */
    public static void load(final String url, final ImageLoadListener listener) {
        BackgroundTaskUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                boolean loaded;
                try {
                    // A null URL counts as a failure without any request.
                    loaded = url != null && decode(url, 0, 0) != null;
                } catch (IOException | RuntimeException e) {
                    AppConfig2.Log2.log("ImageLoader2", "Loading " + url + " failed: " + e);
                    loaded = false;
                }
                final boolean success = loaded;
                BackgroundTaskUtil.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        // Exactly one of the two is called, always on the main thread.
                        if (success) listener.onLoaded();
                        else listener.onFailed();
                    }
                });
            }
        });
    }

    /** Decodes the image at about the given size and hands it over; nothing is handed over when it fails. */
    public static void loadBitmap(final String url, final int reqHeight, final int reqWidth, final ImageLoadCallback callback) {
        // On failure the error is only logged and the callback is never called, so the view keeps
        // whatever it shows.
        BackgroundTaskUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // decode takes width before height, the reverse of this method's parameters.
                    final Bitmap bitmap = decode(url, reqWidth, reqHeight);
                    BackgroundTaskUtil.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            callback.onBitmapLoaded(bitmap);
                        }
                    });
                } catch (IOException | RuntimeException e) {
                    AppConfig2.Log2.log("ImageLoader2", "Loading " + url + " failed: " + e);
                }
            }
        });
    }

    public static void loadImage(ImageView view, String url) {
        loadImage(view, url, 0);
    }

    /**
     * Shows the placeholder (when not 0), then the image at the view's size. The view remembers
     * the URL it waits for, so a recycled view does not get an older image.
     */
    public static void loadImage(final ImageView view, final String url, int placeholder) {
        if (placeholder != 0) {
            view.setImageResource(placeholder);
        }
        // The tag is set even for an empty URL, so a pending load of an earlier URL is then
        // ignored.
        view.setTag(url);
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // Before layout the view's size is 0, which decodes the image at full size. The arguments
        // follow loadBitmap's height-then-width order.
        loadBitmap(url, view.getHeight(), view.getWidth(), new ImageLoadCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                // Compares against the URL the view waits for now; an older result is dropped.
                if (url.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            }
        });
    }
}
