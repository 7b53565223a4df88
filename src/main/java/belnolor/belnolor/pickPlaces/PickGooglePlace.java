/*
 * Resolves a place picked from a Google autocomplete list through the app's place web service. It
 * also reverse-geocodes the device's last known location and starts the location service with
 * interval settings read from shared preferences. searchItem and enableLocation answer
 * asynchronously through the listeners stored in PickPlaceFragment, so those listeners must be set
 * before the calls if the caller is to hear back. The place field keeps the last resolved location
 * place, and a saved copy is reused when a later lookup yields nothing.
 */
package belnolor.belnolor.pickPlaces;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.util.Log;

import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;

import belnolor.belnolor.R;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.PlacesUtils;
import belnolor.belnolor.utils.Utils;

public class PickGooglePlace extends PickPlaceFragment {

    private static String TAG = "PickGooglePlaceFragment";
    protected PlacesClient mGeoDataClient;
    private Place_DTO.MyPlace place;


    /**
     * Expects item to be an AutocompletePrediction; any other type throws ClassCastException at
     * the cast. The Places SDK is initialized with the API key from resources on every call,
     * before any lookup starts.
     */
    @Override
    public void searchItem(Object item, Context context) {

        AutocompletePrediction autocompletePlace = (AutocompletePrediction) item;

        String placeId = autocompletePlace.getPlaceId();
        SpannableString primaryText = autocompletePlace.getPrimaryText(null);

        Log.i(TAG, "Autocomplete item selected: " + primaryText);

        Places.initialize(context, context.getResources().getString(R.string.google_api_key));
        mGeoDataClient = Places.createClient(context);

        //SERVICE UBISERVER API

        PlacesUtils.getPlaceByPlaceId(placeId, context);

        // true makes getPlaceFromWs look the place up by placeId, which is why the location
        // argument is passed as null.
        boolean isPlaceId=true;

        PlacesUtils.getPlaceFromWs(isPlaceId, placeId,null, context, new PlacesUtils.PlaceWSListener() {
            @Override
            public void onPlace(Place_DTO.MyPlace place) {
                // The null check here only chooses the log message; it does not stop the listener
                // calls below.
                if(place!=null)
                    Log.d("getPlaceFromWs","Found");
                else
                    Log.d("getPlaceFromWs","Error");

                // The recent-place listener is called even when place is null, so its
                // implementation has to accept null.
                if (addRecentNewPlaceListener != null) {
                    addRecentNewPlaceListener.addNewRecentPlace(place);
                }

                // Only non-null places reach the map listener. Each is stamped with the current
                // epoch milliseconds as its document ID, so two searches in the same millisecond
                // share an ID.
                if (searchPlaceMapListener != null && place!=null) {
                    place.setDocumentID(String.valueOf(System.currentTimeMillis()));
                    searchPlaceMapListener.setSearchPlaceMapListener(place);
                }

                Log.i(TAG, "Place found from UbiWS: " + ((place != null && place.getName() != null) ? place.getName() : " null"));
            }

            @Override
            public void onPlaceNotFound() {
                Log.d("getPlaceFromWs","onPlaceNotFound");
                if (placeNullFromWSListener != null) {
                    placeNullFromWSListener.setPlaceNullListener();
                }
            }

        });
    }

    private Place_DTO.MyPlace getPlace_DTO(Place place) {

        return new Place_DTO.MyPlace(place);
    }

    /**
     * Does nothing when no last location is known, and mOnEventListener is then never called. A
     * non-null geocoded place becomes the current place and is saved. A null result falls back to
     * the place saved by an earlier call.
     */
    @Override
    public void enableLocation(Context context) {
        Location lastLocation = Utils.getLastLocation(context, false);
        if (lastLocation != null) {
            PlacesUtils.getPlace(new PickLatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), false, context, (place) -> {
                if(place!=null) {
                    this.place=place;
                    Utils.saveLastLocationPlace(context,place);
                }
                else{
                    this.place = Utils.getLastLocationPlace(context);
                }
                if(mOnEventListener!=null)
                    mOnEventListener.onEnablePlace(this.place);
            });
        }
    }

    /**
     * Stored intervals are strings parsed with Integer.parseInt, so a non-numeric stored value or
     * default throws NumberFormatException before any intent is sent. Priority stays a string,
     * with "100" as its default.
     */
    @Override
    public void startLocationService(Intent serviceIntent, ServiceConnection serviceConnection, Context context, String defaultInterval, String defaultFastInterval, boolean isServiceStarted) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int interval = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.interval_filter), defaultInterval));
        int fastestInterval = Integer.parseInt(sharedPreferences.getString(context.getString(R.string.fast_interval_filter), defaultFastInterval));
        String priority = sharedPreferences.getString(context.getString(R.string.priority_filter), String.valueOf(100));

        serviceIntent.putExtra("command", "start")
                .putExtra("interval", interval)
                .putExtra("fastestInterval", fastestInterval)
                .putExtra("priority", priority);
        serviceIntent.setAction("start_running");

        // Binding happens only when isServiceStarted is true and always before startService, which
        // runs in both cases.
        if (isServiceStarted) {
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        context.startService(serviceIntent);
    }
}
