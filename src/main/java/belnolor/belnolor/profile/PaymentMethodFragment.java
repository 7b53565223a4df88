/*
 * Adds or edits an MB WAY payment method identified by a phone number. Without a non-empty
 * ID_EXTRA it runs in add mode: a blank Payment_Method_Firebase is built, the field gets focus and
 * the keyboard, and an onboarding sheet may appear. Otherwise the stored method is fetched
 * asynchronously and its phone loaded into the field. Saving checks the field, copies the phone
 * into the method, writes it through Firebase_DAL and reports to the host PaymentMethodListener
 * before popping the back stack.
 */
package belnolor.belnolor.profile;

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

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;

import belnolor.belnolor.PreferenceUtils;
import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.listeners.PaymentMethodListener;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.SimpleBottomSheetDialog;
import belnolor.belnolor.utils.Utils;

public class PaymentMethodFragment extends Fragment {

    private static final String TAG = "PaymentMethodFragment";

    public static String EXTRA_ORIGIN_INTENT = "origin";
    public static String ORIGIN_PROFILE = "originProfile";
    public static String ORIGIN_BUY = "originBuy";

    public static String ID_EXTRA = "id";

    /**
     * Empty means add mode; every mode decision in onCreateView compares this against the empty
     * string.
     */
    private String paymentMethodId = "";

    //UI Elements
    private Toolbar toolbar;
    private EditText phoneET;
    private TextView errorMsgTV;
    private ConstraintLayout containerPhoneLayout;
    private ConstraintLayout deleteLayout;
    private ImageView deletePhoneIV;

    /**
     * Taken from the inflated toolbar menu, so saveButtonVisibility works only after onCreateView
     * has reached that point.
     */
    private MenuItem saveMenuItem;

    private String phone;

    private PaymentMethodListener mCallback;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * In add mode this is built directly in onCreateView; in edit mode it is assigned only when
     * the fetch callback runs, which replaces it wholesale.
     */
    private Payment_Method_Firebase paymentMethod;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Acquirer entries keyed by position: save puts the single data map under "0", so phone
     * 912345678 gives {"0": {"phoneNumber": "912345678"}}. Both maps are fields, so a second save
     * overwrites the same entries rather than adding new ones.
     */
    HashMap<String,HashMap<String,String>> acquirers = new HashMap<>();
    HashMap<String,String> data = new HashMap<>();

    //Error
    private boolean errorPhoneLayout = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(
                R.layout.fragment_add_edit_payment, container, false);

        if(getContext() != null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        }

        // An empty ID_EXTRA value leaves paymentMethodId empty and so behaves exactly like add
        // mode.
        if(getArguments() != null && getArguments().containsKey(ID_EXTRA)) {
            //Get id extra from intent
            paymentMethodId = getArguments().getString(ID_EXTRA, "");
        }

        //Remove app bar padding in payment where it shouldn't have
        if(getArguments() != null && getArguments().containsKey(EXTRA_ORIGIN_INTENT) &&
                !getArguments().getString(EXTRA_ORIGIN_INTENT).equals(ORIGIN_PROFILE)) {

            // Padding is removed whenever an origin other than ORIGIN_PROFILE is given, such as
            // ORIGIN_BUY. With no origin argument the layout padding stays.
            AppBarLayout appBarLayout = view.findViewById(R.id.appBarLayout1);
            appBarLayout.setPadding(0,0,0,0);

        }

