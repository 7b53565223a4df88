// Stand-in for the app's back-end: route search (the platform's /routes, /routes/withReturn/paired and
// /routes/roundTrip). A small planner over the data file's lines: walk to a stop, ride one line, walk on; or walk
// all the way when it is near. Routes come in the shape Route_DTO.fromBelnolorPlatform reads, priced from the
// data file's fares: one fare a passenger of the request, in cents as the app reads them. A coach line
// (longRoute) is booked by seat: each run has a schedule, fare options with seats and luggage.
package belnolor.belnolor.testing.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static belnolor.belnolor.testing.backend.BackendServer.PLAT;
import static belnolor.belnolor.testing.backend.BackendServer.array;
import static belnolor.belnolor.testing.backend.BackendServer.latLng;
import static belnolor.belnolor.testing.backend.BackendServer.obj;
import static belnolor.belnolor.testing.backend.TransitEndpoints.distance;
import static belnolor.belnolor.testing.backend.TransitEndpoints.polyline;
import static belnolor.belnolor.testing.backend.TransitEndpoints.time;

final class RoutesEndpoints {
    private static final double WALK_SPEED = 1.25;
    private static final double WALK_DETOUR = 1.3;
    private static final double MAX_WALK_ONLY = 3000;
    private static final double NEAR_DESTINATION = 500;

    private RoutesEndpoints() {
    }

    static void register(BackendServer s) {
        s.on("POST", PLAT + "/routes", c -> withExplore(s.store, c.body, routesReply(plan(s.store, c.body, false))));
        s.on("POST", PLAT + "/routes/roundTrip", c -> withExplore(s.store, c.body, routesReply(plan(s.store, c.body, false))));
        s.on("POST", PLAT + "/routes/withReturn/paired", c -> paired(s.store, c));
    }

    private static JsonObject routesReply(List<JsonObject> routes) {
        JsonObject reply = obj("routes", array(routes));
        if (routes.isEmpty()) reply.addProperty("message", "no routes found");
        return reply;
    }

    /** {"outgoingRoutes":[{"outgoing":..,"return":..}], "returnRoutes":[...]}: each way out paired with the first way back. */
    private static Object paired(Store store, BackendServer.Call c) {
        List<JsonObject> out = plan(store, c.body, false), back = plan(store, c.body, true);
        List<JsonObject> pairs = new ArrayList<>();
        for (JsonObject route : out) pairs.add(obj("outgoing", route, "return", back.isEmpty() ? null : back.get(0)));
        JsonObject reply = obj("outgoingRoutes", array(pairs), "returnRoutes", array(back));
        if (pairs.isEmpty()) reply.addProperty("message", "no routes found");
        return withExplore(store, c.body, reply);
    }

    /**
     * The reply with "explore" (city, event, location) when the destination is near an event's destination (the event
     * named) or else near an activity of the data file.
     */
    private static JsonObject withExplore(Store store, JsonObject body, JsonObject reply) {
        double[] to = point(store, body.get("destination"));
        if (to == null) return reply;
        for (JsonElement e : store.list("events")) {
            JsonObject event = e.getAsJsonObject(), place = event.getAsJsonObject("action").getAsJsonObject("destination");
            if (place == null) continue;
            JsonObject at = place.getAsJsonObject("coordinates");
            if (distance(to[0], to[1], at.get("lat").getAsDouble(), at.get("lng").getAsDouble()) <= NEAR_DESTINATION) {
                reply.add("explore", obj("city", place.get("city"), "event", event.get("title"), "location", at.deepCopy()));
                return reply;
            }
        }
        for (JsonElement e : store.list("activities")) {
            JsonObject a = e.getAsJsonObject();
            if (distance(to[0], to[1], a.get("lat").getAsDouble(), a.get("lng").getAsDouble()) <= NEAR_DESTINATION) {
                reply.add("explore", obj("city", a.get("location"), "location", latLng(a.get("lat").getAsDouble(), a.get("lng").getAsDouble())));
                return reply;
            }
        }
        return reply;
    }

    /** A point of the request: {"coordinates":"lat,lng"} or {"location":"lat,lng" | "place_id:ID"}; null when unknown. */
    static double[] point(Store store, JsonElement place) {
        if (place == null || !place.isJsonObject()) return null;
        JsonObject o = place.getAsJsonObject();
        for (String key : new String[]{"coordinates", "location", "placeId"}) {
            if (!o.has(key) || !o.get(key).isJsonPrimitive()) continue;
            String text = o.get(key).getAsString();
            if (text.startsWith("place_id:")) {
                JsonObject p = store.find("places", "placeId", text.substring("place_id:".length()));
                if (p != null) return new double[]{p.get("lat").getAsDouble(), p.get("lng").getAsDouble()};
            } else if (text.matches("-?[0-9.]+,-?[0-9.]+")) {
                String[] parts = text.split(",");
                return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
            }
        }
        return null;
    }

