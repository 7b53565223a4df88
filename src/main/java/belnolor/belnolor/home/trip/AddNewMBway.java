/*
 * Lets the user enter an MBWay phone number, either creating a new payment method or editing the
 * one whose id arrives in the "id" argument. The save item in the toolbar validates the number,
 * writes it into the Payment_Method_Firebase held in paymentMethod, and then updates it and pops
 * back, or adds it, logs an analytics event and replaces root_frame with ChoosePaymentMethod. A
 * booking or route (as JSON), or a pass or park checkout (as a Parcelable), may come in the
 * arguments and is handed on to ChoosePaymentMethod. The host context must implement
 * PaymentMethodListener, which onAttach enforces and the back and update paths call.
 */
package belnolor.belnolor.home.trip;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.PreferenceUtils;
import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.park.dto.ParkCheckout_DTO;
import belnolor.belnolor.listeners.PaymentMethodListener;
import belnolor.belnolor.profile.ProfileUtils;
import belnolor.belnolor.profile.dtos.PaymentMethod_DTO;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.routes.dto.Booking_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.travelCards.dal.dto.Checkout_DTO;
import belnolor.belnolor.utils.SimpleBottomSheetDialog;
import belnolor.belnolor.utils.Utils;

public class AddNewMBway extends Fragment {
    private LocalBroadcastManager broadcaster;

    private static final String TAG = "PaymentMethodFragment";

    public static String EXTRA_ORIGIN_INTENT = "origin";
    public static String ID_EXTRA = "id";
    public static String ORIGIN_PROFILE = "originProfile";
    public static String ORIGIN_BUY = "originBuy";
    /**
     * Empty means a new method is being added; any other value is the stored id of the method
     * being edited, taken from the "id" argument.
     */
    private String paymentMethodId = "";
    /**
     * Acquirer fields for a new method, put under key "0" of the acquirers map and given
     * "phoneNumber" when saving.
     */
    HashMap<String, String> data = new HashMap<>();
    private TextView errorMsgTV;
    private EditText phoneET;
    private PaymentMethodListener mCallback;
    private Payment_Method_Firebase paymentMethod;
    private PaymentMethod_DTO paymentMethod_dto;
    private String phone;
    private SwitchCompat defSwitch;
    private Route_DTO route;
    private Booking_DTO booking;
    private Checkout_DTO passCheckout;
    private ParkCheckout_DTO parkCheckout;
    private MenuItem saveMenuItem;
    private Toolbar toolbar;
    private FirebaseAnalytics mFirebaseAnalytics;
    private ConstraintLayout containerPhoneLayout;
    /**
     * Set once a save is tried with an empty number and never reset here; it switches the field to
     * error styling on later typing and touches.
     */
    private boolean errorPhoneLayout = false;
    private ImageView deletePhoneIV;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View myView = inflater.inflate(R.layout.activity_add_new_mbway, container, false);

        if (getContext() != null)
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        if (getArguments() != null && getArguments().containsKey(ID_EXTRA)) {
            paymentMethodId = getArguments().getString(ID_EXTRA, "");
        }

        // Any origin other than ORIGIN_PROFILE drops the app bar's padding; with no origin
        // argument the padding is kept.
        if ((getArguments() != null && getArguments().containsKey(EXTRA_ORIGIN_INTENT))) {
            if (!(getArguments().getString(EXTRA_ORIGIN_INTENT).equals(ORIGIN_PROFILE))) {
                AppBarLayout root = myView.findViewById(R.id.appBarLayout1);
                root.setPadding(0, 0, 0, 0);
            }
        }

