/*
 * Hosts the home screen, made of a map child fragment and three stacked bottom sheets: the main
 * home sheet, a list of trips at a stop, and the details of one stop trip. Each sheet's slide
 * callback turns the drag offset into bottom padding for the map and snaps a mid-drag sheet to
 * half-expanded. Local broadcasts from elsewhere drive the main sheet's state, and location
 * broadcasts are forwarded to both child fragments. A connectivity change re-queries the
 * activities status endpoint, whose answer decides whether the explore container shows. The host
 * must implement ShowHideFabListener, and onCreateView must configure the sheet behaviors before
 * the child fragments are resolved and the receivers are registered.
 */
package belnolor.belnolor.home;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.MainViewModel;
import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.VehicleByRoute_DTO;
import belnolor.belnolor.communication.VehicleByStop_DTO;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.Micromobility.dtos.ActiveMicromobility_DTO;
import belnolor.belnolor.home.nearbyStops.StopTripDetailsBottomSheetFragment;
import belnolor.belnolor.home.nearbyStops.StopsBottomSheet;
import belnolor.belnolor.home.park.dto.ActiveParking_DTO;
import belnolor.belnolor.home.trip.ShowHideFabListener;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.Polyline;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.BaseFragment;
import belnolor.belnolor.utils.Utils;

/**
 * Extends BaseFragment so the host can route back presses through onBackPressed, which returns
 * true when one of the stop sheets consumed the press.
 */
public class HomeFragment_v2 extends BaseFragment {

    // State flags
    private boolean mIsStateAlreadySaved = false;
    /**
     * Set true by a DRAG_MAP broadcast and false by DRAG_MAP_END; while true, the main sheet's
     * onSlide does not force the half-expanded snap, so dragging the map does not fight the sheet.
     */
    private boolean draggingMap = false;
    private boolean expanded = false;

    // Constants
    public static final String HALF = "half";
    /**
     * OPEN, together with HALF above and the names below, are the exact action strings matched by
     * bReceiver; a sender must use them verbatim. CLOSE_FAV's value also doubles as the key of its
     * boolean extra.
     */
    public static final String OPEN = "open";
    public static final String NOTHING = "nothing";
    public static final String DRAG_MAP = "dragMap";
    public static final String CLOSE_FAV = "closeFav";
    public static final String AJUST_CARD = "ajustTrip";
    public static final String DRAG_MAP_END = "dragMapEnd";
    public static final String CLOSE_NOTIFICATION = "closeNotifications";

    // View references
    private ImageView puxadorIV;
    private TextView parkTV, bikesTV, exploreTV;
    private CardView termsCV, passLayout, tripCancelCard, passNotLayout, nextTripCard;
    private ConstraintLayout containerExploreMsg, containerExplore, containerBikes, floatingLayouts, containerView;
    private SolidButton nearbyStopsLayout;
    private LinearLayout toolTip, whereDestination, shortcutsLayout, activeParkingLayout, activeMicromobilityLayout;
    /**
     * Containers of the three sheets; their heights are read in onSlide to turn a fractional slide
     * offset into pixels.
     */
    private FrameLayout bottomSheetContainer, bottomSheetStopTripsContainer, bottomSheetStopTripDetailsContainer;

    // Fragment references
    private MyLocation loc;
    /**
     * Resolved from the child fragment manager at the end of onCreateView, so it stays null until
     * then; that is why nearly every delegating method checks it first.
     */
    private HomeMainFragment homeMainFragment;
    private StopsBottomSheet stopTripsBottomSheetFragment;

    /**
     * Rebuilt on each collapse of the main sheet and broadcast locally under the action
     * "anchorState", with the sheet's current state as an int extra of the same name.
     */
    private Intent anchorState;

    //Position Map
    private float off;

    /**
     * off (pixels) and slideValue (fraction) are shared by all three sheets' onSlide callbacks and
     * by the main sheet's onStateChanged, so they hold whatever the most recently sliding sheet
     * wrote.
     */
    private float slideValue;
   /**
    * Assigned in onAttach from the host context; setShowHideFab relies on it being set.
    */
   ShowHideFabListener showHideFabListener;

    //Bottom Sheet
    private BottomSheetBehavior bottomSheetBehavior;
    /**
     * Resolved after the main sheet callback is registered; the callback null-checks it because
     * the first state change may arrive before assignment.
     */
    private HomeBottomSheetFragment homeBottomSheetFragment;
    /**
     * Kept in a field so onDestroy can remove exactly this callback from the main sheet behavior.
     */
    private BottomSheetBehavior.BottomSheetCallback bottomSheetCallback;

    //stop Trip Sheet
    private BottomSheetBehavior stopTripsBehavior;

    //stop Trip Details Sheet
    private StopTripDetailsBottomSheetFragment stopTripDetailsBottomSheetFragment;
    /**
     * Behavior of the stop trip details sheet, which starts hidden and is shown half-expanded by
     * setStopTripsDetails or by the main fragment.
     */
    private BottomSheetBehavior stopTripDetailsBehavior;

    /**
     * Last settled state of the main sheet, never DRAGGING or SETTLING; -1 until the first settle.
     * CLOSE_NOTIFICATION restores from it and the snap rule in onSlide checks it.
     */
    int lastSheetState = -1;
    /**
     * Same bookkeeping as lastSheetState, but for the stop trips list sheet.
     */
    int lastSheetStateForStops = -1;
    /**
     * Same bookkeeping as lastSheetState, but for the stop trip details sheet.
     */
    int lastSheetStateForStopsTripDetails = -1;

    private String lastActivitiesCall = "";
    /**
     * Set from the activities status response and cleared on error; gates every place that makes
     * containerExplore visible.
     */
    private boolean showExplore = false;
    private boolean showBikes = false;

    // Receivers
    private LocalBroadcastManager bManager;
    /**
     * True while mServiceBroadcastReceiver is registered, so unregisterReceiver only unregisters
     * once per registration.
     */
    private boolean isRegistered;
    /**
     * Location receiver built by startBroadcast; it must exist before registerReceiver passes it
     * to the context.
     */
    private BroadcastReceiver mServiceBroadcastReceiver;
    /**
     * Guards the connectivity receiver against a second registration; onPause clears it after
     * unregistering.
     */
    private boolean isConnectionReceiverRegistered = false;
    private int result = 0;
    /**
     * Activity-scoped view model; its current state decides which sheet's slide callback moves the
     * map padding.
     */
    private MainViewModel mainViewModel;

