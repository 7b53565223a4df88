/*
 * Lists the signed-in user's vehicles, read from Firestore through Firebase_DAL, and shows either
 * the list or an empty-state layout. In the normal mode, tapping a vehicle opens
 * AddEditVehicleActivity to edit it. When the activity is started with the SELECT_VEHICLE_ACTION
 * intent action, tapping a vehicle returns it as the result and finishes. Adding or editing
 * reports back through onActivityResult. In select mode the vehicle that comes back is returned at
 * once; otherwise the list is loaded again.
 */
package belnolor.belnolor.home.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.navigation.adapters.VehiclesAdapter;
import belnolor.belnolor.profile.dtos.Vehicle;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

public class VehiclesActivity extends PickActivity {

    private static final String TAG = VehiclesActivity.class.getSimpleName();
    private RecyclerView vehiclesRV;
    private VehiclesAdapter adapter;
    private List<Vehicle> vehicles;
    private Button addEmptyBtn;
    private ConstraintLayout emptyLayout;
    private LinearLayout vehiclesLayout;
    private TextView addBtn;
    /**
     * Matched against the launching intent's action, ignoring case, to switch into select mode.
     */
    public static String SELECT_VEHICLE_ACTION = "selectVehicle";
    /**
     * Stays false when the intent has no action.
     */
    private boolean isActionSelect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicles);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Edge-to-edge setup
        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        Toolbar mTopToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mTopToolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
        }

        // getAction can be null, so select mode is checked only when an action is present.
        if(getIntent().getAction() != null) {
            isActionSelect = getIntent().getAction().equalsIgnoreCase(VehiclesActivity.SELECT_VEHICLE_ACTION);
        }

        ((TextView) findViewById(R.id.toolbarTitle)).setText(R.string.vehicles);

        vehiclesRV = findViewById(R.id.vehiclesRV);
        vehiclesRV.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        vehiclesRV.setHasFixedSize(true);

        vehiclesRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, RecyclerView.VERTICAL);
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.shape_stops_crowd_divider));
        vehiclesRV.addItemDecoration(dividerItemDecoration);

        addBtn = findViewById(R.id.addBtn);

        // The toolbar add button and the empty-state add button both start the same add flow.
        addBtn.setOnClickListener(v -> addVehicle());
        addEmptyBtn = findViewById(R.id.addEmptyBtn);
        addEmptyBtn.setOnClickListener(v -> addVehicle());
        emptyLayout = findViewById(R.id.emptyLayout);
        vehiclesLayout = findViewById(R.id.vehiclesLayout);
        // Loading starts only after every view is bound, because the asynchronous callback changes
        // their visibility.
        fillAdapter();
    }

    private void addVehicle() {
        startActivityForResult(new Intent(this, AddEditVehicleActivity.class), AddEditVehicleActivity.ADD_VEHICLE_CODE);
    }

    private void fillAdapter() {
        // A fresh list is made on each call, so reloading after an edit does not duplicate
        // entries.
        vehicles = new ArrayList<>();
        // Needs a signed-in user, since the uid is read from getCurrentUser() directly; the result
        // arrives later in the callback.
        Firebase_DAL.getInstance().getAllVehicles(FirebaseAuth.getInstance().getCurrentUser().getUid(), task -> {
            if (task.isSuccessful()) {
                for (DocumentSnapshot document : task.getResult()) {
                    Log.d(TAG, document.getId() + " => " + document.getData());
                    Vehicle v = document.toObject(Vehicle.class);
                    // The document ID is copied into the vehicle so that later edits can refer to
                    // the same document.
                    v.setId(document.getId());
                    vehicles.add(v);
                }
                if(vehicles.size() > 0) {
                    // An adapter is created only when at least one vehicle exists; the click gives
                    // a position into the same vehicles list.
                    adapter = new VehiclesAdapter(vehicles, position -> {
                        if(!isActionSelect) {
                            // In the anonymous Intent subclass, the initializer block adds the
                            // chosen vehicle as the edit extra.
                            startActivityForResult(new Intent(this, AddEditVehicleActivity.class) {{
                                putExtra(AddEditVehicleActivity.VEHICLE_EXTRA, vehicles.get(position));
                            }}, AddEditVehicleActivity.EDIT_VEHICLE_CODE);
                        } else {
                            selectVehicle(vehicles.get(position));
                        }
                    });
                    vehiclesRV.setAdapter(adapter);
                    vehiclesLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);

                    vehiclesLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                }
                else {
                    // An empty result and a failed query both show the empty layout; only a
                    // failure is logged.
                    emptyLayout.setVisibility(View.VISIBLE);
                    vehiclesLayout.setVisibility(View.GONE);
                }
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                vehiclesLayout.setVisibility(View.GONE);
                Log.w(TAG, "Error getting documents.", task.getException());
            }
        });
    }

    private void selectVehicle(Vehicle vehicle) {
        // The chosen vehicle is returned under VEHICLE_EXTRA, the same key the add/edit screen
        // uses.
        setResult(RESULT_OK, new Intent() {{
            putExtra(AddEditVehicleActivity.VEHICLE_EXTRA, vehicle);
        }});
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse slide when leaving, matching the Up button and select paths.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK) {
            // Add and edit results are handled the same way; only RESULT_OK results with these
            // codes are acted on.
            if(requestCode == AddEditVehicleActivity.ADD_VEHICLE_CODE || requestCode == AddEditVehicleActivity.EDIT_VEHICLE_CODE) {
                if(isActionSelect) {
                    // In select mode, the returned data must carry the vehicle under
                    // VEHICLE_EXTRA, which is passed straight back to this activity's caller.
                    selectVehicle((Vehicle) data.getParcelableExtra(AddEditVehicleActivity.VEHICLE_EXTRA));
                } else {
                    fillAdapter();
                }
            }
        }
    }
}
