// Stand-in for the app's back-end: trips and their tickets (the platform's /trips, /tickets, /wallet, /gates and
// inspection endpoints, and the BFF's /tickets/getQRcode). A trip with a price is registered only with payment
// details whose payments are paid; its tickets then stay in the user's wallet until they expire.
package belnolor.belnolor.testing.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static belnolor.belnolor.testing.backend.BackendServer.PLAT;
import static belnolor.belnolor.testing.backend.BackendServer.fail;
import static belnolor.belnolor.testing.backend.BackendServer.obj;
import static belnolor.belnolor.testing.backend.BackendServer.ok;
import static belnolor.belnolor.testing.backend.BackendServer.status;
import static belnolor.belnolor.testing.backend.BackendServer.statusError;
import static belnolor.belnolor.testing.backend.TransitEndpoints.time;

final class TripEndpoints {
    private TripEndpoints() {
    }

    static void register(BackendServer s) {
        s.on("POST", PLAT + "/trips/directions", c -> directions(s.store, c));
        s.on("POST", PLAT + "/trips/register/new", c -> registerTrip(s.store, c));
        s.on("POST", PLAT + "/trips/start", c -> tripEvent(s.store, c, "started"));
        s.on("POST", PLAT + "/trips/onBoard", c -> tripEvent(s.store, c, "onBoard"));
        s.on("POST", PLAT + "/trips/leg", c -> tripEvent(s.store, c, null));
        s.on("POST", PLAT + "/trips/checkpoint", c -> tripEvent(s.store, c, null));
        s.on("POST", PLAT + "/trips/feedback", c -> tripEvent(s.store, c, null));
        s.on("POST", PLAT + "/trips/end", c -> endTrip(s.store, c));
        s.on("POST", PLAT + "/trips/current/checkCredits", c -> obj("status", "OK", "data", creditsIfCancelled(s.store, c)));
        s.on("POST", PLAT + "/trips/credits", c -> obj("status", "OK", "data", obj("credits", credits(s.store, c.uid))));
        s.on("POST", PLAT + "/trips/validateTicket", c -> validateTicket(s.store, c));
        s.on("POST", PLAT + "/trips/scheduled", c -> scheduled(s.store, c));
        s.on("POST", PLAT + "/trips/scheduled/cancel", c -> cancelScheduled(s.store, c));
        s.on("POST", PLAT + "/trips/offers", c -> tripOffers(s.store, c));
        s.on("POST", PLAT + "/notifications/trip/get", c -> tripAlerts(s.store, c));
        s.on("POST", PLAT + "/wallet/tickets/active", c -> obj("status", "OK", "tickets", activeTickets(s.store, c.uid)));
        s.on("POST", PLAT + "/wallet/addPass", c -> walletPass(s.store, c, tripPass(trip(s.store, c.uid, c.str("tripId")))));
        s.on("POST", PLAT + "/wallet/addPass/ticket", c -> walletPass(s.store, c, ticketPass(ticket(s.store, c.uid, c.str("ticketId")))));
        s.on("POST", PLAT + "/tickets/validate", c -> inspect(s.store, c));
        s.on("POST", PLAT + "/ticketInspection", c -> inspect(s.store, c));
        s.on("POST", PLAT + "/gates/open", c -> openGate(s.store, c));
        s.on("POST", "/tickets/getQRcode", c -> qrCode(s.store, c));
    }

    static JsonObject trip(Store store, String uid, String tripId) {
        return store.findOwn(uid, "trips", "tripId", tripId);
    }

    static JsonObject ticket(Store store, String uid, String ticketId) {
        return store.findOwn(uid, "tickets", "ticketId", ticketId);
    }

    /** A trip followed with directions only: no tickets. */
    private static Object directions(Store store, BackendServer.Call c) {
        int tripId = store.newNumber();
        store.userList(c.uid, "trips").add(obj("tripId", tripId, "from", c.str("from"), "to", c.str("to"), "state", "directions", "request", c.body));
        return obj("status", "OK", "tripId", tripId);
    }

