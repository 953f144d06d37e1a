/*
 * The text, icon and spinner are stacked in the middle of the frame and shown by switching
 * visibility or alpha. The constructor applies the configured button colours, and showProgress and
 * hideProgress switch between the content and the spinner.
 */
package com.melvovio.app.views.loopdcontainer;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvovio.app.utils.UiUtils;

import settings.AppSettings;

/**
 * Rounded button of the container screens showing a text or an icon, or a spinner while its
 * request runs (then it takes no clicks).
 */
public class LoopdContainerButton extends FrameLayout {

    private final TextView textView;
    private final ImageView imageView;
    private final ProgressBar progressBar;
    /**
     * One drawable is kept as a field so that colour changes keep the 6 dp rounded corners.
     */
    private final GradientDrawable background = new GradientDrawable();

    public LoopdContainerButton(Context context) {
        this(context, null);
    }

    public LoopdContainerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = UiUtils.dpToPx(10);
        setPadding(pad, pad, pad, pad);
        background.setCornerRadius(UiUtils.dpToPx(6));
        setBackground(background);

        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(16);
        UiUtils.applyFont(textView);
        imageView = new ImageView(context);
        imageView.setVisibility(GONE);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);

        LayoutParams center = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(textView, center);
        // This is a copy, since each child needs its own LayoutParams object.
        addView(imageView, new LayoutParams(center));
        addView(progressBar, new LayoutParams(UiUtils.dpToPx(24), UiUtils.dpToPx(24), Gravity.CENTER));

        setButtonBackgroundColor(AppSettings.getColor("buttonBackgroundColor"));
        setButtonTextColor(AppSettings.getColor("textcolorButtons"));
    }

    /** Shows the text; null hides the text so that only an icon shows. */
    public void setText(CharSequence text) {
        textView.setText(text);
        // The icon is not hidden here, and setImageResource does not hide the text, so both can
        // show at once.
        textView.setVisibility(text == null ? GONE : VISIBLE);
    }

    public void setImageResource(int resId) {
        imageView.setImageResource(resId);
        imageView.setVisibility(VISIBLE);
    }

    public void setButtonTextColor(int color) {
        textView.setTextColor(color);
        imageView.setColorFilter(color);
        // Tints the icon and spinner too, so all the content shares one colour; the spinner's
        // drawable is checked first because it may be absent.
        if (progressBar.getIndeterminateDrawable() != null)
            progressBar.getIndeterminateDrawable().setTint(color);
    }

    public void setButtonBackgroundColor(int color) {
        background.setColor(color);
    }

    public void showProgress() {
        progressBar.setVisibility(VISIBLE);
        // Alpha 0 rather than GONE keeps the text and icon measured, so the button keeps its size
        // while the spinner shows.
        textView.setAlpha(0f);
        imageView.setAlpha(0f);
        setEnabled(false);
    }

    public void hideProgress() {
        progressBar.setVisibility(GONE);
        // Restores full alpha and enables the button whatever state it was in before.
        textView.setAlpha(1f);
        imageView.setAlpha(1f);
        setEnabled(true);
    }
}
