// Stand-in for the app's back-end: street parking (the BFF's /parking endpoints), from the data file's parking zones.
// A parking is booked, then confirmed with a card payment that waits for 3-D Secure and is refused until a test marks
// it paid; it then runs until its end or until the user stops it (the unused time is refunded).
package belnolor.belnolor.testing.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

import static belnolor.belnolor.testing.backend.BackendServer.fail;
import static belnolor.belnolor.testing.backend.BackendServer.obj;
import static belnolor.belnolor.testing.backend.BackendServer.ok;
import static belnolor.belnolor.testing.backend.TransitEndpoints.time;

final class ParkingEndpoints {
    private ParkingEndpoints() {
    }

    static void register(BackendServer s) {
        s.on("GET", "/parking/locations", c -> locations(s.store, c));
        s.on("GET", "/parking/locationInfo", c -> locationInfo(s.store, c));
        s.on("GET", "/parking/vehicleBenefits", c -> benefits(s.store, c));
        s.on("POST", "/parking/calculate", c -> calculate(s.store, c));
        s.on("POST", "/parking/startBooking", c -> startBooking(s.store, c));
        s.on("POST", "/parking/confirmBooking", c -> confirmBooking(s.store, c));
        s.on("POST", "/parking/stop", c -> stop(s.store, c));
        s.on("GET", "/parking/active", c -> active(s.store, c));
    }

    /** The app reads "status" from a parking reply that is not "000". */
    private static JsonObject parkingFail(String message) {
        JsonObject o = fail("Estacionamento", message);
        o.addProperty("status", message);
        return o;
    }

    private static JsonObject zone(Store store, String id, String providerId) {
        JsonObject zone = store.find("parkingZones", "id", id);
        return zone != null && zone.get("providerID").getAsString().equals(providerId) ? zone : null;
    }

    /** ?northEast=lat,lng&southWest=lat,lng: the zones (Street_DTO) with a corner inside. */
    private static Object locations(Store store, BackendServer.Call c) {
        String[] ne = String.valueOf(c.q("northEast")).split(","), sw = String.valueOf(c.q("southWest")).split(",");
        if (ne.length != 2 || sw.length != 2) return parkingFail("Área inválida");
        double n = Double.parseDouble(ne[0]), e = Double.parseDouble(ne[1]), so = Double.parseDouble(sw[0]), w = Double.parseDouble(sw[1]);
        JsonArray out = new JsonArray();
        for (JsonElement z : store.list("parkingZones")) {
            JsonObject zone = z.getAsJsonObject();
            for (JsonElement p : zone.getAsJsonArray("shapes")) {
                double lat = p.getAsJsonObject().get("lat").getAsDouble(), lng = p.getAsJsonObject().get("lng").getAsDouble();
                if (lat <= n && lat >= so && lng <= e && lng >= w) {
                    out.add(obj("id", zone.get("id"), "name", zone.get("name"), "providerID", zone.get("providerID"),
                            "zoneID", zone.get("zoneID"), "color", zone.get("color"), "colorAlpha", zone.get("colorAlpha"),
                            "shapes", zone.get("shapes")));
                    break;
                }
            }
        }
        return ok(out);
    }

    /** ?ID=&providerID=: the zone's fee (StreetFee_DTO) under "fees". */
    private static Object locationInfo(Store store, BackendServer.Call c) {
        JsonObject zone = zone(store, c.q("ID"), c.q("providerID"));
        if (zone == null) return parkingFail("Zona desconhecida");
        JsonObject fee = zone.getAsJsonObject("fee");
        JsonArray fees = new JsonArray();
        fees.add(obj("id", fee.get("id"), "name", fee.get("name"), "intervals", fee.get("intervals"), "minParkingTime", fee.get("minParkingTime"),
                "schedule", fee.get("schedule"), "benefitsInfo", fee.get("benefitsInfo")));
        return ok(obj("fees", fees, "snapToMinutes", fee.get("snapToMinutes")));
    }

