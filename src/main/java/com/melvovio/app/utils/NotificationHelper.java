package com.melvovio.app.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.melvovio.nhfsbleedingdisordersconference300000911.R;

/**
 * Posts the push notifications through NotificationManager, on one channel (API 26+). Tapping a
 * notification starts its intent; a contact request also carries Accept and Deny actions.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "push";

    /**
     * FLAG_IMMUTABLE exists from API 23 on, and newer Android versions require a mutability flag.
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
     * code.
     */
    private static final int PENDING_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);

    /**
     * A chat message; the conversation id is the notification id, so a newer message of the same
     * conversation replaces the older one.
     */
    public static void showConversation(Context context, int conversationId, String title, String message,
                                        Intent intent, int icon) {
        NotificationCompat.Builder builder = builder(context, title, message, icon, conversationId, intent)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);
        notify(context, conversationId, builder);
    }

    /**
     * A plain notification under the given numeric id.
     */
    public static void show(Context context, Intent intent, String id, String title, String message,
                            int icon, int priority) {
        // The id must be a decimal int string; otherwise NumberFormatException is thrown.
        int notificationId = Integer.parseInt(id);
        NotificationCompat.Builder builder = builder(context, title, message, icon, notificationId, intent)
                .setPriority(priority);
        notify(context, notificationId, builder);
    }

    /**
     * A contact request whose actions broadcast the given intents; each action is titled by the
     * intent's "title" extra.
     */
    public static void showContactRequest(Context context, int requestId, String title, String message,
                                          Intent[] actions, Intent intent, int icon) {
        NotificationCompat.Builder builder = builder(context, title, message, icon, requestId, intent)
                .setCategory(NotificationCompat.CATEGORY_SOCIAL);
        // All actions share requestId as request code. Intents that differ only in extras would
        // therefore map to one PendingIntent, so the actions must differ in action, data or
        // component.
        for (Intent action : actions) {
            // Icon 0 gives an action without an icon.
            builder.addAction(0, action.getStringExtra("title"),
                    PendingIntent.getBroadcast(context, requestId, action, PENDING_FLAGS));
        }
        notify(context, requestId, builder);
    }

    private static NotificationCompat.Builder builder(Context context, String title, String message, int icon,
                                                      int requestCode, Intent intent) {
        // The notification id doubles as request code, so each notification gets its own content
        // PendingIntent.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, requestCode, intent, PENDING_FLAGS));
    }

    /**
     * On API 26+ a notification posted without an existing channel is not shown.
     */
    private static void notify(Context context, int id, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists changes nothing but its name, so calling this
            // before every notify is allowed.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(id, builder.build());
    }
}
