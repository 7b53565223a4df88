// Stand-in for the app's back-end: the micromobility API (shared bikes), from the data file's bike stations and
// operators. A ride takes a bike out of its station and puts it back in the station where it ends; the operator's
// pricing in the data file is what the app shows. Refusals come as HTTP 400 with the codes the app maps
// (993 too far, 994 already riding, 995 bike or dock not available).
package belnolor.belnolor.testing.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static belnolor.belnolor.testing.backend.BackendServer.latLng;
import static belnolor.belnolor.testing.backend.BackendServer.obj;
import static belnolor.belnolor.testing.backend.BackendServer.ok;

final class MicromobilityEndpoints {
    private static final double MAX_DISTANCE = 150;

    private MicromobilityEndpoints() {
    }

    static void register(BackendServer s) {
        s.on("GET", "/available-locations", c -> locations(s.store, c));
        s.on("GET", "/location-items", c -> locationItems(s.store, c));
        s.on("GET", "/item-info", c -> itemInfo(s.store, c));
        s.on("GET", "/item-info/how-to-use", c -> operatorPart(s.store, c, "howToUse"));
        s.on("GET", "/report-problem/types", c -> operatorPart(s.store, c, "problemTypes"));
        s.on("POST", "/start-ride", c -> startRide(s.store, c));
        s.on("GET", "/user/active-rides", c -> ok(obj("rides", activeRides(s.store, c.uid))));
        s.on("GET", "/end-ride-info", c -> endRideInfo(s.store, c));
        s.on("GET", "/end-ride-info/details", c -> endRideDetails(s.store, c));
        s.on("POST", "/end-ride", c -> endRide(s.store, c));
        s.on("POST", "/ride-feedback", c -> keep(s.store, c, "rideFeedback", "rideId"));
        s.on("POST", "/report-problem", c -> keep(s.store, c, "problemReports", "description"));
    }

    private static BackendServer.Reply refuse(String code, JsonObject data) {
        return new BackendServer.Reply(400, obj("code", code, "message", "error", "data", data));
    }

    private static JsonObject station(Store store, String id, String partnerId) {
        JsonObject st = store.find("bikeStations", "id", id);
        return st != null && (partnerId == null || st.get("partner").getAsString().equals(partnerId)) ? st : null;
    }

    private static JsonObject operator(Store store, String partnerId) {
        return store.find("bikeOperators", "id", partnerId);
    }

    private static int freeDocks(JsonObject station) {
        return station.get("docks").getAsInt() - station.getAsJsonArray("items").size();
    }

    /** ?north_east_lat=&north_east_lng=&south_west_lat=&south_west_lng=: the stations inside (Micromobility_DTO). */
    private static Object locations(Store store, BackendServer.Call c) {
        double n = Double.parseDouble(c.q("north_east_lat")), e = Double.parseDouble(c.q("north_east_lng"));
        double so = Double.parseDouble(c.q("south_west_lat")), w = Double.parseDouble(c.q("south_west_lng"));
        JsonArray out = new JsonArray();
        synchronized (store) {
            for (JsonElement x : store.list("bikeStations")) {
                JsonObject st = x.getAsJsonObject();
                double lat = st.get("lat").getAsDouble(), lng = st.get("lng").getAsDouble();
                if (lat <= n && lat >= so && lng <= e && lng >= w)
                    out.add(obj("id", st.get("id"), "partner", st.get("partner"), "location", latLng(lat, lng),
                            "numberOfItems", st.getAsJsonArray("items").size(), "numberOfFreeDocks", freeDocks(st)));
            }
        }
        return ok(obj("locations", out));
    }

    /** ?locationId=&partnerId=: the station's bikes (MicromobilityItem.Options). */
    private static Object locationItems(Store store, BackendServer.Call c) {
        JsonObject st = station(store, c.q("locationId"), c.q("partnerId"));
        if (st == null) return BackendServer.fail("Bicicletas", "Estação desconhecida");
        JsonObject op = operator(store, st.get("partner").getAsString());
        JsonArray options = new JsonArray();
        synchronized (store) {
            for (JsonElement x : st.getAsJsonArray("items")) {
                JsonObject item = x.getAsJsonObject().deepCopy();
                item.add("partner", obj("id", op.get("id"), "name", op.get("name")));
                options.add(item);
            }
            return ok(obj("name", st.get("name"), "type", "station", "numberOfFreeDocks", freeDocks(st), "options", options));
        }
    }

