/*
 * Runs the last checkout step. onCreate reads which purchase the extras describe and fills
 * checkoutList and finalValue from it. It then loads the user's first usable payment method and a
 * tax number from Firestore in the background. Buying checks the terms first and then branches on
 * Kind: parking goes back uncharged with card and tax details, a pass is registered through
 * TripAudit_WS, a booking is held, charged and then marked paid on the platform, and route tickets
 * are charged through Payment_WS. Answers come back through listener callbacks and activity
 * results, and every successful path ends in finishWith with RESULT_OK.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.VolleyError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.navigation.AuthorizationWebViewActivity;
import belnolor.belnolor.home.navigation.PaymentActivity;
import belnolor.belnolor.home.park.TaxDetails_DTO;
import belnolor.belnolor.home.park.dto.ParkCheckout_DTO;
import belnolor.belnolor.home.trip.MBWayPayment_DTO;
import belnolor.belnolor.home.trip.Payment_WS;
import belnolor.belnolor.home.trip.TripsHelper;
import belnolor.belnolor.home.trip.dtos.CheckoutPayment_DTO;
import belnolor.belnolor.home.trip.dtos.PaymentDetails_DTO;
import belnolor.belnolor.home.trip.dtos.VivaWalletPayment_DTO;
import belnolor.belnolor.home.trip.dtos.VivaWallet_DTO;
import belnolor.belnolor.onBoarding.termsConditions.AcceptTermsActivity;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.profile.dtos.TaxNumber;
import belnolor.belnolor.routes.dto.Booking_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.Itinerary_DTO;
import belnolor.belnolor.routes.dto.PromoTicket_DTO;
import belnolor.belnolor.routes.dto.Promocode_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.travelCards.dal.dto.Checkout_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.trip.TripAudit_WS;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;

/**
 * Checkout shared by the purchases of the app: a pass or travel-card product ("passCheckout",
 * "miFareCheckout"), street parking ("parkCheckout"), a coach booking ("booking") and the tickets
 * of a planned route (the route of RouteViewModel, with EXTRA_PASSENGERS). It shows the amount,
 * the payment method and tax number of the user, takes a promo code for route tickets, charges
 * with MB WAY or a stored card and answers the opening screen:
 * <ul>
 * <li>pass: the checkout under the same extra, with the transaction the platform registered;</li>
 * <li>parking: the checkout with the card token and tax details, the parking screen charges;</li>
 * <li>booking: "success", "booking", "bookingId" (and "returnScheduleId") after the platform
 * confirmed the payment;</li>
 * <li>route tickets: "success", PAYMENT_DETAILS_EXTRA with the payment operations, and
 * promoCodeUsageId.</li>
 * </ul>
 * Nothing is reported as paid unless the payment service says so.
 */
