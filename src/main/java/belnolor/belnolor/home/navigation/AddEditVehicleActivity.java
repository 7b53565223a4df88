/*
 * Creates or edits a Vehicle for the signed-in user through Firebase_DAL. onCreate picks the mode
 * from whether the intent carries VEHICLE_EXTRA, fills the form from that Vehicle (or a blank
 * one), and wires focus and touch listeners that move the clear icons and hide the keyboard. The
 * save menu item checks the license plate, copies the form back into the same vehicle object, then
 * adds or updates it. onVehicleAdded returns the vehicle as the activity result and, when it is
 * marked default, clears the flag on another stored vehicle before closing. Delete only appears in
 * edit mode and asks for confirmation first.
 */
package belnolor.belnolor.home.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.FormItem;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.profile.dtos.Vehicle;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class AddEditVehicleActivity extends PickActivity {

    /**
     * Request codes a caller can pass when starting this screen; the activity chooses add or edit
     * mode from the intent extra, not from these codes.
     */
    public static int ADD_VEHICLE_CODE = 800;
    public static int EDIT_VEHICLE_CODE = 801;
    /**
     * Intent key under which a Vehicle parcel arrives for editing and under which the saved
     * vehicle is returned in the result.
     */
    public static String VEHICLE_EXTRA;
    private static final String TAG = "AddEditVehicle";
    private EditText licenseET, descET;
    private FormItem containerFuel;
    private FormItem containerClass;
    private Vehicle vehicle;
    private ImageView deleteLicenseIV, deleteDescIV;
    /**
     * Set when a save is rejected for an empty plate; while it is set, typing in the plate field
     * re-shows the clear icon that the error state hid, and pressing that icon resets it.
     */
    private boolean errorLicenseLayout = false;
    private SwitchCompat defSwitch;
    private FormItem containerLicense, containerDesc;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle_new);
        // Keeps the keyboard closed when the screen opens, even though a text field may take
        // focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View rootView = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
        }

        TextView toolbarTitle = findViewById(R.id.toolbarTitle);

        // With no extras, or extras lacking the vehicle key, the screen runs in add mode;
        // otherwise it edits the parcelled vehicle.
        if (getIntent().getExtras() == null || !getIntent().getExtras().containsKey(VEHICLE_EXTRA)) {
            toolbarTitle.setText(R.string.add_vehicle);
            // The empty id makes the save path take the add branch, and 0 selects the first fuel
            // and class entries.
            vehicle = new Vehicle("", "", 0, 0, false);
            findViewById(R.id.deleteLayout).setVisibility(View.GONE);
        } else {
            vehicle = getIntent().getParcelableExtra(VEHICLE_EXTRA);
            toolbarTitle.setText(R.string.edit_vehicle);
            findViewById(R.id.deleteLayout).setVisibility(View.VISIBLE);
            // Clearing both fields first makes the shared focus listener see that neither has
            // focus, so the keyboard hides before the dialog shows.
            findViewById(R.id.deleteLayout).setOnClickListener(v -> {
                descET.clearFocus();
                licenseET.clearFocus();

                DialogUtils.DefaultDialogListener listener = new DialogUtils.DefaultDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        // The delete is issued without waiting for its outcome; the screen closes
                        // at once with RESULT_OK and no vehicle extra.
                        Firebase_DAL.getInstance().deleteVehicle(FirebaseAuth.getInstance().getUid(), vehicle.getId());

                        setResult(RESULT_OK);
                        finish();
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                };

                DialogUtils.showDefaultDangerDialog(
                        this,
                        getLayoutInflater(),
                        listener,
                        getString(R.string.delete_vehicle),
                        getString(R.string.delete_vehicle_msg),
                        getString(R.string.delete),
                        getString(R.string.cancel),
                        false,
                        false);
            });
        }

        //define touchListener that requests focus for the touched view
        View.OnTouchListener touchListener = (v, event) -> {
            v.performClick();
            v.requestFocusFromTouch();
            return false;
        };

        containerLicense = findViewById(R.id.containerLicense);
        // setLabel returns the container's EditText, which is kept for reading the value and
        // attaching listeners.
        licenseET = containerLicense.setLabel(R.string.license_plate, R.string.required_field, -1, -1, -1);
        deleteLicenseIV = containerLicense.getRightIcon();

        containerDesc = findViewById(R.id.containerDesc);
        descET = containerDesc.setLabel(R.string.description, -1, -1, -1, -1);
        deleteDescIV = containerDesc.getRightIcon();

        // Hides the keyboard only when neither text field holds focus, such as after focus moves
        // to a spinner.
        View.OnFocusChangeListener onFocusChangeListener = (v, hasFocus) -> {
            if (!licenseET.hasFocus() && !descET.hasFocus()) {
                Utils.hideKeyboard(v, this);
            }
        };

        containerFuel = findViewById(R.id.containerFuel);
        containerFuel.setLabel(R.string.fuel, -1, -1, -1, -1);
        containerFuel.setAdapter(this, R.array.vehicle_fuel_array, R.layout.item_spinner, touchListener, onFocusChangeListener);

        containerClass = findViewById(R.id.containerClass);
        containerClass.setLabel(R.string.classe, -1, -1, -1, -1);
        containerClass.setAdapter(this, R.array.vehicle_class_array, R.layout.item_spinner, touchListener, onFocusChangeListener);

        licenseET.setOnFocusChangeListener(onFocusChangeListener);
        descET.setOnFocusChangeListener(onFocusChangeListener);

        // Clearing the plate also drops the error state, so later typing no longer forces the icon
        // visible.
        deleteLicenseIV.setOnClickListener(v -> {
            errorLicenseLayout = false;
            licenseET.setText("");
        });
        deleteDescIV.setOnClickListener(v -> descET.setText(""));

        defSwitch = findViewById(R.id.defSwitch);
        // Flipping the default switch also closes the keyboard.
        defSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> Utils.hideKeyboard(buttonView, AddEditVehicleActivity.this));

        // Fuel and class are stored as spinner positions, and save reads them back with
        // getSelectedItemPosition, so the array order defines their meaning.
        licenseET.setText(vehicle.getLicensePlate());
        descET.setText(vehicle.getName());
        containerFuel.setSelection(vehicle.getFuel());
        containerClass.setSelection(vehicle.getVehicleClass());
        defSwitch.setChecked(vehicle.getIsDefault());

        // set validations
        licenseET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // After an error the clear icon was hidden, so any edit brings it back.
                if (errorLicenseLayout) {
                    deleteLicenseIV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // change design
        licenseET.setOnTouchListener((v, event) -> {
            // Only the focused field shows its clear icon; returning false lets the EditText still
            // place the cursor and take focus.
            containerLicense.changesize(false);
            deleteDescIV.setVisibility(View.GONE);
            deleteLicenseIV.setVisibility(View.VISIBLE);
            return false;
        });

        descET.setOnTouchListener((v, event) -> {
            // The mirror of the plate handler: the plate container gets changesize(true) and the
            // description's clear icon is shown instead.
            containerLicense.changesize(true);
            deleteLicenseIV.setVisibility(View.GONE);
            deleteDescIV.setVisibility(View.VISIBLE);
            return false;
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Closing by the up arrow sets no result, so the caller receives RESULT_CANCELED.
            case android.R.id.home:
                descET.clearFocus();
                licenseET.clearFocus();
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;

            case R.id.action_save: {
                // Trimming means a plate of only spaces counts as empty and is rejected.
                String licensePlate = licenseET.getText().toString().trim();

                // fields are not complete
                if (licensePlate.equals("")) {
                    // Shows the required-field error, hides the clear icon, and returns without
                    // saving.
                    containerLicense.setVisibilityError(true);
                    deleteLicenseIV.setVisibility(View.GONE);
                    errorLicenseLayout = true;
                    licenseET.clearFocus();
                    Utils.hideKeyboard(containerLicense, this);
                    return false;
                }

                // A blank description leaves the vehicle's previous name in place; a non-blank one
                // is stored untrimmed.
                if (descET != null && !descET.getText().toString().trim().equalsIgnoreCase("")) {
                    vehicle.setName(descET.getText().toString());
                }
                vehicle.setLicensePlate(licensePlate);
                vehicle.setIsDefault(defSwitch.isChecked());
                // Positions start at 0 and follow the string arrays bound to each spinner.
                vehicle.setFuel(containerFuel.getSelectedItemPosition());
                vehicle.setVehicleClass(containerClass.getSelectedItemPosition());

                // A null or empty id means the vehicle has never been stored; its id becomes the
                // current time in milliseconds as a string, and the same string is passed as the
                // document key.
                if (vehicle.getId() == null || vehicle.getId().equalsIgnoreCase("")) {
                    String time = String.valueOf(System.currentTimeMillis());
                    vehicle.setId(time);

                    // Finishing waits for the write to succeed.
                    OnSuccessListener<Void> onCompleteListener = task -> onVehicleAdded(vehicle);

                    Firebase_DAL.getInstance().addVehicle(FirebaseAuth.getInstance().getUid(), time, vehicle, onCompleteListener);

                } else {
                    // In edit mode onVehicleAdded is called straight after issuing the update, so
                    // the screen closes without waiting for the write, and the success listener
                    // calls it again.
                    OnSuccessListener<Void> onCompleteListener = task -> onVehicleAdded(vehicle);

                    Firebase_DAL.getInstance().updateVehicle(FirebaseAuth.getInstance().getUid(), vehicle, onCompleteListener);

                    onVehicleAdded(vehicle);
                }

                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets the saved vehicle as the result and clears focus. If the vehicle is default, it loads
     * all of the user's vehicles, clears the default flag on the first other vehicle found with
     * it, and then closes; a failed load still closes the screen. A non-default vehicle closes at
     * once.
     */
    private void onVehicleAdded(Vehicle vehicle) {

        Intent intent = new Intent();
        intent.putExtra(VEHICLE_EXTRA, vehicle);
        setResult(RESULT_OK, intent);
        descET.clearFocus();
        licenseET.clearFocus();

        if (vehicle.getIsDefault()) {
            Firebase_DAL.getInstance().getAllVehicles(FirebaseAuth.getInstance().getCurrentUser().getUid(), task -> {
                if (task.isSuccessful()) {
                    for (QueryDocumentSnapshot document : task.getResult()) {
                        Vehicle v = document.toObject(Vehicle.class);
                        // toObject does not fill the id, so it is taken from the document key to
                        // make the comparison below work.
                        v.setId(document.getId());

                        // The saved vehicle itself is skipped, and the loop stops after the first
                        // other default it resets.
                        if (!v.getId().equals(vehicle.getId()) && v.getIsDefault()) {
                            v.setIsDefault(false);
                            Firebase_DAL.getInstance().updateVehiclePreferred(FirebaseAuth.getInstance().getCurrentUser().getUid(), v);
                            Log.d(TAG, "Changed vehicle " + document.getId() + " isPreferred to false");
                            break;
                        }

                    }

                    // Closing waits for the query, so the result is already set when the caller
                    // resumes.
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                } else {
                    finish();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            });
        } else {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    @Override
    public void onBackPressed() {
        // Uses the same slide-out animation as the other exits.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
