package belnolor.belnolor.explore;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.dialogs.DefaultDialogFragment;
import belnolor.belnolor.explore.dtos.ActivityOptionsRoutes_DTO;
import belnolor.belnolor.explore.dtos.ActivityOptions_DTO;
import belnolor.belnolor.explore.dtos.Activity_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivityFare_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivityOption_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.explore.viewModel.ActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonActivityViewModelFactory;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.navigation.AuthorizationWebViewActivity;
import belnolor.belnolor.home.navigation.NewPaymentProviderBottomSheetDialog;
import belnolor.belnolor.home.navigation.PaymentActivity;
import belnolor.belnolor.home.trip.AvailablePaymentMethodFragment;
import belnolor.belnolor.home.trip.CalendarEvents;
import belnolor.belnolor.home.trip.ChoosePaymentMethod;
import belnolor.belnolor.home.trip.Choose_Tax_Number;
import belnolor.belnolor.home.trip.MBWayPayment_DTO;
import belnolor.belnolor.home.trip.Payment_WS;
import belnolor.belnolor.home.trip.buyLongRoute.AddPromoDialogFragment;
import belnolor.belnolor.home.trip.buyLongRoute.AlarmBookingTimeReceiver;
import belnolor.belnolor.home.trip.buyLongRoute.ChangeMBwayActivity;
import belnolor.belnolor.home.trip.buyLongRoute.PromoDialogFragment;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.TicketsAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.TicketDescription_DTO;
import belnolor.belnolor.home.trip.dtos.PaymentDetails_DTO;
import belnolor.belnolor.home.trip.dtos.VivaWalletPayment_DTO;
import belnolor.belnolor.home.trip.dtos.VivaWallet_DTO;
import belnolor.belnolor.listeners.AccountListener;
import belnolor.belnolor.listeners.MainListener;
import belnolor.belnolor.listeners.PaymentMethodListener;
import belnolor.belnolor.listeners.TaxNumberListener;
import belnolor.belnolor.onBoarding.termsConditions.AcceptTermsActivity;
import belnolor.belnolor.profile.MBWayInfoActivity;
import belnolor.belnolor.profile.PaymentMethodFragment;
import belnolor.belnolor.profile.ProfileFragment;
import belnolor.belnolor.profile.TaxNumberFragment;
import belnolor.belnolor.profile.dtos.Notifications;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.profile.dtos.Payment_Method_Old;
import belnolor.belnolor.profile.dtos.TaxNumber;
import belnolor.belnolor.profile.dtos.TermsAgreement_DTO;
import belnolor.belnolor.profile.dtos.TripNotifications_DTO;
import belnolor.belnolor.routes.dto.Booking_Confirmation_DTO;
import belnolor.belnolor.routes.dto.Booking_DTO;
import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.Itinerary_DTO;
import belnolor.belnolor.routes.dto.Passenger_DTO;
import belnolor.belnolor.routes.dto.PromoTicket_DTO;
import belnolor.belnolor.routes.dto.Promocode_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.TripPersistence_DAL;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.NotificationsUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.SimpleBottomSheetDialog;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Implements many listener interfaces so that Payment_WS, the fragments placed in root_frame and
 * the dialogs can all call back into this screen. Callbacks this screen has no use for are
 * implemented as empty methods near the end of the class.
 */
