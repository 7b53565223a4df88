package belnolor.belnolor.home.trip;
import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.huawei.hms.api.HuaweiApiAvailability;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnolor.locationservice.MyLocationService;
import belnolor.locationservice.MyLocationServiceHuawei;
import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.adapters.MainPagerAdapter;
import belnolor.belnolor.background.ActiveParkingsWorker;
import belnolor.belnolor.compoundViews.OutlineButton;
import belnolor.belnolor.dialogs.DefaultDialogFragment;
import belnolor.belnolor.dialogs.EndTripDialogFragment;
import belnolor.belnolor.listeners.TripListener;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.pickPlaces.PickPlaceFragment;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.NavigationListener;
import belnolor.belnolor.trip.TripNavigation_DAL;
import belnolor.belnolor.trip.TripState_DTO;
import belnolor.belnolor.trip.firebase.LiveTrip_DTO;
import belnolor.belnolor.utils.Compass.MyCompassAssistant;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.TripViewPager;
import belnolor.belnolor.utils.Utils;

public class TripActivity extends PickActivity implements TabLayout.OnTabSelectedListener, TripListener, NavigationListener, EndTripDialogFragment.EndTripListener, DefaultDialogFragment.DefaultDialogListener, MyCompassAssistant.CompassAssistantListener, DetectScrollView, PickMapListener, LocationPermissionDialog.LocationDialogListener {
    private static String TAG = "TripActivity";
    private BroadcastReceiver mServiceBroadcastReceiver;
    private BroadcastReceiver mFinishBroadcastReceiver;
    PickMapFragment mapFragment;
    private PickPlaceFragment placeType;
    private Intent myLocationService;
    private Route_DTO route;
    private boolean mBound = false;

    private boolean mBoundHuawei = false;
    private boolean mLocationPermGranted = false;
    private boolean noSensors = false;
    private FrameLayout container;
    private FrameLayout mapContainer;
    private int currentLeg = 0;
    private TripNavigation_DAL navigationDal;
    /**
     * Tab index to leg index. legTabsMap below is the reverse: leg index to the ordered list of
     * its tab indices. Example: leg 1 with a wait tab 2 and a moving tab 3 gives tabsLegMap {2:1,
     * 3:1} and legTabsMap {1:[2,3]}.
     */
    private Map<Integer, Integer> tabsLegMap = new HashMap<>();
    private Map<Integer, List<Integer>> legTabsMap = new HashMap<>();
    private Map<Integer, Boolean> legFragmentsCreated = new HashMap<>();
    private TripViewPager viewPager;
    private TabLayout tabLayout;
    private MainPagerAdapter adapter;
    private ConstraintLayout mapBtnsLayout;
    private ImageView endIV;
    private OutlineButton endTripTV;
    private ImageView main_button_trip;
    private RouteViewModel viewModel;
    private boolean arrived = false;
    /**
     * -1 means no leg is waiting for its fragment to be created.
     */
    private int legToValidate = -1;
    /**
     * Holds tab indices, not leg indices.
     */
    private List<Integer> disabledFragments = new ArrayList<>();
    private boolean expanded = false;
    private boolean isRegistered = false;
    private boolean isFinishRegistered = false;
    /**
     * Dialog id matched in onPositiveClick.
     */
    private static int DIALOG_ARRIVED_DESTINATION = -100;
    private FirebaseAnalytics mFirebaseAnalytics;
    private MyLocationService mService;
    private MyLocationServiceHuawei mServiceHuawei;
    private Date tripStarted;

    private MyLocation lastLocation;