    private static String name(JsonElement place, double[] p) {
        if (place != null && place.isJsonObject() && place.getAsJsonObject().has("name"))
            return place.getAsJsonObject().get("name").getAsString();
        return String.format(Locale.ROOT, "%.5f,%.5f", p[0], p[1]);
    }

    /**
     * Up to three one-line routes and, when the places are near, a walk; soonest arrival first. The return way of a
     * paired search swaps the places and leaves at return_departure_time (or arrives by return_arrival_time).
     */
    static List<JsonObject> plan(Store store, JsonObject body, boolean returnWay) {
        JsonElement fromPlace = body.get(returnWay ? "destination" : "origin"), toPlace = body.get(returnWay ? "origin" : "destination");
        double[] from = point(store, fromPlace), to = point(store, toPlace);
        List<JsonObject> routes = new ArrayList<>();
        if (from == null || to == null) return routes;
        String prefix = returnWay ? "return_" : "";
        long leave = store.now();
        if (body.has(prefix + "departure_time")) leave = body.get(prefix + "departure_time").getAsLong() / 1000;
        else if (body.has(prefix + "arrival_time")) leave = body.get(prefix + "arrival_time").getAsLong() / 1000 - 3600;
        leave = Math.max(leave, store.now());
        double maxWalk = body.has("maxWalkingDistance") ? body.get("maxWalkingDistance").getAsDouble() : 1500;
        boolean walkingOnly = body.has("mode") && "walking".equals(body.get("mode").getAsString());
        List<String> modes = new ArrayList<>();
        if (body.has("travel_modes") && body.get("travel_modes").isJsonArray())
            for (JsonElement m : body.getAsJsonArray("travel_modes")) modes.add(m.getAsString().toUpperCase(Locale.ROOT));
        String fromName = name(fromPlace, from), toName = name(toPlace, to);
        int passengers = body.has("passengers") && body.get("passengers").isJsonArray() ? Math.max(1, body.getAsJsonArray("passengers").size()) : 1;

        double direct = distance(from[0], from[1], to[0], to[1]) * WALK_DETOUR;
        if (walkingOnly || direct <= MAX_WALK_ONLY) {
            JsonObject walk = walkLeg(store, from, to, "Destino", leave);
            routes.add(route(store, fromName, toName, from, to, new JsonObject[]{walk}, null));
        }
        if (!walkingOnly) {
            for (JsonElement e : store.list("lines")) {
                JsonObject line = e.getAsJsonObject();
                if (!modes.isEmpty() && !modes.contains(line.get("type").getAsString())) continue;
                JsonObject r = oneLine(store, line, from, to, fromName, toName, leave, maxWalk, passengers);
                if (r != null) routes.add(r);
            }
        }
        routes.sort(Comparator.comparingLong(r -> r.getAsJsonArray("legs").get(r.getAsJsonArray("legs").size() - 1)
                .getAsJsonObject().getAsJsonObject("arrivalTime").get("time").getAsLong()));
        return routes.size() > 4 ? routes.subList(0, 4) : routes;
    }

