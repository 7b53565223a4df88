// Stand-in for the app's back-end: bookings of seats (coach trips and explore activities) on the platform's
// /routes/book and /routes/booking/*, and the promo codes of /trips/promocodes/apply and /trips/details/check.
// A booking is priced per passenger from the activity's fare options (by age) or the agency's fare (a coach run: the
// fare option asked plus its luggage), in cents,
// each fare with its card wallet (evoMerchantId) and MB WAY point of sale.
// Its payment is confirmed only when a payment the user started after /routes/booking/confirm is paid (a test's
// own call to BackendServer.markPaid); a booking of price 0 needs none.
package belnolor.belnolor.testing.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import static belnolor.belnolor.testing.backend.BackendServer.PLAT;
import static belnolor.belnolor.testing.backend.BackendServer.obj;
import static belnolor.belnolor.testing.backend.BackendServer.status;

final class BookingEndpoints {
    private BookingEndpoints() {
    }

    static void register(BackendServer s) {
        s.on("POST", PLAT + "/routes/book", c -> book(s.store, c));
        s.on("POST", PLAT + "/routes/booking/availability", c -> booking(s.store, c) == null
                ? obj("status", "Error", "message", "stock_not_available") : status("OK"));
        s.on("POST", PLAT + "/routes/booking/confirm", c -> confirm(s.store, c));
        s.on("POST", PLAT + "/routes/booking/confirmPayment", c -> confirmPayment(s.store, c));
        s.on("POST", PLAT + "/routes/booking/applyPromocode", c -> applyToBooking(s.store, c));
        s.on("POST", PLAT + "/trips/booking/cancel", c -> cancel(s.store, c));
        s.on("POST", PLAT + "/trips/promocodes/apply", c -> applyToFares(s.store, c, false));
        s.on("POST", PLAT + "/trips/details/check", c -> applyToFares(s.store, c, true));
    }

    private static JsonObject booking(Store store, BackendServer.Call c) {
        return store.findOwn(c.uid, "bookings", "id", c.str("bookingId"));
    }

    /**
     * Body {passengers:[{age,name,doc}], outgoing_schedule, outgoing_departure_time, agencyId, (return_schedule)}:
     * a document must be a letter-and-digit code of 6 to 12; an unknown schedule has no seats.
     */
    private static Object book(Store store, BackendServer.Call c) {
        JsonArray passengers = c.body.has("passengers") ? c.body.getAsJsonArray("passengers") : new JsonArray();
        if (passengers.size() == 0) return obj("status", "Error", "message", "no passengers");
        for (JsonElement p : passengers) {
            JsonElement doc = p.getAsJsonObject().get("doc");
            if (doc != null && !doc.getAsString().matches("[A-Za-z0-9]{6,12}")) return obj("status", "Error", "message", "INVALID_DOC");
        }
        JsonObject outgoing = itinerary(store, c.str("outgoing_schedule"), c.str("agencyId"), passengers, "");
        if (outgoing == null) return obj("status", "Error", "message", "stock_not_available");
        String id = store.newId("bk-");
        JsonObject booking = obj("id", id, "status", "pending", "outgoing_itinerary", outgoing, "schedule", c.str("outgoing_schedule"), "departure", c.str("outgoing_departure_time"));
        if (c.str("return_schedule") != null) {
            JsonObject back = itinerary(store, c.str("return_schedule"), c.str("agencyId"), passengers, "return");
            if (back == null) return obj("status", "Error", "message", "stock_not_available");
            booking.add("return_itinerary", back);
        }
        store.userList(c.uid, "bookings").add(booking);
        return obj("status", "OK", "booking", booking.deepCopy());
    }

