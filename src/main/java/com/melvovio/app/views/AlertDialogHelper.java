/*
 * All message helpers funnel into the six-argument show, which wraps the texts in a MessageDialog
 * fragment and shows it through the activity's fragment manager. showOptions instead builds a
 * plain AlertDialog from the DialogOption texts and maps the tapped row back to that option's id.
 */
package com.melvovio.app.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.melvovio.app.utils.DialogOption;

import java.util.List;

/**
 * Shows messages as a MessageDialog on the activity, and option lists as a plain list dialog.
 */
public class AlertDialogHelper {

    public interface OnOptionSelectedListener {
        void onOptionSelected(int optionId, DialogInterface dialog);
    }

    public static void show(FragmentActivity activity, boolean cancelable, String message) {
        // An empty title and a null button text and listener give a message with only the default
        // button.
        show(activity, cancelable, "", message, null, null);
    }

    public static void showWithTitle(FragmentActivity activity, boolean cancelable, String title, String message) {
        show(activity, cancelable, title, message, null, null);
    }

    public static void show(FragmentActivity activity, boolean cancelable, String title, String message,
                            String buttonText, MessageDialog.OnButtonClickListener buttonClickListener) {
        MessageDialog dialog = MessageDialog.newInstance(title, message, buttonText, buttonClickListener);
        // False keeps back presses and taps outside from closing the dialog.
        dialog.setCancelable(cancelable);
        dialog.show(activity.getSupportFragmentManager(), "MessageDialog");
    }

    /**
     * The listener gets the id of the tapped option.
     */
    public static void showOptions(Context context, final List<DialogOption> options,
                                   final OnOptionSelectedListener listener) {
        // The rows keep the list's order, so the index the dialog reports picks the matching
        // option back out of the same list.
        CharSequence[] texts = new CharSequence[options.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = options.get(i).getText();
        }
        new AlertDialog.Builder(context)
                .setItems(texts, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onOptionSelected(options.get(which).getId(), dialog);
                    }
                })
                .show();
    }
}
