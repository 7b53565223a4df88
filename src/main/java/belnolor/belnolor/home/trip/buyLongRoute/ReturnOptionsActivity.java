/*
 * Shows the return connection of a long route and lets the user pick one of its fare options, then
 * reports the choice to the calling screen through an activity result. onCreate reads the schedule
 * id, leg index and optional fare index from the intent and takes the return route from the shared
 * RouteViewModel. It then picks a starting fare option, wires the views and calls
 * assignReturnRoute to fill the header, the trip summary and the fare list.
 * expandCollapseReturnDetails edits the displayed list in place using the full list built by
 * assignReturnRoute, so that method must run before the expand toggle can be used. Results carry
 * "fareOptionIndex", which holds the chosen index or -1 to remove the return.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.FareAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.TripDetailsAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.FareOption_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.TripDetailsDTO;
import belnolor.belnolor.routes.dto.FareOptions_DTO;
import belnolor.belnolor.routes.dto.Option_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.MyDividerItemDecoration;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class ReturnOptionsActivity extends AppCompatActivity {
    public static int RETURN_OPTIONS_CODE = 173;

    private FirebaseAnalytics mFirebaseAnalytics;

    private Toolbar toolbar;
    private ConstraintLayout returnMainLayout, returnLayout;
    private ImageView returnTransportIV;
    private TextView returnLineNameTV, returnAgencyTV;
    private LinearLayout returnExpandCollapseLayout;
    private ImageView returnExpandCollapseIV;
    private RecyclerView returnRV;
    private ConstraintLayout returnFareLayout;
    private RecyclerView returnFareRV;

    private LinearLayout optionsLayout;
    private TextView removeReturnTV, addReturnTV;

    private Route_DTO route;
    private String scheduleId;
    private FareAdapter fareAdapter;
    /**
     * returnDetailsList backs the summary RecyclerView and holds three rows when collapsed
     * (departure, connection, arrival). allReturnDetails holds every row for every leg and is the
     * source the expanded view copies from.
     */
    private List<TripDetailsDTO> returnDetailsList, allReturnDetails;
    private List<FareOption_DTO> fareOptionsList;
    /**
     * Flipped on each tap of the expand area before expandCollapseReturnDetails reads it.
     */
    private boolean returnExpanded = false;
    private NestedScrollView scrollView;
    /**
     * legIndex selects the entry in route.getLegs() whose transit details describe the return
     * shown here. fareOptionsIndex is the selected position in that entry's fare options and is
     * what the add/update button reports.
     */
    private int legIndex, fareOptionsIndex;
    private FareOptions_DTO returnFareOptions;
    /**
     * True when the caller passed "fareIndex", meaning a return is already chosen; it switches the
     * screen to remove/update mode.
     */
    private boolean isAlreadyAssigned = false;
    /**
     * Keeps the index passed in, so the update bar appears only while the selection differs from
     * it.
     */
    private int initialFareIndex;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_return_options);
        // White status bar paired with the light-status flag below so the status icons draw dark
        // on it.
        getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.whiteColor));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_left_arrow_purple);
        }

        if (getIntent().hasExtra("returnRoute")) {
            this.scheduleId = getIntent().getStringExtra("returnScheduleId");
            this.legIndex = getIntent().getIntExtra("returnLEG", 0);

            // Pobranie szerszej instancji ViewModel:
            SingletonRouteViewModelFactory viewModelFactory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
            // The factory hands over the singleton instance, so this screen reads the same route
            // data the calling screens stored in it.
            RouteViewModel routeViewModel = new ViewModelProvider(this, viewModelFactory).get(RouteViewModel.class);

            this.route = routeViewModel.getReturnRoute();

            // Only the presence of the key matters here, so a passed index of 0 still counts as an
            // existing assignment.
            this.isAlreadyAssigned = getIntent().hasExtra("fareIndex");

            // Defaults to 0 when absent; if the search below finds no fitting option, 0 stays as
            // the selection.
            this.fareOptionsIndex = getIntent().getIntExtra("fareIndex", 0);
            this.initialFareIndex = this.fareOptionsIndex;
            // With an existing assignment, the passed index is used as given, on the first leg
            // whose recommended details are a long route.
            if (isAlreadyAssigned) {
                for (int i = 0; i < this.route.getTransitLegs().size(); i++) {
                    RouteTransitDetails_DTO routeTransitDetails_dto = this.route.getTransitLegs().get(i).getRecommendedTransitDetails();
                    if (routeTransitDetails_dto.isLongRoute()) {
                        this.returnFareOptions = this.route.getTransitLegs().get(i).getTransitDetailsForId(this.scheduleId).getFareOptions().get(fareOptionsIndex);
                        break;
                    }
                }
            } else {
                // Without one, the first fare option with room for every passenger is chosen:
                // seatsLeft at least the passenger count, or -1, which is accepted regardless.
                // Example: 3 passengers and options with 2 and 5 seats gives index 1.
                for (int i = 0; i < this.route.getTransitLegs().size(); i++) {
                    RouteTransitDetails_DTO routeTransitDetails_dto = this.route.getTransitLegs().get(i).getRecommendedTransitDetails();
                    if (routeTransitDetails_dto.isLongRoute()) {
                        for (int j = 0; j < this.route.getTransitLegs().get(i).getTransitDetailsForId(this.scheduleId).getFareOptions().size(); j++) {
                            FareOptions_DTO fareOptions_dto = this.route.getTransitLegs().get(i).getTransitDetailsForId(this.scheduleId).getFareOptions().get(j);
                            if (fareOptions_dto.getSeatsLeft() >= this.route.getPassengersAge().size() || fareOptions_dto.getSeatsLeft() == -1) {
                                this.returnFareOptions = fareOptions_dto;
                                this.fareOptionsIndex = j;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // The transfer count of this leg's schedule decides whether the summary can be expanded.
        RouteTransitDetails_DTO routeTransitDetails = this.route.getLegs().get(this.legIndex).getTransitDetailsForId(this.scheduleId);

        scrollView = findViewById(R.id.scrollView);
        scrollView.setSmoothScrollingEnabled(true);

        returnMainLayout = findViewById(R.id.returnMainLayout);
        returnLayout = findViewById(R.id.returnLayout);
        returnTransportIV = findViewById(R.id.returnTransportIV);
        returnLineNameTV = findViewById(R.id.returnLineNameTV);
        returnAgencyTV = findViewById(R.id.returnAgencyTV);
        returnExpandCollapseLayout = findViewById(R.id.returnExpandCollapseLayout);
        returnExpandCollapseIV = findViewById(R.id.returnExpandCollapseIV);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        returnRV = findViewById(R.id.returnRV);
        returnRV.setLayoutManager(layoutManager);

        // Expansion is offered only when the schedule has transfers; otherwise the arrow is hidden
        // and no click listener is set.
        if (routeTransitDetails.getSchedule().getTransfers() > 0) {
            returnExpandCollapseIV.setVisibility(View.VISIBLE);
            returnExpandCollapseLayout.setOnClickListener(v -> {
                returnExpanded = !returnExpanded;
                expandCollapseReturnDetails();
            });
        } else {
            returnExpandCollapseIV.setVisibility(View.GONE);
        }

        returnFareLayout = findViewById(R.id.returnFareLayout);
        returnFareRV = findViewById(R.id.returnFareRV);
        returnFareRV.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        removeReturnTV = findViewById(R.id.removeReturnTV);
        // Remove is shown only for an existing assignment, and the options bar starts hidden in
        // that case until the fare selection changes.
        removeReturnTV.setVisibility(isAlreadyAssigned ? View.VISIBLE : View.GONE);
        removeReturnTV.setOnClickListener(v -> {
            Intent intent = new Intent();
            // -1 tells the caller to drop the return rather than select a fare.
            intent.putExtra("fareOptionIndex", -1);
            setResult(RESULT_OK, intent);
            finish();

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });
        optionsLayout = findViewById(R.id.optionsLayout);
        optionsLayout.setVisibility(isAlreadyAssigned ? View.GONE : View.VISIBLE);
        addReturnTV = findViewById(R.id.addReturnTV);
        // The same button reads "update" or "add" depending on whether a return was already
        // assigned.
        addReturnTV.setText(getText(isAlreadyAssigned ? R.string.update_return : R.string.add_return));
        addReturnTV.setOnClickListener(v -> {
            Intent intent = new Intent();
            // Reports the index as last set by the fare adapter callback, or the starting choice
            // if the user changed nothing.
            intent.putExtra("fareOptionIndex", this.fareOptionsIndex);
            setResult(RESULT_OK, intent);
            finish();

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        assignReturnRoute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == android.R.id.home) {
            // Leaving through the toolbar arrow returns no selection, so the caller keeps its
            // previous state.
            setResult(RESULT_CANCELED);
            finish();

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds every view that depends on the return's transit details: header icon and line label,
     * the full and short trip rows, and the fare list with its single-selection behaviour. It
     * reads legIndex, scheduleId and fareOptionsIndex as set by onCreate, and it fills
     * allReturnDetails, which expandCollapseReturnDetails later relies on.
     */
    private void assignReturnRoute() {
        RouteTransitDetails_DTO routeTransitDetails = this.route.getLegs().get(this.legIndex).getTransitDetailsForId(this.scheduleId);

        // Re-reads the selected option from this leg's details at the current index, replacing the
        // one onCreate found.
        this.returnFareOptions = routeTransitDetails.getFareOptions().get(this.fareOptionsIndex);

        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM, yyyy HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone(routeTransitDetails.getDepartureTime().getTimezone()));

        // The icon follows the vehicle type; any type without a case leaves the layout's default
        // image.
        switch (routeTransitDetails.getLine().getVehicle().getType()) {
            case TRAIN:
                returnTransportIV.setImageResource(R.mipmap.train_purple);
                break;
            case BUS:
                returnTransportIV.setImageResource(R.mipmap.bus_purple);
                break;
            case CAR:
                returnTransportIV.setImageResource(R.mipmap.car_purple);
                break;
            case TRAM:
                returnTransportIV.setImageResource(R.mipmap.tram_purple);
                break;
            default:
                break;
            case FERRY:
                returnTransportIV.setImageResource(R.mipmap.ferry_purple);
                break;
            case SUBWAY:
                returnTransportIV.setImageResource(R.mipmap.metro_purple);
                break;
            case FUNICULAR:
                returnTransportIV.setImageResource(R.mipmap.funicular_purple);
                break;
        }

        returnAgencyTV.setText(routeTransitDetails.getLine().getAgencies().get(0).getName());
        // Falls back to the full line name when the short name is null or is the literal text
        // "null".
        returnLineNameTV.setText(routeTransitDetails.getLine().getShortName() == null || routeTransitDetails.getLine().getShortName().equals("null")? routeTransitDetails.getLine().getName() : routeTransitDetails.getLine().getShortName());

        Utils.assignLineColor(routeTransitDetails.getLine().getColor(), returnLineNameTV, this);
        // A color of -1 means the line has none, so the default styling with black text is used;
        // otherwise the line's own text and background colors apply.
        if(routeTransitDetails.getLine().getColor() == -1) {
            Utils.assignLineColor(-1, returnLineNameTV, this);
            returnLineNameTV.setTextColor(Color.BLACK);
        } else {
            returnLineNameTV.setTextColor(routeTransitDetails.getLine().getTextColor());
            returnLineNameTV.setBackgroundColor(routeTransitDetails.getLine().getColor());
        }

        // Only the time is shown in the rows. The time zone is reset before each format so every
        // time appears in the zone of its own stop.
        sdf = new SimpleDateFormat("HH:mm");

        // Assign all RouteDetails to "allReturnDetails":
        allReturnDetails = new ArrayList<>();

        // Each leg adds departure, connection and arrival rows, and a transfer row follows unless
        // it is the last leg or the next leg is walking. Example: two transit legs give D, C, A,
        // T, D, C, A, which is seven rows.
        for (int i = 0; i < this.route.getLegs().size(); i++) {
            RouteTransitDetails_DTO legTransitDetails = this.route.getLegs().get(i).getTransitDetailsForId(this.scheduleId);

            sdf.setTimeZone(TimeZone.getTimeZone(legTransitDetails.getDepartureTime().getTimezone()));
            allReturnDetails.add(new TripDetailsDTO(TripDetailsDTO.Type.DEPARTURE, sdf.format(legTransitDetails.getDepartureTime().getDateWithTz()), legTransitDetails.getDepartureStop().getName(), null, legTransitDetails.getLine().getColor()));
            allReturnDetails.add(new TripDetailsDTO(TripDetailsDTO.Type.CONNECTION, TimeUtils.getTimeStringNormal(this.route.getLegs().get(i).getDuration()), null, "", legTransitDetails.getLine().getColor()));
            sdf.setTimeZone(TimeZone.getTimeZone(legTransitDetails.getArrivalTime().getTimezone()));
            allReturnDetails.add(new TripDetailsDTO(TripDetailsDTO.Type.ARRIVAL, sdf.format(legTransitDetails.getArrivalTime().getDateWithTz()), legTransitDetails.getArrivalStop().getName(), null, legTransitDetails.getLine().getColor()));

            if (i != this.route.getLegs().size() - 1 && this.route.getLegs().get(i + 1).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                // The wait is the next leg's departure minus this leg's arrival, in seconds.
                // Example: arriving at 10:40 and leaving at 10:55 gives 900 seconds.
                long transferSeconds = TimeUnit.SECONDS.convert(this.route.getLegs().get(i + 1).getTransitDetailsForId(this.scheduleId).getDepartureTime().getDateWithTz().getTime() - legTransitDetails.getArrivalTime().getDateWithTz().getTime(), TimeUnit.MILLISECONDS);
                allReturnDetails.add(new TripDetailsDTO(TripDetailsDTO.Type.TRANSFER, null, null, getString(R.string.transfer).toLowerCase() + " (" + TimeUtils.getTimeStringNormal(transferSeconds) + ")", legTransitDetails.getLine().getColor()));
            }
        }

        // Assign short RouteDetails to "returnDetailsList":
        returnDetailsList = new ArrayList<>();

        // The collapsed summary uses the whole schedule: first departure, total duration with a
        // transfer count, and the final arrival.
        sdf.setTimeZone(TimeZone.getTimeZone(routeTransitDetails.getDepartureTime().getTimezone()));
        returnDetailsList.add(new TripDetailsDTO(TripDetailsDTO.Type.DEPARTURE, sdf.format(routeTransitDetails.getDepartureTime().getDateWithTz()), routeTransitDetails.getDepartureStop().getName(), null, routeTransitDetails.getLine().getColor()));
        // The label reads like "2 transfers" or "1 transfer", and is empty when there are none.
        returnDetailsList.add(new TripDetailsDTO(TripDetailsDTO.Type.CONNECTION, TimeUtils.getTimeStringNormal(routeTransitDetails.getSchedule().getDuration()), null, routeTransitDetails.getSchedule().getTransfers() > 0 ? routeTransitDetails.getSchedule().getTransfers() + " " + getString(routeTransitDetails.getSchedule().getTransfers() > 1 ? R.string.transfers : R.string.transfer).toLowerCase() : "", routeTransitDetails.getLine().getColor()));
        // With no transfers the arrival comes from this leg's own details.
        if (routeTransitDetails.getSchedule().getTransfers() == 0) {
            sdf.setTimeZone(TimeZone.getTimeZone(routeTransitDetails.getArrivalTime().getTimezone()));
            returnDetailsList.add(new TripDetailsDTO(TripDetailsDTO.Type.ARRIVAL, sdf.format(routeTransitDetails.getArrivalTime().getDateWithTz()), routeTransitDetails.getArrivalStop().getName(), null, routeTransitDetails.getLine().getColor()));
        } else {
            boolean found = false;
            // With transfers, the search runs backwards to the last non-walking leg, so trailing
            // walks never supply the arrival. The row keeps the main line's color.
            for (int i = this.route.getLegs().size() - 1; i >= 0 && !found; i--) {
                if (this.route.getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                    RouteTransitDetails_DTO legTransitDetails = this.route.getLegs().get(i).getTransitDetailsForId(this.scheduleId);

                    sdf.setTimeZone(TimeZone.getTimeZone(legTransitDetails.getArrivalTime().getTimezone()));
                    returnDetailsList.add(new TripDetailsDTO(TripDetailsDTO.Type.ARRIVAL, sdf.format(legTransitDetails.getArrivalTime().getDateWithTz()), legTransitDetails.getArrivalStop().getName(), null, routeTransitDetails.getLine().getColor()));
                    found = true;
                }
            }
        }

        TripDetailsAdapter adapter = new TripDetailsAdapter(returnDetailsList);
        returnRV.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        returnRV.setLayoutManager(layoutManager);
        returnRV.setHasFixedSize(true);


        // Fares:

        fareOptionsList = new ArrayList<>();
        for (Option_DTO option : routeTransitDetails.getFare().getOptions()) {
            // Each option gets an availability flag from its seat count against the passenger
            // count (or -1), a checked flag when its id matches the selected fare, and a first-row
            // flag that is true only while the list is still empty.
            fareOptionsList.add(new FareOption_DTO(option.getSeatDetails().getSeatsLeft() >= this.route.getPassengersAge().size() || option.getSeatsLeft() == -1, this.returnFareOptions.getId().equals(Integer.valueOf(option.getOptionId())), this.fareOptionsList.size() == 0, option, this.route.getPassengersAge().size()));
        }

        // The callback receives the tapped row's index, and tapping the row that is already
        // selected does nothing.
        fareAdapter = new FareAdapter(fareOptionsList, fareOptionsIndex -> {
            if(fareOptionsIndex != this.fareOptionsIndex) {
                // When editing an existing return, the update bar shows only while the choice
                // differs from the index passed in, and hides again if the user goes back to it.
                if(isAlreadyAssigned)
                    optionsLayout.setVisibility(initialFareIndex != fareOptionsIndex ? View.VISIBLE : View.GONE);

                this.fareOptionsIndex = fareOptionsIndex;
                // The row index is used directly in getFareOptions(), so both lists are read in
                // the same order.
                this.returnFareOptions = routeTransitDetails.getFareOptions().get(fareOptionsIndex);

                // Single check for selected item:
                for(int i = 0; i < fareOptionsList.size(); i++) {
                    if(i != fareOptionsIndex) {
                        if(fareOptionsList.get(i).isChecked()) {
                            fareOptionsList.get(i).setChecked(false);
                            fareAdapter.notifyItemChanged(i);
                            break;
                        }
                    }
                }

                fareOptionsList.get(fareOptionsIndex).setChecked(true);
                fareAdapter.notifyItemChanged(fareOptionsIndex);
            }
        });
        returnFareRV.setAdapter(fareAdapter);
        returnFareRV.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        returnFareRV.setHasFixedSize(true);
        returnFareRV.setItemAnimator(new DefaultItemAnimator());

        MyDividerItemDecoration dividerItemDecoration = new MyDividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.shape_rv_divider));
        returnFareRV.addItemDecoration(dividerItemDecoration);

        // The fare section is hidden when the fare has no options.
        returnFareLayout.setVisibility(fareOptionsList.size() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Switches the summary between three rows and the full per-leg list, editing returnDetailsList
     * in place and notifying only the changed ranges. Because returnDetailsList starts as the
     * three-row summary, each call must alternate with the opposite state.
     */
    private void expandCollapseReturnDetails() {
        if (returnExpanded) {
            returnExpandCollapseIV.setImageResource(R.mipmap.ic_arrow_up_small_purple);

            List<TripDetailsDTO> detailsToAdd = new ArrayList<>();
            // Rows from index 3 on are the ones the collapsed view lacks. With seven full rows,
            // four are inserted, giving seven displayed rows.
            for (int i = 3; i < allReturnDetails.size(); i++) {
                detailsToAdd.add(allReturnDetails.get(i));
            }

            // Rows 1 and 2 are replaced with the first leg's own connection and arrival, in place
            // of the whole-trip connection and final arrival.
            assignDetails(1, 1);
            returnRV.getAdapter().notifyItemChanged(1);
            assignDetails(2, 2);
            returnRV.getAdapter().notifyItemChanged(2);

            returnDetailsList.addAll(3, detailsToAdd);
            returnRV.getAdapter().notifyItemRangeInserted(3, detailsToAdd.size());
        } else {
            returnExpandCollapseIV.setImageResource(R.mipmap.ic_arrow_down_small_purple);

            // With seven full rows, rows 2 to 5 are cleared, leaving three: departure, connection
            // and the last row. Four removals are reported starting at position 2.
            int detailsToRemove = allReturnDetails.size();

            returnDetailsList.subList(2, detailsToRemove - 1).clear();
            returnRV.getAdapter().notifyItemRangeRemoved(2, detailsToRemove - 3);

            // The remaining third row becomes a copy of the full list's last row, the last leg's
            // arrival.
            assignDetails(2, allReturnDetails.size() - 1);

            // Assign connection time:
            RouteTransitDetails_DTO routeTransitDetails = this.route.getLegs().get(this.legIndex).getTransitDetailsForId(this.scheduleId);
            // Row 1 is rebuilt as the whole-trip connection with total duration and transfer
            // count, matching what assignReturnRoute first showed.
            returnDetailsList.get(1).setType(TripDetailsDTO.Type.CONNECTION);
            returnDetailsList.get(1).setTransfer(routeTransitDetails.getSchedule().getTransfers() > 0 ? routeTransitDetails.getSchedule().getTransfers() + " " + getString(routeTransitDetails.getSchedule().getTransfers() > 1 ? R.string.transfers : R.string.transfer).toLowerCase() : "");
            returnDetailsList.get(1).setTime(TimeUtils.getTimeStringNormal(routeTransitDetails.getSchedule().getDuration()));
            returnDetailsList.get(1).setStopName(null);
            returnDetailsList.get(1).setLineColor(routeTransitDetails.getLine().getColor());

            returnRV.getAdapter().notifyItemChanged(1);
            returnRV.getAdapter().notifyItemChanged(2);
        }

        // A fresh layout manager is attached after each toggle.
        LinearLayoutManager layoutManager = new LinearLayoutManager(ReturnOptionsActivity.this, RecyclerView.VERTICAL, false);
        returnRV.setLayoutManager(layoutManager);
        returnRV.setHasFixedSize(true);
    }

    /**
     * Writes a new copy of a full-list row into the displayed list instead of sharing the object.
     * Collapsing later mutates row 1 with setters, and the copy keeps those changes out of
     * allReturnDetails.
     */
    private void assignDetails(int position, int toAssignPosition) {
        TripDetailsDTO dto = new TripDetailsDTO(allReturnDetails.get(toAssignPosition).getType(), allReturnDetails.get(toAssignPosition).getTime(), allReturnDetails.get(toAssignPosition).getStopName(), allReturnDetails.get(toAssignPosition).getTransfer(), allReturnDetails.get(toAssignPosition).getLineColor());
        returnDetailsList.set(position, dto);
    }

    @Override
    public void onBackPressed() {
        // The system back press finishes with no explicit result, then applies the same slide-out
        // animation as the other exits.
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
