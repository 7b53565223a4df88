/*
 * Shows the signed-in user's saved payment methods that can pay for one purchase (a route, a
 * booking, a pass or a parking checkout) and reports the chosen one to the host activity.
 * onCreateView reads which purchase it is from the arguments. setPaymentMethodsAdapter then loads
 * the methods through Firebase_DAL, filters them against the purchase's Evo merchant and Mbway POS
 * ids, and fills the list. Tapping a type 0 or 1 entry sends its detail and type through the
 * FragmentToActivity host set in onAttach, then removes this fragment; the add link opens
 * AvailablePaymentMethodFragment for the same purchase. The host gets searchPaymentMethod(true)
 * when the toolbar back icon is pressed and again on each detach.
 */
package belnolor.belnolor.home.trip;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.FragmentToActivity;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.park.dto.ParkCheckout_DTO;
import belnolor.belnolor.listeners.AccountListener;
import belnolor.belnolor.profile.dtos.PaymentMethod_DTO;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.routes.dto.Booking_DTO;
import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.routes.dto.PaymentOption_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.travelCards.dal.dto.Checkout_DTO;
import belnolor.belnolor.utils.ViewUtils;

public class ChoosePaymentMethod extends Fragment implements AccountListener {

    /**
     * Log tag for the Firestore load; it does not match the class name.
     */
    private static final String TAG = "ProfilePaymentFragment";

    private RecyclerView PaymentRV;
    private AdapterRVChoosePaymentMethod adapter;
    /**
     * Methods shown in the list; rebuilt from scratch on each load and shared with the adapter's
     * click callback, which indexes into it by position.
     */
    private List<PaymentMethod_DTO> paymentMethods;
    private FirebaseFirestore db;
    private Toolbar toolbar;
    private TextView addPaymentTV;
    /**
     * Type-1 methods flagged during the filter scan; they are taken out of paymentMethods only
     * after the scan ends, so indices stay valid while it runs.
     */
    private List<PaymentMethod_DTO> paymentMethodsRemove;

    /**
     * Host activity, set in onAttach; sendData and searchPayment assume it is non-null.
     */
    private FragmentToActivity mCallback;
    /**
     * Argument keys: this class reads the CHOOSE_*, SPLIT_PAYMENT_EXTRA and CURRENT_METHOD keys,
     * and writes ROUTE_ADD_PAYMENT_* and SPLIT_PAYMENT_EXTRA for the next screen.
     */
    public static final String CHOOSE_ROUTE_PAYMENT = "chooseRoutePayment";
    public static final String CHOOSE_ROUTE_PAYMENT_BOOKING = "chooseRoutePaymentBooking";
    public static final String CHOOSE_PASS_PAYMENT = "choosePassPayment";
    public static final String CHOOSE_PARK_PAYMENT = "chooseParkPayment";
    public static final String CHOOSE_TREVO_PAYMENT = "chooseTrevoPayment";
    public static final String SPLIT_PAYMENT_EXTRA = "splitPayment";
    public static String DEBUG_KEY = "debug";
    public static String CURRENT_METHOD = "currentMethod";
    public static String MBWAY_ADDED = "MbwayAdded";
    public static String SETTINGS_PREFS = "settingsPreferences";
    public static final String ADD_PAYMENT_MBWAY_ROUTE = "routeAddMbwayRoute";
    public static final String ADD_PAYMENT_MBWAY_EXPLORE = "routeAddMbwayExplore";
    public static final String ADD_PAYMENT_CARD = "routeAddCard";
    public static final String ROUTE_ADD_PAYMENT_ROUTE = "routeAddPaymentRoute";
    public static final String ROUTE_ADD_PAYMENT_BOOKING = "routeAddPaymentBooking";

    /**
     * At most one of these four is normally set from the arguments; the filter and
     * showPaymentMethods check them in the order booking, route, pass, park (the filter checks
     * route before booking).
     */
    private Booking_DTO booking;
    private Route_DTO route;
    private Checkout_DTO passCheckout;
    private ParkCheckout_DTO parkCheckout;

    private boolean useDev = false;
    private boolean isSplitPayment = false;
    private String currentMethod = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this activity_choose_payment fragment
        View view = inflater.inflate(R.layout.activity_choose_payment_method, container, false);

