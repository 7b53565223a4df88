/*
 * Runs the route options screen. It reads the current filters from the launching intent, lets the
 * user change the walking limit, the sort order and the public transport modes, and sends the
 * choices back to the caller as result extras when Save is tapped. The car, wheelchair, car-share
 * and bike switches never stay on: checking any of them opens a demo-version dialog and turns it
 * off again. State is shared across methods through transportOptions, sortOptionSelected and
 * isPublicTransport. Any edit clears the remember switch, and only when that switch is still on at
 * save time are the filters also written to the user's stored route filters in Firebase.
 */
package belnolor.belnolor.home.routes;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.OutlineButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.dto.PreferencesTransport_DTO;
import belnolor.belnolor.dto.PublicTransportPreferences_DTO;
import belnolor.belnolor.dto.RouteOption_DTO;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.routes.adapters.RoutesAdapter;
import belnolor.belnolor.home.routes.adapters.RoutesOptionsAdapter;
import belnolor.belnolor.profile.dtos.RouteFilters;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.UiUtils;

/**
 * Screen for editing route search filters. It is filled once by loadRouteFiltersFromIntent at the
 * end of onCreate, and its result is produced in onOptionsItemSelected.
 */
public class RoutesOptionsActivity extends PickActivity{

    //General
    private ConstraintLayout collapsedLayout, expandLayout;
    private ImageView arrowIV;


    //distance and time
    private TextView setDistTV;
    private SeekBar distSeek;
    private OutlineButton distTV;

    //Extras
    private boolean isWheelChair;
    /**
     * rememberSwitch decides whether saveRouteFilters writes anything to Firebase. Every option
     * handler turns it off, so the user has to turn it on again after the last change for the
     * filters to be stored.
     */
    private SwitchCompat wheelchairSwitch, carShareSwitch, bikeSwitch, rememberSwitch;

    //Car
    private SwitchCompat carSwitch;
    private RecyclerView carRV;
    private RoutesOptionsAdapter carAdapter;
    /**
     * Nothing in this class adds entries to this list. The save path only reads it when isCar is
     * true.
     */
    private List<RouteOption_DTO> carOptions = new ArrayList<>();
    private boolean isCar;

    //PublicTransport
    private SwitchCompat publicSwitch;
    private RecyclerView publicRV;
    private RoutesOptionsAdapter transportAdapter;
    /**
     * Filled in loadRouteFiltersFromIntent with seven entries in a fixed order: train, tram,
     * subway, ferry, funicular, bus, cable car. The save path reads them back by index 0 to 6, so
     * changing the order in one place changes which flag each position carries.
     */
    private List<RouteOption_DTO> transportOptions = new ArrayList<>();
    private RadioGroup optionsGroup;
    /**
     * Starts true, is set from publicSwitch, and decides whether the transport list is used when
     * saving or replaced with all-false preferences.
     */
    private boolean isPublicTransport = true;

    //Additional options
    private SwitchCompat maxWalkSwitch;

    /**
     * -1 until the sort option is known. After that it is 0 (fewer transfers), 1 (fastest) or 3
     * (arrival time), the values the radio-button switch in loadRouteFiltersFromIntent uses to
     * choose a button.
     */
    private int sortOptionIndex = -1;
    /**
     * Written into the result intent and matched by name in saveRouteFilters. It must be set
     * before Save, which loadRouteFiltersFromIntent does through valueOf.
     */
    private RoutesAdapter.SortOptions sortOptionSelected;

    // Any change to an option clears the "remember" switch
    private CompoundButton.OnCheckedChangeListener switchListener = (compoundButton, b) -> rememberSwitch.setChecked(false);


