/*
 * Stand-in for the app's backend, the community API under /api/v1/ (a replacement, not the real
 * service): a small HTTP server on 127.0.0.1 that keeps its data in memory, loaded at start from a
 * JSON data file (sample-data.json beside it), and answers the endpoints of rest/ApiInterface that
 * the app calls, in the JSON shapes the app's models read.
 *
 * Start: BackendServer <port> <data file>   (port 0 picks a free one)
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
        public JsonObject body = new JsonObject();
        /** The signed-in user or guest of the request's token, or null. */
        public JsonObject session;
        public byte[] raw = new byte[0];

        Request(String method) {
            this.method = method;
        }
    }

    /** An answer: a status and a JSON body. */
    public static class Reply {
        public final int status;
        public final JsonElement body;

        public Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    interface Handler {
        Reply handle(Request request);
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
                m.appendReplacement(regex, "([^/]+)");
            }
            m.appendTail(regex);
            pattern = Pattern.compile(regex.toString());
        }
    }

    private final HttpServer http;
    private final JsonObject data;
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final List<Route> routes = new ArrayList<>();

    public BackendServer(int port, JsonObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::dispatch);
        route("GET", "version", this::version);
        route("POST", "auth/guest", this::guestLogin);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: BackendServer <port> <data file>");
            System.exit(2);
        }
        BackendServer server = new BackendServer(Integer.parseInt(args[0]), readData(args[1]));
        server.start();
        System.out.println("Backend replacement listening on " + server.apiUrl());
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
        byte[] bytes = new Gson().toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        if (!path.startsWith(API)) {
            return failure(404, "Not found: " + path);
        }
        String relative = path.substring(API.length());
        Request request = new Request(exchange.getRequestMethod());
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                request.query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        request.raw = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (request.raw.length > 0 && (type == null || type.contains("json"))) {
            JsonElement body = JsonParser.parseString(new String(request.raw, StandardCharsets.UTF_8));
            if (body.isJsonObject()) {
                request.body = body.getAsJsonObject();
            }
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Token token=")) {
            request.session = sessions.get(authorization.substring("Token token=".length()));
        }
        for (Route route : routes) {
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
        JsonObject body = success();
        body.addProperty("version", string(data, "version"));
        return ok(body);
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
        JsonObject body = success();
        body.add("user", signIn(guest));
        return ok(body);
    }
}