    /* Listens to network state changes sent by ConnectivityManager */
    private BroadcastReceiver internetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            // Every connectivity broadcast re-runs the check, so switching networks can issue
            // several status requests.
            checkConnectionInternet();
        }
    };
    /**
     * Re-requests the activities status only when the mobile or the wifi network reports
     * CONNECTED. getNetworkInfo returns null for a network type the device lacks, and getActivity
     * returns null once detached; the catch absorbs the resulting exceptions and skips the
     * request.
     */
    private void checkConnectionInternet() {
        try {
            ConnectivityManager connectionManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
                    || connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                checkActivitiesStatus();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* Listens to map dragging and bottom sheet actions */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        // Dispatches on the intent action. Each branch that touches the sheet first checks
        // getActivity, so broadcasts that arrive after detaching are ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(DRAG_MAP)) {
                // A DRAG_MAP sent with stateFavorite true is ignored entirely, leaving the sheet
                // where it is.
                if (!intent.getBooleanExtra("stateFavorite",false)) {
                    if (getActivity() != null) {
                        // Collapses the main sheet and pins floatingLayouts' bottom margin to the
                        // peek height, so the floating controls sit just above the collapsed sheet
                        // while the map is dragged.
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        draggingMap = true;
                        DisplayMetrics display = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
                        int screenHeight = display.heightPixels;
                        if (floatingLayouts.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                            ((ViewGroup.MarginLayoutParams) floatingLayouts.getLayoutParams()).setMargins(0, 0, 0,
                                    (int)getResources().getDimension(R.dimen.home_bottom_peek));
                            floatingLayouts.requestLayout();
                        }
                        result = Utils.getStatusBarHeight(getContext());
                    }
                }
            } else if(intent.getAction().equals(DRAG_MAP_END)){
                draggingMap = false;
            }
            else if (intent.getAction().equals(CLOSE_FAV)) {
                boolean stateFavorite = intent.getBooleanExtra("closeFav", false);
            } else if (intent.getAction().equals(AJUST_CARD)) {
                // In HOME with the search card not visible, the sheet is collapsed; when a search
                // card is visible or another state is active, the sheet is hidden instead.
                if (homeMainFragment.getSearchCard().getVisibility() != View.VISIBLE && mainViewModel.getCurrentState() == HomeMainFragment.MainState.HOME) {
                    if (getActivity() != null) {
                        // Comparing against the last settled state skips a redundant collapse
                        // request when the sheet already rests collapsed.
                        if (lastSheetState != BottomSheetBehavior.STATE_COLLAPSED) {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                        }
                    }
                } else if (bottomSheetBehavior != null && getContext() != null) {
                    // Hideable must be set before asking for STATE_HIDDEN, because the behavior
                    // does not go hidden while hideable is false.
                    bottomSheetBehavior.setHideable(true);
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

                }
            } else if (intent.getAction().equals(CLOSE_NOTIFICATION)) {
                if (getActivity() != null) {
                    // Restores the last settled state: EXPANDED stays expanded and COLLAPSED stays
                    // collapsed, while anything else goes half-expanded. For example,
                    // lastSheetState -1 before any settle, or HIDDEN, both yield
                    // STATE_HALF_EXPANDED.
                    int state = BottomSheetBehavior.STATE_COLLAPSED;
                    if (lastSheetState == BottomSheetBehavior.STATE_EXPANDED) {
                        state = BottomSheetBehavior.STATE_EXPANDED;
                    } else if (lastSheetState != BottomSheetBehavior.STATE_COLLAPSED) {
                        state = BottomSheetBehavior.STATE_HALF_EXPANDED;
                    }
                    bottomSheetBehavior.setState(state);
                }
            }
            else if(intent.getAction().equals(OPEN)){
                if (getActivity() != null) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
            else if(intent.getAction().equals(HALF)){
                // Unlike OPEN, HALF only applies while the view model is in the HOME state.
                if (getActivity() != null && mainViewModel.getCurrentState() == HomeMainFragment.MainState.HOME) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                }
            }
            else if(intent.getAction().equals(NOTHING)){
                if (getActivity() != null) {
                    // NOTHING only logs; it is registered so that senders of this action need no
                    // special case.
                    Log.d(NOTHING,NOTHING);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapsFragmentLayout = inflater.inflate(R.layout.fragment_home_new, container, false);

        // Scoped to the activity, so the state read here is the one shared with the activity and
        // its other fragments.
        mainViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
        // Hide the soft input (keyboard)
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Light status bar icons, with the layout extended under the status bar and kept stable
        // when system bars change.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // Initialize views
        this.containerExploreMsg = mapsFragmentLayout.findViewById(R.id.containerExploreMsg);
        this.nearbyStopsLayout = mapsFragmentLayout.findViewById(R.id.nearbyStopsLayout);
        this.floatingLayouts = mapsFragmentLayout.findViewById(R.id.floatingLayouts);
        this.toolTip = mapsFragmentLayout.findViewById(R.id.toolTip);
        this.nextTripCard = mapsFragmentLayout.findViewById(R.id.nextTripCard);
        this.passLayout = mapsFragmentLayout.findViewById(R.id.passLayout);
        this.passNotLayout = mapsFragmentLayout.findViewById(R.id.passNotLayout);
        this.termsCV= mapsFragmentLayout.findViewById(R.id.termsCV);
        this.tripCancelCard = mapsFragmentLayout.findViewById(R.id.tripCancelCard);
        this.whereDestination = mapsFragmentLayout.findViewById(R.id.whereDestination);
        this.containerView = mapsFragmentLayout.findViewById(R.id.containerView);
        this.activeParkingLayout = mapsFragmentLayout.findViewById(R.id.activeParkingLayout);
        this.activeMicromobilityLayout = mapsFragmentLayout.findViewById(R.id.activeMicromobilityLayout);
        this.puxadorIV = mapsFragmentLayout.findViewById(R.id.puxadorIV);
        this.containerExplore = mapsFragmentLayout.findViewById(R.id.containerExplore);
        this.containerBikes = mapsFragmentLayout.findViewById(R.id.containerBikes);
        this.shortcutsLayout = mapsFragmentLayout.findViewById(R.id.shortcutsLayout);
        this.parkTV = mapsFragmentLayout.findViewById(R.id.parkTV);
        this.bikesTV = mapsFragmentLayout.findViewById(R.id.bikesTV);
        this.exploreTV = mapsFragmentLayout.findViewById(R.id.exploreTV);

        // Get screen dimensions
        deviceDimensions();

        // Get screen metrics
        DisplayMetrics display = new DisplayMetrics();
        // These metrics size the max heights of all three sheets below.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(display);
        // The request is asynchronous; its response handler reads bottomSheetBehavior, which is
        // assigned further down in this method.
        checkActivitiesStatus();


        this.bottomSheetStopTripDetailsContainer = mapsFragmentLayout.findViewById(R.id.bottomSheetStopTripDetailsContainer);
        // The details sheet starts hidden and hideable. Half-expanded sits at 35% of the parent,
        // and the max height is 90% of the screen; for example, a 2000 px tall screen caps the
        // sheet at 1800 px.
        this.stopTripDetailsBehavior = BottomSheetBehavior.from(mapsFragmentLayout.findViewById(R.id.bottomSheetStopTripDetailsContainer));
        this.stopTripDetailsBehavior.setHideable(true);
        this.stopTripDetailsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        this.stopTripDetailsBehavior.setPeekHeight((int) (getResources().getDimension(R.dimen.stop_trips_bottom_peek)));
        this.stopTripDetailsBehavior.setHalfExpandedRatio(0.35f);
        this.stopTripDetailsBehavior.setMaxHeight((int) (display.heightPixels * 0.9));

        // Tracks the details sheet's settled states and, while that sheet is the active one,
        // drives the map padding from its slide.
        this.stopTripDetailsBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (getContext() == null)
                    return;

                // Only settled states that differ from the last one are recorded, so transient
                // DRAGGING and SETTLING never overwrite the value that the snap rule reads.
                if (lastSheetStateForStopsTripDetails != newState &&
                        newState != BottomSheetBehavior.STATE_DRAGGING && newState != BottomSheetBehavior.STATE_SETTLING) {
                    lastSheetStateForStopsTripDetails = newState;
                }
            }
            @Override public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Only reacts while the details sheet is the active screen; otherwise a slide here
                // would overwrite off and slideValue for another sheet.
                if (mainViewModel.getCurrentState() == HomeMainFragment.MainState.STOP_TRIP_DETAILS ||
                        mainViewModel.getCurrentState() == HomeMainFragment.MainState.STOP_TRIP_DETAILS_FROM_MAIN) {
                    float height = bottomSheetStopTripDetailsContainer.getHeight();
                    // Converts the fractional offset into pixels; for example, a 1200 px container
                    // at slideOffset 0.5 gives off = 600.
                    off = height * slideOffset;
                    slideValue = slideOffset;
                    Log.d("HomeFragment", "onSlide: height: " + height + "\ndifference: " + slideOffset + "\noffset: " + off);
                    // Snap rule: during a user drag of a sheet taller than the anchor dimension,
                    // if the last settled state was not half-expanded and the offset is strictly
                    // between 0.3 and 0.7, the sheet is forced to half-expanded. So 0.5 snaps,
                    // while 0.25 and 0.75 do not.
                    if (stopTripDetailsBehavior.getState() == BottomSheetBehavior.STATE_DRAGGING &&
                            stopTripDetailsBehavior.getState() != BottomSheetBehavior.STATE_HALF_EXPANDED &&
                            lastSheetStateForStopsTripDetails != BottomSheetBehavior.STATE_HALF_EXPANDED &&
                            height > getResources().getDimension(R.dimen.home_bottom_anchor) && off != height &&
                            slideValue > 0.3 && slideValue < 0.7) {
                        stopTripDetailsBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                    }
                    if (getContext() != null) {
                        switch (stopTripDetailsBehavior.getState()) {
                            case BottomSheetBehavior.STATE_SETTLING: {
                                if (homeMainFragment != null) {
                                    // Padding is off plus the peek height scaled by the remaining
                                    // fraction. For example, off 600, peek 100 and slide 0.5 give
                                    // 650; at slide 0 the result is exactly the peek, and at 1 it
                                    // is the full height.
                                    homeMainFragment.setMapPaddingBottom(Math.round(off + getResources().getDimension(R.dimen.stop_trips_bottom_peek) * (1 - slideValue)));
                                    // The cast requires the host to be MainActivity; the
                                    // re-centering only happens once its map reports loaded.
                                    if (((MainActivity) getActivity()).isMapLoaded()) {
                                        loc = Utils.getLastLocation(getContext(), false);
                                        // The last known location is captured now and pushed to
                                        // the map 500 ms later, giving the padding change time to
                                        // apply first; homeMainFragment is checked again when the
                                        // delayed task runs.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (homeMainFragment != null)
                                                    homeMainFragment.locationUpdate(loc);
                                            }
                                        }, 500);
                                    }
                                }
                                break;
                            }
                            case BottomSheetBehavior.STATE_DRAGGING: {
                                if (homeMainFragment != null) {
                                    // While dragging, the padding follows the finger on every
                                    // slide event, using the same formula as during settling.
                                    homeMainFragment.setMapPaddingBottom(Math.round(off + getResources().getDimension(R.dimen.stop_trips_bottom_peek) * (1 - slideOffset)));
                                }
                                break;
                            }
                            // Settled states leave the padding as the last slide event set it.
                            case BottomSheetBehavior.STATE_HIDDEN:
                            case BottomSheetBehavior.STATE_COLLAPSED:
                            case BottomSheetBehavior.STATE_HALF_EXPANDED:
                            case BottomSheetBehavior.STATE_EXPANDED: {
                                break;
                            }
                        }
                    }
                }
            }
        });

        // Child fragment declared in the layout; it is used directly by setStopTripsDetails and
        // showStopTrip.
        this.stopTripDetailsBottomSheetFragment = (StopTripDetailsBottomSheetFragment) getChildFragmentManager().findFragmentById(R.id.stopTripDetailsBottomSheetFrag);

        // define wich container belongs to the fragment
        this.bottomSheetStopTripsContainer = mapsFragmentLayout.findViewById(R.id.bottomSheetStopTripsContainer);
        // define the behavior of the bottomSheet
        this.stopTripsBehavior = BottomSheetBehavior.from(mapsFragmentLayout.findViewById(R.id.bottomSheetStopTripsContainer));
        // It is hideable by default (has to be shown)
        this.stopTripsBehavior.setHideable(true);
        // Lock initial state explicitly
        this.stopTripsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // Collapsed height
        this.stopTripsBehavior.setPeekHeight((int) (getResources().getDimension(R.dimen.stop_trips_bottom_peek)));
        // Modifications to get a double snap feel
        this.stopTripsBehavior.setHalfExpandedRatio(0.35f);
        // Maximum size might be different for this one
        this.stopTripsBehavior.setMaxHeight((int) (display.heightPixels * 0.9));

        // setup a callback for changes and slide of bottom sheet
        this.stopTripsBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            // [1] we register a callback to get notified of State changes
            @Override public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (getContext() == null)
                    return;

                // Records only changed, settled states of the list sheet, for the same reason as
                // in the details sheet.
                if (lastSheetStateForStops != newState &&
                        newState != BottomSheetBehavior.STATE_DRAGGING && newState != BottomSheetBehavior.STATE_SETTLING) {
                    lastSheetStateForStops = newState;
                }
            }

            @Override public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // Only drives the padding while the view model is in STOP_TRIPS, so the list and
                // details sheets never both move the map.
                if (mainViewModel.getCurrentState() == HomeMainFragment.MainState.STOP_TRIPS) {
                    float height = bottomSheetStopTripsContainer.getHeight();
                    off = height * slideOffset;
                    slideValue = slideOffset;
                    Log.d("HomeFragment", "onSlide: height: " + height + "\ndifference: " + slideOffset + "\noffset: " + off);
                    // Same mid-drag snap rule as the details sheet, applied against the list
                    // sheet's own last settled state.
                    if (stopTripsBehavior.getState() == BottomSheetBehavior.STATE_DRAGGING &&
                            stopTripsBehavior.getState() != BottomSheetBehavior.STATE_HALF_EXPANDED &&
                            lastSheetStateForStops != BottomSheetBehavior.STATE_HALF_EXPANDED &&
                            height > getResources().getDimension(R.dimen.home_bottom_anchor) && off != height &&
                            slideValue > 0.3 && slideValue < 0.7 ) {
                        stopTripsBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                    }
                    if (getContext() != null) {
                        switch (stopTripsBehavior.getState()) {
                            case BottomSheetBehavior.STATE_SETTLING: {
                                if (homeMainFragment != null) {
                                    // Same padding formula as above, using the stop trips peek
                                    // dimension.
                                    homeMainFragment.setMapPaddingBottom(Math.round(off + getResources().getDimension(R.dimen.stop_trips_bottom_peek) * (1 - slideValue)));
                                    if (((MainActivity) getActivity()).isMapLoaded()) {
                                        loc = Utils.getLastLocation(getContext(), false);
                                        // Re-centers the map on the last known location after 500
                                        // ms, once the map has loaded.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (homeMainFragment != null)
                                                    homeMainFragment.locationUpdate(loc);
                                            }
                                        }, 500);
                                    }
                                }
                                break;
                            }
                            case BottomSheetBehavior.STATE_DRAGGING: {
                                if (homeMainFragment != null) {
                                    // Padding tracks the finger during a drag of the list sheet.
                                    homeMainFragment.setMapPaddingBottom(Math.round(off + getResources().getDimension(R.dimen.stop_trips_bottom_peek) * (1 - slideOffset)));
                                }
                                break;
                            }
                            case BottomSheetBehavior.STATE_HIDDEN:
                            case BottomSheetBehavior.STATE_COLLAPSED:
                            case BottomSheetBehavior.STATE_HALF_EXPANDED:
                            case BottomSheetBehavior.STATE_EXPANDED: {
                                break;
                            }
                        }
                    }
                }
            }
        });
        // hold the fragment @reference
        this.stopTripsBottomSheetFragment = (StopsBottomSheet) getChildFragmentManager().findFragmentById(R.id.stopTripsBottomSheetFrag);

        // define wich container belongs to the fragment
        this.bottomSheetContainer = mapsFragmentLayout.findViewById(R.id.bottomSheetContainer);
        // define the behavior of the bottomSheet
        this.bottomSheetBehavior = BottomSheetBehavior.from(mapsFragmentLayout.findViewById(R.id.bottomSheetContainer));
        // Initial state is half expanded
        this.bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        // Collapsed height
        this.bottomSheetBehavior.setPeekHeight((int) (getResources().getDimension(R.dimen.home_bottom_peek)));
        // Modifications to get a double snap feel
        this.bottomSheetBehavior.setHalfExpandedRatio(0.38f);
        // Not hideable by default
        this.bottomSheetBehavior.setHideable(false);
        // Maximum size might be different for this one
        this.bottomSheetBehavior.setMaxHeight((int) (display.heightPixels * 0.85));

        // The main sheet callback updates the surrounding chrome on each settled state and, on
        // every slide, moves the floating controls and the map padding.
        this.bottomSheetCallback = new BottomSheetBehavior.BottomSheetCallback() {
            // [1] we register a callback to get notified of State changes
            // BUT ALSO use this to hide descriptions and details
            @Override public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (getContext() == null)
                    return;

                // Acts only on a real, settled state change; each such change also resets the home
                // sheet's scroll to its initial position.
                if (lastSheetState != newState &&
                        newState != BottomSheetBehavior.STATE_DRAGGING && newState != BottomSheetBehavior.STATE_SETTLING) {
                    lastSheetState = newState;
                    if (homeBottomSheetFragment != null)
                        homeBottomSheetFragment.scrollToInitialState();
                    switch (newState) {
                        case BottomSheetBehavior.STATE_EXPANDED:
                        case BottomSheetBehavior.STATE_HALF_EXPANDED: {
                            // In HOME with the search card not visible, the tooltip, container,
                            // drag handle and, if enabled, explore are shown, and the FAB is
                            // hidden. In any other case the sheet content is hidden and saved-stop
                            // updates stop.
                            if (homeMainFragment.getSearchCard().getVisibility() != View.VISIBLE && mainViewModel.getCurrentState() == HomeMainFragment.MainState.HOME) {
                                toolTip.setVisibility(View.VISIBLE);
                                bottomSheetContainer.setVisibility(View.VISIBLE);
                                if (showExplore) {
                                    containerExplore.setVisibility(View.VISIBLE);
                                    containerExploreMsg.setBackgroundColor(getResources().getColor(R.color.primary_500_default));
                                }
                                puxadorIV.setVisibility(View.VISIBLE);
                                containerView.setVisibility(View.VISIBLE);
                                // Uses the off and slideValue left by the last slide event, which
                                // may come from any sheet.
                                homeMainFragment.setMapPaddingBottom(Math.round(off + getResources().getDimension(R.dimen.home_bottom_peek) * (1 - slideValue)));
                                setShowHideFab(false);
                            } else {
                                bottomSheetContainer.setVisibility(View.GONE);
                                toolTip.setVisibility(View.GONE);
                                stopSavedStopUpdates();
                            }
                            break;
                        }

                        // Only the tooltip is hidden; the container's visibility is left
                        // unchanged.
                        case BottomSheetBehavior.STATE_HIDDEN: {
                            toolTip.setVisibility(View.GONE);
                            break;
                        }
                        case BottomSheetBehavior.STATE_COLLAPSED: {
                            toolTip.setVisibility(View.VISIBLE);
                            bottomSheetContainer.setVisibility(View.VISIBLE);
                            // On collapse, slideValue is normally 0, so the padding works out to
                            // off plus the full home peek height.
                            homeMainFragment.setMapPaddingBottom(Math.round(off + getResources().getDimension(R.dimen.home_bottom_peek) * (1 - slideValue)));
                            anchorState = new Intent("anchorState");
                            anchorState.putExtra("anchorState",bottomSheetBehavior.getState());
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(anchorState);
                            if (showExplore) {
                                containerExplore.setVisibility(View.VISIBLE);
                                containerExploreMsg.setBackgroundColor(getResources().getColor(R.color.primary_500_default));
                            }
                            puxadorIV.setVisibility(View.VISIBLE);
                            containerView.setVisibility(View.VISIBLE);
                            result = Utils.getStatusBarHeight(getContext());
                            setShowHideFab(false);

                            // Pins the floating controls above the collapsed sheet, the same
                            // margin the DRAG_MAP branch sets.
                            if (floatingLayouts.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                                ((ViewGroup.MarginLayoutParams) floatingLayouts.getLayoutParams()).setMargins(0, 0, 0,
                                        (int)getResources().getDimension(R.dimen.home_bottom_peek));
                                floatingLayouts.requestLayout();
                            }
                            break;
                        }
                    }
                    // Register for the particular broadcast based on ACTION string
                    bManager = LocalBroadcastManager.getInstance(getContext());
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(DRAG_MAP);
                    filter.addAction(DRAG_MAP_END);
                    filter.addAction(CLOSE_FAV);
                    filter.addAction(AJUST_CARD);
                    filter.addAction(OPEN);
                    filter.addAction(CLOSE_NOTIFICATION);
                    filter.addAction(HALF);
                    filter.addAction(NOTHING);
                    bManager.unregisterReceiver(bReceiver);
                    bManager.registerReceiver(bReceiver, filter);
                }
            }
            // Runs on every frame of the main sheet's movement, whatever the view model state.
            @Override public void onSlide(@NonNull View bottomSheet, final float slideOffset) {
                // Slide events can arrive after the fragment is detached; getResources would then
                // throw, so they are dropped.
                if (!isAdded()) return;

                float height = bottomSheetContainer.getHeight();
                off = height * slideOffset;
                slideValue = slideOffset;
                Log.d("HomeFragment", "onSlide: height: " + height + "\ndifference: " + slideOffset + "\noffset: " + off);
                // Moves the floating controls up with the sheet. For example, height 1500, peek
                // 200 and slideOffset 0.5 give a translation of -650 px; between collapsed and
                // hidden the offset is negative, so they move down instead.
                floatingLayouts.setTranslationY(-slideOffset * (height - (int)getResources().getDimension(R.dimen.home_bottom_peek)));

                // Same snap rule as the stop sheets, except that it is suppressed while the map is
                // being dragged.
                if (!draggingMap && bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_DRAGGING &&
                        lastSheetState != BottomSheetBehavior.STATE_HALF_EXPANDED &&
                        height > getResources().getDimension(R.dimen.home_bottom_anchor) &&
                        off != height && slideValue > 0.3 && slideValue < 0.7) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
                }
                if (getContext() != null) {
                    switch (bottomSheetBehavior.getState()) {
                        case BottomSheetBehavior.STATE_SETTLING: {
                            if (homeMainFragment != null) {
                                // Map padding during settling uses the home peek height; the map
                                // is re-centered 500 ms later once loaded.
                                homeMainFragment.setMapPaddingBottom(Math.round(off + getResources().getDimension(R.dimen.home_bottom_peek) * (1 - slideValue)));
                                if (((MainActivity) getActivity()).isMapLoaded()) {
                                    loc = Utils.getLastLocation(getContext(), false);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (homeMainFragment != null)
                                                homeMainFragment.locationUpdate(loc);
                                        }
                                    }, 500);
                                }
                            }
                            break;
                        }
                        case BottomSheetBehavior.STATE_DRAGGING: {
                            if (homeMainFragment != null) {
                                // Padding follows the finger while the main sheet is dragged.
                                homeMainFragment.setMapPaddingBottom(Math.round(off + getResources().getDimension(R.dimen.home_bottom_peek) * (1 - slideOffset)));
                            }
                            break;
                        }
                        case BottomSheetBehavior.STATE_HIDDEN:
                        case BottomSheetBehavior.STATE_COLLAPSED:
                        case BottomSheetBehavior.STATE_HALF_EXPANDED:
                        case BottomSheetBehavior.STATE_EXPANDED: {
                            break;
                        }
                    }
                }
            }
        };
        // Child fragments are resolved only when attached. startBroadcast must run before
        // registerReceiver, because registerReceiver registers the receiver that startBroadcast
        // creates.
        if (isAdded()) {
            this.bottomSheetBehavior.addBottomSheetCallback(bottomSheetCallback);
            // hold the fragment @reference
            homeBottomSheetFragment = (HomeBottomSheetFragment) getChildFragmentManager().findFragmentById(R.id.homeBottomSheetFrag);
            homeMainFragment = (HomeMainFragment) getChildFragmentManager().findFragmentById(R.id.mainFragment);
            startBroadcast();
            registerReceiver();
            // The connectivity receiver is registered only once; onPause clears the flag after
            // unregistering it.
            if (getContext()!=null && !isConnectionReceiverRegistered) {
                isConnectionReceiverRegistered = true;
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                Utils.compatRegisterReceiver(getContext(),internetReceiver,intentFilter,false);
            }
        }
        return mapsFragmentLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bottomSheetBehavior != null)
            bottomSheetBehavior.removeBottomSheetCallback(bottomSheetCallback);
        if (bManager != null)
            bManager.unregisterReceiver(bReceiver);
    }

    /**
     * Calls the platform's activities status endpoint with the device language. Only a response
     * with code "000" is read, and its showActivities flag sets showExplore. The explore container
     * is shown at once only when the sheet is expanded or collapsed; a half-expanded sheet picks
     * it up on its next state change or in bottomSheetAnimationComplete.
     */
    protected void checkActivitiesStatus() {
        if (getContext() != null) {
            CommunicationUtils.makeGetCallToPlatform(getContext(), new RESTListener() {
                @Override
                public void onResponse(WSResponse wsResponse) {
                    try {
                        if (wsResponse.getResponse().has("code") && wsResponse.getResponse().getString("code").equals("000")) {
                            JSONObject data = wsResponse.getResponse().getJSONObject("data");
                            // optBoolean gives false when showActivities is missing, so explore
                            // stays hidden.
                            showExplore = data.optBoolean("showActivities");
                            if ((bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED || bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_COLLAPSED)
                                    && showExplore) {
                                containerExplore.setVisibility(View.VISIBLE);
                                if (getContext() != null) {
                                    containerExploreMsg.setBackgroundColor(getResources().getColor(R.color.primary_500_default));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // Malformed JSON is treated like a failed request: explore is hidden.
                        showExplore = false;
                        containerExplore.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onListResponse(WSListResponse wsListResponse) {

                }

                @Override
                public void onError(String callName, VolleyError volleyError, String geoUrl, Exception exception) {
                    // A failed request hides explore, even if an earlier call had shown it.
                    showExplore = false;
                    containerExplore.setVisibility(View.GONE);
                }
            }, WSConstants.getInstance().getBFFUrl(getContext()) + "/activities/status?includeUnavailable=true&language=" + Locale.getDefault().getLanguage(), false, 2500, 0);
        }
    }
    /**
     * Valid only after onAttach has set the listener; false means hide.
     */
    private void setShowHideFab(boolean action) {showHideFabListener.showHideFab(action);}

    @Override
    public void onResume() {
        super.onResume();
        // bReceiver is also registered at the context level, one filter per action, through
        // Utils.compatRegisterReceiver; onPause undoes this with a single unregister call.
        Utils.compatRegisterReceiver(getContext(),bReceiver,new IntentFilter(DRAG_MAP),false);
        Utils.compatRegisterReceiver(getContext(),bReceiver,new IntentFilter(DRAG_MAP_END),false);
        Utils.compatRegisterReceiver(getContext(),bReceiver,new IntentFilter(CLOSE_FAV),false);
        Utils.compatRegisterReceiver(getContext(),bReceiver,new IntentFilter(AJUST_CARD),false);
        Utils.compatRegisterReceiver(getContext(),bReceiver,new IntentFilter(OPEN),false);
        Utils.compatRegisterReceiver(getContext(),bReceiver,new IntentFilter(CLOSE_NOTIFICATION),false);
        Utils.compatRegisterReceiver(getContext(),bReceiver,new IntentFilter(HALF),false);
        Utils.compatRegisterReceiver(getContext(),bReceiver, new IntentFilter(NOTHING),false);

        // Clean up flag
        if (mIsStateAlreadySaved) {
            mIsStateAlreadySaved = false;
            // Re-register broadcasts
            registerReceiver();
        }
    }
    /**
     * Returns true only for a non-null view that is shown, VISIBLE, and whose global visible
     * rectangle overlaps the screen rectangle; intersect also shrinks actualPosition to the
     * overlap.
     */
    public static boolean isVisible(View view, Activity activity) {
        if (view == null) return false;
        if (!view.isShown() || view.getVisibility() != View.VISIBLE) return false;
        Rect actualPosition = new Rect();
        view.getGlobalVisibleRect(actualPosition);
        DisplayMetrics display = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(display);
        Rect screen = new Rect(0, 0, display.widthPixels, display.heightPixels);
        return actualPosition.intersect(screen);
    }
    @Override
    public void onPause() {
        super.onPause();
        mIsStateAlreadySaved = true;
        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            getContext().unregisterReceiver(internetReceiver);
        }
        unregisterReceiver();
        getContext().unregisterReceiver(bReceiver);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            showHideFabListener = (ShowHideFabListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ShowHideFabListener");
        }
    }
    /**
     * Builds the location receiver without registering it. It only handles "action-new-location",
     * and only when Google Play services, or failing that Huawei Mobile Services, reports success.
     */
    private void startBroadcast() {
        mServiceBroadcastReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                int googleServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
                if (googleServices == ConnectionResult.SUCCESS) {
                    if (intent.getAction().equals("action-new-location")) {
                        // Missing lat or lng extras default to 0.
                        double lat = intent.getDoubleExtra("lat", 0);
                        double lng = intent.getDoubleExtra("lng", 0);
                        newLocation(intent, context, lat, lng);
                    }
                } else {
                    int huaweiServices = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(getContext());
                    if (huaweiServices == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                        if (intent.getAction().equals("action-new-location")) {
                            double lat = intent.getDoubleExtra("lat", 0);
                            double lng = intent.getDoubleExtra("lng", 0);
                            newLocation(intent, context, lat, lng);
                        }
                    }
                }
            }
        };
    }

    /**
     * The home sheet's location is updated only when none has been found yet or the new fix is far
     * from the last one; the main fragment receives every fix.
     */
    private void newLocation(Intent intent, Context context, double lat, double lng) {
        if (homeBottomSheetFragment != null &&
                (!homeBottomSheetFragment.isLocationFound() || homeBottomSheetFragment.isFarFromLastLocation(Utils.parseIntentLocation(intent, context)))) {
            homeBottomSheetFragment.updateActualLocation(new PickLatLng(lat, lng));
        }
        MyLocation myLocation = Utils.parseIntentLocation(intent, context);
        if (homeMainFragment != null) homeMainFragment.locationUpdate(myLocation);
    }

    /**
     * Registers whatever receiver startBroadcast created; calling this before startBroadcast would
     * pass a null receiver.
     */
    public void registerReceiver() {
        this.isRegistered = true;
        Utils.compatRegisterReceiver(getContext(), mServiceBroadcastReceiver,
                getServiceIntentFilter(), false);
    }

    /**
     * Unregisters only when the flag shows a live registration, so repeated pauses do not
     * unregister twice.
     */
    public void unregisterReceiver() {
        if (isRegistered) {
            this.isRegistered = false;
            getActivity().unregisterReceiver(mServiceBroadcastReceiver);
        }
    }

    /**
     * When neither Google Play services nor Huawei Mobile Services reports success, the filter has
     * no actions, so the location receiver never fires.
     */
    private IntentFilter getServiceIntentFilter() {
        IntentFilter filter = new IntentFilter();
        int googleServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getContext());
        if (googleServices == ConnectionResult.SUCCESS) {
            filter.addAction("action-new-location");
        } else {
            int huaweiServices = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this.getContext());
            if (huaweiServices == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                filter.addAction("action-new-location");
            }
        }

        return filter;
    }

    private void hideKeyboard(View mapsFragmentLayout) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mapsFragmentLayout.getWindowToken(), 0);
    }

    //region -> Communication to the homeSheet
    void checkForChanges(boolean isPreload) {
        // Forwards to the home sheet; nothing happens before the child fragment is resolved.
        if (homeBottomSheetFragment != null) homeBottomSheetFragment.checkForChanges(isPreload);
    }

    void setNextActivitiesToExpire() {
        // Lets the main fragment re-check activities that are about to expire.
        if (homeMainFragment != null) homeMainFragment.checkForActivitiesExpiring();
    }

    /**
     * Hideable is aligned with the target before the change: any non-hidden target clears it, and
     * HIDDEN sets it. For example, a request for COLLAPSED while hideable first clears hideable
     * and then collapses.
     */
    void setBottomSheetState(int state) {
        // Check that hiding is allowed
        if (bottomSheetBehavior.isHideable() && state != BottomSheetBehavior.STATE_HIDDEN)
            bottomSheetBehavior.setHideable(false);
        if (!bottomSheetBehavior.isHideable() && state == BottomSheetBehavior.STATE_HIDDEN)
            bottomSheetBehavior.setHideable(true);

        // Check that state change will be applied
        if (bottomSheetBehavior.getState() != state) {
            // setState is skipped when the sheet already has this state; the scroll reset below
            // still runs.
            bottomSheetBehavior.setState(state);
        }
        if (homeBottomSheetFragment != null)
            homeBottomSheetFragment.scrollToInitialState();
    }

    /**
     * Posted to the container's message queue, so it runs after pending layout. It restores the
     * peek height and then applies the same hideable alignment as setBottomSheetState.
     */
    void hideBottomSheet(int state) {
        if (bottomSheetBehavior != null) {
            bottomSheetContainer.post(() -> {
                if (getContext() != null) {
                    bottomSheetBehavior.setPeekHeight((int) (getResources().getDimension(R.dimen.home_bottom_peek)));
                    // Check that hiding is allowed
                    if (bottomSheetBehavior.isHideable() && state != BottomSheetBehavior.STATE_HIDDEN)
                        bottomSheetBehavior.setHideable(false);
                    if (!bottomSheetBehavior.isHideable() && state == BottomSheetBehavior.STATE_HIDDEN)
                        bottomSheetBehavior.setHideable(true);

                    // Check that state change will be applied
                    if (bottomSheetBehavior.getState() != state)
                        bottomSheetBehavior.setState(state);
                    else if (bottomSheetBehavior.getState() == state && !bottomSheetBehavior.isHideable()) {
                        // When the sheet already rests in the target state and is not hideable,
                        // the container is made visible again, undoing a hideGaveta call.
                        bottomSheetContainer.setVisibility(View.VISIBLE);
                    }

                    // The scroll reset is skipped when hiding, since the content will not be seen.
                    if (state != BottomSheetBehavior.STATE_HIDDEN && homeBottomSheetFragment != null)
                        homeBottomSheetFragment.scrollToInitialState();
                }
            });
        }
    }
    //endregion

    //region -> Communication to the homeMainFragment
    void addFavorite(Place_DTO.MyPlace myPlace) {
        if (homeMainFragment != null) homeMainFragment.addFavorite(myPlace);
    }

    /**
     * Takes a View visibility constant such as View.GONE or View.VISIBLE, despite the parameter
     * name.
     */
    public void hideGaveta(int gone) {
        bottomSheetContainer.setVisibility(gone);
    }

    public void requestLocationPermission(){
        if(homeMainFragment != null) homeMainFragment.requestLocationPermission();
    }

    public void dismissDialog(AlertDialog dialog) {
        if(homeMainFragment != null) homeMainFragment.dismissDialog(dialog);
    }

    public void onMapLoaded() {
        // The home sheet is shown only once both child fragments are resolved.
        if (homeMainFragment != null && homeBottomSheetFragment != null)
            homeBottomSheetFragment.showGaveta();
    }

    public void showEventsButton(int activeTicketsSize, boolean requireLocation) {
        if(homeMainFragment != null) homeMainFragment.showEventsButton(activeTicketsSize, requireLocation);
    }
    // endregion
