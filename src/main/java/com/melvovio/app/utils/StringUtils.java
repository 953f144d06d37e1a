package com.melvovio.app.utils;

import android.content.Context;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        // trim removes characters up to U+0020, so a whitespace-only text is blank but not empty.
        return s == null || s.trim().length() == 0;
    }

    /** Joins the texts that are not empty with the separator. */
    public static String join(String separator, String... texts) {
        StringBuilder sb = new StringBuilder();
        for (String text : texts) {
            // Null and "" are skipped, but " " is kept.
            if (isEmpty(text)) continue;
            if (sb.length() > 0) sb.append(separator);
            sb.append(text);
        }
        return sb.toString();
    }

    /** First and last name with a space between, leaving out a missing part. */
    public static String joinNames(String firstName, String lastName) {
        return join(" ", firstName, lastName);
    }

    /** Upper-case first letters of the first two words, e.g. "Ann van Dijk" gives "AV". */
    public static String getInitials(String name) {
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            // Trimming first keeps leading spaces from giving an empty first word; split then cuts
            // at runs of whitespace. Null or "" gives "".
            for (String word : name.trim().split("\\s+")) {
                // Stops after two letters.
                if (word.length() > 0 && sb.length() < 2) sb.append(word.charAt(0));
            }
        }
        // Uses the default locale, so the result can differ between device languages.
        return sb.toString().toUpperCase();
    }

    public static String getInitials(String firstName, String lastName) {
        return getInitials(joinNames(firstName, lastName));
    }

    /**
     * Fills the private store with the app's key pieces, kept in their hidden form as they are;
     * nothing is decoded here.
     */
    public static void initStore(Context context) {
        // apply writes to disk in the background; the values can be read back at once.
        context.getSharedPreferences(Constants.prefix + "S", Context.MODE_PRIVATE).edit()
                .putString(Constants.prefix + "a", UiUtils.getEncodedAppId())
                .putString(Constants.prefix + "k", PushUtil.getSenderKey())
                .putString(Constants.prefix + "v", PushUtil.getInitVector())
                .apply();
    }
}