        // The DTO is created even when its JSON cannot be decoded
        if (getArguments().containsKey("routeAddMbwayBooking")) {
            // The instance initializer of this anonymous subclass runs decode on the JSON string
            // from the arguments while the DTO is being built.
            booking = new Booking_DTO() {
                {
                    try {
                        decode(new JSONObject(AddNewMBway.this.getArguments().getString("routeAddMbwayBooking")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        if (getArguments().containsKey("routeAddMbwayRoute")) {
            route = new Route_DTO() {
                {
                    try {
                        decode(new JSONObject(AddNewMBway.this.getArguments().getString("routeAddMbwayRoute")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        if (getArguments().containsKey("routeAddMbwayPass")) {
            // Pass and park checkouts arrive as Parcelables rather than JSON and are forwarded in
            // the same form.
            passCheckout = getArguments().getParcelable("routeAddMbwayPass");
        }

        if (getArguments().containsKey("routeAddMbwayPark")) {
            parkCheckout = getArguments().getParcelable("routeAddMbwayPark");
        }
        toolbar = myView.findViewById(R.id.toolbar);

        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.arrow_back_purple_eva));

        // Back pops this fragment immediately, then tells the host through
        // onAddPaymentMethodClose.
        toolbar.setNavigationOnClickListener(v -> {
            getFragmentManager().popBackStackImmediate();
            mCallback.onAddPaymentMethodClose();
        });

        errorMsgTV = myView.findViewById(R.id.errorMsgTV);
        phoneET = myView.findViewById(R.id.phoneET);

        deletePhoneIV = myView.findViewById(R.id.deletePhoneIV);

        containerPhoneLayout = myView.findViewById(R.id.containerPhoneLayout);
        TextView instructionTV = myView.findViewById(R.id.instructionTV);
        instructionTV.setVisibility(View.VISIBLE);
        instructionTV.setText(R.string.add_mbway_instruction);

        toolbar.inflateMenu(R.menu.save_menu);

        saveMenuItem = toolbar.getMenu().findItem(R.id.action_save);

        toolbar.setOnMenuItemClickListener(item -> {
            // Other menu items are consumed with true and do nothing.
            if (item.getItemId() != R.id.action_save) {
                return true;
            }
            phone = phoneET.getText().toString();
            // An empty number blocks the save: the error message and error border show, the delete
            // icon hides, focus and keyboard are dropped, and errorPhoneLayout is set.
            if (phone.isEmpty()) {
                errorMsgTV.setVisibility(View.VISIBLE);
                containerPhoneLayout.setBackgroundResource(R.drawable.shape_error_default);
                deletePhoneIV.setVisibility(View.GONE);
                errorPhoneLayout = true;
                phoneET.clearFocus();
                Utils.hideKeyboard(containerPhoneLayout, getContext());
                return false;
            }

            // When editing, paymentMethod stays null until the getPaymentMethod callback below
            // assigns it, so a save tapped before then is ignored.
            if (paymentMethod == null) {
                return false;
            }
            data.put("phoneNumber", phone);
            paymentMethod.setDetail(phoneET.getText().toString());

            // An id means the fetched method is updated; otherwise a new one is added and the flow
            // continues to method selection.
            if (!paymentMethodId.equals(""))
                updatePaymentMethod();
            else {
                addPaymentMethod();
                // The MBWay flag is stored as true right after the add is requested, without
                // waiting for its success callback.
                PreferenceUtils.saveMBWay(true, getContext());

                Bundle bundle = new Bundle();
                bundle.putString("where", "checkout");
                bundle.putString("method", "MBWay");
                // mFirebaseAnalytics is only set when a context existed in onCreateView.
                mFirebaseAnalytics.logEvent("paymentMethod_added", bundle);

                if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ChoosePaymentMethod chooseRouteFragment = new ChoosePaymentMethod();
                    Bundle args = new Bundle();
                    // Only the first non-null of booking, route, pass and park is forwarded, in
                    // that order; with both a booking and a route, only the booking reaches
                    // ChoosePaymentMethod.
                    if (booking != null)
                        args.putString("chooseRoutePaymentBooking", booking.getJSONObject().toString());
                    else if (route != null)
                        args.putString("chooseRoutePayment", route.getJSONObject().toString());
                    else if (passCheckout != null)
                        args.putParcelable("choosePassPayment", passCheckout);
                    else if (parkCheckout != null)
                        args.putParcelable("chooseParkPayment", parkCheckout);
                    chooseRouteFragment.setArguments(args);
                    ft.replace(R.id.root_frame, chooseRouteFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // Added to the back stack, so back from ChoosePaymentMethod returns to this
                    // form.
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }

            return false;
        });

        // Hides the keyboard once the phone field no longer has focus.
        View.OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
            if (!(phoneET.hasFocus())) {
                Utils.hideKeyboard(v, getContext());
            }
        };

        phoneET.setOnFocusChangeListener(focusChangeListener);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // After a failed save, typing swaps the error border for shape_error_textview and
                // brings back the delete icon.
                if (errorPhoneLayout) {
                    containerPhoneLayout.setBackgroundResource(R.drawable.shape_error_textview);
                    deletePhoneIV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        phoneET.addTextChangedListener(textWatcher);
        // Clearing the text also runs the text watcher above, so the error styling updates too.
        deletePhoneIV.setOnClickListener(view -> {
            phoneET.setText("");
        });

        // Returning false leaves the touch to the field's normal handling, so focus and cursor
        // placement still happen.
        phoneET.setOnTouchListener((view, motionEvent) -> {
            deletePhoneIV.setVisibility(View.VISIBLE);
            // The error border stays only while the error flag is set and the field is empty;
            // otherwise the focus style is used.
            if (errorPhoneLayout && phoneET.getText().toString().isEmpty())
                containerPhoneLayout.setBackgroundResource(R.drawable.shape_error_textview);
            else
                containerPhoneLayout.setBackgroundResource(R.drawable.form_state_focus);
            return false;
        });
        deletePhoneIV.setOnClickListener(view -> {
            phoneET.setText("");
        });

        // A new method gets acquirers {"0": data} and type 0, which AdapterRVChoosePaymentMethod
        // shows as MBWay; phone is still null here and the detail is set at save time.
        if (paymentMethodId.equals("")) {
            HashMap<String, HashMap<String, String>> acquirers = new HashMap<>();
            acquirers.put("0", data);

            paymentMethod = new Payment_Method_Firebase(acquirers, phone, 0);
        } else {

            // Fetched asynchronously for the signed-in user; if conversion throws, the empty
            // Payment_Method_Firebase made first is kept, and the finally block still sets its id
            // from the task and shows its detail.
            Firebase_DAL.getInstance().getPaymentMethod(FirebaseAuth.getInstance().getCurrentUser().getUid(), paymentMethodId, task -> {
                paymentMethod = new Payment_Method_Firebase();
                try {
                    paymentMethod = task.toObject(Payment_Method_Firebase.class);
                } catch (Exception e) {
                    Log.d("Exception Error", e.getLocalizedMessage());
                } finally {
                    paymentMethod.setId(task.getId());
                    phoneET.setText(paymentMethod.getDetail());
                }
            });
        }

        // For a new method the field starts focused, with the delete icon, focus border and a
        // forced soft keyboard.
        if (paymentMethodId.equals("")) {
            phoneET.requestFocus();
            deletePhoneIV.setVisibility(View.VISIBLE);

            containerPhoneLayout.setBackgroundResource(R.drawable.form_state_focus);
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }

        // The MBWay onboarding bottom sheet is shown under the tag "MBWayDialog" until
        // ProfileUtils reports it as seen.
        if (getContext() != null && !ProfileUtils.seenOnBoardingMBWay(getContext())) {
            SimpleBottomSheetDialog.newInstance(getString(R.string.mbway_dialog_title), getString(R.string.mbway_dialog_msg), getString(R.string.mbway_dialog_msg_key), getString(R.string.ok), getString(R.string.for_more_information_click_here), false).show(getChildFragmentManager(), "MBWayDialog");
        }

        return myView;
    }

    private void updatePaymentMethod() {
        // The write is requested and the fragment closes at once through onPaymentMethodSaved,
        // without waiting for the write to finish.
        Firebase_DAL.getInstance().updatePaymentMethod(FirebaseAuth.getInstance().getCurrentUser().getUid(), paymentMethod);
        onPaymentMethodSaved(paymentMethod);
    }

    private void addPaymentMethod() {
        // The phone number itself serves as the new method's id; it is copied to paymentMethod
        // only when the success callback runs.
        String methodId = paymentMethod.getDetail();

        Firebase_DAL.getInstance().addNewPaymentMethod(FirebaseAuth.getInstance().getCurrentUser().getUid(), methodId, paymentMethod, v -> {
            Log.d(TAG, "onSuccess: Payment method added with id: " + methodId);
            paymentMethod.setId(methodId);
        });
    }

    private void onPaymentMethodSaved(Payment_Method_Firebase paymentMethod) {
        // Without a fragment manager, neither the callback nor the pop happens.
        if (getFragmentManager() != null) {
            mCallback.onPaymentMethodAdded(paymentMethod);
            getFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement PaymentMethodListener fails here with a
            // ClassCastException naming the context.
            mCallback = (PaymentMethodListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement PaymentMethodListener");
        }

    }
}