    /** Walk to the best stop of the line, ride it (the next three runs as alternatives), walk on. */
    private static JsonObject oneLine(Store store, JsonObject line, double[] from, double[] to, String fromName, String toName,
                                      long leave, double maxWalk, int passengers) {
        JsonArray ids = line.getAsJsonArray("stops");
        int best = -1, bestOff = -1;
        double bestCost = Double.MAX_VALUE;
        for (int i = 0; i < ids.size(); i++) {
            JsonObject board = store.find("stops", "id", ids.get(i).getAsString());
            double walkIn = walkMetres(from, board);
            if (walkIn > maxWalk) continue;
            for (int j = 0; j < ids.size(); j++) {
                if (i == j) continue;
                JsonObject off = store.find("stops", "id", ids.get(j).getAsString());
                double walkOut = walkMetres(to, off);
                if (walkOut > maxWalk) continue;
                double cost = (walkIn + walkOut) / WALK_SPEED + Math.abs(j - i) * line.get("minutesBetweenStops").getAsDouble() * 60;
                if (cost < bestCost) {
                    bestCost = cost;
                    best = i;
                    bestOff = j;
                }
            }
        }
        if (best < 0) return null;
        JsonObject board = store.find("stops", "id", ids.get(best).getAsString());
        JsonObject off = store.find("stops", "id", ids.get(bestOff).getAsString());
        long atStop = leave + Math.round(walkMetres(from, board) / WALK_SPEED);
        List<TransitEndpoints.Trip> runs = new ArrayList<>();
        for (TransitEndpoints.Trip trip : TransitEndpoints.trips(store, line, atStop)) {
            int i = trip.indexOf(board.get("id").getAsString()), j = trip.indexOf(off.get("id").getAsString());
            if (i >= 0 && j > i && trip.at(i) >= atStop) runs.add(trip);
            if (runs.size() == 3) break;
        }
        if (runs.isEmpty()) return null;
        TransitEndpoints.Trip first = runs.get(0);
        int i = first.indexOf(board.get("id").getAsString()), j = first.indexOf(off.get("id").getAsString());
        JsonObject one = fare(store, line.get("agencyId").getAsString());
        JsonArray fare = null;
        if (one != null) {
            fare = new JsonArray();
            for (int p = 0; p < passengers; p++) fare.add(one.deepCopy());
        }
        JsonArray details = new JsonArray();
        for (TransitEndpoints.Trip run : runs) details.add(transitDetails(store, run, run.indexOf(board.get("id").getAsString()), run.indexOf(off.get("id").getAsString()), fare));
        double[] boardAt = at(board), offAt = at(off);
        JsonObject walkIn = walkLeg(store, from, boardAt, board.get("name").getAsString(), first.at(i) - Math.round(walkMetres(from, board) / WALK_SPEED));
        List<JsonObject> rideStops = first.stops.subList(i, j + 1);
        double rideMetres = 0;
        for (int k = 0; k + 1 < rideStops.size(); k++) rideMetres += distance(rideStops.get(k).get("lat").getAsDouble(), rideStops.get(k).get("lng").getAsDouble(),
                rideStops.get(k + 1).get("lat").getAsDouble(), rideStops.get(k + 1).get("lng").getAsDouble());
        JsonObject ride = obj("mode", "TRANSIT", "departureTime", time(store, first.at(i)), "arrivalTime", time(store, first.at(j)),
                "polyline", obj("points", polyline(rideStops)), "from", latLng(boardAt[0], boardAt[1]), "to", latLng(offAt[0], offAt[1]),
                "duration", first.at(j) - first.at(i), "distance", Math.round(rideMetres),
                "instructions", line.get("shortName").getAsString() + " para " + first.headsign(),
                "shortDescription", line.get("shortName").getAsString(), "transitDetails", details);
        JsonObject walkOut = walkLeg(store, offAt, to, "Destino", first.at(j));
        if (line.has("longRoute") && line.get("longRoute").getAsBoolean()) // a coach route runs from stop to stop
            return route(store, fromName, toName, boardAt, offAt, new JsonObject[]{ride}, fare);
        return route(store, fromName, toName, from, to, new JsonObject[]{walkIn, ride, walkOut}, fare);
    }

    private static double[] at(JsonObject stop) {
        return new double[]{stop.get("lat").getAsDouble(), stop.get("lng").getAsDouble()};
    }

    private static double walkMetres(double[] p, JsonObject stop) {
        return distance(p[0], p[1], stop.get("lat").getAsDouble(), stop.get("lng").getAsDouble()) * WALK_DETOUR;
    }

    /** The data file's single fare of the agency (Fare_DTO), its value in cents, with the operator's name and site. */
    static JsonObject fare(Store store, String agencyId) {
        JsonObject fare = store.find("fares", "agencyId", agencyId), agency = store.find("agencies", "id", agencyId);
        return fare == null ? null : obj("agencyName", agency == null ? null : agency.get("name").getAsString(),
                "infoUrl", agency == null ? null : agency.get("url").getAsString(), "fareId", fare.get("fareId").getAsInt(), "agencyId", fare.get("agencyId").getAsInt(),
                "name", fare.get("name").getAsString(), "description", fare.get("description").getAsString(),
                "value", Math.round(fare.get("value").getAsDouble() * 100), "currency", fare.get("currency").getAsString(),
                "evoMerchantId", "wallet-" + fare.get("agencyId").getAsInt(), "mbwayPosId", "pos-" + fare.get("agencyId").getAsInt());
    }