    /**
     * Rebuilt from the stored document on each save rather than kept between saves.
     */
    private RouteFilters routeFilters;

    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_routes_options);

        View rootLayout = findViewById(R.id.rootLayout);
        // Applies edge-to-edge layout with a light status bar over the white background, using the
        // root view looked up just above.
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.options);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_purple);




        /*--------------INITIALIZE WIDGETS-----------------*/
        CompoundButton.OnCheckedChangeListener switchesListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Shared by the car-share and bike switches: turning one on shows the dialog and
                // turns it off again. The call to setChecked(false) runs this listener again with
                // b false, which does nothing, so it cannot loop.
                if(b) {
                    showDemoVersionDialog();
                    compoundButton.setChecked(false);

                }
            }
        };

        //General
        setDistTV = findViewById(R.id.setDistTV);
        distSeek = findViewById(R.id.distSeek);
        // distTV is assigned a few lines below, but this listener only runs when the progress
        // changes. That first happens in loadRouteFiltersFromIntent, after all views are found.
        distSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar is zero-based and the shown distance is progress plus 1 km. For
                // example, progress 3 shows "4 km".
                setDistTV.setText(String.format("%d %s",progress+1, getString(R.string.km)));
                // Walking time is estimated at 720 units per kilometre and formatted by TimeUtils.
                // For example, 4 km passes 2880.
                distTV.setText(String.format("%d %s %s", progress+1, getString(R.string.km),String.format(getString(R.string.approx_time), TimeUtils.getWalkingTimeString((progress+1)*720))));
            }

            // Clears remember as soon as dragging starts, so a changed distance is not stored
            // without the user confirming it again.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                rememberSwitch.setChecked(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Sets the small text size on the outlined button that shows the distance and estimated
        // time.
        distTV = findViewById(R.id.distTV);
        distTV.setLabel(SolidButton.TextSize.SMALL);


        arrowIV = findViewById(R.id.arrowIV);
        collapsedLayout = findViewById(R.id.collapsedLayout);
        expandLayout = findViewById(R.id.expandLayout);


        //Other extras
        carShareSwitch = findViewById(R.id.carShareSwitch);
        carShareSwitch.setOnCheckedChangeListener(switchesListener);
        ConstraintLayout carSharedLayout = findViewById(R.id.carSharedLayout);
        // Tapping anywhere on a row toggles its switch through performClick, so the switch
        // listener runs the same way as for a direct tap.
        carSharedLayout.setOnClickListener(view -> carShareSwitch.performClick());

        bikeSwitch = findViewById(R.id.bikeSwitch);
        bikeSwitch.setOnCheckedChangeListener(switchesListener);
        ConstraintLayout bikeLayout = findViewById(R.id.bikeLayout);
        bikeLayout.setOnClickListener(view -> bikeSwitch.performClick());

        rememberSwitch = findViewById(R.id.rememberSwitch);


        //Car
        carSwitch = findViewById(R.id.carSwitch);
        // isCar is still false here, so the switch starts off. The listener below turns it off
        // again whenever it is checked, so isCar never becomes true in this class.
        carSwitch.setChecked(isCar);
        ConstraintLayout carLayout = findViewById(R.id.carLayout);
        carLayout.setOnClickListener(view -> carSwitch.performClick());
        carSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b) {
                showDemoVersionDialog();
                carSwitch.setChecked(false);

            }
        });

        //Wheel chair
        isWheelChair = false;
        wheelchairSwitch = findViewById(R.id.wheelchairSwitch);
        wheelchairSwitch.setChecked(isWheelChair);
        ConstraintLayout wheelLayout = findViewById(R.id.wheelChairLayout);
        wheelLayout.setOnClickListener(view -> wheelchairSwitch.performClick());
        // Same demo-only behaviour as the car switch. isWheelChair stays false and is what gets
        // saved.
        wheelchairSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            if(b) {
                showDemoVersionDialog();
                wheelchairSwitch.setChecked(false);

            }
        });


        /****************************************
        *               Public Transport        *
        *****************************************/

        publicRV = findViewById(R.id.publicRV);
        // The list uses the application context for its layout manager and for the vertical
        // dividers drawn between rows.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        publicRV.setHasFixedSize(true);
        publicRV.setLayoutManager(mLayoutManager);
        publicRV.setItemAnimator(new DefaultItemAnimator());
        publicRV.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));

        publicSwitch = findViewById(R.id.publicSwitch);
        // Shows the default, which is true. The real state and the toggle listener are set in
        // loadRouteFiltersFromIntent once the options list exists.
        publicSwitch.setChecked(isPublicTransport);
        ConstraintLayout publicLayout = findViewById(R.id.publicTransportLayout);
        publicLayout.setOnClickListener(view -> publicSwitch.performClick());

        optionsGroup = findViewById(R.id.optionsGroup);

        maxWalkSwitch = findViewById(R.id.maxWalkSwitch);

        // Turning the walking limit on shows the seek bar and the current distance. Turning it off
        // hides the seek bar and shows the "no limit" text instead, but the seek bar keeps its
        // value.
        maxWalkSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            expandLayout.setVisibility(b ? View.VISIBLE : View.GONE);
            setDistTV.setText(b ? String.format("%d %s",distSeek.getProgress()+1, getString(R.string.km)) : getString(R.string.no_limit));

        });


        /*****************************************
         *          Get Values                   *
         *******************************************/
        loadRouteFiltersFromIntent(getIntent());
    }


    /**
     * Handles a tap on a sort radio button and stores both the index and the enum for that button.
     * The indexes 1, 0 and 3 match the ones loadRouteFiltersFromIntent uses to choose a button. A
     * tap that leaves the button unchecked changes nothing except clearing remember.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();
        rememberSwitch.setChecked(false);
        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.fastestRB:
                if (checked) {
                    sortOptionIndex = 1;
                    sortOptionSelected = RoutesAdapter.SortOptions.TIME;
                }
                break;
            case R.id.fewerRB:
                if (checked) {
                    sortOptionIndex = 0;
                    sortOptionSelected = RoutesAdapter.SortOptions.TRANSFERS;
                }
                break;
            case R.id.arrivalRB:
                if (checked) {
                    sortOptionIndex = 3;
                    sortOptionSelected = RoutesAdapter.SortOptions.ARRIVAL_TIME;
                }
                break;
        }

    }


    /**
     * Builds a themed dialog that says the feature is not available in the demo version. Any
     * switch that calls it is responsible for turning itself off again.
     */
    private void showDemoVersionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
        // Chain together various setter methods to set the dialog characteristics
        builder.setMessage(R.string.feature_not_available)
                .setTitle(R.string.demo_version);

        // The empty handler is enough, because AlertDialog dismisses itself when one of its
        // buttons is clicked.
        builder.setPositiveButton(R.string.ok, (dialog, id) -> {
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.save_menu, menu);
        return true;
    }


    /**
     * The close icon finishes without setting a result, so the caller gets RESULT_CANCELED. Save
     * builds the preferences, starts the Firebase save, sets RESULT_OK with the extras and closes
     * the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_save:

                PreferencesTransport_DTO pTransport = new PreferencesTransport_DTO();
                // Converts the seek bar position to metres. For example, progress 3 becomes (3 +
                // 1) × 1000 = 4000. loadRouteFiltersFromIntent reverses this by dividing by 1000.
                pTransport.setWalkingDistance((distSeek.getProgress()+1)*1000);
                pTransport.setMaxWalkingDistanceEnabled(maxWalkSwitch.isChecked());
                pTransport.setWheelchair(isWheelChair);
                pTransport.setCar(isCar);
                pTransport.setPublicTransport(isPublicTransport);
                pTransport.setCarShare(carShareSwitch.isChecked());
                pTransport.setBycicle(bikeSwitch.isChecked());

                // With public transport on, the per-mode flags come from the list entries as
                // toggled in the adapter. With it off, every mode is saved as false, whatever the
                // list holds.
                if(isPublicTransport) {
                    PublicTransportPreferences_DTO pTransportPref = new PublicTransportPreferences_DTO(
                            transportOptions.get(0).isSelected(),
                            transportOptions.get(1).isSelected(),
                            transportOptions.get(2).isSelected(),
                            transportOptions.get(3).isSelected(),
                            transportOptions.get(4).isSelected(),
                            transportOptions.get(5).isSelected(),
                            transportOptions.get(6).isSelected());

                    pTransport.setPublicTransportPreferences(pTransportPref);

                } else{
                    PublicTransportPreferences_DTO pTransportPref = new PublicTransportPreferences_DTO(
                            false,
                            false,
                            false,
                            false,
                            false,
                            false,
                            false);

                    pTransport.setPublicTransportPreferences(pTransportPref);
                }

                // Without car routing, the highway, toll and parking flags are all cleared.
                if(isCar) {
                    pTransport.setHighways(carOptions.get(0).isSelected());
                    pTransport.setTolls(carOptions.get(1).isSelected());
                    pTransport.setParkingLots(carOptions.get(2).isSelected());
                } else {
                    pTransport.setHighways(false);
                    pTransport.setTolls(false);
                    pTransport.setParkingLots(false);
                }

                // Starts the asynchronous Firebase write before setting the result. The activity
                // finishes right away, and the write's callback still reads rememberSwitch and the
                // fields captured here.
                saveRouteFilters(pTransport);
                setResult(RESULT_OK,getIntent(pTransport));
                finish();
                return false;

        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Loads the user's stored filters first, so that fields this screen does not edit keep their
     * saved values. Then it overwrites the walking limit, sort order and vehicle types and writes
     * the document back. It needs a signed-in user, because it reads the current user's uid.
     */
    public void saveRouteFilters(PreferencesTransport_DTO transport){

        Firebase_DAL.getInstance().getRouteFilters(FirebaseAuth.getInstance().getCurrentUser().getUid(), documentSnapshot -> {
            routeFilters = new RouteFilters();
            routeFilters.decodeDocument(documentSnapshot);

            // If remember is off, the fetched filters are decoded and then dropped, and nothing is
            // written.
            if(rememberSwitch.isChecked()) {

                routeFilters.setWalking(transport.getWalkingDistance());
                routeFilters.setMaxWalkingEnabled(transport.isMaxWalkingDistanceEnabled());

                // Matches the sort enum by its string form, maps it to the stored trip order and
                // logs a searchFilter_changed analytics event. A sort option other than these
                // three, such as PRICE, leaves the stored order as it was and logs nothing.
                if(sortOptionSelected.toString().equals("TRANSFERS")) {
                    routeFilters.setSortBy(RouteFilters.TripOrder.LESS_TRANSFERS);
                    Bundle bundle = new Bundle();
                    bundle.putString("selected", "fewer transfers");
                    mFirebaseAnalytics.logEvent("searchFilter_changed", bundle);
                } else if(sortOptionSelected.toString().equals("TIME")) {
                    routeFilters.setSortBy(RouteFilters.TripOrder.FASTEST);
                    Bundle bundle = new Bundle();
                    bundle.putString("selected", "fastest");
                    mFirebaseAnalytics.logEvent("searchFilter_changed", bundle);
                } else if(sortOptionSelected.toString().equals("ARRIVAL_TIME")) {
                    routeFilters.setSortBy(RouteFilters.TripOrder.ARRIVAL_TIME);
                    Bundle bundle = new Bundle();
                    bundle.putString("selected", "arrival time");
                    mFirebaseAnalytics.logEvent("searchFilter_changed", bundle);
                }

                // Builds the vehicle list from the public transport flags. If public transport was
                // switched off, all of those flags are false, so only CAR can appear.
                List<RouteFilters.VehicleType> vehicleTypes = new ArrayList<>();
                if(transport.getPublicTransportPreferences().isBus()) {
                    vehicleTypes.add(RouteFilters.VehicleType.BUS);
                }

                if(transport.getPublicTransportPreferences().isSubway()) {
                    vehicleTypes.add(RouteFilters.VehicleType.SUBWAY);
                }
                if(transport.getPublicTransportPreferences().isTrain()) {
                    vehicleTypes.add(RouteFilters.VehicleType.TRAIN);
                }
                if(transport.getPublicTransportPreferences().isTram()) {
                    vehicleTypes.add(RouteFilters.VehicleType.TRAM);
                }
                if(transport.getPublicTransportPreferences().isFerry()) {
                    vehicleTypes.add(RouteFilters.VehicleType.FERRY);
                }
                if(transport.getPublicTransportPreferences().isFunicular()) {
                    vehicleTypes.add(RouteFilters.VehicleType.FUNICULAR);
                }
                if(transport.getPublicTransportPreferences().isCableCar()) {
                    vehicleTypes.add(RouteFilters.VehicleType.CABLECAR);
                }

                // CAR is stored in the same list as the public transport modes when car routing is
                // on.
                if(transport.isCar()) {
                    vehicleTypes.add(RouteFilters.VehicleType.CAR);
                }

                routeFilters.setPublicTransports(vehicleTypes);

                // The completion callback is empty, so a failed write does not reach the user.
                Firebase_DAL.getInstance().saveRouteFilters(FirebaseAuth.getInstance().getCurrentUser().getUid(), routeFilters,  v -> {
                });
            }
        });
    }


    /**
     * Overloads Activity.getIntent() with a parameter, so it builds a new result intent and does
     * not return the launching one. Most keys are RoutesActivity constants, but highways, tolls,
     * parking, walking, bicycle and wheelchair use literal key strings, which the reader must
     * match exactly.
     */
    private Intent getIntent(PreferencesTransport_DTO transport) {
        Intent intent = new Intent();

        intent.putExtra(RoutesActivity.WALK_DISTANCE_KEY, transport.getWalkingDistance());
        intent.putExtra(RoutesActivity.MAX_WALK_ENABLED_KEY, transport.isMaxWalkingDistanceEnabled());
        intent.putExtra(RoutesActivity.CAR_KEY, transport.isCar());
        intent.putExtra(RoutesActivity.PUBLIC_TRANSPORT_KEY, transport.isPublicTransport());
        intent.putExtra(RoutesActivity.TRAIN_SHARE_KEY, transport.getPublicTransportPreferences().isTrain());
        intent.putExtra(RoutesActivity.TRAM_SHARE_KEY, transport.getPublicTransportPreferences().isTram());
        intent.putExtra(RoutesActivity.SUBWAY_SHARE_KEY, transport.getPublicTransportPreferences().isSubway());
        intent.putExtra(RoutesActivity.FERRY_SHARE_KEY, transport.getPublicTransportPreferences().isFerry());
        intent.putExtra(RoutesActivity.FUNICULAR_SHARE_KEY, transport.getPublicTransportPreferences().isFunicular());
        intent.putExtra(RoutesActivity.BUS_SHARE_KEY, transport.getPublicTransportPreferences().isBus());
        intent.putExtra(RoutesActivity.CABLECAR_SHARE_KEY, transport.getPublicTransportPreferences().isCableCar());
        intent.putExtra(RoutesActivity.CAR_SHARE_KEY, transport.isCarShare());
        intent.putExtra("highwaysKey", transport.isHighways());
        intent.putExtra("tollsKey", transport.isTolls());
        intent.putExtra("parkingKey", transport.isParkingLots());
        intent.putExtra("walkingKey", transport.isWalking());
        intent.putExtra("bycicleKey", transport.isBycicle());
        // Sends the sort enum as a string. loadRouteFiltersFromIntent turns it back with valueOf,
        // so the two must produce the same text.
        intent.putExtra(RoutesActivity.SORT_KEY, sortOptionSelected.toString());
        intent.putExtra("wheelchairKey", transport.isWheelchair());

        return intent;
    }

    /**
     * Fills the screen from the launching intent. It clears remember, builds the seven transport
     * options (missing extras default to selected), chooses the sort radio button, and sets the
     * walking distance and limit. It also attaches the public transport listener and adapter. It
     * must run after every view has been found in onCreate.
     */
    private void loadRouteFiltersFromIntent(Intent intent) {

        // Starts unchecked, so the stored filters are only overwritten after the user opts in.
        rememberSwitch.setChecked(false);

        //Public transport options
        transportOptions.add(new RouteOption_DTO(getString(R.string.train),intent.getBooleanExtra(RoutesActivity.TRAIN_SHARE_KEY, true),false, isPublicTransport, -1));
        // Each option shows the transport's name and its selected state from the intent. It is
        // visible only while public transport is on.
        transportOptions.add(new RouteOption_DTO(getString(R.string.tram),intent.getBooleanExtra(RoutesActivity.TRAM_SHARE_KEY, true),false, isPublicTransport, -1));
        transportOptions.add(new RouteOption_DTO(getString(R.string.subway),intent.getBooleanExtra(RoutesActivity.SUBWAY_SHARE_KEY, true),false, isPublicTransport, -1));
        transportOptions.add(new RouteOption_DTO(getString(R.string.ferry),intent.getBooleanExtra(RoutesActivity.FERRY_SHARE_KEY, true),false, isPublicTransport, -1));
        transportOptions.add(new RouteOption_DTO(getString(R.string.funicular),intent.getBooleanExtra(RoutesActivity.FUNICULAR_SHARE_KEY, true),false, isPublicTransport, -1));
        transportOptions.add(new RouteOption_DTO(getString(R.string.bus),intent.getBooleanExtra(RoutesActivity.BUS_SHARE_KEY, true),false, isPublicTransport, -1));
        transportOptions.add(new RouteOption_DTO(getString(R.string.cable_car),intent.getBooleanExtra(RoutesActivity.CABLECAR_SHARE_KEY, true),false, isPublicTransport, -1));

        String sortName = intent.getStringExtra(RoutesActivity.SORT_KEY);

        // The sort extra must be present and must name a SortOptions constant, because valueOf
        // throws on null or an unknown name. TRANSFERS and PRICE both map to index 0, TIME to 1,
        // and anything else, such as ARRIVAL_TIME, to 3.
        if((sortOptionSelected = RoutesAdapter.SortOptions.valueOf(sortName)) == RoutesAdapter.SortOptions.TRANSFERS) {
            sortOptionIndex = 0;
        } else if(sortOptionSelected == RoutesAdapter.SortOptions.TIME) {
            sortOptionIndex = 1;
        } else if(sortOptionSelected == RoutesAdapter.SortOptions.PRICE) {
            sortOptionIndex = 0;
        } else {
            sortOptionIndex = 3;
        }


        // Checks the matching radio button. Index -1 is never reached here, because the chain
        // above always sets 0, 1 or 3.
        switch (sortOptionIndex){
            case 0:
                optionsGroup.check(R.id.fewerRB);
                break;
            case 1:
                optionsGroup.check(R.id.fastestRB);
                break;
            case 3:
                optionsGroup.check(R.id.arrivalRB);
                break;
        }

        // Car-share and bike always start off, whatever the intent holds.
        bikeSwitch.setChecked(false);
        carShareSwitch.setChecked(false);

        if(!isPublicTransport) {
            isPublicTransport = true;
            for(int i=0; i<transportOptions.size(); i++){
                transportOptions.get(i).setSelected(true);
                transportOptions.get(i).setVisible(true);

            }

        }

        // Converts metres to whole kilometres with integer division. The default 4000 gives 4, and
        // 4500 would also give 4.
        int distance  = intent.getIntExtra(RoutesActivity.WALK_DISTANCE_KEY,4000)/1000;

        // Subtracts one because the seek bar is zero-based. For example, 4 km sets progress 3.
        distSeek.setProgress(distance - 1);
        setDistTV.setText(String.format("%d %s", distance, getString(R.string.km)));
        distTV.setText(String.format("%d %s %s", distance, getString(R.string.km),String.format(getString(R.string.approx_time), TimeUtils.getWalkingTimeString(distance*720))));


        boolean isEnabled = intent.getBooleanExtra(RoutesActivity.MAX_WALK_ENABLED_KEY,true);
        // setChecked only fires the listener when the state changes, so the visibility and text
        // below are set directly as well. This keeps them correct when the switch already matches.
        maxWalkSwitch.setChecked(isEnabled);

        expandLayout.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        setDistTV.setText(isEnabled ? String.format("%d %s",distSeek.getProgress()+1, getString(R.string.km)) : getString(R.string.no_limit));

        // Only ever sets the flag to true, when at least one mode is selected. It never clears it.
        for(int i=0; i<transportOptions.size();i++) {
            if(transportOptions.get(i).isSelected()){
                isPublicTransport=true;
                break;
            }
        }
        publicRV.setVisibility(isPublicTransport ? View.VISIBLE : View.GONE);
        publicSwitch.setChecked(isPublicTransport);
        // Registered after setChecked, so restoring the initial state does not wipe the per-mode
        // choices. Toggling later selects or clears every mode at once. It also uses
        // transportAdapter, which is created just below but is only needed once the user taps.
        publicSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            isPublicTransport=b;
            publicRV.setVisibility(b ? View.VISIBLE : View.GONE);
            // Switching public transport back on re-selects all seven modes, not the ones chosen
            // before it was turned off.
            for(int i=0; i<transportOptions.size(); i++) {
                transportOptions.get(i).setSelected(isPublicTransport);
            }
            transportAdapter.notifyDataSetChanged();
            rememberSwitch.setChecked(false);

        });
        // The adapter edits the selected flags on the shared transportOptions list that the save
        // path reads. Its click callback only clears remember.
        transportAdapter = new RoutesOptionsAdapter(transportOptions, view -> {
            rememberSwitch.setChecked(false);
        });
        publicRV.setAdapter(transportAdapter);

    }


}
