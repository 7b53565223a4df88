/*
 * Screen that waits for the add-vehicle form and passes its result on to the screen that opened
 * it. The button starts AddEditVehicleActivity with request code ADD_VEHICLE_CODE. A RESULT_OK
 * that comes back with data is returned unchanged as this screen's result. The up button cancels.
 */
package belnolor.belnolor.home.park;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.navigation.AddEditVehicleActivity;
import belnolor.belnolor.home.navigation.VehiclesActivity;
import belnolor.belnolor.utils.PickActivity;

/**
 * Shown by NewParkingActivity when the user has no vehicle yet. The button opens the add-vehicle
 * form; a saved vehicle comes back as this screen's RESULT_OK result under
 * AddEditVehicleActivity.VEHICLE_EXTRA. Closing without adding cancels.
 */
public class NewParkingNoCarActivity extends PickActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_parking_no_car);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }

        SolidButton addVehicleBtn = findViewById(R.id.addVehicleBtn);
        addVehicleBtn.setButton(R.string.add_vehicle, SolidButton.TextSize.MEDIUM);
        addVehicleBtn.setOnClickListener(v -> {
            Intent intent = new Intent(this, AddEditVehicleActivity.class);
            intent.setAction(VehiclesActivity.SELECT_VEHICLE_ACTION);
            startActivityForResult(intent, AddEditVehicleActivity.ADD_VEHICLE_CODE);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled form, or one that returns no data, leaves this screen open so the user can
        // try again or close it.
        if (requestCode == AddEditVehicleActivity.ADD_VEHICLE_CODE && resultCode == RESULT_OK && data != null) {
            // The whole Intent is passed on unchanged, so the vehicle extra reaches the caller
            // under the same key the form used.
            setResult(RESULT_OK, data);
            finish();
            // Called after finish so that the closing transition uses a fade.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Setting the result here is explicit, though a result that was never set also reaches
            // the caller as RESULT_CANCELED, as happens with the back key.
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
