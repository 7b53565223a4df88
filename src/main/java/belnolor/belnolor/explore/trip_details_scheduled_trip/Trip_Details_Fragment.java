/*
 * Shows a scheduled trip held by the shared ScheduledActivityViewModel. The screen has a map, a
 * tabbed pager with one page per route, the selected route's duration and headway, and a bottom
 * sheet describing one stop. onCreate picks the Google or Huawei map, place and location-service
 * implementations. Map callbacks (onMapReady, onMapLoaded, onMapClick, onClickPolyline) and pager
 * callbacks (showStopDetails) then drive the camera and the sheet. Starting the trip passes
 * through the location permission, a location-settings check and ValidateTripActivity. A
 * successful validation sets validated, and each path that finishes the screen returns it to the
 * caller in the "validated" extra.
 */
package belnolor.belnolor.explore.trip_details_scheduled_trip;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnolor.locationservice.MyLocationService;
import belnolor.locationservice.MyLocationServiceHuawei;
import belnolor.belnolor.R;
import belnolor.belnolor.explore.ActivityRoutesListener;
import belnolor.belnolor.explore.TicketsActivity;
import belnolor.belnolor.explore.ValidateTripActivity;
import belnolor.belnolor.explore.details_trip.ViewPagerDetailsTrip;
import belnolor.belnolor.explore.dtos.ActivityStop_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.explore.viewModel.ScheduledActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonScheduledActivityViewModelFactory;
import belnolor.belnolor.home.ActiveTicketsActivity;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.home.park.dto.Street_DTO;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.pickMaps.PickMapType;
import belnolor.belnolor.pickMaps.PickMapWrapper;
import belnolor.belnolor.pickPlaces.PickPlaceFragment;
import belnolor.belnolor.pickPlaces.PickPlaceType;
import belnolor.belnolor.pickPlaces.PickPlaceWrapper;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.Polyline;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.PlacesUtils;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class Trip_Details_Fragment extends PickActivity implements
        TabLayout.OnTabSelectedListener,
        TripDetailsListener, PickMapListener, LocationPermissionDialog.LocationDialogListener {
    /**
     * Pager adapter, created lazily by setViewPagerAdapter from the routes of activity. It is
     * passed this as its listener, so stop taps come back through showStopDetails.
     */
    ViewPagerDetailsTrip viewPagerDetailsTrip;
    private PickPlaceFragment placeFragment;
    /**
     * Intent for the location service class matching the available mobile services. It is handed
     * to placeFragment when location updates start.
     */
    private Intent myLocationService;
    private TabLayout tabLayout;
    private final String TAG = "DetailsTripMapView";
    private Button BtnStartTrip;
    private LinearLayout tickets;
    private ViewPager viewPager;
    private ImageView imageIV;
    private List<Polyline> routesPolyline = new ArrayList<>();
    private GoogleMap mMap;
    private AppBarLayout appBarLayout;
    private CollapsingToolbarLayout collapsing_toolbar;
    private Toolbar toolbar;
    private ActivityRoutesListener mCallback;
    private TextView timeTV, headwayTV, stopTV, nearestTV, stopDescTV, takeThereTV;
    /**
     * Padding passed to updateMapCamera whenever the map is refitted to the current routes: after
     * the sheet hides, and after the map container changes size.
     */
    private int routePadding = 50;
    private LatLngBounds latLngBounds;
    private FrameLayout mapContainer, bottomSheetLayout;
    private RelativeLayout btnContainer;
    private BottomSheetBehavior bottomSheetBehavior;
    private List<Marker> intermediateStopMarkers;
    private NestedScrollView scrollView;
    /**
     * mapLoaded is set only in onMapLoaded and gates onTabSelected. mLocationPermGranted gates the
     * settings check after a permission request.
     */
    private boolean mapLoaded = false, mLocationPermGranted = false;
    /**
     * Trip data read once in onCreate. Most of the screen indexes into its option's routes, so it
     * needs at least one route.
     */
    private ScheduledActivity_DTO activity;
    private PickMapFragment mapFragment;
    private FirebaseAnalytics mFireBaseAnalytics;
    /**
     * Set once ValidateTripActivity returns RESULT_OK. It is then sent back to the caller in the
     * "validated" extra on finish.
     */
    private boolean validated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_trip__details);

        final View rootLayout = findViewById(R.id.rootLayout);

        // Applies edge-to-edge layout with a light status bar over the white background to the
        // root view.
        UiUtils.setupEdgeToEdgeWithLightStatusBar(
                this,
                R.color.whiteColor,
                rootLayout
        );

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_left_arrow_purple));
        toolbar.setNavigationOnClickListener(v -> {
            setResult(RESULT_OK, new Intent() {{
                putExtra("validated", validated);
            }});
            finish();
            Trip_Details_Fragment.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
        // Back navigation is routed through navigationListener. If the stop sheet is open, the
        // arrow closes the sheet rather than the screen.
        toolbar.setNavigationOnClickListener(navigationListener);

        collapsing_toolbar = findViewById(R.id.collapsing_toolbar);

        SingletonScheduledActivityViewModelFactory factory = new SingletonScheduledActivityViewModelFactory(ScheduledActivityViewModel.getInstance());
        // The factory wraps the instance from ScheduledActivityViewModel.getInstance(), so this
        // screen reads whatever activity was stored there before it started.
        ScheduledActivityViewModel mModel = new ViewModelProvider(this, factory).get(ScheduledActivityViewModel.class);
        activity = mModel.getActivity();

        mFireBaseAnalytics = FirebaseAnalytics.getInstance(this);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Google Play services are checked first, so a device offering both uses the Google map,
        // places and location service. The Huawei types are used only when Play services report
        // anything other than SUCCESS.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS){
            mapFragment = PickMapWrapper.getPickMap(PickMapType.GOOGLE_MAP);
            placeFragment = PickPlaceWrapper.getPickPlace(PickPlaceType.GOOGLE_PLACE);
            myLocationService = new Intent(getApplicationContext(), MyLocationService.class);
        }else if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS){
            mapFragment = PickMapWrapper.getPickMap(PickMapType.HUAWEY_MAP);
            placeFragment = PickPlaceWrapper.getPickPlace(PickPlaceType.HUAWEY_PLACE);
            myLocationService = new Intent(getApplicationContext(), MyLocationServiceHuawei.class);
        }
        // The chosen map fragment fills mapContainer. Its readiness is reported back through
        // onMapReady and onMapLoaded.
        fragmentTransaction.replace(R.id.mapContainer, mapFragment);
        fragmentTransaction.commit();

        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tabLayout);

        tickets = findViewById(R.id.ticketLayout);
        // Logs a ticket_viewed event with the ticket id of the first fare, so the activity needs
        // at least one fare, then opens the tickets list.
        tickets.setOnClickListener(v ->
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("where", "scheduled");
                    bundle.putString("ticketID", activity.getFares().get(0).getTicketId());
                    mFireBaseAnalytics.logEvent("ticket_viewed", bundle);
                    Intent intentToTickets = new Intent(this, TicketsActivity.class);
                    startActivity(intentToTickets);
                }
        );

        BtnStartTrip = findViewById(R.id.BtnStartTrip);
        // Starting a trip takes three gates in order. Without fine location permission, the
        // permission dialog is shown, and its turnLocation answer continues the flow. With GPS
        // off, the settings check runs, and its resolution result reopens this flow in
        // onActivityResult. Only when both hold is ValidateTripActivity started directly.
        BtnStartTrip.setOnClickListener(v -> {
            if (ContextCompat.checkSelfPermission(this,android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
            {
                DialogFragment locationPermissionDialog = new LocationPermissionDialog();
                locationPermissionDialog.show(getSupportFragmentManager(),"LocationDialog");
                return;
            }

            if (!((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                checkLocationConfiguration();
                return;
            }

            // The result arrives in onActivityResult under VALIDATE_TICKET_CODE, where RESULT_OK
            // marks the trip as validated. The analytics event here carries tripID as an int.
            startActivityForResult(new Intent(this, ValidateTripActivity.class), ActiveTicketsActivity.VALIDATE_TICKET_CODE);
            overridePendingTransition(R.anim.fade_in,R.anim.fade_none);
            Bundle bundle = new Bundle();
            bundle.putInt("tripID", activity.getTripId());
            mFireBaseAnalytics.logEvent("exploreModeTrip_started", bundle);
        });

        appBarLayout = findViewById(R.id.appBarLayout);
        scrollView = findViewById(R.id.scrollViewId);

        bottomSheetLayout = findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        // The sheet starts hidden and must stay hideable, because navigationListener and the
        // callback below treat STATE_HIDDEN as "no stop selected".
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                // Any visible state (collapsed, dragging, expanded) switches the toolbar to a down
                // arrow titled with the current page's route name. Hiding it restores the details
                // title, the back arrow, the placeholder image and the details list, then refits
                // the camera to the routes.
                if(newState != BottomSheetBehavior.STATE_HIDDEN){
                    appBarLayout.setExpanded(true);
                    toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_arrow_down_purple_toolbar));
                    toolbar.setTitle(activity.getOption().getRoutes().get(viewPager.getCurrentItem()).getName());
                } else {
                    appBarLayout.setExpanded(true);
                    scrollView.scrollTo(0, 0);
                    toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_left_arrow_purple));
                    toolbar.setTitle(getString(R.string.trip_details));
                    imageIV.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.bg_activity_holder, null));
                    Utils.showView(scrollView);
                    mapFragment.updateMapCamera(routePadding);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Keeps the app bar expanded while the sheet is dragged, so the map stays visible
                // above it.
                appBarLayout.setExpanded(true);
            }
        });

        // Creates the adapter only when none exists yet.
        if (viewPagerDetailsTrip == null)
            setViewPagerAdapter();

        // Keeps every route page alive, so switching tabs does not rebuild them. With a single
        // route this is 0, which ViewPager raises to its minimum of 1.
        viewPager.setOffscreenPageLimit(activity.getOption().getRoutes().size() - 1);
        viewPager.setAdapter(viewPagerDetailsTrip);
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager keeps the tabs and pages in step. Selecting a page, including through
        // onClickPolyline, fires onTabSelected on this listener.
        tabLayout.addOnTabSelectedListener(this);

        // A lone route needs no tabs, so the strip is removed from layout.
        if (activity.getOption().getRoutes().size() == 1)
            tabLayout.setVisibility(View.GONE);
        timeTV = findViewById(R.id.durationTV);
        headwayTV = findViewById(R.id.lopp_timeTV);
        // Shows the first route's values until a tab change. onTabSelected replaces them later,
        // but only once the map has loaded.
        timeTV.setText(TimeUtils.getTimeSpannableString(activity.getOption().getRoutes().get(0).getDuration(), this));
        headwayTV.setText(TimeUtils.getTimeSpannableString(activity.getOption().getRoutes().get(0).getHeadway(), this));

        imageIV = findViewById(R.id.imageIV);

        stopTV = findViewById(R.id.stopTV);
        nearestTV = findViewById(R.id.nearestTV);
        stopDescTV = findViewById(R.id.stopDescTV);
        takeThereTV = findViewById(R.id.takeThereTV);

        appBarLayout = findViewById(R.id.appBarLayout);
        mapContainer = findViewById(R.id.mapContainer);
        btnContainer = findViewById(R.id.btnContainer);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        // Returning false stops the user from dragging the app bar by touching it. It then moves
        // only by scrolling or by the setExpanded calls made in this screen.
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback()
        {
            @Override
            public boolean canDrag(@NonNull AppBarLayout appBarLayout)
            {
                return false;
            }
        });
        params.setBehavior(behavior);
    }

    /**
     * Returns true without asking when fine location is already granted, and also sets
     * mLocationPermGranted. Otherwise it requests the permission, returns false, and leaves the
     * rest of the flow to onRequestPermissionsResult.
     */
    private boolean checkAndRequestPermissions() {
        int accessFineLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (accessFineLocation != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else if (accessFineLocation == PackageManager.PERMISSION_GRANTED) {
            mLocationPermGranted = true;
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_LOCATION_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Request code matched in onRequestPermissionsResult for the fine-location request.
     */
    public static final int REQUEST_ID_LOCATION_PERMISSIONS = 1;

    /**
     * Builds a location request from preference strings and asks the active location service
     * whether the device settings satisfy it. Missing preferences default to a 10000 ms interval,
     * a 5000 ms fastest interval and high-accuracy priority. All three are parsed with
     * Integer.parseInt, so stored values must be decimal integers.
     */
    private void checkLocationConfiguration() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int intervalms = Integer.parseInt(sp.getString(getString(R.string.interval_filter), "10000"));
        int fastIntervalms = Integer.parseInt(sp.getString(getString(R.string.fast_interval_filter), "5000"));
        String priority = sp.getString(getString(R.string.priority_filter), String.valueOf(Priority.PRIORITY_HIGH_ACCURACY));
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS){
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(intervalms);
            locationRequest.setFastestInterval(fastIntervalms);
            locationRequest.setPriority(Integer.parseInt(priority));
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            SettingsClient settingsClient = LocationServices.getSettingsClient(getApplicationContext());
            Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
            // Settings already fine: location updates start at once.
            task.addOnSuccessListener(locationSettingsResponse -> startMyLocationService());
            task.addOnFailureListener(e -> {
                // When the user can fix the settings, the system resolution dialog is launched
                // under request code 111. onActivityResult handles the answer. Other failure codes
                // end the flow silently.
                if (((ApiException) e).getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    e.printStackTrace();
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    try {
                        startIntentSenderForResult(resolvable.getResolution().getIntentSender(), 111, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            });
        } else if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS){
            com.huawei.hms.location.LocationRequest locationRequest = com.huawei.hms.location.LocationRequest.create();
            locationRequest.setInterval(intervalms);
            locationRequest.setFastestInterval(fastIntervalms);
            locationRequest.setPriority(Integer.parseInt(priority));
            com.huawei.hms.location.LocationSettingsRequest.Builder builder = new com.huawei.hms.location.LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
            com.huawei.hms.location.SettingsClient settingsClient = com.huawei.hms.location.LocationServices.getSettingsClient(getApplicationContext());
            com.huawei.hmf.tasks.Task<com.huawei.hms.location.LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
            // Same flow as the Google branch, using the Huawei settings client. The resolution
            // result also returns under 111.
            task.addOnSuccessListener(locationSettingsResponse -> startMyLocationService());
            task.addOnFailureListener(e -> {
                int statusCode = ((com.huawei.hms.common.ApiException) e).getStatusCode();
                if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                    e.printStackTrace();
                    com.huawei.hms.common.ResolvableApiException resolvable = (com.huawei.hms.common.ResolvableApiException) e;
                    try {
                        startIntentSenderForResult(resolvable.getResolution().getIntentSender(), 111, null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            });
        }
    }


    private void startMyLocationService() {
        // Starts location updates through the place fragment with fixed "10000" and "5000" values,
        // not the preference values read in checkLocationConfiguration.
        placeFragment.startLocationService(myLocationService, null, this, "10000", "5000", false);

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d(TAG, "Permission callback called-------");
        switch (requestCode) {
            case REQUEST_ID_LOCATION_PERMISSIONS: {

                // The permission defaults to granted and is overwritten by each returned result,
                // so only an explicit denial clears it. An empty grantResults, as when the request
                // is interrupted, leaves mLocationPermGranted as it was.
                Map<String, Integer> perms = new HashMap<>();
                // Default the location permission to granted
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    // Check the location permission
                    if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        mLocationPermGranted = true;
                        Log.d(TAG, "Location service permission granted");
                    }
                }
            }
        }
        // Runs for any request code. For example, a grant sets the flag, and
        // checkLocationConfiguration then either starts the location service or asks the user to
        // enable location.
        if (mLocationPermGranted)
            checkLocationConfiguration();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 111 is the request code for the location-settings resolution dialog started in
        // checkLocationConfiguration. On OK, this path opens ValidateTripActivity for a result
        // under VALIDATE_TICKET_CODE, which sets validated. Here tripID is logged as a
        // string; the button path logs it as an int.
        if (requestCode == 111) {
            Log.d(TAG, "request location result");
            if (resultCode == RESULT_CANCELED) {
                Log.d(TAG, "onActivityResult: REQUEST LOCATION CANCELLED");

            } else if (resultCode == RESULT_OK) {
                Log.d(TAG, "onActivityResult: REQUEST LOCATION RESOLVED");
                startMyLocationService();
                Intent intentToScanner = new Intent(this, ValidateTripActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("tripID", String.valueOf(activity.getTripId()));
                mFireBaseAnalytics.logEvent("exploreModeTrip_started", bundle);
                startActivityForResult(intentToScanner, ActiveTicketsActivity.VALIDATE_TICKET_CODE);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }
        // A validated result is kept for the return extra. Every other request code except
        // VALIDATE_TICKET_CODE, 111 included, also goes to the superclass.
        if (requestCode == ActiveTicketsActivity.VALIDATE_TICKET_CODE) {
            if (resultCode == RESULT_OK)
                validated = true;
        }else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shared by the toolbar arrow. When the sheet is hidden it finishes with the validated extra.
     * Otherwise it only hides the sheet, and the sheet callback then restores the details view and
     * title.
     */
    View.OnClickListener navigationListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN){
                setResult(RESULT_OK, new Intent() {{
                    putExtra("validated", validated);
                }});
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    };

    private void setViewPagerAdapter() {
        // The pager receives the option's route list, which is also indexed by tab position
        // elsewhere, along with the agency name shown on the pages.
        viewPagerDetailsTrip = new ViewPagerDetailsTrip(this, activity.getOption().getRoutes(), activity.getOption().getAgency().getName(), this);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Before the map loads, nothing is updated here. onMapLoaded draws the selected tab
        // instead, but duration and headway keep the first route's values until a later tab
        // change.
        if (mapLoaded) {
            mapFragment.getLatLngBounds(null, tabLayout.getSelectedTabPosition(), 1);
            timeTV.setText(TimeUtils.getTimeSpannableString(activity.getOption().getRoutes().get(tab.getPosition()).getDuration(), this));
            headwayTV.setText(TimeUtils.getTimeSpannableString(activity.getOption().getRoutes().get(tab.getPosition()).getHeadway(), this));
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * routeIndex and stopIndex must be valid indices into the routes list and that route's used stops.
     * This hides the details list and opens the sheet with the stop's data.
     */
    @Override
    public void showStopDetails(int routeIndex, int stopIndex, boolean showNearest) {
        appBarLayout.setExpanded(true);
        scrollView.scrollTo(0, 0);
        Utils.hideView(scrollView);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        // Reads the stop from the same route list the pager shows, so the indices refer to the
        // route's used stops, not all of its stops.
        ActivityStop_DTO stop = activity.getOption().getRoutes().get(routeIndex).getUsedStops().get(stopIndex);

        stopTV.setText(stop.getName());
        nearestTV.setVisibility(showNearest ? View.VISIBLE : View.GONE);

        // Both null and empty descriptions hide the text view, so no blank line is left in the
        // sheet.
        if (stop.getDescription() == null || stop.getDescription().equals("")) {
            stopDescTV.setVisibility(View.GONE);
        } else {
            stopDescTV.setVisibility(View.VISIBLE);
            stopDescTV.setText(stop.getDescription());
        }

        // The resolved image URI is stored on the stop DTO. Reopening the same stop downloads
        // straight from that string without resolving it again.
        if (stop.getImageUriString() == null) {
            Utils.getPhotoUri(stop.getImage(), uri -> {
                stop.setImageUriString(uri.toString());
                Utils.downloadPhoto(stop.getImageUriString(), imageIV, this, R.mipmap.bg_activity_holder, false);
            });
        }
        else
            Utils.downloadPhoto(stop.getImageUriString(), imageIV, this, R.mipmap.bg_activity_holder, false);

        takeThereTV.setOnClickListener(v -> {
            // Both branches make the same PlacesUtils call. The checks mean nothing happens when
            // neither Google nor Huawei services are available. A null place is ignored. Otherwise
            // RoutesActivity opens with the place as its destination, passed as JSON under TO_KEY.
            if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                PlacesUtils.getPlace(stop.getCoordinates(), false, this, place -> {
                    if(place != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("mode", "take me there");
                        mFireBaseAnalytics.logEvent("takeMeThere_tap", bundle);
                        Intent intent = new Intent(this, RoutesActivity.class);
                        intent.putExtra(RoutesActivity.TO_KEY, place.getJSON());
                        startActivity(intent, ActivityOptions.makeCustomAnimation(Trip_Details_Fragment.this, R.anim.slide_up, R.anim.slide_down).toBundle());
                    }
                });
            } else if(HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS){
                PlacesUtils.getPlace(stop.getCoordinates(), false, this, place -> {
                    if(place != null) {
                        Bundle bundle = new Bundle();
                        bundle.putString("mode", "take me there");
                        mFireBaseAnalytics.logEvent("takeMeThere_tap", bundle);
                        Intent intent = new Intent(this, RoutesActivity.class);
                        intent.putExtra(RoutesActivity.TO_KEY, place.getJSON());
                        startActivity(intent, ActivityOptions.makeCustomAnimation(Trip_Details_Fragment.this, R.anim.slide_up, R.anim.slide_down).toBundle());
                    }
                });
            }
        });
        // Moves the map camera to the chosen stop after the sheet is filled.
        mapFragment.updateCameraLatLngZoomActivity(stop);
    }

    @Override
    public void onBackPressed() {
        // Unlike the toolbar arrow, back always finishes, even with the stop sheet open, returning
        // validated to the caller.
        setResult(RESULT_OK, new Intent() {{
            putExtra("validated", validated);
        }});
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onMapReady() {
        // Loads the map style once the map reports ready. Drawing the routes waits for
        // onMapLoaded.
        mapFragment.loadMapStyle();
    }

    @Override
    public Street_DTO getStreet(int idx) {
        // This screen supplies no street data to the map, so every index yields null.
        return null;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onMapLoaded() {
        // Set before drawing so tab changes from now on move the camera and update the route
        // figures.
        mapLoaded = true;

        mapFragment.loadDetailMapActivity(null, tabLayout.getSelectedTabPosition(), 1);
    }

    @Override
    public void onMarkerClick() {

    }

    @Override
    public void openStops() {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void showStopTrips(NearbyStop_DTO stop, boolean nearest) {

    }

    @Override
    public void onMapClick() {
        // Display height in pixels, used as the map's full-screen height below.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;

        // Toggles between a full-height map and the details layout. Hiding the list and start
        // button lets the map grow to the display height. Showing them shrinks it back to 255 dp
        // and resets the toolbar scroll and parallax settings. Either way the camera is refitted
        // after 1000 ms, once the ChangeBounds transition has resized the container.
        if (scrollView.isShown()) {
            Utils.hideView(scrollView);
            Utils.hideView(btnContainer);
            TransitionManager.beginDelayedTransition(mapContainer, new TransitionSet().addTransition(new ChangeBounds()));
            mapContainer.setLayoutParams(new CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            mapContainer.postDelayed(() -> mapFragment.updateMapCamera(routePadding), 1000);
        } else {
            Utils.showView(scrollView);
            Utils.showView(btnContainer);
            TransitionManager.beginDelayedTransition(mapContainer, new TransitionSet().addTransition(new ChangeBounds()));
            mapContainer.setLayoutParams(new CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Utils.convertDpToPixel(255)));
            mapContainer.postDelayed(() -> mapFragment.updateMapCamera(routePadding), 1000);
            AppBarLayout.LayoutParams appBarLayoutParams = (AppBarLayout.LayoutParams) collapsing_toolbar.getLayoutParams();
            // Lets the collapsing toolbar scroll away with the content and re-enter collapsed when
            // scrolling back.
            appBarLayoutParams.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS_COLLAPSED);
            collapsing_toolbar.setLayoutParams(appBarLayoutParams);
            CollapsingToolbarLayout.LayoutParams collapsingToolbarLayoutParams = (CollapsingToolbarLayout.LayoutParams) mapContainer.getLayoutParams();
            collapsingToolbarLayoutParams.setCollapseMode(CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX);
            // A parallax multiplier of 1 makes the map move at the same rate as the scrolling
            // toolbar while collapsing.
            collapsingToolbarLayoutParams.setParallaxMultiplier(1);
            mapContainer.setLayoutParams(collapsingToolbarLayoutParams);
        }
    }

    @Override
    public void onCameraIdle() {

    }

    @Override
    public void onCameraMove(boolean b) {

    }

    @Override
    public void onClickEndMicromobility(EndRideInfo_DTO.Location location) {

    }

    @Override
    public void onMapLongClick() {

    }

    @Override
    public void onClickMicromobility(Micromobility_DTO micromobility_dto) {

    }

    @Override
    public void onClickPolyline(int i) {
        // Tapping a route line selects its page. Through the linked tabs this fires onTabSelected,
        // which moves the camera and updates the duration and headway.
        viewPager.setCurrentItem(i);
    }

    @Override
    public void onInfoWindowClick(int i) {

    }

    @Override
    public void updateCompass(float v) {

    }

    @Override
    public void turnLocation() {
        // Called when the user agrees in the location dialog. The settings check follows from
        // onRequestPermissionsResult only when a permission request was actually made.
        checkAndRequestPermissions();
    }

    @Override
    public void dismissDialog(AlertDialog dialog) {
        // Closes the location permission dialog when the user declines.
        dialog.dismiss();
    }

    @Override
    public void getPlace(Place_DTO.MyPlace place) {

    }
}
