/*
 * Every public constructor delegates to the private one, which builds a horizontal row of left
 * icon, text and right icon, then stacks it over a one-pixel grey line; null icons are left out.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.UiUtils;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;

import settings.AppSettings;

/**
 * A row of a detail screen: optional icon, the text, optional second icon, and a separator line
 * (id sep) below.
 */
public class Cell extends LinearLayout {

    public final TextView titleView;

    public Cell(Context context, CharSequence value) {
        this(context, value, null, null, false);
    }

    public Cell(Context context, CharSequence value, Drawable drawable) {
        this(context, value, drawable, null, false);
    }

    /** A header cell has a larger text. */
    public Cell(Context context, CharSequence value, Drawable drawable, boolean header) {
        this(context, value, drawable, null, header);
    }

    public Cell(Context context, CharSequence value, Drawable leftDrawable, Drawable rightDrawable) {
        this(context, value, leftDrawable, rightDrawable, false);
    }

    private Cell(Context context, CharSequence value, Drawable left, Drawable right, boolean header) {
        super(context);
        setOrientation(VERTICAL);
        // This is 12 dp converted to pixels, used for the row padding and, halved, for the icon
        // spacing.
        int pad = UiUtils.dpToPx(12);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(pad, pad, pad, pad);
        addIcon(row, left, pad);

        titleView = new TextView(context);
        titleView.setText(value);
        // Sizes are in sp: 17 for a header and 15 otherwise.
        titleView.setTextSize(header ? 17 : 15);
        titleView.setTextColor(AppSettings.getColor("textcolor"));
        UiUtils.applyFont(titleView);
        // Zero width with weight 1 lets the text take all the space the icons leave, which pushes
        // a right icon to the row's end.
        row.addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        addIcon(row, right, pad);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        View sep = new View(context);
        // The fixed id lets callers look the line up by R.id.sep.
        sep.setId(R.id.sep);
        sep.setBackgroundColor(Color.parseColor("#dddddd"));
        addView(sep, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
    }

    private static void addIcon(LinearLayout row, Drawable drawable, int pad) {
        if (drawable == null)
            return;
        ImageView icon = new ImageView(row.getContext());
        icon.setImageDrawable(drawable);
        // Half the row padding on each side, which is 6 dp with the 12 dp pad, spaces the icon
        // from the text.
        icon.setPadding(pad / 2, 0, pad / 2, 0);
        row.addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    /** Limits the text to the given number of lines; 0 leaves it unlimited. */
    public void setMaxLines(int lines) {
        // Zero and negative counts change nothing and keep whatever limit the text view already
        // had.
        if (lines > 0) {
            titleView.setMaxLines(lines);
            titleView.setEllipsize(TextUtils.TruncateAt.END);
        }
    }
}