    /**
     * The route as Route_DTO.getBelnolorWsJSON writes it, with user, from, to, direction and (for a paid route)
     * paymentDetails: one ticket per fare (one a passenger) of each transit leg, at the data file's fare of the leg's
     * agency, in cents as the price; with a promocodeUsageId, the price and tickets less the discount of the codes applied
     * under it.
     */
    private static Object registerTrip(Store store, BackendServer.Call c) {
        JsonArray legs = c.body.has("legs") ? c.body.getAsJsonArray("legs") : null;
        if (legs == null) return obj("status", "error", "message", "no route");
        double price = c.body.has("price") ? c.body.get("price").getAsDouble() : 0;
        if (price > 0 && !PaymentEndpoints.paid(store, c.body.get("paymentDetails")))
            return obj("status", "error", "message", "payment not confirmed");
        JsonObject usage = store.findOwn(c.uid, "promocodeUsages", "id", c.str("promocodeUsageId"));
        int percent = usage == null ? 0 : usage.get("percent").getAsInt(); // the promo code's discount, whole cents as charged
        price = Math.round(price) * (100 - percent) / 100;
        int tripId = store.newNumber();
        JsonArray tickets = new JsonArray();
        long now = store.now();
        for (int i = 0; i < legs.size(); i++) {
            JsonObject leg = legs.get(i).getAsJsonObject();
            if (!"TRANSIT".equals(leg.has("travelMode") ? leg.get("travelMode").getAsString() : "") || !leg.has("transitDetails")) continue;
            JsonObject details = leg.getAsJsonObject("transitDetails");
            String agencyId = details.has("agencyId") ? details.get("agencyId").getAsString() : null;
            JsonObject fare = store.find("fares", "agencyId", agencyId);
            if (fare == null) return obj("status", "error", "message", "no fare for agency " + agencyId);
            String from = details.has("departureStop") ? details.getAsJsonObject("departureStop").get("name").getAsString() : "";
            String to = details.has("arrivalStop") ? details.getAsJsonObject("arrivalStop").get("name").getAsString() : "";
            long validity = fare.get("validityMinutes").getAsLong() * 60;
            int passengers = details.has("fare") ? Math.max(1, details.getAsJsonArray("fare").size()) : 1; // the leg's fares: one a passenger
            for (int p = 0; p < passengers; p++) {
                int ticketId = store.newNumber();
                JsonObject ticket = obj("ticketId", String.valueOf(ticketId), "tripId", tripId, "leg", i,
                        "name", fare.get("name").getAsString(), "desc", fare.get("name").getAsString(),
                        "description", fare.get("description").getAsString(), "value", Math.round(fare.get("value").getAsDouble() * 100) * (100 - percent) / 100,
                        "currency", fare.get("currency").getAsString(), "fareId", fare.get("fareId").getAsInt(),
                        "fareTypeId", fare.get("fareId").getAsInt(), "agencyId", fare.get("agencyId").getAsInt(),
                        "numTrips", 1, "fromStop", from, "toStop", to, "from", from, "to", to, "ticketNo", "T" + ticketId,
                        "inspectionType", "SCAN", "isMobiCascais", false, "ticketBoughtTimestamp", now, "duration", validity,
                        "validFrom", time(store, now), "validTo", time(store, now + validity),
                        "QRCode", obj("data", qr(c.uid, ticketId, now + validity), "tripId", tripId, "ticketNo", "T" + ticketId, "format", "QR_CODE"),
                        "validations", new JsonArray());
                store.userList(c.uid, "tickets").add(ticket);
                tickets.add(ticket);
            }
        }
        store.userList(c.uid, "trips").add(obj("tripId", tripId, "from", c.str("from"), "to", c.str("to"), "state", "registered",
                "direction", c.str("direction"), "price", price, "request", c.body, "tickets", tickets));
        return obj("status", "OK", "tripId", tripId, "tickets", tickets);
    }

