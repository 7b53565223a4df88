/*
 * Shows the signed-in user's payment options in a RecyclerView under a toolbar whose navigation
 * button pops the back stack. onCreateView inflates the layout, sets up the toolbar and the list,
 * then calls setPaymentMethodsAdapter, which asks Firebase_DAL for the user's stored payment
 * methods asynchronously. When that query succeeds, the kept methods are collected into
 * paymentMethodsList, a single credit-card entry is placed in paymentMethods, and a
 * PaymentCreditCardAdapter is attached. Clicks on that adapter go to the AccountListener host
 * captured in onAttach, which the fragment lifecycle runs before onCreateView.
 */
package belnolor.belnolor.profile;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.listeners.AccountListener;
import belnolor.belnolor.profile.adapters.PaymentCreditCardAdapter;
import belnolor.belnolor.profile.dtos.CreditCard_DTO;
import belnolor.belnolor.profile.dtos.PaymentMethod_DTO;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.utils.ViewUtils;

/**
 * Fragment to display payment methods available
 */
public class ProfilePaymentMethodFragment extends Fragment {
    private static final String TAG = "PaymentMethodFragment";
    private ItemTouchHelper mItemTouchHelper;
    public static final String ID_EXTRA = "extra";
    private Toolbar toolbar;
    private RecyclerView methodsRV;
    private AccountListener mCallback;
    private boolean useDev = false;
    /**
     * Starts false and is only ever set to true, in the query callback, when a kept method has
     * type 0.
     */
    private boolean MBwayExist = false;

    /**
     * List with all payment methods available to be presented
     */
    private ArrayList<CreditCard_DTO> paymentMethods;

    /**
     * List with all payments methods available in Firebase
     */
    private List<PaymentMethod_DTO> paymentMethodsList;
    private FirebaseFirestore db;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_payment_method, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // getSupportActionBar() can return null, so the back-arrow setup is skipped rather than
        // throwing.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
        }
        toolbar.setNavigationOnClickListener(v -> getParentFragmentManager().popBackStackImmediate());

        // With no arguments or no origin key, the app bar keeps the padding from the layout.
        if (getArguments() != null && getArguments().containsKey(PaymentMethodFragment.EXTRA_ORIGIN_INTENT)) {

            // Any origin other than ORIGIN_PROFILE zeroes the app bar padding, e.g. an origin of
            // ORIGIN_PROFILE leaves it unchanged.
            if (!getArguments().getString(PaymentMethodFragment.EXTRA_ORIGIN_INTENT).equals(PaymentMethodFragment.ORIGIN_PROFILE)) {
                AppBarLayout appBarLayout = view.findViewById(R.id.appBarLayout);
                appBarLayout.setPadding(0, 0, 0, 0);
            }
        }

        //initialize firestore db
        db = FirebaseFirestore.getInstance();

        //initialize layout manager
        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        //find RecyclerView in layout
        methodsRV = view.findViewById(R.id.methodsRV);
        //set the layout manager to the RecyclerView
        methodsRV.setLayoutManager(mLayoutManager);
        //for performance improvements
        methodsRV.setHasFixedSize(true);
        //set divider items
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.shape_rv_divider));
        methodsRV.addItemDecoration(dividerItemDecoration);



        // Called last so methodsRV already has its layout manager and divider when the adapter is
        // attached in the asynchronous callback.
        setPaymentMethodsAdapter();
        return view;
    }

    /**
     * Resets both lists and starts the Firestore query; the adapter is only set later inside the
     * callback, so the list is empty until the query returns.
     */
    private void setPaymentMethodsAdapter() {
        //create new payment methods list
        paymentMethods = new ArrayList<>();
        paymentMethodsList = new ArrayList<>();

        //get all payment methods available in user method from firebase
        Firebase_DAL.getInstance().getAllPaymentMethods(FirebaseAuth.getInstance().getCurrentUser().getUid(), new OnCompleteListener<QuerySnapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<QuerySnapshot> task) {
                        // On a failed query nothing is shown: no adapter is set and both lists
                        // stay empty.
                        if (task.isSuccessful()) {
                            for (QueryDocumentSnapshot document : task.getResult()) {
                                Log.d(TAG, "PaymentMethod onComplete: " + document.getId() + " => " + document.getData());
                                Payment_Method_Firebase payment_method_firebase_dto = new Payment_Method_Firebase();
                                // If toObject throws, the catch keeps the freshly constructed
                                // Payment_Method_Firebase and only gives it the document id, so
                                // the finally filter still runs on it.
                                try {
                                    payment_method_firebase_dto = document.toObject(Payment_Method_Firebase.class);
                                    payment_method_firebase_dto.setId(document.getId());
                                } catch (Exception e) {
                                    //deserialization failed, keep the empty payment method
                                    document.getData();
                                    payment_method_firebase_dto.setId(document.getId());
                                } finally {
                                    // A method is kept when its type is 0 or its acquirers map has
                                    // the key "2"; for example type 1 with acquirers {"2": ...} is
                                    // kept, while type 1 with null acquirers is dropped.
                                    if (payment_method_firebase_dto.getType() == 0 || (payment_method_firebase_dto.getAcquirers() != null && payment_method_firebase_dto.getAcquirers().containsKey("2")))
                                        paymentMethodsList.add(new PaymentMethod_DTO(payment_method_firebase_dto, ViewUtils.getCreditCardResourceId(payment_method_firebase_dto), false));


                                }

                            }

                            // getContext() is null if the fragment detached before the query
                            // returned, and getResources() below would then throw; the isEmpty
                            // check stops a second credit-card entry being appended to the same
                            // list.
                            if (getContext() != null && paymentMethods.isEmpty()) {

                                //check whether an MBWay method already exists
                                for (int i = 0; i < paymentMethodsList.size(); i++) {
                                    if (paymentMethodsList.get(i).getFirebaseObject().getType() == 0)
                                        MBwayExist = true;
                                }

                                //add credit card type
                                paymentMethods.add(new CreditCard_DTO(null,
                                        getResources().getString(R.string.credit_card),
                                        R.mipmap.icon_creditcard));

                                //actions for adapter
                                PaymentCreditCardAdapter.OnActionsListener onActionsListener = position -> {
                                    // The click is resolved by comparing the display name at the
                                    // clicked position, so the literal "MBWay" and the credit_card
                                    // string resource decide which host method is called.
                                    String clickedPayment = paymentMethods.get(position).getName();

                                    if (clickedPayment.equals("MBWay")) {
                                        mCallback.onPaymentMethodClicked("");

                                    } else if (clickedPayment.equals(getResources().getString(R.string.credit_card)))
                                        mCallback.addCreditCard();

                                };

                                // The adapter receives the same paymentMethods list the click
                                // listener reads, so positions from the adapter index straight
                                // into it.
                                PaymentCreditCardAdapter paymentCreditCarAdapter = new PaymentCreditCardAdapter(paymentMethods, getContext(), onActionsListener);
                                methodsRV.setAdapter(paymentCreditCarAdapter);
                            }
                        }
                    }
                }
        );

    }

    /**
     * Communication between this fragment and its corresponding activity
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stores the host as the AccountListener that click handling calls into; a host that does
        // not implement it fails here with a ClassCastException carrying a descriptive message.
        try {
            mCallback = (AccountListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement TaxNumberListener");
        }

    }
}
