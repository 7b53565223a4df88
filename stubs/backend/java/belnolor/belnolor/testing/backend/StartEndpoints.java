// Stand-in for the app's back-end: what the app calls from its start to the home screen (app settings and version
// check, service status, events and activities on home, QR mode, notifications, the welcome mail after sign-up,
// account deletion) and the place search that the Places stand-in and the app's PlacesUtils ask for.
package belnolor.belnolor.testing.backend;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import belnolor.belnolor.R;

import static belnolor.belnolor.testing.backend.BackendServer.PLAT;
import static belnolor.belnolor.testing.backend.BackendServer.array;
import static belnolor.belnolor.testing.backend.BackendServer.fail;
import static belnolor.belnolor.testing.backend.BackendServer.latLng;
import static belnolor.belnolor.testing.backend.BackendServer.obj;
import static belnolor.belnolor.testing.backend.BackendServer.ok;
import static belnolor.belnolor.testing.backend.BackendServer.status;

final class StartEndpoints {
    private StartEndpoints() {
    }

    static void register(BackendServer s) {
        s.onWithoutLogin("GET", "/service-status/app-settings", c -> appSettings(s.store, c));
        s.on("GET", "/service-status/home", c -> serviceStatus(s.store.section("serviceStatus").get("home")));
        s.on("GET", "/service-status", c -> serviceStatus(s.store.section("serviceStatus").getAsJsonObject("passes").get(String.valueOf(c.q("scannablePassId")))));
        s.on("GET", "/activities/status", c -> ok(obj("showActivities", s.store.section("settings").get("showActivities"))));
        s.on("GET", "/events", c -> ok(s.store.resolve(s.store.data.get("events"))));
        s.on("GET", "/tickets/shouldUse4Sign", c -> ok(obj("use4Sign", s.store.section("settings").get("use4Sign"))));
        s.on("POST", PLAT + "/notifications/get", c -> notifications(s.store, c));
        s.on("POST", PLAT + "/notifications/read", c -> markNotifications(s.store, c, "readNotifications"));
        s.on("POST", PLAT + "/notifications/delete", c -> markNotifications(s.store, c, "deletedNotifications"));
        s.on("POST", PLAT + "/mail/sendPickWelcome", c -> welcomeMail(s.store, c));
        s.on("POST", PLAT + "/users/account/delete", c -> {
            s.store.forgetUser(c.uid);
            // the platform also deletes the Firebase account, the user's Firestore tree and Storage photo
            FirebaseAuth.getInstance().deleteUser(c.uid);
            FirebaseFirestore.getInstance().recursiveDelete(FirebaseFirestore.getInstance().collection("users").document(c.uid));
            Context app = ApplicationProvider.getApplicationContext();
            FirebaseStorage.getInstance("gs://" + app.getString(R.string.google_storage_bucket)).getReference()
                    .child("users/" + c.uid + "/profilePicture/profile.jpg").delete();
            return status("OK");
        });
        s.on("POST", PLAT + "/credits/delete", c -> {
            JsonArray credits = s.store.userList(c.uid, "credits");
            synchronized (s.store) {
                while (credits.size() > 0) credits.remove(0);
            }
            return status("OK");
        });
        // The Places stand-in asks without the user's token, as Google's Places API does.
        s.onWithoutLogin("GET", "/places/autocomplete", c -> autocomplete(s.store, c));
        s.on("GET", "/places/details", c -> placeDetails(s.store, c));
    }

