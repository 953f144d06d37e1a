/*
 * Receives Firebase Cloud Messaging callbacks. Each incoming message's data map is copied key by
 * key into a bare Intent's extras and passed, with the application context, to
 * PushUtil.handleMessage. A refreshed token is handed to a new PushUtil for registration only when
 * it is non-empty.
 */
package com.melvovio.app.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.AppConfig2;
import com.melvovio.app.utils.PushUtil;
import com.melvovio.app.utils.StringUtils;

import java.util.Map;
import java.util.Set;

public class FCMFirebaseMessagingService extends FirebaseMessagingService {

    private void handleDataMessage(RemoteMessage message) {
        if (message != null && message.getData() != null) {
            AppConfig2.Log2.log("PUSH_NOTI FCM", message.getData().toString());
            Set<String> keys;

            Map<String, String> data = message.getData();
            keys = data.keySet();

            if(keys == null)
                return;

            // Copy the push payload into intent extras
            Intent intent = new Intent();

            for (String key : keys) {
                intent.putExtra(key, data.get(key));
            }

            // The intent has no action or component and only carries the payload, so a message
            // with an empty data map still reaches PushUtil, just with no extras.
            PushUtil.handleMessage(TCApplication.getInstance().getApplicationContext(), intent);
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if(!StringUtils.isEmpty(token)) {
            PushUtil pushUtil = new PushUtil();
            pushUtil.registerToken(token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        handleDataMessage(message);

    }
}
