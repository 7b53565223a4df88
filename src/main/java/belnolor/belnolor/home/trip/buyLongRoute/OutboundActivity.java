/*
 * Lets the user pick a fare option, and luggage, for each passenger on each group of legs flagged
 * as long route on an outbound trip, then moves on to the return screen or to passenger details.
 * onCreate reads the routes from shared view models. checkRouteFares builds each passenger's leg
 * groups and a seat-availability table that all passengers share. One pager fragment per passenger
 * then reports choices back through the listener callbacks. Each callback adjusts the seat counts,
 * re-enables or disables options for every passenger, refreshes the affected fragment rows and
 * recomputes the total shown in the bottom sheet.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnolor.belnolor.R;
import belnolor.belnolor.adapters.MainPagerAdapter;
import belnolor.belnolor.home.trip.NonSwipeableViewPager;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.FareOption_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.OptionAvailability_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.PassengerLegDetails_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.PreviousLegOptions_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.TripDetailsLeg_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.listeners.OutboundAndReturnListener;
import belnolor.belnolor.routes.dto.Extra_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.Option_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Acts as the listener for its own tab strip, for every passenger fragment (fare picks,
 * same-for-all toggles, luggage) and for the luggage dialog, so all bookkeeping across passengers
 * lives here while the fragments render and report. Fragments are reached by casting
 * adapter.getItem(position), where the page position equals the passenger index.
 */
public class OutboundActivity extends PickActivity implements TabLayout.OnTabSelectedListener, OutboundAndReturnListener, LuggageBottomSheetDialog.LuggageListener {

    /**
     * Action string that finishReceiver matches and that onResume uses as the receiver's filter.
     */
    public static String FINISH_ACTIVITY_ACTION = "finish_RouteDetails";

    private BottomSheetBehavior behavior;
    private MainPagerAdapter adapter;
    private ConstraintLayout containerBackground;
    private ImageView backArrowIV, passengerIV,
            arrowIV;
    private TextView passengerNumberTV, returnTV;
    private NonSwipeableViewPager viewPager;
    private LinearLayout containerTabLayout;
    private TabLayout tabLayout;
    private CardView bottomSheetContainer, toast;

    /**
     * Leg numbers read from the LEG and returnLEG intent extras, defaulting to 0; they are only
     * passed on unchanged to the next screen.
     */
    private int legIndex, returnLegIndex;
    private Route_DTO route, returnRoute;
    private String scheduleId, returnScheduleId;
    /**
     * One entry per passenger, in passenger order. Each holds that passenger's leg groups with
     * their fare options, a per-group luggage list and a per-group record of the chosen option id.
     * Group positions line up across passengers, and the price and luggage code relies on this
     * when it indexes the same group for every passenger.
     */
    private List<PassengerLegDetails_DTO> goPassengerDetailsList, returnPassengerDetailsList;
    /**
     * Indexed by leg group and shared by all passengers: each map goes from option id to that
     * option's seats left and how many passengers currently hold it. Every selection change
     * adjusts seatsUsed here, and each fare option's enabled flag is derived from it.
     */
    private List<Map<Integer, OptionAvailability_DTO>> legsOptionsAvailability, returnLegsOptionsAvailability;
    private TotalBookingBottomSheet totalFragment;
    private BookingViewModel bookingViewModel;
    /**
     * Stays -1 until setRoutesPriceForFareOptions first runs; each call rebuilds it from zero
     * rather than adjusting it.
     */
    private double totalPrice = -1;

