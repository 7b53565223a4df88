/*
 * Drives the home map screen. It hosts a map child fragment chosen by which mobile services are
 * available, and shows banners for missing GPS, missing internet and pending app updates. It moves
 * between the MainState modes through the shared MainViewModel. onCreateView wires views and
 * receivers and runs the permission, GPS and connectivity checks; onResume repeats them and
 * onPause unregisters the receivers registered there. Nearby-stop requests go out through
 * CommunicationUtils and come back in onGetNearbyStops or onGetNearbyStopsError, steered by the
 * errorBoolean and showStopToast flags. The host activity must implement HomeListener and
 * ResizeMenuSandwich, which receive the bottom-sheet and menu-size requests.
 */
package belnolor.belnolor.home;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import belnolor.locationservice.MyLocationService;
import belnolor.locationservice.MyLocationServiceHuawei;
import belnolor.belnolor.MainActivity;
import belnolor.belnolor.MainViewModel;
import belnolor.belnolor.PreferenceUtils;
import belnolor.belnolor.R;
import belnolor.belnolor.ResizeMenuSandwich;
import belnolor.belnolor.background.BackgroundUtils;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.NearbyStopsListener;
import belnolor.belnolor.communication.VehicleByRoute_DTO;
import belnolor.belnolor.communication.VehicleByStop_DTO;
import belnolor.belnolor.compoundViews.BubbleTooltip;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.dto.LocationZoom_DTO;
import belnolor.belnolor.dto.MainMapStates;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.favorites.FavoriteActivity;
import belnolor.belnolor.home.favorites.Favorite_DTO;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.home.trip.TrackUserSettings;
import belnolor.belnolor.listeners.HomeListener;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapType;
import belnolor.belnolor.pickMaps.PickMapWrapper;
import belnolor.belnolor.pickPlaces.PickLatLngBounds;
import belnolor.belnolor.pickPlaces.PickPlaceFragment;
import belnolor.belnolor.pickPlaces.PickPlaceType;
import belnolor.belnolor.pickPlaces.PickPlaceWrapper;
import belnolor.belnolor.profile.ProfileEditDetailsFragment;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.Polyline;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.Utils;

public class HomeMainFragment extends Fragment implements NearbyStopsListener {
    /**
     * Request code for the combined camera, calendar and notification request built in
     * checkAndRequestPermissions; onRequestPermissionsResult switches on it.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
    /**
     * Request code for ActiveTicketsActivity. A RESULT_OK reply whose "validated" extra is true
     * makes onActivityResult restart the background jobs.
     */
    private final int ACTIVE_TICKET_CODE = 201;
    /**
     * Request code for FavoriteActivity. Its reply carries the saved place as a serialized map
     * under "place", which onActivityResult decodes and passes to onAddedFavorite.
     */
    private final int FAVORITE_ADDED = 205;
    private final String TAG = "HomeWhereFragment";
    /**
     * Host activity cast in onAttach; setMenuSize hands it the pixel offset that resizeLayout
     * computes.
     */
    ResizeMenuSandwich resizeMenuSandwich;
    private ConstraintLayout installUpdate;
    private LinearLayout install;
    private ConstraintLayout container_update;
    private ConstraintLayout container_noGPS;
    private ConstraintLayout container_noInternet;
    private LinearLayout statusBarGrey;
    private LinearLayout statusBarPrimary;
    private SolidButton nearbyStopsLayout;
    private RelativeLayout searchCardLayout;
    private TextView favNameTV;
    private TextView favDesc;
    private ImageView favIV;
    private ImageView pinIV;
    private ImageView eventsIV;
    private ImageView centerIV;
    private ImageView ticketsIV;


    PickMapFragment mapFragment;
    PickPlaceFragment placeFragment;

    /**
     * Request code whose results onActivityResult only logs.
     */
    public static final int MY_REQUEST_CODE = 3;
    /**
     * Used both as the action and as the int extra key of the broadcast that sets anchorState and
     * then calls openBottomSheet.
     */
    public static final String ANCHOR_STATE = "anchorState";
    /**
     * Used both as the action and as the boolean extra key of the broadcast that hides centerIV
     * when the extra is true.
     */
    public static final String RECENTER_LOCATION = "recenterLocation";
    public static final String LOCATION = "value";
    private AppUpdateManager appUpdateManager;
    private Place_DTO.MyPlace markerPlace;
    /**
     * Set to false by checkConnectionInternet when mobile and Wi‑Fi are both down. The no-internet
     * banner is hidden again only on a later check that finds it false.
     */
    private boolean isConnected = true;
    /**
     * True only right after the user taps the stops button, so onGetNearbyStopsError shows the
     * error dialog for that request. The automatic fetches set it back to false right after
     * sending theirs, so their failures stay silent.
     */
    private boolean errorBoolean = false;
    private ImageView endIV;
    private ImageView backIV;
    private CardView toast;
    private TextView toastTextTV;
    private Handler toastHandler;
    private Runnable toastRunnable;
    private ToastEndListener toastEndListener;
    private View gavetaView;
    /**
     * Keeps the registration of internetReceiver paired: onResume registers it only when false,
     * and onPause unregisters it only when true.
     */
    private boolean isConnectionReceiverRegistered = false;
    /**
     * Set in onPause. onResume turns it into updateNearbyStops, so the first location update after
     * returning refreshes the stops.
     */
    private boolean isOnBackground = false;
    /**
     * Consumed by locationUpdate, which clears it before scheduling the refresh and sets it again
     * when the map has no center yet.
     */
    private boolean updateNearbyStops = false;
    /**
     * The four banner flags are read by colorChange in the order GPS, internet, update, install;
     * the first true one decides which status-bar background shows.
     */
    private boolean changeColorGPS = false;
    private boolean changeColorInternet = false;
    private boolean changeColorUpdate = false;
    private boolean changeColorInstall = false;
    /**
     * Holds the same value as PERMISSION_REQUEST_CODE, which starts the flexible update flow, so
     * that flow's result arrives in the REQUEST_CODE_FLEXIBLE branch of onActivityResult.
     */
    private final int REQUEST_CODE_FLEXIBLE = 4;
    // Permission constants
    public static final int REQUEST_ID_GPS_PERMISSIONS = 2;
    public static final int PERMISSION_REQUEST_CODE = 4;
    /**
     * Set to true by checkAndRequestPermissionsGPS, onResume and onRequestPermissionsResult once
     * fine location is granted. It gates handleGPSAndLocationPermissions and every automatic
     * nearby-stop fetch.
     */
    private boolean mLocationPermGranted = false;
    /**
     * Host activity cast in onAttach. Every bottom-sheet change and every stop panel open or close
     * in this fragment goes through it.
     */
    private HomeListener mCallback;

    //Whether an update flow was started
    private boolean stateUpdate = false;
    /**
     * Sent as the "stateFavorite" extra of the "dragMap" broadcast built in getCenterIV.
     */
    private boolean stateFavoriteVisible = false;
    /**
     * Set when the user opens LocationPermissionDialog from the no-GPS banner. A later permission
     * result with location granted then runs checkLocationConfiguration.
     */
    private boolean locationClick = false;
    /**
     * Raised only by the stops button. onGetNearbyStops shows the empty-area toast while it is
     * set, then clears it whatever the result.
     */
    private boolean showStopToast = false;
    /**
     * Chooses HALF_EXPANDED over COLLAPSED when hideShowCenterIV resets the bottom sheet.
     */
    private boolean openBottomSheet = false;
    /**
     * True from setStopTripsLoading until the next setStopTrips. While it is set, an empty trip
     * list shows a toast before closing instead of closing at once.
     */
    private boolean stopTripsLoading = false;

    private MainViewModel mainViewModel;

    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Last value received with the ANCHOR_STATE broadcast. openBottomSheet acts only on
     * HALF_EXPANDED or COLLAPSED, so the default 0 and the missing-extra -1 do nothing.
     */
    private int anchorState;

    /**
     * Screen modes stored in MainViewModel. The endIV tap returns any of them to HOME, and
     * handleMapState saves the map camera of each mode as it is left.
     */
    public enum MainState {
        HOME,
        FAVORITE,
        STOP_TRIPS,
        STOP_TRIP_DETAILS_FROM_MAIN,
        STOP_TRIP_DETAILS

    }

    /**
     * The call order matters. handleMapState and openMapFragment set mainViewModel and
     * mapFragment, which the listeners installed by handleUI use. handleUI must bind the banner
     * views before the GPS and connectivity checks toggle them, and implementSwipeDismiss needs
     * the toast that handleUI binds.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home_main, container, false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(requireContext());

        handleMapState();

        openMapFragment();

        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        handleUI(view);

        checkAndRequestPermissions();

        handleGPSAndLocationPermissions(locationManager);

        checkInternetConnection();

        // This local registration is removed in onDestroyView. onResume also registers bReceiver
        // on the context for ANCHOR_STATE, and onPause removes that one.
        LocalBroadcastManager bManager = LocalBroadcastManager.getInstance(requireContext());
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(RECENTER_LOCATION);
        intentfilter.addAction(ANCHOR_STATE);
        bManager.registerReceiver(bReceiver, intentfilter);

        implementSwipeDismiss();

        return view;
    }

    /**
     * Binds the views and installs the click listeners. The view fields used by the other methods
     * stay null until this has run, so it must come before any banner or state change.
     */
    private void handleUI(View view) {
        //UPDATE
        LinearLayout closeLayout = view.findViewById(R.id.container_close_update);

        // Closing the update banner lets the bottom sheet go back to half height, recomputes the
        // menu offset and clears the update flag, so colorChange falls back to the next banner in
        // its order.
        closeLayout.setOnClickListener(v -> {
            if (container_update.getVisibility() != View.GONE) {
                container_update.setVisibility(View.GONE);
                mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HALF_EXPANDED);
            }
            resizeLayout();
            changeColorUpdate = false;
            colorChange();
        });
        //UPDATE
        installUpdate = view.findViewById(R.id.installUpdate);
        install = view.findViewById(R.id.install);

