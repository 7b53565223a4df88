/*
 * Runs the live-trip screen for a scheduled activity, with one swipeable card per stop of the
 * route's first transit leg shown beneath a map. The map and location stack come from Google Play
 * services when available and from Huawei Mobile Services otherwise. ActivityNavigation_DAL
 * reports stop progress, the detected route, location updates and alerts through listener
 * callbacks, and a bound foreground location service provides background fixes. A three-state
 * tracking mode, shown on the compass button, decides whether the camera follows the user, stays
 * north-up or is left where the user moved it. Because fragment transactions and activity launches
 * are unsafe after onPause, dialogs and trip closing are held in pending flags and replayed in
 * onResume.
 */
package belnolor.belnolor.explore.trip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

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
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import belnolor.locationservice.MyLocationService;
import belnolor.locationservice.MyLocationServiceHuawei;
import belnolor.belnolor.MainActivity;
import belnolor.belnolor.PreferenceUtils;
import belnolor.belnolor.R;
import belnolor.belnolor.adapters.MainPagerAdapter;
import belnolor.belnolor.dialogs.DefaultDialogFragment;
import belnolor.belnolor.dialogs.EndTripDialogFragment;
import belnolor.belnolor.explore.TicketsActivity;
import belnolor.belnolor.explore.dtos.ScheduledActivityFare_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.explore.viewModel.ScheduledActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonScheduledActivityViewModelFactory;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.home.park.dto.Street_DTO;
import belnolor.belnolor.home.trip.TrackUserSettings;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.pickMaps.PickMapType;
import belnolor.belnolor.pickMaps.PickMapWrapper;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.pickPlaces.PickPlaceFragment;
import belnolor.belnolor.pickPlaces.PickPlaceType;
import belnolor.belnolor.pickPlaces.PickPlaceWrapper;
import belnolor.belnolor.profile.dtos.Notifications;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.trip.ActivityNavigationListener;
import belnolor.belnolor.trip.ActivityNavigation_DAL;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.NavigationNotification;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.trip.TripPersistence_DAL;
import belnolor.belnolor.utils.Compass.MyCompassAssistant;
import belnolor.belnolor.utils.NotificationsUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.TripViewPager;
import belnolor.belnolor.utils.Utils;

public class TripActivity extends PickActivity implements TabLayout.OnTabSelectedListener, TripListener, ActivityNavigationListener, EndTripDialogFragment.EndTripListener, DefaultDialogFragment.DefaultDialogListener, MyCompassAssistant.CompassAssistantListener, PickMapListener, LocationPermissionDialog.LocationDialogListener {
    /**
     * Duration in milliseconds shared by hideShowView and the bottom-margin animation built by
     * expandMapView, so the cards and the map move in step.
     */
    private static final int ANIM_DURATION = 400;
    /**
     * Dialog id given to DefaultDialogFragment and matched in onPositiveClick; confirming a dialog
     * with this id switches the screen into the arrived state.
     */
    private static int DIALOG_ARRIVED_DESTINATION = -100;
    /**
     * Dialog id for the get-off-at-next-stop dialog; onPositiveClick has no branch for it, so
     * confirming that dialog changes no state here.
     */
    private static int DIALOG_GET_OFF = -101;
    /**
     * Intent extra keys for the trip launch. onCreate reads the route index and starting stop with
     * the literals "route" and "startAt", which match these values.
     */
    public static String EXTRA_HAS_STOP_NEARBY = "stopNearby";
    public static String EXTRA_ROUTE = "route";
    public static String EXTRA_START_AT = "startAt";
    public static final int REQUEST_ID_GPS_PERMISSIONS = 2;
    private static String TAG = "TripActivity";
    /**
     * TRIP_EXTRA is read in onCreate, and the ticket button is shown only when its value equals
     * TRIP_BOUGHT.
     */
    public static String TRIP_BOUGHT = "bought";
    public static String TRIP_EXTRA = "tripExtra";
    public static String TRIP_FOLLOW = "follow";
    /**
     * When TRIP_STATE_EXTRA equals TRIP_STATE_FROM_NOTIFICATION, onCreate restores the persisted
     * trip and onMapReady re-attaches this activity as the navigation listener.
     */
    public static String TRIP_STATE_ARRIVED_FROM_NOTIFICATION = "arrivedFromNotification";
    public static String TRIP_STATE_EXTRA = "tripStateExtra";
    public static String TRIP_STATE_FROM_NOTIFICATION = "fromNotification";
    /**
     * Scheduled activity taken from the singleton view model; its fares drive ticket analytics and
     * its departure and arrival times are read on startup and on service binding.
     */
    private ScheduledActivity_DTO activity;
    private MainPagerAdapter adapter;
    private MyCompassAssistant compassAssistant;
    private ImageView compassIV;
    private FrameLayout container;
    private ConstraintLayout container_noGPS;
    private ConstraintLayout container_noInternet;
    private MyLocation currentStopClosest;
    private DefaultDialogFragment defaultDialogFragment;
    /**
     * Departure time with time zone, read once in onCreate.
     */
    private Date departureTime;
    private View expandableView;

    private RotateAnimation ra;
    private ImageView endIV;
    /**
     * Chooses trip_leg_max_height over trip_leg_min_height as the map's collapsed bottom margin in
     * onMapClick and onPositiveClick.
     */
    private boolean expanded = false;
    private FrameLayout mapContainer;
    private ConstraintLayout mapBtnsLayout;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Trip start time taken from the navigation state in onCreate.
     */
    private Date tripStarted;
    private ImageView inspectionIV;
    private List<Marker> intermediateStopMarkers;

    private GoogleMap mMap;
    private Circle mAccCircle;
    private Marker mPositionMarker;
    /**
     * Bound location service, set in onServiceConnected; every stop or unbind call is guarded by
     * mBound.
     */
    private MyLocationService mService;
    /**
     * Both receivers are built in startBroadcast; isRegistered and isFinishRegistered record
     * whether each is registered so unregistering happens at most once.
     */
    private BroadcastReceiver mServiceBroadcastReceiver;
    private BroadcastReceiver mFinishBroadcastReceiver;
    /**
     * Builder for the foreground-service notification, rebuilt on binding and in
     * updateServiceNotification.
     */
    private NotificationCompat.Builder serviceBuilder;
    private TabLayout tabLayout;
    private TripViewPager viewPager;
    private Route_DTO route;
    private RelativeLayout tablayoutContainer;
    private ActivityNavigation_DAL navigationDal;
    private RouteLeg_DTO legDTO;
    /**
     * Empty means no trip-state extra was passed; onMapReady clears it after handling
     * TRIP_STATE_FROM_NOTIFICATION so that handling happens once.
     */
    private String tripStateExtra = "";
    /**
     * Most recent accepted fix. It is seeded from Utils.getLastLocation in onCreate and replaced
     * by locationUpdate and by service broadcasts that have accuracy of 50 m or better.
     */
    private MyLocation lastLocation;
    /**
     * Maps a tab position to its stop index. setupViewPager adds one tab per stop, so the map is
     * the identity, for example {0:0, 1:1, 2:2}.
     */
    private Map<Integer, Integer> tabsLegMap = new HashMap<>();
    /**
     * Maps a stop index to its tab positions. Each list built by setupViewPager holds one entry,
     * so the compass checks pass on size() == 1 and changeViewPagerToDefault uses get(0).
     */
    private Map<Integer, List<Integer>> legTabsMap = new HashMap<>();
    /**
     * Tab position to whether its card fragment has reported itself created; setupViewPager starts
     * each at false and fragmentCreated and fragmentPaused toggle it.
     */
    private Map<Integer, Boolean> legFragmentsCreated = new HashMap<>();
    private PickPlaceFragment placeType;
    /**
     * True from onPause until onResume. While set, closeTrip, the end-trip click and
     * showTripDialog only record pending flags instead of touching fragments.
     */
    private boolean mIsStateAlreadySaved = false;
    private boolean mPendingShowDialog = false;
    private boolean mPendingEndTripDialog = false;
    private boolean mBound = false;
    private boolean isRegistered = false;
    private boolean isFinishRegistered = false;
    /**
     * Index of the chosen route from the launch extras, -1 when absent; it is passed to
     * ActivityNavigation_DAL.getInstance.
     */
    private int routeIndex = -1;
    private int startAt = 0;

    /**
     * Launch flag passed to ActivityNavigation_DAL.getInstance.
     */
    private boolean hasAnotherStopNearby = false;

    /**
     * Starts true, so the first successful connectivity check changes nothing. Only a change from
     * disconnected back to connected hides the banner and re-lays out the buttons.
     */
    private boolean isConnected = true;
    /**
     * These two flags record which banner is showing; colorChange reads them to pick the status
     * bar colour.
     */
    private boolean changeColorGPS = false;
    private boolean changeColorInternet = false;


    /**
     * Guards registration of internetReceiver so that onResume and onPause pair their register and
     * unregister calls.
     */
    private boolean isConnectionReceiverRegistered = false;
    private boolean mLocationPermGranted = false;
    private Notifications notifications;

    /**
     * Service intent whose class, MyLocationService or MyLocationServiceHuawei, is picked in
     * onCreate to match the available mobile services.
     */
    private Intent myLocationService;
    /**
     * Map fragment from PickMapWrapper for the detected provider; every map drawing and camera
     * call goes through it.
     */
    PickMapFragment mapFragment;

    /**
     * Status bar height in pixels, used as the top margin of whichever banner sits at the top in
     * resizeLayout.
     */
    private int sizeStatusBar = 0;

