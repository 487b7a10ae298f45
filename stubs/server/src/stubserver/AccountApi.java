/*
 * Part of the stand-in for the app's backend (replaces the community API's account endpoints):
 * sign-in and sign-out, forgotten and changed passwords, the profile, the user directory and
 * following, and the retailer sign-up.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import stubserver.BackendServer.Reply;
import stubserver.BackendServer.Request;

import static stubserver.BackendServer.failure;
import static stubserver.BackendServer.ids;
import static stubserver.BackendServer.message;
import static stubserver.BackendServer.ok;
import static stubserver.BackendServer.string;
import static stubserver.BackendServer.success;
import static stubserver.BackendServer.unauthorized;
import static stubserver.BackendServer.withSession;

/**
 * Answers the account endpoints by reading and changing the user objects in the server's in-memory
 * users array in place, so a new password, device token or follow takes effect on the next
 * request. The constructor registers each handler with the server: most are wrapped by
 * withSession, which turns away requests without a session, toggle_following needs a signed-in
 * non-guest user through signedIn, and sign-in, password reset, password change and retailer
 * sign-up take no wrapper. Replies hand out a user only through ownView or userView, never the
 * stored object, and follower counts come from scanning every user's following_ids.
 */
class AccountApi {

    private static final int MIN_PASSWORD = 5;

    private final BackendServer server;

    AccountApi(BackendServer server) {
        this.server = server;
        server.route("POST", "auth", this::signIn);
        server.route("DELETE", "auth", withSession(this::signOut));
        server.route("POST", "password", this::forgotPassword);
        server.route("PUT", "profile/password", this::changePassword);
        server.route("PUT", "profiles", withSession(this::updateProfile));
        server.route("GET", "users/me", withSession(this::me));
        server.route("GET", "users", withSession(this::users));
        server.route("POST", "users/create_marketplace_signup", this::marketplaceSignUp);
        server.route("GET", "users/{id}", withSession(this::user));
        server.route("GET", "users/{id}/followers", withSession(this::followers));
        server.route("GET", "users/{id}/followings", withSession(this::followings));
        server.route("POST", "users/{id}/toggle_following", server.signedIn(this::toggleFollowing));
    }

