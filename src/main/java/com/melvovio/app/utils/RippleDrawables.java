package com.melvovio.app.utils;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;

import settings.AppSettings;

public class RippleDrawables {

    /** The given colour as background, with a ripple in the theme's highlight colour on touch. */
    public static Drawable createRipple(int color) {
        // The white layer is the mask; only its alpha counts, so the ripple fills the whole
        // bounds. RippleDrawable needs API 21.
        return new RippleDrawable(ColorStateList.valueOf(AppSettings.getColor("tableviewHighlight")),
                new ColorDrawable(color), new ColorDrawable(Color.WHITE));
    }
}
