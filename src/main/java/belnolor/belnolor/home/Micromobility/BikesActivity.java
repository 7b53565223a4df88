/*
 * Shows a map of nearby shared bikes and parking places or, when opened with RETURN_MICRO, the
 * places where the rider's active vehicle can be left. onCreate picks the Google or Huawei map,
 * place and location-service implementations, binds a MicromobilityViewModel to the
 * Micromobility_WS instance and observes its error LiveData. onMapLoaded and onResume request
 * vehicle data once fine-location permission is held. Map taps go through onClickMicromobility or
 * onClickEndMicromobility into the view model, whose results fill a bottom sheet that can open
 * BikeInfoActivity, end the ride or report a problem. Location, connectivity and GPS state drive
 * the my-location marker, banners and status-bar colour, with receivers registered in onResume and
 * removed in onPause.
 */
package belnolor.belnolor.home.Micromobility;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import belnolor.locationservice.MyLocationService;
import belnolor.locationservice.MyLocationServiceHuawei;
import belnolor.belnolor.Errors;
import belnolor.belnolor.R;
import belnolor.belnolor.background.ActiveMicromobilityWorker;
import belnolor.belnolor.background.BackgroundUtils;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.Micromobility.bottomSheets.ActiveMicromobilityBottomSheetDialog;
import belnolor.belnolor.home.Micromobility.bottomSheets.MicromobilityPlaceBottomSheet;
import belnolor.belnolor.home.Micromobility.dtos.ActiveMicromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.ChosenMicromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.MicromobilityItem;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.ReportProblem_DTO;
import belnolor.belnolor.home.park.dto.Street_DTO;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.pickMaps.PickMapType;
import belnolor.belnolor.pickMaps.PickMapWrapper;
import belnolor.belnolor.pickPlaces.PickLatLngBounds;
import belnolor.belnolor.pickPlaces.PickPlaceFragment;
import belnolor.belnolor.pickPlaces.PickPlaceType;
import belnolor.belnolor.pickPlaces.PickPlaceWrapper;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.Utils;

/**
 * Acts as the callback target for the map fragment, the location permission dialog, both bottom
 * sheets and the web service. Several map callbacks near the end of the class have empty bodies
 * because this screen does not react to those events.
 */
public class BikesActivity extends PickActivity implements PickMapListener, LocationPermissionDialog.LocationDialogListener, MicromobilityPlaceBottomSheet.BikesPlaceListener, ActiveMicromobilityBottomSheetDialog.ActiveMicromobilityListener, Micromobility_WS.MicromobilityListener {

    private static final String TAG = "Bikes";
    private PickMapFragment mapFragment;
    private BroadcastReceiver mServiceBroadcastReceiver;
    private ImageView targetIV, endIV;
    private PickPlaceFragment placeFragment;
    private MicromobilityViewModel model;
    private ConstraintLayout mapBtnsLayout, container_noGPS, container_noInternet;
    private LinearLayout parkingLL, nearbyMicroMobilityLayout, loadingLayout, loadingLayout2;
    private Button parkingButton;
    /**
     * Status-bar height in pixels, read once in setUpButtons and used by resizeLayout as the top
     * margin of whichever view sits highest under the status bar.
     */
    private int sizeStatusBar;
    private ImageButton bikeBtn;

    private boolean mIsStateAlreadySaved = false;
    /**
     * isConnectionReceiverRegistered guards internetReceiver and isRegistered guards
     * mServiceBroadcastReceiver, so onPause unregisters a receiver only after onResume has
     * registered it.
     */
    private boolean isGPSReceiverRegistered = false;
    private boolean isConnectionReceiverRegistered = false;
    private boolean isRegistered = false;
    /**
     * Set to true in onResume or checkAndRequestPermissionsGPS once fine location is granted;
     * onMapLoaded, onResume and the retry path all check it before loading vehicles or checking
     * GPS settings.
     */
    private boolean mLocationPermGranted = false;
    /**
     * Read by colorChange: changeColorGPS is set in onResume from the GPS provider state, and
     * changeColorInternet in checkConnectionInternet from the network state.
     */
    private boolean changeColorGPS = false;
    private boolean changeColorInternet = false;
    /**
     * Stays false until onMapLoaded runs; locationMapUpdate and checkMyLocation draw nothing
     * before that, and onResume only refreshes the marker after it.
     */
    private boolean isMapLoaded = false;