    /**
     * Keeps finishReceiver from being registered twice across repeated onResume calls, and lets
     * onDestroy unregister only what was actually registered.
     */
    private boolean isFinishReceiverRegistered = false;
    /**
     * Closes this screen with the back slide animation when the finish broadcast arrives; it stays
     * registered from the first onResume until onDestroy.
     */
    BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(FINISH_ACTIVITY_ACTION)) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        }
    };
    /**
     * For each leg group, the passengers whose different choice was overwritten by the last
     * same-for-all action, together with their old option and extras, so the toast's undo can
     * restore them; undoSameFare empties the list after restoring.
     */
    private Map<Integer, List<PreviousLegOptions_DTO>> previousLegOptionsMap = new HashMap<>();
    private LuggageBottomSheetDialog bottomSheetDialog;
    /**
     * The pending auto-hide of the undo toast, kept so that undo and swipe-dismiss can cancel it.
     */
    private Handler toastHandler;
    private Runnable toastRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outbound);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this,R.color.whiteColor,rootLayout,true);

        // Total bar fragment declared in the layout; updateTotalPrice, onTabSelected and the end
        // of onCreate push data into it.
        totalFragment = (TotalBookingBottomSheet) getSupportFragmentManager().findFragmentById(R.id.totalBottomSheetFrag);

        backArrowIV = findViewById(R.id.backArrowIV);
        backArrowIV.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        // The factory receives BookingViewModel.getInstance(). The route and schedule ids are
        // stored on the resulting view model below, and checkRouteFares later adds the passenger
        // lists and availability tables.
        SingletonBookingViewModelFactory factory = new SingletonBookingViewModelFactory(BookingViewModel.getInstance());
        bookingViewModel = new ViewModelProvider(this, factory).get(BookingViewModel.class);

        // Routes are loaded only when the intent carries EXTRA_ROUTE, and the rest of onCreate
        // dereferences route, so callers must include that extra. The route objects come from the
        // RouteViewModel built on RouteViewModel.getInstance(); schedule ids and leg numbers come
        // from the extras.
        if (getIntent().hasExtra(belnolor.belnolor.home.routes.TripDetailsActivity.EXTRA_ROUTE)) {
            scheduleId = getIntent().getStringExtra("scheduleId");
            legIndex = getIntent().getIntExtra("LEG", 0);

            SingletonRouteViewModelFactory routeViewModelFactory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
            RouteViewModel mRouteViewModel = new ViewModelProvider(this, routeViewModelFactory).get(RouteViewModel.class);
            route = mRouteViewModel.getRoute();

            bookingViewModel.setRoute(route);
            bookingViewModel.setScheduleId(scheduleId);

            // A return route in the RouteViewModel makes this a round trip. Otherwise every return
            // field on the booking view model is set to null, so no return data remains there for
            // a one-way booking.
            if (mRouteViewModel.getReturnRoute() != null) {
                returnRoute = mRouteViewModel.getReturnRoute();
                returnScheduleId = getIntent().getStringExtra("returnScheduleId");
                returnLegIndex = getIntent().getIntExtra("returnLEG", 0);

                bookingViewModel.setReturnRoute(returnRoute);
                bookingViewModel.setReturnScheduleId(returnScheduleId);
            } else {
                bookingViewModel.setReturnRoute(null);
                bookingViewModel.setReturnLegsOptionsAvailability(null);
                bookingViewModel.setReturnPassengerDetailsList(null);
                bookingViewModel.setReturnScheduleId(null);
            }
        }

        arrowIV = findViewById(R.id.arrowDetailsIV);
        returnTV = findViewById(R.id.returnTV);

        //if it is one way trip set text to next
        if (returnScheduleId == null)
            returnTV.setText(getResources().getString(R.string.next));

        // The same button moves forward. Once every passenger fragment confirms its choices, a
        // round trip opens ReturnActivity with both schedule ids and leg numbers, and a one-way
        // trip opens PassengerDetailsActivity with the EXTRA_ROUTE key present. Both use request
        // code 194, which onActivityResult answers by finishing this screen with the result.
        returnTV.setOnClickListener(view -> {
            if (checkIfOptionsAreSelected()) {
                Utils.hideKeyboard(returnTV, this);
                if (returnRoute != null && returnScheduleId != null) {
                    Intent i = new Intent(this, ReturnActivity.class);
                    i.putExtra("scheduleId", scheduleId);
                    i.putExtra("LEG", legIndex);
                    i.putExtra("returnScheduleId", returnScheduleId);
                    i.putExtra("returnLEG", returnLegIndex);
                    startActivityForResult(i, 194);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    Intent i = new Intent(this, PassengerDetailsActivity.class);
                    i.putExtra("scheduleId", scheduleId);
                    i.putExtra("LEG", legIndex);
                    i.putExtra(belnolor.belnolor.home.routes.TripDetailsActivity.EXTRA_ROUTE, "");
                    startActivityForResult(i, 194);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }

            }
        });

        containerTabLayout = findViewById(R.id.containerTabLayout);
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        // The tabs mirror the pager pages, one per passenger; this activity also receives tab
        // changes so it can swap the custom tab views.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(this);

        TextView dateTV = findViewById(R.id.dateTV);

        // The header date comes from the first leg. For a transit leg it is the departure of the
        // schedule picked by scheduleId; for a walking first leg it is the leg's own departure
        // time.
        RouteDate_DTO time;
        if (route.getLegs().get(0).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
            time = route
                    .getLegs()
                    .get(0)
                    .getTransitDetailsForId(scheduleId)
                    .getDepartureTime();
        } else
            time = route.getLegs().get(0).getDepartureTime();

        String date = TimeUtils.getDateForScheduledRoute(time, OutboundActivity.this);
        dateTV.setText(date);

        bottomSheetContainer = findViewById(R.id.bottomSheetContainer);
        behavior = BottomSheetBehavior.from(bottomSheetContainer);

        ConstraintLayout collapseLayout = findViewById(R.id.collapseLayout);
        // Tapping the header toggles the sheet, and the forward button is hidden while the sheet
        // is expanded; the callback below applies the same rules when the user drags the sheet.
        collapseLayout.setOnClickListener(view -> {

            if (behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                returnTV.setVisibility(View.GONE);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                arrowIV.setImageResource(R.mipmap.ic_arrow_down_eva);
            } else {
                returnTV.setVisibility(View.VISIBLE);
                arrowIV.setImageResource(R.mipmap.ic_arrow_fill__up_eva);
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

        });

        // Only the settled collapsed and expanded states update the button and arrow; dragging and
        // settling states change nothing.
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i) {
                switch (i) {
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        returnTV.setVisibility(View.VISIBLE);
                        arrowIV.setImageResource(R.mipmap.ic_arrow_fill__up_eva);

                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        returnTV.setVisibility(View.GONE);
                        arrowIV.setImageResource(R.mipmap.ic_arrow_down_eva);

                        break;

                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {

            }
        });

        //set booking details for outbound, check if seats are greater than available
        checkRouteFares(false);
        //if return route exists, do the same with return
        if (returnRoute != null)
            checkRouteFares(true);

        // The order matters. setupViewPager needs goPassengerDetailsList from checkRouteFares for
        // its page count, setupTabIcons needs the tabs the adapter creates, and both price steps
        // read the options that the build step checked.
        setupViewPager();
        setupTabIcons();
        setRoutesPriceForFareOptions();
        setOptionPriceForAllPassengers();


        // The passenger tab strip is shown only when there are two or more passengers.
        containerTabLayout.setVisibility(route.getPassengersAge().size() <= 1 ?
                View.GONE : View.VISIBLE);

        // Runs checkIfSameOptionAvailable once, one second later, on the main thread; that pass
        // reaches the fragments through adapter.getItem.
        new Handler()
                .postDelayed(this::checkIfSameOptionAvailable, 1000);

        totalFragment.assignData();

        NestedScrollView scrollView = findViewById(R.id.scrollViewId);
        // Any scroll hides the keyboard, just as tab switches and the forward button do.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener)
                (view, i, i1, i2, i3) -> Utils.hideKeyboard(scrollView, this));

        toast = findViewById(R.id.toastLayout);
        implementSwipeDismiss();

    }

    /**
     * Attaches a swipe-to-dismiss behavior to the undo toast that works in any direction;
     * dismissing hides the toast and cancels its pending auto-hide. The cast requires the toast's
     * layout params to be CoordinatorLayout params, or a ClassCastException is thrown.
     */
    private void implementSwipeDismiss() {
        SwipeDismissBehavior swipeDismissBehavior = new SwipeDismissBehavior();
        swipeDismissBehavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
        swipeDismissBehavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
            @Override
            public void onDismiss(View view) {
                toast.setVisibility(View.GONE);
                toastHandler.removeCallbacks(toastRunnable);
            }

            @Override
            public void onDragStateChanged(int state) {
            }
        });
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) toast.getLayoutParams();
        layoutParams.setBehavior(swipeDismissBehavior);
    }

    /**
     * Shows the undo toast after a same-for-all change and hides it after 10 seconds unless it is
     * undone or swiped away first. Each call creates a new handler and runnable and rebinds the
     * undo button to the given group and passenger. Undo hides the toast, cancels the timer and
     * calls undoSameFare with these indices.
     */
    private void showToastNotification(String message, int legIndex, int passengerIndex) {
        Utils.showView(toast);
        TextView textTV = findViewById(R.id.textTV);
        TextView undoTV = findViewById(R.id.undoTV);
        textTV.setText(message);
        toastHandler = new Handler();
        toastRunnable = () -> Utils.hideView(toast);
        undoTV.setOnClickListener(view -> {
            Utils.hideView(toast);
            toastHandler.removeCallbacks(toastRunnable);
            undoSameFare(legIndex, passengerIndex);
        });
        toastHandler.postDelayed(toastRunnable, 10000);
    }

    /**
     * For one direction, builds every passenger's leg groups and the shared availability table,
     * and picks a starting option for each passenger and group. Passengers are processed in order,
     * and each pick counts the seats already taken by earlier passengers: with 2 seats left on the
     * first option, a third passenger gets the next option that still has room. The results are
     * stored on this activity and on the booking view model under that direction.
     */
    private void checkRouteFares(boolean isReturnRoute) {
        List<PassengerLegDetails_DTO> passengerDetailsList = new ArrayList<>();
        Route_DTO route = isReturnRoute ? returnRoute : this.route;
        String scheduleId = isReturnRoute ? returnScheduleId : this.scheduleId;
        // The direction's availability list is replaced rather than appended to, so calling this
        // again starts the seat counts from zero.
        if (!isReturnRoute)
            legsOptionsAvailability = new ArrayList<>();
        else
            returnLegsOptionsAvailability = new ArrayList<>();

        for (int i = 0; i < route.getPassengersAge().size(); i++) {

            List<TripDetailsLeg_DTO> tripDetailsLegList = new ArrayList<>();
            List<PassengerLegDetails_DTO.PassengerLegDetailsForActivity_DTO> legDetailsForActivityList = new ArrayList<>();
            List<List<Extra_DTO.Item>> legsLuggageOptionsList = new ArrayList<>();

            // Only transit legs whose recommended details have a schedule and are flagged as long
            // route become groups here. Legs not flagged as long route are priced separately in
            // setRoutesPriceForFareOptions.
            for (int j = 0; j < route.getTransitLegs().size(); j++) {
                if (route
                        .getTransitLegs()
                        .get(j)
                        .getRecommendedTransitDetails()
                        .getSchedule() != null) {
                    // The details for the chosen schedule; fares and options are read from these,
                    // not from the recommended details.
                    RouteTransitDetails_DTO transitLegDetails = route
                            .getTransitLegs()
                            .get(j)
                            .getTransitDetailsForId(scheduleId);

                    if (route
                            .getTransitLegs()
                            .get(j)
                            .getRecommendedTransitDetails()
                            .isLongRoute()) {

                        boolean areSameAgency;

                        RouteTransitDetails_DTO currentLegDetails = route
                                .getTransitLegs()
                                .get(j)
                                .getTransitDetailsForId(scheduleId);

                        // A long-route leg is merged into the latest group when its fare agency
                        // name equals that of the group's first leg, so one fare choice covers
                        // both. The first group created can never merge.
                        if (tripDetailsLegList.size() == 0) {
                            areSameAgency = false;
                        } else {
                            areSameAgency = tripDetailsLegList
                                    .get(tripDetailsLegList.size() - 1)
                                    .getLegs()
                                    .get(0)
                                    .getTransitDetailsForId(scheduleId)
                                    .getFare()
                                    .getAgencyName()
                                    .equals(currentLegDetails
                                            .getFare()
                                            .getAgencyName());
                        }

                        // A merge only appends the leg and its index; the group keeps the options
                        // and the pick made for its first leg.
                        if (areSameAgency) {
                            tripDetailsLegList
                                    .get(tripDetailsLegList.size() - 1)
                                    .getLegs()
                                    .add(route
                                            .getTransitLegs()
                                            .get(j));
                            legDetailsForActivityList
                                    .get(legDetailsForActivityList.size() - 1)
                                    .getLegsIndexList()
                                    .add(j);
                        } else {
                            List<FareOption_DTO> fareOptionList = new ArrayList<>();
                            final int LEG_INDEX = tripDetailsLegList.size();
                            // The group being created. Earlier passengers already hold this
                            // group at the same index.
                            int lastLegIndexOnList = LEG_INDEX;

                            // The option id picked for this passenger on this group, or 0 when
                            // every limited option is already full from earlier passengers.
                            int randomId = getFareOptionForPassengerLeg(
                                    i,
                                    passengerDetailsList,
                                    lastLegIndexOnList,
                                    transitLegDetails);

                            // Options come from this passenger's own fare entry, selected by the
                            // passenger index i.
                            for (Option_DTO fareOptions : transitLegDetails
                                    .getFares()
                                    .get(i)
                                    .getOptions()) {
                                // The group's map is created by the first option of the first
                                // passenger, the only moment when the list size equals LEG_INDEX.
                                // Every later option, from any passenger, either adds its entry
                                // with the option's seats left or adds 1 to seatsUsed when it is
                                // the picked one. Example: if three passengers all get option 7,
                                // the entry for id 7 ends with seatsUsed 3.
                                if (!isReturnRoute) {
                                    if (legsOptionsAvailability.size() == LEG_INDEX)
                                        legsOptionsAvailability.add(new HashMap<Integer, OptionAvailability_DTO>() {{
                                            put(fareOptions.getOptionId(), new OptionAvailability_DTO(fareOptions.getSeatDetails().getSeatsLeft(), (fareOptions.getOptionId() == randomId ? 1 : 0)));
                                        }});
                                    else {
                                        Map<Integer, OptionAvailability_DTO> optionAvailabilityMap = legsOptionsAvailability.get(LEG_INDEX);
                                        if (optionAvailabilityMap.containsKey(fareOptions.getOptionId())) {
                                            OptionAvailability_DTO optionAvailability = optionAvailabilityMap.get(fareOptions.getOptionId());
                                            optionAvailability.setSeatsUsed(optionAvailability.getSeatsUsed() + (randomId == fareOptions.getOptionId() ? 1 : 0));
                                        } else {
                                            optionAvailabilityMap.put(fareOptions.getOptionId(), new OptionAvailability_DTO(fareOptions.getSeatDetails().getSeatsLeft(), (randomId == fareOptions.getOptionId() ? 1 : 0)));
                                        }
                                    }
                                } else {
                                    // The same bookkeeping, applied to the return direction's
                                    // table.
                                    if (returnLegsOptionsAvailability.size() == LEG_INDEX)
                                        returnLegsOptionsAvailability.add(new HashMap<Integer, OptionAvailability_DTO>() {{
                                            put(fareOptions.getOptionId(), new OptionAvailability_DTO(fareOptions.getSeatDetails().getSeatsLeft(), (fareOptions.getOptionId() == randomId ? 1 : 0)));
                                        }});
                                    else {
                                        Map<Integer, OptionAvailability_DTO> optionAvailabilityMap = returnLegsOptionsAvailability.get(LEG_INDEX);
                                        if (optionAvailabilityMap.containsKey(fareOptions.getOptionId())) {
                                            OptionAvailability_DTO optionAvailability = optionAvailabilityMap.get(fareOptions.getOptionId());
                                            optionAvailability.setSeatsUsed(optionAvailability.getSeatsUsed() + (randomId == fareOptions.getOptionId() ? 1 : 0));
                                        } else {
                                            optionAvailabilityMap.put(fareOptions.getOptionId(), new OptionAvailability_DTO(fareOptions.getSeatDetails().getSeatsLeft(), (randomId == fareOptions.getOptionId() ? 1 : 0)));
                                        }
                                    }
                                }
                                // One FareOption_DTO per option, in the order getOptions returns
                                // them. The second argument is true only for the picked id, and
                                // the third only for the first option in the list.
                                fareOptionList.add(
                                        new FareOption_DTO(
                                                true,
                                                randomId == fareOptions.getOptionId(),
                                                fareOptionList.size() == 0,
                                                fareOptions,
                                                route.getPassengersAge().size()
                                        ));

                                // Only the picked option supplies a luggage list. It holds the
                                // items of the option's first extra_luggage extra, with quantity
                                // and trip quantity zeroed, and it is appended in group order.
                                if (randomId == fareOptions.getOptionId()) {
                                    List<Extra_DTO.Item> luggageAvailableForOption = new ArrayList<Extra_DTO.Item>() {{
                                        for (Extra_DTO extra : fareOptions.getAvailableExtras()) {
                                            if (extra.getType() == Extra_DTO.Type.extra_luggage) {

                                                for (Extra_DTO.Item item : extra.getItems()) {
                                                    item.setQuantity(0);
                                                    item.setTripQuantity(0);
                                                    add(item);
                                                }

                                                break;
                                            }

                                        }
                                    }};
                                    legsLuggageOptionsList.add(luggageAvailableForOption);
                                }

                            }

                            // j is copied into an effectively final local so that the anonymous
                            // list initialisers below can capture it.
                            int JLEG_INDEX = j;
                            tripDetailsLegList.add(new TripDetailsLeg_DTO(
                                    new ArrayList<RouteLeg_DTO>() {{
                                        add(route
                                                .getTransitLegs()
                                                .get(JLEG_INDEX));
                                    }},
                                    scheduleId,
                                    fareOptionList,
                                    false));

                            // The activity-side record for the group starts with the group's first
                            // leg index and the picked option id; onFareOptionSelected and the
                            // same-for-all code overwrite that id later.
                            legDetailsForActivityList
                                    .add(new PassengerLegDetails_DTO
                                            .PassengerLegDetailsForActivity_DTO(i,
                                            scheduleId,
                                            new ArrayList<Integer>() {{
                                                add(JLEG_INDEX);
                                            }},
                                            randomId));
                        }
                    }
                }
            }

            PassengerLegDetails_DTO passengerDetails = new PassengerLegDetails_DTO(i, tripDetailsLegList, legsLuggageOptionsList);
            passengerDetails.setPassengerLegDetailsForActivityList(legDetailsForActivityList);

            passengerDetailsList.add(passengerDetails);
        }

        // This runs only after every passenger has been counted. An option stays enabled if it is
        // the passenger's own pick; otherwise its availability entry decides, so seats taken by
        // other passengers affect what this passenger can select.
        if (isReturnRoute) {
            this.returnPassengerDetailsList = passengerDetailsList;

            for (int i = 0; i < this.returnPassengerDetailsList.size(); i++) {
                for (int j = 0; j < this.returnPassengerDetailsList.get(i).getTripDetailsList().size(); j++) {
                    TripDetailsLeg_DTO tripDetailsLeg = this.returnPassengerDetailsList.get(i).getTripDetailsList().get(j);
                    PassengerLegDetails_DTO.PassengerLegDetailsForActivity_DTO passengerLegDetailsForActivity = this.returnPassengerDetailsList.get(i).getPassengerLegDetailsForActivityList().get(j);
                    for (FareOption_DTO fareOption : tripDetailsLeg.getFareOptions()) {
                        fareOption.setEnabled(passengerLegDetailsForActivity.getFareOptionId() == fareOption.getFareOptions().getOptionId() ||
                                this.returnLegsOptionsAvailability.get(j).get(fareOption.getFareOptions().getOptionId()).isAvailable());
                    }
                }
            }

            bookingViewModel.setReturnPassengerDetailsList(this.returnPassengerDetailsList);
            bookingViewModel.setReturnLegsOptionsAvailability(returnLegsOptionsAvailability);
        } else {
            this.goPassengerDetailsList = passengerDetailsList;

            for (int i = 0; i < this.goPassengerDetailsList.size(); i++) {
                for (int j = 0; j < this.goPassengerDetailsList.get(i).getTripDetailsList().size(); j++) {
                    TripDetailsLeg_DTO tripDetailsLeg = this.goPassengerDetailsList.get(i).getTripDetailsList().get(j);
                    PassengerLegDetails_DTO.PassengerLegDetailsForActivity_DTO passengerLegDetailsForActivity = this.goPassengerDetailsList.get(i).getPassengerLegDetailsForActivityList().get(j);
                    for (FareOption_DTO fareOption : tripDetailsLeg.getFareOptions()) {
                        fareOption.setEnabled(passengerLegDetailsForActivity.getFareOptionId() == fareOption.getFareOptions().getOptionId() ||
                                this.legsOptionsAvailability.get(j).get(fareOption.getFareOptions().getOptionId()).isAvailable());
                    }
                }
            }
            bookingViewModel.setGoPassengerDetailsList(this.goPassengerDetailsList);
            bookingViewModel.setGoLegsOptionsAvailability(this.legsOptionsAvailability);
        }
    }

    /**
     * For each group and option position, adds up the option's fare across all passengers and
     * stores the sum on every passenger's entry through setValueForAll. Passenger 0 sets the group
     * and option counts, so all passengers must share the same layout. Example: fares of 1000,
     * 1000 and 500 for three passengers put 2500 on all three entries. The return route is handled
     * the same way when it exists.
     */
    private void setOptionPriceForAllPassengers() {
        for (int i = 0; i < this.goPassengerDetailsList.get(0).getTripDetailsList().size(); i++) {
            for (int j = 0; j < this.goPassengerDetailsList.get(0).getTripDetailsList().get(i).getFareOptions().size(); j++) {
                double value = this.goPassengerDetailsList.get(0).getTripDetailsList().get(i).getFareOptions().get(j).getFareOptions().getFareValue();
                for (int k = 1; k < this.goPassengerDetailsList.size(); k++) {
                    value = value + this.goPassengerDetailsList.get(k).getTripDetailsList().get(i).getFareOptions().get(j).getFareOptions().getFareValue();
                }
                for (int k = 0; k < this.goPassengerDetailsList.size(); k++) {
                    this.goPassengerDetailsList.get(k).getTripDetailsList().get(i).getFareOptions().get(j).setValueForAll(value);
                }
            }
        }
        if (returnRoute != null) {
            for (int i = 0; i < this.returnPassengerDetailsList.get(0).getTripDetailsList().size(); i++) {
                for (int j = 0; j < this.returnPassengerDetailsList.get(0).getTripDetailsList().get(i).getFareOptions().size(); j++) {
                    double value = this.returnPassengerDetailsList.get(0).getTripDetailsList().get(i).getFareOptions().get(j).getFareOptions().getFareValue();
                    for (int k = 1; k < this.returnPassengerDetailsList.size(); k++) {
                        value = value + this.returnPassengerDetailsList.get(k).getTripDetailsList().get(i).getFareOptions().get(j).getFareOptions().getFareValue();
                    }
                    for (int k = 0; k < this.returnPassengerDetailsList.size(); k++) {
                        this.returnPassengerDetailsList.get(k).getTripDetailsList().get(i).getFareOptions().get(j).setValueForAll(value);
                    }
                }
            }
        }
    }


    /**
     * Re-derives each outbound option's enabled flag from its checked state and the shared table,
     * and redraws only the rows whose flag changed. It also hides the same-for-all control on a
     * group for any passenger whose checked option has a seat limit below the passenger count,
     * where -1 means no limit. Example: 2 seats left with 3 passengers hides it.
     */
    private void checkIfSameOptionAvailable() {
        for (int i = 0; i < this.goPassengerDetailsList.size(); i++) {
            for (int j = 0; j < this.goPassengerDetailsList.get(i).getTripDetailsList().size(); j++) {
                for (int k = 0; k < this.goPassengerDetailsList.get(i).getTripDetailsList().get(j).getFareOptions().size(); k++) {
                    Map<Integer, OptionAvailability_DTO> optionAvailabilityMap = this.legsOptionsAvailability.get(j);
                    FareOption_DTO fareOption = this.goPassengerDetailsList.get(i).getTripDetailsList().get(j).getFareOptions().get(k);
                    boolean previousEnabled = fareOption.isEnabled();
                    boolean isEnabled = fareOption.isChecked() || optionAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).isAvailable();
                    if (previousEnabled != isEnabled) {
                        fareOption.setEnabled(isEnabled);
                        ((OutboundAndReturnFragment) adapter.getItem(i)).updateFare(j, k);
                    }
                    if (fareOption.isChecked() && fareOption.getFareOptions().getSeatDetails().getSeatsLeft() != -1 &&
                            fareOption.getFareOptions().getSeatDetails().getSeatsLeft() < route.getPassengersAge().size()) {
                        ((OutboundAndReturnFragment) adapter.getItem(i)).setSameForAll(j, false, false, -1, false, false);
                    }
                }
            }
        }
    }

    /**
     * Picks the first option, in list order, that can still seat this passenger on the group at
     * lastLegIndexOnList, counting only the passengers already in passengerDetailsList. A
     * seatsLeft of -1 is treated as unlimited and returned at once; 0 is returned when every
     * option is full.
     */
    private int getFareOptionForPassengerLeg(int index,
                                             List<PassengerLegDetails_DTO> passengerDetailsList,
                                             int lastLegIndexOnList,
                                             RouteTransitDetails_DTO transitLegDetails) {
        List<? extends Option_DTO> options = transitLegDetails.getFares().get(index).getOptions();
        for (int i = 0; i < options.size(); i++) {
            Option_DTO option = options.get(i);
            if (option.getSeatDetails().getSeatsLeft() == -1)
                return option.getOptionId();
            int count = 0;
            // Each earlier passenger counts at most once. Their option list is scanned up to the
            // first entry that is checked or has this id, and only a checked entry with this id
            // adds to count. Example: seatsLeft 2 with two earlier passengers on this option gives
            // count 2, so the next option is tried.
            for (PassengerLegDetails_DTO passengerDetails : passengerDetailsList) {
                for (FareOption_DTO fareOption: passengerDetails.getTripDetailsList().get(lastLegIndexOnList).getFareOptions()) {
                    if (fareOption.isChecked() || fareOption.getFareOptions().getOptionId()==option.getOptionId()){
                        if (fareOption.isChecked() && fareOption.getFareOptions().getOptionId() == option.getOptionId())
                            count ++;
                        break;
                    }
                }
            }
            if (count < option.getSeatDetails().getSeatsLeft()) {
                return option.getOptionId();
            }
        }
        return 0;
    }

    /**
     * Creates one fragment per passenger in passenger order, which is why page position doubles as
     * passenger index in all the callbacks. An offscreen limit of passengers minus 1 keeps every
     * other page within range of the current one.
     */
    private void setupViewPager() {
        adapter = new MainPagerAdapter(getSupportFragmentManager());
        for (int i = 0; i < this.goPassengerDetailsList.size(); i++) {
            adapter.addFrag(OutboundAndReturnFragment.newInstance(i, false));
        }

        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        viewPager.setOffscreenPageLimit(route.getPassengersAge().size() - 1);
    }

    /**
     * Copies each fragment's passenger name into the outbound list, and into the return list for a
     * round trip, then asks each fragment whether all its groups have a choice. The pager jumps to
     * the first incomplete passenger, but the loop carries on so every name is still copied.
     * Returns true only if every fragment passes.
     */
    private boolean checkIfOptionsAreSelected() {
        boolean areAllChecked = true;

        for (int i = 0; i < adapter.getCount(); i++) {
            goPassengerDetailsList.get(i).setPassengerName(((OutboundAndReturnFragment) adapter.getItem(i)).getPassengerName());
            if (returnRoute != null)
                returnPassengerDetailsList.get(i).setPassengerName(((OutboundAndReturnFragment) adapter.getItem(i)).getPassengerName());

            if (!((OutboundAndReturnFragment) adapter.getItem(i)).checkIfAllOptionsAreSelected()) {
                if (areAllChecked)
                    viewPager.setCurrentItem(i);
                areAllChecked = false;
            }
        }

        return areAllChecked;
    }

    /**
     * Rebuilds totalPrice from scratch. For each passenger and group it adds the first checked
     * option's fare plus its extras: a seat_choosing extra adds its value once when its quantity
     * is above 0, and any other extra adds quantity times value for each item. Example: a 1200
     * fare, a 300 seat and two bags at 500 give 2500. Fares of non-walking legs not flagged as
     * long route are then added once per fare entry, unless the fare is a credit or its
     * includedWithLegIndex is not -1.
     */
    private void setRoutesPriceForFareOptions() {
        totalPrice = 0;
        for (PassengerLegDetails_DTO passengerDetails : this.goPassengerDetailsList) {
            for (TripDetailsLeg_DTO tripDetails : passengerDetails.getTripDetailsList()) {
                for (FareOption_DTO fareOption : tripDetails.getFareOptions()) {
                    if (fareOption.isChecked()) {
                        totalPrice += fareOption.getFareOptions().getFareValue();
                        for (Extra_DTO extra: fareOption.getFareOptions().getAvailableExtras()){
                            if (extra.getType() == Extra_DTO.Type.seat_choosing) {
                                if (extra.getQuantity() > 0)
                                    totalPrice += extra.getValue();
                            }else{
                                for (Extra_DTO.Item item: extra.getItems()){
                                    if (item.getQuantity() > 0)
                                        totalPrice += item.getQuantity()*item.getValue();
                                }
                            }
                        }

                        break;
                    }
                }
            }
        }

        for (int i = 0; i < route.getLegs().size(); i++) {
            if (route
                    .getLegs()
                    .get(i)
                    .getMode() != RouteTransitDetails_DTO.TravelMode.WALKING &&

                    route.getLegs().get(i).getRecommendedTransitDetails() != null &&
                    route.getLegs().get(i).getRecommendedTransitDetails().getFares() != null &&
                    !route.getLegs().get(i).getRecommendedTransitDetails().isLongRoute()) {

                for (int j = 0; j < route.getLegs().get(i).getRecommendedTransitDetails().getFares().size(); j++) {

                    Fare_DTO fare = route
                            .getLegs()
                            .get(i)
                            .getRecommendedTransitDetails()
                            .getFares()
                            .get(j);

                    if (fare != null) {
                        if (fare.getIncludedWithLegIndex() == -1)
                            totalPrice += fare.isCredit() ? 0 : fare.getValue();
                    }
                }
            }
        }

        // The null check is needed because a one-way trip never builds the return list.
        if (this.returnPassengerDetailsList != null && returnPassengerDetailsList.size() > 0) {
            for (PassengerLegDetails_DTO passengerDetails : this.returnPassengerDetailsList) {
                for (TripDetailsLeg_DTO tripDetails : passengerDetails.getTripDetailsList()) {
                    for (FareOption_DTO fareOption : tripDetails.getFareOptions()) {
                        if (fareOption.isChecked()) {
                            totalPrice += fareOption.getFareOptions().getFareValue();
                            for (Extra_DTO extra: fareOption.getFareOptions().getAvailableExtras()){
                                if (extra.getType() == Extra_DTO.Type.seat_choosing) {
                                    if (extra.getQuantity() > 0)
                                        totalPrice += extra.getValue();
                                }else{
                                    for (Extra_DTO.Item item: extra.getItems()){
                                        if (item.getQuantity() > 0)
                                            totalPrice += item.getQuantity()*item.getValue();
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }
            for (int i = 0; i < returnRoute.getLegs().size(); i++) {
                if (returnRoute
                        .getLegs()
                        .get(i)
                        .getMode() != RouteTransitDetails_DTO.TravelMode.WALKING &&

                        returnRoute.getLegs().get(i).getRecommendedTransitDetails() != null &&
                        returnRoute.getLegs().get(i).getRecommendedTransitDetails().getFares() != null &&
                        !returnRoute.getLegs().get(i).getRecommendedTransitDetails().isLongRoute()) {

                    for (int j = 0; j < returnRoute.getLegs().get(i).getRecommendedTransitDetails().getFares().size(); j++) {

                        Fare_DTO fare = returnRoute
                                .getLegs()
                                .get(i)
                                .getRecommendedTransitDetails()
                                .getFares()
                                .get(j);

                        if (fare != null) {
                            if (fare.getIncludedWithLegIndex() == -1)
                                totalPrice += fare.isCredit() ? 0 : fare.getValue();
                        }
                    }
                }
            }
        }

        updateTotalPrice();
    }

    /**
     * Formats the total with the outbound route's currency after dividing by 100, so a total of
     * 2550 is formatted as 25.5; return fares are shown in that same currency.
     */
    private void updateTotalPrice() {
        NumberFormat currencyFormat = CurrencyUtils.setCurrency(route.getCurrency());
        totalFragment.update(currencyFormat.format(totalPrice / 100));
    }

    /**
     * Gives each tab a custom view that matches its selected state, then selects the first tab and
     * sets the pager to page 0 again 200 ms later.
     */
    private void setupTabIcons() {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(null);
            if (tab.isSelected())
                tab.setCustomView(getTabViewSelected(i));
            else
                tab.setCustomView(getTabViewUnselected(i));

        }

        tabLayout.getTabAt(0).select();
        viewPager.postDelayed(() -> viewPager.setCurrentItem(0), 200);

    }

    /**
     * Inflates a fresh tab view in the selected style, labelled position plus 1, so tab 0 shows 1.
     * The shared view fields are overwritten on every call and refer only to the most recently
     * built tab.
     */
    private View getTabViewSelected(int position) {
        View view = LayoutInflater.from(this).inflate(R.layout.passengers_tab_layout, null);
        passengerIV = view.findViewById(R.id.passengerIV);
        passengerNumberTV = view.findViewById(R.id.passengerNumberTV);
        containerBackground = view.findViewById(R.id.container);
        passengerNumberTV.setText(String.valueOf(position + 1));
        passengerIV.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_person_white_eva, null));
        passengerNumberTV.setTextColor(getResources().getColor(R.color.whiteColor));
        containerBackground.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_dark_purple_8dp, null));
        return view;
    }

    /**
     * The unselected counterpart of getTabViewSelected, using the hint text colour and the basic
     * background.
     */
    private View getTabViewUnselected(int position) {
        View view = LayoutInflater.from(this).inflate(R.layout.passengers_tab_layout, null);
        passengerIV = view.findViewById(R.id.passengerIV);
        passengerNumberTV = view.findViewById(R.id.passengerNumberTV);
        containerBackground = view.findViewById(R.id.container);
        passengerNumberTV.setText(String.valueOf(position + 1));
        passengerIV.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_purple_person_eva, null));
        passengerNumberTV.setTextColor(getResources().getColor(R.color.text_color_hint));
        containerBackground.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_button_basic_300, null));
        return view;
    }

    /**
     * Swaps in the selected view for the new tab, lays the pager out again on the next frame, and
     * tells the total sheet which passenger is now shown.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Utils.hideKeyboard(tabLayout, this);
        TabLayout.Tab currentTab = tabLayout.getTabAt(tab.getPosition());
        currentTab.setCustomView(null);
        currentTab.setCustomView(getTabViewSelected(currentTab.getPosition()));
        viewPager.post(() -> viewPager.requestLayout());
        totalFragment.selectPassenger(currentTab.getPosition());
    }

    /**
     * Decides whether the same-for-all control is offered on a group for one passenger and passes
     * the result to that passenger's fragment. It is offered only with two or more passengers,
     * only when the passenger has a checked option, and only if that option is unlimited (-1) or
     * has at least as many seats as there are passengers. sameOptionId is the option's position in
     * the list, not its id.
     */
    private void checkSameOptionVisibility(int currentIndex, int legIndex, boolean sameForAllIsChecked, boolean showSnackBarIfFalse) {
        if (route.getPassengersAge().size() > 1) {
            boolean showSameForAll = true;
            int sameOptionId = -1;
            for (int k = 0; k < this.goPassengerDetailsList.get(currentIndex).getTripDetailsList().get(legIndex).getFareOptions().size(); k++) {
                FareOption_DTO fareOption = this.goPassengerDetailsList.get(currentIndex).getTripDetailsList().get(legIndex).getFareOptions().get(k);
                if (fareOption.isChecked())
                    sameOptionId = k;
                if (fareOption.isChecked() && fareOption.getFareOptions().getSeatDetails().getSeatsLeft() != -1 &&
                        fareOption.getFareOptions().getSeatDetails().getSeatsLeft() < route.getPassengersAge().size()) {
                    showSameForAll = false;
                    break;
                }
            }

            showSameForAll = showSameForAll && sameOptionId != -1;


            ((OutboundAndReturnFragment) adapter.getItem(currentIndex)).setSameForAll(legIndex, sameForAllIsChecked, showSameForAll, sameOptionId, false, showSnackBarIfFalse);
        }
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Restores the unselected look on the tab being left.
     */
    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        TabLayout.Tab currentTab = tabLayout.getTabAt(tab.getPosition());
        currentTab.setCustomView(null);
        currentTab.setCustomView(getTabViewUnselected(currentTab.getPosition()));
    }


    //////////////////////////////////////////////////////////////|||| FRAGMENTS' LISTENER |||| //////////////////////////////////////////////////////////////////////////////////////////


    private void setLuggageDetailsForFareOption(int index, int adapterIndex, int fareOptionIndex) {
        // Rebuilds one passenger's luggage list for a group from the extra_luggage items of the
        // option at fareOptionIndex. The passenger's own quantities are reset to 0, and each
        // item's trip quantity becomes the sum of the other passengers' quantities for the item at
        // the same position. Example: passengers holding 1, 0 and 2 of item 0, with index 1, give
        // a trip quantity of 3. Those totals are then copied to the other passengers' items, their
        // fragments are refreshed, and the new list replaces the passenger's stored one.
        List<List<Extra_DTO.Item>> legLuggageItems = new ArrayList<>();
        for (int i = 0; i < this.goPassengerDetailsList.size(); i++) {
            legLuggageItems.add(goPassengerDetailsList.get(i).getLegsLuggageOptionsList().get(adapterIndex));
        }
        Option_DTO option = this.goPassengerDetailsList.get(index).getTripDetailsList().get(adapterIndex).getFareOptions().get(fareOptionIndex).getFareOptions();

        List<Extra_DTO.Item> luggageList = new ArrayList<Extra_DTO.Item>() {{
            for (Extra_DTO extra : option.getAvailableExtras()) {
                if (extra.getType() == Extra_DTO.Type.extra_luggage) {
                    Extra_DTO.Item item;
                    for (int i = 0; i < extra.getItems().size(); i++) {
                        item = extra.getItems().get(i);
                        int itemQuantity = 0;
                        // Items are matched by position, so every passenger's list for the group
                        // must follow this option's item order.
                        for (int j = 0; j < legLuggageItems.size(); j++) {
                            if (j != index)
                                itemQuantity = (itemQuantity + legLuggageItems.get(j).get(i).getQuantity());
                        }
                        item.setTripQuantity(itemQuantity);
                        item.setQuantity(0);
                        add(item);
                    }
                    break;
                }
            }
        }};

        for (int i = 0; i < legLuggageItems.size(); i++) {
            if (i != index) {
                List<Extra_DTO.Item> sameLegLuggageItems = legLuggageItems.get(i);
                for (int j = 0; j < sameLegLuggageItems.size(); j++) {
                    sameLegLuggageItems.get(j).setTripQuantity(luggageList.get(j).getTripQuantity());
                    ((OutboundAndReturnFragment) adapter.getItem(i)).updateFareLuggage(adapterIndex);
                }

            }
        }
        this.goPassengerDetailsList.get(index).getLegsLuggageOptionsList().set(adapterIndex, luggageList);
    }

    /**
     * Called by a passenger fragment when its choice on a group changes; previousIndex and
     * fareOptionIndex are positions in that group's option list, and -1 means none. The old option
     * gives back a seat and has the passenger's luggage cleared. The new option takes a seat,
     * becomes the recorded option id and gets a fresh luggage list, while deselecting records -1.
     * Afterwards all passengers' options on the group are re-enabled or disabled, the same-for-all
     * control is re-evaluated or hidden, and the total is recomputed.
     */
    @Override
    public void onFareOptionSelected(int index, int adapterIndex, int fareOptionIndex, int previousIndex) {
        Map<Integer, OptionAvailability_DTO> optionAvailabilityMap = this.legsOptionsAvailability.get(adapterIndex);

        if (previousIndex != -1) {
            optionAvailabilityMap.get(this.goPassengerDetailsList.get(index).getTripDetailsList().get(adapterIndex).getFareOptions().get(previousIndex).getFareOptions().getOptionId())
                    .setSeatsUsed(optionAvailabilityMap.get(this.goPassengerDetailsList.get(index).getTripDetailsList().get(adapterIndex).getFareOptions().get(previousIndex).getFareOptions().getOptionId()).getSeatsUsed() - 1);

            setLuggageDetailsForFareOption(index, adapterIndex, previousIndex);
        }

        if (fareOptionIndex != -1) {
            optionAvailabilityMap.get(this.goPassengerDetailsList.get(index).getTripDetailsList().get(adapterIndex).getFareOptions().get(fareOptionIndex).getFareOptions().getOptionId())
                    .setSeatsUsed(optionAvailabilityMap.get(this.goPassengerDetailsList.get(index).getTripDetailsList().get(adapterIndex).getFareOptions().get(fareOptionIndex).getFareOptions().getOptionId()).getSeatsUsed() + 1);

            this.goPassengerDetailsList.get(index).getPassengerLegDetailsForActivityList().get(adapterIndex).setFareOptionId(this.goPassengerDetailsList.get(index).getTripDetailsList().get(adapterIndex).getFareOptions().get(fareOptionIndex).getFareOptions().getOptionId());

            setLuggageDetailsForFareOption(index, adapterIndex, fareOptionIndex);
        } else {
            this.goPassengerDetailsList.get(index).getPassengerLegDetailsForActivityList().get(adapterIndex).setFareOptionId(-1);
        }

        // This covers every passenger because the seat count that just changed is shared by all of
        // them; only the rows whose flag flipped are redrawn.
        for (int i = 0; i < this.goPassengerDetailsList.size(); i++) {
            for (int j = 0; j < this.goPassengerDetailsList.get(i).getTripDetailsList().get(adapterIndex).getFareOptions().size(); j++) {
                FareOption_DTO fareOption = this.goPassengerDetailsList.get(i).getTripDetailsList().get(adapterIndex).getFareOptions().get(j);
                boolean previousEnabled = fareOption.isEnabled();
                boolean isEnabled = fareOption.isChecked() || optionAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).isAvailable();
                if (previousEnabled != isEnabled) {
                    fareOption.setEnabled(isEnabled);
                    ((OutboundAndReturnFragment) adapter.getItem(i)).updateFare(adapterIndex, j);
                }

            }
        }

        if (fareOptionIndex != -1)
            checkSameOptionVisibility(index, adapterIndex, false, false);
        else
            ((OutboundAndReturnFragment) adapter.getItem(index)).setSameForAll(adapterIndex, false, false, fareOptionIndex, false, false);

        setRoutesPriceForFareOptions();
    }

    /**
     * Reverses the last same-for-all action on a group. It clears the flag on the source
     * passenger's options, then, for each saved passenger, unchecks whatever they now hold and
     * returns its seat. It re-checks their saved option, taking a seat only if that option was not
     * already checked, and copies back the saved extra quantities. The saved list is then emptied
     * and the total recomputed. It expects previousLegOptionsMap to hold a list for adapterIndex,
     * which sameFareForAllPassengers stores before it can show the undo toast.
     */
    private void undoSameFare(int adapterIndex, int currentIndex) {
        for (int j = 0; j < this.goPassengerDetailsList.get(currentIndex).getTripDetailsList().get(adapterIndex).getFareOptions().size(); j++) {
            this.goPassengerDetailsList.get(currentIndex).getTripDetailsList().get(adapterIndex).getFareOptions().get(j).setSameForAll(false);
        }
        checkSameOptionVisibility(currentIndex, adapterIndex, false, true);

        List<PreviousLegOptions_DTO> sameOptionsByFareList = previousLegOptionsMap.get(adapterIndex);
        for (PreviousLegOptions_DTO sameOptionFare : sameOptionsByFareList) {
            int index = sameOptionFare.getPassengerIndex();
            for (int j = 0; j < this.goPassengerDetailsList.get(index).getTripDetailsList().get(adapterIndex).getFareOptions().size(); j++) {
                FareOption_DTO fareOption = this.goPassengerDetailsList.get(index).getTripDetailsList().get(adapterIndex).getFareOptions().get(j);
                fareOption.setSameForAll(false);
                Map<Integer, OptionAvailability_DTO> optionAvailabilityMap = this.legsOptionsAvailability.get(adapterIndex);
                if (fareOption.isChecked() && fareOption.getFareOptions().getOptionId() != sameOptionFare.getFareOptionId()) {
                    optionAvailabilityMap.get(fareOption.getFareOptions().getOptionId())
                            .setSeatsUsed(optionAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).getSeatsUsed() - 1);
                    fareOption.setChecked(false);
                    fareOption.setEnabled(true);
                } else if (fareOption.getFareOptions().getOptionId() == sameOptionFare.getFareOptionId()) {
                    boolean prevIsChecked = fareOption.isChecked();
                    fareOption.setChecked(true);
                    fareOption.setEnabled(true);
                    this.goPassengerDetailsList.get(index).getPassengerLegDetailsForActivityList().get(adapterIndex).setFareOptionId(fareOption.getFareOptions().getOptionId());

                    if (!prevIsChecked)
                        optionAvailabilityMap.get(fareOption.getFareOptions().getOptionId())
                                .setSeatsUsed(optionAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).getSeatsUsed() + 1);

                    ((OutboundAndReturnFragment) adapter.getItem(index)).updateFare(adapterIndex, j);

                    List<Extra_DTO.Item> luggageItemList = new ArrayList<>();

                    // Saved extras are matched to the option's extras by position. A seat_choosing
                    // extra restores only its quantity; any other type restores each item's
                    // quantity and trip quantity, and those items become the passenger's new
                    // luggage list.
                    List<Extra_DTO> previousLegFareExtraList = sameOptionFare.getExtras();
                    for (int k = 0; k < previousLegFareExtraList.size(); k++) {
                        Extra_DTO fareExtra = fareOption.getFareOptions().getAvailableExtras().get(k);
                        Extra_DTO previousExtra = previousLegFareExtraList.get(k);
                        if (previousExtra.getType() == Extra_DTO.Type.seat_choosing) {
                            fareExtra.setQuantity(previousExtra.getQuantity());
                        } else {
                            for (int g = 0; g < previousExtra.getItems().size(); g++) {
                                Extra_DTO.Item previousExtraItem = previousExtra.getItems().get(g);
                                Extra_DTO.Item fareExtraItem = fareExtra.getItems().get(g);
                                fareExtraItem.setQuantity(previousExtraItem.getQuantity());
                                fareExtraItem.setTripQuantity(previousExtraItem.getTripQuantity());
                                luggageItemList.add(fareExtraItem);
                            }
                        }

                    }
                    this.goPassengerDetailsList.get(index).getLegsLuggageOptionsList().set(adapterIndex, luggageItemList);
                    ((OutboundAndReturnFragment) adapter.getItem(index)).updateFareLuggage(adapterIndex);

                }

                boolean previousEnabled = fareOption.isEnabled();
                boolean isEnabled = fareOption.isChecked() || optionAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).isAvailable();
                if (previousEnabled != isEnabled) {
                    fareOption.setEnabled(isEnabled);
                    ((OutboundAndReturnFragment) adapter.getItem(index)).updateFare(adapterIndex, j);
                }
            }
            checkSameOptionVisibility(index, adapterIndex, false, true);
        }

        sameOptionsByFareList.clear();
        setRoutesPriceForFareOptions();
    }

    /**
     * Applies or lifts the same-for-all choice on a group, but only when the call comes from the
     * passenger on the visible page. When checked, any other passenger holding a different option
     * loses it, gets its seat back, has its option and extras saved for undo, and has its luggage
     * reset. The source passenger's option is then checked for everyone, with a seat taken for
     * each passenger who did not hold it. When unchecked, only the flags, enabled states and
     * control visibility change.
     */
    @Override
    public void sameFareForAllPassengers(int index, boolean checked, int adapterIndex) {
        if (index == viewPager.getCurrentItem()) {
            List<PreviousLegOptions_DTO> previousLegOptions =
                    this.previousLegOptionsMap.containsKey(adapterIndex) ?
                            this.previousLegOptionsMap.get(adapterIndex) : new ArrayList<>();

            boolean showToast = false;
            for (int i = 0; i < this.goPassengerDetailsList.size(); i++) {
                boolean currentUserIsChecked = false;
                int sameOptionId = 0;
                // The source passenger's option count bounds the loop for every passenger, so all
                // passengers must share the same option list for the group.
                for (int j = 0; j < this.goPassengerDetailsList.get(index).getTripDetailsList().get(adapterIndex).getFareOptions().size(); j++) {
                    FareOption_DTO fareOption = this.goPassengerDetailsList.get(i).getTripDetailsList().get(adapterIndex).getFareOptions().get(j);
                    fareOption.setSameForAll(checked);
                    Map<Integer, OptionAvailability_DTO> optionAvailabilityMap = this.legsOptionsAvailability.get(adapterIndex);

                    if (checked) {
                        if (fareOption.isChecked() && fareOption.getFareOptions().getOptionId() != this.goPassengerDetailsList.get(index)
                                .getPassengerLegDetailsForActivityList().get(adapterIndex).getFareOptionId()) {
                            optionAvailabilityMap.get(fareOption.getFareOptions().getOptionId())
                                    .setSeatsUsed(optionAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).getSeatsUsed() - 1);
                            fareOption.setChecked(false);
                            fareOption.setEnabled(true);

                            // The snapshot is taken before setLuggageDetailsForFareOption resets
                            // this passenger's luggage, so it is built from the values as they
                            // stood.
                            List<Extra_DTO> fareExtraList = new ArrayList<>(fareOption.getFareOptions().getAvailableExtras().size());
                            for (Extra_DTO extra : fareOption.getFareOptions().getAvailableExtras())
                                fareExtraList.add(new Extra_DTO(extra));

                            List<Extra_DTO.Item> fareExtraItemList = new ArrayList<>(this.goPassengerDetailsList.get(i).getLegsLuggageOptionsList().get(adapterIndex).size());
                            for (Extra_DTO.Item extra : this.goPassengerDetailsList.get(i).getLegsLuggageOptionsList().get(adapterIndex)) {
                                fareExtraItemList.add(new Extra_DTO.Item(extra));
                            }

                            previousLegOptions.add(new PreviousLegOptions_DTO(adapterIndex,
                                    fareOption.getFareOptions().getOptionId(),
                                    j,
                                    i,
                                    fareExtraItemList,
                                    fareExtraList));
                            setLuggageDetailsForFareOption(i, adapterIndex, j);
                        } else if (fareOption.getFareOptions().getOptionId() == this.goPassengerDetailsList.get(index)
                                .getPassengerLegDetailsForActivityList().get(adapterIndex).getFareOptionId()) {
                            currentUserIsChecked = fareOption.isChecked();
                            fareOption.setChecked(true);
                            fareOption.setEnabled(true);
                            this.goPassengerDetailsList.get(i).getPassengerLegDetailsForActivityList().get(adapterIndex).setFareOptionId(fareOption.getFareOptions().getOptionId());
                            if (!currentUserIsChecked) {
                                // The source passenger's seat is already in the table, from
                                // checkRouteFares or onFareOptionSelected, so only the other
                                // passengers add one.
                                if (i != index) {
                                    optionAvailabilityMap.get(fareOption.getFareOptions().getOptionId())
                                            .setSeatsUsed(optionAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).getSeatsUsed() + 1);
                                    ((OutboundAndReturnFragment) adapter.getItem(i)).updateFare(adapterIndex, j);
                                }
                                sameOptionId = j;
                                showToast = true;
                            } else {
                                sameOptionId = j;
                            }

                        }

                    }

                    boolean previousEnabled = fareOption.isEnabled();
                    boolean isEnabled = fareOption.isChecked() || optionAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).isAvailable();
                    if (previousEnabled != isEnabled) {
                        fareOption.setEnabled(isEnabled);
                        ((OutboundAndReturnFragment) adapter.getItem(i)).updateFare(adapterIndex, j);
                    }
                }

                // A passenger who was just moved gets a luggage list for the new option, with trip
                // totals taken from the others.
                if (i != index && !currentUserIsChecked && checked) {
                    setLuggageDetailsForFareOption(i, adapterIndex, sameOptionId);
                    ((OutboundAndReturnFragment) adapter.getItem(i)).updateFareLuggage(adapterIndex);
                }

                // The last argument is true for the source passenger, for passengers who already
                // held the option and whenever the flag is being cleared; it is false only for
                // passengers who were just moved.
                checkSameOptionVisibility(i, adapterIndex, checked, i == index || currentUserIsChecked || !checked);
            }

            // Stored even when the list is empty or unchanged, so undo always finds a list for
            // this group after the first call.
            this.previousLegOptionsMap.put(adapterIndex, previousLegOptions);

            if (showToast && checked)
                showToastNotification(getString(R.string.same_fare_toast_msg), adapterIndex, index);
            setRoutesPriceForFareOptions();
        }
    }

    @Override
    public void onRemoveAll() {

    }

    /**
     * Opens the luggage dialog for a passenger and group and keeps it in bottomSheetDialog, which
     * onItemChanged forwards to; onItemChanged therefore assumes this has already run.
     */
    @Override
    public void stateLuggageView(int index, int adapterIndex) {
        bottomSheetDialog = LuggageBottomSheetDialog.newInstance(index, adapterIndex, false);
        bottomSheetDialog.show(getSupportFragmentManager(), "LuggageBottomSheetDialog");
    }

    /**
     * After the luggage dialog saves for one passenger, refreshes that passenger's group row. It
     * then copies each item's trip quantity from that passenger's list to the same item position
     * for every other passenger, refreshes their rows, and recomputes the total.
     */
    @Override
    public void onSave(int index, int adapterIndex) {

        ((OutboundAndReturnFragment) adapter.getItem(index)).updateFareLuggage(adapterIndex);

        List<Extra_DTO.Item> fareOptionLuggage = this.goPassengerDetailsList.get(index).getLegsLuggageOptionsList().get(adapterIndex);

        for (int i = 0; i < this.goPassengerDetailsList.size(); i++) {
            if (i == index) continue;

            List<Extra_DTO.Item> legLuggageItems = this.goPassengerDetailsList.get(i).getLegsLuggageOptionsList().get(adapterIndex);

            for (int j = 0; j < legLuggageItems.size(); j++) {
                legLuggageItems.get(j).setTripQuantity(fareOptionLuggage.get(j).getTripQuantity());
                ((OutboundAndReturnFragment) adapter.getItem(i)).updateFareLuggage(adapterIndex);
            }
        }

        setRoutesPriceForFareOptions();
    }

    @Override
    public void onItemChanged(int index, int adapterIndex, int itemIndex) {
        bottomSheetDialog.setLuggageTripQuantity(index, adapterIndex, itemIndex);
    }

    /**
     * A successful result from the next screen under request code 194 is passed on to whoever
     * started this activity, and this screen then closes with the back animation.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 194) {
            setResult(RESULT_OK, data);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Back first collapses an expanded totals sheet; only a second press leaves the screen.
     */
    @Override
    public void onBackPressed() {

        if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return;
        }

        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isFinishReceiverRegistered) {
            isFinishReceiverRegistered = true;
            Utils.compatRegisterReceiver(this, finishReceiver, new IntentFilter(FINISH_ACTIVITY_ACTION), false);
        }
    }

    /**
     * Because the receiver is unregistered here rather than in onPause, the broadcast can still
     * close this screen while another screen is in front.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isFinishReceiverRegistered) {
            isFinishReceiverRegistered = false;
            unregisterReceiver(finishReceiver);
        }
    }
}
