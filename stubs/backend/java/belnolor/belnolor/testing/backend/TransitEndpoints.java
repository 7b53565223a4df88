// Stand-in for the app's back-end: stops, lines, their timetables and vehicles (the BFF's /gtfs and /commuting
// endpoints). Each line of the data file runs both ways over its stops, from firstDeparture to lastDeparture every
// headwayMinutes, minutesBetweenStops apart; a vehicle is on the line while its trip runs, placed between the stops
// it is between at that moment.
package belnolor.belnolor.testing.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import static belnolor.belnolor.testing.backend.BackendServer.array;
import static belnolor.belnolor.testing.backend.BackendServer.fail;
import static belnolor.belnolor.testing.backend.BackendServer.latLng;
import static belnolor.belnolor.testing.backend.BackendServer.obj;
import static belnolor.belnolor.testing.backend.BackendServer.ok;

final class TransitEndpoints {
    private TransitEndpoints() {
    }

    static void register(BackendServer s) {
        s.on("POST", "/gtfs/stops/nearby", c -> nearbyStops(s.store, c));
        s.on("GET", "/gtfs/agency/{agencyId}/stop/{stopId}", c -> stopTrips(s.store, c));
        s.on("GET", "/gtfs/agency/{agencyId}/route/{routeId}/stop/{stopId}", c -> routeVehicles(s.store, c));
        s.on("POST", "/commuting/saveStop", c -> saveStop(s.store, c));
        s.on("GET", "/commuting/savedStops", c -> savedStops(s.store, c));
    }

    // ---- timetable ----

    /** One run of a line in one direction on one day. */
    static final class Trip {
        final JsonObject line;
        final int tripId;
        final long start;
        final long gap;
        final List<JsonObject> stops;

        Trip(JsonObject line, int tripId, long start, long gap, List<JsonObject> stops) {
            this.line = line;
            this.tripId = tripId;
            this.start = start;
            this.gap = gap;
            this.stops = stops;
        }

        long at(int index) {
            return start + index * gap;
        }

        long end() {
            return at(stops.size() - 1);
        }

        int indexOf(String stopId) {
            for (int i = 0; i < stops.size(); i++)
                if (stops.get(i).get("id").getAsString().equals(stopId)) return i;
            return -1;
        }

        boolean running(long now) {
            return start <= now && now < end();
        }

        String headsign() {
            return stops.get(stops.size() - 1).get("name").getAsString();
        }

        String vehicleId() {
            return "V" + tripId;
        }

        /** Between the stop it last left and the next one, in proportion to the time. */
        JsonObject position(long now) {
            long t = Math.max(start, Math.min(now, end()));
            int i = (int) Math.min((t - start) / gap, stops.size() - 2);
            double f = (t - at(i)) / (double) gap;
            JsonObject a = stops.get(i), b = stops.get(i + 1);
            return latLng(a.get("lat").getAsDouble() + f * (b.get("lat").getAsDouble() - a.get("lat").getAsDouble()),
                    a.get("lng").getAsDouble() + f * (b.get("lng").getAsDouble() - a.get("lng").getAsDouble()));
        }
    }

    /** Trips of the line, both directions, over yesterday, today and tomorrow, that end after from. */
    static List<Trip> trips(Store store, JsonObject line, long from) {
        List<JsonObject> forward = new ArrayList<>();
        for (JsonElement id : line.getAsJsonArray("stops")) forward.add(store.find("stops", "id", id.getAsString()));
        List<JsonObject> backward = new ArrayList<>(forward);
        Collections.reverse(backward);
        long gap = line.get("minutesBetweenStops").getAsLong() * 60;
        long headway = line.get("headwayMinutes").getAsLong() * 60;
        LocalTime first = LocalTime.parse(line.get("firstDeparture").getAsString());
        LocalTime last = LocalTime.parse(line.get("lastDeparture").getAsString());
        LocalDate today = Instant.ofEpochSecond(store.now()).atZone(store.zone).toLocalDate();
        List<Trip> trips = new ArrayList<>();
        for (int day = -1; day <= 2; day++) {
            long dayStart = today.plusDays(day).atTime(first).atZone(store.zone).toEpochSecond();
            long dayLast = today.plusDays(day).atTime(last).atZone(store.zone).toEpochSecond();
            for (int direction = 0; direction < 2; direction++) {
                int k = 0;
                for (long t = dayStart; t <= dayLast; t += headway, k++) {
                    List<JsonObject> stops = direction == 0 ? forward : backward;
                    Trip trip = new Trip(line, tripId(line, direction, k, today.plusDays(day)), t, gap, stops);
                    if (trip.end() >= from) trips.add(trip);
                }
            }
        }
        trips.sort(Comparator.comparingLong(t -> t.start));
        return trips;
    }

