/*
 * Shows the user's payment methods and tax numbers in two lists, each loaded asynchronously from
 * Firebase_DAL for the current user's uid. Only MB Way entries (type 0) and entries with acquirer
 * key "2" are listed, and clicks on them, like the two add buttons, are handed to the host
 * activity held in callBack. Tax-number documents that fail object mapping are rebuilt by hand
 * from their raw fields. The fragment passes itself to the tax-number adapter as its drag
 * listener. Its own AccountListener methods have empty bodies or return null or false, so
 * navigation goes through callBack.
 */
package belnolor.belnolor.profile;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.listeners.AccountListener;
import belnolor.belnolor.profile.adapters.PaymentMethodsAdapter;
import belnolor.belnolor.profile.adapters.ProfileTaxNumbersAdapter;
import belnolor.belnolor.profile.dtos.PaymentMethod_DTO;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.profile.dtos.TaxNumber;
import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.utils.BaseFragment;
import belnolor.belnolor.utils.ViewUtils;
import belnolor.belnolor.utils.helper_recyclerView.OnStartDragListener;

public class ProfilePaymentFragment extends BaseFragment implements OnStartDragListener, AccountListener
{

    private TextView addPaymentMethodTV;
    private TextView addTaxNumberTV;
    private RecyclerView paymentMethodsRV;
    private RecyclerView taxNumbersRV;
    /**
     * Host activity, cast in onAttach; it handles every add, click, delete and back action on this
     * screen.
     */
    private AccountListener callBack;

    private List<TaxNumber> taxNumbers;
    /**
     * onStartDrag starts a drag only when this is non-null.
     */
    private ItemTouchHelper mItemTouchHelper;
    private ProfileTaxNumbersAdapter adapter;

    private static final String TAG = "ProfilePaymentFragment";
    private FirebaseFirestore db;
    private List<PaymentMethod_DTO> paymentMethods;
    /**
     * Reused for every document in the payment-method loop. It is reassigned per document and set
     * to null when mapping fails, so that document is skipped.
     */
    private Payment_Method_Firebase paymentMethodFirebase = new Payment_Method_Firebase();
    /**
     * type and acquirers hold the values of the most recently clicked payment method.
     */
    private int type;
    private Object acquirers;
    public static String SETTINGS_PREFS = "settingsPreferences";
    public static String VALIDATE_CARD = "validate_card";

    public static String DEBUG_KEY = "debug";
    private boolean useDev = false;
    public static String ID_EXTRA = "id";
    private static int REQUEST_FOR_ACTIVITY_CODE = 0x03;
    /**
     * Set to true when an MB Way (type 0) entry is clicked.
     */
    private boolean existsMBWay = false;
    private Toolbar toolbar;
    private FirebaseAnalytics mFirebaseAnalytics;

    public ProfilePaymentFragment() {
    }

