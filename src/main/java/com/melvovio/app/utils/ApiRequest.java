/*
 * Builder calls add parameters and set the callback. execute() then fixes the target URL and body,
 * runs the HTTP call on a pool thread, and hands one outcome back through the main-thread handler
 * of BackgroundTaskUtil. The encoded parameters are cached and dropped whenever a parameter is
 * added.
 */
package com.melvovio.app.utils;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One call to the backend. A relative path resolves through UrlBuilder. execute() calls onStart,
 * sends the request off the main thread and delivers the reply on the main thread: a JSON array or
 * object to the matching onSuccess, anything else (no connection, error status, no JSON) to
 * onError.
 */
public class ApiRequest {

    public enum HttpMethod { GET, POST }

    /**
     * Every hook is a no-op except onError, which logs. Subclasses override only what they need.
     */
    public static class ApiCallback {
        public void onStart() {
        }

        protected void onSuccess(JSONArray array) {
        }

        protected void onSuccess(JSONObject object) throws JSONException {
        }

        public void onError(String error) {
            AppConfig2.Log2.log("ApiRequest", "Request failed: " + error);
        }
    }

    private final String url;
    private final HttpMethod method;
    private final List<NameValuePair> params = new ArrayList<>();
    /**
     * Null means the parameters changed since the last encoding, so execute() encodes them again.
     */
    private String encodedParams;
    /**
     * With this default, execute() needs no null check, and failures are still logged.
     */
    private ApiCallback callback = new ApiCallback();

    /** A POST of the form parameters added later. */
    public ApiRequest(Context context, String path) {
        this(context, path, HttpMethod.POST);
    }

    public ApiRequest(Context context, String path, HttpMethod method) {
        this.url = UrlBuilder.build(path);
        this.method = method;
    }

    public ApiRequest addParam(String name, String value) {
        params.add(new BasicNameValuePair(name, value));
        // Without this reset, a parameter added after build() would be left out of the request.
        encodedParams = null;
        return this;
    }

    /** Encodes the parameters: the query string of a GET, the form body of a POST. */
    public ApiRequest build() {
        encodedParams = HttpHelper.encode(params);
        return this;
    }

    public ApiRequest setCallback(ApiCallback callback) {
        this.callback = callback;
        return this;
    }

    public void execute() {
        if (encodedParams == null) {
            build();
        }
        // A GET with parameters gets them as a query. For example, with eventid=7, getevent
        // becomes getevent?eventid=7; a URL that already has "?" is joined with "&" instead.
        final String target = method == HttpMethod.GET && !encodedParams.isEmpty()
                ? url + (url.contains("?") ? "&" : "?") + encodedParams : url;
        // A GET has no body; a POST sends the encoded form even when it is empty.
        final String body = method == HttpMethod.POST ? encodedParams : null;
        // onStart runs on the calling thread before the work is queued.
        callback.onStart();
        BackgroundTaskUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                String error = null;
                Object json = null;
                try {
                    HttpHelper.Response response = HttpHelper.request(method.name(), target, body, "application/x-www-form-urlencoded");
                    // Trimming lets a reply with leading whitespace still be recognised by its
                    // first bracket.
                    String text = response.body.trim();
                    // The status is checked first, so a JSON error body still goes to onError.
                    if (response.status >= 400) {
                        error = "HTTP " + response.status + ": " + text;
                    } else if (text.startsWith("[")) {
                        json = new JSONArray(text);
                    } else if (text.startsWith("{")) {
                        json = new JSONObject(text);
                    } else {
                        error = "No JSON in reply: " + text;
                    }
                } catch (IOException | JSONException e) {
                    // IOException comes from the transfer, JSONException from text that starts
                    // with a bracket but does not parse.
                    error = e.toString();
                }
                // Copied into finals so the main-thread Runnable can capture them.
                final String failure = error;
                final Object result = json;
                BackgroundTaskUtil.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        deliver(result, failure);
                    }
                });
            }
        });
    }

    /**
     * Exactly one hook runs. An error wins; otherwise the result is an array or an object. A
     * JSONException thrown by the callback's own object handler is turned into onError.
     */
    private void deliver(Object result, String error) {
        if (error != null) {
            callback.onError(error);
        } else if (result instanceof JSONArray) {
            callback.onSuccess((JSONArray) result);
        } else {
            try {
                callback.onSuccess((JSONObject) result);
            } catch (JSONException e) {
                callback.onError(e.toString());
            }
        }
    }
}