    /** A number the app can read with getInt: line, direction, day of month and run of the day. */
    private static int tripId(JsonObject line, int direction, int run, LocalDate day) {
        return ((line.get("id").getAsInt() * 2 + direction) * 32 + day.getDayOfMonth()) * 1000 + run;
    }

    /** The next calls at the stop, of every line, soonest first; a call just missed is kept for a minute. */
    static List<Object[]> nextCalls(Store store, JsonObject stop, String lineId, int max) {
        long now = store.now();
        List<Object[]> calls = new ArrayList<>();
        for (JsonElement e : store.list("lines")) {
            JsonObject line = e.getAsJsonObject();
            if (lineId != null && !line.get("id").getAsString().equals(lineId)) continue;
            for (Trip trip : trips(store, line, now)) {
                int i = trip.indexOf(stop.get("id").getAsString());
                if (i < 0 || i == trip.stops.size() - 1 || trip.at(i) < now - 60) continue;
                calls.add(new Object[]{trip, i});
            }
        }
        calls.sort(Comparator.comparingLong(c -> ((Trip) c[0]).at((Integer) c[1])));
        return calls.size() > max ? calls.subList(0, max) : calls;
    }

    static JsonObject time(Store store, long seconds) {
        return obj("time", seconds, "timezone", store.zone.getId());
    }

    static JsonObject route(JsonObject line) {
        return obj("id", line.get("id").getAsInt(), "shortName", line.get("shortName").getAsString(),
                "longName", line.get("longName").getAsString(), "color", line.get("color").getAsString());
    }

    /** VehicleByStop_DTO's shape: the call at the stop, its line, and the vehicle while it runs. */
    static JsonObject call(Store store, Trip trip, int index) {
        long now = store.now();
        JsonObject o = obj("tripId", String.valueOf(trip.tripId), "headsign", trip.headsign(),
                "arrivalTimeObj", time(store, trip.at(index)), "route", route(trip.line),
                "polyline", obj("points", polyline(trip.stops)));
        if (trip.running(now)) {
            o.addProperty("vehicleId", trip.vehicleId());
            o.add("position", trip.position(now));
        }
        return o;
    }

    /** NearbyStop_DTO's shape, with the next calls as its trips unless withTrips is false. */
    static JsonObject stop(Store store, JsonObject stop, boolean withTrips) {
        JsonObject o = obj("id", stop.get("id").getAsInt(), "name", stop.get("name").getAsString(),
                "type", stop.get("type").getAsString(), "agencyId", stop.get("agencyId").getAsInt(),
                "coordinates", latLng(stop.get("lat").getAsDouble(), stop.get("lng").getAsDouble()));
        if (withTrips) {
            List<JsonObject> trips = new ArrayList<>();
            for (Object[] c : nextCalls(store, stop, null, 3)) trips.add(call(store, (Trip) c[0], (Integer) c[1]));
            o.add("trips", array(trips));
        }
        return o;
    }

    // ---- endpoints ----