        // init toolbar
        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.arrow_back_purple_eva));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops first, then tells the host the screen closed; this runs in edit mode as
                // well as add mode.
                getParentFragmentManager().popBackStackImmediate();
                mCallback.onAddPaymentMethodClose();
            }
        });

        // this is to track GA events
        firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        containerPhoneLayout = view.findViewById(R.id.containerPhoneLayout);
        phoneET = view.findViewById(R.id.phoneET);
        errorMsgTV = view.findViewById(R.id.errorMsgTV);
        deletePhoneIV = view.findViewById(R.id.deletePhoneIV);

        TextView instructionTV = view.findViewById(R.id.instructionTV);
        instructionTV.setVisibility(View.VISIBLE);
        instructionTV.setText(R.string.add_mbway_instruction);

        //ToolBar Menu
        toolbar.inflateMenu(R.menu.save_menu);
        //Save button of the menu
        saveMenuItem = toolbar.getMenu().findItem(R.id.action_save);

        // The listener returns false after handling action_save, and true for any other item id.
        toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_save:
                    //Check if all the EditText are filled before saving
                    phone = phoneET.getText().toString();
                    // Only emptiness is checked, so any non-empty text, including spaces alone, is
                    // accepted as the phone.
                    if (phone.isEmpty()) {
                        //Highlight via red form
                        errorMsgTV.setVisibility(View.VISIBLE);
                        containerPhoneLayout.setBackgroundResource(R.drawable.shape_error_default);
                        deletePhoneIV.setVisibility(View.GONE);
                        errorPhoneLayout = true;

                        // Clearing focus also fires the focus listener below, which hides the
                        // keyboard as well.
                        phoneET.clearFocus();
                        Utils.hideKeyboard(containerPhoneLayout, getContext());
                    } else {
                        // The phone becomes both the visible detail and the acquirer's phoneNumber
                        // before either write path reads the object.
                        paymentMethod.setDetail(phone);
                        data.put("phoneNumber", phone);
                        acquirers.put("0", data);
                        paymentMethod.setAcquirers(acquirers);

                        //Check if paymentMethodId is empty if no add payment method
                        //on the other hand edit
                        if (!paymentMethodId.equals("")) {
                            //Update payment method to firebase
                            updatePaymentMethod();
                        } else {
                            //Add payment method to firebase
                            addPaymentMethod();

                            // person has mbway associated
                            PreferenceUtils.saveMBWay(true, getContext());
                            //GA
                            Bundle bundle = new Bundle();
                            // The add event is tagged as coming from profile whatever
                            // EXTRA_ORIGIN_INTENT holds.
                            bundle.putString("where", "profile");
                            bundle.putString("method", "MBWay");
                            firebaseAnalytics.logEvent("paymentMethod_added", bundle);

                            //Call pm listener to update profile so that pm can appear
                            mCallback.onPaymentMethodAdded(paymentMethod);

                            //Send payment method to profile
                            getParentFragmentManager().popBackStackImmediate();
                        }
                    }
                    // In add mode the host is notified and the fragment popped right after the
                    // write is started, without waiting for addPaymentMethod's success callback;
                    // edit mode does the same through onPaymentMethodSaved.
                    return false;
            }
            return true;
        });

        // Hides the keyboard whenever the phone field loses focus.
        View.OnFocusChangeListener focusChangeListener = (v, hasFocus) -> {
            if (!phoneET.hasFocus()) {
                Utils.hideKeyboard(v, getContext());
            }
        };

        phoneET.setOnFocusChangeListener(focusChangeListener);

        TextWatcher textWatcher= new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once an empty save has set the error flag, any edit swaps the box to the
                // shape_error_textview background and restores the clear icon. The flag is never
                // reset to false here.
                if(errorPhoneLayout) {
                    //Remove error from box
                    containerPhoneLayout.setBackgroundResource(R.drawable.shape_error_textview);
                    deletePhoneIV.setVisibility(View.VISIBLE);
                }
            }
        };

        phoneET.addTextChangedListener(textWatcher);

        // A view keeps only one OnClickListener, so the listener set further down replaces this
        // one.
        deletePhoneIV.setOnClickListener(view13 -> phoneET.setText(""));

        // Returning false leaves the touch unconsumed, so the EditText still handles it itself;
        // the background depends on whether the error flag is set and the field is still empty.
        phoneET.setOnTouchListener((v, event) -> {
            deletePhoneIV.setVisibility(View.VISIBLE);

            if (errorPhoneLayout && phoneET.getText().toString().isEmpty()) {
                //Send field to error design
                containerPhoneLayout.setBackgroundResource(R.drawable.shape_error_textview);
            } else {
                containerPhoneLayout.setBackgroundResource(R.drawable.form_state_focus);
            }

            return false;
        });

        // Clearing the field also shows the save item. In edit mode this is the only shown path
        // that makes it visible again after onCreateView hides it.
        deletePhoneIV.setOnClickListener(v -> {
            phoneET.setText("");
            saveButtonVisibility(true);
        });

        //Add button to delete payment method when editing
        deleteLayout = view.findViewById(R.id.deleteLayout);

        //Only show delete when seeting on edit mode
        deleteLayout.setVisibility(paymentMethodId.equals("") ? View.GONE : View.VISIBLE);

        deleteLayout.setOnClickListener(v -> {
            if (getContext() != null) {
                Utils.hideKeyboard(v, getContext());
            }

            DialogUtils.showDefaultDangerDialog(getContext(),
                    getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                        @Override
                        public void onPositiveClick() {
                            // Unlike the credit card screen, the host is notified before the pop
                            // check. The stored MB WAY flag is then set to false, undoing what add
                            // mode saved.
                            Firebase_DAL.getInstance().deletePaymentMethod(
                                    FirebaseAuth.getInstance().getCurrentUser().getUid(),
                                    paymentMethodId
                            );
                            //Call callback
                            mCallback.onPaymentMethodDeleted();
                            //PM Active
                            PreferenceUtils.saveMBWay(false, getContext());
                            //GA
                            Bundle bundle = new Bundle();
                            bundle.putString("method", "MBWay");
                            mFirebaseAnalytics.logEvent("paymentMethod_deleted", bundle);

                            if (getParentFragmentManager() != null) {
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

        // Add mode builds a blank method from phone, which is still null before any save, and from
        // the shared acquirers map.
        if (paymentMethodId.equals("")) {
            paymentMethod = new Payment_Method_Firebase(acquirers, phone, 0);
            if (getContext() != null) {
                // The onboarding sheet appears only while ProfileUtils reports it unseen, and it
                // is attached to the child fragment manager.
                if (!ProfileUtils.seenOnBoardingMBWay(getContext())) {
                    // show dialog with information about MBWay
                    SimpleBottomSheetDialog dialog = SimpleBottomSheetDialog.newInstance(getString(R.string.mbway_dialog_title),
                            getString(R.string.mbway_dialog_msg), getString(R.string.mbway_dialog_msg_key),
                            getString(R.string.ok), getString(R.string.for_more_information_click_here), false);
                    dialog.show(getChildFragmentManager(), "MBWayDialog");
                }
            }
        } else {
            //In case payment method is edit, fetch details
            Firebase_DAL.getInstance().getPaymentMethod(
                    FirebaseAuth.getInstance().getCurrentUser().getUid(),
                    paymentMethodId,
                    documentSnapshot -> {
                        // Starting from an empty object means a failed or null conversion still
                        // leaves a usable instance. The finally block then copies the document id
                        // and shows the stored phone either way.
                        paymentMethod = new Payment_Method_Firebase();
                        try {
                            Payment_Method_Firebase fetched = documentSnapshot.toObject(Payment_Method_Firebase.class);
                            if (fetched != null) paymentMethod = fetched;
                        } catch (Exception e) {
                            Log.d("Exception Error", e.getLocalizedMessage());
                        } finally {
                            paymentMethod.setId(documentSnapshot.getId());
                            phoneET.setText(paymentMethod.getDetail());
                        }
                    }
            );
        }

        // Add mode focuses the field, shows the clear icon and forces the soft keyboard open. Edit
        // mode instead hides save until the field is cleared.
        if (paymentMethodId.equals("")) {
            //Request focus of phoneET
            phoneET.requestFocus();
            deletePhoneIV.setVisibility(View.VISIBLE);
            containerPhoneLayout.setBackgroundResource(R.drawable.form_state_focus);
            ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            saveButtonVisibility(false);
        }

        return view;
    }

    /**
     * Update payment method with new information
     * */
    private void updatePaymentMethod() {
        //Update firebase
        Firebase_DAL.getInstance().updatePaymentMethod(
                FirebaseAuth.getInstance().getCurrentUser().getUid(), paymentMethod);

        //Go to confirmation
        onPaymentMethodSaved(paymentMethod);
    }

    /**
     * Uses the phone number held in detail as the new document id, so adding the same number again
     * targets the same id. The object's id field is set only when the write succeeds.
     */
    private void addPaymentMethod() {
        // this phone number will be an entry in firebase payment method, so add to the generated key
        String newId = paymentMethod.getDetail();

            //Update firebase
            Firebase_DAL.getInstance().addNewPaymentMethod(FirebaseAuth.getInstance().getCurrentUser().getUid(), newId, paymentMethod, aVoid -> {
                Log.d(TAG, "onSuccess: Payment method added with id: " + newId);
                // update payment method with generated ID
                paymentMethod.setId(newId);
            });
    }

    /**
     * End of the edit path: the host receives the method through onPaymentMethodAdded, the same
     * callback the add path uses.
     */
    private void onPaymentMethodSaved(Payment_Method_Firebase paymentMethod) {
        if (getParentFragmentManager() != null) {
            //Call pm listener to update profile so that pm can appeare
            mCallback.onPaymentMethodAdded(paymentMethod);
            //Send payment method to profile
            // A host that pops this fragment itself (PaymentActivity) has detached it by now.
            if (isAdded()) getParentFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called with false in edit mode and with true when the field is cleared.
     */
    public void saveButtonVisibility(boolean visibility) {
        saveMenuItem.setVisible(visibility);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //Make sure the parent activity implements these methods
        try {
            // The host activity must implement PaymentMethodListener, because the back, save and
            // delete paths all call mCallback without a null check.
            mCallback = (PaymentMethodListener) context;
        }
        catch (ClassCastException castException) {
            throw new ClassCastException(context.toString() +
                    " must implement PaymentMethodListener");
        }
    }
}