    /** RouteTransitDetails_DTO: one run of the line between the two stops. */
    private static JsonObject transitDetails(Store store, TransitEndpoints.Trip run, int i, int j, JsonArray fare) {
        JsonObject line = run.line;
        JsonArray usedStops = new JsonArray();
        for (int k = i; k <= j; k++) {
            JsonObject s = run.stops.get(k);
            usedStops.add(obj("stop_id", s.get("id").getAsInt(), "stop_name", s.get("name").getAsString(),
                    "stop_lat", s.get("lat").getAsString(), "stop_lon", s.get("lng").getAsString(),
                    "agency_id", s.get("agencyId").getAsInt(), "hasGate", s.has("hasGate") && s.get("hasGate").getAsBoolean(),
                    "departure_time", time(store, run.at(k))));
        }
        JsonObject details = obj("departureStop", routeStop(run.stops.get(i)), "arrivalStop", routeStop(run.stops.get(j)),
                "departureTime", time(store, run.at(i)), "arrivalTime", time(store, run.at(j)), "headsign", run.headsign(),
                "numStops", j - i, "line", line(store, line),
                "stopTimesTripId", run.tripId, "usedStops", usedStops, "polyline", obj("points", polyline(run.stops.subList(i, j + 1))),
                "hasValidation", true);
        if (fare != null) details.add("fare", fare.deepCopy());
        if (line.has("longRoute") && line.get("longRoute").getAsBoolean() && fare != null) longRoute(store, details, run, i, j);
        if (run.running(store.now())) details.add("vehiclePosition", run.position(store.now()));
        return details;
    }

    /** RouteLine_DTO of a data file's line, with its vehicle and agency. */
    static JsonObject line(Store store, JsonObject line) {
        JsonObject agency = store.find("agencies", "id", line.get("agencyId").getAsString());
        return obj("id", line.get("id").getAsInt(), "name", line.get("longName").getAsString(),
                "short_name", line.get("shortName").getAsString(), "color", line.get("color").getAsString(),
                "textColor", "#FFFFFF", "realtime", true,
                "vehicle", obj("name", line.get("type").getAsString(), "type", line.get("type").getAsString()),
                "agencies", array(Arrays.asList(obj("id", agency.get("id").getAsInt(), "name", agency.get("name").getAsString(),
                        "url", agency.get("url").getAsString(), "phone", agency.get("phone").getAsString()))));
    }

    /**
     * A coach run booked by seat: its schedule (id "EXP-" + the run), and on each passenger's fare the data file's
     * fare options with their seats and luggage (Option_DTO), also as the leg's FareOptions_DTO.
     */
    private static void longRoute(Store store, JsonObject details, TransitEndpoints.Trip run, int i, int j) {
        JsonObject fare = store.find("fares", "agencyId", run.line.get("agencyId").getAsString());
        JsonArray luggage = new JsonArray();
        for (JsonElement e : fare.getAsJsonArray("luggage")) {
            JsonObject l = e.getAsJsonObject();
            luggage.add(obj("id", l.get("id").getAsInt(), "name", l.get("name").getAsString(), "description", l.get("description").getAsString(),
                    "value", Math.round(l.get("value").getAsDouble() * 100), "maxWeight", l.get("maxWeight").getAsDouble(),
                    "limitPerPassenger", l.get("limitPerPassenger").getAsInt(), "limitPerTrip", l.get("limitPerTrip").getAsInt(), "quantity", 0));
        }
        JsonArray options = new JsonArray(), fareOptions = new JsonArray();
        int passengers = details.getAsJsonArray("fare").size();
        for (JsonElement e : fare.getAsJsonArray("options")) {
            JsonObject o = e.getAsJsonObject();
            long value = Math.round(o.get("value").getAsDouble() * 100);
            int seats = o.get("seats").getAsInt();
            options.add(obj("optionId", o.get("optionId").getAsInt(), "name", o.get("name").getAsString(), "fareValue", value,
                    "optionValue", value, "currency", fare.get("currency").getAsString(), "seatsLeft", seats,
                    "seatDetails", obj("seatsLeft", seats), "refundDetails", obj("refundable", false, "description", "Sem reembolso", "rules", new JsonArray()),
                    "changesDetails", obj("changeable", false, "description", "Sem alterações", "rules", new JsonArray()),
                    "luggageDetails", obj("includedLuggage", true, "luggageUnitsLimit", 1, "luggageWeightLimit", 20,
                            "luggageWeightLimitType", "each", "description", "Uma mala até 20 kg incluída"),
                    "availableExtras", array(Arrays.asList(obj("type", "extra_luggage", "id", 1, "description", "Bagagem", "items", luggage)))));
            fareOptions.add(obj("id", o.get("optionId").getAsString(), "title", o.get("name").getAsString(), "price", value,
                    "totalPrice", value * passengers, "seatsLeft", seats, "currency", fare.get("currency").getAsString()));
        }
        for (JsonElement f : details.getAsJsonArray("fare")) f.getAsJsonObject().add("options", options.deepCopy());
        details.add("fareOptions", fareOptions);
        details.addProperty("isLongRoute", true);
        details.addProperty("hasReturn", true);
        details.add("schedule", obj("id", "EXP-" + run.tripId, "departureTime", time(store, run.at(i)), "arrivalTime", time(store, run.at(j)),
                "duration", run.at(j) - run.at(i), "transfers", 0));
    }

