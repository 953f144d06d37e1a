/*
 * Handles the broadcast sent by a contact-request notification action: "acceptContactRequest"
 * posts to networking/accept, and any other action posts to networking/deny, with ids taken from
 * the intent's extras. goAsync keeps the broadcast alive until one of the two callbacks calls
 * finish. The notification is cancelled at once, without waiting for the answer.
 */
package com.melvovio.app.modules.networking.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import com.melvovio.app.utils.ApiRequest;
import com.melvovio.app.utils.AppConfig2.Log2;
import com.melvovio.app.utils.DeviceUtils;
import com.melvovio.app.utils.StringUtils;

import org.json.JSONObject;

/**
 * Carries out the Accept / Deny action of a contact-request notification at the backend, then
 * removes the notification (its id is the request id).
 */
public class ActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null or unknown action counts as deny.
        String path = "acceptContactRequest".equals(intent.getAction()) ? "networking/accept" : "networking/deny";
        // finish must be called on both success and error, or the broadcast stays open.
        final PendingResult pending = goAsync();
        new ApiRequest(context, path)
                .addParam("eventid", intent.getStringExtra("eventid"))
                .addParam("deviceid", DeviceUtils.getDeviceId(context))
                .addParam("contactid", intent.getStringExtra("registrantid"))
                .addParam("requestid", intent.getStringExtra("requestid"))
                .setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    protected void onSuccess(JSONObject result) {
                        Log2.log("ActionReceiver", path + ": " + result);
                        pending.finish();
                    }

                    @Override
                    public void onError(String error) {
                        Log2.log("ActionReceiver", path + " failed: " + error);
                        pending.finish();
                    }
                })
                .execute();

        // The extra is a string parsed to the int id; an empty or missing one cancels nothing.
        String notificationId = intent.getStringExtra("notificationid");
        if (!StringUtils.isEmpty(notificationId)) {
            NotificationManagerCompat.from(context).cancel(Integer.parseInt(notificationId));
        }
    }
}