    /** ?partnerId=&itemId=: the operator, its pricing and its limits. */
    private static Object itemInfo(Store store, BackendServer.Call c) {
        JsonObject op = operator(store, c.q("partnerId"));
        if (op == null || find(store, c.q("itemId")) == null) return BackendServer.fail("Bicicletas", "Bicicleta desconhecida");
        return ok(obj("operator", obj("id", op.get("id"), "name", op.get("name")), "pricing", op.get("pricing"), "limits", op.get("limits")));
    }

    private static Object operatorPart(Store store, BackendServer.Call c, String part) {
        JsonObject op = operator(store, c.q("partnerId"));
        return op == null ? BackendServer.fail("Bicicletas", "Operador desconhecido") : ok(op.get(part));
    }

    /** The station that holds the item now, or null. */
    private static JsonObject find(Store store, String itemId) {
        synchronized (store) {
            for (JsonElement x : store.list("bikeStations"))
                for (JsonElement i : x.getAsJsonObject().getAsJsonArray("items"))
                    if (i.getAsJsonObject().get("id").getAsString().equals(itemId)) return x.getAsJsonObject();
        }
        return null;
    }

    private static double away(JsonObject body, JsonObject station) {
        if (!body.has("userCoordinates")) return 0;
        JsonObject u = body.getAsJsonObject("userCoordinates");
        return TransitEndpoints.distance(u.get("lat").getAsDouble(), u.get("lng").getAsDouble(), station.get("lat").getAsDouble(), station.get("lng").getAsDouble());
    }

    /** Body {itemId, locationId, partnerId, userCoordinates}: unlocks the bike; the ride lasts the operator's ride limit at most. */
    private static Object startRide(Store store, BackendServer.Call c) {
        JsonObject st = station(store, c.str("locationId"), c.str("partnerId"));
        JsonObject op = operator(store, c.str("partnerId"));
        if (st == null || op == null) return refuse("995", obj("title", "Bicicletas", "message", "Estação desconhecida"));
        synchronized (store) {
            if (activeRides(store, c.uid).size() > 0) return refuse("994", obj("title", "Viagem em curso", "message", "Já tem uma bicicleta desbloqueada"));
            JsonObject item = null;
            for (JsonElement i : st.getAsJsonArray("items"))
                if (i.getAsJsonObject().get("id").getAsString().equals(c.str("itemId"))) item = i.getAsJsonObject();
            if (item == null) return refuse("995", obj("title", "Bicicletas", "message", "Bicicleta indisponível"));
            double away = away(c.body, st);
            if (away > MAX_DISTANCE) return refuse("993", obj("value", (int) Math.round(away)));
            long now = store.now(), limit = 45 * 60;
            for (JsonElement l : op.getAsJsonArray("limits"))
                if ("RIDE_DURATION".equals(l.getAsJsonObject().get("type").getAsString())) limit = l.getAsJsonObject().get("value").getAsLong() * 60;
            st.getAsJsonArray("items").remove(item);
            String rideId = store.newId("ride-");
            store.userList(c.uid, "rides").add(obj("rideId", rideId, "item", item, "partner", op.get("id"), "from", st.get("id"),
                    "createdAt", String.valueOf(now), "expiresAt", String.valueOf(now + limit), "state", "active"));
            return ok(obj("createdAt", String.valueOf(now), "rideId", rideId, "expiresAt", String.valueOf(now + limit)));
        }
    }

