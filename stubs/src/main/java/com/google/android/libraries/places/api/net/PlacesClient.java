// Stand-in for the old Google Places SDK's PlacesClient (the served 6.x dropped the API the app calls).
// Autocomplete is answered by the back-end stand-in from its place data:
//   GET <bff_url>/places/autocomplete?query=<text>[&lat=<bias centre>&lng=<bias centre>]&language=<lang>
//   -> {"code":"000","data":[{"placeId","primaryText","secondaryText","types":["train_station",...]}, ...]}
// Another code, a bad answer or no answer fails the Task with an ApiException, as the SDK's failures do.
package com.google.android.libraries.places.api.net;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Answers autocomplete from the HTTP endpoint named by the app's bff_url string resource, not from
 * Google's Places service. The URL is built on the caller's thread, then fetched and parsed on a
 * daemon thread pool, which completes the Task with the predictions or an ApiException. Unlike the
 * SDK's PlacesClient, which is an interface obtained from Places.createClient, this is a class
 * built directly from a Context.
 */
public class PlacesClient {
    private static final ExecutorService NETWORK = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "places-standin");
        t.setDaemon(true);
        return t;
    });

    private final Context context;

    public PlacesClient(Context context) {
        this.context = context;
    }

    @NonNull
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(@NonNull FindAutocompletePredictionsRequest request) {
        TaskCompletionSource<FindAutocompletePredictionsResponse> result = new TaskCompletionSource<>();
        String url;
        try {
            url = baseUrl() + "/places/autocomplete?query=" + URLEncoder.encode(request.query, "UTF-8");
        } catch (IOException | RuntimeException e) {
            result.setException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, e.getMessage())));
            return result.getTask();
        }
        if (request.locationBias != null) {
            LatLng sw = request.locationBias.getSouthwest(), ne = request.locationBias.getNortheast();
            // Only the centre of the bias rectangle is sent and its size is dropped, unlike the
            // SDK, which biases results toward the whole rectangle.
            url += "&lat=" + (sw.latitude + ne.latitude) / 2 + "&lng=" + (sw.longitude + ne.longitude) / 2;
        }
        String finalUrl = url + "&language=" + Locale.getDefault().getLanguage();
        NETWORK.execute(() -> {
            try {
                result.setResult(new FindAutocompletePredictionsResponse(parse(get(finalUrl))));
            } catch (IOException e) {
                result.setException(new ApiException(new Status(CommonStatusCodes.NETWORK_ERROR, e.toString())));
            } catch (JSONException e) {
                result.setException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR, e.getMessage())));
            }
        });
        return result.getTask();
    }

    private String baseUrl() {
        int id = context.getResources().getIdentifier("bff_url", "string", context.getPackageName());
        if (id == 0) throw new IllegalStateException("string resource bff_url is missing");
        return context.getString(id);
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " from " + url);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                return out.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    private static List<AutocompletePrediction> parse(String body) throws JSONException {
        JSONObject json = new JSONObject(body);
        if (!"000".equals(json.optString("code"))) throw new JSONException("code " + json.optString("code") + ": " + body);
        JSONArray data = json.getJSONArray("data");
        List<AutocompletePrediction> predictions = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.getJSONObject(i);
            List<Place.Type> types = new ArrayList<>();
            JSONArray names = item.optJSONArray("types");
            for (int j = 0; names != null && j < names.length(); j++) types.add(type(names.getString(j)));
            predictions.add(new AutocompletePrediction(item.getString("placeId"), item.getString("primaryText"),
                    item.optString("secondaryText", ""), types));
        }
        return predictions;
    }

    /** "train_station" -> TRAIN_STATION; names the app does not tell apart -> OTHER. */
    private static Place.Type type(String name) {
        try {
            return Place.Type.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Place.Type.OTHER;
        }
    }
}
