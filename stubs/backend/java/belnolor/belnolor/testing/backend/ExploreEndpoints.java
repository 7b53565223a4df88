// Stand-in for the app's back-end: explore (activities near a place), promotions and offers, and the profile's tax
// number check, from the data file's activities, promotions and offers. An offer is given once per user: assigning
// or claiming it a second time answers "already_used".
// A paid booking of an activity (BookingEndpoints) is a scheduled activity of its user (the "activities" of
// /trips/scheduled) until its day is over or its tickets' validity ends. A ticket is validated on board by scanning
// the vehicle's code (a route's "vehicleQr" in the data file) on the booked day; it is then valid for the activity's
// "validityHours" from the first validation.
package belnolor.belnolor.testing.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static belnolor.belnolor.testing.backend.BackendServer.fail;
import static belnolor.belnolor.testing.backend.BackendServer.obj;
import static belnolor.belnolor.testing.backend.BackendServer.ok;
import static belnolor.belnolor.testing.backend.BackendServer.statusError;
import static belnolor.belnolor.testing.backend.TransitEndpoints.time;

import java.time.Instant;
import java.time.LocalDate;

final class ExploreEndpoints {
    private static final double NEAR = 20000;

    private ExploreEndpoints() {
    }

    static void register(BackendServer s) {
        s.on("GET", "/activities/explore", c -> explore(s.store, c));
        s.on("GET", "/promotions/active", c -> ok(s.store.resolve(s.store.list("promotions"))));
        s.on("GET", "/promotions/user", c -> userOffers(s.store, c));
        s.on("POST", "/promotions/user/assign", c -> offer(s.store, c, "TO_CLAIM"));
        s.on("POST", "/promotions/user/claim", c -> offer(s.store, c, "CLAIMED"));
        s.on("POST", "/taxNumber/validate", c -> taxNumber(c));
    }

