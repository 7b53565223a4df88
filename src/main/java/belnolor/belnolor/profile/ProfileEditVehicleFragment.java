/*
 * Lets the signed-in user edit or delete one stored vehicle whose ID arrives in the fragment
 * arguments under ID_EXTRA. onCreateView wires the toolbar, form widgets and delete row, then
 * loads the vehicle asynchronously and fills the form from it. The toolbar save action copies the
 * form back into that same Vehicle object, sends the update, then hands over to onVehicleUpdated.
 * onVehicleUpdated checks the plate, clears the default flag on another vehicle when needed, and
 * ends in finishFragment. The host activity must implement AccountListener, because finishFragment
 * uses it to reset the toolbar title before popping the back stack.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.listeners.AccountListener;
import belnolor.belnolor.profile.dtos.Vehicle;
import belnolor.belnolor.utils.Utils;

public class ProfileEditVehicleFragment extends Fragment{
    /**
     * Key for the vehicle ID in the arguments bundle; if it is absent, vehicleId falls back to an
     * empty string.
     */
    public static String ID_EXTRA = "ID_EXTRA";

    private static final String TAG = "ProfileEditVehicleFrag";
    private String vehicleId;
    /**
     * Null until the getVehicle callback fills it; the save action writes into this object, so it
     * relies on the load having finished.
     */
    private Vehicle vehicle;

    private EditText registrationET;
    private Spinner fuelSpinner;
    private Spinner classSpinner;
    private SwitchCompat primarySwitch;

    /**
     * Starts disabled; any change to the registration text enables it, including the setText done
     * when the loaded vehicle fills the form.
     */
    private MenuItem saveMenuItem;

    /**
     * Assigned in onAttach and used by finishFragment to reset the host toolbar title.
     */
    private AccountListener mCallback;
    private TextInputLayout textInputLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_profile_edit_vehicle, container, false);
        Toolbar myToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // Back navigation pops the stack straight away and writes nothing.
        myToolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_left_arrow_purple));
        myToolbar.setNavigationOnClickListener(v -> {
            getFragmentManager().popBackStackImmediate();
        });

        myToolbar.inflateMenu(R.menu.save_menu);

        saveMenuItem = myToolbar.getMenu().findItem(R.id.action_save);
        saveMenuItem.setEnabled(false);
        myToolbar.setOnMenuItemClickListener(
                item -> {
                    int id = item.getItemId();
                    switch (id){
                        case R.id.action_save:
                            // Spinner positions are stored as plain integers, so each saved fuel
                            // or class value is an index into its string-array resource.
                            vehicle.setLicensePlate(registrationET.getText().toString());
                            vehicle.setFuel(fuelSpinner.getSelectedItemPosition());
                            vehicle.setVehicleClass(classSpinner.getSelectedItemPosition());
                            vehicle.setIsDefault(primarySwitch.isChecked());

                            FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                            // The update runs asynchronously and its callback only logs;
                            // onVehicleUpdated is called next without waiting for the write to
                            // finish.
                            Firebase_DAL.getInstance().updateVehicle(user.getUid(), vehicle, task -> {
                                Log.d(TAG, "VehicleSnapshot successfully updated!");
                            });
                            onVehicleUpdated(vehicle);
                            break;
                        default:
                            break;
                    }
                    return true;
                });

        textInputLayout = view.findViewById(R.id.TextInputLayout);

        // getArguments() must not be null here, so the caller has to supply a bundle.
        vehicleId = getArguments().getString(ID_EXTRA, "");
        registrationET = view.findViewById(R.id.regET);
        registrationET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit makes the form saveable and clears an earlier "missing plate" error
                // from onVehicleUpdated.
                saveMenuItem.setEnabled(true);
                if(registrationET != null)
                    textInputLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Shared by the text field and both spinners: once the registration field is no longer
        // focused, the keyboard is hidden, for example when a spinner takes focus.
        View.OnFocusChangeListener focusChangeListener = (view1, hasFocus) -> {
            if(!registrationET.hasFocus()){
                Utils.hideKeyboard(view1, getContext());
            }
        };
        registrationET.setOnFocusChangeListener(focusChangeListener);

        TextView deleteTV = view.findViewById(R.id.deleteTV);
        deleteTV.setOnClickListener(view3 -> {
            FirebaseUser user  = FirebaseAuth.getInstance().getCurrentUser();
            // The delete is sent and the screen closes at once, without waiting for a result.
            Firebase_DAL.getInstance().deleteVehicle(user.getUid(),vehicleId);
            finishFragment();
        });

        View.OnTouchListener onTouchListenerV;
        // Makes a touched spinner take focus so the shared focus listener runs and hides the
        // keyboard; returning false lets the spinner still handle the touch and open its list.
        onTouchListenerV = (view2, motionEvent) -> {
            view2.performClick();
            view2.requestFocusFromTouch();
            return false;
        };

        fuelSpinner = (Spinner) view.findViewById(R.id.fuelSpinner);
        // The order of items in the fuel array defines the integer codes saved in the vehicle.
        ArrayAdapter<CharSequence> fuelAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.vehicle_fuel_array, R.layout.item_spinner);
        fuelSpinner.setAdapter(fuelAdapter);
        fuelSpinner.setOnFocusChangeListener(focusChangeListener);
        fuelSpinner.setOnTouchListener(onTouchListenerV);

        classSpinner = (Spinner) view.findViewById(R.id.classSpinner);
        ArrayAdapter<CharSequence> classAdapter = ArrayAdapter.createFromResource(getContext(),
                R.array.vehicle_class_array, R.layout.item_spinner);
        classSpinner.setAdapter(classAdapter);
        classSpinner.setOnFocusChangeListener(focusChangeListener);
        classSpinner.setOnTouchListener(onTouchListenerV);

        primarySwitch = view.findViewById(R.id.primarySwitch);
        primarySwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            Utils.hideKeyboard(compoundButton, getContext());
        });

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // The ID is set from the argument, not read from the document data, so later updates and
        // the self-skip in onVehicleUpdated use it.
        Firebase_DAL.getInstance().getVehicle(user.getUid(), vehicleId, doc -> {
            vehicle = doc.toObject(Vehicle.class);
            vehicle.setId(vehicleId);

            registrationET.setText(vehicle.getLicensePlate());
            // The stored indexes must fall within the spinner arrays' ranges.
            fuelSpinner.setSelection(vehicle.getFuel());
            classSpinner.setSelection(vehicle.getVehicleClass());
            primarySwitch.setChecked(vehicle.getIsDefault());
        });

        return view;
    }

    private void onVehicleUpdated(Vehicle vehicle){
        // A blank or whitespace-only plate such as "  " trims to "", shows the error and keeps the
        // screen open.
        if(registrationET.getText().toString().trim().equals("")){
            textInputLayout.setError("Insira uma matr\u00edcula");
            return;
        }

        vehicle.setLicensePlate(registrationET.getText().toString());

        // If this vehicle is set to be preferred, the other preferred vehicle's
        // status is changed to not preferred
        if(vehicle.getIsDefault()){
            FirebaseUser user= FirebaseAuth.getInstance().getCurrentUser();
            Firebase_DAL.getInstance().getAllVehicles(user.getUid(), task -> {
                if(task.isSuccessful()){
                    // Walks the user's vehicles, skips the one being saved, clears the first other
                    // default it finds and stops there.
                    for(QueryDocumentSnapshot document: task.getResult()){
                        Vehicle storedVehicle;
                        storedVehicle = document.toObject(Vehicle.class);
                        storedVehicle.setId(document.getId());
                        if(storedVehicle.getId().equals(vehicle.getId()))
                            continue;
                        // Set vehicle from db that is set to default to false
                        if(storedVehicle.getIsDefault()){
                            storedVehicle.setIsDefault(false);
                            Firebase_DAL.getInstance().updateVehiclePreferred(user.getUid(), storedVehicle);
                            Log.d(TAG, "Changed vehicle " + document.getId() + " isPreferred to false");
                            break;
                        }
                    }
                }
                // Runs whether or not the query succeeded, so the screen always closes after the
                // lookup.
                finishFragment();
            });

        } else {
            finishFragment();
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
            // Fails fast at attach time if the host does not implement AccountListener.
            mCallback = (AccountListener) context;

        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement AccountListener");
        }
    }

    private void finishFragment(){
        // The title is reset before popping, while the host toolbar is still reachable.
        mCallback.getToolBar().setTitle(R.string.vehicles);
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }
}
