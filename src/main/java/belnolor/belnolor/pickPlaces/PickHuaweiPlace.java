/*
 * Resolves a Huawei Site picked by the user through the app's place web service, using the site's
 * coordinate rather than an id. It also reverse-geocodes the last known location and starts the
 * location service with intervals from shared preferences. Results go asynchronously to the
 * listeners held by PickPlaceFragment, and the place field keeps the last resolved location place.
 */
package belnolor.belnolor.pickPlaces;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.huawei.hms.site.api.model.Coordinate;
import com.huawei.hms.site.api.model.Site;

import belnolor.belnolor.R;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.PlacesUtils;
import belnolor.belnolor.utils.Utils;

public class PickHuaweiPlace extends PickPlaceFragment {

    private static String TAG = "PickHuaweiPlaceFragment";
    private Place_DTO.MyPlace place;


    /**
     * Expects itemObject to be a Site; other types throw ClassCastException. The lookup passes
     * false with a null place id, so the service resolves the place from the coordinate alone.
     */
    @Override
    public void searchItem(Object itemObject, Context context) {
        Site item = (Site) itemObject;
        Coordinate location = item.getLocation();
        String siteId = item.getSiteId();
        CharSequence primaryText = item.getName();

        //SERVICE UBISERVER API

        boolean isPlaceId=false;

        PlacesUtils.getPlaceFromWs(isPlaceId, null,location, context, new PlacesUtils.PlaceWSListener() {
            @Override
            public void onPlace(Place_DTO.MyPlace place) {
                // The site's name replaces the name the service returned, so the user sees the
                // name they picked. Unlike the Google picker, a null place reaches neither
                // listener here.
                if (addRecentNewPlaceListener != null && place!=null) {
                    place.setName(item.getName());
                    addRecentNewPlaceListener.addNewRecentPlace(place);
                }
                // The map listener receives the same object the recent-place listener got, now
                // also stamped with epoch milliseconds as its document ID.
                if (searchPlaceMapListener != null && place!=null) {
                    place.setName(item.getName());
                    place.setDocumentID(String.valueOf(System.currentTimeMillis()));
                    searchPlaceMapListener.setSearchPlaceMapListener(place);
                }

            }

            @Override
            public void onPlaceNotFound() {
                if (placeNullFromWSListener != null) {
                    placeNullFromWSListener.setPlaceNullListener();
                }
                Log.d(TAG, "onPlaceNotFound: PLACE NULL ");
            }

        });
    }


    /**
     * Without a last known location this returns silently and mOnEventListener is not called. A
     * null geocoding result falls back to the place saved by an earlier successful lookup.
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
     * Integer.parseInt throws NumberFormatException if a stored or default interval is not
     * numeric. Priority is forwarded as a string, defaulting to "100".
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

        // The service is bound only when isServiceStarted is true, before startService, which is
        // always called.
        if (isServiceStarted) {
            context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        context.startService(serviceIntent);
    }
}