    /**
     * Creates navigationDal lazily on the first call and takes tripStarted from its initial state.
     * It then waits for the fragment of the state's leg. If that fragment is not ready, the leg is
     * stored in legToValidate instead of updating tabs.
     */
    private void validatePosition() {
        final RouteLeg_DTO dto;
        if (navigationDal == null) {
            navigationDal = TripNavigation_DAL.getInstance(route, new TripState_DTO(), new LiveTrip_DTO(this), getApplicationContext(), TripActivity.this);
            TripState_DTO state = navigationDal.getTripStateDto();
            tripStarted = state.getTripStarted();
        }

        if (navigationDal.getTripStateDto() != null) {
            final TripState_DTO state = navigationDal.getTripStateDto();
            if (navigationDal.getCurrentLeg() != null) {
                dto = navigationDal.getCurrentLeg();
            } else {
                // With no current leg in the DAL, the last leg of the route is used. This assumes
                // the route has at least one leg.
                dto = route.getLegs().get(route.getLegs().size() - 1);
            }

            checkIfFragmentIsCreated((isCreated, leg) -> {
                // This local shadows the field currentLeg. Incrementing it below never changes the
                // field that onNewSmoothedDegreesToNorth and onPositiveClick read.
                int currentLeg = leg;
                if (isCreated && legFragmentsCreated.get(currentLeg)) {
                    legToValidate = -1;
                    // && binds tighter than ||, so this reads: (non-walking leg with lastStop
                    // above 0) or left station or the state's leg is walking. Any one of the three
                    // triggers validation of the moving fragment.
                    if (dto.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && state.getLastStop() > 0 || state.isLeftStation() || route.getLegs().get(state.getLeg()).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                        LegFragment fragment = (LegFragment) adapter.getItem(currentLeg);
                        // A leg can own a wait tab followed by a moving tab. When the tab at this
                        // index is not the moving one, its moving fragment is taken to sit at the
                        // next index.
                        if (!fragment.isMovingFragment()) {
                            currentLeg += 1;
                        }
                        if (legFragmentsCreated.get(currentLeg)) {
                            ((MovingLegFragment) adapter.getItem(currentLeg)).validate(
                                    state,
                                    dto.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING ? navigationDal.remainingDistanceCurrentLeg() : navigationDal.remainingDurationCurrentLeg());
                        }
                    }
                    if (legFragmentsCreated.get(currentLeg)) {
                        ((LegFragment) adapter.getItem(currentLeg)).setSelected(true);

                        if (currentLeg - 1 >= 0 && adapter.getItem(currentLeg - 1) instanceof WaitLegFragment && legFragmentsCreated.get(currentLeg - 1)) {
                            ((LegFragment) adapter.getItem(currentLeg - 1)).setSelected(false);
                            ((LegFragment) adapter.getItem(currentLeg - 1)).setLegFinished();
                        }
                        boolean mustSetCurrent = false;
                        // Moving forward: every tab before the current one is disabled exactly
                        // once, and its icon is greyed. mustSetCurrent makes the pager jump to the
                        // new leg afterwards.
                        if (!disabledFragments.contains(currentLeg)) {
                            for (int prevLeg = 0; prevLeg < currentLeg; prevLeg++) {
                                if (!disabledFragments.contains(prevLeg)) {
                                    disabledFragments.add(prevLeg);
                                    mustSetCurrent = true;
                                    tabLayout.getTabAt(prevLeg).setIcon(R.drawable.layer_inactive_tab);
                                    // Mark the fragment of the previous leg as finished
                                    if (tabsLegMap.get(prevLeg) == state.getLeg() - 1) {
                                        if (legFragmentsCreated.get(prevLeg)) {
                                            LegFragment anchorLegFragment = (LegFragment) adapter.getItem(prevLeg);
                                            anchorLegFragment.setLegFinished();
                                            anchorLegFragment.setSelected(false);
                                        } else {
                                            legToValidate = state.getLeg();
                                        }
                                    }

                                }
                            }
                        } else {
                            // The current tab was already disabled, so the state has gone back.
                            // Tabs whose leg is at or after the state's leg are re-enabled, and
                            // the icons of that leg's tabs are recomputed.
                            for (int disabledFrag = 0; disabledFrag < disabledFragments.size(); disabledFrag++) {
                                if (tabsLegMap.get(disabledFrag) >= state.getLeg()) {
                                    disabledFragments.remove(disabledFrag);
                                    mustSetCurrent = true;
                                    for (int fragLeg : legTabsMap.get(tabsLegMap.get(disabledFrag))) {
                                        // The enabled icon goes on a moving tab once the station
                                        // is left or the leg is walking, or on a wait tab while
                                        // still at the station. All other tabs of the leg are
                                        // shown inactive.
                                        if (adapter.getItem(fragLeg) instanceof MovingLegFragment && (state.isLeftStation() || dto.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) || adapter.getItem(fragLeg) instanceof WaitLegFragment && !state.isLeftStation()) {
                                            tabLayout.getTabAt(fragLeg).setIcon(R.drawable.layer_enabled_tab);
                                        } else {
                                            tabLayout.getTabAt(fragLeg).setIcon(R.drawable.layer_inactive_tab);
                                        }
                                    }
                                }
                            }
                        }
                        if (mustSetCurrent) {
                            // The jump runs 200 later on the pager's queue. It picks the leg's
                            // last tab once the vehicle has moved, otherwise its first. Example:
                            // leg 2 with tabs [4,5] selects 5 after leaving the station, 4 before.
                            viewPager.postDelayed(() -> {
                                int selection;
                                try {
                                    if (dto.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && state.getLastStop() > 0 || state.isLeftStation()) {
                                        selection = legTabsMap.get(state.getLeg()).get(legTabsMap.get(state.getLeg()).size() - 1);
                                    } else {
                                        selection = legTabsMap.get(state.getLeg()).get(0);
                                    }
                                    viewPager.setCurrentItem(selection);
                                    ((LegFragment) adapter.getItem(selection)).setSelected(true);
                                } catch (NullPointerException e) {
                                    Log.d(TAG, "validatePosition: state Leg:" + state.getLeg());
                                    e.printStackTrace();
                                }

                            }, 200);


                        }
                    } else {
                        legToValidate = state.getLeg();
                    }


                } else {
                    // The fragment is not ready, so the leg stays pending. The pager is still
                    // moved to it, guarded by a null and empty check instead of a catch.
                    legToValidate = state.getLeg();
                    viewPager.postDelayed(() -> {
                        int selection = 0;
                        if (legTabsMap.get(state.getLeg()) != null && legTabsMap.get(state.getLeg()).size() > 0) {
                            if (dto.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && state.getLastStop() > 0 || state.isLeftStation()) {
                                selection = legTabsMap.get(state.getLeg()).get(legTabsMap.get(state.getLeg()).size() - 1);
                            } else {
                                selection = legTabsMap.get(state.getLeg()).get(0);
                            }
                            viewPager.setCurrentItem(selection);
                        }
                    }, 200);

                }
            }, state.getLeg());
        }
    }