    private JsonObject byEmail(String email) {
        for (JsonElement e : server.array("users")) {
            if (email.equalsIgnoreCase(string(e.getAsJsonObject(), "email"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private Reply signIn(Request r) {
        String email = string(r.body, "email").trim();
        String password = string(r.body, "password");
        JsonObject user = byEmail(email);
        if (email.isEmpty() || password.isEmpty() || user == null || !password.equals(string(user, "password"))) {
            return failure(422, "Invalid email or password.");
        }
        if (user.has("is_active") && !user.get("is_active").getAsBoolean()) {
            return failure(422, "Your account is not active yet.");
        }
        if (!string(r.body, "device_token").isEmpty()) {
            user.addProperty("device_token", string(r.body, "device_token"));
            user.addProperty("device_type", string(r.body, "device_type"));
        }
        return ok("user", server.signIn(server.ownView(user)));
    }

    private Reply signOut(Request r) {
        server.sessions.remove(string(r.session, "token"));
        return ok(success());
    }

    /** POST password?email=... : records a reset for a known address (the mail itself is not sent). */
    private Reply forgotPassword(Request r) {
        String email = r.query.containsKey("email") ? r.query.get("email") : string(r.body, "email");
        JsonObject user = byEmail(email.trim());
        if (user == null) {
            return failure(404, "We could not find an account with that email.");
        }
        JsonObject reset = new JsonObject();
        reset.add("user_id", user.get("id"));
        reset.addProperty("reset_token", UUID.randomUUID().toString());
        reset.addProperty("created_at", BackendServer.now());
        server.array("password_resets").add(reset);
        return message("You will receive an email with instructions on how to reset your password.");
    }

    private Reply changePassword(Request r) {
        // The app sends the session's token in the body too, and means that one: right after a
        // sign-in that must change the password its client may still carry an earlier session's.
        if (r.body.has("token")) {
            r.session = server.sessions.get(string(r.body, "token"));
        }
        JsonObject user = server.user(r);
        if (user == null) {
            return unauthorized();
        }
        String password = string(r.body, "password");
        if (password.trim().length() < MIN_PASSWORD) {
            return failure(422, "Password is too short (minimum is " + MIN_PASSWORD + " characters).");
        }
        user.addProperty("password", password);
        user.addProperty("must_change_password", false);
        user.addProperty("updated_at", BackendServer.now());
        return message("Your password has been changed.");
    }

    /** PUT profiles {user: {...}}: names, privacy, searchable, picture and device token. */
    private Reply updateProfile(Request r) {
        JsonObject fields = r.body.has("user") && r.body.get("user").isJsonObject() ? r.body.getAsJsonObject("user") : new JsonObject();
        JsonObject user = server.user(r);
        if (user == null) {
            // A guest keeps only its device token, on its session.
            copy(fields, r.session, "device_token", "device_type");
            return ok("user", r.session.deepCopy());
        }
        for (String name : new String[]{"first_name", "last_name"}) {
            if (fields.has(name) && string(fields, name).trim().isEmpty()) {
                return failure(422, name.replace('_', ' ') + " can't be blank");
            }
        }
        copy(fields, user, "first_name", "last_name", "is_searchable", "shows_phone", "shows_email",
                "shows_address", "picture", "phone", "address", "device_token", "device_type");
        if (fields.has("picture")) {
            user.addProperty("update_profile_photo", false);
        }
        user.addProperty("updated_at", BackendServer.now());
        return ownSession(r, user);
    }

    private static void copy(JsonObject from, JsonObject to, String... names) {
        for (String name : names) {
            if (from.has(name)) {
                to.add(name, from.get(name));
            }
        }
    }

    /** The signed-in user, or a guest's own session (guest experience, time zone, device token). */
    private Reply me(Request r) {
        JsonObject user = server.user(r);
        return user == null ? ok("user", r.session.deepCopy()) : ownSession(r, user);
    }

    /** The user as its owner reads it, with the request's session token. */
    private Reply ownSession(Request r, JsonObject user) {
        JsonObject view = server.ownView(user);
        view.addProperty("token", string(r.session, "token"));
        return ok("user", view);
    }

    private Reply user(Request r) {
        JsonObject user = server.find("users", r.path.get("id"));
        if (user == null) {
            return failure(404, "User not found");
        }
        return ok("user", server.userView(user, server.user(r)));
    }

    private Reply list(Request r, List<JsonObject> users) {
        JsonObject viewer = server.user(r);
        JsonArray list = new JsonArray();
        for (JsonObject user : users) {
            list.add(server.userView(user, viewer));
        }
        return ok("users", list);
    }

    private Reply followers(Request r) {
        if (server.find("users", r.path.get("id")) == null) {
            return failure(404, "User not found");
        }
        return list(r, server.followers(r.path.get("id")));
    }

    private Reply followings(Request r) {
        JsonObject user = server.find("users", r.path.get("id"));
        if (user == null) {
            return failure(404, "User not found");
        }
        List<JsonObject> users = new ArrayList<>();
        for (String id : ids(user, "following_ids")) {
            JsonObject followed = server.find("users", id);
            if (followed != null) {
                users.add(followed);
            }
        }
        return list(r, users);
    }

    /**
     * The directory: active, searchable users, narrowed by q (name or email), user_role_id (the
     * rows then show their roles), club_id (members), event_id or occurrence_id (guests with a
     * reservation for it).
     */
    private Reply users(Request r) {
        String q = value(r.query, "q").toLowerCase();
        String roleId = value(r.query, "user_role_id");
        String clubId = value(r.query, "club_id");
        String eventId = value(r.query, "event_id");
        String occurrenceId = value(r.query, "occurrence_id");
        String role = null;
        if (!roleId.isEmpty()) {
            JsonObject userRole = server.find("user_roles", roleId);
            if (userRole == null) {
                return failure(404, "User role not found");
            }
            role = string(userRole, "name");
        }
        List<String> attending = null;
        if (!eventId.isEmpty() || !occurrenceId.isEmpty()) {
            attending = attendees(eventId, occurrenceId);
        }
        JsonObject viewer = server.user(r);
        JsonArray list = new JsonArray();
        for (JsonElement e : server.array("users")) {
            JsonObject user = e.getAsJsonObject();
            String id = string(user, "id");
            if (user.has("is_active") && !user.get("is_active").getAsBoolean()
                    || user.has("is_searchable") && !user.get("is_searchable").getAsBoolean()) {
                continue;
            }
            String name = (string(user, "first_name") + " " + string(user, "last_name")).toLowerCase();
            if (!q.isEmpty() && !name.contains(q) && !string(user, "email").toLowerCase().contains(q)) {
                continue;
            }
            if (role != null && !ids(user, "roles").contains(role)) {
                continue;
            }
            if (!clubId.isEmpty() && !ids(user, "club_ids").contains(clubId)) {
                continue;
            }
            if (attending != null && !attending.contains(id)) {
                continue;
            }
            JsonObject view = server.userView(user, viewer);
            if (role != null) {
                view.addProperty("settings_identifier", "user_role");
            }
            list.add(view);
        }
        return ok("users", list);
    }

    /**
     * Ids of the users holding a reservation (EventsAndPlacesApi's "event_reservations", whose
     * target_id is the event or occurrence reserved) for the event or occurrence, guests included.
     */
    private List<String> attendees(String eventId, String occurrenceId) {
        List<String> list = new ArrayList<>();
        for (JsonElement e : server.array("event_reservations")) {
            JsonObject reservation = e.getAsJsonObject();
            boolean match = !eventId.isEmpty() && eventId.equals(string(reservation, "event_id"))
                    || !occurrenceId.isEmpty() && occurrenceId.equals(string(reservation, "target_id"));
            if (match && !"waitlisted".equals(string(reservation, "status"))) {
                list.add(string(reservation, "user_id"));
                list.addAll(ids(reservation, "guest_ids"));
            }
        }
        return list;
    }

    private static String value(Map<String, String> query, String key) {
        return query.containsKey(key) ? query.get(key).trim() : "";
    }

    /** Follows or unfollows; the other user's followers change with the signed-in user's followings. */
    private Reply toggleFollowing(Request r, JsonObject user) {
        String id = r.path.get("id");
        JsonObject other = server.find("users", id);
        if (other == null) {
            return failure(404, "User not found");
        }
        if (id.equals(string(user, "id"))) {
            return failure(422, "You can't follow yourself");
        }
        if (!user.has("following_ids")) {
            user.add("following_ids", new JsonArray());
        }
        JsonArray following = user.getAsJsonArray("following_ids");
        JsonObject body = success();
        String name = string(other, "first_name") + " " + string(other, "last_name");
        if (ids(user, "following_ids").contains(id)) {
            following.remove(ids(user, "following_ids").indexOf(id));
            body.addProperty("message", "You are no longer following " + name);
        } else {
            following.add(new JsonPrimitive(Integer.parseInt(id)));
            body.addProperty("message", "You are now following " + name);
        }
        return ok(body);
    }

    /** POST users/create_marketplace_signup {user: {...}, retail_id}: a new account following the retailer. */
    private Reply marketplaceSignUp(Request r) {
        JsonObject fields = r.body.has("user") && r.body.get("user").isJsonObject() ? r.body.getAsJsonObject("user") : new JsonObject();
        String email = string(fields, "email").trim();
        String password = string(fields, "password");
        JsonObject retail = server.find("retails", string(r.body, "retail_id"));
        if (retail == null) {
            return failure(404, "Retailer not found");
        }
        if (string(fields, "first_name").trim().isEmpty() || string(fields, "last_name").trim().isEmpty()) {
            return failure(422, "First and last name can't be blank");
        }
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return failure(422, "Email is invalid");
        }
        if (byEmail(email) != null) {
            return failure(422, "Email has already been taken");
        }
        if (password.length() < MIN_PASSWORD) {
            return failure(422, "Password is too short (minimum is " + MIN_PASSWORD + " characters).");
        }
        if (!password.equals(string(fields, "confirm_password"))) {
            return failure(422, "Password confirmation doesn't match Password");
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", server.nextId("users", 1));
        user.addProperty("first_name", string(fields, "first_name").trim());
        user.addProperty("last_name", string(fields, "last_name").trim());
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("user_type", "marketplace");
        user.add("roles", new JsonArray());
        user.addProperty("is_active", true);
        user.addProperty("is_searchable", false);
        user.addProperty("must_change_password", false);
        user.addProperty("suspended_account", false);
        JsonArray retailIds = new JsonArray();
        retailIds.add(retail.get("id"));
        user.add("retail_ids", retailIds);
        user.add("following_ids", new JsonArray());
        user.addProperty("created_at", BackendServer.now());
        user.addProperty("updated_at", BackendServer.now());
        server.array("users").add(user);
        return ok("user", server.ownView(user));
    }
}