public class ConfirmationActivity extends PickActivity implements Payment_WS.PaymentListener,
        AddPromoDialogFragment.AddPromoDialogListener, TripAudit_WS.AuditTransactionListener {

    private static final String TAG = "ConfirmationActivity";

    /**
     * When a free route purchase is confirmed, this extra is still put on the result, with a null
     * value.
     */
    public static final String PAYMENT_DETAILS_EXTRA = "paymentDetails";

    /**
     * The pass and travel-card keys both lead to Kind.PASS; passExtra remembers which one came in
     * so the answer goes back under the same key.
     */
    private static final String PASS_CHECKOUT = "passCheckout";
    private static final String MIFARE_CHECKOUT = "miFareCheckout";
    private static final String PARK_CHECKOUT = "parkCheckout";
    private static final String BOOKING = "booking";
    private static final String EXTRA_PASSENGERS = "passengers";

    /**
     * Request codes told apart in onActivityResult.
     */
    private static final int CHANGE_PAYMENT_CODE = 501;
    private static final int REDIRECT_CODE = 502;
    private static final int TERMS_CODE = 503;

    /**
     * Compared with Payment_Method_Firebase.getType() and passed as the method number to
     * PaymentDetails_DTO.
     */
    private static final int MBWAY = 0;
    private static final int CARD = 1;

    /**
     * Chosen once in readCheckout; buy, getPaymentMethod and the promo row all branch on it.
     */
    private enum Kind { PASS, PARK, BOOKING, ROUTE }

    private Kind kind;
    private String passExtra;
    private Checkout_DTO passCheckout;
    private ParkCheckout_DTO parkCheckout;
    private Booking_DTO booking;
    /**
     * Set only from the answer of /routes/booking/confirm (falling back to the booking id) and
     * sent to /routes/booking/confirmPayment.
     */
    private String bookingConfirmationId;
    /**
     * Turns true once a booking charge succeeds, so a later tap on buy only repeats confirmPayment
     * and does not hold or charge again.
     */
    private boolean bookingPaid;
    private Route_DTO route;

    /**
     * One entry per fare or pass product, built by TripsHelper; its sum is the amount for every
     * kind but parking, and it is the source of the split card payment.
     */
    private final List<CheckoutPayment_DTO> checkoutList = new ArrayList<>();
    /**
     * Replaced as a whole on each promo answer; the titles are sent back on the next promo
     * request.
     */
    private final List<Promocode_DTO> promoCodes = new ArrayList<>();
    /**
     * Created on the first promo request and then reused, so every promo try and the final result
     * share one usage id.
     */
    private String promoCodeUsageId;
    /**
     * Amount to charge in cents.
     */
    private double finalValue;
    /**
     * Overwritten by the pass checkout or by each fare added, so the last fare's currency wins.
     */
    private String currency = "EUR";
    /**
     * Taken from the first added fare whose id is not null; later fares cannot replace it.
     */
    private String mbwayPosId;
    /**
     * Shown on screen and, cleaned by Payment_WS, sent as the MB WAY payment text.
     */
    private String description = "";

    /**
     * Null until Firestore answers or when no method fits; buy refuses to charge a positive amount
     * while it is null.
     */
    private Payment_Method_Firebase paymentMethod;
    private String taxNumber;
    private String taxName;

    /**
     * Created in pay and kept so onResume can reattach this listener and a card redirect can be
     * confirmed.
     */
    private Payment_WS paymentWs;

    private TextView descriptionTV, priceTotalTV, paymentTV, taxTV, buyTV, promoTV, infoTV;
    private LinearLayout loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_confirmation);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_purple);
        }

        descriptionTV = findViewById(R.id.descriptionTV);
        priceTotalTV = findViewById(R.id.priceTotalTV);
        paymentTV = findViewById(R.id.paymentTV);
        taxTV = findViewById(R.id.taxTV);
        buyTV = findViewById(R.id.buyTV);
        promoTV = findViewById(R.id.promoTV);
        infoTV = findViewById(R.id.infoTV);
        loadingLayout = findViewById(R.id.loadingLayout);

        // Both rows open the same account payment screen, which manages methods and tax numbers
        // together.
        findViewById(R.id.methodLayout).setOnClickListener(v -> changePaymentDetails());
        findViewById(R.id.nifLayout).setOnClickListener(v -> changePaymentDetails());
        promoTV.setOnClickListener(v -> AddPromoDialogFragment.newInstance().show(getSupportFragmentManager(), "promo"));
        // Both a rejected and a pending terms state lead to the terms screen; buy runs only once
        // they are accepted.
        buyTV.setOnClickListener(v -> isTermsOk(new TermsListener() {
            @Override
            public void accepted() {
                buy();
            }

            @Override
            public void rejected() {
                showTerms();
            }

            @Override
            public void pending() {
                showTerms();
            }
        }));

        // readCheckout must come first: showAmount prints the values it sets, and the payment
        // method filter reads kind.
        readCheckout();
        showAmount();
        getPaymentMethod();
        getTaxNumber();
    }

    /**
     * Buying needs the current terms accepted; leaving the terms screen without accepting closes
     * the checkout.
     */
    private void showTerms() {
        startActivityForResult(new Intent(this, AcceptTermsActivity.class), TERMS_CODE);
    }

    /**
     * Decides what is bought from the extras and builds the amounts to charge.
     */
    private void readCheckout() {
        Intent intent = getIntent();
        // Passed as false to every TripsHelper call here.
        boolean shouldUse4Sign = false;
        if (intent.hasExtra(PASS_CHECKOUT) || intent.hasExtra(MIFARE_CHECKOUT)) {
            kind = Kind.PASS;
            passExtra = intent.hasExtra(PASS_CHECKOUT) ? PASS_CHECKOUT : MIFARE_CHECKOUT;
            passCheckout = intent.getParcelableExtra(passExtra);
            // The pass price comes from the entries TripsHelper adds, summed further down.
            TripsHelper.setPassCheckoutToCheckoutList(checkoutList, passCheckout, shouldUse4Sign);
            currency = passCheckout.getCurrency();
            description = passCheckout.getProductDescription();
        } else if (intent.hasExtra(PARK_CHECKOUT)) {
            kind = Kind.PARK;
            parkCheckout = intent.getParcelableExtra(PARK_CHECKOUT);
            description = parkCheckout.getParkDescription();
            finalValue = parkCheckout.getPrice();
        } else if (intent.hasExtra(BOOKING)) {
            kind = Kind.BOOKING;
            try {
                JSONObject bookingJson = new JSONObject(intent.getStringExtra(BOOKING));
                // An anonymous subclass lets its instance initializer call decode on the parsed
                // JSON; if parsing fails booking stays null, no fares are added and the amount
                // stays 0.
                booking = new Booking_DTO() {
                    {
                        decode(bookingJson);
                    }
                };
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (booking != null) {
                // A one-way booking has no return itinerary, and addItineraryFares returns early
                // for it.
                addItineraryFares(booking.getOutgoingItinerary(), shouldUse4Sign);
                addItineraryFares(booking.getReturnItinerary(), shouldUse4Sign);
                description = String.format("%s - %s", booking.getOutgoingItinerary().getFrom(), booking.getOutgoingItinerary().getTo());
            }
        } else {
            kind = Kind.ROUTE;
            SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
            route = new ViewModelProvider(this, factory).get(RouteViewModel.class).getRoute();
            if (route != null) {
                // A leg holds one fare per passenger.
                for (RouteLeg_DTO leg : route.getTransitLegs()) {
                    if (leg.getRecommendedTransitDetails().getFares() != null) {
                        for (Fare_DTO fare : leg.getRecommendedTransitDetails().getFares()) {
                            addFare(fare, shouldUse4Sign);
                        }
                    }
                }
                // With the extra at 3 this reads "3 passengers"; without the extra the count
                // defaults to 1 and the singular string is used.
                description = String.format(Locale.getDefault(), "%d %s", intent.getIntExtra(EXTRA_PASSENGERS, 1),
                        getString(intent.getIntExtra(EXTRA_PASSENGERS, 1) > 1 ? R.string.passengers : R.string.passenger).toLowerCase());
            }
        }
        // Example: fares of 250 and 180 give finalValue 430, shown as 4.30; parking keeps the
        // price it read above.
        if (kind != Kind.PARK) {
            finalValue = 0;
            for (CheckoutPayment_DTO checkout : checkoutList) {
                finalValue += checkout.getAmount();
            }
        }
        // Promo codes are offered only for route tickets, since getPromoObject builds its request
        // from the route legs.
        promoTV.setVisibility(kind == Kind.ROUTE ? View.VISIBLE : View.GONE);
    }

    private void addItineraryFares(Itinerary_DTO itinerary, boolean shouldUse4Sign) {
        // A missing itinerary or passenger list adds nothing; a passenger without a fare is
        // skipped below.
        if (itinerary == null || itinerary.getPassengers() == null) {
            return;
        }
        for (int i = 0; i < itinerary.getPassengers().size(); i++) {
            Fare_DTO fare = itinerary.getPassengers().get(i).getFare();
            if (fare != null) {
                addFare(fare, shouldUse4Sign);
            }
        }
    }

    /**
     * Each fare adds to checkoutList and sets the currency and, once, the MB WAY point of sale.
     */
    private void addFare(Fare_DTO fare, boolean shouldUse4Sign) {
        TripsHelper.setFareToCheckoutList(checkoutList, fare, shouldUse4Sign);
        currency = fare.getCurrency();
        if (mbwayPosId == null) {
            mbwayPosId = fare.getMbwayPosId();
        }
    }

    private void showAmount() {
        NumberFormat format = CurrencyUtils.setCurrency(currency);
        descriptionTV.setText(description);
        // The amount is kept in cents, so 430 is formatted as 4.30 in the checkout currency.
        priceTotalTV.setText(format.format(finalValue / 100.0));
        // A total of zero or less shows the confirm label instead of a pay label with the price.
        buyTV.setText(finalValue > 0 ? String.format("%s (%s)", getString(R.string.pay), format.format(finalValue / 100.0)) : getString(R.string.confirm));
    }

    /**
     * Payment methods and tax numbers are managed on the account's payment screen; both are read
     * again when it closes.
     */
    private void changePaymentDetails() {
        startActivityForResult(new Intent(this, PaymentActivity.class), CHANGE_PAYMENT_CODE);
    }

    /**
     * Picks the first usable method: MB WAY, or a card stored with the card acquirer ("2"). Parking
     * and passes are charged on a card.
     */
    private void getPaymentMethod() {
        // Reset before the query so a method removed on the payment screen is not kept.
        paymentMethod = null;
        paymentTV.setText(R.string.add_payment_method);
        // The documents are walked in the order returned, and the first usable one wins; a failed
        // or empty query leaves no method.
        Firebase_DAL.getInstance().getFirstPaymentMethods(FirebaseAuth.getInstance().getCurrentUser().getUid(), task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                return;
            }
            for (DocumentSnapshot document : task.getResult()) {
                try {
                    Payment_Method_Firebase method = document.toObject(Payment_Method_Firebase.class);
                    if (method == null) {
                        continue;
                    }
                    // A card counts only if it has an entry under acquirer "2", which holds the
                    // card token and type; MB WAY counts only for route tickets and bookings.
                    boolean card = method.getType() == CARD && method.getAcquirers() != null && method.getAcquirers().containsKey("2");
                    boolean mbway = method.getType() == MBWAY && (kind == Kind.ROUTE || kind == Kind.BOOKING);
                    if (card || mbway) {
                        paymentMethod = method;
                        paymentMethod.setId(document.getId());
                        String detail = method.getDetail() != null ? method.getDetail() : "";
                        // A card shows its last four characters, so "1234567812345678" shows
                        // "5678"; a shorter detail is shown whole.
                        paymentTV.setText(card ? detail.substring(Math.max(0, detail.length() - 4)) : getString(R.string.mb_way));
                        return;
                    }
                } catch (Exception e) {
                    // A document that cannot be mapped is skipped, and the search goes on.
                    Log.d(TAG, "Unreadable payment method " + document.getId());
                }
            }
        });
    }

    /**
     * The preferred tax number, else the first one, else none.
     */
    private void getTaxNumber() {
        // Reset before the query for the same reason as the payment method.
        taxNumber = null;
        taxName = null;
        taxTV.setText(R.string.add_tax_id);
        Firebase_DAL.getInstance().getAllTaxNumbers(FirebaseAuth.getInstance().getCurrentUser().getUid(), task -> {
            if (!task.isSuccessful() || task.getResult() == null) {
                return;
            }
            List<TaxNumber> numbers = new ArrayList<>();
            for (DocumentSnapshot document : task.getResult()) {
                try {
                    TaxNumber number = document.toObject(TaxNumber.class);
                    if (number != null) {
                        numbers.add(number);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Unreadable tax number " + document.getId());
                }
            }
            // Example: with [A, B preferred] B is chosen; with none preferred A is chosen; with no
            // numbers the field stays empty.
            TaxNumber chosen = numbers.isEmpty() ? null : numbers.get(0);
            for (TaxNumber number : numbers) {
                if (number.isPreferred()) {
                    chosen = number;
                    break;
                }
            }
            if (chosen != null) {
                taxNumber = chosen.getNumber();
                taxName = chosen.getName();
                // The name is shown when the tax number has one, else the number itself.
                taxTV.setText(taxName != null ? taxName : taxNumber);
            }
        });
    }

    /**
     * Both card helpers return null when there is no method or no acquirer "2" entry.
     */
    private String cardToken() {
        HashMap<String, String> acquirer = paymentMethod != null && paymentMethod.getAcquirers() != null ? paymentMethod.getAcquirers().get("2") : null;
        return acquirer != null ? acquirer.get("cardToken") : null;
    }

    private String cardType() {
        HashMap<String, String> acquirer = paymentMethod != null && paymentMethod.getAcquirers() != null ? paymentMethod.getAcquirers().get("2") : null;
        return acquirer != null ? acquirer.get("cardType") : null;
    }

    private void buy() {
        // A free purchase may go on without any payment method.
        if (finalValue > 0 && paymentMethod == null) {
            showMessage(getString(R.string.something_missing), getString(R.string.payment_method_error_msg));
            return;
        }
        switch (kind) {
            case PARK:
                // Parking is not charged here; the opening screen charges it with this card token
                // and these tax details, using the Firebase user's email.
                parkCheckout.setCardToken(cardToken());
                parkCheckout.setTaxDetails(new TaxDetails_DTO(null, null, null, taxNumber,
                        FirebaseAuth.getInstance().getCurrentUser().getEmail(), taxName));
                finishWith(new Intent().putExtra(PARK_CHECKOUT, parkCheckout));
                break;
            case PASS:
                // First try with no charge token; after a card redirect, onActivityResult calls it
                // again with the token.
                registerPass(null);
                break;
            case BOOKING:
                // A booking already charged only needs the payment confirmation again, which
                // avoids a second charge.
                if (bookingPaid) {
                    confirmBookingPayment();
                } else {
                    confirmBooking();
                }
                break;
            default:
                // Free route tickets finish at once with no payment details.
                if (finalValue <= 0) {
                    finishWithPayment(null);
                } else {
                    pay();
                }
                break;
        }
    }

    private void registerPass(String chargeToken) {
        showLoading(true, R.string.processing_payment);
        // The payment type is always sent as "CARD", and the tax number and name are whatever was
        // loaded, possibly null.
        new TripAudit_WS().registerPassTransaction(passCheckout, cardType(), passCheckout.getScannablePassId(), cardToken(),
                chargeToken, passCheckout.getEvoMerchantId(), "CARD", taxNumber, taxName, this, this);
    }

    @Override
    public void transactionRegistered(Pass_DTO.Transaction_DTO transaction, String pickTransactionId) {
        showLoading(false, 0);
        passCheckout.setTransaction(transaction);
        passCheckout.setPickTransactionId(pickTransactionId);
        Intent data = new Intent().putExtra(passExtra, passCheckout);
        // The pick transaction id is also put as its own extra when present.
        if (pickTransactionId != null) {
            data.putExtra("pickTransactionId", pickTransactionId);
        }
        finishWith(data);
    }

    @Override
    public void onError() {
        showLoading(false, 0);
        showPaymentNotConfirmed();
    }

    /**
     * Charges the amount with the chosen method. The answer comes back in onComplete (MB WAY) or
     * onCreditComplete (card).
     */
    private void pay() {
        showLoading(true, R.string.mbway_msg_transferring);
        paymentWs = Payment_WS.getInstance(this);
        paymentWs.setListener(this);
        // The cast drops any fraction, so 430.0 becomes 430 cents.
        int value = (int) finalValue;
        if (paymentMethod.getType() == MBWAY) {
            String phone = mbwayPhone(paymentMethod.getDetail());
            // The same formatted phone is passed for both phone fields of the MB WAY request.
            paymentWs.makePayment(new MBWayPayment_DTO(value, Payment_WS.cleanDescriptionForPayment(description), "Pick", phone, phone, mbwayPosId));
        } else {
            VivaWalletPayment_DTO split = TripsHelper.convertCheckoutsToSplitPaymentViva(checkoutList, cardToken());
            // A promo price differs from the sum of the fares; it is charged to the first wallet.
            if (split.getAmount() != value && !split.getSplitList().isEmpty()) {
                split = new VivaWalletPayment_DTO(cardToken(), value,
                        Collections.singletonList(new VivaWallet_DTO(value, split.getSplitList().get(0).getWalletID())));
            }
            paymentWs.makeSplitPayment(split);
        }
    }

    /**
     * MB WAY wants the number as "351#number"; a stored number may or may not carry the 351
     * prefix.
     */
    private static String mbwayPhone(String phoneNumber) {
        // A missing number becomes an empty string, which Payment_WS then sends as the phone.
        if (phoneNumber == null) {
            return "";
        }
        String digits = phoneNumber.replace("+", "").replace(" ", "");
        // "+351 900 000 000" and "900 000 000" both become "351#900000000".
        return "351#" + (digits.startsWith("351") ? digits.substring(3) : digits);
    }

    @Override
    public void onComplete(Boolean success, String paymentDescription, List<PaymentDetails_DTO.Operation_DTO> operationList) {
        paid(success, operationList, MBWAY);
    }

    @Override
    public void onCreditComplete(Boolean success, String paymentDescription, List<PaymentDetails_DTO.Operation_DTO> operationList, String[] title) {
        paid(success, operationList, CARD);
    }

    private void paid(Boolean success, List<PaymentDetails_DTO.Operation_DTO> operations, int method) {
        showLoading(false, 0);
        // A null success is treated as a failure, and the screen stays open.
        if (success == null || !success) {
            showPaymentNotConfirmed();
            return;
        }
        PaymentDetails_DTO details = new PaymentDetails_DTO(null, method == MBWAY ? "MBWAY" : "CARD",
                taxNumber, taxName, operations, method);
        // For a booking the charge is not the end: the platform must still be told, and
        // bookingPaid is set first so a failed confirmation is retried without charging again.
        if (kind == Kind.BOOKING) {
            bookingPaid = true;
            confirmBookingPayment();
        } else {
            finishWithPayment(details);
        }
    }

    /**
     * Used for route tickets only; details is null when nothing was charged.
     */
    private void finishWithPayment(PaymentDetails_DTO details) {
        Intent data = new Intent();
        data.putExtra("success", true);
        data.putExtra(PAYMENT_DETAILS_EXTRA, details);
        if (promoCodeUsageId != null) {
            data.putExtra("promoCodeUsageId", promoCodeUsageId);
        }
        finishWith(data);
    }

    /**
     * Every successful path ends here with RESULT_OK.
     */
    private void finishWith(Intent data) {
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Holds the booked seats for payment (/routes/booking/confirm), then charges.
     */
    private void confirmBooking() {
        showLoading(true, R.string.processing);
        JSONObject body = new JSONObject();
        try {
            body.put("bookingId", booking.getId());
            // With no method (a free booking) the type defaults to "MBWAY".
            body.put("paymentType", paymentMethod == null || paymentMethod.getType() == MBWAY ? "MBWAY" : "CARD");
            body.put("language", Locale.getDefault().getLanguage());
            // The agency comes from the fare of the first outgoing passenger.
            body.put("agencyId", booking.getOutgoingItinerary().getPassengers().get(0).getFare().getAgencyId());
            if (taxNumber != null) {
                body.put("nif", taxNumber);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/routes/booking/confirm", body, response -> {
            JSONObject bookingJson = response.optJSONObject("booking");
            // The id from the answer is used for confirmPayment, else the local booking id.
            bookingConfirmationId = bookingJson != null ? bookingJson.optString("id", booking.getId()) : booking.getId();
            // A free booking skips the charge and goes straight to the payment confirmation.
            if (finalValue > 0) {
                pay();
            } else {
                confirmBookingPayment();
            }
        });
    }

    /**
     * Tells the platform the booking is paid (/routes/booking/confirmPayment) and answers with the
     * confirmed booking.
     */
    private void confirmBookingPayment() {
        showLoading(true, R.string.processing_payment);
        JSONObject body = new JSONObject();
        try {
            body.put("bookingId", bookingConfirmationId);
            body.put("language", Locale.getDefault().getLanguage());
            if (taxNumber != null) {
                body.put("nif", taxNumber);
                // The name is sent only with a tax number.
                body.put("name", taxName);
            }
            body.put("agencyId", booking.getOutgoingItinerary().getPassengers().get(0).getFare().getAgencyId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/routes/booking/confirmPayment", body, response -> {
            Intent data = new Intent();
            JSONObject confirmed = response.optJSONObject("booking");
            // The confirmed booking from the answer is preferred; without it the local booking is
            // sent back.
            data.putExtra("booking", confirmed != null ? confirmed.toString() : booking.getJSONObject().toString());
            data.putExtra("bookingId", bookingConfirmationId);
            data.putExtra("success", true);
            // The route extra is put with an empty string.
            data.putExtra(belnolor.belnolor.home.routes.TripDetailsActivity.EXTRA_ROUTE, "");
            // A return schedule id given by the opening screen is passed back unchanged.
            if (getIntent().hasExtra("returnScheduleId")) {
                data.putExtra("returnScheduleId", getIntent().getStringExtra("returnScheduleId"));
            }
            finishWith(data);
        });
    }

    /**
     * Called only when the platform answer has status OK.
     */
    private interface OkListener {
        void onOk(JSONObject response);
    }

    /**
     * Posts to the platform; an answer whose status is not OK, or no answer, shows the payment
     * as not confirmed.
     */
    private void post(String path, JSONObject body, OkListener okListener) {
        CommunicationUtils.makePostCallToPlatform(this, new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                showLoading(false, 0);
                // The status is compared without regard to case; a missing body counts as a
                // failure.
                if (response.getResponse() != null && response.getResponse().optString("status").equalsIgnoreCase("OK")) {
                    okListener.onOk(response.getResponse());
                } else {
                    showPaymentNotConfirmed();
                }
            }

            // Only single-object answers are expected from these calls, so list answers are
            // ignored.
            @Override
            public void onListResponse(WSListResponse response) {
            }

            @Override
            public void onError(String restCall, VolleyError error, String errorMessage, Exception e) {
                showLoading(false, 0);
                showPaymentNotConfirmed();
            }
        }, body, WSConstants.getInstance().getBelnolorUrl(this) + path, 60000, 0, String.valueOf(System.currentTimeMillis()));
    }

    @Override
    public void onHandlePayment(String purchaseToken) {
        paymentWs.finalizePayment(purchaseToken);
    }

    @Override
    public void onCancelOperation(Boolean success, String paymentDescription) {
        showLoading(false, 0);
        showMessage(getString(R.string.payment_cancel_title), getString(R.string.payment_cancelled_msg));
    }

    @Override
    public void onRedirect(String body, String chargeToken, String sessionRedirectUrl) {
        showLoading(false, 0);
        Intent intent = new Intent(this, AuthorizationWebViewActivity.class);
        intent.putExtra(AuthorizationWebViewActivity.REDIRECT_KEY, body);
        intent.putExtra(AuthorizationWebViewActivity.REDIRECT_URL_KEY, sessionRedirectUrl);
        intent.putExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY, chargeToken);
        startActivityForResult(intent, REDIRECT_CODE);
    }

    @Override
    public void onWrongPhoneNumber() {
        showLoading(false, 0);
        // Shows the stored number that MB WAY refused.
        showMessage(getString(R.string.oohhh), String.format(getString(R.string.mbway_phone_number), paymentMethod.getDetail()));
    }

    @Override
    public void onLimitExceeded() {
        showLoading(false, 0);
        showMessage(getString(R.string.oohhh), getString(R.string.mbway_pay_limit));
    }

    @Override
    public void onPaymentRefused() {
        showLoading(false, 0);
        showMessage(getString(R.string.oohhh), getString(R.string.mbway_you_rejected_pay));
    }

    @Override
    public void onMBWayNotInstalled() {
        showLoading(false, 0);
        showMessage(getString(R.string.mbway_not_installed_title), getString(R.string.mbway_not_installed_message));
    }

    // Promo codes (route tickets)

    @Override
    public JSONObject getPromoObject() {
        // The id has the form "uid_millis" and is made once per screen.
        if (promoCodeUsageId == null) {
            promoCodeUsageId = String.format("%s_%s", FirebaseAuth.getInstance().getCurrentUser().getUid(), System.currentTimeMillis());
        }
        JSONObject object = new JSONObject();
        try {
            JSONObject outgoing = new JSONObject();
            outgoing.put("promocodeUsageId", promoCodeUsageId);
            outgoing.put("user", FirebaseAuth.getInstance().getCurrentUser().getUid());
            outgoing.put("direction", "outgoing");
            // The type follows the chosen method, defaulting to "MBWAY" when none is set.
            outgoing.put("paymentType", paymentMethod == null || paymentMethod.getType() == MBWAY ? "MBWAY" : "CARD");
            JSONArray fares = new JSONArray();
            // Only outgoing fares from the route legs are sent, matching how the amount was built.
            for (RouteLeg_DTO leg : route.getTransitLegs()) {
                if (leg.getRecommendedTransitDetails().getFares() != null) {
                    for (Fare_DTO fare : leg.getRecommendedTransitDetails().getFares()) {
                        fares.put(fare.getJSONObject());
                    }
                }
            }
            outgoing.put("fares", fares);
            object.put("outgoingItinerary", outgoing);
            // The passenger count defaults to 1, as in readCheckout.
            object.put("passengers", getIntent().getIntExtra(EXTRA_PASSENGERS, 1));
            JSONArray codes = new JSONArray();
            // The codes entered so far are sent again, so the platform prices all of them
            // together.
            for (Promocode_DTO promo : promoCodes) {
                codes.put(promo.getTitle());
            }
            object.put("promocodes", codes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    /**
     * The platform answers with the tickets at their promo price; the amount to charge becomes
     * their sum.
     */
    @Override
    public void onPromoEntered(List<PromoTicket_DTO> outgoingTickets, List<PromoTicket_DTO> returnTickets, List<Promocode_DTO> promocodes, boolean success) {
        // Example: discounted tickets of 200 and 150 make finalValue 350, replacing the fare sum;
        // pay then charges it to one wallet.
        promoCodes.clear();
        promoCodes.addAll(promocodes);
        double value = 0;
        for (PromoTicket_DTO ticket : outgoingTickets) {
            value += ticket.getValueWithDiscount();
        }
        for (PromoTicket_DTO ticket : returnTickets) {
            value += ticket.getValueWithDiscount();
        }
        finalValue = value;
        showAmount();
    }

    @Override
    public void onPromoEntered(Booking_DTO bookingObject, String errorTitle) {
    }

    @Override
    public double getFinalValue() {
        return finalValue;
    }

    @Override
    public Booking_DTO getBooking() {
        return booking;
    }

    @Override
    public JSONObject getBookObject() {
        return booking != null ? booking.getJSONObject() : null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving the terms screen without accepting closes the checkout; any other result keeps
        // it open.
        if (requestCode == TERMS_CODE) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == CHANGE_PAYMENT_CODE) {
            getPaymentMethod();
            getTaxNumber();
        } else if (requestCode == REDIRECT_CODE) {
            String chargeToken = data != null ? data.getStringExtra(AuthorizationWebViewActivity.CHARGE_TOKEN_KEY) : null;
            // A redirect that did not end with OK shows the payment as not confirmed.
            if (resultCode != RESULT_OK) {
                showPaymentNotConfirmed();
            } else if (kind == Kind.PASS) {
                registerPass(chargeToken);
            } else {
                showLoading(true, R.string.processing_payment);
                // Other purchases confirm the card charge, and the answer comes back through the
                // listener set in pay.
                paymentWs.confirmVivaPayment(chargeToken);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MB WAY app returns through SplashActivity, which hands the answer to Payment_WS.
        if (paymentWs != null) {
            // The listener is set again in case it was replaced while another screen was in front.
            paymentWs.setListener(this);
        }
    }

    private void showLoading(boolean shown, int messageId) {
        // A message id of 0 keeps the previous text; hiding ignores the id.
        if (shown && messageId != 0) {
            infoTV.setText(messageId);
        }
        loadingLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void showPaymentNotConfirmed() {
        // The title alone is shown, with an empty message.
        showMessage(getString(R.string.payment_not_confimed_title), "");
    }

    private void showMessage(String title, String message) {
        // A plain dialog whose OK button only dismisses it.
        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The close icon cancels the checkout with RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
