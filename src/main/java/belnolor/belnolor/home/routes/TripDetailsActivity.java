/*
 * Shows one planned trip, and an optional return trip, on a map with two bottom sheets, and drives
 * booking, buying, scheduling and starting that trip. onCreate reads the route pair from the
 * shared RouteViewModel, wires the sheets, the map provider and a shared registration listener,
 * and completeLayout then sets price and button visibility. Buying goes through buy(). It either
 * registers a to-go trip at once or opens a confirmation or outbound screen; that screen's result
 * comes back in onActivityResult and is registered through auditListener, which chains the return
 * after the outgoing trip. DefaultDialogFragment dialogs report back through onPositiveClick and
 * onNegativeClick by numeric action. Starting a trip passes permission, GPS and location-settings
 * checks before TripActivity opens, and many mutable fields such as scheduleId, showingNextTrips,
 * startTripBuy and ticketWaitingForAction coordinate these callbacks, so their order matters.
 */
package belnolor.belnolor.home.routes;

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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.transition.ChangeBounds;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.android.volley.VolleyError;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.trafi.anchorbottomsheetbehavior.AnchorBottomSheetBehavior;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.locationservice.MyLocationService;
import belnolor.locationservice.MyLocationServiceHuawei;
import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.dialogs.DefaultDialogFragment;
import belnolor.belnolor.dialogs.EndTripDialogFragment;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.home.park.dto.Street_DTO;
import belnolor.belnolor.home.routes.detailsNextTrips.NextTripsBottomSheetFragment;
import belnolor.belnolor.home.routes.detailsNextTrips.controllers.NextTripsController;
import belnolor.belnolor.home.routes.dtos.BusInfo_DTO;
import belnolor.belnolor.home.routes.listeners.TripDetailsListener;
import belnolor.belnolor.home.trip.CalendarEvents;
import belnolor.belnolor.home.trip.Payment_WS;
import belnolor.belnolor.home.trip.TrackUserSettings;
import belnolor.belnolor.home.trip.TripActivity;
import belnolor.belnolor.home.trip.buyLongRoute.ConfirmationActivity;
import belnolor.belnolor.home.trip.buyLongRoute.OutboundActivity;
import belnolor.belnolor.home.trip.dtos.ClaimedOffersAndRewards_DTO;
import belnolor.belnolor.home.trip.dtos.PaymentDetails_DTO;
import belnolor.belnolor.listeners.MainListener;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.onBoarding.RegisterActivity;
import belnolor.belnolor.onBoarding.SignInActivity;
import belnolor.belnolor.pickMaps.PickMapFragment;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.pickMaps.PickMapType;
import belnolor.belnolor.pickMaps.PickMapWrapper;
import belnolor.belnolor.pickPlaces.PickPlaceFragment;
import belnolor.belnolor.pickPlaces.PickPlaceType;
import belnolor.belnolor.pickPlaces.PickPlaceWrapper;
import belnolor.belnolor.profile.ProfileUtils;
import belnolor.belnolor.profile.dtos.Notifications;
import belnolor.belnolor.profile.dtos.TripNotifications_DTO;
import belnolor.belnolor.realtime.RealtimeStatus;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.routes.dto.Booking_DTO;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.Polyline;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.travels.ScheduledFragment;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.trip.TripAudit_WS;
import belnolor.belnolor.trip.TripPersistence_DAL;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.NotificationsUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Implements the map, dialog, end-trip, location-permission and next-trips callback interfaces, so
 * the map fragment, the bottom sheet fragments and the dialogs report back to this activity
 * instead of keeping their own flow state. Most of those callbacks read or change the fields
 * declared below, which is why the same flags appear in many unrelated methods.
 */
