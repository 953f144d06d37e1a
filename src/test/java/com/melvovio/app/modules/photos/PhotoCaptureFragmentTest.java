/*
 * Robolectric tests of PhotoCaptureFragment in FragmentHostActivity. A source button offers camera
 * and gallery, the result comes back to the activity, and the screen shows the photo turned
 * upright by its EXIF orientation and scaled so the long side is 1500 pixels. write acts as the
 * camera or picker by encoding a half red, half blue JPEG to the requested Uri and tagging its
 * orientation, and shown waits for the decoded bitmap. Further tests cover a picked Uri that
 * cannot be opened and a build with gallery import off, where the camera starts without a dialog
 * once permission is granted.
 */
package com.melvovio.app.modules.photos;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.melvovio.app.AppTestCase;
import com.melvovio.app.FragmentHostActivity;
import com.melvovio.app.utils.Navigator;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** The photo screen opened through Navigator; camera and picker answer as a device's would. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCaptureFragmentTest extends AppTestCase {

    private FragmentHostActivity open() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        Navigator.navigate(caller, new Intent(), PhotoCaptureFragment.class.getName(), "", Navigator.ActivityType.ActivityChild, true, false);
        // Here navigate starts the host for result, so its intent is taken from the for-result
        // queue.
        return Robolectric.buildActivity(FragmentHostActivity.class, shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Option 0 camera, 1 gallery: the request started. */
    private static IntentForResult choose(FragmentHostActivity activity, int option) {
        activity.findViewById(R.id.bt_photo_source).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, options.getListView().getCount());
        shadowOf(options).clickOnItem(option);
        // The request started by the chosen option, or null when that option starts nothing at
        // once.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** A JPEG written as a camera would: left half red, right blue, EXIF orientation. */
    private File write(Uri uri, int width, int height, int orientation) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        // Clipping to the left half before drawColor paints only that half red and leaves the
        // right half blue, so a rotation shows in pixel colours.
        canvas.clipRect(0, 0, width / 2, height);
        canvas.drawColor(Color.RED);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The test relies on the Uri's last segment naming a file in the app's external Pictures
        // directory; EXIF is then rewritten on that file directly.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), uri.getLastPathSegment());
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }

    /** Waits for the screen to show the image and checks its size. */
    private static Bitmap shown(FragmentHostActivity activity, String size) throws Exception {
        ImageView view = activity.findViewById(R.id.iv_photo);
        waitFor(() -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The size is compared as width x height, e.g. 750x1500.
        assertEquals(size, bitmap.getWidth() + "x" + bitmap.getHeight());
        return bitmap;
    }

    @Test
    public void cameraPhotoIsTurnedUprightSavedAsJpegAndShownScaled() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FragmentHostActivity activity = open();
        IntentForResult camera = choose(activity, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app.getPackageName() + ".fileprovider", output.getAuthority());
        // The image is 400 by 200 landscape tagged ROTATE_90: upright it is 200 by 400, and
        // scaling the long side to 1500 gives 750x1500.
        File file = write(output, 400, 200, ExifInterface.ORIENTATION_ROTATE_90);
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        Bitmap shown = shown(activity, "750x1500");
        // Turned a quarter clockwise: the red left half is now on top.
        assertTrue(Color.red(shown.getPixel(375, 300)) > 200 && Color.blue(shown.getPixel(375, 1200)) > 200);
        byte[] saved = Files.readAllBytes(file.toPath());
        // The file begins with the JPEG start-of-image marker FFD8 and decodes 200 wide, so the
        // upright image is written back at its own size, not the shown scale.
        assertEquals(0xFFD8, (saved[0] & 0xFF) << 8 | saved[1] & 0xFF);
        assertEquals(200, BitmapFactory.decodeByteArray(saved, 0, saved.length).getWidth());
    }

    @Test
    public void pickedLandscapeImageIsScaledToLongSide() throws Exception {
        FragmentHostActivity activity = open();
        IntentForResult picker = choose(activity, 1);
        Uri picked = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider",
                new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "picked.jpg"));
        write(picked, 400, 200, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // ORIENTATION_NORMAL keeps the image 400 by 200; scaling the long side of 400 to 1500
        // gives 1500x750.
        shown(activity, "1500x750");
    }

    @Test
    public void photoThatCannotBeOpenedEndsWithNoImageAndNoCrash() throws Exception {
        // NoFiles answers this authority, so opening the picked Uri fails.
        Robolectric.setupContentProvider(NoFiles.class, "com.google.android.apps.photos.content");
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of ending the run; the
        // previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        FragmentHostActivity activity = open();
        try {
            IntentForResult picker = choose(activity, 1);
            // Recording the threads that existed before the result lets the loop join only new
            // ones; unnamed Java threads are named Thread-N, and each is given up to five seconds.
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://com.google.android.apps.photos.content/1/photo.jpg")));
            for (Thread worker : Thread.getAllStackTraces().keySet())
                if (!before.contains(worker) && worker.getName().startsWith("Thread-")) worker.join(5000);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals("[]", crashes.toString());
        // Idling runs anything the worker posted before the image view is checked.
        ShadowLooper.idleMainLooper();
        assertNull(((ImageView) activity.findViewById(R.id.iv_photo)).getDrawable());
    }

    /** A photos provider that has no file for any Uri (ContentProvider.openFile throws FileNotFoundException). */
    public static class NoFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        /**
         * Reports an image type while having no file, so only the open step fails.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    @Config(shadows = NoCameraRoll.class)
    public void singleOptionStartsCameraWithoutDialogOnlyOncePermitted() {
        FragmentHostActivity activity = open();
        activity.findViewById(R.id.bt_photo_source).performClick();
        // With one source there is no chooser dialog; the click goes straight to a CAMERA
        // permission request.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivityForResult(); // the system's permission prompt
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial, no camera intent is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // After a grant, the same request result starts the capture intent.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /** The build flag allow_import_from_camera_roll turned off. */
    @Implements(Resources.class)
    public static class NoCameraRoll extends ShadowResources {
        @RealObject Resources real;

        @Implementation
        protected boolean getBoolean(int id) {
            // Returns false for that flag only; any other id goes to the real Resources.getBoolean
            // through the Direct reflector, which bypasses this shadow and so does not recurse
            // into it.
            return id != R.bool.allow_import_from_camera_roll && reflector(Real.class, real).getBoolean(id);
        }

        @ForType(Resources.class)
        interface Real {
            @Direct
            boolean getBoolean(int id);
        }
    }
}