public class ConfirmationActivity
        extends PickActivity
        implements MainListener, Payment_WS.PaymentListener, PaymentMethodListener, TaxNumberListener, DefaultDialogFragment.DefaultDialogListener, AddPromoDialogFragment.AddPromoDialogListener, AccountListener, FragmentToActivity, GetTaxID, SimpleBottomSheetDialog.SimpleBottomSheetListener, NewPaymentProviderBottomSheetDialog.PaymentProviderListener {

    private final String TAG = "ConfirmationActivity";

    public static final String RECEIVE_JSON = "teste";

    /**
     * Keys for the launching Intent's extras, read in onCreate. EXTRA_BOOK_OBJECT and
     * EXTRA_BOOKING hold JSON strings, and EXTRA_BOOKING_TIME holds a time in epoch milliseconds.
     */
    public static final String EXTRA_BOOK_OBJECT = "bookObject";
    public static final String EXTRA_BOOKING = "booking";
    public static final String EXTRA_BOOKING_TIME = "bookingTime";
    public static final String EXTRA_GO_SCHEDULE_ID = "goScheduleId";

    private Toolbar toolbar;

    private FirebaseAnalytics mFirebaseAnalytics;

    public static final String ROUTE_ADD_PAYMENT_EXPLORE = "routeAddPaymentExplore";

    /**
     * Raw booking request. updateWithPromoCode copies its passengers, extras and
     * contact_information into the promo request, so applying a promo code needs this to have been
     * parsed.
     */
    private JSONObject bookObject;
    /**
     * The booking being paid for. Its outgoing itinerary's passengers supply the fares, ages,
     * names and merchant ids used across the class, so most flows expect it to be non-null.
     */
    private Booking_DTO booking;
    /**
     * Epoch milliseconds at which the booking was made. Both reservation-hold alarms are set
     * relative to this time, and it falls back to the current time when the extra is absent.
     */
    private long bookingTime;
    /**
     * Booking returned after a promo code was applied. It is kept only while cheaper than the base
     * booking, and while it is set its id and promoFinalValue take the place of the base booking
     * in confirm, cancel and payment.
     */
    private Booking_DTO promoBooking;

    /**
     * Filled from the booking-confirm response. Payment callbacks check whether it is set to
     * decide between going on to confirmPayment and simply finishing with a result.
     */
    private Booking_Confirmation_DTO bookingConfirmation;
    /**
     * Passenger ages from the Intent. Its size is used as the passenger count in the summary line
     * and in the purchase event.
     */
    private ArrayList<Integer> ages;
    /**
     * Departure date in the device time zone, built in onCreate from
     * BookingOptionsActivity.EXTRA_DATE. It feeds the date shown, the availability request, the
     * purchase event and the trip reminders.
     */
    private RouteDate_DTO departDate;

    /**
     * Selected option. Its name and description are shown, its first route decides the circular
     * icon, the currency of its first fare formats every amount, and its agency id goes into the
     * requests.
     */
    private ActivityOptions_DTO option;
    private Activity_DTO activity;

    private ConstraintLayout methodLayout;
    private ConstraintLayout redirectLayout;

    private TextView descriptionTV;
    private TextView goPassengersTV;
    private TextView priceTotalTV;
    private TextView buyTV;
    private TextView promoTV;
    private TextView nameTV;
    private TextView validTV;
    private TextView paymentTV;
    private TextView promoDescTV;
    private TextView creditDescTV;

    private TextView payDetailsTV;
    private TextView nifTV;
    private TextView methodTV;
    private TextView taxTV;

    private ImageView methodArrowIV;
    private RecyclerView ticketsRV;
    private ConstraintLayout nifLayout;

    private ConstraintLayout creditLayout;

    private NestedScrollView scrollView;

    private View methodSep;
    private View promoSep;
    private View creditSep;

    private TextView payMethodErrorTV;
    private View paymentView;

    /**
     * Selected payment method, or null. getType() 0 is sent as MBWAY and paid by phone; any other
     * type is sent as CARD and paid through doRecurringPayment. Null is accepted only when
     * finalValue is 0.
     */
    private Payment_Method_Firebase paymentMethod;
    private List<TaxNumber> taxNumbers;

    /**
     * Created once by getPromoObject as "<uid>_<ms>" and reused in every later details-check
     * request. It is reset to null when a promo booking is thrown away because it is not cheaper.
     */
    private String promoCodeUsageId;
    /**
     * Ticket lists parsed from a PROMOCODES_EXPIRED details-check response, handed back through
     * onPromoEntered so the codes that are still valid can be applied again.
     */
    private List<PromoTicket_DTO> outgoingTickets;
    private List<PromoTicket_DTO> returnTickets;
    private List<PromoTicket_DTO> outgoingPromoTickets;
    private List<PromoTicket_DTO> returnPromoTickets;

    /**
     * Neither of these two fields is assigned within this class.
     */
    LocalBroadcastManager bManager;

    AccountListener mCallBack;

    LinearLayout loadingLayout;

    private View taxView;

    private ImageView spinnerArrowIV;
    private Spinner methodSpinner;
    private View methodSpinnerSep;

    private Spinner nifSpinner;
    private View nifSpinnerSep;

    private Notifications notifications;

    /**
     * Obtained in proceedPayment or doRecurringPayment. The cancel and confirm paths that call it
     * need a payment to have been started first.
     */
    private Payment_WS paymentWs;

    /**
     * Starts true and is changed only by checkConnection. While it is false, every request method
     * shows the no-connection dialog instead of sending.
     */
    private boolean isConnected = true;

    private boolean isConnectionReceiverRegistered;
    /**
     * Connectivity receiver, registered in onResume and removed in onPause, so the connection
     * state is re-checked only while the screen is in front.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnection();
        }
    };

    /**
     * Amounts here are in minor currency units and are divided by 100 for display, so 2500 shows
     * as 25.00 in the option's currency. finalValue equals totalValue, the sum of non-credit
     * fares.
     */
    protected double finalValue = 0;
    private double totalValue = 0;

    /**
     * Promo-booking totals in the same units. assignPromoBookingDetails sets them back to 0
     * whenever the promo booking is dropped.
     */
    protected double promoFinalValue = 0;

    private double promoTotalValue = 0;

    /**
     * Promo codes in force for this checkout. Their titles are sent in every details-check request
     * and are merged without duplicates in onPromoEntered.
     */
    private List<Promocode_DTO> promoCodes = new ArrayList<>();

    /**
     * Becomes true once getPaymentMethod reads a document that has acquirers. From then on,
     * documents without acquirers are deleted rather than used.
     */
    private boolean newMBWay = false;

    private AlertDialog alertDialog;

    private DefaultDialogFragment defaultDialogFragment;
    private PromoDialogFragment promoDialogFragment;

    /**
     * Name of the chosen tax ID, shown in taxTV. getTaxNumber fills it together with taxNumber.
     */
    private String nameTaxID = "";
    private boolean mPendingShowAlertDialog;
    /**
     * Set when the user chooses to change an invalid tax ID during payment confirmation. The tax
     * callbacks read it to resume or cancel the paused confirmPayment, and then clear it.
     */
    private boolean waitingForConfirmPayment = false;

    /**
     * Request id of the latest call of each kind. A response is handled only when its id matches
     * the stored value, which is cleared to "" once handled so that a second delivery is dropped.
     */
    private String lastConfirmBookCall = "";
    private String lastConfirmPayCall = "";
    private String lastCheckAvailabilityCall = "";

    /**
     * Set by alarmReceiver even while the screen is hidden, so onResume can show the matching
     * dialog later. When both are set, the expired dialog is the one shown.
     */
    private boolean expiring = false;
    private boolean expired = false;

    private ScheduledActivity_DTO scheduledActivity;
    private TextView addPayMethodTV;

    /**
     * Static, so every instance of this screen shares it. It is true between onResume and onPause,
     * and the deferred-dialog helpers check it.
     */
    static boolean isVisible;
    private String taxNumber;

    /**
     * Turns the hold alarms into UI. The warning and timeout actions set the flags and show a
     * dialog only when visible; the transport alert action is also registered in onCreate but
     * matches neither branch here.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AlarmBookingTimeReceiver.AlarmBookingAlertReceiver.BOOKING_ALERT_ACTION)) {
                expiring = true;
                Log.d(TAG, "onReceive: RECEIVING ALARM THAT BOOKING IS EXPIRING");
                if (getApplicationContext() != null && isVisible) {
                    showExpiringNotification();
                }
            } else if (intent.getAction().equals(AlarmBookingTimeReceiver.AlarmBookingTimeoutReceiver.BOOKING_TIMEOUT_ACTION)) {
                expired = true;
                Log.d(TAG, "onReceive: RECEIVING ALARM THAT BOOKING IS EXPIRED");
                if (getApplicationContext() != null && isVisible) {
                    showExpiredNotification();
                }
            }
        }
    };

    /**
     * Deferred-dialog flags. Each is set when its dialog is asked for while hidden, and onResume
     * clears it and shows the dialog.
     */
    boolean mPendingShowDialog = false;
    private String lastBookCall = "";
    boolean mPendingShowDefaultDialog = false;

    private boolean mPendingShowScheduledDialog = false;
    /**
     * Opens the promo entry dialog. showPromoCodeNotValid attaches it again after a rejected code.
     */
    private View.OnClickListener addPromoListener = view -> showAddPromoDialog();

    /**
     * Reads mobile and Wi‑Fi state through the legacy NetworkInfo API. When neither is connected
     * it marks the screen offline and checks again 5 s later, repeating until one connects. Any
     * exception, such as getNetworkInfo returning null on a device without that radio, is printed
     * and leaves isConnected as it was.
     */
    private void checkConnection() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (
                    cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED
                            || cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                // Only a change from offline back to online is logged; a check that finds the
                // device still online changes nothing.
                if (!isConnected) {
                    isConnected = true;
                    System.out.println("CONNECTED TO WIFI");
                }
            } else {
                isConnected = false;
                new Handler().postDelayed(this::checkConnection, 5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The extras are parsed before the views are looked up, and the asynchronous Firebase lookups
     * started below fill their rows later. The booking summary is drawn here only when a booking
     * extra was present.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_explore_confirmation);

        View main = findViewById(R.id.root_frame);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, main);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.mipmap.ic_close_purple);
        }

        // The activity comes from the singleton ActivityViewModel rather than from the Intent, so
        // it holds whatever an earlier screen stored in that instance.
        SingletonActivityViewModelFactory factory = new SingletonActivityViewModelFactory(ActivityViewModel.getInstance());
        ActivityViewModel activityViewModel = new ViewModelProvider(this, factory).get(ActivityViewModel.class);

        activity = activityViewModel.getActivity();

        // A malformed JSON extra leaves this block at once, so every field after the failing one
        // (option, booking, departDate, ages) stays null.
        try {
            if (getIntent().hasExtra(EXTRA_BOOK_OBJECT))
                bookObject = new JSONObject(getIntent().getStringExtra(EXTRA_BOOK_OBJECT));
            if (getIntent().hasExtra(BookingOptionsActivity.EXTRA_OPTION)) {
                JSONObject furtherObject = new JSONObject(getIntent().getStringExtra(BookingOptionsActivity.EXTRA_OPTION));
                // Anonymous subclasses with an instance initializer decode the JSON while they are
                // being built; the same pattern is used for the other DTOs below.
                option = new ActivityOptions_DTO() {
                    {
                        decode(furtherObject);
                    }
                };
            }


            if (getIntent().hasExtra(EXTRA_BOOKING)) {
                bookingTime = getIntent().getLongExtra(EXTRA_BOOKING_TIME, System.currentTimeMillis());
                JSONObject furtherObject = new JSONObject(getIntent().getStringExtra(EXTRA_BOOKING));
                booking = new Booking_DTO() {
                    {
                        decode(furtherObject);
                    }
                };
            }
            // Without the date extra the departure falls back to the current time. The time zone
            // is always the device default.
            departDate = new RouteDate_DTO() {
                {
                    setDate(new Date(getIntent().getLongExtra(BookingOptionsActivity.EXTRA_DATE, System.currentTimeMillis())));
                    setTimezone(TimeZone.getDefault().getID());
                }
            };

            // Null when the extra is missing. assignBookingDetails and onHandlePaymentComplete use
            // its size and do not check for null.
            ages = getIntent().getIntegerArrayListExtra(OptionsPassengersActivity.EXTRA_AGES);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        methodSep = findViewById(R.id.methodSep);
        paymentView = findViewById(R.id.paymentView);
        taxView = findViewById(R.id.taxView);

        scrollView = findViewById(R.id.scrollView);
        scrollView.setSmoothScrollingEnabled(true);

        descriptionTV = findViewById(R.id.descriptionTV);
        goPassengersTV = findViewById(R.id.goPassengersTV);
        nameTV = findViewById(R.id.nameTV);
        validTV = findViewById(R.id.validTV);


        // Fixed-size vertical list of grouped tickets with a custom divider. Its adapter is set in
        // assignBookingDetails.
        ticketsRV = findViewById(R.id.ticketsRV);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        ticketsRV.setLayoutManager(linearLayoutManager);
        ticketsRV.setHasFixedSize(true);
        ticketsRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.shape_rv_divider));
        ticketsRV.addItemDecoration(dividerItemDecoration);

        creditLayout = findViewById(R.id.creditLayout);
        creditSep = findViewById(R.id.creditSep);
        creditDescTV = findViewById(R.id.creditDescTV);

        promoTV = findViewById(R.id.promoTV);
        promoTV.setOnClickListener(addPromoListener);
        promoDescTV = findViewById(R.id.promoDescTV);
        priceTotalTV = findViewById(R.id.priceTotalTV);
        promoSep = findViewById(R.id.promoSep);
        buyTV = findViewById(R.id.buyTV);
        // The pay button always goes through confirmBooking, which checks that a payment method is
        // present before any request is sent.
        buyTV.setOnClickListener(view -> confirmBooking());

        redirectLayout = findViewById(R.id.redirectLayout);

        infoTV = findViewById(R.id.infoTV);
        infoTV.setText(R.string.processing);

        methodLayout = findViewById(R.id.methodLayout);

        addPayMethodTV = findViewById(R.id.addPayMethodTV);
        payDetailsTV = findViewById(R.id.payDetailsTV);
        nifTV = findViewById(R.id.nifTV);
        methodTV = findViewById(R.id.methodTV);

        nifLayout = findViewById(R.id.nifLayout);
        taxTV = findViewById(R.id.taxTV);
        // taxTV is hidden when the user has no tax numbers, so a tap then opens the add form;
        // otherwise it opens the chooser.
        nifLayout.setOnClickListener(view -> {
            if (taxTV.getVisibility() == View.GONE)
                addTaxNumber();
            else
                showTaxID();
        });

        paymentTV = findViewById(R.id.paymentTV);
        // The same visibility rule applies to payments: a hidden paymentTV means no method was
        // found, so the tap offers methods to add rather than the chooser.
        methodLayout.setOnClickListener(view -> {
            if(paymentTV.getVisibility()==View.GONE) {
                availablePaymentMethods();
            }else {
                showPaymentMethods();
            }
        });
        // Both lookups run asynchronously and their callbacks read booking to check fare merchant
        // ids, so the booking must already be parsed above.
        getPaymentMethod(false);
        getTaxNumber();
        spinnerArrowIV = findViewById(R.id.spinnerArrowIV);
        payMethodErrorTV = findViewById(R.id.payMethodErrorTV);

        // assignBookingDetails also needs option, ages and departDate to have been parsed.
        if (booking != null)
            assignBookingDetails(booking);

        // The alarm receiver stays registered until onDestroy, unlike the connectivity receiver,
        // so the expiry flags keep updating while the screen is hidden.
        Utils.compatRegisterReceiver(this, alarmReceiver,
                new IntentFilter() {
                    {
                        addAction(AlarmBookingTimeReceiver.AlarmBookingTimeoutReceiver.BOOKING_TIMEOUT_ACTION);
                        addAction(AlarmBookingTimeReceiver.AlarmBookingAlertReceiver.BOOKING_ALERT_ACTION);
                        addAction(AlarmBookingTimeReceiver.AlarmTransportAlertReceiver.TRANSPORT_ALERT_ACTION);
                    }
                }, false);

        // Runs on every creation. An alarm set with an equal PendingIntent replaces the earlier
        // one, so recreating the screen resets the alarms rather than adding more.
        setBookingTimeoutAlarms();

        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));


        // When the user has no notification settings stored, defaults are created and saved. The
        // one reminder of 600 is in seconds, since scheduleNotifications multiplies it by 1000,
        // which means 10 minutes before departure.
        Firebase_DAL.getInstance().getNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), task -> {
            notifications = task.toObject(Notifications.class);
            if (notifications == null) {
                notifications = new Notifications(true, true, Arrays.asList(600L));
                Firebase_DAL.getInstance().saveNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), notifications, v -> {
                });
            }
        });
    }

    /**
     * Recomputes the promo total from the promo booking's outgoing fares, with credit fares
     * counted as 0. For example, with a base total of 2500 and a promo total of 2000, the total
     * and pay button show 20.00 and the discount row shows -5.00. A promo total that is not lower
     * drops the promo booking and its usage id and leaves the display unchanged.
     */
    private void assignPromoBookingDetails() {
        Itinerary_DTO itinerary2 = promoBooking.getOutgoingItinerary();
        promoTotalValue = 0;
        for (int i = 0; i < itinerary2.getPassengers().size(); i++) {
            Passenger_DTO passenger = itinerary2.getPassengers().get(i);
            Fare_DTO fare2 = passenger.getFare();
            if (fare2 != null) {
                promoTotalValue += fare2.isCredit() ? 0 : fare2.getValue();
            }
        }

        promoFinalValue = promoTotalValue;
        if (promoFinalValue < totalValue) {
            NumberFormat cF = CurrencyUtils.setCurrency(option.getFares().get(0).getCurrency());

            priceTotalTV.setText(cF.format(promoFinalValue / 100.00));
            buyTV.setText(String.format("%s %s", getString(R.string.pay), cF.format(promoFinalValue / 100.00)));
            promoDescTV.setText(String.format("-%s", cF.format((totalValue - promoTotalValue) / 100.00)));

            promoDescTV.setVisibility(View.VISIBLE);
        } else {
            promoBooking = null;
            promoCodeUsageId = null;
            promoTotalValue = 0;
            promoFinalValue = 0;
        }

    }

    /**
     * Fills the summary from the booking and option: it counts the passengers, groups identical
     * fares into ticket rows, keeps credit fares apart from the total, and formats every amount in
     * the currency of the option's first fare.
     */
    private void assignBookingDetails(Booking_DTO booking) {
        Itinerary_DTO itinerary1 = booking.getOutgoingItinerary();

        nameTV.setText(option.getName());
        descriptionTV.setText(option.getDescription());

        ActivityOptionsRoutes_DTO routeOption = option.getRoutes().get(0);

        if (routeOption.isCircular()) {
            descriptionTV.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_round_arrows, null), null, null, null);
        }

        validTV.setText("");
        // The number comes from ages, while singular or plural depends on the size of the
        // itinerary's passenger list.
        goPassengersTV.setText(String.format(Locale.getDefault(), "%d %s", ages.size(), itinerary1.getPassengers().size() > 1 ? getString(R.string.passengers).toLowerCase() : getString(R.string.passenger).toLowerCase()));

        totalValue = 0;
        List<TicketDescription_DTO> tickets = new ArrayList<>();
        double creditValue = 0;
        // Passengers whose fares share both ticket id and value are merged into one row. For
        // example, two 1000 fares on ticket A and one 500 on ticket B give rows A×2 and B×1 and a
        // total of 2500. Passengers without a fare are skipped.
        for (int i = 0; i < itinerary1.getPassengers().size(); i++) {
            Passenger_DTO passenger = itinerary1.getPassengers().get(i);
            Fare_DTO fare = passenger.getFare();
            if (fare != null) {
                boolean matches = false;
                for (int j = 0; !matches && j < tickets.size(); j++) {
                    if (fare.getTicketId().equals(tickets.get(j).getTicketId()) && fare.getValue() == tickets.get(j).getPrice()) {
                        tickets.get(j).setNumber(tickets.get(j).getNumber() + 1);
                        matches = true;
                    }
                }

                if (!matches) {
                    tickets.add(new TicketDescription_DTO(fare.getTicketId(), fare.getName(), null, fare.getAgencyName(), 1, fare.getValue(), fare.getCurrency(), -1, null, false));
                }

                // Credit fares are still listed as ticket rows, but their value goes only into the
                // credit deduction row, never into the amount charged.
                if (fare.isCredit()) {
                    creditValue += fare.getValue();
                }

                totalValue += fare.isCredit() ? 0 : fare.getValue();
            }
        }

        finalValue = totalValue;
        NumberFormat cF = CurrencyUtils.setCurrency(option.getFares().get(0).getCurrency());
        if (creditValue == 0) {
            creditLayout.setVisibility(View.GONE);
            creditSep.setVisibility(View.GONE);
        } else {
            creditLayout.setVisibility(View.VISIBLE);
            creditSep.setVisibility(View.VISIBLE);
            creditDescTV.setText(String.format("-%s", cF.format(creditValue / 100.00)));
        }
        priceTotalTV.setText(cF.format(finalValue / 100.00));
        // A total of 0 changes the button label from "Pay (amount)" to the confirm text.
        buyTV.setText(finalValue > 0 ? String.format("%s (%s)", getString(R.string.pay), cF.format(finalValue / 100.00)) : getString(R.string.confirm));

        TicketsAdapter ticketsAdapter = new TicketsAdapter(tickets);

        ticketsRV.setAdapter(ticketsAdapter);
        ticketsRV.setHasFixedSize(true);

        SimpleDateFormat simpleDateFormat;
        simpleDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        // The date is formatted in departDate's own time zone, so it matches the departure day and
        // not the device's.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(departDate.getTimezone()));
        validTV.setText(simpleDateFormat.format(departDate.getDateWithTz()));


        // Nothing is charged for a free booking, so the payment and tax rows are hidden and
        // confirmBooking lets paymentMethod stay null.
        if (finalValue <= 0) {
            methodLayout.setVisibility(View.GONE);
            methodSep.setVisibility(View.GONE);
            nifLayout.setVisibility(View.GONE);
            addPayMethodTV.setVisibility(View.GONE);
            payDetailsTV.setVisibility(View.GONE);
        }
    }


    /**
     * Looks through the user's stored payment documents in the order returned and adopts those the
     * first passenger's fare can accept; a later match replaces an earlier one. When afterChange
     * is true, buy() runs once for each document that reaches that point.
     */
    private void getPaymentMethod(boolean afterChange) {
        Firebase_DAL.getInstance().getFirstPaymentMethods(FirebaseAuth.getInstance().getCurrentUser().getUid(), task -> {
            if (task.isSuccessful()) {
                for (DocumentSnapshot document : task.getResult()) {
                    Log.d(TAG, "PaymentMethod onComplete: " + document.getId() + " => " + document.getData());
                    Object key = document.getData().get("acquirers");
                    // A document without acquirers is handled as a stored phone number, rebuilt
                    // from its detail, and is used only until a document with acquirers has been
                    // seen.
                    if (key == null && !newMBWay) {
                        try {
                            Payment_Method_Firebase payMethod = document.toObject(Payment_Method_Firebase.class);
                            Payment_Method_Firebase paymentMethod1 = new Payment_Method_Firebase(payMethod.getDetail(), payMethod.getDetail(), 0);
                            // It is adopted only when the fare has an MB WAY POS id, but the
                            // payment row is made visible either way.
                            if (booking.getOutgoingItinerary().getPassengers().get(0).getFare().getMbwayPosId() != null) {
                                paymentMethod = paymentMethod1;
                                paymentMethod.setId(document.getId());
                                paymentTV.setText(R.string.mb_way);
                            }

                            paymentView.setVisibility(View.VISIBLE);
                            paymentTV.setVisibility(View.VISIBLE);
                            methodTV.setText(R.string.method);
                            if (afterChange)
                                buy();
                        } catch (Exception e) {
                            document.getData();
                        }
                    } else if (key == null && newMBWay) {
                        // Once a document with acquirers has been seen, remaining documents
                        // without acquirers are deleted from Firebase instead of being used.
                        Firebase_DAL.getInstance().deletePaymentMethod(FirebaseAuth.getInstance().getCurrentUser().getUid(), document.getId());
                    } else {
                        try {
                                newMBWay = true;
                                Payment_Method_Firebase payMethod = document.toObject(Payment_Method_Firebase.class);
                                int type = payMethod.getType();
                                // Documents with acquirers are taken when their type is 0 or they
                                // have an acquirer under key "2"; any other document is skipped
                                // silently.
                                if (payMethod.getType() == 0 || payMethod.getAcquirers().containsKey("2")) {
                                    if (type == 1) {
                                        String detail3 = payMethod.getDetail();
                                        // Cards show their last four characters, so a detail
                                        // ending in 4242 shows "4242". A detail shorter than four
                                        // characters makes substring throw, and the catch below
                                        // skips that document.
                                        String lastDigits = detail3.substring((detail3.length() - 4));
                                        // A card is adopted only when the fare carries an EVO
                                        // merchant id, which doRecurringPayment later sends with
                                        // the charge.
                                        if (booking.getOutgoingItinerary().getPassengers().get(0).getFare().getEvoMerchantId() != null) {
                                            paymentMethod = payMethod;
                                            paymentMethod.setId(document.getId());
                                            paymentTV.setText(lastDigits);
                                        }

                                    } else if (type == 0) {
                                        if (booking.getOutgoingItinerary().getPassengers().get(0).getFare().getMbwayPosId() != null) {
                                            paymentMethod = payMethod;
                                            paymentMethod.setId(document.getId());
                                            paymentTV.setText(R.string.mb_way);
                                        }
                                    }

                                    paymentView.setVisibility(View.VISIBLE);
                                    paymentTV.setVisibility(View.VISIBLE);
                                    methodTV.setText(R.string.method);
                                    if (afterChange)
                                        buy();
                                }
                        } catch (Exception e) {
                            document.getData();
                        }
                    }
                }
            }
        });
    }

    /**
     * Reloads every tax number, picks the first one marked preferred or else the first in the
     * list, and shows or hides the tax row to match. The list is replaced at once, but it stays
     * empty until the callback runs.
     */
    private void getTaxNumber() {
        taxNumbers = new ArrayList<>();
        Firebase_DAL.getInstance().getAllTaxNumbers(FirebaseAuth.getInstance().getCurrentUser().getUid(), task -> {

            if (task.isSuccessful()) {
                for (DocumentSnapshot document : task.getResult()) {
                    Log.d(TAG, "onComplete: " + document.getId() + " => " + document.getData());
                    TaxNumber number = new TaxNumber();
                    try {
                        number = document.toObject(TaxNumber.class);
                    } catch (Exception e) {
                        // Documents that don't map directly are rebuilt from their raw fields and rewritten
                        Map<String, Object> taxID = document.getData();
                        boolean preferred = false;
                        if (taxID.containsKey("preferred")) {
                            preferred = (boolean) taxID.get("preferred");
                        }
                        number = new TaxNumber(String.valueOf(taxID.get("name")), String.valueOf(taxID.get("number")), preferred);
                        number.setId(document.getId());
                        Firebase_DAL.getInstance().updateTaxNumber(FirebaseAuth.getInstance().getCurrentUser().getUid(), number);
                    } finally {
                        // Runs on both the mapped and the rebuilt path, so every document adds
                        // exactly one entry, keyed by its document id.
                        number.setId(document.getId());
                        taxNumbers.add(number);
                    }

                }
                for (int i = 0; i < taxNumbers.size(); i++) {
                    if (taxNumbers.get(i).isPreferred()) {
                        taxNumber = taxNumbers.get(i).getNumber();
                        nameTaxID = taxNumbers.get(i).getName();
                        break;
                    }
                }
                // With no tax numbers, taxNumber keeps its earlier value (null at first), so
                // confirm requests then carry no nif.
                if (taxNumbers.size() > 0) {
                    if (taxNumber == null) {
                        taxNumber = String.valueOf(taxNumbers.get(0).getNumber());
                        nameTaxID = taxNumbers.get(0).getName();
                    }
                    taxView.setVisibility(View.VISIBLE);
                    taxTV.setVisibility(View.VISIBLE);
                    taxTV.setText(nameTaxID);
                    nifTV.setText(R.string.tax_id);
                } else {
                    taxTV.setVisibility(View.GONE);
                    taxView.setVisibility(View.GONE);
                    nifTV.setText(R.string.add_tax_id);
                }

            }
        });
    }


    /**
     * Builds PendingIntents with the same request code and receiver classes as
     * setBookingTimeoutAlarms so they match the alarms set there. Called from onDestroy, so
     * leaving this screen stops both the warning and the timeout.
     */
    public void cancelAlarms() {
        PendingIntent alarmBookingTimeoutIntent = Utils.createPendingIntentGetBroadCast(this,
                0, new Intent(this, AlarmBookingTimeReceiver.AlarmBookingTimeoutReceiver.class), 0);
        PendingIntent alarmBookingExpiringIntent = Utils.createPendingIntentGetBroadCast(this,
                0, new Intent(this, AlarmBookingTimeReceiver.AlarmBookingAlertReceiver.class), 0);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        PendingIntent[] alarms = {alarmBookingTimeoutIntent, alarmBookingExpiringIntent};

        for (PendingIntent alarm : alarms) {
            if (alarm != null) {
                alarmManager.cancel(alarm);
            }
            Log.d("ConfirmationActivity", "cancelAlarms: ");
        }
    }


    /**
     * Example with bookingTime T: the warning fires at T + 1,020,000 ms (17 min) and the timeout
     * at T + 1,200,000 ms (20 min), three minutes apart. RTC_WAKEUP wakes the device for both.
     */
    private void setBookingTimeoutAlarms() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        PendingIntent alarmIntent = Utils.createPendingIntentGetBroadCast(this, 0,
                new Intent(this, AlarmBookingTimeReceiver.AlarmBookingTimeoutReceiver.class), 0);
        PendingIntent expiringAlarmIntent = Utils.createPendingIntentGetBroadCast(this, 0,
                new Intent(this, AlarmBookingTimeReceiver.AlarmBookingAlertReceiver.class), 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, bookingTime + 1200000L, alarmIntent);
        alarmManager.set(AlarmManager.RTC_WAKEUP, bookingTime + 1020000L, expiringAlarmIntent);
    }

    /**
     * Pending transactions are run first so that a dialog shown moments ago can be found by its
     * tag and dismissed, which stops two promo dialogs from stacking. The dialog cannot be
     * dismissed by tapping outside it.
     */
    private void showAddPromoDialog() {
        AddPromoDialogFragment dialog = AddPromoDialogFragment.newInstance();
        dialog.setCancelable(false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.executePendingTransactions();
        Fragment fragment = fragmentManager.findFragmentByTag("promoDialogFragment");
        if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
        }
        dialog.show(fragmentManager, "promoDialogFragment");
    }

    /**
     * Shows a dialog only while the screen is visible. Otherwise it sets a flag that onResume uses
     * to retry with the stored fragment; showDefaultDialog and showAlertDialog below follow the
     * same rule.
     */
    private void showPromoDialog(PromoDialogFragment dialog) {
        if (!isVisible) {
            mPendingShowDialog = true;
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.executePendingTransactions();
        Fragment fragment = fragmentManager.findFragmentByTag("promoDialogFragment");
        if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
        }
        dialog.show(fragmentManager, "promoDialogFragment");
    }

    private void showDefaultDialog(DefaultDialogFragment dialog) {
        if (!isVisible) {
            mPendingShowDefaultDialog = true;
            return;
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.executePendingTransactions();
        Fragment fragment = fragmentManager.findFragmentByTag("defaultDialogFragment");
        if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
        }
        dialog.show(fragmentManager, "defaultDialogFragment");
    }

    private void showAlertDialog(AlertDialog alertDialog) {
        if (!isVisible) {
            mPendingShowAlertDialog = true;
            return;
        }
        alertDialog.show();
    }

    /**
     * Warns that the hold is about to end. Its OK button only closes the dialog, and the booking
     * stays payable.
     */
    private void showExpiringNotification() {
        try {

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            mBuilder.setCancelable(false);
            mBuilder.setTitle(getString(R.string.hurry_up));
            mBuilder.setMessage(getString(R.string.reservation_expiring));
            mBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });
            alertDialog = mBuilder.create();
            showAlertDialog(alertDialog);
        } catch (Exception e) {
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    /**
     * Closes any alert already on screen before showing the timeout. Its only button finishes the
     * trip-details screen by broadcast, logs the timeout and closes this task's activities with
     * finishAffinity.
     */
    private void showExpiredNotification() {
        try {

            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            mBuilder.setCancelable(false);
            mBuilder.setTitle(getString(R.string.timed_out));
            mBuilder.setMessage(getString(R.string.expired_msg));
            mBuilder.setPositiveButton(R.string.back_to_search, (dialog, which) -> {
                sendBroadcast(new Intent(belnolor.belnolor.home.routes.TripDetailsActivity.FINISH_ACTIVITY_ACTION));
                mFirebaseAnalytics.logEvent("bookingTimeout_expired", new Bundle());

                finishAffinity();

            });
            alertDialog = mBuilder.create();
            showAlertDialog(alertDialog);
        } catch (Exception e) {
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    /**
     * Marks the screen visible before replaying deferred dialogs, since each show helper checks
     * isVisible and would otherwise defer again. The terms check then runs on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            Utils.compatRegisterReceiver(this, this.receiver, filter, false);
        }
        // A flag set while hidden is shown now. Only one of the two hold dialogs appears, with
        // expired taking priority.
        if (expired)
            showExpiredNotification();
        else if (expiring)
            showExpiringNotification();
        if (mPendingShowDialog) {
            mPendingShowDialog = false;
            showPromoDialog(promoDialogFragment);
        }

        if (mPendingShowDefaultDialog) {
            mPendingShowDefaultDialog = false;
            showDefaultDialog(defaultDialogFragment);
        }

        if (mPendingShowAlertDialog) {
            mPendingShowAlertDialog = false;
            showAlertDialog(alertDialog);
        }

        if (mPendingShowScheduledDialog) {
            mPendingShowScheduledDialog = false;
            showScheduledConfirmed();
        }

        // On accepted, old cards are cleaned up and the new payment provider sheet is shown; on
        // pending or rejected, the terms screen opens again.
        isTermsOk(new TermsListener() {
            @Override
            public void accepted() {
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    Firebase_DAL.getInstance().checkAndCleanOldCreditCards(FirebaseAuth.getInstance().getCurrentUser().getUid(), () ->
                            NewPaymentProviderBottomSheetDialog.newInstance().show(getSupportFragmentManager(), "PaymentProvider"));
                }
            }

            @Override
            public void pending() {
                // A pending agreement clears the stored dismissed-terms flag before the terms
                // screen opens, and commit() writes it straight away.
                SharedPreferences.Editor dismissedTermsEditor = getSharedPreferences(ProfileFragment.SETTINGS_PREFS, Context.MODE_PRIVATE).edit();
                dismissedTermsEditor.putBoolean(ProfileFragment.DISMISSED_TERMS_KEY, false);
                dismissedTermsEditor.commit();
                showTerms();
            }

            @Override
            public void rejected() {
                showTerms();
            }
        });
    }

    /**
     * Runs only for a signed-in, non-anonymous user. An agreed date counts as accepted and a "not
     * now" as rejected; a missing or empty record counts as pending. A failed read calls no
     * listener method at all.
     */
    @Override
    public void isTermsOk(TermsListener termsListener) {
        if (FirebaseAuth.getInstance().getCurrentUser() != null && !FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
            String termsVersion = getString(R.string.terms_version);
            Firebase_DAL.getInstance().getTermsAgreement(FirebaseAuth.getInstance().getCurrentUser().getUid(), termsVersion, task -> {
                if (task.exists()) {
                    TermsAgreement_DTO acceptedTerms = task.toObject(TermsAgreement_DTO.class);
                    if (acceptedTerms != null) {
                        if (acceptedTerms.getAgreedRaw() != null) {
                            termsListener.accepted();
                        } else if (acceptedTerms.getNotNow() != null) {
                            termsListener.rejected();
                        } else {
                            termsListener.pending();
                        }
                    } else {
                        termsListener.pending();
                    }
                } else {
                    termsListener.pending();
                }
            }, e -> {
            });
        }
    }

    /**
     * The result comes back as request 501, and onActivityResult closes this screen if the terms
     * were cancelled.
     */
    private void showTerms() {
        Intent i = new Intent(this, AcceptTermsActivity.class);
        startActivityForResult(i, 501);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    /**
     * Only the connectivity receiver is removed here; the alarm receiver stays until onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isVisible = false;
        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            unregisterReceiver(this.receiver);
        }
    }

    /**
     * Removing the alarm receiver and cancelling the alarms together ensures no hold alarm
     * outlives this screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.alarmReceiver);
        cancelAlarms();
    }

    /**
     * Phone payment result. With a booking confirmation it goes on to confirmPayment with the
     * success flag; without one, success finishes with a "success" result and failure or "generic
     * error" shows the not-confirmed dialog. Exceptions, including a null status, are logged.
     */
    @Override
    public void onComplete(Boolean success, String status, List<PaymentDetails_DTO.Operation_DTO> ops) {
        try {
            if (bookingConfirmation != null) {
                Log.d(TAG, "onComplete: " + (status == null ? "" : status));
                confirmPayment(bookingConfirmation, success);
            } else {
                if (redirectLayout != null)
                    redirectLayout.setVisibility(View.GONE);

                if (!success || status.equals("generic error")) {
                    showPaymentNotConfirmed();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("success", true);
                    setResult(RESULT_OK, intent);
                    finish();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, e.getMessage()!=null?e.getMessage():"");
        }
    }

    /**
     * Card payment result. Unlike onComplete, when a confirmation exists a failure shows the
     * not-confirmed dialog instead of passing false to confirmPayment, so the screen stays open.
     */
    @Override
    public void onCreditComplete(Boolean success, String status, List<PaymentDetails_DTO.Operation_DTO> ops, String[] cardDetails) {
        if (bookingConfirmation != null) {
            if (success)
                confirmPayment(bookingConfirmation, true);
            else
                showPaymentNotConfirmed();
        } else {
            if (redirectLayout != null)
                redirectLayout.setVisibility(View.GONE);

            if (!success || status.equals("generic error")) {
                showPaymentNotConfirmed();
            } else {
                Intent intent = new Intent();
                intent.putExtra("success", true);
                setResult(RESULT_OK, intent);
                finish();
            }

        }
    }

    /**
     * Opens the authorization web page for a card payment that needs it. onActivityResult request
     * 502 confirms with the returned charge token or reports a failed 3DSecure.
     */
    @Override
    public void onRedirect(String redirect, String chargeToken, String redirectURL) {
        startActivityForResult(new Intent(this, AuthorizationWebViewActivity.class) {
            {
                putExtra(AuthorizationWebViewActivity.REDIRECT_KEY, redirect);
                putExtra(AuthorizationWebViewActivity.REDIRECT_URL_KEY, redirectURL);
                putExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY, chargeToken);
            }
        }, 502);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private interface AvailabilityListener {
        void onAvailability(boolean available);
    }

    /**
     * Posts the booking id, agency, departure, passenger ages and, when known, the last location,
     * then reports availability. Only "OK" and an "ERROR" with message stock_not_available call
     * the listener; any other response leaves it uncalled.
     */
    private void checkAvailability(final AvailabilityListener availabilityListener) {
        if (isConnected) {
            JSONObject jsonObject = new JSONObject();
            String WSUrl = WSConstants.getInstance().getBelnolorUrl(this) + "/routes/booking/availability";
            lastCheckAvailabilityCall = "call_" + System.currentTimeMillis();

            try {
                jsonObject.put("bookingId", bookingConfirmation.getId());
                jsonObject.put("agencyId", option.getAgency().getId());
                jsonObject.put("departureTime", departDate.getBelnolorWsJSON());
                MyLocation location = Utils.getLastLocation(this, false);
                if (location != null && location.getCoordinates() != null) {
                    jsonObject.put("userLat", location.getCoordinates().getLatitude());
                    jsonObject.put("userLng", location.getCoordinates().getLongitude());
                }

                JSONArray ages = new JSONArray();
                Itinerary_DTO itinerary2 = booking.getOutgoingItinerary();
                for (int i = 0; i < itinerary2.getPassengers().size(); i++) {
                    Passenger_DTO passenger = itinerary2.getPassengers().get(i);
                    ages.put(passenger.getAge());
                }
                jsonObject.put("passengers", ages);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            CommunicationUtils.makePostCallToPlatform(this, new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    Log.d(TAG, "checkAvailability: Response received");
                    if (response.getRequestId().equals(lastCheckAvailabilityCall)) {
                        lastCheckAvailabilityCall = "";
                        System.out.println(response.getResponse().toString());
                        JSONObject res = response.getResponse();
                        if (res.optString("status").toUpperCase().equals("OK")) {
                            if (availabilityListener != null) {
                                availabilityListener.onAvailability(true);
                            }
                        } else if (res.optString("status").toUpperCase().equals("ERROR") && res.optString("message").equals("stock_not_available")) {
                            if (availabilityListener != null) {
                                availabilityListener.onAvailability(false);
                            }
                        }
                    }
                }

                @Override
                public void onError(String TAG, com.android.volley.VolleyError error, String requestId, Exception e) {
                    // A network error is reported as not available, and logged under the same
                    // paymentProcessed event used for processing errors.
                    if (requestId.equals(lastCheckAvailabilityCall)) {
                        if (availabilityListener != null) {
                            availabilityListener.onAvailability(false);
                        }
                        Bundle params = new Bundle();
                        params.putString("message", "Processing error");
                        mFirebaseAnalytics.logEvent("paymentProcessed", params);
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {
                }
            }, jsonObject, WSUrl, 5000, 1, lastCheckAvailabilityCall);
        } else {
            showNoConnectionDialog();
        }
    }

    /**
     * Tells the server a payment succeeded. On "OK" it stores the scheduled activity and shows the
     * success dialog; an invalid nif asks for a new tax ID; other failures cancel the charge in
     * production or show the cancelled dialog elsewhere. A false success skips the server and
     * finishes with success=false.
     */
    private void confirmPayment(Booking_Confirmation_DTO bookingConfirmation, Boolean success) {
        if (success) {
            if (isConnected) {
                JSONObject jsonObject = new JSONObject();
                String WSUrl = WSConstants.getInstance().getBelnolorUrl(this) + "/routes/booking/confirmPayment";
                lastConfirmPayCall = "call_" + System.currentTimeMillis();

                try {
                    jsonObject.put("bookingId", bookingConfirmation.getId());
                    jsonObject.put("language", Locale.getDefault().getLanguage());
                    // The tax ID is sent together with the first passenger's name. Without a tax
                    // ID neither field is included.
                    if (taxNumber != null) {
                        jsonObject.put("nif", taxNumber);
                        jsonObject.put("name", booking.getOutgoingItinerary().getPassengers().get(0).getName());
                    }

                    jsonObject.put("agencyId", booking.getOutgoingItinerary().getPassengers().get(0).getFare().getAgencyId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CommunicationUtils.makePostCallToPlatform(this, new RESTListener() {
                    @Override
                    public void onResponse(WSResponse response) {
                        Log.d(TAG, "book: Confirm Payment Response RECEIVED");
                        if (response.getRequestId().equals(lastConfirmPayCall)) {
                            lastConfirmPayCall = "";
                            System.out.println(response.getResponse().toString());
                            if (response.getResponse().optString("status").toUpperCase().equals("OK")) {
                                JSONObject res = response.getResponse();
                                try {
                                    // The scheduled activity is built and saved only when the
                                    // response holds booking.outgoingTickets; otherwise
                                    // scheduledActivity stays as it was and the success dialog
                                    // still appears.
                                    if (res.has("booking")) {

                                        getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE);
                                        JSONObject schedule = res.getJSONObject("booking");
                                        if (schedule.has("outgoingTickets")) {
                                            JSONArray ticketsJSON = schedule.getJSONArray("outgoingTickets");
                                            List<ScheduledActivityFare_DTO> fares = new ArrayList<>();
                                            for (int i = 0; i < ticketsJSON.length(); i++) {
                                                JSONObject ticket = ticketsJSON.getJSONObject(i);
                                                fares.add(new ScheduledActivityFare_DTO() {
                                                    {
                                                        fromBelnolorPlatform(ticket);
                                                    }
                                                });
                                            }
                                            ScheduledActivityOption_DTO scheduledActivityOption_dto1 = new ScheduledActivityOption_DTO() {
                                                {
                                                    fromBelnolor(ConfirmationActivity.this.option.getJSONObject(), ConfirmationActivity.this);
                                                }
                                            };
                                            scheduledActivity = new ScheduledActivity_DTO() {
                                                {
                                                    // The schedule id comes from the response's booking,
                                                    // and tripId defaults to -1 when missing.
                                                    fromConfirmPayment(ConfirmationActivity.this.activity, fares, scheduledActivityOption_dto1, schedule.optString("id"), schedule.optInt("tripId", -1));
                                                }
                                            };

                                            // Saved to the scheduled-activities preferences before
                                            // the success dialog, so the activity is stored even
                                            // if the user leaves without pressing a button.
                                            TripPersistence_DAL.scheduleActivity(scheduledActivity, getSharedPreferences(TripPersistence_DAL.SCHEDULED_ACTIVITIES_PREFS, Context.MODE_PRIVATE));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (bookingConfirmation != null) {
                                    if (redirectLayout != null)
                                        redirectLayout.setVisibility(View.GONE);
                                    showScheduledConfirmed();
                                } else {
                                    if (redirectLayout != null)
                                        redirectLayout.setVisibility(View.GONE);

                                    Intent intent = new Intent();
                                    intent.putExtra("success", success);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }

                            } else {
                                // An invalid tax ID returns early, without cancelling or logging.
                                // showTaxIdInvalidDialog(false) then either confirms without it or
                                // waits for a new one through waitingForConfirmPayment.
                                if (response.getResponse().optString("error").equals("invalid nif")) {
                                    showTaxIdInvalidDialog(false);
                                    return;
                                }
                                // In production the charge is reversed through Payment_WS, and the
                                // outcome comes back in onCancelOperation; outside production no
                                // charge was made, so the cancelled dialog is shown directly.
                                if (WSConstants.getInstance().isProduction(ConfirmationActivity.this))
                                    paymentWs.cancelOperation();
                                else {
                                    if (redirectLayout != null)
                                        redirectLayout.setVisibility(View.GONE);
                                    showPaymentCanceled(true);
                                }
                                Bundle params = new Bundle();
                                params.putString("message", "Processing error");
                                mFirebaseAnalytics.logEvent("paymentProcessed", params);
                            }
                        }
                    }

                    @Override
                    public void onError(String TAG, com.android.volley.VolleyError error, String requestId, Exception e) {

                        // A network error on this call reverses the charge only in production;
                        // outside production the overlay is left as it is.
                        if (requestId.equals(lastConfirmPayCall)) {
                            if (WSConstants.getInstance().isProduction(ConfirmationActivity.this))
                                paymentWs.cancelOperation();
                        }
                    }

                    @Override
                    public void onListResponse(WSListResponse response) {
                    }
                }, jsonObject, WSUrl, 60000, 1, lastConfirmPayCall);
            } else {
                showNoConnectionDialog();
            }
        } else {
            if (redirectLayout != null)
                redirectLayout.setVisibility(View.GONE);

            Intent intent = new Intent();
            intent.putExtra("success", success);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    /**
     * Not-confirmed dialog with action 1, so onPositiveClick cancels the booking and
     * onNegativeClick finishes with an error. Unlike showDefaultDialog it is shown even when the
     * screen is hidden.
     */
    private void showPaymentNotConfirmed() {
        defaultDialogFragment = DefaultDialogFragment.newInstance(true, getString(R.string.try_again), getString(R.string.cancel), R.mipmap.bg_payment_not_accepted, getString(R.string.payment_not_confimed_title), "", 1);

        defaultDialogFragment.setCancelable(false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.executePendingTransactions();
        Fragment fragment = fragmentManager.findFragmentByTag("defaultDialogFragment");
        if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
        }
        defaultDialogFragment.show(fragmentManager, "defaultDialogFragment");

    }

    /**
     * Status text on the redirect overlay, updated as the payment moves through each step.
     */
    protected TextView infoTV;
    private int cancelRetries = 0;

    /**
     * Counts each cancel callback. A failure triggers one more cancel only on the first attempt in
     * production: the first failure makes the count 1 and retries, a second failure makes it 2 and
     * stops. Success shows the cancelled dialog and sets the count back to 0.
     */
    @Override
    public void onCancelOperation(Boolean success, String status) {
        cancelRetries++;
        if (success) {
            showPaymentCanceled(true);
            if (infoTV != null)
                infoTV.post(() -> infoTV.setText(getString(R.string.cancelling_booking)));
            cancelRetries = 0;
        } else {
            if (infoTV != null)
                infoTV.post(() -> infoTV.setText(getString(R.string.cancelling_payment)));
            if (cancelRetries <= 1 && WSConstants.getInstance().isProduction(this)) {
                paymentWs.cancelOperation();
            }
        }
    }

    /**
     * The payment service signals that the user approved the phone payment. The details are
     * checked again with afterPayment=true, and in production that path ends in
     * onHandlePaymentComplete with this token.
     */
    @Override
    public void onHandlePayment(String mbwayToken) {
        detailsCheck(booking != null, true, mbwayToken);
    }

    /**
     * Logs the purchase with the departure formatted as dd.MM.yyyy HH:mm:ss in departDate's time
     * zone, then finalizes the charge. A free booking, or any build outside production, skips the
     * charge and calls onComplete as a success.
     */
    public void onHandlePaymentComplete(String mbwayToken) {

        if (infoTV != null)
            infoTV.post(() -> infoTV.setText(R.string.processing_payment));
        int adults = ages.size();
        Date departure = departDate.getDateWithTz();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone(departDate.getTimezone()));
        String dateString = simpleDateFormat.format(departure);
        double finalValue = this.finalValue;
        String currency = option.getFares().get(0).getCurrency();
        logPurchasedEvent(option.getName(), dateString, adults, currency, finalValue);
        if (finalValue > 0 && WSConstants.getInstance().isProduction(this)) {
            paymentWs.finalizePayment(mbwayToken);
        } else {
            onComplete(true, "Payment OK", null);
        }
    }

    /**
     * The phone payment app is missing, so the booking is cancelled at once and the dialog offers
     * to open the app's URL for the current environment. It is shown directly, even if the screen
     * is hidden.
     */
    @Override
    public void onMBWayNotInstalled() {
        cancelBooking(false);
        if (redirectLayout != null)
            redirectLayout.setVisibility(View.GONE);

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
        mBuilder.setCancelable(false);
        mBuilder.setTitle(getString(R.string.mbway_not_installed_title));
        mBuilder.setMessage(getString(R.string.mbway_not_installed_message));
        mBuilder.setPositiveButton(R.string.ok, (dialog, which) -> Utils.openUrl(getString(WSConstants.getInstance().isProduction(this) ? R.string.mbway_app_url_production : R.string.mbway_app_url), -1, this));
        mBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> {
        });
        alertDialog = mBuilder.create();
        alertDialog.show();
    }

    /**
     * The user refused in the payment app. Action 0 means onNegativeClick runs buy() again and
     * onPositiveClick only logs the refusal.
     */
    @Override
    public void onPaymentRefused() {
        defaultDialogFragment = DefaultDialogFragment.newInstance(true, getString(R.string.mbway_refuse_option), getString(R.string.try_again), R.mipmap.bg_payment_not_accepted, getString(R.string.oohhh), getString(R.string.mbway_you_rejected_pay), 0);

        defaultDialogFragment.setCancelable(false);
        showDefaultDialog(defaultDialogFragment);
    }

    /**
     * The booking is cancelled before anything is shown. With no stored phone number the method
     * returns silently; otherwise the user can open ChangeMBwayActivity, whose result under
     * CHANGE_MBWAY reloads the method and buys again, or cancels and finishes.
     */
    @Override
    public void onWrongPhoneNumber() {
        try {
            cancelBooking(false);
            if (paymentMethod.getDetail() == null || paymentMethod.getDetail().equals("")) {
                return;
            }

            Bundle params = new Bundle();
            params.putString("message", "MBWay phone does not match");
            mFirebaseAnalytics.logEvent("paymentProcessed", params);

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            mBuilder.setCancelable(false);
            mBuilder.setMessage(String.format(getString(R.string.mbway_phone_number), paymentMethod.getDetail()));
            mBuilder.setPositiveButton(R.string.cancel, (dialog, which) -> redirectLayout.setVisibility(View.GONE));
            mBuilder.setNegativeButton(R.string.mbway_yes_change, (dialog, which) -> {
                if (redirectLayout != null)
                    redirectLayout.setVisibility(View.GONE);
                Intent changeIntent = new Intent(ConfirmationActivity.this, ChangeMBwayActivity.class);
                changeIntent.putExtra(PaymentMethodFragment.ID_EXTRA, this.paymentMethod.getId());
                startActivityForResult(changeIntent, CHANGE_MBWAY);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
            alertDialog = mBuilder.create();
            showAlertDialog(alertDialog);
        } catch (Exception e) {
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    /**
     * Payment limit exceeded: the booking is cancelled and a plain notice is shown.
     */
    @Override
    public void onLimitExceeded() {
        try {
            cancelBooking(false);
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            mBuilder.setCancelable(false);
            mBuilder.setMessage(getString(R.string.mbway_pay_limit));
            mBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });
            alertDialog = mBuilder.create();
            showAlertDialog(alertDialog);
        } catch (Exception e) {
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    /**
     * Sends the cancel without a listener, so the response is never checked. It uses the promo
     * booking id when there is one. Offline, the no-connection dialog appears and finishAfter has
     * no effect.
     */
    private void cancelBooking(boolean finishAfter) {
        JSONObject jsonObject = new JSONObject();
        try {

            jsonObject.put("bookingId", promoBooking != null ? promoBooking.getId() : booking.getId());
            jsonObject.put("language", Locale.getDefault().getLanguage());

            if (isConnected) {
                CommunicationUtils.makePostCallToPlatform(this, null, jsonObject, WSConstants.getInstance().getBelnolorUrl(this) + "/trips/booking/cancel", 5000, 1, lastCancelBookingCall = "call_" + System.currentTimeMillis());
                if (redirectLayout != null)
                    redirectLayout.setVisibility(View.GONE);

                if (finishAfter) {
                    finishWithError();
                }
            } else {
                showNoConnectionDialog();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The result is always RESULT_OK, and the outcome is carried by the "success" extra; the
     * success paths follow the same rule.
     */
    void finishWithError() {
        Intent intent = new Intent();
        intent.putExtra("success", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    private String lastCancelBookingCall;

    /**
     * Logs the cancellation and shows a notice. When goBack is true its OK button cancels the
     * booking on the server, but this screen stays open.
     */
    public void showPaymentCanceled(boolean goBack) {
        try {
            Bundle params = new Bundle();
            params.putString("message", "Cancelled");
            mFirebaseAnalytics.logEvent("paymentProcessed", params);
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            mBuilder.setCancelable(false);
            mBuilder.setTitle(getString(R.string.payment_cancel_title));
            mBuilder.setMessage(getString(R.string.payment_cancelled_msg));
            mBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                if (goBack)
                    cancelBooking(false);
            });
            alertDialog = mBuilder.create();
            showAlertDialog(alertDialog);
        } catch (Exception e) {
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    /**
     * Puts the promo row back to its "add" state and tap action so the user can try again, then
     * says the code was not accepted.
     */
    public void showPromoCodeNotValid() {
        showLoading(false);
        promoTV.setText(R.string.add_promocode);
        promoTV.setOnClickListener(addPromoListener);
        try {

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            mBuilder.setCancelable(false);
            mBuilder.setMessage(getString(R.string.promo_code_not_valid));
            mBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });
            alertDialog = mBuilder.create();
            showAlertDialog(alertDialog);
        } catch (Exception e) {
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    /**
     * Dims the screen during promo requests; both the promo response and the rejection path hide
     * it again.
     */
    private void showLoading(boolean shown) {
        if (loadingLayout != null)
            loadingLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Success dialog with action 3; both of its buttons schedule reminders and return to
     * MainActivity. Calendar access is asked for with request 555 when not yet granted, and
     * onRequestPermissionsResult adds the event once both permissions are given.
     */
    private void showScheduledConfirmed() {
        if (!isVisible) {
            mPendingShowScheduledDialog = true;
            return;
        }
        DefaultDialogFragment dialogFragment = DefaultDialogFragment.newInstance(true, getString(R.string.ok), "", R.mipmap.bg_start_trip, getString(R.string.hoorray), getString(R.string.activity_scheduled_msg), 3);
        dialogFragment.setCancelable(false);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.executePendingTransactions();
        Fragment fragment = fragmentManager.findFragmentByTag("defaultDialogFragment");
        if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
        }
        dialogFragment.show(fragmentManager, "defaultDialogFragment");

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) ==  PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) ==  PackageManager.PERMISSION_GRANTED) {
            addCalendarEvent();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR,Manifest.permission.WRITE_CALENDAR},555);
        }
    }

    /**
     * Needs scheduledActivity, which only confirmPayment sets, and notifications, which the
     * Firebase callback in onCreate fills. Its reminders are the same list scheduleNotifications
     * uses.
     */
    private void addCalendarEvent() {
        CalendarEvents.addCalendarEvent(this, scheduledActivity.getDepartureTime().getDateWithTz().getTime(), scheduledActivity.getArrivalTime().getDateWithTz().getTime(), scheduledActivity.getOption().getName(), notifications.getUpcomingTripReminders(), scheduledActivity.getLocation());
    }

    /**
     * First step of a purchase. A missing payment method on a paid booking opens the add prompt
     * and logs it; otherwise the booking is confirmed on the server, and an "OK" response stores
     * bookingConfirmation and goes on to buy().
     */
    private void confirmBooking() {

        if (paymentMethod == null && finalValue != 0) {

            paymentNoAdded();
            Bundle params = new Bundle();
            params.putString("field", "PaymentMethod");
            mFirebaseAnalytics.logEvent("requiredIDfield_shown", params);
            return;
        }
        if (isConnected) {
            JSONObject jsonObject = new JSONObject();
            try {
                // Confirms the promo booking when one is in force, so the server charges the
                // discounted booking and not the base one.
                jsonObject.put("bookingId", promoBooking != null ? promoBooking.getId() : booking.getId());
                if (paymentMethod != null)
                    jsonObject.put("paymentType", paymentMethod.getType() == 0 ? "MBWAY" : "CARD");

                jsonObject.put("language", Locale.getDefault().getLanguage());
                jsonObject.put("agencyId", option.getAgency().getId());
                if (taxNumber != null)
                    jsonObject.put("nif", taxNumber);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The processing overlay stays up from here until a response or error hides it, or the
            // payment flow takes over.
            redirectLayout.setVisibility(View.VISIBLE);

            String WSUrl = WSConstants.getInstance().getBelnolorUrl(this) + "/routes/booking/confirm";
            lastConfirmBookCall = "call_" + System.currentTimeMillis();

            CommunicationUtils.makePostCallToPlatform(this, new RESTListener() {
                @Override
                public void onResponse(WSResponse ws) {
                    Log.d(TAG, "book: Confirm Booking Response RECEIVED");
                    if (ws.getRequestId().equals(lastConfirmBookCall)) {
                        lastConfirmBookCall = "";
                        System.out.println(ws.getResponse().toString());

                        if (ws.getResponse().optString("status").toUpperCase().equals("OK")) {
                            try {
                                bookingConfirmation = new Booking_Confirmation_DTO() {
                                    {
                                        fromBelnolorPlatform(ws.getResponse().getJSONObject("booking"));
                                    }
                                };
                                buy();
                            } catch (JSONException e) {
                            }
                        } else {
                            // Known failures open their own dialog: invalid nif, invalid document,
                            // or no seats left. Any other message only hides the overlay.
                            String msg = ws.getResponse().optString("message");
                            if (msg.equals("invalid nif")) {
                                showTaxIdInvalidDialog(true);
                            } else if (msg.equals("INVALID_DOC")) {
                                showInvalidDocDialog(true);
                            } else if (msg.equals("stock_not_available")) {
                                showScheduleUnavailableDialog(true);
                            }

                            if (redirectLayout != null)
                                redirectLayout.setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public void onError(String TAG, com.android.volley.VolleyError error,
                                    String requestId, Exception e) {
                    // An error on a request that is no longer current is ignored, so an old
                    // request cannot hide the overlay of a newer one.
                    if (lastConfirmBookCall.equals(requestId)) {
                        if (redirectLayout != null) {
                            redirectLayout.setVisibility(View.GONE);
                            Bundle params = new Bundle();
                            params.putString("message", "Processing error");
                            mFirebaseAnalytics.logEvent("paymentProcessed", params);
                        }
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {
                }
            }, jsonObject, WSUrl, 60000, 0, lastConfirmBookCall);
        } else {
            showNoConnectionDialog();
        }
    }

    /**
     * Re-checks the booking details and promo codes with the server before money moves. The
     * details come from getPromoObject plus the app language. Outside production, "OK" always
     * leads to proceedPayment; in production it leads there before payment, or to
     * onHandlePaymentComplete after approval.
     */
    private void detailsCheck(boolean outgoing, boolean afterPayment, String token) {
        JSONObject jsonObject = getPromoObject();
        Locale currentLocale = Utils.getCurrentLocale(this);
        try {
            jsonObject.put("language", currentLocale.getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String WSUrl = WSConstants.getInstance().getBelnolorUrl(this) + "/trips/details/check";
        // This call shares lastApplyPromoCall with updateWithPromoCode, so starting either one
        // makes a pending response to the other be ignored.
        lastApplyPromoCall = "call_" + System.currentTimeMillis();

        CommunicationUtils.makePostCallToPlatform(this, new RESTListener() {

            @Override
            public void onResponse(WSResponse ws) {
                Log.d(TAG, "details: Check Details Response RECEIVED");
                if (ws.getRequestId().equals(lastApplyPromoCall)) {
                    lastApplyPromoCall = "";
                    System.out.println(ws.getResponse().toString());
                    try {

                        if (ws.getResponse().optString("status").toUpperCase().equals("OK") || ws.getResponse().optString("status").equals("Ok")) {
                            if (!WSConstants.getInstance().isProduction(ConfirmationActivity.this)) {
                                proceedPayment();
                            } else {

                                if (!afterPayment)
                                    proceedPayment();
                                else
                                    onHandlePaymentComplete(token);
                            }
                        } else if (ws.getResponse().optString("status").equals("Error") && ws.getResponse().optString("message").equals("PROMOCODES_EXPIRED")) {
                            // The expired-codes branch acts only when the response includes
                            // outgoingTickets; without them the response is dropped.
                            if (ws.getResponse().has("outgoingTickets")) {
                                JSONArray outgoingTicketsJSON = ws.getResponse().getJSONArray("outgoingTickets");
                                outgoingTickets = new ArrayList<>();
                                for (int i = 0; i < outgoingTicketsJSON.length(); i++) {
                                    JSONObject outgoingTicket = outgoingTicketsJSON.getJSONObject(i);
                                    outgoingTickets.add(new PromoTicket_DTO() {
                                        {
                                            fromBelnolorPlatform(outgoingTicket);
                                        }
                                    });
                                }

                                returnTickets = new ArrayList<>();
                                if (ws.getResponse().has("returnTickets")) {
                                    JSONArray returnTicketsJSON = ws.getResponse().getJSONArray("returnTickets");
                                    for (int i = 0; i < returnTicketsJSON.length(); i++) {
                                        JSONObject returnTicket = returnTicketsJSON.getJSONObject(i);
                                        returnTickets.add(new PromoTicket_DTO() {
                                            {
                                                fromBelnolorPlatform(returnTicket);
                                            }
                                        });
                                    }
                                }
                                List<Promocode_DTO> expiredPromocodes = new ArrayList<>();
                                if (ws.getResponse().has("promocodes")) {
                                    JSONArray promocodesJSON = ws.getResponse().getJSONArray("promocodes");
                                    for (int i = 0; i < promocodesJSON.length(); i++) {
                                        JSONObject promo = promocodesJSON.getJSONObject(i);
                                        expiredPromocodes.add(new Promocode_DTO() {
                                            {
                                                fromBelnolorPlatform(promo);
                                            }
                                        });
                                    }
                                }

                                detailsCheckDialog("PROMOCODES_EXPIRED", expiredPromocodes, outgoing, afterPayment);
                            }
                        } else if (ws.getResponse().optString("status").equals("Error") && ws.getResponse().optString("message").equals("SEAT_RESERVATION_EXPIRED")) {
                            // An expired seat reservation goes straight to the dialog, which
                            // offers only to return to the booking screen.
                            detailsCheckDialog("SEAT_RESERVATION_EXPIRED", null, outgoing, afterPayment);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(String TAG, com.android.volley.VolleyError error, String requestId, Exception e) {
                if (requestId.equals(lastApplyPromoCall)) {
                    Log.d("DETAILS CHECK ERROR", String.valueOf(error));
                }
            }

            @Override
            public void onListResponse(WSListResponse response) {
            }

        }, jsonObject, WSUrl, 5000, 1, lastApplyPromoCall);
    }

    /**
     * Explains why checkout paused. Expired promo codes are named, and the remaining valid codes
     * are applied again at once; an expired seat reservation can only end in leaving the flow.
     * With afterPayment the wording says the payment was cancelled.
     */
    private void detailsCheckDialog(String error, List<Promocode_DTO> promoList, boolean outgoing, boolean afterPayment) {

        final android.app.AlertDialog.Builder mBuilder = new android.app.AlertDialog.Builder(this);
        final View mView = getLayoutInflater().inflate(R.layout.promocode_time_out_dialog_layout, null);

        mBuilder.setView(mView);
        final android.app.AlertDialog dialog = mBuilder.create();

        ImageView promocode_iv = mView.findViewById(R.id.promocodeIV);
        TextView title = mView.findViewById(R.id.promocode_titleTV);
        TextView description = mView.findViewById(R.id.promocodeInfoTV);
        TextView checkout = mView.findViewById(R.id.returnCheckoutTV);
        TextView cancel = mView.findViewById(R.id.cancelTV);

        if (error.equals("PROMOCODES_EXPIRED")) {
            promocode_iv.setImageResource(R.mipmap.bg_promo_code_time_out);
            if (promoList.size() > 0) {
                if(afterPayment){
                    title.setText(R.string.payment_canceled);
                }else {
                    title.setText(R.string.expired_promocode);
                }

                // Titles are joined with the localized "and"; for example, codes A and B give "A
                // and B" with the translated word.
                String promos = "";
                for (int i = 0; i < promoList.size(); i++) {
                    if (i == 0) {
                        promos += promoList.get(i).getTitle();
                    } else {
                        promos += " " + getResources().getString(R.string.and) + " " + promoList.get(i).getTitle();
                    }
                }

                if (promoList.size() > 1 && afterPayment) {
                    description.setText(getResources().getString(R.string.single_urban_promocode) + " " + promos + " " + getResources().getString(R.string.multi_urban_promocode_desc_mbway));
                } else if (promoList.size() > 1 && !afterPayment) {
                    description.setText(getResources().getString(R.string.multi_urban_promocode) + " " + promos + " " + getResources().getString(R.string.multi_urban_promocode_desc));
                } else {
                    if (afterPayment) {
                        description.setText(getResources().getString(R.string.single_urban_promocode) + " " + promos + " " + getResources().getString(R.string.single_urban_promocode_desc_mbway));
                    } else {
                        description.setText(getResources().getString(R.string.single_urban_promocode) + " " + promos + " " + getResources().getString(R.string.single_urban_promocode_desc));
                    }
                }

                // Valid codes are those in force minus the expired ones, compared with
                // Promocode_DTO equality. They are passed to onPromoEntered with the returned
                // tickets.
                List<Promocode_DTO> onlyValidPromo = new ArrayList<>(promoCodes);
                onlyValidPromo.removeAll(promoList);

                onPromoEntered(outgoingTickets, returnTickets, onlyValidPromo, true);
            }

            cancel.setVisibility(View.GONE);
            checkout.setText(R.string.return_checkout);
            checkout.setOnClickListener(v -> dialog.dismiss());
        } else if (error.equals("SEAT_RESERVATION_EXPIRED")) {
            cancel.setVisibility(View.GONE);
            promocode_iv.setImageResource(R.mipmap.bg_promo_code_time_out);
            title.setText(R.string.payment_canceled);
            description.setText(R.string.check_seats_booking_error);
            checkout.setText(R.string.return_booking);
            checkout.setOnClickListener(v -> {
                sendBroadcast(new Intent(belnolor.belnolor.home.routes.TripDetailsActivity.FINISH_ACTIVITY_ACTION));
                mFirebaseAnalytics.logEvent("bookingTimeout_expired", new Bundle());

                finishAffinity();
            });
        }

        mBuilder.setView(mView);
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.d("Error", String.valueOf(e));
        }
    }


    /**
     * Starts the payment stage after the booking is confirmed. Outside production, or for a free
     * booking, the details check runs after 2 s and success is logged at once; in production it
     * needs a payment method, or else asks for one.
     */
    private void buy() {
        boolean outgoing = booking != null;

        if (!WSConstants.getInstance().isProduction(this) || finalValue <= 0) {
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                detailsCheck(outgoing, false, "");
                Bundle params = new Bundle();
                params.putString("message", "success");
                mFirebaseAnalytics.logEvent("paymentProcessed", params);
            }, 2000);
        } else {
            if (paymentMethod != null) {
                detailsCheck(outgoing, false, "");
            } else {
                paymentNoAdded();
            }
        }
    }

    public void proceedPayment() {
        // Only a free booking gets here without a payment method. There is nothing to charge, so
        // the booking is confirmed as paid.
        if (paymentMethod == null) {
            confirmPayment(bookingConfirmation, true);
            return;
        }
        infoTV.setText(R.string.mbway_msg_transferring);

        redirectLayout.setVisibility(View.VISIBLE);
        if (paymentMethod.getType() == 0) {
            String phoneNumber = paymentMethod.getDetail();
            if (phoneNumber == null || phoneNumber.equals("")) {
                paymentNoAdded();
                return;
            }
            // Normalise the number to the "351#<number>" form expected by MB WAY
            int prefixIndex = phoneNumber.indexOf("351");
            // Only a "351" with nothing but non-digit characters or zeros before it counts as the
            // prefix. For example, "+351912345678" becomes "351#912345678" and "912345678" becomes
            // "351#912345678", while "913510000" has a 9 before "351" and becomes "351#913510000".
            boolean hasPrefix = prefixIndex >= 0 && phoneNumber.substring(0, prefixIndex).matches("[^1-9]*");
            String secondaryPhone1 = hasPrefix ? phoneNumber.substring(prefixIndex + 3) : phoneNumber;
            if (hasPrefix) {
                secondaryPhone1 = "351#" + secondaryPhone1;
            } else {
                secondaryPhone1 = "351#" + phoneNumber;
            }

            phoneNumber = secondaryPhone1;

            paymentWs = Payment_WS.getInstance(this);
            paymentWs.setListener(this);

            // intValue truncates toward zero, so 1250.7 is charged as 1250 minor units. With a
            // promo booking in force the promo total is charged.
            int value = (int) BigDecimal.valueOf(promoBooking != null ? promoFinalValue : finalValue).intValue();
            MBWayPayment_DTO mbWayPayment = new MBWayPayment_DTO(value, option.getName() != null ? option.getName() : "Belnolor", "Pick", phoneNumber, phoneNumber, booking.getOutgoingItinerary().getPassengers().get(0).getFare().getMbwayPosId());

            paymentWs.makePayment(mbWayPayment);

            Bundle params = new Bundle();
            params.putString("message", "success");
            mFirebaseAnalytics.logEvent("paymentProcessed", params);
        } else {
            doRecurringPayment();
        }
    }

    /**
     * Charges a card through its stored token under acquirer key "2", so the method must have that
     * entry. The whole amount goes to one split entry with the first passenger's EVO merchant id,
     * and the int cast drops any fraction.
     */
    public void doRecurringPayment() {
        int value = (int) (promoBooking != null ? promoFinalValue : finalValue);
        paymentWs = Payment_WS.getInstance(this);
        paymentWs.setListener(this);

        VivaWalletPayment_DTO payment = new VivaWalletPayment_DTO((String) ((HashMap) paymentMethod.getAcquirers().get("2")).get("cardToken"), value, new ArrayList<VivaWallet_DTO>() {
            {
                String merchantId = booking.getOutgoingItinerary().getPassengers().get(0).getFare().getEvoMerchantId();
                add(new VivaWallet_DTO(value, merchantId));
            }
        });

        paymentWs.makeSplitPayment(payment);
    }

    /**
     * Request id shared by updateWithPromoCode and detailsCheck.
     */
    private String lastApplyPromoCall;

    /**
     * Tells the user that no mobile number is set. Its OK button cancels the booking without
     * finishing the screen.
     */
    private void showPhoneNumberDialog() {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
        mBuilder.setCancelable(false);
        mBuilder.setTitle(getString(R.string.mobile_not_set_title));
        mBuilder.setMessage(getString(R.string.mobile_not_set_message));
        mBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
            cancelBooking(false);

        });
        alertDialog = mBuilder.create();
        showAlertDialog(alertDialog);
    }

    /**
     * With confirm=true this is the confirm step's "seats unavailable" case; with false the
     * booking is cancelled first and the payment-not-processed text is used. Either way the only
     * button leaves the flow.
     */
    private void showScheduleUnavailableDialog(boolean confirm) {
        try {
            if (!confirm) {
                cancelBooking(false);
            }
            AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            mBuilder.setCancelable(false);
            mBuilder.setTitle(confirm ? getString(R.string.seats_unavailable) : getString(R.string.payment_not_processed));
            mBuilder.setMessage(confirm ? getString(R.string.seats_unavailable_msg) : getString(R.string.payment_not_processed_msg));
            mBuilder.setPositiveButton(R.string.back_to_search, (dialog, which) -> {
                sendBroadcast(new Intent(belnolor.belnolor.home.routes.TripDetailsActivity.FINISH_ACTIVITY_ACTION));
                finishAffinity();
            });
            mBuilder.setCancelable(false);
            alertDialog = mBuilder.create();
            showAlertDialog(alertDialog);
            Bundle params = new Bundle();
            params.putString("error", "no seats available for the selected schedule");
            mFirebaseAnalytics.logEvent("tripBookingUnavailable_shown", params);
        } catch (Exception e) {
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    /**
     * The booking flag tells which step found the invalid tax ID. For the payment step (false),
     * "don't use" goes on to confirmPayment and "change" sets waitingForConfirmPayment so that the
     * tax callbacks resume or cancel the payment.
     */
    void showTaxIdInvalidDialog(boolean booking) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
        mBuilder.setCancelable(false);
        mBuilder.setTitle(getString(R.string.tax_id_invalid_title));
        mBuilder.setMessage(getString(booking ? R.string.tax_id_invalid_message : R.string.tax_id_invalid_purchase_message));
        mBuilder.setNegativeButton(R.string.dont_use, (dialog, which) -> {
            if (!booking) {
                confirmPayment(bookingConfirmation, true);
            }
        });
        mBuilder.setPositiveButton(R.string.change, (dialog, which) -> {
            if (!booking) {
                waitingForConfirmPayment = true;
            }
            startActivityForResult(new Intent(this, Choose_Tax_Number.class), 1);
        });
        alertDialog = mBuilder.create();
        showAlertDialog(alertDialog);
    }

    /**
     * Invalid identity document reported at confirmation. The OK button only closes the dialog, so
     * the user stays on this screen.
     */
    private void showInvalidDocDialog(boolean confirm) {
        try {

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            mBuilder.setCancelable(false);
            mBuilder.setTitle(getString(R.string.invalid_id_title));
            mBuilder.setMessage(getString(R.string.invalid_id_msg));
            mBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });
            mBuilder.setCancelable(false);
            alertDialog = mBuilder.create();
            showAlertDialog(alertDialog);
        } catch (Exception e) {
            Log.d(TAG, "showInvalidDocDialog: " + e.getMessage());
        }
    }

    /**
     * Action codes are the last argument given to DefaultDialogFragment.newInstance: 0 from
     * onPaymentRefused, 1 from showPaymentNotConfirmed and 3 from showScheduledConfirmed. Action
     * -1 sends a promo request with a null code.
     */
    @Override
    public void onPositiveClick(int action) {
        switch (action) {
            case -1:
                applyPromoCode(null);
                break;
            case 0:
                Bundle params = new Bundle();
                params.putString("message", "Refused");
                mFirebaseAnalytics.logEvent("paymentProcessed", params);
                break;
            case 1:
                cancelBooking(false);
                break;
            case 3:
                params = new Bundle();
                params.putInt("tripID", option.getOptionId());
                mFirebaseAnalytics.logEvent("scheduledTrip_added", params);
                scheduleNotifications();
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("isScheduled", true);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finishAffinity();
                break;
        }
    }

    /**
     * Action 0 retries the purchase through buy(). Actions 1 and 2 finish with success=false, and
     * 3 ends like the positive button without the analytics event.
     */
    @Override
    public void onNegativeClick(int action) {
        switch (action) {
            case 0:
                buy();
                break;

            case 1:
            case 2:
                finishWithError();
                break;

            case 3:
                scheduleNotifications();
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra("isScheduled", true);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finishAffinity();
                break;
        }
    }

    /**
     * Schedules one reminder for each offset in seconds before departure, skipping any already
     * past. With a departure at 1,000,000,000 ms and offsets 600 and 3600 s, the reminders fire at
     * 999,400,000 and 996,400,000 ms. Their ids are 1,000,000 + the number already scheduled + the
     * type ordinal, so a skipped offset frees its slot.
     */
    private void scheduleNotifications() {
        TripNotifications_DTO tripNotifications_dto = new TripNotifications_DTO();
        tripNotifications_dto.setStartTime(departDate.getDateWithTz().getTime());
        List<Long> reminders = new ArrayList<>();
        for (int i = 0; i < notifications.getUpcomingTripReminders().size(); i++) {
            long secsBefore = notifications.getUpcomingTripReminders().get(i);
            long fireDate = departDate.getDateWithTz().getTime() - (secsBefore * 1000);
            if (System.currentTimeMillis() <= fireDate) { // skip reminders that would fire in the past
                int id = (int) (departDate.getDateWithTz().getTime() / 1000) + reminders.size() + NotificationsUtils.NotificationType.TRIP_REMINDER.ordinal();
                NotificationsUtils.scheduleNotification(this, departDate.getDateWithTz().getTime(), fireDate, id, NotificationsUtils.NotificationType.TRIP_REMINDER);
                reminders.add(fireDate);
            }
        }
        // Saved only when at least one reminder was scheduled.
        if (reminders.size() > 0) {
            tripNotifications_dto.setReminders(reminders);
            NotificationsUtils.saveTripNotifications(tripNotifications_dto, this);
        }
    }

    /**
     * A null code shows the placeholder text and still sends the request, with a null promocode.
     */
    private void applyPromoCode(String promoCode) {
        promoTV.setText(promoCode == null ? getString(R.string.coura_promocode) : promoCode);
        updateWithPromoCode(promoCode);
    }


    /**
     * Asks the server to apply a code to the current booking using the booking request's
     * passengers, extras and contact details. "OK" with a booking goes to
     * assignPromoBookingDetails, which keeps it only if cheaper; anything else marks the code as
     * not valid. A JSONException, for example from missing fields in bookObject, silently drops
     * the request.
     */
    private void updateWithPromoCode(String code) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("bookingId", booking.getId());
            jsonObject.put("passengers", bookObject.get("passengers"));
            jsonObject.put("extras", bookObject.get("extras"));
            JSONObject booktmp = bookObject.getJSONObject("contact_information");
            jsonObject.put("promocode", code);
            jsonObject.put("contact_information", booktmp);

            // The price sent is the base finalValue, even when an earlier promo booking is in
            // force.
            jsonObject.put("price", finalValue);

            jsonObject.put("language", Locale.getDefault().getLanguage());

            if (isConnected) {
                showLoading(true);
                String WSUrl = WSConstants.getInstance().getBelnolorUrl(this) + "/routes/booking/applyPromocode";
                lastApplyPromoCall = "call_" + System.currentTimeMillis();

                CommunicationUtils.makePostCallToPlatform(this, new RESTListener() {
                    @Override
                    public void onResponse(WSResponse ws) {
                        Log.d(TAG, "book: Book Response RECEIVED");
                        if (ws.getRequestId().equals(lastApplyPromoCall)) {
                            Bundle params = new Bundle();
                            // The logged "promocode" value is the request id, not the code the
                            // user typed.
                            params.putString("promocode", lastApplyPromoCall);
                            mFirebaseAnalytics.logEvent("promocode_added", params);
                            lastApplyPromoCall = "";
                            System.out.println(ws.getResponse().toString());
                            try {
                                showLoading(false);


                                if (ws.getResponse().optString("status").toUpperCase().equals("OK")) {
                                    if (ws.getResponse().has("booking")) {
                                        promoBooking = new Booking_DTO() {
                                            {
                                                fromBelnolorPlatform(ws.getResponse().getJSONObject("booking"));
                                            }
                                        };
                                        assignPromoBookingDetails();

                                    } else {
                                        showPromoCodeNotValid();
                                    }
                                } else {
                                    showPromoCodeNotValid();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onError(String TAG, com.android.volley.VolleyError error, String requestId, Exception e) {
                        if (requestId.equals(lastApplyPromoCall)) {
                            showPromoCodeNotValid();
                        }
                    }

                    @Override
                    public void onListResponse(WSListResponse response) {
                    }
                }, jsonObject, WSUrl, 5000, 1, lastApplyPromoCall);
            } else {
                showNoConnectionDialog();
            }
        } catch (JSONException e) {
        }
    }


    /**
     * A promo dialog supplied a ready booking. It goes through the same cheaper-only check as a
     * server result.
     */
    @Override
    public void onPromoEntered(Booking_DTO booking, String promoCode) {
        promoBooking = booking;
        promoTV.setText(promoCode);
        assignPromoBookingDetails();
    }

    /**
     * Stores the promo ticket lists and adds each new code to promoCodes, using equals to skip
     * ones already there. Codes are never removed here, so expired codes stay in promoCodes after
     * this call.
     */
    @Override
    public void onPromoEntered(List<PromoTicket_DTO> outgoingTickets, List<PromoTicket_DTO> returnTickets, List<Promocode_DTO> promocodes, boolean outgoing) {
        this.outgoingPromoTickets = outgoingTickets;
        this.returnPromoTickets = returnTickets;

        for (Promocode_DTO promo : promocodes) {
            boolean exists = false;
            for (int i = 0; !exists && i < promoCodes.size(); i++) {
                if (promoCodes.contains(promo))
                    exists = true;
            }
            if (!exists)
                promoCodes.add(promo);
        }

        assignPromoBookingDetails();
    }

    @Override
    public Booking_DTO getBooking() {
        return booking;
    }

    @Override
    public JSONObject getBookObject() {
        return bookObject;
    }

    @Override
    public double getFinalValue() {
        return finalValue;
    }

    /**
     * Builds the details-check payload: each itinerary's JSON tagged with the promo usage id,
     * user, endpoints, the current time, the booking id and the payment type, plus the passenger
     * ages and the titles of the promo codes. booking must be non-null, as it is used outside the
     * null check and only JSONException is caught.
     */
    @Override
    public JSONObject getPromoObject() {
        if (promoCodeUsageId == null)
            promoCodeUsageId = String.format("%s_%s", FirebaseAuth.getInstance().getCurrentUser().getUid(),
                    String.valueOf(System.currentTimeMillis()));
        Itinerary_DTO booking_outgoingItinerary = null;
        Itinerary_DTO booking_returnItinerary = null;

        if (booking != null) {
            booking_outgoingItinerary = booking.getOutgoingItinerary();
            booking_returnItinerary = booking.getReturnItinerary();

            if (booking_outgoingItinerary != null) {

                List<Fare_DTO> itinerarySelectedFares = new ArrayList<>();
                for (int i = 0; i < booking_outgoingItinerary.getPassengers().size(); i++) {
                    Fare_DTO selectedFare = booking_outgoingItinerary.getPassengers().get(i).getFare();
                    if (selectedFare != null)
                        itinerarySelectedFares.add(selectedFare);
                }


            }

            if (booking_returnItinerary != null) {
                List<Fare_DTO> itinerarySelectedFares = new ArrayList<>();
                for (int i = 0; i < booking_returnItinerary.getPassengers().size(); i++) {
                    Fare_DTO selectedFare = booking_returnItinerary.getPassengers().get(i).getFare();
                    if (selectedFare != null)
                        itinerarySelectedFares.add(selectedFare);
                }
            }
        }

        JSONObject object = new JSONObject();

        try {

            JSONObject bookOutJSON = booking.getOutgoingItinerary().getJSONObject();
            bookOutJSON.put("promocodeUsageId", promoCodeUsageId);

            RouteDate_DTO route_date = new RouteDate_DTO() {
                {
                    setDate(new Date());
                    setTimezone(TimeZone.getDefault().getID());
                }
            };
            bookOutJSON.put("user", FirebaseAuth.getInstance().getCurrentUser().getUid());
            bookOutJSON.put("from", booking.getOutgoingItinerary().getFrom());
            bookOutJSON.put("to", booking.getOutgoingItinerary().getTo());
            // dateTime is the time of this request, not the departure; the return leg reuses the
            // same value.
            bookOutJSON.put("dateTime", route_date.getBelnolorWsJSON());
            if (booking != null && !booking.getId().equals("")) {
                bookOutJSON.put("bookingId", booking.getId());
            }
            bookOutJSON.put("direction", "outgoing");
            // Type 0 is reported as MBWAY and any other type as CARD. A free booking may have no
            // payment method, and then sends no type.
            if (paymentMethod != null)
                bookOutJSON.put("paymentType", paymentMethod.getType() == 0 ? "MBWAY" : "CARD");
            object.put("outgoingItinerary", bookOutJSON);

            if (booking.getReturnItinerary() != null) {
                JSONObject bookReuturnJSON = booking.getReturnItinerary().getJSONObject();
                bookReuturnJSON.put("promocodeUsageId", promoCodeUsageId);
                bookReuturnJSON.put("user", FirebaseAuth.getInstance().getCurrentUser().getUid());
                bookReuturnJSON.put("from", booking.getReturnItinerary().getFrom());
                bookReuturnJSON.put("to", booking.getReturnItinerary().getTo());
                bookReuturnJSON.put("dateTime", route_date.getBelnolorWsJSON());
                if (booking != null && !booking.getId().equals("")) {
                    bookReuturnJSON.put("bookingId", booking.getId());
                }
                bookReuturnJSON.put("direction", "return");

                if (paymentMethod != null)
                    bookReuturnJSON.put("paymentType", paymentMethod.getType() == 0 ? "MBWAY" : "CARD");
                object.put("returnItinerary", bookReuturnJSON);
            }

            // Ages are taken from the outgoing itinerary only, with one entry for each passenger.
            JSONArray ages = new JSONArray();
            for (int i = 0; i < booking.getOutgoingItinerary().getPassengers().size(); i++) {
                Passenger_DTO passenger = booking.getOutgoingItinerary().getPassengers().get(i);
                ages.put(passenger.getAge());
            }
            object.put("passengers", ages);

            JSONArray promoJsonArray = new JSONArray();

            for (Promocode_DTO promoDTO : promoCodes) {
                promoJsonArray.put(promoDTO.getTitle());
            }
            object.put("promocodes", promoJsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Called by the add-method fragment. It shows the method's raw detail, not the MB WAY label or
     * the last four digits, then closes the fragment by popping the back stack.
     */
    @Override
    public void onPaymentMethodAdded(Payment_Method_Firebase paymentMethod) {
        this.paymentMethod = paymentMethod;
        paymentTV.setText(paymentMethod.getDetail());
        if (payMethodErrorTV.getVisibility() == View.VISIBLE)
            payMethodErrorTV.setVisibility(View.GONE);

        if (getSupportFragmentManager() != null) {
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
            getSupportFragmentManager().popBackStackImmediate();
            fm.commit();
        }
    }

    /**
     * Opens the method chooser over the whole screen with the booking JSON and the label shown
     * now. The back stack lets back return to the checkout.
     */
    public void showPaymentMethods() {
        if (getSupportFragmentManager() != null) {
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new ChoosePaymentMethod();
            Bundle bundle = new Bundle();
            bundle.putString("chooseRoutePaymentBooking", booking.getJSONObject().toString());
            bundle.putString(ChoosePaymentMethod.CURRENT_METHOD, paymentTV.getText().toString());

            fragment.setArguments(bundle);
            fm.replace(R.id.root_frame, fragment);
            fm.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fm.addToBackStack(null);
            fm.commit();
        }
    }
    /**
     * Used when no method is set yet, here and from paymentNoAdded. The booking JSON is passed so
     * the fragment can offer the methods that suit it.
     */
    public void availablePaymentMethods() {
        if (getSupportFragmentManager() != null) {
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            Fragment fragment = new AvailablePaymentMethodFragment();
            Bundle bundle = new Bundle();
            bundle.putString("routeAddPaymentBooking", booking.getJSONObject().toString());
            fragment.setArguments(bundle);
            fm.replace(R.id.root_frame, fragment);
            fm.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fm.addToBackStack(null);
            fm.commit();
        }
    }

    /**
     * Opens the tax number chooser, which reports back through getTaxID or noUseTaxID.
     */
    public void showTaxID() {
        if (getSupportFragmentManager() != null) {
            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            fm.replace(R.id.root_frame, new Choose_Tax_Number());
            fm.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fm.addToBackStack(null);
            fm.commit();
        }
    }

    /**
     * Opens the add-tax form and tells it, through SendFromActivity, that it was opened from here.
     */
    public void addTaxNumber() {
        if (getSupportFragmentManager() != null) {

            FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
            Fragment tax = new TaxNumberFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("SendFromActivity", true);
            tax.setArguments(bundle);
            fm.replace(R.id.root_frame, tax);
            fm.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fm.addToBackStack(null);
            fm.commit();
        }
    }

    @Override
    public Toolbar getToolBar() {
        return toolbar;
    }

    /**
     * Despite the name, this returns the general connection flag, which is also true when only
     * mobile data is connected.
     */
    @Override
    public boolean isWifiConnected() {
        return isConnected;
    }

    /**
     * Offline notice used by every request method here. It only closes, and the failed action is
     * not retried.
     */
    @Override
    public void showNoConnectionDialog() {
        try {

            AlertDialog.Builder mBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            mBuilder.setCancelable(false);
            mBuilder.setTitle(getString(R.string.no_wifi_title));
            mBuilder.setMessage(getString(R.string.no_wifi));
            mBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });
            alertDialog = mBuilder.create();
            showAlertDialog(alertDialog);
        } catch (Exception e) {
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    @Override
    public void onAddPaymentMethodClose() {
    }

    /**
     * Reads one payment document straight from users/{uid}/paymentMethods/{id} after it was
     * changed or chosen. Unlike getPaymentMethod it does not check fare merchant ids or acquirer
     * keys. When buy is true, a successful load goes straight on to buy().
     */
    private void getPaymentMethodChanged(String methodID, boolean buy) {
        String userId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        FirebaseFirestore.getInstance().collection("users").document(userId).collection("paymentMethods").document(methodID).get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            Object key = document.getData().get("acquirers");
                            if (key != null) {
                                Payment_Method_Firebase payMethod;
                                try {
                                    payMethod = document.toObject(Payment_Method_Firebase.class);
                                    paymentMethod = payMethod;
                                    paymentMethod.setId(document.getId());
                                    Log.d("DETAIL", paymentMethod.getDetail());
                                    // Card details are cut to their last four characters, as in
                                    // getPaymentMethod. A detail shorter than four characters
                                    // throws and is swallowed, so the row is not updated.
                                    if (paymentMethod.getType() == 1) {
                                        String detail3 = paymentMethod.getDetail();
                                        String lastDigits = detail3.substring((detail3.length() - 4));
                                        Log.d("LAST DIGITS no", lastDigits);
                                        paymentTV.setText(lastDigits);
                                    } else if (paymentMethod.getType() == 0) {
                                        paymentTV.setText(R.string.mb_way);
                                    }

                                    paymentView.setVisibility(View.VISIBLE);
                                    paymentTV.setVisibility(View.VISIBLE);
                                    methodTV.setText(R.string.method);
                                    if (buy)
                                        buy();
                                } catch (Exception e) {
                                    document.getData();
                                }
                            } else if (key == null) {
                                Payment_Method_Firebase payMethod;
                                try {
                                    // A document without acquirers is read with the old model and
                                    // rebuilt from its detail, then shown as MB WAY.
                                    Payment_Method_Old payMethod1 = document.toObject(Payment_Method_Old.class);
                                    payMethod = new Payment_Method_Firebase(payMethod1.getDetail(), payMethod1.getDetail(), 0);
                                    paymentMethod = payMethod;
                                    paymentMethod.setId(document.getId());
                                    paymentTV.setText(R.string.mb_way);

                                    paymentView.setVisibility(View.VISIBLE);
                                    paymentTV.setVisibility(View.VISIBLE);

                                    methodTV.setText(R.string.method);
                                    if (buy)
                                        buy();
                                } catch (Exception e) {
                                    document.getData();
                                }
                            } else {

                                paymentView.setVisibility(View.GONE);
                                paymentTV.setVisibility(View.GONE);
                                methodTV.setText(R.string.add_payment_method);
                            }
                        } else {
                            Log.d(TAG, "No such document");
                        }
                    }
                });
    }



    /**
     * Request code for ChangeMBwayActivity, launched from onWrongPhoneNumber.
     */
    private static final int CHANGE_MBWAY = 196;


    /**
     * Request codes: 502 is card authorization, CHANGE_MBWAY is a phone-number change, 501 is
     * terms acceptance and 503 is adding a card.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 502:
                if (resultCode == RESULT_OK) {
                    // A missing result Intent confirms with a null charge token, leaving
                    // Payment_WS to settle the outcome.
                    paymentWs.confirmVivaPayment(data != null ? data.getStringExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY) : null);
                } else {
                    onCreditComplete(false, "FAILED 3DSecure", null, null);
                }
                break;

            case CHANGE_MBWAY: {
                if (resultCode == RESULT_OK) {
                    // After a successful change the method is reloaded and the purchase resumes
                    // through buy().
                    getPaymentMethodChanged(data.getStringExtra("payment_ID"), true);
                } else {
                    if (data != null && data.getAction() != null && data.getAction().equals("deletedAction")) {
                        onPaymentMethodDeleted();
                    }

                    // Any result other than OK cancels the booking and closes this screen with
                    // success=false, whether or not the method was deleted.
                    cancelBooking(true);
                }
            }
            break;
            case 501:
                // Leaving the terms screen without accepting closes checkout.
                if (resultCode == RESULT_CANCELED) {
                    finish();
                }
                break;
            case 503:
                if (resultCode == RESULT_OK) {
                    // A card added from onAddCreditCard is picked up by reloading the stored
                    // methods, without starting a purchase.
                    getPaymentMethod(false);
                }
                break;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: newIntent");
        super.onNewIntent(intent);
    }

    @Override
    public void onPaymentMethod() {
    }

    /**
     * Opens the edit form for one method under the back-stack name "editPaymentMethod", marked as
     * opened from the buy flow. A null id opens it with no method id set.
     */
    @Override
    public void onPaymentMethodClicked(String paymentMethod) {
        FragmentTransaction fm = getSupportFragmentManager().beginTransaction();
        PaymentMethodFragment paymentMethodFragment = new PaymentMethodFragment();
        Bundle bundle = new Bundle();
        if (paymentMethod != null) {
            bundle.putString(PaymentMethodFragment.ID_EXTRA, paymentMethod);
            paymentMethodFragment.setArguments(bundle);
        }
        bundle.putString(PaymentMethodFragment.EXTRA_ORIGIN_INTENT, PaymentMethodFragment.ORIGIN_BUY);

        paymentMethodFragment.setArguments(bundle);
        fm.replace(R.id.root_frame, paymentMethodFragment);
        fm.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fm.addToBackStack("editPaymentMethod");
        fm.commit();
    }

    /**
     * If the user deleted the tax number while the payment confirmation was paused, the paused
     * payment is cancelled; otherwise nothing happens.
     */
    @Override
    public void onTaxNumberDeleted() {

        if (waitingForConfirmPayment) {
            if (WSConstants.getInstance().isProduction(this))
                paymentWs.cancelOperation();
            else {
                if (redirectLayout != null)
                    redirectLayout.setVisibility(View.GONE);
                showPaymentCanceled(true);
            }
            waitingForConfirmPayment = false;
        }
    }

    /**
     * A newly added tax number lets a paused payment confirmation go ahead. taxNumber is not
     * changed here; it keeps the value set by getTaxID or getTaxNumber.
     */
    @Override
    public void onTaxNumberAdded() {

        if (waitingForConfirmPayment) {
            confirmPayment(bookingConfirmation, true);
            waitingForConfirmPayment = false;
        }
    }

    @Override
    public void onAddTaxNumber() {
    }

    /**
     * Closing the add-tax form while a payment is paused cancels it, in the same way as a deleted
     * tax number.
     */
    @Override
    public void onAddTaxNumberClose() {
        if (waitingForConfirmPayment) {
            if (WSConstants.getInstance().isProduction(this))
                paymentWs.cancelOperation();
            else {
                if (redirectLayout != null)
                    redirectLayout.setVisibility(View.GONE);
                showPaymentCanceled(true);
            }
            waitingForConfirmPayment = false;
        }
    }

    /**
     * A fragment reports a changed method. It is reloaded without buying, so the user still has to
     * press pay.
     */
    @Override
    public void communicate(String methodID, int action) {

        Log.d("received", methodID);
        Log.d("type", String.valueOf(action));
        getPaymentMethodChanged(methodID, false);

    }

    /**
     * A true flag reloads all stored methods, again without buying.
     */
    @Override
    public void searchPaymentMethod(boolean aBoolean) {
        if (aBoolean) {
            getPaymentMethod(false);
        }
    }

    /**
     * A chosen tax ID becomes the one sent with confirm requests and resumes a paused payment
     * confirmation. Declining it cancels a paused payment instead, and leaves taxNumber as it was.
     */
    @Override
    public void getTaxID(String taxID, String taxName, String taxType, boolean useTax) {
        Log.d("RECEIVED", taxID);
        if (useTax) {
            if (mFirebaseAnalytics != null) {
                Bundle bundle = new Bundle();
                bundle.putString("where", "tripConfirm");
                mFirebaseAnalytics.logEvent("vatNumber_added", bundle);
            }
            taxNumber = taxID;
            Log.d("taxnumber AQUII", taxID);
            taxTV.setText(taxName);
            taxTV.setVisibility(View.VISIBLE);
            taxView.setVisibility(View.VISIBLE);
            nifTV.setText(R.string.tax_id);
            if (waitingForConfirmPayment) {
                confirmPayment(bookingConfirmation, true);
                waitingForConfirmPayment = false;
            }

        } else {
            if (waitingForConfirmPayment) {
                if (WSConstants.getInstance().isProduction(this))
                    paymentWs.cancelOperation();
                else {
                    if (redirectLayout != null)
                        redirectLayout.setVisibility(View.GONE);
                    showPaymentCanceled(true);
                }
                waitingForConfirmPayment = false;
            }
        }

    }

    /**
     * Changes only the label; taxNumber keeps its value.
     */
    @Override
    public void noUseTaxID(boolean state) {
        Log.d("STATE RECEIVED", String.valueOf(state));
        if (state) {
            taxTV.setText(R.string.dont_use_tax_id);
        }
    }

    /**
     * Left empty: this screen takes no action on these account and dialog callbacks.
     */
    @Override
    public void onOperators() {

    }

    @Override
    public void onNotNow() {

    }

    @Override
    public void onSaveProfileClick(boolean fromBook) {

    }

    @Override
    public void onTaxNumberClicked(String taxID) {

    }

    @Override
    public void onReminderClick(long reminderValue) {

    }

    /**
     * The negative action of the payment-provider sheet opens the MB WAY information screen,
     * sliding up over this one.
     */
    @Override
    public void onNegativeClick() {
        Bundle bundle = ActivityOptions.makeCustomAnimation(ConfirmationActivity.this, R.anim.slide_up_faster, R.anim.fade_none).toBundle();
        startActivity(new Intent(ConfirmationActivity.this, MBWayInfoActivity.class), bundle);
    }

    @Override
    public void onPositiveClick() {

    }

    /**
     * Opens the add-card flow with the "addCreditCardCheckout" action. Request 503 reloads the
     * stored methods when it returns OK.
     */
    @Override
    public void onAddCreditCard() {
        Intent paymentMethodIntent = new Intent(ConfirmationActivity.this, PaymentActivity.class) {
            {
                setAction("addCreditCardCheckout");
            }
        };

        startActivityForResult(paymentMethodIntent, 503);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Reports the purchase to the Facebook app events logger. Currency.getInstance throws
     * IllegalArgumentException for a code that is not ISO 4217, and that exception is not caught
     * here.
     */
    public void logPurchasedEvent(String tripName, String date, int number, String currency,
                                  double fare) {
        Bundle bundle = new Bundle();
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        bundle.putString("name", tripName);
        bundle.putString("date_string",date);
        bundle.putInt("passengers",number);
        bundle.putString("fb_currency",currency);
        logger.logPurchase(BigDecimal.valueOf(fare),
                Currency.getInstance(currency), bundle);
    }

    /**
     * Prompt shown when a paid purchase has no method. Its add button opens
     * availablePaymentMethods and closes the prompt; cancel only closes it. The listeners are
     * attached after show(), which works because clicks can only happen after the dialog appears.
     */
    private void paymentNoAdded() {

        final android.app.AlertDialog.Builder mBuilder = new android.app.AlertDialog.Builder(ConfirmationActivity.this);
        final View mView = getLayoutInflater().inflate(R.layout.dialog_no_payment_selected, null);

        mBuilder.setView(mView);

        TextView title = mView.findViewById(R.id.titleTV);
        title.setText(R.string.something_missing);
        final TextView pos = mView.findViewById(R.id.posBtn);
        TextView msg = mView.findViewById(R.id.messageTV);
        msg.setText(R.string.payment_method_error_msg);
        pos.setText(R.string.add);
        final TextView neg = mView.findViewById(R.id.negBtn);
        neg.setText(R.string.cancel);

        mBuilder.setView(mView);
        final android.app.AlertDialog dialog = mBuilder.create();
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            Log.d("Error", String.valueOf(e));
        }
        pos.setOnClickListener(v1 -> {
            availablePaymentMethods();
            dialog.dismiss();
        });

        neg.setOnClickListener(v13 -> dialog.dismiss());

    }

    /**
     * Adds the calendar event only when request 555 returns both calendar permissions granted, in
     * the order they were requested, and write access is confirmed again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == 555 && grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults.length>1 && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                addCalendarEvent();
                mFirebaseAnalytics.logEvent("accessCalendarPermission_ok", new Bundle());
            }
        }
    }


    /**
     * Left empty: these callbacks come from payment-method and account listeners and do nothing on
     * this screen.
     */
    @Override
    public void onPaymentMethodDeleted() {

    }

    @Override
    public void addCreditCard() {

    }

    @Override
    public void credit_card_add(boolean isEvoEnabled) {

    }

    @Override
    public void DeletePaymentMethod(String paymentMethod, String paymentName) {

    }

    @Override
    public void onAddPaymentMethod() {

    }

    @Override
    public void onAccountClick() {

    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onDevChanged() {

    }

    @Override
    public void onVehicleClick(String vehicle) {

    }

    @Override
    public void onEditProfile() {

    }

    @Override
    public void onPasses() {

    }

    @Override
    public void onVehicles() {

    }

    @Override
    public void onCreditsClick() {

    }

    @Override
    public void onCreditClick(Credit_DTO credit) {

    }

    @Override
    public void onNotifications() {

    }

}
