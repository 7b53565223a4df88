/*
 * Lets the user choose which kind of payment method to add, MBWay or credit card, for whichever
 * checkout opened the screen. That checkout is a booking or route passed as JSON, or a pass, park
 * or trevo checkout passed as a Parcelable. onCreateView reads these arguments into fields, sets
 * up the toolbar and list, and calls setPaymentMethodsAdapter. That method loads the user's saved
 * payment methods from Firebase_DAL asynchronously and, in its callback, picks the options to
 * offer from the saved methods and the checkout's fare data. Tapping an option calls addMBway or
 * addCreditCard, which forward the same checkout under a new bundle key and put the matching add
 * fragment into root_frame on the back stack.
 */
package belnolor.belnolor.home.trip;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.park.dto.ParkCheckout_DTO;
import belnolor.belnolor.home.payment.AddCreditCardFragment;
import belnolor.belnolor.listeners.AccountListener;
import belnolor.belnolor.profile.PaymentMethodFragment;
import belnolor.belnolor.profile.adapters.PaymentCreditCardAdapter;
import belnolor.belnolor.profile.dtos.CreditCard_DTO;
import belnolor.belnolor.profile.dtos.PaymentMethod_DTO;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.routes.dto.Booking_DTO;
import belnolor.belnolor.routes.dto.PaymentOption_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.travelCards.dal.dto.Checkout_DTO;
import belnolor.belnolor.utils.ViewUtils;

/**
 * Fragment which has a Recyclerview with the payment methods (MBWay, credit card) that can be added.
 */
public class AvailablePaymentMethodFragment extends Fragment {
    public static final String EXTRA_BOOKING = "booking";
    public static final String ID_EXTRA = "extra";
    public static final String PASS_CHECKOUT = "passCheckout";
    public static final String PARK_CHECKOUT = "parkCheckout";
    public static final String TREVO_CHECKOUT = "trevoCheckout";
    /**
     * Prefix for the two JSON argument keys read in onCreateView; with their suffixes they become
     * "routeAddPaymentBooking" and "routeAddPaymentRoute".
     */
    public static final String ROUTE_ADD_PAYMENT = "routeAddPayment";
    /**
     * The ADD_PAYMENT_CARD_* and ADD_PAYMENT_MBWAY_* constants are the keys under which
     * addCreditCard and addMBway forward the current checkout to the next fragment. At most one
     * checkout is put in each bundle.
     */
    public static final String ADD_PAYMENT_CARD_BOOKING = "routeAddCardBooking";
    public static final String ADD_PAYMENT_CARD_ROUTE = "routeAddCardRoute";
    public static final String ADD_PAYMENT_CARD_PASS = "routeAddCardPass";
    public static final String ADD_PAYMENT_CARD_PARK = "routeAddCardPark";
    public static final String ADD_PAYMENT_CARD_TREVO = "routeAddCardTrevo";
    public static final String ADD_PAYMENT_MBWAY_BOOKING = "routeAddMbwayBooking";
    public static final String ADD_PAYMENT_MBWAY_ROUTE = "routeAddMbwayRoute";
    public static final String ADD_PAYMENT_MBWAY_PASS = "routeAddMbwayPass";
    public static final String ADD_PAYMENT_MBWAY_PARK = "routeAddMbwayPark";
    /**
     * Boolean argument; when it is true, no MBWay option is offered, whatever the checkout's fare
     * data says.
     */
    public static final String SPLIT_PAYMENT_KEY = "splitPayment";
    private static final String TAG = "PaymentMethodFragment";
    private AccountListener mCallback;
    private Booking_DTO booking;
    private Route_DTO route;
    private Checkout_DTO passCheckout;
    private ParkCheckout_DTO parkCheckout;
    private Checkout_DTO trevoCheckout;
    private boolean useDev = false;
    /**
     * Set to true in the load callback when any saved payment method has type 0; while it is true
     * no MBWay option is added.
     */
    private boolean MBwayExist = false;
    private boolean isSplitPayment = false;
    private FirebaseFirestore db;

    private ItemTouchHelper mItemTouchHelper;
    private Toolbar toolbar;
    private RecyclerView methodsRV;
    /**
     * Options shown in the list (MBWay and/or credit card), rebuilt on each call of
     * setPaymentMethodsAdapter.
     */
    private ArrayList<CreditCard_DTO> paymentMethods;
    /**
     * Saved methods that passed the type/acquirer filter; read only to decide MBwayExist.
     */
    private List<PaymentMethod_DTO> paymentMethodsList;

