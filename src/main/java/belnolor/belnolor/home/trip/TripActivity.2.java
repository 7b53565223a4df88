package belnolor.belnolor.home.trip;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import belnolor.belnolor.R;
import belnolor.belnolor.dialogs.DefaultDialogFragment;
import belnolor.belnolor.dialogs.EndTripDialogFragment;
import belnolor.belnolor.home.routes.dtos.BusInfo_DTO;
import belnolor.belnolor.listeners.TripListener;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.realtime.RealtimeStatus;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.NavigationListener;
import belnolor.belnolor.trip.TripNavigation_DAL;
import belnolor.belnolor.utils.Compass.MyCompassAssistant;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.TripViewPager;

/**
 * Trip screen showing the map and the tabbed legs. It switches between following the user, a
 * fixed-north view and free panning, and shows banners when GPS or internet is off.
 */
public class TripActivity extends PickActivity
        implements TabLayout.OnTabSelectedListener, TripListener,NavigationListener, EndTripDialogFragment.EndTripListener, DefaultDialogFragment.DefaultDialogListener, MyCompassAssistant.CompassAssistantListener, DetectScrollView, PickMapListener, LocationPermissionDialog.LocationDialogListener {


    private static String TAG = TripActivity.class.getSimpleName();

    private FrameLayout mapContainer, container, openGateLayout, validateQRLayout, validateLayout;
    private LinearLayout realTimeLayout;
    private TripLayoutState layoutState;
    private ImageView main_button_trip;

    private TabLayout tabLayout;
    private ConstraintLayout compassLayout, container_noGPS, container_noInternet, mapBtnsLayout;

    private TripViewPager viewPager;
    private MyLocation lastLocation, currentLegClosest;
    private Route_DTO route;
    private ImageView compassIV, targetIV;
    // state extra to know the source of the intent
    public static String TRIP_STATE_FROM_NOTIFICATION = "fromNotification";
    // map
    PickMapFragment mapFragment;
    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean expanded = false, changeColorGPS = false, changeColorInternet = false, mLocationPermGranted = false, stateReceived = false, openGateState = false, tabSwipe = false, showingLegRealtime = false;
    // state extra
    private String tripStateExtra = "";

    private TripNavigation_DAL navigationDal;
    /**
     * Angle the compass image was last rotated to; the start of the next animation.
     */
    private float mCurrentDegree = 0f;
    /// Tabs map
    private Map<Integer, Integer> tabsLegMap = new HashMap<>();
    /**
     * Leg index to its tab indices, one or two per leg.
     */
    private Map<Integer, List<Integer>> legTabsMap = new HashMap<>();

    private TrackUserState previousButtonState = TrackUserState.FOLLOW, buttonState = TrackUserState.FOLLOW;
    private boolean isMapLoaded = false, noSensors = false;
    /**
     * currentLegClosestCoordinateIndex is -1 until a closest coordinate is known.
     */
    private int currentLeg = 0, sizeStatusBar = 0, currentLegClosestCoordinateIndex = -1;
    private List<RouteLeg_DTO> legs = new ArrayList<>();
    private boolean mapExtended = false, arrived = false;

    public void colorChange() {

        /*
        If GPS disabled -> turn the status bar into the primary color
        if Internet disabled -> turn the status bar into grey
        otherwise the status bar is transparent
         */

        Window window = this.getWindow();
        // The translucent flag must be cleared and the system-bar-background flag added, or
        // setStatusBarColor has no effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        View view = getWindow().getDecorView();
        // Flags are read once; the branches below clear only the light-status-bar bit and keep the
        // rest.
        int flags = view.getSystemUiVisibility();

        // GPS is checked first, so when both flags are set the bar gets the primary colour.
        if (changeColorGPS) {
            // change status bar to the primary color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            // set dark view
            view.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (changeColorInternet) {
            // change status bar to grey
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.grey));
            // set dark view
            view.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if (changeColorGPS && changeColorInternet) {
            // change status bar to the primary color
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
            // set dark view
            view.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }else{
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparentColor));
            // This replaces all UI flags instead of adding to them, and lets the layout draw
            // behind the status bar.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        }
    }

    private void resizeLayout() {

        // setMargins takes pixels. The visible banner takes the status-bar inset, so the map
        // buttons below it only need 16 px. With no banner, the buttons themselves sit under the
        // status bar. Any other visibility combination, such as INVISIBLE, leaves the margins
        // unchanged.
        if (container_noInternet.getVisibility() == View.VISIBLE && container_noGPS.getVisibility() == View.GONE) {
            if (mapBtnsLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mapBtnsLayout.getLayoutParams();
                // left top right bottom
                p.setMargins(0, 16, 0, 0);
                mapBtnsLayout.requestLayout();
            }
            if (container_noInternet.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) container_noInternet.getLayoutParams();
                p.setMargins(0, sizeStatusBar, 0, 0);
                container_noInternet.requestLayout();
            }
        } else if (container_noInternet.getVisibility() == View.GONE && container_noGPS.getVisibility() == View.GONE) {
            if (mapBtnsLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mapBtnsLayout.getLayoutParams();
                // left top right bottom
                p.setMargins(0, sizeStatusBar, 0, 0);
                mapBtnsLayout.requestLayout();
            }
        } else if (container_noGPS.getVisibility() == View.VISIBLE && container_noInternet.getVisibility() == View.GONE) {
            if (mapBtnsLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mapBtnsLayout.getLayoutParams();
                // left top right bottom
                p.setMargins(0, 16, 0, 0);
                mapBtnsLayout.requestLayout();
            }
            if (container_noGPS.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) container_noGPS.getLayoutParams();
                p.setMargins(0, sizeStatusBar, 0, 0);
                container_noGPS.requestLayout();
            }
        } else if (container_noGPS.getVisibility() == View.VISIBLE && container_noInternet.getVisibility() == View.VISIBLE) {
            if (mapBtnsLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mapBtnsLayout.getLayoutParams();
                // left top right bottom
                p.setMargins(0, 16, 0, 0);
                mapBtnsLayout.requestLayout();
            }
            if (container_noGPS.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) container_noGPS.getLayoutParams();
                p.setMargins(0, sizeStatusBar, 0, 0);
                container_noGPS.requestLayout();
            }
            if (container_noInternet.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) container_noInternet.getLayoutParams();
                p.setMargins(0, 0, 0, 0);
                container_noInternet.requestLayout();
            }
        }
    }

    @Override
    public void detectTouchScrollView(boolean isDown) {
        // stateReceived stops repeated touches from re-triggering. It is reset at once when the
        // container is already expanded, so the next touch is handled again.
        if (!stateReceived) {
            if (isDown) {
                stateReceived = true;
                // Assigned before expanding so the scroll action is in place when the expansion
                // runs.
                mAnimListener = () -> scrollToCurrentStep();
                if (expanded) {
                    stateReceived = false;
                } else {
                    expandLegsContainer();
                    openGateState = true;
                }
            }
        }
    }

    @Override
    public void turnLocation() {
        checkAndRequestPermissionsGPS();
    }

    @Override
    public void dismissDialog(AlertDialog myDialog) {
        myDialog.dismiss();
        // Re-checks the location dialog with the current permission flag after closing this one.
        enableLocationDialog(mLocationPermGranted);
    }

    @Override
    public void onMapReady() {
        mapFragment.loadMapStyle();
        // The arrow needs a known location. The route is drawn either way, and lastLocation may be
        // null there.
        if (lastLocation != null)
            mapFragment.drawArrow(this.lastLocation, noSensors, currentLeg, 0, null);
        mapFragment.drawRoute(true, -1, legs, currentLegClosest, currentLegClosestCoordinateIndex, currentLeg, lastLocation);
        if (!tripStateExtra.equals("") && tripStateExtra.equals(TRIP_STATE_FROM_NOTIFICATION)){
            // Cleared first so a later map-ready call does not validate the position again. The
            // navigation listener is attached only on this notification path.
            tripStateExtra = "";
            validatePosition();
            navigationDal.setListener(this);
        }
        Log.d(TAG, "drawRoute: COMPLETED");
    }

    @Override
    public void onMapLoaded() {
        // Set before trackUser so the map counts as loaded from then on.
        isMapLoaded = true;
        trackUser();
    }

    @Override
    public void onCameraMove(boolean isGesture) {
        if (isGesture) {
            targetIV.setVisibility(View.VISIBLE);
            // Only gestures leave FOLLOW or FIXEDNORTH. If the state is already NOTFOLLOWING,
            // previousButtonState is left alone, so repeated drags still restore the mode chosen
            // before the first drag.
            if (buttonState.equals(TrackUserState.FOLLOW)) {
                previousButtonState = buttonState;
                buttonState = TrackUserState.NOTFOLLOWING;
                // 2: not following
                mapFragment.updateState(2);
            } else if (buttonState.equals(TrackUserState.FIXEDNORTH)) {
                previousButtonState = buttonState;
                buttonState = TrackUserState.NOTFOLLOWING;
                mapFragment.updateState(2);
            }
            compassIV.setOnClickListener(v -> {
                targetIV.setVisibility(View.GONE);
                if (previousButtonState.equals(TrackUserState.FOLLOW)) {
                    userLocationButtonAction();
                    // Set tabLayout scroll to the step of your route
                    tabLayout.setScrollPosition(currentLeg, 0f, true);
                    // Set viewpager page to the step of your route
                    viewPager.setCurrentItem(currentLeg);
                } else if (previousButtonState.equals(TrackUserState.FIXEDNORTH)) {
                    // Tab index inside the leg: 0 for one-tab legs or while the user has not left
                    // the station and has passed no stop, else 1. legTabsMap must hold an entry
                    // for currentLeg.
                    changeViewPagerToDefault(currentLeg, (legTabsMap.get(currentLeg).size() == 1 || (!navigationDal.getTripStateDto().isLeftStation() && navigationDal.getTripStateDto().getLastStop() <= 0)) ? 0 : 1);
                    setButtonLayout();
                }
            });
        } else if (!isGesture) {
            // While tabs are being swiped, the compass click handler is left as it was.
            if (!tabSwipe) {
                compassIV.setOnClickListener(v -> {
                    // The user is already on the right page when the visible tab maps to
                    // currentLeg and is either that leg's only tab or its second tab (index 1).
                    // Otherwise the compass press moves the pager back instead of re-centring the
                    // map.
                    if (tabsLegMap.containsKey(viewPager.getCurrentItem()) && (tabsLegMap.get(viewPager.getCurrentItem()).intValue() == currentLeg) && (legTabsMap.get(currentLeg).size() == 1 || viewPager.getCurrentItem() == legTabsMap.get(currentLeg).get(1))) {
                        targetIV.setVisibility(View.GONE);
                        userLocationButtonAction();
                    } else {
                        // the current page on the viewPager have to be the one correspondent to the currentLeg
                        // select the pageIndex that maps to the currentLeg
                        changeViewPagerToDefault(currentLeg, (legTabsMap.get(currentLeg).size() == 1 || (!navigationDal.getTripStateDto().isLeftStation() && navigationDal.getTripStateDto().getLastStop() <= 0)) ? 0 : 1);
                        targetIV.setVisibility(View.GONE);
                    }
                });
            }
        }
        // getting the current zoom of the map
        mapFragment.currentZoom();
    }

    public void showLegWithRealTime() {
        if (showingLegRealtime) {
            hideShowLegsContainer(container, false, mapExtended);
            expandMinimizeMap(mapContainer, mapBtnsLayout, 0, (int) ((expanded) ? getResources().getDimension(R.dimen.trip_leg_max_height) : getResources().getDimension(R.dimen.trip_leg_min_height)), false);
            validateQRLayout.setVisibility(layoutState.getValidateQRLayout());
            validateLayout.setVisibility(layoutState.getValidateLayout());
            openGateLayout.setVisibility(layoutState.getOpenGateLayout());
            compassLayout.setVisibility(layoutState.getLinear());
            main_button_trip.setVisibility(layoutState.getMain_button_trip());
            realTimeLayout.setVisibility(layoutState.getRealTimeLayout());
            findViewById(R.id.alertBadgeIV).setVisibility(layoutState.getAlertBadgeIV());
            buttonState = layoutState.getButtonState();
            // The map is re-centred only if the restored mode tracks the user.
            if (buttonState == TrackUserState.FOLLOW || buttonState == TrackUserState.FIXEDNORTH) {
                locationMapUpdate(lastLocation);
                locationMainUpdate();
            }
            // Cleared so a stale snapshot is never reused.
            layoutState = null;
            mapFragment.removeBusMarkers();
            setCurrentViewingMode();
            findViewById(R.id.endRealtimeIV).setVisibility(View.GONE);
        } else {
            // Snapshot of the visibilities and tracking mode so the next call can restore them.
            // The two calls must alternate; showingLegRealtime guarantees layoutState is set when
            // restoring.
            layoutState = new TripLayoutState(validateQRLayout.getVisibility(), validateLayout.getVisibility(), openGateLayout.getVisibility(), compassLayout.getVisibility(), main_button_trip.getVisibility(), realTimeLayout.getVisibility(), findViewById(R.id.alertBadgeIV).getVisibility(), buttonState);

            validateQRLayout.setVisibility(View.GONE);
            validateLayout.setVisibility(View.GONE);
            openGateLayout.setVisibility(View.GONE);
            compassLayout.setVisibility(View.GONE);
            main_button_trip.setVisibility(View.GONE);
            realTimeLayout.setVisibility(View.GONE);
            buttonState = TrackUserState.NOTFOLLOWING;
            mapFragment.updateState(2);
            findViewById(R.id.alertBadgeIV).setVisibility(View.GONE);

            hideShowLegsContainer(container, true, mapExtended);
            expandMinimizeMap(mapContainer, mapBtnsLayout, (int) ((expanded) ? getResources().getDimension(R.dimen.trip_leg_max_height) : getResources().getDimension(R.dimen.trip_leg_min_height)), 0, true);
            showRealtimeMap(true);
            findViewById(R.id.endRealtimeIV).setVisibility(View.VISIBLE);
        }
        showingLegRealtime = !showingLegRealtime;
    }

    /**
     * Picks the leg whose vehicles are shown: the current leg if it is transit with a realtime
     * departure, or else the next leg when the current one is walking and the next is transit with
     * realtime. The local currentLeg shadows the field and stays -1 when neither applies, so no
     * buses are listed.
     */
    private void showRealtimeMap(boolean userTrack) {
        int currentLeg = -1;
        if (route.getLegs().get(this.currentLeg).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
            if (route.getLegs().get(this.currentLeg).getRecommendedTransitDetails() != null) {
                if (route.getLegs().get(this.currentLeg).getRecommendedTransitDetails().getDepartureTime().getRealtime() != null) {
                    currentLeg = this.currentLeg;
                }
            }
        } else if (route.getLegs().get(this.currentLeg).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING && route.getLegs().size() > this.currentLeg + 1) {
            if (route.getLegs().get(this.currentLeg + 1).getMode() == RouteTransitDetails_DTO.TravelMode.TRANSIT && route.getLegs().get(this.currentLeg + 1).getRecommendedTransitDetails() != null) {
                if (route.getLegs().get(this.currentLeg + 1).getRecommendedTransitDetails().getDepartureTime().getRealtime() != null) {
                    currentLeg = this.currentLeg + 1;
                }
            }
        }
        List<BusInfo_DTO> busInfoList = new ArrayList<>();
        // The user-track list always starts with the polyline of the leg the user is on (the
        // field), even when the vehicles come from the next leg.
        List<belnolor.belnolor.routes.dto.Polyline> userTrackPolyList = new ArrayList<belnolor.belnolor.routes.dto.Polyline>() {{
            add(route.getLegs().get(TripActivity.this.currentLeg).getPolyline());
        }};

        if (currentLeg != -1) {
            List<RouteTransitDetails_DTO> transitDetailsList = route.getLegs().get(currentLeg).getTransitDetailsList();
            for (int i = 0; i < transitDetailsList.size(); i++) {
                // skip vehicles without a position and those that have already departed
                RealtimeStatus status = RealtimeUtils.getRealtimeStatus(transitDetailsList.get(i).getDepartureTime());

                if ((transitDetailsList.get(i).getVehiclePosition() != null) && status != RealtimeStatus.DEPARTED_DELAYED_AHEAD && status != RealtimeStatus.DEPARTED_ON_TIME && status != RealtimeStatus.DEPARTED_SCHEDULED) {
                    RouteTransitDetails_DTO transitDetails = transitDetailsList.get(i);
                    if (userTrack) {
                        userTrackPolyList.add(transitDetails.getCompletePolyline());
                    }
                    // The last argument is the index in the full transitDetailsList, not in
                    // busInfoList, so it still points at the right entry after vehicles are
                    // skipped.
                    busInfoList.add(new BusInfo_DTO(transitDetails.getCompletePolyline().getDecodedPolyline(), transitDetails.getVehiclePosition(), transitDetails.getDepartureTime(), RealtimeUtils.getRealtimeStatus(transitDetails.getDepartureTime()), currentLeg, i));
                }
            }
        }
        if (userTrack) {
            TrackUserSettings settings = TrackUserSettings.transitDefault(userTrackPolyList);
            mapFragment.userTrack(settings);
        }
        mapFragment.setRealtimeBusList(busInfoList);
    }

    @Override
    public void onMapClick() {
        // Map taps are ignored after arrival and while the realtime view owns the layout.
        if (arrived || showingLegRealtime) {
            return;
        }
        if (mapExtended) {
            hideShowLegsContainer(container, false, mapExtended);
            expandMinimizeMap(mapContainer, mapBtnsLayout, 0, (int) ((expanded) ? getResources().getDimension(R.dimen.trip_leg_max_height) : getResources().getDimension(R.dimen.trip_leg_min_height)), false);
        } else {
            // Logged only when the map is expanded, not when it is collapsed.
            mFirebaseAnalytics.logEvent("tripMap_clicked", new Bundle());
            hideShowLegsContainer(container, true, mapExtended);
            expandMinimizeMap(mapContainer, mapBtnsLayout, (int) ((expanded) ? getResources().getDimension(R.dimen.trip_leg_max_height) : getResources().getDimension(R.dimen.trip_leg_min_height)), 0, true);

        }
        // Flipped after the animation calls, which use the previous value.
        mapExtended = !mapExtended;
    }

    private AnimationListener mAnimListener;

    @Override
    public void onShow() {
        setTrackUser(TrackUserState.NOTFOLLOWING);
    }

    @Override
    public void updateCompass(float tempAzimuth) {
        animateCompass(tempAzimuth);
    }

    private void animateCompass(float tempAzimuth) {
        float temp = -tempAzimuth;
        // The image turns against the heading and pivots on its centre. It starts from the last
        // end angle so animations chain. Example: azimuth 90 gives a turn from mCurrentDegree to
        // -90.
        RotateAnimation ra = new RotateAnimation(mCurrentDegree, temp, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        ra.setDuration(500);
        // Keeps the final rotation after the animation ends. Without it, the image snaps back.
        ra.setFillAfter(true);
        compassIV.startAnimation(ra);

        mCurrentDegree = temp;
    }

    /**
     * FOLLOW and FIXEDNORTH track the user. NOTFOLLOWING is set by map gestures and the realtime
     * view.
     */
    protected enum TrackUserState {
        FOLLOW, FIXEDNORTH, NOTFOLLOWING
    }
}
