// Stand-in for the app's back-end: explore (activities near a place), promotions and offers, and the profile's tax
// number check, from the data file's activities, promotions and offers. An offer is given once per user: assigning
// or claiming it a second time answers "already_used".
package belnolor.belnolor.testing.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static belnolor.belnolor.testing.backend.BackendServer.fail;
import static belnolor.belnolor.testing.backend.BackendServer.obj;
import static belnolor.belnolor.testing.backend.BackendServer.ok;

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

    /** The data file's offers (OffersAndRewards_DTO) with the state this user left them in. */
    private static Object userOffers(Store store, BackendServer.Call c) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.list("offers")) {
            JsonObject o = store.resolve(e.getAsJsonObject());
            JsonObject mine = store.findOwn(c.uid, "offers", "token", o.get("token").getAsString());
            String state = mine != null ? mine.get("state").getAsString() : o.getAsJsonObject("status").get("type").getAsString();
            o.add("status", obj("type", state, "value", state));
            o.remove("token");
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

    /** Body {taxNumber}: the Portuguese check digit (mod 11) decides. */
    private static Object taxNumber(BackendServer.Call c) {
        String nif = String.valueOf(c.str("taxNumber")).replaceAll("\\s", "");
        if (!nif.matches("[125689]\\d{8}")) return fail("NIF inválido", "O número de contribuinte não é válido");
        int sum = 0;
        for (int i = 0; i < 8; i++) sum += (nif.charAt(i) - '0') * (9 - i);
        int check = 11 - sum % 11;
        if (check >= 10) check = 0;
        if (check != nif.charAt(8) - '0') return fail("NIF inválido", "O número de contribuinte não é válido");
        return ok(obj("taxNumber", nif));
    }
}