    /** No benefits; the preset durations with their prices, and the minimum duration in minutes. */
    private static Object benefits(Store store, BackendServer.Call c) {
        JsonObject zone = zone(store, c.q("ID"), c.q("providerID"));
        if (zone == null) return parkingFail("Zona desconhecida");
        if (c.q("licensePlate") == null || c.q("licensePlate").isEmpty()) return parkingFail("Matrícula em falta");
        JsonObject presets = new JsonObject();
        for (int minutes : new int[]{30, 60, 120}) presets.addProperty(String.valueOf(minutes), price(zone, minutes));
        return ok(obj("benefits", new JsonArray(), "predefinedList", presets,
                "minimumDuration", zone.getAsJsonObject("fee").get("minParkingTime").getAsLong()));
    }

    /** Minutes rounded up to the zone's step, at the zone's hourly price, in cents (the app shows amount / 100). */
    static double price(JsonObject zone, long minutes) {
        JsonObject fee = zone.getAsJsonObject("fee");
        long step = fee.get("snapToMinutes").getAsLong();
        long charged = Math.max(fee.get("minParkingTime").getAsLong(), (minutes + step - 1) / step * step);
        return Math.round(charged * fee.get("pricePerHour").getAsDouble() * 100 / 60);
    }

    /** Body {streetID, providerID, startingDate (s), duration (min)}: Fee_DTO. */
    private static Object calculate(Store store, BackendServer.Call c) {
        JsonObject zone = zone(store, c.str("streetID"), c.str("providerID"));
        if (zone == null) return parkingFail("Zona desconhecida");
        long minutes = c.body.get("duration").getAsLong();
        if (minutes > zone.getAsJsonObject("fee").get("maxMinutes").getAsLong()) return parkingFail("Duração acima do máximo");
        long start = c.body.has("startingDate") ? c.body.get("startingDate").getAsLong() : store.now();
        return ok(obj("duration", minutes, "startingDate", time(store, start), "endingDate", time(store, start + minutes * 60),
                "amount", price(zone, minutes), "bActive", true));
    }

    /** Body {streetID, providerID, licensePlate, startingDate, duration, vehicle}: a booking held for five minutes. */
    private static Object startBooking(Store store, BackendServer.Call c) {
        JsonObject zone = zone(store, c.str("streetID"), c.str("providerID"));
        if (zone == null) return parkingFail("Zona desconhecida");
        if (c.str("licensePlate") == null || c.str("licensePlate").isEmpty()) return parkingFail("Matrícula em falta");
        long minutes = c.body.get("duration").getAsLong();
        long start = c.body.has("startingDate") ? c.body.get("startingDate").getAsLong() : store.now();
        String parkingId = c.str("parkingID") != null ? c.str("parkingID") : store.newId("park-");
        JsonObject vehicle = c.body.has("vehicle") ? c.body.getAsJsonObject("vehicle") : new JsonObject();
        JsonObject booking = obj("parkingID", parkingId, "providerID", zone.get("providerID"), "streetID", zone.get("id"),
                "licensePlate", c.str("licensePlate"), "vehicleName", vehicle.has("name") ? vehicle.get("name") : null,
                "zoneName", zone.get("name"), "duration", minutes, "start", start, "amount", price(zone, minutes), "state", "booked");
        synchronized (store) {
            JsonObject existing = store.findOwn(c.uid, "parkings", "parkingID", parkingId);
            if (existing != null) {
                if (!"active".equals(existing.get("state").getAsString())) return parkingFail("Estacionamento desconhecido");
                booking.addProperty("extends", true);
                booking.addProperty("start", existing.get("end").getAsLong());
                booking.addProperty("parkingID", store.newId("park-"));
                booking.addProperty("extendsParking", parkingId);
            }
            store.userList(c.uid, "parkings").add(booking);
        }
        return ok(obj("parkingID", booking.get("parkingID"),
                "bookingTimeout", obj("limit", 300, "title", "Reserva", "message", "A reserva expira em 5 minutos")));
    }