// region ->rellocation of interest_menu logic
    public void checkForUpcomingTrips(){
        if (homeBottomSheetFragment != null)homeBottomSheetFragment.checkForUpcomingTrip();
    }

    public void drawMyLocation() {
        if (homeMainFragment != null) homeMainFragment.drawMyLocation();
    }

    public void loadMapStyleHome() {
        if (homeMainFragment != null) homeMainFragment.loadMapStyleHome();
    }

    public void getCenterIV() {
        if (homeMainFragment != null) homeMainFragment.getCenterIV();
    }

    public void showSelectedLocation() { if(homeMainFragment != null) homeMainFragment.showSelectedLocation();
    }

    public void drawSelectedPositionOnMap() {
        if(homeMainFragment != null) homeMainFragment.drawSelectedPositionOnMap();
    }
    public void checkTravelCards() {
        if (homeBottomSheetFragment != null) homeBottomSheetFragment.checkTravelCards();
    }
    public void checkActiveParkings() {
        if (homeBottomSheetFragment != null) homeBottomSheetFragment.checkActiveParkings();
    }
    public void checkActiveMicromobility() {
        if (homeBottomSheetFragment != null) homeBottomSheetFragment.checkActiveMicromobility();
    }

    public void stopSavedStopUpdates() {if (homeBottomSheetFragment != null) homeBottomSheetFragment.stopSavedStop();
    }

    public void openActiveMicromobility(ActiveMicromobility_DTO activeMicromobility) {
        if (homeBottomSheetFragment != null) homeBottomSheetFragment.openActiveMicromobility(activeMicromobility);
    }

    public void updateSavedStop() {
        if (homeBottomSheetFragment != null) homeBottomSheetFragment.updateSavedStop();
    }

    public void openActivePark(ActiveParking_DTO activePark) {
        if (homeBottomSheetFragment != null) homeBottomSheetFragment.openActivePark(activePark);
    }

    protected void bottomSheetAnimationComplete() {
        // Shows explore when the status call enabled it; called once the sheet animation finishes,
        // covering the half-expanded case that checkActivitiesStatus leaves alone.
        if (showExplore) {
            containerExplore.setVisibility(View.VISIBLE);
            containerExploreMsg.setBackgroundColor(getResources().getColor(R.color.primary_500_default));
        }
    }

    //endregion
    //region -> Communications to stopTripBottomSheet
    public void setStop(NearbyStop_DTO stop, List<VehicleByStop_DTO> nextTrips, String errorCode) {
        // Read before setStopTrips runs, so it reflects whether a loading request was in progress.
        boolean isBack = false;
        if (homeMainFragment != null) isBack = homeMainFragment.isStopTripsLoading();

        if (homeMainFragment != null) homeMainFragment.setStopTrips(stop, nextTrips, errorCode);
        // The list sheet is refreshed unless a load was in progress and the answer is empty; for
        // example, isBack true with zero trips keeps the list already shown.
        if (homeMainFragment != null && (!isBack || nextTrips.size() > 0))
            stopTripsBottomSheetFragment.setStops(nextTrips, stop);
        // Re-allows hiding only when in STOP_TRIPS and the list sheet is already hidden.
        if (homeMainFragment.getMainState() == HomeMainFragment.MainState.STOP_TRIPS && stopTripsBehavior.getState() == BottomSheetBehavior.STATE_HIDDEN) stopTripsBehavior.setHideable(true);
    }

    /**
     * Wraps the single trip in a one-element list for the main fragment, passing "error" as its
     * error code. The list sheet is updated only for a non-null trip, and then the details sheet
     * starts its shimmer and opens half-expanded, not hideable.
     */
    public void setStopTripsDetails(NearbyStop_DTO closestStop, VehicleByStop_DTO vehicleByStop) {
        List<VehicleByStop_DTO> vehicleByStopList = new ArrayList<>();
        vehicleByStopList.add(vehicleByStop);
        if (homeMainFragment != null) homeMainFragment.setStopTrips(closestStop, vehicleByStopList, "error");
        if (homeMainFragment != null && vehicleByStop != null) stopTripsBottomSheetFragment.setStops(closestStop, vehicleByStop);
        // Start stopTripDetails sheet
        stopTripDetailsBottomSheetFragment.startShimmer();
        stopTripDetailsBehavior.setHideable(false);
        stopTripDetailsBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
    }

    /**
     * Puts both the main fragment and the list sheet into loading. The list sheet is locked open
     * so a swipe cannot hide it while loading.
     */
    public void showStopTripsLoading() {
        if (homeMainFragment != null) homeMainFragment.setStopTripsLoading();
        stopTripsBottomSheetFragment.setLoading();
        stopTripsBehavior.setHideable(false);
        // Only change state if the sheet is not already half expanded
        if (stopTripsBehavior.getState() != BottomSheetBehavior.STATE_HALF_EXPANDED)
            stopTripsBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
    }

    /**
     * Returns null when the main fragment is not resolved yet.
     */
    public NearbyStop_DTO getNearbyStop() {
        if (homeMainFragment != null) return homeMainFragment.getNearbyStop();
        else return null;
    }
    /**
     * Reads the default display size in pixels into a ScreenResolution.
     */
    ScreenResolution deviceDimensions() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        return new ScreenResolution(width, height);
    }
    /**
     * Plain holder for a width and height in pixels.
     */
    private class ScreenResolution {
        int height;
        int width;
        public ScreenResolution(int width, int height) {
            this.height = height;
            this.width = width;
        }
    }
    /**
     * Hideable must be enabled before hiding; the list content is then cleared so a later open
     * starts empty.
     */
    public void hideStopTrips() {
        stopTripsBehavior.setHideable(true);
        stopTripsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        if (stopTripsBottomSheetFragment != null) stopTripsBottomSheetFragment.clear();
    }

    /**
     * Closes the details sheet first, then shows the list half-expanded and locked open. The state
     * change is skipped when the list is already half-expanded, so an open list does not jump.
     */
    public void openStops(){
        closeStopTripDetails_();
        if (homeMainFragment != null) {
            stopTripsBehavior.setHideable(false);
            // Check that positioning will not change if sheet was already opened
            if (stopTripsBehavior.getState() != BottomSheetBehavior.STATE_HALF_EXPANDED)
                stopTripsBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
            homeMainFragment.closeStopTripDetails();
        }
    }

    /**
     * Hides the details sheet and stops the list sheet's periodic UI updates; it does nothing
     * before the main fragment is resolved.
     */
    public void closeStopTripDetails_() {
        if (homeMainFragment != null) {
            stopTripDetailsBehavior.setHideable(true);
            stopTripDetailsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            if (stopTripsBottomSheetFragment != null) stopTripsBottomSheetFragment.stopUiUpdater();
        }

    }

    /**
     * Swaps the list sheet for the details sheet. When opened from the home sheet, the details
     * sheet is locked open; the main fragment then draws the trip.
     */
    public void showStopTrip(VehicleByStop_DTO vehicleByStop, VehicleByRoute_DTO vehicleByRoute, boolean fromGaveta, List<VehicleByRoute_DTO> allVehiclesByRoute, NearbyStop_DTO closestStop) {
        if (homeMainFragment != null && closestStop != null) {
            hideStopTrips();
            stopTripDetailsBottomSheetFragment.setLayout(vehicleByStop, closestStop, vehicleByRoute);

            if (fromGaveta && stopTripDetailsBehavior.isHideable())
                stopTripDetailsBehavior.setHideable(false);

            homeMainFragment.showStopTrip(vehicleByStop, vehicleByRoute, fromGaveta, allVehiclesByRoute, closestStop);
        }
    }

    public void onErrorTrips(){
        // A trip loading error simply closes the details sheet.
        closeStopTripDetails_();
    }
