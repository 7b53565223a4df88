/*
 * Searches transit routes between an origin and a destination, shows them as a list and refreshes
 * them while the screen is open. onCreate wires the views and resolves both places from intent
 * extras or the last stored location. The Firebase user profile seeds the first passenger and
 * starts the first search. getRoutes asks getRouteObject for a request body, posts it, and passes
 * the reply through validateRoute, checkRouteOptions, validateRoutesLists, sortRouteList and
 * setNewAdapters, in that order. Shared fields hold the places, calendars, passengers, enabled
 * vehicle types and the route lists. Broadcast receivers react to connectivity, location and a
 * two-minute refresh alarm, and lastCall discards replies to superseded requests.
 */
package belnolor.belnolor.home.routes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Layout;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.arch.core.util.Function;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.locationservice.MyLocationService;
import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.compoundViews.OutlineButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.dialogs.DefaultDialogFragment;
import belnolor.belnolor.explore.ExploreActivity;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.HomePromoFragment;
import belnolor.belnolor.home.routes.adapters.GoAndReturnRoutesAdapter;
import belnolor.belnolor.home.routes.adapters.RoutesAdapter;
import belnolor.belnolor.home.routes.dtos.Explore_DTO;
import belnolor.belnolor.home.routes.dtos.GoAndReturnRoutesDTO;
import belnolor.belnolor.home.routes.dtos.RoutesResponse_DTO;
import belnolor.belnolor.home.routes.passengers.Passenger_DTO;
import belnolor.belnolor.home.routes.passengers.PassengersActivity;
import belnolor.belnolor.home.routes.routesSearch.RoutesSearchActivity;
import belnolor.belnolor.home.routes.routesSearch.RoutesSearchInMapFragment;
import belnolor.belnolor.home.routes.routesTime.TimeDialogFragment;
import belnolor.belnolor.home.search.SearchInMapFragment;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.profile.dtos.RouteFilters;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.rockInRio.RockInRioLandingPageActivity;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.RouteVehicle_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.trip.TripPersistence_DAL;
import belnolor.belnolor.utils.Constants;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.PlacesUtils;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Receives date picks through TimeDialogListener (onSave, onSaveReturn, onCancel) and the
 * scheduled-trip dialog answer through DefaultDialogListener, keyed by dialog id 0.
 */
public class RoutesActivity extends PickActivity implements TimeDialogFragment.TimeDialogListener, DefaultDialogFragment.DefaultDialogListener {

    /**
     * Extra keys whose values are place JSON strings; they are read both from the launching intent
     * and from search results, and are turned back into places by the Place_DTO.MyPlace string
     * constructor.
     */
    public static String FROM_KEY = "from";
    public static String TO_KEY = "to";
    private static String TAG = "RoutesActivity";
    /**
     * Extra keys for flags marking that an endpoint follows the device location; such endpoints
     * are re-geocoded before each search and their label is drawn green.
     */
    public static String IS_CURRENT_LOCATION_KEY_TO = "isCurrentLocationTo";
    public static String IS_CURRENT_LOCATION_KEY_FROM = "isCurrentLocationFrom";
    /**
     * Used as the intent action when the location-problem dialog opens the search screen in map
     * mode.
     */
    public static String ACTION_GET_NEW_PLACE_MAP = "getNewPlaceMap";
    /**
     * With this action the screen runs in directions-only mode: the time type becomes ARRIVE_AT,
     * the start date comes from START_DATE_KEY, the toolbar shows a close icon and validateRoute
     * forces every route price to -1.
     */
    public static String GIVE_DIRECTIONS_ACTION = "giveDirections";

    //------------------------- Keys for route options ----------------------
    public static String ROUTES_PREFERENCES = "routesPreferences";
    /**
     * Option extras exchanged with RoutesOptionsActivity; loadPreferencesIntent writes them and
     * loadPreferencesFromIntent reads them back, with a default of true for every vehicle flag.
     */
    public static String CAR_KEY = "carKey";
    public static final String WALKING_KEY = "walkingKey";
    public static final String BYCICLE_KEY = "bycicleKey";
    public static final String TOLLS_KEY = "tollsKey";
    public static final String HIGHWAYS_KEY = "highwaysKey";
    public static final String PARKING_KEY = "parkingKey";
    public static final String WHEELCHAIR_KEY = "wheelchairKey";
    public static String PUBLIC_TRANSPORT_KEY = "publicTransportKey";
    // Means Share preferences keys
    public static String CAR_SHARE_KEY = "carShareKey";
    public static String TRAIN_SHARE_KEY = "trainKey";
    public static String TRAM_SHARE_KEY = "tramShareKey";
    public static String SUBWAY_SHARE_KEY = "subwayShareKey";
    public static String BUS_SHARE_KEY = "busShareKey";
    public static String CABLECAR_SHARE_KEY = "cableCarShareKey";
    public static String FERRY_SHARE_KEY = "ferryShareKey";
    public static String FUNICULAR_SHARE_KEY = "funicularShareKey";
    /**
     * Walking options: the enabled flag and the distance, in the same unit as maxWalkingDistance,
     * are the only options whose change makes the result handler send a new request.
     */
    public static String MAX_WALK_ENABLED_KEY = "maxWalkEnabledKey";
    public static String WALK_DISTANCE_KEY = "walkDistanceKey";
    /**
     * Start date in epoch milliseconds, read only together with GIVE_DIRECTIONS_ACTION.
     */
    public static String START_DATE_KEY = "startDate";
    public static String SORT_KEY = "sortKey";

    /**
     * Meaning of the departure time: LEAVE_NOW, LEAVE_AT or ARRIVE_AT; getRouteObject sends
     * arrival_time for ARRIVE_AT and departure_time otherwise, unless the label still ends with
     * the "now" text.
     */
    private TimeDialogFragment.RouteTimeType timeType;
    private TimeDialogFragment.RouteTimeType returnTimeType;
    /**
     * Raw dates last passed to onSave and onSaveReturn. returnTime stays 0 until a return date is
     * saved, so onSave hides the return row for any departure later than that.
     */
    private long departureTime;
    private long returnTime;
    /**
     * Calendars sent to the server. departureCalendar is never left in the past: onSave and
     * getRouteObject clamp it to now. onSaveReturn never sets returnCalendar earlier than
     * departure.
     */
    private Calendar departureCalendar;
    private Calendar returnCalendar;
    /**
     * Endpoints of the search; either can be null, and getRouteObject sends no origin or
     * destination unless both are set.
     */
    private Place_DTO.MyPlace fromPlace;
    private Place_DTO.MyPlace toPlace;
    private TextView departureDateTV;
    private TextView returnDateTV;
    private TextView leaveAtTV;
    private TextView leaveAtReturnTV;
    private LinearLayout removeReturn;
    /**
     * Request id of the request in flight, the current milliseconds as a string; it is empty when
     * none is pending, and a reply is used only if its id still matches.
     */
    private String lastCall = "";
    /**
     * Explore data from the last reply; null hides the explore row and leaves its click listener
     * unset.
     */
    private Explore_DTO exploreDTO;

    private LinearLayout loadingLayout;
    private TextView loadingMessageTV;

    private LinearLayout emptyRoutesLayout;
    private TextView emptyTV;
    private ImageView emptyIV;
    private TextView resetFiltersTV;

    private LinearLayout routesLayout;

    private TextView msgTV;

    private LinearLayout passengersLayout;
    private TextView passengersTV;
    private LinearLayout searchTomorrowLayout;
    private TextView searchTomorrowTV;

    private LinearLayout showAllRoutesLayout;

    private ImageView promoIV;
    private ConstraintLayout promoLayout;

    private ConstraintLayout exploreLayout;
    private TextView exploreTV;
    private LinearLayout allAvailableLayout;
    private TextView allAvailableTV;
    private ConstraintLayout walkLayout;
    private TextView walkTimeTV;
    private TextView walkDistanceTV;
    private TextView walkFreeTV;
    private ConstraintLayout noInternetLayout;
    /**
     * Tracks whether mServiceBroadcastReceiver is registered, so that register and unregister are
     * not repeated.
     */
    private boolean isRegistered = false;
    /**
     * Every transit route from the last reply before the vehicle filter. It is null until the
     * first getRoutes resets it, and checkConnection uses that null to tell "never loaded" from
     * "loaded but empty".
     */
    private List<RoutesResponse_DTO> originalRoutesAllTicketsList;
    /**
     * Scheduled trips, loaded lazily from shared preferences on the first duplicate check and then
     * reused.
     */
    private List<Route_DTO> scheduledRoutes;
    /**
     * Snapshot of the shown list taken when the connection drops; setNewAdapters binds it instead
     * of the live list while stateInternet is true.
     */
    private List<RoutesResponse_DTO> saveRoute = new ArrayList<>();
    private RoutesAdapter routesAllTicketsAdapter;
    /**
     * Filtered and sorted routes in adapter order; routesListener looks taps up by position in
     * this list, so it must not change between binding and a tap.
     */
    private List<RoutesResponse_DTO> routesAllTicketsList = new ArrayList<>();
    private RecyclerView routesAllTicketsRV;
    /**
     * The route whose legs are all walking, shown in its own row rather than in the list; if
     * several such routes arrive, the last one wins.
     */
    private RoutesResponse_DTO walkRoute;
    private BroadcastReceiver mServiceBroadcastReceiver;

    private LinearLayout arrowLayout;
    private LinearLayout returnLayout;
    private LinearLayout toLayout;
    private LinearLayout fromLayout;
    private LinearLayout swapLayout;

    private SwipeRefreshLayout refreshLayout;

    private TextView fromTV;
    private TextView toTV;
    private LinearLayout departureLayout;
    private LinearLayout returnButtonLayout;
    private OutlineButton returnButton;
    private NestedScrollView scrollView;
    private LinearLayout optionsLayout;
    private Animation slide;

    private Toolbar toolbar;
    private FrameLayout mainLayout;
    private boolean onlyDirections = false;

    private AlertDialog alertDialog;
    private SwipeRefreshLayout.OnRefreshListener listener;
    private String routeMessage;

    //SEND ANALYTICS EVENTS
    private FirebaseAnalytics mFirebaseAnalytics;

    private boolean searchForSimilarTrips = true;
    private PendingIntent alarmRefreshIntent;

    /**
     * Connectivity receiver, registered in onResume and unregistered in onPause; it does nothing
     * once the activity is finishing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            if (RoutesActivity.this.isFinishing())
                return;

            checkConnection();
        }
    };
    /**
     * True while the offline snapshot is displayed; it keeps the snapshot from being retaken on
     * every five-second recheck during one outage.
     */
    private boolean stateInternet = false;

    /**
     * Set from the promo intent; when true, getRouteObject adds a fixed promocode field to every
     * request.
     */
    private boolean applyPromo = false;

    private boolean maxWalkingEnabled = true;
    /**
     * Static visibility flag set by onResume and onPause; the refresh alarm starts a search at
     * once only while it is true, and otherwise leaves needToRefresh for onResume.
     */
    private static boolean isVisible = false;

