package com.melvovio.app.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.melvovio.app.TCActivity;

/**
 * Draws what the action bar area currently shows into a bitmap: the screen's toolbar (or the
 * whole window when there is none). Before layout, only its background is drawn, at 1 x 1.
 */
public class ScreenCapture {

    public Bitmap captureScreen(Activity activity) {
        View view = activity instanceof TCActivity ? ((TCActivity) activity).getToolbar() : null;
        if (view == null)
            view = activity.getWindow().getDecorView();
        // Width or height is 0 before layout, and createBitmap throws for 0, hence 1 x 1.
        boolean laidOut = view.getWidth() > 0 && view.getHeight() > 0;
        Bitmap bitmap = Bitmap.createBitmap(laidOut ? view.getWidth() : 1, laidOut ? view.getHeight() : 1, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (laidOut) {
            view.draw(canvas);
        } else if (view.getBackground() != null) {
            Drawable background = view.getBackground();
            // Bounds match the 1 x 1 bitmap so the background fills it.
            background.setBounds(0, 0, 1, 1);
            background.draw(canvas);
        }
        return bitmap;
    }
}