//endregion

    public void checkNearbyStopsVisibility() {
        // Delegates to the main fragment; nothing happens before it is resolved.
        if (homeMainFragment != null)
            homeMainFragment.checkNearbyStopsVisibility();
    }

    //region -> Communication  to mapFragments
    public void closeStopTripsSheet() {
        // Hides both stop sheets, details first and then the list, and lets the main fragment run
        // its end action.
        stopTripDetailsBehavior.setHideable(true);
        stopTripDetailsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        hideStopTrips();
        if (homeMainFragment != null) homeMainFragment.performClickOnEndIV();
    }

    public void openHalfBottomSheet(boolean isFavorite) {
        // Delegates to the main fragment, which decides how to open the sheet for a favorite or
        // non-favorite place.
        if (homeMainFragment != null) homeMainFragment.openHalfBottomSheet(isFavorite);
    }

    public void drawThisLocation(Polyline loc) {
        // Asks the main fragment to draw the given polyline; ignored before it is resolved.
        if(homeMainFragment != null)homeMainFragment.drawThisLocation(loc);
    }
    public void  getDetails(VehicleByStop_DTO body, NearbyStop_DTO stop_dto){
    }
    //endregion

    @Override
    public boolean onBackPressed() {
        // Hide stopTrip if appears covering any possible state
        if (stopTripDetailsBehavior != null && stopTripDetailsBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            // A visible details sheet consumes the press. If it was opened from the main screen,
            // the main fragment's end action runs; otherwise the press returns to the stop list.
            if(mainViewModel.getCurrentState() == HomeMainFragment.MainState.STOP_TRIP_DETAILS_FROM_MAIN){
                if (homeMainFragment != null)
                    homeMainFragment.performClickOnEndIV();
            } else {
                openStops();
            }
            return true;
        }

        // A visible list sheet also consumes the press, through the main fragment's end action.
        if (stopTripsBehavior != null && stopTripsBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            if (homeMainFragment != null) homeMainFragment.performClickOnEndIV();
            return true;
        }

        // With both stop sheets hidden, the base fragment decides.
        return super.onBackPressed();
    }
}
