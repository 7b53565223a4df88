/*
 * Shows the details of one chosen transport option, collects the passenger data it requires and
 * posts a booking request. onCreate reads the departure date, passenger ages and an option JSON
 * from the launching intent and builds the route timeline. It then loads the signed-in user from
 * Firebase; once the user arrives, setPassengersAdapter builds the passenger list, the subset of
 * passengers with required fields, and the total price. Tapping book checks the required fields,
 * builds the request body with getBookObject and posts it to /routes/book; an OK reply opens
 * ConfirmationActivity, and that screen's OK result is passed back to this screen's caller. A
 * connectivity receiver, registered in onResume and removed in onPause, keeps isConnected current,
 * and book checks it before posting.
 */
package belnolor.belnolor.explore;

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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.firebase.auth.FirebaseAuth;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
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
import belnolor.belnolor.explore.adapters.TripDetailsAdapter;
import belnolor.belnolor.explore.dtos.ActivityOptionsRoutes_DTO;
import belnolor.belnolor.explore.dtos.ActivityOptions_DTO;
import belnolor.belnolor.explore.dtos.TripDetailsDTO;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.HowWeWorkAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.PassengerDetailsAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.PassengerDetails_DTO;
import belnolor.belnolor.listeners.MainListener;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.routes.dto.Booking_DTO;
import belnolor.belnolor.routes.dto.RouteVehicle_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Serves as the PickActivity and MainListener host for one booking, exposing its toolbar and
 * connection flag through getToolBar and isWifiConnected.
 */
public class TripDetailsActivity extends PickActivity implements MainListener {

    @Override
    public Toolbar getToolBar() {
        return toolbar;
    }

    private final String TAG = "TripDetailsActivity";

    private Toolbar toolbar;
    private LinearLayout loadingLayout;

    /**
     * Departure time read in milliseconds from the intent and sent to the server in seconds.
     */
    private Date departDate;

    private ImageView transportIV;
    private TextView agencyTV;

    /**
     * Timeline rows built by assignRoute: departure, connection and arrival for each route, with a
     * separator between consecutive routes.
     */
    private List<TripDetailsDTO> allDetails;
    private RecyclerView goRV;
    private RecyclerView passengersRV;

    /**
     * Decoded from the EXTRA_OPTION JSON string; supplies the routes, agency, fares, document and
     * name requirements and the schedule id used throughout the screen.
     */
    private ActivityOptions_DTO options;

    /**
     * One entry per passenger, replaced by the intent's list when extras are present.
     */
    private ArrayList<Integer> ages;
    /**
     * Every passenger, one per age, in the order produced by the sort in setPassengersAdapter;
     * used for the price and for the request body.
     */
    private List<PassengerDetails_DTO> passengersList;
    /**
     * Passengers with at least one required field, and the only ones shown in passengersRV; it
     * stays null until the user document loads, which makes book return at once.
     */
    private List<PassengerDetails_DTO> mandatoryPassengers;

    private PassengerDetailsAdapter passengerDetailsAdapter;

    private NestedScrollView scrollView;

    private TextView bookTV;

    private Booking_DTO booking;
    /**
     * Holds the passenger that the validation loop in book is currently checking.
     */
    private PassengerDetails_DTO passenger;

    /**
     * Stays -1 until setTotalPrice runs; it then holds the sum of the fare prices, which is
     * divided by 100 for display.
     */
    private double totalPrice = -1.0;

    /**
     * Request id of the latest booking post; replies and errors carrying any other id are ignored,
     * and it is set to "" once a reply is handled, so a second delivery with the same id is also
     * ignored.
     */
    private String lastBookCall;

    private User user;

    /**
     * Starts true, so booking is allowed until checkConnection reports otherwise.
     */
    private boolean isConnected = true;

    @Override
    public boolean isWifiConnected() {
        return isConnected;
    }

    /**
     * Each connectivity broadcast re-checks the network state.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnection();
        }
    };
    /**
     * Pairs the registration in onResume with the unregistration in onPause, so neither happens
     * twice.
     */
    private boolean isConnectionReceiverRegistered = false;

