package com.melvovio.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvovio.app.utils.AppConfig2.Log2;
import com.melvovio.app.utils.ConnectivityChecker;

/**
 * Registered by TCApplication for connectivity changes; logs whether the device is online now.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the state at the time of the broadcast, not the intent's extras, so every
        // broadcast logs the current state.
        Log2.log("Network", ConnectivityChecker.isConnected() ? "connected" : "disconnected");
    }
}