    private static JsonObject routeStop(JsonObject stop) {
        return obj("name", stop.get("name").getAsString(), "stopId", stop.get("id").getAsInt(), "agencyId", stop.get("agencyId").getAsInt(),
                "location", latLng(stop.get("lat").getAsDouble(), stop.get("lng").getAsDouble()),
                "hasGate", stop.has("hasGate") && stop.get("hasGate").getAsBoolean());
    }

    /** RouteLeg_DTO of a walk that arrives at toName, leaving at start. */
    private static JsonObject walkLeg(Store store, double[] from, double[] to, String toName, long start) {
        double metres = Math.round(distance(from[0], from[1], to[0], to[1]) * WALK_DETOUR);
        long seconds = Math.round(metres / WALK_SPEED);
        List<JsonObject> points = Arrays.asList(latLng(from[0], from[1]), latLng(to[0], to[1]));
        return obj("mode", "WALKING", "departureTime", time(store, start), "arrivalTime", time(store, start + seconds),
                "polyline", obj("points", polyline(points)), "from", points.get(0), "to", points.get(1),
                "duration", seconds, "distance", metres, "instructions", "Caminhe até " + toName, "shortDescription", "A pé",
                "steps", array(Arrays.asList(obj("from", points.get(0), "to", points.get(1), "stepDuration", seconds,
                        "distance", metres, "instruction", "Siga até " + toName))));
    }

    /** Route_DTO around the legs. */
    private static JsonObject route(Store store, String fromName, String toName, double[] from, double[] to, JsonObject[] legs, JsonArray fare) {
        double distance = 0, walkingDistance = 0, walkingDuration = 0;
        List<JsonObject> points = new ArrayList<>();
        JsonArray modes = new JsonArray();
        String summary = "A pé";
        for (JsonObject leg : legs) {
            distance += leg.get("distance").getAsDouble();
            if ("WALKING".equals(leg.get("mode").getAsString())) {
                walkingDistance += leg.get("distance").getAsDouble();
                walkingDuration += leg.get("duration").getAsDouble();
            } else {
                JsonObject line = leg.getAsJsonArray("transitDetails").get(0).getAsJsonObject().getAsJsonObject("line");
                modes.add(line.getAsJsonObject("vehicle").get("type").getAsString());
                summary = line.get("short_name").getAsString();
            }
            points.add(leg.getAsJsonObject("from"));
        }
        points.add(legs[legs.length - 1].getAsJsonObject("to"));
        if (modes.size() == 0) modes.add("WALKING");
        long start = legs[0].getAsJsonObject("departureTime").get("time").getAsLong();
        long end = legs[legs.length - 1].getAsJsonObject("arrivalTime").get("time").getAsLong();
        double ridden = distance - walkingDistance;
        JsonObject route = obj("origin", fromName, "destination", toName, "transfers", 0, "distance", distance,
                "walkingDistance", walkingDistance, "duration", end - start, "walkingDuration", walkingDuration, "summary", summary,
                "departureTime", time(store, start),
                "co2", obj("emitted", Math.round(ridden * 0.05), "avoided", Math.round(ridden * 0.12), "meters", distance,
                        "unit", "g", "kms", String.format(Locale.ROOT, "%.1f", distance / 1000)),
                "polyline", obj("points", polyline(points)), "legs", array(Arrays.asList(legs)),
                "from", latLng(from[0], from[1]), "to", latLng(to[0], to[1]), "usedModes", modes);
        if (fare != null) route.add("fare", fare.deepCopy());
        else {
            route.addProperty("price", 0);
            route.addProperty("currency", "EUR");
        }
        return route;
    }
}
