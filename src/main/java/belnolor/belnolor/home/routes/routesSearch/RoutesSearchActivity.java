/*
 * An activity that shows a list-based place search fragment and, when asked, stacks a map fragment
 * over it, then passes the chosen origin and destination to RoutesActivity as JSON extras.
 * onCreate picks the starting path from the intent action: the map-pick action opens the map
 * directly, and anything else lets searchByContext copy known extras into the list fragment's
 * arguments. Both fragments call back through the listener interfaces implemented here, and
 * onPlaceSelected reads the shared onMap and isProblemWithLocation flags to decide whether a place
 * goes back into the list fragment or ends the activity. A connectivity receiver, registered in
 * onResume and removed in onPause, keeps isConnected current and switches the list fragment's
 * no-internet state.
 */
package belnolor.belnolor.home.routes.routesSearch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.home.park.dto.Street_DTO;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.home.search.SearchInMapFragment;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 *  Search screen for picking the trip origin and destination, either from a list or on the map
 */
public class RoutesSearchActivity extends PickActivity implements RoutesSearchListener, PickMapListener, LocationPermissionDialog.LocationDialogListener{

    // Send to this activity this action to have it return a place instead of starting RoutesActivity right away
    public static String ACTION_GET_NEW_PLACE = "getNewPlace";
    /**
     * Keys for the intent extras that searchByContext forwards into the list fragment's arguments;
     * the place values are passed on as the same strings.
     */
    public static String EXTRA_FROM_PLACE = "fromPlace";
    public static String EXTRA_TO_PLACE = "toPlace";
    public static String EXTRA_ROUTE_ORIGIN_CLICKED = "routeOriginClicked";
    /**
     * True when the launching action is ACTION_GET_NEW_PLACE or the map variant; onPlaceSelected
     * then returns its intent with setResult instead of starting RoutesActivity.
     */
    private boolean isGetNewPlace = false;
    /**
     * Set by searchInMap. When true, a selection returns only the origin as a result, and
     * onDismiss finishes the activity instead of popping the map.
     */
    private boolean isProblemWithLocation = false;

    /**
     * True while selections come from the map fragment; it is cleared once a map pick is handed
     * back, or when the lookup reports no place outside location-problem mode.
     */
    private boolean onMap = false;

    private RoutesSearchInMapFragment mapFragment;
    private RoutesSearchFragment searchFragment;

    private String TAG = "RoutesSearchActivity";

    /**
     * Last place reported by getPlace from the map, read back through getLocation.
     */
    Place_DTO.MyPlace myPlace;

    /**
     * Keeps the receiver from being registered or unregistered twice across resume and pause
     * cycles.
     */
    private boolean isConnectionReceiverRegistered = false;
    private FirebaseAnalytics mFirebaseAnalytics;

    public void setActivityListener(ListenFromActivity activityListener) {
        this.activityListener = activityListener;
    }

    /**
     * Must be set through setActivityListener before turnLocation or dismissDialog runs, since
     * both call it without a null check.
     */
    public ListenFromActivity activityListener;
    public interface ListenFromActivity {
        void requestLocationPermission();
        void dismissDialog(AlertDialog dialog);
    }

    private Location lastLocation;

