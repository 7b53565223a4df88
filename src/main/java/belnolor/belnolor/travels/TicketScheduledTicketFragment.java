/*
 * Shows one purchased ticket from arguments passed in by the parent. onCreate turns the arguments
 * back into fare, transit, ticket and option fields, and takes the route from the shared
 * RouteViewModel. onCreateView then fills the card, choosing how to show date and price from the
 * route length, the fare validity and the isMobiCascais flag. It also builds a QR dialog once,
 * using either the fare's own QR data or a payload built after an async Firebase user lookup. A
 * connectivity receiver, registered in onResume and removed in onPause, keeps isConnected current
 * so the wallet button can refuse to call the backend while offline.
 */
package belnolor.belnolor.travels;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.firebase.auth.FirebaseAuth;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.explore.dtos.TicketValidation_DTO;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.home.trip.TripsHelper;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.routes.dto.Extra_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.Option_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.travels.adapters.ScheduledTicketTripDetailsAdapter;
import belnolor.belnolor.travels.dto.QRCode_DTO;
import belnolor.belnolor.travels.dto.ScheduledTripLegDetails_DTO;
import belnolor.belnolor.utils.BarCodeScannerActivity;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class TicketScheduledTicketFragment extends Fragment {
    /**
     * Log tag built from the class's simple name.
     */
    private static String TAG = TicketScheduledTicketFragment.class.getSimpleName();

    /**
     * Request code for the scanner activity; the result is delivered to the host activity, since
     * startBarcode launches through getActivity().
     */
    public static final int SCAN_BARCODE = 854;
    /**
     * Bundle keys shared between newInstance and onCreate; each key written by one must be read
     * back under the same name by the other.
     */
    public static final String EXTRA_TICKET_ID = "ticketID";
    public static final String EXTRA_FARE = "fareExtra";
    public static final String EXTRA_LEG_INDEX = "legIndexExtra";
    public static final String EXTRA_TRANSIT_DETAILS = "transitDetailsExtra";
    public static final String EXTRA_MOBICASCAIS = "mobiCascais";
    public static final String EXTRA_FARE_INSPECT_TYPE = "inspectType";
    /**
     * Two separate id keys: ARG_TICKETID fills ticketId, used in the QR payload and the wallet
     * request, while EXTRA_TICKET_ID fills ticketID, the fallback id for scanning.
     */
    private static String ARG_TICKETS= "tickets";
    private static String ARG_TICKETID= "ticketId";

    public static final String AGENCY_ROUTE = "agency";

    /**
     * Set in onAttach from the parent fragment and used when the card container is clicked.
     */
    private OnChildFragmentInteractionListener mParentListener;
    private RecyclerView routeRV;
    private TextView priceTV, priceTitleTV, passengerNameTV, docTV, docIdTV, ticketInfoTV, ticketNameTV,
            dateTV, dateTitleTV, passengerTV;
    private LinearLayout qrCodeLayout, qrCodeLayout2, ticketInfoLayout, agencyLayout, loadingLayout;
    private ConstraintLayout containerScrollView;
    private LinearLayout qrCodeScanLayout;
    private ImageButton buttonPAY;

    private ImageView qrCodeIV;
    private View viewTicket;
    /**
     * QR payload built in the Firebase callback; it stays null when the fare already carries a QR
     * code, and is then handed to TripsHelper as null.
     */
    private JSONObject object;
    private Route_DTO route;
    private Fare_DTO fare;
    private ImageView promoIV;
    private NestedScrollView scrollView;
    private RouteTransitDetails_DTO transitDetails;
    /**
     * showingBack and rockInRio keep their initial false values; only isMobiCascais is read from
     * the arguments.
     */
    private boolean isMobiCascais = false, showingBack = false, rockInRio = false;
    /**
     * Leg position passed to the barcode scanner; -1 unless the arguments supply one.
     */
    private int legIndex = -1;
    private boolean isLongCourse;
    String agency = "", seat;
    private List<Ticket_DTO> tickets;
    private String ticketId;
    /**
     * Null unless the arguments carry an inspection type; only SCAN shows the scan entry point.
     */
    Ticket_DTO.InspectionType inspectionType = null;
    private String ticketID = "";
    /**
     * QR dialog, built lazily once by createQRDialog and cancelled in onDestroy.
     */
    private Dialog dialog;
    private Locale locale;
    /**
     * Tag handed with each wallet request, rebuilt from the current time for every call.
     */
    private String lastApplyPromoCall = "";
    /**
     * isConnected starts true so the wallet button works before the first connectivity check; the
     * second flag keeps the receiver from being registered or unregistered twice.
     */
    private boolean isConnected = true, isConnectionReceiverRegistered = false;

    /**
     * Receives connectivity change broadcasts registered in onResume and re-runs the connection
     * check on each one.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger","getNetworkInfo");
            checkConnection();
        }

    };

    /**
     * Sets isConnected when either the mobile or the wifi network reports CONNECTED. While both
     * are down it schedules itself again every 5000 ms on a Handler bound to the calling thread's
     * Looper, so polling continues until a check succeeds or throws. Any exception, such as a null
     * NetworkInfo on a device lacking that network type or a null activity, is printed and leaves
     * isConnected unchanged.
     */
    private void checkConnection() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if(mobile.getState() == android.net.NetworkInfo.State.CONNECTED || wifi.getState() == android.net.NetworkInfo.State.CONNECTED) {
                isConnected = true;
                System.out.println("CONNECTED TO WIFI");
            } else {
                isConnected = false;
                // Each broadcast that finds no connection starts another delayed chain alongside
                // any already pending.
                new Handler().postDelayed(this::checkConnection,5000);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public TicketScheduledTicketFragment() {
        // Required empty public constructor
    }

    /**
     * Packs every input into a Bundle so the fragment can be recreated by the system with the same
     * data. fare must be non-null because its JSON is serialised unconditionally, while
     * transitDetails is optional and its key is left out when null, which onCreate later tests
     * with containsKey. The ticket list travels as a parcelable array list and the inspection type
     * as a Serializable.
     */
    public static TicketScheduledTicketFragment newInstance(boolean isMobiCascais, Route_DTO route,
                                                            RouteTransitDetails_DTO transitDetails, Fare_DTO fare, String ticketID, int legIndex,
                                                            String agency, Ticket_DTO.InspectionType inspectType, ArrayList<Ticket_DTO> tickets,
                                                            String ticketId) {
        TicketScheduledTicketFragment dialog = new TicketScheduledTicketFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean(EXTRA_MOBICASCAIS, isMobiCascais);
        arguments.putString(EXTRA_TICKET_ID, ticketID);
        if (transitDetails != null) {
            arguments.putString(EXTRA_TRANSIT_DETAILS, transitDetails.getJSONObject().toString());
        }
        arguments.putString(TripDetailsActivity.EXTRA_ROUTE, "route.getJSONObject().toString()");
        arguments.putString(EXTRA_FARE, fare.getJSONObject().toString());
        arguments.putInt(EXTRA_LEG_INDEX, legIndex);
        arguments.putString(AGENCY_ROUTE, agency);
        arguments.putSerializable(EXTRA_FARE_INSPECT_TYPE, inspectType);
        arguments.putParcelableArrayList(ARG_TICKETS, tickets);
        arguments.putString(ARG_TICKETID, ticketId);

        dialog.setArguments(arguments);
        return dialog;
    }

    /**
     * Reads the Bundle back into fields in a fixed order. The DTOs are rebuilt through anonymous
     * subclasses whose initializer calls decode, so a JSONException thrown while decoding the
     * transit details or fare aborts the rest of this block and leaves every later field at its
     * default. The route is not decoded from its bundle entry; while that key is present it is
     * fetched from the singleton-backed RouteViewModel, so the caller must have stored the route
     * there first.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isMobiCascais = getArguments().getBoolean(EXTRA_MOBICASCAIS, false);
        // Default empty route, used if the view model branch below does not run.
        route = new Route_DTO();

        try {
            if (getArguments().containsKey(EXTRA_TRANSIT_DETAILS)) {
                transitDetails = new RouteTransitDetails_DTO() {
                    {
                        decode(new JSONObject(TicketScheduledTicketFragment.this.getArguments().getString(EXTRA_TRANSIT_DETAILS)));
                    }
                };
            }
            // The factory wraps the shared RouteViewModel instance, so the route seen here is the
            // one another screen put into that singleton.
            if (getArguments().containsKey(TripDetailsActivity.EXTRA_ROUTE)) {
                SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
                RouteViewModel routeViewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
                route = routeViewModel.getRoute();
            }
            if (getArguments().containsKey(EXTRA_FARE)) {
                JSONObject jsonFare = new JSONObject(getArguments().getString(EXTRA_FARE));
                fare = new Fare_DTO() {
                    {
                        decode(jsonFare);
                    }
                };
                // tickets is reset to an empty list before the optional argument read, so the loop
                // in onCreateView can iterate it even when none were passed.
                tickets =new ArrayList<>();
                if (getArguments().containsKey(ARG_TICKETS)) {
                    tickets = getArguments().getParcelableArrayList(ARG_TICKETS);
                }

                if (getArguments().containsKey(ARG_TICKETID)) {
                    ticketId = getArguments().getString(ARG_TICKETID);
                }

                Log.d("FARE VALID TO", String.valueOf(fare.getValidTo()));
                Log.d("Duration", String.valueOf(fare.getDuration()));

                // fare duration is in seconds; 1380 seconds becomes 23 minutes.
                long timeMinutes = TimeUnit.SECONDS.toMinutes((long) fare.getDuration());

                Log.d("MINUTES", String.valueOf(timeMinutes));

                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                Log.d("TIME FORMART", sdf.format(timeMinutes));

                long secouds = 1380;
                long hours = secouds / 3600;
                long minutes = (secouds % 3600) / 60;

                Log.d("HOURS", String.valueOf(hours));
                Log.d("SECOUNDS LEFT", String.valueOf(secouds));
                Log.d("MINUTES", String.valueOf(minutes));
            }
            if (getArguments().containsKey(EXTRA_LEG_INDEX)) {
                legIndex = getArguments().getInt(EXTRA_LEG_INDEX);
            }
            if (getArguments().containsKey(AGENCY_ROUTE)) {
                agency = getArguments().getString(AGENCY_ROUTE);
                Log.d("AGENCY FRAGMNET", agency);
            }
            if (getArguments().containsKey(EXTRA_FARE_INSPECT_TYPE)) {
                // Read back with a cast from the Serializable stored by newInstance.
                inspectionType = (Ticket_DTO.InspectionType) getArguments().get(EXTRA_FARE_INSPECT_TYPE);
                Log.d("INSPECT TYPE", String.valueOf(inspectionType));
            }

            if(getArguments().containsKey(EXTRA_TICKET_ID)) {
                ticketID = getArguments().getString(EXTRA_TICKET_ID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    /**
     * Inflates the ticket card, binds views, then fills them from fare, route and transitDetails,
     * which onCreate must already have set. Two paths return the view: ordinary tickets get a QR
     * dialog and the leg list through setAdapter, while isMobiCascais tickets get the QR dialog
     * and a validity countdown in place of the list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.activity_ticket_scheduled_ticket_fragment, container, false);
        scrollView = v.findViewById(R.id.scrollView);

        passengerTV = v.findViewById(R.id.passengerTV);
        ticketNameTV = v.findViewById(R.id.ticketNameTV);
        dateTV = v.findViewById(R.id.dateTV);
        priceTV = v.findViewById(R.id.priceTV);
        promoIV = v.findViewById(R.id.promoIV);
        agencyLayout = v.findViewById(R.id.agencyLayout);
        Utils.clipToOutLineTopCorners(promoIV, (int) Utils.convertDpToPixel(2));
        qrCodeIV = v.findViewById(R.id.qrCodeIV);
        qrCodeLayout2 = v.findViewById(R.id.qrCodeLayout2);
        qrCodeLayout = v.findViewById(R.id.qrCodeLayout);
        ticketInfoLayout = v.findViewById(R.id.ticketInfoLayout);
        ticketInfoTV = v.findViewById(R.id.ticketInfoTV);
        qrCodeScanLayout = v.findViewById(R.id.qrCodeScanLayout);
        dateTitleTV = v.findViewById(R.id.dateTitleTV);
        priceTitleTV = v.findViewById(R.id.priceTitleTV);
        passengerNameTV = v.findViewById(R.id.passengerNameTV);
        docTV = v.findViewById(R.id.docTV);
        docIdTV = v.findViewById(R.id.docIdTV);
        viewTicket = v.findViewById(R.id.view);
        buttonPAY = v.findViewById(R.id.buttonPAY);
        loadingLayout = v.findViewById(R.id.loadingLayout);

        locale = Utils.getCurrentLocale(getContext());
        Log.d(TAG, "onCreate: LOCALE: " + locale.getLanguage());
        // Picks a localised wallet badge for Portuguese or English; any other language keeps the
        // layout's default background.
        if(locale.getLanguage().equals(new Locale("pt").getLanguage())) buttonPAY.setBackgroundResource(R.drawable.ic_save_google_pay_dark_pt);
        else if(locale.getLanguage().equals(new Locale("en").getLanguage())) buttonPAY.setBackgroundResource(R.drawable.ic_save_to_google_pay_dark_en);

        // Offline taps show a dialog instead of calling the backend; online taps show the loading
        // overlay, which the request's listener hides again.
        buttonPAY.setOnClickListener(view -> {
            if(isConnected) {
                loadingLayout.setVisibility(View.VISIBLE);
                addToGooglePay();
            }
            else {
                showNoConnectionDialog();
            }
        });

        containerScrollView = v.findViewById(R.id.containerScrollView);
        // Returning false lets the scroll view still handle the touch, so showing the view here
        // does not block scrolling.
        scrollView.setOnTouchListener((view, motionEvent) -> {
            viewTicket.setVisibility(View.VISIBLE);
            return false;
        });
        containerScrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards card taps to the parent fragment; mParentListener is always set because
                // onAttach throws otherwise.
                mParentListener.messageFromChildToParent();
            }
        });

        if (inspectionType != null) {
            if (inspectionType == Ticket_DTO.InspectionType.SCAN) {
                qrCodeScanLayout.setVisibility(View.VISIBLE);
                // Scanning is only offered for the SCAN inspection type; other types leave the
                // scan layout at its layout default.
                qrCodeScanLayout.setOnClickListener(view -> {
                    startBarcode();
                });
            }
        }

        // Each of the three agency checks reads the first agency of the transit line, so a
        // non-null transitDetails must carry at least one agency; names are matched ignoring case,
        // and the third also trims spaces.
        boolean isRoyalExpress = transitDetails != null && transitDetails.getLine().getAgencies().get(0).getName().equalsIgnoreCase("Royal Express");
        boolean isRedeExpressos = transitDetails != null && transitDetails.getLine().getAgencies().get(0).getName().equalsIgnoreCase("rede expressos");
        boolean isAutna = transitDetails != null && transitDetails.getLine().getAgencies().get(0).getName().trim().equalsIgnoreCase("autna");

        // The first matching case wins: the isMobiCascais flag outranks any agency, and with no
        // match the logo view is hidden.
        if (isMobiCascais) {
            promoIV.setImageResource(R.drawable.ic_mobi_cascais_logo);
        } else if (isRoyalExpress) {
            promoIV.setImageResource(R.mipmap.logo_royalexpress);
        } else if (isRedeExpressos) {
            promoIV.setImageResource(R.mipmap.logo_rne);
        } else if (isAutna) {
            promoIV.setImageResource(R.mipmap.logo_autna);
        } else {
            promoIV.setVisibility(View.GONE);
        }

        LinearLayoutManager llm = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        routeRV = (RecyclerView) v.findViewById(R.id.routeRV);
        routeRV.setLayoutManager(llm);
        routeRV.setHasFixedSize(false);
        ticketNameTV.setText(fare.getName());

        passengerNameTV.setText(fare.getPassengerName());
        // Passenger name and its label are hidden together when the name is null or blank.
        if (fare.getPassengerName() == null || fare.getPassengerName().trim().equalsIgnoreCase("")) {
            passengerNameTV.setVisibility(View.GONE);
            passengerTV.setVisibility(View.GONE);
        }

        // A single seat value is preferred; otherwise the first entry of the seat list is used,
        // and an empty list leaves seat null.
        if (fare.getSeat() != null) {
            seat = fare.getSeat();
        } else {
            if (fare.getSeats().size() > 0) {
                seat = fare.getSeats().get(0);
            } else {
                seat = null;
            }
        }

        // Document number is shown with a "nº" prefix, and both document views are hidden when the
        // fare has none.
        if (fare.getPassengerDoc() != null) {
            docIdTV.setText("nº" + fare.getPassengerDoc());
        } else {
            docTV.setVisibility(View.GONE);
            docIdTV.setVisibility(View.GONE);
        }

        NumberFormat moneyFormat = NumberFormat.getCurrencyInstance();
        // Long routes show the departure date and a price; everything else shows a purchase time
        // and a validity instead.
        if (transitDetails != null && transitDetails.isLongRoute()) {
            isLongCourse = true;
        } else {
            isLongCourse = false;
        }
        if (isLongCourse) {
            dateTitleTV.setText(getResources().getString(R.string.date));
            SimpleDateFormat newDateFormat = new SimpleDateFormat("dd MMMM, yyyy HH:mm");
            // The departure is shown in the time zone of the route's first leg, so the route from
            // the view model must have at least one leg here.
            newDateFormat.setTimeZone(TimeZone.getTimeZone(route.getLegs().get(0).getDepartureTime().getTimezone()));
            dateTV.setText(newDateFormat.format(transitDetails.getDepartureTime().getDateWithTz()));
            // Currency code comes from the transit fare, so the symbol matches that fare rather
            // than the device locale.
            moneyFormat.setCurrency(Currency.getInstance(transitDetails.getFare().getCurrency()));
            // Amounts are in cents and divided by 100 for display. With fare value 1500, options
            // of 200 and 300, and one first extra with an item of 100, the total is 2100 and shows
            // as 21.00 in the fare's currency.
            double ticketTotalValue = 0;
            if (fare.getOptions() != null) {
                for (Option_DTO option : fare.getOptions()) {
                    ticketTotalValue += option.getOptionValue();
                }
            }
            if (fare.getOptions() != null) {
                if (!fare.getOptions().isEmpty() && fare.getOptions().get(0).getExtras() != null && fare.getOptions().get(0).getExtras().size() > 0) {
                    // Only the items of the first extra of the first option are added; when such
                    // an extra exists the label reads total price instead of price.
                    List<Extra_DTO.Item> itemsLIST = fare.getOptions().get(0).getExtras().get(0).getItems();
                    if (itemsLIST != null) {
                        for (int j = 0; j < itemsLIST.size(); j++) {
                            ticketTotalValue += itemsLIST.get(j).getValue();
                        }
                    }
                    priceTitleTV.setText(getResources().getString(R.string.total_price));
                } else {
                    priceTitleTV.setText(getResources().getString(R.string.price));
                }
                priceTV.setText(moneyFormat.format((fare.getValue() + ticketTotalValue) / 100));
            }
        } else {
            // A fixed validity end shows the end time as HH:mm; a duration shows a length of
            // validity instead; with neither, the date and price fields keep their layout text.
            if (fare.getValidTo() != null) {
                dateTitleTV.setText(getResources().getString(R.string.purchased));
                priceTitleTV.setText(getResources().getString(R.string.valid_through));
                SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
                format.setTimeZone(TimeZone.getDefault());
                // A date that formats into 1970 is taken as unset, for example a zero timestamp.
                // The fare's timestamp is in seconds and scaled by 1000L, while the route's is
                // used as milliseconds as given.
                if (format.format(new Date(route.getBoughtTripTimestamp())).contains("1970")) {
                    dateTV.setText(format.format(new Date(fare.getTicketBoughtTimestamp()* 1000L)));
                } else if (format.format(new Date(fare.getTicketBoughtTimestamp() * 1000L)).contains("1970")) {
                    dateTV.setText(format.format(new Date(route.getBoughtTripTimestamp())));
                }

                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
                priceTV.setText(timeFormat.format(fare.getValidTo().getDateWithTz()));
            } else if (fare.getDuration() != -1) {
                dateTitleTV.setText(getResources().getString(R.string.purchased));
                priceTitleTV.setText(getResources().getString(R.string.valid_through));
                SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
                format.setTimeZone(TimeZone.getDefault());
                SimpleDateFormat dataAtual = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                dataAtual.setTimeZone(TimeZone.getDefault());
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                timeFormat.setTimeZone(TimeZone.getDefault());
                Log.d("DATA ATUAL", dataAtual.format(new Date()));

                // Uses the route's purchase time only when it is set and the fare's is not;
                // otherwise the fare's timestamp is shown.
                if (route != null && !format.format(new Date(route.getBoughtTripTimestamp())).contains("1970")
                        && format.format(new Date(fare.getTicketBoughtTimestamp() * 1000L)).contains("1970")) {
                    if (format.format(new Date(fare.getTicketBoughtTimestamp() * 1000L)).contains("1970")) {
                        // Same-day purchases show the today label plus the time; older ones show
                        // the full date and time. Both sides are compared as day strings in the
                        // default time zone.
                        if (dataAtual.format(new Date()).equals(dataAtual.format(new Date(route.getBoughtTripTimestamp())))) {
                            dateTV.setText(getResources().getString(R.string.today) + ", " + timeFormat.format(new Date(route.getBoughtTripTimestamp())));
                        } else {
                            dateTV.setText(format.format(new Date(route.getBoughtTripTimestamp())));
                        }
                        Log.d("DATA COMPRA ROUTE", dataAtual.format(new Date(route.getBoughtTripTimestamp())));
                        Log.d("DATA COMPRA ROUTE FINAL", format.format(new Date(route.getBoughtTripTimestamp())));
                    }
                } else {
                    if (dataAtual.format(new Date()).equals(dataAtual.format(new Date(fare.getTicketBoughtTimestamp() * 1000L)))) {
                        dateTV.setText(getResources().getString(R.string.today) + ", " + timeFormat.format(new Date(fare.getTicketBoughtTimestamp() * 1000L)));
                    } else {
                        dateTV.setText(format.format(new Date(fare.getTicketBoughtTimestamp() * 1000L)));
                    }

                    Log.d("DATA COMPRA FARE", dataAtual.format(new Date(fare.getTicketBoughtTimestamp() * 1000L)));
                    Log.d("DATA COMPRA FARE FINAL", format.format(new Date(fare.getTicketBoughtTimestamp() * 1000L)));
                }

                // Splits the duration in seconds into hours and minutes: 5400 gives 1 hour and 30
                // minutes, shown as "1h 30min".
                int hours = (int) (fare.getDuration() / 3600);
                int minutes = (int) (fare.getDuration() - hours * 3600) / 60;
                // From 24 hours up only whole days are shown: 90000 seconds is 25 hours, so 1 day
                // with the singular label, and 172800 seconds is 2 days with the plural label.
                if (hours >= 24) {
                    int days = hours / 24;
                    Log.d("DIAS", String.valueOf(days));
                    if (days == 1)
                        priceTV.setText(days + " " + getResources().getString(R.string.valid_day));
                    else if (days > 1)
                        priceTV.setText(days + " " + getResources().getString(R.string.valid_days));
                } else {
                    SimpleDateFormat formatMinutes = new SimpleDateFormat("mm", Locale.getDefault());
                    timeFormat.setTimeZone(TimeZone.getDefault());
                    // The minute count is turned into milliseconds and printed through an "mm"
                    // pattern to get a two-digit minute field.
                    priceTV.setText(hours + "h " + formatMinutes.format(minutes * 60 * 1000) + "min");
                }
            }
        }

        // Extra ticket info is shown only when it is non-null and non-empty; otherwise its layout
        // keeps the layout default.
        if (fare.getTicketInfo() != null) {
            if (!fare.getTicketInfo().equals("")) {
                ticketInfoTV.setText(fare.getTicketInfo());
                ticketInfoLayout.setVisibility(View.VISIBLE);
            }
        }

        if (!isMobiCascais) {
            // A fare that carries its own QR code needs no Firebase lookup, so its dialog is built
            // at once with a null payload.
            if (fare.getQrCode()!= null) {
                createQRDialog();
                qrCodeIV.setOnClickListener(view -> showQRDialog());
            } else {
                // Count the tickets per name to build the QR code payload
                Map<String, Integer> map = new HashMap<>();
                for (Ticket_DTO ticket : tickets) {
                    if (map.containsKey(ticket.getName())) {
                        map.put(ticket.getName(), map.get(ticket.getName()) + 1);
                    } else {
                        map.put(ticket.getName(), 1);
                    }
                    ticket.getFare().getValue();
                }

                // The user document is fetched asynchronously, so the QR payload and dialog appear
                // only after this callback runs, and only if the document exists; a failed lookup
                // is ignored and no dialog is built on this path.
                Firebase_DAL.getInstance().getUser(FirebaseAuth.getInstance().getCurrentUser().getUid(), task -> {
                    if(task.exists()){
                        User user = task.toObject(User.class);
                        object = new JSONObject();
                        try {
                            Iterator it = map.entrySet().iterator();
                            for (int i = 0; i == 0 && it.hasNext(); i++) {
                                Map.Entry pair = (Map.Entry) it.next();
                                object.put("tickets", pair.getValue() + " x " + pair.getKey());
                            }
                            // tickets must hold at least one entry here, since its first element
                            // supplies the purchase time, price, origin and destination of the
                            // payload; the purchase time is stored in seconds.
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(tickets.get(0).getBought().getDateWithTz());

                            object.put("name", user.getName());
                            object.put("bought", cal.getTimeInMillis() / 1000L);
                            // The first ticket's value is in cents, divided by 100 and formatted
                            // in that ticket's currency.
                            object.put("price", CurrencyUtils.setCurrency(tickets.get(0).getFare().getCurrency()).format(tickets.get(0).getFare().getValue() / 100));
                            object.put("origin", tickets.get(0).getFrom().getName());
                            object.put("dest", tickets.get(0).getTo().getName());

                            // lastV is the name of the most recent validation stop, or empty when
                            // there is none.
                            object.put("lastV", tickets.get(0).getValidationStops()!=null && !tickets.get(0).getValidationStops().isEmpty() ? tickets.get(0).getValidationStops().get(tickets.get(0).getValidationStops().size()-1).getName() : "");
                            // lastVT is the last validation time in milliseconds; when there are
                            // no validations a null value is given, which makes org.json leave the
                            // key out.
                            object.put("lastVT", tickets.get(0).getValidations()!=null && !tickets.get(0).getValidations().isEmpty() ? tickets.get(0).getValidations().get(tickets.get(0).getValidations().size()-1).getDateWithTz().getTime() : null);
                            object.put("ticketId", ticketId);
                            object.put("type", 0);
                            object.put("isValid", true);

                            // Payload creation time in seconds.
                            object.put("ctr", System.currentTimeMillis() / 1000);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Built only after the payload is filled, so createQRDialog can pass it to
                        // TripsHelper.
                        createQRDialog();
                        qrCodeIV.setOnClickListener(view -> showQRDialog());
                    }
                }, e -> {
                });
            }
            setAdapter();

            return v;
        } else {
            // No click handler is set here beyond the one createQRDialog installs; the leg list is
            // swapped for the countdown.
            createQRDialog();

            setCounter(routeRV, v.findViewById(R.id.counterTV));
            return v;
        }
    }

    /**
     * Counts down the ticket's remaining validity. The start is the earliest validation time that
     * is earlier than now, skipping null times, and the end is that start plus the fare duration.
     * Example: first validated ten minutes ago with a 3600 second duration leaves 50 minutes,
     * ticked every second. An expired ticket shows zero in the information red colour, and a fare
     * with no validations shows an empty counter.
     */
    private void setCounter(RecyclerView routeRV, TextView counterTV) {
        routeRV.setVisibility(View.GONE);
        counterTV.setVisibility(View.VISIBLE);
        if (fare.getTicketValidations().size() > 0) {
            // Starting from now means a validation list holding only future or null times counts
            // from the present moment.
            long start = System.currentTimeMillis();
            for (TicketValidation_DTO ticketValidation : fare.getTicketValidations()) {
                if (ticketValidation.getTime() != null) {
                    if (ticketValidation.getTime().getDateWithTz() != null) {
                        if (ticketValidation.getTime().getDateWithTz().getTime() < start) {
                            start = ticketValidation.getTime().getDateWithTz().getTime();
                        }
                    }
                }
            }

            long finish = start + (int) (fare.getDuration() * 1000);
            long left = finish - System.currentTimeMillis();
            if (left > 0) {
                // The timer updates the text once per second; onFinish does nothing, so the last
                // tick's text stays on screen.
                new CountDownTimer(left, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        counterTV.setText(TimeUtils.getTimeStringForCounter(millisUntilFinished));
                    }

                    @Override
                    public void onFinish() {

                    }
                }.start();
            } else {
                counterTV.setText(TimeUtils.getTimeStringForCounter(0));
                // The colour is only applied while a context is available, for example while the
                // fragment is still attached.
                if (getContext() != null) {
                    int color = ContextCompat.getColor(getContext(), R.color.informationRed);
                    counterTV.setTextColor(color);
                }

            }
        } else {
            counterTV.setText("");
        }
    }

    /**
     * Asks the backend for a wallet pass token for ticketId and opens the wallet save page with
     * it. Success and failure both hide the loading overlay that the button click showed. The
     * response body is a quoted string, so the quotes are stripped before the token is appended to
     * the save URL. Failures show a retry dialog; a JSONException while building the parameters is
     * swallowed, which leaves the overlay visible.
     */
    private void addToGooglePay() {
        RESTListener googleSaveTokenListener = new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                Log.d(TAG, "addToGooglePay: Response RECEIVED");
                try {
                    loadingLayout.setVisibility(View.GONE);
                    String jwt = response.getResponseString().replace("\"", "");
                    Log.d("JWT", "token received");
                    String googlePayUrl = "https://pay.google.com/gp/v/save/" + jwt;
                    Utils.openUrl(googlePayUrl, -1, getContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String url, VolleyError error, String method, Exception e) {
                loadingLayout.setVisibility(View.GONE);
                showGooglePayNotAdded();
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }
        };

        JSONObject params = new JSONObject();
        try {
            params.put("source", "android");
            params.put("ticketId", ticketId);
            // The language sent is the one read in onCreateView, which must have run before the
            // button can be clicked.
            params.put("language", locale.getLanguage());

            String newUrl = WSConstants.getInstance().getBelnolorUrl(getContext()) + "/wallet/addPass/ticket";
            // The tag is built from the current time, so each call gets a distinct value.
            lastApplyPromoCall = "call_" + System.currentTimeMillis();
            CommunicationUtils.makePostCallAddGooglePay(getContext(), googleSaveTokenListener, params,
                    newUrl, 5000, 1, lastApplyPromoCall);
        } catch (JSONException e) {
        }
    }

    /**
     * Only shown while a context exists. Retry dismisses the dialog and replays the wallet button
     * click, so the connectivity check and the loading overlay run again.
     */
    private void showGooglePayNotAdded() {
        if (getContext()!=null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.credit_card_fail_dialog, null);
            builder.setView(layout);

            TextView titleTV = layout.findViewById(R.id.titleTV);
            titleTV.setText(R.string.something_went_wrong);
            TextView posBtn = layout.findViewById(R.id.posBtn);

            TextView messageTV = layout.findViewById(R.id.messageTV);
            messageTV.setText(R.string.error_add_google_pay);
            posBtn.setText(R.string.please_try_again);
            TextView negBtn = layout.findViewById(R.id.negBtn);
            negBtn.setText(R.string.cancel);
            builder.setView(layout);
            AlertDialog dialog = builder.create();
            dialog.show();
            posBtn.setOnClickListener(v -> {
                dialog.dismiss();
                buttonPAY.performClick();
            });
            negBtn.setOnClickListener(v -> dialog.dismiss());
        }
    }

    /**
     * Cancels the QR dialog so it does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null) {
            dialog.cancel();
        }
    }

    private void showQRCodeTrip() {
        final Dialog dialog = new Dialog(getContext(), android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.fragment_qrcode_dialog);

        ConstraintLayout layout = ((ConstraintLayout) dialog.findViewById(R.id.layout));
        layout.setOnClickListener(view -> {
            dialog.dismiss();
        });

        ImageView imageIV = dialog.findViewById(R.id.imageIV);

        TextView ticketTitleTV = dialog.findViewById(R.id.ticketTitleTV);
        TextView reservationTV = dialog.findViewById(R.id.reservationTV);
        if (fare.getBookingId() == null || fare.getBookingId().trim().toLowerCase().equals("null")) {
            reservationTV.setVisibility(View.GONE);
            TextView reservatiinTitle = dialog.findViewById(R.id.reservationTitleTV);
            reservatiinTitle.setVisibility(View.GONE);
        }
        TextView ticketTV = dialog.findViewById(R.id.ticketTV);
        TextView codeTV = dialog.findViewById(R.id.codeTV);
        if (fare.getTicketNo() != null) {
            ticketTV.setText(fare.getTicketNo());
        } else {
            ticketTV.setVisibility(View.GONE);
            ticketTitleTV.setVisibility(View.GONE);
        }
        TextView codeTitleTV = dialog.findViewById(R.id.codeTitleTV);

        if (route.getUserTripId() != -1) {
            codeTV.setText(String.valueOf(route.getUserTripId()));
        } else {
            codeTitleTV.setVisibility(View.GONE);
            codeTV.setVisibility(View.GONE);
        }


        dialog.show();
    }

    /**
     * Builds the QR dialog once; later calls do nothing while a dialog exists. The trip id comes
     * from the fare's QR code when it has data, otherwise from the route. The QR codes are derived
     * by TripsHelper from the fare and the payload object, which is null unless the Firebase
     * callback filled it first.
     */
    private void createQRDialog() {
        if (dialog == null) {
            TripsHelper tripsHelper = new TripsHelper(getContext());

            List<QRCode_DTO> qrcodes = tripsHelper.getFareQRCodes(fare, object,
                    fare.getQrCode() != null && fare.getQrCode().getData() != null ? fare.getQrCode().getTripId() : route.getUserTripId(), fare != null && fare.isMobiCascais());
            qrCodeIV.setOnClickListener(view -> showQRDialog());
            dialog = tripsHelper.createQRCodeDialog(qrcodes, fare.getQrCode() != null && fare.getQrCode().getData() != null ? fare.getQrCode().getTripId() : route.getUserTripId(), isMobiCascais, getActivity(), null);
        }
    }

    /**
     * Does nothing until createQRDialog has built a dialog, for example while the Firebase lookup
     * is still pending.
     */
    private void showQRDialog() {
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Shows a single transit row built from transitDetails and fare; the layout manager set
     * earlier in onCreateView is replaced here and the size is then treated as fixed.
     */
    private void setAdapter() {
        List<ScheduledTripLegDetails_DTO> details = new ArrayList<>();
        details.add(new ScheduledTripLegDetails_DTO(ScheduledTripLegDetails_DTO.Type.TRANSIT, transitDetails, fare, null));
        ScheduledTicketTripDetailsAdapter adapter = new ScheduledTicketTripDetailsAdapter(details);
        routeRV.setAdapter(adapter);
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        routeRV.setLayoutManager(llm);
        routeRV.setHasFixedSize(true);
    }

    /**
     * Implemented by the parent fragment to receive card taps from this child.
     */
    public interface OnChildFragmentInteractionListener {
        void messageFromChildToParent();
    }

    /**
     * Opens the scanner for this leg. The fare's own ticket id is preferred, and ticketID from the
     * arguments is used when the fare has none.
     */
    private void startBarcode() {
        Intent intent = new Intent(getContext(), BarCodeScannerActivity.class);
        intent.putExtra("body", getString(R.string.read_qr_code));
        intent.putExtra("forLeg", legIndex);

        if (fare.getTicketId() != null) {
            intent.putExtra("forTicketId", fare.getTicketId());
        } else {
            intent.putExtra("forTicketId", ticketID);
        }

        intent.putExtra("title", "");
        getActivity().startActivityForResult(intent, SCAN_BARCODE);
    }

    /**
     * Shows a non-cancelable offline dialog whose OK button only closes it; any exception while
     * building it is logged.
     */
    public void showNoConnectionDialog() {
        try {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(
                    new ContextThemeWrapper(getContext(),
                            R.style.MyCustomMaterialTheme));

            builder.setCancelable(false);
            builder.setTitle(getString(R.string.no_wifi_title));
            builder.setMessage(getString(R.string.no_wifi));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });
            androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    /**
     * Registers the connectivity receiver while the fragment is resumed; the flag prevents a
     * second registration if onResume runs again without onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isConnectionReceiverRegistered){
            isConnectionReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            getContext().registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * Unregisters the receiver that onResume registered; the flag keeps this from unregistering
     * one that was never registered.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            getContext().unregisterReceiver(receiver);
        }
    }

    /**
     * The fragment must be hosted as a child of a fragment implementing the listener; an activity
     * host or any other parent fails here with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (getParentFragment() instanceof OnChildFragmentInteractionListener) {
            mParentListener = (OnChildFragmentInteractionListener) getParentFragment();
        } else {
            throw new RuntimeException("The parent fragment must implement OnChildFragmentInteractionListener");
        }
    }
}
