/*
 * A fragment form for adding or editing one of the signed-in user's tax number records: name, tax
 * id, address, postal code, city, and a preferred switch. If the arguments carry an "id", the
 * record is loaded from Firestore through Firebase_DAL and its fields are filled in; otherwise a
 * blank TaxNumber is created and the tax id field gets focus and the keyboard. The toolbar menu
 * sends the tax id and postal code to Profile_Ws.checkNIF, and each of its callbacks calls
 * checkEmpty, which validates the form and then adds or updates the record. After any save,
 * onTaxNumberSaved makes a pass over all the user's records, then notifies the host through
 * TaxNumberListener and pops the back stack. The host must implement TaxNumberListener, which
 * onAttach checks, and loadedInfo decides whether text changes enable the save item.
 */
package belnolor.belnolor.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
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

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.Map;
import java.util.Objects;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.FormItem;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.listeners.TaxNumberListener;
import belnolor.belnolor.profile.dtos.TaxNumber;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.Utils;

public class TaxNumberFragment extends Fragment {


    /**
     * Argument keys and origin values read in onCreateView. ORIGIN_CHOOSE_TAX is also tested there
     * as an argument key on its own, not as a value of EXTRA_ORIGIN_INTENT.
     */
    public static String EXTRA_ORIGIN_INTENT = "origin";
    public static String ORIGIN_CHOOSE_TAX = "originChooseTax";
    public static String ORIGIN_PROFILE = "originProfile";
    public static String ORIGIN_BUY = "originBuy";
    public static String ID_EXTRA = "id";
    public static String PREFERRED_EXTRA = "preferred";

    private static final String TAG = "TaxNumberFragment";

    /**
     * The host activity, cast in onAttach. It is used for the connectivity check, for the close,
     * added and deleted notifications, and for getTaxID.
     */
    private TaxNumberListener mCallback;

    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Set only by a user click on the switch, not by the programmatic setChecked after loading. On
     * back navigation it makes an existing record store the switch state.
     */
    private boolean switchChange = false;

    // Views
    private FormItem containerNameLayout, containerTaxIdLayout, containerAddressLayout, containerPostalCodeLayout, containerCityLayout;
    private ConstraintLayout nameLayout, addressLayout;
    private EditText cityET, editText;
    private EditText addressET;
    private EditText taxIdET;
    private EditText nameET;
    private EditText postalCodeET;
    private Toolbar toolbar;
    private ImageView deleteNameIV, deletetaxIdIV, deleteAddressIV, deleteCityIV, deletePostalCodeIV;
    private TextView deleteLayout;
    private TextView titleToolbarTV;
    private SwitchCompat defSwitch;

    private Profile_Ws profile_Ws;

    /**
     * The two toolbar items are always toggled as a pair: saveMenuItem appears once something has
     * changed, and saveMenuItem_ is the disabled look shown otherwise.
     */
    private MenuItem saveMenuItem, saveMenuItem_;

    /**
     * A one-element array so the lambdas and anonymous watchers can change it. It holds the last
     * accepted address text, which is restored when the address grows past seven lines.
     */
    final String[] specialRequests = {""};

    private boolean errorNameLayout = false, errorTaxIDLayout = false;

    /**
     * The record being edited. It is blank for a new entry and is replaced when the Firestore load
     * returns. The street, postal code and city watchers write into it as the user types, but name
     * and number are copied in only by checkEmpty.
     */
    private TaxNumber taxNumber;

    /**
     * An empty taxNumberId means add mode; any other value is the Firestore document id being
     * edited. blockCharacterSet is the list of characters the input filter rejects.
     */
    private String taxNumberId = "", blockCharacterSet = "~#^|$%&*!-/";

    /**
     * Only the presence of the "preferred" argument key counts; its value is never read. When set,
     * the switch is forced on after loading.
     */
    private boolean forcedPreferred = false;

    /**
     * Stays false while the fields are being filled from Firestore, so those setText calls do not
     * enable the save item. In add mode it becomes true right after the blank record is made.
     */
    private boolean loadedInfo = false;