    /**
     * Itinerary_DTO: the schedule's place names and one priced fare per passenger; null for an unknown schedule. A coach
     * run ("EXP-" schedule of an agency whose fare has options) is priced per passenger from the fare option asked
     * (way + "FareOptionId", else the first) plus the luggage asked (way + "Luggage": [{id, quantity}]); null when the
     * option has fewer seats than passengers.
     */
    private static JsonObject itinerary(Store store, String scheduleId, String agencyId, JsonArray passengers, String way) {
        if (scheduleId == null) return null;
        JsonObject activity = null, option = null;
        for (JsonElement a : store.list("activities")) {
            for (JsonElement o : a.getAsJsonObject().getAsJsonArray("options")) {
                if (scheduleId.equals(o.getAsJsonObject().get("scheduleId").getAsString())) {
                    activity = a.getAsJsonObject();
                    option = o.getAsJsonObject();
                }
            }
        }
        JsonObject agencyFare = option == null ? store.find("fares", "agencyId", agencyId) : null;
        if (option == null && agencyFare == null) return null;
        String[] ends = agencyFare != null && agencyFare.has("options") ? coachEnds(store, scheduleId) : null;
        if (agencyFare != null && agencyFare.has("options") && (ends == null || coachFull(agencyFare, passengers, way))) return null;
        JsonArray out = new JsonArray();
        for (JsonElement e : passengers) {
            JsonObject p = e.getAsJsonObject();
            int age = p.has("age") ? p.get("age").getAsInt() : 30;
            JsonObject fare;
            if (option != null) {
                JsonObject chosen = null;
                for (JsonElement f : activity.getAsJsonArray("fareOptions")) {
                    JsonObject fo = f.getAsJsonObject();
                    if (age >= fo.get("minAge").getAsInt() && age <= fo.get("maxAge").getAsInt()) chosen = fo;
                }
                if (chosen == null) chosen = activity.getAsJsonArray("fareOptions").get(0).getAsJsonObject();
                fare = obj("fareId", option.get("optionId").getAsInt(), "agencyId", option.getAsJsonObject("agency").get("id").getAsInt(),
                        "name", chosen.get("title").getAsString(), "value", Math.round(chosen.get("price").getAsDouble()), // activity prices are in cents
                        "currency", chosen.get("currency").getAsString());
            } else if (agencyFare.has("options")) {
                JsonObject fo = coachOption(agencyFare, p, way);
                double value = fo.get("value").getAsDouble();
                JsonArray asked = p.has(way.isEmpty() ? "luggage" : way + "Luggage") ? p.getAsJsonArray(way.isEmpty() ? "luggage" : way + "Luggage") : new JsonArray();
                for (JsonElement l : asked) {
                    JsonObject bag = agencyFare.has("luggage") ? luggageItem(agencyFare, l.getAsJsonObject().get("id").getAsInt()) : null;
                    if (bag != null) value += bag.get("value").getAsDouble() * l.getAsJsonObject().get("quantity").getAsInt();
                }
                fare = obj("fareId", agencyFare.get("fareId").getAsInt(), "agencyId", agencyFare.get("agencyId").getAsInt(),
                        "name", agencyFare.get("name").getAsString() + " " + fo.get("name").getAsString(), "description", agencyFare.get("description").getAsString(),
                        "value", Math.round(value * 100), "currency", agencyFare.get("currency").getAsString());
            } else {
                fare = obj("fareId", agencyFare.get("fareId").getAsInt(), "agencyId", agencyFare.get("agencyId").getAsInt(),
                        "name", agencyFare.get("name").getAsString(), "description", agencyFare.get("description").getAsString(),
                        "value", Math.round(agencyFare.get("value").getAsDouble() * 100), "currency", agencyFare.get("currency").getAsString());
            }
            fare.addProperty("ticketId", fare.get("fareId").getAsInt() + "-" + fare.get("name").getAsString()); // the kind of ticket
            fare.addProperty("evoMerchantId", "wallet-" + fare.get("agencyId").getAsInt());
            fare.addProperty("mbwayPosId", "pos-" + fare.get("agencyId").getAsInt());
            out.add(obj("name", p.has("name") ? p.get("name").getAsString() : "", "age", age, "fare", fare));
        }
        return obj("from", activity != null ? activity.get("name").getAsString() : ends != null ? ends[0] : scheduleId,
                "to", activity != null ? activity.get("location").getAsString() : ends != null ? ends[1] : scheduleId, "passengers", out);
    }

    private static JsonObject coachOption(JsonObject fare, JsonObject passenger, String way) {
        String key = way.isEmpty() ? "fareOptionId" : way + "FareOptionId";
        for (JsonElement o : fare.getAsJsonArray("options"))
            if (passenger.has(key) && passenger.get(key).getAsString().equals(o.getAsJsonObject().get("optionId").getAsString())) return o.getAsJsonObject();
        return fare.getAsJsonArray("options").get(0).getAsJsonObject();
    }