    /**
     * Cancels the trip in the DAL and stops whichever location service is bound before leaving.
     * The bound flags are reset so a second call does not stop or unbind again. finishAffinity
     * closes this task's activities after MainActivity is started.
     */
    @Override
    public void endTrip() {
        cleanNotifications();
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent("trip_canceled", params);
        navigationDal.cancelTrip();
        if (mBound) {
            mService.stopServiceForeground();
            unbindService(mConnection);
            mBound = false;
        }
        if (mBoundHuawei) {
            mServiceHuawei.stopServiceForeground();
            unbindService(mConnection);
            mBoundHuawei = false;
        }
        // Home Activity
        startActivity(new Intent(this, MainActivity.class));
        viewModel.setRoute(null);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        finishAffinity();

    }


    @Override
    public void onPositiveClick(int dialogId) {
        // Only the arrived-at-destination dialog is handled; every other id returns.
        if (dialogId == -1 || dialogId != DIALOG_ARRIVED_DESTINATION) {
            return;
        }
        // Once arrived is set, compass headings are forwarded to the map whatever the leg mode.
        arrived = true;
        mapFragment.clearMap();
        mapFragment.addMarker();
        mapFragment.drawArrow(lastLocation, noSensors, currentLeg, 0, null);
        hideShowView(container, true);
        // The map height follows expanded: the max leg height when expanded, the min otherwise.
        expandMinimizeMap(mapContainer, mapBtnsLayout, expanded ? (int) getResources().getDimension(R.dimen.trip_leg_max_height) : (int) getResources().getDimension(R.dimen.trip_leg_min_height), 0, true);
        endIV.setVisibility(View.VISIBLE);
        endIV.setImageResource(R.mipmap.ic_end_grey);
        main_button_trip.setVisibility(View.GONE);
    }

