/*
 * Hosts an account screen that lists the signed-in user's payment methods and tax numbers, both
 * loaded from Firestore through Firebase_DAL. Tapping an entry or an add link swaps an edit or add
 * fragment into root_frame_account on the back stack, and those fragments report back through the
 * listener callbacks, which reload the affected list or close the activity. The intent action
 * carries the entry mode: "addCreditCard" and "addCreditCardCheckout" open card capture at once
 * and make back or close finish the activity, and checkout mode also returns RESULT_OK after a
 * card is added. onResume and onPause pair the connectivity receiver registration and track
 * whether fragment state is saved, so a back-stack pop can wait until the next resume. A terms
 * check runs on each resume before the payment-provider sheet is offered.
 */
package belnolor.belnolor.home.navigation;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.payment.AddCreditCardFragment;
import belnolor.belnolor.listeners.AccountListener;
import belnolor.belnolor.listeners.PaymentMethodListener;
import belnolor.belnolor.listeners.TaxNumberListener;
import belnolor.belnolor.onBoarding.termsConditions.AcceptTermsActivity;
import belnolor.belnolor.profile.MBWayInfoActivity;
import belnolor.belnolor.profile.PaymentMethodCreditCardFragment;
import belnolor.belnolor.profile.PaymentMethodFragment;
import belnolor.belnolor.profile.ProfileFragment;
import belnolor.belnolor.profile.ProfilePaymentFragment;
import belnolor.belnolor.profile.ProfilePaymentMethodFragment;
import belnolor.belnolor.profile.TaxNumberFragment;
import belnolor.belnolor.profile.adapters.PaymentMethodsAdapter;
import belnolor.belnolor.profile.adapters.ProfileTaxNumbersAdapter;
import belnolor.belnolor.profile.dtos.PaymentMethod_DTO;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.profile.dtos.TaxNumber;
import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.SimpleBottomSheetDialog;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;
import belnolor.belnolor.utils.ViewUtils;
import belnolor.belnolor.utils.helper_recyclerView.OnStartDragListener;

/**
 * Implements several listener interfaces; many of their callbacks are empty here, and only
 * payment-method, tax-number, terms, bottom-sheet and connectivity events change this screen.
 */