    /**
     * Input filter that drops a typed chunk when the whole chunk occurs inside blockCharacterSet;
     * returning null keeps the input as typed. For example "#" or "#^" is rejected, while "a" or
     * "#a" is kept because it is not a substring.
     */
    private InputFilter filter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source != null && blockCharacterSet.contains(("" + source))) {
                return "";
            }
            return null;
        }
    };


    /**
     * Inflates the form, reads the arguments, sets up the toolbar and menu, the field labels, the
     * listeners and the switch, then either starts the Firestore load (edit mode) or creates a
     * blank record and opens the keyboard (add mode). Listeners are attached before any loaded
     * text is set, so loadedInfo is what keeps that first fill from enabling save.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_tax_number, container, false);

        if (getContext() != null)
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        // The record id decides the rest of the setup: title text, delete row visibility, and
        // whether the record is loaded or a blank one is created.
        if (getArguments() != null && getArguments().containsKey(ID_EXTRA)) {
            taxNumberId = getArguments().getString(ID_EXTRA);
        }

        if (getArguments() != null && getArguments().containsKey(PREFERRED_EXTRA)) {
            forcedPreferred = true;
        }

        // Top padding on the app bar is removed for every origin except the profile screen, and
        // also when the ORIGIN_CHOOSE_TAX key is present.
        if (getArguments() != null && getArguments().containsKey(EXTRA_ORIGIN_INTENT)) {
            if (!getArguments().getString(EXTRA_ORIGIN_INTENT).equals(ORIGIN_PROFILE)) {
                AppBarLayout appBarLayout = v.findViewById(R.id.appBarLayout);
                appBarLayout.setPadding(0, 0, 0, 0);
            }
        }

        if (getArguments() != null && getArguments().containsKey(ORIGIN_CHOOSE_TAX)) {
            AppBarLayout appBarLayout = v.findViewById(R.id.appBarLayout);
            appBarLayout.setPadding(0, 0, 0, 0);
        }


        //EDIT TEXTS
        containerNameLayout = v.findViewById(R.id.containerNameLayout);
        // setLabel returns the EditText inside each FormItem, and getRightIcon returns the clear
        // icon used by the delete and touch listeners. Only name and tax id are required and get
        // an asterisk.
        nameET = containerNameLayout.setLabel(R.string.name_, R.string.required_field, -1, -1, -1);
        containerNameLayout.setAsterisk();
        deleteNameIV = containerNameLayout.getRightIcon();


        containerPostalCodeLayout = v.findViewById(R.id.containerPostalCodeLayout);
        // Postal code and tax id use the phone input class, so a numeric keypad is offered instead
        // of the full keyboard.
        postalCodeET = containerPostalCodeLayout.setLabel(R.string.postal_code, -1, -1, -1, InputType.TYPE_CLASS_PHONE);
        deletePostalCodeIV = containerPostalCodeLayout.getRightIcon();


        containerCityLayout = v.findViewById(R.id.containerCityLayout);
        cityET = containerCityLayout.setLabel(R.string.city, -1, -1, -1, -1);
        deleteCityIV = containerCityLayout.getRightIcon();


        containerTaxIdLayout = v.findViewById(R.id.containerTaxIdLayout);
        taxIdET = containerTaxIdLayout.setLabel(R.string.tax_id, R.string.required_field, -1, -1, InputType.TYPE_CLASS_PHONE);
        deletetaxIdIV = containerTaxIdLayout.getRightIcon();
        containerTaxIdLayout.setAsterisk();


        containerAddressLayout = v.findViewById(R.id.containerAddressLayout);
        addressET = containerAddressLayout.setLabel(R.string.address, -1, -1, -1, -1);
        deleteAddressIV = containerAddressLayout.getRightIcon();


        titleToolbarTV = v.findViewById(R.id.titleToolbarTV);

        toolbar = v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.arrow_back_purple_eva));
        // For an existing, loaded record whose switch the user tapped, back navigation first saves
        // the switch state. updateTaxNumber also starts the post-save pass, which later calls
        // onTaxNumberAdded and pops again if the fragment is still added. Then the keyboard is
        // hidden, the fragment is popped, and the host is told the form closed.
        toolbar.setNavigationOnClickListener(v1 -> {
            if (switchChange && !taxNumberId.equals("") && taxNumber != null) {
                taxNumber.setIsPreferred(defSwitch.isChecked());
                updateTaxNumber();
            }
            Utils.hideKeyboard(v, getContext());

            getParentFragmentManager().popBackStackImmediate();
            mCallback.onAddTaxNumberClose();
        });

        toolbar.inflateMenu(R.menu.save_menu_grey);
        saveMenuItem = toolbar.getMenu().findItem(R.id.action_save);
        saveMenuItem_ = toolbar.getMenu().findItem(R.id.action_save_disabled);

        profile_Ws = Profile_Ws.getInstance(getContext());


        // Tapping any menu item first clears focus and hides every clear icon, then validates the
        // tax id and postal code remotely. Saving happens later, from inside the checkNIF
        // callbacks.
        toolbar.setOnMenuItemClickListener(item -> {
            // Clear edit text focus & hide delete icons
            nameET.clearFocus();
            taxIdET.clearFocus();
            addressET.clearFocus();
            postalCodeET.clearFocus();
            cityET.clearFocus();
            deleteNameIV.setVisibility(View.GONE);
            deletetaxIdIV.setVisibility(View.GONE);
            deleteAddressIV.setVisibility(View.GONE);
            deletePostalCodeIV.setVisibility(View.GONE);
            deleteCityIV.setVisibility(View.GONE);

            // The callbacks differ only in the flags they pass to checkEmpty. onSuccess passes
            // checkNIF=true and apiError=true, which is the only saving route. onError passes
            // checkNIF=false with a message. onErrorPostal passes checkNIF=true but
            // apiError=false, so it validates without saving. onErrorNifPostal passes
            // checkNIF=false with the NIF error code.
            profile_Ws.checkNIF(getContext(), taxIdET.getText().toString(), postalCodeET.getText().toString(), new NIFListener() {
                @Override
                public void onSuccess(String result) {
                    // The checker's result, not the typed text, becomes the stored number.
                    checkEmpty(item, true, result, "", true);
                    containerPostalCodeLayout.setVisibilityError(false);
                    containerTaxIdLayout.setVisibilityError(false);

                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    if (!isAdded())
                        return;
                    checkEmpty(item, false, "", getString(R.string.tax_id_invalid_title), true);
                    containerPostalCodeLayout.setVisibilityError(false);
                    // An empty error code means the tax id was missing, so the required-field text
                    // is shown; any other code shows the invalid-tax-id title.
                    containerTaxIdLayout.setErrorTV(errorCode.isEmpty() ? getString(R.string.required_field) : getString(R.string.tax_id_invalid_title));
                    containerTaxIdLayout.setVisibilityError(true);
                }

                @Override
                public void onErrorPostal(String errorCode, String errorMessage) {
                    if (!isAdded())
                        return;
                    // checkEmpty may move focus to the name or tax id field. Requesting focus on
                    // the postal code afterwards makes the postal field end up focused, with the
                    // service's error code shown under it.
                    checkEmpty(item, true, "", "", false);
                    postalCodeET.requestFocus();
                    // The tax id error is cleared only when the field has text, so an empty tax id
                    // keeps the required-field error that checkEmpty set.
                    if (!taxIdET.getText().toString().isEmpty()) {
                        containerTaxIdLayout.setVisibilityError(false);
                    }
                    containerPostalCodeLayout.setVisibilityError(true);
                    containerPostalCodeLayout.setErrorTV(errorCode);
                }

                @Override
                public void onErrorNifPostal(String errorCodeNIF, String errorCodePostal) {
                    if (!isAdded())
                        return;
                    checkEmpty(item, false, "", errorCodeNIF, false);
                    containerPostalCodeLayout.setErrorTV(errorCodePostal);
                    containerPostalCodeLayout.setVisibilityError(true);
                    // As in onError, an empty NIF code shows the required-field text; otherwise
                    // the code itself is shown as the error.
                    containerTaxIdLayout.setErrorTV(errorCodeNIF.isEmpty() ? getString(R.string.required_field) : errorCodeNIF);
                    containerTaxIdLayout.setVisibilityError(true);
                }

                @Override
                public void onGenericError() {
                    // The activity is captured and checked before building dialogs. The host's
                    // Wi-Fi state then chooses between the generic error dialog and the
                    // no-internet dialog.
                    FragmentActivity activity = getActivity();
                    if (!isAdded() || activity == null)
                        return;
                    if (mCallback.isWifiConnected()) {
                        DialogUtils.showDefaultErrorDialog(
                                getContext(),
                                getLayoutInflater()
                        );

                    } else {
                        DialogUtils.showDefaultNoInternetErrorsDialog(
                                getContext(),
                                getLayoutInflater(),
                                null
                        );
                    }
                }
            });
            // Returns true, meaning the click is handled, for every item except action_save.
            return item.getItemId() != R.id.action_save;
        });

        //_____________________________________________________________________________________

        //EDIT TEXTS

        View.OnFocusChangeListener onFocusChangeListener = (v1, hasFocus) -> {
        };
        nameET.setOnFocusChangeListener(onFocusChangeListener);
        taxIdET.setOnFocusChangeListener(onFocusChangeListener);
        addressET.setOnFocusChangeListener(onFocusChangeListener);
        postalCodeET.setOnFocusChangeListener(onFocusChangeListener);
        cityET.setOnFocusChangeListener(onFocusChangeListener);

        //_____________________________________________________________________________________
        //LISTENERS

        textChangedListeners();

        // Display X
        editTextOnTouchListeners();

        editTextDeleteListeners();


        defSwitch = v.findViewById(R.id.defSwitch);

        // This listener also fires on the programmatic setChecked after loading, so it only hides
        // the keyboard. The click listener below is what marks a user change.
        defSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (getContext() != null)
                Utils.hideKeyboard(buttonView, getContext());

        });

        // A user tap counts as an edit: it records switchChange for back navigation and swaps the
        // disabled save item for the enabled one.
        defSwitch.setOnClickListener(v12 -> {
            switchChange = true;
            saveButtonVisibility(true);
            saveButton_Visibility(false);

        });


        deleteLayout = v.findViewById(R.id.deleteLayout);


        // Starting state: the disabled save item is shown until a field or the switch changes.
        saveButtonVisibility(false);

        saveButton_Visibility(true);

        if (taxNumberId.equals("")) {
            deleteLayout.setVisibility(View.GONE);
            titleToolbarTV.setText(getResources().getString(R.string.add_tax_id));
        } else {
            deleteLayout.setVisibility(View.VISIBLE);
            titleToolbarTV.setText(R.string.edit_tax_number);
        }

        // Deleting asks for confirmation first. On confirm it deletes the document for the current
        // user, tells the host, and pops the fragment.
        deleteLayout.setOnClickListener(v13 -> DialogUtils.showDefaultDangerDialog(
                getContext(),
                getLayoutInflater(),
                new DialogUtils.DefaultDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        Firebase_DAL.getInstance().deleteTaxNumber(FirebaseAuth.getInstance().getCurrentUser().getUid(), taxNumberId);
                        mCallback.onTaxNumberDeleted();
                        if (getParentFragmentManager() != null)
                            getParentFragmentManager().popBackStackImmediate();
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                },
                getString(R.string.delete_tax_id),
                getString(R.string.delete_tax_id_msg),
                getString(R.string.delete),
                getString(R.string.cancel),
                false,
                false
        ));


        // A new entry starts as an empty, non-preferred record, and loadedInfo is set at once so
        // that any typing enables save.
        if (taxNumberId.equals("")) {
            taxNumber = new TaxNumber("", "", "", "", "", false);
            loadedInfo = true;
        } else {
            // The snapshot is mapped into a TaxNumber. If mapping throws, the raw fields are used
            // instead; in that case String.valueOf turns a missing field into the text "null", and
            // preferred is true only when the stored value is Boolean TRUE.
            Firebase_DAL.getInstance().getTaxNumber(FirebaseAuth.getInstance().getUid(), taxNumberId, documentSnapshot -> {

                taxNumber = new TaxNumber();

                try {
                    taxNumber = documentSnapshot.toObject(TaxNumber.class);
                } catch (Exception ignored) {
                    // Fall back to the raw document fields when mapping fails
                    Map<String, Object> map = documentSnapshot.getData();
                    if (map != null) {
                        taxNumber = new TaxNumber(String.valueOf(map.get("name")), String.valueOf(map.get("number")), String.valueOf(map.get("street")), String.valueOf(map.get("postalCode")), String.valueOf(map.get("city")),
                                map.containsKey("preferred") && Boolean.TRUE.equals(map.get("preferred")));
                    }
                    // After the fallback mapping, the record is written back through
                    // updateTaxNumber, which also runs the post-save pass and later pops this
                    // fragment.
                    taxNumber.setId(documentSnapshot.getId());

                    if (!taxNumberId.equals(""))
                        updateTaxNumber();
                } finally {
                    // toObject returns null for a document that does not exist, so the raw map is
                    // tried again. If that is also null, the method returns with the fields blank
                    // and loadedInfo still false, and edits will not enable save.
                    if (taxNumber == null) {
                        Map<String, Object> map = documentSnapshot.getData();
                        if (map != null) {
                            taxNumber = new TaxNumber(String.valueOf(map.get("name")), String.valueOf(map.get("number")), String.valueOf(map.get("street")), String.valueOf(map.get("postalCode")), String.valueOf(map.get("city")),
                                    map.containsKey("preferred") && Boolean.TRUE.equals(map.get("preferred")));
                        }
                    }
                    if (taxNumber == null)
                        return;
                    taxNumber.setId(documentSnapshot.getId());

                    nameET.setText(taxNumber.getName());
                    taxIdET.setText(String.valueOf(taxNumber.getNumber()));

                    // Seeds the address rollback buffer before the text is set, so the seven-line
                    // check has a baseline.
                    specialRequests[0] = String.valueOf(taxNumber.getStreet() != null ? taxNumber.getStreet() : "");
                    addressET.setText(String.valueOf(taxNumber.getStreet() != null ? taxNumber.getStreet() : ""));

                    postalCodeET.setText(String.valueOf(taxNumber.getPostalCode() != null ? taxNumber.getPostalCode() : ""));

                    cityET.setText(String.valueOf(taxNumber.getCity() != null ? taxNumber.getCity() : ""));

                    // Set only after every field has been filled, so the setText calls above do
                    // not show the save item. The switch is set afterwards; that does not affect
                    // the save items because only the click listener toggles them.
                    loadedInfo = true;

                    defSwitch.setChecked(forcedPreferred || taxNumber.isPreferred());
                }
            });
        }


        // In add mode the tax id field takes focus and shows its clear icon. The keyboard request
        // is posted with a 100 ms delay so it runs after the returned view has been attached, when
        // the input method can accept it.
        if (taxNumberId.equals("")) {
            taxIdET.requestFocus();
            deletetaxIdIV.setVisibility(View.VISIBLE);



            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            taxIdET.postDelayed(new Runnable() {
                @Override
                public void run() {
                    taxIdET.requestFocus();
                    imm.showSoftInput(taxIdET, 0);
                }
            }, 100);
        }


        return v;
    }

    /**
     * Saving happens only when both checkNIF and apiError are true, which among the callbacks
     * here is only onSuccess. An empty message means the tax id field shows the generic
     * required-field text. nif is the number that gets stored, so on success the checker's result
     * replaces the typed text.
     */
    private void checkEmpty(MenuItem item,boolean checkNIF, String nif, String message, boolean apiError) {
        // fromCheckout is true only when the "SendFromActivity" argument is present and true. It
        // decides whether the host's getTaxID is called and which analytics origin is logged.
        boolean fromCheckout = false;

        if (getArguments() != null && getArguments().containsKey("SendFromActivity")) {
            fromCheckout = getArguments().getBoolean("SendFromActivity");
        }

        if (item.getItemId() == R.id.action_save) {
            // The online and offline branches run the same checks. Only the online branch sets the
            // required-field text for an empty form, clears the name error after a name is given,
            // calls getTaxID, and logs the profile-origin event.
            if (mCallback.isWifiConnected()) {//Online

                String name = nameET.getText().toString();
                String taxId = taxIdET.getText().toString();


                // Example: name "" and tax id "" flags both fields and focuses the tax id. Name ""
                // with tax id "123" flags the name, and on success only clears the tax id error.
                if (name.equals("") && taxId.equals("")) {
                    containerTaxIdLayout.setErrorTV(getString(R.string.required_field));
                    containerNameLayout.setVisibilityError(true);
                    containerTaxIdLayout.setVisibilityError(true);
                    taxIdET.requestFocus();
                } else if (name.equals("") && nif != null) {
                    if (checkNIF) {
                        containerTaxIdLayout.setVisibilityError(false);
                        nameET.requestFocus();
                    } else {
                        containerTaxIdLayout.setErrorTV(message.isEmpty() ? getString(R.string.required_field) : message);
                        taxIdET.requestFocus();
                        containerTaxIdLayout.setVisibilityError(true);
                    }
                    containerNameLayout.setVisibilityError(true);
                } else {
                    // The name is copied into the record here, before the tax id check, so a later
                    // failed check still leaves the new name on the object.
                    taxNumber.setName(nameET.getText().toString());
                    containerNameLayout.setVisibilityError(false);

                    if (name != null && taxId.equals("")) {
                        containerTaxIdLayout.setVisibilityError(true);
                        taxIdET.requestFocus();
                        containerNameLayout.setVisibilityError(false);
                    } else {
                        // Example: name "A", typed tax id "123", and onSuccess result "123". The
                        // preferred flag and number are set, then an existing id calls
                        // updateTaxNumber and a new entry calls addTaxNumber and logs
                        // "vatNumber_added".
                        if (checkNIF) {
                            taxNumber.setIsPreferred(defSwitch.isChecked());
                            // With apiError false (the postal-code failure), the preferred flag
                            // has already been written to the record, but nothing is stored.
                            if (apiError) {
                                taxNumber.setNumber(nif);
                                if (!taxNumberId.equals("")) {

                                    if (fromCheckout) {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("where", "checkout");
                                        // From checkout, the host receives the number, the name
                                        // and the record id with useTax true. For an existing
                                        // record this happens before the update; for a new one it
                                        // happens after addTaxNumber, with an empty id because the
                                        // add completes asynchronously.
                                        getTaxID(nif, name, taxNumberId, true);
                                    }

                                    updateTaxNumber();
                                } else {
                                    if (fromCheckout) {
                                        addTaxNumber();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("where", "checkout");
                                        mFirebaseAnalytics.logEvent("vatNumber_added", bundle);

                                        getTaxID(nif, name, "", true);

                                    } else {
                                        addTaxNumber();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("where", "profile");
                                        mFirebaseAnalytics.logEvent("vatNumber_added", bundle);
                                    }
                                }
                            }
                        } else {
                            containerTaxIdLayout.setErrorTV(message.isEmpty() ? getString(R.string.required_field) : message);
                            containerTaxIdLayout.setVisibilityError(true);
                            taxIdET.requestFocus();
                        }
                    }
                }
            } else {//Offline

                // Offline branch: the checks and the add-or-update choice are the same, but the
                // analytics event is logged only for checkout and the host is not sent getTaxID.
                String name = nameET.getText().toString();
                String taxId = taxIdET.getText().toString();


                if (name.equals("") && taxId.equals("")) {
                    containerNameLayout.setVisibilityError(true);
                    containerTaxIdLayout.setVisibilityError(true);
                    taxIdET.requestFocus();
                } else if (name.equals("") && nif != null) {
                    containerNameLayout.setVisibilityError(true);
                    containerTaxIdLayout.setVisibilityError(false);
                    nameET.requestFocus();
                } else {
                    taxNumber.setName(nameET.getText().toString());

                    if (name != null && taxId.equals("")) {
                        containerTaxIdLayout.setVisibilityError(true);
                        taxIdET.requestFocus();
                        containerNameLayout.setVisibilityError(false);
                    } else {
                        if (checkNIF) {
                            taxNumber.setIsPreferred(defSwitch.isChecked());
                            if (apiError) {
                                taxNumber.setNumber(nif);
                                if (!taxNumberId.equals("")) {
                                    updateTaxNumber();
                                } else {
                                    if (fromCheckout) {
                                        addTaxNumber();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("where", "checkout");
                                        mFirebaseAnalytics.logEvent("vatNumber_added", bundle);
                                    } else {
                                        addTaxNumber();
                                        Bundle bundle = new Bundle();
                                        bundle.putString("where", "profile");
                                    }
                                }
                            }
                        } else {
                            containerTaxIdLayout.setErrorTV(message.isEmpty() ? getString(R.string.required_field) : message);
                            taxIdET.requestFocus();
                            containerTaxIdLayout.setVisibilityError(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Each clear icon empties its field and enables save directly, even before loadedInfo is true.
     * The matching text watcher also runs on the setText.
     */
    private void editTextDeleteListeners() {
        deleteNameIV.setOnClickListener(view -> {
            errorNameLayout = false;
            nameET.setText("");
            saveButtonVisibility(true);
            saveButton_Visibility(false);
        });

        deletetaxIdIV.setOnClickListener(view -> {
            errorTaxIDLayout = false;


            taxIdET.setText("");
            saveButtonVisibility(true);
            saveButton_Visibility(false);
        });

        deleteAddressIV.setOnClickListener(view -> {
            errorTaxIDLayout = false;

            addressET.setText("");
            saveButtonVisibility(true);
            saveButton_Visibility(false);
        });

        deletePostalCodeIV.setOnClickListener(view -> {
            errorTaxIDLayout = false;
            postalCodeET.setText("");
            saveButtonVisibility(true);
            saveButton_Visibility(false);
        });

        deleteCityIV.setOnClickListener(view -> {
            errorTaxIDLayout = false;

            cityET.setText("");
            saveButtonVisibility(true);
            saveButton_Visibility(false);
        });
    }

    /**
     * Touching a field shows only that field's clear icon and hides the rest; touching the postal
     * code hides every icon, its own included. Each listener returns false so the EditText still
     * handles the touch for focus and cursor placement.
     */
    private void editTextOnTouchListeners() {
        nameET.setOnTouchListener((view, motionEvent) -> {
            deletetaxIdIV.setVisibility(View.GONE);
            deleteNameIV.setVisibility(View.VISIBLE);

            deleteAddressIV.setVisibility(View.GONE);

            deletePostalCodeIV.setVisibility(View.GONE);

            deleteCityIV.setVisibility(View.GONE);
            return false;
        });


        taxIdET.setOnTouchListener((view, motionEvent) -> {
            deleteNameIV.setVisibility(View.GONE);
            deletetaxIdIV.setVisibility(View.VISIBLE);

            deleteAddressIV.setVisibility(View.GONE);

            deletePostalCodeIV.setVisibility(View.GONE);

            deleteCityIV.setVisibility(View.GONE);
            return false;
        });

        addressET.setOnTouchListener((view, motionEvent) -> {
            deleteNameIV.setVisibility(View.GONE);
            deletetaxIdIV.setVisibility(View.GONE);

            deleteAddressIV.setVisibility(View.VISIBLE);

            deletePostalCodeIV.setVisibility(View.GONE);

            deleteCityIV.setVisibility(View.GONE);
            return false;
        });

        postalCodeET.setOnTouchListener((view, motionEvent) -> {
            deleteNameIV.setVisibility(View.GONE);
            deletetaxIdIV.setVisibility(View.GONE);

            deleteAddressIV.setVisibility(View.GONE);

            deletePostalCodeIV.setVisibility(View.GONE);

            deleteCityIV.setVisibility(View.GONE);
            return false;
        });

        cityET.setOnTouchListener((view, motionEvent) -> {
            deleteNameIV.setVisibility(View.GONE);
            deletetaxIdIV.setVisibility(View.GONE);

            deleteAddressIV.setVisibility(View.GONE);

            deletePostalCodeIV.setVisibility(View.GONE);

            deleteCityIV.setVisibility(View.VISIBLE);
            return false;
        });
    }

    /**
     * All watchers enable save only after loadedInfo, so the Firestore fill does not count as an
     * edit. Name and tax id also reveal their clear icons, and address, postal code and city copy
     * their text into the record as it changes.
     */
    private void textChangedListeners() {
        nameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                deleteNameIV.setVisibility(View.VISIBLE);
                if (loadedInfo) {
                    saveButtonVisibility(true);
                    saveButton_Visibility(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        taxIdET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                deletetaxIdIV.setVisibility(View.VISIBLE);
                if (loadedInfo) {
                    saveButtonVisibility(true);
                    saveButton_Visibility(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        int[] lastSpecialRequestsCursorPosition = {0};
        addressET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (loadedInfo) {
                    saveButtonVisibility(true);
                    saveButton_Visibility(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

                // The watcher removes itself before any setText or bookkeeping so that restoring
                // the text does not call this method again, and it re-adds itself at the end.
                addressET.removeTextChangedListener(this);
                // The address is capped at seven lines. Typing an eighth line restores the last
                // accepted text and puts the cursor at its end, because the saved position is the
                // accepted text's length.
                if (addressET.getLineCount() > 7) {
                    addressET.setText(specialRequests[0]);
                    addressET.setSelection(lastSpecialRequestsCursorPosition[0]);
                } else {
                    specialRequests[0] = addressET.getText().toString();
                    lastSpecialRequestsCursorPosition[0] = s.length();
                    if (taxNumber != null)
                        taxNumber.setStreet(s.toString());
                }

                addressET.addTextChangedListener(this);
            }
        });

        postalCodeET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (loadedInfo) {
                    saveButtonVisibility(true);
                    saveButton_Visibility(false);
                }
                if (taxNumber != null)
                    taxNumber.setPostalCode(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Inserting into the Editable here calls the watchers again with the new text.
                // Example: "12345" has no hyphen and is longer than 4, so it becomes "1234-5". On
                // the nested call the hyphen is present, so nothing more changes, and
                // onTextChanged stores "1234-5" in the record.
                if (!s.toString().contains("-") && s.length() > 4) {
                    s.insert(4, "-");
                }

                // A trailing hyphen is removed unless the text is exactly five characters. Typing
                // "12-" becomes "12", while backspacing "1234-5" to "1234-" keeps the hyphen.
                if (s.length() != 0 && s.length() != 5 && s.charAt(s.length() - 1) == '-') {
                    s.delete(s.length() - 1, s.length());
                }

                // Eight characters, the length of a full "1234-567" code, moves focus on to the
                // city field.
                if (s.length() == 8) {
                    cityET.requestFocus();
                }


            }
        });

        cityET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (loadedInfo) {
                    saveButtonVisibility(true);
                    saveButton_Visibility(false);
                }
                if (taxNumber != null)
                    taxNumber.setCity(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Writes the whole record for the current user, then starts the post-save pass right away; the
     * update call passes no completion listener to wait on.
     */
    private void updateTaxNumber() {
        Firebase_DAL.getInstance().updateTaxNumber(FirebaseAuth.getInstance().getCurrentUser().getUid(), taxNumber);
        onTaxNumberSaved(taxNumber);
    }

    /**
     * The new document id is the current time in milliseconds. The id is set on the record inside
     * the success callback before the post-save pass, which compares ids to tell this record apart
     * from the others.
     */
    private void addTaxNumber() {
        String id = String.valueOf(System.currentTimeMillis());
        Firebase_DAL.getInstance().addTaxNumber(FirebaseAuth.getInstance().getCurrentUser().getUid(), id, taxNumber, documentReference -> {
            Log.d(TAG, "onSuccess: Tax Number added with id: " + id);
            taxNumber.setId(id);
            onTaxNumberSaved(taxNumber);
        });
    }

    /**
     * Loads every tax number of the current user and compares each one with the saved record. If
     * the saved one is preferred, any other preferred record is set non-preferred, so at most one
     * stays preferred. Any other record with the same number is deleted. Example: saved id "A",
     * number "123", preferred; record "B" (number "999", preferred) is set non-preferred, and
     * record "C" (number "123") is deleted.
     */
    private void onTaxNumberSaved(TaxNumber taxNumberSaved) {
        Firebase_DAL.getInstance().getAllTaxNumbers(FirebaseAuth.getInstance().getCurrentUser().getUid(), task -> {
            if (task.isSuccessful()) {
                for (DocumentSnapshot document : task.getResult()) {

                    TaxNumber taxNumber = new TaxNumber();

                    try {
                        taxNumber = document.toObject(TaxNumber.class);
                    } catch (Exception ignored) {
                        // The raw-field fallback is built only when the saved record is preferred;
                        // otherwise the empty TaxNumber from above is kept for the comparisons.
                        if (taxNumberSaved.isPreferred()) {
                            Map<String, Object> map = document.getData();
                            taxNumber = new TaxNumber(String.valueOf(map.get("name")), String.valueOf(map.get("number")), String.valueOf(map.get("street")), String.valueOf(map.get("postalCode")), String.valueOf(map.get("city")),
                                    map.containsKey("preferred") && (boolean) map.get("preferred"));
                        }
                    } finally {
                        taxNumber.setId(document.getId());

                        if (taxNumberSaved.isPreferred()) {
                            if (!taxNumber.getId().equals(taxNumberSaved.getId()) && taxNumber.isPreferred()) {
                                taxNumber.setIsPreferred(false);
                                Firebase_DAL.getInstance().updateTaxNumberPreferred(FirebaseAuth.getInstance().getCurrentUser().getUid(), taxNumber);
                                Log.d(TAG, "Changed taxNumber " + document.getId() + " isPreferred to false");
                            }
                        }
                        if (!Objects.equals(taxNumber.getId(), taxNumberSaved.getId())) {
                            if (taxNumber.getNumber().equals(taxNumberSaved.getNumber())) {
                                Firebase_DAL.getInstance().deleteTaxNumber(FirebaseAuth.getInstance().getCurrentUser().getUid(), taxNumber.getId());
                            }
                        }
                    }
                }
            }
            // Whether or not the query succeeded, the host is notified and the fragment is popped,
            // but only while it is still added.
            if (isAdded()) {
                mCallback.onTaxNumberAdded();
                // A host that pops this fragment itself (PaymentActivity) has detached it by now.
                if (isAdded()) getParentFragmentManager().popBackStackImmediate();
            }
        });
    }

    /**
     * The host context must implement TaxNumberListener; any other context makes attaching fail
     * with a ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (TaxNumberListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MainListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

    }


    /**
     * Shows or hides the enabled save item. Callers always pair it with saveButton_Visibility
     * using the opposite value.
     */
    public void saveButtonVisibility(boolean is) {
        saveMenuItem.setVisible(is);
    }

    /**
     * Shows or hides the disabled save item, and clears its checked state each time it is toggled.
     */
    public void saveButton_Visibility(boolean is) {
        saveMenuItem_.setVisible(is);
        saveMenuItem_.setChecked(false);
    }


    /**
     * Passes the validated number, the name, the record id (empty for a new entry) and the flag
     * straight to the host.
     */
    private void getTaxID(String taxId, String name, String id, boolean useTax) {
        mCallback.getTaxID(taxId, name, id, useTax);
    }

}
