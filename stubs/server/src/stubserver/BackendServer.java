/*
 * Stand-in for the app's backend, the community API under /api/v1/ (a replacement, not the real
 * service): a small HTTP server on 127.0.0.1 that keeps its data in memory, loaded at start from a
 * JSON data file (sample-data.json beside it), and answers the endpoints of rest/ApiInterface that
 * the app calls, in the JSON shapes the app's models read.
 *
 * It also stands in for the outside hosts the app calls, under their own paths on the same port:
 * the weather service (/weather/, see OutsideHosts) and S3 object storage (/s3/<bucket>/<key>);
 * uploaded chat images are served back under /uploads/.
 *
 * Data keys shared by the handlers: users (the app's OUser shape plus "password",
 * "following_ids", "linked_user_ids", "club_ids", "retail_ids", "conditional_user_roles"),
 * user_roles, smart_buttons (with "scope" and "scope_object_id"), menus, announcements,
 * user_requests, credit_cards, card_nonces, payments, help_articles, model_homes, access_codes,
 * weather_observations; EventsAndPlacesApi keeps its own keys.
 *
 * Start: BackendServer <port> <data file>   (port 0 picks a free one)
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    public static final String API = "/api/v1/";

    /** One request as the handlers see it. */
    public static class Request {
        public final String method;
        public final Map<String, String> path = new HashMap<>();
        public final Map<String, String> query = new HashMap<>();
        /** Request headers, names in lower case. */
        public final Map<String, String> headers = new HashMap<>();
        public JsonObject body = new JsonObject();
        /** The signed-in user or guest of the request's token, or null. */
        public JsonObject session;
        public byte[] raw = new byte[0];

        Request(String method) {
            this.method = method;
        }
    }

    /** An answer: a status and a JSON body, or raw bytes of a content type (outside hosts). */
    public static class Reply {
        public final int status;
        public final JsonElement body;
        public byte[] bytes;
        public String contentType;
        public final Map<String, String> headers = new HashMap<>();

        public Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }

        public Reply(int status, byte[] bytes, String contentType) {
            this(status, null);
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    interface Handler {
        Reply handle(Request request);
    }

    /** A handler for signed-in users only: it gets the user's stored object too. */
    interface UserHandler {
        Reply handle(Request request, JsonObject user);
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String template, Handler handler) {
            this.method = method;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{([a-z_]+)\\}").matcher(template);
            StringBuffer regex = new StringBuffer();
            while (m.find()) {
                names.add(m.group(1));
                // A name ending in "_path" takes the rest of the path, slashes included.
                m.appendReplacement(regex, m.group(1).endsWith("_path") ? "(.+)" : "([^/]+)");
            }
            m.appendTail(regex);
            pattern = Pattern.compile(regex.toString());
        }
    }

    private final HttpServer http;
    final JsonObject data;
    final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final List<Route> routes = new ArrayList<>();

    public BackendServer(int port, JsonObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::dispatch);
        route("GET", "version", this::version);
        route("POST", "auth/guest", this::guestLogin);
        EventsAndPlacesApi eventsAndPlaces = new EventsAndPlacesApi(this);
        new AccountApi(this);
        new FeedApi(this, eventsAndPlaces);
        new RequestsApi(this);
        new OutsideHosts(this);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: BackendServer <port> <data file>");
            System.exit(2);
        }
        BackendServer server = new BackendServer(Integer.parseInt(args[0]), readData(args[1]));
        server.start();
        System.out.println("Backend replacement listening on " + server.apiUrl());
        System.out.println("  ccranch.api.url=" + server.apiUrl() + " ccranch.weather.url=" + server.weatherUrl()
                + " ccranch.s3.url=" + server.s3Url());
    }

    public static JsonObject readData(String file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    /** The base URL the app's ApiClient takes (ccranch.api.url). */
    public String apiUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + API;
    }

    /** The weather service's base URL the app's weather client takes (ccranch.weather.url). */
    public String weatherUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/weather/";
    }

    /** The S3 endpoint the app's AWSManager takes (ccranch.s3.url); objects are at <bucket>/<key> under it. */
    public String s3Url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/s3/";
    }

    /** Base of the URLs that uploaded files are served back at. */
    String uploadsUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/uploads/";
    }

    /** Routes whose template starts with "/" answer outside /api/v1/ (the outside hosts). */
    void route(String method, String template, Handler handler) {
        routes.add(new Route(method, template, handler));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = failure(500, "Server error: " + e);
        }
        byte[] bytes = reply.bytes;
        if (bytes == null) {
            bytes = new Gson().toJson(reply.body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        } else if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        boolean empty = bytes.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, empty ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!empty) {
                out.write(bytes);
            }
        }
    }

    private Reply answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String relative = path.startsWith(API) ? path.substring(API.length()) : path;
        Request request = new Request(exchange.getRequestMethod());
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                // A repeated parameter (flags[]=a&flags[]=b) keeps its values joined by commas.
                request.query.merge(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "", (first, next) -> first + "," + next);
            }
        }
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            request.headers.put(header.getKey().toLowerCase(), header.getValue().get(0));
        }
        request.raw = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (request.raw.length > 0 && path.startsWith(API) && (type == null || type.contains("json"))) {
            JsonElement body = JsonParser.parseString(new String(request.raw, StandardCharsets.UTF_8));
            if (body.isJsonObject()) {
                request.body = body.getAsJsonObject();
            }
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Token token=")) {
            request.session = sessions.get(authorization.substring("Token token=".length()));
        }
        // Fixed paths win over templates (smart_buttons/run/place-checkin over run/{ticket}).
        List<Route> ordered = new ArrayList<>();
        for (Route route : routes) {
            if (route.names.isEmpty()) {
                ordered.add(route);
            }
        }
        for (Route route : routes) {
            if (!route.names.isEmpty()) {
                ordered.add(route);
            }
        }
        for (Route route : ordered) {
            Matcher m = route.pattern.matcher(relative);
            if (route.method.equals(request.method) && m.matches()) {
                for (int i = 0; i < route.names.size(); i++) {
                    request.path.put(route.names.get(i), decode(m.group(i + 1)));
                }
                return route.handler.handle(request);
            }
        }
        return failure(404, "No such endpoint: " + request.method + " " + relative);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static JsonObject success() {
        JsonObject body = new JsonObject();
        body.addProperty("success", true);
        return body;
    }

    static Reply ok(JsonObject body) {
        return new Reply(200, body);
    }

    /** A success body holding the value under key. */
    static Reply ok(String key, JsonElement value) {
        JsonObject body = success();
        body.add(key, value);
        return ok(body);
    }

    /** A success body with a message for the user. */
    static Reply message(String message) {
        JsonObject body = success();
        body.addProperty("message", message);
        return ok(body);
    }

    /** Errors carry success false and a message, the shape of the app's ResponseModel. */
    static Reply failure(int status, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("success", false);
        body.addProperty("message", message);
        return new Reply(status, body);
    }

    static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** The signed-in user's stored object in data "users", or null for no or an invalid token or a guest. */
    JsonObject user(Request r) {
        if (r.session == null || r.session.has("is_guest") && r.session.get("is_guest").getAsBoolean()
                || !r.session.has("id")) {
            return null;
        }
        return find("users", string(r.session, "id"));
    }

    static Reply unauthorized() {
        return failure(401, "You need to sign in or sign up before continuing.");
    }

    /** The handler, answered for any session (a user's or a guest's); 401 without one. */
    static Handler withSession(Handler handler) {
        return r -> r.session == null ? unauthorized() : handler.handle(r);
    }

    /** The handler, answered for a signed-in user only; 401 for no or an invalid token or a guest. */
    Handler signedIn(UserHandler handler) {
        return r -> {
            JsonObject user = user(r);
            return user == null ? unauthorized() : handler.handle(r, user);
        };
    }

    /** A new object with the values under these keys of the object (JSON null where missing). */
    static JsonObject pick(JsonObject object, String... keys) {
        JsonObject picked = new JsonObject();
        for (String key : keys) {
            picked.add(key, object.get(key));
        }
        return picked;
    }

    /** The data's array under key, created empty if missing. */
    JsonArray array(String key) {
        JsonArray array = data.getAsJsonArray(key);
        if (array == null) {
            array = new JsonArray();
            data.add(key, array);
        }
        return array;
    }

    /** The object with that "id" in the array under key, or null. */
    JsonObject find(String key, String id) {
        for (JsonElement e : array(key)) {
            if (e.isJsonObject() && id.equals(string(e.getAsJsonObject(), "id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The user as the app's OUser reads it for its owner: no password or internal links. */
    JsonObject ownView(JsonObject user) {
        JsonObject view = user.deepCopy();
        view.remove("password");
        view.remove("following_ids");
        view.remove("linked_user_ids");
        view.remove("club_ids");
        view.remove("retail_ids");
        view.remove("conditional_user_roles");
        view.addProperty("followers", followers(string(user, "id")).size());
        view.addProperty("time_zone", string(community(), "time_zone"));
        view.add("visible_place_calendar_weeks", community().get("visible_place_calendar_weeks"));
        if (community().has("logo_url")) {
            view.add("logo_url", community().get("logo_url"));
        }
        return view;
    }

    /**
     * The user as others see it in lists (the app's FollowingUser): phone, email and address only
     * where the user shows them, the follower count, and whether the viewer follows the user.
     */
    JsonObject userView(JsonObject user, JsonObject viewer) {
        JsonObject view = pick(user, "id", "first_name", "last_name", "picture", "roles");
        String id = string(user, "id");
        for (String field : new String[]{"phone", "email", "address"}) {
            if (!user.has("shows_" + field) || user.get("shows_" + field).getAsBoolean()) {
                view.add(field, user.get(field));
            }
        }
        view.addProperty("followers", followers(id).size());
        view.addProperty("is_followed", viewer != null && ids(viewer, "following_ids").contains(id));
        return view;
    }

    /** The users that follow the user with that id. */
    List<JsonObject> followers(String id) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array("users")) {
            if (ids(e.getAsJsonObject(), "following_ids").contains(id)) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    /** The ids in the object's array under key, as strings (an empty list when missing). */
    static List<String> ids(JsonObject object, String key) {
        List<String> list = new ArrayList<>();
        JsonElement value = object.get(key);
        if (value != null && value.isJsonArray()) {
            for (JsonElement e : value.getAsJsonArray()) {
                list.add(e.getAsString());
            }
        }
        return list;
    }

    /** One more than the highest numeric "id" in the array under key, and at least first. */
    int nextId(String key, int first) {
        int next = first;
        for (JsonElement e : array(key)) {
            next = Math.max(next, Integer.parseInt(string(e.getAsJsonObject(), "id")) + 1);
        }
        return next;
    }

    static String now() {
        return java.time.Instant.now().toString();
    }

    JsonObject community() {
        return data.getAsJsonObject("community");
    }

    /** Starts a session for the user and returns the user's JSON with its new token. */
    JsonObject signIn(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        copy.remove("passcode");
        copy.addProperty("token", token);
        sessions.put(token, copy);
        return copy;
    }

    private Reply version(Request request) {
        return ok("version", new JsonPrimitive(string(data, "version")));
    }

    /**
     * An empty passcode gives the community's general guest access (when it is open); a passcode
     * gives the guest experience that holds it.
     */
    private Reply guestLogin(Request request) {
        String passcode = string(request.body, "passcode").trim();
        JsonObject guest = new JsonObject();
        guest.addProperty("is_guest", true);
        guest.addProperty("time_zone", string(community(), "time_zone"));
        guest.add("visible_place_calendar_weeks", community().get("visible_place_calendar_weeks"));
        guest.addProperty("device_token", string(request.body, "device_token"));
        guest.addProperty("device_type", string(request.body, "device_type"));
        if (passcode.isEmpty()) {
            if (!community().get("guest_access").getAsBoolean()) {
                return failure(422, "Guest access is closed, please enter a guest passcode");
            }
        } else {
            JsonObject experience = null;
            for (JsonElement e : data.getAsJsonArray("guest_experiences")) {
                if (passcode.equalsIgnoreCase(string(e.getAsJsonObject(), "passcode"))) {
                    experience = e.getAsJsonObject();
                }
            }
            if (experience == null) {
                return failure(422, "Invalid guest passcode");
            }
            guest.addProperty("guest_experience_name", string(experience, "name"));
            guest.add("guest_experience_id", experience.get("id"));
        }
        return ok("user", signIn(guest));
    }
}
