package com.melvovio.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

import stubs.backend.BackendStub;

/**
 * The start command (README): starts the backend stub, boots the app from its launcher as Android
 * does from the home screen, prints the texts of the screen that shows and writes its screenshot
 * to target/screenshot.png. Not part of the default test run (its name matches no test pattern).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TCApplication app = (TCApplication) RuntimeEnvironment.getApplication();
        // Same port rule as AppTestCase, so the app's requests reach the stub.
        BackendStub.start(Uri.parse(app.getString(R.string.base_api_url)).getPort());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Kept only when the launch intent names no activity; the texts and screenshot are then of
        // this empty activity.
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Follow each started activity from the launcher on, as the system would.
        while (intent != null && intent.getComponent() != null) {
            // asSubclass throws ClassCastException when the named class is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // visible() attaches the window, so the decor view is laid out and has a size for the
            // bitmap.
            activity = Robolectric.buildActivity(type, intent).setup().visible().get();
            // Runs work the screen posted, so a screen that starts the next one from a handler is
            // followed too.
            ShadowLooper.idleMainLooper();
            // Null when nothing was started, which ends the loop on this screen. An intent without
            // a component ends it as well.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        // createBitmap throws for a width or height of 0, so the view must be laid out. NATIVE
        // graphics mode makes draw produce real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // Relative to the working directory; target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }

    private static void printTexts(View view) {
        // Hidden views and everything under them are skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets.
            if (text.getText().length() > 0) System.out.println("  " + text.getText());
            else if (text.getHint() != null) System.out.println("  [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
