/*
 * Shows a stored credit card read-only, with its last four characters and validity text taken from
 * the fragment arguments, and lets the user delete it. onAttach binds the host activity as the
 * PaymentMethodListener before onCreateView runs. The delete dialog's confirm path removes the
 * card for the signed-in user through Firebase_DAL, logs an analytics event, notifies the host and
 * pops this fragment off the parent back stack.
 */
package belnolor.belnolor.profile;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.listeners.PaymentMethodListener;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.Utils;

public class PaymentMethodCreditCardFragment extends Fragment {

    public static String EXTRA_ORIGIN_INTENT = "origin";
    public static String ORIGIN_PROFILE = "originProfile";
    public static String ORIGIN_BUY = "originBuy";

    public static String ID_EXTRA = "id";
    public static String VALIDATE_CARD = "validate_card";

    /**
     * These stay empty unless the arguments carry ID_EXTRA, so without it both text views show
     * nothing and the title keeps its layout default.
     */
    private String paymentMethodId = "";
    private String last_digits = "";
    private String validateCard = "";

    //UI Elements
    private Toolbar toolbar;
    private TextView creditTV;
    private TextView dateTV;
    private ConstraintLayout deleteLayout;

    private SwitchCompat defSwitch;

    private PaymentMethodListener mCallback;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(
                R.layout.activity_payment_method_credit_card_fragment, container, false);

        if(getContext() != null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        // VALIDATE_CARD is read only when ID_EXTRA is present, and defaults to an empty string
        // when absent.
        if(getArguments() != null && getArguments().containsKey(ID_EXTRA)) {
            //Get id extra from intent
            paymentMethodId = getArguments().getString(ID_EXTRA, "");
            Log.d("PAYMENT ID",paymentMethodId);
            validateCard = getArguments().getString(VALIDATE_CARD, "");
            Log.d("VALIDATE", validateCard);

            // Keeps the last four characters of the id for display: an id ending in 4242 shows
            // 4242. An id shorter than four characters makes substring throw
            // StringIndexOutOfBoundsException.
            last_digits = paymentMethodId.substring(paymentMethodId.length()-4);

            TextView title = view.findViewById(R.id.methodTV);
            title.setText(R.string.edit_card);
        }

        // init toolbar
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.arrow_back_purple_eva));
        // Back navigation only pops the parent back stack; unlike deletion, it does not notify the
        // host.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParentFragmentManager() != null) {
                    getParentFragmentManager().popBackStackImmediate();
                }
            }
        });

        creditTV = view.findViewById(R.id.creditTV);
        dateTV = view.findViewById(R.id.dateTV);

        creditTV.setText(last_digits);
        dateTV.setText(validateCard);

        //Add button to delete payment method when editing
        deleteLayout = view.findViewById(R.id.deleteLayout);

        // Deletion is offered whether or not an id was passed, and the keyboard is hidden before
        // the confirmation dialog opens.
        deleteLayout.setOnClickListener(v -> {
            if (getContext() != null) {
                Utils.hideKeyboard(v, getContext());
            }

            DialogUtils.showDefaultDangerDialog(getContext(),
                    getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                        @Override
                        public void onPositiveClick() {
                            // No completion callback is passed, so the event, host notification
                            // and pop below run right after the request is issued, without waiting
                            // for its result.
                            Firebase_DAL.getInstance().deletePaymentMethod(
                                    FirebaseAuth.getInstance().getCurrentUser().getUid(),
                                    paymentMethodId
                            );

                            //GA
                            Bundle bundle = new Bundle();
                            bundle.putString("method", "Credit Card");
                            mFirebaseAnalytics.logEvent("paymentMethod_deleted", bundle);

                            // The host callback runs before the pop, while this fragment is still
                            // attached.
                            if (getParentFragmentManager() != null) {
                                //Call callback to profile
                                mCallback.onPaymentMethodDeleted();
                                //When finish close fragment
                                getParentFragmentManager().popBackStackImmediate();
                            }
                        }

                        @Override
                        public void onNegativeClick() {
                        }
                    }, getString(R.string.delete_payment_method), getString(R.string.delete_payment_method_msg),
                    getString(R.string.delete), getString(R.string.cancel), false, false);
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //Make sure the parent activity implements these methods
        try {
            // Fails at attach time with a message naming the host if it does not implement
            // PaymentMethodListener, since the delete confirmation calls mCallback without a null
            // check.
            mCallback = (PaymentMethodListener) context;
        }
        catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() +
                    " must implement PaymentMethodListener");
        }
    }
}
