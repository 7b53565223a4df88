/*
 * Keeps a local cache of places as JSON strings in a private SharedPreferences file, and resolves
 * places through three remote lookups: the Google Places details endpoint by cid, the Google
 * Geocoding endpoint by address, and the app's backend by place id or coordinates. The cache
 * readers parse every stored string into a Place_DTO.MyPlace and stop at the first match, which
 * can be by exact coordinates, by place id, or by either. getPlace with coordinates checks the
 * cache before calling getPlaceFromWs. getPlace with an address writes a newly geocoded place into
 * the cache through hasPlace and addPlace. Remote results arrive later through the listeners
 * passed to CommunicationUtils.
 */
package belnolor.belnolor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;

import com.android.volley.VolleyError;
import com.huawei.hms.site.api.model.Coordinate;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.Place_DTO;

public class PlacesUtils {

    /**
     * Name of the private SharedPreferences file that holds the place cache.
     */
    public static String PLACES_PREFS = "placesPrefs";
    /**
     * Key of the string set inside PLACES_PREFS; each element is one place serialized by
     * MyPlace.getJSON().
     */
    public static String PLACES = "places";

    private static final String TAG = "PlacesUtils";

    /**
     * Callback for a single place result; only the coordinate overload of getPlace takes this
     * interface, while getPlaceByCid and the address overload take Utils.PlaceListener.
     */
    public interface PlaceListener {
        void onPlace(Place_DTO.MyPlace place);
    }

    /**
     * Callback for getPlaceFromWs: onPlace receives only a built place, and the other outcomes
     * (failure code, non-object data, JSON error, network error) all end in onPlaceNotFound.
     */
    public interface PlaceWSListener {
        void onPlace(Place_DTO.MyPlace place);

        void onPlaceNotFound();
    }

    /**
     * Adds the place's JSON to the cached set and writes the set back, trimming it to 100 entries
     * when it grows larger. A null place adds nothing but still rewrites the stored set. The set
     * drops a duplicate only when the JSON strings are identical, so the address overload of
     * getPlace checks hasPlace first.
     */
    public static void addPlace(Place_DTO.MyPlace place, Context context) {

        SharedPreferences prefs = context.getSharedPreferences(PLACES_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The editor is cleared before the commit below, so that commit leaves PLACES as the only
        // key in this preferences file.
        editor.clear();

        Set<String> placesJson = prefs.getStringSet(PLACES, new HashSet<>());

        if (place != null) {
            placesJson.add(place.getJSON());
            Log.d(TAG, "addPlace: " + place.primaryText());
        }

        // Example: with 103 stored strings, arraycopy starts at index 103 - 100 = 3, so array
        // positions 3 to 102 are kept and the first three in the set's iteration order are
        // dropped.
        if (placesJson.size() > 100) {
            Log.d(TAG, "addPlace: REMOVING PLACES (LENGTH > 100)");
            Object[] all = placesJson.toArray();
            String[] subsetALl = new String[100];

            // Keep only the last 100 entries
            System.arraycopy(all, placesJson.size() - 100, subsetALl, 0, 100);

            placesJson = new HashSet<>(Arrays.asList(subsetALl));
        }

        editor.putStringSet(PLACES, placesJson);
        // commit() writes synchronously on the calling thread and returns whether the write
        // succeeded; that result is not checked here.
        editor.commit();

    }

    /**
     * Returns the first cached place whose latitude and longitude both exactly equal those of
     * myLocation, or null when nothing matches or the cache is empty. Each stored string is parsed
     * into a MyPlace on every call, so the cost grows with the cache size.
     */
    public static Place_DTO.MyPlace getPlaceByLatLng(PickLatLng myLocation, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PLACES_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();

        Set<String> placesJson = prefs.getStringSet(PLACES, new HashSet<>());

        int locationFound = 0;

        Place_DTO.MyPlace myPlace = null;

        Iterator iterator = placesJson.iterator();
        // locationFound works as a flag: it becomes 1 on the first match, which ends the loop, so
        // later matches are never examined.
        while (locationFound == 0 && iterator.hasNext()) {
            Place_DTO.MyPlace place = new Place_DTO.MyPlace(iterator.next().toString());
            if (place.getLatitude() == myLocation.getLatitude() && place.getLongitude() == myLocation.getLongitude()) {
                Log.d(TAG, "getPlaceByLatLng: FOUND PLACE");
                locationFound = 1;
                myPlace = place;
            }
        }
        return myPlace;
    }

    /**
     * Same scan as getPlaceByLatLng, but it compares getGooglePlaceId() with placeId; entries
     * without a place id are skipped, and a null placeId matches nothing.
     */
    public static Place_DTO.MyPlace getPlaceByPlaceId(String placeId, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PLACES_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();

        Set<String> placesJson = prefs.getStringSet(PLACES, new HashSet<>());

        boolean locationFound = false;

        Place_DTO.MyPlace myPlace = null;

        Iterator iterator = placesJson.iterator();
        while (!locationFound && iterator.hasNext()) {
            Place_DTO.MyPlace place = new Place_DTO.MyPlace(iterator.next().toString());
            if (place.getGooglePlaceId() != null && place.getGooglePlaceId().equals(placeId)) {
                Log.d(TAG, "getPlaceByPlaceId: FOUND PLACE");
                locationFound = true;
                myPlace = place;
            }
        }
        return myPlace;
    }

    /**
     * Reports whether the cache already holds a place that matches searchForPlace by place id or
     * by exact coordinates.
     */
    public static boolean hasPlace(Place_DTO.MyPlace searchForPlace, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PLACES_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();

        Set<String> placesJson = prefs.getStringSet(PLACES, new HashSet<>());

        boolean locationFound = false;

        Iterator iterator = placesJson.iterator();
        while (!locationFound && iterator.hasNext()) {
            Place_DTO.MyPlace place = new Place_DTO.MyPlace(iterator.next().toString());
            // By Java precedence this reads as (ids non-null and equal) or (latitude and longitude
            // both equal), so a coordinate match counts even when the place ids differ.
            if (place.getGooglePlaceId() != null && place.getGooglePlaceId().equals(searchForPlace.getGooglePlaceId()) || (place.getLatitude() == searchForPlace.getLatitude() && place.getLongitude() == searchForPlace.getLongitude())) {
                locationFound = true;
            }
        }

        Log.d(TAG, "hasPlace: " + locationFound);

        return locationFound;
    }

    /**
     * Looks up a place by cid through the Google Places details endpoint and passes it to
     * myPlaceListener. JSON and network errors report null, and a response with a null body
     * reports nothing. The result is not written to the cache.
     */
    public static void getPlaceByCid(String cid, Context context, Utils.PlaceListener myPlaceListener) {
        RESTListener myListener = new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                if (response.getResponse() != null) {
                    try {
                        // The details response carries one 'result' object, which is wrapped in a
                        // one-element array so fromGeocodingWs can read it like a geocoding
                        // 'results' array.
                        JSONObject jsonObject = response.getResponse().getJSONObject("result");
                        JSONArray results = new JSONArray();
                        results.put(jsonObject);

                        // Stays null when the result has no geometry, and that null is passed on
                        // to fromGeocodingWs.
                        PickLatLng latLng = null;

                        if (results.getJSONObject(0).has("geometry")) {
                            JSONObject geometry = results.getJSONObject(0).getJSONObject("geometry");

                            latLng = new PickLatLng(geometry.getJSONObject("location").getDouble("lat"),
                                    geometry.getJSONObject("location").getDouble("lng"));
                        }

                        Place_DTO.MyPlace place = new Place_DTO.MyPlace().fromGeocodingWs(latLng, results);
                        myPlaceListener.onPlace(place);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        myPlaceListener.onPlace(null);
                    }
                }
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }

            @Override
            public void onError(String path, VolleyError error, String response, Exception e) {
                myPlaceListener.onPlace(null);
            }
        };