    /**
     * Body {cardToken} (a new parking: the user's last booking) or {parkingID, cardToken} (an extension of that
     * parking) starts the card payment (3-D Secure); the same body with its chargeToken confirms it: the parking
     * (Parking_DTO) once the payment is paid, a refusal before.
     */
    private static Object confirmBooking(Store store, BackendServer.Call c) {
        JsonObject booking = null;
        for (JsonElement e : store.userList(c.uid, "parkings")) {
            JsonObject p = e.getAsJsonObject();
            if ("booked".equals(p.get("state").getAsString()) && (c.str("parkingID") == null ? !p.has("extendsParking")
                    : c.str("parkingID").equals(p.has("extendsParking") ? p.get("extendsParking").getAsString() : null)))
                booking = p;
        }
        if (booking == null) return parkingFail("Reserva desconhecida");
        if (c.str("chargeToken") == null) {
            if (c.str("cardToken") == null) return parkingFail("Cartão em falta");
            JsonObject reply = PaymentEndpoints.threeDSecure(store, c, "cardCharge", booking.get("amount").getAsDouble());
            synchronized (store) {
                booking.addProperty("payment", reply.getAsJsonObject("data").get("chargeToken").getAsString());
            }
            return reply;
        }
        if (!c.str("chargeToken").equals(booking.has("payment") ? booking.get("payment").getAsString() : null)
                || !store.isPaid(c.str("chargeToken")))
            return fail("Pagamento", "Pagamento não autorizado");
        JsonObject parking;
        synchronized (store) {
            long start = Math.max(booking.get("start").getAsLong(), booking.has("extends") ? 0 : store.now());
            booking.addProperty("state", "active");
            booking.addProperty("start", start);
            booking.addProperty("end", start + booking.get("duration").getAsLong() * 60);
            if (booking.has("extendsParking")) {
                JsonObject first = store.findOwn(c.uid, "parkings", "parkingID", booking.get("extendsParking").getAsString());
                first.addProperty("end", booking.get("end").getAsLong());
                first.addProperty("amount", first.get("amount").getAsDouble() + booking.get("amount").getAsDouble());
                booking.addProperty("state", "merged");
                booking = first;
            }
            parking = parking(store, booking);
        }
        return ok(parking);
    }

    private static JsonObject parking(Store store, JsonObject p) {
        long start = p.get("start").getAsLong(), end = p.get("end").getAsLong();
        return obj("parkingID", p.get("parkingID"), "providerID", p.get("providerID"), "streetID", p.get("streetID"),
                "licensePlate", p.get("licensePlate"), "vehicleName", p.get("vehicleName"), "zoneName", p.get("zoneName"),
                "duration", (end - start) / 60, "limit", end - store.now(), "amount", p.get("amount"), "paymentMethod", 1,
                "startingDate", time(store, start), "endingDate", time(store, end));
    }

    /** Body {parkingID}: ends it now; the reply gives the refund of the unused minutes. */
    private static Object stop(Store store, BackendServer.Call c) {
        JsonObject p = store.findOwn(c.uid, "parkings", "parkingID", c.str("parkingID"));
        if (p == null || !"active".equals(p.get("state").getAsString()) || p.get("end").getAsLong() <= store.now())
            return fail("Estacionamento", "Estacionamento não ativo");
        double refund;
        synchronized (store) {
            long now = store.now(), start = p.get("start").getAsLong(), end = p.get("end").getAsLong();
            refund = Math.floor(p.get("amount").getAsDouble() * (end - now) / Math.max(1, end - start)) / 100;
            p.addProperty("end", now);
            p.addProperty("state", "stopped");
            p.addProperty("refunded", refund);
        }
        return ok(obj("refundedAmount", String.format(Locale.ROOT, "%.2f", refund)));
    }

    /** The user's parkings (ActiveParking_DTO) that have not ended. */
    private static Object active(Store store, BackendServer.Call c) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.userList(c.uid, "parkings")) {
            JsonObject p = e.getAsJsonObject();
            if ("active".equals(p.get("state").getAsString()) && p.get("end").getAsLong() > store.now()) out.add(parking(store, p));
        }
        return ok(out);
    }
}
