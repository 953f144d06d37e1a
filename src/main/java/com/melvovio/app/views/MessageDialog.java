/*
 * newInstance stores the texts in the fragment arguments and keeps the click listener in a field.
 * onCreateDialog builds an AlertDialog from those arguments, and onMessage swaps in the new text
 * both in the arguments and in the dialog that is showing.
 */
package com.melvovio.app.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonElement;

import listeners.MessageListener;

/**
 * A message with an optional title and one button, shown by AlertDialogHelper. While it shows,
 * TCApplication hands it the realtime messages, and it shows each incoming text.
 */
public class MessageDialog extends DialogFragment implements MessageListener {

    public interface OnButtonClickListener {
        void onButtonClick(View view, MessageDialog messageDialog);
    }

    private OnButtonClickListener buttonClickListener;

    static MessageDialog newInstance(String title, String message, String buttonText,
                                     OnButtonClickListener buttonClickListener) {
        MessageDialog dialog = new MessageDialog();
        // Arguments survive the fragment being rebuilt by the fragment manager; the listener field
        // is not saved with them, so a rebuilt dialog has none.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("button", buttonText);
        dialog.setArguments(args);
        dialog.buttonClickListener = buttonClickListener;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        String button = args.getString("button");
        // Without a listener the button only closes the dialog.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(TextUtils.isEmpty(button) ? getString(android.R.string.ok) : button,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (buttonClickListener != null) {
                                    // which is the positive-button constant, so the listener gets
                                    // that button's view together with this dialog.
                                    buttonClickListener.onButtonClick(((AlertDialog) dialog).getButton(which), MessageDialog.this);
                                }
                            }
                        })
                .create();
    }

    @Override
    public void onMessage(String message, JsonElement payload) {
        // Writing into the arguments makes a rebuilt dialog show the latest message rather than
        // the first one.
        requireArguments().putString("message", message);
        AlertDialog dialog = (AlertDialog) getDialog();
        // getDialog is null before the dialog is created or after it is gone; in that case only
        // the arguments change.
        if (dialog != null) {
            dialog.setMessage(message);
        }
    }
}
