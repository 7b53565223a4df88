/*
 * Shows a map where a user can pick a street to park on, and keeps their current position and
 * service banners up to date. onCreate picks Google Play or Huawei map, place and location
 * implementations, and every later check tries the same two in the same order. Receivers are
 * registered in onResume and removed in onPause or onDestroy. Location broadcasts update
 * lastLocation and are matched against street polygons, which are fetched once the map reports it
 * has loaded. A long press on a covered street loads its fees into streetFeesMap and opens the
 * bottom sheet, whose confirm and info actions launch the next activities with the cached data.
 */
package belnolor.belnolor.home.park;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.PolyUtil;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnolor.locationservice.MyLocationService;
import belnolor.locationservice.MyLocationServiceHuawei;
import belnolor.belnolor.R;
import belnolor.belnolor.background.ActiveParkingsWorker;
import belnolor.belnolor.background.BackgroundUtils;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.home.park.controllers.GetStreetFeesListener;
import belnolor.belnolor.home.park.controllers.GetStreetsListener;
import belnolor.belnolor.home.park.dto.ActiveParking_DTO;
import belnolor.belnolor.home.park.dto.StreetFee_DTO;
import belnolor.belnolor.home.park.dto.Street_DTO;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.pickMaps.PickMapType;
import belnolor.belnolor.pickMaps.PickMapWrapper;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.pickPlaces.PickPlaceFragment;
import belnolor.belnolor.pickPlaces.PickPlaceType;
import belnolor.belnolor.pickPlaces.PickPlaceWrapper;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Serves as both the map's listener and the bottom sheet's listener, so the map events and sheet
 * actions below all run against the same selectedStreet, streets and streetFeesMap state.
 */
public class ParkActivity extends PickActivity implements  PickMapListener, ParkPlaceBottomSheet.ParkPlaceListener {