    /**
     * Creates and returns the view hierarchy associated with the fragment.
     *
     * @param inflater           used to inflate any views in the fragment
     * @param container          if non-null, this is the parent view that the fragment's UI should be attached to
     * @param savedInstanceState if non-null, this fragment is being re-constructed from a previous saved state
     * @return the view for the fragment UI, or null
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.available_payment_method_fragment, container, false);

        //Get data
        if (getArguments().containsKey(SPLIT_PAYMENT_KEY)) {
            isSplitPayment = getArguments().getBoolean(SPLIT_PAYMENT_KEY, false);
        }
        if (getArguments().containsKey(ROUTE_ADD_PAYMENT + "Booking")) {
            // the DTO is always created; decoding happens in its initializer
            booking = new Booking_DTO() {
                {
                    try {
                        // The qualified getArguments call reaches the fragment from inside the
                        // anonymous DTO's initializer. If the string is not valid JSON, the stack
                        // trace is printed and the DTO keeps the state its constructor gave it.
                        decode(new JSONObject(AvailablePaymentMethodFragment.this.getArguments().getString(ROUTE_ADD_PAYMENT + "Booking")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        if (getArguments().containsKey(ROUTE_ADD_PAYMENT + "Route")) {
            route = new Route_DTO() {
                {
                    try {
                        decode(new JSONObject(AvailablePaymentMethodFragment.this.getArguments().getString(ROUTE_ADD_PAYMENT + "Route")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        if (getArguments().containsKey(PASS_CHECKOUT)) {
            // Pass, park and trevo checkouts arrive as Parcelables rather than JSON strings.
            passCheckout = getArguments().getParcelable(PASS_CHECKOUT);
        }
        if (getArguments().containsKey(PARK_CHECKOUT)) {
            parkCheckout = getArguments().getParcelable(PARK_CHECKOUT);
        }
        if (getArguments().containsKey(TREVO_CHECKOUT)) {
            trevoCheckout = getArguments().getParcelable(TREVO_CHECKOUT);
        }
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.arrow_back_purple_eva));
        toolbar.setNavigationOnClickListener(v -> {
            // Back pops the fragment back stack immediately, returning to whatever was shown
            // before this fragment was added.
            getFragmentManager().popBackStackImmediate();
        });
        // When the screen is opened from any origin other than the profile, the app bar's padding
        // is cleared.
        if (getArguments() != null && getArguments().containsKey(PaymentMethodFragment.EXTRA_ORIGIN_INTENT)) {
            if (!getArguments().getString(PaymentMethodFragment.EXTRA_ORIGIN_INTENT).equals(PaymentMethodFragment.ORIGIN_PROFILE))
                ((AppBarLayout) view.findViewById(R.id.appBarLayout)).setPadding(0, 0, 0, 0);
        }
        db = FirebaseFirestore.getInstance();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        methodsRV = view.findViewById(R.id.methodsRV);
        methodsRV.setLayoutManager(layoutManager);
        methodsRV.setHasFixedSize(true);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.shape_rv_divider));
        methodsRV.addItemDecoration(dividerItemDecoration);
        // The list is filled asynchronously, so the view returned below starts empty until the
        // Firestore callback sets the adapter.
        setPaymentMethodsAdapter();
        return view;
    }

    /**
     * Sets the list of Payment methods adapter to be shown on the RecyclerView
     */

