package com.melvovio.app.utils;

import android.content.Context;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Blocking HTTP calls to the backend; callers run them off the main thread.
 */
public class HttpHelper {

    /**
     * Milliseconds (15 s), used for both the connect and the read timeout. ImageLoader2 uses it
     * for image downloads too.
     */
    static final int TIMEOUT = 15000;

    /** A finished call: the HTTP status and the body (the error body for a failed status). */
    static class Response {
        int status;
        String body;
    }

    /**
     * Posts the parameters as a form and returns the body, also for an error status, since the
     * backend explains a refusal in its body. Null when the backend cannot be reached.
     */
    public static String postForm(String url, List<NameValuePair> params, Context context) {
        try {
            // request does not throw for a 4xx or 5xx status, so only a failed connection or read
            // reaches the catch and yields null.
            return request("POST", url, encode(params), "application/x-www-form-urlencoded").body;
        } catch (IOException e) {
            AppConfig2.Log2.log("HttpHelper", "POST " + url + " failed: " + e.getMessage());
            return null;
        }
    }

    static String encode(List<NameValuePair> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (NameValuePair p : params) {
                // The '&' goes before every pair except the first, so there is no leading or
                // trailing separator.
                if (sb.length() > 0) sb.append('&');
                // A null value is sent as an empty value, for example "name=".
                sb.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.getValue() == null ? "" : p.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** Sends one request; body may be null (no body is written then). */
    static Response request(String method, String url, String body, String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Accept", "application/json");
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                // The bytes are UTF-8 to match the charset named in Content-Type.
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            Response response = new Response();
            response.status = connection.getResponseCode();
            // getInputStream throws for a 4xx or 5xx status, so the error stream is read instead.
            // It can be null when there is no body, which gives "".
            InputStream in = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response.body = in == null ? "" : new String(readAll(in), "UTF-8");
            return response;
        } finally {
            // Runs even when writing or reading throws.
            connection.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Name/value pairs from alternating names and values. */
    static List<NameValuePair> pairs(String... nameValues) {
        List<NameValuePair> list = new ArrayList<>();
        // A trailing name without a value is dropped. ("a", "1", "b") gives only a=1.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            list.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
        }
        return list;
    }

    /** GETs a backend path with query parameters (alternating names and values); throws for an error status. */
    public static String get(String path, String... query) throws IOException {
        String url = UrlBuilder.build(path);
        if (query.length > 0) {
            // Uses '&' when the built URL already carries a query.
            url += (url.contains("?") ? "&" : "?") + encode(pairs(query));
        }
        return check(request("GET", url, null, null));
    }

    /** POSTs form parameters (alternating names and values) to a backend path; throws for an error status. */
    public static String post(String path, String... form) throws IOException {
        return check(request("POST", UrlBuilder.build(path), encode(pairs(form)), "application/x-www-form-urlencoded"));
    }

    /** POSTs a JSON body to a backend path; throws for an error status. */
    public static String postJson(String path, String json) throws IOException {
        return check(request("POST", UrlBuilder.build(path), json, "application/json"));
    }

    private static String check(Response response) throws IOException {
        if (response.status >= 400) {
            // The backend's error body goes into the message so callers can log the reason.
            throw new IOException("HTTP " + response.status + ": " + response.body);
        }
        return response.body;
    }
}