    @Override
    public void onNewSmoothedDegreesToNorth(float newSmoothedDegree) {
        // Headings are dropped on non-walking legs before arrival. The size check keeps get() in
        // range when currentLeg is past the last leg; in that case headings pass through.
        if (!arrived && currentLeg < route.getLegs().size() && route.getLegs().get(currentLeg).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
            return;
        }
        mapFragment.degreesToNorth(arrived, currentLeg, newSmoothedDegree, lastLocation, noSensors);
    }

    @Override
    public void onNoSensors() {
        noSensors = true;
        Log.d(TAG, "onNoSensors: Smartphone with no sensors");
    }


    private void startMyLocationService() {
        String UPDATE_INTERVAL = "1000";
        String FASTEST_UPDATE_INTERVAL = "1000";
        placeType.startLocationService(myLocationService, mConnection, TripActivity.this, UPDATE_INTERVAL, FASTEST_UPDATE_INTERVAL, true);
    }


    /**
     * Whatever the request code or grantResults, the branch below rereads the current
     * fine-location grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "Permission callback called-------");
        switch (requestCode) {
            case 2: {
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                // Fill with results
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                }
            }
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            checkLocationConfiguration();
        } else {
            enableLocationDialog(mLocationPermGranted);
        }
    }

    public void registerReceiver() {
        // The flag is set just before the receiver is handed to the system.
        isRegistered = true;
        Utils.compatRegisterReceiver(this, mServiceBroadcastReceiver, getServiceIntentFilter(), false);
    }

    public void registerFinishReceiver() {
        isFinishRegistered = true;
        Utils.compatRegisterReceiver(this, mFinishBroadcastReceiver, getFinishIntentFilter(), false);
    }

    /**
     * Only builds the receivers. It must run before registerReceiver and registerFinishReceiver,
     * which register the fields as they are.
     */
    private void startBroadcast() {
        // Receivers for location updates and for the finish trip notification

        mServiceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Google Play services are checked first. The Huawei branch runs only when Play
                // services report anything but SUCCESS. Both branches handle the same two actions
                // the same way.
                if (GoogleApiAvailability
                        .getInstance().isGooglePlayServicesAvailable(
                                context) == ConnectionResult.SUCCESS) {
                    // The longitude extra is read under the key "lng". Missing numeric extras
                    // default to 0.
                    if (intent.getAction().equals("action-new-location")) {
                        final double lat = intent.getDoubleExtra("lat", 0);
                        final double lon = intent.getDoubleExtra("lng", 0);
                        final long time = intent.getLongExtra("time", 0);
                        final float acc = intent.getFloatExtra("acc", 0);
                        final float speed = intent.getFloatExtra("speed", 0);
                        final float bearing = intent.getFloatExtra("bearing", 0);
                        final String provider = intent.getStringExtra("provider");
                        Log.d(TAG, "Lat: " + lat + " Lon: " + lon + " Acc: " + acc + " Speed: " + speed);
                        // Fixes with accuracy above 50 are dropped and leave lastLocation
                        // unchanged. Exactly 50 is kept, and so is a missing accuracy, which reads
                        // as 0.
                        if (acc > 50.0F) {
                            return;
                        }
                        // Double-brace initialisation: an anonymous subclass whose initializer
                        // runs these setters right after the MyLocation constructor.
                        MyLocation location = new MyLocation(provider) {{
                            setLatitude(lat);
                            setLongitude(lon);
                            setAccuracy(acc);
                            setSpeed(speed);
                            setTime(time);
                            setBearing(bearing);
                            setProvider(provider);
                        }};
                        // lastLocation feeds drawArrow and degreesToNorth, so it only ever holds a
                        // fix that passed the accuracy filter.
                        lastLocation = location;
                        locationMapUpdate(location);
                    } else if ( intent.getAction().equals(getString(R.string.finish_notification_action))) {
                        Utils.collapseStatusBar(TripActivity.this);
                        Log.d(TAG, "onReceive: Received finish notification");
                        // The end-trip button is clicked after the keyguard is dismissed, and also
                        // when dismissal fails. Cancelling the unlock leaves the trip running.
                        Utils.showUnlockMethod(TripActivity.this, new KeyguardManager.KeyguardDismissCallback() {
                            @Override
                            public void onDismissSucceeded() {
                                Log.d(TAG, "onDismissSucceeded");
                                endTripTV.performClick();
                                super.onDismissSucceeded();
                            }

                            @Override
                            public void onDismissError() {
                                Log.d(TAG, "onDismissError: ");
                                endTripTV.performClick();
                                super.onDismissError();
                            }

                            @Override
                            public void onDismissCancelled() {
                                Log.d(TAG, "onDismissCancelled: ");
                                super.onDismissCancelled();
                            }
                        });
                    }
                } else if (HuaweiApiAvailability
                        .getInstance().isHuaweiMobileServicesAvailable(
                                context) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                    if (intent.getAction().equals("action-new-location")) {
                        final double lat = intent.getDoubleExtra("lat", 0);
                        final double lon = intent.getDoubleExtra("lng", 0);
                        final long time = intent.getLongExtra("time", 0);
                        final float acc = intent.getFloatExtra("acc", 0);
                        final float speed = intent.getFloatExtra("speed", 0);
                        final float bearing = intent.getFloatExtra("bearing", 0);
                        final String provider = intent.getStringExtra("provider");
                        Log.d(TAG, "Lat: " + lat + " Lon: " + lon + " Acc: " + acc + " Speed: " + speed);
                        if (acc > 50.0F) {
                            return;
                        }
                        MyLocation location = new MyLocation(provider) {{
                            setLatitude(lat);
                            setLongitude(lon);
                            setAccuracy(acc);
                            setSpeed(speed);
                            setTime(time);
                            setBearing(bearing);
                            setProvider(provider);
                        }};
                        lastLocation = location;
                        locationMapUpdate(location);
                    } else if (intent.getAction().equals(getString(R.string.finish_notification_action))) {
                        Utils.collapseStatusBar(TripActivity.this);
                        Log.d(TAG, "onReceive: Received finish notification");
                        Utils.showUnlockMethod(TripActivity.this, new KeyguardManager.KeyguardDismissCallback() {
                            @Override
                            public void onDismissSucceeded() {
                                Log.d(TAG, "onDismissSucceeded");
                                endTripTV.performClick();
                                super.onDismissSucceeded();
                            }

                            @Override
                            public void onDismissError() {
                                Log.d(TAG, "onDismissError: ");
                                endTripTV.performClick();
                                super.onDismissError();
                            }

                            @Override
                            public void onDismissCancelled() {
                                Log.d(TAG, "onDismissCancelled: ");
                                super.onDismissCancelled();
                            }
                        });
                    }
                }
            }
        };
        // Handles only the finish-notification action, with the same unlock-then-click flow as the
        // location receiver.
        mFinishBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(getString(R.string.finish_notification_action))) {
                    Utils.collapseStatusBar(TripActivity.this);
                    Log.d(TAG, "onReceive: Received finish notification");
                    Utils.showUnlockMethod(TripActivity.this, new KeyguardManager.KeyguardDismissCallback() {
                        @Override
                        public void onDismissSucceeded() {
                            Log.d(TAG, "onDismissSucceeded");
                            endTripTV.performClick();
                            super.onDismissSucceeded();
                        }

                        @Override
                        public void onDismissError() {
                            Log.d(TAG, "onDismissError: ");
                            endTripTV.performClick();
                            super.onDismissError();
                        }

                        @Override
                        public void onDismissCancelled() {
                            Log.d(TAG, "onDismissCancelled: ");
                            super.onDismissCancelled();
                        }
                    });
                } else {
                    intent.getAction().equals(ActiveParkingsWorker.ACTION_PARKINGS_UPDATE_OK);
                }

            }
        };
    }

}
