/*
 * Shows one long-distance trip taken from a route, lets the user pick a fare option, extra luggage
 * and an optional return trip, collects passenger details, and posts a booking to the platform's
 * /routes/book endpoint. onCreate reads the outgoing route and any return route from a shared
 * RouteViewModel, picks the first fare options with enough seats, builds the price, and loads the
 * signed-in user from Firebase to prefill the first passenger. The total price is kept in minor
 * currency units. Any change of fare, luggage or return goes through checkLuggageOptions, which
 * rebuilds that total from scratch. A booking reply either opens ConfirmationActivity or, by
 * status, shows a dialog that can swap in updated routes. Return choices go to ReturnTripActivity
 * or ReturnOptionsActivity, and their results come back through onActivityResult.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.dto.DefaultCheckOption_DTO;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.routes.AlarmRefreshRoutesReceiver;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.FareAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.HowWeWorkAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.LuggageAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.PassengerDetailsAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.TripDetailsLegAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.FareOption_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.PassengerDetails_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.TripDetailsDTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.TripDetailsLeg_DTO;
import belnolor.belnolor.listeners.MainListener;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.routes.dto.Booking_DTO;
import belnolor.belnolor.routes.dto.Extra_DTO;
import belnolor.belnolor.routes.dto.FareOptions_DTO;
import belnolor.belnolor.routes.dto.Option_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.MyDividerItemDecoration;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Implements MainListener so shared code can reach the toolbar, read the connection flag and show
 * the no-connection dialog.
 */
public class TripDetailsActivity extends AppCompatActivity implements MainListener {

    private final String TAG = TripDetailsActivity.class.getSimpleName();

    private Toolbar toolbar;
    private RecyclerView goLegsRV, goFareRV, returnRV, luggageRV;
    /**
     * The all* lists hold every detail row. detailsList and returnDetailsList are the rows the
     * adapters show, and assignDetails copies rows from the first kind into the second.
     */
    private List<TripDetailsDTO> detailsList, returnDetailsList, allDetails, allReturnDetails;
    /**
     * Kept parallel to the available extras of route.getLegs().get(legIndex): option i is the
     * checkbox for extra i. Both getBookObject and checkLuggageOptions read the two lists by the
     * same index.
     */
    private List<DefaultCheckOption_DTO> luggageOptions;
    private LinearLayout loadingLayout, returnExpandCollapseLayout;
    /**
     * Starts true, so booking is allowed until checkConnection finds no mobile or Wi-Fi
     * connection.
     */
    private boolean isConnected = true;
    private FirebaseAnalytics mFirebaseAnalytics;
    private NestedScrollView scrollView;
    private String scheduleId;
    /**
     * Filled from the "booking" object of a successful book reply and passed on to
     * ConfirmationActivity as JSON.
     */
    private Booking_DTO booking;
    /**
     * Index into route.getLegs(), which includes walking legs, and not into getTransitLegs().
     * Luggage extras and the return-trip screens use it.
     */
    private int legIndex;
    private ConstraintLayout goFareLayout, returnLayout, returnMainLayout;
    private List<FareOption_DTO> fareOptionsList;
    private FareAdapter fareAdapter;
    private ImageView returnExpandCollapseIV, luggageCollapseIV, returnTransportIV, removeReturnIV;
    private TextView bookTV, priceTV, checkedDescTV, returnLineNameTV, returnAgencyTV, addReturnTV;
    private boolean goExpanded = false, returnExpanded = false, luggageExpanded = false;
    /**
     * Positions in the long leg's fare option list. removeReturn sets the return index to -1, and
     * the ReturnOptionsActivity result also uses -1 to mean that the return was removed.
     */
    private int returnFareOptionIndex, goFareOptionIndex;
    /**
     * The chosen fare options. getBookObject copies their id and price onto every passenger.
     */
    private FareOptions_DTO returnFareOptions, goFareOptions;
    /**
     * Sum in minor currency units. It stays -1 only until setRoutesPriceForFareOptions first runs
     * in onCreate.
     */
    private double totalPrice = -1;
    private Route_DTO route, returnRoute;
    private List<PassengerDetails_DTO> passengersList;
    private RecyclerView passengersRV;
    /**
     * One flag per passenger, false until PassengerDetailsAdapter reports that row as valid
     * through its listener.
     */
    private boolean[] passengersOk;
    private PassengerDetailsAdapter passengerDetailsAdapter;
    private User user;
    /**
     * Request id of the newest booking call. A reply whose id differs is ignored, and the field is
     * set to "" once its reply is handled.
     */
    private String lastBookCall;
    /**
     * Signed minutes from the current time of day to the departure time of day, worked out at the
     * end of onCreate.
     */
    private int minutes;
    private PassengerDetails_DTO passenger;
    /**
     * Passed into each PassengerDetails_DTO as its id-needed flag. validateFareOptions overwrites
     * it, so onCreate sets it again from the outgoing leg afterwards.
     */
    private boolean idNeeded = true;
    private String returnScheduleId;
    /**
     * Index into returnRoute.getLegs(), paired with returnScheduleId to find the return transit
     * details.
     */
    private int returnLegIndex;

    /**
     * Built with valueOf from reply strings. outgoingStatus and returnStatus are upper-cased
     * first, so "Ok" maps to OK, but "status" is used as sent. A string matching no constant makes
     * valueOf throw IllegalArgumentException, which passes the JSONException catch and lands in
     * the booking reply handler's catch.
     */
    private enum BookingStatusMessage {
        OK,
        PRICE_CHANGED,
        OUT_OF_STOCK,
        ERROR
    }

    /**
     * Tells showFareUnavailableDialog which direction's price changed. It picks the message, the
     * button text and which route is refreshed.
     */
    private enum FareUnavailableType {
        OUTGOING,
        RETURN,
        BOTH
    }