public class PaymentActivity extends PickActivity implements OnStartDragListener, AccountListener, TaxNumberListener,
        PaymentMethodListener, SimpleBottomSheetDialog.SimpleBottomSheetListener,
        NewPaymentProviderBottomSheetDialog.PaymentProviderListener {

    /**
     * Log tag used by both the payment method and tax number loaders.
     */
    private static final String TAG = "ProfilePaymentFragment";

    private static int REQUEST_FOR_ACTIVITY_CODE = 3;

    /**
     * Replaced on each load; the adapter and its click handler read this same field, so click
     * positions index into it.
     */
    private List<PaymentMethod_DTO> paymentMethods;
    private Payment_Method_Firebase paymentMethodFirebase = new Payment_Method_Firebase(); //saves the last payment method

    private RecyclerView taxNumbersRV;
    private ProfileTaxNumbersAdapter adapter;
    /**
     * Filled by the tax number query callback; the click handler reads ids from it by adapter
     * position.
     */
    private List<TaxNumber> taxNumbers;


    private RecyclerView paymentMethodsRV;
    private TextView addTaxNumberTV;
    private TextView addPaymentMethodTV;

    /**
     * Set from the tapped payment method just before its edit fragment opens, together with
     * acquirers below.
     */
    private int type;
    private Object acquirers;

    private boolean existsMBWay = false;
    private Toolbar toolbar;

    private FirebaseFirestore db;
    private FirebaseAnalytics mFirebaseAnalytics;
    private boolean useDev = false;
    public static String VALIDATE_CARD = "validate_card";
    public static String ID_EXTRA = "id";
    public static String SETTINGS_PREFS = "settingsPreferences";
    public static String DEBUG_KEY = "debug";
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Starts true, so isWifiConnected reports connected until a check finds otherwise; it covers
     * mobile data as well as Wi-Fi.
     */
    private boolean isConnected = true;

    /**
     * Receiver that listens for connectivity changes
     * via ConnectivityManager
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            // Each connectivity broadcast re-evaluates the connection state.
            checkConnection();
        }
    };

    /**
     * Treats the device as online when either the mobile or the Wi-Fi network reports CONNECTED.
     * While offline it schedules itself again every 5000 ms on the calling thread's looper, so
     * isConnected can flip back to true even without a new broadcast. Any exception thrown while
     * querying is printed and leaves isConnected unchanged.
     */
    private void checkConnection()
    {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // ARE WE CONNECTED TO THE NET
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED ||
                    connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                // Only a transition from offline to online is logged.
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
     * Keeps registration and unregistration paired, since unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    private boolean isConnectionReceiverRegistered = false;

    /**
     * True between onPause and onResume; payment method back-stack pops are postponed while it is
     * set.
     */
    boolean mIsStateAlreadySaved = false;
    /**
     * Set when a payment method is added while state is saved; onResume then performs the
     * postponed pop.
     */
    boolean mPendingShowDialog = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_profile_payment);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        final View view = findViewById(R.id.root_frame_account);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(PaymentActivity.this, R.color.whiteColor, view);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The up button shows a close icon, and onOptionsItemSelected finishes the activity
            // when it is tapped.
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }

        db = FirebaseFirestore.getInstance();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        LinearLayoutManager pRVLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        paymentMethodsRV = (RecyclerView) findViewById(R.id.paymentMethodsRV);
        paymentMethodsRV.setLayoutManager(pRVLayoutManager);
        paymentMethodsRV.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_rv_divider));
        paymentMethodsRV.addItemDecoration(dividerItemDecoration);

        LinearLayoutManager tRVLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        taxNumbersRV = (RecyclerView) findViewById(R.id.taxNumbersRV);
        taxNumbersRV.setLayoutManager(tRVLayoutManager);
        taxNumbersRV.setHasFixedSize(true);
        DividerItemDecoration dividerItemDecoration2 = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        dividerItemDecoration2.setDrawable(getResources().getDrawable(R.drawable.shape_rv_divider));
        taxNumbersRV.addItemDecoration(dividerItemDecoration2);

        // Passes this activity as the drag listener, whose onStartDrag is empty.
        setTaxNumbersAdapter(this);

        addTaxNumberTV = findViewById(R.id.addTaxNumberTV);
        // Each add link replaces the whole root frame with a fragment and records it under a
        // back-stack name, so back returns to the lists.
        addTaxNumberTV.setOnClickListener(v -> {
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent("addTaxNumber_click", new Bundle());
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.root_frame_account, new TaxNumberFragment());
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack("editTaxNumber");
            transaction.commit();
        });

        addPaymentMethodTV = findViewById(R.id.addPaymentMethodTV);
        addPaymentMethodTV.setOnClickListener(v -> {
            if (mFirebaseAnalytics != null) {
                mFirebaseAnalytics.logEvent("addPaymentMethod_click", new Bundle());
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.root_frame_account, new ProfilePaymentMethodFragment());
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.addToBackStack("showPaymentMethods");
            transaction.commit();
        });

        // Loads payment methods right away; the current user's uid is read without a null check,
        // so a signed-in user is a precondition.
        setPaymentMethodsAdapter();

        // When launched in an add-card mode, the activity goes straight to card capture on top of
        // the lists.
        if (getIntent().getAction() != null && (getIntent().getAction().equals("addCreditCard") ||
                getIntent().getAction().equals("addCreditCardCheckout"))) {
            addCreditCard();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fragment transactions are allowed again from this point.
        mIsStateAlreadySaved = false;

        // Completes the pop that onPaymentMethodAdded deferred because state had already been
        // saved.
        if (mPendingShowDialog) {
            mPendingShowDialog = false;
            getSupportFragmentManager().popBackStackImmediate();
        }

        // Registered on every resume and unregistered in onPause, so broadcasts only arrive while
        // the screen is in the foreground.
        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            Utils.compatRegisterReceiver(this, receiver, intentFilter, false);
        }

        // isTermsOk comes from PickActivity and reports one of three outcomes through
        // TermsListener.
        isTermsOk(new TermsListener() {
            @Override
            public void accepted() {
                // Only for a signed-in user: old credit cards are checked and cleaned first, and
                // the payment-provider sheet is shown from that call's completion callback.
                if (FirebaseAuth.getInstance().getCurrentUser() != null)
                    Firebase_DAL.getInstance().checkAndCleanOldCreditCards(
                            FirebaseAuth.getInstance().getCurrentUser().getUid(),
                            () -> NewPaymentProviderBottomSheetDialog.newInstance()
                                    .show(getSupportFragmentManager(), "PaymentProvider"));
            }

            @Override
            public void pending() {
                SharedPreferences prefs = getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(ProfileFragment.DISMISSED_TERMS_KEY, false);//did not accept current terms
                // commit writes synchronously, so the flag is stored before the terms screen
                // starts.
                editor.commit();

                showTerms();
            }

            @Override
            public void rejected() {
                showTerms();
            }
        });
    }

    private void showTerms() {
        // Request code 501 is matched in onActivityResult, where a cancelled terms screen finishes
        // this activity; any other result keeps it open.
        Intent check = new Intent(this, AcceptTermsActivity.class);
        startActivityForResult(check, 501);
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Marks state as saved so onPaymentMethodAdded defers popBackStackImmediate, which throws
        // IllegalStateException after onSaveInstanceState.
        mIsStateAlreadySaved = true;

        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            unregisterReceiver(receiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }




    /**
     * Replaces the list before the asynchronous query, fills it in the completion callback, then
     * rebuilds the adapter. A failed task leaves the field empty and the existing adapter
     * untouched.
     */
    public void setPaymentMethodsAdapter() {
        paymentMethods = new ArrayList<>();

        Firebase_DAL.getInstance().getAllPaymentMethods(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                task -> {
                    if (task.isSuccessful()) {
                        boolean isMbWay = false;
                        // isMbWay becomes true once any document has acquirers and type 0.
                        for (QueryDocumentSnapshot document : task.getResult()) {
                            Log.d(TAG, "PaymentMethod onComplete: " + document.getId() + " => " + document.getData());
                            try {
                                if (!(document.getData().get("acquirers") == null)){
                                    //MBWAY
                                    if (Integer.parseInt(String.valueOf(document.getData().get("type"))) == 0) {
                                        isMbWay = true;
                                    }
                                }
                                paymentMethodFirebase = document.toObject(Payment_Method_Firebase.class);
                            } catch (Exception e) {
                                Log.d("Error", "Document not found");
                            } finally {
                                // falls back to the previously read payment method when parsing fails
                                paymentMethodFirebase.setId(document.getId());

                                // Keeps MB WAY entries (type 0) and any entry with an acquirer
                                // under key "2". A type 1 card can only pass through that key, so
                                // the click handler can read validThru from it.
                                if (this.paymentMethodFirebase.getType() == 0 ||
                                        (paymentMethodFirebase.getAcquirers() != null &&
                                                paymentMethodFirebase.getAcquirers().containsKey("2"))) {
                                    PaymentMethod_DTO payment = new PaymentMethod_DTO(
                                            paymentMethodFirebase,
                                            ViewUtils.getCreditCardResourceId(paymentMethodFirebase), false);
                                    paymentMethods.add(payment);
                                }
                            }

                        }
                        // When an MB WAY entry with acquirers exists, entries without acquirers
                        // are deleted in Firestore and dropped locally. i-- keeps the index on the
                        // element that shifted into the removed slot: for [A without acquirers,
                        // B], i=0 removes A, i goes to -1 then back to 0, and B is checked next.
                        for (int i = 0; i < paymentMethods.size(); i++) {
                            if (paymentMethods.get(i).getFirebaseObject().getAcquirers() == null && isMbWay) {
                                Firebase_DAL.getInstance().deletePaymentMethod(FirebaseAuth.getInstance().getCurrentUser().getUid(),
                                        paymentMethods.get(i).getFirebaseObject().getId());
                                paymentMethods.remove(paymentMethods.get(i));
                                i--;
                            }
                        }


                        // The add link stays visible in both branches, so another method can
                        // always be added.
                        if (paymentMethods.isEmpty()) {
                            paymentMethodsRV.setVisibility(View.GONE);
                            addPaymentMethodTV.setVisibility(View.VISIBLE);
                        } else {
                            paymentMethodsRV.setVisibility(View.VISIBLE);

                            PaymentMethodsAdapter adapter = new PaymentMethodsAdapter(paymentMethods, item -> {
                                // Ignores positions at or past the list size.
                                if (!(paymentMethods.size() <= item)) {
                                    // Types other than 1 and 0 open nothing.
                                    type = paymentMethods.get(item).getFirebaseObject().getType();
                                    acquirers = paymentMethods.get(item).getFirebaseObject().getAcquirers();

                                    // credit card
                                    if (type == 1) {
                                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                        PaymentMethodCreditCardFragment newFragment = new PaymentMethodCreditCardFragment();
                                        Bundle bundle = new Bundle();
                                        // The id and card expiry are passed under
                                        // ProfilePaymentFragment's keys.
                                        bundle.putString(ProfilePaymentFragment.ID_EXTRA, paymentMethods.get(item).getFirebaseObject().getId());
                                        bundle.putString(ProfilePaymentFragment.VALIDATE_CARD,
                                                paymentMethods.get(item).getFirebaseObject().getAcquirers().get("2").get("validThru"));
                                        newFragment.setArguments(bundle);
                                        transaction.replace(R.id.root_frame_account, newFragment, null);
                                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                        transaction.addToBackStack("editPaymentMethod");
                                        transaction.commit();
                                    } else if (type == 0) {
                                        // MB WAY
                                        existsMBWay = true;

                                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                        PaymentMethodFragment newFragment = new PaymentMethodFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putString(PaymentMethodFragment.ID_EXTRA, paymentMethods.get(item).getFirebaseObject().getId());
                                        newFragment.setArguments(bundle);
                                        transaction.replace(R.id.root_frame_account, newFragment, null);
                                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                        transaction.addToBackStack("editPaymentMethod");
                                        transaction.commit();
                                    }
                                }

                            });
                            paymentMethodsRV.setAdapter(adapter);
                            addPaymentMethodTV.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    /**
     * Clears the list, then loads at once for a signed-in user or registers an auth state listener
     * that loads once a non-null user appears.
     */
    private void setTaxNumbersAdapter(final OnStartDragListener listener) {

        taxNumbers = new ArrayList<>();

        if (FirebaseAuth.getInstance().getCurrentUser() != null)
            getAllTaxNumbers(listener, null);

        else
            FirebaseAuth.getInstance().addAuthStateListener(new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                    final FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null)
                        getAllTaxNumbers(listener, user);
                }
            });

    }

    /**
     * An explicit user comes from the auth listener, and null means the current user is read
     * instead. Documents that fail to map to TaxNumber are rebuilt from their raw fields and
     * written back. If none is preferred, the first entry is marked preferred in memory only.
     */
    private void getAllTaxNumbers(final OnStartDragListener listener, final FirebaseUser user){
        Firebase_DAL.getInstance().getAllTaxNumbers(user == null ?
                        FirebaseAuth.getInstance().getCurrentUser().getUid() :
                        user.getUid(),
                task -> {
                    if (task.isSuccessful()) {

                        boolean hasPreferred = false;

                        for (QueryDocumentSnapshot document : task.getResult()) {
                            Log.d(TAG, "onComplete: " + document.getId() + " => " + document.getData());

                            TaxNumber taxNumber = new TaxNumber();

                            try{
                                taxNumber = document.toObject(TaxNumber.class);
                            }catch (Exception e){
                                // Fallback parse: name and number go through String.valueOf, so a
                                // missing field becomes the text "null"; preferred counts only
                                // when the key exists and holds true.
                                final Map<String, Object> object = document.getData();

                                if(object.containsKey("preferred") && (Boolean) object.get("preferred"))
                                    hasPreferred = true;

                                taxNumber = new TaxNumber(String.valueOf(object.get("name")),
                                        String.valueOf(object.get("number")),
                                        object.containsKey("preferred") && (Boolean) object.get("preferred"));

                                taxNumber.setId(document.getId());
                                // Persists the rebuilt values under the same user id used for the
                                // query.
                                Firebase_DAL.getInstance().updateTaxNumber(
                                        user == null ?
                                                FirebaseAuth.getInstance().getCurrentUser().getUid() :
                                                user.getUid(), taxNumber);
                            }finally {
                                // Runs on both paths, so the id is set and the entry is added
                                // whether or not mapping succeeded.
                                if(taxNumber.isPreferred())
                                    hasPreferred = true;
                                taxNumber.setId(document.getId());
                                taxNumbers.add(taxNumber);
                            }

                        }

                        // Example: three numbers with none preferred; the first is flagged
                        // preferred locally and firstisPreferredUpdate becomes true.
                        if(!taxNumbers.isEmpty() && !hasPreferred){
                            taxNumbers.get(0).setIsPreferred(true);
                        }

                        final boolean firstisPreferredUpdate = !hasPreferred;

                        adapter = new ProfileTaxNumbersAdapter(listener,
                                taxNumbers,
                                position -> {

                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    TaxNumberFragment newFragment = new TaxNumberFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putString(TaxNumberFragment.ID_EXTRA, taxNumbers.get(position).getId());
                                    // Only the first entry, and only when it was promoted in
                                    // memory, gets PREFERRED_EXTRA set to true.
                                    if(position == 0 && firstisPreferredUpdate) bundle.putBoolean(TaxNumberFragment.PREFERRED_EXTRA, true);
                                    newFragment.setArguments(bundle);
                                    transaction.replace(R.id.root_frame_account, newFragment, null);
                                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                                    transaction.addToBackStack("editTaxNumber");
                                    transaction.commit();
                                }, PaymentActivity.this);

                        taxNumbersRV.setAdapter(adapter);
                    } else {
                        Log.w(TAG, "Error getting documents.", task.getException());
                    }
                });
    }

    /**
     * INTERFACES IMPLEMENTATION
     */

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {

    }

    /**
     * The tax ID, delete and dev callbacks are no-ops on this screen.
     */
    @Override
    public void getTaxID(String name, String number, String isPreferred, boolean changed) {

    }

    @Override
    public void noUseTaxID(boolean useTaxID) {

    }

    @Override
    public void DeletePaymentMethod(String name, String id) {

    }

    /**
     * Reloads the list from Firestore after a deletion.
     */
    @Override
    public void onPaymentMethodDeleted() {
        setPaymentMethodsAdapter();
    }

    @Override
    public void onDevChanged() {

    }

    /**
     * NEW BOTTOM SHEET CLICK
     */
    @Override
    public void onNegativeClick(){
        // The negative action of the bottom sheet opens the MB WAY info screen with a slide-up
        // animation.
        Intent intent = new Intent(this, MBWayInfoActivity.class);
        ActivityOptions options = ActivityOptions.makeCustomAnimation(this,
                R.anim.slide_up_faster,
                R.anim.fade_none);
        startActivity(intent, options.toBundle());
    }

    @Override
    public void onPositiveClick() {

    }

    @Override
    public void onAddCreditCard() {

        // Sets an action that is neither add-card mode, so back and close keep the activity open.
        // onPaymentMethodAdded sees the non-null action, skips its pop, then clears it and
        // reloads.
        getIntent().setAction("addCreditCardPayment");
        addCreditCard();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 501) {
            if (resultCode == RESULT_CANCELED)
                finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPaymentMethodAdded(Payment_Method_Firebase paymentMethodFirebase) {
        // With no entry mode set, the add fragment is popped now, or on the next onResume if state
        // is already saved.
        if (getIntent().getAction() == null) {
            if (mIsStateAlreadySaved) {
                mPendingShowDialog = true;
            } else {
                getSupportFragmentManager().popBackStackImmediate();
            }
        }
        // Checkout mode returns RESULT_OK to the caller and closes. Otherwise the mode is cleared
        // and the list reloaded; for example, action "addCreditCard" skips the pop, clears itself
        // and reloads.
        if (getIntent().getAction() != null && getIntent().getAction().equals("addCreditCardCheckout")) {
            setResult(RESULT_OK);
            finish();
        } else {
            this.getIntent().setAction(null);
            setPaymentMethodsAdapter();
        }
    }

    @Override
    public void onAddPaymentMethodClose() {
        // Closing the add flow ends the activity only in the two add-card modes; the action is
        // cleared either way.
        if (getIntent().getAction() != null && (getIntent().getAction().equals("addCreditCard") ||
                getIntent().getAction().equals("addCreditCardCheckout"))) {
            finish();
        }
        this.getIntent().setAction(null);
    }

    @Override
    public void onPaymentMethodClicked(String id) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        PaymentMethodFragment newFragment = new PaymentMethodFragment();
        // A null id opens the fragment without arguments.
        if (id != null) {
            Bundle bundle = new Bundle();
            bundle.putString(PaymentMethodFragment.ID_EXTRA, id);
            newFragment.setArguments(bundle);
        }
        transaction.replace(R.id.root_frame_account, newFragment, null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack("editPaymentMethod");
        transaction.commit();
    }

    @Override
    public void addCreditCard() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        AddCreditCardFragment newFragment = new AddCreditCardFragment();
        // The capture endpoint is the configured credit card URL plus "/captureCard", passed to
        // the fragment under "url".
        String url = getString(R.string.credit_card_url) + "/captureCard";
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        newFragment.setArguments(bundle);
        transaction.replace(R.id.root_frame_account, newFragment, null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // An unnamed back-stack entry, popped by onPaymentMethodAdded or by back.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public Toolbar getToolBar() {
        return toolbar;
    }

    @Override
    public void onBackPressed() {
        // In the add-card modes, back closes the activity without setting a result.
        if (getIntent().getAction() != null && (getIntent().getAction().equals("addCreditCard") ||
                getIntent().getAction() != null && getIntent().getAction().equals("addCreditCardCheckout"))) {
            finish();
        } else {
            // Otherwise RESULT_OK with hasBackPressed false is set before the default handling.
            // That handling pops a fragment if one is stacked and finishes the activity if not;
            // the result reaches a caller only once the activity finishes.
            Intent mIntent = new Intent();
            mIntent.putExtra("hasBackPressed", false);
            setResult(RESULT_OK, mIntent);
            getIntent().setAction(null);
            super.onBackPressed();
        }
    }

    /**
     * The account, profile, reminder and other navigation callbacks are not used here.
     */
    @Override
    public void onAccountClick() {

    }

    @Override
    public void onOperators() {

    }

    @Override
    public void onVehicles() {

    }

    @Override
    public void onPaymentMethod() {

    }

    @Override
    public void onNotifications() {

    }

    @Override
    public void onCreditsClick() {

    }

    @Override
    public void onEditProfile() {

    }

    @Override
    public void onPasses() {

    }

    @Override
    public void onNotNow() {

    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void onReminderClick(final long time) {

    }

    @Override
    public void onSaveProfileClick(boolean isUserCompanyFrota) {

    }

    @Override
    public void onTaxNumberClicked(String taxNumberID) {

    }

    @Override
    public void onCreditClick(Credit_DTO credit) {

    }

    @Override
    public void onVehicleClick(String id) {

    }

    @Override
    public void onAddPaymentMethod() {

    }

    @Override
    public void onAddTaxNumber() {

    }

    @Override
    public void onAddTaxNumberClose() {

    }







    /**
     * Returns the cached flag kept by checkConnection, which is true for mobile data as well as
     * Wi-Fi.
     */
    @Override
    public boolean isWifiConnected() {
        return isConnected;
    }

    @Override
    public void showNoConnectionDialog() {

        try{
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));

            // Back presses and outside taps cannot dismiss it; only the OK button closes it.
            alertDialogBuilder.setCancelable(false);

            alertDialogBuilder.setTitle(getString(R.string.no_wifi_title));
            alertDialogBuilder.setMessage(getString(R.string.no_wifi));
            alertDialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }catch (Exception e) {
            // Failures while building or showing the dialog are logged instead of propagated.
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    @Override
    public void onTaxNumberAdded() {
        // Pops the tax number fragment only when that is allowed; after state is saved the pop is
        // skipped rather than deferred, while the list still reloads.
        if(!getSupportFragmentManager().isStateSaved()) {
            getSupportFragmentManager().popBackStackImmediate();
        }
        setTaxNumbersAdapter(this);
    }

    @Override
    public void onTaxNumberDeleted() {
        // Reloads the tax numbers after a deletion, replacing the list and its adapter.
        setTaxNumbersAdapter(this);
    }
}
