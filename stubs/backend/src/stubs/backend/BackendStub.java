/*
 * Stand-in for the app's backend REST API (the regional servers named by the base_api_url_*
 * strings). One small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver only) that keeps its
 * data in memory, seeded from stubs/backend/data.json (or the file named by the system property
 * "backend.data"), and answers every path the app calls by looking that data up. Regions are path
 * prefixes: http://127.0.0.1:<port>/<region>/<path>. Not part of the app.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BackendStub {

    private final HttpServer server;
    private final int port;
    private final JSONObject data;
    /** Per device and event: follows, subscriptions, contact states ("device|event|kind|id" -> value). */
    private final Map<String, String> deviceState = new HashMap<>();
    /** Push registrations ("event|token" -> registration) and synced meta values per event. */
    private final Map<String, JSONObject> registrations = new HashMap<>();
    private final Map<String, JSONObject> metaValues = new HashMap<>();

    private BackendStub(HttpServer server, int port, JSONObject data) {
        this.server = server;
        this.port = port;
        this.data = data;
    }

    /**
     * Starts the server on the port, or returns the one already running there. The running
     * server is kept in the system properties, so that another class loader (Robolectric loads
     * test classes per sandbox) finds it too.
     */
    public static synchronized BackendStub start(int port) {
        Object running = System.getProperties().get(key(port));
        if (running instanceof HttpServer) return new BackendStub((HttpServer) running, port, null);
        try {
            String file = System.getProperty("backend.data", "stubs/backend/data.json");
            JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            BackendStub stub = new BackendStub(server, port, data);
            server.createContext("/", stub::handle);
            server.start();
            System.getProperties().put(key(port), server);
            return stub;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Backend stub cannot start on port " + port, e);
        }
    }

    public void stop() {
        synchronized (BackendStub.class) {
            server.stop(0);
            System.getProperties().remove(key(port));
        }
    }

    private static String key(int port) {
        return "stubs.backend.BackendStub." + port;
    }

    public static void main(String[] args) {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }

    // ----- request handling ----------------------------------------------------------------------

    private static class Reply extends Exception {
        final int status;
        final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status;
        byte[] body;
        String type = "application/json; charset=utf-8";
        try {
            String[] parts = exchange.getRequestURI().getRawPath().replaceFirst("^/", "").split("/", 2);
            JSONObject region = data.getJSONObject("regions").optJSONObject(parts[0]);
            if (region == null || parts.length < 2) throw new Reply(404, error("Unknown region"));
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            String input = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) params.putAll(parse(input));
            String base = "http://127.0.0.1:" + port + "/" + parts[0] + "/";
            if (parts[1].startsWith("images/")) {
                String image = data.getJSONObject("images").optString(parts[1].substring(7), null);
                if (image == null) throw new Reply(404, error("No image"));
                body = Base64.getDecoder().decode(image);
                type = "image/png";
            } else {
                body = route(parts[1], region, params, input).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
            }
            status = 200;
        } catch (Reply reply) {
            status = reply.status;
            body = reply.body.getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
            body = error("Bad JSON: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String route(String path, JSONObject region, Map<String, String> p, String input) throws Reply, JSONException {
        switch (path) {
            case "containerapps": {
                JSONArray rows = new JSONArray();
                for (JSONObject row : each(region.getJSONArray("containerapps"))) {
                    if (row.getString("accesscode").equalsIgnoreCase(p.getOrDefault("accesscode", ""))) {
                        JSONObject copy = new JSONObject(row.toString());
                        copy.remove("emails");
                        rows.put(copy);
                    }
                }
                // No match is a list holding one JSON null.
                return rows.length() == 0 ? "[null]" : rows.toString();
            }
            case "accesscode/lost": {
                String email = p.getOrDefault("email", "");
                // A missing or unusable address (the top-level domain must be letters) is not set.
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}"))
                    throw new Reply(400, error400("Parameter not set"));
                for (JSONObject row : each(region.getJSONArray("containerapps"))) {
                    JSONArray emails = row.optJSONArray("emails");
                    for (int i = 0; emails != null && i < emails.length(); i++) {
                        if (emails.getString(i).equalsIgnoreCase(email))
                            return new JSONObject().put("httpstatus", "200").put("message", "E-mail sent").toString();
                    }
                }
                throw new Reply(400, error400("No events with accesscode for this e-mail address found."));
            }
            case "appversion":
                return new JSONObject().put("version", data.getJSONObject("appversion").getString(p.getOrDefault("os", "android"))).toString();
            case "getevent": {
                JSONObject result = new JSONObject().put("events", new JSONArray());
                JSONObject event = region.getJSONObject("events").optJSONObject(required(p, "eventid"));
                // An unknown event is a reply without event rows.
                if (event == null) return result.toString();
                JSONObject tables = event.getJSONObject("tables");
                for (String table : keys(tables)) result.put(table, tables.getJSONArray(table));
                return result.toString();
            }
            case "sync": {
                long since = Long.parseLong(p.getOrDefault("timestamp", "0"));
                JSONObject event = event(region, p), tables = event.getJSONObject("tables"), changed = new JSONObject();
                long newest = since;
                // A row without its own "modified" time was last changed with the event (its timestamp).
                String created = tables.getJSONArray("events").getJSONObject(0).optString("timestamp", "0");
                for (String table : keys(tables)) {
                    for (JSONObject row : each(tables.getJSONArray(table))) {
                        long modified = Long.parseLong(row.optString("modified", row.optString("timestamp", created)));
                        if (modified > since) {
                            if (!changed.has(table)) changed.put(table, new JSONArray());
                            changed.getJSONArray(table).put(row);
                        }
                        newest = Math.max(newest, modified);
                    }
                }
                return new JSONObject().put("timestamp", String.valueOf(newest)).put("tables", changed).toString();
            }
            case "push/register": {
                JSONObject event = event(region, p);
                String token = required(p, "token");
                String key = p.get("eventid") + "|" + token;
                JSONObject registration = registrations.get(key);
                if (registration == null) {
                    registration = new JSONObject().put("id", String.valueOf(registrations.size() + 1));
                    registrations.put(key, registration);
                }
                registration.put("eventid", p.get("eventid")).put("token", token).put("deviceid", p.get("deviceid"))
                        .put("os", p.get("os")).put("lang", p.get("lang")).put("isdisabled", event.optString("pushdisabled", "0"));
                return registration.toString();
            }
            case "channels":
                return list(event(region, p), "channels").toString();
            case "messages":
                return list(event(region, p), "messages").toString();
            case "activityfeed/topics":
                return withState(list(event(region, p), "topics"), p, "topic", "Subscribed").toString();
            case "activityfeed/subscribe":
                return setState(list(event(region, p), "topics"), p, "topic", required(p, "topicid"), "Subscribed", required(p, "subscribe")).toString();
            case "activityfeed/posts": {
                JSONArray posts = new JSONArray();
                for (JSONObject post : each(list(event(region, p), "posts"))) {
                    if (!p.containsKey("topicid") || p.get("topicid").equals(post.optString("topicid"))) posts.put(post);
                }
                return posts.toString();
            }
            case "speakers":
                return withState(list(event(region, p), "speakers"), p, "speaker", "Following").toString();
            case "speakers/follow":
                return setState(list(event(region, p), "speakers"), p, "speaker", required(p, "speakerid"), "Following", required(p, "follow")).toString();
            case "networking/discover":
                return withState(list(event(region, p), "contacts"), p, "contact", "status").toString();
            case "networking/badgecontacts":
                return withState(list(event(region, p), "badgecontacts"), p, "contact", "status").toString();
            case "networking/request":
            case "networking/accept":
            case "networking/deny": {
                JSONObject event = event(region, p);
                JSONArray contacts = new JSONArray(list(event, "contacts").toString());
                for (JSONObject contact : each(list(event, "badgecontacts"))) contacts.put(contact);
                String status = path.endsWith("request") ? "requested" : path.endsWith("accept") ? "accepted" : "denied";
                JSONObject contact = setState(contacts, p, "contact", required(p, "contactid"), "status", status);
                return new JSONObject().put("id", contact.getString("id")).put("status", status).toString();
            }
            case "metavalues": {
                String eventId = event(region, p).getJSONObject("tables").getJSONArray("events").getJSONObject(0).getString("id");
                JSONObject stored = metaValues.computeIfAbsent(eventId, k -> new JSONObject());
                if (input.trim().isEmpty()) return stored.toString();
                JSONArray values = new JSONArray(input);
                for (JSONObject value : each(values)) stored.put(value.optString("parentId") + "|" + value.optString("metaId"), value);
                return new JSONObject().put("stored", values.length()).toString();
            }
            default:
                throw new Reply(404, error("Unknown path " + path));
        }
    }

    // ----- data look-ups -------------------------------------------------------------------------

    private static JSONObject event(JSONObject region, Map<String, String> p) throws Reply, JSONException {
        JSONObject event = region.getJSONObject("events").optJSONObject(required(p, "eventid"));
        if (event == null) throw new Reply(404, error("Event not found"));
        return event;
    }

    private static JSONArray list(JSONObject event, String name) {
        JSONArray list = event.optJSONArray(name);
        return list == null ? new JSONArray() : list;
    }

    /** Copies of the rows, with this device's value of the field where it has changed it. */
    private JSONArray withState(JSONArray rows, Map<String, String> p, String kind, String field) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject row : each(rows)) {
            String value = deviceState.get(stateKey(p, kind, row.getString("id")));
            result.put(new JSONObject(row.toString()).put(field, value != null ? value : row.optString(field, "")));
        }
        return result;
    }

    /** Sets this device's value of the field of the row with the id and returns the row as the device sees it. */
    private JSONObject setState(JSONArray rows, Map<String, String> p, String kind, String id, String field, String value) throws Reply, JSONException {
        for (JSONObject row : each(rows)) {
            if (row.getString("id").equals(id)) {
                deviceState.put(stateKey(p, kind, id), value);
                return new JSONObject(row.toString()).put(field, value);
            }
        }
        throw new Reply(404, error("Unknown " + kind + " " + id));
    }

    private static String stateKey(Map<String, String> p, String kind, String id) {
        return p.get("deviceid") + "|" + p.get("eventid") + "|" + kind + "|" + id;
    }

    private static String required(Map<String, String> p, String name) throws Reply, JSONException {
        String value = p.get(name);
        if (value == null || value.isEmpty()) throw new Reply(400, error400("Parameter not set"));
        return value;
    }

    /** An error body; the lost-code and parameter errors also carry the status the app reads from the body. */
    private static String error(String message) {
        return "{\"error\":" + JSONObject.quote(message) + "}";
    }

    private static String error400(String message) {
        return "{\"httpstatus\":\"400\",\"error\":" + JSONObject.quote(message) + "}";
    }

    private static Iterable<JSONObject> each(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    private static Iterable<String> keys(JSONObject object) {
        List<String> list = new ArrayList<>();
        for (Iterator<String> it = object.keys(); it.hasNext(); ) list.add(it.next());
        return list;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
