/*
 * Part of the stand-in for the app's backend (replaces the community API's feed endpoints):
 * announcements, custom menus, smart buttons per scope, and the server actions run through
 * smart_buttons/run/{ticket} (model-home access codes, leaving, help-centre search).
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import stubserver.BackendServer.Reply;
import stubserver.BackendServer.Request;

import static stubserver.BackendServer.failure;
import static stubserver.BackendServer.ids;
import static stubserver.BackendServer.ok;
import static stubserver.BackendServer.pick;
import static stubserver.BackendServer.string;
import static stubserver.BackendServer.success;
import static stubserver.BackendServer.withSession;

class FeedApi {

    /** Button types that open a chat (a user request) when tapped. */
    static final List<String> CHAT_TYPES = Arrays.asList("smart-button:admin-request", "smart-button:form",
            "smart-button:menu-set", "smart-button:search");

    private final BackendServer server;
    private final EventsAndPlacesApi eventsAndPlaces;
    private final Random random = new Random();

    FeedApi(BackendServer server, EventsAndPlacesApi eventsAndPlaces) {
        this.server = server;
        this.eventsAndPlaces = eventsAndPlaces;
        server.route("GET", "announcements", withSession(this::announcements));
        server.route("GET", "menus", withSession(this::menus));
        server.route("GET", "menus/{id}", withSession(this::menu));
        server.route("GET", "smart_buttons", withSession(this::smartButtons));
        server.route("POST", "smart_buttons/run/{ticket}", withSession(this::run));
    }

    /** Announcements whose starts_at..ends_at window holds the present moment. */
    private Reply announcements(Request r) {
        Instant now = Instant.now();
        JsonArray list = new JsonArray();
        for (JsonElement e : server.array("announcements")) {
            JsonObject announcement = e.getAsJsonObject();
            if (announcement.has("starts_at") && Instant.parse(string(announcement, "starts_at")).isAfter(now)
                    || announcement.has("ends_at") && Instant.parse(string(announcement, "ends_at")).isBefore(now)) {
                continue;
            }
            list.add(pick(announcement, "id", "title", "text", "target_arn", "target_name"));
        }
        return ok("announcements", list);
    }

    private static JsonObject menuHeader(JsonObject menu) {
        return pick(menu, "id", "name", "item_type");
    }

    private Reply menus(Request r) {
        JsonArray list = new JsonArray();
        for (JsonElement e : server.array("menus")) {
            list.add(menuHeader(e.getAsJsonObject()));
        }
        return ok("menus", list);
    }

    /** One menu with its items as the app reads them: events for an "Event" menu, else places, clubs or retails by id. */
    private Reply menu(Request r) {
        JsonObject menu = server.find("menus", r.path.get("id"));
        if (menu == null) {
            return failure(404, "Menu not found");
        }
        boolean events = "Event".equalsIgnoreCase(string(menu, "item_type"));
        JsonArray items = new JsonArray();
        for (String id : ids(menu, "item_ids")) {
            String[] keys = events ? new String[]{"events"} : new String[]{"places", "clubs", "retails"};
            for (String key : keys) {
                JsonObject item = server.find(key, id);
                if (item != null) {
                    items.add(events ? eventsAndPlaces.eventJson(item, server.user(r), true)
                            : eventsAndPlaces.placeJson(item, server.user(r), false));
                    break;
                }
            }
        }
        JsonObject view = menuHeader(menu);
        view.add("items", items);
        return ok("menu", view);
    }

    /** Buttons of the scope (and scope object, when given), each with the user's open chat for it. */
    private Reply smartButtons(Request r) {
        String scope = r.query.containsKey("scope") ? r.query.get("scope") : "";
        String objectId = r.query.containsKey("scope_object_id") ? r.query.get("scope_object_id") : "";
        JsonObject user = server.user(r);
        JsonArray list = new JsonArray();
        for (JsonElement e : server.array("smart_buttons")) {
            JsonObject button = e.getAsJsonObject();
            if (!scope.equalsIgnoreCase(string(button, "scope"))
                    || !objectId.isEmpty() && !objectId.equals(string(button, "scope_object_id"))) {
                continue;
            }
            list.add(buttonView(button, user));
        }
        return ok("smart_buttons", list);
    }

    /** The button as the app reads it; a chat button carries the user's open request for it. */
    JsonObject buttonView(JsonObject button, JsonObject user) {
        JsonObject view = RequestsApi.buttonView(button);
        if (user != null && CHAT_TYPES.contains(string(button, "type"))) {
            JsonObject request = RequestsApi.openRequest(server, string(user, "id"), string(button, "id"));
            if (request != null) {
                JsonObject link = new JsonObject();
                link.add("id", request.get("id"));
                link.add("is_workflow", request.get("is_workflow"));
                view.add("user_request", link);
            }
        }
        return view;
    }

    private Reply run(Request r) {
        String ticket = r.path.get("ticket");
        switch (ticket) {
            case "model-home:access-code":
                return accessCode(r);
            case "model-home:leave":
                return leave(r);
            case "zendesk:search":
                return helpSearch(r);
            default:
                return failure(404, "Unknown action " + ticket);
        }
    }

    private static JsonObject hint(String title, String html) {
        JsonObject hint = success();
        hint.addProperty("ui_title", title);
        hint.addProperty("html_content", html);
        hint.add("smart_buttons", new JsonArray());
        return hint;
    }

    /** The visitor's active access code for the model home, or null. */
    private JsonObject activeCode(String visitor, String homeId) {
        for (JsonElement e : server.array("access_codes")) {
            JsonObject code = e.getAsJsonObject();
            if (visitor.equals(string(code, "visitor")) && homeId.equals(string(code, "model_home_id"))
                    && code.get("active").getAsBoolean()) {
                return code;
            }
        }
        return null;
    }

    /** A visitor is the signed-in user, or the guest session. */
    private static String visitor(Request r) {
        return r.session.has("id") ? "user:" + string(r.session, "id") : "guest:" + string(r.session, "token");
    }

    /** Gives the visitor a door code for the model home (the same one while the visit lasts). */
    private Reply accessCode(Request r) {
        String homeId = string(r.body, "model_home_id");
        JsonObject home = server.find("model_homes", homeId);
        if (home == null) {
            return failure(404, "Model home not found");
        }
        JsonObject code = activeCode(visitor(r), homeId);
        if (code == null) {
            code = new JsonObject();
            code.addProperty("visitor", visitor(r));
            code.addProperty("model_home_id", homeId);
            code.addProperty("code", String.format("%06d", random.nextInt(1000000)));
            code.addProperty("active", true);
            code.addProperty("created_at", BackendServer.now());
            server.array("access_codes").add(code);
        }
        JsonObject hint = hint("Access code for " + string(home, "name"),
                "<p>Your door code for " + string(home, "address") + " is <b>" + string(code, "code") + "</b>.</p>"
                        + "<p>Enter it on the keypad at the front door. Please tap Leave when your tour is over.</p>");
        JsonObject leave = new JsonObject();
        leave.addProperty("id", 0);
        leave.addProperty("title", "Leave");
        leave.addProperty("type", "smart-button:server-action");
        leave.addProperty("action", "model-home:leave");
        JsonObject params = new JsonObject();
        params.add("model_home_id", r.body.get("model_home_id"));
        leave.add("params", params);
        hint.getAsJsonArray("smart_buttons").add(leave);
        return ok(hint);
    }

    /** Ends the visit: the code stops working. */
    private Reply leave(Request r) {
        String homeId = string(r.body, "model_home_id");
        JsonObject code = activeCode(visitor(r), homeId);
        if (code == null) {
            return failure(422, "You have no open visit to this model home.");
        }
        code.addProperty("active", false);
        code.addProperty("left_at", BackendServer.now());
        JsonObject home = server.find("model_homes", homeId);
        return ok(hint("Thank you for visiting",
                "<p>Thanks for touring " + string(home, "name")
                        + ". Your door code no longer opens the door.</p>"));
    }

    /**
     * Help-centre search: articles whose title, text or labels hold the query (all articles
     * without one), as a text line followed by one url button per article.
     */
    private Reply helpSearch(Request r) {
        String query = string(r.body, "query").trim().toLowerCase();
        JsonArray items = new JsonArray();
        JsonArray found = new JsonArray();
        for (JsonElement e : server.array("help_articles")) {
            JsonObject article = e.getAsJsonObject();
            String text = (string(article, "title") + " " + string(article, "body") + " " + article.get("labels")).toLowerCase();
            if (query.isEmpty() || text.contains(query)) {
                JsonObject button = new JsonObject();
                button.add("id", article.get("id"));
                button.add("title", article.get("title"));
                button.addProperty("type", "smart-button:url");
                button.add("url", article.get("url"));
                JsonObject item = new JsonObject();
                item.add("smart_button", button);
                found.add(item);
            }
        }
        JsonObject header = new JsonObject();
        if (query.isEmpty()) {
            header.addProperty("text", "Help center: " + found.size() + " articles");
        } else if (found.size() == 0) {
            header.addProperty("text", "No articles found for \"" + query + "\"");
        } else {
            header.addProperty("text", found.size() + " articles found for \"" + query + "\"");
        }
        items.add(header);
        items.addAll(found);
        return ok("items", items);
    }
}