        // Arguments are required: a fragment created without a Bundle throws NullPointerException
        // here.
        if(getArguments().containsKey(SPLIT_PAYMENT_EXTRA)){
            isSplitPayment = getArguments().getBoolean(SPLIT_PAYMENT_EXTRA, false);
        }
        if(getArguments().containsKey(CHOOSE_ROUTE_PAYMENT)){
            // Decoded by an anonymous Route_DTO subclass whose initializer calls decode. A
            // JSONException is only printed, so route is still non-null but undecoded or partly
            // decoded, and the filter below treats it as a real route.
            route = new Route_DTO(){{try {decode(new JSONObject(getArguments().getString(CHOOSE_ROUTE_PAYMENT)));} catch (JSONException e) {e.printStackTrace();}}};
        }
        if(getArguments().containsKey(CHOOSE_ROUTE_PAYMENT_BOOKING)){
            booking = new Booking_DTO(){{try {decode(new JSONObject(getArguments().getString(CHOOSE_ROUTE_PAYMENT_BOOKING)));} catch (JSONException e) {e.printStackTrace();}}};
        }
        if(getArguments().containsKey(CHOOSE_PASS_PAYMENT)){
            passCheckout = getArguments().getParcelable(CHOOSE_PASS_PAYMENT);
        }
        if(getArguments().containsKey(CHOOSE_PARK_PAYMENT)){
            parkCheckout = getArguments().getParcelable(CHOOSE_PARK_PAYMENT);
        }
        // This key fills the same passCheckout field as CHOOSE_PASS_PAYMENT and is read after it,
        // so it wins when both are present.
        if(getArguments().containsKey(CHOOSE_TREVO_PAYMENT)){
            passCheckout = getArguments().getParcelable(CHOOSE_TREVO_PAYMENT);
        }
        if(getArguments().containsKey(CURRENT_METHOD)){
            currentMethod = getArguments().getString(CURRENT_METHOD);
            Log.d("CURRENT METHOD RECEIVED",currentMethod);
        }

        // Initialize Views From XML
        toolbar = view.findViewById(R.id.toolbar);

