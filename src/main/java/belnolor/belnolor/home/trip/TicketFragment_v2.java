/*
 * Shows one purchased ticket: the passenger or fare name, the purchase and validation times, an
 * info block, a single transit-leg row and a dialog of scannable codes. Leg, fare, indices,
 * inspection type, tickets and ticket id arrive as arguments packed by newInstance, while the
 * route comes from the shared RouteViewModel. onCreateView fills the views from these, then
 * loadUserInfo fetches the signed-in user's record and builds the JSON payload that
 * createQRCodeDialog encodes, so the QR image becomes tappable only after that fetch. A
 * connectivity receiver, registered from onResume to onPause, keeps isConnected current, and
 * isConnected gates the Google Pay save request.
 */
package belnolor.belnolor.home.trip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.android.volley.VolleyError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.zxing.BarcodeFormat;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.routes.dto.Extra_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.travels.adapters.QRCodesAdapter;
import belnolor.belnolor.travels.adapters.ScheduledTicketTripDetailsAdapter;
import belnolor.belnolor.travels.dto.QRCode_DTO;
import belnolor.belnolor.travels.dto.ScheduledTripLegDetails_DTO;
import belnolor.belnolor.utils.BarCodeScannerActivity;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.EqualSpacingItemDecoration;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.SnapOnScrollListener;
import belnolor.belnolor.utils.Utils;

public class TicketFragment_v2 extends Fragment {

    private static final String TAG = TicketFragment_v2.class.getSimpleName();

    public static final String EXTRA_LEG = "legExtra";
    public static final String EXTRA_FARE = "fareExtra";
    public static final String EXTRA_LEG_INDEX = "legIndexExtra";
    public static final String EXTRA_FARE_INDEX = "fareIndexExtra";
    public static final String EXTRA_FARE_INSPECT_TYPE = "inspectType";
    public static final String EXTRA_ROUTE = "routeExtra";
    /**
     * Request code for the scanner launched in startBarcode; the result goes to the hosting
     * activity, because the activity starts it.
     */
    public static final int SCAN_BARCODE = 8541;
    private static String ARG_TICKETID = "ticketId";

    private RecyclerView routeRV;
    /**
     * Both stay -1 when the arguments lack them, and startBarcode passes them to the scanner as
     * they are.
     */
    private int legIndex = -1, fareIndex = -1;
    private RouteLeg_DTO leg;
    private Fare_DTO fare;
    private Route_DTO route;
    /**
     * Set to false here and not written anywhere in this class.
     */
    private boolean routeTimeBought = false;
    Ticket_DTO.InspectionType inspectionType = null;
    private static String ARG_TICKETS = "tickets";
    private String ticketId;
    private Dialog dialog;
    private TextView ticketNameTV, dateTV, validTV, ticketInfoTV, passengerTV, validTitleTV;
    private LinearLayout ticketInfoLayout;
    private ConstraintLayout containerScrollView, containerAddGooglePay;
    private NestedScrollView scrollView;
    private View viewTicket;
    private ImageButton buttonPAY;
    private LinearLayout qrCodeLayout, loadingLayout;
    private ImageView promoIV, qrCodeIV;
    private List<Ticket_DTO> tickets;
    private OnChildFragmentInteractionListener mParentListener;
    /**
     * Tag for the latest Google Pay request, rebuilt as "call_" plus the current milliseconds on
     * each attempt.
     */
    private String lastApplyPromoCall = "";
    private Locale locale;
    /**
     * Starts true, so the pay button sends its request until a connectivity check reports
     * otherwise.
     */
    private boolean isConnected = true;
    /**
     * QR payload for the ticket; it stays null until loadUserInfo's callback builds it, and
     * createQRCodeDialog reads it only after that.
     */
    private JSONObject object;
    /**
     * Guards the register/unregister pairing so a resume or pause never registers twice or
     * unregisters a receiver that isn't registered.
     */
    private boolean isConnectionReceiverRegistered = false;

