package com.melvovio.app.views;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.Toolbar;

import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.UiUtils;

import settings.AppSettings;

/**
 * Toolbar in the theme's navbar colours: title and navigation icon take the navigation colour.
 * When it is given a screen, a change of its width rebuilds that screen's bar so the logo image
 * is drawn for the new width.
 */
public class ColouredToolbar extends Toolbar {

    private TCActivity logoResizeListener;

    public ColouredToolbar(Context context) {
        this(context, null);
    }

    public ColouredToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(AppSettings.getColor("navbarColor"));
        setTitleTextColor(AppSettings.getColor("navigationColor"));
    }

    public void setNavBarLogoResizeListener(TCActivity activity) {
        logoResizeListener = activity;
    }

    @Override
    public void setNavigationIcon(Drawable icon) {
        if (icon != null) {
            // mutate() so the tint does not spread to other drawables that share the same state.
            icon = icon.mutate();
            icon.setColorFilter(AppSettings.getColor("navigationColor"), PorterDuff.Mode.SRC_IN);
        }
        super.setNavigationIcon(icon);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // An old width of 0 means the first layout, which needs no rebuild. Only width changes
        // count. Height changes are ignored.
        if (logoResizeListener != null && oldw != 0 && w != oldw)
            UiUtils.setupDefaultActionBar(logoResizeListener);
    }
}