public class TripDetailsActivity extends PickActivity implements MainListener, TripDetailsListener, DefaultDialogFragment.DefaultDialogListener, EndTripDialogFragment.EndTripListener, PickMapListener, LocationPermissionDialog.LocationDialogListener,
                                                                 NextTripsController
{
    private static String TAG = "TripDetailsActivity";

    public static String ACTION_TRIP_SCHEDULED = "tripScheduled";
    /**
     * Request code for the outbound and confirmation screens launched by buy(); onActivityResult
     * matches it to handle a booking or payment result.
     */
    private static int BUY_REQUEST_CODE = 958;
    /**
     * Intent extra keys shared with other screens. EXTRA_DEP_TIME carries a departure time in
     * milliseconds to TripActivity. EXTRA_ISSCHEDULED marks that this screen shows an already
     * saved trip. EXTRA_PASSENGERS is read as an int extra here and, in onResume, as a
     * comma-separated field of the route JSON.
     */
    public static String EXTRA_DEP_TIME = "departureTime";
    public static String EXTRA_ISSCHEDULED = "isScheduled";
    public static String EXTRA_PASSENGERS = "passengers";
    public static String EXTRA_ROUTE = "route";
    /**
     * Broadcast action that closes this screen; finishReceiver listens for it from the first
     * onResume until onDestroy.
     */
    public static String FINISH_ACTIVITY_ACTION = "finish_RouteDetails";

    /**
     * Service intent chosen in onCreate to match whichever mobile services are available, Play or
     * Huawei; startMyLocationService hands it to the place fragment.
     */
    private Intent myLocationService;
    /**
     * behavior drives the main trip sheet and nextTripsBehavior drives the anchored
     * next-departures sheet. Their state callbacks in onCreate keep the two apart through
     * showingNextTrips: when one opens, the other is hidden or collapsed.
     */
    private BottomSheetBehavior behavior;
    private AnchorBottomSheetBehavior nextTripsBehavior;
    private FrameLayout bottomSheetContainer, bottomSheetNextTripsContainer;
    private FrameLayout mapContainer;
    private GoogleMap mMap;
    PickMapFragment mapFragment;
    private TripDetailsBottomSheet tripBottomSheetFrag;
    private PickPlaceFragment placeFragment;
    private NextTripsBottomSheetFragment nextTripsBottomSheetFrag;
    private TextView buyTV, priceTV;
    /**
     * Outgoing route and optional return route, both read from the shared view model. returnRoute
     * stays null for one-way trips, and many branches test for that before adding a return price
     * or registering a return.
     */
    private Route_DTO route, returnRoute;
    private LinearLayout optionsLayout;
    private LinearLayout priceLayout, loadingLayout;
    /**
     * scheduleId is non-empty only for long routes that have a fixed schedule. That test switches
     * price display, origin and destination names, calendar times, reminder times and the buy
     * screen between schedule-based and leg-based data. promoCodeUsageId comes back from the
     * confirmation screen and is sent with each registration.
     */
    private String scheduleId, returnScheduleId, promoCodeUsageId;
    private Booking_DTO booking;
    private Notifications notifications;
    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean mapLoaded;
    private int routePadding = 50;
    private boolean allOperatorsIn = false;
    private View viewTop;
    /**
     * Updated by checkConnection from connectivity broadcasts. It starts as true, so the screen
     * treats itself as online until a check finds neither mobile nor Wi-Fi connected.
     */
    private boolean isConnected = true;
    /**
     * Set when the screen was opened with the give-directions action. It hides the price, buy and
     * options controls, and setMapCollapsed keeps the options bar hidden.
     */
    private boolean onlyDirections = false;
    /**
     * True between onPause and onResume. The failure callback of followTrip checks it so the error
     * dialog shows only while the activity is in the foreground.
     */
    private boolean mIsStateAlreadySaved = false;
    /**
     * Request code for the next-trips picker; onActivityResult passes the chosen schedule to
     * assignRoute.
     */
    private static int NEXT_TRIPS_CODE = 98;
    List<Marker> markers = new ArrayList<>();
    /**
     * Transit leg indexes chosen for the outgoing and return trips. assignRoute updates them, and
     * buy() passes them to the outbound booking screen.
     */
    private int legIndex;
    private int returnLegIndex = 0;
    /**
     * Booking id returned by the outbound booking screen and sent with later trip registrations.
     */
    private String bookingId;
    private Date departureTime;
    /**
     * Passenger count sent to the confirmation screen and logged with each bought ticket. onCreate
     * forces it to 1 for scheduled trips.
     */
    private int numPassengers;
    /**
     * Payment result from the confirmation screen. tripNotRegistered uses its payment type to
     * decide whether a pending operation must be cancelled before reporting the failure.
     */
    private PaymentDetails_DTO paymentDetails;
    /**
     * Cached fine-location grant. It is only ever set to true: the start buttons re-check it, and
     * so do checkAndRequestPermissions and the permission result.
     */
    private boolean mLocationPermGranted = false;
    private AlertDialog gpsDialog;
    /**
     * Request code for the fine-location permission request, matched in
     * onRequestPermissionsResult.
     */
    public final static int REQUEST_GPS_LOCATION_PERMISSION = 1;
    /**
     * startTripScheduled and startTripBuy choose which start path runs once location settings are
     * confirmed. saveClick and saveClickScheduled record which button began the flow, so a later
     * permission grant arms the matching start flag.
     */
    public boolean startTripScheduled = false;
    public boolean startTripBuy = false;
    public boolean saveClick = false;
    public boolean saveClickScheduled = false;
    /**
     * Shared listener for every paid and to-go registration. It is also passed to the chained
     * return registration, so both directions report their results to the same code.
     */
    private TripAudit_WS.AuditListener auditListener;
    /**
     * Claimed offers collected from the confirmation result. They are sent with the outgoing
     * registration and again with the chained return registration.
     */
    JSONArray objectOffers = new JSONArray();
    /**
     * Set when a trip is registered or a booking succeeds, and cleared when the user picks start
     * right away. While it is set, onDestroy saves the route or routes as scheduled trips and
     * subscribes their topics.
     */
    private boolean ticketWaitingForAction = false;
    /**
     * 0 when the start flow began from the scheduled start button, 1 when it began from the
     * start-right-away dialog. After a permission result without a location grant, 1 makes
     * onRequestPermissionsResult show that dialog again.
     */
    int estado;
    /**
     * Last payment-cancelled dialog. It is kept in a field so onResume can show it if it was built
     * while the activity was hidden.
     */
    private AlertDialog alertDialog;
    /**
     * Tag of the latest Google Pay request, built as call_ plus the current time in milliseconds
     * so each request gets a distinct value.
     */
    String lastApplyPromoCall = "";

    private int timeReal = 0;
    private int timeTabelate = 0;

    /**
     * Re-evaluates the connection state on each connectivity broadcast. onResume registers it and
     * onPause unregisters it.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.e("Trigger", "getNetworkInfo");
            checkConnection();
        }
    };

    /**
     * Counts the device as connected when either the mobile or the Wi-Fi network reports
     * CONNECTED. While neither does, it marks the screen offline and posts itself again after 5000
     * ms on a new Handler, so checks repeat every five seconds until a network returns. Any
     * exception is printed and ends that check without changing the state.
     */
    private void checkConnection()
    {
        try
        {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED || cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)
            {
                if (!isConnected)
                {
                    isConnected = true;
                    System.out.println("CONNECTED TO WIFI");
                }
            } else
            {
                isConnected = false;
                new Handler().postDelayed(this::checkConnection, 5000);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called when realtime data changes. The title always refreshes. When the next-trips sheet is
     * open, the selected direction is redrawn with defaultLayout false, so bus markers update but
     * the camera is not moved.
     */
    @Override
    public void refreshTitleWithRealtime(String scheduleId)
    {
        tripBottomSheetFrag.refreshTitleWithRealtime(scheduleId);
        if (showingNextTrips)
        {
            Route_DTO routeToDraw = tripBottomSheetFrag.isReturnSelected() ? returnRoute : route;
            updateNextTripsLayout(routeToDraw, nextTripsBottomSheetFrag.getLegIndex(), false);
        }
    }

    @Override
    public boolean isConnected()
    {
        return isConnected;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Persists the route, and the return route if there is one, as scheduled trips and
        // subscribes their topics with the true flag. This happens only when a purchase or booking
        // succeeded and the user did not choose start right away. Each double-brace block creates
        // a short-lived anonymous TripPersistence_DAL subclass whose instance initializer calls
        // these methods.
        if (ticketWaitingForAction)
        {
            ticketWaitingForAction = false;
            SharedPreferences shTrips = getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE);
            SharedPreferences shTopics = getSharedPreferences(TripPersistence_DAL.TOPICS_SUBSCRIBED_PREFS, Context.MODE_PRIVATE);
            new TripPersistence_DAL()
            {{
                scheduleTrip(route, shTrips);
                subscribeRouteTopics(route, shTopics, TripDetailsActivity.this, true);
            }};

            if (returnRoute != null)
            {
                new TripPersistence_DAL()
                {{
                    scheduleTrip(returnRoute, shTrips);
                    subscribeRouteTopics(returnRoute, shTopics, TripDetailsActivity.this, true);
                }};
            }
        }

        // The finish receiver stays registered until destruction, unlike the connection receiver,
        // which is dropped in onPause. The flag prevents a second unregister.
        if (isFinishReceiverRegistered)
        {
            isFinishReceiverRegistered = false;
            unregisterReceiver(finishReceiver);
        }
    }

    /**
     * Static, so every instance of this activity shares it. showAlertDialog reads it to decide
     * whether to show a dialog now or defer it to onResume.
     */
    private static boolean isVisible;
    /**
     * Set when a dialog had to wait for the activity to become visible; onResume consumes it and
     * clears it.
     */
    private boolean mPendingShowAlertDialog = false;
    /**
     * Registers both receivers once, logs a content-view analytics event describing the route, and
     * shows any payment dialog deferred while the screen was hidden.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        isVisible = true;

        mIsStateAlreadySaved = false;
        Log.d(TAG, "onResume: IS STATE SAVED: " + mIsStateAlreadySaved);

        // The registration flags make these blocks idempotent, so repeated resumes never register
        // the same receiver twice.
        if (!isConnectionReceiverRegistered)
        {
            isConnectionReceiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            Utils.compatRegisterReceiver(this, receiver, filter, false);
        }

        if (!isFinishReceiverRegistered)
        {
            isFinishReceiverRegistered = true;
            IntentFilter finishFilter = new IntentFilter(FINISH_ACTIVITY_ACTION);
            Utils.compatRegisterReceiver(this, finishReceiver, finishFilter, false);
        }

        // The passenger count is the number of comma-separated entries in the route JSON field.
        // For example "a,b,c" gives 3, and an empty string still gives 1 because split returns one
        // empty element. A missing field throws JSONException and leaves the count at 0.
        int passengers = 0;
        try {
            String[] arrPass = route.getJSONObject().getString(EXTRA_PASSENGERS).split(",");
            passengers = new ArrayList<>(Arrays.asList(arrPass)).size();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Date date = route.getDepartureTime().getDate();
        String strDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
                .format(date);
        String origin = route.getOrigin();
        String destination = route.getDestination();

        // A final price of -1 marks an unpriced route and is logged as 0. Otherwise the base
        // price, not the final price, is logged as the event value.
        double price = route.getFinalPrice() == -1 ? 0 : route.getPrice();
        logViewContentEvent(origin, destination, strDate, passengers, route.getCurrency(), price);

        // Shows the payment-cancelled dialog that showAlertDialog deferred while the activity was
        // not visible.
        if (mPendingShowAlertDialog)
        {
            mPendingShowAlertDialog = false;
            showAlertDialog(alertDialog);
        }
    }

    /**
     * Sends the standard Facebook content-view event. The route price is the event value, with
     * origin, destination, formatted departure date, passenger count and currency as parameters.
     */
    public void logViewContentEvent(String origin, String destination, String dateString, int passengers, String currency, double price)
    {
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle params = new Bundle();

        params.putString("origin", origin);
        params.putString("destination", destination);
        params.putString("date_string", dateString);
        params.putInt("passengers", passengers);
        params.putString("fb_currency", currency);

        logger.logEvent("fb_mobile_content_view", price, params);
    }

    /**
     * Stops connectivity updates while hidden and marks the state as saved. The finish receiver
     * stays registered so a finish broadcast still closes the screen.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        if (isConnectionReceiverRegistered)
        {
            isConnectionReceiverRegistered = false;
            unregisterReceiver(receiver);
        }

        mIsStateAlreadySaved = true;
        isVisible = false;
        Log.d(TAG, "onResume: IS STATE SAVED: " + mIsStateAlreadySaved);
    }

    /**
     * Counts failed attempts to cancel a payment operation in tripNotRegistered. A single retry is
     * allowed before the failure is shown.
     */
    private int cancelRetries = 0;
    private boolean isConnectionReceiverRegistered = false;
    /**
     * Builds the screen only when the shared view model holds a route; otherwise the activity
     * finishes at once without setting a layout. It wires the registration listener, both bottom
     * sheets, the back button and the map provider, then reads schedule ids, the directions-only
     * action and the passenger extra before completeLayout runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The factory wraps the instance returned by RouteViewModel.getInstance(), so this
        // activity reads that shared instance. The back handlers clear the routes through the same
        // path before leaving.
        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel routeViewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
        route = routeViewModel.getRoute();
        if (routeViewModel.getReturnRoute() != null)
        {
            returnRoute = routeViewModel.getReturnRoute();
        }

        if (route != null)
        {
            setContentView(R.layout.activity_trip_details_routes);

            View coordinatorLayout = findViewById(R.id.coordinator);
            UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, coordinatorLayout, true);

            // Handles the result of each trip registration. On success it logs one analytics event
            // per ticket and stores the trip id, tickets and bought timestamp on the matching
            // direction. It chains the return registration after the outgoing one, and it shows
            // the confirmation only once every route present has a bought timestamp.
            auditListener = new TripAudit_WS.AuditListener()
            {

                @Override
                public void tripRegistered(TripAudit_WS.NewTripDetails newTripDetails, String direction)
                {
                    if (getApplicationContext() != null)
                    {
                        ticketWaitingForAction = true;
                        Map<String, Ticket_DTO> tickets = newTripDetails.getTickets();

                        for (String key : tickets.keySet())
                        {
                            Ticket_DTO ticket = tickets.get(key);
                            Bundle ticketPurchase = new Bundle();
                            ticketPurchase.putString("tripID", String.valueOf(newTripDetails.getTripId()));
                            ticketPurchase.putString("name", ticket.getName());
                            ticketPurchase.putString("origin", ticket.getFrom().getName());
                            ticketPurchase.putString("destination", ticket.getTo().getName());
                            ticketPurchase.putDouble("price", ticket.getFare().getValue());


                            // Credit defaults to the outgoing route. A direction other than
                            // outgoing switches it to the return route's credit value.
                            double creditValue;
                            creditValue = route.getValueInCredit();

                            if (direction != null)
                            {
                                if (direction.equals("outgoing"))
                                {
                                    creditValue = route.getValueInCredit();
                                } else
                                    creditValue = returnRoute.getValueInCredit();
                            }

                            ticketPurchase.putDouble("credit", creditValue);

                            ticketPurchase.putInt("numberOfPassengers", numPassengers);
                            ticketPurchase.putBoolean("pickTrip", allOperatorsIn);

                            mFirebaseAnalytics.logEvent("ticket_bought", ticketPurchase);
                        }

                        // A null direction is treated like outgoing here; only an explicit
                        // non-outgoing value updates the return route.
                        if(direction != null && !direction.equals("outgoing"))
                        {
                            returnRoute.setBoughtTripTimestamp(new Date().getTime());
                            returnRoute.setUserTripId(newTripDetails.getTripId());
                            returnRoute.setTickets(newTripDetails.getTickets());
                            returnRoute.setLegsTickets(newTripDetails.getLegsTickets());
                        }else
                        {
                            route.setBoughtTripTimestamp(new Date().getTime());
                            route.setUserTripId(newTripDetails.getTripId());
                            route.setTickets(newTripDetails.getTickets());
                            route.setLegsTickets(newTripDetails.getLegsTickets());
                        }

                        // Once the outgoing trip is registered, the return is registered with the
                        // same payment, promo and offers. This same listener then receives its
                        // result under the direction return.
                        if (direction.equals("outgoing") && returnRoute != null)
                        {
                            TripAudit_WS tripAudit_ws = new TripAudit_WS();
                            tripAudit_ws.registerTrip(FirebaseAuth.getInstance().getCurrentUser().getUid(), returnRoute, returnScheduleId, null, "return", paymentDetails, promoCodeUsageId, TripDetailsActivity.this, auditListener, objectOffers != null ? objectOffers : null);
                        }

                        // -1 is the not-bought timestamp. For example, after the outgoing success
                        // with a return still pending, the return holds -1, so the overlay and
                        // confirmation wait for the second callback.
                        if (route.getBoughtTripTimestamp() != -1 && (returnRoute == null || returnRoute.getBoughtTripTimestamp() != -1))
                        {
                            loadingLayout.setVisibility(View.GONE);
                            showTripConfirmedDialog();
                        }
                    }
                }

                // On a failed registration the overlay is hidden first. In production with a known
                // payment type, it tries to cancel the payment before reporting. Otherwise it
                // shows a generic error for to-go trips, or the payment-not-confirmed dialog with
                // retry action 1 for paid ones.
                @Override
                public void tripNotRegistered(String direction)
                {
                    if (getApplicationContext() != null)
                    {
                        loadingLayout.setVisibility(View.GONE);

                        if (WSConstants.getInstance().isProduction(TripDetailsActivity.this))
                        {
                            if (paymentDetails == null || paymentDetails.getPaymentType() == null)
                            {
                                if (route.isToGo())
                                {
                                    DialogUtils.showDefaultErrorDialog(TripDetailsActivity.this, getLayoutInflater());
                                } else
                                {
                                    showPaymentNotConfirmed(1, null);
                                }
                            } else
                            {
                                // The overlay returns while the cancel request runs. Of the
                                // payment callbacks, only the cancel result is handled; the rest
                                // are left empty.
                                loadingLayout.setVisibility(View.VISIBLE);
                                Payment_WS ws = Payment_WS.getInstance(TripDetailsActivity.this);
                                ws.setListener(new Payment_WS.PaymentListener()
                                {
                                    @Override
                                    public void onComplete(Boolean success, String message, final List<PaymentDetails_DTO.Operation_DTO> ops)
                                    {

                                    }

                                    @Override
                                    public void onCreditComplete(Boolean success, String message, List<PaymentDetails_DTO.Operation_DTO> operations, String[] strings)
                                    {

                                    }

                                    // Trace: a first failure makes cancelRetries 1 and retries the
                                    // cancel. A second failure makes it 2 and shows
                                    // payment-not-confirmed. The counter returns to 0 only after a
                                    // successful cancel, which shows the payment-cancelled dialog.
                                    @Override
                                    public void onCancelOperation(Boolean success, String message)
                                    {
                                        cancelRetries++;
                                        if (success)
                                        {
                                            loadingLayout.setVisibility(View.GONE);
                                            showPaymentCanceled(true);
                                            cancelRetries = 0;
                                        } else
                                        {
                                            if (cancelRetries <= 1)
                                            {
                                                loadingLayout.setVisibility(View.VISIBLE);
                                                ws.cancelOperation();
                                            } else
                                            {
                                                loadingLayout.setVisibility(View.GONE);
                                                showPaymentNotConfirmed(1, null);
                                            }
                                        }
                                    }

                                    @Override
                                    public void onMBWayNotInstalled()
                                    {

                                    }

                                    @Override
                                    public void onRedirect(String reference, String resource, String entity)
                                    {

                                    }

                                    @Override
                                    public void onHandlePayment(String message)
                                    {

                                    }

                                    @Override
                                    public void onLimitExceeded()
                                    {

                                    }

                                    @Override
                                    public void onWrongPhoneNumber()
                                    {

                                    }

                                    @Override
                                    public void onPaymentRefused()
                                    {

                                    }
                                });
                                // Only MBWAY operations are cancelled here; for other payment
                                // types the overlay is hidden and the payment error is shown.
                                if (paymentDetails.getPaymentType().equalsIgnoreCase("MBWAY"))
                                {
                                    ws.cancelOperation();
                                } else
                                {
                                    loadingLayout.setVisibility(View.GONE);
                                    showPaymentNotConfirmed(1, null);
                                }
                            }
                        } else
                        {
                            if (route.isToGo())
                            {
                                DialogUtils.showDefaultErrorDialog(TripDetailsActivity.this, getLayoutInflater());
                            } else
                            {
                                showPaymentNotConfirmed(1, null);
                            }
                        }
                    }
                }
            };
            
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            // Both sheets are plain fragments declared in the layout and looked up by id, so they
            // exist as soon as setContentView returns.
            nextTripsBottomSheetFrag = (NextTripsBottomSheetFragment) getSupportFragmentManager().findFragmentById(R.id.nextTripsBottomSheetFrag);
            bottomSheetNextTripsContainer = findViewById(R.id.bottomSheetNextTripsContainer);
            nextTripsBehavior = AnchorBottomSheetBehavior.from(bottomSheetNextTripsContainer);
            nextTripsBehavior.setHideable(true);
            nextTripsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            nextTripsBehavior.setPeekHeight((int) getResources().getDimension(R.dimen.next_trips_bottom_peek));
            // The anchor offset is the screen height in pixels minus the
            // next_trips_bottom_anchor_offset dimension, so the anchored position depends on the
            // device height. The sheet starts hidden and hideable, with the peek height from
            // next_trips_bottom_peek.
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            nextTripsBehavior.setAnchorOffset(displaymetrics.heightPixels - (int) getResources().getDimension(R.dimen.next_trips_bottom_anchor_offset));
            // Keeps the main sheet and map padding in step with the next-trips sheet. Hiding it
            // restores the main sheet collapsed and clears the bus markers. Collapsing it resets
            // the map padding for next trips. Expanding or anchoring marks next trips as showing,
            // and anchoring also hides the main sheet and options bar.
            nextTripsBehavior.addBottomSheetCallback(new AnchorBottomSheetBehavior.BottomSheetCallback()
            {
                @Override
                public void onStateChanged(View bottomSheet, int newState)
                {
                    switch (newState)
                    {
                        case BottomSheetBehavior.STATE_HIDDEN:
                            showingNextTrips = false;
                            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            mapFragment.removeBusMarkers();
                            break;
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            setMapCollapsed(true);
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            showingNextTrips = true;
                            break;
                        // anchored state
                        case BottomSheetBehavior.STATE_HALF_EXPANDED:
                            showingNextTrips = true;
                            Utils.hideView(optionsLayout);
                            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                            setMapCollapsed(true);
                            tripBottomSheetFrag.setExpandedMode(false);
                            break;
                    }
                }

                @Override
                public void onSlide(View view, float v) {

                }
            });

            // The main sheet peeks at the value from getPeekHeight, the screen height minus 223dp.
            tripBottomSheetFrag = (TripDetailsBottomSheet) getSupportFragmentManager().findFragmentById(R.id.tripBottomSheetFrag);
            bottomSheetContainer = findViewById(R.id.bottomSheetContainer);
            behavior = BottomSheetBehavior.from(bottomSheetContainer);
            behavior.setPeekHeight(getPeekHeight());

            // While next trips are showing, main-sheet state changes leave the map alone, except
            // that hiding sets expanded mode. Otherwise, expanding or collapsing toggles the
            // fragment's expanded mode, collapsing resets the map padding, and hiding extends the
            // map.
            behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
            {
                @Override
                public void onStateChanged(View bottomSheet, int newState)
                {
                    switch (newState) {
                        case BottomSheetBehavior.STATE_EXPANDED:
                            if (!showingNextTrips) tripBottomSheetFrag.setExpandedMode(true);
                            break;
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            if (!showingNextTrips)
                            {
                                setMapCollapsed(false);
                                tripBottomSheetFrag.setExpandedMode(false);
                            }
                            break;
                        case BottomSheetBehavior.STATE_HIDDEN:
                            if (!showingNextTrips) setMapExtended(false);
                            else tripBottomSheetFrag.setExpandedMode(true);
                            break;
                    }
                }

                @Override
                public void onSlide(View bottomSheet, float slideOffset) {
                }
            });

            // Back button: it first closes the next-trips sheet if that is open. Otherwise it
            // clears the shared routes and finishes with the slide-back animation, matching
            // onBackPressed and the toolbar home action.
            FloatingActionButton backFab = findViewById(R.id.backFabView);
            backFab.setOnClickListener((view) -> {
                if (showingNextTrips)
                {
                    nextTripsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    return;
                }

                mFirebaseAnalytics.logEvent("routeDetail_back", new Bundle());

                routeViewModel.setRoute(null);
                routeViewModel.setReturnRoute(null);

                TripDetailsActivity.this.finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            });

            mapContainer = findViewById(R.id.mapContainer);
            optionsLayout = findViewById(R.id.optionsLayout);

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            // Picks the map, place and location-service implementations by availability, checking
            // Google Play services before Huawei Mobile Services.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
            {
                mapFragment = PickMapWrapper.getPickMap(PickMapType.GOOGLE_MAP);
                placeFragment = PickPlaceWrapper.getPickPlace(PickPlaceType.GOOGLE_PLACE);
                myLocationService = new Intent(getApplicationContext(), MyLocationService.class);
            } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS)
            {
                mapFragment = PickMapWrapper.getPickMap(PickMapType.HUAWEY_MAP);
                placeFragment = PickPlaceWrapper.getPickPlace(PickPlaceType.HUAWEY_PLACE);
                myLocationService = new Intent(getApplicationContext(), MyLocationServiceHuawei.class);
            }

            // The map fragment reports back through onMapReady and onMapLoaded, and the route is
            // drawn when the map is loaded.
            ft.replace(R.id.mapContainer, mapFragment);
            ft.commit();

            Bundle bundle = getIntent().getExtras();


            // Schedule ids are taken only from long routes that carry a schedule. Otherwise they
            // stay null, and later code then uses the leg-based branches.
            if(route.isLongRoute())
            {
                if(route.getSchedule() != null)
                {
                    scheduleId = route.getSchedule().getId();
                }
            }

            if(returnRoute != null)
            {
                if(returnRoute.isLongRoute())
                {
                    if(returnRoute.getSchedule() != null)
                    {
                        returnScheduleId = returnRoute.getSchedule().getId();
                    }
                }
            }


            viewTop = findViewById(R.id.viewTop);

            //get status bar height in order to fit in every device
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            // Stays 0 when the platform status_bar_height dimension is not found, so the top
            // spacer then gets only the fixed margin.
            int result = 0;
            if (resourceId > 0)
            {
                result = getResources().getDimensionPixelSize(resourceId);
            }

            // Top spacer height is the status bar height plus the recenterRightMarginHome
            // dimension; for example 63 px plus 42 px gives 105 px.
            ViewGroup.LayoutParams params = viewTop.getLayoutParams();
            params.height = result + ((int)getResources().getDimension(R.dimen.recenterRightMarginHome));
            viewTop.setLayoutParams(params);

            // Opening with RoutesActivity's give-directions action switches the screen to
            // directions-only mode.
            if (getIntent().getAction() != null)
            {
                if (getIntent().getAction().equals(RoutesActivity.GIVE_DIRECTIONS_ACTION))
                {
                    onlyDirections = true;
                }
            }


            // Scheduled trips ignore the passenger extra and count one passenger.
            if (!bundle.getBoolean(EXTRA_ISSCHEDULED))
            {
                numPassengers = bundle.getInt(EXTRA_PASSENGERS);
            }else
            {
                numPassengers = 1;
            }

            completeLayout();
        } else
        {
            finish();
        }
    }

    /**
     * Asks the user to allow precise location. When permission is missing, the settings button
     * opens the in-app permission dialog. When only GPS was off, it goes straight to the
     * location-settings check. The dialog can't be cancelled by tapping outside, and it is kept in
     * gpsDialog so a later start attempt can dismiss it.
     */
    public void enableLocationDialog(boolean locationPermissionGranted)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getText(R.string.allow_precise_location));
        builder.setMessage(getResources().getText(R.string.allow_precise_location_start));

        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getText(R.string.settings), (dialog, which) ->
        {
            if (!locationPermissionGranted)
            {
                if (!getSupportFragmentManager().isDestroyed())
                {
                    LocationPermissionDialog locationDialog = new LocationPermissionDialog();
                    locationDialog.show(getSupportFragmentManager(), "LocationDialog");
                }
            } else
            {
                checkLocationConfiguration();
            }
            dialog.dismiss();
        });
        builder.setNegativeButton(getResources().getText(R.string.cancel), (dialog, i) -> dialog.dismiss());
        gpsDialog = builder.create();
        gpsDialog.show();
    }

    /**
     * Requests a Google Pay pass for the bought trip. It posts the trip id and the source android
     * to the wallet endpoint, strips the quotes from the response body to get a token, and opens
     * the Google Pay save page with that token. An error hides the overlay and shows the retry
     * dialog with action 5.
     */
    @Override
    public void addToGooglePay()
    {
        loadingLayout.setVisibility(View.VISIBLE);

        for(int i = 0; i <= route.getTransitLegs().size(); i++)
        {
            Log.d("TRIP ID", String.valueOf(route.getUserTripId()));
        }


        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("tripId", route.getUserTripId());
            jsonObject.put("source", "android");

            String url = WSConstants.getInstance().getBelnolorUrl(this) + "/wallet/addPass";
            // Each request gets a new time-based tag that is passed to the call.
            lastApplyPromoCall  = "call_"+System.currentTimeMillis();

            CommunicationUtils.makePostCallAddGooglePay(this, new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    Log.d(TAG, "addToGooglePay: Response RECEIVED");
                    try {
                        loadingLayout.setVisibility(View.GONE);
                        // The response body is a quoted string, so its double quotes are removed
                        // before the token is appended to the save page address.
                        String jwtToken = response.getResponseString().replace("\"","");

                        Utils.openUrl("https://pay.google.com/gp/v/save/"+jwtToken, -1, TripDetailsActivity.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {

                }

                @Override
                public void onError(String message, VolleyError error, String responseBody, Exception e) {
                    loadingLayout.setVisibility(View.GONE);
                    showGooglePayNotAdded(5);
                }
            }, jsonObject, url, 15000, 0, lastApplyPromoCall);
        } catch (JSONException e) {
            return;
        }
    }

    /**
     * Binds the action buttons and sets price and button visibility. The route kind decides them
     * (scheduled long route, priced, unpriced or to-go), then the directions-only mode, then the
     * scheduled flag, which is applied last and overrides the earlier choices. Last, it loads the
     * user's notification settings, which scheduling and reminders depend on.
     */
    private void completeLayout()
    {
        Bundle bundle = getIntent().getExtras();

        buyTV = findViewById(R.id.buyTV);
        buyTV.setOnClickListener(v -> checkLocationDistance());
        TextView startTripTV = findViewById(R.id.startTripTV);
        // Start button for an already saved trip. It marks the scheduled path. Without a
        // fine-location grant it shows the enable-location dialog; with a grant and GPS on, it
        // dismisses any open GPS dialog and goes to the location-settings check.
        startTripTV.setOnClickListener(v -> {

            estado = 0;
            saveClickScheduled = true;
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                mLocationPermGranted = true;
            }

            if (mLocationPermGranted)
            {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                startTripScheduled = true;
                if (!gpsEnabled)
                {
                    enableLocationDialog(mLocationPermGranted);
                } else
                {
                    if (gpsDialog != null && gpsDialog.isShowing()) gpsDialog.dismiss();
                    checkLocationConfiguration();
                }
            } else
            {
                enableLocationDialog(mLocationPermGranted);
            }
        });
        priceLayout = findViewById(R.id.priceLayout);
        priceTV = findViewById(R.id.priceTV);


        if (!onlyDirections)
        {
            // Long route with a schedule: the price is the outgoing plus the return amount in
            // cents, converted to currency units. For example 1250 and 800 show 20.50. A return
            // price of -1 counts as 0.
            if (scheduleId != null && !scheduleId.equals(""))
            {
                priceLayout.setVisibility(View.VISIBLE);
                NumberFormat formatter = CurrencyUtils.setCurrency(route.getCurrency());
                priceTV.setText(formatter.format((route.getFinalPriceWithoutCredits() + (returnRoute != null && returnRoute.getFinalPriceWithoutCredits() != -1 ? returnRoute.getFinalPriceWithoutCredits() : 0)) / 100f));

                buyTV.setText(getString(R.string.start_booking));

                // Origin and destination take the names of the first and last transit stops of the
                // chosen schedule. The destination changes only when the last leg has details for
                // that schedule.
                route.setOrigin(route.getTransitLegs().get(0).getTransitDetailsForId(scheduleId).getDepartureStop().getName());

                if(route.getTransitLegs().get(route.getTransitLegs().size() - 1).getTransitDetailsForId(scheduleId) != null)
                {
                    route.setDestination(route.getTransitLegs().get(route.getTransitLegs().size() - 1).getTransitDetailsForId(scheduleId).getArrivalStop().getName());
                }
            } else
            {

                priceLayout.setVisibility(View.VISIBLE);
                NumberFormat formatter = CurrencyUtils.setCurrency(route.getCurrency());
                priceTV.setText(formatter.format((route.getFinalPriceWithoutCredits() + (returnRoute != null && returnRoute.getFinalPriceWithoutCredits() != -1 ? returnRoute.getFinalPriceWithoutCredits() : 0)) / 100f));


                // Unpriced routes (-1) and scheduled trips hide the price and buy button; only
                // unpriced routes also hide the options bar.
                if (route.getPrice() == -1 || bundle.getBoolean(EXTRA_ISSCHEDULED))
                {
                    priceLayout.setVisibility(View.GONE);
                    buyTV.setVisibility(View.GONE);
                    if (route.getPrice() == -1) optionsLayout.setVisibility(View.GONE);
                }

                // To-go trips hide the price. The button reads save trip when departure is more
                // than an hour away (see isToSchedule) and go otherwise.
                if (route.isToGo())
                {
                    priceLayout.setVisibility(View.GONE);
                    if (isToSchedule())
                    {
                        buyTV.setText(R.string.save_trip);
                    } else
                    {
                        buyTV.setText(getString(R.string.go));
                    }
                }
            }
        }else
        {
            optionsLayout.setVisibility(View.GONE);
            buyTV.setVisibility(View.GONE);
            priceLayout.setVisibility(View.GONE);

        }


        if (bundle.getBoolean(EXTRA_ISSCHEDULED))
        {
            startTripTV.setVisibility(View.VISIBLE);
            buyTV.setVisibility(View.GONE);
            priceLayout.setVisibility(View.GONE);
            optionsLayout.setVisibility(View.VISIBLE);
        }

        loadingLayout = findViewById(R.id.loadingLayout);

        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));


        // Loads the user's notification settings. When none are stored, defaults are built and
        // saved with one reminder of 600 seconds, which is 10 minutes before departure because
        // reminder values are multiplied by 1000 into milliseconds. showScheduledConfirmed,
        // addCalendarEvent and getTripNotifications read the field, so they depend on this load
        // having finished.
        Firebase_DAL.getInstance().getNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), (value) ->
        {
            notifications = value.toObject(Notifications.class);

            if (notifications == null)
            {
                notifications = new Notifications(true, true, Arrays.asList(600L));
                Firebase_DAL.getInstance().saveNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), notifications, (task) ->
                {
                });
            }
        });
    }

    /**
     * Offers to start a trip whose tickets are not available for the date. Starting removes it
     * from the scheduled trips and its reminders, and calls subscribeRouteTopics with false, where
     * onDestroy passes true. It then opens TripActivity in bought mode, broadcasts the
     * scheduled-start action and deletes its calendar event. The dialog is made non-cancellable
     * after it is shown.
     */
    public void ticketsForDateDialog()
    {
        SpannableString title = new SpannableString(getResources().getString(R.string.ticket_not_available));
        title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString msg = new SpannableString(getResources().getString(R.string.ticket_not_available_msg));
        msg.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey)), 0, msg.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString start = new SpannableString(getResources().getString(R.string.start_dialog_btn));
        start.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.secondary_color)), 0, start.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        SpannableString cancel = new SpannableString(getResources().getString(R.string.cancel));
        cancel.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.secondary_color)), 0, cancel.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(msg)
                .setPositiveButton(start, (dialog, which) ->
                {

                    TripPersistence_DAL.removeScheduledTrip(getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE), route);
                    removeTripNotifications();
                    TripPersistence_DAL.subscribeRouteTopics(route, getSharedPreferences(TripPersistence_DAL.TOPICS_SUBSCRIBED_PREFS, Context.MODE_PRIVATE), TripDetailsActivity.this, false);

                    Intent intent = new Intent(TripDetailsActivity.this, TripActivity.class);
                    intent.putExtra(EXTRA_DEP_TIME, route.getDepartureTime().getDateWithTz().getTime());
                    intent.putExtra(TripActivity.TRIP_EXTRA, TripActivity.TRIP_BOUGHT);

                    mFirebaseAnalytics.logEvent("startTrip_tap", new Bundle());

                    startActivity(intent);
                    TripDetailsActivity.this.sendBroadcast(new Intent().setAction(ScheduledFragment.ACTION_START_SCHEDULED_TRIP));
                    checkCalendarEvent();
                })
                .setNegativeButton(cancel, (dialog, which) ->
                {
                    dialog.dismiss();
                });

        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setCancelable(false);
    }

    /**
     * Deletes the calendar event only when the departure is more than 30 minutes from now. Future
     * departures use the whole minutes until departure; past ones use the absolute minute gap.
     * Example: departure in 45 minutes gives 45, so the event is deleted; a departure 10 minutes
     * ago gives 10, so it is kept. The event is matched by the same start, end and title that
     * addCalendarEvent builds.
     */
    private void checkCalendarEvent()
    {
        long diff = Math.abs(Duration.between(LocalDateTime.now(),
                route.getDepartureTime().getDate().toInstant()
                        .atZone(ZoneId.systemDefault()).toLocalDateTime())
                .toMinutes());
        long finalTime;
        boolean hasCalendar;
        if (route.getDepartureTime().getCalendar().getTimeInMillis() > System.currentTimeMillis())
        {
            long diffInMilliseconds = route.getDepartureTime().getCalendar().getTimeInMillis() - System.currentTimeMillis();
            finalTime = TimeUnit.MINUTES.convert(diffInMilliseconds, TimeUnit.MILLISECONDS);
        } else finalTime = diff;
        hasCalendar = finalTime > 30;

        if (hasCalendar)
        {
            CalendarEvents.deleteCalendarEvent(this, (scheduleId != null && !scheduleId.equals("") ?
                            route.getTransitLegs().get(0).getDepartureTime().getDateWithTz().getTime() : route.getLegs().get(0).getDepartureTime().getDateWithTz().getTime()),
                    (scheduleId != null && !scheduleId.equals("") ?
                            route.getTransitLegs().get(route.getTransitLegs().size() - 1).getArrivalTime().getDateWithTz().getTime() : route.getLegs().get(route.getLegs().size() - 1).getArrivalTime().getDateWithTz().getTime()),
                    String.format(getString(R.string.calendar_title_msg), route.getFromPlace() != null ? route.getFromPlace().primaryText() : route.getOrigin(), route.getToPlace() != null ? route.getToPlace().primaryText() : route.getDestination()));
        }
    }

    /**
     * To-go trips register at once with no payment details, and the result arrives in
     * auditListener. Other trips open the outbound screen for scheduled long routes, with the
     * schedule and leg of each direction, or the confirmation screen with the passenger count. The
     * result returns under BUY_REQUEST_CODE.
     */
    private void buy()
    {
        if (route.isToGo())
        {
            loadingLayout.setVisibility(View.VISIBLE);
            TripAudit_WS tripAudit_ws = new TripAudit_WS();
            tripAudit_ws.registerTrip(FirebaseAuth.getInstance().getCurrentUser().getUid(), route, scheduleId, bookingId, "outgoing", null, null, this, auditListener, null);
        } else
        {

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            Intent intent;
            boolean anim = false;
            if (scheduleId != null && !scheduleId.equals(""))
            {
                anim = true;
                intent = new Intent(this, OutboundActivity.class);
                intent.putExtra("scheduleId", scheduleId);
                intent.putExtra("LEG", legIndex);

                if(returnRoute != null)
                {
                    intent.putExtra("returnScheduleId", returnScheduleId);
                    intent.putExtra("returnLEG", returnLegIndex);
                }


            } else
            {
                intent = new Intent(this, ConfirmationActivity.class);
                intent.putExtra(EXTRA_PASSENGERS, numPassengers);

            }

            // Only an empty string is put under the route key; the route object itself does not
            // travel in the intent.
            intent.putExtra(EXTRA_ROUTE, "");
            startActivityForResult(intent, BUY_REQUEST_CODE);

            // Scheduled routes slide in from the right. The other path commits the fragment
            // transaction it opened, which holds only an open transition.
            if (anim)
            {
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else
            {
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.commit();
            }
        }
    }

    /**
     * Stores the schedule and leg picked for one direction, refreshes the title and walking time,
     * and recomputes the total from final prices. A return price of -1 adds nothing, so 1500 with
     * a return of -1 shows 15.00.
     */
    @Override
    public void assignRoute(String scheduleId, int legIndex, boolean isReturn)
    {
        if(!isReturn)
        {
            this.scheduleId = scheduleId;
            this.legIndex = legIndex;
        }else
        {
            this.returnScheduleId = scheduleId;
            this.returnLegIndex = legIndex;
        }


        tripBottomSheetFrag.refreshTitleWithRealtime(scheduleId);
        tripBottomSheetFrag.setWalkingDurationText();
        NumberFormat formatter = CurrencyUtils.setCurrency(route.getCurrency());
        priceTV.setText(formatter.format((route.getFinalPrice() + ((returnRoute != null && returnRoute.getFinalPrice() != -1) ? returnRoute.getFinalPrice() : 0)) / 100f));
    }

    @Override
    public void onRouteSelected(boolean isReturn)
    {
        if(mMap != null)
        {
            drawRoute();
        }
    }

    /**
     * The toolbar home action does the same cleanup as the back button. Returning false for the
     * tickets item leaves that item unhandled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                mFirebaseAnalytics.logEvent("routeDetail_back", new Bundle());

                SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
                RouteViewModel routeViewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
                routeViewModel.setRoute(null);
                routeViewModel.setReturnRoute(null);

                TripDetailsActivity.this.finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
            case R.id.action_tickets:
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Draws whichever direction the bottom sheet has selected, with map padding taken from the
     * main sheet and its peek height.
     */
    private void drawRoute()
    {
        Route_DTO routeToDraw = tripBottomSheetFrag.isReturnSelected() ? returnRoute : route;

        mapFragment.drawTripRoute(routeToDraw, behavior, getPeekHeight());
    }

    /**
     * Sets the map padding from the given sheet and animates the map container's bounds. For the
     * main sheet it re-shows the options bar on priced routes outside directions-only mode, and
     * calls updateMapCamera with 150 after 1.5 s.
     */
    private void setMapCollapsed(boolean isNextTrip)
    {
        mapFragment.setMapPadding(isNextTrip ? nextTripsBehavior : behavior, isNextTrip ? getNextTripsPeekHeight() : getPeekHeight());

        if (!onlyDirections && route.getPrice() != -1)
            if (!isNextTrip) Utils.showView(optionsLayout);

        Transition transition = new ChangeBounds();
        TransitionSet set = new TransitionSet().addTransition(transition);
        TransitionManager.beginDelayedTransition(mapContainer, set);

        if (!isNextTrip) mapContainer.postDelayed(() -> mapFragment.updateMapCamera(150), 1500);
    }

    /**
     * Gives the map more room when the main sheet hides. Padding for next trips adds 68dp to that
     * sheet's peek height. The options bar hides, a map-tap event is logged, and updateMapCamera
     * runs with 200 after 1 s.
     */
    private void setMapExtended(boolean isNextTrip)
    {
        mapFragment.setMapPadding(isNextTrip ? nextTripsBehavior : behavior, isNextTrip ? getNextTripsPeekHeight() + (int) Utils.convertDpToPixel(68) : getPeekHeight());
        mFirebaseAnalytics.logEvent("routeDetailMap_tap", new Bundle());
        Utils.hideView(optionsLayout);

        Transition transition = new ChangeBounds();
        TransitionSet set = new TransitionSet().addTransition(transition);
        TransitionManager.beginDelayedTransition(mapContainer, set);

        mapContainer.postDelayed(() ->
        {
            mapFragment.updateMapCamera(200);
        }, 1000);

        if (!getIntent().getExtras().getBoolean(EXTRA_ISSCHEDULED))
        {
            List<String> times = new ArrayList<>();
            List<RealtimeStatus> realtimeStatus = new ArrayList<>();



            Route_DTO routeToDraw = tripBottomSheetFrag.isReturnSelected() ? returnRoute : route;

            if (routeToDraw.getTransitLegs().size() > 0 && routeToDraw.getTransitLegs().get(0).getTransitDetailsList() != null && routeToDraw.getTransitLegs().get(0).getTransitDetailsList().size() > 0)
            {
                if (routeToDraw.getTransitLegs().get(0).getTransitDetailsList().get(0).getDepartureTime().getRealtime() != null)
                {
                    times.add(TimeUtils.getTimeStringNormal((int) ((routeToDraw.getTransitLegs().get(0).getTransitDetailsList().get(0).getDepartureTime().getRealtime().getTime() - new Date().getTime()) / 1000)));
                    timeReal = (int) ((routeToDraw.getTransitLegs().get(0).getTransitDetailsList().get(0).getDepartureTime().getRealtime().getTime() - new Date().getTime()) / 1000);
                    timeTabelate = (int) ((routeToDraw.getTransitLegs().get(0).getTransitDetailsList().get(0).getDepartureTime().getDate().getTime() - new Date().getTime()) / 1000);

                    if(timeTabelate > timeReal)
                    {
                        realtimeStatus.add(RealtimeStatus.AHEAD);
                    }else if(timeTabelate == timeReal) {
                        realtimeStatus.add(RealtimeStatus.ON_TIME);
                    }else if(timeTabelate < timeReal)
                    {
                        realtimeStatus.add(RealtimeStatus.DELAYED);
                    }
                }
                if (routeToDraw.getTransitLegs().get(0).getTransitDetailsList().size() > 1 && routeToDraw.getTransitLegs().get(0).getTransitDetailsList().get(1).getDepartureTime().getRealtime() != null)
                {
                    times.add(TimeUtils.getTimeStringNormal((int) ((routeToDraw.getTransitLegs().get(0).getTransitDetailsList().get(1).getDepartureTime().getRealtime().getTime() - new Date().getTime()) / 1000)));
                    timeReal = (int) ((routeToDraw.getTransitLegs().get(0).getTransitDetailsList().get(1).getDepartureTime().getRealtime().getTime() - new Date().getTime()) / 1000);
                    timeTabelate = (int) ((routeToDraw.getTransitLegs().get(0).getTransitDetailsList().get(1).getDepartureTime().getDate().getTime() - new Date().getTime()) / 1000);

                    if(timeTabelate > timeReal)
                    {
                        realtimeStatus.add(RealtimeStatus.AHEAD);
                    }else if(timeTabelate == timeReal) {
                        realtimeStatus.add(RealtimeStatus.ON_TIME);
                    }else if(timeTabelate < timeReal)
                    {
                        realtimeStatus.add(RealtimeStatus.DELAYED);
                    }

                }
                if (routeToDraw.getTransitLegs().get(0).getTransitDetailsList().size() > 2 && routeToDraw.getTransitLegs().get(0).getTransitDetailsList().get(2).getDepartureTime().getRealtime() != null)
                {
                    TimeUtils.getTimeStringNormal((int) ((routeToDraw.getTransitLegs().get(0).getTransitDetailsList().get(2).getDepartureTime().getRealtime().getTime() - new Date().getTime()) / 1000));
                    times.add(TimeUtils.getTimeStringNormal((int) ((routeToDraw.getTransitLegs().get(0).getTransitDetailsList().get(2).getDepartureTime().getRealtime().getTime() - new Date().getTime()) / 1000)));
                    timeReal = (int) ((routeToDraw.getTransitLegs().get(0).getTransitDetailsList().get(2).getDepartureTime().getRealtime().getTime() - new Date().getTime()) / 1000);
                    timeTabelate = (int) ((routeToDraw.getTransitLegs().get(0).getTransitDetailsList().get(2).getDepartureTime().getDate().getTime() - new Date().getTime()) / 1000);
                    if(timeTabelate > timeReal)
                    {
                        realtimeStatus.add(RealtimeStatus.AHEAD);
                    }else if(timeTabelate == timeReal) {
                        realtimeStatus.add(RealtimeStatus.ON_TIME);
                    }else if(timeTabelate < timeReal)
                    {
                        realtimeStatus.add(RealtimeStatus.DELAYED);
                    }
                }
            }
        }
    }

    /**
     * Starts directions without buying. It reports the start to the audit service; on success it
     * stores the new trip id and opens TripActivity in follow mode with the bottom sheet's
     * departure time. finishAffinity then closes this activity and those below it in the task with
     * the same affinity.
     */
    @Override
    public void followTrip()
    {
        if (mFirebaseAnalytics != null)
        {
            mFirebaseAnalytics.logEvent("directionsTrip_started", new Bundle());
        }

        loadingLayout.setVisibility(View.VISIBLE);
        TripAudit_WS tripAudit_ws = new TripAudit_WS();
        tripAudit_ws.sendTripDirectionsStarted(FirebaseAuth.getInstance().getCurrentUser().getUid(), route, scheduleId, TripDetailsActivity.this, new TripAudit_WS.AuditListener()
        {
            @Override
            public void tripRegistered(TripAudit_WS.NewTripDetails newTripDetails, String direction)
            {
                if (getApplicationContext() != null)
                {
                    loadingLayout.setVisibility(View.GONE);
                    route.setUserTripId(newTripDetails.getTripId());

                    if (!isFinishing())
                    {

                        Intent intent = new Intent(getApplicationContext(), TripActivity.class);
                        intent.putExtra(TripActivity.TRIP_EXTRA, TripActivity.TRIP_FOLLOW);
                        intent.putExtra(EXTRA_DEP_TIME, tripBottomSheetFrag.getDepartureTime().getTime());
                        startActivity(intent);
                        finishAffinity();
                    }
                }
            }

            @Override
            public void tripNotRegistered(String direction)
            {
                // The error dialog appears only while the activity is between onResume and
                // onPause; at other times the failure is dropped silently.
                if (!mIsStateAlreadySaved)
                {
                    if (getApplicationContext() != null)
                    {
                        loadingLayout.setVisibility(View.GONE);

                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(TripDetailsActivity.this, R.style.MyCustomMaterialTheme));
                        builder.setCancelable(false);
                        builder.setTitle(getString(R.string.error_ocurred_title));
                        builder.setMessage(getString(R.string.error_ocurred_message));
                        builder.setPositiveButton(R.string.ok, (dialog, which) ->
                        {
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                }
            }
        });
    }

    /**
     * Fragments read the launching intent's extras through this.
     */
    @Override
    public Bundle getArguments()
    {
        return getIntent().getExtras();
    }

    @Override
    public View getOptionsLayout()
    {
        return optionsLayout;
    }

    /**
     * Entry point of the buy button. Anonymous users are sent to registration first with request
     * 150. Otherwise, when the last known location is farther than the trip_far_limit value from
     * the first leg's start and departure is under an hour away, a warning dialog with action 4
     * replaces buying. Example: departure in 40 minutes gives 2400 s, below 3600, and triggers it;
     * a departure already past gives a negative value and also triggers it. Without a known
     * location the check is skipped.
     */
    private void checkLocationDistance()
    {
        if (FirebaseAuth.getInstance().getCurrentUser().isAnonymous())
        {
            Intent intent = new Intent(TripDetailsActivity.this, RegisterActivity.class);
            intent.putExtra("assignAnonymous", true);
            startActivityForResult(intent, 150, ActivityOptions.makeCustomAnimation(TripDetailsActivity.this, R.anim.slide_up_faster, R.anim.fade_none).toBundle());
        } else
        {
            MyLocation currentLocation = Utils.getLastLocation(this, false);
            if (currentLocation != null && currentLocation.distanceTo(Utils.parseLatLngToLocation(route.getLegs().get(0).getFrom())) > getResources().getInteger(R.integer.trip_far_limit))
            {
                long secondsDifference;
                if (scheduleId != null && !scheduleId.equals(""))
                {
                    secondsDifference = ((route.getTransitLegs().get(0).getTransitDetailsForId(scheduleId).getDepartureTime().getDateWithTz().getTime() - System.currentTimeMillis()) / 1000);
                } else
                {
                    secondsDifference = ((route.getLegs().get(0).getDepartureTime().getDateWithTz().getTime() - System.currentTimeMillis()) / 1000);
                }

                if (secondsDifference < 3600)
                {
                    showLocationFarAway();
                    return;
                }
            }
            buy();
        }
    }

    /**
     * True when the first leg departs more than 3600 s from now. For example, 90 minutes ahead
     * gives 5400 s, so the trip is scheduled rather than started; exactly one hour ahead is not.
     */
    private boolean isToSchedule()
    {
        boolean toSchedule = false;
        long secondsDifference = ((route.getLegs().get(0).getDepartureTime().getDateWithTz().getTime() - System.currentTimeMillis()) / 1000);
        if (secondsDifference > 3600)
        {
            toSchedule = true;
        }

        return toSchedule;
    }

    /**
     * Button labels read go or buy depending on whether the trip is to-go. The positive button
     * reports action 4, which buys anyway.
     */
    private void showLocationFarAway()
    {
        DefaultDialogFragment dialog = DefaultDialogFragment.newInstance(true, getString(route.isToGo() ? R.string.go : R.string.buy), getString(R.string.cancel), R.mipmap.bg_far_location, getString(R.string.location_far_trip_starts), getString(route.isToGo() ? R.string.go_anyway : R.string.buy_anyway), 4);
        dialog.setCancelable(false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.isDestroyed())
        {
            // Pending transactions run first, so a dialog shown moments ago can be found by tag
            // and dismissed. This keeps at most one dialog under this tag.
            fragmentManager.executePendingTransactions();
            Fragment prev = fragmentManager.findFragmentByTag("defaultDialogFragment");
            if (prev != null)
            {
                ((DialogFragment) prev).dismiss();
            }

            dialog.show(fragmentManager, "defaultDialogFragment");
        }
    }

    /**
     * Runs after every route present is registered. Trips departing within an hour get the
     * start-right-away dialog (action 0); later ones get the scheduled confirmation for the first
     * leg's departure (action 3).
     */
    private void showTripConfirmedDialog()
    {

        if (!isToSchedule())
        {
            showStartTripDialog();
        }else
        {
            showScheduledConfirmed(route.getLegs().get(0).getDepartureTime().getCalendar());
        }

    }

    private void showStartTripDialog()
    {
        DefaultDialogFragment dialog = DefaultDialogFragment.newInstance(true, getString(R.string.lets_go), "", R.mipmap.bg_start_trip, getString(R.string.hoorray), getString(R.string.start_right_away), 0);
        dialog.setCancelable(false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.isDestroyed() )
        {
            fragmentManager.executePendingTransactions();
            Fragment prev = fragmentManager.findFragmentByTag("defaultDialogFragment");
            if (prev != null)
            {
                ((DialogFragment) prev).dismiss();
            }

            dialog.show(fragmentManager, "defaultDialogFragment");
        }
    }

    /**
     * Shows the scheduled confirmation with the date and time formatted in the departure
     * calendar's own time zone, so the shown time follows that time zone. It then adds a calendar
     * event, first asking for read and write calendar permission with request 555 when either is
     * missing; in that case the event is added from onRequestPermissionsResult.
     */
    private void showScheduledConfirmed(Calendar calendar)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        sdf.setTimeZone(calendar.getTimeZone());

        SimpleDateFormat sdfDate = new SimpleDateFormat("MMMM dd, yyyy");
        sdfDate.setTimeZone(calendar.getTimeZone());

        String currentTime = sdf.format( calendar.getTime() );
        String currentDate = sdfDate.format( calendar.getTime() );

        long reminderTime = -1;
        for (int i = 0; reminderTime == -1 && i < notifications.getUpcomingTripReminders().size(); i++)
        {
            if (notifications.getUpcomingTripReminders().get(i) > 0 &&
            calendar.getTimeInMillis() - notifications.getUpcomingTripReminders().get(i) * 1000 >= System.currentTimeMillis())
            {
                reminderTime = notifications.getUpcomingTripReminders().get(i);
            }
        }

        DefaultDialogFragment dialog = DefaultDialogFragment
                .newInstance(true, getString(R.string.ok),
                        "", R.mipmap.bg_start_trip, getString(R.string.hoorray), String.format(getString(R.string.scheduled_msg), getString(R.string.your_trip_starts), currentDate, currentTime), 3);
        dialog.setCancelable(false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (!fragmentManager.isDestroyed())
        {
            fragmentManager.executePendingTransactions();
            Fragment prev = fragmentManager.findFragmentByTag("defaultDialogFragment");
            if (prev != null)
            {
                ((DialogFragment) prev).dismiss();
            }
            dialog.show(fragmentManager, "defaultDialogFragment");
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(TripDetailsActivity.this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
                    555);
        } else
        {
            addCalendarEvent();
        }
    }

    /**
     * Event start and end come from the first and last transit legs for scheduled long routes, or
     * from the first and last legs otherwise. Title and location use a place's primary text when
     * that place is set, else the plain origin and destination strings. The stored reminder
     * offsets are passed along.
     */
    private void addCalendarEvent()
    {
        CalendarEvents.addCalendarEvent(this, (scheduleId != null && !scheduleId.equals("") ?
                        route.getTransitLegs().get(0).getDepartureTime().getDateWithTz().getTime() : route.getLegs().get(0).getDepartureTime().getDateWithTz().getTime()),
                (scheduleId != null && !scheduleId.equals("") ?
                        route.getTransitLegs().get(route.getTransitLegs().size() - 1).getArrivalTime().getDateWithTz().getTime() : route.getLegs().get(route.getLegs().size() - 1).getArrivalTime().getDateWithTz().getTime()),
                String.format(getString(R.string.calendar_title_msg), route.getFromPlace() != null ? route.getFromPlace().primaryText() : route.getOrigin(), route.getToPlace() != null ? route.getToPlace().primaryText() : route.getDestination()),
                notifications.getUpcomingTripReminders(), route.getFromPlace() != null ? route.getFromPlace().primaryText() : route.getOrigin());
    }

    /**
     * Logs the cancellation and builds a non-cancellable dialog, shown through showAlertDialog so
     * it waits for onResume when hidden. Exceptions are only logged.
     */
    public void showPaymentCanceled(boolean clicked) {
        try {
            Bundle b = new Bundle();
            b.putString("message", "Cancelled");
            mFirebaseAnalytics.logEvent("paymentProcessed", b);
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.payment_cancel_title));
            builder.setMessage(getString(R.string.payment_cancelled_msg));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });
            alertDialog = builder.create();
            showAlertDialog(alertDialog);
        } catch (Exception e) {
            Log.d(TAG, "Exception on "+ e.getMessage());
        }
    }

    /**
     * Defers the dialog when no instance of this activity is visible. onResume later shows the
     * alertDialog field, which showPaymentCanceled set to the same dialog.
     */
    private void showAlertDialog(AlertDialog alertDialog)
    {
        if (!isVisible)
        {
            mPendingShowAlertDialog = true;
        }else
        {
            alertDialog.show();
        }
    }

    /**
     * Server-provided title and message replace the default text only when both entries exist and
     * are non-empty, and then the action is fixed to 1, retry registration. Otherwise the given
     * action is used. Nothing is shown once the activity is finishing.
     */
    private void showPaymentNotConfirmed(int action, String[] messages)
    {
        if (!isFinishing())
        {
            DefaultDialogFragment dialog;

            if(messages != null)
            {
                if(messages[0] != null && !messages[0].isEmpty()&& messages[1] != null && !messages[1].isEmpty())
                {
                    dialog = DefaultDialogFragment.newInstance(true, null, getString(R.string.cancel), R.mipmap.bg_payment_not_accepted, messages[0], messages[1], 1);
                }
                else
                {
                    dialog = DefaultDialogFragment.newInstance(true, null, getString(R.string.cancel), R.mipmap.bg_payment_not_accepted, getString(R.string.payment_not_confimed_title), "", action);
                }
            }else
            {
                dialog = DefaultDialogFragment.newInstance(true, null, getString(R.string.cancel), R.mipmap.bg_payment_not_accepted, getString(R.string.payment_not_confimed_title), "", action);
            }


            dialog.setCancelable(false);
            FragmentManager fragmentManager = getSupportFragmentManager();
            if (!fragmentManager.isDestroyed())
            {
                fragmentManager.executePendingTransactions();
                Fragment prev = fragmentManager.findFragmentByTag("defaultDialogFragment");
                if (prev != null)
                {
                    ((DialogFragment) prev).dismiss();
                }

                dialog.show(fragmentManager, "defaultDialogFragment");
            }
        }
    }

    /**
     * Error dialog for a failed Google Pay pass. It is added with commitAllowingStateLoss, which
     * permits committing after state is saved, at the risk of losing the dialog on restore.
     */
    private void showGooglePayNotAdded(int action){
        if (getApplicationContext() != null)
        {
            DefaultDialogFragment dialog = DefaultDialogFragment.newInstance(true, getString(R.string.please_try_again), getString(R.string.cancel), R.mipmap.bg_payment_not_accepted, getString(R.string.something_went_wrong), getString(R.string.error_add_google_pay), action);
            dialog.setCancelable(false);
            if (!getSupportFragmentManager().isDestroyed())
            {
                FragmentManager fragmentManager = getSupportFragmentManager();
                fragmentManager.executePendingTransactions();
                Fragment prev = fragmentManager.findFragmentByTag("defaultDialogFragment");
                if (prev != null)
                {
                    ((DialogFragment) prev).dismiss();
                }
                getSupportFragmentManager().beginTransaction().add(dialog, "TravelCardsBottomSheet").commitAllowingStateLoss();
            }
        }
    }

    /**
     * Positive-button router for DefaultDialogFragment actions: 0 starts now, 1 retries
     * registration, 2 tries buying again, 3 confirms a scheduled trip and 4 buys despite being far
     * away.
     */
    @Override
    public void onPositiveClick(int action)
    {
        switch (action)
        {
            // Start right away clears ticketWaitingForAction so onDestroy no longer saves the trip
            // as scheduled. It then runs the same permission and GPS checks as the start button,
            // but on the buy path.
            case 0:
                ticketWaitingForAction = false;
                estado = 1;
                saveClick = true;
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    mLocationPermGranted = true;
                }

                if (mLocationPermGranted)
                {
                    LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    final boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                    startTripBuy = true;
                    if (!gpsEnabled)
                    {
                        enableLocationDialog(mLocationPermGranted);
                    } else
                    {
                        if (gpsDialog != null && gpsDialog.isShowing()) gpsDialog.dismiss();
                        checkLocationConfiguration();
                    }
                } else
                {
                    enableLocationDialog(mLocationPermGranted);
                }
                break;
            case 1:


                // Retrying registers the outgoing trip when it is not yet registered, and the
                // listener chains the return; otherwise only the return is registered here.
                loadingLayout.setVisibility(View.VISIBLE);
                TripAudit_WS tripAudit_ws = new TripAudit_WS();
                if (route.getBoughtTripTimestamp() == -1)
                {
                    tripAudit_ws.registerTrip(FirebaseAuth.getInstance().getCurrentUser().getUid(), route, scheduleId, bookingId, "outgoing", paymentDetails, promoCodeUsageId, TripDetailsActivity.this, auditListener, null);
                } else if(returnRoute != null)
                {
                    tripAudit_ws.registerTrip(FirebaseAuth.getInstance().getCurrentUser().getUid(), returnRoute, returnScheduleId, bookingId, "return", paymentDetails, promoCodeUsageId, TripDetailsActivity.this, auditListener, null);
                }

                break;
            // Simulates a tap on the buy button, re-entering checkLocationDistance with all its
            // checks.
            case 2:
                buyTV.performClick();
                break;
            // Schedules reminders for the trip, opens the main screen on its scheduled view and
            // closes this task's activities with finishAffinity.
            case 3:
                scheduleNotifications();
                Intent intent = new Intent(TripDetailsActivity.this, MainActivity.class);
                intent.putExtra("isScheduled", true);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finishAffinity();
                break;
            case 4:
                if (mFirebaseAnalytics != null)
                {
                    mFirebaseAnalytics.logEvent("farFromOrigin_bought", new Bundle());
                }
                buy();
                break;
        }
    }

    /**
     * When fine location is missing, requests it with REQUEST_GPS_LOCATION_PERMISSION and returns
     * false. When it is already granted, records the grant, arms the buy start if that flow began
     * it, and returns true.
     */
    private boolean checkAndRequestPermissions()
    {
        List<String> listPermissionsNeeded = new ArrayList<>();

        int backgroundPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (backgroundPermission != PackageManager.PERMISSION_GRANTED)
        {

            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);

        } else if (backgroundPermission == PackageManager.PERMISSION_GRANTED)
        {
            mLocationPermGranted = true;
            if(saveClick)
            {
                startTripBuy = true;
            }
        }

        if (!listPermissionsNeeded.isEmpty())
        {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_GPS_LOCATION_PERMISSION);
            return false;
        }
        return true;
    }

    /**
     * Checks the device location settings against a request built from user preferences, with
     * defaults of 10000 ms interval, 5000 ms fastest interval and priority 100, the high-accuracy
     * value. When the settings are satisfied, dialogStartTrip runs. When the settings client
     * reports RESOLUTION_REQUIRED, the system dialog opens with request 111, handled in
     * onActivityResult. Other failures do nothing.
     */
    private void checkLocationConfiguration()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Preferences store these values as strings, so they are parsed here before being applied
        // to the request.
        int updateInterval = Integer.parseInt(prefs.getString(getString(R.string.interval_filter), "10000"));
        int fastUpdateInterval = Integer.parseInt(prefs.getString(getString(R.string.fast_interval_filter), "5000"));
        String priority = prefs.getString(getString(R.string.priority_filter), String.valueOf(100));

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS)
        {
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(updateInterval);
            mLocationRequest.setFastestInterval(fastUpdateInterval);
            mLocationRequest.setPriority(Integer.parseInt(priority));

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(getApplicationContext()).checkLocationSettings(builder.build());

            task.addOnSuccessListener(locationSettingsResponse -> dialogStartTrip());

            task.addOnFailureListener(e ->
            {
                if (((ApiException) e).getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED)
                {
                    e.printStackTrace();
                    ResolvableApiException apiException = (ResolvableApiException) e;
                    try
                    {
                        apiException.startResolutionForResult(TripDetailsActivity.this, 111);
                    } catch (IntentSender.SendIntentException ex)
                    {
                    }
                }
            });

        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS)
        {
            // The Huawei branch mirrors the Play services branch with the HMS location classes and
            // the same request 111.
            com.huawei.hms.location.LocationRequest mLocationRequest;
            {
                mLocationRequest = com.huawei.hms.location.LocationRequest.create();
                mLocationRequest.setInterval(updateInterval);
                mLocationRequest.setFastestInterval(fastUpdateInterval);
                mLocationRequest.setPriority(Integer.parseInt(priority));
            }

            com.huawei.hms.location.LocationSettingsRequest.Builder builder = new com.huawei.hms.location.LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);

            com.huawei.hmf.tasks.Task<com.huawei.hms.location.LocationSettingsResponse> task = com.huawei.hms.location.LocationServices.getSettingsClient(getApplicationContext()).checkLocationSettings(builder.build());

            task.addOnSuccessListener(locationSettingsResponse -> dialogStartTrip());

            task.addOnFailureListener(e ->
            {
                if (((com.huawei.hms.common.ApiException) e).getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED)
                {
                    e.printStackTrace();
                    com.huawei.hms.common.ResolvableApiException apiException = (com.huawei.hms.common.ResolvableApiException) e;
                    try
                    {
                        apiException.startResolutionForResult(TripDetailsActivity.this, 111);
                    } catch (IntentSender.SendIntentException ex)
                    {
                    }
                }
            });
        }
    }

    /**
     * Starts location tracking, then continues the flow that began the attempt. The scheduled path
     * asks for confirmation; on yes it removes the saved trip and its reminders and opens
     * TripActivity. The buy path subscribes the topics, opens TripActivity directly and closes the
     * task's activities. With neither flag set, only the service starts.
     */
    private void dialogStartTrip()
    {
        startMyLocationService();
        if (startTripScheduled)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setMessage(R.string.start_trip_confirmation)
                    .setTitle(R.string.start_trip)
                    .setPositiveButton(R.string.yes, (dialog, id) ->
                    {
                        TripPersistence_DAL.removeScheduledTrip(getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE), route);
                        removeTripNotifications();
                        TripPersistence_DAL.subscribeRouteTopics(route, getSharedPreferences(TripPersistence_DAL.TOPICS_SUBSCRIBED_PREFS, Context.MODE_PRIVATE), TripDetailsActivity.this, false);

                        Intent intent = new Intent(TripDetailsActivity.this, TripActivity.class);
                        intent.putExtra(EXTRA_DEP_TIME, route.getDepartureTime().getDateWithTz().getTime());
                        intent.putExtra(TripActivity.TRIP_EXTRA, TripActivity.TRIP_BOUGHT);

                        mFirebaseAnalytics.logEvent("startTrip_tap", new Bundle());

                        startActivity(intent);
                        TripDetailsActivity.this.sendBroadcast(new Intent().setAction(ScheduledFragment.ACTION_START_SCHEDULED_TRIP));
                    })
                    .setNegativeButton(R.string.cancel, (dialog, id) -> {
                        // User cancelled the dialog
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else if(startTripBuy)
        {

            TripPersistence_DAL.subscribeRouteTopics(route, getSharedPreferences(TripPersistence_DAL.TOPICS_SUBSCRIBED_PREFS, Context.MODE_PRIVATE), TripDetailsActivity.this, false);

            Intent intent = new Intent(TripDetailsActivity.this, TripActivity.class);
            intent.putExtra(EXTRA_DEP_TIME, route.getDepartureTime().getDateWithTz().getTime());
            intent.putExtra(TripActivity.TRIP_EXTRA, TripActivity.TRIP_BOUGHT);

            startActivity(intent);
            finishAffinity();
        }
    }

    /**
     * Hands the service intent and the interval strings 10000 and 5000 to the place fragment,
     * which starts the service.
     */
    private void startMyLocationService()
    {
        placeFragment.startLocationService(myLocationService, null, this, "10000", "5000", false);
    }

    /**
     * Builds reminder times for the trip. The start time is the chosen schedule's first transit
     * departure or the first leg's departure, and each reminder offset in seconds, times 1000, is
     * subtracted from it. Only times not yet passed are kept; for example, a 10:00 start with
     * offsets 600 and 3600 at 09:30 keeps 09:50 and drops 09:00.
     */
    private TripNotifications_DTO getTripNotifications()
    {
        Date startTime;
        if (scheduleId != null && !scheduleId.equals(""))
        {
            startTime = route.getTransitLegs().get(0).getTransitDetailsForId(scheduleId).getDepartureTime().getDateWithTz();
        } else
        {
            startTime = route.getLegs().get(0).getDepartureTime().getDateWithTz();
        }

        TripNotifications_DTO tripNotifications = new TripNotifications_DTO();
        tripNotifications.setStartTime(startTime.getTime());
        List<Long> reminders = new ArrayList<>();

        for (int i = 0; i < notifications.getUpcomingTripReminders().size(); i++)
        {
            long notificationTime = startTime.getTime() - notifications.getUpcomingTripReminders().get(i) * 1000;
            if (System.currentTimeMillis() <= notificationTime)
            {
                reminders.add(notificationTime);
            }
        }
        tripNotifications.setReminders(reminders);

        return tripNotifications;
    }

    /**
     * Schedules one notification per remaining reminder, each with an id built from the start time
     * in seconds plus the reminder's index and the type ordinal, then saves the set. With no
     * remaining reminders, nothing is scheduled or stored.
     */
    private void scheduleNotifications()
    {
        TripNotifications_DTO tripNotifications = getTripNotifications();
        if (tripNotifications.getReminders().size() > 0)
        {
            for (int i = 0; i < tripNotifications.getReminders().size(); i++)
            {
                NotificationsUtils.scheduleNotification(this, tripNotifications.getStartTime(), tripNotifications.getReminders().get(i), (int) (tripNotifications.getStartTime() / 1000) + i + NotificationsUtils.NotificationType.TRIP_REMINDER.ordinal(), NotificationsUtils.NotificationType.TRIP_REMINDER);
            }
            NotificationsUtils.saveTripNotifications(tripNotifications, this);
        }
    }

    /**
     * Cancels the trip's reminders only when some are still ahead and the set was saved before,
     * then removes the saved set.
     */
    private void removeTripNotifications()
    {
        TripNotifications_DTO tripNotifications = getTripNotifications();
        if (tripNotifications.getReminders().size() > 0 && NotificationsUtils.hasTripNotifications(this, tripNotifications))
        {
            for (int i = 0; i < tripNotifications.getReminders().size(); i++)
            {
                NotificationsUtils.cancelNotification(this, tripNotifications.getStartTime(), NotificationsUtils.NotificationType.TRIP_REMINDER, tripNotifications.getReminders().get(i), (int) (tripNotifications.getStartTime() / 1000) + i);
            }
            NotificationsUtils.removeTripNotifications(this, tripNotifications);
        }
    }

    /**
     * Only action 3 has a negative path: it goes to the main screen's scheduled view without
     * scheduling reminders.
     */
    @Override
    public void onNegativeClick(int action)
    {
        if (action != -1)
        {
            switch (action)
            {
                case 3:
                    Intent intent = new Intent(TripDetailsActivity.this, MainActivity.class);
                    intent.putExtra("isScheduled", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finishAffinity();
                    break;
            }
        }
    }

    @Override
    public Toolbar getToolBar()
    {
        return null;
    }

    @Override
    public boolean isWifiConnected()
    {
        return this.isConnected;
    }

    /**
     * Non-cancellable offline notice; failures while building it are only logged.
     */
    @Override
    public void showNoConnectionDialog()
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.no_wifi_title));
            builder.setMessage(getString(R.string.no_wifi));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            Log.d(TAG, "Exception on "+ e.getMessage());
        }
    }

    @Override
    public boolean onlyDirections()
    {
        return onlyDirections;
    }

    /**
     * Request 555 adds the calendar event once both calendar permissions are granted. The location
     * request starts from an assumed grant that each returned result overwrites. On a grant it
     * arms the start flag matching the button that began the flow. After either request, a
     * recorded location grant continues to the settings check; without one, a flow begun from the
     * start-right-away dialog shows that dialog again.
     */
    @Override
    public void onRequestPermissionsResult(int  requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode)
        {
            case 555:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED)
                {
                    if (ContextCompat.checkSelfPermission(TripDetailsActivity.this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
                    {
                        // Permission Granted
                        addCalendarEvent();
                    }
                }
                break;

            case REQUEST_GPS_LOCATION_PERMISSION :
                Map<String, Integer> perms = new HashMap<>();
                // The default entry is overwritten by the returned results. With an empty result
                // array the loop is skipped and no grant is recorded.
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);

                if (grantResults.length > 0)
                {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);

                    if (perms.get(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        mLocationPermGranted = true;

                        if(saveClick)
                        {
                            startTripBuy = true;
                        }else if(saveClickScheduled)
                        {
                            startTripScheduled = true;
                        }
                    }
                }
                break;
        }

        if(mLocationPermGranted)
        {
            checkLocationConfiguration();
        }else if(estado == 1)
        {
            showStartTripDialog();
        }

    }

    /**
     * Routes the results of the buy screens, the next-trips picker, the location-settings
     * resolution (111) and the registration or sign-in screens (150, 151).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == BUY_REQUEST_CODE)
        {
            if (resultCode == RESULT_OK)
            {
                if (data != null)
                {
                    if (data.hasExtra("success") && data.getBooleanExtra("success", false))
                    {
                        loadingLayout.setVisibility(View.VISIBLE);
                        // Booking of a scheduled long route. The return schedule and route come
                        // from the result when it carries them; otherwise the return is dropped
                        // from the view model and a two-page pager is rebuilt. The booking JSON is
                        // decoded and the scheduled confirmation shown for the chosen departure.
                        // Setting ticketWaitingForAction makes onDestroy save the trip.
                        if (scheduleId != null && !scheduleId.equals(""))
                        {
                            ticketWaitingForAction = true;
                            SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
                            RouteViewModel routeViewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
                            if (data.hasExtra("returnScheduleId"))
                            {
                                returnScheduleId = data.getStringExtra("returnScheduleId");
                                returnRoute = routeViewModel.getReturnRoute();
                            }else
                            {
                                routeViewModel.setReturnRoute(null);
                                if(tripBottomSheetFrag.getPagerAdapter().getCount() == 2) tripBottomSheetFrag.setupViewPager ();
                            }

                            if (data.hasExtra(EXTRA_ROUTE))
                            {
                                route = routeViewModel.getRoute();
                            }
                            bookingId = data.getStringExtra("bookingId");
                            // Double-brace initializer: the anonymous Booking_DTO decodes itself
                            // from the returned JSON while it is built. A malformed string leaves
                            // it undecoded and prints the error.
                            booking = new Booking_DTO()
                            {
                                {
                                    try
                                    {
                                        decode(new JSONObject(data.getStringExtra("booking")));
                                    } catch (JSONException e1)
                                    {
                                        e1.printStackTrace();
                                    }
                                }
                            };

                            showScheduledConfirmed(route.getTransitLegs().get(0).getTransitDetailsForId(scheduleId).getDepartureTime().getCalendar());
                        } else
                        {
                            // Paid trip: keeps the payment, the promo code usage and the claimed
                            // offers, then registers the outgoing trip; auditListener chains the
                            // return.
                            paymentDetails = data.getParcelableExtra(ConfirmationActivity.PAYMENT_DETAILS_EXTRA);
                            promoCodeUsageId = data.hasExtra("promoCodeUsageId") ?
                                    data.getStringExtra("promoCodeUsageId") :
                                    null;

                            ArrayList<ClaimedOffersAndRewards_DTO> offer;

                            if(data.hasExtra("offersID"))
                            {
                                offer = data.getParcelableArrayListExtra("offersID");
                            }else
                            {
                                offer = null;
                            }

                            if(offer != null)
                            {
                                // Each offer becomes an object with its campaign offer id, plus
                                // giftId when it is not -1 and discountedTickets when present,
                                // appended to objectOffers.
                                for (ClaimedOffersAndRewards_DTO rewards : offer)
                                {
                                    try {
                                        JSONObject object = new JSONObject();
                                        object.put("campaignOfferId", rewards.getCampaignOfferIid());

                                        if(rewards.getGiftId() != -1)
                                        {
                                            object.put("giftId", rewards.getGiftId());
                                        }
                                        if(rewards.getDiscountedTickets() != null)
                                        {
                                            object.put("discountedTickets", rewards.getDiscountedTickets());
                                        }


                                        objectOffers.put(object);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            TripAudit_WS tripAudit_ws = new TripAudit_WS();
                            tripAudit_ws.registerTrip(FirebaseAuth.getInstance().getCurrentUser().getUid(), route, scheduleId, bookingId, "outgoing", paymentDetails, promoCodeUsageId, TripDetailsActivity.this, auditListener, objectOffers != null ? objectOffers : null);
                        }
                    } else
                    {
                        // A failed purchase shows the retry-buy dialog with action 2, using the
                        // server strings when the result carries them.
                        showPaymentNotConfirmed(2, data.hasExtra("strings") ? data.getStringArrayExtra("strings") : null);
                    }
                }
            } else if (resultCode != RESULT_CANCELED)
            {
                // RESULT_CANCELED is silent; any other non-OK result reports the payment as not
                // confirmed.
                showPaymentNotConfirmed(2, null);
            }
        } else if (requestCode == NEXT_TRIPS_CODE)
        {

            // The chosen schedule and leg go through assignRoute, which stores them for the right
            // direction and updates the title and price.
            if (resultCode == RESULT_OK)
            {

                scheduleId = data.getStringExtra("scheduleId");
                legIndex = data.getIntExtra("LEG", 0);
                boolean isReturn = data.getBooleanExtra("isReturn", false);

                Log.d(TAG, "onActivityResult: Schedule Id changed to: " + scheduleId);

                assignRoute(scheduleId, legIndex, isReturn);
            }
        }else if (requestCode == 111)
        {
            // Location-settings resolution. Cancelling during the buy flow offers the start dialog
            // again. Accepting starts tracking and continues the scheduled or buy start; the buy
            // path uses the bottom sheet's departure time rather than the route's.
            Log.d(TAG, "request location result");
            if (resultCode == RESULT_CANCELED)
            {
                Log.d(TAG, "onActivityResult: REQUEST LOCATION CANCELLED");
                if (startTripBuy)
                    showStartTripDialog();
            } else if (resultCode == RESULT_OK)
            {
                Log.d(TAG, "onActivityResult: REQUEST LOCATION RESOLVED");
                startMyLocationService();
                if(startTripScheduled)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
                    builder.setMessage(R.string.start_trip_confirmation)
                            .setTitle(R.string.start_trip)
                            .setPositiveButton(R.string.yes, (dialog, id) ->
                            {
                                TripPersistence_DAL.removeScheduledTrip(getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE), route);
                                removeTripNotifications();
                                TripPersistence_DAL.subscribeRouteTopics(route, getSharedPreferences(TripPersistence_DAL.TOPICS_SUBSCRIBED_PREFS, Context.MODE_PRIVATE), TripDetailsActivity.this, false);

                                Intent intent = new Intent(TripDetailsActivity.this, TripActivity.class);
                                intent.putExtra(EXTRA_DEP_TIME, route.getDepartureTime().getDateWithTz().getTime());
                                intent.putExtra(TripActivity.TRIP_EXTRA, TripActivity.TRIP_BOUGHT);

                                mFirebaseAnalytics.logEvent("startTrip_tap", new Bundle());

                                startActivity(intent);
                                TripDetailsActivity.this.sendBroadcast(new Intent().setAction(ScheduledFragment.ACTION_START_SCHEDULED_TRIP));
                            })
                            .setNegativeButton(R.string.cancel, (dialog, id) -> {
                                // User cancelled the dialog
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else if(startTripBuy)
                {
                    TripPersistence_DAL.subscribeRouteTopics(route, getSharedPreferences(TripPersistence_DAL.TOPICS_SUBSCRIBED_PREFS, Context.MODE_PRIVATE), TripDetailsActivity.this, false);
                    Intent intent = new Intent(TripDetailsActivity.this, TripActivity.class);
                    intent.putExtra(EXTRA_DEP_TIME, tripBottomSheetFrag.getDepartureTime().getTime());
                    intent.putExtra(TripActivity.TRIP_EXTRA, TripActivity.TRIP_BOUGHT);
                    startActivity(intent);
                    finishAffinity();
                }
            }
        }else if (requestCode == 150 || requestCode == 151)
        {
            // Registration and sign-in can hand over to each other through the changeToSign and
            // changeToCreate actions. Any other OK result retries the buy checks and flags the
            // user as changed.
            if (resultCode == RESULT_OK)
            {
                if (data != null && data.getAction() != null && data.getAction().equals("changeToSign"))
                {
                    Intent intent = new Intent(TripDetailsActivity.this, SignInActivity.class);
                    intent.putExtra("assignAnonymous", true);
                    startActivityForResult(intent, 151, ActivityOptions.makeCustomAnimation(this, R.anim.slide_up_faster, R.anim.fade_none).toBundle());
                } else if (data != null && data.getAction() != null && data.getAction().equals("changeToCreate"))
                {
                    Intent intent = new Intent(TripDetailsActivity.this, RegisterActivity.class);
                    intent.putExtra("assignAnonymous", true);
                    startActivityForResult(intent, 150, ActivityOptions.makeCustomAnimation(this, R.anim.slide_up_faster, R.anim.fade_none).toBundle());
                } else
                {
                    checkLocationDistance();
                    ProfileUtils.userChanged = true;
                }
            }
        }
    }

    /**
     * Goes to the main screen's scheduled view and closes this task's activities with
     * finishAffinity.
     */
    @Override
    public void endTrip()
    {
        Intent intent = new Intent(TripDetailsActivity.this, MainActivity.class);
        intent.putExtra("isScheduled", true);
        startActivity(intent);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        finishAffinity();
    }

    /**
     * Peek height is the screen height in pixels minus 223dp converted to pixels; for example,
     * 2000 px with 223dp at 585 px gives 1415.
     */
    private int getPeekHeight()
    {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.heightPixels - (int)(Utils.convertDpToPixel(223));
    }

    /**
     * Same dimension as the peek height set on the next-trips sheet in onCreate, so the padding
     * matches the sheet.
     */
    private int getNextTripsPeekHeight()
    {
        return (int) getResources().getDimension(R.dimen.next_trips_bottom_peek);
    }

    /**
     * Map ready only loads the style; the route is drawn once the map reports it is loaded.
     */
    @Override
    public void onMapReady()
    {
        mapFragment.loadMapStyle();
    }

    @Override
    public void onMapLoaded()
    {
        mapLoaded = true;
        drawRoute();
    }

    @Override
    public void getPlace(Place_DTO.MyPlace place)
    {

    }

    @Override
    public void updateCompass(float bearing)
    {

    }

    @Override
    public Street_DTO getStreet(int legIndex)
    {
        return null;
    }

    @Override
    public void showStopTrips(NearbyStop_DTO stop, boolean fromTripPage)
    {
    }

    @Override
    public void onMarkerClick()
    {

    }

    /**
     * Tapping the map hides a collapsed or expanded main sheet. It brings the sheet back collapsed
     * from any other state, unless next trips are showing.
     */
    @Override
    public void onMapClick()
    {
        if(behavior.getState() == BottomSheetBehavior.STATE_COLLAPSED || behavior.getState() == BottomSheetBehavior.STATE_EXPANDED)
        {
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }else
        {
            if (!showingNextTrips) behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    @Override
    public void onMapLongClick()
    {

    }

    @Override
    public void onCameraMove(boolean hasGesture)
    {

    }

    @Override
    public void onCameraIdle()
    {

    }

    @Override
    public void onInfoWindowClick(int legIndex)
    {
    }

    @Override
    public void onNextTripsReady() {}

    /**
     * Location requests from other components go through the same permission check.
     */
    @Override
    public void turnLocation()
    {
        checkAndRequestPermissions();
    }

    @Override
    public void onShow()
    {

    }

    @Override
    public void onClickMicromobility(Micromobility_DTO micro)
    {

    }

    @Override
    public void onClickEndMicromobility(EndRideInfo_DTO.Location endLocation)
    {

    }

    @Override
    public void onClickPolyline(int polyIndex)
    {
    }

    /**
     * Dismisses the given dialog and, when the start-right-away flow began this, offers that
     * dialog again.
     */
    @Override
    public void dismissDialog(AlertDialog dialog) {
        dialog.dismiss();

        if(saveClick)
        {
            showStartTripDialog();
        }

    }

    /**
     * Closes the next-trips sheet first; otherwise clears the shared routes before leaving with
     * the slide-back animation.
     */
    @Override
    public void onBackPressed()
    {

        if (showingNextTrips)
        {
            nextTripsBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            return;
        }
        mFirebaseAnalytics.logEvent("routeDetail_back", new Bundle());

        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel routeViewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
        routeViewModel.setRoute(null);
        routeViewModel.setReturnRoute(null);

        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void openStops() {

    }

    /**
     * Tracks whether finishReceiver is registered, from onResume until onDestroy.
     */
    private boolean isFinishReceiverRegistered = false;
    /**
     * Closes this screen with the slide-back animation when FINISH_ACTIVITY_ACTION is broadcast.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if(action.equals(FINISH_ACTIVITY_ACTION))
            {
                TripDetailsActivity.this.finish();
                TripDetailsActivity.this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }
    };

    /**
     * Opens the next-trips sheet anchored for one leg and draws that leg's departures with camera
     * tracking enabled.
     */
    @Override
    public void seeMore(boolean isBuyScheduled, int legIndex)
    {
        nextTripsBottomSheetFrag.setLayout(isBuyScheduled, legIndex);
        // anchored state
        nextTripsBehavior.setState(BottomSheetBehavior.STATE_HALF_EXPANDED);
        Route_DTO routeToDraw = tripBottomSheetFrag.isReturnSelected() ? returnRoute : route;
        updateNextTripsLayout(routeToDraw, legIndex, true);
    }

    /**
     * True while the next-trips sheet is expanded or anchored. The back actions, map taps and
     * main-sheet callbacks all check it before acting.
     */
    private boolean showingNextTrips = false;

    /**
     * Collects every departure of the given leg that has a vehicle position and has not departed
     * by its realtime status. Each one becomes a bus marker with its polyline, position, status
     * and indexes. With defaultLayout, the leg polyline and those departures' complete polylines
     * are given to the camera tracker; realtime refreshes pass false and only update the markers.
     * The next-trips fragment then refreshes its schedules.
     */
    private void updateNextTripsLayout(Route_DTO routeToDraw, int legIndex, boolean defaultLayout)
    {
        // Get the real time status for the intermodal legs
        List<BusInfo_DTO> busInfos = new ArrayList<>();
        List<Polyline> polylines = new ArrayList<Polyline>()
        {{add(routeToDraw.getLegs().get(legIndex).getPolyline());}};

        List<RouteTransitDetails_DTO> details = routeToDraw.getLegs().get(legIndex).getTransitDetailsList();

        for (int j = 0; j < details.size(); j++)
        {
            RealtimeStatus realtimeStatus = RealtimeUtils.getRealtimeStatus(details.get(j).getDepartureTime());

            if (details.get(j).getVehiclePosition() != null && realtimeStatus != RealtimeStatus.DEPARTED_DELAYED_AHEAD && realtimeStatus != RealtimeStatus.DEPARTED_ON_TIME && realtimeStatus != RealtimeStatus.DEPARTED_SCHEDULED)
            {
                RouteTransitDetails_DTO details_dto = details.get(j);
                if (defaultLayout) polylines.add(details_dto.getCompletePolyline());

                busInfos.add(new BusInfo_DTO(details_dto.getCompletePolyline().getDecodedPolyline(), details_dto.getVehiclePosition(), details_dto.getDepartureTime(), RealtimeUtils.getRealtimeStatus(details_dto.getDepartureTime()), legIndex, j));
            }
        }

        if (defaultLayout)
        {
            mapFragment.userTrack(TrackUserSettings.transitDefault(polylines));
        }
        mapFragment.setRealtimeBusList(busInfos);

        if (nextTripsBottomSheetFrag != null) nextTripsBottomSheetFrag.updateSchedules();
    }
}