        // The API key comes from the google_api_key string resource.
        String url = "https://maps.googleapis.com/maps/api/place/details/json?cid="
                + cid +
                "&key="
                + context.getResources().getString(R.string.google_api_key);

        CommunicationUtils.makeGetCall(context, myListener, url, false);

    }

    /**
     * Resolves coordinates to a place: an exact cache match is answered synchronously, and
     * otherwise the answer comes asynchronously from getPlaceFromWs. On the remote path
     * myPlaceListener is called only when a place comes back; not-found and error cases only log,
     * so the caller gets no callback. The backend result is not added to the cache here.
     */
    public static void getPlace(PickLatLng latLng, boolean useCache, Context context, PlacesUtils.PlaceListener myPlaceListener) {

        Place_DTO.MyPlace cachedPlace = getPlaceByLatLng(latLng, context);

        if (cachedPlace == null) {
            // isPlacaId false selects the lat/lng query, so the id argument may be null.
            getPlaceFromWs(false, null, new Coordinate(latLng.getLatitude(), latLng.getLongitude()), context, new PlacesUtils.PlaceWSListener() {
                @Override
                public void onPlace(Place_DTO.MyPlace place) {

                    if (place != null) {
                        myPlaceListener.onPlace(place);
                        Log.d("getPlaceFromWs", "Found");
                    } else {
                        Log.d("getPlaceFromWs", "Error");
                    }
                }

                @Override
                public void onPlaceNotFound() {
                    Log.d("getPlaceFromWs", "Not Found");
                }
            });
        } else {
            Log.d("getPlaceFromWs", "cachedPlace");

            myPlaceListener.onPlace(cachedPlace);
        }
    }

    /**
     * Asks the backend at getBFFUrl for place details, by place id when isPlacaId is true and by
     * coordinate otherwise; whichever of id and coordinate is not used may be null. The user's
     * last known position and the device language are added as query parameters. A response with
     * code '000' and an object in 'data' becomes a MyPlace passed to onPlace.
     */
    public static void getPlaceFromWs(boolean isPlacaId, Object id, Coordinate coordinate, Context context, PlaceWSListener placeWSListener) {
        String url;
        Log.d("CORDENADAS RECEBIDAS", String.valueOf(id));

        // May be null or lack coordinates; in either case the user position parameters are left
        // out.
        MyLocation myLocation = Utils.getLastLocation(context, false);

        if (isPlacaId) {
            url = WSConstants.getInstance().getBFFUrl(context) + "/places/details/" +
                    "?placeID=" + id;
        } else {
            url = WSConstants.getInstance().getBFFUrl(context) + "/places/details/" +
                    "?lat=" + coordinate.getLat() + "&lng=" + coordinate.getLng();

        }


        // Both branches above already start the query string with '?', so the extra parameters can
        // always be joined with '&'.
        if (myLocation != null && myLocation.getCoordinates() != null) {
            url += "&userLat=" + myLocation.getCoordinates().getLatitude()
                    + "&userLng=" + myLocation.getCoordinates().getLongitude();
        }

        // Locale.getDefault().getLanguage() gives a lowercase language code such as 'en'.
        url += "&language=" + Locale.getDefault().getLanguage();

        RESTListener myListener = new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                // optString returns an empty string when 'code' is missing, so a response without
                // a code falls through to the failure branch.
                if (response.getResponse().optString("code").toLowerCase().equals("000")) {
                    JSONObject jsonObjectPlace;

                    try {
                        // A missing 'data' makes get() throw JSONException, which the catch
                        // reports as not found; a present but non-object value takes the else
                        // branch.
                        if (response.getResponse().get("data") instanceof JSONObject) {
                            jsonObjectPlace = response.getResponse().getJSONObject("data");

                            // Anonymous MyPlace subclass whose instance initializer fills its
                            // fields from the data object through fromBelnolorWS.
                            Place_DTO.MyPlace place = new Place_DTO.MyPlace() {
                                {
                                    fromBelnolorWS(jsonObjectPlace);
                                }
                            };

                            if (placeWSListener != null) {
                                placeWSListener.onPlace(place);
                            }
                        } else {
                            if (placeWSListener != null) {
                                placeWSListener.onPlaceNotFound();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (placeWSListener != null) {
                            placeWSListener.onPlaceNotFound();
                        }
                    }
                } else {
                    try {
                        if (response.getResponse().get("data") instanceof JSONObject) {
                            JSONObject jsonObjectData = response.getResponse().getJSONObject("data");

                            // An error payload with both 'title' and 'message' is shown in an info
                            // dialog, but only for place-id lookups; coordinate lookups report
                            // failure only through the callback.
                            if (jsonObjectData.has("title") && jsonObjectData.has("message")) {

                                if (isPlacaId) {
                                    DialogUtils.showDefaultInfoDialog(context, LayoutInflater.from(context),
                                            jsonObjectData.getString("title"),
                                            jsonObjectData.getString("message"));
                                }
                            }
                        }
                        placeWSListener.onPlaceNotFound();
                    } catch (JSONException e) {
                        placeWSListener.onPlaceNotFound();
                        // The caller is told "not found" and the JSON error is logged.
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }

            // Transport failures also surface as onPlaceNotFound, with no distinction from an
            // empty result.
            @Override
            public void onError(String path, VolleyError error, String response, Exception e) {
                placeWSListener.onPlaceNotFound();
            }
        };

        CommunicationUtils.makeGetCallToPlatform(context, myListener, url, false, 10000, 0);
    }

    /**
     * Geocodes a free-text address through the Google Geocoding endpoint and delivers a place
     * built from the first result, caching it when hasPlace finds no match. An empty results array
     * or a null body produces no callback, while JSON and network errors report null.
     */
    public static void getPlace(String address, Context context, Utils.PlaceListener myPlaceListener) {
        RESTListener myListener = new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                if (response.getResponse() != null) {
                    try {
                        JSONArray results = response.getResponse().getJSONArray("results");

                        if (results.length() > 0) {

                            PickLatLng latLng = null;

                            if (results.getJSONObject(0).has("geometry")) {
                                JSONObject geometry = results.getJSONObject(0).getJSONObject("geometry");

                                latLng = new PickLatLng(geometry.getJSONObject("location").getDouble("lat"),
                                        geometry.getJSONObject("location").getDouble("lng"));
                            }

                            Place_DTO.MyPlace place = new Place_DTO.MyPlace().fromGeocodingWs(latLng, results);

                            // Only places not already matched by id or coordinates are stored, so
                            // repeated lookups of the same address do not grow the set.
                            if (!hasPlace(place, context)) {
                                PlacesUtils.addPlace(place, context);
                            }

                            // The callback runs after the synchronous commit in addPlace, so a
                            // listener that reads the cache can already find this place.
                            myPlaceListener.onPlace(place);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        myPlaceListener.onPlace(null);
                    }
                }
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }

            @Override
            public void onError(String path, VolleyError error, String response, Exception e) {
                myPlaceListener.onPlace(null);
            }
        };

        // address is URL encoded before it is appended.
        String url = "https://maps.googleapis.com/maps/api/geocode/json?address="
                + Uri.encode(address) +
                "&key="
                + context.getResources().getString(R.string.google_api_key);

        CommunicationUtils.makeGetCall(context, myListener, url, false);


    }
}
