/*
 * Part of the stand-in for the app's backend (a replacement, not the real service): the events,
 * places, clubs, retails, place reservations and timetables, check-in, memories and beacons
 * endpoints of rest/ApiInterface that the app calls. Works on BackendServer's in-memory data.
 *
 * Stored dates are given as day offsets from today in the community's time zone ("day_offset",
 * "end_day_offset"), turned into "yyyy-MM-dd" dates when the server starts, so the sample
 * community always has something happening around now.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

class EventsAndPlacesApi {

    /** The exact text the reservation screens look for when an event is full. */
    static final String WAITLIST_MESSAGE = "Your reservation has been received however the event is currently full. Your reservation has been added to the waitlist.";
    /** How far around a position public memories are found, in metres (plus the fix's accuracy). */
    static final double MEMORY_RADIUS = 1000;

    private static final DateTimeFormatter HOUR_MINUTE = DateTimeFormatter.ofPattern("HH:mm");
    private static final DateTimeFormatter TWELVE_HOUR = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
    private static final String[] PLACE_KINDS = {"places", "clubs", "retails"};

    private final BackendServer server;
    private final AtomicInteger nextId = new AtomicInteger(5001);
    /** Uploaded memory files by memory id. */
    private final Map<String, byte[]> memoryFiles = new HashMap<>();

    EventsAndPlacesApi(BackendServer server) {
        this.server = server;
        shiftDates();
        server.route("GET", "events/all", BackendServer.withSession(r -> eventList(r, "all")));
        server.route("GET", "events/upcoming", BackendServer.withSession(r -> eventList(r, "upcoming")));
        server.route("GET", "events/programming", BackendServer.withSession(r -> eventList(r, "recurring.regular")));
        server.route("GET", "events/dining", BackendServer.withSession(r -> eventList(r, "recurring.dining")));
        server.route("GET", "events/fitness", BackendServer.withSession(r -> eventList(r, "recurring.fitness")));
        server.route("GET", "events/mine", BackendServer.withSession(this::myEvents));
        server.route("GET", "events/list", BackendServer.withSession(this::listing));
        server.route("GET", "events/{event_id}", BackendServer.withSession(this::event));
        server.route("POST", "events/{event_id}/reservation", server.signedIn(this::reserveEvent));
        server.route("DELETE", "events/{event_id}/reservation", server.signedIn(this::cancelEventReservation));
        server.route("PUT", "events/{event_id}/claim", server.signedIn(this::claim));
        server.route("POST", "events/{event_id}/subscription", server.signedIn((r, user) -> subscribe(r, user, true)));
        server.route("DELETE", "events/{event_id}/subscription", server.signedIn((r, user) -> subscribe(r, user, false)));

        server.route("GET", "places", BackendServer.withSession(this::nearbyPlaces));
        server.route("GET", "places/mine", BackendServer.withSession(this::myPlaces));
        server.route("GET", "places/{place_id}", BackendServer.withSession(r -> one(r, "places", "place")));
        server.route("GET", "places/list", BackendServer.withSession(this::buttonPlaces));
        server.route("GET", "clubs", BackendServer.withSession(this::clubs));
        server.route("GET", "clubs/joined", BackendServer.withSession(this::joinedClubs));
        server.route("GET", "clubs/{club_id}", BackendServer.withSession(r -> one(r, "clubs", "club")));
        server.route("GET", "retails/{retail_id}", BackendServer.withSession(r -> one(r, "retails", "retail")));
        server.route("POST", "clubs/{club_id}/membership", server.signedIn((r, user) -> membership(r, user, "clubs", "club", true)));
        server.route("DELETE", "clubs/{club_id}/membership", server.signedIn((r, user) -> membership(r, user, "clubs", "club", false)));
        server.route("POST", "retails/{retail_id}/membership", server.signedIn((r, user) -> membership(r, user, "retails", "retail", true)));
        server.route("DELETE", "retails/{retail_id}/membership", server.signedIn((r, user) -> membership(r, user, "retails", "retail", false)));
        server.route("POST", "places/{place_id}/toggle_reservation", server.signedIn(this::toggleReservation));
        server.route("GET", "places/{place_id}/reservations/{date}/timetable", BackendServer.withSession(this::timetable));
        server.route("GET", "places/{place_id}/reservations/{month}/reserved_dates", BackendServer.withSession(this::reservedDates));
        server.route("POST", "places/{place_id}/reservations/{date}/{time}", server.signedIn(this::reservePlace));
        server.route("DELETE", "places/{place_id}/reservations/{date}/{time}", server.signedIn(this::cancelPlaceReservation));

        server.route("GET", "smart_buttons/nearest_places", BackendServer.withSession(this::checkinPlaces));
        server.route("POST", "smart_buttons/run/place-checkin", server.signedIn(this::checkin));
        server.route("GET", "users/linked_users", server.signedIn(this::linkedUsers));
        server.route("GET", "users/conditional_roles", server.signedIn(this::conditionalRoles));
        server.route("POST", "users/track_ble", server.signedIn(this::trackBle));

        server.route("GET", "memories", BackendServer.withSession(this::memories));
        server.route("GET", "memories/my", server.signedIn(this::myMemories));
        server.route("POST", "memories/{id}/upload", server.signedIn(this::uploadMemory));
        server.route("GET", "memories/{id}/file", this::memoryFile);
        server.route("GET", "beacons/{id}", BackendServer.withSession(this::beacon));
        server.route("POST", "beacons/{id}/track", server.signedIn(this::trackBeacon));
    }

    // ---------------------------------------------------------------- time and data helpers

    private ZoneId zone() {
        String id = BackendServer.string(server.community(), "time_zone");
        return id.isEmpty() ? ZoneId.systemDefault() : ZoneId.of(id);
    }

    private LocalDate today() {
        // The community's "today" (yyyy-MM-dd), where the data gives one, stands for the clock's date.
        String today = BackendServer.string(server.community(), "today");
        return today.isEmpty() ? LocalDate.now(zone()) : LocalDate.parse(today);
    }

    private LocalTime now() {
        return LocalTime.now(zone());
    }

    /** Turns the stored day offsets into dates relative to today. */
    private void shiftDates() {
        LocalDate today = today();
        for (JsonElement e : server.array("events")) {
            JsonObject event = e.getAsJsonObject();
            if (event.has("day_offset")) {
                event.addProperty("date", today.plusDays(event.get("day_offset").getAsLong()).toString());
            }
            if (event.has("end_day_offset")) {
                event.addProperty("end_date", today.plusDays(event.get("end_day_offset").getAsLong()).toString());
            }
            if (event.has("occurrences")) {
                for (JsonElement o : event.getAsJsonArray("occurrences")) {
                    JsonObject occurrence = o.getAsJsonObject();
                    if (occurrence.has("day_offset")) {
                        occurrence.addProperty("date", today.plusDays(occurrence.get("day_offset").getAsLong()).toString());
                    }
                }
            }
        }
        for (String key : new String[]{"place_reservations", "event_reservations"}) {
            for (JsonElement e : server.array(key)) {
                JsonObject reservation = e.getAsJsonObject();
                if (reservation.has("day_offset")) {
                    reservation.addProperty("date", today.plusDays(reservation.get("day_offset").getAsLong()).toString());
                }
            }
        }
    }

    private static int integer(JsonObject object, String key, int fallback) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull() || value.getAsString().isEmpty()) {
            return fallback;
        }
        return (int) Double.parseDouble(value.getAsString());
    }

    private static boolean flag(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsBoolean();
    }

    private static String text(JsonObject object, String key) {
        return BackendServer.string(object, key);
    }

    private static boolean sameId(JsonElement value, String id) {
        return value != null && !value.isJsonNull() && value.getAsString().equals(id);
    }

    private static Double coordinate(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static LocalDate date(String value) {
        try {
            return LocalDate.parse(value);
        } catch (DateTimeParseException | NullPointerException e) {
            return null;
        }
    }

    private static LocalTime time(String value) {
        try {
            return LocalTime.parse(value, HOUR_MINUTE);
        } catch (DateTimeParseException | NullPointerException e) {
            return null;
        }
    }

    private static String dayName(LocalDate date) {
        return date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US);
    }

    private static String fullName(JsonObject user) {
        return (text(user, "first_name") + " " + text(user, "last_name")).trim();
    }

    // ---------------------------------------------------------------- events

    private JsonObject findEvent(String id) {
        return server.find("events", id);
    }

    /**
     * A series' own id stands for the date its page shows: its next date, or for a cancellation
     * the first coming date the user booked; any other id is itself.
     */
    private String seriesDate(String id, JsonObject user, boolean booked) {
        JsonObject event = findEvent(id);
        for (JsonElement o : event != null && event.has("occurrences") ? event.getAsJsonArray("occurrences") : new JsonArray()) {
            String occurrenceId = text(o.getAsJsonObject(), "id");
            LocalDate date = date(text(o.getAsJsonObject(), "date"));
            if (date != null && !date.isBefore(today()) && (!booked || reservationOf(occurrenceId, user) != null)) {
                return occurrenceId;
            }
        }
        return id;
    }

    /** The event holding an occurrence with this id, or null. */
    private JsonObject eventOfOccurrence(String id) {
        for (JsonElement e : server.array("events")) {
            JsonObject event = e.getAsJsonObject();
            if (event.has("occurrences")) {
                for (JsonElement o : event.getAsJsonArray("occurrences")) {
                    if (sameId(o.getAsJsonObject().get("id"), id)) {
                        return event;
                    }
                }
            }
        }
        return null;
    }

    private JsonObject occurrence(JsonObject event, String id) {
        if (event.has("occurrences")) {
            for (JsonElement o : event.getAsJsonArray("occurrences")) {
                if (sameId(o.getAsJsonObject().get("id"), id)) {
                    return o.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** The occurrence, or a copy of it with the event's max_spots when it has none of its own. */
    private static JsonObject withEventMaxSpots(JsonObject occurrence, JsonObject event) {
        if (occurrence.has("max_spots") || !event.has("max_spots")) {
            return occurrence;
        }
        JsonObject copy = occurrence.deepCopy();
        copy.add("max_spots", event.get("max_spots"));
        return copy;
    }

    /** The reservations (reserved and waitlisted) made for an event or occurrence id. */
    private List<JsonObject> eventReservations(String targetId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : server.array("event_reservations")) {
            if (sameId(e.getAsJsonObject().get("target_id"), targetId)) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    private static int spots(JsonObject reservation) {
        int total = 0;
        JsonObject spots = reservation.getAsJsonObject("spots");
        if (spots != null) {
            for (Map.Entry<String, JsonElement> entry : spots.entrySet()) {
                total += entry.getValue().getAsInt();
            }
        }
        if (total == 0) {
            JsonArray guests = reservation.getAsJsonArray("guest_ids");
            total = 1 + (guests == null ? 0 : guests.size());
        }
        return total;
    }

    private int reservedSpots(String targetId) {
        int count = 0;
        for (JsonObject reservation : eventReservations(targetId)) {
            if ("reserved".equals(text(reservation, "status"))) {
                count += spots(reservation);
            }
        }
        return count;
    }

    private JsonObject reservationOf(String targetId, JsonObject user) {
        if (user == null) {
            return null;
        }
        for (JsonObject reservation : eventReservations(targetId)) {
            if (sameId(reservation.get("user_id"), text(user, "id"))) {
                return reservation;
            }
        }
        return null;
    }

    /** The records of the data's array under key that hold the object's id under idKey and the user's under "user_id". */
    private List<JsonObject> userRecords(String key, String idKey, JsonObject object, JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : server.array(key)) {
            JsonObject record = e.getAsJsonObject();
            if (sameId(record.get(idKey), text(object, "id")) && sameId(record.get("user_id"), text(user, "id"))) {
                list.add(record);
            }
        }
        return list;
    }

    private boolean claimed(JsonObject event, JsonObject user) {
        return user != null && !userRecords("event_claims", "event_id", event, user).isEmpty();
    }

    /** The Relationship shape for the user's reservation of an event or occurrence (may be null). */
    private JsonObject relationship(JsonObject reservation, LocalDate date, boolean claimed) {
        JsonObject relationship = new JsonObject();
        boolean reserved = reservation != null && "reserved".equals(text(reservation, "status"));
        boolean waitlisted = reservation != null && "waitlisted".equals(text(reservation, "status"));
        relationship.addProperty("is_public", true);
        relationship.addProperty("is_reserved", reserved);
        relationship.addProperty("is_waitlisted", waitlisted);
        relationship.addProperty("can_be_cancelled", (reserved || waitlisted) && date != null && !date.isBefore(today()));
        relationship.addProperty("is_paid", reserved);
        relationship.addProperty("is_saved", false);
        relationship.addProperty("spots", reservation == null ? 0 : spots(reservation));
        relationship.addProperty("is_claimed", claimed);
        JsonArray guests = new JsonArray();
        if (reservation != null && reservation.has("guest_ids")) {
            for (JsonElement id : reservation.getAsJsonArray("guest_ids")) {
                JsonObject guest = server.find("users", id.getAsString());
                if (guest != null) {
                    guests.add(BackendServer.pick(guest, "id", "first_name", "last_name"));
                }
            }
        }
        relationship.add("guests", guests);
        return relationship;
    }

    private void addCounts(JsonObject target, JsonObject stored, String targetId) {
        int reserved = reservedSpots(targetId);
        target.addProperty("reservations_count", reserved);
        if (stored.has("max_spots")) {
            int max = integer(stored, "max_spots", 0);
            target.addProperty("max_spots", max);
            target.addProperty("reservations_left", Math.max(0, max - reserved));
        }
    }

    /** The event as the app's Event model reads it, for this user (null for a guest). */
    JsonObject eventJson(JsonObject stored, JsonObject user, boolean withPlace) {
        JsonObject event = stored.deepCopy();
        for (String key : new String[]{"day_offset", "end_day_offset", "place_id", "guest_experience_ids", "flags"}) {
            event.remove(key);
        }
        String id = text(stored, "id");
        LocalDate today = today();
        JsonObject ownReservation = null;
        if (stored.has("occurrences")) {
            JsonArray occurrences = new JsonArray();
            for (JsonElement o : stored.getAsJsonArray("occurrences")) {
                JsonObject storedOccurrence = o.getAsJsonObject();
                LocalDate date = date(text(storedOccurrence, "date"));
                if (date == null || date.isBefore(today)) {
                    continue;
                }
                JsonObject occurrence = storedOccurrence.deepCopy();
                occurrence.remove("day_offset");
                String occurrenceId = text(storedOccurrence, "id");
                addCounts(occurrence, withEventMaxSpots(storedOccurrence, stored), occurrenceId);
                occurrence.addProperty("is_reservation", flag(stored, "is_reservation"));
                JsonObject reservation = reservationOf(occurrenceId, user);
                occurrence.add("relationship", relationship(reservation, date, false));
                occurrence.getAsJsonObject("relationship").addProperty("subscription_status", subscriptionStatus(occurrenceId, user));
                if (reservation != null && ownReservation == null) {
                    ownReservation = reservation;
                }
                occurrences.add(occurrence);
            }
            event.add("occurrences", occurrences);
            if (occurrences.size() > 0) {
                JsonObject next = occurrences.get(0).getAsJsonObject();
                event.add("date", next.get("date"));
                event.add("open_time_local", next.get("time"));
                event.add("close_time_local", next.get("close_time"));
                if (next.has("reservations_left")) {
                    event.add("reservations_left", next.get("reservations_left"));
                }
            }
            int reserved = 0;
            for (JsonElement o : occurrences) {
                reserved += o.getAsJsonObject().get("reservations_count").getAsInt();
            }
            event.addProperty("reservations_count", reserved);
        } else {
            addCounts(event, stored, id);
            ownReservation = reservationOf(id, user);
        }
        event.addProperty("reservation_count", event.get("reservations_count").getAsInt());
        event.addProperty("is_limited", stored.has("max_spots"));
        event.addProperty("no_availability", stored.has("max_spots") && !stored.has("occurrences")
                && event.get("reservations_left").getAsInt() <= 0);
        JsonArray tickets = new JsonArray();
        if (stored.has("ticket_settings")) {
            for (JsonElement t : stored.getAsJsonArray("ticket_settings")) {
                JsonObject ticket = t.getAsJsonObject().deepCopy();
                ticket.remove("limit");
                ticket.addProperty("count", 0);
                tickets.add(ticket);
            }
        }
        event.add("ticket_settings", tickets);
        LocalDate date = date(text(event, "end_date").isEmpty() ? text(event, "date") : text(event, "end_date"));
        event.add("relationship", relationship(ownReservation, date, claimed(stored, user)));
        event.getAsJsonObject("relationship").addProperty("subscription_status", subscriptionStatus(id, user));
        if (withPlace && stored.has("place_id")) {
            JsonObject place = findPlace(text(stored, "place_id"));
            if (place != null) {
                event.add("place", placeJson(place, user, false));
            }
        }
        return event;
    }

    /** First and last date the event runs on from today on, or null when it is over. */
    private LocalDate[] span(JsonObject stored) {
        LocalDate today = today();
        if (stored.has("occurrences")) {
            LocalDate first = null;
            LocalDate last = null;
            for (JsonElement o : stored.getAsJsonArray("occurrences")) {
                LocalDate date = date(text(o.getAsJsonObject(), "date"));
                if (date != null && !date.isBefore(today)) {
                    first = first == null || date.isBefore(first) ? date : first;
                    last = last == null || date.isAfter(last) ? date : last;
                }
            }
            return first == null ? null : new LocalDate[]{first, last};
        }
        LocalDate start = date(text(stored, "date"));
        LocalDate end = stored.has("end_date") ? date(text(stored, "end_date")) : start;
        if (start == null || end == null || end.isBefore(today)) {
            return null;
        }
        return new LocalDate[]{start, end};
    }

    private boolean runsOn(JsonObject stored, LocalDate day) {
        if (stored.has("occurrences")) {
            for (JsonElement o : stored.getAsJsonArray("occurrences")) {
                if (day.equals(date(text(o.getAsJsonObject(), "date")))) {
                    return true;
                }
            }
            return false;
        }
        LocalDate[] span = span(stored);
        return span != null && !day.isBefore(span[0]) && !day.isAfter(span[1]);
    }

    private BackendServer.Reply events(List<JsonObject> stored, JsonObject user) {
        stored.sort(Comparator.comparing(e -> span(e) == null ? "" : span(e)[0].toString()));
        JsonArray list = new JsonArray();
        for (JsonObject event : stored) {
            list.add(eventJson(event, user, true));
        }
        return BackendServer.ok("events", list);
    }

    private List<JsonObject> upcomingEvents() {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : server.array("events")) {
            if (span(e.getAsJsonObject()) != null) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    /** all: every upcoming event but alerts; upcoming: what runs today; else one category. */
    private BackendServer.Reply eventList(BackendServer.Request request, String which) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject event : upcomingEvents()) {
            String category = text(event, "category");
            if ("all".equals(which) ? !"alert".equals(category)
                    : "upcoming".equals(which) ? runsOn(event, today()) : which.equals(category)) {
                list.add(event);
            }
        }
        return events(list, server.user(request));
    }

    /**
     * A user's own life: the events and occurrences they reserved or wait for, offers they
     * claimed, the alerts, and their place reservations as "approved-reservation-event" items. A
     * guest gets the events of the guest experience (query or the session's) and the alerts.
     */
    private BackendServer.Reply myEvents(BackendServer.Request request) {
        JsonObject user = server.user(request);
        String experience = request.query.containsKey("guest_experience_id")
                ? request.query.get("guest_experience_id") : text(request.session, "guest_experience_id");
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject event : upcomingEvents()) {
            boolean mine = "alert".equals(text(event, "category"));
            if (user != null) {
                mine = mine || claimed(event, user) || reservationOf(text(event, "id"), user) != null;
                if (event.has("occurrences")) {
                    for (JsonElement o : event.getAsJsonArray("occurrences")) {
                        mine = mine || reservationOf(text(o.getAsJsonObject(), "id"), user) != null;
                    }
                }
            }
            if (!experience.isEmpty() && event.has("guest_experience_ids")) {
                for (JsonElement id : event.getAsJsonArray("guest_experience_ids")) {
                    mine = mine || id.getAsString().equals(experience);
                }
            }
            if (mine) {
                list.add(event);
            }
        }
        BackendServer.Reply reply = events(list, user);
        if (user != null) {
            JsonArray events = ((JsonObject) reply.body).getAsJsonArray("events");
            for (JsonObject reservation : placeReservationsOf(user, null)) {
                events.add(placeReservationEvent(reservation, user));
            }
        }
        return reply;
    }

    /** A place reservation shown as an item of the user's events. */
    private JsonObject placeReservationEvent(JsonObject reservation, JsonObject user) {
        JsonObject place = findPlace(text(reservation, "place_id"));
        JsonObject service = service(place, text(reservation, "service_id"));
        JsonObject event = new JsonObject();
        event.add("id", reservation.get("id"));
        event.addProperty("name", text(place, "name") + (service == null ? "" : " - " + text(service, "name")));
        event.addProperty("category", "reservation");
        event.addProperty("type", "approved-reservation-event");
        event.add("date", reservation.get("date"));
        LocalTime start = time(text(reservation, "time"));
        event.addProperty("open_time_local", start.format(HOUR_MINUTE));
        event.addProperty("close_time_local", start.plusMinutes(slotMinutes(place, service)).format(HOUR_MINUTE));
        event.add("resources", place.has("resources") ? place.get("resources").deepCopy() : new JsonArray());
        event.add("place", placeJson(place, user, false));
        event.add("reservation", reservationShape(reservation, place));
        return event;
    }

    /**
     * events/list for an event-listing smart button: flags[] (one or more) keeps the events whose
     * category is a flag, that have a flag set true, or that list one in "flags"; period is today,
     * week, month or anything else for every upcoming date.
     */
    private BackendServer.Reply listing(BackendServer.Request request) {
        String flags = request.query.getOrDefault("flags[]", "");
        String period = request.query.getOrDefault("period", "");
        LocalDate today = today();
        LocalDate until = "today".equalsIgnoreCase(period) ? today
                : "week".equalsIgnoreCase(period) ? today.plusDays(6)
                : "month".equalsIgnoreCase(period) ? today.plusMonths(1) : null;
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject event : upcomingEvents()) {
            boolean flagged = flags.isEmpty();
            for (String flagName : flags.split(",")) {
                flagged = flagged || flagName.equals(text(event, "category")) || flag(event, flagName);
                if (!flagged && event.has("flags")) {
                    for (JsonElement f : event.getAsJsonArray("flags")) {
                        flagged = flagged || f.getAsString().equals(flagName);
                    }
                }
            }
            LocalDate[] span = span(event);
            boolean inPeriod = until == null || !span[0].isAfter(until);
            if (flagged && inPeriod) {
                list.add(event);
            }
        }
        return events(list, server.user(request));
    }

    private BackendServer.Reply event(BackendServer.Request request) {
        JsonObject event = findEvent(request.path.get("event_id"));
        if (event == null) {
            return BackendServer.failure(404, "Event not found");
        }
        return eventReply(event, server.user(request));
    }

    private BackendServer.Reply eventReply(JsonObject event, JsonObject user) {
        return BackendServer.ok("event", eventJson(event, user, true));
    }

    /**
     * Reserves an event or one occurrence (the id may be either) for the user and the guests in
     * guest_ids, with the spots per ticket type. Spots are counted against the event's max_spots
     * (an occurrence's own max_spots first), each ticket type's limit and max_reservation per
     * reservation; a full event puts the reservation on the waitlist. A second reservation of the
     * same user replaces the first.
     */
    private BackendServer.Reply reserveEvent(BackendServer.Request request, JsonObject user) {
        String targetId = seriesDate(request.path.get("event_id"), user, false);
        JsonObject event = findEvent(targetId);
        JsonObject capacityHolder = event;
        LocalDate date;
        if (event != null && !event.has("occurrences")) {
            date = span(event) == null ? null : span(event)[1];
        } else {
            event = eventOfOccurrence(targetId);
            if (event == null) {
                return BackendServer.failure(404, "Event not found");
            }
            capacityHolder = withEventMaxSpots(occurrence(event, targetId), event);
            date = date(text(capacityHolder, "date"));
        }
        if (!flag(event, "is_reservation")) {
            return BackendServer.failure(422, "This event does not take reservations");
        }
        if (date == null || date.isBefore(today())) {
            return BackendServer.failure(422, "This event is over");
        }
        JsonArray guestIds = new JsonArray();
        if (request.body.has("guest_ids")) {
            for (JsonElement id : request.body.getAsJsonArray("guest_ids")) {
                if (server.find("users", id.getAsString()) == null) {
                    return BackendServer.failure(422, "Unknown guest " + id.getAsString());
                }
                guestIds.add(id.getAsInt());
            }
        }
        JsonObject spots = new JsonObject();
        JsonObject requested = request.body.has("spots") ? request.body.getAsJsonObject("spots") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : requested.entrySet()) {
            JsonObject ticket = ticket(event, entry.getKey());
            if (ticket == null) {
                return BackendServer.failure(422, "Unknown ticket type " + entry.getKey());
            }
            int count = entry.getValue().getAsInt();
            if (count < 0) {
                return BackendServer.failure(422, "Invalid number of " + entry.getKey() + " tickets");
            }
            if (count > 0) {
                spots.addProperty(entry.getKey(), count);
            }
        }
        JsonObject reservation = new JsonObject();
        reservation.addProperty("id", nextId.getAndIncrement());
        reservation.addProperty("target_id", targetId);
        reservation.addProperty("event_id", event.get("id").getAsInt());
        reservation.add("user_id", user.get("id"));
        reservation.add("guest_ids", guestIds);
        reservation.add("spots", spots);
        int wanted = spots(reservation);
        int maxPerReservation = integer(event, "max_reservation", 0);
        if (maxPerReservation > 0 && wanted > maxPerReservation) {
            return BackendServer.failure(422, "You can reserve at most " + maxPerReservation + " spots");
        }

        JsonObject previous = reservationOf(targetId, user);
        if (previous != null) {
            server.array("event_reservations").remove(previous);
        }
        for (Map.Entry<String, JsonElement> entry : spots.entrySet()) {
            JsonObject ticket = ticket(event, entry.getKey());
            if (ticket.has("limit")) {
                int left = integer(ticket, "limit", 0) - ticketsSold(targetId, entry.getKey());
                if (entry.getValue().getAsInt() > left) {
                    if (previous != null) {
                        server.array("event_reservations").add(previous);
                    }
                    return BackendServer.failure(422, "Only " + Math.max(0, left) + " " + entry.getKey() + " tickets are left");
                }
            }
        }
        boolean full = capacityHolder.has("max_spots")
                && reservedSpots(targetId) + wanted > integer(capacityHolder, "max_spots", 0);
        reservation.addProperty("status", full ? "waitlisted" : "reserved");
        server.array("event_reservations").add(reservation);
        if (full) {
            return BackendServer.failure(422, WAITLIST_MESSAGE);
        }
        return eventReply(event, user);
    }

    private static JsonObject ticket(JsonObject event, String type) {
        if (event.has("ticket_settings")) {
            for (JsonElement t : event.getAsJsonArray("ticket_settings")) {
                if (type.equals(text(t.getAsJsonObject(), "type"))) {
                    return t.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private int ticketsSold(String targetId, String type) {
        int sold = 0;
        for (JsonObject reservation : eventReservations(targetId)) {
            JsonObject spots = reservation.getAsJsonObject("spots");
            if ("reserved".equals(text(reservation, "status")) && spots != null && spots.has(type)) {
                sold += spots.get(type).getAsInt();
            }
        }
        return sold;
    }

    /** Cancels the user's reservation (or waitlist place) and moves waitlisted ones up that now fit. */
    private BackendServer.Reply cancelEventReservation(BackendServer.Request request, JsonObject user) {
        String targetId = seriesDate(request.path.get("event_id"), user, true);
        JsonObject event = findEvent(targetId);
        JsonObject capacityHolder = event;
        if (event == null || event.has("occurrences")) {
            event = eventOfOccurrence(targetId);
            if (event == null) {
                return BackendServer.failure(404, "Event not found");
            }
            capacityHolder = withEventMaxSpots(occurrence(event, targetId), event);
        }
        JsonObject reservation = reservationOf(targetId, user);
        if (reservation == null) {
            return BackendServer.failure(422, "You have no reservation for this event");
        }
        server.array("event_reservations").remove(reservation);
        if (capacityHolder.has("max_spots")) {
            int max = integer(capacityHolder, "max_spots", 0);
            for (JsonObject waiting : eventReservations(targetId)) {
                if ("waitlisted".equals(text(waiting, "status")) && reservedSpots(targetId) + spots(waiting) <= max) {
                    waiting.addProperty("status", "reserved");
                }
            }
        }
        return eventReply(event, user);
    }

    /** Claims an offer once per user. */
    private BackendServer.Reply claim(BackendServer.Request request, JsonObject user) {
        JsonObject event = findEvent(request.path.get("event_id"));
        if (event == null) {
            return BackendServer.failure(404, "Event not found");
        }
        if (!"offer".equals(text(event, "category"))) {
            return BackendServer.failure(422, "Only offers can be claimed");
        }
        if (claimed(event, user)) {
            return BackendServer.failure(422, "You have already claimed this offer");
        }
        JsonObject claim = new JsonObject();
        claim.add("event_id", event.get("id"));
        claim.add("user_id", user.get("id"));
        server.array("event_claims").add(claim);
        return eventReply(event, user);
    }

    // ---------------------------------------------------------------- places, clubs, retails

    /** A place, club or retail by id. */
    private JsonObject findPlace(String id) {
        for (String kind : PLACE_KINDS) {
            JsonObject place = server.find(kind, id);
            if (place != null) {
                return place;
            }
        }
        return null;
    }

    private JsonObject openPeriod(JsonObject place, LocalDate date) {
        JsonObject periods = place.getAsJsonObject("open_periods");
        return periods == null ? null : periods.getAsJsonObject(dayName(date));
    }

    private static JsonObject service(JsonObject place, String serviceId) {
        if (place != null && serviceId != null && !serviceId.isEmpty() && place.has("services")) {
            for (JsonElement s : place.getAsJsonArray("services")) {
                if (serviceId.equals(text(s.getAsJsonObject(), "id"))) {
                    return s.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static int slotMinutes(JsonObject place, JsonObject service) {
        return service != null ? integer(service, "duration", 60) : integer(place, "slot_minutes", 60);
    }

    /** The place's slot start times on a date (for a service, slots of its duration). */
    private List<LocalTime> slots(JsonObject place, LocalDate date, JsonObject service) {
        List<LocalTime> slots = new ArrayList<>();
        JsonObject period = openPeriod(place, date);
        if (period == null) {
            return slots;
        }
        LocalTime open = time(text(period, "open"));
        LocalTime close = time(text(period, "close"));
        int minutes = slotMinutes(place, service);
        if (open == null || close == null || minutes <= 0) {
            return slots;
        }
        for (LocalTime t = open; !t.plusMinutes(minutes).isAfter(close) && !t.plusMinutes(minutes).isBefore(t); t = t.plusMinutes(minutes)) {
            slots.add(t);
        }
        return slots;
    }

    private List<JsonObject> slotReservations(JsonObject place, LocalDate date, LocalTime time, String serviceId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : server.array("place_reservations")) {
            JsonObject reservation = e.getAsJsonObject();
            if (sameId(reservation.get("place_id"), text(place, "id")) && date.toString().equals(text(reservation, "date"))
                    && time.equals(time(text(reservation, "time"))) && serviceId.equals(text(reservation, "service_id"))) {
                list.add(reservation);
            }
        }
        return list;
    }

    private boolean slotFull(JsonObject place, LocalDate date, LocalTime time, String serviceId) {
        return slotReservations(place, date, time, serviceId).size() >= integer(place, "slot_capacity", 1);
    }

    private boolean past(LocalDate date, LocalTime time) {
        return date.isBefore(today()) || date.equals(today()) && !time.isAfter(now());
    }

    /** True when the place is open that day and every slot still to come is booked. */
    private boolean fullyReserved(JsonObject place, LocalDate date, String serviceId) {
        boolean any = false;
        for (LocalTime time : slots(place, date, service(place, serviceId))) {
            if (past(date, time)) {
                continue;
            }
            any = true;
            if (!slotFull(place, date, time, serviceId)) {
                return false;
            }
        }
        return any;
    }

    /** Whether an approved reservation may still be cancelled: up to cancel_hours before it starts. */
    private boolean cancelable(JsonObject place, JsonObject reservation) {
        LocalDate date = date(text(reservation, "date"));
        LocalTime time = time(text(reservation, "time"));
        if (date == null || time == null || past(date, time)) {
            return false;
        }
        Instant start = date.atTime(time).atZone(zone()).toInstant();
        return Instant.now().plusSeconds(3600L * integer(place, "cancel_hours", 0)).isBefore(start);
    }

    /** The user's reservations still to come (at one place, or at all places for null). */
    private List<JsonObject> placeReservationsOf(JsonObject user, JsonObject place) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : server.array("place_reservations")) {
            JsonObject reservation = e.getAsJsonObject();
            LocalDate date = date(text(reservation, "date"));
            if (sameId(reservation.get("user_id"), text(user, "id")) && date != null && !date.isBefore(today())
                    && (place == null || sameId(reservation.get("place_id"), text(place, "id")))
                    && findPlace(text(reservation, "place_id")) != null) {
                list.add(reservation);
            }
        }
        list.sort(Comparator.comparing(r -> text(r, "date") + " " + text(r, "time")));
        return list;
    }

    /** The app's Reservation shape: state and service. */
    private JsonObject reservationShape(JsonObject reservation, JsonObject place) {
        JsonObject shape = new JsonObject();
        shape.add("id", reservation.get("id"));
        shape.add("state", reservation.get("state"));
        shape.add("date", reservation.get("date"));
        shape.add("time", reservation.get("time"));
        JsonObject service = service(place, text(reservation, "service_id"));
        shape.add("service", service == null ? JsonNull.INSTANCE : service.deepCopy());
        shape.add("options", reservation.has("options") ? reservation.get("options").deepCopy() : new JsonObject());
        return shape;
    }

    private JsonObject toggleRequest(JsonObject place, JsonObject user) {
        List<JsonObject> requests = user == null ? new ArrayList<>() : userRecords("place_requests", "place_id", place, user);
        return requests.isEmpty() ? null : requests.get(0);
    }

    /** The user's array of the clubs or retails they belong to (the users' "club_ids" / "retail_ids"). */
    private static String membershipKey(JsonObject place) {
        return "retail:details".equals(text(place, "type")) ? "retail_ids" : "club_ids";
    }

    private boolean member(JsonObject place, JsonObject user) {
        if (user != null && !"place:details".equals(text(place, "type"))) {
            for (JsonElement id : userArray(user, membershipKey(place))) {
                if (sameId(id, text(place, "id"))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A place, club or retail as the app's OPA model reads it: the stored fields with its open
     * periods, plus today's hours, whether it is open now, the open weekdays, the user's
     * reservations, request and membership, and the fully reserved dates of the visible weeks.
     */
    JsonObject placeJson(JsonObject stored, JsonObject user, boolean withEvents) {
        JsonObject place = stored.deepCopy();
        for (String key : new String[]{"slot_capacity", "cancel_hours", "approval_required", "checkin_radius"}) {
            place.remove(key);
        }
        LocalDate today = today();
        JsonObject period = openPeriod(stored, today);
        LocalTime open = period == null ? null : time(text(period, "open"));
        LocalTime close = period == null ? null : time(text(period, "close"));
        place.addProperty("open_time", open == null ? "" : open.format(HOUR_MINUTE));
        place.addProperty("close_time", close == null ? "" : close.format(HOUR_MINUTE));
        place.addProperty("is_open_now", open != null && close != null && !now().isBefore(open) && now().isBefore(close));
        StringBuilder weekdays = new StringBuilder();
        for (DayOfWeek day : DayOfWeek.values()) {
            JsonObject periods = stored.getAsJsonObject("open_periods");
            String name = day.getDisplayName(TextStyle.FULL, Locale.US);
            if (periods != null && periods.has(name)) {
                weekdays.append(weekdays.length() > 0 ? "," : "").append(name);
            }
        }
        place.addProperty("weekdays", weekdays.toString());

        JsonArray reservations = new JsonArray();
        if (user != null) {
            for (JsonObject reservation : placeReservationsOf(user, stored)) {
                reservations.add(reservationShape(reservation, stored));
            }
        }
        place.add("reservations", reservations);
        JsonObject relationship = new JsonObject();
        relationship.addProperty("is_public", true);
        relationship.addProperty("is_reserved", reservations.size() > 0);
        place.add("relationship", relationship);
        JsonObject request = toggleRequest(stored, user);
        if (request != null) {
            JsonObject reservation = new JsonObject();
            reservation.add("status", request.get("status"));
            reservation.add("date", request.get("date"));
            place.add("reservation", reservation);
        }
        if (member(stored, user)) {
            JsonObject membership = new JsonObject();
            membership.addProperty("status", "active");
            place.add("membership", membership);
        }
        JsonArray fullDates = new JsonArray();
        if (flag(stored, "is_reservable")) {
            int weeks = integer(server.community(), "visible_place_calendar_weeks", 4);
            for (LocalDate d = today; d.isBefore(today.plusWeeks(weeks)); d = d.plusDays(1)) {
                if (fullyReserved(stored, d, "")) {
                    fullDates.add(d.toString());
                }
            }
        }
        place.add("fully_reserved_dates", fullDates);
        if (withEvents) {
            JsonArray events = new JsonArray();
            for (JsonObject event : upcomingEvents()) {
                if (sameId(event.get("place_id"), text(stored, "id"))) {
                    events.add(eventJson(event, user, false));
                }
            }
            place.add("events", events);
        }
        return place;
    }

    private BackendServer.Reply one(BackendServer.Request request, String kind, String key) {
        String id = request.path.values().iterator().next();
        JsonObject place = "places".equals(kind) ? findPlace(id) : server.find(kind, id);
        if (place == null) {
            return BackendServer.failure(404, "Not found");
        }
        return BackendServer.ok(key, placeJson(place, server.user(request), true));
    }

    /** Places within distance metres (plus the fix's accuracy) of lat/lng, nearest first; all without a position. */
    private BackendServer.Reply nearbyPlaces(BackendServer.Request request) {
        Double lat = coordinate(request.query.get("lat"));
        Double lng = coordinate(request.query.get("lng"));
        double radius = coordinate(request.query.get("distance")) == null ? 0 : coordinate(request.query.get("distance"));
        double accuracy = coordinate(request.query.get("accuracy")) == null ? 0 : coordinate(request.query.get("accuracy"));
        List<JsonObject> found = new ArrayList<>();
        Map<JsonObject, Double> distances = new HashMap<>();
        for (JsonElement e : server.array("places")) {
            JsonObject place = e.getAsJsonObject();
            if (lat != null && lng != null && place.has("latitude")) {
                double d = distance(lat, lng, place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble());
                if (radius > 0 && d > radius + accuracy) {
                    continue;
                }
                distances.put(place, d);
            }
            found.add(place);
        }
        found.sort(Comparator.comparing(p -> distances.getOrDefault(p, 0.0)));
        JsonObject user = server.user(request);
        JsonArray list = new JsonArray();
        for (JsonObject place : found) {
            list.add(placeJson(place, user, false));
        }
        return BackendServer.ok("places", list);
    }

    /** The places the user has reservations to come at or a reservation request for. */
    private BackendServer.Reply myPlaces(BackendServer.Request request) {
        JsonObject user = server.user(request);
        JsonArray list = new JsonArray();
        if (user != null) {
            for (JsonElement e : server.array("places")) {
                JsonObject place = e.getAsJsonObject();
                JsonObject toggle = toggleRequest(place, user);
                if (!placeReservationsOf(user, place).isEmpty() || toggle != null && "pending".equals(text(toggle, "status"))) {
                    list.add(placeJson(place, user, false));
                }
            }
        }
        return BackendServer.ok("places", list);
    }

    private BackendServer.Reply joinedClubs(BackendServer.Request request) {
        JsonObject user = server.user(request);
        JsonArray list = new JsonArray();
        for (JsonElement e : server.array("clubs")) {
            if (member(e.getAsJsonObject(), user)) {
                list.add(placeJson(e.getAsJsonObject(), user, false));
            }
        }
        return BackendServer.ok("clubs", list);
    }

    /** All clubs. */
    private BackendServer.Reply clubs(BackendServer.Request request) {
        JsonObject user = server.user(request);
        JsonArray list = new JsonArray();
        for (JsonElement e : server.array("clubs")) {
            list.add(placeJson(e.getAsJsonObject(), user, false));
        }
        return BackendServer.ok("clubs", list);
    }

    /** The places a place-listing smart button names in its place_ids. */
    private BackendServer.Reply buttonPlaces(BackendServer.Request request) {
        JsonObject button = server.find("smart_buttons", request.query.getOrDefault("smart_button_id", ""));
        if (button == null) {
            return BackendServer.failure(404, "Smart button not found");
        }
        JsonObject user = server.user(request);
        JsonArray list = new JsonArray();
        if (button.has("place_ids")) {
            for (JsonElement id : button.getAsJsonArray("place_ids")) {
                JsonObject place = findPlace(id.getAsString());
                if (place != null) {
                    list.add(placeJson(place, user, false));
                }
            }
        }
        return BackendServer.ok("places", list);
    }

    /** The user's subscription status for an event or occurrence ("" when none). */
    private String subscriptionStatus(String targetId, JsonObject user) {
        for (JsonElement e : server.array("event_subscriptions")) {
            JsonObject subscription = e.getAsJsonObject();
            if (user != null && sameId(subscription.get("event_id"), targetId) && sameId(subscription.get("user_id"), text(user, "id"))) {
                return text(subscription, "status");
            }
        }
        return "";
    }

    /**
     * Enrols in (status "active"), or shows interest in (?status=interested), an event or one of
     * its occurrences; DELETE cancels. Answers the event with the new subscription status.
     */
    private BackendServer.Reply subscribe(BackendServer.Request request, JsonObject user, boolean subscribe) {
        String targetId = request.path.get("event_id");
        JsonObject event = findEvent(targetId) != null ? findEvent(targetId) : eventOfOccurrence(targetId);
        if (event == null) {
            return BackendServer.failure(404, "Event not found");
        }
        String status = subscribe ? request.query.getOrDefault("status", "active") : "cancelled";
        if (!subscribe && subscriptionStatus(targetId, user).isEmpty()) {
            return BackendServer.failure(422, "You are not subscribed to this event");
        }
        JsonObject subscription = null;
        for (JsonElement e : server.array("event_subscriptions")) {
            if (sameId(e.getAsJsonObject().get("event_id"), targetId) && sameId(e.getAsJsonObject().get("user_id"), text(user, "id"))) {
                subscription = e.getAsJsonObject();
            }
        }
        if (subscription == null) {
            subscription = new JsonObject();
            subscription.addProperty("event_id", targetId);
            subscription.add("user_id", user.get("id"));
            server.array("event_subscriptions").add(subscription);
        }
        subscription.addProperty("status", status);
        return eventReply(event, user);
    }

    /** Joins (or leaves) a club or retail; answers it under its key with the new membership. */
    private BackendServer.Reply membership(BackendServer.Request request, JsonObject user, String kind, String key, boolean join) {
        JsonObject place = server.find(kind, request.path.values().iterator().next());
        if (place == null) {
            return BackendServer.failure(404, "Not found");
        }
        JsonArray members = userArray(user, membershipKey(place));
        if (join == member(place, user)) {
            return BackendServer.failure(422, join ? "You are already a member" : "You are not a member");
        }
        if (join) {
            members.add(place.get("id"));
        } else {
            for (Iterator<JsonElement> it = members.iterator(); it.hasNext(); ) {
                if (sameId(it.next(), text(place, "id"))) {
                    it.remove();
                }
            }
        }
        return BackendServer.ok(key, placeJson(place, user, true));
    }

    /** A reservation request for the whole place: pending, then cancelled, then pending again. */
    private BackendServer.Reply toggleReservation(BackendServer.Request request, JsonObject user) {
        JsonObject place = findPlace(request.path.get("place_id"));
        if (place == null) {
            return BackendServer.failure(404, "Not found");
        }
        JsonObject toggle = toggleRequest(place, user);
        if (toggle == null) {
            toggle = new JsonObject();
            toggle.add("place_id", place.get("id"));
            toggle.add("user_id", user.get("id"));
            server.array("place_requests").add(toggle);
        }
        toggle.addProperty("status", "pending".equals(text(toggle, "status")) ? "cancelled" : "pending");
        toggle.addProperty("date", today().toString());
        return BackendServer.ok("place", placeJson(place, user, false));
    }

    private String serviceId(BackendServer.Request request) {
        String id = request.query.get("service_id");
        if (id == null && request.body.has("service_id") && !request.body.get("service_id").isJsonNull()) {
            id = request.body.get("service_id").getAsString();
        }
        return id == null || "null".equals(id) ? "" : id;
    }

    /** The day's slots: booked (with the user's own reservation, if it is theirs) or available. */
    private BackendServer.Reply timetable(BackendServer.Request request) {
        JsonObject user = server.user(request);
        JsonObject place = findPlace(request.path.get("place_id"));
        LocalDate date = date(request.path.get("date"));
        if (place == null) {
            return BackendServer.failure(404, "Not found");
        }
        if (date == null) {
            return BackendServer.failure(422, "Invalid date " + request.path.get("date"));
        }
        String serviceId = serviceId(request);
        JsonObject service = service(place, serviceId);
        if (!serviceId.isEmpty() && service == null) {
            return BackendServer.failure(404, "No such service");
        }
        int minutes = slotMinutes(place, service);
        JsonArray slots = new JsonArray();
        for (LocalTime time : slots(place, date, service)) {
            if (past(date, time)) {
                continue;
            }
            JsonObject slot = new JsonObject();
            slot.addProperty("time", time.format(HOUR_MINUTE));
            slot.addProperty("desc", time.format(TWELVE_HOUR) + " - " + time.plusMinutes(minutes).format(TWELVE_HOUR));
            JsonObject own = null;
            for (JsonObject reservation : slotReservations(place, date, time, serviceId)) {
                if (user != null && sameId(reservation.get("user_id"), text(user, "id"))) {
                    own = reservation;
                }
            }
            boolean booked = own != null || slotFull(place, date, time, serviceId);
            slot.addProperty("state", booked ? "booked" : "available");
            if (own != null) {
                JsonObject reservation = new JsonObject();
                reservation.add("state", own.get("state"));
                reservation.addProperty("cancelable", cancelable(place, own));
                slot.add("reservation", reservation);
            } else {
                slot.add("reservation", JsonNull.INSTANCE);
            }
            slots.add(slot);
        }
        JsonObject body = BackendServer.success();
        body.addProperty("date", date.toString());
        body.add("time_slots", slots);
        return BackendServer.ok(body);
    }

    /** The month as "yyyy-MM" (or a bare month number, taken as the nearest such month). */
    private YearMonth month(String value) {
        try {
            if (value.matches("\\d{4}-\\d{1,2}(-\\d{1,2})?")) {
                String[] parts = value.split("-");
                return YearMonth.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
            }
            if (value.matches("\\d{1,2}")) {
                YearMonth current = YearMonth.from(today());
                YearMonth month = YearMonth.of(current.getYear(), Integer.parseInt(value));
                return month.isBefore(current.minusMonths(6)) ? month.plusYears(1) : month;
            }
        } catch (RuntimeException e) {
            return null;
        }
        return null;
    }

    private BackendServer.Reply reservedDates(BackendServer.Request request) {
        JsonObject place = findPlace(request.path.get("place_id"));
        YearMonth month = month(request.path.get("month"));
        if (place == null) {
            return BackendServer.failure(404, "Not found");
        }
        if (month == null) {
            return BackendServer.failure(422, "Invalid month " + request.path.get("month"));
        }
        String serviceId = serviceId(request);
        JsonArray dates = new JsonArray();
        for (LocalDate d = month.atDay(1); !d.isAfter(month.atEndOfMonth()); d = d.plusDays(1)) {
            if (fullyReserved(place, d, serviceId)) {
                dates.add(d.toString());
            }
        }
        return BackendServer.ok("reserved_out_dates", dates);
    }

    /**
     * Books a slot (of a service when service_id is given) with the reservation options chosen;
     * approved at once unless the place wants to approve reservations itself.
     */
    private BackendServer.Reply reservePlace(BackendServer.Request request, JsonObject user) {
        JsonObject place = findPlace(request.path.get("place_id"));
        LocalDate date = date(request.path.get("date"));
        LocalTime time = time(request.path.get("time"));
        if (place == null) {
            return BackendServer.failure(404, "Not found");
        }
        if (!flag(place, "is_reservable")) {
            return BackendServer.failure(422, text(place, "name") + " does not take reservations");
        }
        if (date == null || time == null) {
            return BackendServer.failure(422, "Invalid date or time");
        }
        String serviceId = serviceId(request);
        JsonObject service = service(place, serviceId);
        if (!serviceId.isEmpty() && service == null) {
            return BackendServer.failure(404, "No such service");
        }
        int weeks = integer(server.community(), "visible_place_calendar_weeks", 4);
        if (past(date, time) || !date.isBefore(today().plusWeeks(weeks))) {
            return BackendServer.failure(422, "This time can't be reserved");
        }
        if (!slots(place, date, service).contains(time)) {
            return BackendServer.failure(422, text(place, "name") + " has no slot at " + time.format(HOUR_MINUTE) + " on " + date);
        }
        for (JsonObject reservation : slotReservations(place, date, time, serviceId)) {
            if (sameId(reservation.get("user_id"), text(user, "id"))) {
                return BackendServer.failure(422, "You have already reserved this time");
            }
        }
        if (slotFull(place, date, time, serviceId)) {
            return BackendServer.failure(422, "This time is already reserved");
        }
        JsonObject options = new JsonObject();
        if (request.body.has("options") && request.body.get("options").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : request.body.getAsJsonObject("options").entrySet()) {
                if ("fran_check".equals(entry.getKey())) {
                    continue;
                }
                boolean known = false;
                if (place.has("reservation_options")) {
                    for (JsonElement o : place.getAsJsonArray("reservation_options")) {
                        known = known || entry.getKey().equals(text(o.getAsJsonObject(), "type"));
                    }
                }
                if (!known) {
                    return BackendServer.failure(422, "Unknown option " + entry.getKey());
                }
                if (entry.getValue().getAsInt() > 0) {
                    options.addProperty(entry.getKey(), entry.getValue().getAsInt());
                }
            }
        }
        JsonObject reservation = new JsonObject();
        reservation.addProperty("id", nextId.getAndIncrement());
        reservation.add("place_id", place.get("id"));
        reservation.add("user_id", user.get("id"));
        reservation.addProperty("date", date.toString());
        reservation.addProperty("time", time.format(HOUR_MINUTE));
        reservation.addProperty("service_id", serviceId);
        reservation.add("options", options);
        reservation.addProperty("state", flag(place, "approval_required") ? "pending" : "approved");
        server.array("place_reservations").add(reservation);
        return BackendServer.ok("reservation", reservationShape(reservation, place));
    }

    private BackendServer.Reply cancelPlaceReservation(BackendServer.Request request, JsonObject user) {
        JsonObject place = findPlace(request.path.get("place_id"));
        LocalDate date = date(request.path.get("date"));
        LocalTime time = time(request.path.get("time"));
        if (place == null || date == null || time == null) {
            return BackendServer.failure(404, "Not found");
        }
        for (JsonElement e : server.array("place_reservations")) {
            JsonObject reservation = e.getAsJsonObject();
            if (sameId(reservation.get("place_id"), text(place, "id")) && date.toString().equals(text(reservation, "date"))
                    && time.equals(time(text(reservation, "time"))) && sameId(reservation.get("user_id"), text(user, "id"))) {
                if ("approved".equals(text(reservation, "state")) && !cancelable(place, reservation)) {
                    return BackendServer.failure(422, "This reservation can no longer be cancelled");
                }
                server.array("place_reservations").remove(reservation);
                return BackendServer.ok("reservation", reservationShape(reservation, place));
            }
        }
        return BackendServer.failure(404, "You have no reservation at this time");
    }

    // ---------------------------------------------------------------- check-in

    /** Places (of any kind) with check-in whose check-in radius holds lat/lng, nearest first. */
    private BackendServer.Reply checkinPlaces(BackendServer.Request request) {
        Double lat = coordinate(request.query.get("lat"));
        Double lng = coordinate(request.query.get("lng"));
        if (lat == null || lng == null) {
            return BackendServer.failure(422, "Your location is needed to check in");
        }
        List<JsonObject> found = new ArrayList<>();
        Map<JsonObject, Double> distances = new HashMap<>();
        for (String kind : PLACE_KINDS) {
            for (JsonElement e : server.array(kind)) {
                JsonObject place = e.getAsJsonObject();
                if (!place.has("checkin_radius") || !place.has("latitude")) {
                    continue;
                }
                double d = distance(lat, lng, place.get("latitude").getAsDouble(), place.get("longitude").getAsDouble());
                if (d <= place.get("checkin_radius").getAsDouble()) {
                    found.add(place);
                    distances.put(place, d);
                }
            }
        }
        found.sort(Comparator.comparing(distances::get));
        JsonArray places = new JsonArray();
        for (JsonObject place : found) {
            JsonObject item = new JsonObject();
            item.add("id", place.get("id"));
            item.add("name", place.get("name"));
            item.addProperty("distance", Math.round(distances.get(place)));
            places.add(item);
        }
        return BackendServer.ok("places", places);
    }

    private JsonArray userArray(JsonObject user, String key) {
        if (!user.has(key) || !user.get(key).isJsonArray()) {
            user.add(key, new JsonArray());
        }
        return user.getAsJsonArray(key);
    }

    /** The user's linked family members, in the FollowingUser shape with a display name. */
    private BackendServer.Reply linkedUsers(BackendServer.Request request, JsonObject user) {
        JsonArray users = new JsonArray();
        for (JsonElement id : userArray(user, "linked_user_ids")) {
            JsonObject linked = server.find("users", id.getAsString());
            if (linked != null) {
                JsonObject copy = linked.deepCopy();
                copy.remove("password");
                copy.addProperty("name", fullName(linked));
                users.add(copy);
            }
        }
        return BackendServer.ok("users", users);
    }

    private JsonObject role(JsonObject user, String roleId) {
        for (JsonElement e : userArray(user, "conditional_user_roles")) {
            if (sameId(e.getAsJsonObject().get("id"), roleId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private BackendServer.Reply conditionalRoles(BackendServer.Request request, JsonObject user) {
        return BackendServer.ok("conditional_user_roles", userArray(user, "conditional_user_roles").deepCopy());
    }

    /**
     * Counts uses down on the user's pass of that id (none for an empty id): "checkins" or
     * "access_control". The error message, or null.
     */
    private String useRole(JsonObject user, String roleId, String what, int uses) {
        if (roleId.isEmpty()) {
            return null;
        }
        JsonObject role = role(user, roleId);
        if (role == null) {
            return "Unknown pass";
        }
        int remaining = integer(role, "remaining_" + what, 0);
        if (remaining < uses) {
            return text(role, "name") + " has " + remaining + ("checkins".equals(what) ? " check-ins" : " door openings") + " left";
        }
        role.addProperty("remaining_" + what, remaining - uses);
        role.addProperty("used_" + what, integer(role, "used_" + what, 0) + uses);
        return null;
    }

    /**
     * Checks the user (and the chosen family members) in at a place, counting one check-in per
     * person down on the chosen pass, and answers the thank-you hint.
     */
    private BackendServer.Reply checkin(BackendServer.Request request, JsonObject user) {
        JsonObject place = findPlace(text(request.body, "place_id"));
        if (place == null || !place.has("checkin_radius")) {
            return BackendServer.failure(422, "Please choose a place to check in to");
        }
        JsonArray family = new JsonArray();
        if (request.body.has("family_member_ids")) {
            for (JsonElement id : request.body.getAsJsonArray("family_member_ids")) {
                boolean linked = false;
                for (JsonElement own : userArray(user, "linked_user_ids")) {
                    linked = linked || own.getAsString().equals(id.getAsString());
                }
                if (!linked) {
                    return BackendServer.failure(422, "User " + id.getAsString() + " is not one of your family members");
                }
                family.add(id.getAsInt());
            }
        }
        String roleId = text(request.body, "conditional_user_role_id");
        String error = useRole(user, roleId, "checkins", 1 + family.size());
        if (error != null) {
            return BackendServer.failure(422, error);
        }
        JsonObject role = roleId.isEmpty() ? null : role(user, roleId);
        JsonObject checkin = new JsonObject();
        checkin.addProperty("id", nextId.getAndIncrement());
        checkin.add("place_id", place.get("id"));
        checkin.add("user_id", user.get("id"));
        checkin.add("family_member_ids", family);
        checkin.addProperty("conditional_user_role_id", roleId);
        checkin.addProperty("at", Instant.now().toString());
        server.array("place_checkins").add(checkin);

        JsonObject hint = new JsonObject();
        hint.addProperty("ui_title", "Thank you");
        String people = family.size() == 0 ? "You are" : "You and " + family.size() + " family member" + (family.size() == 1 ? " are" : "s are");
        String content = "<p>" + people + " checked in at " + text(place, "name") + ".</p>";
        if (role != null) {
            content += "<p>" + integer(role, "remaining_checkins", 0) + " check-ins left on " + text(role, "name") + ".</p>";
        }
        hint.addProperty("html_content", content);
        hint.add("smart_buttons", new JsonArray());
        return BackendServer.ok(hint);
    }

    /** A door opened over BLE: recorded, and counted down on the pass when one is chosen. */
    private BackendServer.Reply trackBle(BackendServer.Request request, JsonObject user) {
        String bleId = text(request.body, "ble_id");
        if (bleId.isEmpty()) {
            return BackendServer.failure(422, "ble_id is missing");
        }
        String roleId = text(request.body, "conditional_user_role_id");
        String error = useRole(user, roleId, "access_control", 1);
        if (error != null) {
            return BackendServer.failure(422, error);
        }
        JsonObject track = new JsonObject();
        track.add("user_id", user.get("id"));
        track.addProperty("ble_id", bleId);
        track.addProperty("conditional_user_role_id", roleId);
        track.addProperty("mobile_id_information", text(request.body, "mobile_id_information"));
        track.addProperty("at", Instant.now().toString());
        server.array("ble_tracks").add(track);
        return BackendServer.message("Device tracked");
    }

    // ---------------------------------------------------------------- memories and beacons

    private JsonObject memoryJson(JsonObject stored) {
        JsonObject memory = stored.deepCopy();
        memory.remove("user_id");
        return memory;
    }

    private BackendServer.Reply memoryList(List<JsonObject> found, Double lat, Double lng) {
        if (lat != null && lng != null) {
            found.sort(Comparator.comparing(m -> distance(lat, lng, m.get("lat").getAsDouble(), m.get("lng").getAsDouble())));
        }
        JsonArray list = new JsonArray();
        for (JsonObject memory : found) {
            list.add(memoryJson(memory));
        }
        return BackendServer.ok("memories", list);
    }

    /** Approved memories within MEMORY_RADIUS (plus the accuracy) of lat/lng, nearest first; all without a position. */
    private BackendServer.Reply memories(BackendServer.Request request) {
        Double lat = coordinate(request.query.get("lat"));
        Double lng = coordinate(request.query.get("lng"));
        Double accuracy = coordinate(request.query.get("accuracy"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : server.array("memories")) {
            JsonObject memory = e.getAsJsonObject();
            if (!"approved".equals(text(memory, "status"))) {
                continue;
            }
            if (lat != null && lng != null && distance(lat, lng, memory.get("lat").getAsDouble(), memory.get("lng").getAsDouble())
                    > MEMORY_RADIUS + (accuracy == null ? 0 : accuracy)) {
                continue;
            }
            found.add(memory);
        }
        return memoryList(found, lat, lng);
    }

    /** The user's own memories, whatever their status, nearest first. */
    private BackendServer.Reply myMemories(BackendServer.Request request, JsonObject user) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : server.array("memories")) {
            if (sameId(e.getAsJsonObject().get("user_id"), text(user, "id"))) {
                found.add(e.getAsJsonObject());
            }
        }
        return memoryList(found, coordinate(request.query.get("lat")), coordinate(request.query.get("lng")));
    }

    /** Stores the raw bytes of a memory's file; the memory's upload then points at them. */
    private BackendServer.Reply uploadMemory(BackendServer.Request request, JsonObject user) {
        String id = request.path.get("id");
        JsonObject memory = server.find("memories", id);
        if (memory == null) {
            return BackendServer.failure(404, "Memory not found");
        }
        if (!sameId(memory.get("user_id"), text(user, "id"))) {
            return BackendServer.failure(403, "This is not your memory");
        }
        if (request.raw.length == 0) {
            return BackendServer.failure(422, "The file is empty");
        }
        memoryFiles.put(id, request.raw);
        JsonObject upload = new JsonObject();
        upload.addProperty("url", server.apiUrl() + "memories/" + id + "/file");
        upload.addProperty("size", request.raw.length);
        memory.add("upload", upload);
        memory.addProperty("status", "pending");
        return BackendServer.ok("memory", memoryJson(memory));
    }

    /** The uploaded file of a memory, as the image views load it (no token). */
    private BackendServer.Reply memoryFile(BackendServer.Request request) {
        byte[] file = memoryFiles.get(request.path.get("id"));
        if (file == null) {
            return BackendServer.failure(404, "No file for this memory");
        }
        boolean jpeg = file.length > 2 && (file[0] & 0xff) == 0xff && (file[1] & 0xff) == 0xd8;
        boolean png = file.length > 3 && (file[0] & 0xff) == 0x89 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G';
        return new BackendServer.Reply(200, file, jpeg ? "image/jpeg" : png ? "image/png" : "application/octet-stream");
    }

    private JsonObject findBeacon(String id) {
        for (JsonElement e : server.array("beacons")) {
            JsonObject beacon = e.getAsJsonObject();
            if (sameId(beacon.get("id"), id) || id.equalsIgnoreCase(text(beacon, "identifier"))) {
                return beacon;
            }
        }
        return null;
    }

    /** A beacon with its place and the place's smart buttons. */
    private BackendServer.Reply beacon(BackendServer.Request request) {
        JsonObject user = server.user(request);
        JsonObject stored = findBeacon(request.path.get("id"));
        JsonObject place = stored == null ? null : findPlace(text(stored, "place_id"));
        if (place == null) {
            return BackendServer.failure(404, "Beacon not found");
        }
        JsonObject beacon = stored.deepCopy();
        beacon.remove("place_id");
        beacon.add("place", placeJson(place, user, false));
        JsonArray buttons = new JsonArray();
        for (JsonElement e : server.array("smart_buttons")) {
            JsonObject button = e.getAsJsonObject();
            if ("Place".equals(text(button, "scope")) && sameId(button.get("scope_object_id"), text(place, "id"))) {
                buttons.add(button.deepCopy());
            }
        }
        beacon.add("smart_buttons", buttons);
        return BackendServer.ok("beacon", beacon);
    }

    private BackendServer.Reply trackBeacon(BackendServer.Request request, JsonObject user) {
        JsonObject beacon = findBeacon(request.path.get("id"));
        if (beacon == null) {
            return BackendServer.failure(404, "Beacon not found");
        }
        JsonObject track = new JsonObject();
        track.add("beacon_id", beacon.get("id"));
        track.add("user_id", user.get("id"));
        track.addProperty("at", Instant.now().toString());
        server.array("beacon_tracks").add(track);
        int visits = userRecords("beacon_tracks", "beacon_id", beacon, user).size();
        return BackendServer.ok("visits", new JsonPrimitive(visits));
    }
}