    /** Body {tripId, ...}: the event is kept on the trip; an unknown trip is refused. */
    private static Object tripEvent(Store store, BackendServer.Call c, String state) {
        JsonObject trip = trip(store, c.uid, c.str("tripId"));
        if (trip == null) return statusError("Viagem", "Viagem desconhecida");
        synchronized (store) {
            if (state != null) trip.addProperty("state", state);
            if (!trip.has("events")) trip.add("events", new JsonArray());
            trip.getAsJsonArray("events").add(c.body);
        }
        return status("OK");
    }

    /** Body {tripId, canceled}: a cancelled trip's unused tickets become credits; the reply's data is the credits. */
    private static Object endTrip(Store store, BackendServer.Call c) {
        JsonObject trip = trip(store, c.uid, c.str("tripId"));
        if (trip == null) return statusError("Viagem", "Viagem desconhecida");
        boolean cancelled = c.body.has("canceled") && c.body.get("canceled").getAsBoolean();
        synchronized (store) {
            trip.addProperty("state", cancelled ? "cancelled" : "ended");
            if (cancelled && trip.has("tickets")) {
                for (JsonElement e : trip.getAsJsonArray("tickets")) {
                    JsonObject t = ticket(store, c.uid, e.getAsJsonObject().get("ticketId").getAsString());
                    if (t == null || t.getAsJsonArray("validations").size() > 0) continue;
                    store.userList(c.uid, "tickets").remove(t);
                    store.userList(c.uid, "credits").add(credit(store, t));
                }
            }
        }
        return obj("status", "OK", "data", credits(store, c.uid));
    }

    /** The ticket as a credit (Credit_DTO). */
    private static JsonObject credit(Store store, JsonObject t) {
        return obj("ticketId", t.get("ticketId").getAsString(), "type", 0,
                "desc", t.get("name").getAsString(), "fareDescription", t.get("description").getAsString(),
                "numTrips", 1, "value", t.get("value").getAsDouble(), "currency", t.get("currency").getAsString(),
                "allowsTransfers", false, "ticketBoughtTimestamp", time(store, t.get("ticketBoughtTimestamp").getAsLong()),
                "agencies", array(t.get("agencyId")));
    }

    /** Body {user, tripId}: the credits that cancelling the trip now would give, one per ticket not yet validated. */
    private static JsonArray creditsIfCancelled(Store store, BackendServer.Call c) {
        JsonArray out = new JsonArray();
        JsonObject trip = trip(store, c.uid, c.str("tripId"));
        if (trip == null || !trip.has("tickets")) return out;
        for (JsonElement e : trip.getAsJsonArray("tickets")) {
            JsonObject t = ticket(store, c.uid, e.getAsJsonObject().get("ticketId").getAsString());
            if (t != null && t.getAsJsonArray("validations").size() == 0) out.add(credit(store, t));
        }
        return out;
    }

    private static JsonArray array(JsonElement e) {
        JsonArray a = new JsonArray();
        a.add(e);
        return a;
    }

    private static JsonArray credits(Store store, String uid) {
        return store.userList(uid, "credits").deepCopy();
    }

    /** Body {ticketId, stopId, agencyId, timestamp}: a validation of an own, unexpired ticket. */
    private static Object validateTicket(Store store, BackendServer.Call c) {
        JsonObject ticket = ticket(store, c.uid, c.str("ticketId"));
        if (ticket == null && c.body.has("qrcode")) return ExploreEndpoints.validateActivityTicket(store, c);
        if (ticket == null) return statusError("Bilhete", "Bilhete desconhecido");
        if (ticket.getAsJsonObject("validTo").get("time").getAsLong() < store.now()) return statusError("Bilhete", "Bilhete expirado");
        synchronized (store) {
            ticket.getAsJsonArray("validations").add(obj("stopId", c.str("stopId"), "agencyId", c.str("agencyId"), "time", store.now()));
        }
        return status("OK");
    }