    /**
     * Becomes true after the first vehicle list or any error callback; until then, incoming
     * location broadcasts move the marker but do not call checkMyLocation.
     */
    private boolean firstEnter = false;
    private MyLocation lastLocation;
    /**
     * Registered in onResume for CONNECTIVITY_ACTION and unregistered in onPause; each broadcast
     * re-runs the network check on the main thread.
     */
    private BroadcastReceiver internetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnectionInternet();
        }
    };


    /**
     * Starts true, so the first offline check always shows the banner; also picks which message
     * the BannerError objects carry (generic failure text when online, no-internet text when
     * offline).
     */
    private boolean isConnected = true;
    /**
     * Time of the last accepted onMicromobilityInfo launch, in SystemClock.elapsedRealtime
     * milliseconds, used for the 1000 ms repeat guard.
     */
    private long mLastClickTime = 0;
    private FrameLayout bottomSheetContainer;
    private MicromobilityPlaceBottomSheet bottomSheetFrag;
    private BottomSheetBehavior behavior;
    /**
     * Service intent picked in onCreate for the available location platform; it stays null if
     * neither Google nor Huawei services report success.
     */
    private android.content.Intent myLocationService;
    /**
     * Holds the last dialog built by enableLocationDialog or enableLocationSettingsDialog, so a
     * successful settings check can dismiss it.
     */
    private AlertDialog gpsDialog;
    /**
     * Intent extra keys: RETURN_MICRO switches the screen to return mode, ACTIVE_MICRO carries the
     * ride, REPORT_PROBLEM carries the problem DTO to the report and confirm-end screens.
     */
    public static final String OPEN_BOTTOM_SHEET = "openBottomSheet";
    public static final String STATIONS_MICRO = "stations";
    public static final String RETURN_MICRO = "returnMicro";
    public static final String REPORT_PROBLEM = "reportProblem";
    public static final String ACTIVE_MICRO = "activeMicro";
    /**
     * Request codes for startActivityForResult; onActivityResult acts only on MICROMOBILITY_END
     * with RESULT_OK.
     */
    public static final int MICROMOBILITY_START = 666;
    public static final int MICROMOBILITY_END = 667;
    private static final int REQUEST_ID_GPS_PERMISSIONS = 100;
    /**
     * FOLLOW until a user gesture moves the camera (onCameraMove); passed to the map's button
     * state and decides whether the "zone not covered" info window is shown.
     */
    private PickMapFragment.TrackUserState buttonState = PickMapFragment.TrackUserState.FOLLOW;
    /**
     * True when the activity was started with RETURN_MICRO; switches data loading to end-ride
     * locations and keeps the vehicle and parking controls hidden.
     */
    private boolean returnMicromobility = false;
    /**
     * Rating chosen in the finish dialog: -1 means none chosen, the five faces set 1 (terrible)
     * through 5 (awesome).
     */
    private int feedbackIcon = -1;
    private Dialog bottomDialog;
    private Micromobility_WS micromobility_ws;
    /**
     * Built only in return mode from the active ride; onEndRideInfoDetails later sets its location
     * id before handing it to the sheet and onEndRide attaches it to the confirm screen.
     */
    private ReportProblem_DTO reportProblemReturn;
    /**
     * True while the parking layer is selected; passed with every list update so a refresh keeps
     * the chosen layer.
     */
    private boolean park = false;
    /**
     * Last non-null vehicle list from the view model; the layer toggles redraw from it and
     * checkMyLocation uses its emptiness to decide coverage.
     */
    private ArrayList<Micromobility_DTO> bikes = new ArrayList<>();
    private boolean denied = false;
    /**
     * Set when the map finished loading without location permission, so onResume knows to load the
     * vehicles once permission is granted.
     */
    private boolean bikeNotLoaded = false;


    /**
     * Treats the device as online when either the mobile or the Wi-Fi network reports CONNECTED.
     * Going back online hides the banner only if it was offline before; being offline shows the
     * banner and schedules another check 5000 ms later, so polling continues until a connection
     * returns. Both paths then recolour the status bar and re-lay out the banners. Any exception
     * is caught and printed.
     */
    private void checkConnectionInternet() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED ||
                    cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                if (!isConnected) {
                    isConnected = true;
                    container_noInternet.setVisibility(View.GONE);
                    changeColorInternet = false;
                }
                System.out.println("CONNECTED TO WIFI AQUII");

            } else {
                changeColorInternet = true;
                isConnected = false;
                container_noInternet.setVisibility(View.VISIBLE);
                // Each offline call posts one more delayed check, so a connectivity broadcast
                // received while offline adds another polling chain alongside the existing one.
                new Handler().postDelayed(this::checkConnectionInternet, 5000L);
            }
            colorChange();
            resizeLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up a full-screen layout with a light status bar, chooses the map/place/location
     * implementations, wires the view model and error observers, then applies return mode if
     * requested before starting location and building the bottom sheet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bikes);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Google Play services are tried first; the Huawei implementations are used only when Play
        // services are unavailable and Huawei Mobile Services report success.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            mapFragment = PickMapWrapper.getPickMap(PickMapType.GOOGLE_MAP);
            placeFragment = PickPlaceWrapper.getPickPlace(PickPlaceType.GOOGLE_PLACE);
            myLocationService = new android.content.Intent(this, MyLocationService.class);
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            mapFragment = PickMapWrapper.getPickMap(PickMapType.HUAWEY_MAP);
            placeFragment = PickPlaceWrapper.getPickPlace(PickPlaceType.HUAWEY_PLACE);
            myLocationService = new android.content.Intent(this, MyLocationServiceHuawei.class);
        }

        // The map fragment is placed into mapContainer; its onMapReady and onMapLoaded callbacks
        // later drive styling and the first data load.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mapContainer, mapFragment);
        transaction.commit();

        // The view model is created inline and passed to Micromobility_WS.getInstance, so model
        // must exist before initializeViewModel and the observers below use it.
        micromobility_ws = Micromobility_WS.getInstance(this, model = new ViewModelProvider(this).get(MicromobilityViewModel.class));
        model.initializeViewModel(micromobility_ws);
        // These three LiveData streams deliver errors from the view model; each handler also sets
        // firstEnter and clears the loading overlays.
        model.specificMessageError.observe(this, this::onSpecificMessageError);
        model.bannerError.observe(this, this::onShowBannerError);
        model.somethingWentWrongException.observe(this, this::onSomethingWentWrongException);


        setUpButtons();

        // Return mode: the active ride comes from the ACTIVE_MICRO extra, and the problem DTO is
        // pre-filled with the vehicle name and operator id, leaving the other two fields empty.
        if (getIntent().hasExtra(RETURN_MICRO)) {
            returnMicromobility = true;
            model.setActiveMicromobility((ActiveMicromobility_DTO) getIntent().getParcelableExtra(ACTIVE_MICRO));
            reportProblemReturn = new ReportProblem_DTO("", model.getActiveMicromobility().getName(), "",
                    model.getActiveMicromobility().getOperator().getId());
            //hiding controlers while in return
            parkingLL.setVisibility(View.GONE);
            nearbyMicroMobilityLayout.setVisibility(View.GONE);
        }
        // The location service starts here, but the broadcast receiver that consumes its updates
        // is only created by startBroadcast and registered later in onResume.
        startMyLocationService();
        startBroadcast();
        // Seeds lastLocation so the marker can be drawn as soon as the map loads, before any live
        // update arrives.
        lastLocation = Utils.getLastLocation(this, false);

        createMicromobilityBottomSheet();
    }

    /**
     * Binds the views, reads the status-bar height and wires the two layer toggles. Both loading
     * overlays get a dark background, 25 dp elevation and clickable set, so while visible they sit
     * above the map and absorb touches meant for views below.
     */
    private void setUpButtons() {
        endIV = findViewById(R.id.endIV);
        endIV.setOnClickListener(v -> onBackPressed());
        sizeStatusBar = getStatusBarHeight();
        mapBtnsLayout = findViewById(R.id.mapBtnsLayout);
        parkingLL = findViewById(R.id.parkingLL);
        container_noGPS = findViewById(R.id.container_noGPS);
        container_noInternet = findViewById(R.id.container_noInternet);
        nearbyMicroMobilityLayout = findViewById(R.id.nearbyMicroMobilityLayout);
        bikeBtn = findViewById(R.id.bikeBtn);
        parkingButton = findViewById(R.id.parkingButton);
        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        loadingLayout.setElevation(Utils.convertDpToPixel(25));
        loadingLayout.setVisibility(View.GONE);
        loadingLayout.setClickable(true);

        loadingLayout2 = findViewById(R.id.loadingLayout2);
        loadingLayout2.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        loadingLayout2.setElevation(Utils.convertDpToPixel(25));
        loadingLayout2.setVisibility(View.GONE);
        loadingLayout2.setClickable(true);

        // Parking toggle: sets park, redraws the stored list in parking mode and swaps the button
        // styles so the parking button looks selected.
        parkingButton.setOnClickListener(v -> {
            park = true;
            mapFragment.setNearbyMicromobilityList(bikes, true, true);
            bikeBtn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_8radius_24dp_transparent, null));
            parkingButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_button_36_green, null));
            bikeBtn.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.black)));
            parkingButton.setTextColor(getResources().getColor(R.color.whiteColor));
        });


        // Vehicle toggle: clears park, redraws the stored list in vehicle mode and gives the bike
        // button the selected style and white tint.
        bikeBtn.setOnClickListener(v -> {
            park = false;
            mapFragment.setNearbyMicromobilityList(bikes, false, true);
            parkingButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_8radius_24dp_transparent, null));
            bikeBtn.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_button_36_l_green, null));
            bikeBtn.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.whiteColor)));
            parkingButton.setTextColor(getResources().getColor(R.color.neutral_700));
        });

        // The toggle row stays hidden until onMicromobilityLocations delivers the first list.
        parkingLL.setVisibility(View.GONE);
    }

    /**
     * Looks up the sheet fragment and its container, starts the sheet hidden and registers a
     * callback that keeps the map padding in step with the sheet. Collapsed and hidden states pad
     * by the peek height plus 68 dp, expanded by the peek height plus 900 dp, so map controls stay
     * clear of the sheet.
     */
    private void createMicromobilityBottomSheet() {
        bottomSheetFrag = (MicromobilityPlaceBottomSheet) getSupportFragmentManager().findFragmentById(R.id.bottomSheetFrag);
        bottomSheetContainer = findViewById(R.id.bottomSheetContainer);
        behavior = BottomSheetBehavior.from(bottomSheetContainer);
        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        behavior = BottomSheetBehavior.from(bottomSheetContainer);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i) {
                switch (i) {
                    case BottomSheetBehavior.STATE_COLLAPSED: {
                        mapFragment.setMapPadding(behavior, behavior.getPeekHeight() + (int) Utils.convertDpToPixel(68));
                        break;
                    }
                    // Hiding the sheet disables its button and stops updater 1, so live updates
                    // for the selected item end when the user closes it.
                    case BottomSheetBehavior.STATE_HIDDEN: {

                        mapFragment.setMapPadding(behavior, behavior.getPeekHeight() + (int) Utils.convertDpToPixel(68));
                        bottomSheetFrag.disableButton();
                        //Stop mapUpdates as the bottom sheet is closed.
                        if (model != null)
                            model.stopUpdater(1);
                        break;
                    }
                    case BottomSheetBehavior.STATE_EXPANDED:
                        mapFragment.setMapPadding(behavior, behavior.getPeekHeight() + (int) Utils.convertDpToPixel(900));
                        break;
                }
            }

            @Override
            public void onSlide(View view, float v) {
            }
        });
    }

    /**
     * Uses the stored vehicle list, not the given location: a non-empty list clears the
     * my-location info window, while an empty one shows the "park zone not covered" text, with the
     * last argument true only while the camera is following the user. Nothing is drawn before the
     * map is loaded.
     */
    private void checkMyLocation(MyLocation location) {

        if (bikes != null && bikes.size() != 0) {
            if (isMapLoaded)
                mapFragment.showMyLocationInfoWindow("", "", false);
        } else if (isMapLoaded)
            mapFragment.showMyLocationInfoWindow(getString(R.string.park_zone_not_covered), "", buttonState == PickMapFragment.TrackUserState.FOLLOW);


    }

    /**
     * check if the micromobilities are visible
     */
    public void checkNearbyMicromobilityVisibility() {
        // currentZoom() is called before getCurrentZoom() reads the value. At zoom 15 or more
        // outside return mode the toggle row shows; at, say, 14.5, or at any zoom in return mode,
        // the row hides and the info window is cleared.
        mapFragment.currentZoom();
        if (mapFragment.getCurrentZoom() >= 15 && !returnMicromobility) {
            nearbyMicroMobilityLayout.setVisibility(View.VISIBLE);
        } else {
            nearbyMicroMobilityLayout.setVisibility(View.GONE);
            mapFragment.showMyLocationInfoWindow("", "", false);
        }
    }

    /**
     * Does nothing until the map has loaded; otherwise refreshes the follow button state and moves
     * the my-location marker.
     */
    private void locationMapUpdate(MyLocation result) {
        if (isMapLoaded) {
            mapFragment.updateButtonState(buttonState);
            mapFragment.drawMyLocation(result);
        }
    }

    /**
     * Runs once the map has loaded. The BannerError is built first with text matching the
     * connection state at this moment and is passed to the view model request.
     */
    @Override
    public void onMapLoaded() {
        Errors error;
        if (isConnected) {
            error = new Errors(Errors.ErrorType.BannerError, "", getString(R.string.something_wrong_toast_msg));
        } else {
            error = new Errors(Errors.ErrorType.BannerError, "", getString(R.string.no_internet_toast_msg));
        }

        isMapLoaded = true;
        // Both branches make the same call, so lastLocation is refreshed whenever either location
        // platform is available and left unchanged otherwise.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        if (status == ConnectionResult.SUCCESS)
            lastLocation = Utils.getLastLocation(this, false);
        else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS)
            lastLocation = Utils.getLastLocation(this, false);

        if (lastLocation != null) {
            locationMapUpdate(lastLocation);
        }
        // With permission, shows the loading overlay and requests either end-ride locations
        // (return mode) or vehicles inside the visible map bounds; bounds must be set before
        // getMicromobility. Without permission the load is deferred through bikeNotLoaded to the
        // next onResume.
        if (mLocationPermGranted) {
            PickLatLngBounds bounds = mapFragment.getPickLatLngBounds();
            loadingLayout.setVisibility(View.VISIBLE);
            if (returnMicromobility) {
                model.getMicromobilityEnd(error).observe(this, this::onEndMicromobilityInfo);
            } else {
                model.setBounds(bounds);
                model.getMicromobility(error).observe(this, this::onMicromobilityLocations);
            }
        } else {
            bikeNotLoaded = true;
        }
    }

    /**
     * Resets the view model when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        model.reset();
    }

    @Override
    public void onMapReady() {
        mapFragment.loadMapStyle();
    }

    /**
     * Each time the camera stops, the toggle row visibility is recomputed from the new zoom level.
     */
    @Override
    public void onCameraIdle() {
        checkNearbyMicromobilityVisibility();
    }

    /**
     * Function used when a click is made in a bike.
     *
     * @param micromobility
     */
    @Override
    public void onClickMicromobility(Micromobility_DTO micromobility) {
        // Stops updater 1 first, then ignores a null item or an empty id. Old observers on the
        // item LiveData are removed before a new one is added so earlier requests do not fill the
        // sheet again. The sheet is set to loading and expanded right away;
        // onMicromobilityLocationsItems fills it when the data arrives.
        model.stopUpdater(1);

        if (micromobility != null) {
            if (!micromobility.getId().isEmpty()) {
                if (model.getMicromobilityItemLiveData() != null && model.getMicromobilityItemLiveData().hasObservers()) {
                    model.getMicromobilityItemLiveData().removeObservers(this);
                }

                Errors error;
                if (isConnected) {
                    error = new Errors(Errors.ErrorType.BannerError, "", getString(R.string.something_wrong_toast_msg));
                } else {
                    error = new Errors(Errors.ErrorType.BannerError, "", getString(R.string.no_internet_toast_msg));
                }
                model.setNearbyMicromobility(micromobility);
                model.getMicromobilityInfo(error).observe(this, this::onMicromobilityLocationsItems);

                bottomSheetFrag.setLoading();
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }


    }

    /**
     * Return-mode counterpart of onClickMicromobility: drops any earlier observers of the chosen
     * end-ride data (stopping updater 1 only in that case), requests details for the tapped
     * location and opens the sheet in its loading state until onEndRideInfoDetails fills it.
     */
    @Override
    public void onClickEndMicromobility(EndRideInfo_DTO.Location location) {
        if (model.getEndRideChosenLiveData() != null && model.getEndRideChosenLiveData().hasObservers()) {
            model.getEndRideChosenLiveData().removeObservers(this);
            model.stopUpdater(1);
        }
        Errors error;
        if (isConnected) {
            error = new Errors(Errors.ErrorType.BannerError, "", getString(R.string.something_wrong_toast_msg));
        } else {
            error = new Errors(Errors.ErrorType.BannerError, "", getString(R.string.no_internet_toast_msg));
        }

        model.getMicromobilityEndInfo(error, location).observe(this, this::onEndRideInfoDetails);

        bottomSheetFrag.setLoading();

        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Closes this screen with a fade instead of the default transition.
     */
    @Override
    public void onDismiss() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * @param chosen Function used when a option is chosen
     */
    @Override
    public void clickedChosenMicromobility(MicromobilityItem.Options chosen) {
        Errors error = new Errors(Errors.ErrorType.SomethingWentWrongException);
        if (chosen != null) {
            model.setMicromobilityItemChosen(chosen);
            model.getChosenMicromobilityInfo(error).observe(this, this::onMicromobilityInfo);
        }

    }

    //---------------------UNLOCK MICROMOBILITY ----------------------

    /**
     * Function that opens the reportProblemActivity and sends the confimation
     *
     * @param reportProblem_dto
     */
    @Override
    public void reportProblemBottomSheet(ReportProblem_DTO reportProblem_dto) {
        // Starts the report-problem screen with a slide-up animation; no result is expected back.
        Intent intent = new Intent(this, MicromobilityReportProblem.class);
        intent.putExtra(REPORT_PROBLEM, reportProblem_dto);
        startActivity(intent, ActivityOptions.makeCustomAnimation(BikesActivity.this, R.anim.slide_up, R.anim.fade_none).toBundle());

    }


    //---------------------END OF UNLOCK MICROMOBILITY ----------------------

    //---------------------END RIDE MICROMOBILITY ----------------------

    /**
     * Function to end the micromobility ride
     *
     * @param rideId of the ride
     */
    @Override
    public void endRide(int rideId) {
        // The second overlay blocks the screen until onEndRide or one of the error handlers hides
        // it again.
        loadingLayout2.setVisibility(View.VISIBLE);
        Errors error = new Errors(Errors.ErrorType.SomethingWentWrongException);
        model.endMicromobilityRide(error, rideId).observe(this, this::onEndRide);
    }

    /**
     * function to give feedback on how the user was satisfied with the ride
     */
    private void finishMicromobilityTripBottomDialog() {
        // Built without a cancel option, so the only way out is the finish button. The content
        // view is widened to the screen width and anchored to the bottom. Tapping a face records
        // its 1–5 score in feedbackIcon and shows only that face in full colour, with the others
        // swapped for transparent versions and the end labels hidden.
        bottomDialog = new Dialog(this, R.style.BottomDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.fragment_finish_micromobility_dialog, null);
        bottomDialog.setContentView(view);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels;
        view.setLayoutParams(layoutParams);
        bottomDialog.getWindow().setGravity(Gravity.BOTTOM);
        bottomDialog.setCancelable(false);

        ImageView terribleIV, badIV, betterIV, goodIV, awesomeIV;
        TextView chooseSmileTV, responseTV, terribleTV, awesomeTV;
        SolidButton finish;

        terribleIV = view.findViewById(R.id.terribleIV);
        badIV = view.findViewById(R.id.badIV);
        betterIV = view.findViewById(R.id.betterIV);
        goodIV = view.findViewById(R.id.goodIV);
        awesomeIV = view.findViewById(R.id.awesomeIV);

        chooseSmileTV = view.findViewById(R.id.chooseSmileTV);
        responseTV = view.findViewById(R.id.responseTV);
        terribleTV = view.findViewById(R.id.terribleTV);
        awesomeTV = view.findViewById(R.id.awesomeTV);
        finish = view.findViewById(R.id.buttonFinishTrip);
        finish.setButton(R.string.finish, SolidButton.TextSize.MEDIUM);

        terribleIV.setOnClickListener(v -> {
            chooseSmileTV.setVisibility(View.VISIBLE);
            chooseSmileTV.setText(R.string.terrible);
            responseTV.setVisibility(View.VISIBLE);
            terribleTV.setVisibility(View.INVISIBLE);
            awesomeTV.setVisibility(View.INVISIBLE);

            terribleIV.setImageResource(R.mipmap.ic_terrible_eva);
            badIV.setImageResource(R.mipmap.ic_bad_eva_transparent);
            betterIV.setImageResource(R.mipmap.ic_better_eva_transparent);
            goodIV.setImageResource(R.mipmap.ic_good_eva_transparent);
            awesomeIV.setImageResource(R.mipmap.ic_awesome_eva_transparent);
            feedbackIcon = 1;
        });

        badIV.setOnClickListener(v -> {
            chooseSmileTV.setVisibility(View.VISIBLE);
            chooseSmileTV.setText(R.string.bad);
            responseTV.setVisibility(View.VISIBLE);
            terribleTV.setVisibility(View.INVISIBLE);
            awesomeTV.setVisibility(View.INVISIBLE);
            badIV.setImageResource(R.mipmap.ic_bad_eva);
            terribleIV.setImageResource(R.mipmap.ic_terrible_eva_transparent);
            betterIV.setImageResource(R.mipmap.ic_better_eva_transparent);
            goodIV.setImageResource(R.mipmap.ic_good_eva_transparent);
            awesomeIV.setImageResource(R.mipmap.ic_awesome_eva_transparent);
            feedbackIcon = 2;
        });

        betterIV.setOnClickListener(v -> {
            chooseSmileTV.setVisibility(View.VISIBLE);
            chooseSmileTV.setText(R.string.could_be_better);
            responseTV.setVisibility(View.VISIBLE);
            terribleTV.setVisibility(View.INVISIBLE);
            awesomeTV.setVisibility(View.INVISIBLE);
            terribleIV.setImageResource(R.mipmap.ic_terrible_eva_transparent);
            badIV.setImageResource(R.mipmap.ic_bad_eva_transparent);
            betterIV.setImageResource(R.mipmap.ic_better_eva);
            goodIV.setImageResource(R.mipmap.ic_good_eva_transparent);
            awesomeIV.setImageResource(R.mipmap.ic_awesome_eva_transparent);
            feedbackIcon = 3;
        });

        goodIV.setOnClickListener(v -> {
            chooseSmileTV.setVisibility(View.VISIBLE);
            chooseSmileTV.setText(R.string.good);
            // The two higher ratings hide responseTV, while the three lower ones show it.
            responseTV.setVisibility(View.INVISIBLE);
            terribleIV.setImageResource(R.mipmap.ic_terrible_eva_transparent);
            badIV.setImageResource(R.mipmap.ic_bad_eva_transparent);
            betterIV.setImageResource(R.mipmap.ic_better_eva_transparent);
            goodIV.setImageResource(R.mipmap.ic_good_eva);
            awesomeIV.setImageResource(R.mipmap.ic_awesome_eva_transparent);
            feedbackIcon = 4;
        });

        awesomeIV.setOnClickListener(v -> {
            chooseSmileTV.setVisibility(View.VISIBLE);
            chooseSmileTV.setText(R.string.awesome);
            responseTV.setVisibility(View.INVISIBLE);
            terribleTV.setVisibility(View.INVISIBLE);
            awesomeTV.setVisibility(View.INVISIBLE);
            terribleIV.setImageResource(R.mipmap.ic_terrible_eva_transparent);
            badIV.setImageResource(R.mipmap.ic_bad_eva_transparent);
            betterIV.setImageResource(R.mipmap.ic_better_eva_transparent);
            goodIV.setImageResource(R.mipmap.ic_good_eva_transparent);
            awesomeIV.setImageResource(R.mipmap.ic_awesome_eva);
            feedbackIcon = 5;
        });

        // With a rating, sends it for the active ride id, closes the dialog and shows the
        // thank-you dialog, which then closes the screen. Without one, closes the dialog, hides an
        // expanded sheet and clicks endIV, which runs onBackPressed.
        finish.setOnClickListener(view1 -> {
            if (feedbackIcon != -1) {
                micromobility_ws.micromobilityUserFeedBack(model.getActiveMicromobility().getRideId(), feedbackIcon);
                bottomDialog.dismiss();
                SubmitFeedbackDialog();
            } else {
                bottomDialog.dismiss();
                if (behavior != null) {
                    if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }
                endIV.performClick();
            }
        });

        bottomDialog.getWindow().setWindowAnimations(R.style.BottomDialogAnimation);
        bottomDialog.show();

    }

    /**
     * Function that submits the feedback of the user and dismiss the dialog
     */
    private void SubmitFeedbackDialog() {
        // Shows a thank-you dialog and dismisses it after 2000 ms from a Timer, which cancels
        // itself once it has fired. The dismiss listener hides an expanded sheet and clicks endIV,
        // so the screen is left through onBackPressed.
        Dialog dialog = new Dialog(this, R.style.BottomDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.thanks_feedback_trip_dialog, null);
        dialog.setContentView(view);
        dialog.show();

        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                dialog.dismiss();
                timer.cancel();
            }
        }, 2000);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (behavior != null) {
                    if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }

                }
                endIV.performClick();
            }
        });
    }

    //--------------------- END OF END RIDE MICROMOBILITY ----------------------


    /**
     * Receives the micromobilities of the map area
     *
     * @param micromobility_dto
     */
    public void onMicromobilityLocations(ArrayList<Micromobility_DTO> micromobility_dto) {
        // Marks firstEnter so later location updates check coverage, reveals the layer toggles and
        // clears the overlay. A null list leaves the stored list and map unchanged, but
        // checkMyLocation still runs against whatever list is stored.
        firstEnter = true;
        parkingLL.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        if (micromobility_dto != null) {
            bikes = micromobility_dto;
            mapFragment.setNearbyMicromobilityList(micromobility_dto, park, false);

        }
        checkMyLocation(lastLocation);

    }

    /**
     * function with the items of each bike
     *
     * @param micromobilityItem_dto
     */
    public void onMicromobilityLocationsItems(MicromobilityItem micromobilityItem_dto) {
        // The payload is not used directly; the sheet reads what it needs from the view model.
        bottomSheetFrag.setLayout(model);
    }

    /**
     * Function that opens the info of the chosen bike
     *
     * @param bikeInfo
     */
    public void onMicromobilityInfo(ChosenMicromobility_DTO bikeInfo) {
        // Repeat guard: a second result arriving within 1000 ms of the last launch is dropped. For
        // example, results at 5000 and 5400 ms open the screen once, while one at 6100 ms opens it
        // again. The chosen options are copied onto the DTO before it is passed to
        // BikeInfoActivity.
        if (bikeInfo != null) {
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return;
            // mis-clicking prevention, using threshold = 1000 ms
            mLastClickTime = SystemClock.elapsedRealtime();
            bikeInfo.options = model.getMicromobilityItemChosen();
            Intent intent = new Intent(this, BikeInfoActivity.class);
            intent.putExtra("bikeInfo", bikeInfo);
            startActivityForResult(intent, MICROMOBILITY_START, ActivityOptions.makeCustomAnimation(BikesActivity.this, R.anim.slide_up, R.anim.fade_none).toBundle());

        }

    }

    /**
     * receives the return of the bike that the user is returning
     *
     * @param micromobilityItems
     */
    public void onEndMicromobilityInfo(EndRideInfo_DTO micromobilityItems) {
        // Clears the overlay whether or not data arrived; only a non-null result replaces the map
        // markers with the end-ride locations.
        loadingLayout.setVisibility(View.GONE);
        if (micromobilityItems != null) {
            mapFragment.setNearbyMicromobilityListEndRide(micromobilityItems);
        }
    }


    /**
     * Hides the end-ride overlay and opens the confirm-end screen, adding the problem DTO only in
     * return mode, where it was created. RESULT_OK from that screen leads to the feedback dialog
     * in onActivityResult.
     */
    public void onEndRide(Boolean aBoolean) {
        loadingLayout2.setVisibility(View.GONE);
        Intent confirmEndIntent = new Intent(this, MicromobilityConfirmEnd.class);
        if (reportProblemReturn != null) {
            confirmEndIntent.putExtra(REPORT_PROBLEM, reportProblemReturn);
        }
        startActivityForResult(confirmEndIntent, MICROMOBILITY_END, ActivityOptions.makeCustomAnimation(BikesActivity.this, R.anim.slide_up, R.anim.fade_none).toBundle());
    }

    public void onSomethingWentWrongException(Errors error) {
        firstEnter = true;
        DialogUtils.showDefaultErrorDialog(this, getLayoutInflater());
        loadingLayout.setVisibility(View.GONE);
        loadingLayout2.setVisibility(View.GONE);
    }

    /**
     * After the user confirms, an error code of 1 closes the screen; any other code only clears
     * the loading overlays.
     */
    public void onSpecificMessageError(Errors error) {
        firstEnter = true;
        DialogUtils.showDefaultInfoDialog(BikesActivity.this, getLayoutInflater(),
                error.getTitle(), error.getMessage(),
                new DialogUtils.PositiveDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        // An error whose getErrorCode() is 1 closes the screen; any other value only
                        // clears the loading overlays.
                        if (error.getErrorCode() == 1) {
                            finishActivity();
                        } else {
                            loadingLayout.setVisibility(View.GONE);
                            loadingLayout2.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Shows a red banner toast, then 2000 ms later hides the sheet and both overlays, so a failed
     * request does not leave the screen blocked.
     */
    public void onShowBannerError(Errors error) {
        firstEnter = true;
        showGeneralToast(this, error.getMessage(), "danger", R.mipmap.ic_alert_triangle_red_realtime);
        new Handler().postDelayed(() -> {
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            loadingLayout.setVisibility(View.GONE);
            loadingLayout2.setVisibility(View.GONE);
        }, 2000);
    }

    /**
     * Stamps the chosen location id into the shared problem DTO before giving both to the sheet,
     * so a report sent from the return sheet names that location.
     */
    public void onEndRideInfoDetails(EndRideInfo_DTO.Location location) {
        bottomSheetFrag.setLoading();
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        reportProblemReturn.setLocationId(location.getId());
        bottomSheetFrag.setLayoutReturn(location, reportProblemReturn);
    }

    /**
     * The first back press closes an expanded or collapsed sheet; the activity is left only when
     * the sheet is in some other state, such as hidden.
     */
    @Override
    public void onBackPressed() {
        if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else if (behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED) {
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Only a confirmed ride end (MICROMOBILITY_END with RESULT_OK) is acted on: the overlay and
     * sheet are cleared and the rating dialog appears.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == MICROMOBILITY_END) {
                loadingLayout.setVisibility(View.GONE);
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                finishMicromobilityTripBottomDialog();
            }
        }
    }

    /**
     * Stops updater 3 and unregisters both receivers; each flag is cleared before its receiver is
     * removed, so a second pause does not unregister the same receiver twice.
     */
    @Override
    public void onPause() {
        super.onPause();
        mIsStateAlreadySaved = true;
        if (model != null) {
            model.stopUpdater(3);
        }

        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            unregisterReceiver(internetReceiver);
        }
        unregisterReceiver();

    }

    /**
     * Re-checks permission, restarts the background job and view-model updates, retries a deferred
     * vehicle load, refreshes the marker, registers the connectivity receiver, then either checks
     * GPS or asks for permission, and finally registers the location receiver.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationPermGranted = true;
        }

        BackgroundUtils.startMicromobilityJob(this);
        // Runs the load that onMapLoaded skipped for lack of permission; the flag is cleared first
        // so the load happens at most once per deferral.
        if (bikeNotLoaded && mLocationPermGranted) {
            bikeNotLoaded = false;
            Errors error;
            if (isConnected) {
                error = new Errors(Errors.ErrorType.BannerError, "", getString(R.string.something_wrong_toast_msg));
            } else {
                error = new Errors(Errors.ErrorType.BannerError, "", getString(R.string.no_internet_toast_msg));
            }
            PickLatLngBounds bounds = mapFragment.getPickLatLngBounds();
            loadingLayout.setVisibility(View.VISIBLE);
            if (returnMicromobility) {
                model.getMicromobilityEnd(error).observe(this, this::onEndMicromobilityInfo);
            } else {
                model.setBounds(bounds);
                model.getMicromobility(error).observe(this, this::onMicromobilityLocations);
            }
        }
        if (model != null) {
            model.startUpdates();
        }

        // When no vehicles have been received yet, the marker is redrawn from the most recent
        // stored location so the map is not left without a position.
        if (isMapLoaded && mLocationPermGranted) {
            if (bikes == null || bikes.isEmpty() ) {
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

                if (status == ConnectionResult.SUCCESS)
                    lastLocation = Utils.getLastLocation(this, false);
                else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS)
                    lastLocation = Utils.getLastLocation(this, false);

                if (lastLocation != null) {
                    locationMapUpdate(lastLocation);
                }
            }
        }

        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            Utils.compatRegisterReceiver(this, internetReceiver, intentFilter, false);
        }


        // With GPS off, the GPS banner is shown and tapping it runs the settings check. With GPS
        // on, the banner is hidden and the settings check runs directly, starting the location
        // service if it succeeds.
        if (mLocationPermGranted) {

            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!statusOfGPS) {
                if (container_noGPS.getVisibility() != View.VISIBLE) {
                    container_noGPS.setVisibility(View.VISIBLE);
                }

                changeColorGPS = true;
                container_noGPS.setOnClickListener(v -> {
                    checkLocationConfiguration();
                });
            } else {
                if (container_noGPS.getVisibility() != View.GONE) {
                    container_noGPS.setVisibility(View.GONE);
                }

                changeColorGPS = false;
                checkLocationConfiguration();
            }
        } else {
            // "locked" is written to true in onRequestPermissionsResult after a refusal. If the
            // system would still show a rationale, the in-app dialog asks again; if locked and no
            // rationale remains, only the app-settings dialog can help; on a first visit the
            // in-app dialog is shown.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            boolean locked = preferences.getBoolean("locked", false);
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                enableLocationDialog(mLocationPermGranted);
            } else if (locked) {
                enableLocationSettingsDialog();
            } else {
                enableLocationDialog(mLocationPermGranted);
            }
        }

        if (!isRegistered) {
            registerReceiver();
        }
    }


    /**
     * The outcome is decided by checkSelfPermission rather than by the result arrays. Granted
     * leads to the location settings check; refused records "locked" and either asks again, when a
     * rationale may still be shown, or sets denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d(TAG, "Permission callback called-------");
        switch (requestCode) {
            case REQUEST_ID_GPS_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<>();
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);

                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                }
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            checkLocationConfiguration();
        } else {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            // commit writes the preference synchronously, so the next onResume sees "locked" even
            // if the process stops right after.
            Boolean locked = sharedPrefs.edit().putBoolean("locked", true).commit();
            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                enableLocationDialog(mLocationPermGranted);
            } else {
                denied = true;
            }
        }
    }

    /**
     * Sets top margins for the four VISIBLE/GONE combinations of the two banners. The topmost
     * visible banner gets the status-bar height and the map buttons 16 px below it; with no
     * banners the buttons themselves sit below the status bar. With both banners, GPS goes on top
     * and the internet banner gets no margin. Any other visibility mix leaves the margins
     * unchanged.
     */
    private void resizeLayout() {
        if (container_noInternet.getVisibility() == View.VISIBLE
                && container_noGPS.getVisibility() == View.GONE) {
            if (mapBtnsLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) mapBtnsLayout.getLayoutParams())
                        .setMargins(0, 16, 0, 0);
                mapBtnsLayout.requestLayout();
            }

            if (container_noInternet.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) container_noInternet.getLayoutParams())
                        .setMargins(0, sizeStatusBar, 0, 0);
                container_noInternet.requestLayout();
            }
        } else if (container_noInternet.getVisibility() == View.GONE
                && container_noGPS.getVisibility() == View.GONE) {
            if (mapBtnsLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) mapBtnsLayout.getLayoutParams())
                        .setMargins(0, sizeStatusBar, 0, 0);
                mapBtnsLayout.requestLayout();
            }
        } else if (container_noGPS.getVisibility() == View.VISIBLE
                && container_noInternet.getVisibility() == View.GONE) {
            if (mapBtnsLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) mapBtnsLayout.getLayoutParams())
                        .setMargins(0, 16, 0, 0);
                mapBtnsLayout.requestLayout();
            }
            if (container_noGPS.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) container_noGPS.getLayoutParams())
                        .setMargins(0, sizeStatusBar, 0, 0);
                container_noGPS.requestLayout();
            }
        } else if (container_noGPS.getVisibility() == View.VISIBLE
                && container_noInternet.getVisibility() == View.VISIBLE) {
            if (mapBtnsLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) mapBtnsLayout.getLayoutParams())
                        .setMargins(0, 16, 0, 0);
                mapBtnsLayout.requestLayout();
            }
            if (container_noGPS.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) container_noGPS.getLayoutParams())
                        .setMargins(0, sizeStatusBar, 0, 0);
                container_noGPS.requestLayout();
            }
            if (container_noInternet.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) container_noInternet.getLayoutParams())
                        .setMargins(0, 0, 0, 0);
                container_noInternet.requestLayout();
            }
        }
    }

    /**
     * Reads the platform's status_bar_height dimension; returns 0 when that resource is not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void updateCompass(float angle) {

    }


    /**
     * The GPS state is checked first, so when both flags are set the primary colour is used.
     * Either warning colour drops the light-status-bar flag so the icons turn light on the
     * coloured bar; with no warning the bar goes transparent and the original full-screen,
     * light-status-bar flags from onCreate are restored.
     */
    public void colorChange() {
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        View view = getWindow().getDecorView();
        int flags = view.getSystemUiVisibility();
        if (changeColorGPS) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            view.setSystemUiVisibility(flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (changeColorInternet) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.grey));
            view.setSystemUiVisibility(flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (changeColorGPS && changeColorInternet) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            view.setSystemUiVisibility(flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparentColor));
            this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    /**
     * Reads intervals and priority from preferences as strings, defaulting to 10000 ms, 5000 ms
     * and high accuracy; a stored non-numeric value makes parseInt throw. The request is checked
     * against the device's location settings on the platform available. Success dismisses any open
     * location dialog and starts the location service. A resolvable failure opens the system
     * dialog with request code 111, which onActivityResult does not act on, so GPS state is next
     * looked at in onResume.
     */
    private void checkLocationConfiguration() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        int updateInterval, fastUpdateInterval;
        String priority;
        updateInterval = Integer.parseInt(sharedPreferences.getString(getString(R.string.interval_filter), "10000"));
        fastUpdateInterval = Integer.parseInt(sharedPreferences.getString(getString(R.string.fast_interval_filter), "5000"));
        priority = sharedPreferences.getString(getString(R.string.priority_filter), String.valueOf(LocationRequest.PRIORITY_HIGH_ACCURACY));

        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(updateInterval);
            locationRequest.setFastestInterval(fastUpdateInterval);

            locationRequest.setPriority(Integer.parseInt(priority));
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            SettingsClient client = LocationServices.getSettingsClient(getApplicationContext());
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
            task.addOnSuccessListener((OnSuccessListener<LocationSettingsResponse>) (locationSettingsResponse) -> {
                if (gpsDialog != null && gpsDialog.isShowing()) {
                    gpsDialog.dismiss();
                }
                startMyLocationService();
            });

            task.addOnFailureListener(e -> {
                // Any failure whose status code is not RESOLUTION_REQUIRED is ignored here,
                // leaving the GPS banner as onResume set it.
                int statusCode = ((ApiException) e).getStatusCode();
                if (statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                    e.printStackTrace();

                    ResolvableApiException rae = (ResolvableApiException) e;
                    try {
                        startIntentSenderForResult(rae.getResolution().getIntentSender(), 111, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException sie) {
                    }
                }
            });
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            // Same sequence through the Huawei location classes, except that the success path runs
            // only while the application context is non-null.
            com.huawei.hms.location.LocationRequest locationRequest = com.huawei.hms.location.LocationRequest.create();
            locationRequest.setInterval(updateInterval);
            locationRequest.setFastestInterval(fastUpdateInterval);

            locationRequest.setPriority(Integer.parseInt(priority));
            com.huawei.hms.location.LocationSettingsRequest.Builder builder = new com.huawei.hms.location.LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            com.huawei.hms.location.SettingsClient client = com.huawei.hms.location.LocationServices.getSettingsClient(getApplicationContext());
            com.huawei.hmf.tasks.Task<com.huawei.hms.location.LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
            task.addOnSuccessListener((com.huawei.hmf.tasks.OnSuccessListener<com.huawei.hms.location.LocationSettingsResponse>) (locationSettingsResponse) -> {

                if (getApplicationContext() != null) {
                    if (gpsDialog != null && gpsDialog.isShowing()) {
                        gpsDialog.dismiss();
                    }
                    startMyLocationService();
                }
            });

            task.addOnFailureListener(e -> {
                int statusCode = ((com.huawei.hms.common.ApiException) e).getStatusCode();
                if (statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                    e.printStackTrace();
                    com.huawei.hms.common.ResolvableApiException rae = (com.huawei.hms.common.ResolvableApiException) e;
                    try {
                        startIntentSenderForResult(rae.getResolution().getIntentSender(), 111, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException sie) {
                    }
                }
            });
        }
    }

    /**
     * Does nothing once the activity is finishing. The intervals passed here are fixed at "10000"
     * and "5000" ms, not read from preferences, and an IllegalStateException from the place
     * fragment is caught and printed.
     */
    private void startMyLocationService() {

        if (!isFinishing())
            try {
                placeFragment.startLocationService(myLocationService, null, this, "10000", "5000", false);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
    }

    /**
     * Cannot be dismissed by tapping outside. Without permission, the button opens
     * LocationPermissionDialog, whose turnLocation callback starts the permission request; with
     * permission, it runs the location settings check.
     */
    public void enableLocationDialog(boolean perm) {

        AlertDialog.Builder builder = new AlertDialog.Builder(BikesActivity.this);
        builder.setTitle(getResources().getText(R.string.allow_precise_location));
        builder.setMessage(getResources().getText(R.string.allow_precise_location_trip));
        builder.setCancelable(false);


        builder.setPositiveButton(getResources().getText(R.string.settings), (dialog, which) -> {
            if (!perm) {
                LocationPermissionDialog permissionDialog = new LocationPermissionDialog();
                permissionDialog.show(getSupportFragmentManager(), "LocationDialog");
            } else
                checkLocationConfiguration();
            dialog.dismiss();
        });

        gpsDialog = builder.create();
        gpsDialog.show();
    }

    /**
     * Shown after a permanent refusal: the positive button opens this app's details page in system
     * settings, and the negative button closes the screen because it cannot work without location.
     */
    public void enableLocationSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BikesActivity.this);
        builder.setTitle(getResources().getText(R.string.allow_precise_location));
        builder.setMessage(getResources().getText(R.string.allow_precise_location_trip));
        builder.setCancelable(false);

        builder.setPositiveButton(getResources().getText(R.string.settings), (dialog, which) -> {
            Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null));
            startActivity(appSettingsIntent);
            dialog.dismiss();
        });
        builder.setNegativeButton(getResources().getText(R.string.dismiss), (dialog, which) -> {
            finish();
        });

        gpsDialog = builder.create();
        gpsDialog.show();
    }

    @Override
    public void turnLocation() {
        checkAndRequestPermissionsGPS();
    }

    /**
     * Returns true and sets mLocationPermGranted when fine location is already granted; otherwise
     * requests it with REQUEST_ID_GPS_PERMISSIONS and returns false, with the answer arriving in
     * onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissionsGPS() {

        int permissionLocation = ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();


        if (permissionLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else if (permissionLocation == PackageManager.PERMISSION_GRANTED) {
            mLocationPermGranted = true;
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_GPS_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Closing the permission dialog closes this screen as well.
     */
    @Override
    public void dismissDialog(AlertDialog dialog) {
        finish();
    }

    @Override
    public void getPlace(Place_DTO.MyPlace place) {

    }


    /**
     * Only builds the receiver; registerReceiver in onResume attaches it. Missing extras default
     * to 0, and a fix is accepted when its accuracy is 50 or less: acc 35 moves the marker, acc 80
     * is dropped, a missing acc (0) is accepted. Each accepted fix replaces lastLocation and,
     * after the first list or error has arrived, re-checks coverage.
     */
    private void startBroadcast() {
        mServiceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                if (status == ConnectionResult.SUCCESS) {
                    if (intent.getAction().equals("action-new-location")) {
                        final double lat = intent.getDoubleExtra("lat", 0);
                        final double lng = intent.getDoubleExtra("lng", 0);
                        final long time = intent.getLongExtra("time", 0);
                        final float acc = intent.getFloatExtra("acc", 0);
                        final float speed = intent.getFloatExtra("speed", 0);
                        final float bearing = intent.getFloatExtra("bearing", 0);
                        final String provider = intent.getStringExtra("provider");

                        // locations with an accuracy worse than 50 are ignored
                        if (!(acc > 50.0F)) {

                            // An anonymous subclass whose instance initializer copies each
                            // broadcast value into the new location object.
                            MyLocation myLocation = new MyLocation(provider) {
                                {
                                    setLatitude(lat);
                                    setLongitude(lng);
                                    setAccuracy(acc);
                                    setSpeed(speed);
                                    setTime(time);
                                    setBearing(bearing);
                                    setProvider(provider);
                                }
                            };
                            lastLocation = myLocation;
                            locationMapUpdate(lastLocation);
                            if (firstEnter) {
                                checkMyLocation(myLocation);
                            }
                        }
                    }
                }
                else if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                    // Same handling for the Huawei platform, with each received fix also logged
                    // before the accuracy filter.
                    if (intent.getAction().equals("action-new-location")) {
                        final double lat = intent.getDoubleExtra("lat", 0);
                        final double lng = intent.getDoubleExtra("lng", 0);
                        final long time = intent.getLongExtra("time", 0);
                        final float acc = intent.getFloatExtra("acc", 0);
                        final float speed = intent.getFloatExtra("speed", 0);
                        final float bearing = intent.getFloatExtra("bearing", 0);
                        final String provider = intent.getStringExtra("provider");

                        Log.d(TAG, "Lat: " + lat + " Lon: " + lng + " Acc: " + acc + " Speed: " + speed);

                        if (!(acc > 50.0F)) {

                            MyLocation myLocation = new MyLocation(provider) {
                                {
                                    setLatitude(lat);
                                    setLongitude(lng);
                                    setAccuracy(acc);
                                    setSpeed(speed);
                                    setTime(time);
                                    setBearing(bearing);
                                    setProvider(provider);
                                }
                            };
                            lastLocation = myLocation;
                            locationMapUpdate(lastLocation);

                            if (firstEnter) {
                                checkMyLocation(myLocation);
                            }
                        }
                    }
                 }

            }
        };
    }

    /**
     * The new-location action is added only when one of the two location platforms is available;
     * the two worker update actions are always added.
     */
    private IntentFilter getServiceIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (status == ConnectionResult.SUCCESS) {
            intentFilter.addAction("action-new-location");
        }
        else if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS)
            intentFilter.addAction("action-new-location");

        intentFilter.addAction(ActiveMicromobilityWorker.ACTION_MICROMOBILITY_UPDATE_OK);
        intentFilter.addAction(ActiveMicromobilityWorker.ACTION_MICROMOBILITY_UPDATE_FAILED);

        return intentFilter;
    }


    /**
     * Clears the flag before unregistering, so repeated calls remove the receiver at most once.
     */
    public void unregisterReceiver() {
        if (isRegistered) {
            isRegistered = false;
            this.unregisterReceiver(mServiceBroadcastReceiver);
        }
    }

    /**
     * Sets the flag before registering; onResume only calls this while the flag is false, so the
     * receiver is not registered twice.
     */
    public void registerReceiver() {
        isRegistered = true;
        Utils.compatRegisterReceiver(this, mServiceBroadcastReceiver, getServiceIntentFilter(), false);
    }

    /**
     * Only user gestures stop camera following; programmatic moves leave buttonState as it is, and
     * no code in this class sets it back to FOLLOW.
     */
    @Override
    public void onCameraMove(boolean userInteraction) {
        if (userInteraction) {
            buttonState = PickMapFragment.TrackUserState.NOTFOLLOWING;
        }
    }

    /**
     * The remaining callbacks are required by the implemented interfaces but have no effect on
     * this screen; getStreet always returns null.
     */
    @Override
    public void onClickPolyline(int pos) {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onInfoWindowClick(int pos) {

    }

    @Override
    public void showStopTrips(NearbyStop_DTO stopTrips, boolean animate) {

    }

    @Override
    public Street_DTO getStreet(int order) {
        return null;
    }

    @Override
    public void openStops() {

    }

    @Override
    public void onMapClick() {

    }

    @Override
    public void onMapLongClick() {

    }

    @Override
    public void onMarkerClick() {

    }
}