    private void setPaymentMethodsAdapter() {
        paymentMethods = new ArrayList<>();
        paymentMethodsList = new ArrayList<>();
        FirebaseAuth mauth = FirebaseAuth.getInstance();
        // Requires a signed-in user. The callback may run after the fragment is detached, so the
        // getContext check skips all work when there is no context, which leaves the list empty.
        Firebase_DAL.getInstance().getAllPaymentMethods(mauth.getCurrentUser().getUid(), task -> {
            if (task.isSuccessful()) {
                if (getContext() != null) {
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        Log.d(TAG, "PaymentMethod onComplete: " + document.getId() + " => " + document.getData());

                        Payment_Method_Firebase paymentMethod_firebase = new Payment_Method_Firebase();
                        try {
                            // If conversion throws, the empty object built above is kept, and the
                            // finally block still gives it the document id and runs the filter on
                            // it.
                            paymentMethod_firebase = document.toObject(Payment_Method_Firebase.class);
                        } catch (Exception e) {
                            document.getData();
                        } finally {
                            paymentMethod_firebase.setId(document.getId());
                            //show only credit cards code -> valid and cannot passed because auth are different
                            if (paymentMethod_firebase.getType() == 0 || (paymentMethod_firebase.getAcquirers() != null && paymentMethod_firebase.getAcquirers().containsKey("2"))) {
                                PaymentMethod_DTO paymentMethod = new PaymentMethod_DTO(paymentMethod_firebase, ViewUtils.getCreditCardResourceId(paymentMethod_firebase), false);
                                paymentMethodsList.add(paymentMethod);
                            }
                        }
                    }
                    if(paymentMethods.isEmpty()) {
                        for (int i = 0 ; i < paymentMethodsList.size(); i++){
                            // Any saved method of type 0 sets MBwayExist, which blocks the MBWay
                            // option below.
                            if (paymentMethodsList.get(i).getFirebaseObject().getType() == 0)
                                MBwayExist = true;
                        }

                        // MBWay is offered only when no type 0 method is saved and the payment is
                        // not split. The first non-null checkout, in the order route, booking,
                        // pass, park, trevo, decides whether its fare data carries an MBWay POS
                        // id.
                        if (!MBwayExist) {
                            if (!isSplitPayment) {
                                if (route != null) {
                                    // Adds at most one MBWay entry: the loop stops at the first
                                    // transit leg whose fare exists and has an MBWay POS id, and
                                    // legs without a fare are skipped. For example, legs [no fare,
                                    // fare with POS id] add one entry at index 1 and then break.
                                    for (int i = 0; i < route.getTransitLegs().size(); i++) {
                                        if (route.getTransitLegs().get(i).getRecommendedTransitDetails().getFare() != null
                                                && route.getTransitLegs().get(i).getRecommendedTransitDetails().getFare().getMbwayPosId() != null) {
                                            paymentMethods.add(
                                                    new CreditCard_DTO(
                                                            null,
                                                            "MBWay",
                                                            R.mipmap.ic_mbway));
                                            break;
                                        }
                                    }
                                } else if (booking != null) {
                                    // Only the first passenger of the outgoing itinerary is
                                    // checked, so get(0) requires the booking to have at least one
                                    // passenger.
                                    if (booking.getOutgoingItinerary().getPassengers().get(0).getFare().getMbwayPosId() != null) {
                                        paymentMethods.add(
                                                new CreditCard_DTO(
                                                        null,
                                                        "MBWay",
                                                        R.mipmap.ic_mbway));
                                    }
                                } else if (passCheckout != null && passCheckout.getMbwayPosId() != null) {
                                    paymentMethods.add(
                                            new CreditCard_DTO(
                                                    null,
                                                    "MBWay",
                                                    R.mipmap.ic_mbway));
                                } else if (parkCheckout != null && parkCheckout.getStreetFee().getPaymentOptions().contains(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.MBWAY_POS_ID))) {
                                    // For parking, the street fee's payment options are searched
                                    // with List.contains, so a match depends on how
                                    // PaymentOption_DTO defines equals for an MBWay POS id option.
                                    paymentMethods.add(
                                            new CreditCard_DTO(
                                                    null,
                                                    "MBWay",
                                                    R.mipmap.ic_mbway));
                                } else if (trevoCheckout != null && trevoCheckout.getMbwayPosId() != null) {
                                    paymentMethods.add(
                                            new CreditCard_DTO(
                                                    null,
                                                    "MBWay",
                                                    R.mipmap.ic_mbway));
                                }
                            }
                        }

                        // The credit card option does not depend on saved methods or split
                        // payment, only on an EVO merchant id in the chosen checkout. Here booking
                        // takes precedence over route, while the MBWay check above tests route
                        // first.
                        if (booking != null) {
                            if (booking.getOutgoingItinerary().getPassengers().get(0).getFare().getEvoMerchantId() != null) {
                                paymentMethods.add(
                                        new CreditCard_DTO(
                                                null,
                                                getResources().getString(R.string.credit_card),
                                                R.mipmap.icon_creditcard));
                            }
                        } else if (route != null) {
                            // Like the MBWay loop, this stops at the first leg whose fare carries
                            // an EVO merchant id, so at most one credit card entry is added. For
                            // example, when MBWay is allowed, a route whose second leg has both
                            // ids yields [MBWay, credit card].
                            for (int h = 0; h < route.getTransitLegs().size(); h++) {
                                if (route.getTransitLegs().get(h).getRecommendedTransitDetails().getFare() != null
                                        && route.getTransitLegs().get(h).getRecommendedTransitDetails().getFare().getEvoMerchantId() != null) {
                                    paymentMethods.add(
                                            new CreditCard_DTO(
                                                    null,
                                                    getResources().getString(R.string.credit_card),
                                                    R.mipmap.icon_creditcard));
                                    break;
                                }
                            }
                        } else if (passCheckout != null && passCheckout.getEvoMerchantId() != null) {
                            paymentMethods.add(
                                    new CreditCard_DTO(
                                            null,
                                            getResources().getString(R.string.credit_card),
                                            R.mipmap.icon_creditcard));
                        } else if (parkCheckout != null && parkCheckout.getStreetFee().getPaymentOptions().contains(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.EVO_MERCHANT_ID))) {
                            paymentMethods.add(
                                    new CreditCard_DTO(
                                            null,
                                            getResources().getString(R.string.credit_card),
                                            R.mipmap.icon_creditcard));
                        } else if (trevoCheckout != null && trevoCheckout.getEvoMerchantId() != null) {
                            paymentMethods.add(
                                    new CreditCard_DTO(
                                            null,
                                            getResources().getString(R.string.credit_card),
                                            R.mipmap.icon_creditcard));
                        }
                        // Clicks are routed by the entry's name: the literal "MBWay" opens
                        // addMBway, and the localized credit card string opens addCreditCard; any
                        // other name does nothing.
                        PaymentCreditCardAdapter adapter = new PaymentCreditCardAdapter(paymentMethods, getContext(), position -> {
                            String cardName = paymentMethods.get(position).getName();
                            if (cardName.equals("MBWay")) {
                                addMBway();
                            } else if (cardName.equals(getResources().getString(R.string.credit_card))) {
                                addCreditCard();
                            }
                        });
                        // If no check added an entry, the adapter is set with an empty list.
                        methodsRV.setAdapter(adapter);
                    }
                }
            }
        });
    }

    /**
     * Method to setup the fragment which allows users to register a new MBWay method and open it
     */
    public void addMBway() {

        // Does nothing without an activity. Otherwise it forwards the checkout under an MBWay key
        // and replaces the root_frame content with AddNewMBway on the back stack, so back returns
        // to this screen.
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment fragment = new AddNewMBway();
            Bundle bundle = new Bundle();
            // Only the first non-null checkout, in the order booking, route, pass, park, trevo, is
            // forwarded. Booking and route go back to JSON strings, and the others are forwarded
            // as Parcelables.
            if (booking != null) {
                bundle.putString(ADD_PAYMENT_MBWAY_BOOKING, booking.getJSONObject().toString());
            } else if (route != null) {
                bundle.putString(ADD_PAYMENT_MBWAY_ROUTE, route.getJSONObject().toString());
            } else if (passCheckout != null) {
                bundle.putParcelable(ADD_PAYMENT_MBWAY_PASS, passCheckout);
            } else if (parkCheckout != null) {
                bundle.putParcelable(ADD_PAYMENT_MBWAY_PARK, parkCheckout);
            } else if (trevoCheckout != null) {
                bundle.putParcelable(ADD_PAYMENT_MBWAY_PASS, trevoCheckout);
            }

            fragment.setArguments(bundle);
            transaction.replace(R.id.root_frame, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Method to setup the fragment which allows users to register a new Card method and open it
     */
    public void addCreditCard() {

        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment fragment = new AddCreditCardFragment();
            // The capture URL is the credit_card_url resource with "/captureCard" appended; it is
            // passed under the "url" key together with the checkout.
            String url = getContext().getString(R.string.credit_card_url);
            url = url + "/captureCard";
            Bundle bundle = new Bundle();
            // Same precedence as addMBway: booking, route, pass, park, then trevo, with only the
            // first non-null one put under its card key.
            if (booking != null) {
                bundle.putString(ADD_PAYMENT_CARD_BOOKING, booking.getJSONObject().toString());
            } else if (route != null) {
                bundle.putString(ADD_PAYMENT_CARD_ROUTE, route.getJSONObject().toString());
            } else if (passCheckout != null) {
                bundle.putParcelable(ADD_PAYMENT_CARD_PASS, passCheckout);
            } else if (parkCheckout != null) {
                bundle.putParcelable(ADD_PAYMENT_CARD_PARK, parkCheckout);
            } else if (trevoCheckout != null) {
                bundle.putParcelable(ADD_PAYMENT_CARD_TREVO, trevoCheckout);
            }
            bundle.putString("url", url);
            fragment.setArguments(bundle);
            // Same transaction pattern as addMBway: AddCreditCardFragment replaces the root_frame
            // content and is added to the back stack, so back returns here.
            transaction.replace(R.id.root_frame, fragment);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * Lifecycle method. Called once the fragment is associated with its activity.
     *
     * @param context context of the activity
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement AccountListener; otherwise attaching fails with a
            // ClassCastException that includes the host's toString.
            mCallback = (AccountListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement TaxNumberListener");
        }
    }
}