    /**
     * Compares the mobile and Wi-Fi network states and acts only on transitions of isConnected.
     * Back online, it removes the banner, restores the 56-pixel top margin and either fetches
     * again or clears the offline empty state. Offline, it shows the banner with the current time
     * and snapshots the list, or shows an empty state if nothing was ever loaded. It then
     * reschedules itself every five seconds until a network returns. Any exception is printed and
     * leaves the state as it was.
     */
    private void checkConnection() {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED ||
                    connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                //we are connected to a network
                if (!isConnected) {
                    isConnected = true;
                    stateInternet = false;
                    noInternetLayout.setVisibility(View.GONE);
                    // Margins are raw pixels: 56 at the top leaves room when the banner is hidden,
                    // and 0 when the banner takes that space.
                    if (routesLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) routesLayout.getLayoutParams();
                        marginParams.setMargins(0, 56, 0, 0);
                        routesLayout.requestLayout();
                    }
                    System.out.println("CONNECTED TO WIFI");
                    // An empty but non-null list means a search ran and produced nothing usable,
                    // so it is retried; isLoading keeps it from overlapping a request already in
                    // flight.
                    if (originalRoutesAllTicketsList != null && originalRoutesAllTicketsList.size() == 0) {
                        if (!isLoading())
                            getRoutes();
                    } else if (emptyTV.getText().equals(getString(R.string.unable_routes))) {
                        showEmptyRoutesState(false, null, -1, false);
                    }
                }
            } else {
                isConnected = false;
                System.out.println("DISCONNECTED");
                showLoading(false);
                // A null list means getRoutes never got past its reset, so there is nothing to
                // keep on screen.
                if (originalRoutesAllTicketsList == null) {
                    showEmptyRoutesState(true, getString(R.string.unable_routes), R.mipmap.ic_non_cloud, false);
                } else {
                    noInternetLayout.setVisibility(View.VISIBLE);
                    if (routesLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) routesLayout.getLayoutParams();
                        marginParams.setMargins(0, 0, 0, 0);
                        routesLayout.requestLayout();
                    }
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    String currentDateAndTime = sdf.format(new Date());
                    msgTV.setText(getResources().getText(R.string.no_internet_connection_last_time) + " " + currentDateAndTime);
                    // Only the first offline pass copies the list and rebinds; later five-second
                    // rechecks just refresh the banner text.
                    if (!stateInternet) {
                        stateInternet = true;
                        saveRoute = saveAllRoutes(routesAllTicketsList);
                        setNewAdapters();
                    }
                }
                // The Handler belongs to the calling thread's looper; the recheck repeats until a
                // connected state ends the chain.
                final Handler handler = new Handler();
                handler.postDelayed(this::checkConnection, 5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives REFRESH_ROUTES_ACTION. It always marks the results stale, but searches at once only
     * when the screen is visible; otherwise onResume performs the deferred search.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: RECEIVING ALARM TO REFRESH ROUTES");
            needToRefresh = true;
            if(getApplicationContext() != null) {
                if(isVisible) {
                    getRoutes();
                }
            }
        }
    };

    private boolean needToRefresh = false;

    private boolean isConnectionReceiverRegistered = false;

    /**
     * Starts as true so the first search is attempted before any connectivity broadcast has
     * arrived.
     */
    private boolean isConnected = true;

    /**
     * The origin is assumed to follow the device location unless the launching intent passes an
     * explicit origin with its flag.
     */
    private boolean currentLocationStateFrom = true;
    private boolean currentLocationStateTo = false;
    /**
     * Switches the "all available" label to a smaller text style once its layout has at least one
     * line.
     */
    private void checkLayout(Layout l) {

        if (l != null && l.getLineCount() > 0) {
            allAvailableTV.setTextAppearance(R.style.H6_SMALL_Android);
        }
    }

    private View selectedView;

    private TextView showAllRoutesTV;

    /**
     * Order matters: views must be bound before the place checks and receivers use them, and
     * startBroadcast must create the location receiver before registerReceiver registers it. The
     * first search normally comes from the Firebase user callback, since a request is built only
     * once the passenger list is non-empty.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.routes_new_activity);


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        View rootView = findViewById(R.id.rootLayout);
        // Sets up edge-to-edge drawing, then turns off light status bar appearance so the icons
        // stay light over the dark primary colour.
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.colorPrimaryDark, rootView, true);
        WindowInsetsControllerCompat windowsInsetsController =
                WindowCompat.getInsetsController( getWindow() , getWindow().getDecorView());
        if (windowsInsetsController != null) {
            windowsInsetsController.setAppearanceLightStatusBars( false );
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        arrowLayout = findViewById(R.id.arrowLayout);
        // Hides the soft keyboard before closing so it does not stay up over the previous screen.
        arrowLayout.setOnClickListener(view -> {
            Utils.hideKeyboard(view, this);
            finish();
        });

        leaveAtReturnTV = findViewById(R.id.leaveAtReturnTV);
        swapLayout = findViewById(R.id.swapLayout);
        swapLayout.setOnClickListener(view -> swapPlacesOrder());

        departureDateTV = findViewById(R.id.departureDateTV);
        leaveAtTV = findViewById(R.id.leaveAtTV);

        returnLayout = findViewById(R.id.returnLayout);
        returnDateTV = findViewById(R.id.returnDateTV);
        returnButton = findViewById(R.id.returnButton);
        Drawable drawable = ContextCompat.getDrawable(this, R.mipmap.plus_circle);
        returnButton.setLabel(R.string.return_, SolidButton.TextSize.SMALL, SolidButton.Type.CONTROL,drawable, null);

        removeReturn = findViewById(R.id.removeReturn);

        // Removing the return hides the return row and resets its calendar to now. Because
        // getRouteObject and getRoutes add the paired endpoint and return fields only while
        // returnLayout is visible, the new search is one-way.
        removeReturn.setOnClickListener(view -> {
            returnLayout.setVisibility(View.GONE);
            removeReturn.setVisibility(View.GONE);
            returnDateTV.setText(getResources().getString(R.string.now));
            returnButtonLayout.setVisibility(View.VISIBLE);
            returnCalendar = Calendar.getInstance(TimeZone.getDefault());
            getRoutes();
        });
        msgTV = findViewById(R.id.msgTV1);

        noInternetLayout = findViewById(R.id.noInternetLayout);

        // Both legs start at the current time with LEAVE_NOW.
        departureCalendar = Calendar.getInstance(TimeZone.getDefault());
        returnCalendar = Calendar.getInstance(TimeZone.getDefault());
        timeType = TimeDialogFragment.RouteTimeType.LEAVE_NOW;
        returnTimeType = TimeDialogFragment.RouteTimeType.LEAVE_NOW;

        departureLayout = findViewById(R.id.departureLayout);
        // Opens the departure picker with the current type and time. Any existing "dialog"
        // fragment is removed first, so only one picker shows. The "dialog" back-stack name lets
        // dismissAllDialogFragments pop it after a save, and commitAllowingStateLoss lets it
        // commit even after state has been saved.
        departureLayout.setOnClickListener(view -> {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            TimeDialogFragment newFragment = TimeDialogFragment.newInstance(timeType,
                    departureCalendar.getTimeInMillis(),
                    -1L,
                    false);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack("dialog");


            ft.add(newFragment, "dialog");
            ft.commitAllowingStateLoss();
        });

        // The return picker also receives the departure time and true as its last argument, unlike
        // the departure picker, which gets -1L and false.
        returnLayout.setOnClickListener(view -> {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            TimeDialogFragment newFragment = TimeDialogFragment.newInstance(returnTimeType,
                    returnCalendar.getTimeInMillis(),
                    departureCalendar.getTimeInMillis(),
                    true);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack("dialog");


            ft.add(newFragment, "dialog");
            ft.commitAllowingStateLoss();
        });

        returnButtonLayout = findViewById(R.id.returnButtonLayout);
        // Same return picker as the return row; this button is what shows while no return is set.
        returnButton.setOnClickListener(view -> {

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
            TimeDialogFragment newFragment = TimeDialogFragment.newInstance(returnTimeType,
                    returnCalendar.getTimeInMillis(),
                    departureCalendar.getTimeInMillis(),
                    true);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack("dialog");

            ft.add(newFragment, "dialog");
            ft.commitAllowingStateLoss();
        });

        // The destination always comes from the TO_KEY extra, and its location flag defaults to
        // false.
        toPlace = new Place_DTO.MyPlace(getIntent().getStringExtra(TO_KEY));
        currentLocationStateTo = getIntent().getBooleanExtra(IS_CURRENT_LOCATION_KEY_TO, false);

        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.GONE);

        loadingMessageTV = findViewById(R.id.loadingMessageTV);
        loadingMessageTV.setText(getString(R.string.searching_routes));
        loadingMessageTV.setVisibility(View.VISIBLE);

        emptyRoutesLayout = findViewById(R.id.emptyRoutesLayout);
        emptyTV = findViewById(R.id.emptyTV);
        emptyIV = findViewById(R.id.emptyIV);

        resetFiltersTV = findViewById(R.id.resetFiltersTV);
        // Resets the options through RoutesUtils and reapplies them to the cached original list
        // without a new request. The filtered list is recreated first because checkRouteOptions
        // appends to it.
        resetFiltersTV.setOnClickListener(view -> {
            Log.d(TAG, "Route Options changed");
            Intent intent = RoutesUtils.resetFilters(RoutesActivity.this);
            loadPreferencesFromIntent(intent);
            routesAllTicketsList = new ArrayList<>();
            checkRouteOptions(originalRoutesAllTicketsList, routesAllTicketsList);
            validateRoutesLists(routeMessage);
            sortRouteList();
            setNewAdapters();
        });

        routesLayout = findViewById(R.id.routesLayout);
        routesLayout.setVisibility(View.GONE);

        refreshLayout = findViewById(R.id.refreshLayout);
        // A pull-to-refresh re-resolves any location-based endpoint before searching; see refresh.
        listener = () -> {
            Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
            refresh();
        };

        refreshLayout.setOnRefreshListener(listener);

        allAvailableLayout = findViewById(R.id.allAvailableLayout);
        allAvailableTV = findViewById(R.id.allAvailableTV);

        walkLayout = findViewById(R.id.walkLayout);
        walkFreeTV = findViewById(R.id.freeTV);
        walkTimeTV = findViewById(R.id.timeTV);
        walkDistanceTV = findViewById(R.id.distanceTV);

        exploreLayout = findViewById(R.id.exploreLayout);
        exploreTV = findViewById(R.id.exploreTV);

        // The origin comes from a non-empty FROM_KEY extra, together with its location flag.
        // Otherwise it comes from the last place MyLocationService saved in its preferences. If
        // neither exists, fromPlace stays null and the location dialog is shown further down.
        if (getIntent().getExtras().containsKey(FROM_KEY) && (getIntent().getStringExtra(FROM_KEY) != null && !getIntent().getStringExtra(FROM_KEY).equals(""))) {
            currentLocationStateFrom = getIntent().getBooleanExtra(IS_CURRENT_LOCATION_KEY_FROM, false);
            fromPlace = new Place_DTO.MyPlace(getIntent().getStringExtra(FROM_KEY));
        } else {
            SharedPreferences lastLocation = getSharedPreferences(MyLocationService.LOCATION_PREFS, Context.MODE_PRIVATE);
            String placeString = lastLocation.getString(MyLocationService.LAST_LOCATION_PLACE, "");
            if(!placeString.equals("")) {
                fromPlace = new Place_DTO.MyPlace(placeString);
            }
        }

        // startBroadcast must run before registerReceiver, which registers the object it creates.
        startBroadcast();
        registerReceiver();

        fromLayout = findViewById(R.id.fromLayout);
        fromLayout.setOnClickListener(view -> getNewPlace(Constants.REQUEST_NEW_PLACE_FROM));
        toLayout = findViewById(R.id.toLayout);
        toLayout.setOnClickListener(view -> getNewPlace(Constants.REQUEST_NEW_PLACE_TO));

        fromTV = findViewById(R.id.fromTV);
        toTV = findViewById(R.id.toTV);
        fromTV.setText((fromPlace != null ? fromPlace.primaryText() : ""));
        if (fromTV.getText().equals("")) {
            showProblemWithLocation();
        }

        // A label is green when its endpoint follows the device location or has no place yet.
        fromTV.setTextColor((fromPlace == null || currentLocationStateFrom) ? ContextCompat.getColor(this, R.color.informationGreen) : Color.WHITE);
        toTV.setTextColor((toPlace == null || currentLocationStateTo) ? ContextCompat.getColor(this, R.color.informationGreen) : Color.WHITE);

        toTV.setText((toPlace != null ? toPlace.primaryText() : ""));

        passengersLayout = findViewById(R.id.passengersLayout);
        // Opens the passengers screen with each passenger's age and a count of at least 1; the
        // answer arrives in onActivityResult under PASSENGERS_CODE. The fragment transaction holds
        // no operations and only carries the open transition.
        passengersLayout.setOnClickListener(view -> {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Intent intent = new Intent(this, PassengersActivity.class);
            ArrayList<Integer> agesList = new ArrayList<>();
            for (Passenger_DTO p : passengersList) {
                agesList.add(p.getAge());
            }
            intent.putExtra(PassengersActivity.EXTRA_AGES, agesList);
            intent.putExtra(PassengersActivity.EXTRA_NUM_PASSENGERS, (passengersList.size() > 0 ? passengersList.size() : 1));
            startActivityForResult(intent, PassengersActivity.PASSENGERS_CODE);

            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();

        });

        // Created empty here and filled by the Firebase callback below. Until then getRouteObject
        // returns null, so no route request can be sent.
        passengersList = new ArrayList<>();

        // The first passenger gets the signed-in user's age. That age is 0 when the birth date is
        // -1 or equals the current instant, and 0 is sent as 30 later. An anonymous or missing
        // profile gives 30. A failed lookup is ignored and leaves the list empty, so no automatic
        // search happens.
        Firebase_DAL.getInstance().getUser(FirebaseAuth.getInstance().getCurrentUser().getUid(), documentSnapshot -> {
                try {
                    User user = documentSnapshot.toObject(User.class);
                    if (user != null && !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {

                        int age = TimeUtils.getAge(new Date(user.getBirthDateInMs()));

                        passengersList.add(new Passenger_DTO(getString(R.string.user), (user.getBirthDate() == -1 || user.getBirthDateInMs() == new Date().getTime()) ? 0 : age));
                    }else {
                        passengersList.add(new Passenger_DTO(getString(R.string.user), 30));
                    }
                    if(fromPlace != null) {
                        getRoutes();
                    }else {
                        showProblemWithLocation();
                    }
                }catch (Exception e){
                    Log.d(TAG, e.getMessage());}
        }, e->{});


        passengersTV = findViewById(R.id.passengersTV);
        // The count label starts at 1, matching the single passenger the Firebase callback adds.
        passengersTV.setText(String.format("%s", "1"));

        LinearLayout filtersLayout = findViewById(R.id.filtersLayout);
        // Sends the current options to RoutesOptionsActivity; the result returns under
        // REQUEST_ROUTE_OPTIONS.
        filtersLayout.setOnClickListener(view -> {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Intent intent = new Intent(this, RoutesOptionsActivity.class);
            loadPreferencesIntent(intent);
            startActivityForResult(intent, Constants.REQUEST_ROUTE_OPTIONS);

            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        });

        // Default sort until loadPreferences or an options result replaces it.
        selectedSort = RoutesAdapter.SortOptions.TRANSFERS;


        LinearLayoutManager lln = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        routesAllTicketsRV = findViewById(R.id.routesAllTicketsRV);
        routesAllTicketsRV.setLayoutManager(lln);
        routesAllTicketsRV.setHasFixedSize(true);
        routesAllTicketsRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getApplicationContext(), LinearLayoutManager.VERTICAL);
        dividerItemDecoration.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.shape_routes_new_divider));
        routesAllTicketsRV.addItemDecoration(dividerItemDecoration);

        searchTomorrowLayout = findViewById(R.id.searchTomorrowLayout);

        searchTomorrowTV = findViewById(R.id.searchTomorrowTV);
        searchTomorrowTV.setOnClickListener(v -> searchForTomorrow());

        showAllRoutesLayout = findViewById(R.id.showAllRoutesLayout);
        showAllRoutesTV = findViewById(R.id.showAllRoutesTV);
        showAllRoutesTV.setOnClickListener(v -> validateRoutesLists(null));

        scrollView = findViewById(R.id.scrollView);
        scrollView.setSmoothScrollingEnabled(true);
        mainLayout = findViewById(R.id.mainLayout);
        optionsLayout = findViewById(R.id.optionsLayout);

        // This is the same view as refreshLayout; it is looked up again here so the post-layout
        // lambda below can capture it.
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.refreshLayout);

        // Runs after layout so the measured heights are known. Each state panel gets the main
        // height minus half the options height, and the pull distance is half of that. For
        // example, main 1600 and options 400 give panels of 1400 and a pull distance of 700.
        scrollView.post(() -> {

            emptyRoutesLayout.setLayoutParams(
                    new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.MATCH_PARENT,
                            mainLayout.getMeasuredHeight() - optionsLayout.getMeasuredHeight()/2));

            loadingLayout.setLayoutParams(
                    new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.MATCH_PARENT,
                            mainLayout.getMeasuredHeight() - optionsLayout.getMeasuredHeight()/2));

            searchTomorrowLayout.setLayoutParams(
                    new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.MATCH_PARENT,
                            mainLayout.getMeasuredHeight() - optionsLayout.getMeasuredHeight()/2));
            showAllRoutesLayout.setLayoutParams(
                    new ConstraintLayout.LayoutParams(
                            ConstraintLayout.LayoutParams.MATCH_PARENT,
                            mainLayout.getMeasuredHeight() - optionsLayout.getMeasuredHeight()/2));

            swipeRefreshLayout.setDistanceToTriggerSync((mainLayout.getMeasuredHeight() - optionsLayout.getMeasuredHeight()/2)/2);
        });

        // Clears the scrolled flag when a touch ends. Returning false leaves the event to the
        // scroll view, so scrolling still works.
        scrollView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (routesScrolled) {
                    Log.d(TAG, "RoutesScrolled:  " + routesScrolled);
                    routesScrolled = false;
                }
            }
            return false; });
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> routesScrolled = true);
        promoIV = findViewById(R.id.promoIV);
        // Rounds the promo image after layout so the view has a size for the outline clip.
        promoIV.post(() -> {
            promoIV.setImageDrawable(Utils.getRoundedCornerBitmap(this.getResources(), R.mipmap.rir_going));
            promoIV.setClipToOutline(true);
        });

        promoLayout = findViewById(R.id.promoLayout);
        // Opens the promo landing screen with a fade animation.
        promoLayout.setOnClickListener(view -> {
            startActivity(new Intent(this, RockInRioLandingPageActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        });


        // An intent action selects the start time: the promo action uses LEAVE_AT and may enable
        // the promo code, the directions action uses ARRIVE_AT, and any other action keeps
        // LEAVE_NOW with the current time. onSave applies it and may search, and two seconds later
        // the departure picker opens automatically.
        if(getIntent().getAction() != null) {
            String action = getIntent().getAction();
            long startDate = System.currentTimeMillis();
            if(action.equals(HomePromoFragment.PROMO_ACTION)) {
                startDate = getIntent().getLongExtra(HomePromoFragment.PROMO_START_DATE, System.currentTimeMillis());
                timeType = TimeDialogFragment.RouteTimeType.LEAVE_AT;
                applyPromo = getIntent().getBooleanExtra(HomePromoFragment.PROMO_USE_PROMO, false);
            } else if(action.equals(GIVE_DIRECTIONS_ACTION)) {
                onlyDirections = true;
                startDate = getIntent().getLongExtra(START_DATE_KEY, System.currentTimeMillis());
                timeType = TimeDialogFragment.RouteTimeType.ARRIVE_AT;
                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white);
            }

            onSave(timeType, startDate);
            //Call click
            departureLayout.postDelayed(() -> departureLayout.performClick(), 2000);

        }else {
            // Without an action the label shows "now" for LEAVE_NOW, and the choice is logged as a
            // departure change.
            departureDateTV.setText(TimeUtils.getRoutesSearchSpannableString(false, timeType, System.currentTimeMillis(), RoutesActivity.this));
            Bundle leaveNowBundle = new Bundle();
            leaveNowBundle.putString("when", "now");
            mFirebaseAnalytics.logEvent("departureDate_changed", leaveNowBundle);
        }

        // Runs asynchronously and replaces vehiclesOn with an empty list until Firestore answers.
        // Until then checkRouteOptions drops every route that has any non-walking leg.
        loadPreferences();

        // The alarm receiver stays registered for the whole lifetime of the activity and is
        // removed in onDestroy, not in onPause.
        Utils.compatRegisterReceiver(this, alarmReceiver, new IntentFilter() {
            {
                addAction(AlarmRefreshRoutesReceiver.REFRESH_ROUTES_ACTION);
            }
        }, false);
    }

    /**
     * Clears the visible flag so alarms defer their search, and releases the connectivity and
     * location receivers; onResume registers both again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;

        if(isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            unregisterReceiver(receiver);
        }
        if (isRegistered) {
            unregisterReceiver();
        }
    }

    /**
     * Keeps exactly one view in the selected state by deselecting the previous one before
     * selecting the new one.
     */
    private void selectNewFilterLayout(View view) {
        if (selectedView != null) {
            selectedView.setSelected(false);
        }
        selectedView = view;
        selectedView.setSelected(true);
    }

    /**
     * Online with a location-based endpoint, it reverse-geocodes the last fix, stores the place
     * and assigns it to the destination if that follows the location, or else to the origin,
     * before searching. Without a fix it searches with the current places. Offline, it shows the
     * banner and rebinds the saved snapshot; with stateInternet set, setNewAdapters stops the
     * spinner it just started.
     */
    private void refresh() {
        if(isConnected) {
            if((currentLocationStateTo || currentLocationStateFrom)) {
                Location lastLocation = Utils.getLastLocation(getApplicationContext(), false);
                if (lastLocation == null) {
                    getRoutes();
                    return;
                }
                PlacesUtils.getPlace(new PickLatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), true, RoutesActivity.this, place -> {
                    if(place != null) {
                        Utils.saveLastLocationPlace(RoutesActivity.this, place);
                    }
                    // A null place is still assigned to the endpoint, but the label keeps its old
                    // text.
                    if(currentLocationStateTo){
                        toPlace = place;
                        if(toPlace != null) {
                            toTV.setText(place.primaryText());
                        }
                    }else{
                        fromPlace = place;
                        if(fromPlace != null) {
                            fromTV.setText(place.primaryText());
                        }
                    }
                    getRoutes();
                });
            }else {
                getRoutes();
            }
        }
        else {
            noInternetLayout.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(true);
            stateInternet = true;
            setNewAdapters();
            Log.d("AQUII", "FIM DO REFRESH");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home: //Home button
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Handles location broadcasts the same way whether Google Play services or Huawei Mobile
     * Services are present; with neither, every broadcast is ignored. A new fix updates the
     * places, "gps back" closes the location dialog, and "no gps" opens it, but only when an
     * endpoint follows the location.
     */
    private void startBroadcast() {
        mServiceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                    if (intent.getAction().equals("action-new-location")) {
                        newLocation(intent, context);
                    } else if (intent.getAction().equals("action-gps-back")) {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.cancel();
                        }
                    } else if (intent.getAction().equals("action-no-gps") && (currentLocationStateTo || currentLocationStateFrom)) {
                        showProblemWithLocation();
                    }
                } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                    if (intent.getAction().equals("action-new-location")) {
                        newLocation(intent, context);
                    } else if (intent.getAction().equals("action-gps-back")) {
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.cancel();
                        }
                    } else if (intent.getAction().equals("action-no-gps") && (currentLocationStateTo || currentLocationStateFrom)) {
                        showProblemWithLocation();
                    }
                }
            }
        };
    }

    /**
     * Takes the place from stored preferences, not from the broadcast; the broadcast supplies only
     * the fix accuracy. A fix below 300 closes the dialog and fills the tracking endpoint, but
     * changes its label only if the label is empty. A worse fix opens the dialog. The method
     * searches only if an endpoint was null before this call and passengers are known.
     */
    private void newLocation(Intent intent, Context context) {
        MyLocation rawLastLocation = Utils.parseIntentLocation(intent, context);
        Place_DTO.MyPlace place = Utils.getLastLocationPlace(context);

        if (place != null) {
            boolean getRoutesAfter = (fromPlace == null || toPlace == null);
            if ((currentLocationStateFrom || currentLocationStateTo)) {
                if (rawLastLocation.getAccuracy() < 300) {
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.cancel();
                    }

                    if (!currentLocationStateTo) {
                        fromPlace = place;
                        if (fromTV.getText().equals("")) {
                            fromTV.setText((fromPlace != null ? fromPlace.primaryText() : ""));
                        }
                    } else {
                        toPlace = place;
                        if (toTV.getText().equals("")) {
                            toTV.setText((toPlace != null ? toPlace.primaryText() : ""));
                        }
                    }
                } else {
                    showProblemWithLocation();
                }

            }

            if (getRoutesAfter) {
                if (passengersList != null && passengersList.size() > 0) {
                    getRoutes();
                }
            }
        }
    }

    /**
     * Sets the flag first; unregisterReceiver trusts it, so the two calls must stay paired.
     */
    public void registerReceiver() {
        isRegistered = true;
        Utils.compatRegisterReceiver(this, mServiceBroadcastReceiver, getServiceIntentFilter(), false);
    }

    public void unregisterReceiver() {
        if (isRegistered) {
            isRegistered = false;
            unregisterReceiver(mServiceBroadcastReceiver);
        }
    }

    /**
     * Returns an empty filter when neither mobile services provider reports success, so the
     * receiver then gets no location actions.
     */
    private IntentFilter getServiceIntentFilter() {
        IntentFilter filter = new IntentFilter();
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            filter.addAction("action-new-location");
            filter.addAction("action-gps-back");
            filter.addAction("action-no-gps");
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            filter.addAction("action-new-location");
            filter.addAction("action-gps-back");
            filter.addAction("action-no-gps");
        }
        return filter;
    }

    /**
     * Swaps the places through JSON copies and swaps the location flags only when exactly one is
     * set. For example, from=true and to=false become from=false and to=true, while two equal
     * flags stay as they are. The labels and colours follow, and a new search starts.
     */
    private void swapPlacesOrder() {
        Place_DTO.MyPlace backupTo = (toPlace != null ? new Place_DTO.MyPlace(toPlace.getJSON()) : null);
        Place_DTO.MyPlace backupFrom = (fromPlace != null ? new Place_DTO.MyPlace(fromPlace.getJSON()) : null);
        fromPlace = backupTo;
        toPlace = backupFrom;

        if ((currentLocationStateTo || currentLocationStateFrom) && (currentLocationStateTo != currentLocationStateFrom)) {
            currentLocationStateTo = !currentLocationStateTo;
            currentLocationStateFrom = !currentLocationStateFrom;
        }

        fromTV.setText(fromPlace != null ? fromPlace.primaryText() : "");

        fromTV.setTextColor(currentLocationStateFrom ? ContextCompat.getColor(this, R.color.informationGreen) : Color.WHITE);

        toTV.setText(toPlace != null ? toPlace.primaryText() : "");
        getRoutes();
        toTV.setTextColor(currentLocationStateTo ? ContextCompat.getColor(this, R.color.informationGreen) : Color.WHITE);
    }

    /**
     * Loading and the route list are mutually exclusive; the message is reset each time because
     * other states may change the shared text view.
     */
    private void showLoading(boolean show) {
        if (loadingLayout != null) {
            loadingMessageTV.setText(getString(R.string.searching_routes));
            loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            routesLayout.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The loading state is read from the panel's visibility rather than kept in a field, so
     * anything that hides the panel also ends "loading".
     */
    private boolean isLoading() {
        if (loadingLayout != null) {
            return (loadingLayout.getVisibility() == View.VISIBLE);
        }
        return false;
    }

    /**
     * Showing or hiding the empty panel toggles the route list the opposite way and stops the pull
     * spinner. An imgId of -1 clears the image. The search-tomorrow panel is touched only if it is
     * already visible. showResetFilters controls the reset link, which validateRoutesLists shows
     * when filters hid every route.
     */
    private void showEmptyRoutesState(boolean show, String message, int imgId, boolean showResetFilters) {
        if (emptyRoutesLayout != null) {
            routesLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            refreshLayout.setRefreshing(false);
            emptyRoutesLayout.setVisibility(show ? View.VISIBLE : View.GONE);

            emptyTV.setText(message != null ? message : "");
            // Set image only if an id was given
            if (imgId != -1) {
                emptyIV.setImageResource(imgId);
            } else {
                emptyIV.setImageDrawable(null);
            }
            if (searchTomorrowLayout.getVisibility() == View.VISIBLE) {
                searchTomorrowLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            }
            resetFiltersTV.setVisibility(showResetFilters ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows or hides the search-tomorrow panel opposite the route list. If the empty panel is
     * visible it is toggled too, and an analytics event is logged with the street of each
     * endpoint.
     */
    private void showSearchTomorrowState(boolean show) {
        if (searchTomorrowLayout != null) {
            routesLayout.setVisibility(show ? View.GONE : View.VISIBLE);
            searchTomorrowLayout.setVisibility(show ? View.VISIBLE : View.GONE);

            if (emptyRoutesLayout != null && emptyRoutesLayout.getVisibility() == View.VISIBLE) {
                emptyRoutesLayout.setVisibility(show ? View.GONE : View.VISIBLE);
                Bundle bundle = new Bundle();
                bundle.putString("from", fromPlace.getStreet());
                bundle.putString("to", toPlace.getStreet());
                mFirebaseAnalytics.logEvent("noTransport4TodayMessage", bundle);
            }
        }
    }

    /**
     * The original list becomes empty but non-null, which checkConnection reads as "a search has
     * run". The walk, all-available and explore rows are hidden until validateRoutesLists decides
     * again.
     */
    private void resetRoutesLists() {
        walkRoute = null;
        originalRoutesAllTicketsList = new ArrayList<>();
        exploreDTO = null;
        routesAllTicketsList = new ArrayList<>();


        walkLayout.setVisibility(View.GONE);
        allAvailableLayout.setVisibility(View.GONE);
        exploreLayout.setVisibility(View.GONE);
    }
    private boolean routesScrolled = false;
    /**
     * Two places count as far apart when their locations are more than 50 apart by
     * Location.distanceTo.
     */
    private boolean arePlacesFar(Place_DTO.MyPlace myPlace, Place_DTO.MyPlace storePlace) {
        return myPlace.getLocation().distanceTo(storePlace.getLocation()) > 50f;
    }

    // Checks whether a trip to the chosen destination is already scheduled for the same day
    private boolean hasTripScheduledForDestination() {
        // The check runs only while searchForSimilarTrips is true. The scheduled-trip dialog
        // clears it so that "search anyway" goes through, and a new destination or a change of day
        // sets it again.
        if(searchForSimilarTrips) {
            if (scheduledRoutes == null) {
                //load scheduled trips to check if we have similar
                SharedPreferences scheduledPrefs = getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE);
                scheduledRoutes = TripPersistence_DAL.getScheduledTrips(scheduledPrefs);
            }

            // A match needs a destination within 50 of the trip's end and a last-leg arrival on
            // the same day of the year as the departure. DAY_OF_YEAR ignores the year, so the same
            // calendar day in two different years also matches.
            for (Route_DTO r : scheduledRoutes) {
                if (toPlace.getLocation().distanceTo(Utils.parseLatLngToLocation(r.getTo())) < 50f &&
                        r.getLegs().get(r.getLegs().size() - 1).getArrivalTime().getCalendar().get(Calendar.DAY_OF_YEAR) == departureCalendar.get(Calendar.DAY_OF_YEAR)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Default walking limit of 4000, sent only while maxWalkingEnabled is true; the options screen
     * and Firestore filters overwrite it.
     */
    private int maxWalkingDistance = 4000;
    private boolean wheelChairAccessible = false;
    /**
     * Set when a reply has no routes and the message NO_SCHEDULES; validateRoutesLists then offers
     * to search tomorrow.
     */
    private boolean routesNoSchedulesResponse = false;
    /**
     * Cancels the pending refresh alarm, then, when online, clears the old results and shows
     * loading. It either opens the scheduled-trip dialog or builds the body asynchronously and
     * posts it, tagged with lastCall. A matching reply is split, filtered, sorted and bound. In
     * every case needToRefresh is cleared and the alarm is re-armed for two minutes.
     */
    private void getRoutes() {
        //Stop Routes Updates
        cancelAlarm();

        if (isConnected) {
            resetRoutesLists();
            showEmptyRoutesState(false, null, -1, false);

            showSearchTomorrowState(false);
            showLoading(true);
            if (!hasTripScheduledForDestination()) {
                // A ten-second timer, the same length as the request timeout; the reply and error
                // handlers cancel it.
                CountDownTimer countDownTimer = new CountDownTimer(10000, 10000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        isLoading();
                    }

                    @Override
                    public void onFinish() {
                        isLoading();
                    }
                }.start();

                String url;
                // The paired endpoint, "/routes/withReturn/paired", is used only while the return
                // row is visible; otherwise the plain "/routes" path is used.
                boolean withReturn = returnLayout.getVisibility() == View.VISIBLE;
                String urlDrawed = WSConstants.getInstance().getBelnolorUrl(getApplicationContext()) + "/routes" + (withReturn ? "/withReturn/paired" : "");
                url = urlDrawed;

                // A null body, meaning no passengers, no location fix, or a JSON error, sends
                // nothing and leaves the loading panel up.
                getRouteObject(jsonObject -> {
                    if (!url.equals("") && jsonObject != null) {

                    try {
                        // Adds the user's last coordinates when known. A JSONException here is
                        // rethrown unchecked, not swallowed.
                        MyLocation lastLocation = Utils.getLastLocation(RoutesActivity.this, false);
                        if (lastLocation != null && lastLocation.getCoordinates() != null) {
                            jsonObject.put("userLat", lastLocation.getCoordinates().getLatitude());
                            jsonObject.put("userLng", lastLocation.getCoordinates().getLongitude());
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    // The request id is the current time in milliseconds as a string. If a second
                    // search starts before the first answers, lastCall becomes the second id and
                    // the first reply is dropped.
                    lastCall = String.valueOf(System.currentTimeMillis());
                    Log.d(TAG, "getRoutes: REQUESTED ROUTES");
                    CommunicationUtils.makePostCallToPlatform(getApplicationContext(), new RESTListener() {
                        @Override
                        public void onResponse(WSResponse response) {
                            Log.d(TAG, "getRoutes: ROUTES RECEIVED");

                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }

                            if (response.getRequestId().equals(lastCall)) {
                                lastCall = "";
                                System.out.println(response.getResponse().toString());
                                try {
                                    showLoading(false);

                                    // Explore data is kept only if it is a non-empty object. An
                                    // empty city name falls back to the destination label.
                                    if (response.getResponse().has("explore")
                                            && response.getResponse().get("explore") instanceof JSONObject) {

                                        JSONObject explore = response.getResponse().getJSONObject("explore");
                                        if (explore.length() > 0) {
                                            // Anonymous subclass whose initializer fills the new
                                            // instance from the explore JSON.
                                            exploreDTO = new Explore_DTO() {
                                                {
                                                    fromRoutesSearch(explore);
                                                }
                                            };
                                            if (exploreDTO.getCity().equals("")) {
                                                exploreDTO.setCity(toTV.getText().toString());
                                            }
                                        }
                                    }

                                    // A reply is usable when it has "routes" (one-way) or both
                                    // "outgoingRoutes" and "returnRoutes" (paired). Only the
                                    // outgoing array is iterated, and each element is either a
                                    // bare route or an object with "outgoing" and an optional
                                    // "return".
                                    if (response.getResponse().has("routes") || (response.getResponse().has("outgoingRoutes") && response.getResponse().has("returnRoutes"))) {

                                        JSONArray responseArray;
                                        if (response.getResponse().has("routes")) {
                                            responseArray = response.getResponse().getJSONArray("routes");
                                        }else {
                                            responseArray = response.getResponse().getJSONArray("outgoingRoutes");
                                        }

                                        for (int i = 0; i < responseArray.length(); i++) {
                                            JSONObject responseObject = responseArray.getJSONObject(i);

                                            Route_DTO outgoing = new Route_DTO();
                                            outgoing.fromBelnolorPlatform(responseObject.has("outgoing") ? responseObject.getJSONObject("outgoing") : responseObject);
                                            // Each route stores the passengers' ages with 0
                                            // replaced by 30, the same rule as the request body.
                                            outgoing.setPassengersAge(getPassengersAgeList());
                                            Log.d(TAG, "Route Ok");
                                            Route_DTO returnRoute = null;
                                            if (responseObject.has("return")) {
                                                returnRoute = new Route_DTO();
                                                returnRoute.fromBelnolorPlatform(responseObject.getJSONObject("return"));
                                                returnRoute.setPassengersAge(getPassengersAgeList());
                                                Log.d(TAG, "Return Route OK");
                                            }
                                            RoutesResponse_DTO routesResponseDTO = new RoutesResponse_DTO(outgoing, returnRoute);
                                            // Sorts the pair into the transit list or into
                                            // walkRoute; nothing is filtered yet.
                                            validateRoute(routesResponseDTO);
                                        }
                                        // NO_SCHEDULES counts only when the route array is empty,
                                        // and the raw message is kept so later local re-filtering
                                        // can reuse it.
                                        routesNoSchedulesResponse = ((responseArray.length() == 0) && response.getResponse().optString("message").equals("NO_SCHEDULES"));
                                        routeMessage = response.getResponse().optString("message");
                                        // The order is needed: the filter fills the visible list
                                        // from the originals, the panel choice reads its size, and
                                        // sorting must come before binding so that tap positions
                                        // match.
                                        checkRouteOptions(originalRoutesAllTicketsList, routesAllTicketsList);
                                        validateRoutesLists(routeMessage);
                                        sortRouteList();
                                        setNewAdapters();

                                    } else {
                                        // A reply without route keys shows an empty state, with a
                                        // specific text when the message is exactly "no routes
                                        // found", and logs the endpoints and departure time to
                                        // analytics.
                                        String message = response.getResponse().optString("message");

                                        showEmptyRoutesState(true, getString(message.equals("no routes found") ? R.string.no_routes_found : R.string.no_routes), R.mipmap.ic_connect_eva, false);
                                        //FirebaseEvent
                                        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(departureCalendar.getTime());
                                        Log.d("TIME", date);

                                        Bundle bundle = new Bundle();
                                        bundle.putString("from", fromPlace.getStreet());
                                        bundle.putString("to", toPlace.getStreet());
                                        bundle.putString("departure", date);
                                        mFirebaseAnalytics.logEvent("noRoutesFoundMessage", bundle);

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    if (refreshLayout != null) {
                                        refreshLayout.setRefreshing(false);
                                    }
                                    Log.d(TAG, "getRoutes: ROUTES COMPLETE");
                                }
                            }
                        }

                        @Override
                        public void onListResponse(WSListResponse response) {

                        }

                        // Errors, like replies, are acted on only for the latest request; a
                        // matched error swaps loading for the "unable" empty state.
                        @Override
                        public void onError(String url, VolleyError error, String requestId, Exception exception) {
                            if (countDownTimer != null) {
                                countDownTimer.cancel();
                            }
                            if (lastCall.equals(requestId)) {
                                lastCall = "";
                                showLoading(false);
                                showEmptyRoutesState(true, getString(R.string.unable_routes), R.mipmap.ic_non_cloud, false);
                            }
                        }
                    }, jsonObject, url, 10000, 1, lastCall);
                }
            });
        }else {
            // A trip to the same destination on the same day is already scheduled, so the user is
            // asked before searching.
            showExistsScheduledTripForDestinationDialog();
        }
            noInternetLayout.setVisibility(View.GONE);
        }else if (originalRoutesAllTicketsList == null)
            showEmptyRoutesState(true, getString(R.string.unable_routes), R.mipmap.ic_non_cloud, false);

        // Runs online or offline, so the two-minute refresh keeps rescheduling itself for as long
        // as searches happen.
        needToRefresh = false;
        setRefreshRoutesAlarm();
    }

    //disable the alarm manager to refresh the routeData
    public void cancelAlarm() {
        // Rebuilds a PendingIntent with the same request code 0 and target as
        // setRefreshRoutesAlarm, so that AlarmManager.cancel matches the armed alarm; it cancels
        // only when the utility returns an intent.
        PendingIntent pendingIntent = Utils.createPendingIntentGetBroadCast(this, 0, new Intent(this, AlarmRefreshRoutesReceiver.class), 0);
        if(pendingIntent != null) {
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            am.cancel(pendingIntent);
            Log.d(TAG, "cancelAlarm: Cancelled Alarm");
        }
    }

    //Alarm to refresh routes after set time
    private void setRefreshRoutesAlarm() {
        // Arms a one-shot RTC alarm 2 × 60 × 1000 = 120000 ms ahead. Because the request code and
        // intent are the same each time, a new alarm replaces the previous one. RTC does not wake
        // the device, so the alarm fires at the next wake-up after that time.
        AlarmManager am =( AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlarmRefreshRoutesReceiver.class);
        alarmRefreshIntent = Utils.createPendingIntentGetBroadCast(this, 0, intent, 0);
        am.set(AlarmManager.RTC, (System.currentTimeMillis() + (2 * 60 * 1000)), alarmRefreshIntent);
    }

    // Keeps routes with transit legs in the list; a walking-only route becomes the walk route
    private void validateRoute(RoutesResponse_DTO routesResponse_dto) {

        // A pair counts as transit if any leg of the outgoing or return route is not walking.
        // Walk, bus, walk is transit; walking legs only on both sides makes it the walk route.
        boolean hasScheduled = false;
        for (int i = 0; !hasScheduled && i < routesResponse_dto.getOutgoingRoute().getLegs().size(); i++) {
            if (routesResponse_dto.getOutgoingRoute().getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING)
                hasScheduled = true;
        }
        if (!hasScheduled && routesResponse_dto.getReturnRoute() != null) {
            for (int i = 0; !hasScheduled && i < routesResponse_dto.getReturnRoute().getLegs().size(); i++) {
                if (routesResponse_dto.getReturnRoute().getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING)
                    hasScheduled = true;
            }
        }

        // Transit routes are always kept. In directions-only mode the price is forced to -1 before
        // the route is added.
        if(hasScheduled) {
            if (routesResponse_dto.getOutgoingRoute().getPrice() != -1 && !onlyDirections) {
                originalRoutesAllTicketsList.add(routesResponse_dto);
            } else {
                if (onlyDirections) {
                    routesResponse_dto.getOutgoingRoute().setPrice(-1.0);
                }
                originalRoutesAllTicketsList.add(routesResponse_dto);
            }
        }
        else {
            walkRoute = routesResponse_dto;
        }
    }

    //Only the routes according to the selected route options
    private void checkRouteOptions(List<RoutesResponse_DTO> originalRoutes, List<RoutesResponse_DTO> filteredRoutes) {
        // A route survives only if every non-walking leg on both sides uses a vehicle type in
        // vehiclesOn. With vehiclesOn {BUS, TRAIN}, a route with one SUBWAY leg is dropped.
        // Results are appended, so callers pass a freshly created list to avoid duplicates.
        if (originalRoutes != null) {
            for (RoutesResponse_DTO routesResponse_dto : originalRoutes) {
                boolean hasToIgnore = false;
                for (int i = 0; !hasToIgnore && i < routesResponse_dto.getOutgoingRoute().getLegs().size(); i++) {
                    if (routesResponse_dto.getOutgoingRoute().getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                        RouteTransitDetails_DTO routeTransitDetails = routesResponse_dto.getOutgoingRoute().getLegs().get(i).getRecommendedTransitDetails();
                        if (!vehiclesOn.contains(routeTransitDetails.getVehicleType()))
                            hasToIgnore = true;
                    }
                }
                if (!hasToIgnore && routesResponse_dto.getReturnRoute() != null) {
                    for (int i = 0; !hasToIgnore && i < routesResponse_dto.getReturnRoute().getLegs().size(); i++) {
                        if (routesResponse_dto.getReturnRoute().getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                            RouteTransitDetails_DTO routeTransitDetails = routesResponse_dto.getReturnRoute().getLegs().get(i).getRecommendedTransitDetails();
                            if (!vehiclesOn.contains(routeTransitDetails.getVehicleType()))
                                hasToIgnore = true;
                        }
                    }
                }
                if (!hasToIgnore) {
                    filteredRoutes.add(routesResponse_dto);
                }
            }
        }

    }

    /**
     * Picks which panel shows. With no listed route and no walk route: search-tomorrow if the
     * label ends with "now" and the reply said NO_SCHEDULES; "no routes found" if the server sent
     * no transit routes; otherwise the generic message plus the reset-filters link, because the
     * filters removed everything. With results, a walking_distance_exceeded message first shows
     * the "show all" prompt, and the show-all click calls this again with null to reveal the list.
     */
    private void validateRoutesLists(String message) {
        if (routesAllTicketsList.size() == 0 && walkRoute == null) {
            if(departureDateTV != null && departureDateTV.getText().toString().endsWith(getString(R.string.now)) && routesNoSchedulesResponse) {
                showSearchTomorrowState(true);
            } else if (originalRoutesAllTicketsList != null && originalRoutesAllTicketsList.size() == 0) {
                showEmptyRoutesState(true, getString(R.string.no_routes_found), R.mipmap.ic_connect_eva, false);
            } else {
                showEmptyRoutesState(true, getString(R.string.no_routes), R.mipmap.ic_connect_eva, true);
            }
        } else {
            if (message != null && message.equals("walking_distance_exceeded")) {
                showAllRoutesLayout.setVisibility(View.VISIBLE);
                allAvailableLayout.setVisibility(View.GONE);
                exploreLayout.setVisibility(View.GONE);
                promoLayout.setVisibility(View.GONE);
            } else {
                showAllRoutesLayout.setVisibility(View.GONE);
                walkLayout.setVisibility(walkRoute != null ? View.VISIBLE : View.GONE);
                allAvailableLayout.setVisibility(routesAllTicketsList.size() > 0 ? View.VISIBLE : View.GONE);
                if (exploreDTO != null) {
                    // With an event name in the explore data, the promo row replaces the explore
                    // row; without one, explore shows and the promo row is hidden.
                    exploreLayout.setVisibility((exploreDTO.getEvent() != null && !exploreDTO.getEvent().equals("")) ? View.GONE : View.VISIBLE);
                    promoLayout.setVisibility((exploreDTO.getEvent() != null && !exploreDTO.getEvent().equals("")) ? View.VISIBLE : View.GONE);
                }
            }

            showEmptyRoutesState(false, null, -1, false);
        }
    }

    /**
     * Logs each outgoing route and returns the same list reference without copying. getRoutes
     * later assigns a new list to routesAllTicketsList, so the snapshot keeps the old routes.
     */
    private List<RoutesResponse_DTO> saveAllRoutes(List<RoutesResponse_DTO> routesAllTicketsList) {
        for(RoutesResponse_DTO data : routesAllTicketsList){
            Log.d("INFO", String.valueOf(data.getOutgoingRoute()));
        }
        return routesAllTicketsList;
    }

    private void sortRouteList() {
        // Sorts in place with the comparator chosen by selectedSort.
        Collections.sort(routesAllTicketsList, RoutesUtils.getTicketsComparator(selectedSort));
    }

    /**
     * Callback for the request body, which may only be ready after an asynchronous
     * reverse-geocode.
     */
    private interface  RouteObjectListener{
        void onComplete(JSONObject json);
    }
    /**
     * Builds the body lazily through function, so it reads the places only after any geocode has
     * updated them. With a location-based endpoint and a fix, it geocodes first. Without a fix it
     * answers null. Otherwise it builds the body immediately on the calling thread.
     */
    private void getRouteObject(RouteObjectListener listener) {

        Function<Void, JSONObject> function = v -> {
            try {
                JSONObject jsonObject = new JSONObject();
                // If either place is missing, an empty object is returned rather than null.
                if (fromPlace != null && toPlace != null) {
                    JSONObject originObject = new JSONObject();
                    // Coordinates are sent as "lat,lng"; a Google place id is added with the
                    // "place_id:" prefix only when it is non-empty.
                    originObject.put("coordinates", fromPlace.getLocation().getLatitude() + "," + fromPlace.getLocation().getLongitude());
                    originObject.put("name", fromPlace.primaryText());
                    if (fromPlace.getGooglePlaceId() != null && !fromPlace.getGooglePlaceId().equals("") && (fromPlace.mainPlaceType().ordinal() != -1 && fromPlace.mainPlaceType().ordinal() < Place_DTO.PlaceType.values().length))
                        originObject.put("placeId", "place_id:" + fromPlace.getGooglePlaceId());
                    jsonObject.put("origin", originObject);

                    JSONObject destinationObject = new JSONObject();
                    destinationObject.put("coordinates", toPlace.getLocation().getLatitude() + "," + toPlace.getLocation().getLongitude());
                    destinationObject.put("name", toPlace.primaryText());
                    if (toPlace.getGooglePlaceId() != null && !toPlace.getGooglePlaceId().equals("") && (toPlace.mainPlaceType().ordinal() != -1 && toPlace.mainPlaceType().ordinal() < Place_DTO.PlaceType.values().length)) {
                        destinationObject.put("placeId", "place_id:" + toPlace.getGooglePlaceId());
                    }
                    jsonObject.put("destination", destinationObject);


                    // Passengers are required: an empty list returns null and stops the search. An
                    // age of 0 is sent as 30, and the device language goes with them.
                    if (passengersList != null && passengersList.size() > 0) {
                        JSONArray passengersArray = new JSONArray();
                        for (Passenger_DTO p : passengersList) {
                            passengersArray.put(p.getAge() == 0 ? 30 : p.getAge());

                        }
                        jsonObject.put("passengers", passengersArray);
                        jsonObject.put("language", Locale.getDefault().getLanguage());
                    } else {
                        return null;
                    }

                    // A departure already in the past is moved to now, and the label is rewritten,
                    // before the time is sent.
                    if (departureCalendar != null && departureCalendar.getTimeInMillis() < System.currentTimeMillis()) {
                        departureCalendar.setTimeInMillis(System.currentTimeMillis());
                        if (departureDateTV != null) {
                            departureDateTV.setText(TimeUtils.getRoutesSearchSpannableString(false, timeType, System.currentTimeMillis(), this));
                        }
                    }

                    // Times are epoch milliseconds. A departure time is sent only when the label
                    // no longer ends with the "now" text, so a search for now carries no departure
                    // field.
                    if (timeType == TimeDialogFragment.RouteTimeType.ARRIVE_AT) {
                        jsonObject.put("arrival_time", departureCalendar.getTime().getTime());
                    } else {
                        if (departureDateTV != null && !departureDateTV.getText().toString().endsWith(getString(R.string.now)) && timeType != TimeDialogFragment.RouteTimeType.ARRIVE_AT) {
                            jsonObject.put("departure_time", departureCalendar.getTime().getTime());
                        }
                    }

                    jsonObject.put("mode", "transit");
                    jsonObject.put("alternatives", true);

                    if (applyPromo) {
                        jsonObject.put("promocode", "RIRLISBOA20");
                    }

                    if (maxWalkingEnabled) {
                        jsonObject.put("maxWalkingDistance", maxWalkingDistance);
                    }

                    // Return times, routing preference, wheelchair flag and travel_modes are sent
                    // only with a return. One-way requests leave vehicle filtering to
                    // checkRouteOptions.
                    if (returnLayout.getVisibility() == View.VISIBLE) {
                        if (returnTimeType == TimeDialogFragment.RouteTimeType.ARRIVE_AT) {
                            jsonObject.put("return_arrival_time", returnCalendar.getTime().getTime());
                        } else {
                            if (returnDateTV != null && returnTimeType != TimeDialogFragment.RouteTimeType.ARRIVE_AT) {
                                jsonObject.put("return_departure_time", returnCalendar.getTime().getTime());
                            }
                        }
                        jsonObject.put("routing_preference", selectedSort.getSortOptionForSearch());
                        jsonObject.put("wheelchair_accessible", wheelChairAccessible);
                        JSONArray vehiclesArray = new JSONArray();
                        for (RouteVehicle_DTO.VehicleType vehicleType : vehiclesOn) {
                            vehiclesArray.put(vehicleType.stringForBelnolorMeans());
                        }
                        jsonObject.put("travel_modes", vehiclesArray);
                    }
                }

                return jsonObject;

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        };
        // The fix is geocoded for each search. A place is saved, and the dialog closed, only when
        // accuracy is below 300. The endpoint still takes the result even if it is null, and an
        // empty label then opens the location dialog before the body is built.
        if(currentLocationStateTo || currentLocationStateFrom) {
            Location lastLocation = Utils.getLastLocation(this, false);
            if(lastLocation != null) {
                PlacesUtils.getPlace(new PickLatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), false, RoutesActivity.this, place -> {
                    if (place != null) {
                        if (lastLocation.getAccuracy() < 300) {
                            if (alertDialog != null && alertDialog.isShowing() && !isFinishing()) {
                                alertDialog.cancel();
                            }
                            Utils.saveLastLocationPlace(RoutesActivity.this, place);
                        }
                    }
                    if (!currentLocationStateTo) {
                        fromPlace = place;
                        if (fromTV != null) {
                            fromTV.setText((place != null ? fromPlace.primaryText() : ""));
                            if (fromTV.getText().equals("")) {
                                showProblemWithLocation();
                            }
                        }
                    } else {
                        toPlace = place;
                        if (toTV != null) {
                            toTV.setText((place != null ? toPlace.primaryText() : ""));
                            if (toTV.getText().equals("")) {
                                showProblemWithLocation();
                            }
                        }
                    }
                    listener.onComplete(function.apply(null));
                });
            }else {
                listener.onComplete(null);
            }
        }else {
            JSONObject jsonObject = function.apply(null);
            listener.onComplete(jsonObject);
        }

    }

    /**
     * Ages stored on each route, with 0 replaced by 30 to match the request body.
     */
    private List<Integer> getPassengersAgeList() {
        List<Integer> ages = new ArrayList<>();

        for (Passenger_DTO p : passengersList) {
            ages.add((p.getAge() == 0 ? 30 : p.getAge()));

        }
        return ages;
    }

    //Services
    @Override
    protected void onResume() {
        // Registers the connectivity and location receivers again after onPause, runs a search the
        // alarm deferred, and reopens the location dialog when the checked label is empty.
        super.onResume();
        isVisible = true;

        if(!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            Utils.compatRegisterReceiver(this, receiver, filter, false);
        }

        if (!isRegistered) {
            registerReceiver();
        }

        if(needToRefresh) {
            getRoutes();
        }

        // The label checked depends on the flags. With neither flag, or only the origin flag and
        // GPS working, the origin label is checked. With the destination flag, the destination
        // label is checked. With only the origin flag and GPS not working, the destination label
        // is checked.
        if(((((!currentLocationStateFrom && !currentLocationStateTo) || Utils.isGPSOk(getApplicationContext())) && !currentLocationStateTo)
                ? fromTV.getText().equals("") : toTV.getText().equals(""))) {
                showProblemWithLocation();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the location and alarm receivers and cancels the alarm, so no refresh broadcast
        // targets the destroyed screen.
        super.onDestroy();
        unregisterReceiver();
        unregisterReceiver(alarmReceiver);
        cancelAlarm();
    }

    /**
     * Opens the search screen with both places as JSON (an empty string when null), which endpoint
     * was tapped, both location flags and the map search type. The request code is the action
     * itself, so the result comes back as REQUEST_NEW_PLACE_FROM or REQUEST_NEW_PLACE_TO.
     */
    private void getNewPlace(int action) {
        if(mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent((action == (Constants.REQUEST_NEW_PLACE_FROM)) ? "origin_changed" : "destination_changed", new Bundle());
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Intent intentSearch = new Intent(this, RoutesSearchActivity.class).setAction(RoutesSearchActivity.ACTION_GET_NEW_PLACE);
        intentSearch.putExtra(RoutesSearchActivity.EXTRA_FROM_PLACE, (fromPlace != null ? fromPlace.getJSON() : ""));
        intentSearch.putExtra(RoutesSearchActivity.EXTRA_TO_PLACE, (toPlace != null ? toPlace.getJSON() : ""));

        intentSearch.putExtra(RoutesSearchActivity.EXTRA_ROUTE_ORIGIN_CLICKED, (action == Constants.REQUEST_NEW_PLACE_FROM));
        intentSearch.putExtra(IS_CURRENT_LOCATION_KEY_TO, currentLocationStateTo);
        intentSearch.putExtra(IS_CURRENT_LOCATION_KEY_FROM, currentLocationStateFrom);
        intentSearch.putExtra(RoutesSearchInMapFragment.SEARCH_TYPE_KEY, (action == Constants.REQUEST_NEW_PLACE_FROM ? RoutesSearchInMapFragment.SEARCH_STARTING_POINT : RoutesSearchInMapFragment.SEARCH_DESTINATION));

        this.startActivityForResult(intentSearch, action);

        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    /**
     * Shows at most one non-cancelable location dialog; its button opens the map search for the
     * destination if that follows the location, and for the starting point otherwise.
     */
    private void showProblemWithLocation() {
        if (!isFinishing()) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.oops_title));
                builder.setMessage(getString(R.string.oops_message));
                builder.setPositiveButton(R.string.set_start_point, (dialog, which) -> {
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    Intent intentSearch = new Intent(this, RoutesSearchActivity.class).setAction(ACTION_GET_NEW_PLACE_MAP);
                    intentSearch.putExtra(SearchInMapFragment.SEARCH_TYPE_KEY, (currentLocationStateTo ? SearchInMapFragment.SEARCH_DESTINATION : SearchInMapFragment.SEARCH_STARTING_POINT));
                    startActivityForResult(intentSearch, Constants.REQUEST_PLACE_LOCATION_PROBLEM);

                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.commit();
                });
                alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results with data are handled.
        if (resultCode == RESULT_OK && data != null) {

            if (data.getExtras() != null) {
                // If either flag key is present, both flags are overwritten, and a missing one
                // becomes false.
                if (data.getExtras().containsKey(IS_CURRENT_LOCATION_KEY_FROM) || data.getExtras().containsKey(IS_CURRENT_LOCATION_KEY_TO)) {
                    currentLocationStateTo = data.getBooleanExtra(IS_CURRENT_LOCATION_KEY_TO, false);
                    currentLocationStateFrom = data.getBooleanExtra(IS_CURRENT_LOCATION_KEY_FROM, false);
                }
            }

            // Both place-search request codes return both places, handled by
            // validateRequestLocation.
            if (requestCode == Constants.REQUEST_NEW_PLACE_FROM || requestCode == Constants.REQUEST_NEW_PLACE_TO) {
                validateRequestLocation(data);
            } else if(requestCode == Constants.REQUEST_PLACE_LOCATION_PROBLEM) {
                Place_DTO.MyPlace place;
                // The picked place arrives under FROM_KEY for either endpoint. It replaces the
                // endpoint that followed the location only if its JSON differs, and that endpoint
                // stops following the location. A new destination also re-enables the similar-trip
                // check.
                if(currentLocationStateFrom) {
                    currentLocationStateFrom = false;
                    place = new Place_DTO.MyPlace(data.getStringExtra(FROM_KEY));
                    if(fromPlace == null || !place.getJSON().equals(fromPlace.getJSON())) {
                        fromPlace = place;
                        fromTV.setText(place.primaryText());

                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(RoutesActivity.this);
                        Bundle bundleNewDestination = new Bundle();
                        mFirebaseAnalytics.logEvent("originChanged", bundleNewDestination);
                    }
                    fromTV.setTextColor(Color.WHITE);
                }else {
                    currentLocationStateTo = false;

                    place = new Place_DTO.MyPlace(data.getStringExtra(FROM_KEY));
                    if(toPlace == null || !place.getJSON().equals(toPlace.getJSON())) {
                        searchForSimilarTrips = true;
                        toPlace = place;
                        toTV.setText(place.primaryText());

                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(RoutesActivity.this);
                        Bundle bundleNewDestination = new Bundle();
                        mFirebaseAnalytics.logEvent("destinationChanged", bundleNewDestination);
                    }
                    toTV.setTextColor(Color.WHITE);
                }
                getRoutes();

            }else if(requestCode == PassengersActivity.PASSENGERS_CODE) {

                // Rebuilds the passengers from the returned ages. Each age also marks one
                // analytics bucket once: 0–3 baby, 4–12 children, 13–29 young, 30–64 adult, 65 and
                // over senior. Ages [2, 5, 40, 41] give [baby, children, adult].
                ArrayList<Integer> agesArray;
                agesArray = data.getIntegerArrayListExtra(PassengersActivity.EXTRA_AGES);

                Log.d("AGES", String.valueOf(agesArray));

                int nPassengers;
                nPassengers = data.getIntExtra(PassengersActivity.EXTRA_NUM_PASSENGERS, 1);

                Log.d("PASSAGERS", String.valueOf(nPassengers));
                passengersList = new ArrayList<>();
                ArrayList<String> ageCategories = new ArrayList<>();


                Bundle bundle = new Bundle();

                for (int i=0; i < agesArray.size(); i++) {

                    passengersList.add(new Passenger_DTO(getString(R.string.passenger) + " " + (i+1), agesArray.get(i)));

                    // age categories for analytics
                    if(agesArray.get(i) >= 0 && agesArray.get(i) <= 3) {
                        if (!ageCategories.contains("baby")) {
                            ageCategories.add("baby");
                        }
                    }else if(agesArray.get(i) >= 4 && agesArray.get(i) <= 12) {
                        if (!ageCategories.contains("children")) {
                            ageCategories.add("children");
                        }
                    }else if(agesArray.get(i) >= 13 && agesArray.get(i) <= 29) {
                        if (!ageCategories.contains("young")) {
                            ageCategories.add("young");
                        }
                    }else if(agesArray.get(i) >= 30 && agesArray.get(i) <= 64) {
                        if (!ageCategories.contains("adult")) {
                            ageCategories.add("adult");
                        }
                    }else if(agesArray.get(i) >= 65) {
                        if (!ageCategories.contains("senior")) {
                            ageCategories.add("senior");
                        }
                    }
                }

                bundle.putInt("number", nPassengers);
                bundle.putString("categories", String.valueOf(ageCategories));

                mFirebaseAnalytics.logEvent("passengers_added", bundle);
                // Passengers without a returned age get 30. A count of 3 with ages [10] adds
                // passengers 2 and 3, both aged 30.
                if (nPassengers > agesArray.size()) {
                    for (int i = agesArray.size(); i < nPassengers; i++) {
                        passengersList.add(new Passenger_DTO(getString(R.string.passenger) + " " + (i+1), 30));
                    }
                }
                passengersTV.setText(String.format("%s", String.valueOf(nPassengers)));
                getRoutes();

            }
            else if (requestCode == Constants.REQUEST_ROUTE_OPTIONS){
                Log.d(TAG, "Route Options changed");
                // Only a change to the walking limit or its enabled flag sends a new request.
                // Vehicle, sort and wheelchair changes are applied locally to the cached original
                // routes.
                boolean hasChanged = loadPreferencesFromIntent(data);

                routesAllTicketsList = new ArrayList<>();

                if (hasChanged) {
                    getRoutes();
                    return;
                }

                checkRouteOptions(originalRoutesAllTicketsList, routesAllTicketsList);

                validateRoutesLists(routeMessage);

                sortRouteList();
                setNewAdapters();
            }
        }
    }

    /**
     * Takes both places from the result and replaces each one only when its JSON is non-null and
     * differs. A new destination re-enables the similar-trip check. The origin is green when its
     * flag is set, and the destination is green only when its flag is set and the origin's is not.
     * A search always follows.
     */
    private void validateRequestLocation(Intent data) {
        Place_DTO.MyPlace place = new Place_DTO.MyPlace(data.getStringExtra(FROM_KEY));
        if(place.getJSON() != null && (fromPlace == null || !place.getJSON().equals(fromPlace.getJSON()))) {
            fromPlace = place;
            fromTV.setText(place.primaryText());

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundleNewDestination = new Bundle();
            mFirebaseAnalytics.logEvent("originChanged", bundleNewDestination);

        }
        fromTV.setTextColor(data.getBooleanExtra(IS_CURRENT_LOCATION_KEY_FROM, false) ? ContextCompat.getColor(getApplicationContext(), R.color.informationGreen) : Color.WHITE);

        Place_DTO.MyPlace newToPlace = new Place_DTO.MyPlace(data.getStringExtra(TO_KEY));

        if(newToPlace.getJSON() != null && (toPlace == null || !newToPlace.getJSON().equals(toPlace.getJSON()))) {
            searchForSimilarTrips = true;
            toPlace = newToPlace;
            toTV.setText(newToPlace.primaryText());

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundleNewDestination = new Bundle();
            mFirebaseAnalytics.logEvent("destinationChanged", bundleNewDestination);

        }
        toTV.setTextColor(!data.getBooleanExtra(IS_CURRENT_LOCATION_KEY_FROM, false) && data.getBooleanExtra(IS_CURRENT_LOCATION_KEY_TO, false) ? ContextCompat.getColor(getApplicationContext(), R.color.informationGreen) : Color.WHITE);

        getRoutes();
    }

    /**
     * On a tap, resolves names for the route's endpoints before opening details. The origin is
     * reverse-geocoded only if its coordinates differ from fromPlace under exact double
     * comparison, then the destination the same way, and end runs last. The steps chain through
     * callbacks, so they always run in that order.
     */
    private RoutesAdapter.RoutesListener routesListener = new RoutesAdapter.RoutesListener() {
        @Override
        public void onClick(int position, RoutesAdapter.RouteType tipoRota) {

            // Analytics //
            if (mFirebaseAnalytics != null) {
                Bundle itineraryBundle = new Bundle();
                mFirebaseAnalytics.logEvent("suggestedRoute_tap", itineraryBundle);
            }

            RoutesResponse_DTO route = routesAllTicketsList.get(position);

            boolean fromIsEqual = fromPlace.getLatitude() == route.getOutgoingRoute().getFrom().getLatitude() &&
                    fromPlace.getLongitude() == route.getOutgoingRoute().getFrom().getLongitude();
            boolean toIsEqual = toPlace.getLatitude() == route.getOutgoingRoute().getTo().getLatitude() &&
                    toPlace.getLongitude() == route.getOutgoingRoute().getTo().getLongitude();

            // Single-element arrays of copies let the lambdas replace the places without changing
            // fromPlace or toPlace.
            Place_DTO.MyPlace[] myPlaceFrom = new Place_DTO.MyPlace[]{new Place_DTO.MyPlace(fromPlace)};
            Place_DTO.MyPlace[] myPlaceTo = new Place_DTO.MyPlace[]{new Place_DTO.MyPlace(toPlace)};

            Runnable end = () -> {
                // When the first or last leg is transit, the matching endpoint is renamed after
                // that leg's departure or arrival stop.
                if(route.getOutgoingRoute().getLegs().get(0).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && myPlaceFrom[0] !=null) {
                    myPlaceFrom[0].setName(route.getOutgoingRoute().getLegs().get(0).getRecommendedTransitDetails().getDepartureStop().getName());
                }
                if(route.getOutgoingRoute().getLegs().get(route.getOutgoingRoute().getLegs().size()-1).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                    myPlaceTo[0].setName(route.getOutgoingRoute().getLegs().get(route.getOutgoingRoute().getLegs().size()-1).getRecommendedTransitDetails().getArrivalStop().getName());
                }

                // In production the route always gets the resolved places; otherwise they are set
                // only where the route has none. The return route gets them mirrored, destination
                // to origin.
                if(WSConstants.getInstance().isProduction(RoutesActivity.this)) {
                    route.getOutgoingRoute().setFromPlace(myPlaceFrom[0]);
                    route.getOutgoingRoute().setToPlace(myPlaceTo[0]);
                    if(route.getReturnRoute() != null) {
                        route.getReturnRoute().setFromPlace(myPlaceTo[0]);
                        route.getReturnRoute().setToPlace(myPlaceFrom[0]);
                    }
                }
                if(route.getOutgoingRoute().getFromPlace() == null) {
                    route.getOutgoingRoute().setFromPlace(myPlaceFrom[0]);
                    if(route.getReturnRoute() != null) {
                        route.getReturnRoute().setToPlace(myPlaceFrom[0]);
                    }
                }

                if(route.getOutgoingRoute().getToPlace() == null) {
                    route.getOutgoingRoute().setToPlace(myPlaceTo[0]);
                    if(route.getReturnRoute() != null) {
                        route.getReturnRoute().setFromPlace(myPlaceTo[0]);
                    }
                }
                // The routes go to the singleton RouteViewModel rather than into the intent; the
                // intent carries only the departure time, the scheduled flag and a passenger count
                // of at least 1.
                SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
                RouteViewModel routeViewModel = new ViewModelProvider(RoutesActivity.this, factory).get(RouteViewModel.class);
                routeViewModel.setRoute(route.getOutgoingRoute());
                routeViewModel.setReturnRoute(route.getReturnRoute());

                Intent intent = new Intent(RoutesActivity.this, TripDetailsActivity.class);
                intent.putExtra(TripDetailsActivity.EXTRA_ISSCHEDULED, false);
                intent.putExtra(TripDetailsActivity.EXTRA_DEP_TIME, departureCalendar.getTimeInMillis());
                intent.putExtra(TripDetailsActivity.EXTRA_PASSENGERS, (passengersList.size() > 0 ? passengersList.size() : 1));
                if(onlyDirections) intent.setAction(GIVE_DIRECTIONS_ACTION);

                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            };

            Runnable toEnd = () -> {
                if(!toIsEqual) {
                    PlacesUtils.getPlace(route.getOutgoingRoute().getTo(), false, RoutesActivity.this, place -> {

                        if(place != null) {
                            myPlaceTo[0] = place;
                        }
                        end.run();
                    });
                }else {
                    end.run();
                }
            };

            if(!fromIsEqual) {
                PlacesUtils.getPlace(route.getOutgoingRoute().getFrom(), false, RoutesActivity.this, place -> {

                    if (place != null) {
                        myPlaceFrom[0] = place;
                    }
                    toEnd.run();
                });
            }else {
                toEnd.run();
            }
        }
    };

    /**
     * Automatic departure date time when user clicks search tomorrow button
     */
    private void searchForTomorrow() {
        // Formatting tomorrow as dd/MM/yyyy and parsing it back drops the time of day, giving
        // tomorrow at 00:00 in the default zone. At 14:35 on the 10th this yields the 11th at
        // 00:00, passed to onSave with the current time type.
        Calendar tomorrowCalendar = Calendar.getInstance();
        tomorrowCalendar.add(Calendar.DAY_OF_MONTH, 1);

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        try {
            Date d = sdf.parse(sdf.format(tomorrowCalendar.getTime()));

            onSave(timeType, d.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    private void showExistsScheduledTripForDestinationDialog() {
        // Clears the similar-trip flag so the next getRoutes skips the check. Dialog id 0 makes
        // onPositiveClick close the screen and onNegativeClick search anyway. Pending transactions
        // run first, so a dialog that was just shown is found and dismissed before the new one
        // appears.
        searchForSimilarTrips = false;
        DefaultDialogFragment dialogFragment = DefaultDialogFragment.newInstance(true,
                getString(R.string.cancel),
                getString(R.string.search_option),
                R.mipmap.bg_far_location,
                getString(R.string.scheduled_trip_title),
                getString(R.string.search_anyway),
                0);
        dialogFragment.setCancelable(false);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.executePendingTransactions();
        Fragment prev = fragmentManager.findFragmentByTag("defaultDialogFragment");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }
        dialogFragment.show(fragmentManager, "defaultDialogFragment");
    }

    @Override
    public void onPositiveClick(int id) {
        if (id == 0) {
            finish();
        }
    }

    @Override
    public void onNegativeClick(int id) {
        if (id == 0) {
            getRoutes();
        }
    }

    /**
     * Sort order for the list and, in return searches, the routing_preference field; it is written
     * by loadPreferences, the options result and the constructor default.
     */
    private RoutesAdapter.SortOptions selectedSort;

    /**
     * Passengers; when the list is empty, the request builder returns null, and counts shown
     * elsewhere use at least 1.
     */
    private List<Passenger_DTO> passengersList;

    /**
     * Enabled vehicle types, used by checkRouteOptions and by travel_modes in return requests.
     */
    private List<RouteVehicle_DTO.VehicleType> vehiclesOn;

    private void loadPreferences() {

        // The list is replaced at once and filled only when Firestore answers, so a reply filtered
        // before then keeps no transit route.
        vehiclesOn = new ArrayList<>();
        Firebase_DAL.getInstance().getRouteFilters(FirebaseAuth.getInstance().getCurrentUser().getUid(), documentSnapshot -> {
            RouteFilters routeFilters = new RouteFilters();
            routeFilters.decodeDocument(documentSnapshot);

            //Adds the enabled transport types
            if (routeFilters.getPublicTransports().contains(RouteFilters.VehicleType.CAR)) {
                vehiclesOn.add(RouteVehicle_DTO.VehicleType.CAR);
            }
            if(routeFilters.getPublicTransports().contains(RouteFilters.VehicleType.TRAIN)) {
                vehiclesOn.add(RouteVehicle_DTO.VehicleType.TRAIN);
            }
            if(routeFilters.getPublicTransports().contains(RouteFilters.VehicleType.TRAM)) {
                vehiclesOn.add(RouteVehicle_DTO.VehicleType.TRAM);
            }
            if(routeFilters.getPublicTransports().contains(RouteFilters.VehicleType.SUBWAY)) {
                vehiclesOn.add(RouteVehicle_DTO.VehicleType.SUBWAY);
            }
            if(routeFilters.getPublicTransports().contains(RouteFilters.VehicleType.FERRY)) {
                vehiclesOn.add(RouteVehicle_DTO.VehicleType.FERRY);
            }
            if(routeFilters.getPublicTransports().contains(RouteFilters.VehicleType.FUNICULAR)) {
                vehiclesOn.add(RouteVehicle_DTO.VehicleType.FUNICULAR);
            }
            if(routeFilters.getPublicTransports().contains(RouteFilters.VehicleType.BUS)) {
                vehiclesOn.add(RouteVehicle_DTO.VehicleType.BUS);
            }
            if(routeFilters.getPublicTransports().contains(RouteFilters.VehicleType.CABLECAR)) {
                vehiclesOn.add(RouteVehicle_DTO.VehicleType.CABLECAR);
            }
            // LESS_TRANSFERS maps to TRANSFERS, FASTEST to TIME, ARRIVAL_TIME to ARRIVAL_TIME, and
            // any other value falls back to TRANSFERS.
            selectedSort = (routeFilters.getSortBy() == RouteFilters.TripOrder.LESS_TRANSFERS ?
                    RoutesAdapter.SortOptions.TRANSFERS :
                    (routeFilters.getSortBy() == RouteFilters.TripOrder.FASTEST ? RoutesAdapter.SortOptions.TIME :
                            (routeFilters.getSortBy() == RouteFilters.TripOrder.ARRIVAL_TIME ? RoutesAdapter.SortOptions.ARRIVAL_TIME : RoutesAdapter.SortOptions.TRANSFERS)));

            maxWalkingDistance = routeFilters.getWalking();
            maxWalkingEnabled = routeFilters.isMaxWalkingEnabled();
        });

    }

    private boolean loadPreferencesFromIntent(Intent data) {

        // A missing vehicle flag counts as enabled, because every read defaults to true.
        vehiclesOn = new ArrayList<>();

        //Adds the enabled transport types
        if (data.getBooleanExtra(CAR_KEY,true)) {
            vehiclesOn.add(RouteVehicle_DTO.VehicleType.CAR);
        }
        if(data.getBooleanExtra(TRAIN_SHARE_KEY,true)) {
            vehiclesOn.add(RouteVehicle_DTO.VehicleType.TRAIN);
        }
        if(data.getBooleanExtra(TRAM_SHARE_KEY,true)) {
            vehiclesOn.add(RouteVehicle_DTO.VehicleType.TRAM);
        }
        if(data.getBooleanExtra(SUBWAY_SHARE_KEY,true)) {
            vehiclesOn.add(RouteVehicle_DTO.VehicleType.SUBWAY);
        }
        if(data.getBooleanExtra(FERRY_SHARE_KEY,true)) {
            vehiclesOn.add(RouteVehicle_DTO.VehicleType.FERRY);
        }
        if(data.getBooleanExtra(FUNICULAR_SHARE_KEY,true)) {
            vehiclesOn.add(RouteVehicle_DTO.VehicleType.FUNICULAR);
        }
        if(data.getBooleanExtra(BUS_SHARE_KEY,true)) {
            vehiclesOn.add(RouteVehicle_DTO.VehicleType.BUS);
        }
        if(data.getBooleanExtra(CABLECAR_SHARE_KEY,true)) {
            vehiclesOn.add(RouteVehicle_DTO.VehicleType.CABLECAR);
        }

        // Returns true only when the walking flag or distance actually changed. Going from 4000 to
        // 2000 returns true, while sending the same values back returns false.
        boolean isChanged = false;
        if(data.hasExtra(MAX_WALK_ENABLED_KEY)) {
            boolean maxWalkingEnabled = data.getBooleanExtra(MAX_WALK_ENABLED_KEY,true);
            isChanged = maxWalkingEnabled != this.maxWalkingEnabled;
            this.maxWalkingEnabled = maxWalkingEnabled;
        }

        wheelChairAccessible = data.getBooleanExtra(WHEELCHAIR_KEY, false);

        //Default 4km walking distance
        if(data.hasExtra(WALK_DISTANCE_KEY)) {

            int maxWalking = data.getIntExtra(WALK_DISTANCE_KEY, 4000);
            if(!isChanged) isChanged = maxWalking != maxWalkingDistance;
            maxWalkingDistance = maxWalking;
        }


        //Default sort option
        selectedSort = RoutesAdapter.SortOptions.valueOf(data.hasExtra(SORT_KEY) ? data.getStringExtra(SORT_KEY) : RoutesAdapter.SortOptions.TRANSFERS.toString());

        return isChanged;
    }

    private void loadPreferencesIntent(Intent intent) {

        // Mirrors the current options into the options intent under the same keys that
        // loadPreferencesFromIntent reads back.
        intent.putExtra(CAR_KEY, vehiclesOn.contains(RouteVehicle_DTO.VehicleType.CAR));
        intent.putExtra(TRAIN_SHARE_KEY, vehiclesOn.contains(RouteVehicle_DTO.VehicleType.TRAIN));
        intent.putExtra(TRAM_SHARE_KEY, vehiclesOn.contains(RouteVehicle_DTO.VehicleType.TRAM));
        intent.putExtra(SUBWAY_SHARE_KEY, vehiclesOn.contains(RouteVehicle_DTO.VehicleType.SUBWAY));
        intent.putExtra(FERRY_SHARE_KEY, vehiclesOn.contains(RouteVehicle_DTO.VehicleType.FERRY));
        intent.putExtra(FUNICULAR_SHARE_KEY, vehiclesOn.contains(RouteVehicle_DTO.VehicleType.FUNICULAR));
        intent.putExtra(BUS_SHARE_KEY, vehiclesOn.contains(RouteVehicle_DTO.VehicleType.BUS));
        intent.putExtra(CABLECAR_SHARE_KEY, vehiclesOn.contains(RouteVehicle_DTO.VehicleType.CABLECAR));

        intent.putExtra(WALK_DISTANCE_KEY , maxWalkingDistance);
        intent.putExtra(MAX_WALK_ENABLED_KEY, maxWalkingEnabled);

        intent.putExtra(SORT_KEY, selectedSort.toString());
    }

    public void dismissAllDialogFragments() {
        // Pops the back stack down to and including the entry named "dialog", which removes the
        // open time picker.
        getSupportFragmentManager().popBackStack("dialog",  FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onSaveReturn(TimeDialogFragment.RouteTimeType type, long date) {
        // Any saved return shows the return row and hides the add-return button.
        returnButtonLayout.setVisibility(View.GONE);
        returnLayout.setVisibility(View.VISIBLE);
        removeReturn.setVisibility(View.VISIBLE);
        Log.d("ENTREI NO ON SAVE", "OK");

        // A search is needed only if the type or the millisecond time differs; a new day of the
        // year re-enables the similar-trip check.
        boolean hasChanged = !(type == returnTimeType && returnCalendar.getTimeInMillis() == date);

        Calendar auxCalendar = Calendar.getInstance(TimeZone.getDefault());
        int pastDay = returnCalendar.get(Calendar.DAY_OF_YEAR);
        auxCalendar.setTimeInMillis(date);
        int newDay = auxCalendar.get(Calendar.DAY_OF_YEAR);
        searchForSimilarTrips = (pastDay != newDay);

        returnTimeType = type;
        Log.d("TIME", String.valueOf(type));

        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM, HH:mm", Locale.getDefault());

        long departureTimeUpdated = departureCalendar.getTimeInMillis();
        long returnTimeUpdated = date;
        // A return is never placed before the departure. With departure at 10:00 and a return
        // picked for 09:00, the label and calendar use 10:00 and the text becomes the short
        // "leave" or "arrive", while returnTime keeps 09:00. Any type other than LEAVE_AT gets the
        // arrival wording.
        if(returnTimeUpdated > departureTimeUpdated) {
            returnDateTV.setText(TimeUtils.getRoutesSearchSpannableString(true, returnTimeType, returnTimeUpdated, this));
        }else {
            returnDateTV.setText(TimeUtils.getRoutesSearchSpannableString(true, returnTimeType, departureTimeUpdated, this));
        }
        Log.d("DATA DE RETORNO", sdf.format(date));

        returnTime = date;
        leaveAtReturnTV.setText(date > departureTimeUpdated ? (returnTimeType == TimeDialogFragment.RouteTimeType.LEAVE_AT ? getString(R.string.leave_at) : getString(R.string.arrival_at)).toLowerCase() :
                (returnTimeType == TimeDialogFragment.RouteTimeType.LEAVE_AT ? getString(R.string.leave) : getString(R.string.arrive)).toLowerCase());

        if (date > departureTimeUpdated) {
            returnCalendar.setTimeInMillis(date);
        } else {
            returnCalendar.setTimeInMillis(departureTimeUpdated);
        }


        if (hasChanged) {
            getRoutes();

        }
        dismissAllDialogFragments();
    }

    @Override
    public void onSave(TimeDialogFragment.RouteTimeType type, long date) {
        // A search is needed only if the type or time differs; a new day of the year re-enables
        // the similar-trip check.
        boolean hasChanged = !(type == timeType && departureCalendar.getTimeInMillis() == date);

        Calendar auxCalendar = Calendar.getInstance(TimeZone.getDefault());
        int pastDay = departureCalendar.get(Calendar.DAY_OF_YEAR);
        auxCalendar.setTimeInMillis(date);
        int newDay = auxCalendar.get(Calendar.DAY_OF_YEAR);
        searchForSimilarTrips = (pastDay != newDay);

        timeType = type;

        long now = System.currentTimeMillis();
        departureDateTV.setText(TimeUtils.getRoutesSearchSpannableString(false, timeType, date, RoutesActivity.this));
        departureTime = date;
        // A departure later than the saved return drops the return. With a return at 18:00 and a
        // new departure at 19:00, the return row is hidden and the add-return button shows again.
        if (date > returnTime) {
            returnButtonLayout.setVisibility(View.VISIBLE);
            removeReturn.setVisibility(View.GONE);
            returnLayout.setVisibility(View.GONE);
        }
        // A future time reads "leave at" or "arrival at"; a time at or before now uses the short
        // forms. Any type other than LEAVE_AT gets the arrival wording.
        leaveAtTV.setText(date > now ? (type == TimeDialogFragment.RouteTimeType.LEAVE_AT ? getString(R.string.leave_at) : getString(R.string.arrival_at)).toLowerCase() :
                (type == TimeDialogFragment.RouteTimeType.LEAVE_AT ? getString(R.string.leave) : getString(R.string.arrive)).toLowerCase());

        // Times at or before now are stored as now, so the request never asks for a past
        // departure.
        if (date <= now) {
            departureCalendar.setTimeInMillis(now);
        } else {
            departureCalendar.setTimeInMillis(date);
        }
        if(hasChanged) {
            if (mFirebaseAnalytics != null) {
                Bundle departureDateBundle = new Bundle();
                if (timeType == TimeDialogFragment.RouteTimeType.LEAVE_AT) {
                    departureDateBundle.putString("when", "leaveAt");
                    mFirebaseAnalytics.logEvent("departureDate_changed", departureDateBundle);
                } else if (timeType == TimeDialogFragment.RouteTimeType.ARRIVE_AT) {
                    departureDateBundle.putString("when", "arriveAt");
                    mFirebaseAnalytics.logEvent("departureDate_changed", departureDateBundle);
                } else if (timeType == TimeDialogFragment.RouteTimeType.LEAVE_NOW) {
                    departureDateBundle.putString("when", "now");
                    mFirebaseAnalytics.logEvent("departureDate_changed", departureDateBundle);
                }
            }
            getRoutes();
        }


        dismissAllDialogFragments();
    }

    @Override
    public void onCancel() {
        // Only closes the picker; nothing is searched.
        dismissAllDialogFragments();
    }

    private void setNewAdapters() {
        // Offline, it binds the snapshot taken at disconnect and stops the pull spinner; online,
        // it binds the filtered list. The paired adapter is used while the return row is visible.
        // The passenger count passed is at least 1.
        if(stateInternet){
            refreshLayout.setRefreshing(false);
            if(returnLayout.getVisibility()==View.VISIBLE) {
                List<GoAndReturnRoutesDTO> routesDTO = new ArrayList<>();
                for (RoutesResponse_DTO r : saveRoute) {
                    routesDTO.add(new GoAndReturnRoutesDTO(r.getOutgoingRoute(),r.getReturnRoute()));
                }
                GoAndReturnRoutesAdapter routesAllTicketsAdapter = new GoAndReturnRoutesAdapter(
                        routesListener,
                        routesDTO,
                        passengersList.size() > 0 ? passengersList.size() : 1,
                        selectedSort,
                        RoutesAdapter.RouteType.ALL_TICKETS,
                        departureCalendar);
                routesAllTicketsRV.setAdapter(routesAllTicketsAdapter);
            }else {
                List<Route_DTO> routesDTO = new ArrayList<>();
                for (RoutesResponse_DTO r : saveRoute) {
                    routesDTO.add(r.getOutgoingRoute());
                }
                RoutesAdapter routesAllTicketsAdapter = new RoutesAdapter(
                        routesListener,
                        routesDTO,
                        passengersList.size() > 0 ? passengersList.size() : 1,
                        selectedSort,
                        RoutesAdapter.RouteType.ALL_TICKETS,
                        departureCalendar);
                routesAllTicketsRV.setAdapter(routesAllTicketsAdapter);
            }
        }
        else{
            if(returnLayout.getVisibility()==View.VISIBLE) {
                List<GoAndReturnRoutesDTO> routesDTO = new ArrayList<>();
                for (RoutesResponse_DTO r : routesAllTicketsList) {
                    routesDTO.add(new GoAndReturnRoutesDTO(r.getOutgoingRoute(),r.getReturnRoute()));
                }
                GoAndReturnRoutesAdapter routesAllTicketsAdapter = new GoAndReturnRoutesAdapter(
                        routesListener,
                        routesDTO,
                        passengersList.size() > 0 ? passengersList.size() : 1,
                        selectedSort,
                        RoutesAdapter.RouteType.ALL_TICKETS,
                        departureCalendar);
                routesAllTicketsRV.setAdapter(routesAllTicketsAdapter);
            }
            else {
                List<Route_DTO> routesDTO = new ArrayList<>();
                for (RoutesResponse_DTO r : routesAllTicketsList) {
                    routesDTO.add(r.getOutgoingRoute());
                }
                RoutesAdapter routesAllTicketsAdapter = new RoutesAdapter(
                        routesListener,
                        routesDTO,
                        passengersList.size() > 0 ? passengersList.size() : 1,
                        selectedSort,
                        RoutesAdapter.RouteType.ALL_TICKETS,
                        departureCalendar);
                routesAllTicketsRV.setAdapter(routesAllTicketsAdapter);
            }

        }

            // Fills the walk row and sets its click handler. Unlike the list taps, it starts from
            // fromPlace and toPlace themselves rather than copies, so the walk route stores the
            // activity's own place objects unless geocoding replaces them.
            if(walkRoute != null){
                walkFreeTV.setTextColor(ContextCompat.getColor(this, R.color.informationGreen));
                walkTimeTV.setText(TimeUtils.getTimeDurationSpannableString(walkRoute.getOutgoingRoute().getDuration(), getApplicationContext()));
                walkDistanceTV.setText(String.format(Locale.ENGLISH, "%s", Utils.checkDistanceMeasure(walkRoute.getOutgoingRoute().getDistance(), true, false, this)));
                walkLayout.setOnClickListener(view -> {

                    // Same origin-then-destination resolution chain as routesListener, ending in
                    // the trip details screen with only the outgoing walk route.
                    boolean fromIsEqual = fromPlace.getLatitude() == walkRoute.getOutgoingRoute().getFrom().getLatitude() &&
                            fromPlace.getLongitude() == walkRoute.getOutgoingRoute().getFrom().getLongitude();
                    boolean toIsEqual = toPlace.getLatitude() == walkRoute.getOutgoingRoute().getTo().getLatitude() &&
                            toPlace.getLongitude() == walkRoute.getOutgoingRoute().getTo().getLongitude();

                    Place_DTO.MyPlace[] myPlaceFrom = new Place_DTO.MyPlace[]{fromPlace};
                    Place_DTO.MyPlace[] myPlaceTo = new Place_DTO.MyPlace[]{toPlace};

                    Runnable end = () -> {

                        walkRoute.getOutgoingRoute().setFromPlace(myPlaceFrom[0]);
                        walkRoute.getOutgoingRoute().setToPlace(myPlaceTo[0]);

                        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
                        RouteViewModel routeViewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
                        routeViewModel.setRoute(walkRoute.getOutgoingRoute());

                        Intent intent = new Intent(RoutesActivity.this, TripDetailsActivity.class);
                        intent.putExtra(TripDetailsActivity.EXTRA_ISSCHEDULED, false);
                        intent.putExtra(TripDetailsActivity.EXTRA_DEP_TIME, departureCalendar.getTimeInMillis());
                        intent.putExtra(TripDetailsActivity.EXTRA_PASSENGERS, (passengersList.size() > 0 ? passengersList.size() : 1));
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    };

                    Runnable toEnd = () -> {
                        if(!toIsEqual) {
                            PlacesUtils.getPlace(walkRoute.getOutgoingRoute().getTo(), false, RoutesActivity.this, place -> {

                                if(place != null) {
                                    myPlaceTo[0] = place;
                                }
                                end.run();
                            });
                        }else {
                            end.run();
                        }
                    };

                    if (!fromIsEqual) {
                        PlacesUtils.getPlace(walkRoute.getOutgoingRoute().getFrom(), false, RoutesActivity.this, place -> {

                            if (place != null) {
                                myPlaceFrom[0] = place;
                            }
                            toEnd.run();
                        });
                    } else {
                        toEnd.run();
                    }
                });

                routesScrolled = false;
            }

        // The explore click logs the city, opens the explore screen with the explore JSON and
        // closes this screen.
        if (exploreDTO != null) {
            exploreTV.setText(String.format(getString(R.string.explore_city), exploreDTO.getCity()));
            exploreLayout.setOnClickListener(view -> {

                Bundle placeBundle = new Bundle();
                placeBundle.putString("place", exploreDTO.getCity());

                mFirebaseAnalytics.logEvent("explorePlace_tap", placeBundle);

                Intent intent = new Intent(this, ExploreActivity.class);
                intent.putExtra("fromRoutes", exploreDTO.getJSONObject().toString());
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
            });
        }

        // Posted so the jump to the top happens after the new adapter has laid out its rows.
        scrollView.post(() -> scrollView.scrollTo(0, 0));
    }


}
