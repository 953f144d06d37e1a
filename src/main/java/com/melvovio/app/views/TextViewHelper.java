package com.melvovio.app.views;

import android.text.TextUtils;
import android.widget.TextView;

public class TextViewHelper {

    /** Shows at most the given number of lines, ending a cut text with an ellipsis. */
    public static void limitLines(TextView tv, int lines) {
        // Unlike Cell.setMaxLines, a count of 0 is applied as given and does not mean unlimited.
        tv.setMaxLines(lines);
        tv.setEllipsize(TextUtils.TruncateAt.END);
    }
}
