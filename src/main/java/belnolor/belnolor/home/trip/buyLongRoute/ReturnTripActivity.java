/*
 * Lets the user pick a return trip for an outbound route held in the shared RouteViewModel.
 * onCreate reads that route, the search date, schedule id and leg from the intent, then either
 * posts a round-trip search or shows a return route passed in already. getRoutes sends the body
 * built by getRoundTripObject and parses the reply into routesList. setAdapter flattens each
 * route's first transit leg into rows, and tapping a row stores its route in the view model and
 * opens ReturnOptionsActivity. An OK result from that screen is passed back with schedule id,
 * route JSON and fare option index, and a connectivity receiver active between onResume and
 * onPause keeps isConnected, which gates every search, up to date.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.ReturnTripsAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.ReturnTrip_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.listeners.MainListener;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Schedule_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class ReturnTripActivity extends AppCompatActivity implements MainListener {

    /**
     * Intent extra key for the return search date in epoch milliseconds; when absent (read as -1)
     * the outbound departure time is used instead.
     */
    public static String EXTRA_TIME = "EXTRA_TIME";

    /**
     * Intent extra key; when false and no return schedule id is given, onCreate skips the first
     * search and builds rows from routesList as it stands.
     */
    public static String EXTRA_GET_ROUTES = "EXTRA_GET_ROUTES";
    public static final int RETURN_TRIP_CODE = 101;


    private final String TAG = ReturnTripActivity.class.getSimpleName();
    private Toolbar toolbar;
    private LinearLayout loadingLayout, arrowLayout, calendarLayout;
    private TextView msgTV, calendarTV;
    private RecyclerView tripsRV;
    private ReturnTripsAdapter adapter;

    /**
     * Rows shown in the list; setAdapter appends to this list and to transitDetailsList once per
     * schedule, so both grow in lockstep.
     */
    private List<ReturnTrip_DTO> returnTripsList;
    private List<RouteTransitDetails_DTO> transitDetailsList;
    /**
     * Starts true so the first search is tried before any broadcast arrives; checkConnection sets
     * it false when neither mobile nor Wi-Fi is connected.
     */
    private boolean isConnected = true;
    /**
     * Each connectivity broadcast re-runs checkConnection.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnection();

        }
    };
    /**
     * Keeps onResume and onPause from registering or unregistering the receiver twice.
     */
    private boolean isConnectionReceiverRegistered = false;
    /**
     * Id of the request in flight (its start time in ms as text), empty when none; callbacks with
     * another id are dropped, so only the latest date search updates the screen.
     */
    private String lastCall = "";
    /**
     * Return routes on screen; replaced by each search, or preset to the single returnRoute when
     * the intent carries "returnRoute".
     */
    private List<Route_DTO> routesList = new ArrayList<>();
    /**
     * Outbound route from the view model; supplies passenger ages, stops and the earliest date the
     * picker allows.
     */
    private Route_DTO route;
    private Date returnDate;
    private String scheduleId;
    private boolean getRoutesOnStart = true;
    private int legIndex;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Formats the date label in the default locale, as day name, day and short month.
     */
    final SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM");

    /**
     * Index into returnTripsList of the selected row, -1 for none; cleared before each search and
     * set by setAdapter when a row matches returnScheduleId.
     */
    private int selectedPos = -1;

    /**
     * Return chosen earlier and passed back in through the intent; with its schedule id present
     * onCreate shows it instead of searching, and setAdapter marks its row selected.
     */
    private Route_DTO returnRoute;
    private String returnScheduleId;

    /**
     * Sets isConnected from mobile and Wi-Fi state; while neither is connected it reschedules
     * itself every 5 seconds, so the flag recovers even without another broadcast. Any exception
     * is printed and leaves the flag as it was.
     */
    private void checkConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if ((cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED) || (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED)) {
                if (!isConnected) {
                    isConnected = true;
                    System.out.println("CONNECTED TO WIFI");
                }
            } else {
                isConnected = false;
                // Keep polling until a connection comes back
                new Handler().postDelayed(this::checkConnection, 5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Order matters here: route, returnDate and returnScheduleId must be read before the date
     * label, the hint and the first search use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_return_trip);

        // White status bar with the light-status-bar flag, so its icons are drawn dark and stay
        // visible.
        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.whiteColor));
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.GONE);

        arrowLayout = findViewById(R.id.arrowLayout);
        // The back arrow reports RESULT_CANCELED so the caller sees that no return trip was
        // chosen.
        arrowLayout.setOnClickListener(view -> {
            setResult(Activity.RESULT_CANCELED);

            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        // The factory wraps the RouteViewModel singleton, so this screen reads the same route
        // objects that earlier screens stored.
        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel viewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);

        route = viewModel.getRoute();
        // Only the presence of the extra is checked; the route itself comes from the view model
        // and becomes the sole entry of routesList.
        if (getIntent().hasExtra("returnRoute")) {
            returnRoute = viewModel.getReturnRoute();
            routesList = new ArrayList<>();
            routesList.add(returnRoute);
            returnScheduleId = getIntent().getStringExtra("returnScheduleId");

        }
        getRoutesOnStart = getIntent().getBooleanExtra(EXTRA_GET_ROUTES, true);
        long timeInMillis = getIntent().getLongExtra(EXTRA_TIME, -1);
        // -1 marks a missing extra; the outbound departure date then seeds the search.
        if (timeInMillis != -1) {
            returnDate = new Date(timeInMillis);
        } else {
            returnDate = route.getDepartureTime().getDateWithTz();
        }

        scheduleId = getIntent().getStringExtra("scheduleId");
        // Index into the outbound route's legs used by getRoundTripObject; defaults to 0.
        legIndex = getIntent().getIntExtra("LEG", 0);

        calendarLayout = findViewById(R.id.calendarLayout);
        calendarLayout.setOnClickListener(view -> {
            Log.d(TAG, "onClick: calendar");
            final Calendar calendar = Calendar.getInstance();

            calendar.setTime(returnDate);

            DatePickerDialog dateSelectDialog = new DatePickerDialog(ReturnTripActivity.this, (view12, year, month, dayOfMonth) -> {
                //Search trips for date
                Bundle params = new Bundle();
                mFirebaseAnalytics.logEvent("addReturn_tap", params);
                // Only the day changes; the hour and minute taken from returnDate stay as they
                // were.
                calendar.set(year, month, dayOfMonth);
                returnDate = calendar.getTime();
                calendarTV.setText(sdf.format(returnDate));
                // Each pick starts a new search, and its new lastCall makes any earlier reply be
                // ignored.
                getRoutes();
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            dateSelectDialog.show();
            // Days before the outbound departure cannot be picked, so the return never precedes
            // it.
            dateSelectDialog.getDatePicker().setMinDate(route.getDepartureTime().getDateWithTz().getTime());
        });
        calendarTV = findViewById(R.id.calendarTV);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(returnDate.getTime());
        calendarTV.setText(sdf.format(cal.getTime()));

        msgTV = findViewById(R.id.msgTV);
        // The hint only shows with more than one passenger.
        msgTV.setVisibility(route.getPassengersAge().size() > 1 ? View.VISIBLE : View.GONE);
        LinearLayoutManager layoutManagerForTrips = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        tripsRV = findViewById(R.id.tripsRV);
        tripsRV.setLayoutManager(layoutManagerForTrips);
        tripsRV.setHasFixedSize(true);
        tripsRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecorationVertical = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        // set the divider
        dividerItemDecorationVertical.setDrawable(getResources().getDrawable(R.drawable.shape_legs_divider));

        tripsRV.addItemDecoration(dividerItemDecorationVertical);

        // Searches at once unless a return schedule was passed in or the caller turned it off;
        // otherwise rows come from routesList, which is empty when no returnRoute was passed.
        if (returnScheduleId == null && getRoutesOnStart) {
            getRoutes();
        } else {
            setAdapter();
        }

    }

    /**
     * Posts a round-trip search for returnDate; while offline it shows the no-services dialog and
     * sends nothing.
     */
    private void getRoutes() {
        if (isConnected) {

            showLoading(true);
            String urlFinal = WSConstants.getInstance().getBelnolorUrl(getApplicationContext()) + "/routes/roundTrip";
            JSONObject body = getRoundTripObject();

            try {
                // The user's last known coordinates are added when available; a JSON failure here
                // is rethrown unchecked.
                MyLocation location = Utils.getLastLocation(this, false);
                if (location != null && location.getCoordinates() != null) {
                    body.put("userLat", location.getCoordinates().getLatitude());
                    body.put("userLng", location.getCoordinates().getLongitude());
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            if (urlFinal.equals("") || body == null) {
                return;
            }

            // Old routes, request id and selection are reset before sending, so the list rebuilt
            // from this reply starts empty with nothing selected.
            routesList = new ArrayList<>();
            lastCall = String.valueOf(System.currentTimeMillis());

            selectedPos = -1;
            RESTListener listener = new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    // Ignore responses from outdated requests
                    if (response.getRequestId().equals(lastCall)) {
                        // Clearing the id means a second callback for the same request is dropped
                        // too.
                        lastCall = "";
                        System.out.println(response.getResponse().toString());
                        try {
                            showLoading(false);
                            if (response.getResponse().has("routes") && response.getResponse().getJSONArray("routes").length() > 0) {
                                Calendar originCal = Calendar.getInstance();
                                Calendar dateCal = Calendar.getInstance();
                                originCal.setTime(returnDate);
                                JSONArray routesJSON = response.getResponse().getJSONArray("routes");
                                // Checks routes only until the first one departing on another
                                // calendar day than returnDate, comparing day of year and year;
                                // dateCal then keeps that route's departure. Searching the 5th
                                // with routes on the 5th and then the 6th, the second route sets
                                // isThisDate false and leaves dateCal on the 6th.
                                boolean isThisDate = true;
                                for (int i = 0; i < routesJSON.length(); i++) {
                                    JSONObject routeJSON = routesJSON.getJSONObject(i);
                                    Route_DTO route_tmp = new Route_DTO();
                                    route_tmp.fromBelnolorPlatform(routeJSON);
                                    // Passenger ages are copied from the outbound route so both
                                    // directions use the same passengers.
                                    route_tmp.setPassengersAge(route.getPassengersAge());
                                    Log.d(TAG, "Route Ok");
                                    routesList.add(route_tmp);
                                    if (isThisDate) {
                                        dateCal.setTime(route_tmp.getDepartureTime().getDateWithTz());
                                        if (originCal.get(Calendar.DAY_OF_YEAR) != dateCal.get(Calendar.DAY_OF_YEAR) || originCal.get(Calendar.YEAR) != dateCal.get(Calendar.YEAR)) {
                                            isThisDate = false;
                                        }
                                    }
                                }

                                // Results on another day bring up the alternative-date message and
                                // move the label and returnDate to that day, so a later picker
                                // opens there.
                                if (!isThisDate) {
                                    showNoServicesDialog(true);
                                    //Now set the correct date
                                    returnDate = dateCal.getTime();
                                    calendarTV.setText(sdf.format(returnDate));
                                }
                                setAdapter();
                            } else {
                                //No servicesAvailable
                                showNoServicesDialog(false);
                            }

                            // Recomputed after parsing, so the hint hides when no routes came
                            // back.
                            msgTV.setVisibility(route.getPassengersAge().size() > 1 && routesList.size() > 0 ? View.VISIBLE : View.GONE);

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            Log.d(TAG, "getRoutes: ROUTES COMPLETE");
                        }
                    }
                }


                @Override
                public void onError(String type, VolleyError error, String requestID, Exception exception) {
                    // Errors from superseded requests are ignored; the current one hides loading
                    // and reports no services.
                    if (lastCall.equals(requestID)) {
                        lastCall = "";
                        showLoading(false);
                        showNoServicesDialog(false);
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {

                }

            };

            // lastCall goes along as the request id that the listener later compares against.
            CommunicationUtils.makePostCallToPlatform(this, listener, body, urlFinal, 10000, 1, lastCall);
        } else {
            showNoServicesDialog(false);
        }
    }

    /**
     * Builds one row per transit detail of each route's first transit leg, in route order, and
     * attaches a fresh adapter.
     */
    private void setAdapter() {

        returnTripsList = new ArrayList<>();
        transitDetailsList = new ArrayList<>();

        for (int i = 0; i < routesList.size(); i++) {

            List<RouteTransitDetails_DTO> transitDetails = routesList.get(i).getTransitLegs().get(0).getTransitDetailsList();

            // The route's first departure is the reference day, so a day suffix marks a time on a
            // later day than that departure.
            Calendar originDate = transitDetails.get(0).getDepartureTime().getCalendar();
            for (int j = 0; j < transitDetails.size(); j++) {
                RouteTransitDetails_DTO transitDetail = transitDetails.get(j);
                transitDetailsList.add(transitDetail);
                // Reads the schedule of the element just appended, which is transitDetail itself.
                Schedule_DTO schedule = transitDetailsList.get(transitDetailsList.size() - 1).getSchedule();

                boolean isSelected = false;

                // The size before adding equals the new row's index, so selectedPos points at this
                // row.
                if (schedule.getId().equals(returnScheduleId)) {
                    selectedPos = returnTripsList.size();
                    isSelected = true;
                }

                NumberFormat usingDecimalFormat = CurrencyUtils.setCurrency(transitDetail.getFare().getCurrency());
                String trip_duration = TimeUtils.getTimeStringNormal(schedule.getDuration());

                SimpleDateFormat sdf = TimeUtils.getDateFormatForDay(schedule.getDepartureTime().getCalendar(), originDate);

                String depTime = sdf.format(schedule.getDepartureTime().getDateWithTz());
                final String responseTripTimeText = String.format("%s - %s", depTime, TimeUtils.getDateFormatForDay(schedule.getArrivalTime().getCalendar(), originDate).format(schedule.getArrivalTime().getDateWithTz()));
                SpannableString tripHourText = new SpannableString(responseTripTimeText);

                // Highlight the day suffix when departure or arrival falls on another day
                if (!TimeUtils.isSameDay(schedule.getDepartureTime().getCalendar(), originDate)) {
                    // Styles the last three characters of the departure text; with an 8-character
                    // depTime the span covers indices 5 to 8.
                    tripHourText.setSpan(new TextAppearanceSpan(this, R.style.Caption_Android), depTime.length() - 3, depTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int color = ContextCompat.getColor(this, R.color.colorAccent);
                    tripHourText.setSpan(new ForegroundColorSpan(color), depTime.length() - 3, depTime.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                if (!TimeUtils.isSameDay(schedule.getArrivalTime().getCalendar(), originDate)) {
                    // The end of the whole text is the arrival part, so its last three characters
                    // get the same style.
                    tripHourText.setSpan(new TextAppearanceSpan(this, R.style.Caption_Android), tripHourText.length() - 3, tripHourText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int color = ContextCompat.getColor(this, R.color.colorAccent);
                    tripHourText.setSpan(new ForegroundColorSpan(color), tripHourText.length() - 3, tripHourText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // The singular word is used only for exactly one transfer; 0 and 2 both take the
                // plural.
                String tripDetails = String.format("%s / %d %s", trip_duration, schedule.getTransfers(), schedule.getTransfers() == 1 ? getString(R.string.transfer).toLowerCase() : getString(R.string.transfers).toLowerCase());

                String tripPrice = usingDecimalFormat.format(transitDetail.getTotalFarePrice() / 100);

                // The row keeps route index i and position j so a tap can find its route and
                // schedule again.
                returnTripsList.add(new ReturnTrip_DTO(tripHourText, tripDetails, tripPrice, isSelected, i, j));
            }
        }

        // Tapping a new row clears the previous one and selects the new one; tapping the selected
        // row clears it and leaves selectedPos at -1.
        ListItemClickListener itemListener = selectedPos -> {

            if (selectedPos != this.selectedPos) {
                if (this.selectedPos != -1) {
                    returnTripsList.get(this.selectedPos).setSelected(false);
                    adapter.notifyItemChanged(this.selectedPos);
                }

                this.selectedPos = selectedPos;
                returnTripsList.get(selectedPos).setSelected(true);

            } else {
                returnTripsList.get(this.selectedPos).setSelected(false);
                adapter.notifyItemChanged(this.selectedPos);
                this.selectedPos = -1;
            }


            // Only a selection stores the return route and opens the options screen; its answer
            // arrives in onActivityResult.
            if (this.selectedPos != -1) {


                SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
                RouteViewModel viewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);

                // This is the return route that onCreate reads again when launched with
                // "returnRoute".
                viewModel.setReturnRoute(routesList.get(this.returnTripsList.get(this.selectedPos).getRoutePosition()));

                Intent returnTripOptionsIntent = new Intent(this, ReturnOptionsActivity.class);
                returnTripOptionsIntent.putExtra("returnScheduleId", transitDetailsList.get(this.returnTripsList.get(this.selectedPos).getTransitDetailsPosition()).getSchedule().getId());
                returnTripOptionsIntent.putExtra("returnRoute", "routesList.get(returnTripsList.get(selectedPos).getRoutePosition()).getJSONObject().toString()");

                startActivityForResult(returnTripOptionsIntent, ReturnOptionsActivity.RETURN_OPTIONS_CODE);
            }
        };

        adapter = new ReturnTripsAdapter(returnTripsList, itemListener);
        tripsRV.setAdapter(adapter);

    }


    /**
     * Builds the search body from the outbound schedule on legIndex: origin is the first used stop
     * of the first transit leg, destination the last used stop of the last transit leg, each found
     * by scheduleId. Returns null if a put fails.
     */
    private JSONObject getRoundTripObject() {
        RouteTransitDetails_DTO transitDetails_dto = route.getLegs().get(legIndex).getTransitDetailsForId(scheduleId);
        JSONObject routeBody = transitDetails_dto.getBelnolorRoundTripWsJSON();

        try {
            List<RouteStop_DTO> originStopsDTO = route.getTransitLegs().get(0).getTransitDetailsForId(scheduleId).getUsedStops();
            List<RouteStop_DTO> destinationStopsDTO = route.getTransitLegs().get(route.getTransitLegs().size() - 1).getTransitDetailsForId(scheduleId).getUsedStops();
            JSONObject origin = new JSONObject() {{
                put("stop_id", originStopsDTO.get(0).getIdentifier());
                put("agency_id", originStopsDTO.get(0).getAgencyId());
            }};

            JSONObject destination = new JSONObject() {{
                put("stop_id", destinationStopsDTO.get(destinationStopsDTO.size() - 1).getIdentifier());
                put("agency_id", destinationStopsDTO.get(destinationStopsDTO.size() - 1).getAgencyId());
            }};
            routeBody.put("origin", origin);
            routeBody.put("destination", destination);
            // Sent in epoch seconds, so 1,700,000,000,000 ms becomes 1,700,000,000.
            routeBody.put("return_departure_time", returnDate.getTime() / 1000);
            JSONArray passengersAge = new JSONArray();
            for (Integer age : route.getPassengersAge()) {
                passengersAge.put(age);
            }
            routeBody.put("passengers", passengersAge);
            // Language code of the device locale, such as "en".
            routeBody.put("language", Locale.getDefault().getLanguage());
            routeBody.put("version", WSConstants.getInstance().getApiVersion(this));

            return routeBody;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Loading panel and list swap visibility together; the null check covers calls made before the
     * views are bound.
     */
    private void showLoading(boolean show) {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
            tripsRV.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * True while the loading panel is visible.
     */
    private boolean isLoading() {
        return loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public Toolbar getToolBar() {
        return toolbar;
    }

    /**
     * Returns isConnected, which is true for mobile data as well as Wi-Fi.
     */
    @Override
    public boolean isWifiConnected() {
        return this.isConnected;
    }

    /**
     * Not cancelable, so only OK dismisses it; a failure to show it is logged.
     */
    @Override
    public void showNoConnectionDialog() {
        try {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.no_wifi_title))
                    .setMessage(getString(R.string.no_wifi))
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                    })
                    .create()
                    .show();

        } catch (Exception e) {
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    /**
     * True picks the message for results on another date; false is used for an empty reply, a
     * failed request or no connection.
     */
    private void showNoServicesDialog(boolean isAlternative) {
        try {
            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.services_unavailable_title))
                    .setMessage(getString(isAlternative ? R.string.services_unavailable_alt_msg : R.string.services_unavailable_msg))
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                    })
                    .create()
                    .show();

        } catch (Exception e) {
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while the screen is in the foreground, matched by onPause.
        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            Utils.compatRegisterReceiver(this, receiver, filter, false);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            // Unregistering here pairs with onResume so the receiver never stays registered after
            // the screen leaves the foreground.
            unregisterReceiver(receiver);
        }
    }


    /**
     * Passes on an OK from ReturnOptionsActivity using the row the click handler selected before
     * launching: schedule id, route JSON under TripDetailsActivity.EXTRA_ROUTE and the fare option
     * index (-1 when absent). Any other result leaves this screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == ReturnOptionsActivity.RETURN_OPTIONS_CODE) {

            Intent output = new Intent();
            output.putExtra("scheduleId", transitDetailsList.get(this.returnTripsList.get(this.selectedPos).getTransitDetailsPosition()).getSchedule().getId());
            output.putExtra(TripDetailsActivity.EXTRA_ROUTE, routesList.get(this.returnTripsList.get(this.selectedPos).getRoutePosition()).getJSONObject().toString());
            output.putExtra("fareOptionIndex", data.getIntExtra("fareOptionIndex", -1));
            setResult(Activity.RESULT_OK, output);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * The hardware back button gets the same slide-out animation as the toolbar arrow.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
