/*
 * Styles itself once in the constructor: 12 dp padding with half below, a fixed light background,
 * the configured text colour, and the label set last.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.TextView;

import com.melvovio.app.utils.UiUtils;

import settings.AppSettings;

/** Section header row: the label in bold on a light band. */
public class Separator extends TextView {

    public Separator(Context context, String label) {
        super(context);
        int pad = UiUtils.dpToPx(12);
        setPadding(pad, pad, pad, pad / 2);
        setBackgroundColor(Color.parseColor("#f4f6f8"));
        setTextColor(AppSettings.getColor("textcolor"));
        // Falls back to the system bold face when no bold app font is loaded.
        setTypeface(UiUtils.Fonts.bold != null ? UiUtils.Fonts.bold : Typeface.DEFAULT_BOLD);
        setText(label);
    }
}