    //BROADCAST TO CHECK IF NETWORK STATE IS CONNECTED
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.e("Trigger", "getNetworkInfo");

            // Each connectivity broadcast re-runs the check, which also restarts polling if it had
            // stopped.
            checkConnection();
        }
    };

    /**
     * Sets isConnected from the mobile and Wi-Fi network states; connected on either one counts.
     */
    private void checkConnection() {

        //HANDLE CASES WHERE IT CAN BE NULL
        try {
            // A detached fragment or a missing network type makes this throw; the catch below
            // swallows it and no retry is scheduled.
            ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED ||
                    connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {

                isConnected = true;
                System.out.println("CONNECTED TO WIFI");
            } else {
                // While disconnected it re-checks every 5000 ms on the current thread's looper,
                // and the chain stops at the first check that finds a connection.
                isConnected = false;
                Handler handler = new Handler();
                handler.postDelayed(this::checkConnection, 5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Leg and fare are stored as JSON strings and rebuilt in onCreate, and the ticket list travels
     * as a Parcelable list. The route is not stored here; onCreate reads it from the shared view
     * model.
     */
    public static TicketFragment_v2 newInstance(Route_DTO route, RouteLeg_DTO leg, Fare_DTO fare, Ticket_DTO.InspectionType inspectionType,
                                                int legIndex, int fareIndex, ArrayList<Ticket_DTO> tickets,
                                                String ticketId) {
        Bundle args = new Bundle();
        args.putString(EXTRA_LEG, leg.getJSONObject().toString());
        args.putString(EXTRA_FARE, fare.getJSONObject().toString());
        args.putInt(EXTRA_LEG_INDEX, legIndex);
        args.putInt(EXTRA_FARE_INDEX, fareIndex);
        args.putSerializable(EXTRA_FARE_INSPECT_TYPE, inspectionType);
        args.putParcelableArrayList(ARG_TICKETS, tickets);
        args.putString(ARG_TICKETID, ticketId);
        TicketFragment_v2 fragment = new TicketFragment_v2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            SingletonRouteViewModelFactory singletonRouteViewModelFactory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
            // The factory wraps the singleton RouteViewModel, so this reads the route other
            // screens stored there. It must be non-null, because the fare branch and onCreateView
            // dereference it.
            route = new ViewModelProvider(this, singletonRouteViewModelFactory).get(RouteViewModel.class).getRoute();

            if (getArguments().containsKey(EXTRA_LEG)) {
                // The initializer block runs decode while the DTO is built, and a JSONException
                // from it reaches the catch at the end of this method. The fields after that point
                // then keep their defaults.
                leg = new RouteLeg_DTO() {
                    {
                        decode(new JSONObject(TicketFragment_v2.this.getArguments().getString(EXTRA_LEG)));
                    }
                };
                Log.d("LEG", String.valueOf(leg));
            }

            if (getArguments().containsKey(EXTRA_FARE)) {
                fare = new Fare_DTO() {
                    {
                        decode(new JSONObject(TicketFragment_v2.this.getArguments().getString(EXTRA_FARE)));
                    }
                };
                Log.d("FARE", String.valueOf(fare));

                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
                dateFormat.setTimeZone(TimeZone.getDefault());

                Log.d("ROUTE TIME BUY", dateFormat.format(new Date(route.getBoughtTripTimestamp())));
                // The fare's purchase time is in seconds and the route's in milliseconds, so only
                // the fare value is multiplied by 1000L. The long literal keeps the product in
                // long arithmetic.
                Log.d("FARE TIME BUY", dateFormat.format(new Date(fare.getTicketBoughtTimestamp() * 1000L)));
                Log.d("FARE VALID FROM", String.valueOf(fare.getValidFrom()));
                Log.d("FARE VALID TO", String.valueOf(fare.getValidTo()));
            }


            if (getArguments().containsKey(EXTRA_LEG_INDEX)) {
                legIndex = getArguments().getInt(EXTRA_LEG_INDEX);
                Log.d("LEG INDEX", String.valueOf(legIndex));
            }

            if (getArguments().containsKey(EXTRA_FARE_INDEX)) {
                fareIndex = getArguments().getInt(EXTRA_FARE_INDEX);
                Log.d("FARE INDEX", String.valueOf(fareIndex));
            }

            if (getArguments().containsKey(EXTRA_FARE_INSPECT_TYPE)) {
                // Read back as Serializable and cast to the enum; a missing key leaves
                // inspectionType null.
                inspectionType = (Ticket_DTO.InspectionType) getArguments().get(EXTRA_FARE_INSPECT_TYPE);
                Log.d("INSPECT TYPE", String.valueOf(inspectionType));
            }

            tickets = new ArrayList<>();
            if (getArguments().containsKey(ARG_TICKETS)) {
                // Replaces the empty default list. Later code reads tickets.get(0) without a
                // check, so at least one ticket must be passed.
                tickets = getArguments().getParcelableArrayList(ARG_TICKETS);
            }
            if (getArguments().containsKey(ARG_TICKETID)) {
                ticketId = getArguments().getString(ARG_TICKETID);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_ticket_v2, container, false);
        passengerTV = view.findViewById(R.id.passengerTV);
        ticketNameTV = view.findViewById(R.id.ticketNameTV);
        dateTV = view.findViewById(R.id.dateTV);
        validTitleTV = view.findViewById(R.id.validTitleTV);
        validTV = view.findViewById(R.id.validTV);
        qrCodeIV = view.findViewById(R.id.qrCodeIV);
        qrCodeLayout = view.findViewById(R.id.qrCodeLayout);
        scrollView = view.findViewById(R.id.scrollView);
        containerScrollView = view.findViewById(R.id.containerScrollView);
        viewTicket = view.findViewById(R.id.view);
        buttonPAY = view.findViewById(R.id.buttonPAY);
        containerAddGooglePay = view.findViewById(R.id.containerAddGooglePay);
        loadingLayout = view.findViewById(R.id.loadingLayout);

        locale = Utils.getCurrentLocale(getContext());
        Log.d(TAG, "onCreate: LOCALE: " + locale.getLanguage());
        // Chooses the Google Pay badge image for Portuguese or English; any other language keeps
        // the layout's default background.
        if (locale.getLanguage().equals(new Locale("pt").getLanguage())) {
            buttonPAY.setBackgroundResource(R.drawable.ic_save_google_pay_dark_pt);
        } else if (locale.getLanguage().equals(new Locale("en").getLanguage())) {
            buttonPAY.setBackgroundResource(R.drawable.ic_save_to_google_pay_dark_en);
        }


        // Only when isConnected is true does the spinner show and the request start. Otherwise the
        // no-connection dialog opens and no request is sent.
        buttonPAY.setOnClickListener(v -> {
            if (isConnected) {
                loadingLayout.setVisibility(View.VISIBLE);
                addToGooglePay();
            } else {
                showNoConnectionDialog();
            }
        });

        Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        containerScrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mParentListener is set in onAttach, so taps on the container always reach the
                // parent fragment.
                mParentListener.messageFromChildToParent();
            }
        });

        promoIV = view.findViewById(R.id.promoIV);
        Utils.clipToOutLineTopCorners(promoIV, (int) Utils.convertDpToPixel(2));

        ticketInfoLayout = view.findViewById(R.id.ticketInfoLayout);
        ticketInfoTV = view.findViewById(R.id.ticketInfoTV);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        routeRV = view.findViewById(R.id.routeRV);
        routeRV.setLayoutManager(layoutManager);
        routeRV.setHasFixedSize(false);

        // With no passenger name, the fare name takes the title and the passenger label is hidden.
        if (fare.getPassengerName() != null && !fare.getPassengerName().equals("")) {
            ticketNameTV.setText(fare.getPassengerName());
        } else {
            ticketNameTV.setText(fare.getName());
            passengerTV.setVisibility(View.GONE);
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());

        SimpleDateFormat dayFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        dayFormat.setTimeZone(TimeZone.getDefault());

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        timeFormat.setTimeZone(TimeZone.getDefault());

        // Four-digit current year, used below to test whether a formatted purchase date falls in
        // this year.
        String currentYear = new SimpleDateFormat("yyyy", Locale.getDefault()).format(new Date());
        timeFormat.setTimeZone(TimeZone.getDefault());

        // The route's purchase time wins if it is in the current year; otherwise the fare's time
        // is tried. If neither is in the current year, dateTV keeps its layout text. A purchase
        // today at 09:05 shows the "today" string followed by ", 09:05", and any other day this
        // year shows the full date and time.
        if (dateFormat.format(new Date(route.getBoughtTripTimestamp())).contains(currentYear)) {
            if (dayFormat.format(new Date()).equals(dayFormat.format(new Date(route.getBoughtTripTimestamp())))) {
                dateTV.setText(getResources().getString(R.string.today) + ", " + timeFormat.format(new Date(route.getBoughtTripTimestamp())));
            } else {
                dateTV.setText(dateFormat.format(new Date(route.getBoughtTripTimestamp())));
            }
        } else if (dateFormat.format(new Date(fare.getTicketBoughtTimestamp() * 1000L)).contains(currentYear)) {
            if (dayFormat.format(new Date()).equals(dayFormat.format(new Date(fare.getTicketBoughtTimestamp() * 1000L)))) {
                dateTV.setText(getResources().getString(R.string.today) + ", " + timeFormat.format(new Date(fare.getTicketBoughtTimestamp() * 1000L)));
            } else {
                dateTV.setText(dateFormat.format(new Date(fare.getTicketBoughtTimestamp() * 1000L)));
            }
        }
        // Shows the first entry of the first ticket's validations, with the same today/full-date
        // rule as the purchase time; with no validations, both views are hidden.
        if (tickets.get(0).getValidations() != null && tickets.get(0).getValidations().size() > 0) {
            validTitleTV.setVisibility(View.VISIBLE);
            validTV.setVisibility(View.VISIBLE);
            Date lastValidationDate = tickets.get(0).getValidations().get(0).getDate();

            if (dayFormat.format(new Date()).equals(dayFormat.format(lastValidationDate))) {
                validTV.setText(getResources().getString(R.string.today) + ", " + timeFormat.format(lastValidationDate));
            } else {
                validTV.setText(dateFormat.format(lastValidationDate));
            }

        } else {
            validTitleTV.setVisibility(View.GONE);
            validTV.setVisibility(View.GONE);
        }

        // The info block stays in its layout visibility unless the fare has non-empty ticket info.
        if (fare.getTicketInfo() != null && !fare.getTicketInfo().equals("")) {
            ticketInfoTV.setText(fare.getTicketInfo());
            ticketInfoLayout.setVisibility(View.VISIBLE);
        }


        // Counts tickets per name, so names A, A, B give {A=2, B=1}; loadUserInfo turns one entry
        // into text such as "2 x A".
        Map<String, Integer> ticketsNum = new HashMap<>();
        for (Ticket_DTO ticket : tickets) {
            if (ticketsNum.containsKey(ticket.getName())) {
                ticketsNum.put(ticket.getName(), ticketsNum.get(ticket.getName()) + 1);
            } else {
                ticketsNum.put(ticket.getName(), 1);
            }
            ticket.getFare().getValue();
        }
        // The first ticket's currency sets the formatter for the price in the QR payload.
        NumberFormat format = CurrencyUtils.setCurrency(tickets.get(0).getFare().getCurrency());

        // Any touch on the scroll view reveals viewTicket; returning false leaves the scroll
        // handling intact.
        scrollView.setOnTouchListener((view1, motionEvent) -> {
            viewTicket.setVisibility(View.VISIBLE);
            return false;
        });

        // Runs asynchronously: the QR dialog and the image's click listener appear only when the
        // user record arrives.
        loadUserInfo(ticketsNum, format);

        setAdapter();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registration is paired with onPause, so the receiver is active only while the fragment
        // is resumed.
        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            Utils.compatRegisterReceiver(this.getContext(), receiver, filter, false);
        }
    }


    @Override
    public void onPause() {
        super.onPause();

        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            this.getContext().unregisterReceiver(receiver);
        }
    }

    /**
     * Posts source, ticketId and language to the wallet endpoint with a 5000 ms timeout. A
     * successful response opens the Google Pay save URL, and an error hides the spinner and offers
     * a retry.
     */
    private void addToGooglePay() {

        JSONObject ticket = new JSONObject();
        try {
            ticket.put("source", "android");
            ticket.put("ticketId", ticketId);
            ticket.put("language", locale.getLanguage());

            String postUrl = WSConstants.getInstance().getBelnolorUrl(getContext()) + "/wallet/addPass/ticket";
            lastApplyPromoCall = "call_" + System.currentTimeMillis();
            CommunicationUtils.makePostCallAddGooglePay(getContext(), new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    Log.d(TAG, "addToGooglePay: Response RECEIVED");
                    try {
                        loadingLayout.setVisibility(View.GONE);
                        // The response is a quoted JSON string, so the quotes are stripped before
                        // the token is appended to the save URL; "abc" becomes abc.
                        String jwt = response.getResponseString().replace("\"", "");
                        Log.d("JWT", jwt);
                        Utils.openUrl("https://pay.google.com/gp/v/save/" + jwt, -1, getContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {
                }

                @Override
                public void onError(String action, VolleyError tr, String language, Exception e) {
                    loadingLayout.setVisibility(View.GONE);
                    showGooglePayNotAdded();
                }
            }, ticket, postUrl, 5 * 1000, 1, lastApplyPromoCall);
        } catch (JSONException e) {
        }
    }

    /**
     * Runs only while the fragment has a context. Retry dismisses the dialog and clicks the pay
     * button again, so the connectivity check and the request run afresh.
     */
    private void showGooglePayNotAdded() {
        if (getContext() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            final View dialogView = getLayoutInflater().inflate(R.layout.credit_card_fail_dialog, null);

            builder.setView(dialogView);

            TextView titleTV = dialogView.findViewById(R.id.titleTV);
            titleTV.setText(R.string.something_went_wrong);

            TextView posButton = dialogView.findViewById(R.id.posBtn);

            TextView messageTV = dialogView.findViewById(R.id.messageTV);
            messageTV.setText(R.string.error_add_google_pay);
            posButton.setText(R.string.please_try_again);

            TextView negButton = dialogView.findViewById(R.id.negBtn);
            negButton.setText(R.string.cancel);

            builder.setView(dialogView);
            AlertDialog dialog = builder.create();
            dialog.show();

            posButton.setOnClickListener(v -> {
                dialog.dismiss();
                buttonPAY.performClick();
            });


            negButton.setOnClickListener(v -> {
                dialog.dismiss();
            });
        }

    }

    private void loadUserInfo(Map<String, Integer> ticketsNum, NumberFormat format) {

        // Needs a signed-in Firebase user. The callback acts only if the record exists and the
        // fragment still has a context; the failure callback does nothing, so the QR image stays
        // without a click listener.
        Firebase_DAL.getInstance().getUser(FirebaseAuth.getInstance().getCurrentUser().getUid(), ds -> {
            if (ds.exists() && getContext() != null) {
                User user = ds.toObject(User.class);

                try {
                    object = new JSONObject();
                    // only the first ticket group goes into the QR payload
                    boolean firstItem = false;
                    // HashMap iteration order is unspecified, so which ticket group fills
                    // "tickets" can vary when more than one name is present.
                    for (Map.Entry<String, Integer> pair : ticketsNum.entrySet()) {

                        if (!firstItem) {
                            object.put("tickets", pair.getValue() + " x " + pair.getKey());
                            firstItem = true;
                        } else
                            break;
                    }
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(tickets.get(0).getBought().getDateWithTz());

                    object.put("name", user.getName());
                    // "bought" and "ctr" are epoch seconds, while "lastVT" below is epoch
                    // milliseconds.
                    object.put("bought", cal.getTimeInMillis() / 1000);
                    // The fare value is divided by 100 before the ticket currency's formatter
                    // renders it.
                    object.put("price", format.format(tickets.get(0).getFare().getValue() / 100));
                    object.put("origin", tickets.get(0).getFrom().getName());
                    object.put("dest", tickets.get(0).getTo().getName());
                    // The last validation stop's name, or an empty string when there are none.
                    object.put("lastV", tickets.get(0).getValidationStops() != null && !tickets.get(0).getValidationStops().isEmpty() ? tickets.get(0).getValidationStops().get(tickets.get(0).getValidationStops().size() - 1).getName() : "");
                    // When there are no validations the value is null, and JSONObject.put with
                    // null removes the key, so "lastVT" is left out of the payload.
                    object.put("lastVT", tickets.get(0).getValidations() != null && !tickets.get(0).getValidations().isEmpty() ? tickets.get(0).getValidations().get(tickets.get(0).getValidations().size() - 1).getDateWithTz().getTime() : null);
                    object.put("ticketId", ticketId);
                    object.put("type", 0);
                    object.put("isValid", true);
                    object.put("ctr", System.currentTimeMillis() / 1000);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Built after the payload so the first code encodes the completed object; a
                // JSONException above still leaves a partly filled object.
                createQRCodeDialog();

                qrCodeIV.setOnClickListener(v -> showQRCodeTrip());


            }
        }, e -> {

        });
    }

    /**
     * Builds the dialog once and keeps it in the dialog field; showQRCodeTrip only shows it.
     * Tapping the background dismisses it, and a snap helper pages the horizontal list one code at
     * a time.
     */
    private void createQRCodeDialog() {
        dialog = new Dialog(getContext(), android.R.style.Theme_Translucent);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.fragment_qrcode_dialog);

        ConstraintLayout container = dialog.findViewById(R.id.layout);
        container.setOnClickListener(v -> dialog.dismiss());

        RecyclerView qrCodesRV = dialog.findViewById(R.id.qrCodesRV);
        qrCodesRV.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(qrCodesRV);

        List<QRCode_DTO> qrCodes = new ArrayList<>();
        // The ticket payload is always the first code in the list.
        qrCodes.add(new QRCode_DTO(object.toString(), BarcodeFormat.QR_CODE,
                fare.getBookingId(), fare.getTicketNo(), route.getUserTripId(), true));

        // Only the first fare option's extras are scanned. Each item that requires seat selection
        // and carries its own code adds a page: AZTEC when its format is "aztec", QR_CODE for any
        // other value.
        if (fare.getOptions().size() > 0 && fare.getOptions().get(0).getExtras().size() > 0) {
            for (int i = 0; i < fare.getOptions().get(0).getExtras().size(); i++) {
                for (Extra_DTO.Item item : fare.getOptions().get(0).getExtras().get(i).getItems()) {
                    if (item.isRequiresSeatSelection() && item.getQrCode() != null) {
                        qrCodes.add(new QRCode_DTO(item.getQrCode().getData(), !item.getQrCode().getFormat().equals("aztec") ? BarcodeFormat.QR_CODE : BarcodeFormat.AZTEC,
                                item.getQrCode().getBookingId(), item.getQrCode().getTicketNo(), item.getQrCode().getTripId(), true));
                    }
                }
            }
        }

        // The second spacing argument is 73dp when there is more than one code and 32dp for a
        // single code.
        qrCodesRV.addItemDecoration(new EqualSpacingItemDecoration((int) Utils.convertDpToPixel(32), (int) (Utils.convertDpToPixel(qrCodes.size() > 1 ? 73 : 32)), (int) Utils.convertDpToPixel(32), LinearLayoutManager.HORIZONTAL));
        qrCodesRV.setAdapter(new QRCodesAdapter(qrCodes, null));

        TextView numberTV = dialog.findViewById(R.id.numberTV);
        // The counter starts at position 1 of n and is hidden when there is only one code.
        numberTV.setText(String.format(getString(R.string.qr_code_count), 1, qrCodes.size()));
        if (qrCodes.size() == 1) {
            numberTV.setVisibility(View.GONE);
        }

        // Updates the counter from the snapped position; snapping to index 2 of 3 codes shows 3 of
        // 3.
        qrCodesRV.addOnScrollListener(new SnapOnScrollListener(snapHelper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL, position -> numberTV.setText(String.format(getString(R.string.qr_code_count), position + 1, qrCodes.size()))));
    }

    private void showQRCodeTrip() {
        // The dialog exists only after loadUserInfo's callback has run; until then this does
        // nothing.
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Shows a single transit row built from the leg's transit details for a null id and from the
     * fare. It replaces the layout manager set in onCreateView and marks the list fixed-size.
     */
    private void setAdapter() {
        List<ScheduledTripLegDetails_DTO> legList = new ArrayList<>();

        RouteTransitDetails_DTO transitDetails = leg.getTransitDetailsForId(null);

        legList.add(new ScheduledTripLegDetails_DTO(ScheduledTripLegDetails_DTO.Type.TRANSIT, transitDetails, fare, null));

        ScheduledTicketTripDetailsAdapter adapter = new ScheduledTicketTripDetailsAdapter(legList);

        routeRV.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        routeRV.setLayoutManager(layoutManager);
        routeRV.setHasFixedSize(true);
    }

    /**
     * Launches the scanner with the leg and fare indices. Because the activity starts it, the
     * result for SCAN_BARCODE goes to the activity's onActivityResult.
     */
    public void startBarcode() {

        Intent barcodeIntent = new Intent(getContext(), BarCodeScannerActivity.class);
        barcodeIntent.putExtra("body", getString(R.string.read_qr_code));
        barcodeIntent.putExtra("forLeg", legIndex);
        barcodeIntent.putExtra("forFare", fareIndex);
        barcodeIntent.putExtra("title", "");
        getActivity().startActivityForResult(barcodeIntent, SCAN_BARCODE);

    }

    public void showNoConnectionDialog() {
        try {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(new ContextThemeWrapper(getContext(), R.style.MyCustomMaterialTheme));
            // Not cancelable: only the OK button, which has an empty handler, closes the dialog.
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.no_wifi_title));

            builder.setMessage(getString(R.string.no_wifi));

            builder.setPositiveButton(R.string.ok, (dialog, which) -> {

            });
            androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();

        } catch (Exception e) {
            // A failure to build or show the dialog, for example with no context, is only logged.
            Log.d(TAG, "Exception on " + e.getMessage());
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The fragment must be added as a child of a fragment that implements the interface; any
        // other host makes attach throw at once.
        if (getParentFragment() instanceof OnChildFragmentInteractionListener)
            mParentListener = (OnChildFragmentInteractionListener) getParentFragment();
        else
            throw new RuntimeException("The parent fragment must implement OnChildFragmentInteractionListener");
    }

    /**
     * Callback the parent implements; messageFromChildToParent runs each time the ticket container
     * is tapped.
     */
    public interface OnChildFragmentInteractionListener {

        void messageFromChildToParent();
    }

}
