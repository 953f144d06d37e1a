/*
 * Builds a tappable row that inflates a checkbox layout into itself and pairs a checkbox with a
 * text label, so a tap anywhere on the row flips the box. The constructor builds and styles the
 * child views first, then applies the text and the initial check state, and attaches the listener
 * last so that it does not fire for that initial state.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.utils.UiUtils;
import com.melvovio.nhfsbleedingdisordersconference300000911.R;
import settings.AppSettings;

public class LabeledCheckBox extends LinearLayout implements View.OnClickListener {

    private TextView textView;
    private CheckBox checkBox;

    public LabeledCheckBox(Context context, String text, CompoundButton.OnCheckedChangeListener onCheckChangeListener, boolean isChecked) {
        super(context);
        initViews();
        setText(text);
        setChecked(isChecked);
        setOnCheckChangeListener(onCheckChangeListener);
    }

    /**
     * This must run before setText or setChecked, because both use the views looked up here.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.cell_checkbox, this);
        UiUtils.applyFonts(this);
        setOnClickListener(this);
        checkBox = (CheckBox) findViewById(R.id.checkbox);

        textView = (TextView) findViewById(R.id.text);
        textView.setTextSize(15);
        textView.setTextColor(AppSettings.getColor("textcolor"));

        findViewById(R.id.innerwrapper).setBackgroundDrawable(UiUtils.defaultCellBackground());
    }

    @Override
    public void onClick(View v) {
        // Toggling flips the state and calls whatever change listener the checkbox has at that
        // moment.
        checkBox.toggle();
    }

    public void setChecked(boolean isChecked) {
        checkBox.setChecked(isChecked);
    }

    public void setOnCheckChangeListener(CompoundButton.OnCheckedChangeListener onCheckChangeListener) {
        checkBox.setOnCheckedChangeListener(onCheckChangeListener);
    }

    public void setText(String text) {
        textView.setText(text);
    }

}
