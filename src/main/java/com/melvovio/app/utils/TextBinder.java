/*
 * Each method looks the text up in AppSettings by its key and puts it on the given view, either as
 * its text or its hint, or on a LoopdContainerButton.
 */
package com.melvovio.app.utils;

import android.view.View;
import android.widget.TextView;

import com.melvovio.app.views.loopdcontainer.LoopdContainerButton;

import settings.AppSettings;

/** Puts the configured texts (looked up by key) into views. */
public class TextBinder {

    public static void setText(TextView view, String key) {
        view.setText(AppSettings.getString(key));
    }

    public static void setText(View root, int viewId, String key) {
        // The id must name a TextView, or a subclass of it, inside root, because the found view is
        // cast.
        setText((TextView) root.findViewById(viewId), key);
    }

    public static void setButtonText(LoopdContainerButton button, String key) {
        button.setText(AppSettings.getString(key));
    }

    public static void setHint(TextView view, String key) {
        view.setHint(AppSettings.getString(key));
    }
}