    /**
     * Counts the device as online when either the mobile or the Wi-Fi network state is CONNECTED.
     * If getNetworkInfo returns null for a type the device lacks, the exception is caught and
     * isConnected is left as it was.
     */
    private void checkConnection() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
                    || cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                // Only a change from offline to online is acted on; repeated connected broadcasts
                // change nothing.
                if (!isConnected) {
                    isConnected = true;
                    System.out.println("CONNECTED TO WIFI");
                }
            } else {
                isConnected = false;
                // While offline, the method polls itself every 5000 ms until a network is
                // connected.
                new Handler().postDelayed(this::checkConnection, 5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature is requested before setContentView, because Android rejects feature
        // requests after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_explore_trip_details);

        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.whiteColor));
        // Asks for dark status-bar icons so they stay visible on the white status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_left_arrow_purple);
        }

        ages = new ArrayList<>();
        if (getIntent().getExtras() != null) {
            // Falls back to the current time when no date extra was passed.
            departDate = new Date(getIntent().getLongExtra(BookingOptionsActivity.EXTRA_DATE, System.currentTimeMillis()));
            // getIntegerArrayListExtra returns null when the extra is absent, replacing the empty
            // list created above.
            ages = getIntent().getIntegerArrayListExtra(OptionsPassengersActivity.EXTRA_AGES);

            // options is created only when extras exist; a JSON parse failure is printed, and the
            // DTO is left with whatever decode had filled in.
            options = new ActivityOptions_DTO();
            try {
                if (getIntent().getExtras().containsKey(BookingOptionsActivity.EXTRA_OPTION))
                    options.decode(new JSONObject(getIntent().getStringExtra(BookingOptionsActivity.EXTRA_OPTION)));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        scrollView = findViewById(R.id.scrollView);
        scrollView.setSmoothScrollingEnabled(true);

        TextView moreInfoTV = findViewById(R.id.moreInfoTV);
        moreInfoTV.setOnClickListener(v -> {
            // Falls back to the string resource URL when reading or parsing the FAQ address throws
            // NullPointerException.
            String faq;
            try {
                faq = options.getAgency().getFaq().toString();
                Uri.parse(faq);
            } catch (NullPointerException e) {
                faq = getResources().getString(R.string.expressos_url);
            }
            Utils.openUrl(faq, -1, TripDetailsActivity.this);
        });

        // transportIV, agencyTV and goRV must be bound before assignRoute runs, because
        // assignRoute writes into all three.
        transportIV = (ImageView) findViewById(R.id.transportIV);
        agencyTV = (TextView) findViewById(R.id.agencyTV);

        LinearLayoutManager llmGo = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        goRV = (RecyclerView) findViewById(R.id.goRV);
        goRV.setLayoutManager(llmGo);

        assignRoute();

        LinearLayoutManager llmPassengers = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        passengersRV = (RecyclerView) findViewById(R.id.passengersRV);
        passengersRV.setLayoutManager(llmPassengers);

        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        // The loading overlay stays up until the user lookup succeeds or fails.
        showLoading(true);

        bookTV = (TextView) findViewById(R.id.bookTV);
        bookTV.setOnClickListener(v -> book());

        // The current ages reference is copied into a local so the Firebase callback uses this
        // list.
        List<Integer> agesList = ages;
        // Requires a signed-in Firebase user. If the document does not exist, neither branch runs,
        // so the loading overlay stays visible and no passengers are built.
        Firebase_DAL.getInstance().getUser(FirebaseAuth.getInstance().getCurrentUser().getUid(), documentSnapshot -> {
            if (documentSnapshot.exists()) {
                user = documentSnapshot.toObject(User.class);
                // The document id is copied onto the User explicitly after mapping the fields.
                user.setId(documentSnapshot.getId());
                setPassengersAdapter(agesList);
            }
        }, e -> {
            // On failure, the loading layout is hidden but no passengers or price are set, so
            // mandatoryPassengers stays null; the no-connection dialog tells the user.
            showLoading(false);
            showNoConnectionDialog();
        });

        // Lists the agency's "how we work" entries; the header is hidden when the list is null or
        // empty.
        RecyclerView collectsRecyclerView = findViewById(R.id.howRV);
        collectsRecyclerView.setHasFixedSize(true);
        collectsRecyclerView.setLayoutManager(new LinearLayoutManager(TripDetailsActivity.this, LinearLayoutManager.VERTICAL, false));

        TextView collectsTV = findViewById(R.id.howTV);
        try {
            if (options.getAgency().getHowWeWork() != null && options.getAgency().getHowWeWork().size() > 0) {
                List<String> collectsListString = new ArrayList<>(options.getAgency().getHowWeWork());
                HowWeWorkAdapter collectsAdapter = new HowWeWorkAdapter(collectsListString);
                collectsRecyclerView.setAdapter(collectsAdapter);

                collectsTV.setVisibility(View.VISIBLE);
            } else {
                collectsTV.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds up the fare of every passenger in passengersList, using getAgeFareIndex to pick each
     * fare, and formats the result with the currency of the first fare. Example: fares of 1250 and
     * 800 give totalPrice 2050, and numberFormat.format(20.5) is shown after the book label.
     */
    private void setTotalPrice() {
        totalPrice = 0;
        int age;
        int fareIndex;

        for (int i = 0; i < passengersList.size(); i++) {
            age = passengersList.get(i).getAge();

            fareIndex = options.getAgeFareIndex(age);
            totalPrice += options.getFares().get(fareIndex).getPrice();
        }

        NumberFormat numberFormat = CurrencyUtils.setCurrency(options.getFares().get(0).getCurrency());
        bookTV.setText(String.format("%s (%s)", getString(R.string.book_it), numberFormat.format(totalPrice / 100)));
    }

    /**
     * Checks the required fields of every mandatory passenger, marks errors on the matching row,
     * and scrolls to the first row with an error. Only when no error is found and the device is
     * online does it post the booking. Later checks for the same passenger overwrite errors set by
     * earlier ones: a passenger missing both name and email ends with both errors from the last
     * block, and the id error is given empty text.
     */
    private void book() {
        if (mandatoryPassengers == null) {
            return;
        }
        boolean canBook = true;
        boolean haveChange;
        int firstWrongPassenger = -1;

        for (int i = 0; i < mandatoryPassengers.size(); i++) {
            haveChange = false;
            passenger = mandatoryPassengers.get(i);

            if (passenger.isNeedsId()) {
                if (passenger.getIdCard().equals("")) {
                    // Position i in mandatoryPassengers is the same adapter position, because
                    // passengerDetailsAdapter was built from that list.
                    PassengerDetailsAdapter.ViewHolder viewHolder = (PassengerDetailsAdapter.ViewHolder) passengersRV.findViewHolderForAdapterPosition(i);
                    viewHolder.getIdET().setError(getString(R.string.enter_id_));
                    canBook = false;
                    haveChange = true;
                }
            }

            if (passenger.getIdCard() != null && passenger.isNeedsName()) {
                if (passenger.getName().equals("")) {
                    PassengerDetailsAdapter.ViewHolder viewHolder = (PassengerDetailsAdapter.ViewHolder) passengersRV.findViewHolderForAdapterPosition(i);
                    viewHolder.getNameET().setError(getString(R.string.enter_name_));
                    viewHolder.getIdET().setError("");
                    viewHolder.getEmailET().setError("");
                    canBook = false;
                    haveChange = true;
                }
            }

            if (!passenger.isNeedsName() || passenger.getName() != null) {
                if (passenger.isNeedsEmail()) {
                    if (passenger.getEmail().equals("")) {
                        PassengerDetailsAdapter.ViewHolder viewHolder = (PassengerDetailsAdapter.ViewHolder) passengersRV.findViewHolderForAdapterPosition(i);
                        viewHolder.getNameET().setError("");
                        viewHolder.getEmailET().setError(getString(R.string.enter_email_));
                        viewHolder.getIdET().setError("");
                        canBook = false;
                        haveChange = true;
                    }
                }
            }

            if (passenger.isNeedsName() && passenger.getName().equals("")) {
                if (passenger.isNeedsEmail() && passenger.getEmail().equals("")) {
                    PassengerDetailsAdapter.ViewHolder viewHolder = (PassengerDetailsAdapter.ViewHolder) passengersRV.findViewHolderForAdapterPosition(i);
                    viewHolder.getNameET().setError(getString(R.string.enter_name_));
                    viewHolder.getEmailET().setError(getString(R.string.enter_email_));
                    viewHolder.getIdET().setError("");
                    canBook = false;
                    haveChange = true;
                }
            }

            // Keeps only the first passenger with an error as the scroll target.
            if (haveChange && firstWrongPassenger == -1) {
                firstWrongPassenger = i;
            }
        }

        if (firstWrongPassenger != -1) {
            // Adds the list's top to the row's top inside it, giving the vertical position passed
            // to smoothScrollTo.
            float y = passengersRV.getY() + passengersRV.getChildAt(firstWrongPassenger).getY();
            scrollView.smoothScrollTo(0, (int) y);
        }

        if (canBook) {
            if (isConnected) {
                showLoading(true);
                JSONObject bookObject = getBookObject();
                try {
                    // Adds the last known location as userLat and userLng when one is available; a
                    // JSONException is rethrown unchecked.
                    MyLocation myLocation = Utils.getLastLocation(this, false);
                    if (myLocation != null && myLocation.getCoordinates() != null) {
                        bookObject.put("userLat", myLocation.getCoordinates().getLatitude());
                        bookObject.put("userLng", myLocation.getCoordinates().getLongitude());
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                String url = WSConstants.getInstance().getBelnolorUrl(this) + "/routes/book";
                // A timestamp-based id is stored before posting, so the listener can tell this
                // call's reply from replies to earlier calls.
                lastBookCall = "call_" + System.currentTimeMillis();

                RESTListener listener = new RESTListener() {

                    @Override
                    public void onResponse(final WSResponse response) {
                        Log.d(TAG, "book: Book Response RECEIVED");
                        if ((response.getRequestId().equals(lastBookCall))) {
                            lastBookCall = "";
                            System.out.println(response.getResponse().toString());

                            try {
                                showLoading(false);

                                // Accepts the status "OK" or "Ok"; an OK reply without a booking
                                // key only hides the overlay.
                                if (response.getResponse().optString("status").equals("OK") || response.getResponse().optString("status").equals("Ok")) {
                                    if (response.getResponse().has("booking")) {
                                        // The anonymous subclass parses the reply's booking in its
                                        // initializer; a JSONException thrown there is caught by
                                        // the outer catch.
                                        booking = new Booking_DTO() {
                                            {
                                                fromBelnolorPlatform(response.getResponse().getJSONObject("booking"));
                                            }
                                        };

                                        Log.d(TAG, "onResponse: Booking!=null ?" + (booking != null));

                                        // ConfirmationActivity receives a freshly rebuilt book
                                        // object, so it carries no userLat or userLng, together
                                        // with the booking, ages, date, schedule id, current time
                                        // and options JSON.
                                        Intent intent = new Intent(TripDetailsActivity.this, ConfirmationActivity.class);
                                        intent.putExtra("booking", booking.getJSONObject().toString());
                                        intent.putExtra(OptionsPassengersActivity.EXTRA_AGES, ages);
                                        intent.putExtra(BookingOptionsActivity.EXTRA_DATE, departDate.getTime());
                                        intent.putExtra("goScheduleId", options.getScheduleId());
                                        intent.putExtra("bookingTime", System.currentTimeMillis());
                                        intent.putExtra("bookObject", getBookObject().toString());
                                        intent.putExtra(BookingOptionsActivity.EXTRA_OPTION, options.getJSONObject().toString());

                                        // Request code 194 is matched in onActivityResult.
                                        startActivityForResult(intent, 194);
                                        TripDetailsActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    }
                                } else if (response.getResponse().optString("status").equals("Error")) {
                                    // An INVALID_DOC error lets the user correct the document; any
                                    // other error, or any other status, shows the dialog that
                                    // closes this screen.
                                    if (response.getResponse().optString("message").equals("INVALID_DOC")) {
                                        showInvalidDocDialog();
                                    } else
                                        showScheduleUnavailableDialog();
                                } else
                                    showScheduleUnavailableDialog();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }

                    @Override
                    public void onListResponse(WSListResponse response) {

                    }

                    @Override
                    public void onError(String responseString, VolleyError volleyResponse, String requestId, Exception exception) {
                        // An error only hides the overlay for the current call; no dialog is
                        // shown.
                        if (requestId.equals(lastBookCall)) {
                            showLoading(false);
                        }
                    }
                };

                // The request id passed here is the value onResponse and onError compare with
                // lastBookCall.
                CommunicationUtils.makePostCallToPlatform(this, listener, bookObject, url, 5000, 1, lastBookCall);
            } else {
                showNoConnectionDialog();
            }
        }
    }

    private void showLoading(boolean show) {
        // Skips the change when loadingLayout has not been bound yet.
        if (loadingLayout != null) {
            loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the transport icon from the first vehicle of the first route; vehicle types not listed
     * keep the layout's image. It then builds the timeline rows. Example: two routes give
     * departure, connection, arrival, separator, departure, connection, arrival, which is seven
     * rows. Every connection row shows the same options description.
     */
    private void assignRoute() {
        RouteVehicle_DTO.VehicleType vehicle = options.getRoutes().get(0).getVehicles().get(0);
        switch (vehicle) {
            case SUBWAY:
                transportIV.setImageResource(R.mipmap.metro_purple);
                break;
            case CAR:
                transportIV.setImageResource(R.mipmap.car_purple);
                break;
            case BUS:
                transportIV.setImageResource(R.mipmap.bus_purple);
                break;
            case TRAIN:
                transportIV.setImageResource(R.mipmap.train_purple);
                break;
            case TRAM:
                transportIV.setImageResource(R.mipmap.tram_purple);
                break;
            case FERRY:
                transportIV.setImageResource(R.mipmap.ferry_purple);
                break;
            case FUNICULAR:
                transportIV.setImageResource(R.mipmap.funicular_purple);
                break;
        }

        agencyTV.setText(options.getAgency().getName());

        allDetails = new ArrayList<>();

        for (int j = 0; j < options.getRoutes().size(); j++) {
            ActivityOptionsRoutes_DTO trip = options.getRoutes().get(j);

            allDetails.add(new TripDetailsDTO(TripDetailsDTO.Type.DEPARTURE, trip.getOriginStop(), null, trip.getColor()));
            allDetails.add(new TripDetailsDTO(TripDetailsDTO.Type.CONNECTION, null, options.getDescription(), trip.getColor(), trip.isCircular()));
            allDetails.add(new TripDetailsDTO(TripDetailsDTO.Type.ARRIVAL, trip.getDestinationStop(), null, trip.getColor()));
            if (j != options.getRoutes().size() - 1) {
                allDetails.add(new TripDetailsDTO(TripDetailsDTO.Type.SEPARATOR, null, null, -1));
            }
        }

        TripDetailsAdapter adapter = new TripDetailsAdapter(allDetails);
        goRV.setAdapter(adapter);
        // Replaces the layout manager set on goRV in onCreate.
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        goRV.setLayoutManager(llm);
        goRV.setHasFixedSize(true);

    }

    /**
     * Builds one PassengerDetails_DTO per age, numbering passengers within each fare. The first
     * passenger in the user's own fare is prefilled with the user's name and email. Example: if
     * getAgeFareIndex maps 30 and 35 to fare 0, 8 to fare 1, and the user's age to fare 0, then
     * ages [30, 8, 35] give labels "<desc0> 1" (the user), "<desc1> 1" and "<desc0> 2".
     */
    private void setPassengersAdapter(List<Integer> ages) {
        int age;
        int fareIndex;
        boolean isAdult;
        boolean needsIdCard;
        boolean needsName;

        //Populate passengers list
        passengersList = new ArrayList<>();
        int[] agesPerFare = new int[options.getFares().size()];

        // The user's fare comes from their age, computed from the birth date stored on the user
        // document.
        int userFareIndex = options.getAgeFareIndex(TimeUtils.getAge(new Date(user.getBirthDateInMs())));
        int ageFare;
        for (int i = 0; i < ages.size(); i++) {
            age = ages.get(i);

            fareIndex = options.getAgeFareIndex(age);
            agesPerFare[fareIndex]++;
            ageFare = agesPerFare[fareIndex];

            // Only the first passenger in the user's own fare category is the user
            isAdult = userFareIndex == fareIndex && ageFare == 1;
            // FIRSTPASSENGER requires the document only from the user's own passenger, while
            // ALLPASSENGERS requires it from everyone; needsName below follows the same rule.
            needsIdCard = isAdult && (options.getRequiredDocument() == ActivityOptions_DTO.RequiredType.FIRSTPASSENGER ||
                    options.getRequiredDocument() == ActivityOptions_DTO.RequiredType.ALLPASSENGERS) || options.getRequiredDocument() == ActivityOptions_DTO.RequiredType.ALLPASSENGERS;
            needsName = isAdult && (options.getRequiredName() == ActivityOptions_DTO.RequiredType.FIRSTPASSENGER ||
                    options.getRequiredName() == ActivityOptions_DTO.RequiredType.ALLPASSENGERS) || options.getRequiredName() == ActivityOptions_DTO.RequiredType.ALLPASSENGERS;
            passengersList.add(new PassengerDetails_DTO(String.format(Locale.getDefault(), "%s %d", options.getFares().get(fareIndex).getPassengerDescription(), agesPerFare[fareIndex]),
                    isAdult ? String.format(Locale.getDefault(), "%s %s", user.getFirstName(), user.getLastName()) : "",
                    age,
                    "",
                    isAdult ? user.getEmail() : "",
                    isAdult,
                    needsIdCard,
                    needsName,
                    userFareIndex == fareIndex));

            // Re-sorts after each addition, moving passengers in the user's fare category ahead of
            // the others.
            Collections.sort(passengersList, (dto1, dto2) -> {
                if (dto1.isUserCat() && dto2.isUserCat()) {
                    return 0;
                } else if (dto1.isUserCat() && !dto2.isUserCat()) {
                    return -1;
                }
                return 1;
            });
        }

        // Only passengers needing an id, name or email are shown and validated; the others still
        // count towards the price and the request body.
        mandatoryPassengers = new ArrayList<>();
        for (int i = 0; i < passengersList.size(); i++) {
            PassengerDetails_DTO passenger = passengersList.get(i);
            if (passenger.isNeedsId() || passenger.isNeedsEmail() || passenger.isNeedsName())
                mandatoryPassengers.add(passenger);
        }

        // Holds one readiness flag per shown row; the adapter callback sets the flag for a
        // position and then re-runs validateData.
        passengersOk = new boolean[mandatoryPassengers.size()];
        passengerDetailsAdapter = new PassengerDetailsAdapter(mandatoryPassengers, (position, isReady) -> {
            passengersOk[position] = isReady;
            validateData();
        });
        passengersRV.setAdapter(passengerDetailsAdapter);

        //Set passengers RV
        LinearLayoutManager llmPassengers = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        passengersRV.setLayoutManager(llmPassengers);
        passengersRV.setHasFixedSize(true);

        // The price uses all passengers, not only the mandatory ones.
        setTotalPrice();
        showLoading(false);
        validateData();
    }

    private boolean[] passengersOk;
    /**
     * Combines the flags in passengersOk into isReady, stopping at the first false, and does
     * nothing when the array has not been created yet.
     */
    private void validateData() {
        if (passengersOk != null) {
            boolean isReady = true;
            for (int i = 0; isReady && i < passengersOk.length; i++) {
                isReady = passengersOk[i];
            }
        }
    }

    /**
     * Builds the booking body: one passenger entry per passenger, a contact block, an empty extras
     * array, and the schedule, departure, language and agency fields. It returns null when any put
     * throws.
     */
    public JSONObject getBookObject() {

        JSONObject bookObject = new JSONObject();

        try {

            JSONArray passengersArray = new JSONArray();

            JSONObject contactObject = new JSONObject();

            JSONObject passengerObject;
            for (PassengerDetails_DTO passenger : passengersList) {

                passengerObject = new JSONObject();
                // An age of 0 is sent as 1.
                passengerObject.put("age", passenger.getAge() == 0 ? 1 : passenger.getAge());
                passengerObject.put("name", passenger.getName());

                if (passenger.isNeedsId())
                    passengerObject.put("doc", passenger.getIdCard());

                passengersArray.put(passengerObject);

                // Each passenger who needs an email writes into the same contact object, so with
                // several such passengers the last one's name and email are sent.
                if (passenger.isNeedsEmail()) {
                    contactObject.put("name", passenger.getName());
                    contactObject.put("email", passenger.getEmail());
                    if (passenger.isNeedsId())
                        contactObject.put("doc", passenger.getIdCard());

                    bookObject.put("contact_information", contactObject);

                }
            }

            JSONArray extras = new JSONArray();
            bookObject.put("extras", extras);
            bookObject.put("passengers", passengersArray);

            bookObject.put("outgoing_schedule", options.getScheduleId());
            // Milliseconds are sent as whole seconds; for example, 90000 ms becomes 90.
            bookObject.put("outgoing_departure_time", departDate.getTime() / 1000);

            bookObject.put("language", Locale.getDefault().getLanguage());
            bookObject.put("agencyId", options.getAgency().getId());


        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return bookObject;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow closes the screen with RESULT_CANCELED.
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a non-cancelable dialog whose only button closes this screen and returns to the
     * search.
     */
    private void showScheduleUnavailableDialog() {
        showLoading(false);

        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);

            builder.setTitle(getString(R.string.schedule_unavailable));
            builder.setMessage(getString(R.string.schedule_unavailable_msg));

            builder.setPositiveButton(R.string.back_to_search, (dialog, which) -> {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            });

            builder.setCancelable(false);
            builder.create().show();

        } catch (Exception e) {
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    /**
     * Shows a non-cancelable dialog whose OK button only closes it, leaving the user on this
     * screen to correct the document.
     */
    private void showInvalidDocDialog() {
        showLoading(false);

        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);

            builder.setTitle(getString(R.string.invalid_id_title));
            builder.setMessage(getString(R.string.invalid_id_msg));

            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });

            builder.setCancelable(false);
            builder.create().show();

        } catch (Exception e) {
            Log.d(TAG, "showInvalidDocDialog: " + e.getMessage());
        }
    }

    @Override
    public void showNoConnectionDialog() {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);

            builder.setTitle(getString(R.string.no_wifi_title));
            builder.setMessage(getString(R.string.no_wifi));

            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });

            // Create the AlertDialog
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers for connectivity changes only while the screen is resumed.
        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            Utils.compatRegisterReceiver(this, this.receiver, intentFilter, false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the receiver from onResume, so no broadcasts arrive while paused.
        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            unregisterReceiver(receiver);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful confirmation is handed to this screen's caller with the confirmation's
        // data, and this screen closes.
        if (resultCode == RESULT_OK && requestCode == 194) {
            setResult(RESULT_OK, data);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void onBackPressed() {
        // Runs the default back handling, then plays the same slide-out animation as the up arrow.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