    /**
     * ?platform=android&version=5.29.6&versionCode=...: "update_required" below the data file's minimumVersion,
     * "update_recommended" below its version, else "updated".
     */
    private static Object appSettings(Store store, BackendServer.Call c) {
        JsonObject settings = store.section("appSettings");
        String sent = c.q("version");
        if (sent == null) return fail("Versão", "Versão em falta");
        String status = compareVersions(sent, settings.get("minimumVersion").getAsString()) < 0 ? "update_required"
                : compareVersions(sent, settings.get("version").getAsString()) < 0 ? "update_recommended" : "updated";
        return ok(obj("status", status, "version", settings.get("version").getAsString(),
                "storeURL", settings.get("storeURL").getAsString()));
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    /** Code 0 when nothing is suspended; otherwise the suspension of the data file under "data". */
    private static Object serviceStatus(JsonElement suspension) {
        if (suspension == null || suspension.isJsonNull()) return obj("code", "000", "message", "success");
        return obj("code", "001", "message", "suspended", "data", suspension);
    }

    /** {"notifications":[...]} of the data file, less those the user deleted, with "read" as the user left it. */
    private static Object notifications(Store store, BackendServer.Call c) {
        JsonArray out = new JsonArray();
        JsonArray read = store.userList(c.uid, "readNotifications"), deleted = store.userList(c.uid, "deletedNotifications");
        for (JsonElement e : store.list("notifications")) {
            JsonObject n = store.resolve(e.getAsJsonObject());
            if (deleted.contains(n.get("id"))) continue;
            n.addProperty("read", read.contains(n.get("id")));
            out.add(n);
        }
        return obj("notifications", out);
    }

    /** Body {"notifications":[ids]}. */
    private static Object markNotifications(Store store, BackendServer.Call c, String kind) {
        if (!c.body.has("notifications")) return BackendServer.statusError("Notificações", "Sem notificações");
        JsonArray marked = store.userList(c.uid, kind);
        synchronized (store) {
            for (JsonElement id : c.body.getAsJsonArray("notifications")) {
                JsonElement asNumber = obj("id", id.getAsInt()).get("id");
                if (!marked.contains(asNumber)) marked.add(asNumber);
            }
        }
        return status("OK");
    }

    /** Body {user, emailTo, lang, userDisplayName}: the mail is kept as sent. */
    private static Object welcomeMail(Store store, BackendServer.Call c) {
        if (c.str("emailTo") == null) return BackendServer.statusError("Email", "Sem destinatário");
        store.userList(c.uid, "mails").add(obj("to", c.str("emailTo"), "lang", c.str("lang"), "name", c.str("userDisplayName")));
        return status("OK");
    }

    // ---- places ----

    /** ?query=&lat=&lng=: the places whose name, street or city holds the text, nearest first, at most five. */
    private static Object autocomplete(Store store, BackendServer.Call c) {
        String query = fold(c.q("query") == null ? "" : c.q("query"));
        List<JsonObject> found = new ArrayList<>();
        if (!query.isEmpty()) {
            for (JsonElement e : store.list("places")) {
                JsonObject p = e.getAsJsonObject();
                String text = fold(p.get("name").getAsString() + " " + p.get("street").getAsString() + " " + p.get("city").getAsString());
                if (text.contains(query)) found.add(p);
            }
        }
        if (c.q("lat") != null && c.q("lng") != null) {
            double lat = Double.parseDouble(c.q("lat")), lng = Double.parseDouble(c.q("lng"));
            found.sort(Comparator.comparingDouble(p -> TransitEndpoints.distance(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble())));
        }
        List<JsonObject> predictions = new ArrayList<>();
        for (JsonObject p : found.subList(0, Math.min(5, found.size())))
            predictions.add(obj("placeId", p.get("placeId").getAsString(), "primaryText", p.get("name").getAsString(),
                    "secondaryText", p.get("street").getAsString() + ", " + p.get("city").getAsString(), "types", p.get("types")));
        return ok(array(predictions));
    }

    /**
     * ?placeID= gives that place; ?lat=&lng= the nearest place within 150 m, or the bare point. The shape is what
     * Place_DTO.MyPlace.fromBelnolorWS reads.
     */
    private static Object placeDetails(Store store, BackendServer.Call c) {
        if (c.q("placeID") != null) {
            JsonObject p = store.find("places", "placeId", c.q("placeID"));
            return p == null ? fail("Local", "Local não encontrado") : ok(place(p));
        }
        if (c.q("lat") == null || c.q("lng") == null) return fail("Local", "Local em falta");
        double lat = Double.parseDouble(c.q("lat")), lng = Double.parseDouble(c.q("lng"));
        JsonObject nearest = null;
        double best = 150;
        for (JsonElement e : store.list("places")) {
            JsonObject p = e.getAsJsonObject();
            double d = TransitEndpoints.distance(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
            if (d <= best) {
                best = d;
                nearest = p;
            }
        }
        if (nearest != null) return ok(place(nearest));
        JsonObject city = store.section("settings").getAsJsonObject("city");
        return ok(obj("name", String.format(Locale.ROOT, "%.5f, %.5f", lat, lng), "street", "", "city", city.get("name").getAsString(),
                "district", city.get("district").getAsString(), "country_full", city.get("country").getAsString(),
                "country_id", city.get("countryId").getAsString(), "placeTypes", new JsonArray(), "coordinates", latLng(lat, lng)));
    }

    static JsonObject place(JsonObject p) {
        return obj("name", p.get("name").getAsString(), "street", p.get("street").getAsString(), "city", p.get("city").getAsString(),
                "district", p.get("district").getAsString(), "postal_code", p.get("postalCode").getAsString(),
                "country_full", "Portugal", "country_id", "PT", "googlePlaceId", p.get("placeId").getAsString(),
                "placeTypes", p.get("types"), "coordinates", latLng(p.get("lat").getAsDouble(), p.get("lng").getAsDouble()));
    }

    /** Lower case without accents, so "sodre" finds "Sodré". */
    static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }
}