    /**
     * Starts true, so the first connected check does not call showNoInternet(false); it is also
     * the value isWifiConnected reports.
     */
    private boolean isConnected = true;
    /**
     * Each connectivity broadcast received while registered re-runs checkConnection.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnection();
        }
    };

    /**
     * The device counts as online when either the mobile or the Wi-Fi network reports CONNECTED.
     * Any exception, such as a null NetworkInfo on a device without one of those network types, is
     * caught and printed, and isConnected stays unchanged.
     */
    private void checkConnection(){
        try {
            ConnectivityManager systemService = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if ((systemService.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) ||
                    (systemService.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)){
                // Only a change from offline to online clears the indicator, so repeated connected
                // results leave the fragment alone.
                if(!isConnected){
                    isConnected = true;
                    if(searchFragment != null)
                        searchFragment.showNoInternet(false);
                }
                System.out.println("CONNECTED TO WIFI");
            } else {
                isConnected = false;
                if(searchFragment != null)
                    searchFragment.showNoInternet(true);
                // Check again in 5 seconds while offline
                Handler handler = new Handler();
                // Each offline result posts one more check, so polling repeats every 5000 ms until
                // a check finds a connection.
                handler.postDelayed(() -> checkConnection(),5000);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.root_fragment);

        View rootView = findViewById(R.id.root_frame);

        UiUtils.setupEdgeToEdgeWithLightStatusBar(
                this,
                R.color.colorPrimaryDark,
                rootView,
                true
        );

        // Set status bar icons using AndroidX compat
        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (windowInsetsController != null) {
            // Light icons
            windowInsetsController.setAppearanceLightStatusBars(false);
        }

        // The map-pick action skips the list fragment and analytics setup. searchInMap(true) adds
        // only the map, and because mFirebaseAnalytics is still null at that point, no tap event
        // is logged.
        if(getIntent().getAction() != null){
            // Either action sends the selection back to the caller rather than starting a new
            // route screen.
            isGetNewPlace = getIntent().getAction().equals(ACTION_GET_NEW_PLACE) || getIntent().getAction().equals(RoutesActivity.ACTION_GET_NEW_PLACE_MAP);
            if(getIntent().getAction().equals(RoutesActivity.ACTION_GET_NEW_PLACE_MAP)){
                searchInMap(true);
                return;
            }
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        searchByContext();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!isConnectionReceiverRegistered){
            isConnectionReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            // Add network connectivity change action.
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            Utils.compatRegisterReceiver(this, receiver,intentFilter,false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(isConnectionReceiverRegistered){
            isConnectionReceiverRegistered = false;
            unregisterReceiver(receiver);
        }
    }

    /**
     * Copies only the known extras that are present into the list fragment's arguments; with no
     * extras at all, the fragment gets no arguments.
     */
    private void searchByContext(){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        searchFragment = new RoutesSearchFragment();

        if(getIntent().getExtras() != null){
            Bundle bundle = new Bundle();

            if(getIntent().getExtras().containsKey(EXTRA_TO_PLACE)){
                String toPlace = getIntent().getStringExtra(EXTRA_TO_PLACE);
                bundle.putString(EXTRA_TO_PLACE,toPlace);
            }

            if(getIntent().getExtras().containsKey(EXTRA_ROUTE_ORIGIN_CLICKED)){
                bundle.putBoolean(EXTRA_ROUTE_ORIGIN_CLICKED,getIntent().getExtras().getBoolean(EXTRA_ROUTE_ORIGIN_CLICKED));
            }

            if(getIntent().getExtras().containsKey(RoutesActivity.IS_CURRENT_LOCATION_KEY_TO)){
                bundle.putBoolean(RoutesActivity.IS_CURRENT_LOCATION_KEY_TO,getIntent().getExtras().getBoolean(RoutesActivity.IS_CURRENT_LOCATION_KEY_TO));
            }
            if(getIntent().getExtras().containsKey(RoutesActivity.IS_CURRENT_LOCATION_KEY_FROM)){
                bundle.putBoolean(RoutesActivity.IS_CURRENT_LOCATION_KEY_FROM,getIntent().getExtras().getBoolean(RoutesActivity.IS_CURRENT_LOCATION_KEY_FROM));
            }


            if(getIntent().getExtras().containsKey(EXTRA_FROM_PLACE)){
                String fromPlace = getIntent().getStringExtra(EXTRA_FROM_PLACE);
                bundle.putString(EXTRA_FROM_PLACE,fromPlace);

                setSearchFragment(bundle,transaction);
            }
            else {
                // Without a from place, the getLastPlace flag is set only when
                // Utils.getLastLocation returns a location.
                if(Utils.getLastLocation(this,false) != null){
                    bundle.putBoolean("getLastPlace",true);
                }

                setSearchFragment(bundle,transaction);
            }
        }
        else
            setSearchFragment(null,transaction);

    }

    /**
     * Replaces whatever is in root_frame with the list fragment; a null bundle leaves its
     * arguments unset.
     */
    private void setSearchFragment(Bundle bundle,FragmentTransaction transaction){
        if(bundle != null)
            searchFragment.setArguments(bundle);

        transaction.replace(R.id.root_frame, searchFragment,"RoutesSearchFragment");
        transaction.commit();
    }

    @Override
    public void searchInMap(boolean isProblemWithLocation) {
        onMap = true;
        this.isProblemWithLocation = isProblemWithLocation;
        //FIREBASE ANALYRICS
        if(mFirebaseAnalytics != null){
            mFirebaseAnalytics.logEvent("chooseOnMap_tap", new Bundle());
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        mapFragment = new RoutesSearchInMapFragment();

        Bundle bundle = new Bundle();
        bundle.putString(SearchInMapFragment.SEARCH_TYPE_KEY,getIntent().getStringExtra(SearchInMapFragment.SEARCH_TYPE_KEY));
        mapFragment.setArguments(bundle);

        transaction.add(R.id.root_frame, mapFragment,"SearchInMapFragment");
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onPlaceSelected(Place_DTO.MyPlace fromPlace, Place_DTO.MyPlace toPlace, boolean isFromCurrentLocation, boolean isToCurrentLocation, boolean isDestinationOnMap, boolean isDestinationFromSearch) {
        Intent intent = new Intent(this, RoutesActivity.class);
        if(!isProblemWithLocation){
            if(!onMap){
                addRecentLocation(fromPlace);
                addRecentLocation(toPlace);


                if(toPlace!= null){
                    intent.putExtra(RoutesActivity.TO_KEY, toPlace.getJSON());
                    if(isDestinationOnMap || isDestinationFromSearch){
                        //FIREBASE ANALYRICS
                        if(mFirebaseAnalytics != null){
                            mFirebaseAnalytics.logEvent(isDestinationOnMap ? "chooseDestinationOnmap_chosen" : "chooseDestinationOnSearchBar_chosen", new Bundle());
                        }
                    }
                }

                intent.putExtra(RoutesActivity.IS_CURRENT_LOCATION_KEY_FROM, isFromCurrentLocation);
                intent.putExtra(RoutesActivity.IS_CURRENT_LOCATION_KEY_TO, isToCurrentLocation);

                // A null fromPlace leaves the activity open without starting or returning
                // anything.
                if(fromPlace!= null){
                    intent.putExtra(RoutesActivity.FROM_KEY, fromPlace.getJSON());
                    if(isGetNewPlace)
                        setResult(RESULT_OK, intent);
                    else
                        startActivity(intent);
                    finish();
                }
            }else {
                // The map was stacked over the list, so the picked place arrives as fromPlace and
                // is handed to the list fragment instead of ending the flow.
                onMap = false;
                if(searchFragment != null)
                    searchFragment.setPlaceFromMap(fromPlace);
            }
        }else {
            onMap = false;
            addRecentLocation(fromPlace);
            if(fromPlace!= null){
                intent.putExtra(RoutesActivity.FROM_KEY, fromPlace.getJSON());
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onPlaceNullFromWS() {
        // Ignored unless the map is open in normal mode; otherwise onMap is reset so the next
        // selection is handled as a list selection.
        if(onMap && !isProblemWithLocation) {
            onMap =false;
            if (searchFragment != null)
                searchFragment.showPlaceNullFromWS();
        }
    }

    /**
     * A non-cancelable dialog whose positive button opens system settings in a new task and whose
     * negative button only closes it.
     */
    private void showInternetError(){
        String [] options = {getString(R.string.settings), getString(R.string.cancel)};
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.MyCustomMaterialTheme));
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.open_gate_conn_error_title));
        builder.setMessage(getString(R.string.open_gate_conn_error_msg));
        builder.setPositiveButton(options[0], (dialog, which) -> {
            Intent settings = new Intent(Settings.ACTION_SETTINGS);
            settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(settings);
        });
        builder.setNegativeButton(options[1], (dialog, which) -> {
        });
        builder.create().show();

    }

    /**
     * Skipped for signed-out users. The existence check is asynchronous: matching recent entries
     * are deleted, and the place gets a new document ID made from the current time in milliseconds
     * before it is added, so a reused place replaces its older entries instead of duplicating
     * them. The user is checked again inside the callback because they may sign out before it
     * runs.
     */
    public void addRecentLocation(Place_DTO.MyPlace place) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {

            Firebase_DAL.getInstance().existsRecent(FirebaseAuth.getInstance().getCurrentUser().getUid(), place, (exists, placesId) -> {
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    if (exists) {
                        for (String id : placesId) {
                            Firebase_DAL.getInstance().deleteRecent(FirebaseAuth.getInstance().getCurrentUser().getUid(), id);
                        }
                        place.setDocumentID(String.valueOf(System.currentTimeMillis()));
                    }

                    Firebase_DAL.getInstance().addRecent(FirebaseAuth.getInstance().getCurrentUser().getUid(), place.getDocumentID(), place, v -> Log.d(TAG, "onSuccess: RecentLocation ADDED WITH ID: " + place.getDocumentID()));
                }
            });
        }
    }


    @Override
    public void onDismiss(boolean onlyCancelOnMap) {
        // When only the map is cancelled in normal mode, popping the back stack synchronously
        // removes the map and leaves the list showing; any other dismiss finishes the activity.
        if(onlyCancelOnMap && !isProblemWithLocation){
            getSupportFragmentManager().popBackStackImmediate();
        }
        else
            finish();
    }

    @Override
    public boolean isWifiConnected() {
        return isConnected;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onMapLoaded() {
        if(mapFragment!=null){
            mapFragment.loadMapStyleDefault();
            mapFragment.onMapLoaded();
        }
    }

    @Override
    public void onMapReady() {

    }

    @Override
    public void onMapLongClick() {
        if(mapFragment!=null)
            mapFragment.onMapLongClick();
    }


    @Override
    public void getPlace(Place_DTO.MyPlace place) {
        myPlace = place;
        if(mapFragment!=null){
            mapFragment.showSelectedLocation();
        }
    }

    @Override
    public void onCameraIdle() {

    }

    @Override
    public void onCameraMove(boolean showFloatingButton) {
        if(mapFragment!=null){
            mapFragment.onCameraMove();
        }
    }

    @Override
    public void onMapClick() {
        if(mapFragment!=null){
            mapFragment.OnMapClick();
        }
    }

    public Place_DTO.MyPlace getLocation(){
        return myPlace;
    }

    @Override
    public void onMarkerClick() {
        if(mapFragment!=null){
            mapFragment.onMarkerClick();
        }
    }

    @Override
    public void turnLocation() {
        activityListener.requestLocationPermission();
    }

    @Override
    public void dismissDialog(AlertDialog alertDialog) {
        activityListener.dismissDialog(alertDialog);
    }

    @Override
    public void onClickMicromobility(Micromobility_DTO micromobility) {

    }

    @Override
    public Street_DTO getStreet(int idx) {
        return null;
    }

    @Override
    public void onClickPolyline(int position) {

    }

    @Override
    public void openStops() {

    }
    @Override
    public void showStopTrips(NearbyStop_DTO clickedStop, boolean animated) {

    }
    @Override
    public void updateCompass(float angle) {

    }
    @Override
    public void onClickEndMicromobility(EndRideInfo_DTO.Location endDropoff){
        
    }

    @Override
    public void onInfoWindowClick(int position) {}

    @Override
    public void onShow() {

    }
}