    /** Body {"bounds":{"northeast":{"coordinates":{lat,lng}},"southwest":{...}}}: the stops inside. */
    private static Object nearbyStops(Store store, BackendServer.Call c) {
        JsonObject bounds = c.body.has("bounds") ? c.body.getAsJsonObject("bounds") : null;
        if (bounds == null || !bounds.has("northeast") || !bounds.has("southwest"))
            return fail("Paragens", "Área do mapa inválida");
        JsonObject ne = bounds.getAsJsonObject("northeast").getAsJsonObject("coordinates");
        JsonObject sw = bounds.getAsJsonObject("southwest").getAsJsonObject("coordinates");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : store.list("stops")) {
            JsonObject stop = e.getAsJsonObject();
            double lat = stop.get("lat").getAsDouble(), lng = stop.get("lng").getAsDouble();
            if (lat <= ne.get("lat").getAsDouble() && lat >= sw.get("lat").getAsDouble()
                    && lng <= ne.get("lng").getAsDouble() && lng >= sw.get("lng").getAsDouble())
                found.add(stop(store, stop, true));
        }
        return ok(array(found));
    }

    private static JsonObject knownStop(Store store, String agencyId, String stopId) {
        JsonObject stop = store.find("stops", "id", stopId);
        return stop != null && stop.get("agencyId").getAsString().equals(agencyId) ? stop : null;
    }

    /** The next departures at the stop (VehicleByStop_DTO), for the stop's sheet on the home map. */
    private static Object stopTrips(Store store, BackendServer.Call c) {
        JsonObject stop = knownStop(store, c.p("agencyId"), c.p("stopId"));
        if (stop == null) return fail("Paragem", "Paragem desconhecida");
        List<JsonObject> trips = new ArrayList<>();
        for (Object[] call : nextCalls(store, stop, null, 10)) trips.add(call(store, (Trip) call[0], (Integer) call[1]));
        return ok(array(trips));
    }

    /**
     * The vehicles of one line coming to the stop (VehicleByRoute_DTO): where each is, its next times at the stop and
     * the stops it still calls at with their times.
     */
    private static Object routeVehicles(Store store, BackendServer.Call c) {
        JsonObject stop = knownStop(store, c.p("agencyId"), c.p("stopId"));
        JsonObject line = store.find("lines", "id", c.p("routeId"));
        if (stop == null || line == null || !line.get("agencyId").getAsString().equals(c.p("agencyId")))
            return fail("Linha", "Linha ou paragem desconhecida");
        JsonObject agency = store.find("agencies", "id", c.p("agencyId"));
        long now = store.now();
        List<JsonObject> vehicles = new ArrayList<>();
        for (Object[] call : nextCalls(store, stop, c.p("routeId"), 3)) {
            Trip trip = (Trip) call[0];
            int index = (Integer) call[1];
            List<JsonObject> nextStops = new ArrayList<>();
            for (int i = 0; i < trip.stops.size(); i++) {
                if (trip.at(i) < now && i < trip.stops.size() - 1 && trip.at(i + 1) <= now) continue;
                JsonObject s = trip.stops.get(i);
                nextStops.add(obj("id", s.get("id").getAsInt(), "name", s.get("name").getAsString(),
                        "position", latLng(s.get("lat").getAsDouble(), s.get("lng").getAsDouble()),
                        "hasGate", s.has("hasGate") && s.get("hasGate").getAsBoolean(),
                        "arrivalTimeObj", time(store, trip.at(i))));
            }
            JsonArray nextTimes = new JsonArray();
            nextTimes.add(time(store, trip.at(index)));
            vehicles.add(obj("tripId", String.valueOf(trip.tripId), "vehicleId", trip.vehicleId(),
                    "headsign", trip.headsign(), "pickRouteId", line.get("id").getAsString(),
                    "pickTripId", String.valueOf(trip.tripId),
                    "agencyName", agency != null ? agency.get("name").getAsString() : null,
                    "position", trip.position(now), "nextTimes", nextTimes, "nextStops", array(nextStops),
                    "completePolyline", obj("points", polyline(trip.stops))));
        }
        return ok(array(vehicles));
    }

    /** Body {stopID, agencyID, name, lat, lon} saves the stop; with "remove": true it is taken out. */
    private static Object saveStop(Store store, BackendServer.Call c) {
        String stopId = c.str("stopID");
        JsonObject stop = knownStop(store, c.str("agencyID"), stopId);
        if (stop == null) return fail("Paragens guardadas", "Paragem desconhecida");
        JsonArray saved = store.userList(c.uid, "savedStops");
        synchronized (store) {
            JsonObject existing = store.findOwn(c.uid, "savedStops", "stopID", stopId);
            if (c.body.has("remove") && c.body.get("remove").getAsBoolean()) {
                if (existing != null) saved.remove(existing);
            } else if (existing == null) {
                saved.add(obj("stopID", stopId, "name", c.str("name") != null ? c.str("name") : stop.get("name").getAsString()));
            }
        }
        return ok(null);
    }

    /**
     * SavedStops_DTO: the user's saved stops, nearest first when userLat/userLon come; drawerPreview keeps the first
     * three, ignoreTrips leaves their departures out.
     */
    private static Object savedStops(Store store, BackendServer.Call c) {
        List<JsonObject> stops = new ArrayList<>();
        for (JsonElement e : store.userList(c.uid, "savedStops")) {
            JsonObject saved = e.getAsJsonObject();
            JsonObject stop = store.find("stops", "id", saved.get("stopID").getAsString());
            if (stop != null) stops.add(stop);
        }
        if (c.q("userLat") != null && c.q("userLon") != null) {
            double lat = Double.parseDouble(c.q("userLat")), lng = Double.parseDouble(c.q("userLon"));
            stops.sort(Comparator.comparingDouble(s -> distance(lat, lng, s.get("lat").getAsDouble(), s.get("lng").getAsDouble())));
        }
        int total = stops.size();
        if ("true".equals(c.q("drawerPreview")) && stops.size() > 3) stops = stops.subList(0, 3);
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject stop : stops) {
            JsonObject o = stop(store, stop, !"true".equals(c.q("ignoreTrips")));
            JsonObject saved = store.findOwn(c.uid, "savedStops", "stopID", stop.get("id").getAsString());
            if (saved != null && saved.has("name")) o.addProperty("name", saved.get("name").getAsString());
            out.add(o);
        }
        return ok(obj("totalStops", total, "fetchInterval", 30, "stops", array(out)));
    }

    // ---- geometry ----

    /** Metres between two points. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000, dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    /** The encoded-polyline text (the Google format the app's Polyline decodes) through the points. */
    static String polyline(List<JsonObject> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (JsonObject p : points) {
            long lat = Math.round(p.get("lat").getAsDouble() * 1e5), lng = Math.round(p.get("lng").getAsDouble() * 1e5);
            encode(lat - lastLat, out);
            encode(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encode(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