        container_update = view.findViewById(R.id.container_update);
        container_noGPS = view.findViewById(R.id.container_noGPS);
        container_noInternet = view.findViewById(R.id.container_noInternet);
        statusBarGrey = view.findViewById(R.id.statusBarGrey);
        statusBarPrimary = view.findViewById(R.id.statusBarPrimary);


        BubbleTooltip bubbleTooltip = view.findViewById(R.id.bubble);
        // The tooltip starts invisible; setClick ties it to iconIV, which makes it appear on
        // demand.
        bubbleTooltip.setBubble(R.string.only_showing_stops_from_our_partners, BubbleTooltip.Position.LEFT_CENTER);
        bubbleTooltip.setVisibility(View.INVISIBLE);

        ImageButton iconIV = view.findViewById(R.id.iconIV);

        bubbleTooltip.setClick(iconIV, bubbleTooltip);


        nearbyStopsLayout = view.findViewById(R.id.nearbyStopsLayout);
        nearbyStopsLayout.setButton(R.string.stops_in_this_area, SolidButton.TextSize.SMALL, SolidButton.Type.NEUTRAL_DARK);
        nearbyStopsLayout.setAllCaps(false);


        // Horizontal ticket list. LinearSnapHelper settles the item closest to the center after
        // each fling.
        RecyclerView tickets = view.findViewById(R.id.ticketsRV);
        tickets.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        tickets.setLayoutManager(linearLayoutManager);

        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(tickets);

        centerIV = view.findViewById(R.id.centerIV);
        centerIV.setVisibility(View.INVISIBLE);

        // Recenter. Tracking goes back to FOLLOW, the camera moves to the last known location, and
        // the stops button hides. After 2000 ms the stops for the new viewport are fetched, but
        // only when location is granted and the zoom is 15 or closer.
        centerIV.setOnClickListener(v -> {

            centerIV.setVisibility(View.INVISIBLE);
            previousButtonState = buttonState;
            buttonState = PickMapFragment.TrackUserState.FOLLOW;
            // Both service checks read the last location through the same helper. If neither
            // service is available, lastLocation keeps its previous value.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext()) == ConnectionResult.SUCCESS) {
                lastLocation = Utils.getLastLocation(getContext(), false);

            } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(requireContext()) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                lastLocation = Utils.getLastLocation(getContext(), false);
            }