    /** ActiveMicromobility_DTO of each ride not ended. */
    private static JsonArray activeRides(Store store, String uid) {
        JsonArray out = new JsonArray();
        synchronized (store) {
            for (JsonElement e : store.userList(uid, "rides")) {
                JsonObject r = e.getAsJsonObject();
                if (!"active".equals(r.get("state").getAsString())) continue;
                JsonObject item = r.getAsJsonObject("item"), op = operator(store, r.get("partner").getAsString());
                JsonArray howToUse = new JsonArray();
                for (JsonElement h : op.getAsJsonArray("howToUse")) howToUse.add(h.getAsJsonObject().get("text"));
                out.add(obj("rideId", r.get("rideId"), "itemId", item.get("id"), "createdAt", r.get("createdAt"), "expiresAt", r.get("expiresAt"),
                        "name", item.get("name"), "batteryPercent", item.get("batteryPercent"), "itemType", item.get("itemType"),
                        "vehicleType", item.get("vehicleType"), "partner", obj("id", op.get("id"), "name", op.get("name")),
                        "limits", op.get("limits"), "howToUse", howToUse));
            }
        }
        return out;
    }

    private static JsonObject ride(Store store, BackendServer.Call c, String rideId, String itemId) {
        for (JsonElement e : store.userList(c.uid, "rides")) {
            JsonObject r = e.getAsJsonObject();
            if ("active".equals(r.get("state").getAsString())
                    && (r.get("rideId").getAsString().equals(rideId) || r.getAsJsonObject("item").get("id").getAsString().equals(itemId)))
                return r;
        }
        return null;
    }

    /** ?rideId=|itemId=&partnerId=: where the bike may be left (EndRideInfo_DTO), the operator's stations with free docks. */
    private static Object endRideInfo(Store store, BackendServer.Call c) {
        JsonObject r = ride(store, c, c.q("rideId"), c.q("itemId"));
        if (r == null) return BackendServer.fail("Bicicletas", "Viagem desconhecida");
        JsonArray locations = new JsonArray();
        synchronized (store) {
            for (JsonElement x : store.list("bikeStations")) {
                JsonObject st = x.getAsJsonObject();
                if (st.get("partner").getAsString().equals(r.get("partner").getAsString()) && freeDocks(st) > 0)
                    locations.add(obj("id", st.get("id"), "type", "STATION", "name", st.get("name"),
                            "location", latLng(st.get("lat").getAsDouble(), st.get("lng").getAsDouble()), "numberOfFreeDocks", freeDocks(st)));
            }
        }
        return ok(obj("dropoff", obj("type", "IN_STATION", "locations", locations)));
    }

    /** ?locationId=&partnerId=: the station's name and its free docks. */
    private static Object endRideDetails(Store store, BackendServer.Call c) {
        JsonObject st = station(store, c.q("locationId"), c.q("partnerId"));
        if (st == null) return BackendServer.fail("Bicicletas", "Estação desconhecida");
        JsonArray docks = new JsonArray();
        synchronized (store) {
            int used = st.getAsJsonArray("items").size();
            for (int d = used + 1; d <= st.get("docks").getAsInt(); d++) docks.add(obj("id", st.get("id").getAsString() + "-d" + d, "name", "Doca " + d));
        }
        return ok(obj("name", st.get("name"), "docks", docks));
    }

    /** Body {rideId, itemId, locationId, userCoordinates}: the bike goes back into that station. */
    private static Object endRide(Store store, BackendServer.Call c) {
        synchronized (store) {
            JsonObject r = ride(store, c, c.str("rideId"), c.str("itemId"));
            if (r == null) return refuse("995", obj("title", "Bicicletas", "message", "Viagem desconhecida"));
            JsonObject st = station(store, c.str("locationId"), r.get("partner").getAsString());
            if (st == null || freeDocks(st) <= 0) return refuse("995", obj("title", "Bicicletas", "message", "Sem docas livres"));
            double away = away(c.body, st);
            if (away > MAX_DISTANCE) return refuse("993", obj("value", (int) Math.round(away)));
            st.getAsJsonArray("items").add(r.get("item"));
            r.addProperty("state", "ended");
            r.addProperty("to", st.get("id").getAsString());
            r.addProperty("endedAt", store.now());
        }
        return ok(null);
    }

    private static Object keep(Store store, BackendServer.Call c, String kind, String required) {
        if (c.str(required) == null) return BackendServer.fail("Bicicletas", "Dados em falta");
        store.userList(c.uid, kind).add(c.body);
        return ok(null);
    }
}