    /** {"data":{"scheduled":[routes],"activities":[]}}: the user's registered trips that have not started yet. */
    private static Object scheduled(Store store, BackendServer.Call c) {
        JsonArray scheduled = new JsonArray();
        for (JsonElement e : store.userList(c.uid, "trips")) {
            JsonObject trip = e.getAsJsonObject();
            if ("registered".equals(trip.get("state").getAsString())) scheduled.add(scheduledRoute(store, trip));
        }
        return obj("status", "OK", "data", obj("scheduled", scheduled, "activities", ExploreEndpoints.scheduledActivities(store, c.uid)));
    }

    /** The registered route turned back into the platform's route shape (Route_DTO), with its tripId; each ride's line as /routes gives it and its tickets as fare. */
    private static JsonObject scheduledRoute(Store store, JsonObject trip) {
        JsonObject request = trip.getAsJsonObject("request");
        JsonArray legs = new JsonArray();
        for (JsonElement e : request.getAsJsonArray("legs")) {
            JsonObject in = e.getAsJsonObject();
            JsonObject leg = obj("mode", in.get("travelMode").getAsString(), "departureTime", in.get("departureTime"),
                    "arrivalTime", in.get("arrivalTime"), "duration", in.get("duration"), "distance", in.get("distance"),
                    "instructions", in.get("instructions"), "polyline", in.has("shape") ? obj("points", in.get("shape")) : null,
                    "from", latLng(in.get("from")), "to", latLng(in.get("to")));
            if (in.has("transitDetails")) {
                JsonObject d = in.getAsJsonObject("transitDetails");
                JsonObject details = obj("departureTime", in.get("departureTime"), "arrivalTime", in.get("arrivalTime"),
                        "headsign", d.get("headsign"), "numStops", d.get("numStops"), "stopTimesTripId", d.get("stopTimesTripId"),
                        "departureStop", stop(d.getAsJsonObject("departureStop")), "arrivalStop", stop(d.getAsJsonObject("arrivalStop")),
                        "line", RoutesEndpoints.line(store, store.find("lines", "shortName", d.get("routeShortName").getAsString())),
                        "fare", legTickets(trip, legs.size())); // legs.size(): this leg's index
                leg.add("transitDetails", array(details));
            }
            legs.add(leg);
        }
        return obj("tripId", trip.get("tripId"), "origin", trip.get("from"), "destination", trip.get("to"),
                "distance", request.get("distance"), "duration", request.get("duration"), "walkingDistance", request.get("walkingDistance"),
                "walkingDuration", request.get("walkingDuration"), "transfers", request.get("transfers"),
                "price", trip.get("price"), "currency", "EUR", "legs", legs,
                "departureTime", legs.size() > 0 ? legs.get(0).getAsJsonObject().get("departureTime") : null,
                "from", legs.size() > 0 ? legs.get(0).getAsJsonObject().get("from") : null,
                "to", legs.size() > 0 ? legs.get(legs.size() - 1).getAsJsonObject().get("to") : null);
    }

    /** The trip's tickets registered for its leg i, as /trips/register/new returned them. */
    private static JsonArray legTickets(JsonObject trip, int i) {
        JsonArray out = new JsonArray();
        if (trip.has("tickets")) for (JsonElement t : trip.getAsJsonArray("tickets")) if (t.getAsJsonObject().get("leg").getAsInt() == i) out.add(t);
        return out;
    }

    private static JsonObject stop(JsonObject s) {
        return s == null ? null : obj("name", s.get("name"), "location", obj("lat", s.get("stop_lat"), "lng", s.get("stop_lon")));
    }