        // Setup Toolbar navigation icon
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.arrow_back_purple_eva));

        db = FirebaseFirestore.getInstance();

        // Back navigation tells the host to resume its payment search and then removes this
        // fragment without adding to the back stack; the removal later triggers onDetach, which
        // sends the same signal again.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                searchPayment(true);

                FragmentTransaction fragmentTransaction= getActivity().getSupportFragmentManager().beginTransaction();
                fragmentTransaction.remove(ChoosePaymentMethod.this);
                fragmentTransaction.commit();
            }
        });

        LinearLayoutManager llm = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        PaymentRV = view.findViewById(R.id.paymentMethodsRV);
        PaymentRV.setLayoutManager(llm);
        PaymentRV.setHasFixedSize(true);
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        divider.setDrawable(getResources().getDrawable(R.drawable.shape_rv_divider));
        PaymentRV.addItemDecoration(divider);
        // Starts the Firestore load; the list stays empty until the callback attaches an adapter.
        setPaymentMethodsAdapter();

        addPaymentTV = view.findViewById(R.id.addPaymentMethodTV);
        addPaymentTV.setOnClickListener(v->{
            showPaymentMethods();
        });

        return view;
    }



    /**
     * Opens the add-payment screen, forwarding only one purchase: booking first, then route, then
     * pass, then park. Route and booking go as JSON strings under the ROUTE_ADD_PAYMENT_* keys;
     * pass and park go as Parcelables under literal keys.
     */
    public void showPaymentMethods(){
        if (getActivity() != null){
            if (getActivity().getSupportFragmentManager() != null){
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                AvailablePaymentMethodFragment frag = new AvailablePaymentMethodFragment();

                Bundle bundle = new Bundle();

                if (booking != null){
                    bundle.putString(ROUTE_ADD_PAYMENT_BOOKING, booking.getJSONObject().toString());
                }else if (route != null){
                    bundle.putString(ROUTE_ADD_PAYMENT_ROUTE, route.getJSONObject().toString());
                }else if (passCheckout != null){
                    bundle.putParcelable("passCheckout", passCheckout);
                } else if (parkCheckout != null) {
                    bundle.putParcelable("parkCheckout", parkCheckout);
                }

                bundle.putBoolean(SPLIT_PAYMENT_EXTRA,isSplitPayment);

                frag.setArguments(bundle);
                // Replaces the whole root_frame content and is added to the back stack, so Back
                // returns to this list.
                transaction.replace(R.id.root_frame, frag);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        }
    }

    /**
     * Loads every payment method of the current user, keeps only eligible ones, applies
     * per-purchase merchant rules and binds the adapter. Each call starts with fresh lists, so
     * calling it again does not duplicate entries.
     */
    private void setPaymentMethodsAdapter(){
        paymentMethods = new ArrayList<>();
        paymentMethodsRemove = new ArrayList<>();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        Firebase_DAL fdal = Firebase_DAL.getInstance();

        // Requires a signed-in user: getCurrentUser() returning null throws NullPointerException.
        fdal.getAllPaymentMethods(user.getUid(), new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful()) {
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        Log.d(TAG, "PaymentMethod onComplete: " + document.getId() + " => " + document.getData());
                        Payment_Method_Firebase payment_method_firebase = new Payment_Method_Firebase();
                        try{
                            // If mapping fails, the blank instance created above is kept, so the
                            // finally block still sets its id and filters it on default field
                            // values.
                            payment_method_firebase = document.toObject(Payment_Method_Firebase.class);
                        }
                        catch (Exception e){
                            document.getData();
                        }
                        finally{
                            payment_method_firebase.setId(document.getId());
                            // Only non-zero types registered with acquirer "2" are listed
                            if(payment_method_firebase.getType()==0 || (payment_method_firebase.getAcquirers() != null && payment_method_firebase.getAcquirers().containsKey("2"))){
                                if(payment_method_firebase.getType()!= 0){
                                    PaymentMethod_DTO method = new PaymentMethod_DTO(payment_method_firebase, ViewUtils.getCreditCardResourceId(payment_method_firebase), false);
                                    paymentMethods.add(method);
                                }
                            }
                        }
                    }

                    // Nothing survived the first filter: only the add link is shown and no adapter
                    // is attached.
                    if (paymentMethods.isEmpty()) {
                        addPaymentTV.setVisibility(View.VISIBLE);
                    } else {
                        // Walks from the end so that remove(i) shifts only entries already
                        // visited. Each method is judged against the purchase: a type-0 method is
                        // removed at once when split payment is on or the fare has no Mbway POS
                        // id; a type-1 method is flagged when there is no Evo merchant id;
                        // otherwise, when a matching id exists, the add link is revealed.
                        for(int i =paymentMethods.size()-1; i>=0;i--){
                            if(route!=null) {
                                // Only legs with recommended transit details and a fare are
                                // checked. Example: for a type-1 method on a route whose first
                                // fared leg has an Evo merchant id and whose second has none, the
                                // first leg reveals the add link. The second leg flags the method
                                // and breaks, so the method is dropped and the link stays visible.
                                for(int y = 0; y < route.getLegs().size();y++){
                                    if(route.getLegs().get(y).getRecommendedTransitDetails()!=null){
                                        if (route.getLegs().get(y).getRecommendedTransitDetails().getFare() != null){
                                            if ((paymentMethods.get(i).getFirebaseObject().getType() == 0 && isSplitPayment) || (paymentMethods.get(i).getFirebaseObject().getType() == 0 && route.getLegs().get(y).getRecommendedTransitDetails().getFare().getMbwayPosId() == null)) {
                                                // The break is needed: after remove(i),
                                                // paymentMethods.get(i) would name the next entry or
                                                // throw on later legs.
                                                paymentMethods.remove(i);
                                                break;
                                            } else if (paymentMethods.get(i).getFirebaseObject().getType() == 1 && route.getLegs().get(y).getRecommendedTransitDetails().getFare().getEvoMerchantId() == null) {
                                                // Breaks after flagging so the same method is not
                                                // added to the removal list once per leg.
                                                paymentMethodsRemove.add(paymentMethods.get(i));
                                                break;
                                            } else if ((paymentMethods.get(i).getFirebaseObject().getType() == 0 && route.getLegs().get(y).getRecommendedTransitDetails().getFare().getEvoMerchantId() != null) || (paymentMethods.get(i).getFirebaseObject().getType() != 0 && (route.getLegs().get(y).getRecommendedTransitDetails().getFare().getEvoMerchantId() != null || route.getLegs().get(y).getRecommendedTransitDetails().getFare().getEvoMerchantId() != null))) {
                                                addPaymentTV.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                }
                            } else if(booking!=null){
                                // A booking is judged only by the fare of the first passenger on
                                // the outgoing itinerary; an empty passenger list throws
                                // IndexOutOfBoundsException.
                                if((paymentMethods.get(i).getFirebaseObject().getType() == 0 && isSplitPayment) || (paymentMethods.get(i).getFirebaseObject().getType() == 0 && booking.getOutgoingItinerary().getPassengers().get(0).getFare().getMbwayPosId() == null)){
                                    paymentMethods.remove(i);
                                }else if (paymentMethods.get(i).getFirebaseObject().getType() == 1 && booking.getOutgoingItinerary().getPassengers().get(0).getFare().getEvoMerchantId() == null){
                                    paymentMethodsRemove.add(paymentMethods.get(i));
                                }else if((paymentMethods.get(i).getFirebaseObject().getType() == 0 && booking.getOutgoingItinerary().getPassengers().get(0).getFare().getEvoMerchantId() != null) || (paymentMethods.get(i).getFirebaseObject().getType() != 0 && (booking.getOutgoingItinerary().getPassengers().get(0).getFare().getEvoMerchantId() != null || booking.getOutgoingItinerary().getPassengers().get(0).getFare().getMbwayPosId() != null))){
                                    addPaymentTV.setVisibility(View.VISIBLE);
                                }
                            } else if (passCheckout!=null){
                                // Pass and Trevo checkouts carry their Evo merchant and Mbway POS
                                // ids directly.
                                if((paymentMethods.get(i).getFirebaseObject().getType() == 0 && isSplitPayment) || (paymentMethods.get(i).getFirebaseObject().getType() == 0 && passCheckout.getMbwayPosId() == null)){
                                    paymentMethods.remove(i);
                                } else if (paymentMethods.get(i).getFirebaseObject().getType() == 1 && passCheckout.getEvoMerchantId() == null){
                                    paymentMethodsRemove.add(paymentMethods.get(i));
                                } else if ((paymentMethods.get(i).getFirebaseObject().getType() == 0 && passCheckout.getEvoMerchantId() != null) || (paymentMethods.get(i).getFirebaseObject().getType() != 0 && (passCheckout.getEvoMerchantId() != null || passCheckout.getMbwayPosId() != null))){
                                    addPaymentTV.setVisibility(View.VISIBLE);
                                }
                            } else if (parkCheckout!=null){
                                // Parking has no ids; support is tested by List.contains with a
                                // fresh PaymentOption_DTO of the wanted type, so a match depends
                                // on PaymentOption_DTO.equals.
                                if((paymentMethods.get(i).getFirebaseObject().getType() == 0 && isSplitPayment) || (paymentMethods.get(i).getFirebaseObject().getType() == 0 && !parkCheckout.getStreetFee().getPaymentOptions().contains(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.MBWAY_POS_ID)))){
                                    paymentMethods.remove(i);
                                } else if (paymentMethods.get(i).getFirebaseObject().getType() == 1 && !parkCheckout.getStreetFee().getPaymentOptions().contains(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.EVO_MERCHANT_ID))){
                                    paymentMethodsRemove.add(paymentMethods.get(i));
                                } else if ((paymentMethods.get(i).getFirebaseObject().getType() == 0 && parkCheckout.getStreetFee().getPaymentOptions().contains(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.EVO_MERCHANT_ID))) || (paymentMethods.get(i).getFirebaseObject().getType() != 0 && (parkCheckout.getStreetFee().getPaymentOptions().contains(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.EVO_MERCHANT_ID)) || parkCheckout.getStreetFee().getPaymentOptions().contains(new PaymentOption_DTO(PaymentOption_DTO.PaymentType.MBWAY_POS_ID))))) {
                                    addPaymentTV.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        if(paymentMethodsRemove!=null){
                            for(int i = 0;i<paymentMethodsRemove.size();i++){
                            }
                            // Drops all flagged type-1 methods in one pass after the scan;
                            // removeAll matches by equals on PaymentMethod_DTO.
                            paymentMethods.removeAll(paymentMethodsRemove);
                        }

                        // The merchant rules can empty a non-empty list; the adapter is still
                        // attached so the list shows empty with the add link.
                        if(paymentMethods.isEmpty()){
                            addPaymentTV.setVisibility(View.VISIBLE);
                        }

                        // currentMethod from the arguments is handed to the adapter together with
                        // the filtered list. The click callback reads the tapped entry from the
                        // same paymentMethods list, so that list must not change after this point.
                        adapter = new AdapterRVChoosePaymentMethod(paymentMethods, true, currentMethod, getContext(), position -> {
                            int type = paymentMethods.get(position).getFirebaseObject().getType();
                            // Only types 1 and 0 react to a tap; any other type leaves the
                            // fragment open and sends nothing.
                            if(type == 1){
                                sendData(paymentMethods.get(position).getFirebaseObject().getDetail(),type);
                                // The choice is sent to the host before the fragment is removed,
                                // so the host has the method by the time onDetach sends
                                // searchPaymentMethod(true).
                                FragmentTransaction fragmentTransaction= getActivity().getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.remove(ChoosePaymentMethod.this);
                                fragmentTransaction.commit();
                            }else if(type == 0){
                                sendData(paymentMethods.get(position).getFirebaseObject().getDetail(),type);
                                FragmentTransaction fragmentTransaction= getActivity().getSupportFragmentManager().beginTransaction();
                                fragmentTransaction.remove(ChoosePaymentMethod.this);
                                fragmentTransaction.commit();
                            }
                        });

                        PaymentRV.setAdapter(adapter);
                        // Redundant right after setAdapter, but harmless; the adapter already
                        // holds the full list.
                        adapter.notifyDataSetChanged();
                    }
                }

            }
        });

    }


    /**
     * Forwards the chosen method's detail string and numeric type to the host activity.
     */
    private void sendData(String method, int type){
        mCallback.communicate(method, type);
    }

    /**
     * Tells the host whether to resume searching for a payment method; this class only ever passes
     * true.
     */
    private void searchPayment(boolean search){
        mCallback.searchPaymentMethod(search);
    }

    /**
     * Binds the host callback; a host that does not implement FragmentToActivity fails fast with a
     * ClassCastException naming the context.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mCallback = (FragmentToActivity) context;

        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentToActivity");
        }
    }

    /**
     * Runs on every detach, including after a list selection and after the back icon, so the host
     * always gets searchPaymentMethod(true) when this screen goes away.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        searchPayment(true);
    }

    /**
     * Returns null instead of this fragment's toolbar; callers of the AccountListener interface
     * get no toolbar from it.
     */
    @Override
    public Toolbar getToolBar() {
        return null;
    }

    /**
     * No-op; this fragment does not handle adding a card through the listener and uses the add
     * link instead.
     */
    @Override
    public void addCreditCard() {

    }

    /**
     * No-op: methods cannot be deleted from this selection screen.
     */
    @Override
    public void DeletePaymentMethod(String paymentMethod, String type) {

    }

    @Override
    public void onAddPaymentMethod() {

    }

    @Override
    public void onSaveProfileClick(boolean success) {

    }

    @Override
    public void onCreditsClick() {

    }

    @Override
    public void onDevChanged() {

    }

    @Override
    public void onCreditClick(Credit_DTO credit) {

    }

    @Override
    public void onReminderClick(long millis) {

    }

    @Override
    public void onVehicleClick(String licensePlateNumber) {

    }

    /**
     * Always reports no Wi-Fi, whatever the real network state.
     */
    @Override
    public boolean isWifiConnected() {
        return false;
    }

    @Override
    public void showNoConnectionDialog() {

    }

    /**
     * No-op; selection is handled by the adapter callback built in setPaymentMethodsAdapter, not
     * by this listener method.
     */
    @Override
    public void onPaymentMethodClicked(String payment) {

    }

    @Override
    public void onEditProfile() {

    }

    @Override
    public void onAddTaxNumber() {

    }

    @Override
    public void onTaxNumberClicked(String taxType) {

    }

    @Override
    public void onAccountClick() {}


    @Override
    public void onVehicles() {

    }

    @Override
    public void onOperators() {

    }

    @Override
    public void onPasses() {

    }

    @Override
    public void onPaymentMethod() {

    }


    @Override
    public void onNotifications() {

    }


    /**
     * No-op; dismissal is handled by the toolbar handler and the adapter callback, which remove
     * the fragment themselves.
     */
    @Override
    public void onDismiss() {

    }
}