    /** ?lat=&lng=: activities (Activity_DTO) within 20 km, the others under "otherActivities". */
    private static Object explore(Store store, BackendServer.Call c) {
        if (c.q("lat") == null || c.q("lng") == null) return fail("Explorar", "Local em falta");
        double lat = Double.parseDouble(c.q("lat")), lng = Double.parseDouble(c.q("lng"));
        JsonArray near = new JsonArray(), other = new JsonArray();
        for (JsonElement e : store.list("activities")) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            double d = TransitEndpoints.distance(lat, lng, a.get("lat").getAsDouble(), a.get("lng").getAsDouble());
            a.remove("lat");
            a.remove("lng");
            (d <= NEAR ? near : other).add(a);
        }
        return ok(obj("activities", near, "otherActivities", other));
    }

    /** The data file's offers (OffersAndRewards_DTO) with the state this user left them in; status.value is the offer's token. */
    private static Object userOffers(Store store, BackendServer.Call c) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.list("offers")) {
            JsonObject o = store.resolve(e.getAsJsonObject());
            JsonObject mine = store.findOwn(c.uid, "offers", "token", o.get("token").getAsString());
            String state = mine != null ? mine.get("state").getAsString() : o.getAsJsonObject("status").get("type").getAsString();
            o.add("status", obj("type", state, "value", o.remove("token"))); // the value is the code the app claims or shares
            out.add(o);
        }
        return ok(out);
    }

    /** Body {offer_token}: moves the offer on; a second time, or an unknown token, is refused. */
    private static Object offer(Store store, BackendServer.Call c, String state) {
        String token = c.str("offer_token");
        if (token == null || store.find("offers", "token", token) == null) return obj("code", "404", "message", "unknown_offer");
        synchronized (store) {
            JsonObject mine = store.findOwn(c.uid, "offers", "token", token);
            if (mine != null && mine.get("state").getAsString().equals(state)) return obj("code", "991", "message", "already_used");
            if (mine == null) store.userList(c.uid, "offers").add(obj("token", token, "state", state));
            else mine.addProperty("state", state);
        }
        return obj("code", "000", "message", "success");
    }

    /** The activity and option of a booked schedule id, or null when it is not an activity's. */
    private static JsonObject[] activityOf(Store store, JsonObject booking) {
        String schedule = booking.has("schedule") ? booking.get("schedule").getAsString() : null;
        for (JsonElement a : store.list("activities"))
            for (JsonElement o : a.getAsJsonObject().getAsJsonArray("options"))
                if (o.getAsJsonObject().get("scheduleId").getAsString().equals(schedule))
                    return new JsonObject[]{a.getAsJsonObject(), o.getAsJsonObject()};
        return null;
    }

    /** The booked day's departure (seconds); a booking made without one is for now. */
    private static long departure(Store store, JsonObject booking) {
        if (!booking.has("departure")) booking.addProperty("departure", store.now());
        return booking.get("departure").getAsLong();
    }

    private static LocalDate day(Store store, long seconds) {
        return Instant.ofEpochSecond(seconds).atZone(store.zone).toLocalDate();
    }

    /** Seconds of the first validation of the booking's tickets, or -1. */
    private static long firstValidation(JsonObject booking) {
        long first = -1;
        for (JsonElement t : booking.getAsJsonArray("outgoingTickets"))
            if (t.getAsJsonObject().has("ticketValidations"))
                for (JsonElement v : t.getAsJsonObject().getAsJsonArray("ticketValidations")) {
                    long at = v.getAsJsonObject().getAsJsonObject("time").get("time").getAsLong();
                    if (first == -1 || at < first) first = at;
                }
        return first;
    }

    /** What a ticket of an activity's booking also tells (ScheduledActivityFare_DTO): its day, validity and passenger type. */
    static void activityTicket(Store store, JsonObject booking, JsonObject ticket, JsonObject fare) {
        JsonObject[] found = activityOf(store, booking);
        if (found == null) return;
        ticket.add("departureTime", time(store, departure(store, booking)));
        ticket.addProperty("duration", found[0].get("validityHours").getAsLong() * 3600);
        ticket.addProperty("desc", found[0].get("name").getAsString());
        ticket.addProperty("passengerType", fare.get("name").getAsString());
        ticket.addProperty("singularPassengerType", fare.get("name").getAsString());
        ticket.addProperty("workingHours", found[1].get("workingHours").getAsString());
        ticket.addProperty("evoMerchantId", fare.get("evoMerchantId").getAsString());
        ticket.addProperty("mbwayPosId", fare.get("mbwayPosId").getAsString());
        ticket.add("ticketValidations", new JsonArray());
    }

    /** ScheduledActivity_DTO of each paid activity booking of the user whose day or validity is not over. */
    static JsonArray scheduledActivities(Store store, String uid) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.userList(uid, "bookings")) {
            JsonObject booking = e.getAsJsonObject();
            JsonObject[] found = activityOf(store, booking);
            if (found == null || !"paid".equals(booking.get("status").getAsString())) continue;
            JsonObject activity = found[0], option = found[1];
            long departure = departure(store, booking), first = firstValidation(booking);
            if (first == -1 ? day(store, departure).isBefore(day(store, store.now())) : first + validity(activity) < store.now()) continue;
            long arrival = departure + option.getAsJsonArray("routes").get(0).getAsJsonObject().get("duration").getAsLong();
            out.add(obj("id", activity.get("id").getAsInt(), "name", activity.get("name").getAsString(), "location", activity.get("location").getAsString(),
                    "image", activity.get("image"), "option", obj("id", option.get("optionId").getAsInt(), "name", option.get("name").getAsString(),
                            "description", option.get("description").getAsString(), "workingHours", option.get("workingHours").getAsString(),
                            "agency", option.get("agency"), "routes", option.get("routes")),
                    "fares", booking.getAsJsonArray("outgoingTickets").deepCopy(), "departureTime", time(store, departure), "arrivalTime", time(store, arrival),
                    "bookingId", booking.get("id").getAsString(), "tripId", booking.has("liveTripId") ? booking.get("liveTripId").getAsInt() : -1));
        }
        return out;
    }

    private static long validity(JsonObject activity) {
        return activity.get("validityHours").getAsLong() * 3600;
    }

    /**
     * Body {ticketId, qrcode, stopId, ...} of /trips/validateTicket for a booked activity's ticket: valid on the booked
     * day with the code of one of the option's vehicles, then for validityHours from the first validation. The reply
     * carries the activity's live trip.
     */
    static Object validateActivityTicket(Store store, BackendServer.Call c) {
        for (JsonElement e : store.userList(c.uid, "bookings")) {
            JsonObject booking = e.getAsJsonObject();
            JsonObject[] found = activityOf(store, booking);
            if (found == null || !"paid".equals(booking.get("status").getAsString())) continue;
            for (JsonElement t : booking.getAsJsonArray("outgoingTickets")) {
                JsonObject ticket = t.getAsJsonObject();
                if (!ticket.get("ticketId").getAsString().equals(c.str("ticketId"))) continue;
                long now = store.now(), first = firstValidation(booking);
                LocalDate booked = day(store, departure(store, booking)), today = day(store, now);
                if (first == -1 && booked.isAfter(today)) return statusError("Bilhete", "not_yet_valid");
                if (first == -1 ? booked.isBefore(today) : first + validity(found[0]) < now)
                    return statusError("Bilhete", "expired");
                boolean vehicle = false;
                for (JsonElement r : found[1].getAsJsonArray("routes"))
                    vehicle |= r.getAsJsonObject().get("vehicleQr").getAsString().equals(c.str("qrcode"));
                if (!vehicle) return statusError("Bilhete", "unknown_vehicle");
                if (!booking.has("liveTripId")) {
                    int tripId = store.newNumber();
                    booking.addProperty("liveTripId", tripId);
                    store.userList(c.uid, "trips").add(obj("tripId", tripId, "state", "activity", "bookingId", booking.get("id").getAsString()));
                }
                ticket.getAsJsonArray("ticketValidations").add(obj("time", time(store, now), "stop", stop(found[1], c.str("stopId"))));
                return obj("status", "OK", "message", "success", "tripId", booking.get("liveTripId").getAsInt(), "identifiedRoute", true);
            }
        }
        return statusError("Bilhete", "Bilhete desconhecido");
    }

    private static JsonObject stop(JsonObject option, String stopId) {
        for (JsonElement r : option.getAsJsonArray("routes"))
            for (JsonElement st : r.getAsJsonObject().getAsJsonArray("usedStops"))
                if (st.getAsJsonObject().get("id").getAsString().equals(stopId)) return st.getAsJsonObject().deepCopy();
        return null;
    }

    /**
     * Body {taxNumber, postalCode?}: the Portuguese check digit (mod 11) and the postal code's NNNN-NNN form decide:
     * 991 a wrong number, 992 a wrong postal code, 990 both (each error with its own code).
     */
    private static Object taxNumber(BackendServer.Call c) {
        String nif = String.valueOf(c.str("taxNumber")).replaceAll("\\s", "");
        boolean valid = nif.matches("[125689]\\d{8}");
        if (valid) {
            int sum = 0;
            for (int i = 0; i < 8; i++) sum += (nif.charAt(i) - '0') * (9 - i);
            int check = 11 - sum % 11;
            if (check >= 10) check = 0;
            valid = check == nif.charAt(8) - '0';
        }
        JsonObject nifError = fail("NIF inválido", "O número de contribuinte não é válido");
        if (c.str("postalCode") == null || c.str("postalCode").trim().matches("\\d{4}-\\d{3}"))
            return valid ? ok(obj("taxNumber", nif)) : nifError;
        JsonObject postalError = fail("Código postal inválido", "O código postal tem a forma 0000-000");
        postalError.addProperty("code", "992");
        if (valid) return postalError;
        JsonArray both = new JsonArray();
        both.add(nifError);
        both.add(postalError);
        return obj("code", "990", "data", both);
    }
}
