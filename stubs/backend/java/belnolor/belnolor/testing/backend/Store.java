// Stand-in for the app's back-end: its data (read from stubs/backend/data.json) and what each user posts while the
// server runs (saved stops, tickets, trips, parkings, rides, travel cards and card loads), plus the payments, which
// stay unpaid until a test marks them paid.
package belnolor.belnolor.testing.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    private static final Pattern RELATIVE_TIME = Pattern.compile("@now([+-]\\d+)?([smhd])?");

    final JsonObject data;
    final ZoneId zone;
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, JsonObject> payments = new LinkedHashMap<>();
    private long sequence = 1000;

    Store(JsonObject data) {
        this.data = data;
        this.zone = ZoneId.of(data.get("timezone").getAsString());
    }

    /** Seconds since the epoch, the unit of the app's "time" fields. */
    long now() {
        return System.currentTimeMillis() / 1000;
    }

    synchronized String newId(String prefix) {
        return prefix + (++sequence);
    }

    synchronized int newNumber() {
        return (int) ++sequence;
    }

    /** A section of the data file, e.g. "stops". */
    JsonArray list(String section) {
        JsonElement e = data.get(section);
        return e == null ? new JsonArray() : e.getAsJsonArray();
    }

    JsonObject section(String name) {
        return data.getAsJsonObject(name);
    }

    /** The entry of a data-file section whose key equals value (compared as text), or null. */
    JsonObject find(String section, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : list(section)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }

    /** The user's own records, made empty on first use: one array per kind ("savedStops", "tickets", ...). */
    synchronized JsonArray userList(String uid, String kind) {
        JsonObject user = users.computeIfAbsent(uid, k -> new JsonObject());
        if (!user.has(kind)) {
            JsonElement initial = data.has("userDefaults") ? data.getAsJsonObject("userDefaults").get(kind) : null;
            user.add(kind, initial != null ? initial.deepCopy() : new JsonArray());
        }
        return user.getAsJsonArray(kind);
    }

    synchronized JsonObject findOwn(String uid, String kind, String key, String value) {
        if (value == null) return null;
        for (JsonElement e : userList(uid, kind)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }

    synchronized void forgetUser(String uid) {
        users.remove(uid);
    }

    // ---- payments: a billing stand-in, never paid by itself ----

    synchronized JsonObject newPayment(String uid, String kind, double amount, String reference) {
        JsonObject payment = new JsonObject();
        String id = newId("pay-");
        payment.addProperty("id", id);
        payment.addProperty("uid", uid);
        payment.addProperty("kind", kind);
        payment.addProperty("amount", amount);
        if (reference != null) payment.addProperty("reference", reference);
        payment.addProperty("paid", false);
        payments.put(id, payment);
        return payment;
    }

    /** The payment of an id, or of the MB WAY alias token made from it by aliasToken. */
    synchronized JsonObject payment(String id) {
        if (id == null) return null;
        int dot = id.indexOf('.');
        return dot > 0 && id.equals(aliasToken(id.substring(0, dot))) ? payments.get(id.substring(0, dot)) : payments.get(id);
    }

    /** The 128-character alias token that MB WAY is given for a payment: its id, a dot, then zeros. */
    static String aliasToken(String id) {
        StringBuilder token = new StringBuilder(id).append('.');
        while (token.length() < 128) token.append('0');
        return token.toString();
    }

    /** The id of the payment that was given this transactionId, or null. */
    synchronized String paymentByTransaction(String transactionId) {
        for (JsonObject p : payments.values())
            if (p.has("transactionId") && p.get("transactionId").getAsString().equals(transactionId)) return p.get("id").getAsString();
        return null;
    }

    synchronized boolean isPaid(String id) {
        JsonObject p = payment(id);
        return p != null && p.get("paid").getAsBoolean();
    }

    synchronized void markPaid(String id) {
        JsonObject p = payment(id);
        if (p == null) throw new IllegalArgumentException("no payment " + id);
        p.addProperty("paid", true);
    }

    synchronized List<String> paymentIds() {
        return new ArrayList<>(payments.keySet());
    }

    // ---- relative times in the data file ----

    /**
     * A copy of e where each string "@now", "@now+30d", "@now-2h" (units s, m, h, d) becomes epoch seconds, so the
     * data file's dates stay current.
     */
    JsonElement resolve(JsonElement e) {
        if (e == null) return null;
        if (e.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet())
                copy.add(entry.getKey(), resolve(entry.getValue()));
            return copy;
        }
        if (e.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) copy.add(resolve(item));
            return copy;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            Matcher m = RELATIVE_TIME.matcher(e.getAsString());
            if (m.matches()) {
                long offset = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
                String unit = m.group(2) == null ? "s" : m.group(2);
                long scale = unit.equals("d") ? 86400 : unit.equals("h") ? 3600 : unit.equals("m") ? 60 : 1;
                return new JsonPrimitive(now() + offset * scale);
            }
        }
        return e.deepCopy();
    }

    JsonObject resolve(JsonObject o) {
        return (JsonObject) resolve((JsonElement) o);
    }
}
