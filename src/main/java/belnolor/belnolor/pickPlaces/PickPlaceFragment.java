/*
 * Serves as the base for the provider-specific place pickers. It stores the callbacks through
 * which subclasses deliver search, geocoding and not-found results, and declares the three
 * operations each provider implements. Every listener field stays null until its setter is called,
 * so subclasses check each one before use. Calling a setter again replaces the previous listener.
 */
package belnolor.belnolor.pickPlaces;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.google.android.libraries.places.api.model.Place;

import belnolor.belnolor.trip.Place_DTO;

public abstract class PickPlaceFragment {

    public void setRecentPlaceListener(AddRecentNewPlaceListener listener) {
        this.addRecentNewPlaceListener = listener;
    }

    public void setNewPlaceListener(AddNewPlaceListener listener) {
        this.addNewPlaceListener = listener;
    }

    public void setPlaceListener(PlaceListener listener) {
        this.placeListener = listener;
    }

    public void setGeocodingListener(GeocodingListener listener) {
        this.geocodingListener = listener;
    }

    public void setPlaceNullFromWSListener(PlaceNullFromWSListener listener) {
        this.placeNullFromWSListener = listener;
    }

    /**
     * Despite its name this only stores the map listener; it starts no search.
     */
    public void searchPlaceMap(SearchPlaceMapListener listener) {
        this.searchPlaceMapListener = listener;
    }

    /**
     * Protected so that the subclasses can call these from their asynchronous web-service
     * callbacks.
     */
    protected AddRecentNewPlaceListener addRecentNewPlaceListener;
    protected AddNewPlaceListener addNewPlaceListener;
    protected PlaceListener placeListener;
    protected GeocodingListener geocodingListener;
    protected PlaceNullFromWSListener placeNullFromWSListener;
    protected SearchPlaceMapListener searchPlaceMapListener;

    /**
     * Implementations report the place found for the last known location through mOnEventListener.
     */
    abstract public void enableLocation(Context context);
    abstract public void searchItem(Object item, Context context);
    abstract public void startLocationService(Intent serviceIntent, ServiceConnection serviceConnection,Context context,String defaultInterval,String defaultFastInterval,boolean isServiceStarted);



    public interface AddRecentNewPlaceListener {
        void addNewRecentPlace(Place_DTO.MyPlace place);
    }
    public interface AddNewPlaceListener {
        void addNewPlaceListener(Place place);
    }
    public interface PlaceListener {
        void addPlaceListener(Place_DTO.MyPlace place);
    }
    public interface GeocodingListener {
        void addGeocodingListener(String lat,String lng);
    }
    public interface PlaceNullFromWSListener {
        void setPlaceNullListener();
    }
    public interface SearchPlaceMapListener {
        void setSearchPlaceMapListener(Place_DTO.MyPlace place);
    }

    /**
     * Receives the result of enableLocation; while null, that result is dropped.
     */
    protected PickPlaceListener mOnEventListener;
    public void setOnEventListener(PickPlaceListener l) {
        mOnEventListener = l;
    }

}