    /** The first and last stop names of the run of an "EXP-" schedule (the run's number holds its line and direction). */
    private static String[] coachEnds(Store store, String scheduleId) {
        if (!scheduleId.matches("EXP-\\d+")) return null;
        long lineAndDirection = Long.parseLong(scheduleId.substring(4)) / 1000 / 32;
        JsonObject line = store.find("lines", "id", String.valueOf(lineAndDirection / 2));
        if (line == null) return null;
        JsonArray stops = line.getAsJsonArray("stops");
        String first = store.find("stops", "id", stops.get(0).getAsString()).get("name").getAsString();
        String last = store.find("stops", "id", stops.get(stops.size() - 1).getAsString()).get("name").getAsString();
        return lineAndDirection % 2 == 0 ? new String[]{first, last} : new String[]{last, first};
    }

    private static boolean coachFull(JsonObject fare, JsonArray passengers, String way) {
        for (JsonElement p : passengers) {
            JsonObject option = coachOption(fare, p.getAsJsonObject(), way);
            int asking = 0;
            for (JsonElement q : passengers) if (coachOption(fare, q.getAsJsonObject(), way) == option) asking++;
            if (asking > option.get("seats").getAsInt()) return true;
        }
        return false;
    }

    private static JsonObject luggageItem(JsonObject fare, int id) {
        for (JsonElement l : fare.getAsJsonArray("luggage")) if (l.getAsJsonObject().get("id").getAsInt() == id) return l.getAsJsonObject();
        return null;
    }

    private static double price(JsonObject booking) {
        double total = 0;
        for (String key : new String[]{"outgoing_itinerary", "return_itinerary"}) {
            if (!booking.has(key)) continue;
            for (JsonElement p : booking.getAsJsonObject(key).getAsJsonArray("passengers"))
                total += p.getAsJsonObject().getAsJsonObject("fare").get("value").getAsDouble();
        }
        return booking.has("promoPrice") ? booking.get("promoPrice").getAsDouble() : total;
    }

    /** Body {bookingId, paymentType, nif}: holds the seats; a tax number must be 9 digits. */
    private static Object confirm(Store store, BackendServer.Call c) {
        JsonObject booking = booking(store, c);
        if (booking == null || !"pending".equals(booking.get("status").getAsString())) return obj("status", "Error", "message", "stock_not_available");
        if (c.str("nif") != null && !c.str("nif").matches("\\d{9}")) return obj("status", "Error", "message", "invalid nif");
        booking.addProperty("status", "confirmed");
        booking.addProperty("paymentsBefore", store.paymentIds().size());
        return obj("status", "OK", "booking", booking.deepCopy());
    }

    /** Body {bookingId}: the booking's tickets, once a payment started after the confirmation is paid. */
    private static Object confirmPayment(Store store, BackendServer.Call c) {
        JsonObject booking = booking(store, c);
        if (booking == null || !"confirmed".equals(booking.get("status").getAsString()))
            return obj("status", "Error", "message", "booking not confirmed");
        if (price(booking) > 0 && !paidSince(store, c.uid, booking.get("paymentsBefore").getAsInt()))
            return obj("status", "Error", "message", "payment not confirmed");
        int tripId = store.newNumber();
        JsonArray tickets = new JsonArray();
        for (JsonElement p : booking.getAsJsonObject("outgoing_itinerary").getAsJsonArray("passengers")) {
            JsonObject fare = p.getAsJsonObject().getAsJsonObject("fare");
            int ticketId = store.newNumber();
            tickets.add(obj("ticketId", String.valueOf(ticketId), "name", fare.get("name").getAsString(),
                    "passengerName", p.getAsJsonObject().get("name").getAsString(), "value", fare.get("value").getAsDouble(),
                    "currency", fare.get("currency").getAsString(), "fareTypeId", fare.get("fareId").getAsInt(),
                    "QRCode", obj("data", "BLN1|" + c.uid + "|" + ticketId, "format", "QR_CODE")));
            ExploreEndpoints.activityTicket(store, booking, tickets.get(tickets.size() - 1).getAsJsonObject(), fare);
        }
        booking.addProperty("status", "paid");
        booking.addProperty("tripId", tripId);
        booking.add("outgoingTickets", tickets);
        return obj("status", "OK", "booking", booking.deepCopy());
    }