    /**
     * Polls the network state. When neither network is connected it clears isConnected and checks
     * again every 5 seconds. The chain of checks stops as soon as one check finds a connection.
     * Any exception, such as a null NetworkInfo, is printed and ends that check without scheduling
     * another.
     */
    private void checkConnection() {
        try {
            ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Types 0 and 1 are ConnectivityManager.TYPE_MOBILE and TYPE_WIFI. Either one being
            // connected counts as online.
            if (conn.getNetworkInfo(0).getState() == NetworkInfo.State.CONNECTED || conn.getNetworkInfo(1).getState() == NetworkInfo.State.CONNECTED) {
                if (!isConnected) {
                    isConnected = true;
                    System.out.println("CONNECTED TO WIFI");
                }
            } else {
                isConnected = false;
                Handler handler = new Handler();
                // The Handler is bound to the calling thread's Looper, so the next check runs on
                // that same thread after 5000 ms.
                handler.postDelayed(this::checkConnection, 5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, or Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_trip_details);

        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.whiteColor));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_left_arrow_purple);
        }

        // Route, schedule id, leg index and fare selection are set up only when this extra is
        // present. The rest of onCreate reads route, so the activity has to be started with it.
        if (getIntent().hasExtra(belnolor.belnolor.home.routes.TripDetailsActivity.EXTRA_ROUTE)) {
            scheduleId = getIntent().getStringExtra("scheduleId");
            legIndex = getIntent().getIntExtra("LEG", 0);

            // Wrapping the singleton RouteViewModel in the factory means this screen gets the same
            // route objects the previous screen stored, not a fresh empty model.
            SingletonRouteViewModelFactory singletonRouteViewModelFactory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
            RouteViewModel viewModel = new ViewModelProvider(this, singletonRouteViewModelFactory).get(RouteViewModel.class);

            this.route = viewModel.getRoute();
            // Return id and leg index are read only when the view model already holds a return
            // route, for example when coming back to this screen with a return chosen.
            if (viewModel.getReturnRoute() != null) {
                this.returnRoute = viewModel.getReturnRoute();
                this.returnScheduleId = getIntent().getStringExtra("returnScheduleId");
                this.returnLegIndex = getIntent().getIntExtra("returnLEG", 0);
            }

            removeReturnIV = findViewById(R.id.removeReturnIV);
            addReturnTV = findViewById(R.id.addReturnTV);

            // Formats in the device's default time zone and locale. assignReturnRoute later
            // formats the same label in the departure's own time zone.
            SimpleDateFormat format = new SimpleDateFormat("dd MMMM, yyyy HH:mm");
            if (this.returnRoute != null && this.returnRoute.getDepartureTime() != null) {
                removeReturnIV.setVisibility(View.VISIBLE);
                addReturnTV.setText(format.format(this.returnRoute.getDepartureTime().getDateWithTz()));
            }

            // Fare options must be chosen before setRoutesPriceForFareOptions and assignGoRoute,
            // because both read goFareOptions and goFareOptionIndex.
            validateFareOptions(false, this.route);
            if (this.returnRoute != null) {
                validateFareOptions(true, this.returnRoute);
            }

            // With no luggage checked yet, this is the full starting total: the outgoing long legs
            // plus the return long legs, if any.
            setRoutesPriceForFareOptions();

            // Recomputed from the outgoing leg because the return pass of validateFareOptions may
            // have set idNeeded from the return agency.
            idNeeded = isIdNeeded();
        }


        // Takes the first transit leg whose recommended details are a long route. Later calls on
        // longLeg expect such a leg to exist.
        RouteLeg_DTO longLeg = null;
        for (int i = 0; i < route.getTransitLegs().size(); i++) {
            if (route.getTransitLegs().get(i).getRecommendedTransitDetails().isLongRoute()) {
                longLeg = route.getTransitLegs().get(i);
                break;
            }
        }
        // The details of the schedule the user picked, not the recommended one. They decide below
        // whether the return section is shown.
        RouteTransitDetails_DTO currentLongTransit = longLeg.getTransitDetailsForId(scheduleId);
        // The FAQ link of the first agency of the chosen schedule. A null anywhere along that
        // chain is caught as a NullPointerException, and the link in the expressos_url string
        // resource is used instead.
        RouteLeg_DTO finalLongLeg = longLeg;
        ((TextView) findViewById(R.id.moreInfoTV)).setOnClickListener(view -> {
            String url;
            try {
                url = finalLongLeg.getTransitDetailsForId(scheduleId).getLine().getAgencies().get(0).getFaq().toString();
                Uri uri = Uri.parse(url);
            } catch (NullPointerException e) {
                url = getResources().getString(R.string.expressos_url);
            }
            Utils.openUrl(url, -1, this);
        });
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        goLegsRV = findViewById(R.id.goLegsRV);
        goLegsRV.setLayoutManager(layoutManager);
        scrollView = findViewById(R.id.scrollView);
        scrollView.setSmoothScrollingEnabled(true);
        goFareLayout = findViewById(R.id.goFareLayout);
        goFareRV = findViewById(R.id.goFareRV);
        RecyclerView.LayoutManager goFareLM = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        goFareRV.setLayoutManager(goFareLM);

        // assignGoRoute needs goLegsRV, goFareRV and goFareLayout bound above, and a non-null
        // goFareOptions, because it compares each fare option against it.
        assignGoRoute();

        returnMainLayout = findViewById(R.id.returnMainLayout);
        returnLayout = findViewById(R.id.returnLayout);
        returnTransportIV = findViewById(R.id.returnTransportIV);
        returnLineNameTV = findViewById(R.id.returnLineNameTV);
        returnAgencyTV = findViewById(R.id.returnAgencyTV);
        returnExpandCollapseLayout = findViewById(R.id.returnExpandCollapseLayout);
        returnExpandCollapseIV = findViewById(R.id.returnExpandCollapseIV);
        RecyclerView.LayoutManager returnLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        returnRV = findViewById(R.id.returnRV);
        returnRV.setLayoutManager(returnLayoutManager);

        View luggageBottomSep = findViewById(R.id.luggageBottomSep);
        luggageCollapseIV = findViewById(R.id.luggageCollapseIV);
        ConstraintLayout addLuggageLayout = findViewById(R.id.addLuggageLayout);
        ConstraintLayout luggageLayout = findViewById(R.id.luggageLayout);

        // The luggage section is shown only when the long leg has extras. Tapping its header flips
        // luggageExpanded and logs an analytics event.
        if (longLeg.getAvailableExtras() != null && longLeg.getAvailableExtras().size() > 0) {
            luggageLayout.setVisibility(View.VISIBLE);
            luggageBottomSep.setVisibility(View.VISIBLE);
            addLuggageLayout.setOnClickListener(view -> {
                luggageExpanded = !luggageExpanded;
                expandCollapseLuggage();
                mFirebaseAnalytics.logEvent("addSpecialLuggage_tap", new Bundle());
            });
        } else {
            luggageLayout.setVisibility(View.GONE);
            luggageBottomSep.setVisibility(View.GONE);
        }
        luggageRV = findViewById(R.id.luggageRV);
        checkedDescTV = findViewById(R.id.checkedDescTV);
        // Removal asks for confirmation first. addReturnListener either opens a date picker or
        // reopens the return options, depending on whether a return exists.
        removeReturnIV.setOnClickListener(view -> showRemoveReturnTrip());

        addReturnTV.setOnClickListener(addReturnListener);

        // The return section appears when the chosen schedule offers a return or when one was
        // already picked.
        if (currentLongTransit.isHasReturn() || returnRoute != null)
            returnMainLayout.setVisibility(View.VISIBLE);
        else
            returnMainLayout.setVisibility(View.GONE);


        priceTV = findViewById(R.id.priceTV);
        bookTV = findViewById(R.id.bookTV);
        bookTV.setOnClickListener(view -> book());
        // Shows totalPrice as set by setRoutesPriceForFareOptions, with no luggage yet.
        updatePrice();

        assignLuggageOptions();

        LinearLayoutManager llm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        passengersRV = findViewById(R.id.passengersRV);
        passengersRV.setLayoutManager(llm);

        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        // The loading overlay stays up until the user document arrives and setPassengersAdapter
        // hides it, or the fetch fails.
        showLoading(true);

        // Expects a signed-in Firebase user, since getCurrentUser() is dereferenced directly.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Firebase_DAL.getInstance().getUser(uid, success -> {
            // If the user document does not exist, the overlay stays visible and passengersList
            // stays null, so book() returns at once.
            if (success.exists()) {
                user = success.toObject(User.class);
                user.setId(success.getId());
                setPassengersAdapter();
            }
        }, error -> {
            showLoading(false);
        });

        RecyclerView howRV = findViewById(R.id.howRV);
        howRV.setHasFixedSize(true);
        LinearLayoutManager howLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        howRV.setLayoutManager(howLayoutManager);

        TextView howTV = findViewById(R.id.howTV);
        try {
            // The steps list comes from the first agency of the chosen schedule. If the chain hits
            // a null, the exception is printed and howTV keeps its layout visibility.
            if (longLeg.getTransitDetailsForId(scheduleId).getLine().getAgencies().get(0).getHowWeWork() != null && longLeg.getTransitDetailsForId(scheduleId).getLine().getAgencies().get(0).getHowWeWork().size() > 0) {
                List<String> howWeWorkList = new ArrayList<>(longLeg.getTransitDetailsForId(scheduleId).getLine().getAgencies().get(0).getHowWeWork());
                HowWeWorkAdapter adapter = new HowWeWorkAdapter(howWeWorkList);
                howRV.setAdapter(adapter);
                howTV.setVisibility(View.VISIBLE);
            } else {
                howTV.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Minutes between the current time of day and the departure time of day
        Log.d("HORARIO DE PARTIDA", route.getDepartureTime().getDate().toString());
        // Both times are reduced to "HH:mm" strings and parsed back, so both land on the same
        // epoch day and only the time of day differs.
        Date startTime = null;
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        Date now = null;

        String agencyStartTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(route.getDepartureTime().getDate());
        Log.d("TIME CONVERT", agencyStartTime);

        try {
            startTime = df.parse(agencyStartTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String systemTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date());
        Log.d("REAL TIME", systemTime);

        try {
            now = df.parse(systemTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Example: departure 14:30 and now 09:15 give 18,900,000 ms. Departure 08:00 and now 09:15
        // give -4,500,000 ms.
        long difference = startTime.getTime() - now.getTime();
        // Both parsed times fall on one day, so the difference is under 24 hours and days is
        // always 0.
        int days = (int) (difference / (1000 * 60 * 60 * 24));
        int hours = (int) ((difference - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
        // The cast happens before the division, but the gap is under 86,400,000 ms and fits in an
        // int. For -4,500,000 ms, hours is -1 because integer division truncates toward zero, and
        // mins is (-4,500,000 + 3,600,000) / 60,000 = -15.
        int mins = (int) (difference - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);

        Log.d("HORAS", String.valueOf(hours));
        Log.d("MINUTOS", String.valueOf(mins));
        // Example: 5 hours and 15 minutes give 315. The negative case gives -60 - 15 = -75.
        minutes = (hours * 60) + mins;
        Log.d("MINUTES", String.valueOf(minutes));
    }

    /**
     * Builds one passenger row per age in route.getPassengersAge(). Each row is labelled with its
     * age category title and a running number within that category.
     */
    private void setPassengersAdapter() {
        passengersList = new ArrayList<>();
        String[] titleArray = getResources().getStringArray(R.array.passenger_ages_desc);
        // Counts passengers per category so labels number from 1 within each category. For ages
        // 30, 32 and 8, if 30 and 32 map to category 0 and 8 to category 1, the labels are
        // title[0] 1, title[0] 2 and title[1] 1. getAgeCategoryIndex has to return an index below
        // titleArray.length.
        int[] passengersOfPosition = new int[titleArray.length];
        for (int i = 0; i < route.getPassengersAge().size(); i++) {
            int age = route.getPassengersAge().get(i);
            int index = TimeUtils.getAgeCategoryIndex(this, age);
            passengersOfPosition[index]++;
            // Only the first passenger gets the user's full name, the user's email and true in the
            // i == 0 flag position. Every other row starts with empty name and email.
            passengersList.add(new PassengerDetails_DTO(
                    String.format(Locale.getDefault(), "%s %d", titleArray[index], passengersOfPosition[index]),
                    i == 0 ? String.format(Locale.getDefault(), "%s %s", user.getFirstName(), user.getLastName()) : "",
                    age,
                    "",
                    i == 0 ? user.getEmail() : "",
                    i == 0,
                    idNeeded,
                    true,
                    false
            ));
        }
        // Java fills a new boolean array with false, so every passenger counts as not valid until
        // the adapter reports otherwise.
        passengersOk = new boolean[passengersList.size()];
        // index is the adapter position, which matches the passengersList index because the
        // adapter is built from that list.
        PassengerDetailsAdapter.PassengerListener listener = (index, ok) -> {
            passengersOk[index] = ok;
            validateData();
        };
        LinearLayoutManager llm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        passengerDetailsAdapter = new PassengerDetailsAdapter(passengersList, listener);
        passengersRV.setAdapter(passengerDetailsAdapter);
        passengersRV.setLayoutManager(llm);
        passengersRV.setHasFixedSize(true);
        showLoading(false);
        // Runs once so the flags are checked even before any row reports.
        validateData();
    }

    /**
     * validData ends true only when every flag is true. The loop stops at the first false, and an
     * empty array leaves it true. Nothing happens while passengersOk is null, before the adapter
     * exists.
     */
    private void validateData() {
        if (passengersOk != null) {
            boolean validData = true;
            for (int i = 0; i < passengersOk.length && validData; i++)
                validData = passengersOk[i];
        }
    }

    /**
     * Checks every passenger's required fields, marks errors on the rows, and scrolls to the first
     * failing row. Only when all pass and the device is online does it post the booking body built
     * by getBookObject.
     */
    private void book() {
        // Stays null until the user document loads, so a tap on book before then does nothing.
        if (passengersList == null)
            return;
        // goodToGo is set true when this passenger has a missing field. allGoodToGo turns false on
        // the first such field and blocks the request.
        boolean allGoodToGo = true, goodToGo;
        int positionToScrollTo = -1;
        for (int i = 0; i < passengersList.size(); i++) {
            goodToGo = false;
            passenger = passengersList.get(i);
            // findViewHolderForAdapterPosition returns a holder only for rows that are currently
            // laid out, so the error is set on the visible row's field.
            if (passenger.isNeedsId() && passenger.getIdCard().equals("")) {
                if (mFirebaseAnalytics != null) {
                    Bundle params = new Bundle();
                    params.putString("field", "IDcard");
                    mFirebaseAnalytics.logEvent("requiredIDfield_shown", params);
                }

                ((PassengerDetailsAdapter.ViewHolder) passengersRV.findViewHolderForAdapterPosition(i)).getIdET().setError(getString(R.string.enter_id_));
                // Marks this passenger as failing and blocks booking, while the loop goes on to
                // mark the other rows.
                goodToGo = true;
                allGoodToGo = false;
            }

            if (passenger.getIdCard() != null) {

                // A missing name puts the name error on that field and resets the id and email
                // fields with setError("").
                if (passenger.getName().equals("")) {
                    ((PassengerDetailsAdapter.ViewHolder) passengersRV.findViewHolderForAdapterPosition(i)).getNameET().setError(getString(R.string.enter_name_));
                    ((PassengerDetailsAdapter.ViewHolder) passengersRV.findViewHolderForAdapterPosition(i)).getIdET().setError("");
                    ((PassengerDetailsAdapter.ViewHolder) passengersRV.findViewHolderForAdapterPosition(i)).getEmailET().setError("");

                    goodToGo = true;
                    allGoodToGo = false;
                }
            }
            if (passenger.getName() != null) {
                if (passenger.isNeedsEmail() && passenger.getEmail().equals("")) {
                    if (mFirebaseAnalytics != null) {
                        Bundle params = new Bundle();
                        params.putString("field", "E-mail");
                        mFirebaseAnalytics.logEvent("requiredIDfield_shown", params);
                    }
                    ((PassengerDetailsAdapter.ViewHolder) passengersRV.findViewHolderForAdapterPosition(i)).getNameET().setError("");
                    ((PassengerDetailsAdapter.ViewHolder) passengersRV.findViewHolderForAdapterPosition(i)).getEmailET().setError(getString(R.string.enter_email_));
                    ((PassengerDetailsAdapter.ViewHolder) passengersRV.findViewHolderForAdapterPosition(i)).getIdET().setError("");
                    goodToGo = true;
                    allGoodToGo = false;
                }
            }


            // When both name and a needed email are empty, both get their error texts together,
            // overriding the single errors set just above.
            if (passenger.getName().equals("")) {
                if (passenger.isNeedsEmail() && passenger.getEmail().equals("")) {
                    if (mFirebaseAnalytics != null) {
                        Bundle params = new Bundle();
                        params.putString("field", "E-mail");
                        mFirebaseAnalytics.logEvent("requiredIDfield_shown", params);
                    }
                ((PassengerDetailsAdapter.ViewHolder) passengersRV.findViewHolderForAdapterPosition(i)).getNameET().setError(getString(R.string.enter_name_));
                ((PassengerDetailsAdapter.ViewHolder) passengersRV.findViewHolderForAdapterPosition(i)).getEmailET().setError(getString(R.string.enter_email_));
                ((PassengerDetailsAdapter.ViewHolder) passengersRV.findViewHolderForAdapterPosition(i)).getIdET().setError("");

                goodToGo = true;
                allGoodToGo = false;
            }
            }

            // Keeps only the first failing passenger as the scroll target.
            if (goodToGo && positionToScrollTo == -1) {
                positionToScrollTo = i;
            }
        }
        if (positionToScrollTo != -1) {
            // The target is the list's top inside the scroll content plus the row's offset.
            // getChildAt takes an index among laid-out children.
            float y = passengersRV.getY() + passengersRV.getChildAt(positionToScrollTo).getY();
            scrollView.smoothScrollTo(0, (int) (y));
        }
        // The request is sent only when every passenger passed. Offline, only the no-connection
        // dialog is shown.
        if (allGoodToGo) {
            if (isConnected) {
                showLoading(true);
                // getBookObject is built from the current passengers, fares, extras and schedules.
                // It returns null if building the JSON throws.
                JSONObject myBookObject = getBookObject();
                try {
                    // The last known location is attached only when it and its coordinates exist.
                    // A JSONException here is rethrown as a RuntimeException.
                    MyLocation currentLocation = Utils.getLastLocation(this, false);
                    if (currentLocation != null && currentLocation.getCoordinates() != null) {
                        myBookObject.put("userLat", currentLocation.getCoordinates().getLatitude());
                        myBookObject.put("userLng", currentLocation.getCoordinates().getLongitude());
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                String bookUrl = WSConstants.getInstance().getBelnolorUrl(this) + "/routes/book";
                // The id comes from the current time in milliseconds and is stored in
                // lastBookCall, so only the reply to the newest tap is acted on.
                String requestId = "call_" + System.currentTimeMillis();
                lastBookCall = requestId;
                RESTListener restListener = new RESTListener() {
                    @Override
                    public void onListResponse(WSListResponse response) {
                        //empty
                    }

                    @Override
                    public void onResponse(WSResponse response) {
                        Log.d(TAG, "book: Book Response RECEIVED");
                        // Replies to older calls are dropped. Clearing lastBookCall makes any
                        // repeat of this reply be ignored too.
                        if (response.getRequestId().equals(lastBookCall)) {
                            lastBookCall = "";
                            System.out.println(response.getResponse().toString());
                            try {
                                showLoading(false);
                                // Both "OK" and "Ok" count as success. A success reply without a
                                // "booking" object does nothing beyond hiding the loading overlay.
                                if (response.getResponse().optString("status").equals("OK") || response.getResponse().optString("status").equals("Ok")) {
                                    if (response.getResponse().has("booking")) {
                                        // An anonymous Booking_DTO subclass whose instance
                                        // initializer fills it from the reply's booking JSON.
                                        booking = new Booking_DTO() {{
                                            fromBelnolorPlatform(response.getResponse().getJSONObject("booking"));
                                        }};
                                        Log.d(TAG, "onResponse: Booking!=null ?" + (booking != null));
                                        Intent confIntent = new Intent(TripDetailsActivity.this, ConfirmationActivity.class);
                                        confIntent.putExtra("booking", booking.getJSONObject().toString());
                                        confIntent.putExtra(belnolor.belnolor.home.routes.TripDetailsActivity.EXTRA_ROUTE, "route.getJSONObject().toString()");
                                        // Finds the index in route.getLegs(), which includes
                                        // walking legs, of the first non-walking long-route leg.
                                        // It stays -1 if none is found. The return index is found
                                        // the same way below.
                                        int goLongLegIndex = -1, returnLongLegIndex = -1;
                                        for (int i = 0; i < route.getLegs().size(); i++) {
                                            RouteLeg_DTO currentLeg = route.getLegs().get(i);
                                            if (currentLeg.getRecommendedTransitDetails() != null && currentLeg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING
                                                    && currentLeg.getRecommendedTransitDetails().isLongRoute()) {
                                                goLongLegIndex = i;
                                                break;
                                            }
                                        }
                                        confIntent.putExtra("goLegIndex", goLongLegIndex);
                                        confIntent.putExtra("goScheduleId", scheduleId);
                                        confIntent.putExtra("bookingTime", System.currentTimeMillis());
                                        // The body is built again here, so ConfirmationActivity
                                        // gets the same passengers and selections that were just
                                        // sent.
                                        confIntent.putExtra("bookObject", getBookObject().toString());
                                        if(returnRoute != null) {
                                            for (int i = 0; i < returnRoute.getLegs().size(); i++) {
                                                RouteLeg_DTO currentLeg = returnRoute.getLegs().get(i);
                                                if (currentLeg.getRecommendedTransitDetails() != null && currentLeg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING
                                                        && currentLeg.getRecommendedTransitDetails().isLongRoute()) {
                                                    returnLongLegIndex = i;
                                                    break;
                                                }
                                            }
                                            confIntent.putExtra("returnRoute", "returnRoute.getJSONObject().toString()");
                                            confIntent.putExtra("returnLegIndex", returnLongLegIndex);
                                            confIntent.putExtra("returnScheduleId", returnScheduleId);
                                        }
                                        // Request code 194 is handled in onActivityResult, which
                                        // passes the confirmation result back to the caller and
                                        // finishes this screen.
                                        startActivityForResult(confIntent, 194);
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                } else {
                                    // An invalid-document reply shows its own dialog, and the
                                    // generic error dialogs below are then shown as well.
                                    if (response.getResponse().optString("status").equals("Error") && response.getResponse().optString("message").equals("INVALID_DOC")) {
                                        showInvalidDocDialog();
                                    }
                                    // Every "Error" status ends at the return after the second
                                    // dialog, so validateErrorResponse only sees other statuses
                                    // such as PRICE_CHANGED or OUT_OF_STOCK.
                                    if (response.getResponse().optString("status").equals("Error")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(TripDetailsActivity.this, R.style.MyCustomMaterialTheme));
                                        builder.setCancelable(false);
                                        builder.setTitle(getString(R.string.error_ocurred_title));
                                        builder.setMessage(getString(R.string.error_ocurred_message));
                                        builder.setPositiveButton(R.string.ok, (dialog, i1) -> {

                                        });
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    }

                                    if (response.getResponse().optString("status").equals("Error")) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(TripDetailsActivity.this, R.style.MyCustomMaterialTheme));
                                        builder.setCancelable(false);
                                        builder.setTitle(getString(R.string.error_ocurred_title));
                                        builder.setMessage(getString(R.string.error_ocurred_message));
                                        builder.setPositiveButton(R.string.ok, (dialog, i1) -> {

                                        });
                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                        return;
                                    }
                                    // Exceptions raised while parsing the reply, including
                                    // IllegalArgumentException from valueOf, end in the catch
                                    // below and are only printed.
                                    validateErrorResponse(response.getResponse());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String url, VolleyError errorResponse, String requestId, Exception exception) {
                        // A failed request hides the loading overlay only if it is still the
                        // newest call.
                        if (requestId.equals(lastBookCall))
                            showLoading(false);
                    }
                };
                // Posts with a 30,000 ms timeout, passing requestId so the listener can match the
                // reply to lastBookCall.
                CommunicationUtils.makePostCallToPlatform(this, restListener, myBookObject, bookUrl, 30000, 0, requestId);
            } else
                showNoConnectionDialog();
        }
    }

    /**
     * Works out per-direction booking statuses and shows the matching dialog. The checks run in
     * order, and the first match wins.
     */
    private void validateErrorResponse(JSONObject response) {
        try {
            // outgoingStatus is required. If it is missing, getString throws JSONException, which
            // is caught below, and no dialog is shown.
            BookingStatusMessage outgoingStatus = BookingStatusMessage.valueOf(response.getString("outgoingStatus").toUpperCase());
            BookingStatusMessage statusMessage = BookingStatusMessage.valueOf(response.getString("status"));
            // null when the reply has no returnStatus. The branches below treat null like OK for
            // the return.
            BookingStatusMessage returnStatusMessage = response.has("returnStatus") ? BookingStatusMessage.valueOf(response.getString("returnStatus").toUpperCase()) : null;
            if (statusMessage == BookingStatusMessage.ERROR) {
                Log.d("RECEBI", statusMessage.toString());
            }
            // Example: outgoing "out_of_stock" wins whatever the return says. Outgoing
            // "price_changed" with no return status goes to the OUTGOING fare dialog. Outgoing
            // "ok" with return "out_of_stock" reaches the last branch. Any combination not listed
            // shows nothing.
            if (outgoingStatus == BookingStatusMessage.OUT_OF_STOCK) {
                showSeatsUnavailableDialog();
            } else if (outgoingStatus == BookingStatusMessage.PRICE_CHANGED && (returnStatusMessage == null || returnStatusMessage == BookingStatusMessage.OK)) {
                // Each updated route is an anonymous Route_DTO filled in its initializer. A
                // JSONException thrown there propagates out of the constructor to the catch below.
                showFareUnavailableDialog(FareUnavailableType.OUTGOING, new Route_DTO() {
                    {
                        fromBelnolorPlatform(response.getJSONObject("outgoingRoute"));
                    }
                }, null);
            } else if (outgoingStatus == BookingStatusMessage.OK && returnStatusMessage == BookingStatusMessage.PRICE_CHANGED) {
                showFareUnavailableDialog(FareUnavailableType.RETURN, null, new Route_DTO() {
                    {
                        fromBelnolorPlatform(response.getJSONObject("returnRoute"));
                    }
                });
            } else if (outgoingStatus == BookingStatusMessage.PRICE_CHANGED && returnStatusMessage == BookingStatusMessage.PRICE_CHANGED) {
                showFareUnavailableDialog(FareUnavailableType.BOTH, new Route_DTO() {
                    {
                        fromBelnolorPlatform(response.getJSONObject("outgoingRoute"));
                    }
                }, new Route_DTO() {
                    {
                        fromBelnolorPlatform(response.getJSONObject("returnRoute"));
                    }
                });
            } else if (outgoingStatus == BookingStatusMessage.PRICE_CHANGED && returnStatusMessage == BookingStatusMessage.OUT_OF_STOCK) {
                showRequestUnavailableDialog(new Route_DTO() {
                    {
                        fromBelnolorPlatform(response.getJSONObject("outgoingRoute"));
                    }
                });
            } else if (returnStatusMessage == BookingStatusMessage.OUT_OF_STOCK) {
                showReturnUnavailableDialog(new Route_DTO() {
                    {
                        fromBelnolorPlatform(response.getJSONObject("returnRoute"));
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks for null so it can be called before loadingLayout is bound.
     */
    private void showLoading(boolean show) {
        if (loadingLayout != null)
            loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the booking request body: passengers with their fare options, a contact block,
     * outgoing and optional return schedules with departure times in epoch seconds, checked
     * extras, device language and agency id. Returns null if any put throws.
     */
    public JSONObject getBookObject() {
        JSONObject bookObject = new JSONObject();
        try {
            JSONArray passArray = new JSONArray();
            JSONObject contactInfoObject = new JSONObject();
            for (PassengerDetails_DTO p : passengersList) {
                JSONObject passObject = new JSONObject();
                passObject.put("age", p.getAge());
                passObject.put("name", p.getName());
                if (p.isNeedsId()) {
                    passObject.put("doc", p.getIdCard());
                }

                // Every passenger gets the same outgoing and return fare option id and price.
                if (goFareOptions != null) {
                    passObject.put("fareOptionId", goFareOptions.getId());
                    passObject.put("fareOptionPrice", goFareOptions.getPrice());
                }

                if (returnFareOptions != null) {
                    passObject.put("returnFareOptionId", returnFareOptions.getId());
                    passObject.put("returnFareOptionPrice", returnFareOptions.getPrice());
                }

                passArray.put(passObject);
                // contact_information is a single shared object. If several passengers need email,
                // the values of the last one are what remain.
                if (p.isNeedsEmail()) {
                    contactInfoObject.put("name", p.getName());
                    contactInfoObject.put("email", p.getEmail());
                    if (p.isNeedsId()) {
                        contactInfoObject.put("doc", p.getIdCard());
                    }
                    bookObject.put("contact_information", contactInfoObject);
                }
            }
            bookObject.put("passengers", passArray);
            bookObject.put("outgoing_schedule", scheduleId);
            RouteLeg_DTO currentLongRouteLeg = null;
            for (int j = 0; j < route.getTransitLegs().size(); j++) {
                if (route.getTransitLegs().get(j).getRecommendedTransitDetails().isLongRoute()) {
                    currentLongRouteLeg = route.getTransitLegs().get(j);
                    break;
                }
            }
            // Milliseconds divided by 1000 give seconds. For example, 1,700,000,000,500 ms becomes
            // 1,700,000,000.
            bookObject.put("outgoing_departure_time", currentLongRouteLeg.getTransitDetailsForId(scheduleId).getDepartureTime().getDateWithTz().getTime() / 1000);
            // The return is sent only when a return schedule id is set. removeReturn sets it back
            // to null.
            if (returnScheduleId != null && !returnScheduleId.equals("")) {
                RouteLeg_DTO currentReturnLongRouteLeg = null;
                for (int j = 0; j < returnRoute.getTransitLegs().size(); j++) {
                    if (returnRoute.getTransitLegs().get(j).getRecommendedTransitDetails().isLongRoute()) {
                        currentReturnLongRouteLeg = returnRoute.getTransitLegs().get(j);
                        break;
                    }
                }
                bookObject.put("return_schedule", returnScheduleId);
                bookObject.put("return_departure_time", currentReturnLongRouteLeg.getTransitDetailsForId(returnScheduleId).getDepartureTime().getDateWithTz().getTime() / 1000);
            }
            JSONArray extras = new JSONArray();
            // Uses the leg at legIndex in getLegs(), the same leg assignLuggageOptions built
            // luggageOptions from.
            List<Extra_DTO> leg_extras = route.getLegs().get(legIndex).getAvailableExtras();
            // The loop runs over the extras of the leg at legIndex, which built luggageOptions, and
            // reads luggageOptions by the same index.
            for (int i = 0; leg_extras != null && i < leg_extras.size(); i++) {
                if (luggageOptions.get(i).isChecked())
                    extras.put(leg_extras.get(i).getType());
            }
            bookObject.put("extras", extras);
            String lang = Locale.getDefault().getLanguage();
            bookObject.put("language", lang);
            // agencyId comes from the fare of the chosen outgoing schedule, not the recommended
            // one.
            bookObject.put("agencyId", currentLongRouteLeg.getTransitDetailsForId(scheduleId).getFare().getAgencyId());
            return bookObject;
        } catch (JSONException e) {
            e.printStackTrace();
            // Callers that add keys to the result, such as book(), expect it to be non-null.
            return null;
        }
    }

    /**
     * Formats totalPrice in the route's currency after dividing by 100. For example, 2550 shows as
     * 25.50.
     */
    private void updatePrice() {
        NumberFormat cf = CurrencyUtils.setCurrency(route.getCurrency());
        // Uses 100.0 so the division is in floating point and cents are kept. Integer division
        // would drop them.
        priceTV.setText(cf.format(totalPrice / 100.0));
    }

    /**
     * Opens ReturnTripActivity when no return exists yet, or ReturnOptionsActivity to change an
     * existing one. The request code matches the screen opened, so onActivityResult can tell the
     * two results apart.
     */
    private void getReturnTrip(Date departureDate, Route_DTO returnRouteToSwitchOption) {
        // The choice reads returnRoute at the time of the call, so callers that run removeReturn
        // first always get ReturnTripActivity.
        Intent intent = new Intent(TripDetailsActivity.this, returnRoute == null ? ReturnTripActivity.class : ReturnOptionsActivity.class);
        intent.putExtra("scheduleId", scheduleId);
        intent.putExtra("LEG", legIndex);
        intent.putExtra(ReturnTripActivity.EXTRA_TIME, departureDate.getTime());
        // When a specific route is passed in, EXTRA_GET_ROUTES is false and that route's JSON is
        // sent. Otherwise an existing return sends its fare index, schedule id and leg index.
        if (returnRouteToSwitchOption != null) {
            intent.putExtra(ReturnTripActivity.EXTRA_GET_ROUTES, false);
            intent.putExtra("returnRoute", returnRouteToSwitchOption.getJSONObject().toString());
        } else if (returnRoute != null) {
            intent.putExtra("fareIndex", returnFareOptionIndex);
            intent.putExtra("returnScheduleId", returnScheduleId);
            intent.putExtra("returnLEG", returnLegIndex);
            intent.putExtra("returnRoute", "returnRoute.getJSONObject().toString()");
        }
        // The request code depends on returnRoute in the same way as the target screen, so each
        // result reaches its own branch in onActivityResult.
        startActivityForResult(intent, this.returnRoute == null ? ReturnTripActivity.RETURN_TRIP_CODE : ReturnOptionsActivity.RETURN_OPTIONS_CODE);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void expandCollapseLuggage() {
        if (luggageExpanded) {
            luggageCollapseIV.setImageResource(R.mipmap.ic_arrow_up_small_purple);
            luggageRV.setVisibility(View.VISIBLE);
        } else {
            luggageCollapseIV.setImageResource(R.mipmap.ic_arrow_down_small_purple);
            luggageRV.setVisibility(View.GONE);
        }
    }

    /**
     * Creates one unchecked option per extra of the leg at legIndex, labelled as description
     * (price), and attaches an adapter whose checkbox callback reprices the trip.
     */
    private void assignLuggageOptions() {
        RouteLeg_DTO currentLongLeg = null;
        currentLongLeg = route.getLegs().get(legIndex);
        if (currentLongLeg.getAvailableExtras() != null && currentLongLeg.getAvailableExtras().size() > 0) {
            luggageOptions = new ArrayList<>();
            for (int i = 0; i < currentLongLeg.getAvailableExtras().size(); i++) {
                Extra_DTO extraDTO = currentLongLeg.getAvailableExtras().get(i);
                NumberFormat cf = CurrencyUtils.setCurrency(route.getCurrency());
                // Values are in minor units. An extra worth 1500 shows as 15.00 in the route
                // currency.
                luggageOptions.add(new DefaultCheckOption_DTO(String.format("%s (%s)", extraDTO.getDescription(), cf.format(extraDTO.getValue() / 100.0)), false));
            }
            // Each check change calls checkLuggageOptions, which rebuilds totalPrice and the
            // summary text.
            LuggageAdapter adapter = new LuggageAdapter(luggageOptions, position -> checkLuggageOptions());
            luggageRV.setAdapter(adapter);
            LinearLayoutManager llm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            luggageRV.setLayoutManager(llm);
            luggageRV.setHasFixedSize(true);
        }

    }

    /**
     * Resets totalPrice to 0 and adds the current total of every long-route transit detail for the
     * chosen outgoing schedule, then does the same for the return schedule if a return is set.
     */
    private void setRoutesPriceForFareOptions() {
        totalPrice = 0;
        // getTransitDetailsForId is called on every transit leg, long or not, before isLongRoute
        // filters them.
        for (RouteLeg_DTO leg : route.getTransitLegs()) {
            RouteTransitDetails_DTO currentLongRouteLeg = leg.getTransitDetailsForId(scheduleId);
            if (currentLongRouteLeg.isLongRoute()) {
                // The chosen fare option index is applied to the transit details before the price
                // is read.
                if (goFareOptions != null && goFareOptionIndex >= 0)
                    currentLongRouteLeg.setSelectedFareOption(goFareOptionIndex);
                totalPrice += currentLongRouteLeg.getTotalPrice();
            }
        }
        // Adds the return schedule's long legs only while a return route is set, so after
        // removeReturn the total covers the outgoing trip alone.
        if (returnRoute != null) {
            for (RouteLeg_DTO leg : returnRoute.getTransitLegs()) {
                RouteTransitDetails_DTO currentLongReturnRouteLeg = leg.getTransitDetailsForId(returnScheduleId);
                if (currentLongReturnRouteLeg.isLongRoute()) {
                    if (returnFareOptions != null && returnFareOptionIndex >= 0)
                        currentLongReturnRouteLeg.setSelectedFareOption(returnFareOptionIndex);
                    totalPrice += currentLongReturnRouteLeg.getTotalPrice();
                }
            }
        }
    }

    /**
     * The single repricing path: fare picks, luggage checks, return changes and removal all end
     * here. It rebuilds the fare total, adds checked extras, refreshes the summary and updates the
     * price label.
     */
    private void checkLuggageOptions() {
        // Starting from the fare total keeps extras from piling up across repeated calls.
        setRoutesPriceForFareOptions();
        StringBuilder desc = new StringBuilder();
        RouteLeg_DTO currentLongRouteLeg = route.getLegs().get(legIndex);
        List<Extra_DTO> leg_extras = currentLongRouteLeg.getAvailableExtras();
        // Goes over the leg's extras and luggageOptions together, by the same index.
        for (int i = 0; leg_extras != null && i < leg_extras.size(); i++) {
            DefaultCheckOption_DTO dco = luggageOptions.get(i);
            String newOpt = dco.isChecked() ? "1x " + leg_extras.get(i).getDescription() + ", " : "";
            desc.append(newOpt);
            // A checked extra is charged once for the outgoing trip and once more when a return is
            // set. Example: fares 5000 plus one checked extra of 800 with a return gives 5000 +
            // 800 + 800 = 6600, shown as 66.00.
            totalPrice += dco.isChecked() ? leg_extras.get(i).getValue() : 0;
            if (returnRoute != null)
                totalPrice += dco.isChecked() ? leg_extras.get(i).getValue() : 0;
        }
        checkedDescTV.setVisibility(desc.length() > 0 ? View.VISIBLE : View.GONE);
        // Drops the trailing ", " from the last item, so "1x A, 1x B, " becomes "1x A, 1x B".
        String txt = desc.length() > 0 ? desc.substring(0, desc.length() - 2) : "";
        checkedDescTV.setText(txt);
        updatePrice();
    }

    /**
     * Copies row indexFrom of the full list into a new DTO at indexTo of the shown list. Because
     * it is a new object, later setters on shown rows leave the full list untouched.
     */
    private void assignDetails(int indexTo, int indexFrom, boolean go) {
        TripDetailsDTO tripDetailsDTO;
        if (go)
            tripDetailsDTO = new TripDetailsDTO(allDetails.get(indexFrom).getType(), allDetails.get(indexFrom).getTime(), allDetails.get(indexFrom).getStopName(), allDetails.get(indexFrom).getTransfer(), allDetails.get(indexFrom).getLineColor());
        else
            tripDetailsDTO = new TripDetailsDTO(allReturnDetails.get(indexFrom).getType(), allReturnDetails.get(indexFrom).getTime(), allReturnDetails.get(indexFrom).getStopName(), allReturnDetails.get(indexFrom).getTransfer(), allReturnDetails.get(indexFrom).getLineColor());
        // go picks the outgoing lists and false picks the return lists. The target index must
        // already exist because List.set does not grow the list.
        if (go)
            detailsList.set(indexTo, tripDetailsDTO);
        else
            returnDetailsList.set(indexTo, tripDetailsDTO);
    }

    /**
     * Expanding rebuilds the full return timeline from allReturnDetails. Collapsing keeps the
     * first row and a summary row followed by the last stop.
     */
    private void expandCollapseReturnDetails() {
        if (returnExpanded) {
            returnExpandCollapseIV.setImageResource(R.mipmap.ic_arrow_up_small_purple);
            List<TripDetailsDTO> hiddenDetails = new ArrayList<>();
            // Rows from 3 on are re-inserted after rows 1 and 2 are restored, which turns the
            // three collapsed rows back into the full list.
            for (int i = 3; i < allReturnDetails.size(); i++)
                hiddenDetails.add(allReturnDetails.get(i));
            assignDetails(1, 1, false);
            returnRV.getAdapter().notifyItemChanged(1);
            assignDetails(2, 2, false);
            returnRV.getAdapter().notifyItemChanged(2);
            returnDetailsList.addAll(3, hiddenDetails);
            returnRV.getAdapter().notifyItemRangeInserted(3, hiddenDetails.size());

        } else {
            returnExpandCollapseIV.setImageResource(R.mipmap.ic_arrow_down_small_purple);
            int initialSize = allReturnDetails.size();
            // Example with 6 rows: clearing positions 2 to 4 removes 6 - 3 = 3 rows and leaves
            // rows 0, 1 and 5.
            returnDetailsList.subList(2, initialSize - 1).clear();
            returnRV.getAdapter().notifyItemRangeRemoved(2, initialSize - 3);
            // Position 2 now holds a fresh copy of the last full row, so the summary edits below
            // do not touch it.
            assignDetails(2, allReturnDetails.size() - 1, false);
            RouteTransitDetails_DTO currentLongRouteLeg = returnRoute.getLegs().get(returnLegIndex).getTransitDetailsForId(returnScheduleId);
            // Row 1 becomes a connection summary: transfer count, total duration, no stop name,
            // and the line colour.
            returnDetailsList.get(1).setType(TripDetailsDTO.Type.CONNECTION);
            // With 0 transfers the text is empty. One transfer gives "1 transfer". Two or more use
            // the plural string, as in "2 transfers".
            returnDetailsList.get(1).setTransfer(currentLongRouteLeg.getSchedule().getTransfers() > 0 ? currentLongRouteLeg.getSchedule().getTransfers() + " " + getString(currentLongRouteLeg.getSchedule().getTransfers() > 1 ? R.string.transfers : R.string.transfer).toLowerCase() : "");
            returnDetailsList.get(1).setTime(TimeUtils.getTimeStringNormal(currentLongRouteLeg.getSchedule().getDuration()));
            returnDetailsList.get(1).setStopName(null);
            returnDetailsList.get(1).setLineColor(currentLongRouteLeg.getLine().getColor());
            returnRV.getAdapter().notifyItemChanged(1);
            returnRV.getAdapter().notifyItemChanged(2);
        }
        // A new layout manager is attached after each toggle.
        RecyclerView.LayoutManager returnLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        returnRV.setLayoutManager(returnLayoutManager);
        returnRV.setHasFixedSize(true);

    }

    /**
     * Clears every piece of return state, hides the return row, and reprices. The add-return
     * button goes back to opening the date picker because returnRoute is now null.
     */
    private void removeReturn() {
        returnRoute = null;
        returnScheduleId = null;
        returnLegIndex = 0;
        addReturnTV.setText(getString(R.string.add_return));
        returnLayout.setVisibility(View.GONE);
        removeReturnIV.setVisibility(View.GONE);
        addReturnTV.setOnClickListener(addReturnListener);
        returnExpanded = false;
        returnExpandCollapseIV.setImageResource(R.mipmap.ic_arrow_down_small_purple);
        // -1 together with a null returnFareOptions keeps setRoutesPriceForFareOptions and
        // getBookObject from using a stale return fare.
        returnFareOptionIndex = -1;
        returnFareOptions = null;
        // Reprices without the return, so its fares and doubled extras drop out of the total.
        checkLuggageOptions();
    }

    /**
     * Looks at the chosen schedule of the first long transit leg. It returns true unless that
     * schedule's first agency has the name compared in the code, and false when there is no long
     * leg.
     */
    private boolean isIdNeeded() {
        for (int i = 0; i < route.getTransitLegs().size(); i++) {
            if (route.getTransitLegs().get(i).getRecommendedTransitDetails().isLongRoute()) {
                RouteTransitDetails_DTO currentLongLeg = route.getTransitLegs().get(i).getTransitDetailsForId(scheduleId);
                // The agency name must match exactly, including case.
                return !currentLongLeg.getLine().getAgencies().get(0).getName().equals("Royal Express");
            }
        }
        return false;
    }

    /**
     * Picks the first fare option of the route's first long leg that can seat every passenger, and
     * stores it as the outgoing or return choice. As a side effect it sets idNeeded from that
     * leg's first agency.
     */
    private void validateFareOptions(boolean isReturn, Route_DTO routeDTO) {
        List<FareOptions_DTO> fareOptions = new ArrayList<>();
        for (int i = 0; i < routeDTO.getTransitLegs().size(); i++) {
            if (routeDTO.getTransitLegs().get(i).getRecommendedTransitDetails().isLongRoute()) {
                fareOptions = routeDTO.getTransitLegs().get(i).getTransitDetailsForId(isReturn ? returnScheduleId : scheduleId).getFareOptions();
                // This overwrites idNeeded for whichever direction is checked, so the return pass
                // can change the value the outgoing pass set.
                idNeeded = !routeDTO.getTransitLegs().get(i).getTransitDetailsForId(isReturn ? returnScheduleId : scheduleId).getLine().getAgencies().get(0).getName().equals("Royal Express");
                break;
            }
        }
        for (int i = 0; i < fareOptions.size(); i++) {
            FareOptions_DTO fareOption = fareOptions.get(i);
            // seatsLeft of -1 is accepted whatever the passenger count. Example: 3 passengers and
            // seats [2, -1, 5] select index 1.
            if (fareOption.getSeatsLeft() >= routeDTO.getPassengersAge().size() || fareOption.getSeatsLeft() == -1) {
                if (isReturn) {
                    returnFareOptions = fareOption;
                    returnFareOptionIndex = i;
                } else {
                    goFareOptions = fareOption;
                    goFareOptionIndex = i;
                }
                // If no option qualifies, the earlier selection fields stay unchanged.
                return;
            }
        }
    }

    /**
     * Applies the chosen return: sets the return fare from returnFareOptionIndex, shows the remove
     * icon and the return departure label, then reprices.
     */
    private void assignReturnRoute() {
        RouteTransitDetails_DTO current_return_schedule = returnRoute.getLegs().get(returnLegIndex).getTransitDetailsForId(returnScheduleId);
        // Indexes the fare option list directly, so returnFareOptionIndex has to be a valid
        // position. List.get throws on -1.
        returnFareOptions = current_return_schedule.getFareOptions().get(returnFareOptionIndex);
        removeReturnIV.setVisibility(View.VISIBLE);
        SimpleDateFormat format = new SimpleDateFormat("dd MMMM, yyyy HH:mm");
        // Formats in the departure's own time zone, so the label shows the local time at the
        // departure point.
        format.setTimeZone(TimeZone.getTimeZone(current_return_schedule.getDepartureTime().getTimezone()));
        addReturnTV.setText(format.format(current_return_schedule.getDepartureTime().getDateWithTz()));
        // Reprices so the return fares and the doubled luggage are included.
        checkLuggageOptions();
    }

    /**
     * Builds the outgoing legs list and the fare option list for the chosen schedule. Picking a
     * fare updates the selection and the price.
     */
    private void assignGoRoute() {
        RouteTransitDetails_DTO currentLongRouteLeg = null;
        for (int i = 0; i < route.getTransitLegs().size(); i++) {
            if (route.getTransitLegs().get(i).getRecommendedTransitDetails().isLongRoute()) {
                currentLongRouteLeg = route.getTransitLegs().get(i).getTransitDetailsForId(scheduleId);
                break;
            }
        }
        List<TripDetailsLeg_DTO> goLegsList = new ArrayList<>();
        // Consecutive long-route legs are grouped by fare agency name. A new group starts when the
        // agency differs from the first leg of the previous group. Example: agencies A, A, B give
        // groups [A, A] and [B].
        for (int i = 0; i < route.getTransitLegs().size(); i++) {
            if (route.getTransitLegs().get(i).getRecommendedTransitDetails().isLongRoute()) {
                RouteTransitDetails_DTO currentTransit = route.getTransitLegs().get(i).getTransitDetailsForId(scheduleId);
                int finalI = i;
                // Only the first leg of the last group is compared, so the agency of that group's
                // first leg decides.
                if (goLegsList.size() == 0 || !goLegsList.get(goLegsList.size() - 1).getLegs().get(0).getTransitDetailsForId(scheduleId).getFare().getAgencyName().equals(currentTransit.getFare().getAgencyName())) {
                    goLegsList.add(new TripDetailsLeg_DTO(new ArrayList<RouteLeg_DTO>() {{
                        add(route.getTransitLegs().get(finalI));
                    }}, scheduleId, new ArrayList<>(), true));
                } else {
                    goLegsList.get(goLegsList.size() - 1).getLegs().add(route.getTransitLegs().get(i));
                }
            }
        }
        TripDetailsLegAdapter tripDetailsLegAdapter = new TripDetailsLegAdapter(goLegsList);
        goLegsRV.setAdapter(tripDetailsLegAdapter);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        goLegsRV.setLayoutManager(layoutManager);
        goLegsRV.setHasFixedSize(true);

        RouteTransitDetails_DTO finalCurrentLongRouteLeg = currentLongRouteLeg;
        fareOptionsList = new ArrayList<>();
        for (Option_DTO option : currentLongRouteLeg.getFare().getOptions()) {
            // A row is available when its seat details have enough seats left or its own seatsLeft
            // is -1. It is checked when id, title and price all equal goFareOptions. The third
            // flag is true only for the first row.
            fareOptionsList.add(new FareOption_DTO(option.getSeatDetails().getSeatsLeft() >= route.getPassengersAge().size() || option.getSeatsLeft() == -1, goFareOptions.getId().equals(option.getOptionId()) && goFareOptions.getTitle().equals(option.getName()) && goFareOptions.getPrice() == option.getFareValue(), fareOptionsList.size() == 0, option, route.getPassengersAge().size()));
        }
        // The lambda parameter has the same name as the field, so the field is written through
        // this.goFareOptionIndex.
        fareAdapter = new FareAdapter(fareOptionsList, goFareOptionIndex -> {
            // Reads getFareOptions() by the position of the clicked row, which comes from
            // getFare().getOptions(). Both lists are read at the same index.
            goFareOptions = finalCurrentLongRouteLeg.getFareOptions().get(goFareOptionIndex);
            this.goFareOptionIndex = goFareOptionIndex;
            // Reprices with the new fare before the checkmarks are moved.
            checkLuggageOptions();
            // Unchecks the first other checked row and stops, because at most one row is expected
            // to be checked before the click.
            for (int i = 0; i < fareOptionsList.size(); i++) {
                if (i != goFareOptionIndex && fareOptionsList.get(i).isChecked()) {
                    fareOptionsList.get(i).setChecked(false);
                    fareAdapter.notifyItemChanged(i);
                    break;
                }
            }
            fareOptionsList.get(goFareOptionIndex).setChecked(true);
            fareAdapter.notifyItemChanged(goFareOptionIndex);
        });
        goFareRV.setAdapter(fareAdapter);
        RecyclerView.LayoutManager goFareLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        goFareRV.setLayoutManager(goFareLayoutManager);
        goFareRV.setHasFixedSize(true);
        goFareRV.setItemAnimator(new DefaultItemAnimator());

        MyDividerItemDecoration divider = new MyDividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.shape_rv_divider));
        goFareRV.addItemDecoration(divider);

        // The fare picker is shown only when there is a real choice, that is, more than one
        // option.
        goFareLayout.setVisibility(fareOptionsList.size() > 1 ? View.VISIBLE : View.GONE);

    }

    //region BASIC SETTINGS

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the Up button is handled. It reports RESULT_CANCELED, so the caller knows nothing
        // was booked.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * getToolBar and isWifiConnected answer MainListener for shared code.
     */
    @Override
    public Toolbar getToolBar() {
        return toolbar;
    }

    @Override
    public boolean isWifiConnected() {
        return isConnected;
    }

    /**
     * A dead-end dialog. Its only button tells the routes screen to finish and refresh, then
     * closes every activity below this one with the same affinity.
     */
    private void showScheduleUnavailableDialog() {
        showLoading(false);
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.schedule_unavailable));
            builder.setMessage(getString(R.string.schedule_unavailable_msg));
            builder.setPositiveButton(R.string.back_to_search, (dialog, i) -> {
                // Both broadcasts go out before finishAffinity, so listeners get them while this
                // task is closing.
                sendBroadcast(new Intent(belnolor.belnolor.home.routes.TripDetailsActivity.FINISH_ACTIVITY_ACTION));
                sendBroadcast(new Intent(AlarmRefreshRoutesReceiver.REFRESH_ROUTES_ACTION));
                // finishAffinity closes this activity and the activities below it with the same
                // affinity.
                finishAffinity();
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    /**
     * Same exit path as the schedule dialog, but it logs a tripBookingUnavailable_shown analytics
     * event first.
     */
    private void showSeatsUnavailableDialog() {
        showLoading(false);

        try {
            Bundle params = new Bundle();
            params.putString("error", "no seats available for the selected schedule");
            mFirebaseAnalytics.logEvent("tripBookingUnavailable_shown", params);
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.seats_unavailable));
            builder.setMessage(getString(R.string.seats_unavailable_msg));
            builder.setPositiveButton(R.string.back_to_search, (dialog, i) -> {
                sendBroadcast(new Intent(belnolor.belnolor.home.routes.TripDetailsActivity.FINISH_ACTIVITY_ACTION));
                sendBroadcast(new Intent(AlarmRefreshRoutesReceiver.REFRESH_ROUTES_ACTION));
                finishAffinity();
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.d(TAG, "showSeatsUnavailableDialog: " + e.getMessage());
        }
    }

    /**
     * Tells the user a fare changed and, on the button, swaps in the updated route or routes the
     * server sent and recomputes fares and price. Only the RETURN case opens another screen.
     */
    private void showFareUnavailableDialog(FareUnavailableType unavailableType, Route_DTO updatedRoute, Route_DTO updatedReturnRoute) {
        showLoading(false);
        try {
            Bundle params = new Bundle();
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.fare_unavailable));
            // RETURN and OUTGOING each have their own message. BOTH falls through to the combined
            // one.
            builder.setMessage(getString(unavailableType == FareUnavailableType.RETURN ? R.string.fare_unavailable_return_msg : unavailableType == FareUnavailableType.OUTGOING ? R.string.fare_unavailable_msg : R.string.fare_unavailable_both_msg));
            // The button reads "ok" for BOTH and "back to search" otherwise. In all three cases
            // the lambda refreshes this screen rather than leaving it.
            builder.setPositiveButton(unavailableType == FareUnavailableType.BOTH ? R.string.ok : R.string.back_to_search, (dialog, i) -> {
                switch (unavailableType) {
                    case OUTGOING:
                        params.putString("error", "the selected return fare is not available anymore");
                        mFirebaseAnalytics.logEvent("tripBookingUnavailable_shown", params);
                        // The server's route lacks the passenger ages and endpoints, so they are
                        // copied in. validateFareOptions needs the ages to count the seats
                        // required.
                        updatedRoute.setPassengersAge(route.getPassengersAge());
                        updatedRoute.setOrigin(route.getOrigin());
                        updatedRoute.setDestination(route.getDestination());
                        validateFareOptions(false, updatedRoute);
                        route = updatedRoute;
                        assignGoRoute();
                        checkLuggageOptions();
                        scrollView.smoothScrollTo(0, 0);
                        break;
                    case RETURN:
                        params.putString("error", "the selected fare is not available anymore");
                        mFirebaseAnalytics.logEvent("tripBookingUnavailable_shown", params);
                        // The return keeps its own ages, and its origin and destination are the
                        // outgoing route's swapped.
                        updatedReturnRoute.setPassengersAge(returnRoute.getPassengersAge());
                        updatedReturnRoute.setOrigin(route.getDestination());
                        updatedReturnRoute.setDestination(route.getOrigin());
                        validateFareOptions(true, updatedReturnRoute);
                        returnRoute = updatedReturnRoute;
                        assignReturnRoute();
                        // returnRoute is set by now, so getReturnTrip opens ReturnOptionsActivity
                        // for the updated return.
                        getReturnTrip(updatedReturnRoute.getDepartureTime().getDateWithTz(), null);
                        break;
                    case BOTH:
                        updatedRoute.setPassengersAge(route.getPassengersAge());
                        updatedRoute.setOrigin(route.getOrigin());
                        updatedRoute.setDestination(route.getDestination());
                        validateFareOptions(false, updatedRoute);
                        route = updatedRoute;
                        assignGoRoute();
                        updatedReturnRoute.setPassengersAge(returnRoute.getPassengersAge());
                        // route was already replaced by updatedRoute above, but updatedRoute was
                        // given the same origin and destination, so the swap stays the same.
                        updatedReturnRoute.setOrigin(route.getDestination());
                        updatedReturnRoute.setDestination(route.getOrigin());
                        validateFareOptions(true, updatedReturnRoute);
                        returnRoute = updatedReturnRoute;
                        assignReturnRoute();
                        scrollView.smoothScrollTo(0, 0);
                        break;
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.d(TAG, "showFareUnavailableDialog: " + e.getMessage());
        }
    }

    /**
     * Shown when the outgoing price changed and the return ran out of seats. It takes in the
     * updated outgoing route, then drops the return.
     */
    private void showRequestUnavailableDialog(Route_DTO updatedRoute) {
        showLoading(false);
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.request_unavailable));
            builder.setMessage(getString(R.string.request_unavailable_msg));
            builder.setPositiveButton(R.string.ok, (dialog, i) -> {
                updatedRoute.setPassengersAge(route.getPassengersAge());
                updatedRoute.setOrigin(route.getOrigin());
                updatedRoute.setDestination(route.getDestination());
                validateFareOptions(false, updatedRoute);
                route = updatedRoute;
                assignGoRoute();
                checkLuggageOptions();
                scrollView.smoothScrollTo(0, 0);
                // Runs after the outgoing refresh. removeReturn reprices again, this time without
                // the return.
                removeReturn();
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.d(TAG, "showRequestUnavailableDialog: " + e.getMessage());
        }
    }

    /**
     * Offers to pick a new return for a sold-out one or to drop it. Both choices remove the
     * current return first.
     */
    private void showReturnUnavailableDialog(Route_DTO updatedReturnRoute) {
        showLoading(false);
        try {
            Bundle params = new Bundle();
            params.putString("error", "no seats available for the selected return schedule");
            mFirebaseAnalytics.logEvent("tripBookingUnavailable_shown", params);
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.return_unavailable));
            builder.setMessage(getString(R.string.return_unavailable_msg));
            builder.setPositiveButton(R.string.add_return, (dialog, i) -> {
                updatedReturnRoute.setPassengersAge(route.getPassengersAge());
                // removeReturn clears returnRoute first, so getReturnTrip opens ReturnTripActivity
                // with request code 101 and passes updatedReturnRoute as the route to switch to.
                removeReturn();
                getReturnTrip(updatedReturnRoute.getDepartureTime().getDateWithTz(), updatedReturnRoute);
            });
            // "No thanks" only drops the return and reprices.
            builder.setNegativeButton(R.string.no_thanks, (dialog, i) -> {
                removeReturn();
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.d(TAG, "showReturnUnavailableDialog: " + e.getMessage());
        }
    }

    /**
     * Only informs the user. Passenger fields are not changed.
     */
    private void showInvalidDocDialog() {
        showLoading(false);

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.invalid_id_title));
            builder.setMessage(getString(R.string.invalid_id_msg));
            builder.setPositiveButton(R.string.ok, (dialog, i) -> {

            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.d(TAG, "showInvalidDocDialog: " + e.getMessage());
        }
    }

    /**
     * Confirmation before removeReturn. Cancel leaves everything as it was.
     */
    private void showRemoveReturnTrip() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.remove_trip_title));
            builder.setMessage(getString(R.string.remove_trip_msg));
            builder.setNegativeButton(R.string.cancel, (dialog, i) -> {

            });
            builder.setPositiveButton(R.string.remove, (dialog, i) -> {
                removeReturn();
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    /**
     * Called from book() when isConnected is false. It only informs, and nothing is retried.
     */
    @Override
    public void showNoConnectionDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.no_wifi_title));
            builder.setMessage(getString(R.string.no_wifi));
            builder.setPositiveButton(R.string.ok, (dialog, i) -> {

            });
            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    /**
     * With no return it opens a date picker starting from the outgoing departure. With a return it
     * reopens the options for the current return departure.
     */
    private final View.OnClickListener addReturnListener = view -> {
        // Uses the return leg's chosen details when a return exists, otherwise the outgoing leg at
        // legIndex.
        RouteTransitDetails_DTO current = (returnRoute != null ? returnRoute.getLegs().get(returnLegIndex) : route.getLegs().get(legIndex)).getTransitDetailsForId(returnRoute != null ? returnScheduleId : scheduleId);
        Route_DTO currentLocalRoute = returnRoute;
        // A local copy of returnRoute is read in the else branch.
        if (returnRoute == null) {
            Log.d(TAG, "onClick: calendar");
            Calendar myCalendar = Calendar.getInstance();
            myCalendar.setTime(current.getDepartureTime().getDateWithTz());
            DatePickerDialog.OnDateSetListener date = (view1, year, month, day) -> {
                // DatePicker months are zero-based like Calendar's. Only the date changes, so the
                // outgoing departure's time of day is kept; picking a later day keeps, say, 14:30.
                myCalendar.set(year, month, day);
                getReturnTrip(myCalendar.getTime(), null);
            };
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, date, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.show();
            // Days before the outgoing departure cannot be chosen.
            datePickerDialog.getDatePicker().setMinDate(route.getDepartureTime().getDateWithTz().getTime());
        } else {
            // Reopens ReturnOptionsActivity at the current return's departure time.
            getReturnTrip(currentLocalRoute.getDepartureTime().getDateWithTz(), null);
        }
    };

    /**
     * Each connectivity broadcast runs checkConnection, which updates isConnected.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnection();
        }
    };

    /**
     * Keeps the receiver from being registered twice. onPause clears it after unregistering.
     */
    private boolean isConnectionReceiverRegistered = false;

    /**
     * Registers the connectivity receiver and logs a content-view analytics event on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The flag makes this register once per resume and pause cycle.
        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter iF = new IntentFilter();
            iF.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            Utils.compatRegisterReceiver(this, receiver, iF, false);
        }

        int passengers = 0;
        try {
            // Passengers are counted by splitting the route's "passengers" string on commas:
            // "a,b,c" gives 3, and an empty string still gives 1. If the key is missing, the count
            // stays 0.
            String passengersDict = route.getJSONObject().getString("passengers");
            passengers = new ArrayList<String>(Arrays.asList(passengersDict.split(","))).size();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Date departureDate = route.getDepartureTime().getDate();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        String formattedDate = dateFormat.format(departureDate);
        String fbOrigin = route.getOrigin();
        String fbDestination = route.getDestination();
        double finalPrice = route.getFinalPrice();

        String currency = route.getCurrency();

        // Runs on every resume, so coming back from another screen logs the event again.
        logAddToCartEvent(fbOrigin,fbDestination,formattedDate, passengers, currency, finalPrice);
    }

    /**
     * Logs the standard content-view app event. The value is passed as the amount to sum, and the
     * trip details go in as parameters.
     */
    public void logAddToCartEvent(String origin, String destination, String date_string, int passengers, String currency, double value) {
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        Bundle params = new Bundle();
        params.putString("origin", origin);
        params.putString("destination", destination);
        params.putString("date_string", date_string);
        params.putInt("passengers", passengers);
        params.putString("fb_currency", currency);
        // The value is a separate argument so the logger can aggregate it. Currency travels in the
        // fb_currency parameter.
        logger.logEvent("fb_mobile_content_view", value, params);
    }

    /**
     * Unregisters only if registered, because unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            unregisterReceiver(receiver);
        }
    }

    /**
     * Handles the three screens this one opens: a new return trip, changed return options, and the
     * booking confirmation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The return route comes from the shared view model. Only the schedule id, leg index and
        // fare index come back in the intent.
        if (resultCode == RESULT_OK && requestCode == ReturnTripActivity.RETURN_TRIP_CODE) {
            returnScheduleId = data.getStringExtra("scheduleId");
            returnLegIndex = data.getIntExtra("LEG", 0);
            SingletonRouteViewModelFactory singletonRouteViewModelFactory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
            RouteViewModel viewModel = new ViewModelProvider(this, singletonRouteViewModelFactory).get(RouteViewModel.class);
            this.returnRoute = viewModel.getReturnRoute();
            // The return runs opposite to the outgoing trip, so its origin and destination are set
            // from the outgoing route, swapped.
            returnRoute.setOrigin(route.getDestination());
            returnRoute.setDestination(route.getOrigin());
            // Defaults to 0, the first fare option, when the result carries no index.
            returnFareOptionIndex = data.getIntExtra("fareOptionIndex", 0);
            Log.d(TAG, "onActivityResult: Schedule Id changed to: " + scheduleId);
            assignReturnRoute();
        } else if (resultCode == RESULT_OK && requestCode == ReturnOptionsActivity.RETURN_OPTIONS_CODE) {
            // -1, whether sent or defaulted, means the return was removed. Any other index is
            // applied through assignReturnRoute.
            returnFareOptionIndex = data.getIntExtra("fareOptionIndex", -1);
            if (returnFareOptionIndex == -1)
                removeReturn();
            else
                assignReturnRoute();
        } else if (resultCode == RESULT_OK && requestCode == 194) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    //endregion

}
