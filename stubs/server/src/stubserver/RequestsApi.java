/*
 * Part of the stand-in for the app's backend (replaces the community API's user requests,
 * payments and stored cards): chats started from smart buttons with their messages, uploads,
 * undo and file downloads; payments charged to the primary card; Square-style card storage.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import stubserver.BackendServer.Handler;
import stubserver.BackendServer.Reply;
import stubserver.BackendServer.Request;

import static stubserver.BackendServer.failure;
import static stubserver.BackendServer.ok;
import static stubserver.BackendServer.string;
import static stubserver.BackendServer.success;
import static stubserver.BackendServer.withSession;

class RequestsApi {

    private final BackendServer server;
    /** Uploaded files by id: bytes, served back under /uploads/{id}. */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    RequestsApi(BackendServer server) {
        this.server = server;
        server.route("GET", "user_requests", withSession(this::list));
        server.route("POST", "user_requests", server.signedIn(this::create));
        server.route("GET", "user_requests/{id}", ownChat((r, request) -> chat(request, false)));
        server.route("PUT", "user_requests/{id}", ownChat(this::answer));
        server.route("POST", "user_requests/{id}/messages", ownChat(this::message));
        server.route("POST", "user_requests/{id}/uploads", ownChat(this::upload));
        server.route("POST", "user_requests/{id}/run/undo", ownChat(this::undo));
        server.route("POST", "user_requests/{id}/confirm_download", ownChat(this::confirmDownload));
        server.route("GET", "/uploads/{id}", this::uploaded);
        server.route("POST", "payments", server.signedIn(this::pay));
        server.route("GET", "profile/square/credit_cards", server.signedIn(this::cards));
        server.route("POST", "profile/square/credit_cards", server.signedIn(this::addCard));
        server.route("DELETE", "profile/square/credit_cards/{card_id}", ownCard(this::deleteCard));
        server.route("POST", "profile/square/credit_cards/{card_id}/activate", ownCard(this::makePrimary));
        server.route("POST", "profile/credit_cards/sync", server.signedIn(this::cards));
    }

    /** The user's open request started from that button, or null. */
    static JsonObject openRequest(BackendServer server, String userId, String buttonId) {
        for (JsonElement e : server.array("user_requests")) {
            JsonObject request = e.getAsJsonObject();
            if (userId.equals(string(request, "user_id")) && buttonId.equals(string(request, "smart_button_id"))
                    && "open".equals(string(request, "status"))) {
                return request;
            }
        }
        return null;
    }

    /** A button as the app reads it, without the server's own keys. */
    static JsonObject buttonView(JsonObject button) {
        JsonObject view = button.deepCopy();
        view.remove("scope");
        view.remove("scope_object_id");
        view.remove("intro_messages");
        view.remove("reply");
        return view;
    }

    private JsonObject requestView(JsonObject request) {
        JsonObject view = new JsonObject();
        view.add("id", request.get("id"));
        view.add("is_workflow", request.get("is_workflow"));
        view.addProperty("status", string(request, "status"));
        JsonObject button = server.find("smart_buttons", string(request, "smart_button_id"));
        if (button != null) {
            view.add("user_button", buttonView(button));
        }
        // Newest first: the chat lays its list out reversed, the newest message at the bottom.
        JsonArray messages = new JsonArray();
        JsonArray stored = request.getAsJsonArray("messages");
        for (int i = stored.size() - 1; i >= 0; i--) {
            JsonObject message = stored.get(i).getAsJsonObject().deepCopy();
            if (message.has("smart_button")) {
                message.add("smart_button", buttonView(message.getAsJsonObject("smart_button")));
            }
            messages.add(message);
        }
        view.add("messages", messages);
        return view;
    }

    private Reply chat(JsonObject request, boolean mustReload) {
        JsonObject body = success();
        body.addProperty("must_reload", mustReload);
        body.add("user_request", requestView(request));
        return ok(body);
    }

    /** What a handler does with the signed-in user's request of the path's id. */
    private interface ChatHandler {
        Reply handle(Request r, JsonObject request);
    }

    /** The handler, answered for the signed-in user's request of the path's id; 404 when it has none. */
    private Handler ownChat(ChatHandler handler) {
        return server.signedIn((r, user) -> {
            JsonObject request = server.find("user_requests", r.path.get("id"));
            if (request == null || !string(request, "user_id").equals(string(user, "id"))) {
                return failure(404, "Request not found");
            }
            return handler.handle(r, request);
        });
    }

    private int nextMessageId() {
        int next = 1;
        for (JsonElement e : server.array("user_requests")) {
            for (JsonElement m : e.getAsJsonObject().getAsJsonArray("messages")) {
                next = Math.max(next, m.getAsJsonObject().get("id").getAsInt() + 1);
            }
        }
        return next;
    }

    private JsonObject append(JsonObject request, String sender) {
        JsonObject message = new JsonObject();
        message.addProperty("id", nextMessageId());
        message.addProperty("sender", sender);
        message.addProperty("created_at", BackendServer.now());
        request.getAsJsonArray("messages").add(message);
        return message;
    }

    /** The user's open requests (none for a guest). */
    private Reply list(Request r) {
        JsonObject user = server.user(r);
        JsonArray list = new JsonArray();
        for (JsonElement e : server.array("user_requests")) {
            JsonObject request = e.getAsJsonObject();
            if (user != null && string(request, "user_id").equals(string(user, "id")) && "open".equals(string(request, "status"))) {
                list.add(requestView(request));
            }
        }
        return ok("user_requests", list);
    }

    /** POST user_requests {smart_button_id}: the open chat of that button, or a new one with the button's first messages. */
    private Reply create(Request r, JsonObject user) {
        String buttonId = string(r.body, "smart_button_id");
        JsonObject button = server.find("smart_buttons", buttonId);
        if (button == null) {
            return failure(404, "Smart button not found");
        }
        JsonObject request = openRequest(server, string(user, "id"), buttonId);
        if (request != null) {
            return chat(request, false);
        }
        request = new JsonObject();
        request.addProperty("id", server.nextId("user_requests", 701));
        request.add("user_id", user.get("id"));
        request.add("smart_button_id", button.get("id"));
        request.addProperty("status", "open");
        request.addProperty("is_workflow", "smart-button:form".equals(string(button, "type")));
        request.addProperty("created_at", BackendServer.now());
        request.add("messages", new JsonArray());
        server.array("user_requests").add(request);
        if (button.has("intro_messages")) {
            for (JsonElement e : button.getAsJsonArray("intro_messages")) {
                JsonObject message = append(request, "admin");
                for (Map.Entry<String, JsonElement> field : e.getAsJsonObject().entrySet()) {
                    message.add(field.getKey(), field.getValue().deepCopy());
                }
            }
        }
        return chat(request, false);
    }

    /** The button of that id offered in the chat's messages, or null. */
    private static JsonObject offered(JsonObject request, String buttonId) {
        for (JsonElement e : request.getAsJsonArray("messages")) {
            JsonObject message = e.getAsJsonObject();
            if (message.has("smart_button") && buttonId.equals(string(message.getAsJsonObject("smart_button"), "id"))) {
                return message.getAsJsonObject("smart_button");
            }
        }
        return null;
    }

    /**
     * PUT user_requests/{id} {smart_button_id}: the user answers with a button of the chat. A
     * cancel button closes the request; a text button is posted as the user's answer, followed by
     * the button's reply.
     */
    private Reply answer(Request r, JsonObject request) {
        if (!"open".equals(string(request, "status"))) {
            return failure(422, "This request is closed");
        }
        JsonObject button = offered(request, string(r.body, "smart_button_id"));
        if (button == null) {
            return failure(422, "That button is not part of this request");
        }
        if ("user-request:cancel".equals(string(button, "action"))) {
            request.addProperty("status", "closed");
            append(request, "user").addProperty("text", "Request cancelled");
        } else {
            append(request, "user").addProperty("text", string(button, "title"));
            if (button.has("reply")) {
                append(request, "admin").add("text", button.get("reply"));
            }
        }
        return chat(request, true);
    }

    /** A text message, or a shared location {coords: {lat, lng, accuracy}}. */
    private Reply message(Request r, JsonObject request) {
        String text = string(r.body, "text").trim();
        JsonObject coords = r.body.has("coords") && r.body.get("coords").isJsonObject() ? r.body.getAsJsonObject("coords") : null;
        if (text.isEmpty() && (coords == null || !coords.has("lat") || !coords.has("lng"))) {
            return failure(422, "A message needs text or a location");
        }
        JsonObject message = append(request, "user");
        if (!text.isEmpty()) {
            message.addProperty("text", text);
        }
        if (coords != null) {
            JsonObject point = new JsonObject();
            point.add("lat", coords.get("lat"));
            point.add("lng", coords.get("lng"));
            message.add("coords", point);
        }
        return chat(request, false);
    }

    /** The raw bytes become an image message whose preview is served back by URL. */
    private Reply upload(Request r, JsonObject request) {
        if (r.raw.length == 0) {
            return failure(422, "The upload is empty");
        }
        String id = String.valueOf(uploads.size() + 1);
        uploads.put(id, r.raw);
        JsonObject upload = new JsonObject();
        upload.addProperty("preview_url", server.uploadsUrl() + id);
        append(request, "user").add("upload", upload);
        return chat(request, false);
    }

    private Reply uploaded(Request r) {
        byte[] bytes = uploads.get(r.path.get("id"));
        if (bytes == null) {
            return failure(404, "No such upload");
        }
        return new Reply(200, bytes, OutsideHosts.imageType(bytes));
    }

    /** Takes back the user's last message and whatever came after it. */
    private Reply undo(Request r, JsonObject request) {
        JsonArray messages = request.getAsJsonArray("messages");
        int last = -1;
        for (int i = 0; i < messages.size(); i++) {
            if ("user".equals(string(messages.get(i).getAsJsonObject(), "sender"))) {
                last = i;
            }
        }
        if (last < 0) {
            return failure(422, "There is nothing to undo");
        }
        while (messages.size() > last) {
            messages.remove(messages.size() - 1);
        }
        return BackendServer.message("Your last answer was removed");
    }

    /** Records that the user downloaded the chat's file {file_button_id}. */
    private Reply confirmDownload(Request r, JsonObject request) {
        JsonObject button = offered(request, string(r.body, "file_button_id"));
        if (button == null || !"smart-button:file-download".equals(string(button, "type"))) {
            return failure(422, "That file is not part of this request");
        }
        if (!request.has("downloads")) {
            request.add("downloads", new JsonArray());
        }
        request.getAsJsonArray("downloads").add(button.get("id"));
        append(request, "user").addProperty("text", "Downloaded " + string(button, "title"));
        return chat(request, true);
    }

    /**
     * POST payments {smart_button_id, message_id?}: charges the user's primary card the message's
     * amount (a payment request in a chat) or the button's, and marks the message paid.
     */
    private Reply pay(Request r, JsonObject user) {
        String userId = string(user, "id");
        JsonObject message = null;
        long amount;
        String messageId = string(r.body, "message_id");
        if (!messageId.isEmpty()) {
            for (JsonElement e : server.array("user_requests")) {
                JsonObject request = e.getAsJsonObject();
                for (JsonElement m : request.getAsJsonArray("messages")) {
                    if (userId.equals(string(request, "user_id")) && messageId.equals(string(m.getAsJsonObject(), "id"))) {
                        message = m.getAsJsonObject();
                    }
                }
            }
            if (message == null || !message.has("payment_amount")) {
                return failure(404, "Payment request not found");
            }
            if (message.has("paid_status") && message.get("paid_status").getAsBoolean()) {
                return failure(422, "This has already been paid");
            }
            amount = message.get("payment_amount").getAsLong();
        } else {
            JsonObject button = server.find("smart_buttons", string(r.body, "smart_button_id"));
            if (button == null || string(button, "amount").isEmpty()) {
                return failure(404, "Payment button not found");
            }
            amount = Long.parseLong(string(button, "amount"));
        }
        JsonObject card = primaryCard(userId);
        if (card == null) {
            return failure(422, "Please add a payment card before paying.");
        }
        JsonObject payment = new JsonObject();
        payment.addProperty("id", server.nextId("payments", 1));
        payment.add("user_id", user.get("id"));
        payment.addProperty("amount", amount);
        payment.addProperty("currency", "usd");
        payment.addProperty("status", "succeeded");
        payment.add("card_id", card.get("id"));
        payment.add("brand", card.get("brand"));
        payment.add("last_4", card.get("last_4"));
        payment.add("smart_button_id", r.body.get("smart_button_id"));
        if (message != null) {
            payment.add("message_id", message.get("id"));
            message.addProperty("paid_status", true);
        }
        payment.addProperty("created_at", BackendServer.now());
        server.array("payments").add(payment);
        return ok("payment", payment.deepCopy());
    }

    private JsonObject primaryCard(String userId) {
        for (JsonElement e : server.array("credit_cards")) {
            JsonObject card = e.getAsJsonObject();
            if (userId.equals(string(card, "user_id")) && card.get("is_primary").getAsBoolean()) {
                return card;
            }
        }
        return null;
    }

    /**
     * The handler, run on the signed-in user's card of the path's card_id (404 when it is not
     * theirs) and answered with the user's cards.
     */
    private Handler ownCard(BiConsumer<String, JsonObject> change) {
        return server.signedIn((r, user) -> {
            String userId = string(user, "id");
            JsonObject card = server.find("credit_cards", r.path.get("card_id"));
            if (card == null || !userId.equals(string(card, "user_id"))) {
                return failure(404, "Card not found");
            }
            change.accept(userId, card);
            return cardList(userId);
        });
    }

    private void makePrimary(String userId, JsonObject primary) {
        for (JsonElement e : server.array("credit_cards")) {
            JsonObject card = e.getAsJsonObject();
            if (userId.equals(string(card, "user_id"))) {
                card.addProperty("is_primary", card == primary);
            }
        }
    }

    /** The user's cards in the CardModel shape. */
    private Reply cardList(String userId) {
        JsonArray cards = new JsonArray();
        for (JsonElement e : server.array("credit_cards")) {
            JsonObject card = e.getAsJsonObject();
            if (userId.equals(string(card, "user_id"))) {
                JsonObject view = card.deepCopy();
                view.remove("user_id");
                cards.add(view);
            }
        }
        JsonObject body = success();
        body.addProperty("total", String.valueOf(cards.size()));
        body.add("cards", cards);
        return ok(body);
    }

    private Reply cards(Request r, JsonObject user) {
        return cardList(string(user, "id"));
    }

    /** Stores the card of a card-entry nonce (the data's card_nonces) as the user's primary card. */
    private Reply addCard(Request r, JsonObject user) {
        String userId = string(user, "id");
        JsonObject nonces = server.data.getAsJsonObject("card_nonces");
        String nonce = string(r.body, "nonce");
        if (nonces == null || !nonces.has(nonce)) {
            return failure(422, "The card could not be verified. Please enter it again.");
        }
        JsonObject details = nonces.getAsJsonObject(nonce);
        if (details.has("declined") && details.get("declined").getAsBoolean()) {
            return failure(422, "The card was declined.");
        }
        JsonObject card = new JsonObject();
        card.addProperty("id", String.valueOf(server.nextId("credit_cards", 801)));
        card.add("user_id", user.get("id"));
        card.add("brand", details.get("brand"));
        card.add("last_4", details.get("last_4"));
        card.addProperty("is_primary", true);
        server.array("credit_cards").add(card);
        makePrimary(userId, card);
        return cardList(userId);
    }

    /** Deletes a card; when it was the primary one, the user's newest remaining card takes over. */
    private void deleteCard(String userId, JsonObject card) {
        server.array("credit_cards").remove(card);
        if (card.get("is_primary").getAsBoolean()) {
            JsonObject newest = null;
            for (JsonElement e : server.array("credit_cards")) {
                if (userId.equals(string(e.getAsJsonObject(), "user_id"))) {
                    newest = e.getAsJsonObject();
                }
            }
            if (newest != null) {
                makePrimary(userId, newest);
            }
        }
    }
}