            mapFragment.updateCamara(0, 500, lastLocation);
            nearbyStopsLayout.setVisibility(View.GONE);
            // The 2000 ms delay lets the camera move finish, so getPickLatLngBounds reflects the
            // recentered view. getContext is checked because the fragment may have detached in the
            // meantime. errorBoolean is cleared right after the request, so a failure shows no
            // dialog.
            new Handler().postDelayed(() -> {
                if (getContext() != null) {
                    if (mLocationPermGranted && mapFragment.getCurrentZoom() >= 15) {
                        CommunicationUtils.getNearbyStops(mapFragment.getPickLatLngBounds(),  this, getContext());
                        errorBoolean = false;
                    }
                }
            }, 2000);

        });

        endIV = view.findViewById(R.id.endIV);
        // Leaves the current map mode and returns to HOME. FAVORITE drops the marker and the
        // search card; the two stop-trip modes clear the trips and close both stop panels.
        // Afterwards gavetaView comes back, any toast is dismissed and the stops button and bottom
        // sheet are refreshed. STOP_TRIP_DETAILS has no case here and only gets the common steps.
        endIV.setOnClickListener(view1 -> {


            switch (mainViewModel.getCurrentState()) {
                case FAVORITE:
                    searchCardLayout.setVisibility(View.GONE);
                    mapFragment.removeMarker();
                    mapFragment.updateButtonState(PickMapFragment.TrackUserState.NOTFOLLOWING);
                    break;
                case STOP_TRIPS:
                case STOP_TRIP_DETAILS_FROM_MAIN:
                    mapFragment.clearStopTrips();
                    mCallback.closeStopTrips();
                    mCallback.closeStopTripDetails_();
                    centerIV.setVisibility(View.VISIBLE);
                    break;

            }

            gavetaView.setVisibility(View.VISIBLE);
            endIV.setVisibility(View.GONE);
            // endIV is already hidden at this point, so a toast end listener that clicks endIV
            // finds it gone and does not run this handler again.
            if (toast.getVisibility() == View.VISIBLE) dismissToast();
            mCallback.showHideFab(false);
            // Setting HOME fires the handleMapState observer, which may fly back to the last stop.
            mainViewModel.setCurrentState(MainState.HOME);
            checkNearbyStopsVisibility();
            hideShowCenterIV();
            updateSavedStop();
        });
        endIV.setVisibility(View.GONE);

        backIV = view.findViewById(R.id.backIV);
        backIV.setOnClickListener(view1 -> {
            mCallback.openStops();
        });

        backIV.setVisibility(View.GONE);

        //WAITING TO LOAD STOPS
        nearbyStopsLayout.setOnClickListener(v -> {
            // User-triggered search. Both flags are raised so that an empty result shows a toast
            // and a failure shows the error dialog. The button stays hidden until
            // checkNearbyStopsVisibility shows it again.
            this.showStopToast = true;
            PickLatLngBounds bounds = mapFragment.getPickLatLngBounds();
            errorBoolean = true;
            CommunicationUtils.getNearbyStops(bounds,  this, getContext());
            nearbyStopsLayout.setVisibility(View.GONE);
        });

        //SEARCH CARD
        gavetaView = view.findViewById(R.id.gavetaView);
        gavetaView.setVisibility(View.VISIBLE);
        searchCardLayout = view.findViewById(R.id.searchCardLayout);
        searchCardLayout.setVisibility(View.GONE);
        favNameTV = view.findViewById(R.id.favNameTV);
        favDesc = view.findViewById(R.id.favDesc);
        favIV = view.findViewById(R.id.favIV);
        SolidButton searchTV = view.findViewById(R.id.searchTV);
        searchTV.setButton(R.string.search_route, SolidButton.TextSize.MEDIUM);
        searchTV.setOnClickListener(view12 -> {
            // Records the place in recents before opening route search. markerPlace must already
            // be set, which showSelectedLocation and onAddedFavorite do.
            addRecentLocation(markerPlace);
            Intent intent = new Intent(getContext(), RoutesActivity.class);
            intent.putExtra(RoutesActivity.TO_KEY, markerPlace.getJSON());
            startActivity(intent);
        });
        pinIV = view.findViewById(R.id.image);
        pinIV.setImageResource(R.mipmap.pin_fill_purple);

        eventsIV = view.findViewById(R.id.eventsIV);
        eventsIV.setVisibility(View.GONE);
        eventsIV.setOnClickListener(view12 -> {

            Bundle bundle = ActivityOptions.makeCustomAnimation(getContext(), R.anim.slide_up_faster, R.anim.fade_none).toBundle();
            startActivity(new Intent(getContext(), EventsActivity.class), bundle);
        });

        ticketsIV = view.findViewById(R.id.ticketsIV);
        ticketsIV.setVisibility(View.GONE);
        // Started for a result under ACTIVE_TICKET_CODE, so onActivityResult can restart the
        // background jobs after a ticket validation.
        ticketsIV.setOnClickListener(v -> {

            Bundle bundle = ActivityOptions.makeCustomAnimation(getContext(), R.anim.slide_up_faster, R.anim.fade_none).toBundle();
            startActivityForResult(new Intent(getContext(), ActiveTicketsActivity.class),
                    ACTIVE_TICKET_CODE, bundle);
        });

        //TOAST
        toast = view.findViewById(R.id.toastLayout);
        // The toast views are shared by showToastNotification, dismissToast and the swipe
        // behavior.
        toastTextTV = view.findViewById(R.id.textTV);
    }

    private void handleMapState() {
        // The view model is scoped to the activity, so the current and previous states survive
        // this fragment's view and are shared with the host.
        mainViewModel = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        mainViewModel.getCurrentStateLiveData().observe(getViewLifecycleOwner(), currentState -> {
            MainState previousState = mainViewModel.getPreviousState();
            // The first value has no previous state and is skipped. Every later change first
            // stores the camera of the state being left, so it can be restored when that state
            // returns.
            if (previousState != null) {
                mainViewModel.setMainMapStateForState(new MainMapStates.MapState(previousState, mapFragment.getLocationZoom()));

                switch (currentState) {
                    case HOME:
                        // Returning to HOME with a remembered stop that has coordinates flies to
                        // it at zoom 15 and adds it back to the nearby-stop list. Both calls are
                        // posted 200 ms later instead of running inside the observer.
                        if (mainViewModel.getLastStop() != null && mainViewModel.getLastStop().getCoordinates() != null) {
                            new Handler().postDelayed(() -> mapFragment.goToLocationWithZoom(new LocationZoom_DTO(mainViewModel.getLastStop().getCoordinates(), 15f)), 200);
                            new Handler().postDelayed(() -> mapFragment.addToNearbyStopList(mainViewModel.getLastStop()), 200);
                        }
                        break;
                    case STOP_TRIPS:
                        // Only a step back from STOP_TRIP_DETAILS restores the camera saved for
                        // STOP_TRIPS. Entering STOP_TRIPS from HOME keeps the current camera.
                        if (previousState == MainState.STOP_TRIP_DETAILS && mainViewModel.getMainMapStateForState(MainState.STOP_TRIPS) != null)
                            new Handler().postDelayed(() -> mapFragment.goToLocationWithZoom(mainViewModel.getMainMapStateForState(MainState.STOP_TRIPS).getLocationZoom()), 200);
                        break;
                }
            }
        });
    }

    /**
     * Read by hideShowCenterIV when the endIV tap returns to HOME.
     */
    public void openHalfBottomSheet(boolean open) {
        this.openBottomSheet = open;
    }

    /**
     * Draws the polyline with the default transit tracking settings after 1000 ms.
     */
    public void drawThisLocation(Polyline polyline) {
        new Handler().postDelayed(() -> mapFragment.userTrack(TrackUserSettings.transitDefault(polyline)), 1000);
    }

    /**
     * Exactly one of the two status-bar backgrounds is visible after this call.
     */
    private void changeStatusBarColor(boolean isPrimary) {
        statusBarPrimary.setVisibility(isPrimary ? View.VISIBLE : View.GONE);
        statusBarGrey.setVisibility(isPrimary ? View.GONE : View.VISIBLE);
    }


    /**
     * The device counts as offline when neither network type 0 nor type 1 (the platform's mobile
     * and Wi‑Fi types) is CONNECTED. While offline, this method shows the banner, hides the update
     * banner and calls itself again every 5000 ms. Once online it no longer reposts and hides the
     * banner if it was shown. Any exception is logged and dropped.
     */
    private void checkConnectionInternet() {
        if (getContext() == null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getNetworkInfo(0).getState() != NetworkInfo.State.CONNECTED && cm.getNetworkInfo(1).getState() != NetworkInfo.State.CONNECTED) {
                isConnected = false;
                // The banner is shown and the sheet lowered only on the transition, so the 5000 ms
                // re-polls do not reset the bottom sheet each time.
                if (container_noInternet.getVisibility() != View.VISIBLE) {
                    container_noInternet.setVisibility(View.VISIBLE);
                    mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HALF_EXPANDED);
                    resizeLayout();
                }
                changeColorInternet = true;
                // The update banner is forced off while offline, and its color flag goes with it.
                container_update.setVisibility(View.GONE);
                changeColorUpdate = false;
                new Handler().postDelayed(this::checkConnectionInternet, 5000);
            } else {
                if (!isConnected) {
                    if (container_noInternet.getVisibility() != View.GONE) {
                        container_noInternet.setVisibility(View.GONE);
                        mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HALF_EXPANDED);
                        resizeLayout();

                    }
                    changeColorInternet = false;
                }
            }
            colorChange();

        } catch (Exception e) {
            if (e.getLocalizedMessage() != null)
                Log.e(TAG, e.getLocalizedMessage());
        }
    }


    /**
     * Lets callers close the current mode the same way a tap would. It does nothing while endIV is
     * hidden, as it is in HOME.
     */
    public void performClickOnEndIV() {
        if (endIV != null && endIV.getVisibility() == View.VISIBLE) endIV.performClick();
    }

    /**
     * Returns null before openMapFragment has created the map.
     */
    public NearbyStop_DTO getNearbyStop() {
        if (mapFragment == null) return null;
        return mapFragment.getNearbyStop();
    }

    /**
     * Steps back from trip details to the trip list: endIV comes back, backIV hides and the
     * selection on the map is cleared.
     */
    public void closeStopTripDetails() {
        endIV.setVisibility(View.VISIBLE);
        backIV.setVisibility(View.GONE);
        mainViewModel.setCurrentState(MainState.STOP_TRIPS);
        mapFragment.setSelectedStopTrip(null, null, null, null);

        // With no trips left to list, the simulated tap falls all the way back to HOME.
        if (mapFragment.getStopTrips() == null || mapFragment.getStopTrips().isEmpty())
            endIV.performClick();

        mCallback.setRefreshNearbyAlarmReturn();
    }


    public void showStopTrip(VehicleByStop_DTO stop, VehicleByRoute_DTO route, boolean cameraTrack, List<VehicleByRoute_DTO> routes_dto, NearbyStop_DTO selectedStopDto) {
        // In STOP_TRIP_DETAILS_FROM_MAIN the state, buttons and selection are left as they are,
        // and only the camera tracking below may run.
        if (mainViewModel.getCurrentState() != MainState.STOP_TRIP_DETAILS_FROM_MAIN) {
            mainViewModel.setCurrentState(MainState.STOP_TRIP_DETAILS);
            endIV.setVisibility(View.GONE);
            backIV.setVisibility(View.VISIBLE);
            mapFragment.setSelectedStopTrip(stop, route, routes_dto, selectedStopDto);
        }
        if (cameraTrack) {
            // The camera follows the stop's polyline after 1000 ms; stop must be non-null whenever
            // cameraTrack is true.
            new Handler().postDelayed(() -> {
                mapFragment.userTrack(TrackUserSettings.transitDefault(stop.getPolyline()));
            }, 1000);
        }
    }

    public void checkNearbyStopsVisibility() {
        // In HOME the stops button shows only at zoom 15 or closer: zoom 14 hides it, 16 shows it.
        // FAVORITE always hides it, and the other modes leave it alone and let the map recheck its
        // intermediate stops.
        if (mainViewModel.getCurrentState() == MainState.HOME) {
            mapFragment.currentZoom();
            if (mapFragment.getCurrentZoom() >= 15)
                nearbyStopsLayout.setVisibility(View.VISIBLE);
            else nearbyStopsLayout.setVisibility(View.GONE);
        } else {
            if (mainViewModel.getCurrentState() == MainState.FAVORITE)
                nearbyStopsLayout.setVisibility(View.GONE);
            mapFragment.checkStopIntermediateStopsVisibility();
        }

        // Every call ends with a "dragMapEnd" local broadcast, whatever the state.
        Intent bIntent = new Intent("dragMapEnd");
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(bIntent);
    }

    /**
     * Runs once from onCreateView. The update check starts only when a network is connected; the
     * permission request runs either way. Exceptions are logged and dropped.
     */
    private void checkInternetConnection() {
        if (getContext() == null) return;
        try {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getNetworkInfo(0).getState() != NetworkInfo.State.CONNECTED && cm.getNetworkInfo(1).getState() != NetworkInfo.State.CONNECTED) {
                checkAndRequestPermissions();
                System.out.println("DISCONNECTED onCreate");

            } else {
                updateApp(); //Update app
                checkAndRequestPermissions();
                System.out.println("CONNECTED TO WIFI onCreate");

            }
        } catch (Exception e) {
            if (e.getLocalizedMessage() != null)
                Log.e(TAG, e.getLocalizedMessage());
        }
    }


    private void handleGPSAndLocationPermissions(LocationManager locationManager) {
        // On a first creation mLocationPermGranted is still false here, because onResume and the
        // permission callbacks set it later. In that case the no-permission branch below runs.
        if (mLocationPermGranted) {
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (container_noGPS.getVisibility() != View.VISIBLE) {
                    container_noGPS.setVisibility(View.VISIBLE);
                    mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HALF_EXPANDED);
                    resizeLayout();
                }
                changeColorGPS = true;
                // Tapping the banner reruns the settings check, which can open the system dialog
                // that turns location on.
                container_noGPS.setOnClickListener(v -> checkLocationConfiguration());
            } else {
                if (container_noGPS.getVisibility() != View.GONE) {
                    container_noGPS.setVisibility(View.GONE);
                    mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HALF_EXPANDED);
                }
                changeColorGPS = false;
                // GPS is already on: the settings check is what starts the location service.
                checkLocationConfiguration();
            }
        } else {
            // The banner and its listener are set only when the banner is GONE, so repeated calls
            // do not reset the layout.
            if (container_noGPS.getVisibility() == View.GONE) {
                container_noGPS.setVisibility(View.VISIBLE);
                resizeLayout();
                changeColorGPS = true;
                colorChange();
                container_noGPS.setOnClickListener(v -> {
                    // Records that the dialog came from this banner, so onRequestPermissionsResult
                    // follows up with the settings check.
                    locationClick=true;
                    new LocationPermissionDialog().show(requireActivity().getSupportFragmentManager(), "LocationDialog");
                });
            }
        }
    }


    /**
     * Google Play services are preferred and Huawei Mobile Services are the fallback. The same
     * choice sets which location service class myLocationService names and which place fragment
     * starts it.
     */
    private void openMapFragment() {
        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext()) == ConnectionResult.SUCCESS) {
            mapFragment = PickMapWrapper.getPickMap(PickMapType.GOOGLE_MAP);
            placeFragment = PickPlaceWrapper.getPickPlace(PickPlaceType.GOOGLE_PLACE);
            myLocationService = new Intent(getContext(), MyLocationService.class);
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(requireContext()) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            mapFragment = PickMapWrapper.getPickMap(PickMapType.HUAWEY_MAP);
            placeFragment = PickPlaceWrapper.getPickPlace(PickPlaceType.HUAWEY_PLACE);
            myLocationService = new Intent(getContext(), MyLocationServiceHuawei.class);
        }
        transaction.replace(R.id.mapContainer, mapFragment);
        transaction.commit();
    }

    /**
     * Shows the toast for duration milliseconds, then hides it and runs listener. The listener is
     * also kept in toastEndListener, so dismissToast can run it when the toast is closed early.
     * Whichever path runs first clears the field, so the other does not call it again. Returns at
     * once when the child fragment manager is already destroyed.
     */
    private void showToastNotification(String text, ToastEndListener listener, int duration, boolean showWarningIcon) {
        if (getChildFragmentManager().isDestroyed()) return;
        toastEndListener = listener;
        Utils.showView(toast);
        toastTextTV.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_color_hint));
        // A warning triangle goes at the start of the text only when showWarningIcon is true;
        // otherwise any icon left by a previous toast is removed.
        if (showWarningIcon) {
            toastTextTV.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_alert_triangle_purple, null), null, null, null);
        } else
            toastTextTV.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        toastTextTV.setText(text);

        // Each call makes a new handler and runnable, and dismissToast cancels only the most
        // recent one.
        toastHandler = new Handler();
        toastRunnable = () -> {
            Utils.hideView(toast);
            if (listener != null) {
                listener.onFinish();
                toastEndListener = null;
            }
        };
        toastHandler.postDelayed(toastRunnable, duration);
    }

    /**
     * Hides the toast at once, cancels its pending timeout and runs the end listener if it has not
     * run yet. This is how endIV and a swipe trigger the listener early.
     */
    private void dismissToast() {
        toast.setVisibility(View.GONE);
        toastHandler.removeCallbacks(toastRunnable);
        if (toastEndListener != null) {
            toastEndListener.onFinish();
            toastEndListener = null;
        }
    }

    /**
     * Lets the user swipe the toast away in any direction; a swipe counts as an early dismissal
     * and runs the end listener. The cast requires the toast's parent to be a CoordinatorLayout.
     */
    private void implementSwipeDismiss() {
        SwipeDismissBehavior swipe = new SwipeDismissBehavior();
        swipe.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
        swipe.setListener(new SwipeDismissBehavior.OnDismissListener() {
            @Override
            public void onDismiss(View view) {
                dismissToast();
            }

            @Override
            public void onDragStateChanged(int i) {
            }
        });
        CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) toast.getLayoutParams();
        coordinatorParams.setBehavior(swipe);
    }

    /**
     * The tickets button shows only when HomeUtils reports expiring activities; a null result
     * hides it.
     */
    public void checkForActivitiesExpiring() {
        if (getContext() == null) return;
        if (HomeUtils.getActivitiesExpiring(getContext()) != null)
            ticketsIV.setVisibility(View.VISIBLE);
        else ticketsIV.setVisibility(View.GONE);
    }

    /**
     * Passes the pixel offset computed by resizeLayout to the host.
     */
    private void setMenuSize(int value) {
        resizeMenuSandwich.resizeMenuButton(value);
    }

    RelativeLayout getSearchCard() {
        return searchCardLayout;
    }

    public MainState getMainState() {
        return mainViewModel.getCurrentState();
    }

    //UPDATE
    private void updateApp() {
        // Creates an update manager, registers installStateUpdatedListener and asks for update
        // info. If an earlier run saved the pending-install flag, it re-shows the install banner.
        // Otherwise, when the "Update" preferences mark an update as recommended, it shows the
        // update banner, and a tap on it starts the flexible flow. Each call creates a new manager
        // and registers the listener again.
        if (getContext() == null) return;
        appUpdateManager = AppUpdateManagerFactory.create(getContext());
        appUpdateManager.registerListener(installStateUpdatedListener);

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
            Log.i(TAG, "appUpdateInfo.updateAvailability() = " + appUpdateInfo.updateAvailability());
            Log.i(TAG, "appUpdateInfo.getResult().toString() = " + appUpdateInfo);
            if (getContext() == null) return;
            // The flag is saved by popupForCompleteUpdate, so true means a finished download was
            // seen but has not been installed.
            if (PreferenceUtils.getUpdateInstall(getContext())) {
                try {
                    appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfoTask1 -> {
                        if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                            container_update.setVisibility(View.GONE);
                            installUpdate.setVisibility(View.VISIBLE);
                            changeColorInstall = true;
                            colorChange();
                            popupForCompleteUpdate();
                        }

                    });
                } catch (Exception exception) {
                    if (exception.getMessage() != null) {
                        Log.d("Error response update", exception.getMessage());
                    }
                }
            } else {
                // The install banner takes precedence: when it is visible, the update banner is
                // hidden instead of shown and its color flag is left unchanged.
                if (getContext().getSharedPreferences("Update", 0).getBoolean("update_recommended", false)) {
                    if (installUpdate.getVisibility() == View.VISIBLE) {
                        if (container_update.getVisibility() != View.GONE) {
                            container_update.setVisibility(View.GONE);
                            mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HALF_EXPANDED);
                        }
                    } else {
                        if (container_update.getVisibility() != View.VISIBLE) {
                            container_update.setVisibility(View.VISIBLE);
                            mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HALF_EXPANDED);
                        }
                        changeColorUpdate = true;
                        colorChange();
                    }
                    container_update.setOnClickListener(view -> {
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                            if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                                // stateUpdate makes onResume call updateApp again when the user
                                // returns from the update screen.
                                stateUpdate = true;
                                try {
                                    // The result arrives under PERMISSION_REQUEST_CODE, which has
                                    // the same value as REQUEST_CODE_FLEXIBLE. The cast requires
                                    // the context to be an Activity.
                                    appUpdateManager.startUpdateFlowForResult(
                                            appUpdateInfo,
                                            AppUpdateType.FLEXIBLE,
                                            (Activity) getContext(),
                                            PERMISSION_REQUEST_CODE
                                    );
                                } catch (IntentSender.SendIntentException e) {
                                    if (e.getLocalizedMessage() != null) {
                                        Log.e(TAG, e.getLocalizedMessage());
                                    }
                                }
                            }
                        }

                        // These checks only log; they run on every tap after the flow has or has
                        // not been started.
                        if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
                            Log.e(TAG, "checkForAppUpdateAvailability: no update available");
                        } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UNKNOWN) {
                            Log.e(TAG, "checkForAppUpdateAvailability: unknown");
                        } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                            Log.e(TAG, "checkForAppUpdateAvailability:user do something wrong");
                        } else {
                            Log.e(TAG, "checkForAppUpdateAvailability: something else");
                        }
                    });

                }


            }

        }).addOnFailureListener(e -> Log.e(TAG, "checkForAppUpdateAvailability: error on appUpdateManager"));
    }

    /**
     * Shows the install banner and saves the pending-install flag, so later calls to updateApp and
     * onResume can show it again. Tapping install completes the update and clears the flag. The
     * bottom sheet is lowered to half height so the banner stays visible.
     */
    private void popupForCompleteUpdate() {
        if (getContext() == null) return;
        installUpdate.setVisibility(View.VISIBLE);
        changeColorInstall = true;
        PreferenceUtils.saveUpdateInstall(true, getContext());
        install.setOnClickListener(v -> {
            if (getContext() != null) {
                appUpdateManager.completeUpdate();
                changeColorInstall = false;
                PreferenceUtils.saveUpdateInstall(false, getContext());
            }
        });
        colorChange();
        mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HALF_EXPANDED);
    }

    /**
     * Reacts to download progress of the flexible flow. A finished download swaps the update
     * banner for the install banner. A finished install removes this listener from the manager.
     * Every other status is only logged.
     */
    InstallStateUpdatedListener installStateUpdatedListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                // After the update is downloaded, show a notification
                // and request user confirmation to restart the app.
                popupForCompleteUpdate();

                // The update banner is hidden after the install banner appears, and its color flag
                // is cleared so colorChange now reads the install flag.
                container_update.setVisibility(View.GONE);

                changeColorUpdate = false;
                colorChange();
                mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HALF_EXPANDED);
            } else if (state.installStatus() == InstallStatus.INSTALLED) {
                if (appUpdateManager != null)
                    appUpdateManager.unregisterListener(installStateUpdatedListener);
            } else {
                Log.i(TAG, "InstallStateUpdatedListener: state: " + state.installStatus());
            }
        }
    };

    /**
     * Re-adds the place to the signed-in user's recents. If matching entries already exist, they
     * are all deleted and the place gets a new document ID from the current time in milliseconds.
     * Otherwise its own document ID is kept. A signed-in Firebase user is required, because
     * getCurrentUser is dereferenced directly.
     */
    public void addRecentLocation(Place_DTO.MyPlace place) {
        Firebase_DAL.getInstance().existsRecent(FirebaseAuth.getInstance().getCurrentUser().getUid(), place, (exists, recentIds) -> {
            if (exists) {
                for (String recentId : recentIds) {
                    Firebase_DAL.getInstance().deleteRecent(FirebaseAuth.getInstance().getCurrentUser().getUid(), recentId);
                }
                place.setDocumentID(String.valueOf(System.currentTimeMillis()));
            }
            Firebase_DAL.getInstance().addRecent(FirebaseAuth.getInstance().getCurrentUser().getUid(), place.getDocumentID(), place, aVoid -> {
                Log.d(TAG, "onSuccess: RecentLocation ADDED WITH ID: " + place.getDocumentID());
            });
        });
    }

    /**
     * Returns true and sets mLocationPermGranted when fine location is already granted. Otherwise
     * it requests the permission under REQUEST_ID_GPS_PERMISSIONS and returns false, and the
     * answer arrives in onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissionsGPS() {
        int fineLocationCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (fineLocationCheck != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else if (fineLocationCheck == PackageManager.PERMISSION_GRANTED) {
            mLocationPermGranted = true;
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), HomeMainFragment.REQUEST_ID_GPS_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Collects the camera, calendar and notification permissions that are still missing and asks
     * for them in one dialog under REQUEST_ID_MULTIPLE_PERMISSIONS. Returns true only when nothing
     * had to be requested. Fine location is not part of this request.
     */
    private boolean checkAndRequestPermissions() {
        // Get camera permission status
        int cameraPermissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA);
        //calendar
        int readCalendarCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALENDAR);
        int writeCalendarCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_CALENDAR);

        // Get list of permissions
        List<String> listPermissionsNeeded = new ArrayList<>();

        //Camera
        if (cameraPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }

        //Calendar
        if (readCalendarCheck != PackageManager.PERMISSION_GRANTED && writeCalendarCheck != PackageManager.PERMISSION_GRANTED) {
            // Both calendar permissions are requested only when neither is granted; having either
            // one skips the pair.
            listPermissionsNeeded.add((Manifest.permission.WRITE_CALENDAR));
            listPermissionsNeeded.add((Manifest.permission.READ_CALENDAR));

        }
        //Notifications
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            if (!shouldShowRequestPermissionRationale("112")) {
                listPermissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }

        //Send list to requestpermissions()
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;

    }

    //CHANGE SIZE WHEN CONTAINER UPDATE/GPS ARE VISIBLE
    private void resizeLayout() {
        //If both no internet and no GPS containers are visible
        if (container_noInternet.getVisibility() == View.VISIBLE && container_noGPS.getVisibility() == View.VISIBLE) {
            // Computes the top offset for the host menu: the height of the visible banners, plus
            // the top margin of ticketsIV, plus the status-bar height. Banner heights are read
            // inside a post, so they reflect the layout after the visibility change. The branches
            // are tried in order. For example, with both the no-internet and no-GPS banners
            // visible, 120 + 96 + 24 margin + 63 status bar gives 303 px. The update banners count
            // only when neither of those two is visible.
            container_noInternet.post(() -> {
                if (getContext() != null) {
                    int statusBarHeight = 0;
                    // status_bar_height is looked up by name in the platform's resources; when it
                    // is not found, the status bar counts as 0.
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }
                    ViewGroup.MarginLayoutParams ticket = (ViewGroup.MarginLayoutParams) ticketsIV.getLayoutParams();
                    int size = container_noInternet.getHeight() + container_noGPS.getHeight() + ticket.topMargin + statusBarHeight;
                    setMenuSize(size);
                }
            });
        }
        //If only no internet is visible
        else if (container_noInternet.getVisibility() == View.VISIBLE && container_noGPS.getVisibility() == View.GONE) {
            container_noInternet.post(() -> {
                if (getContext() != null) {
                    int statusBarHeight = 0;
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }
                    ViewGroup.MarginLayoutParams ticket = (ViewGroup.MarginLayoutParams) ticketsIV.getLayoutParams();
                    int size = container_noInternet.getHeight() + ticket.topMargin + statusBarHeight;
                    setMenuSize(size);
                }
            });
        }
        //If only no GPS is visible
        else if (container_noInternet.getVisibility() == View.GONE && container_noGPS.getVisibility() == View.VISIBLE) {
            container_noGPS.post(() -> {
                if (getContext() != null) {
                    int statusBarHeight = 0;
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }
                    ViewGroup.MarginLayoutParams ticket = (ViewGroup.MarginLayoutParams) ticketsIV.getLayoutParams();
                    int size = container_noGPS.getHeight() + ticket.topMargin + statusBarHeight;
                    setMenuSize(size);
                }
            });
        }
        //If install update is visible
        else if (installUpdate.getVisibility() == View.VISIBLE) {
            installUpdate.post(() -> {
                if (getContext() != null) {
                    int statusBarHeight = 0;
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }
                    ViewGroup.MarginLayoutParams ticket = (ViewGroup.MarginLayoutParams) ticketsIV.getLayoutParams();
                    int size = installUpdate.getHeight() + ticket.topMargin + statusBarHeight;
                    setMenuSize(size);
                }
            });
        } else if (container_update.getVisibility() == View.VISIBLE) {
            container_update.post(() -> {
                if (getContext() != null) {
                    int statusBarHeight = 0;
                    int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                    if (resourceId > 0) {
                        statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                    }
                    ViewGroup.MarginLayoutParams ticket = (ViewGroup.MarginLayoutParams) ticketsIV.getLayoutParams();
                    int size = container_update.getHeight() + ticket.topMargin + statusBarHeight;
                    setMenuSize(size);
                }
            });
        } else if (container_noInternet.getVisibility() == View.GONE && container_noGPS.getVisibility() == View.GONE) {
            // No banner is visible: the offset is just the margin plus the status bar, computed at
            // once because no banner height has to be measured.
            if (getContext() != null) {
                int statusBarHeight = 0;
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId);
                }
                ViewGroup.MarginLayoutParams ticket = (ViewGroup.MarginLayoutParams) ticketsIV.getLayoutParams();
                int size = ticket.topMargin + statusBarHeight;
                setMenuSize(size);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // stateUpdate is raised when the flexible update flow starts, so coming back from it
        // reruns the update check.
        if (stateUpdate) updateApp();
        // Coming back from the background arms a nearby-stop refresh on the next location update.
        if (isOnBackground) {
            this.isOnBackground = false;
            this.updateNearbyStops = true;
        }
        try {
            // Re-shows the install banner whenever a downloaded update is still waiting. When
            // updateApp has not yet created appUpdateManager, the resulting exception lands in the
            // catch below and is only logged.
            appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfoTask -> {
                if (appUpdateInfoTask.installStatus() == InstallStatus.DOWNLOADED) {
                    container_update.setVisibility(View.GONE);
                    popupForCompleteUpdate();


                }
            });

        } catch (Exception exception) {
            if (exception.getMessage() != null) {
                Log.d("Error response update", exception.getMessage());
            }

        }
        // Prompts the user to install or update Google Play services when they are missing or out
        // of date.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(requireActivity());

        // Register the connectivity, GPS and anchor state receivers
        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            Utils.compatRegisterReceiver(getContext(), internetReceiver, filter, false);
        }

        // Registered on every resume and removed on every pause, so these two registrations must
        // stay paired with onPause.
        Utils.compatRegisterReceiver(getContext(), gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION), false);

        Utils.compatRegisterReceiver(getContext(), bReceiver, new IntentFilter(ANCHOR_STATE), false);


        // Repeats the GPS part of handleGPSAndLocationPermissions on each resume to catch changes
        // made while the app was away. When GPS is on, checkLocationConfiguration starts the
        // location service; without permission nothing here changes the banner.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            mLocationPermGranted = true;

            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (container_noGPS.getVisibility() != View.VISIBLE) {
                    container_noGPS.setVisibility(View.VISIBLE);
                    mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HALF_EXPANDED);
                }
                changeColorGPS = true;
                container_noGPS.setOnClickListener(v -> checkLocationConfiguration());

            } else {
                if (container_noGPS.getVisibility() != View.GONE) {
                    container_noGPS.setVisibility(View.GONE);
                    mCallback.hideBottomSheet(BottomSheetBehavior.STATE_COLLAPSED);
                }
                changeColorGPS = false;
                checkLocationConfiguration();
            }
        }
    }

    //Color
    public void colorChange() {
        // Picks the status-bar look from the banner flags, in the order GPS, internet, update,
        // install. For example, with both the GPS and update flags set, the GPS check wins and the
        // primary bar shows. With no flag set, both bars hide, the window bar turns transparent
        // and LIGHT_STATUS_BAR gives dark icons. Does nothing while detached from an activity.
        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            View view = window.getDecorView();
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

                if (changeColorGPS) {
                    changeStatusBarColor(true);
                } else if (changeColorInternet) {
                    changeStatusBarColor(false);
                } else if (changeColorUpdate) {
                    changeStatusBarColor(false);
                } else if (changeColorInstall) {
                    changeStatusBarColor(true);
                } else {
                    statusBarPrimary.setVisibility(View.INVISIBLE);
                    statusBarGrey.setVisibility(View.GONE);
                    window.setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.transparentColor));
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

                }
            }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the background visit so onResume arms a stop refresh.
        isOnBackground = true;
        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            getContext().unregisterReceiver(internetReceiver);
        }
        // Removes the two receivers that onResume registers on every call.
        getContext().unregisterReceiver(gpsReceiver);
        getContext().unregisterReceiver(bReceiver);
    }

    @Override
    public void onDestroyView() {
        // Removes the local-broadcast registration made in onCreateView.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(bReceiver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the service named by myLocationService, which openMapFragment chose.
        getContext().stopService(myLocationService);
    }

    //=============================================================================================
    //  Implementation
    //=============================================================================================

    private PickMapFragment.TrackUserState previousButtonState = PickMapFragment.TrackUserState.FOLLOW;

    /**
     * Map tracking mode pushed to mapFragment on every locationUpdate. locationUpdate schedules a
     * stop refresh only while it is FOLLOW; the search card and stop-trip modes set it to
     * NOTFOLLOWING, and the recenter button sets it back to FOLLOW.
     */
    private PickMapFragment.TrackUserState buttonState = PickMapFragment.TrackUserState.FOLLOW;

    /**
     * Set by openMapFragment to the Google or Huawei location service, and used by
     * startMyLocationService and onDestroy.
     */
    private Intent myLocationService;

    //============================================================================================
    //  Settings
    //============================================================================================

    private final BroadcastReceiver internetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
           // Every connectivity change reruns the check, which shows or hides the no-internet
           // banner.
           checkConnectionInternet();
        }
    };


    private void checkLocationConfiguration() {
        // Builds a location request from the default SharedPreferences: 10000 ms interval, 5000 ms
        // fastest interval and high accuracy unless overridden. The stored values must be decimal
        // strings. It then asks the available services whether the device settings satisfy that
        // request. Success starts the location service and clears the no-GPS banner. A resolvable
        // failure opens the system dialog under request code 111, answered in onActivityResult.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

        int interval = Integer.parseInt(sp.getString(getString(R.string.interval_filter), String.valueOf(10000)));
        int fastInterval = Integer.parseInt(sp.getString(getString(R.string.fast_interval_filter), String.valueOf(5000)));

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext()) == ConnectionResult.SUCCESS) {
            String priority = sp.getString(getString(R.string.priority_filter), String.valueOf(LocationRequest.PRIORITY_HIGH_ACCURACY));

            LocationRequest request = LocationRequest.create()
                    .setInterval(interval)
                    .setFastestInterval(fastInterval)
                    .setPriority(Integer.parseInt(priority));


            LocationSettingsRequest.Builder settingsRequest = new LocationSettingsRequest.Builder()
                    .addLocationRequest(request);
            SettingsClient settingsClient = LocationServices.getSettingsClient(requireContext());

            com.google.android.gms.tasks.Task<LocationSettingsResponse> locResponse = settingsClient.checkLocationSettings(settingsRequest.build());

            // getContext is checked because the task may finish after the fragment has detached.
            locResponse.addOnSuccessListener(locationSettingsResponse -> {
                if (getContext() == null) return;
                startMyLocationService();
                container_noGPS.setVisibility(View.GONE);
                changeColorGPS = false;
                colorChange();
                resizeLayout();
            });

            locResponse.addOnFailureListener(e -> {
                int statusCode = ((ApiException) e).getStatusCode();
                // Only RESOLUTION_REQUIRED failures show the dialog; other failures leave the
                // banner as it is.
                if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED && e instanceof ResolvableApiException) {
                    ResolvableApiException resolvableApiException = (ResolvableApiException) e;
                    try {
                        if (getContext() == null) return;
                        startIntentSenderForResult(resolvableApiException.getResolution().getIntentSender(), 111, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException sendEx) {
                        if (sendEx.getLocalizedMessage() != null)
                            Log.e(TAG, sendEx.getLocalizedMessage());
                    }
                }

            });
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(getContext()) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            String priority = sp.getString(getString(R.string.priority_filter), String.valueOf(LocationRequest.PRIORITY_HIGH_ACCURACY));

            com.huawei.hms.location.LocationRequest request = com.huawei.hms.location.LocationRequest.create()
                    .setInterval(interval)
                    .setFastestInterval(fastInterval)
                    .setPriority(Integer.parseInt(priority));

            com.huawei.hms.location.LocationSettingsRequest settingsRequest = new com.huawei.hms.location.LocationSettingsRequest.Builder()
                    .addLocationRequest(request)
                    .build();

            com.huawei.hms.location.SettingsClient settingsClient = com.huawei.hms.location.LocationServices.getSettingsClient(getContext());

            com.huawei.hmf.tasks.Task<com.huawei.hms.location.LocationSettingsResponse> locResponse = settingsClient.checkLocationSettings(settingsRequest);

            // The Huawei path mirrors the Google one: same preferences, same success handling,
            // same request code for the dialog.
            locResponse.addOnSuccessListener(locationSettingsResponse -> {
                if (getContext() == null) return;
                startMyLocationService();
                container_noGPS.setVisibility(View.GONE);
                changeColorGPS = false;
                colorChange();
                resizeLayout();
            });

            locResponse.addOnFailureListener(e -> {
                int statusCode = ((com.huawei.hms.common.ApiException) e).getStatusCode();
                if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    com.huawei.hms.common.ResolvableApiException resolvableApiException = (com.huawei.hms.common.ResolvableApiException) e;
                    try {
                        startIntentSenderForResult(resolvableApiException.getResolution().getIntentSender(), 111, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException sendEx) {
                        if (sendEx.getLocalizedMessage() != null)
                            Log.e(TAG, sendEx.getLocalizedMessage());
                    }
                }

            });
        }
    }


    private void startMyLocationService() {

            // Starts the location service through placeFragment with fixed "10000" and "5000"
            // arguments. An IllegalStateException raised by the start is logged and ignored.
            if (getContext()==null) return;

            try {
                placeFragment.startLocationService(myLocationService, null, getContext(),"10000","5000", false);

            } catch (IllegalStateException e) {
                if (e.getLocalizedMessage() != null)
                    Log.e(TAG, e.getLocalizedMessage());
            }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Log.d(TAG, "Permission callback called-------");

        switch (requestCode) {

            case REQUEST_ID_MULTIPLE_PERMISSIONS: {
                // Every entry starts as granted and is then overwritten with the real results, so
                // a permission absent from this request reads as granted. The checks form one
                // else-if chain, so only the first granted permission, in the order location,
                // camera, calendar, notifications, is acted on.
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with the requested permissions
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_CALENDAR, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_CALENDAR, PackageManager.PERMISSION_GRANTED);



                if (grantResults.length > 0) {

                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    // Check for ACCESS_FINE_LOCATION
                    if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        mLocationPermGranted = true;
                        Log.d(TAG, "Location service permission granted");

                    } else if (perms.get(Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "Camara permission granted");
                    } else if (perms.get(Manifest.permission.WRITE_CALENDAR) ==
                            PackageManager.PERMISSION_GRANTED && perms.get(Manifest.permission.READ_CALENDAR) ==
                            PackageManager.PERMISSION_GRANTED) {
                        mFirebaseAnalytics.logEvent("accessCalendarPermission_ok" , new Bundle());
                        Log.d("CALENDAR", "Calendar permission granted");
                    }  else if (perms.get(Manifest.permission.POST_NOTIFICATIONS) ==
                            PackageManager.PERMISSION_GRANTED) {
                        mFirebaseAnalytics.logEvent("access_notifications_ok" , new Bundle());
                        Log.d("NOTIFICATIONS", "Notifications permission granted");
                    }

                }
                break;
            }
            //Request code for the GPS permission
            case REQUEST_ID_GPS_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                // Only logs the result; mLocationPermGranted is set in onResume and by the
                // location check below.
                if (grantResults.length > 0) {

                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    // Check for ACCESS_FINE_LOCATION
                    if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "Location service permission granted");
                    }

                }

                break;
            }
            case REQUEST_CODE_FLEXIBLE: {

                // Returns before the location check at the end of this method.
                return;
            }
            case 105:
                // Calls editPicture on the fragment tagged "editDetails" when the first two
                // results are both granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    ProfileEditDetailsFragment fragment = (ProfileEditDetailsFragment) getActivity().getSupportFragmentManager().findFragmentByTag("editDetails");
                    fragment.editPicture();
                }
                break;
        }
        // After any other request code, a missing fine-location permission shows the no-GPS banner
        // again, and tapping it opens LocationPermissionDialog. When the permission is granted,
        // the settings check runs only if the user came through that banner.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            container_noGPS.setVisibility(View.VISIBLE);
            changeColorGPS = true;
            colorChange();
            resizeLayout();
            container_noGPS.setOnClickListener(v -> {
                locationClick=true;
                new LocationPermissionDialog().show(requireActivity().getSupportFragmentManager(), "LocationDialog");
            });
            mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HALF_EXPANDED);
        } else {
            //If location clicked show location configuration
            if(locationClick)checkLocationConfiguration();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result of the location settings resolution
        if (requestCode == 111) {
            Log.d(TAG, "request location result");
            // The user declined to turn location on. The banner stays up, and tapping it repeats
            // the settings check only while permission is granted and GPS is still off.
            if (resultCode == Activity.RESULT_CANCELED) {
                // The user was asked to change settings, but chose not to
                Log.d(TAG, "onActivityResult: REQUEST LOCATION CANCELLED");
                container_noGPS.setVisibility(View.VISIBLE);
                changeColorGPS = true;
                mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HALF_EXPANDED);
                container_noGPS.setOnClickListener(v -> {
                    if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        LocationManager locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);

                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            checkLocationConfiguration();
                        }
                    }
                });

            } else if (resultCode == Activity.RESULT_OK) {
                // Location was turned on: the banner hides and the location service starts
                // directly, with no further settings check.
                Log.d(TAG, "onActivityResult: REQUEST LOCATION RESOLVED");
                container_noGPS.setVisibility(View.GONE);
                mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HALF_EXPANDED);
                changeColorGPS = false;
                startMyLocationService();
            }
        } else if (requestCode == MY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "onActivityResult: sucess");

            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "onActivityResult: app download failed");
            }
        } else if (requestCode == REQUEST_CODE_FLEXIBLE) {
            // Results of the flexible update flow are only logged; the install banner is driven by
            // installStateUpdatedListener instead.
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (resultCode == Activity.RESULT_OK) {

                        Log.d("RESULT_OK FLEX :", "" + resultCode);

                        Log.d("VERSION CODE", String.valueOf(4310139));

                    }
                    break;

                case Activity.RESULT_CANCELED:
                    if (resultCode == Activity.RESULT_CANCELED) {

                        Log.d("RESULT_CANCELED FLEX  :", "" + resultCode);

                    }
                    break;

                case ActivityResult.RESULT_IN_APP_UPDATE_FAILED:
                    if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {

                        Log.d("RESULT_IN_APP_FAILED:", "" + resultCode);

                    }
                    break;
            }
        } else if (requestCode == ACTIVE_TICKET_CODE && resultCode == Activity.RESULT_OK) {
            // A validation restarts background work: stopJobs runs first, then the schedule,
            // notifications and parkings jobs are started. A missing or false extra changes
            // nothing.
            if (data.hasExtra("validated")) {
                boolean validated = data.getBooleanExtra("validated", false);
                if (validated) {
                    BackgroundUtils.stopJobs(getContext());
                    BackgroundUtils.startScheduleJob(getContext());
                    BackgroundUtils.startNotificationsJob(getContext());
                    BackgroundUtils.startParkingsJob(getContext());
                }
            }
        } else if (requestCode == FAVORITE_ADDED && resultCode == Activity.RESULT_OK) {
            // The serialized map is decoded into a new MyPlace, which is then shown as a saved
            // favorite.
            Map map = (Map) data.getSerializableExtra("place");
            Place_DTO.MyPlace place = new Place_DTO.MyPlace();
            place.decode(map);
            onAddedFavorite(place);

        } else super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onAttach(Context context) {
        // Both casts fail fast with a ClassCastException whose message names the missing
        // interface, so the host must implement HomeListener and ResizeMenuSandwich.
        super.onAttach(context);

        try {
            mCallback = (HomeListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement HomeListener");
        }

        try {
            resizeMenuSandwich = (ResizeMenuSandwich) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement ResizeMenuSandwich");
        }
    }

    //============================================================================================
    //  MyLocation Listener
    //============================================================================================

    private MyLocation lastLocation;

    void locationUpdate(MyLocation location) {
        // Every update pushes the tracking mode and the user's position to the map. A stop refresh
        // follows only when updateNearbyStops is armed and tracking is FOLLOW. It is delayed 8000
        // ms and needs permission and zoom 15 or closer.
        mapFragment.updateButtonState(buttonState);
        mapFragment.drawMyLocation(location);
        if (updateNearbyStops) {
            if (getContext() == null) return;


            updateNearbyStops = false;

            if (buttonState == PickMapFragment.TrackUserState.FOLLOW) {
                new Handler().postDelayed(() -> {

                    if (getContext() == null) return;


                    if (mLocationPermGranted) {
                        if (mapFragment.getMapCenter() != null) {
                            if (mapFragment.getCurrentZoom() >= 15) {
                                CommunicationUtils.getNearbyStops(mapFragment.getPickLatLngBounds(), HomeMainFragment.this, getContext());
                                errorBoolean = false;

                            }
                        } else {
                            // The map has no center yet: the flag is set again so a later update
                            // retries.
                            updateNearbyStops = true;
                        }

                    }

                }, 8000);
            }
        }
    }

    //============================================================================================
    //  Marker Listener
    //============================================================================================

    public void addFavorite(Place_DTO.MyPlace markerPlace) {

        // Copies the marker's fields into a Favorite_DTO and opens FavoriteActivity in add mode
        // for a result under FAVORITE_ADDED; the reply reaches onAddedFavorite through
        // onActivityResult.
        Favorite_DTO fav = new Favorite_DTO(markerPlace.getDocumentID(), markerPlace.getName(), markerPlace.getStreet(), markerPlace.getCity(), markerPlace.getDistrict(), markerPlace.getLatitude(), markerPlace.getLongitude(), markerPlace.getGooglePlaceId(), markerPlace.getPlace_types(), markerPlace.getCountry_id(), markerPlace.getCountry_full(), markerPlace.getPostal_code(), markerPlace.getCityBounds());

        Intent intent = new Intent(getContext(), FavoriteActivity.class).setAction(FavoriteActivity.ACTION_ADD_FAVORITE);
        intent.putExtra(FavoriteActivity.EXTRA_FAVORITE, fav.getJSON());
        startActivityForResult(intent, FAVORITE_ADDED);
        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    //============================================================================================
    //  Favorite
    //============================================================================================

    public void onAddedFavorite(Place_DTO.MyPlace place) {
        // Fills the star and makes it a remove toggle. A tap deletes the favorite by document ID
        // from Firebase, empties the star and rebinds the tap to addFavorite, so star taps
        // alternate between add and remove.
        this.markerPlace = place;
        favIV.setImageResource(R.mipmap.ic_star_fill);
        favIV.setOnClickListener(view1 -> {
            Firebase_DAL.getInstance().deleteFavorite(FirebaseAuth.getInstance().getCurrentUser().getUid(), markerPlace.getDocumentID(), aVoid -> Log.d(TAG, "FavoriteSnapshot successfully deleted!"), e -> Log.d(TAG, "Error deleting FavoriteSnapshot!"));
            favIV.setImageResource(R.mipmap.ic_star_unfill);
            favIV.setOnClickListener(view2 -> addFavorite(markerPlace));
        });
    }

    public void showEventsButton(int visible, boolean newMessage) {
        // visible takes a View visibility constant; newMessage picks the icon with the new-message
        // mark.
        eventsIV.setVisibility(visible);
        eventsIV.setImageResource(newMessage ? R.mipmap.icon_new_msg_eva : R.mipmap.icon_msg_eva);
    }

    public void drawMyLocation() {
        if (getContext() == null) return;
        // Draws the last known position at once, then after 2000 ms fetches the stops around it
        // when location is granted and the zoom is 15 or closer; failures show no dialog.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS) {
            lastLocation = Utils.getLastLocation(getContext(), false);

        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(getContext()) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            lastLocation = Utils.getLastLocation(getContext(), false);
        }

        mapFragment.drawMyLocation(lastLocation);
        new Handler().postDelayed(() -> {

            if (getContext() == null) return;

            if (mLocationPermGranted) {
                if (mapFragment.getCurrentZoom() >= 15) {
                    CommunicationUtils.getNearbyStops(mapFragment.getPickLatLngBounds(), HomeMainFragment.this, getContext());
                    errorBoolean = false;
                }
            }


        }, 2000);
    }

    public void loadMapStyleHome() {
        // Forwards to the map child; mapFragment must already exist.
        mapFragment.loadMapStyle();
    }

    //============================================================================================
    //  Callbacks
    //============================================================================================

    public void showSelectedLocation() {
        // Enters FAVORITE for the place held by MainActivity. Tracking stops following, the bottom
        // sheet hides, and the search card shows with the place text and an add-favorite star. The
        // host activity must be a MainActivity for the cast.
        if (getActivity()!=null) {
            mainViewModel.setCurrentState(MainState.FAVORITE);
            Place_DTO.MyPlace selectedPlace = ((MainActivity) getActivity()).getLocation();

            this.markerPlace = selectedPlace;
            previousButtonState = PickMapFragment.TrackUserState.FOLLOW;
            buttonState = PickMapFragment.TrackUserState.NOTFOLLOWING;
            favIV.setOnClickListener(view1 -> addFavorite(selectedPlace));
            favIV.setImageResource(R.mipmap.ic_star_unfill);
            mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HIDDEN);
            endIV.setVisibility(View.VISIBLE);
            gavetaView.setVisibility(View.GONE);
            searchCardLayout.setVisibility(View.VISIBLE);
            favNameTV.setText(selectedPlace.primaryText());
            favDesc.setText(selectedPlace.secondaryText());
            // The pin changes only when the place has a main type; otherwise the previous pin
            // stays.
            if (selectedPlace.mainPlaceType() != null && selectedPlace.mainPlaceType().ordinal() != -1) {
                pinIV.setImageResource(selectedPlace.mainPlaceType().getPlaceResourceId());
            }
            // The card height is read after layout, so the map padding matches the card that was
            // just shown.
            searchCardLayout.post(() -> {
                int height = searchCardLayout.getHeight();
                mapFragment.setPadingMap(height);
            });

            centerIV.setVisibility(View.VISIBLE);
            nearbyStopsLayout.setVisibility(View.GONE);
        }
    }

    public void drawSelectedPositionOnMap() {
        // Only in HOME; the other modes keep their own markers.
        if (mainViewModel.getCurrentState() == MainState.HOME) {
            mapFragment.drawSelectedPositionOnMap();
            centerIV.setPadding(0, 0, 0, 0);
        }
    }

    public void getCenterIV() {
        // Called when the map is dragged away from the user: FOLLOW drops to NOTFOLLOWING.
        // stateFavoriteVisible is true while the search card or any stop-trip mode is up, and
        // centerIV shows otherwise. The result goes out as the "stateFavorite" extra of a
        // "dragMap" broadcast.
        if (buttonState.equals(PickMapFragment.TrackUserState.FOLLOW)) {
            previousButtonState = buttonState;
            buttonState = PickMapFragment.TrackUserState.NOTFOLLOWING;
            mapFragment.updateButtonState(buttonState);
        }

        if (searchCardLayout.getVisibility() == View.VISIBLE) {
            stateFavoriteVisible = true;
        } else if (searchCardLayout.getVisibility() == View.GONE) {
            if (mainViewModel.getCurrentState() == MainState.STOP_TRIPS || mainViewModel.getCurrentState() == MainState.STOP_TRIP_DETAILS || mainViewModel.getCurrentState() == MainState.STOP_TRIP_DETAILS_FROM_MAIN) {
                stateFavoriteVisible = true;
            } else {
                centerIV.setVisibility(View.VISIBLE);
                stateFavoriteVisible = false;
            }
        }

        Intent bIntent = new Intent("dragMap");
        bIntent.putExtra("stateFavorite", stateFavoriteVisible);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(bIntent);

    }

    void setMapPaddingBottom(int pixels) {
        mapFragment.setMapPaddingBottom(pixels);
    }

    public void hideShowCenterIV() {
            // Resets the bottom sheet to half height or collapsed, as openHalfBottomSheet last
            // chose.
            mCallback.hideBottomSheet(openBottomSheet ? BottomSheetBehavior.STATE_HALF_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
    }

    public void openBottomSheet() {
        // Moves the bottom sheet to the anchor from the last ANCHOR_STATE broadcast; any other
        // anchor value leaves it alone.
        if (anchorState == BottomSheetBehavior.STATE_HALF_EXPANDED) {

            // An INVISIBLE centerIV stays hidden; a GONE one is shown unless a stop-trip mode is
            // active.
            if (centerIV.getVisibility() != View.INVISIBLE && mainViewModel.getCurrentState() != MainState.STOP_TRIPS && mainViewModel.getCurrentState() != MainState.STOP_TRIP_DETAILS && mainViewModel.getCurrentState() != MainState.STOP_TRIP_DETAILS_FROM_MAIN)
                centerIV.setVisibility(View.VISIBLE);


            mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HALF_EXPANDED);

        } else if (anchorState == BottomSheetBehavior.STATE_COLLAPSED) {
            mCallback.hideBottomSheet(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    public void updateSavedStop() {
        // Forwards to the host, which keeps the saved stop.
        mCallback.updateSavedStop();
    }

    //============================================================================================
    //  Interfaces
    //============================================================================================

    @Override
    public void onGetNearbyStops(List<NearbyStop_DTO> stops) {
        // Hands the stops to the map. When the user asked for this search and the list is empty, a
        // warning toast shows for 5000 ms. The request flag is cleared either way.
        Log.d(TAG, "onGetNearbyStops: Size->" + stops.size());
        mapFragment.setNearbyStopList(stops);

        if (showStopToast) {
            if (stops.isEmpty()) {
                showToastNotification(getString(R.string.stops_nearby_toast_msg), null, 5000, true);
            }
        }
        showStopToast = false;

    }

    @Override
    public void onGetNearbyStopsError(String error) {
        // Nothing shows after detachment. The dialog appears only when errorBoolean marks a
        // user-triggered request.
        if (getContext() == null || getChildFragmentManager().isDestroyed()) return;
        if (errorBoolean) {
            DialogUtils.showDefaultErrorDialog(getContext(), getLayoutInflater());
        }
    }

    public void setStopTrips(NearbyStop_DTO nearbyStopDto, List<VehicleByStop_DTO> realTimeStops, String errorMessage) {
        // Entering from HOME or FAVORITE switches to STOP_TRIPS, stops following, hides the sheet
        // and shows endIV. STOP_TRIP_DETAILS_FROM_MAIN keeps its state but gets the same layout.
        // The trips reach the map only in the stop-trip states.
        if (getContext() != null) {
            if (mainViewModel.getCurrentState() != MainState.STOP_TRIPS && mainViewModel.getCurrentState() != MainState.STOP_TRIP_DETAILS) {
                nearbyStopsLayout.setVisibility(View.GONE);
                if (mainViewModel.getCurrentState() != MainState.STOP_TRIP_DETAILS_FROM_MAIN)
                    mainViewModel.setCurrentState(MainState.STOP_TRIPS);

                previousButtonState = PickMapFragment.TrackUserState.FOLLOW;
                buttonState = PickMapFragment.TrackUserState.NOTFOLLOWING;

                mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HIDDEN);
                endIV.setVisibility(View.VISIBLE);
                gavetaView.setVisibility(View.GONE);
            }

            if (mainViewModel.getCurrentState() == MainState.STOP_TRIPS || mainViewModel.getCurrentState() == MainState.STOP_TRIP_DETAILS || mainViewModel.getCurrentState() == MainState.STOP_TRIP_DETAILS_FROM_MAIN) {
                mapFragment.setStopTrips(nearbyStopDto, realTimeStops);
            }

            // An empty list in STOP_TRIPS closes the mode. When no loading was announced, it
            // closes at once. After setStopTripsLoading, a 5000 ms toast explains why and closes
            // the mode when it ends, if endIV is still visible.
            if (mainViewModel.getCurrentState() == MainState.STOP_TRIPS && (realTimeStops == null || realTimeStops.size() == 0)) {
                if (!stopTripsLoading) endIV.performClick();
                else {

                    if (!mCallback.isWifiConnected()) {
                        showToastNotification(getString(R.string.no_internet_toast_msg), () -> {
                            if (endIV.getVisibility() == View.VISIBLE) endIV.performClick();
                        }, 5000, true);
                    } else {
                        // An empty errorMessage falls back to the default no-realtime text;
                        // errorMessage must not be null here.
                        showToastNotification(errorMessage.isEmpty() ? getString(R.string.no_realtime_toast_msg) : errorMessage, () -> {
                            if (endIV.getVisibility() == View.VISIBLE) endIV.performClick();
                        }, 5000, false);

                    }

                }
            }
            // Cleared on every call while attached, so only the first result after a loading
            // announcement gets the toast.
            stopTripsLoading = false;
        }


    }


    public void setStopTripsLoading() {
        // Enters STOP_TRIPS at once with an empty list for the current stop, so the map switches
        // before the trips arrive. It also marks the wait so setStopTrips can explain an empty
        // result. Does nothing when a stop-trip mode is already active.
        if (getContext() == null) return;
        if (mainViewModel.getCurrentState() != MainState.STOP_TRIPS && mainViewModel.getCurrentState() != MainState.STOP_TRIP_DETAILS && mainViewModel.getCurrentState() != MainState.STOP_TRIP_DETAILS_FROM_MAIN) {
            centerIV.setVisibility(View.INVISIBLE);
            this.stopTripsLoading = true;
            nearbyStopsLayout.setVisibility(View.GONE);
            mainViewModel.setCurrentState(MainState.STOP_TRIPS);

            previousButtonState = PickMapFragment.TrackUserState.FOLLOW;
            buttonState = PickMapFragment.TrackUserState.NOTFOLLOWING;

            mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HIDDEN);
            endIV.setVisibility(View.VISIBLE);
            gavetaView.setVisibility(View.GONE);
            mapFragment.setStopTrips(mapFragment.getNearbyStop(), new ArrayList<>());
        }
    }

    ScreenResolution deviceDimensions() {
        // Display.getSize reports the app window size, which can leave out system decorations such
        // as the navigation bar.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        return new ScreenResolution(point.x, point.y);
    }

    public void requestLocationPermission() {
        // The answer arrives in onRequestPermissionsResult under REQUEST_ID_GPS_PERMISSIONS.
        checkAndRequestPermissionsGPS();
    }

    public void dismissDialog(AlertDialog dialog) {
        dialog.dismiss();
    }


    /**
     * Called once when a toast ends, whether it timed out or was dismissed early.
     */
    private interface ToastEndListener {
        void onFinish();
    }

    private class ScreenResolution {
        int width;
        int height;

        public ScreenResolution(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public boolean isStopTripsLoading() {
        return stopTripsLoading;
    }

    //============================================================================================
    //  Broadcast Receivers
    //============================================================================================

    private final BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        // Reacts to the location providers being switched. With permission, GPS off shows the
        // no-GPS banner and makes a tap rerun the settings check. GPS on hides the banner and runs
        // the check, which starts the location service. colorChange runs even without permission.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.requireNonNull(intent.getAction()).matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationManager locationManager = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);

                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        if (container_noGPS.getVisibility() != View.VISIBLE) {
                            container_noGPS.setVisibility(View.VISIBLE);
                            mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HALF_EXPANDED);
                            resizeLayout();
                        }
                        changeColorGPS = true;

                        container_noGPS.setOnClickListener(v -> checkLocationConfiguration());
                    } else {
                        if (container_noGPS.getVisibility() != View.GONE) {
                            container_noGPS.setVisibility(View.GONE);
                            mCallback.hideBottomSheet(BottomSheetBehavior.STATE_HALF_EXPANDED);
                        }
                        changeColorGPS = false;

                        checkLocationConfiguration();
                    }
                }

                colorChange();
            }
        }
    };

    private final BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a true extra hides centerIV; false leaves it as it is.
            if (intent.getAction().equals(RECENTER_LOCATION)) {
                boolean fallBackLocation = intent.getBooleanExtra(RECENTER_LOCATION, false);

                if (fallBackLocation) {
                    centerIV.setVisibility(View.INVISIBLE);

                }
            } else if (intent.getAction().equals(ANCHOR_STATE)) {
                // -1 when the extra is missing, which openBottomSheet ignores.
                anchorState = intent.getIntExtra(ANCHOR_STATE, -1);
                openBottomSheet();
            }


        }
    };
}