    private static boolean paidSince(Store store, String uid, int before) {
        List<String> ids = store.paymentIds();
        for (int i = before; i < ids.size(); i++) {
            JsonObject payment = store.payment(ids.get(i));
            if (uid.equals(payment.get("uid").getAsString()) && store.isPaid(ids.get(i))) return true;
        }
        return false;
    }

    /** Body {bookingId}: an unpaid booking is let go. */
    private static Object cancel(Store store, BackendServer.Call c) {
        JsonObject booking = booking(store, c);
        if (booking == null || "paid".equals(booking.get("status").getAsString())) return obj("status", "Error", "message", "cannot cancel");
        booking.addProperty("status", "cancelled");
        return status("OK");
    }

    private static JsonObject promo(Store store, String code) {
        return code == null ? null : store.find("promocodes", "title", code);
    }

    /** Body {bookingId, promocode}: the booking with the code's discount (percent) off its price. */
    private static Object applyToBooking(Store store, BackendServer.Call c) {
        JsonObject booking = booking(store, c);
        JsonObject promo = promo(store, c.str("promocode"));
        if (booking == null || promo == null) return obj("status", "Error", "message", "invalid promocode");
        booking.remove("promoPrice");
        booking.addProperty("promoPrice", Math.round(price(booking) * (100 - promo.get("percent").getAsInt()) / 100.0));
        return obj("status", "OK", "booking", booking.deepCopy());
    }

    /**
     * Body {outgoingItinerary:{fares}, returnItinerary?, promocodes:[codes]}: each fare as a PromoTicket_DTO with
     * its value after the known codes' discounts, and each code with "used". A check answers PROMOCODES_EXPIRED
     * when a code is not (or no longer) known.
     */
    private static Object applyToFares(Store store, BackendServer.Call c, boolean check) {
        int percent = 0;
        JsonArray codes = new JsonArray();
        boolean unknown = false;
        JsonArray asked = c.body.has("promocodes") ? c.body.getAsJsonArray("promocodes") : new JsonArray();
        for (JsonElement e : asked) {
            JsonObject promo = promo(store, e.getAsString());
            unknown |= promo == null;
            if (promo != null) percent += promo.get("percent").getAsInt();
            codes.add(obj("title", e.getAsString(), "used", promo != null, "timesUsed", promo != null ? 1 : 0));
        }
        percent = Math.min(percent, 100);
        JsonObject itinerary = c.body.getAsJsonObject("outgoingItinerary");
        if (itinerary != null && itinerary.has("promocodeUsageId")) // the discount a trip registered with this usage gets
            synchronized (store) {
                JsonArray usages = store.userList(c.uid, "promocodeUsages");
                usages.remove(store.findOwn(c.uid, "promocodeUsages", "id", itinerary.get("promocodeUsageId").getAsString()));
                usages.add(obj("id", itinerary.get("promocodeUsageId").getAsString(), "percent", percent));
            }
        JsonObject reply = obj("status", check && unknown ? "Error" : "OK", "message", check && unknown ? "PROMOCODES_EXPIRED" : null,
                "outgoingTickets", tickets(itinerary, percent), "promocodes", codes);
        if (c.body.has("returnItinerary")) reply.add("returnTickets", tickets(c.body.getAsJsonObject("returnItinerary"), percent));
        return reply;
    }

    private static JsonArray tickets(JsonObject itinerary, int percent) {
        JsonArray out = new JsonArray();
        if (itinerary == null || !itinerary.has("fares")) return out;
        for (JsonElement e : itinerary.getAsJsonArray("fares")) {
            JsonObject f = e.getAsJsonObject();
            double value = f.has("value") ? f.get("value").getAsDouble() : 0;
            out.add(obj("fareId", f.has("fareId") ? f.get("fareId") : f.get("id"), "agencyId", f.get("agencyId"), "value", value,
                    "currency", f.has("currency") ? f.get("currency").getAsString() : "EUR", "hasValidPromocode", percent > 0,
                    "valueWithDiscount", Math.round(value * (100 - percent)) / 100.0));
        }
        return out;
    }
}