    /** "lat,lng" to {lat,lng}. */
    private static JsonObject latLng(JsonElement text) {
        if (text == null || !text.isJsonPrimitive()) return null;
        String[] parts = text.getAsString().split(",");
        return parts.length == 2 ? BackendServer.latLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1])) : null;
    }

    private static Object cancelScheduled(Store store, BackendServer.Call c) {
        JsonObject trip = trip(store, c.uid, c.str("tripId"));
        if (trip == null || !"registered".equals(trip.get("state").getAsString())) return statusError("Viagem", "Viagem não agendada");
        c.body.addProperty("canceled", true);
        return endTrip(store, c);
    }

    /** The user's tickets (Fare_DTO) that have not expired. */
    private static JsonArray activeTickets(Store store, String uid) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.userList(uid, "tickets")) {
            JsonObject t = e.getAsJsonObject();
            if (t.getAsJsonObject("validTo").get("time").getAsLong() >= store.now()) out.add(t.deepCopy());
        }
        return out;
    }

    /** The pass of a trip: its places and the numbers of its tickets; null for no trip. */
    private static JsonObject tripPass(JsonObject trip) {
        if (trip == null) return null;
        JsonArray tickets = new JsonArray();
        if (trip.has("tickets")) for (JsonElement t : trip.getAsJsonArray("tickets")) tickets.add(t.getAsJsonObject().get("ticketNo"));
        return obj("tripId", trip.get("tripId"), "from", trip.get("from"), "to", trip.get("to"), "tickets", tickets);
    }

    /** The pass of a ticket: its fare, stops, number and end of validity; null for no ticket. */
    private static JsonObject ticketPass(JsonObject ticket) {
        return ticket == null ? null : obj("ticketId", ticket.get("ticketId"), "name", ticket.get("name"), "from", ticket.get("from"),
                "to", ticket.get("to"), "ticketNo", ticket.get("ticketNo"), "validTo", ticket.get("validTo"));
    }

    /** The reply is the bare JWT text the app puts in the save-to-wallet link: the user, the time and the pass asked. */
    private static Object walletPass(Store store, BackendServer.Call c, JsonObject pass) {
        if (pass == null) return new BackendServer.Reply(404, obj("status", "NOK", "message", "unknown ticket"));
        // Unlike a standard JWT, which joins a header, a payload and a signature with dots, the
        // text built here is only the unpadded base64url encoding of the JSON holding the user,
        // the time and the pass, with no header and no signature.
        String jwt = java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(obj("uid", c.uid, "at", store.now(), "pass", pass).toString().getBytes());
        return new BackendServer.Reply(200, "\"" + jwt + "\"", "application/json; charset=utf-8");
    }

    /** Body {qrCode, ticketIds|ticketID}: code 0 when every ticket is the user's and unexpired, 2 otherwise. */
    private static Object inspect(Store store, BackendServer.Call c) {
        JsonArray ids = c.body.has("ticketIds") ? c.body.getAsJsonArray("ticketIds") : array(c.body.get("ticketID"));
        if (ids.size() == 0 || ids.get(0) == null || ids.get(0).isJsonNull()) return obj("code", 2);
        for (JsonElement id : ids) {
            JsonObject t = ticket(store, c.uid, id.getAsString());
            if (t == null || t.getAsJsonObject("validTo").get("time").getAsLong() < store.now()) return obj("code", 2, "errorCode", 2);
        }
        return obj("code", 0, "errorCode", 0);
    }

    private static Object openGate(Store store, BackendServer.Call c) {
        Object result = inspect(store, c);
        return ((JsonObject) result).get("code").getAsInt() == 0 ? obj("status", "OK", "message", "gate open")
                : statusError("Torniquete", "Bilhete inválido");
    }

    /** Body {itemID (the QR data the ticket came with), timestamp}: a fresh QR text, valid for a minute (validUntil in epoch seconds). */
    private static Object qrCode(Store store, BackendServer.Call c) {
        JsonObject ticket = null;
        for (JsonElement e : store.userList(c.uid, "tickets"))
            if (e.getAsJsonObject().getAsJsonObject("QRCode").get("data").getAsString().equals(c.str("itemID"))) ticket = e.getAsJsonObject();
        if (ticket == null) return fail("Bilhete", "Bilhete desconhecido");
        long until = Math.min(store.now() + 60, ticket.getAsJsonObject("validTo").get("time").getAsLong());
        return ok(obj("validUntil", String.valueOf(until),
                "qrContent", qr(c.uid, Integer.parseInt(ticket.get("ticketId").getAsString()), until)));
    }

    private static String qr(String uid, int ticketId, long until) {
        return "BLN1|" + uid + "|" + ticketId + "|" + until;
    }

    /** The data file's notifications whose "lines" or "stops" (key) name the given id. */
    private static JsonArray notificationsNaming(Store store, String key, JsonElement id) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.list("notifications"))
            if (e.getAsJsonObject().has(key) && e.getAsJsonObject().getAsJsonArray(key).contains(id)) out.add(store.resolve(e.getAsJsonObject()));
        return out;
    }

    /**
     * Body {tripId}: per transit leg of the trip (by its index), the data file's notifications that name the leg's line
     * ("lines") and, per stop the leg rides through, those that name the stop ("stops").
     */
    private static Object tripAlerts(Store store, BackendServer.Call c) {
        JsonObject trip = trip(store, c.uid, c.str("tripId")), legs = new JsonObject();
        JsonArray sent = trip != null && trip.has("request") && trip.getAsJsonObject("request").has("legs") ? trip.getAsJsonObject("request").getAsJsonArray("legs") : new JsonArray();
        for (int i = 0; i < sent.size(); i++) {
            JsonObject details = sent.get(i).getAsJsonObject().getAsJsonObject("transitDetails");
            JsonObject line = details == null || !details.has("routeShortName") ? null : store.find("lines", "shortName", details.get("routeShortName").getAsString());
            if (line == null) continue;
            JsonArray ids = line.getAsJsonArray("stops"), usedStops = new JsonArray();
            int from = -1, to = -1;
            for (int k = 0; k < ids.size(); k++) {
                String name = store.find("stops", "id", ids.get(k).getAsString()).get("name").getAsString();
                if (name.equals(details.getAsJsonObject("departureStop").get("name").getAsString())) from = k;
                if (name.equals(details.getAsJsonObject("arrivalStop").get("name").getAsString())) to = k;
            }
            for (int k = Math.min(from, to); from >= 0 && to >= 0 && k <= Math.max(from, to); k++) {
                JsonObject stop = store.find("stops", "id", ids.get(k).getAsString());
                JsonArray stopAlerts = notificationsNaming(store, "stops", stop.get("id"));
                if (stopAlerts.size() > 0)
                    usedStops.add(obj("id", stop.get("id").getAsString(), "name", stop.get("name"), "agencyId", stop.get("agencyId"), "alerts", stopAlerts));
            }
            legs.add(String.valueOf(i), obj("alerts", notificationsNaming(store, "lines", line.get("id")), "usedStops", usedStops));
        }
        return obj("legs", legs);
    }

    /**
     * Body: the trip (its legs' transitDetails) and paymentMethod {type, cardType}: the offers this user claimed, not
     * expired, of an agency that runs one of the trip's legs, when a payment method is given.
     */
    private static Object tripOffers(Store store, BackendServer.Call c) {
        JsonArray available = new JsonArray();
        JsonArray legs = c.body.has("legs") ? c.body.getAsJsonArray("legs") : new JsonArray();
        for (JsonElement e : store.list("offers")) {
            JsonObject offer = store.resolve(e.getAsJsonObject()), mine = store.findOwn(c.uid, "offers", "token", offer.get("token").getAsString());
            if (mine == null || !"CLAIMED".equals(mine.get("state").getAsString()) || !c.body.has("paymentMethod")
                    || offer.getAsJsonObject("endDate").get("time").getAsLong() < store.now()) continue;
            for (JsonElement l : legs) {
                JsonObject details = l.getAsJsonObject().getAsJsonObject("transitDetails");
                JsonObject agency = details == null || !details.has("agencyId") ? null : store.find("agencies", "id", details.get("agencyId").getAsString());
                if (agency != null && agency.get("name").getAsString().equals(offer.get("agency").getAsString())) {
                    available.add(obj("name", offer.get("name"), "agency", offer.get("agency"), "endDate", offer.getAsJsonObject("endDate").get("time").getAsString(),
                            "campaignOfferId", offer.get("id"), "removable", true));
                    break;
                }
            }
        }
        return obj("status", "OK", "possiblePromotions", available.size() > 0, "availableOffers", available);
    }
}