    @Override
    public boolean onBackPressed() {
        // Keeps the stable fullscreen layout but drops the light-status-bar flag set in
        // onViewCreated, before the base class handles the back press.
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        return super.onBackPressed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_profile_payment, container, false);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_left_arrow_purple));
        // Back navigation is delegated to the host's onAccountClick rather than run as a fragment
        // transaction here.
        toolbar.setNavigationOnClickListener(v -> {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            callBack.onAccountClick();
        });
        db = FirebaseFirestore.getInstance();
        // Analytics is created only when a context is available, which is why each click handler
        // checks it for null before logging.
        if (getContext() != null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        LinearLayoutManager productsLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

                paymentMethodsRV = (RecyclerView) view.findViewById(R.id.paymentMethodsRV);
                paymentMethodsRV.setLayoutManager(productsLayoutManager);
                paymentMethodsRV.setHasFixedSize(true);
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
                dividerItemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.shape_rv_divider));
                paymentMethodsRV.addItemDecoration(dividerItemDecoration);

        LinearLayoutManager taxNumbersLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        taxNumbersRV = (RecyclerView) view.findViewById(R.id.taxNumbersRV);
        taxNumbersRV.setLayoutManager(taxNumbersLayoutManager);
        taxNumbersRV.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration1 = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration1.setDrawable(getContext().getResources().getDrawable(R.drawable.shape_rv_divider));
        taxNumbersRV.addItemDecoration(dividerItemDecoration1);
        // Passes this fragment as the drag listener, so drags from tax-number rows reach
        // onStartDrag.
        setTaxNumbersAdapter(this);

        addTaxNumberTV = (TextView) view.findViewById(R.id.addTaxNumberTV);
        addTaxNumberTV.setOnClickListener(v -> {
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent("addTaxNumber_click", new Bundle());
            }
            callBack.onAddTaxNumber();
        });
        addPaymentMethodTV = (TextView) view.findViewById(R.id.addPaymentMethodTV);
        addPaymentMethodTV.setOnClickListener(v -> {
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent("addPaymentMethod_click", new Bundle());
            }
            callBack.onAddPaymentMethod();
        });

        setPaymentMethodsAdapter();

        return view;
    }

    /**
     * Each call starts a fresh list before the query, so entries from an earlier load are not
     * carried over. Results arrive asynchronously and fill the list and the adapter inside the
     * callback.
     */
    public void setPaymentMethodsAdapter() {
        paymentMethods = new ArrayList<>();

        Firebase_DAL.getInstance().getAllPaymentMethods(FirebaseAuth.getInstance().getCurrentUser().getUid(), task -> {
            if (task.isSuccessful()) {
                for (DocumentSnapshot doc : task.getResult()) {
                    Log.d(TAG, "PaymentMethod onComplete: " + doc.getId() + " => " + doc.getData());
                    try {
                        // If mapping throws, the catch sets the object to null and the finally
                        // block skips the document.
                        paymentMethodFirebase = doc.toObject(Payment_Method_Firebase.class);
                    } catch (Exception e) {
                        Log.d("Error", "Document not found");
                        paymentMethodFirebase = null;
                    } finally {
                        if (paymentMethodFirebase != null) {
                        // Only MB Way methods and cards with acquirer "2" are listed
                        paymentMethodFirebase.setId(doc.getId());
                        // For example, a type 0 entry is listed whatever its acquirers are. A type
                        // 1 entry with acquirers {"2": ...} is listed, while one holding only
                        // {"1": ...} is dropped.
                        if (paymentMethodFirebase.getType() == 0 || (paymentMethodFirebase.getAcquirers() != null && paymentMethodFirebase.getAcquirers().containsKey("2")))
                            paymentMethods.add(new PaymentMethod_DTO(paymentMethodFirebase, ViewUtils.getCreditCardResourceId(paymentMethodFirebase), false));
                        }
                    }
                }
                // In both branches the add button stays visible; when nothing passed the filter,
                // the list is hidden as well.
                if (paymentMethods.isEmpty()) {
                    paymentMethodsRV.setVisibility(View.GONE);
                    addPaymentMethodTV.setVisibility(View.VISIBLE);
                } else {
                    PaymentMethodsAdapter adapter = new PaymentMethodsAdapter(paymentMethods, (item) -> {
                        // item is a position in paymentMethods, the same list given to the
                        // adapter.
                        type = paymentMethods.get(item).getFirebaseObject().getType();
                        acquirers = paymentMethods.get(item).getFirebaseObject().getAcquirers();
                        if (type == 1) {
                            // The filter above guarantees that a listed type 1 entry has a "2"
                            // acquirer. These casts expect the acquirers map and its "2" entry to
                            // be HashMaps and validThru to be a String.
                            HashMap<String, Object> acquirersValues = (HashMap<String, Object>) acquirers;
                            HashMap<String, Object> gatewayAcquirerFromMap = (HashMap<String, Object>) acquirersValues.get("2");
                            String validThru = (String) gatewayAcquirerFromMap.get("validThru");
                            // A card click asks the host to delete that document id, passing its
                            // validThru.
                            callBack.DeletePaymentMethod(paymentMethods.get(item).getFirebaseObject().getId(), validThru);
                        } else if (type == 0) {
                            existsMBWay = true;
                            callBack.onPaymentMethodClicked(paymentMethods.get(item).getFirebaseObject().getId());
                        }
                    });

                    paymentMethodsRV.setAdapter(adapter);
                    addPaymentMethodTV.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void setTaxNumbersAdapter(OnStartDragListener mCallback) {
        taxNumbers = new ArrayList<>();
        Firebase_DAL.getInstance().getAllTaxNumbers(FirebaseAuth.getInstance().getCurrentUser().getUid(), task -> {
            // The result is ignored once the fragment has no activity, for example after it is
            // detached before the query returns.
            if (getActivity() != null && getActivity().getApplicationContext() != null) {
                if (task.isSuccessful()) {
                    for (DocumentSnapshot doc : task.getResult()) {
                        Log.d(TAG, "onComplete: " + doc.getId() + " => " + doc.getData());
                        TaxNumber taxNumber = new TaxNumber();
                        try {
                            taxNumber = doc.toObject(TaxNumber.class);
                        } catch (Exception e) {
                            // Fall back to reading the fields by hand
                            Map<String, Object> taxNumberMap = doc.getData();
                            // String.valueOf turns a missing name or number into the text "null".
                            // preferred defaults to false when the key is absent, and the cast
                            // expects a Boolean when it is present.
                            taxNumber = new TaxNumber(String.valueOf(taxNumberMap.get("name")), String.valueOf(taxNumberMap.get("number")), taxNumberMap.containsKey("preferred") ? (boolean) taxNumberMap.get("preferred") : false);
                        } finally {
                            // Runs for mapped and hand-built entries alike, giving each the
                            // document id so a click can report it.
                            taxNumber.setId(doc.getId());
                            taxNumbers.add(taxNumber);
                        }
                    }

                    // The adapter is kept in a field and gets this fragment's drag listener; a row
                    // click passes that tax number's id to the host.
                    this.adapter = new ProfileTaxNumbersAdapter(mCallback, taxNumbers
                            , (item) ->
                            callBack.onTaxNumberClicked(taxNumbers.get(item).getId()),
                            getContext());
                    taxNumbersRV.setAdapter(adapter);
                } else {
                    // On failure only a warning is logged, and no adapter is set on the list.
                    Log.w(TAG, "Error getting documents.", task.getException());
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement AccountListener fails at once, with a
        // message naming the context.
        try {
            callBack = (AccountListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AccountListener");
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        if (mItemTouchHelper != null) {
            mItemTouchHelper.startDrag(viewHolder);
        }
    }

    /**
     * This and the other AccountListener methods below have empty bodies; the screen's actions are
     * routed to callBack instead.
     */
    @Override
    public void onAccountClick() {

    }

    @Override
    public void onVehicles()
    {

    }

    @Override
    public void onVehicleClick(String item)
    {

    }

    @Override
    public void onTaxNumberClicked(String id) {

    }

    @Override
    public void onPaymentMethodClicked(String id) {

    }

    @Override
    public void onCreditsClick()
    {

    }

    @Override
    public void onCreditClick(Credit_DTO paymentMethod) {

    }

    @Override
    public void onPasses() {

    }

    @Override
    public void onOperators() {

    }

    @Override
    public void onEditProfile() {

    }

    @Override
    public void onDevChanged() {

    }

    @Override
    public void onNotifications() {

    }

    @Override
    public void onAddTaxNumber() {

    }

    @Override
    public void onSaveProfileClick(boolean checked) {

    }

    @Override
    public void onAddPaymentMethod() {

    }

    @Override
    public void onPaymentMethod() {

    }

    @Override
    public void DeletePaymentMethod(String firebaseId, String validThru) {

    }

    @Override
    public void addCreditCard() {

    }

    @Override
    public void onReminderClick(long reminderSelected) {

    }

    /**
     * Returns null, so no toolbar is available through this fragment as a listener.
     */
    @Override
    public Toolbar getToolBar() {
        return null;
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void showNoConnectionDialog() {

    }

    /**
     * Reports false whatever the connection state is.
     */
    @Override
    public boolean isWifiConnected() {
        return false;
    }
}