    /**
     * Banners shown when GPS or network is off; their visibility drives both resizeLayout and,
     * through the changeColor flags, colorChange.
     */
    private ConstraintLayout container_noInternet, container_noGPS;
    /**
     * Parkings read from the parking shared preferences; a null or empty list hides the parkingCV
     * shortcut.
     */
    List<ActiveParking_DTO> activeParkingList;
    /**
     * Built by startBroadcast and registered by registerReceiver; handles location fixes and
     * parking-worker results.
     */
    private BroadcastReceiver mServiceBroadcastReceiver;
    /**
     * Starts true so getStreets can run before the first connectivity check;
     * checkConnectionInternet flips it.
     */
    private boolean isConnected = true;
    /**
     * Status bar colour flags read by colorChange; the GPS flag wins over the internet flag when
     * both are set.
     */
    private boolean changeColorGPS = false;
    private boolean changeColorInternet = false;
    /**
     * Guard flags so each receiver is registered once and only unregistered while registered;
     * unregistering a receiver that is not registered makes Android throw.
     */
    private boolean isGPSReceiverRegistered = false;
    private boolean isConnectionReceiverRegistered = false;
    private boolean isRegistered = false;
    /**
     * Runs on every connectivity broadcast and delegates the banner, flag and layout update to
     * checkConnectionInternet.
     */
    private BroadcastReceiver internetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnectionInternet();
        }
    };
    private ConstraintLayout mapBtnsLayout;
    private ImageView endIV, targetIV;
    /**
     * Most recent accepted fix; seeded from Utils.getLastLocation and replaced by each broadcast
     * fix whose accuracy is 50 or less.
     */
    private MyLocation lastLocation;
    /**
     * Top margin in pixels given to whichever view sits highest in resizeLayout; zero if the
     * system dimension is missing.
     */
    private int sizeStatusBar;
    private BroadcastReceiver gpsReceiver;
    /**
     * Set true in onPause and back to false in onResume.
     */
    private boolean mIsStateAlreadySaved = false;
    private String TAG = "ParkActivity";
    private AlertDialog gpsDialog;
    private static final int REQUEST_ID_GPS_PERMISSIONS = 100;
    /**
     * Set only in onMapLoaded; map drawing, info windows and long-press selection are all skipped
     * until it is true.
     */
    private boolean isMapLoaded = false;
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback;
    private BottomSheetBehavior behavior;
    private FrameLayout mapContainer, bottomSheetContainer;
    /**
     * Street polygons for the map bounds at load time; null until the first successful getStreets
     * response.
     */
    private List<Street_DTO> streets;
    /**
     * FOLLOW while the camera tracks the user; a drag or long press switches it to NOTFOLLOWING
     * and shows targetIV so the user can switch back.
     */
    private PickMapFragment.TrackUserState buttonState = PickMapFragment.TrackUserState.FOLLOW;
    private PickPlaceFragment placeFragment;
    /**
     * Service intent for the provider picked in onCreate; stays null if neither Google Play nor
     * Huawei services are available.
     */
    private Intent myLocationService;
    private MyLocationServiceHuawei mServiceHuawei;
    private MyLocationService mService;
    private ParkPlaceBottomSheet bottomSheetFrag;
    private PickMapFragment mapFragment;
    /**
     * Fee lists cached by street id so repeat long presses on the same street skip the network
     * call.
     */
    private Map<Integer, List<StreetFee_DTO>> streetFeesMap = new HashMap<>();
    private LinearLayout loadingLayout;
    /**
     * Id and provider id of the street last sent to getLocationInfo; the fee request reads these
     * fields.
     */
    private int streetId = -1;
    /**
     * Street chosen by the last covered long press, or null after an uncovered one; confirmParking
     * and moreInfo read it.
     */
    private Street_DTO selectedStreet;
    private String providerID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView installs the content.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_park);

        View mainLayout = findViewById(R.id.drawerLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, mainLayout, true);

        FragmentTransaction fragTran = this.getSupportFragmentManager().beginTransaction();
        // Google Play services are checked first; Huawei services are used only when Google's
        // check does not return SUCCESS.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            mapFragment = PickMapWrapper.getPickMap(PickMapType.GOOGLE_MAP);
            placeFragment = PickPlaceWrapper.getPickPlace(PickPlaceType.GOOGLE_PLACE);
            myLocationService = new Intent(this, MyLocationService.class);
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
            mapFragment = PickMapWrapper.getPickMap(PickMapType.HUAWEY_MAP);
            placeFragment = PickPlaceWrapper.getPickPlace(PickPlaceType.HUAWEY_PLACE);
            myLocationService = new Intent(this, MyLocationServiceHuawei.class);
        }
        fragTran.replace(R.id.mapContainer, mapFragment);
        fragTran.commit();

        // Must follow the branch above, which sets placeFragment and myLocationService. startBroadcast
        // only creates the receiver; registration happens in onResume.
        startMyLocationService();
        startBroadcast();

        // Seeds lastLocation so the target button and onMapLoaded have a position before the first
        // broadcast arrives.
        lastLocation = Utils.getLastLocation(this, true);

        mapBtnsLayout = findViewById(R.id.mapBtnsLayout);
        sizeStatusBar = getStatusBarHeight();
        endIV = findViewById(R.id.endIV);
        endIV.setOnClickListener( v -> {
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        } );
        // Reacts to location provider changes while registered; it exists from here on but only
        // receives once onResume registers it.
        gpsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {

                // Without fine location permission the banner is left untouched, but colorChange
                // still runs with the current flags.
                if (ContextCompat.checkSelfPermission( ParkActivity.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED) {
                    final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
                    // GPS off: shows the banner and makes a tap on it run the settings check,
                    // which can raise the system prompt to turn location on.
                    if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                        if(container_noGPS.getVisibility() != View.VISIBLE) {
                            container_noGPS.setVisibility(View.VISIBLE);
                            // resizeLayout runs only when the banner goes from hidden to visible;
                            // hiding it in the else branch leaves the margins as they were.
                            resizeLayout();
                        }
                        changeColorGPS = true;
                        container_noGPS.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                checkLocationConfiguration();
                            }
                        });
                    } else {
                        if(container_noGPS.getVisibility() != View.GONE)
                            container_noGPS.setVisibility(View.GONE);
                        changeColorGPS = false;
                        // GPS back on: rerunning the settings check restarts the location service
                        // on success.
                        checkLocationConfiguration();

                    }
                }
                colorChange();
            }
        };

        // The banner views are looked up after gpsReceiver is created; that is fine because the
        // receiver cannot fire before onResume registers it.
        container_noGPS = findViewById(R.id.container_noGPS);
        container_noInternet = findViewById(R.id.container_noInternet);


        mapBtnsLayout = findViewById(R.id.mapBtnsLayout);
        targetIV = findViewById(R.id.targetIV);
        // Recenters on the user: hides the button, returns to FOLLOW and refreshes lastLocation
        // before moving the camera. Both provider branches make the same call.
        targetIV.setOnClickListener( v -> {
            targetIV.setVisibility(View.INVISIBLE);
            buttonState = PickMapFragment.TrackUserState.FOLLOW;
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                lastLocation = Utils.getLastLocation(this, true);

            } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
                lastLocation = Utils.getLastLocation(this, true);

            }
            mapFragment.updateCamara(0, 500, lastLocation);

        } );

        bottomSheetFrag = (ParkPlaceBottomSheet) getSupportFragmentManager().findFragmentById(R.id.bottomSheetFrag);
        bottomSheetContainer = findViewById(R.id.bottomSheetContainer);

        // The sheet starts hidden and hideable; it is only expanded once a covered street's fees
        // are available.
        behavior = BottomSheetBehavior.from(bottomSheetContainer);
        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        behavior = BottomSheetBehavior.from(bottomSheetContainer);
        // Every listed state sets the same map padding: the peek height plus 68 dp converted to
        // pixels.
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i) {
                switch (i) {
                    case BottomSheetBehavior.STATE_HIDDEN:
                        mapFragment.setMapPadding(behavior, behavior.getPeekHeight() + (int) Utils.convertDpToPixel(68));
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        mapFragment.setMapPadding(behavior, behavior.getPeekHeight() + (int) Utils.convertDpToPixel(68));
                        break;
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        mapFragment.setMapPadding(behavior, behavior.getPeekHeight() + (int) Utils.convertDpToPixel(68));

                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {
            }
        });

        // Full-screen overlay shown while fees load; making it clickable lets it consume taps so
        // the map below does not get them.
        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        loadingLayout.setElevation(Utils.convertDpToPixel(25));
        loadingLayout.setVisibility(View.GONE);
        loadingLayout.setClickable(true);

        // Opens the active parkings list; the card is only visible when setActiveTicketsLayout
        // found at least one parking.
        findViewById(R.id.parkingCV).setOnClickListener(v -> {
            startActivity(new Intent(this, ActiveParkingsActivity.class));
        });

    }

    /**
     * Requests streets inside the map's current visible bounds. A failure retries after 5 seconds,
     * and because each retry checks isConnected again, the retries stop while offline. The error
     * callback does nothing.
     */
    private void getStreets() {
        if (isConnected) {
            ParkWS_DAL.getStreets( mapFragment.getPickLatLngBounds(), new GetStreetsListener() {
                @Override
                public void onGetStreets( List<Street_DTO> result) {
                    // The response replaces the whole list; drawStreets draws it only if the map
                    // has already loaded.
                    streets = result;
                    drawStreets();
                }

                @Override
                public void onGetStreetsFail(String message) {
                    new Handler().postDelayed(() -> getStreets(), 5000L);

                }

                @Override
                public void onGetStreetsError(String message) {

                }
            }, this );
        }
    }

    private void drawStreets() {
        if(isMapLoaded) {
            mapFragment.drawStreets( streets );
        }

    }

    /**
     * Sets map bounds from two fixed corner points, and only once the map has loaded.
     */
    private void setCascaisBounds(){
        if (isMapLoaded){
            mapFragment.setCascaisBounds(new PickLatLng(38.707432748356894, -9.317255482680588), new PickLatLng(38.671621540523574, -9.468100033282496));
        }
    }

    /**
     * Removes the connectivity and service receivers. gpsReceiver stays registered until
     * onDestroy, so its flag keeps onResume from registering it twice.
     */
    @Override
    public void onPause() {

        super.onPause();
        mIsStateAlreadySaved = true;
        if ( isConnectionReceiverRegistered ) {
            isConnectionReceiverRegistered = false;
            unregisterReceiver( internetReceiver );
        }
        unregisterReceiver();

    }

    /**
     * The location action is added only if one of the two services is available. Both
     * parking-worker actions are always included.
     */
    private IntentFilter getServiceIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            filter.addAction("action-new-location");
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
            filter.addAction("action-new-location");
        }
        filter.addAction(ActiveParkingsWorker.ACTION_PARKINGS_UPDATE_FAILED);
        filter.addAction( ActiveParkingsWorker.ACTION_PARKINGS_UPDATE_OK);
        return filter;
    }

    /**
     * Sets the flag before registering. Together with the onResume check, this keeps the receiver
     * from being registered twice.
     */
    public void registerReceiver() {
        this.isRegistered = true;
        Utils.compatRegisterReceiver(this, mServiceBroadcastReceiver, getServiceIntentFilter(), false);
    }

    /**
     * A no-argument overload of Activity.unregisterReceiver, guarded by isRegistered, so onPause
     * and onDestroy can both call it safely.
     */
    public void unregisterReceiver() {
        if (this.isRegistered) {
            this.isRegistered = false;
            this.unregisterReceiver(this.mServiceBroadcastReceiver);
        }
    }

    /**
     * Treats the device as online when either the mobile or the wifi network reports CONNECTED.
     * While offline it reschedules itself every 5 seconds, so the banner clears even if no
     * connectivity broadcast arrives. Any exception is printed and the rest of the update is
     * skipped.
     */
    private void checkConnectionInternet() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                    Context.CONNECTIVITY_SERVICE);

            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED ||
                    connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                //we are connected to a network
                if(!isConnected){
                    // Only a change from offline to online hides the banner; a repeat online
                    // result leaves the views as they are.
                    isConnected = true;
                    container_noInternet.setVisibility(View.GONE);
                    changeColorInternet = false;
                }
                System.out.println("CONNECTED TO WIFI AQUII");
            }
            else {
                container_noInternet.setVisibility(View.VISIBLE);
                changeColorInternet = true;
                isConnected = false;
                new Handler().postDelayed(this::checkConnectionInternet, 5000L);
            }

            // Runs on both paths, so the status bar colour and margins always match the banner
            // just set.
            colorChange();
            resizeLayout();

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Shows the active parkings card for one or more parkings, and hides it for a null or empty
     * list.
     */
    private void setActiveTicketsLayout() {
        if (activeParkingList != null && activeParkingList.size() > 0) {
            findViewById(R.id.parkingCV).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.parkingCV).setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads from storage only when nothing is held in memory; later updates arrive through the
        // ACTION_PARKINGS_UPDATE_OK broadcast.
        if(activeParkingList == null || activeParkingList.size() == 0)
            activeParkingList = ParkingsPersistence_DAL.getParkings(getSharedPreferences(ParkingsPersistence_DAL.PARKING_PREFS, Context.MODE_PRIVATE));
        setActiveTicketsLayout();
        // Starts the background parkings job, whose OK broadcast refreshes activeParkingList
        // through mServiceBroadcastReceiver.
        BackgroundUtils.startParkingsJob( this );


        boolean permissionCoarseLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean permissionFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Either location permission is enough here, while gpsReceiver and
        // onRequestPermissionsResult require fine location.
        if(permissionCoarseLocation || permissionFineLocation) { //validate fine and coarse location permissions
            //MANAGER TO VERIFY GPS
            final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );

            //CHECK IF GPS IS ON OR OFF
            if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
                // Unlike gpsReceiver, this path does not call resizeLayout or colorChange; it only
                // sets the banner and the flag.
                if(container_noGPS.getVisibility() != View.VISIBLE)
                    container_noGPS.setVisibility(View.VISIBLE);
                changeColorGPS = true;
                container_noGPS.setOnClickListener(view -> checkLocationConfiguration());

            } else{
                if(container_noGPS.getVisibility() != View.GONE)
                    container_noGPS.setVisibility(View.GONE);
                changeColorGPS = false;
                checkLocationConfiguration(); // RESUMES LOCATION ACTION
            }
        }


        // Registered once and kept through pauses; only onDestroy unregisters it.
        if(!isGPSReceiverRegistered) {
            isGPSReceiverRegistered = true;
            Utils.compatRegisterReceiver( this, gpsReceiver, new IntentFilter( LocationManager.PROVIDERS_CHANGED_ACTION ), false );
        }
        mIsStateAlreadySaved = false;
        // Registering for CONNECTIVITY_ACTION gets an initial delivery for the current state,
        // which runs checkConnectionInternet once on resume.
        if(!isConnectionReceiverRegistered ){
            isConnectionReceiverRegistered = true;
            IntentFilter intentConnection = new IntentFilter();
            intentConnection.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            Utils.compatRegisterReceiver(this, internetReceiver,intentConnection, false);
        }
        if(!isRegistered) {
            registerReceiver();
        }



    }

    /**
     * The guarded unregister makes this a no-op for the service receiver when onPause already
     * removed it.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();
        Log.d(TAG, "onDestroy: Destroyed");
        unregisterReceiver();
        if(isGPSReceiverRegistered) {
            unregisterReceiver( gpsReceiver );
            isGPSReceiverRegistered = false;
        }
    }

    /**
     * Starts the location service with the intervals passed as the strings "10000" and "5000". It
     * is skipped while the activity is finishing, and an IllegalStateException from the start is
     * printed and ignored.
     */
    private void startMyLocationService() {
        if (!isFinishing()) {
            try {
                placeFragment.startLocationService(myLocationService, null, this,"10000","5000", false);
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                return;
            }
        }
    }

    /**
     * Reads interval, fastest interval and priority from default preferences, with defaults 10000,
     * 5000 and 100, and asks the active provider whether the device location settings meet that
     * request. On success it closes gpsDialog if it is showing and starts the location service. If
     * the settings need changing, it launches the provider's resolution prompt with request code
     * 111.
     */
    private void checkLocationConfiguration() {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( this );
        final int intervalHuaweiFilter = Integer.parseInt( sharedPref.getString( getString( R.string.interval_filter ), "10000" ) );
        final int fastIntervalHuaweiFilter = Integer.parseInt( sharedPref.getString( getString( R.string.fast_interval_filter ), "5000" ) );
        final String priorityHuaweiFilter = sharedPref.getString( getString( R.string.priority_filter ), String.valueOf( 100 ) );
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            final LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(intervalHuaweiFilter);
            mLocationRequest.setFastestInterval(fastIntervalHuaweiFilter);
            mLocationRequest.setPriority(Integer.parseInt(priorityHuaweiFilter));
            final LocationSettingsRequest.Builder builder = new  LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(getApplicationContext()).checkLocationSettings(builder.build());
            task.addOnSuccessListener(locationSettingsResponse -> {
                if (gpsDialog!=null && gpsDialog.isShowing()) gpsDialog.dismiss();
                startMyLocationService();
            });
            task.addOnFailureListener(e -> {
                // The failure is cast to ApiException before its status is read; only
                // RESOLUTION_REQUIRED leads to a prompt, and any other status is dropped.
                if (((ApiException)e).getStatusCode() == CommonStatusCodes.RESOLUTION_REQUIRED) {
                    e.printStackTrace();
                    ResolvableApiException rae = (ResolvableApiException)e;
                    try {
                        // A SendIntentException from launching the prompt is swallowed, so no
                        // prompt appears and the service is not started.
                        startIntentSenderForResult(rae.getResolution().getIntentSender(), 111, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException sie) {
                    }
                }
            });
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
            final com.huawei.hms.location.LocationRequest mLocationRequest = com.huawei.hms.location.LocationRequest.create();
            mLocationRequest.setInterval(intervalHuaweiFilter);
            mLocationRequest.setFastestInterval(fastIntervalHuaweiFilter);
            mLocationRequest.setPriority(Integer.parseInt(priorityHuaweiFilter));
            final com.huawei.hms.location.LocationSettingsRequest.Builder builder = new com.huawei.hms.location.LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            com.huawei.hmf.tasks.Task<com.huawei.hms.location.LocationSettingsResponse> task = com.huawei.hms.location.LocationServices.getSettingsClient(getApplicationContext()).checkLocationSettings(builder.build());
            task.addOnSuccessListener(new com.huawei.hmf.tasks.OnSuccessListener<com.huawei.hms.location.LocationSettingsResponse>() {
                public void onSuccess(com.huawei.hms.location.LocationSettingsResponse locationSettingsResponse) {
                    // Mirrors the Google success path, with an extra null check on the application
                    // context before dismissing and starting.
                    if (getApplicationContext() != null) {
                        if (gpsDialog!=null && gpsDialog.isShowing()) gpsDialog.dismiss();
                        startMyLocationService();
                    }
                }
            });
            task.addOnFailureListener(new com.huawei.hmf.tasks.OnFailureListener() {
                public void onFailure(Exception ex) {
                    // 6: resolution required
                    if (((com.huawei.hms.common.ApiException)ex).getStatusCode() == 6) {
                        ex.printStackTrace();
                        com.huawei.hms.common.ResolvableApiException rae = (com.huawei.hms.common.ResolvableApiException)ex;
                        try {
                            startIntentSenderForResult(rae.getResolution().getIntentSender(), 111, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException sendex) {}
                    }
                }
            });
        }
    }

    /**
     * Reads the platform dimension named status_bar_height, returning 0 when the resource id is
     * not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        final int resourceId = getResources().getIdentifier( "status_bar_height", "dimen", "android" );
        if ( resourceId > 0 ) {
            result = getResources().getDimensionPixelSize( resourceId );
        }
        return result;
    }

    /**
     * Makes the window draw its own status bar background. A GPS banner gives the primary colour
     * and an internet-only banner gives grey, both with dark icons. With no banner the bar is
     * transparent, with light-status-bar and fullscreen layout flags.
     */
    public void colorChange() {
        Window window = getWindow();

        window.clearFlags( WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS );
        window.addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );

        View decor = getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility();

        if(changeColorGPS) {
            window.setStatusBarColor( ContextCompat.getColor( this, R.color.colorPrimary ) );
            // Clearing only the light-status-bar bit keeps the other system UI flags that are
            // already set.
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        } else if(changeColorInternet){
            window.setStatusBarColor( ContextCompat.getColor( this, R.color.grey) );
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        } else if (changeColorGPS && changeColorInternet) {
            window.setStatusBarColor( ContextCompat.getColor( this, R.color.colorPrimary) );
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            decor.setSystemUiVisibility(flags);
        } else {
            window.setStatusBarColor( ContextCompat.getColor( this, R.color.transparentColor) );
            // Sets the whole flag set rather than one bit, bringing back the edge-to-edge layout
            // and dark status icons.
            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR );
        }
    }

    /**
     * Gives the topmost visible banner a top margin equal to sizeStatusBar and pushes the map
     * buttons 16 px down. With no banner, the buttons themselves take the status bar margin. With
     * both banners, the GPS banner takes the status bar margin and the internet banner's margin is
     * reset to 0. Margins here are raw pixels, not dp.
     */
    private void resizeLayout(){
        if(container_noInternet.getVisibility() == View.VISIBLE && container_noGPS.getVisibility() == View.GONE) {
            if ( mapBtnsLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ) {
                ((ViewGroup.MarginLayoutParams)mapBtnsLayout.getLayoutParams()).setMargins( 0, 16, 0, 0 );
                mapBtnsLayout.requestLayout();
            }

            if ( container_noInternet.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ) {
                ((ViewGroup.MarginLayoutParams)container_noInternet.getLayoutParams()).setMargins( 0, sizeStatusBar, 0, 0 );
                container_noInternet.requestLayout();
            }
        } else if(container_noInternet.getVisibility() == View.GONE && container_noGPS.getVisibility() == View.GONE) {
            if ( mapBtnsLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ) {
                ((ViewGroup.MarginLayoutParams)mapBtnsLayout.getLayoutParams()).setMargins( 0, sizeStatusBar, 0, 0 );
                mapBtnsLayout.requestLayout();
            }

        } else if(container_noGPS.getVisibility() == View.VISIBLE && container_noInternet.getVisibility() == View.GONE) {
            if ( mapBtnsLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ) {
                ((ViewGroup.MarginLayoutParams)mapBtnsLayout.getLayoutParams()).setMargins( 0, 16, 0, 0 );
                mapBtnsLayout.requestLayout();
            }

            if ( container_noGPS.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ) {
                ((ViewGroup.MarginLayoutParams)container_noGPS.getLayoutParams()).setMargins( 0, sizeStatusBar, 0, 0 );
                container_noGPS.requestLayout();
            }
        } else if(container_noGPS.getVisibility() == View.VISIBLE && container_noInternet.getVisibility() == View.VISIBLE) {
            if ( mapBtnsLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ) {
                ((ViewGroup.MarginLayoutParams)mapBtnsLayout.getLayoutParams()).setMargins( 0, 16, 0, 0 );
                mapBtnsLayout.requestLayout();
            }

            if ( container_noGPS.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ) {
                ((ViewGroup.MarginLayoutParams)container_noGPS.getLayoutParams()).setMargins( 0, sizeStatusBar, 0, 0 );
                container_noGPS.requestLayout();
            }

            if ( container_noInternet.getLayoutParams() instanceof ViewGroup.MarginLayoutParams ) {
                ((ViewGroup.MarginLayoutParams)container_noInternet.getLayoutParams()).setMargins( 0, 0, 0, 0 );
                container_noInternet.requestLayout();
            }
        }
    }

    /**
     * Only builds the receiver; it receives nothing until registerReceiver runs in onResume.
     */
    private void startBroadcast(){
        mServiceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The location action is handled only when one of the two services is available;
                // both branches decode the extras in the same way.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                    if (intent.getAction().equals("action-new-location")) {
                        // Missing extras default to 0, so a fix without "acc" counts as perfectly
                        // accurate and passes the filter below.
                        double latitude = intent.getDoubleExtra("lat", 0);
                        double longitude = intent.getDoubleExtra("lng", 0);
                        long time = intent.getLongExtra("time", 0);
                        float acc = intent.getFloatExtra("acc", 0);
                        float speed = intent.getFloatExtra("speed", 0);
                        float bearing = intent.getFloatExtra("bearing", 0);
                        String provider = intent.getStringExtra("provider");


                        // Drops fixes with an accuracy radius over 50: for example, acc 72 returns
                        // here, while acc 12 goes on to update the map and the street label.
                        if (acc > 50) return;
                        // Anonymous MyLocation subclass whose instance initializer copies the
                        // decoded values in, because the constructor only takes the provider.
                        MyLocation location = new MyLocation(provider) {
                            {
                                setLatitude(latitude);
                                setLongitude(longitude);
                                setAccuracy(acc);
                                setSpeed(speed);
                                setTime(time);
                                setBearing(bearing);
                                setProvider(provider);

                            }
                        };

                       // Stored before the map update so the target button and later checks use
                       // this fix.
                       lastLocation = location;

                        locationMapUpdate(location);
                        checkMyLocation(location);

                    }
                } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS) {
                    if (intent.getAction().equals("action-new-location")) {
                        double latitude = intent.getDoubleExtra("lat", 0);
                        double longitude = intent.getDoubleExtra("lng", 0);
                        long time = intent.getLongExtra("time", 0);
                        float acc = intent.getFloatExtra("acc", 0);
                        float speed = intent.getFloatExtra("speed", 0);
                        float bearing = intent.getFloatExtra("bearing", 0);
                        String provider = intent.getStringExtra("provider");

                        Log.d( TAG, "Lat: " + latitude + " Lon: " + longitude + " Acc: " + acc + " Speed: " + speed );

                        if (acc > 50) return;
                        MyLocation location = new MyLocation(provider) {
                            {
                                setLatitude(latitude);
                                setLongitude(longitude);
                                setAccuracy(acc);
                                setSpeed(speed);
                                setTime(time);
                                setBearing(bearing);
                                setProvider(provider);

                            }
                        };
                        lastLocation = location;
                        locationMapUpdate(location);
                        checkMyLocation(location);

                    }
                }
                // Checked whatever the provider availability; ACTION_PARKINGS_UPDATE_FAILED is in
                // the filter but has no branch, so it changes nothing.
                if(intent.getAction().equals(ActiveParkingsWorker.ACTION_PARKINGS_UPDATE_OK)) {

                    activeParkingList = ParkingsPersistence_DAL.getParkings(getSharedPreferences(ParkingsPersistence_DAL.PARKING_PREFS, Context.MODE_PRIVATE));
                    setActiveTicketsLayout();
                }
            }
        };
    }

    /**
     * Labels the user's marker with the first street whose polygon contains the fix, or with the
     * not-covered text. The info window is shown only while buttonState is FOLLOW, so browsing the
     * map does not open it.
     */
    private void checkMyLocation(MyLocation myLocation) {
        //Check which street covers myLocation
        boolean locationExists = false;
        boolean isToShowInfo = buttonState == PickMapFragment.TrackUserState.FOLLOW;
        // With streets still null or empty, the fix always falls through to the not-covered label.
        if(streets != null && streets.size() > 0) {
            //Check if any of the areas covers MyLocation
            outer:
            for (Street_DTO street : streets) {
                // A street can have several polygons; the labelled break leaves both loops on the
                // first match, so overlapping streets resolve to the one earlier in the list.
                for (Street_DTO.Location location : street.getLocations()) {
                    // Geodesic containment test: for example, a fix inside a polygon of the second
                    // street stops the loop there and shows that street's name.
                    if (PolyUtil.containsLocation(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()), location.getPointsLatLng(), true)) {
                        locationExists = true;
                        if(isMapLoaded)
                            mapFragment.showMyLocationInfoWindow(street.getName(), "", isToShowInfo);
                        break outer;
                    }
                }
            }
        }

        //if location does not exist yet, it does not belong to any Area covered
        if(!locationExists) {
            // Uncovered positions, and all positions before streets load, show the not-covered
            // string.
            if(isMapLoaded)
                mapFragment.showMyLocationInfoWindow(getString(R.string.park_zone_not_covered), "", isToShowInfo);

        }
    }

    /**
     * Passes the current follow state along with the position, so the map decides whether to move
     * the camera.
     */
    private void locationMapUpdate(MyLocation location) {
        if (isMapLoaded) {
            mapFragment.updateButtonState(buttonState);
            mapFragment.drawMyLocation(location);
        }
    }

    /**
     * Whatever the request code, a granted fine location permission reruns the settings check,
     * which starts the location service. The permission map built above is not read afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        Log.d(TAG, "Permission callback called-------");
        if (requestCode == REQUEST_ID_GPS_PERMISSIONS) {
            final HashMap<String, Integer> perms = new HashMap<>();
            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++) {
                    perms.put(permissions[i], grantResults[i]);
                }
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            checkLocationConfiguration();
        }
    }

    /**
     * Applies the map style as soon as the map object exists; drawing waits for onMapLoaded.
     */
    @Override
    public void onMapReady() {
        mapFragment.loadMapStyle();
        Log.d(TAG, "drawRoute: COMPLETED");
    }

    /**
     * Marks the map as loaded, refreshes lastLocation, draws it and labels it, then fetches
     * streets if none are held yet. Streets are requested here, after load, so the fetch uses the
     * map's real visible bounds.
     */
    @Override
    public void onMapLoaded() {
        isMapLoaded = true;
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            lastLocation = Utils.getLastLocation(this, true);
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
            lastLocation = Utils.getLastLocation(this, true);
        }

        // Utils.getLastLocation can return null, for example before any fix; drawing is then left
        // to the first broadcast.
        if(lastLocation != null) {
            locationMapUpdate(lastLocation);
            checkMyLocation(lastLocation);
        }

        if(streets == null || streets.size() == 0){
            //get streets from the server
            getStreets();
        }
    }

    /**
     * Empty, so camera moves do not refetch streets; the list stays the one loaded for the bounds
     * in onMapLoaded.
     */
    @Override
    public void onCameraIdle() {

    }

    /**
     * Shows the bottom sheet for a street, fetching its fees first unless they are cached. The
     * loading overlay blocks input until the call returns. A failure hides the sheet and shows the
     * default error dialog. A successful response is cached even when it is empty, so later taps
     * on that street reuse it without a new request.
     */
    private void getLocationInfo(Street_DTO streetDto){
        streetId = streetDto.getId();
        providerID = streetDto.getProviderID();

        if(!streetFeesMap.containsKey(streetDto.getId())) {
            loadingLayout.setVisibility(View.VISIBLE);
            ParkWS_DAL.getLocationInfo(new GetStreetFeesListener() {
                @Override
                public void onGetStreetFees(List<StreetFee_DTO> fees) {
                    loadingLayout.setVisibility(View.GONE);
                    // Cached before the sheet opens, so confirmParking and moreInfo read this
                    // street's fees from the map.
                    streetFeesMap.put(streetDto.getId(), fees);
                    bottomSheetFrag.setLayout(getString(R.string.street_parking_confirm), streetDto.getName());
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }

                @Override
                public void onGetStreetFeesFail(String message) {
                    loadingLayout.setVisibility(View.GONE);
                    behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    DialogUtils.showDefaultErrorDialog(ParkActivity.this, getLayoutInflater());
                }
            }, streetId, providerID, null, this);
        } else {
            bottomSheetFrag.setLayout(getString(R.string.street_parking_confirm), streetDto.getName());
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Treats the argument as a position in streets, the list last loaded by getStreets, not as a
     * street's id.
     */
    @Override
    public Street_DTO getStreet(int streetId) {
        return streets.get(streetId);
    }

    @Override
    public void onMapClick() {

    }

    /**
     * A long press moves to NOTFOLLOWING and tests the pressed point against every street polygon.
     * The first match becomes selectedStreet: it is marked on the map and its fees are loaded into
     * the sheet. A point outside all polygons clears the selection and hides the sheet.
     */
    @Override
    public void onMapLongClick() {
        PickLatLng latLongMap = mapFragment.getPlaceLocation();
        if(mapFragment.getPlaceLocation() != null) {
            buttonState = PickMapFragment.TrackUserState.NOTFOLLOWING;
            targetIV.setVisibility( View.VISIBLE );
            boolean locationExists = false;

            //CHECK IF THE SELECTED LOCATION BELONGS TO A COVERED STREET
            if(streets != null && streets.size() > 0) {
                //check if any of the streets have a location polygon containing selected location
                outer:
                for (Street_DTO streetDto : streets) {
                    for (Street_DTO.Location location : streetDto.getLocations()) {
                        // The first polygon containing the point wins, the same order rule as
                        // checkMyLocation; nothing is selected before the map has loaded.
                        if (!streetDto.getLocations().isEmpty() && PolyUtil.containsLocation(new LatLng(latLongMap.getLatitude(), latLongMap.getLongitude()), location.getPointsLatLng(), true)) {
                            locationExists = true;
                            if (isMapLoaded) {
                                selectedStreet = streetDto;
                                mapFragment.drawSelectedPositionOnParkMap(streetDto.getName());
                                getLocationInfo(streetDto);
                            }
                            break outer;
                        }
                    }
                }
            }

            //CHECK IF LOCATION EXISTS
            if(!locationExists) {
                //if location does not exist yet, it does not belong to any Area covered
                if(isMapLoaded) {
                    // Clearing selectedStreet here means confirmParking and moreInfo only act on a
                    // street whose sheet was opened for it.
                    buttonState = PickMapFragment.TrackUserState.NOTFOLLOWING;
                    selectedStreet = null;
                    mapFragment.drawSelectedPositionOnParkMap(getString(R.string.park_zone_not_covered));
                    behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            }
        }
    }

    @Override
    public void showStopTrips(NearbyStop_DTO stop, boolean isOnePress) {

    }


    /**
     * Only a user drag stops following; camera moves made by the code leave buttonState as it is.
     */
    @Override
    public void onCameraMove(boolean isDragging) {
        if(isDragging) {
            buttonState = PickMapFragment.TrackUserState.NOTFOLLOWING;
            targetIV.setVisibility(View.VISIBLE);

        }
    }

    //BOTTOM SHEET CALLBACKS
    @Override
    public void onReady() {

    }

    @Override
    public void onShow() {

    }

    /**
     * Sends the selected street's id, name and provider to the new parking screen. Fees are added
     * only when this street's cached list is non-empty, so the next screen must cope without them.
     */
    @Override
    public void confirmParking() {
        Intent it = new Intent(this, NewParkingActivity.class);
        it.putExtra(NewParkingActivity.STREET_ID_KEY, selectedStreet.getId());
        it.putExtra(NewParkingActivity.STREET_NAME_KEY, selectedStreet.getName());
        it.putExtra(NewParkingActivity.PROVIDER_ID, selectedStreet.getProviderID());

        if(streetFeesMap != null) {
            List<StreetFee_DTO> fees = streetFeesMap.get(selectedStreet.getId());
            if(fees != null && !fees.isEmpty()) {
                it.putParcelableArrayListExtra(NewParkingActivity.STREET_FEE_KEY, new ArrayList<>(fees));
            }
        }

        startActivity(it, ActivityOptions.makeCustomAnimation(this,
                R.anim.slide_up_faster,
                R.anim.fade_none)
                .toBundle());
    }

    /**
     * Opens the street info screen only when non-empty fees are cached for selectedStreet; an
     * empty cached response shows the default error dialog instead.
     */
    @Override
    public void moreInfo() {
        List<StreetFee_DTO> fees = streetFeesMap.get(selectedStreet.getId());
        if(fees != null && !fees.isEmpty()) {
            Intent it = new Intent(this, StreetInfoActivity.class);
            it.putExtra(StreetInfoActivity.STREET_NAME_KEY, selectedStreet.getName());
            it.putParcelableArrayListExtra(StreetInfoActivity.STREET_FEE_KEY, new ArrayList<>(fees));

            startActivity(it, ActivityOptions.makeCustomAnimation(this,
                    R.anim.slide_up_faster,
                    R.anim.fade_none)
                    .toBundle());
        } else {
            DialogUtils.showDefaultErrorDialog(this, getLayoutInflater());
        }
    }

    @Override
    public void updateCompass(float azimuth){}

    @Override
    public void onClickMicromobility( Micromobility_DTO micromobility ) {

    }

    @Override
    public void onInfoWindowClick( int tripId ) {

    }

    @Override
    public void onClickPolyline( int tripId ) {

    }

    @Override
    public void onClickEndMicromobility( EndRideInfo_DTO.Location endRideLocationDTO ) {

    }

    @Override
    public void openStops() {

    }

    @Override
    public void getPlace( Place_DTO.MyPlace place ) {

    }

    @Override
    public void onMarkerClick() {

    }
}
