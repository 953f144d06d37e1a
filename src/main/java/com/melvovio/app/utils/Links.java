package com.melvovio.app.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.melvovio.app.AppFragment;

/** Hands links of detail rows (web, PDF, e-mail, phone) to the apps that open them. */
public class Links {

    /** Opens the url; a non-empty title is shown on the app chooser. */
    public static void openUrl(Fragment fragment, String url, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The chooser is used only when a non-empty title is given.
        fragment.startActivity(StringUtils.isEmpty(title) ? intent : Intent.createChooser(intent, title));
    }

    /** Opens the document in a PDF viewer, or in the browser when no viewer is installed. */
    public static void openPdf(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "application/pdf");
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Without a PDF viewer, the same URL is opened as a plain view intent with no type.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public static void sendEmail(Activity activity, String address) {
        // ACTION_SENDTO with a mailto: URI is offered only to e-mail apps.
        activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
    }

    /** Opens the dialer with the number filled in. */
    public static void callPhone(Activity activity, String number) {
        activity.startActivity(dialIntent(number));
    }

    /** Same, started from the fragment so a result comes back to it. */
    public static void callPhone(Activity activity, String number, AppFragment fragment) {
        fragment.startActivity(dialIntent(number));
    }

    private static Intent dialIntent(String number) {
        // Uri.encode escapes characters such as '#' and spaces, which would otherwise end or break
        // the tel: URI.
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number)));
    }
}