    /**
     * Rebuilds the service notification with new text and posts it under the same id used when the
     * service was started in the foreground, so it replaces the current one instead of adding
     * another.
     */
    private void updateServiceNotification(String title, String message) {
        this.serviceBuilder = NotificationsUtils.createServiceNotification(getString(R.string.pick_back_channel), title, message, NotificationManager.IMPORTANCE_DEFAULT, 0, this);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            mNotificationManager.notify(64, this.serviceBuilder.build());
        }
    }

    /**
     * On binding, the service is moved to the foreground with a notification titled with
     * not_trip_place, and only then is mBound set. All later stop and unbind paths depend on
     * mBound.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            MyLocationService.MyLocationBinder binder = (MyLocationService.MyLocationBinder) service;
            TripActivity.this.mService = binder.getService();
            SimpleDateFormat currentDate = new SimpleDateFormat("HH:mm");
            Date arrivalTime = TripActivity.this.activity.getArrivalTime().getDateWithTz();
            TripActivity.this.serviceBuilder = NotificationsUtils.createServiceNotification(TripActivity.this.getString(R.string.pick_back_channel), TripActivity.this.getString(R.string.not_trip_place), "", NotificationManager.IMPORTANCE_DEFAULT, 0, TripActivity.this);
            // The service is put in the foreground before mBound becomes true, so any code that
            // sees mBound can call stopServiceForeground.
            TripActivity.this.mService.startServiceForeground(64, TripActivity.this.serviceBuilder.build());
            TripActivity.this.mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps its last reference, so callers must check
            // mBound rather than test mService for null.
            TripActivity.this.mBound = false;
        }
    };
    private int currentStop = 0;
    private int currentStopClosestCoordinateIndex = 0;

    private boolean shouldShowTrackingButton = true;
    private boolean mapExtended = false;
    private int legToValidate = 0;

    private boolean isGPSReceiverRegistered = false;

    private TextView loadingMessageTV;
    private LinearLayout loadingLayout;

    private ImageView ticketIV;
    private TextView openGateTV;

    private FrameLayout openGateLayout;

    /**
     * Registered for connectivity changes only between onResume and onPause; each broadcast
     * re-runs checkConnectionInternet.
     */
    private BroadcastReceiver internetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            TripActivity.this.checkConnectionInternet();
        }
    };

    /**
     * Reacts to location provider changes. With fine location granted (0 is
     * PackageManager.PERMISSION_GRANTED), a disabled GPS provider shows the banner, and an enabled
     * one hides it and starts the location service.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {
                if (ContextCompat.checkSelfPermission(TripActivity.this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                    LocationManager statusCheck = (LocationManager) TripActivity.this.getSystemService(Context.LOCATION_SERVICE);
                    // "gps" is the LocationManager GPS provider name.
                    if (!statusCheck.isProviderEnabled("gps")) {
                        TripActivity.this.container_noGPS.setVisibility(View.VISIBLE);
                        TripActivity.this.changeColorGPS = true;
                        // Tapping the banner runs the location settings check, which can open the
                        // system resolution dialog with request code 111.
                        TripActivity.this.container_noGPS.setOnClickListener(view -> TripActivity.this.checkLocationConfiguration());
                    } else {
                        TripActivity.this.container_noGPS.setVisibility(View.GONE);
                        TripActivity.this.changeColorGPS = false;
                        TripActivity.this.startMyLocationService();
                    }
                }
                // The status bar colour and margins are refreshed even without permission, so they
                // match the banner state as it stands.
                TripActivity.this.colorChange();
                TripActivity.this.resizeLayout();
            }
        }
    };
    /**
     * Angle the compass image was last left at. Each RotateAnimation starts from it, so successive
     * rotations chain instead of jumping back to zero.
     */
    private float mCurrentDegree = 0.0f;

    /**
     * Mode to restore when the user taps the compass after a gesture or tab change switched
     * tracking to NOTFOLLOWING.
     */
    private TrackUserState previousButtonState = TrackUserState.FOLLOW;
    private TrackUserState buttonState = TrackUserState.FOLLOW;

    /**
     * Camera settings for each following mode. onCreate fills it with walking presets, and
     * setCurrentViewingMode later replaces both entries.
     */
    private Map<TrackUserState, TrackUserSettings> settingsForButtonState = new HashMap<>();
    /**
     * Set in onMapReady; tab selection, route drawing and location updates skip map work until
     * then.
     */
    private boolean isMapLoaded = false;

    /**
     * Passed to every drawArrow call.
     */
    private boolean noSensors = false;
    /**
     * Time onPause ran after arrival, or -1 when the screen has not gone to the background since
     * arriving; onResume uses it to close a trip left in the background for too long.
     */
    private long appOnBackgTimestamp = -1;
    /**
     * Set when the arrival dialog is confirmed. Afterwards map taps are ignored, the position
     * marker is no longer animated and the end button closes the trip directly.
     */
    private boolean arrived = false;
    /**
     * Counter passed to each new notification builder, incremented per notification and reset to 0
     * in onResume.
     */
    private int numMessages = 0;

    /**
     * Set by tripEndedNotification so that closeTrip asks MainActivity to show the end-trip
     * notification.
     */
    private boolean forcedEndTrip = false;

    /**
     * Set by closeTrip while state is saved; onResume then closes the trip before doing anything
     * else.
     */
    private boolean mPendingCloseTrip = false;
    private boolean isAnimating = false;

    /**
     * Treats the device as online when either the mobile or the Wi-Fi network reports CONNECTED.
     * Any exception is printed, and the banners are left as they were.
     */
    private void checkConnectionInternet() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED || cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                if (!this.isConnected) {
                    this.isConnected = true;
                    this.container_noInternet.setVisibility(View.GONE);
                    this.changeColorInternet = false;
                    resizeLayout();
                }
                System.out.println("CONNECTED TO WIFI AQUII");
            } else {
                // This branch runs on every offline check, so while offline the banner and margins
                // are reapplied every 5 s until a check succeeds.
                this.isConnected = false;
                this.container_noInternet.setVisibility(View.VISIBLE);
                this.changeColorInternet = true;
                resizeLayout();
                // Poll again until the connection comes back
                new Handler().postDelayed(new Runnable() {
                    public final void run() {
                        TripActivity.this.checkConnectionInternet();
                    }
                }, 5000);
            }
            // Runs on both paths so the status bar colour always matches the banner flags after a
            // check.
            colorChange();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The status bar colour follows the banners. The GPS banner takes precedence over the internet
     * one, and with neither shown the bar is transparent. A banner clears only the light status
     * bar bit, while the transparent bar replaces all visibility flags with the set used in
     * onCreate.
     */
    public void colorChange() {
        Window window = getWindow();
        window.clearFlags(67108864);
        window.addFlags(Integer.MIN_VALUE);
        View decorView = getWindow().getDecorView();
        // The current flags are read first so that the banner branches clear only the
        // light-status-bar bit. For example, LIGHT_STATUS_BAR | LAYOUT_FULLSCREEN becomes
        // LAYOUT_FULLSCREEN.
        int flags = decorView.getSystemUiVisibility();

        if(this.changeColorGPS){
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            decorView.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }else if(this.changeColorInternet){
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.grey));
            decorView.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }else if(this.changeColorGPS && this.changeColorInternet){
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            decorView.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }else {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparentColor));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }


    /**
     * Places the map buttons and the two banners according to which banners are visible. With no
     * banner, the buttons sit one status bar height down. With one banner, that banner takes the
     * status bar offset and the buttons get 16 px. With both, the GPS banner takes the offset and
     * the internet banner gets 0. In every case the compass gets 8 px when the ticket button is
     * hidden. setMargins takes pixels.
     */
    private void resizeLayout(){
        if(this.container_noInternet.getVisibility() == View.VISIBLE && this.container_noGPS.getVisibility() == View.GONE){
            if (this.mapBtnsLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.mapBtnsLayout.getLayoutParams();
                marginLayoutParams.setMargins(0, 16, 0, 0);
                this.mapBtnsLayout.requestLayout();
            }

            if (this.container_noInternet.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.container_noInternet.getLayoutParams();
                marginLayoutParams.setMargins(0, this.sizeStatusBar, 0, 0);
                this.container_noInternet.requestLayout();
            }

            if(this.ticketIV.getVisibility() == View.GONE){
                if (this.compassIV.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.compassIV.getLayoutParams();
                    marginLayoutParams.setMargins(0, 8, 0, 0);
                    this.compassIV.requestLayout();
                }
            }
        }else if(this.container_noInternet.getVisibility() == View.GONE && this.container_noGPS.getVisibility() == View.GONE){
            if (this.mapBtnsLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.mapBtnsLayout.getLayoutParams();
                marginLayoutParams.setMargins(0, this.sizeStatusBar, 0, 0);
                this.mapBtnsLayout.requestLayout();
            }

            if(this.ticketIV.getVisibility() == View.GONE){
                if (this.compassIV.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.compassIV.getLayoutParams();
                    marginLayoutParams.setMargins(0, 8, 0, 0);
                    this.compassIV.requestLayout();
                }
            }
        }else if(this.container_noGPS.getVisibility() == View.VISIBLE && this.container_noInternet.getVisibility() == View.GONE){

            if (this.mapBtnsLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.mapBtnsLayout.getLayoutParams();
                marginLayoutParams.setMargins(0, 16, 0, 0);
                this.mapBtnsLayout.requestLayout();
            }

            if (this.container_noGPS.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.container_noGPS.getLayoutParams();
                marginLayoutParams.setMargins(0, this.sizeStatusBar, 0, 0);
                this.container_noGPS.requestLayout();
            }else {
                // If the GPS banner lacks margin params, the compass adjustment for this case is
                // skipped as well.
                return;
            }

            if(this.ticketIV.getVisibility() == View.GONE){
                if (this.compassIV.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.compassIV.getLayoutParams();
                    marginLayoutParams.setMargins(0, 8, 0, 0);
                    this.compassIV.requestLayout();
                }
            }
        }else if(this.container_noGPS.getVisibility() == View.VISIBLE && this.container_noInternet.getVisibility() == View.VISIBLE){
            if (this.mapBtnsLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.mapBtnsLayout.getLayoutParams();
                marginLayoutParams.setMargins(0, 16, 0, 0);
                this.mapBtnsLayout.requestLayout();
            }

            if (this.container_noGPS.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.container_noGPS.getLayoutParams();
                marginLayoutParams.setMargins(0, this.sizeStatusBar, 0, 0);
                this.container_noGPS.requestLayout();
            }

            if (this.container_noInternet.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.container_noInternet.getLayoutParams();
                marginLayoutParams.setMargins(0, 0, 0, 0);
                this.container_noInternet.requestLayout();
            }

            if(this.ticketIV.getVisibility() == View.GONE){
                if (this.compassIV.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.compassIV.getLayoutParams();
                    marginLayoutParams.setMargins(0, 8, 0, 0);
                    this.compassIV.requestLayout();
                }
            }
        }
    }

    /**
     * The map is ready. The style is loaded first, the user arrow and north-up tracking are drawn
     * when a fix already exists, the route is drawn, and when the screen was opened from a
     * notification the listener is attached again.
     */
    @Override
    public void onMapReady() {
        this.isMapLoaded = true;

        this.mapFragment.loadMapStyle();

        if (this.lastLocation != null) {
            this.mapFragment.drawArrow(this.lastLocation, this.noSensors, this.currentStop, 1, this.legDTO);
            trackUser();
        }

        if (this.route != null) {
            mapFragment.drawRouteActivity(true, -1, this.legDTO);
        }

        if (!this.tripStateExtra.equals("")) {
            if (this.tripStateExtra.equals(TRIP_STATE_FROM_NOTIFICATION)) {
                // The extra is cleared before the listener is set, so a second onMapReady does not
                // repeat this.
                this.tripStateExtra = "";
                this.navigationDal.setListener(this);
            }
        }


        Log.d(TAG, "drawRoute: COMPLETED NEW");
    }

    @Override
    public void onMapLoaded() {

    }

    /**
     * A user gesture turns tracking off, remembers the mode it interrupted and shows the target
     * icon. The compass listener then restores that mode. Camera moves not caused by a gesture
     * reinstall the same default listener that onCreate sets.
     */
    @Override
    public void onCameraMove(boolean isGesture) {
        if (isGesture) {
            Log.d("FROM GESTURE", String.valueOf(isGesture));
            compassIV.setImageResource(R.mipmap.target);
            Log.d("ESTADO PREVIUS", String.valueOf(previousButtonState));
            Log.d("ESTADO ATUAL", String.valueOf(buttonState));
            if (buttonState.equals(TrackUserState.FOLLOW)) {
                previousButtonState = buttonState;
                buttonState = TrackUserState.NOTFOLLOWING;
                Log.d("BTN STATE NO LABEL", String.valueOf(previousButtonState));
            } else if (buttonState.equals(TrackUserState.FIXEDNORTH)) {
                previousButtonState = buttonState;
                buttonState = TrackUserState.NOTFOLLOWING;
                Log.d("BTN STATE NO LABEL", String.valueOf(previousButtonState));
            }

            // Restores the mode interrupted by the gesture. With FOLLOW remembered,
            // userLocationButtonAction sees NOTFOLLOWING, takes its else branch and returns to
            // FOLLOW, and the pager returns to the current stop. With FIXEDNORTH remembered,
            // changeViewPagerToDefault sets FIXEDNORTH. When NOTFOLLOWING itself is remembered,
            // neither branch runs.
            compassIV.setOnClickListener(view -> {
                if (previousButtonState.equals(TrackUserState.FOLLOW)) {
                    userLocationButtonAction();
                    tabLayout.setScrollPosition(currentStop, 0.0f, true);
                    viewPager.setCurrentItem(currentStop);

                    compassIV.setImageResource(R.mipmap.compassnorth);

                    Log.d("FOLOW RECENTRED NOLABEL", previousButtonState.toString());
                    Log.d(" BT FOLOW RECENTNOLABEL", buttonState.toString());
                } else if (previousButtonState.equals(TrackUserState.FIXEDNORTH)) {
                    changeViewPagerToDefault(currentStop);
                    setButtonLayout();
                    compassIV.setImageResource(R.mipmap.compassnorth);
                    Log.d("NORTH RECENTRED NOLABEL", previousButtonState.toString());
                    Log.d(" BT FOLOW RECENTNOLABEL", buttonState.toString());
                }
            });
            mapFragment.currentZoom();
        }else {
            // If the pager shows the current stop's tab, the tap toggles FOLLOW and FIXEDNORTH.
            // Otherwise it returns the pager to that stop's first tab in north-up mode.
            this.compassIV.setOnClickListener(view -> {
                if (tabsLegMap.containsKey(viewPager.getCurrentItem()) && tabsLegMap.get(viewPager.getCurrentItem()) == currentStop &&
                        (legTabsMap.get(currentStop).size() == 1 || viewPager.getCurrentItem() == legTabsMap.get(currentStop).get(1))) {
                    compassIV.setImageResource(R.mipmap.compassnorth);
                    userLocationButtonAction();
                } else {
                    changeViewPagerToDefault(currentStop);
                    compassIV.setImageResource(R.mipmap.compassnorth);
                }
            });
        }
    }

    /**
     * Rotates the compass image to the negated angle about its centre over 500 ms, starting from
     * mCurrentDegree. fillAfter keeps the final angle. For example, from 0 a call with -45 turns
     * the icon from 0° to 45°.
     */
    private void animateCompass(float degrees){
        float rotate = -degrees;

        RotateAnimation ra = new RotateAnimation(this.mCurrentDegree, rotate, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(500);
        ra.setFillAfter(true);
        this.compassIV.startAnimation(ra);
        this.mCurrentDegree = rotate;
    }

    @Override
    public void onMapClick() {
        // Ignored after arrival. Otherwise each tap toggles between a full-height map, with the
        // cards hidden and a bottom margin of 0, and a map that ends above the card. For example,
        // expanding animates the bottom margin from the min card height down to 0.
        if(!arrived){
            if (this.mapExtended) {
                hideShowView(this.container, false);
                expandMinimizeMap(this.mapContainer, this.mapBtnsLayout, 0, (int) (this.expanded ? getResources().getDimension(R.dimen.trip_leg_max_height) : getResources().getDimension(R.dimen.trip_leg_min_height)));
            } else {
                this.mFirebaseAnalytics.logEvent("tripMap_clicked", new Bundle());
                hideShowView(this.container, true);
                expandMinimizeMap(this.mapContainer, this.mapBtnsLayout, (int) (this.expanded ? getResources().getDimension(R.dimen.trip_leg_max_height) : getResources().getDimension(R.dimen.trip_leg_min_height)), 0);
            }
            this.mapExtended = !this.mapExtended;
        }
    }

    /**
     * Of the compass assistant callbacks, only updateCompass does anything; it rotates the icon.
     * The others are left empty.
     */
    @Override
    public void onNoSensors() {
    }

    @Override
    public void onNewDegreesToNorth(float degressToNorth) {
    }

    @Override
    public void onNewSmoothedDegreesToNorth(float smoothedDegreesToNorth) {
    }

    @Override
    public void updateCompass(float degrees) {
        animateCompass(degrees);
    }

    @Override
    public void onShow() {
    }

    /**
     * legIndex is used directly as a pager page, which holds because each stop has exactly one tab
     * at the same position.
     */
    @Override
    public void onInfoWindowClick(int legIndex) {
        this.viewPager.setCurrentItem(legIndex);
    }

    @Override
    public void onMarkerClick() {

    }

    /**
     * Called from LocationPermissionDialog; requests fine location again if it is still missing.
     */
    @Override
    public void turnLocation() {
        checkAndRequestPermissionsGPS();
    }

    @Override
    public void dismissDialog(AlertDialog alertDialog) {
        alertDialog.dismiss();
    }

    @Override
    public void onCompassStarted() {
    }

    @Override
    public void onCompassStopped() {
    }

    @Override
    public void onMapLongClick() {
    }

    /**
     * Builds the trip screen. Launch order matters here: the map fragment and location stack are
     * chosen before startMyLocationService uses them, and the pager is built only once the
     * navigation state gives a route.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // finish() does not return from onCreate, so setup returns here for an EXIT intent.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            // An EXIT intent closes the screen before any layout, service or receiver is set up.
            finish();
            return;
        }
        setContentView(R.layout.activity_trip_sightseeing);
        // Draws the layout under a transparent status bar with dark icons; colorChange restores
        // this same flag set when no banner is shown.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Google Play services are tried first and Huawei Mobile Services second. The map
        // fragment, place helper and service class always come from the same provider.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if(result == ConnectionResult.SUCCESS){
            mapFragment = PickMapWrapper.getPickMap(PickMapType.GOOGLE_MAP);
            placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.GOOGLE_PLACE);
            myLocationService = new Intent(this, MyLocationService.class);
        }else{
            HuaweiApiAvailability huawei_result = HuaweiApiAvailability.getInstance();
            int huawei_hms = huawei_result.isHuaweiMobileServicesAvailable(this);
            if(huawei_hms== com.huawei.hms.api.ConnectionResult.SUCCESS){
                mapFragment = PickMapWrapper.getPickMap(PickMapType.HUAWEY_MAP);
                placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.HUAWEY_PLACE);
                myLocationService = new Intent(this, MyLocationServiceHuawei.class);
            }
        }
        fragmentTransaction.replace(R.id.mapContainer, mapFragment);
        fragmentTransaction.commit();

        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // The location service is started before the receivers are created, using the intent
        // chosen above.
        startMyLocationService();
        startBroadcast();
        registerFinishReceiver();

        this.sizeStatusBar = getStatusBarHeight();

        // Initial presets only; trackUser and changeViewPagerToDefault later install transitClose
        // for FIXEDNORTH through setCurrentViewingMode.
        this.settingsForButtonState.put(TrackUserState.FOLLOW, TrackUserSettings.walkingWithHeading());
        this.settingsForButtonState.put(TrackUserState.FIXEDNORTH, TrackUserSettings.walkingWithoutHeading());

        this.lastLocation = Utils.getLastLocation(this, false);

        this.endIV = (ImageView) findViewById(R.id.endIV);
        // While state is saved, the click only sets a pending flag that onResume replays with
        // performClick. Before arrival it shows the end-trip confirmation, replacing any earlier
        // one. After arrival it closes the trip at once.
        this.endIV.setOnClickListener(view -> {
            if(this.mIsStateAlreadySaved){
                this.mPendingEndTripDialog = true;
            }else {
                if(!arrived){
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("endTripDialog");
                    EndTripDialogFragment newFragment = EndTripDialogFragment.newInstance(false, null, false, true, false);
                    if (prev != null) {
                        transaction.remove(prev);
                    }
                    // The dialog's transaction goes on the back stack, so back removes the dialog
                    // first.
                    transaction.addToBackStack(null);
                    newFragment.show(transaction, "endTripDialog");
                }else {
                    closeTrip();
                }
            }
        });

        this.container_noGPS = (ConstraintLayout) findViewById(R.id.container_noGPS);

        this.container_noInternet = (ConstraintLayout) findViewById(R.id.container_noInternet);


        this.ticketIV = (ImageView) findViewById(R.id.ticketIV);
        // Logs one ticket_viewed event per fare, then opens the tickets screen.
        this.ticketIV.setOnClickListener(view -> {

            for (ScheduledActivityFare_DTO fare : TripActivity.this.activity.getFares()) {
                Bundle bundle = new Bundle();
                bundle.putString("where", "live");
                bundle.putString("ticketID", fare.getTicketId());
                TripActivity.this.mFirebaseAnalytics.logEvent("ticket_viewed", bundle);
            }

            startActivity(new Intent(TripActivity.this, TicketsActivity.class));

            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);

        });

        this.viewPager = (TripViewPager) findViewById(R.id.viewPager);
        this.viewPager.setOnSwipeListener(() -> mFirebaseAnalytics.logEvent("legCard_swiped", new Bundle()));
        this.tablayoutContainer = (RelativeLayout) findViewById(R.id.tabLayoutContainer);
        this.tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // Ties tab i to page i. tabsLegMap, legTabsMap and onTabSelected's position checks rely on
        // this one-to-one link.
        this.tabLayout.setupWithViewPager(this.viewPager);
        this.tabLayout.addOnTabSelectedListener(this);

        this.container = (FrameLayout) findViewById(R.id.container);
        Bundle extras = getIntent().getExtras();

        if (extras.containsKey(TRIP_STATE_EXTRA)) {
            this.tripStateExtra = extras.getString(TRIP_STATE_EXTRA);
        }

        // The ticket button is shown only for a bought trip.
        this.ticketIV.setVisibility(extras.getString(TRIP_EXTRA).equals(TRIP_BOUGHT) ? View.VISIBLE : View.GONE);

        this.routeIndex = extras.getInt("route", -1);
        this.startAt = extras.getInt("startAt", 0);
        this.hasAnotherStopNearby = extras.getBoolean(EXTRA_HAS_STOP_NEARBY, false);

        // The singleton factory hands every screen the same view model instance, so the activity
        // selected earlier is read here.
        SingletonScheduledActivityViewModelFactory modelFactory = new SingletonScheduledActivityViewModelFactory(ScheduledActivityViewModel.getInstance());
        this.activity = new ViewModelProvider(this, modelFactory).get(ScheduledActivityViewModel.class).getActivity();
        this.departureTime = this.activity.getDepartureTime().getDateWithTz();

        this.mapContainer = (FrameLayout) findViewById(R.id.mapContainer);

        this.mapBtnsLayout= (ConstraintLayout) findViewById(R.id.mapBtnsLayout);

        this.compassIV = (ImageView) findViewById(R.id.compassIV);
        // Example: with currentStop 2 and the pager on page 2, legTabsMap.get(2) is [2] with size
        // 1, so the tap toggles the tracking mode. With the pager on page 4, the tap jumps back to
        // page 2 in north-up mode.
        this.compassIV.setOnClickListener(view -> {
            if (TripActivity.this.tabsLegMap.containsKey(viewPager.getCurrentItem()) && TripActivity.this.tabsLegMap.get(TripActivity.this.viewPager.getCurrentItem()) == currentStop &&
                    (legTabsMap.get(currentStop).size() == 1 || viewPager.getCurrentItem() == legTabsMap.get(currentStop).get(1))) {
                compassIV.setImageResource(R.mipmap.compassnorth);
                userLocationButtonAction();
            } else {
                changeViewPagerToDefault(currentStop);
                compassIV.setImageResource(R.mipmap.compassnorth);
            }
        });


        this.openGateTV = (TextView) findViewById(R.id.openGateTV);

        this.openGateLayout = (FrameLayout) findViewById(R.id.openGateLayout);
        this.openGateLayout.setVisibility(View.GONE);

        this.inspectionIV = (ImageView) findViewById(R.id.inspectionIV);
        this.inspectionIV.setVisibility(View.GONE);



        // Opened from a notification: the trip is restored from its persisted state in
        // ACTIVITY_TRIP_PREFS, and its first transit leg becomes the shown leg.
        if (!this.tripStateExtra.equals("")) {
            if (this.tripStateExtra.equals(TRIP_STATE_FROM_NOTIFICATION)) {
                this.navigationDal = TripPersistence_DAL.getLiveActivityTrip(this.activity, getSharedPreferences(TripPersistence_DAL.ACTIVITY_TRIP_PREFS, Context.MODE_PRIVATE), this);
                if (this.navigationDal != null) {
                    this.navigationDal.setListener(this);
                    this.route = this.navigationDal.tripRoute();
                    if (this.route != null) {
                        this.legDTO = this.route.getTransitLegs().get(0);
                    }
                }
            }
        }

        this.loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
        this.loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        this.loadingMessageTV= (TextView) findViewById(R.id.loadingMessageTV);
        this.loadingMessageTV.setText(getString(R.string.processing));
        this.loadingMessageTV.setVisibility(View.VISIBLE);

        // Loads the user's notification preferences asynchronously; until they arrive,
        // showNotification posts nothing. When no document exists, a default object is created and
        // saved back.
        Firebase_DAL.getInstance().getNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), documentSnapshot -> {

            this.notifications = documentSnapshot.toObject(Notifications.class);
            if (this.notifications == null) {
                this.notifications = new Notifications(true, true, Arrays.asList(600L));
                Firebase_DAL.getInstance().saveNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), this.notifications, aVoid -> {
                        });
            }
        });

        // The navigation DAL receives the activity, route index, starting stop and nearby-stop
        // flag, with this activity as both context and listener.
        this.navigationDal = ActivityNavigation_DAL.getInstance(this.activity, this.routeIndex, this.startAt, this.hasAnotherStopNearby, this, this);
        this.route = this.navigationDal.tripRoute();
        if (this.route != null) {
            this.legDTO = this.route.getTransitLegs().get(0);
            // currentStop is the last stop reached, or the next one once the vehicle has left it.
            // For example, lastStop 3 with isLeftStation true gives 4.
            this.currentStop = !this.navigationDal.tripStateDto().isLeftStation() ? this.navigationDal.tripStateDto().getLastStop() : this.navigationDal.tripStateDto().getLastStop() + 1;
            // The pager must exist before setupTabIcons, which reads the adapter count and tabs.
            setupViewPager();
            setupTabIcons();
        }
        this.tripStarted = this.navigationDal.tripStateDto().getTripStarted();
        // Runs only when mLocationPermGranted is true; onResume repeats the same GPS provider
        // check based on the live permission.
        if (this.mLocationPermGranted) {
            LocationManager statusCheck = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (!statusCheck.isProviderEnabled("gps")) {
                Log.d("GPS", "DISABLE");
                this.container_noGPS.setVisibility(View.VISIBLE);
                this.changeColorGPS = true;
                resizeLayout();
                this.container_noGPS.setOnClickListener(view -> checkLocationConfiguration());
                return;
            }
            Log.d("GPS", "ENABLE");
            this.container_noGPS.setVisibility(View.GONE);
            this.changeColorGPS = false;
            checkLocationConfiguration();
            resizeLayout();
        }
    }

    /**
     * Reads the platform status_bar_height dimension in pixels; returns 0 when the resource is not
     * found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Returns true and records the grant in preferences when fine location is held. Otherwise it
     * requests the permission with REQUEST_ID_GPS_PERMISSIONS, and the answer arrives in
     * onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissionsGPS() {
        int permissionLocation = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (permissionLocation != 0) {
            listPermissionsNeeded.add("android.permission.ACCESS_FINE_LOCATION");
        } else if (permissionLocation == 0) {
            PreferenceUtils.saveGPSPermisson(true, this);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_GPS_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Checks the device location settings against a request built from preferences, with defaults
     * of 10000 ms interval, 5000 ms fastest interval and high-accuracy priority. It uses whichever
     * of Google Play services or Huawei Mobile Services is available. Success starts the location
     * service. RESOLUTION_REQUIRED opens the system dialog with request code 111, handled in
     * onActivityResult. Other failure codes leave things as they are.
     */
    private void checkLocationConfiguration() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        final int interval = Integer.parseInt(settings.getString(getString(R.string.interval_filter), "10000"));
        final int fast_interval = Integer.parseInt(settings.getString(getString(R.string.fast_interval_filter), "5000"));

        String priority = settings.getString(getString(R.string.priority_filter),
                String.valueOf(LocationRequest.PRIORITY_HIGH_ACCURACY));


        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int resultCode = googleAPI.isGooglePlayServicesAvailable(this);
        if(resultCode == ConnectionResult.SUCCESS) {
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(interval);
            mLocationRequest.setFastestInterval(fast_interval);
            mLocationRequest.setPriority(Integer.parseInt(priority));

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

            SettingsClient client = LocationServices.getSettingsClient(getApplicationContext());
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

            task.addOnSuccessListener(locationSettingsResponse -> {
                // All location settings are satisfied. The client can initialize
                // location requests here.
                startMyLocationService();
            });

            task.addOnFailureListener(e -> {
                // The failure is cast to ApiException to read its status code.
                int statusCode = ((ApiException) e).getStatusCode();
                if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    // Location settings are not satisfied, but this can be fixed
                    // by showing the user a dialog.
                    e.printStackTrace();
                    // Show the resolution dialog; the result arrives in onActivityResult().
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    try {
                        startIntentSenderForResult(resolvable.getResolution().getIntentSender(), 111, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            });
        }else{
            HuaweiApiAvailability huawei_result = HuaweiApiAvailability.getInstance();
            int huawei_hms = huawei_result.isHuaweiMobileServicesAvailable(this);

            if(huawei_hms== com.huawei.hms.api.ConnectionResult.SUCCESS) {
                com.huawei.hms.location.LocationRequest mLocationRequest = com.huawei.hms.location.LocationRequest.create();
                mLocationRequest.setInterval(interval);
                mLocationRequest.setFastestInterval(fast_interval);
                mLocationRequest.setPriority(Integer.parseInt(priority));

                com.huawei.hms.location.LocationSettingsRequest.Builder builder = new com.huawei.hms.location.LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

                com.huawei.hmf.tasks.Task<com.huawei.hms.location.LocationSettingsResponse> locationSettingsResponseTask = com.huawei.hms.location.LocationServices.getSettingsClient(getApplicationContext()).checkLocationSettings(builder.build());

                locationSettingsResponseTask.addOnSuccessListener(locationSettingsResponse -> {// All location settings are satisfied. The client can initialize
                    // the location requests here.
                    if (getApplicationContext() != null) {
                        startMyLocationService();
                        container_noGPS.setVisibility(View.GONE);
                    }
                });

                locationSettingsResponseTask.addOnFailureListener(e -> {
                    // Location settings are not satisfied. Obtain the status code.
                    int statusCode = ((com.huawei.hms.common.ApiException) e).getStatusCode();
                    if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        e.printStackTrace();
                        // Show the resolution dialog; the result arrives in onActivityResult().
                        com.huawei.hms.common.ResolvableApiException rae = (com.huawei.hms.common.ResolvableApiException) e;
                        try {
                            startIntentSenderForResult(rae.getResolution().getIntentSender(), 111, null, 0, 0, 0, null);

                        } catch (IntentSender.SendIntentException sie) {
                        }
                    }
                });
            }

        }
    }

    /**
     * Clears the saved-state flag and navigation notifications, then replays deferred work. After
     * arrival, a screen left in the background for 5 minutes or more is closed. For example,
     * resuming 6 minutes after onPause gives 6, which is not under 5, so closeTrip runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        this.numMessages = 0;
        this.mIsStateAlreadySaved = false;
        cleanNotifications();
        if (this.arrived && !this.mPendingEndTripDialog) {
            if (this.appOnBackgTimestamp == -1 || TimeUnit.MINUTES.convert(System.currentTimeMillis() - this.appOnBackgTimestamp, TimeUnit.MILLISECONDS) < 5) {
                this.appOnBackgTimestamp = -1;
            } else {
                closeTrip();
            }
        }
        // A pending close takes precedence; the dialogs, compass and receivers are skipped because
        // the screen is finishing.
        if (this.mPendingCloseTrip) {
            this.mPendingCloseTrip = false;
            closeTrip();
        } else {
            if (this.mPendingShowDialog) {
                this.mPendingShowDialog = false;
                showTripDialog(this.defaultDialogFragment);
            }
            if (this.mPendingEndTripDialog) {
                this.mPendingEndTripDialog = false;
                // Replaying the click runs the end-button logic again now that state is no longer
                // saved.
                this.endIV.performClick();
            }
            // The compass assistant is created once. It is seeded with the last location only when
            // that fix is under 10 s old, for example 4000 ms old but not 12000 ms old.
            if (this.compassAssistant == null) {
                MyLocation location = Utils.getLastLocation(getApplicationContext(), false);
                if (location == null || System.currentTimeMillis() - location.getTime() >= 10000) {
                    this.compassAssistant = new MyCompassAssistant(this);
                } else {
                    this.compassAssistant = new MyCompassAssistant(this, Utils.getLastLocation(getApplicationContext(), false));
                }
                this.compassAssistant.addListener(this);
                this.compassAssistant.start();
            }

            // Both receivers are registered here and removed in onPause, so banner updates happen
            // only while the screen is in the foreground.
            if (!this.isConnectionReceiverRegistered) {
                this.isConnectionReceiverRegistered = true;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                Utils.compatRegisterReceiver(this, this.internetReceiver, intentFilter, false);
            }

            if (!this.isGPSReceiverRegistered) {
                this.isGPSReceiverRegistered = true;
                registerReceiver(this.gpsReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
            }

            // The provider state is rechecked on every resume, because GPS may have been turned on
            // or off while the screen was in the background.
            if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0){
                LocationManager statusCheck = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (!statusCheck.isProviderEnabled("gps")) {
                    this.container_noGPS.setVisibility(View.VISIBLE);
                    this.changeColorGPS = true;
                    this.container_noGPS.setOnClickListener(view -> checkLocationConfiguration());
                    resizeLayout();
                } else {
                    this.container_noGPS.setVisibility(View.GONE);
                    checkLocationConfiguration();
                    this.changeColorGPS = false;
                    resizeLayout();
                }
                colorChange();
            }


        }
    }


    /**
     * Marks state as saved so that dialogs and closing are deferred, stamps the background time
     * after arrival, and removes the receivers registered in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        this.mIsStateAlreadySaved = true;
        if (this.arrived) {
            this.appOnBackgTimestamp = System.currentTimeMillis();
        }

        if (this.isConnectionReceiverRegistered) {
            this.isConnectionReceiverRegistered = false;
            unregisterReceiver(this.internetReceiver);
        }

        if (this.isGPSReceiverRegistered) {
            this.isGPSReceiverRegistered = false;
            unregisterReceiver(this.gpsReceiver);
        }
    }

    /**
     * Stops DAL updates and the compass, removes the service and finish receivers, then releases
     * the service if a path such as back left it bound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: Destroyed");
        cleanNotifications();

        if (this.navigationDal != null) {
            this.navigationDal.unregisterReceiver();
        }
        if (this.compassAssistant != null) {
            this.compassAssistant.stop();
        }
        unregisterReceiver();
        unregisterFinishReceiver();
        // Left without closeTrip or endTrip, for example by back, the location service is still
        // bound here.
        if (this.mBound) {
            this.mService.stopServiceForeground();
            unbindService(this.mConnection);
            this.mBound = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Closes the trip only when fragments and launches are allowed. It starts MainActivity with
     * restartService, adds showEndTripNotification after a forced end, releases the service and
     * finishes the whole task. When state is saved it sets mPendingCloseTrip for onResume instead.
     */
    @Override
    public void closeTrip() {
        if (!this.mIsStateAlreadySaved) {
            cleanNotifications();
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("restartService", true);

            if (this.forcedEndTrip) {
                intent.putExtra("showEndTripNotification", true);
            }
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
            if (this.mBound) {
                this.mService.stopServiceForeground();
                unbindService(this.mConnection);
                this.mBound = false;
            }
            finishAffinity();
            return;
        }
        this.mPendingCloseTrip = true;
    }

    /**
     * Marks the end as forced so closeTrip passes that on. A thank-you notification with vibration
     * is posted only while the screen is in the background.
     */
    @Override
    public void tripEndedNotification() {

        this.forcedEndTrip = true;

        if (this.mIsStateAlreadySaved) {
            NotificationCompat.Builder notificationBuilder = NotificationsUtils.createNotificationBuilder(getString(R.string.app_name), getString(R.string.thank_you_travelling), getString(R.string.your_ticket_still_active), NotificationManager.IMPORTANCE_HIGH, ++this.numMessages, this);
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (mNotifyMgr != null) {
                mNotifyMgr.notify(NavigationNotification.TRIP_TERMINATED.getNotificationId(), notificationBuilder.build());
            }
            Utils.vibrate(this);
        }
    }

    /**
     * Posts an alert only after the preferences have loaded and the user has enabled trip
     * notifications; each call takes a new numMessages value.
     */
    private void showNotification(String notificationMessage, int idNotification) {
        if (this.notifications != null && this.notifications.isOnTravel()) {
            NotificationCompat.Builder notificationBuilder = NotificationsUtils.createNotificationBuilder(getString(R.string.app_name), notificationMessage, "", NotificationManager.IMPORTANCE_HIGH, ++this.numMessages, this);
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (mNotifyMgr != null) {
                mNotifyMgr.notify(idNotification, notificationBuilder.build());
            }
            Utils.vibrate(this);
        }
    }

    /**
     * Cancels the notification id of every NavigationNotification value.
     */
    private void cleanNotifications() {
        NotificationManager notifyManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < NavigationNotification.values().length; i++) {
            notifyManager.cancel(NavigationNotification.values()[i].getNotificationId());
        }
    }

    /**
     * Builds one TripCardFragment per used stop of the first transit leg; the last card is flagged
     * as the final stop. Tab and stop indices move together, and a single-stop trip hides the tab
     * strip. Running it again from routeDetected creates a new adapter and overwrites the map
     * keys.
     */
    private void setupViewPager() {
        int tabCounter = 0;
        this.adapter = new MainPagerAdapter(getSupportFragmentManager());
        if (this.route != null) {
            int index = 0;
            while (index < this.legDTO.getRecommendedTransitDetails().getUsedStops().size()) {
                List<Integer> tabs = new ArrayList<>();
                TripCardFragment tripCardFragment = TripCardFragment.newInstance(index, index == this.legDTO.getRecommendedTransitDetails().getUsedStops().size() - 1, this.navigationDal.getSelectedRoute(), this.navigationDal.getStopNameIndex(index));
                this.adapter.addFrag(tripCardFragment);
                this.tabsLegMap.put(tabCounter, index);
                tabs.add(tabCounter);
                this.legTabsMap.put(index, tabs);
                this.legFragmentsCreated.put(tabCounter, false);
                index++;
                tabCounter++;
            }
        }
        this.viewPager.setAdapter(this.adapter);
        if (tabCounter == 1) {
            this.tablayoutContainer.setVisibility(View.GONE);
        }
        // Keeps every card page in memory. For example, 5 stops give a limit of 4, so adapter
        // items stay live when validateCurrentStop updates them.
        this.viewPager.setOffscreenPageLimit(tabCounter - 1);
    }

    /**
     * Marks every tab enabled and selects the current stop. 200 ms later the pager moves to that
     * stop and validateCurrentStop sets the passed, current and upcoming styles.
     */
    private void setupTabIcons() {
        for (int i = 0; i < this.adapter.getCount(); i++) {
            this.tabLayout.getTabAt(i).setIcon(R.drawable.layer_enabled_tab);
        }
        this.tabLayout.getTabAt(this.currentStop).select();
        this.viewPager.postDelayed(() -> {
            TripActivity.this.viewPager.setCurrentItem(TripActivity.this.currentStop);
            validateCurrentStop();
        }, 200);

    }

    /**
     * Centres the map on a stop. Tracking is turned off first, remembering an active mode so the
     * compass can restore it; a stop without a location leaves the map unchanged.
     */
    private void show(int stopIndex) {
        if (this.route != null && stopIndex < this.legDTO.getRecommendedTransitDetails().getUsedStops().size()) {
            RouteStop_DTO stop = this.legDTO.getRecommendedTransitDetails().getUsedStops().get(stopIndex);
            PickLatLng location = stop.getLocation();
            if (location != null) {
                if (this.buttonState != TrackUserState.NOTFOLLOWING) {
                    this.previousButtonState = this.buttonState;
                }
                setTrackUser(TrackUserState.NOTFOLLOWING);

                this.mapFragment.showActivity(location.getLatitude(), location.getLongitude());
            }
        }
    }


    /**
     * Installs the transit presets and switches to north-up tracking; onMapReady calls it once a
     * fix exists.
     */
    private void trackUser() {
        this.shouldShowTrackingButton = true;
        setCurrentViewingMode();
        setTrackUser(TrackUserState.FIXEDNORTH);
    }

    /**
     * FIXEDNORTH gets the transitClose preset and FOLLOW gets walkingWithHeading, replacing the
     * presets set in onCreate.
     */
    private void setCurrentViewingMode() {
        setTrackUserSettings(TrackUserSettings.transitClose(), TrackUserSettings.walkingWithHeading());
    }

    private void setTrackUser(TrackUserState toState) {
        this.buttonState = toState;
        setButtonLayout();
    }

    /**
     * The new settings are applied to the map at once only while a following mode is active; in
     * NOTFOLLOWING they wait for the next mode change.
     */
    private void setTrackUserSettings(TrackUserSettings transitSettings, TrackUserSettings walkingSettings) {
        this.settingsForButtonState.put(TrackUserState.FIXEDNORTH, transitSettings);
        this.settingsForButtonState.put(TrackUserState.FOLLOW, walkingSettings);
        if (this.buttonState != TrackUserState.NOTFOLLOWING) {
            TrackUserSettings newSettings = this.settingsForButtonState.get(this.buttonState);
            mapFragment.userTrack(newSettings);
        }
    }

    /**
     * Toggles the mode. FOLLOW becomes FIXEDNORTH with the camera reset to north, and anything
     * else, including NOTFOLLOWING, becomes FOLLOW centred on the user.
     */
    private void userLocationButtonAction() {

        if (this.buttonState == TrackUserState.FOLLOW) {
            this.buttonState = TrackUserState.FIXEDNORTH;
            this.mapFragment.updateCamara(0, 100, this.lastLocation);
            animateCompass(0);
        } else {
            this.buttonState = TrackUserState.FOLLOW;
            showMyLocation();
        }
        setButtonLayout();

    }



    /**
     * Animates the position marker to the last fix when one exists, and turns the compass icon to
     * its heading-up angle of 45°.
     */
    private void showMyLocation() {
        if (this.lastLocation != null) {
            mapFragment.animateMarkerTrip(this.lastLocation, this.currentStop, 1, this.legDTO);
        }
        animateCompass(-45);
    }


    /**
     * Syncs the compass angle and map state with buttonState: 0° and state 1 when not following,
     * 45° and state 0 for FOLLOW. NOTFOLLOWING stops there. Otherwise, when a fix exists, the
     * camera follows the mode's focus: USER_LOCATION_ZOOM uses the absolute heading, and LEGLINE
     * animates to the leg line.
     */
    private void setButtonLayout() {
        if (buttonState != TrackUserState.FOLLOW) {
            animateCompass(0);
            this.mapFragment.updateState(1);
            if (buttonState == TrackUserState.NOTFOLLOWING) {
                return;
            }
        } else {
            animateCompass(-45);
            this.mapFragment.updateState(0);
        }

        TrackUserSettings newSettings = this.settingsForButtonState.get(buttonState);

        if (lastLocation != null) {
            float actualDegrees = 0;
            switch (newSettings.focus.getType()) {
                case USER_LOCATION_ZOOM:
                    actualDegrees = Math.abs(this.lastLocation.getHeading());

                    mapFragment.getHeading(actualDegrees, newSettings, lastLocation);
                    break;
                case LEGLINE:
                    mapFragment.animateCameraLiveTrip(newSettings);
                    break;
            }
        }
    }

    /**
     * Returns the pager to the stop's first tab and, once the map is loaded, to north-up tracking.
     * setCurrentViewingMode then reapplies the transit presets to the map.
     */
    private void changeViewPagerToDefault(int currentStop) {
        int tabIndexToValidade = this.legTabsMap.get(currentStop).get(0);
        this.viewPager.setCurrentItem(tabIndexToValidade);
        if (this.isMapLoaded) {
            setTrackUser(TrackUserState.FIXEDNORTH);
        }
        setCurrentViewingMode();
    }

    /**
     * Slides the view down by its own height and fades it out, or reverses that. Showing sets
     * VISIBLE before animating so the motion is seen; hiding sets GONE only when the animation
     * ends.
     */
    public void hideShowView(View view, boolean shouldHide) {
        if (!shouldHide) {
            view.setVisibility(View.VISIBLE);
        }
        view.animate().translationY(shouldHide ? (float) view.getHeight() : 0).alpha(shouldHide ? 0.0f : 1.0f).setDuration(ANIM_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                view.setVisibility(shouldHide ? View.GONE : View.VISIBLE);
            }
        });
    }

    interface MyAnimation {
        Animation animate(View view);
    }

    /**
     * Animates the view's bottom margin linearly from fromY to toY and writes toY exactly on the
     * last frame. For example, 300 to 0 gives 150 at half time. The view must sit in a
     * RelativeLayout for the params cast.
     */
    public Animation expandMapView(View view, int fromY, int toY) {
        return ((MyAnimation) targetView -> {
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    layoutParams.bottomMargin = interpolatedTime == 1.0f ? toY : (int) (fromY - (fromY - toY) * interpolatedTime);
                    view.setLayoutParams(layoutParams);
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };
            a.setDuration(ANIM_DURATION);
            return a;
        }).animate(view);
    }

    /**
     * The same margin animation runs on the map and on its button layer so the buttons stay
     * aligned with the map edge.
     */
    public void expandMinimizeMap(View expandableView, View expandableBtnsView, int from, int to) {
        expandableView.startAnimation(expandMapView(expandableView, from, to));
        expandableBtnsView.startAnimation(expandMapView(expandableBtnsView, from, to));
    }

    private interface IsFragmentCreatedListener {
        void onComplete(boolean z, int i);
    }


    /**
     * Once the map is loaded, choosing another stop's tab stops tracking, remembers the previous
     * mode, shows the target icon and centres on that stop. The compass listener restores the
     * remembered mode and the current stop's tab. Icons mark the tab as current, passed or
     * upcoming. For example, with currentStop 2, tab 1 gets the inactive-selected icon and tab 3
     * the enabled-selected icon.
     */
    @Override
    public void onTabSelected(@NonNull TabLayout.Tab tab) {
        if (this.isMapLoaded) {
            if (this.currentStop != tab.getPosition()) {

                this.compassIV.setImageResource(R.mipmap.target);
                if (this.buttonState.equals(TrackUserState.FOLLOW)) {
                    this.previousButtonState = this.buttonState;
                    this.buttonState = TrackUserState.NOTFOLLOWING;
                    Log.d("BTN STATE", String.valueOf(this.previousButtonState));
                } else if (this.buttonState.equals(TrackUserState.FIXEDNORTH)) {
                    this.previousButtonState = this.buttonState;
                    this.buttonState = TrackUserState.NOTFOLLOWING;

                    Log.d("BTN STATE", String.valueOf(this.previousButtonState));
                }
            } else {
                compassIV.setImageResource(R.mipmap.compassnorth);
            }
            this.compassIV.setOnClickListener(view -> {
                compassIV.setImageResource(R.mipmap.compassnorth);
                if (this.previousButtonState.equals(TrackUserState.FOLLOW)) {
                    userLocationButtonAction();
                    this.tabLayout.setScrollPosition(this.currentStop, 0.0f, true);
                    this.viewPager.setCurrentItem(this.currentStop);

                    Log.d("FOLOW RECENTRED ", this.previousButtonState.toString());
                    Log.d(" BT FOLOW RECENT", this.buttonState.toString());

                } else if (this.previousButtonState.equals(TrackUserState.FIXEDNORTH)) {

                    changeViewPagerToDefault(this.currentStop);
                    setButtonLayout();
                    this.tabLayout.setScrollPosition(this.currentStop, 0.0f, true);
                    this.viewPager.setCurrentItem(this.currentStop);

                    Log.d("NORTH RECENTRED", this.previousButtonState.toString());
                    Log.d(" BT FOLOW RECENT", this.buttonState.toString());
                }
            });
            // Also covers choosing the current stop's tab while tracking was already off, for
            // example after a gesture; the map is then centred on that stop.
            if (this.buttonState == TrackUserState.NOTFOLLOWING) {
                show(tab.getPosition());
            }
            inspectionIV.setVisibility(View.GONE);
            this.openGateLayout.setVisibility(View.GONE);
        }
        if (this.currentStop == tab.getPosition()) {
            tab.setIcon(R.drawable.layer_current_tab_selected);
        } else if (this.currentStop > tab.getPosition()) {
            tab.setIcon(R.drawable.layer_inactive_tab_selected);
        } else {
            tab.setIcon(R.drawable.layer_enabled_tab_selected);
        }
    }

    /**
     * Updates every card and tab for currentStop: earlier stops are passed, the current one is
     * selected until the vehicle leaves it, and later ones are plain. A currentStop equal to the
     * card count passes the guard and marks every card as passed.
     */
    private void validateCurrentStop() {
        if (this.adapter == null || this.adapter.getCount() < this.currentStop) {
            return;
        }

        for (int i = 0; i < this.adapter.getCount(); i++) {
            TripCardFragment cardFragment = (TripCardFragment) this.adapter.getItem(i);
            if (i < this.currentStop) {
                this.tabLayout.getTabAt(i).setIcon(R.drawable.layer_inactive_tab);
                cardFragment.setPassedStation(true);
                cardFragment.setSelected(false);
            } else if (i == this.currentStop) {
                this.tabLayout.getTabAt(i).setIcon(R.drawable.layer_current_tab_selected);
                cardFragment.setSelected(!this.navigationDal.tripStateDto().isLeftStation());
                if (this.navigationDal.tripStateDto() != null) {
                    cardFragment.setPassedStation(!this.navigationDal.tripStateDto().isLeftStation());
                }
            } else {
                this.tabLayout.getTabAt(i).setIcon(R.drawable.layer_enabled_tab);
                cardFragment.setPassedStation(false);
                cardFragment.setSelected(false);
            }
        }

        // Moves the pager back to the current stop 200 ms later, after the styles are set.
        this.viewPager.postDelayed(() -> TripActivity.this.viewPager.setCurrentItem(TripActivity.this.currentStop), 200);
    }

    /**
     * The unselected icons follow the same current, passed and upcoming split as onTabSelected,
     * without the selected variant.
     */
    @Override
    public void onTabUnselected(@NonNull TabLayout.Tab tab) {
        if (this.currentStop == tab.getPosition()) {
            tab.setIcon(R.drawable.layer_current_tab);
        } else if (this.currentStop > tab.getPosition()) {
            tab.setIcon(R.drawable.layer_inactive_tab);
        } else {
            tab.setIcon(R.drawable.layer_enabled_tab);
        }
    }

    @Override
    public void onTabReselected(@NonNull TabLayout.Tab tab) {
        if (this.currentStop == tab.getPosition()) {
            tab.setIcon(R.drawable.layer_current_tab_selected);
        } else if (this.currentStop > tab.getPosition()) {
            tab.setIcon(R.drawable.layer_inactive_tab_selected);
        } else {
            tab.setIcon(R.drawable.layer_enabled_tab_selected);
        }
    }

    @Override
    public void onNegativeClick(int dialogId) {
    }

    /**
     * Confirming the arrival dialog redraws the map with a marker and the user arrow, hides the
     * cards, expands the map to full height and greys the end button, which now closes the trip
     * directly.
     */
    @Override
    public void onPositiveClick(int dialogId) {
        if (dialogId != -1 && dialogId == DIALOG_ARRIVED_DESTINATION) {
            this.arrived = true;
            this.mapFragment.clearMap();
            mapFragment.addMarker();
            mapFragment.drawArrow(this.lastLocation, this.noSensors, this.currentStop, 1, this.legDTO);

            hideShowView(this.container, true);
            expandMinimizeMap(this.mapContainer, this.mapBtnsLayout, (int) (this.expanded ? getResources().getDimension(R.dimen.trip_leg_max_height) : getResources().getDimension(R.dimen.trip_leg_min_height)), 0);
            this.endIV.setImageResource(R.mipmap.ic_end_grey);
        }
    }

    /**
     * Cancels the trip through the DAL, releases the service and returns to MainActivity, closing
     * the task. Unlike closeTrip, it does not check for saved state.
     */
    @Override
    public void endTrip() {
        cleanNotifications();
        this.mFirebaseAnalytics.logEvent("trip_canceled", new Bundle());
        this.navigationDal.cancelTrip();
        if (this.mBound) {
            this.mService.stopServiceForeground();
            unbindService(this.mConnection);
            this.mBound = false;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("restartService", true);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        finishAffinity();
    }

    /**
     * Toggles the arrival alert for the stop at indexOnRoute in the first leg; a top toast
     * confirms only when the alert is turned on.
     */
    @Override
    public void onNotify(boolean notify, int indexOnRoute) {
        RouteStop_DTO stop = this.route.getTransitLegs().get(0).getRecommendedTransitDetails().getUsedStops().get(indexOnRoute);
        this.navigationDal.toggleNotification(stop);
        Log.d(TAG, "onNotify: " + this.route.getTransitLegs().get(0).getRecommendedTransitDetails().getUsedStops().get(indexOnRoute).getName() + " on Index: " + indexOnRoute + " Notify: " + notify);
        if (notify) {
            View layout = getLayoutInflater().inflate(R.layout.toast_notify, (ViewGroup) findViewById(R.id.toastLayout));
            ((TextView) layout.findViewById(R.id.textTV)).setText(getString(R.string.stop_notify_msg));
            Toast t = new Toast(getApplicationContext());
            t.setGravity(Gravity.TOP, 0, 0);
            t.setDuration(Toast.LENGTH_LONG);
            t.setView(layout);
            t.show();
        }
    }

    @Override
    public void onDetails(int indexOnRoute) {
        Intent intent = new Intent(this, TripStopDetailsActivity.class);
        // Sends the last stop reached: currentStop, or the one before it once the vehicle has
        // left. The value is floored at 0, so currentStop 0 after leaving gives max(-1, 0) = 0.
        intent.putExtra("EXTRA_CURRENT_STOP", Math.max(!this.navigationDal.tripStateDto().isLeftStation() ? this.currentStop : this.currentStop - 1, 0));
        intent.putExtra("EXTRA_ROUTE", this.navigationDal.getSelectedRoute());
        intent.putExtra("EXTRA_STOP_INDEX", indexOnRoute);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
    }

    /**
     * Opens the stop list with the route, the last stop reached and each card's index on the
     * route; the stop picked there comes back through onActivityResult with TRIPSTOPS_CODE.
     */
    @Override
    public void onStops() {
        Intent intent = new Intent(this, TripStopsActivity.class);
        intent.putExtra(TripStopsActivity.EXTRA_ROUTE_INDEX, this.navigationDal.getSelectedRoute());
        intent.putExtra(TripStopsActivity.EXTRA_CURRENT_STOP, Math.max(!this.navigationDal.tripStateDto().isLeftStation() ? this.currentStop : this.currentStop - 1, 0));

        ArrayList<Integer> stopsNames = new ArrayList<>();
        for (int i = 0; i < this.adapter.getCount(); i++) {
            stopsNames.add(((TripCardFragment) this.adapter.getItem(i)).getIndexOnRoute());
        }

        intent.putIntegerArrayListExtra(TripStopsActivity.EXTRA_STOPS_LIST, stopsNames);
        startActivityForResult(intent, TripStopsActivity.TRIPSTOPS_CODE);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Navigation callbacks this screen does not use take no action, and getStreet returns null.
     */
    @Override
    public void getPlace(Place_DTO.MyPlace place) {
    }

    @Override
    public Street_DTO getStreet(int stopIndex) {
        return null;
    }

    @Override
    public void showStopTrips(NearbyStop_DTO nearbyStop, boolean showTrips) {
    }

    @Override
    public void openStops() {
    }

    /**
     * Card fragments report their lifecycle here by tab position.
     */
    @Override
    public void fragmentCreated(int index) {
        this.legFragmentsCreated.put(index, true);
    }

    @Override
    public void fragmentPaused(int index) {
        this.legFragmentsCreated.put(index, false);
    }

    @Override
    public void tripFinished() {
    }

    /**
     * The DAL reports the new current stop; the cards and tabs are restyled to match.
     */
    @Override
    public void showStopInfo(int stopNumber) {
        this.currentStop = stopNumber;
        validateCurrentStop();
        Log.d(TAG, "Show Stop Info: " + stopNumber);
    }

    @Override
    public void transportDirectionDetected() {
        Log.d(TAG, "transportDirectionDetected: TRUE");
    }

    /**
     * Shows the get-off dialog, deferred to onResume when the screen is in the background, and in
     * that case also posts the matching notification. The device vibrates in both cases.
     */
    @Override
    public void getOffAtNext() {
        Log.d(TAG, "getOffAtNext");
        NavigationNotification notification = NavigationNotification.GET_OFF_AT_NEXT_STOP;
        this.defaultDialogFragment = DefaultDialogFragment.newInstance(true, getString(R.string.got_it), "", notification.image(), notification.localizedTitle(getApplicationContext()), notification.localizedMessage(null, getApplicationContext()), DIALOG_GET_OFF);
        this.defaultDialogFragment.setCancelable(true);
        showTripDialog(this.defaultDialogFragment);
        if (this.mIsStateAlreadySaved) {
            showNotification(notification.localizedNotificationContent(null, getApplicationContext()), NavigationNotification.GET_OFF_AT_NEXT_STOP.getNotificationId());
        }
        Utils.vibrate(getApplicationContext());
    }

    /**
     * A route found by the DAL replaces the shown leg and current stop, rebuilds the pager and
     * tabs, and redraws the route once the map is loaded.
     */
    @Override
    public void routeDetected() {
        Log.d(TAG, "routeDetected: ");
        this.route = this.navigationDal.tripRoute();
        this.legDTO = this.route.getTransitLegs().get(0);
        this.currentStop = !this.navigationDal.tripStateDto().isLeftStation() ? this.navigationDal.tripStateDto().getLastStop() : this.navigationDal.tripStateDto().getLastStop() + 1;
        setupViewPager();
        setupTabIcons();
        if (this.isMapLoaded) {
            this.mapFragment.drawRouteActivity(false, -1, this.legDTO);
        }
    }

    /**
     * DAL fixes replace lastLocation and update the map; null fixes are dropped.
     */
    @Override
    public void locationUpdate(MyLocation currentLocation) {
        if (currentLocation == null){
            return;
        }

        this.lastLocation = currentLocation;

        locationMapUpdate(currentLocation);
    }

    /**
     * Starts the location service when asked and not yet bound, or stops its foreground state and
     * unbinds when asked to stop.
     */
    @Override
    public void enableBackgroundLocationUpdates(boolean enable) {
        if (enable) {
            if (!this.mBound) {
                startMyLocationService();
            }
        } else if (this.mBound) {
            this.mService.stopServiceForeground();
            unbindService(this.mConnection);
            this.mBound = false;
        }
    }

    /**
     * Delegates to the provider's place helper, which binds the chosen service through
     * mConnection; onServiceConnected then puts it in the foreground.
     */
    private void startMyLocationService(){
        placeType.startLocationService(myLocationService, this.mConnection,this, "1000", "1000", true);
    }


    /**
     * The outcome depends on the live permission rather than the callback arrays, and holds for
     * any request code. If granted, the location settings check runs. If not, the GPS banner opens
     * LocationPermissionDialog, whose turnLocation requests the permission again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "Permission callback called-------");
        if (requestCode == REQUEST_ID_GPS_PERMISSIONS) {
            int i = 0;
            Map<String, Integer> perms = new HashMap<>();
            perms.put("android.permission.ACCESS_FINE_LOCATION", 0);
            if (grantResults.length > 0) {
                while (i < permissions.length) {
                    perms.put(permissions[i], Integer.valueOf(grantResults[i]));
                    i++;
                }
            }
        }

        if (ContextCompat.checkSelfPermission(TripActivity.this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
            checkLocationConfiguration();
        } else {
            this.container_noGPS.setVisibility(View.VISIBLE);
            this.changeColorGPS = true;
            resizeLayout();
            this.container_noGPS.setOnClickListener(view -> {
                LocationPermissionDialog dialog = new LocationPermissionDialog();
                dialog.show(TripActivity.this.getSupportFragmentManager(), "LocationDialog");

            });
        }
    }

    /**
     * Registers the location broadcast receiver and records it so that unregisterReceiver removes
     * it at most once.
     */
    public void registerReceiver() {
        this.isRegistered = true;
        Utils.compatRegisterReceiver(this, this.mServiceBroadcastReceiver, getServiceIntentFilter(), false);
    }

    public void registerFinishReceiver() {
        this.isFinishRegistered = true;
        Utils.compatRegisterReceiver(this, this.mFinishBroadcastReceiver, getFinishIntentFilter(), false);
    }

    /**
     * Creates the receivers without registering them. The location receiver turns
     * action-new-location extras into a MyLocation and feeds it to the map. It discards fixes less
     * accurate than 50 m, so 50.0 is kept and 50.1 is dropped. When neither Google Play services
     * nor Huawei Mobile Services is available, broadcasts are ignored.
     */
    private void startBroadcast() {
        this.mServiceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                int result = googleAPI.isGooglePlayServicesAvailable(context);
                if(result == ConnectionResult.SUCCESS){
                    if (intent.getAction().equals("action-new-location")) {
                        double lat = intent.getDoubleExtra("lat", 0.0d);
                        double lng = intent.getDoubleExtra("lng", 0.0d);
                        long time = intent.getLongExtra("time", 0);

                        float acc = intent.getFloatExtra("acc", 0.0f);
                        float speed = intent.getFloatExtra("speed", 0.0f);
                        float bearing = intent.getFloatExtra("bearing", 0.0f);
                        String provider = intent.getStringExtra("provider");
                        Log.d(TripActivity.TAG, "Lat: " + lat + " Lon: " + lng + " Acc: " + acc + " Speed: " + speed);
                        // Discard fixes less accurate than 50 m
                        if (!(acc > 50.0f)) {
                            // The anonymous subclass's initializer copies each extra into the new
                            // location before it becomes lastLocation.
                            TripActivity.this.lastLocation = new MyLocation(provider) {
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
                            TripActivity.this.locationMapUpdate(TripActivity.this.lastLocation);
                        } else {
                            return;
                        }
                    }
                }else{
                    // Same parsing and accuracy rule as the branch above, reached only when Google
                    // Play services is unavailable and Huawei Mobile Services is available.
                    HuaweiApiAvailability huawei_result = HuaweiApiAvailability.getInstance();
                    int huawei_hms = huawei_result.isHuaweiMobileServicesAvailable(context);
                    if(huawei_hms== com.huawei.hms.api.ConnectionResult.SUCCESS){
                        if (intent.getAction().equals("action-new-location")) {
                            double lat = intent.getDoubleExtra("lat", 0.0d);
                            double lng = intent.getDoubleExtra("lng", 0.0d);
                            long time = intent.getLongExtra("time", 0);

                            float acc = intent.getFloatExtra("acc", 0.0f);
                            float speed = intent.getFloatExtra("speed", 0.0f);
                            float bearing = intent.getFloatExtra("bearing", 0.0f);
                            String provider = intent.getStringExtra("provider");
                            Log.d(TripActivity.TAG, "Lat: " + lat + " Lon: " + lng + " Acc: " + acc + " Speed: " + speed);
                            if (!(acc > 50.0f)) {
                                TripActivity.this.lastLocation = new MyLocation(provider) {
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
                                TripActivity.this.locationMapUpdate(TripActivity.this.lastLocation);
                            } else {
                                return;
                            }
                        }
                    }
                }

            }
        };

        // On the finish-notification action, collapses the status bar and asks for the keyguard to
        // be dismissed. Success or error both run the end-button flow; cancelling leaves the trip
        // running.
        this.mFinishBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(TripActivity.this.getString(R.string.finish_notification_action))) {
                    Utils.collapseStatusBar(TripActivity.this);
                    Log.d(TripActivity.TAG, "onReceive: Received finish notification");
                    Utils.showUnlockMethod(TripActivity.this, new KeyguardManager.KeyguardDismissCallback() {
                        @Override
                        public void onDismissSucceeded() {
                            Log.d(TripActivity.TAG, "onDismissSucceeded");
                            TripActivity.this.endIV.performClick();
                            super.onDismissSucceeded();
                        }

                        @Override
                        public void onDismissError() {
                            Log.d(TripActivity.TAG, "onDismissError: ");
                            TripActivity.this.endIV.performClick();
                            super.onDismissError();
                        }

                        @Override
                        public void onDismissCancelled() {
                            Log.d(TripActivity.TAG, "onDismissCancelled: ");
                            super.onDismissCancelled();
                        }
                    });
                }
            }
        };
    }



    /**
     * Does nothing until the map is loaded. Fixes older than 15 whole seconds are dropped: a fix
     * 16.9 s old converts to 16 and is dropped, while 15.9 s converts to 15 and is kept. The arrow
     * is always redrawn, and the marker animates only before arrival. Only the USER_LOCATION_ZOOM
     * focus moves the camera here.
     */
    private void locationMapUpdate(MyLocation currentLocation) {
        if (this.isMapLoaded) {
            // Ignore locations older than 15 seconds
            if (TimeUnit.SECONDS.convert(System.currentTimeMillis() - currentLocation.getTime(), TimeUnit.MILLISECONDS) > 15) {
                return;
            }

            this.mapFragment.drawArrow(currentLocation, this.noSensors, this.currentStop, 1, this.legDTO);

            if (!this.arrived) {
                this.mapFragment.animateMarkerTrip(currentLocation, this.currentStop, 1, this.legDTO);
            }

            if (this.buttonState != TrackUserState.NOTFOLLOWING) {
                TrackUserSettings newSettings = this.settingsForButtonState.get(this.buttonState);
                switch (newSettings.focus.getType()) {
                    case USER_LOCATION_ZOOM:
                        if (newSettings.followHeading == TrackUserSettings.TrackUserHeadingMode.COURSE) {
                        }
                        this.mapFragment.locationMapUpdate(newSettings, currentLocation);
                        break;
                }
            }
        }
    }



    /**
     * Moves mMap's camera to the last fix with the current mode's zoom and the given bearing; it
     * returns at once without a map or a fix.
     */
    private void moveCamera(float heading) {
        if (this.mMap == null || this.lastLocation == null) {
            return;
        }
        TrackUserSettings transit = this.settingsForButtonState.get(this.buttonState);
        CameraPosition oldPos = this.mMap.getCameraPosition();
        LatLng location = new LatLng(this.lastLocation.getLatitude(), this.lastLocation.getLongitude());
        if (heading != oldPos.bearing || oldPos.target != location) {
            CameraPosition.Builder builder = CameraPosition.builder(oldPos);
            builder.zoom(transit.focus.getZoom()).bearing(heading).target(location);
            this.mMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
        }
    }

    /**
     * A stop picked in the stop list selects its page. Request code 111 is the location settings
     * dialog: cancelling shows the GPS banner, whose tap repeats the check while GPS is still off,
     * and accepting hides the banner and starts the location service.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == TripStopsActivity.TRIPSTOPS_CODE && data != null) {
            this.viewPager.setCurrentItem(data.getIntExtra(TripStopsActivity.STOP_INDEX_EXTRA, 0));
        }

        // Result of the location settings resolution dialog
        if(requestCode == 111){
            Log.d(TAG, "request location result");
            if(resultCode == RESULT_CANCELED){
                Log.d(TAG, "onActivityResult: REQUEST LOCATION CANCELLED");
                this.container_noGPS.setVisibility(View.VISIBLE);
                this.changeColorGPS = true;
                resizeLayout();
                this.container_noGPS.setOnClickListener(v -> {
                    int permissionLocation = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
                    if(permissionLocation == 0){
                        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        if(!locationManager.isProviderEnabled("gps")){
                            checkLocationConfiguration();
                        }

                    }
                });

            }else if(resultCode == RESULT_OK){
                Log.d(TAG, "onActivityResult: REQUEST LOCATION RESOLVED");
                this.container_noGPS.setVisibility(View.GONE);
                this.changeColorGPS = false;
                startMyLocationService();
                resizeLayout();
            }
        }

    }

    /**
     * While state is saved, only a pending flag is set, so onResume shows whichever dialog
     * defaultDialogFragment holds at that time. Pending transactions run first so an earlier
     * dialog can be found by tag and dismissed before the new one is shown.
     */
    private void showTripDialog(DefaultDialogFragment newFragment) {
        if (this.mIsStateAlreadySaved) {
            this.mPendingShowDialog = true;
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        manager.executePendingTransactions();
        Fragment prev = manager.findFragmentByTag("defaultDialogFragment");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }
        newFragment.show(manager, "defaultDialogFragment");
        Utils.vibrate(this);
    }

    /**
     * The flag guard keeps a second call from unregistering a receiver that is no longer
     * registered, which Android rejects with an exception.
     */
    public void unregisterReceiver() {
        if (this.isRegistered) {
            this.isRegistered = false;
            unregisterReceiver(this.mServiceBroadcastReceiver);
        }
    }

    private IntentFilter getServiceIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action-new-location");
        return intentFilter;
    }

    /**
     * Same guard as unregisterReceiver, applied to the finish receiver.
     */
    public void unregisterFinishReceiver() {
        if (this.isFinishRegistered) {
            this.isFinishRegistered = false;
            unregisterReceiver(this.mFinishBroadcastReceiver);
        }
    }

    private IntentFilter getFinishIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getString(R.string.finish_notification_action));
        return intentFilter;
    }

    /**
     * FOLLOW is heading-up with the compass icon turned 45°, FIXEDNORTH is north-up, and
     * NOTFOLLOWING leaves the camera where a gesture or a tab change moved it. The compass returns
     * to the remembered following mode.
     */
    private enum TrackUserState {
        FOLLOW,
        FIXEDNORTH,
        NOTFOLLOWING
    }

    /**
     * Micromobility, polyline and camera-idle map callbacks take no action on this screen.
     */
    @Override
    public void onClickMicromobility(Micromobility_DTO micromobilityDTO) {

    }

    @Override
    public void onClickEndMicromobility(EndRideInfo_DTO.Location location) {

    }

    @Override
    public void onClickPolyline(int i) {

    }

    @Override
    public void onCameraIdle() {

    }
}
