package com.melvovio.app.utils;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * Asks the backend for the newest app version at start, stores it and broadcasts "appUpdate" so a
 * shown screen can update its banner.
 */
public class StartupTask {

    private final Context context;

    public StartupTask(Context context) {
        // The application context is kept so that no activity is held while the request runs.
        this.context = context.getApplicationContext();
    }

    public void execute() {
        new ApiRequest(context, "appversion", ApiRequest.HttpMethod.GET)
                .addParam("os", "android")
                .addParam("package", context.getPackageName())
                .setCallback(new ApiRequest.ApiCallback() {
                    @Override
                    protected void onSuccess(JSONObject result) {
                        String version = result.optString("version", "");
                        // A missing or empty version stores nothing and sends no broadcast.
                        if (StringUtils.isEmpty(version)) return;
                        AppUpdateHelper.storeNewestVersion(context, version);
                        // setPackage limits delivery to this app's receivers.
                        context.sendBroadcast(new Intent("appUpdate").setPackage(context.getPackageName()));
                    }
                })
                .execute();
    }
}
