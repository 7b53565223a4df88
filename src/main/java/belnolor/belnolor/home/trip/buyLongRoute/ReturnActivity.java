package belnolor.belnolor.home.trip.buyLongRoute;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.motion.widget.MotionLayout;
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
import belnolor.belnolor.home.routes.TripDetailsActivity;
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
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Second booking step, where the return trip's fare options and luggage are chosen per passenger.
 * It reads and changes the shared booking state in BookingViewModel, shows one pager page and one
 * tab per passenger, and forwards to PassengerDetailsActivity.
 */
@SuppressWarnings("NullableProblems")
public class ReturnActivity extends PickActivity implements TabLayout.OnTabSelectedListener, OutboundAndReturnListener, LuggageBottomSheetDialog.LuggageListener {

    //Utils
    private boolean idNeeded = true;

    //Data
    private String scheduleId;
    private String returnScheduleId;
    private Route_DTO route;
    private Route_DTO returnRoute;
    /**
     * One map per outbound leg, keyed by option id. Each value tracks the seats used and seats
     * available for that option.
     */
    private List<Map<Integer, OptionAvailability_DTO>> legsOptionsAvailability;
    /**
     * Same as above for the return legs, in return order.
     */
    private List<Map<Integer, OptionAvailability_DTO>> returnLegsOptionsAvailability;

    //Booking Data
    private List<PassengerLegDetails_DTO> goPassengerDetailsList;
    private List<PassengerLegDetails_DTO> returnPassengerDetailsList;

    //Vars
    private BookingViewModel bookingViewModel;
    /**
     * Total in hundredths of the currency unit; -1 until the first calculation.
     */
    private double totalPrice = -1;
    /**
     * Read from the "LEG" extra and passed on unchanged to the next screen.
     */
    private int legIndex;
    private int returnLegIndex;

    //Components
    private CardView bottomSheetContainer;
    private BottomSheetBehavior behavior;
    private TextView returnTV;
    private ConstraintLayout containerBackground;
    private ImageView backArrowIV;
    private ImageView arrowIV;

    /**
     * Bottom bar that offers to undo a same-for-all change.
     */
    private CardView toast;
    private Handler toastHandler;
    private Runnable toastRunnable;

    //TabLayout
    private TabLayout tabLayout;
    private ImageView passengerIV;
    private TextView passengerNumberTV;

    //Data
    private NonSwipeableViewPager viewPager;
    private MainPagerAdapter adapter;

    //Luggage Change
    private LuggageBottomSheetDialog bottomSheetDialog;

    //containerTabLayout
    private LinearLayout containerTabLayout;

    //Fragment
    private TotalBookingBottomSheet totalFragment;

    //Flag
    private boolean backSate = false;

    //Map for previous selected
    private Map<Integer, List<PreviousLegOptions_DTO>> previousLegOptionsMap = new HashMap<>();

    @SuppressLint("UseCompatLoadingForColorStateLists")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_return);
        //set SoftInput = ADJUST_PAN
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        //return the root layout
        View rootLayout = findViewById(R.id.rootLayout);
        //call the utils for statusBar
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout, true);

        //fragment
        totalFragment = (TotalBookingBottomSheet) getSupportFragmentManager().findFragmentById(R.id.totalBottomSheetFrag);

        //the continue textview, button
        returnTV = findViewById(R.id.returnTV);
        //set text
        returnTV.setText(getResources().getString(R.string.next).toUpperCase());
        //setOnClickListener
        returnTV.setOnClickListener(view -> nextAction(true));

        //the back imageView
        backArrowIV = findViewById(R.id.backArrowIV);
        //setOnClick
        backArrowIV.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        //the arrow Image at the bottom sheet when is down
        arrowIV = findViewById(R.id.arrowDetailsIV);

        //initialize our viewModel
        SingletonBookingViewModelFactory factory = new SingletonBookingViewModelFactory(BookingViewModel.getInstance());
        // The provider gets a factory built around BookingViewModel.getInstance() rather than
        // making its own instance.
        bookingViewModel = new ViewModelProvider(this, factory).get(BookingViewModel.class);

        //get the scheduleId
        scheduleId = bookingViewModel.getScheduleId();

        //get the legIndex
        legIndex = getIntent().getIntExtra("LEG", 0);

        //get the full route
        route = bookingViewModel.getRoute();

        //check if we have return = round
        if (bookingViewModel.getReturnRoute() != null) {
            //get the return Route object
            returnRoute = bookingViewModel.getReturnRoute();
            //get the returnScheduleId
            returnScheduleId = bookingViewModel.getReturnScheduleId();
            //get the returnLegIndex
            returnLegIndex = getIntent().getIntExtra("returnLEG", 0);
        } else
            bookingViewModel.setReturnRoute(null);

        //the tabLayout container
        containerTabLayout = findViewById(R.id.containerTabLayout);

        //get the viewPager
        viewPager = findViewById(R.id.viewPager);

        //get the tabLayout
        tabLayout = findViewById(R.id.tabLayout);
        //viewPager attach to tabLayout
        tabLayout.setupWithViewPager(viewPager);
        //add addOnTabSelected listener
        tabLayout.addOnTabSelectedListener(this);

        //get the date TextView
        TextView dateTV = findViewById(R.id.dateTV);
        //set the date with formatting
        dateTV.setText(TimeUtils.getDateForScheduledRoute((returnRoute.getLegs().get(0).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING ? returnRoute.getLegs().get(0).getTransitDetailsForId(returnScheduleId).getDepartureTime() : returnRoute.getLegs().get(0).getDepartureTime()), this));

        //the bottom sheet container
        bottomSheetContainer = findViewById(R.id.bottomSheetContainer);
        //the BottomSheetBehavior
        behavior = BottomSheetBehavior.from(bottomSheetContainer);
        //the collapse button
        ConstraintLayout collapseLayout = findViewById(R.id.collapseLayout);

        //setOnClickListener
        collapseLayout.setOnClickListener(view -> {
            // The next button is hidden while the sheet is expanded and shown again when it
            // collapses.
            if (behavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                //hide the button
                returnTV.setVisibility(View.GONE);
                //expand the bottom sheet
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                //change arrow icon
                arrowIV.setImageResource(R.mipmap.ic_arrow_down_eva);
            } else {
                //open the button
                returnTV.setVisibility(View.VISIBLE);
                //change arrow icon
                arrowIV.setImageResource(R.mipmap.ic_arrow_fill__up_eva);
                //collapse the bottom sheet
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        // Keeps the button and arrow in step when the sheet is dragged rather than tapped.
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        //open the button
                        returnTV.setVisibility(View.VISIBLE);
                        //change arrow icon
                        arrowIV.setImageResource(R.mipmap.ic_arrow_fill__up_eva);
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        //hide the button
                        returnTV.setVisibility(View.GONE);
                        //change arrow icon
                        arrowIV.setImageResource(R.mipmap.ic_arrow_down_eva);
                        break;
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

        //First make the check
        checkRouteFares();

        //setup view pager
        setupViewPager();

        //setup tab Icons
        setupTabIcons();

        //set price for options
        setRoutesPriceForFareOptions();

        //set visibility for tabLayout
        containerTabLayout.setVisibility((route.getPassengersAge().size() <= 1 ? View.GONE : View.VISIBLE));

        //delay this call
        new Handler().postDelayed(this::checkIfSameOptionAvailable, 1000);

        //call the totalFragment for assign the data
        totalFragment.assignData();

        //setOnScrollChangeListener
        NestedScrollView scrollView = findViewById(R.id.scrollViewId);

        // Any scroll hides the keyboard.
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            //call the hideKeyboard utils
            Utils.hideKeyboard(scrollView, this);
        });

        //the toast
        toast = findViewById(R.id.toastLayout);
        //call the swipe animation
        implementSwipeDismiss();

        // The motion layout's end state shows the "same as outbound" prompt. It is started 1000 ms
        // after creation, only when checkForSameOptionsVisibility allows it.
        MotionLayout mContainer = findViewById(R.id.main_container);
        TextView sameTV = findViewById(R.id.sameTV);
        TextView cancelTV = findViewById(R.id.cancelTV);

        //setOnClick for sameTV
        sameTV.setOnClickListener(view -> {
            //start motion layout
            mContainer.transitionToStart();
            //call the method for same options of outbound
            setSameOptionsOfOutbound();
        });

        //setOnClick for cancelTV
        cancelTV.setOnClickListener(view -> mContainer.transitionToStart());

        //check if we must start the motion layout in order the user to choose the same options
        if (checkForSameOptionsVisibility())
            mContainer.postDelayed(mContainer::transitionToEnd, 1000);
    }

    /*******************************************
     * **********TOAST CONFIGURATION***********
     * *****************************************/
    private void implementSwipeDismiss() {
        //make SwipeDismissBehavior
        SwipeDismissBehavior swipe = new SwipeDismissBehavior();
        //set swipe direction = any
        swipe.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
        //add the listener
        swipe.setListener(new SwipeDismissBehavior.OnDismissListener() {
            // Swiping the bar away also cancels the pending auto-hide.
            @Override
            public void onDismiss(View view) {
                //the TOAST GONE
                toast.setVisibility(View.GONE);
                //stop the Handler
                toastHandler.removeCallbacks(toastRunnable);
            }

            @Override
            public void onDragStateChanged(int state) {

            }
        });
        //get the params
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) toast.getLayoutParams();
        //set the behavior
        params.setBehavior(swipe);
    }

    /**
     * Shows the undo bar for a same-for-all change. It hides itself after 10000 ms (10 s), and
     * undo restores the leg through undoSameFare; index here is the passenger.
     */
    private void showToastNotification(String msg, int legIndex, int index) {
        //show the View
        Utils.showView(toast);
        //set Message
        TextView messageTV = findViewById(R.id.textTV);
        // A new Handler and Runnable are created on every call, and the swipe and undo paths
        // remove the latest one.
        messageTV.setText(msg);
        //create Handler
        toastHandler = new Handler();
        //create runnable
        toastRunnable = () -> Utils.hideView(toast);
        //undo
        TextView undoTV = findViewById(R.id.undoTV);
        //setOnClick
        undoTV.setOnClickListener(view -> {
            //hide toast
            Utils.hideView(toast);
            //remove the handler
            toastHandler.removeCallbacks(toastRunnable);
            //call our undo
            undoSameFare(legIndex, index);
        });
        //call the Handler
        toastHandler.postDelayed(toastRunnable, 10000);
    }

    /*******************************************
     * *********EXTRAS PASSENGER DETAILS*******
     * *****************************************/
    private void nextAction(boolean checkLuggage) {
        // With checkLuggage false, the luggage comparison is skipped. The alert's positive button
        // takes that path by calling goToPassengerDetails directly.
        if (checkLuggage) {
            //check if all is ok
            if (isLuggageOk())
                goToPassengerDetails();
            else
                showLuggageAlertDialog();
        } else
            goToPassengerDetails();
    }

    /**
     * True when each passenger's luggage per leg is the same on both trips, with return legs taken
     * in reverse order. Each side must contain every item of the other, so order does not matter
     * but item equality does.
     */
    private boolean isLuggageOk() {
        // goPassengerDetails is taken from the return list and backPassengerDetails from the
        // outbound list. The loop indexes both lists by the same passenger position.
        for (int i = 0; i < returnPassengerDetailsList.size(); i++) {
            //get the return passenger details
            PassengerLegDetails_DTO goPassengerDetails = returnPassengerDetailsList.get(i);
            //get the go passenger details
            PassengerLegDetails_DTO backPassengerDetails = goPassengerDetailsList.get(i);
            // The loop bound comes from the outbound entry's leg count, so the return entry needs
            // at least that many luggage lists.
            for (int j = 0; j < backPassengerDetails.getLegsLuggageOptionsList().size(); j++) {
                //get the backLegLuggageOptions, legs in reverse order
                List<Extra_DTO.Item> backLegLuggageOptions = goPassengerDetails.getLegsLuggageOptionsList().get(goPassengerDetails.getLegsLuggageOptionsList().size() - 1 - j);
                //get the goLegLuggageOptions
                List<Extra_DTO.Item> goLegLuggageOptions = backPassengerDetails.getLegsLuggageOptionsList().get(j);
                // Both directions are checked because a one-way contains test would accept a
                // return list that has extra items.
                for (Extra_DTO.Item item : goLegLuggageOptions)
                    if (!backLegLuggageOptions.contains(item))
                        return false;
                for (Extra_DTO.Item item : backLegLuggageOptions)
                    if (!goLegLuggageOptions.contains(item))
                        return false;
            }
        }
        return true;
    }

    /**
     * Decides whether to offer "same options as outbound". It fails fast on any leg whose agency,
     * stops, seat capacity or luggage limits differ.
     */
    private boolean checkForSameOptionsVisibility() {
        //check the size Legs of Go and Return
        if (goPassengerDetailsList.get(0).getTripDetailsList().size() != returnPassengerDetailsList.get(0).getTripDetailsList().size()) return false;
        boolean flag = true;
        for (int i = 0; i < legsOptionsAvailability.size(); i++) {
            //get the goLeg
            RouteLeg_DTO goLeg = goPassengerDetailsList.get(0).getTripDetailsList().get(i).getLegs().get(0);
            //get the returnLeg
            RouteLeg_DTO returnLeg = returnPassengerDetailsList.get(0).getTripDetailsList().get(returnLegsOptionsAvailability.size() - 1 - i).getLegs().get(0);
            //check first if the same Agency and the same departureStop and arrivalStop
            if (!goLeg.getRecommendedTransitDetails().getFares().get(0).getAgencyName().equals(returnLeg.getRecommendedTransitDetails().getFares().get(0).getAgencyName()) ||
                    !goLeg.getRecommendedTransitDetails().getArrivalStop().getName().equals(returnLeg.getRecommendedTransitDetails().getDepartureStop().getName()) ||
                    !goLeg.getRecommendedTransitDetails().getDepartureStop().getName().equals(returnLeg.getRecommendedTransitDetails().getArrivalStop().getName()))
                return false;
            //initialize the map
            Map<Integer, OptionAvailability_DTO> goLegOptionsAvailabilityMap = legsOptionsAvailability.get(i);
            // Same reverse pairing as the legs above, applied to the per-leg option availability
            // maps.
            Map<Integer, OptionAvailability_DTO> returnLegOptionsAvailabilityMap = returnLegsOptionsAvailability.get(returnLegsOptionsAvailability.size() - 1 - i);
            //loop in the goLegOptionsAvailabilityMap and check if the returnLegOptionsAvailabilityMap is ok
            for (Map.Entry<Integer, OptionAvailability_DTO> entry : goLegOptionsAvailabilityMap.entrySet()) {
                // Only options that some passenger picked on the outbound trip are checked;
                // options with zero seats used impose nothing.
                if (entry.getValue().getSeatsUsed() > 0) {
                    // A totalSeats of -1 is treated as unlimited. Otherwise the return option must
                    // have at least as many seats as the outbound option uses, or copying the
                    // outbound choice would overbook it.
                    if (!returnLegOptionsAvailabilityMap.containsKey(entry.getKey()) || (returnLegOptionsAvailabilityMap.get(entry.getKey()).getTotalSeats() != -1 && returnLegOptionsAvailabilityMap.get(entry.getKey()).getTotalSeats() < entry.getValue().getSeatsUsed()))
                        return false;
                    else {
                        // flag starts true and turns false on the first seat count that differs.
                        // After that it never becomes true again, so the result depends on whether
                        // any difference exists, not on which one was last.
                        if (flag) {
                            if (entry.getValue().getSeatsUsed() == returnLegOptionsAvailabilityMap.get(entry.getKey()).getSeatsUsed())
                                flag = true;
                            else
                                flag = false;
                        }
                    }
                }
            }
            //check luggage
            for (int j = 0; j < goPassengerDetailsList.size(); j++) {
                //get the goLegLuggageOptions
                List<Extra_DTO.Item> goLegLuggageOptions = goPassengerDetailsList.get(j).getLegsLuggageOptionsList().get(i);
                //get the returnLegLuggageOptions
                List<Extra_DTO.Item> returnLegLuggageOptions = returnPassengerDetailsList.get(j).getLegsLuggageOptionsList().get(returnLegsOptionsAvailability.size() - 1 - i);
                //we loop in EXTRAS.ITEMS OF goLegLuggageOptions and search each one in the return options
                for (Extra_DTO.Item goItem : goLegLuggageOptions) {
                    //check if zero selection or not
                    if (goItem.getTripQuantity() > 0) {
                        //loop returnLegLuggageOptions LIST and search the luggage id
                        for (Extra_DTO.Item returnItem : returnLegLuggageOptions) {
                            // Luggage items are matched by id. Only the first matching return item
                            // is checked, then the search stops.
                            if (goItem.getId() == returnItem.getId()) {
                                //check first if limit are ok
                                if (returnItem.getLimitPerTrip() == -1 || returnItem.getLimitPerTrip() >= goItem.getTripQuantity()) {
                                    //now check for quantity
                                    if (goItem.getQuantity() > 0) {
                                        // A limit of -1 means no per-passenger limit. If the
                                        // outbound quantity exceeds the return limit, the outbound
                                        // choice cannot be copied.
                                        if (returnItem.getLimitPerPassenger() == -1 || returnItem.getLimitPerPassenger() >= goItem.getQuantity()) {
                                            //compare the quantity
                                            if (flag) {

                                                // Same one-way latch as for seats: any single
                                                // quantity difference keeps flag false.
                                                if (goItem.getQuantity() == returnItem.getQuantity())
                                                    flag = true;
                                                else
                                                    flag = false;
                                            }
                                        } else
                                            return false;
                                    }
                                } else
                                    return false;
                                //we found so break
                                break;
                            }
                        }
                    }
                }
            }
        }
        // This is true only when every outbound choice fits on the return legs and at least one
        // seat count or luggage quantity differs. If everything already matches, there is nothing
        // to offer, so the prompt stays hidden.
        return !flag;
    }

    /**
     * Moves on only when every passenger page reports all options selected. The ids and leg
     * indexes go into the intent; the booking lists stay in the shared view model.
     */
    private void goToPassengerDetails() {
        //we must check if all options are selected
        if (checkIfOptionsAreSelected()) {
            //call the utils to hide the keyboard
            Utils.hideKeyboard(returnTV, this);
            //call our next activity - PassengerDetails
            Intent intent = new Intent(this, PassengerDetailsActivity.class);
            //put the scheduleId
            intent.putExtra("scheduleId", scheduleId);
            //put the legIndex
            intent.putExtra("LEG", legIndex);
            //put the returnScheduleId
            intent.putExtra("returnScheduleId", returnScheduleId);
            //put the return legIndex
            intent.putExtra("returnLEG", returnLegIndex);
            //extra
            intent.putExtra(TripDetailsActivity.EXTRA_ROUTE, "");

            // Request code 194 is matched in onActivityResult. Changing one without the other
            // stops this screen from closing after a successful booking.
            startActivityForResult(intent, 194);

            // Slide-in-from-right matches the forward direction; the back paths use the opposite
            // animation pair.
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /*******************************************
     * ******CHECK FOR FARE OPTIONS**********
     * *****************************************/
    private void checkRouteFares() {
        //Initialize data
        this.goPassengerDetailsList = bookingViewModel.getGoPassengerDetailsList();
        this.returnPassengerDetailsList = bookingViewModel.getReturnPassengerDetailsList();
        this.legsOptionsAvailability = bookingViewModel.getGoLegsOptionsAvailability();
        this.returnLegsOptionsAvailability = bookingViewModel.getReturnLegsOptionsAvailability();
    }

    /**
     * Marks each return option enabled if it is checked or still available, and redraws only the
     * cards whose state changed. Any checked option with fewer seats left than there are
     * passengers clears that leg's same-for-all state. A seatsLeft of -1 means unlimited.
     */
    private void checkIfSameOptionAvailable() {
        //loop passenger
        for (int i = 0; i < returnPassengerDetailsList.size(); i++) {
            //loop tripDetails
            for (int j = 0; j < returnPassengerDetailsList.get(i).getTripDetailsList().size(); j++) {
                //loop fareOption
                for (int k = 0; k < returnPassengerDetailsList.get(i).getTripDetailsList().get(j).getFareOptions().size(); k++) {
                    //initialize our map
                    Map<Integer, OptionAvailability_DTO> optionsAvailabilityMap = returnLegsOptionsAvailability.get(j);
                    //initialize fareOption object
                    FareOption_DTO fareOption = returnPassengerDetailsList.get(i).getTripDetailsList().get(j).getFareOptions().get(k);
                    //our flag
                    boolean enabled = fareOption.isChecked() || optionsAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).isAvailable();
                    //check flag for UI only
                    if (fareOption.isEnabled() != enabled) {
                        //set enabled
                        fareOption.setEnabled(enabled);
                        //call the fragment which corresponds to our passenger
                        ((OutboundAndReturnFragment) adapter.getItem(i)).updateFare(j, k);
                    }
                    //check if there are not enough seats left for all passengers
                    if (fareOption.isChecked() && fareOption.getFareOptions().getSeatDetails().getSeatsLeft() != -1 && fareOption.getFareOptions().getSeatDetails().getSeatsLeft() < route.getPassengersAge().size())
                        //reset the same-for-all state of this leg
                        ((OutboundAndReturnFragment) adapter.getItem(i)).setSameForAll(j, false, false, -1, false, false);
                }
            }
        }
    }

    /**
     * One OutboundAndReturnFragment is created per return passenger, and the page index equals the
     * passenger index used throughout this class.
     */
    private void setupViewPager() {
        adapter = new MainPagerAdapter(getSupportFragmentManager());

        // The offscreen page limit is set to passenger count - 1, so every passenger page stays
        // alive from any position. Code here casts adapter.getItem(i) and calls into pages that
        // are not on screen.
        for (int i = 0; i < returnPassengerDetailsList.size(); i++)
            adapter.addFrag(OutboundAndReturnFragment.newInstance(i, true));

        //adapter
        viewPager.setAdapter(adapter);
        //set current item
        viewPager.setCurrentItem(0);
        //set OffscreenPageLimit
        viewPager.setOffscreenPageLimit(returnRoute.getPassengersAge().size() - 1);
    }

    /**
     * Copies every passenger name into the booking data before validating. The loop never stops
     * early, so all names are copied even when an earlier page fails.
     */
    private boolean checkIfOptionsAreSelected() {
        boolean passed = true;
        boolean first = true;
        for (int i = 0; i < adapter.getCount(); i++) {
            returnPassengerDetailsList.get(i).setPassengerName(((OutboundAndReturnFragment) adapter.getItem(i)).getPassengerName());
            if (!((OutboundAndReturnFragment) adapter.getItem(i)).checkIfAllOptionsAreSelected()) {
                // Only the first incomplete passenger's page is brought into view.
                if (first) {
                    first = false;
                    viewPager.setCurrentItem(i);
                }
                passed = false;
            }
        }
        return passed;
    }

    @SuppressLint("SetTextI18n")
    private void setRoutesPriceForFareOptions() {
        // Reset to 0 before summing, because every selection change recalculates the full total
        // from scratch. The field holds -1 only until the first calculation.
        totalPrice = 0;

        //first -> GO Leg
        for (PassengerLegDetails_DTO passengerLegDetails : goPassengerDetailsList)
            for (TripDetailsLeg_DTO tripDetails : passengerLegDetails.getTripDetailsList())
                for (FareOption_DTO fareOption : tripDetails.getFareOptions())
                    if (fareOption.isChecked()) {
                        // Amounts are summed as whole units and divided by 100 only for display. A
                        // fareValue of 1250 is shown as 12.50 in the route currency.
                        totalPrice += fareOption.getFareOptions().getFareValue();
                        for (Extra_DTO extra : fareOption.getFareOptions().getAvailableExtras()) {
                            if (extra.getType() == Extra_DTO.Type.seat_choosing) {
                                // A seat-choosing extra is charged once at its value when its
                                // quantity is above 0. Other extras are charged per item as
                                // quantity × value, so 2 items at 350 add 700.
                                if (extra.getQuantity() > 0)
                                    totalPrice += extra.getValue();
                            } else
                                for (Extra_DTO.Item item : extra.getItems())
                                    if (item.getQuantity() > 0)
                                        totalPrice += item.getQuantity() * item.getValue();
                        }
                        // Only the first checked option of each leg is counted, one fare per
                        // passenger per leg.
                        break;
                    }
        //add the fares of the non long route legs that are not included with another leg
        for (int i = 0; i < route.getLegs().size(); i++) {
            //test if != walking
            if (route.getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && route.getLegs().get(i).getRecommendedTransitDetails() != null && route.getLegs().get(i).getRecommendedTransitDetails().getFares() != null && !route.getLegs().get(i).getRecommendedTransitDetails().isLongRoute())
                for (int j = 0; j < route.getLegs().get(i).getRecommendedTransitDetails().getFares().size(); j++) {
                    Fare_DTO fare = route.getLegs().get(i).getRecommendedTransitDetails().getFares().get(j);
                    // A fare with an includedWithLegIndex other than -1 is covered by another
                    // leg's fare and is skipped. Credit fares add 0.
                    if (fare != null && fare.getIncludedWithLegIndex() == -1)
                        totalPrice += fare.isCredit() ? 0 : fare.getValue();
                }
        }

        //second -> RETURN Leg
        if (returnPassengerDetailsList != null && returnPassengerDetailsList.size() > 0) {
            // The return trip is summed the same way as the outbound, guarded for a missing or
            // empty return passenger list.
            for (PassengerLegDetails_DTO passengerLegDetails : returnPassengerDetailsList)
                for (TripDetailsLeg_DTO tripDetails : passengerLegDetails.getTripDetailsList())
                    for (FareOption_DTO fareOption : tripDetails.getFareOptions())
                        if (fareOption.isChecked()) {
                            totalPrice += fareOption.getFareOptions().getFareValue();
                            for (Extra_DTO extra : fareOption.getFareOptions().getAvailableExtras()) {
                                if (extra.getType() == Extra_DTO.Type.seat_choosing) {
                                    if (extra.getQuantity() > 0)
                                        totalPrice += extra.getValue();
                                } else
                                    for (Extra_DTO.Item item : extra.getItems())
                                        if (item.getQuantity() > 0)
                                            totalPrice += item.getQuantity() * item.getValue();
                            }
                            break;
                        }
            //add the fares of the non long route legs that are not included with another leg
            for (int i = 0; i < returnRoute.getLegs().size(); i++) {
                //test if != walking
                if (returnRoute.getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && returnRoute.getLegs().get(i).getRecommendedTransitDetails() != null && returnRoute.getLegs().get(i).getRecommendedTransitDetails().getFares() != null && !returnRoute.getLegs().get(i).getRecommendedTransitDetails().isLongRoute())
                    for (int j = 0; j < returnRoute.getLegs().get(i).getRecommendedTransitDetails().getFares().size(); j++) {
                        Fare_DTO fare = returnRoute.getLegs().get(i).getRecommendedTransitDetails().getFares().get(j);
                        if (fare != null && fare.getIncludedWithLegIndex() == -1)
                            totalPrice += fare.isCredit() ? 0 : fare.getValue();
                    }
            }
        }
        updateTotalPrice();
    }

    /**
     * Formats the running total in the route's currency and pushes it to the bottom sheet
     * fragment.
     */
    private void updateTotalPrice() {
        NumberFormat format = CurrencyUtils.setCurrency(route.getCurrency());
        // Dividing by 100d keeps the result a double, so 1250 becomes 12.5 rather than 12.
        totalFragment.update(format.format((totalPrice / 100d)));
    }

    /*******************************************
     * ************TAB LAYOUT CONFIG***********
     * *****************************************/
    private void setupTabIcons() {
        //loop in our tabLayout
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            //get the specific tab
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            //make customView null
            tab.setCustomView(null);
            //if selected
            if (tab.isSelected())
                //add our view to customView
                tab.setCustomView(getTabViewSelected(i));
            else
                //add our view to customView
                tab.setCustomView(getTabViewUnselected(i));
        }
        //select the first Tab
        tabLayout.getTabAt(0).select();
        //set the first item again after a short delay
        viewPager.postDelayed(() -> viewPager.setCurrentItem(0), 200);
    }

    //METHOD FOR SELECTED TAB
    private View getTabViewSelected(int i) {
        //make the View
        View v = LayoutInflater.from(this).inflate(R.layout.passengers_tab_layout, null);
        //get the Imageview
        passengerIV = v.findViewById(R.id.passengerIV);
        //get the textview
        passengerNumberTV = v.findViewById(R.id.passengerNumberTV);
        //get the constraintlayout
        containerBackground = v.findViewById(R.id.container);
        //setText
        passengerNumberTV.setText(String.valueOf(i + 1));
        //set passengerIcon
        passengerIV.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_person_white_eva, null));
        //set color of text
        passengerNumberTV.setTextColor(getResources().getColor(R.color.whiteColor));
        //set background constraintLayout
        containerBackground.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_dark_purple_8dp, null));
        //return the view
        return v;
    }

    //METHOD FOR UNSELECTED TAB
    private View getTabViewUnselected(int i) {
        //make the View
        View v = LayoutInflater.from(this).inflate(R.layout.passengers_tab_layout, null);
        //get the Imageview
        passengerIV = v.findViewById(R.id.passengerIV);
        //get the textview
        passengerNumberTV = v.findViewById(R.id.passengerNumberTV);
        //get the constraintlayout
        containerBackground = v.findViewById(R.id.container);
        //setText
        passengerNumberTV.setText(String.valueOf(i + 1));
        //set passengerIcon
        passengerIV.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_purple_person_eva, null));

        //set color of text
        passengerNumberTV.setTextColor(getResources().getColor(R.color.text_color_hint));
        //set background constraintLayout
        containerBackground.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_button_basic_300, null));
        //return the view
        return v;
    }

    /**
     * The tab's custom view is swapped for the selected style. The pager relayout is posted so it
     * runs after the tab change has been applied.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        //get the index of tab
        int index = tabLayout.getTabAt(tab.getPosition()).getPosition();
        //get the specific tab
        TabLayout.Tab myTab = tabLayout.getTabAt(index);
        //refresh the view
        myTab.setCustomView(null);
        //customize the tab
        myTab.setCustomView(getTabViewSelected(myTab.getPosition()));
        //call the ViewPager to relayout
        viewPager.post(() -> viewPager.requestLayout());
        //set the selected passenger
        totalFragment.selectPassenger(myTab.getPosition());
    }

    /**
     * Refreshes a passenger's same-for-all control for one leg. It is skipped for a single
     * passenger unless always is set. flag is false when nothing is checked or the checked option
     * has fewer seats left than there are passengers.
     */
    private void checkSameOptionVisibility(int passenger, int legIndex, boolean sameForAll, boolean always, boolean state) {
        //first, check if we have only one passenger
        if (route.getPassengersAge().size() > 1 || always) {
            //flag
            boolean flag = true;
            //our index
            int index = -1;
            //loop in current fareOptions
            for (int i = 0; i < returnPassengerDetailsList.get(passenger).getTripDetailsList().get(legIndex).getFareOptions().size(); i++) {
                //get the fareOption
                FareOption_DTO fareOption = returnPassengerDetailsList.get(passenger).getTripDetailsList().get(legIndex).getFareOptions().get(i);
                //check if isChecked
                if (fareOption.isChecked())
                    index = i;
                //check if there are not enough seats left for all passengers
                if (fareOption.isChecked() && fareOption.getFareOptions().getSeatDetails().getSeatsLeft() != -1 && fareOption.getFareOptions().getSeatDetails().getSeatsLeft() < route.getPassengersAge().size()) {
                    // One option without enough seats for everyone is enough to disable
                    // same-for-all, so the scan stops here.
                    flag = false;
                    break;
                }
            }
            //now that we have flag and index
            flag = index == -1 ? false : flag;
            //call the Detailsfragment to handle this
            ((OutboundAndReturnFragment) adapter.getItem(passenger)).setSameForAll(legIndex, sameForAll, flag, index, always, state);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        //get the index of tab
        int index = tabLayout.getTabAt(tab.getPosition()).getPosition();
        //get the specific tab
        TabLayout.Tab myTab = tabLayout.getTabAt(index);
        //refresh the view
        myTab.setCustomView(null);
        //customize the tab
        myTab.setCustomView(getTabViewUnselected(myTab.getPosition()));
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    //Method for available fare for luggage changes
    private void setLuggageDetailsForFareOption(int passenger, int legIndex, int index) {
        //get the List of Luggage options
        List<List<Extra_DTO.Item>> passengersLuggage = new ArrayList<>();
        // A snapshot of every passenger's luggage list for this leg is taken before this
        // passenger's list is replaced below.
        for (int i = 0; i < returnPassengerDetailsList.size(); i++)
            passengersLuggage.add(returnPassengerDetailsList.get(i).getLegsLuggageOptionsList().get(legIndex));
        //get the options
        Option_DTO options = returnPassengerDetailsList.get(passenger).getTripDetailsList().get(legIndex).getFareOptions().get(index).getFareOptions();

        //the luggage items of the selected option
        List<Extra_DTO.Item> items = new ArrayList<Extra_DTO.Item>() {{
            //loop
            for (Extra_DTO extra : options.getAvailableExtras()) {
                //check
                if (extra.getType() == Extra_DTO.Type.extra_luggage) {
                    // For each item of the option's first extra_luggage extra, tripQuantity
                    // becomes the sum of the other passengers' quantities at the same position,
                    // and this passenger's quantity is reset to 0. If others carry 1 and 2,
                    // tripQuantity is 3.
                    for (int i = 0; i < extra.getItems().size(); i++) {
                        //get the specificItem
                        Extra_DTO.Item item = extra.getItems().get(i);
                        //set to zero
                        int quantity = 0;
                        //loop passengersLuggage
                        for (int j = 0; j < passengersLuggage.size(); j++)
                            //skip the selected passenger
                            if (j != passenger)
                                //change quantity
                                quantity = quantity + passengersLuggage.get(j).get(i).getQuantity();
                        //set it
                        item.setTripQuantity(quantity);
                        //set zero
                        item.setQuantity(0);
                        //add it
                        add(item);
                    }
                    //we found so break
                    break;
                }
            }
        }};

        //we loop passengersLuggage
        for (int i = 0; i < passengersLuggage.size(); i++)
            //skip the selected passenger
            if (i != passenger) {
                //get the bufferList
                List<Extra_DTO.Item> buffer = passengersLuggage.get(i);
                //loop in buffer
                for (int j = 0; j < buffer.size(); j++) {
                    //change the TripQuantity
                    buffer.get(j).setTripQuantity(items.get(j).getTripQuantity());
                    //call the update of details frag of this passenger
                    ((OutboundAndReturnFragment) adapter.getItem(i)).updateFareLuggage(legIndex);
                }
            }
        //add it to the return passenger details
        returnPassengerDetailsList.get(passenger).getLegsLuggageOptionsList().set(legIndex, items);
    }

    /*******************************************
     * *******FARE OPTIONS CONFIGURATION*******
     * *****************************************/
    @Override
    public void onFareOptionSelected(int passenger, int legIndex, int index, int previous) {
        //get the specific options availabilities
        Map<Integer, OptionAvailability_DTO> optionsAvailabilityMap = returnLegsOptionsAvailability.get(legIndex);

        //check, first if previous != -1
        if (previous != -1) {
            //change availability
            optionsAvailabilityMap.get(returnPassengerDetailsList.get(passenger).getTripDetailsList().get(legIndex).getFareOptions().get(previous).getFareOptions().getOptionId()).setSeatsUsed(optionsAvailabilityMap.get(returnPassengerDetailsList.get(passenger).getTripDetailsList().get(legIndex).getFareOptions().get(previous).getFareOptions().getOptionId()).getSeatsUsed() - 1);
            //set Luggage details
            setLuggageDetailsForFareOption(passenger, legIndex, previous);
        }
        //check index of fare option
        if (index != -1) {
            //change availability
            optionsAvailabilityMap.get(returnPassengerDetailsList.get(passenger).getTripDetailsList().get(legIndex).getFareOptions().get(index).getFareOptions().getOptionId()).setSeatsUsed(optionsAvailabilityMap.get(returnPassengerDetailsList.get(passenger).getTripDetailsList().get(legIndex).getFareOptions().get(index).getFareOptions().getOptionId()).getSeatsUsed() + 1);
            //and our PassengerLegDetails_DTO
            returnPassengerDetailsList.get(passenger).getPassengerLegDetailsForActivityList().get(legIndex).setFareOptionId(returnPassengerDetailsList.get(passenger).getTripDetailsList().get(legIndex).getFareOptions().get(index).getFareOptions().getOptionId());
            //set Luggage details
            setLuggageDetailsForFareOption(passenger, legIndex, index);
        } else
            returnPassengerDetailsList.get(passenger).getPassengerLegDetailsForActivityList().get(legIndex).setFareOptionId(-1);
        //loop in map to search for
        for (int i = 0; i < returnPassengerDetailsList.size(); i++)
            //loop fareOptions for TripDetailsLeg_DTO
            for (int j = 0; j < returnPassengerDetailsList.get(i).getTripDetailsList().get(legIndex).getFareOptions().size(); j++) {
                //initialize option
                FareOption_DTO fareOption = returnPassengerDetailsList.get(i).getTripDetailsList().get(legIndex).getFareOptions().get(j);
                //check if the option is available, or if the option is check for the other passenger
                boolean enabled = fareOption.isChecked() || optionsAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).isAvailable();
                //check for flag
                if (fareOption.isEnabled() != enabled) {
                    //set the flag
                    fareOption.setEnabled(enabled);
                    //call the DetailsFragment for the passenger in order to update the corresponding Card
                    ((OutboundAndReturnFragment) adapter.getItem(i)).updateFare(legIndex, j);
                }
            }
        // A new choice refreshes the same-for-all control. Deselecting (-1) resets it instead, and
        // then the total is recalculated.
        if (index != -1)
            //finally call our sameOption layout
            checkSameOptionVisibility(passenger, legIndex, false, false, false);
        else
            //reset the same-for-all state of this leg
            ((OutboundAndReturnFragment) adapter.getItem(passenger)).setSameForAll(legIndex, false, false, index, false, false);
        //now adjust the price again
        setRoutesPriceForFareOptions();
    }

    /**
     * Copies each passenger's outbound choices onto the return trip. Return leg j takes outbound
     * leg size - 1 - j. Fare options and their extras are matched by position, so both trips must
     * list them in the same order.
     */
    public void setSameOptionsOfOutbound() {
        //loop the SIZE OF RETURN
        for (int i = 0; i < returnPassengerDetailsList.size(); i++) {
            //get back passengerLegDetails
            PassengerLegDetails_DTO passengerLegDetails = returnPassengerDetailsList.get(i);
            //get goPassengerLegDetails_DTO List
            PassengerLegDetails_DTO goPassengerLegDetails_dto = goPassengerDetailsList.get(i);
            // The outbound fareOptionId is read with the return leg count. That relies on both
            // trips having equal leg counts, which checkForSameOptionsVisibility requires before
            // the prompt is shown.
            for (int j = 0; j < passengerLegDetails.getTripDetailsList().size(); j++) {
                //get the specificLeg
                TripDetailsLeg_DTO passengerLeg = passengerLegDetails.getTripDetailsList().get(j);
                //get the go leg
                TripDetailsLeg_DTO goPassengerLegDetails = goPassengerLegDetails_dto.getTripDetailsList().get(goPassengerLegDetails_dto.getTripDetailsList().size() - 1 - j);
                //set same for all
                passengerLeg.setSameForAll(goPassengerLegDetails.isSameForAll());
                //get the fareOptionId chosen on the go
                int myIndex = goPassengerLegDetails_dto.getPassengerLegDetailsForActivityList().get(passengerLegDetails.getTripDetailsList().size() - 1 - j).getFareOptionId();
                //loop in fareOptions
                for (int k = 0; k < passengerLeg.getFareOptions().size(); k++) {
                    //get specificFareOption
                    FareOption_DTO fareOption = passengerLeg.getFareOptions().get(k);
                    //get the fareOption from GO passenger details_dto
                    FareOption_DTO goFareOption = goPassengerLegDetails.getFareOptions().get(k);
                    //setSame for all
                    fareOption.setSameForAll(goFareOption.isSameForAll());
                    //make the map of optionsAvailability from return leg
                    Map<Integer, OptionAvailability_DTO> optionsAvailabilityMap = returnLegsOptionsAvailability.get(j);
                    //now check for isCHecked
                    if (fareOption.isChecked() && fareOption.getFareOptions().getOptionId() != myIndex) {
                        // Releasing the seat before unchecking keeps seatsUsed equal to the number
                        // of passengers holding that option.
                        optionsAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).setSeatsUsed(optionsAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).getSeatsUsed() - 1);
                        fareOption.setChecked(false);
                        fareOption.setEnabled(true);
                    } else if (fareOption.getFareOptions().getOptionId() == myIndex) {
                        // Remember whether the option was already checked, so its seat is counted
                        // only once.
                        boolean flag = fareOption.isChecked();
                        //check that one fare option and set the luggage
                        fareOption.setChecked(true);
                        fareOption.setEnabled(true);
                        //first save the optionId chosen
                        returnPassengerDetailsList.get(i).getPassengerLegDetailsForActivityList().get(j).setFareOptionId(fareOption.getFareOptions().getOptionId());
                        // Only a newly checked option takes a seat and redraws its card.
                        if (!flag) {
                            optionsAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).setSeatsUsed(optionsAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).getSeatsUsed() + 1);
                            //update the CardView => check.
                            ((OutboundAndReturnFragment) adapter.getItem(i)).updateFare(j, k);
                        }
                        // calculate luggage
                        List<Extra_DTO.Item> luggageItems = new ArrayList<>();
                        // Outbound and return extras are paired by index l, and luggage items by
                        // index m.
                        for (int l = 0; l < goFareOption.getFareOptions().getAvailableExtras().size(); l++) {
                            //get the go luggage
                            Extra_DTO extra = goFareOption.getFareOptions().getAvailableExtras().get(l);
                            //get the corresponding Extra Item
                            Extra_DTO extraReturn = fareOption.getFareOptions().getAvailableExtras().get(l);
                            // For seat choosing only the quantity is copied; luggage items copy
                            // both quantity and tripQuantity.
                            if (extra.getType() == Extra_DTO.Type.seat_choosing) {
                                //change seat number
                                extraReturn.setQuantity(extra.getQuantity());
                            } else {
                                //loop in extra's items
                                for (int m = 0; m < extra.getItems().size(); m++) {
                                    //get luggage item
                                    Extra_DTO.Item goLuggage = extra.getItems().get(m);
                                    //get the returnLuggage
                                    Extra_DTO.Item luggage = extraReturn.getItems().get(m);
                                    //set quantity
                                    luggage.setQuantity(goLuggage.getQuantity());
                                    //set TripQuantity
                                    luggage.setTripQuantity(goLuggage.getTripQuantity());
                                    //add item
                                    luggageItems.add(luggage);
                                }
                            }
                        }
                        //finally change the luggage items
                        returnPassengerDetailsList.get(i).getLegsLuggageOptionsList().set(j, luggageItems);
                        //call the detailsFragment for update
                        ((OutboundAndReturnFragment) adapter.getItem(i)).updateFareLuggage(j);
                    }
                    //check availability >>> work for UI only
                    boolean enabled = fareOption.isChecked() || optionsAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).isAvailable();
                    //check for flag
                    if (fareOption.isEnabled() != enabled) {
                        //set the flag
                        fareOption.setEnabled(enabled);
                        //call the DetailsFragment for the passenger in order to update the corresponding Card
                        ((OutboundAndReturnFragment) adapter.getItem(i)).updateFare(j, k);
                    }
                }
                //fixing the layout
                checkSameOptionVisibility(i, j, passengerLeg.getFareOptions().get(0).isSameForAll(), true, false);
            }
        }
        //now update the total price
        setRoutesPriceForFareOptions();
    }

    ///Map Of options getSame
    @Override
    public void sameFareForAllPassengers(int passenger, boolean sameForAll, int legIndex) {
        //check if we can do that
        if (passenger == viewPager.getCurrentItem()) {
            //our BUFFER
            List<PreviousLegOptions_DTO> buffer = previousLegOptionsMap.containsKey(legIndex) ? previousLegOptionsMap.get(legIndex) : new ArrayList<>();
            //flag for the toast
            boolean flag = false;
            // Applies or clears the current passenger's choice on this leg for every passenger,
            // including that passenger. It runs only when the call comes from the page on screen.
            for (int i = 0; i < returnPassengerDetailsList.size(); i++) {
                //flag in order to check if already approved
                boolean state = false;
                //our index
                int index = 0;
                //loop in fareOptions of new leg
                for (int j = 0; j < returnPassengerDetailsList.get(passenger).getTripDetailsList().get(legIndex).getFareOptions().size(); j++) {
                    //get the specific options
                    FareOption_DTO fareOption = returnPassengerDetailsList.get(i).getTripDetailsList().get(legIndex).getFareOptions().get(j);
                    //setSameForAll
                    fareOption.setSameForAll(sameForAll);
                    //make the map of optionsAvailability from return leg
                    Map<Integer, OptionAvailability_DTO> optionsAvailabilityMap = returnLegsOptionsAvailability.get(legIndex);
                    //flag
                    boolean enabled = true;
                    // Any other option a passenger had checked is released. It is saved in the
                    // undo buffer together with copies of its extras and that passenger's luggage.
                    if (sameForAll) {
                        //check if isChecked
                        if (fareOption.isChecked() && fareOption.getFareOptions().getOptionId() != returnPassengerDetailsList.get(passenger).getPassengerLegDetailsForActivityList().get(legIndex).getFareOptionId()) {
                            //change options availability
                            optionsAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).setSeatsUsed(optionsAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).getSeatsUsed() - 1);
                            //make it not checked
                            fareOption.setChecked(false);
                            fareOption.setEnabled(true);
                            //copy the previous extras
                            List<Extra_DTO> extrasListChanged = new ArrayList<>(fareOption.getFareOptions().getAvailableExtras().size());
                            //we loop the extras now
                            for (Extra_DTO extra : fareOption.getFareOptions().getAvailableExtras()) {
                                // Copies are stored so later edits to the live extras do not
                                // change what undo restores.
                                Extra_DTO backExtra = new Extra_DTO(extra);
                                extrasListChanged.add(backExtra);
                            }
                            //initialize luggage items
                            List<Extra_DTO.Item> luggageList = new ArrayList<>(returnPassengerDetailsList.get(i).getLegsLuggageOptionsList().get(legIndex).size());
                            for (Extra_DTO.Item luggageItem : returnPassengerDetailsList.get(i).getLegsLuggageOptionsList().get(legIndex))
                                luggageList.add(new Extra_DTO.Item(luggageItem));
                            //second we make our OBJECT
                            PreviousLegOptions_DTO mPreviousLegOptions_dto = new PreviousLegOptions_DTO(legIndex, fareOption.getFareOptions().getOptionId(), j, i, luggageList, extrasListChanged);
                            //we add to our list
                            buffer.add(mPreviousLegOptions_dto);
                            // Luggage is recalculated against the option that was just released.
                            setLuggageDetailsForFareOption(i, legIndex, j);
                        } else
                            //check the same option of the selecting passenger
                            if (fareOption.getFareOptions().getOptionId() == returnPassengerDetailsList.get(passenger).getPassengerLegDetailsForActivityList().get(legIndex).getFareOptionId()) {
                                //save it for check
                                state = fareOption.isChecked();
                                //check it
                                fareOption.setChecked(true);
                                // The selecting passenger's own option stays checked; others get
                                // it checked here.
                                fareOption.setEnabled(true);
                                //get the index
                                index = j;
                                //now
                                returnPassengerDetailsList.get(i).getPassengerLegDetailsForActivityList().get(legIndex).setFareOptionId(fareOption.getFareOptions().getOptionId());
                                // state false means the option was not already held. A seat is
                                // added only for other passengers, since the selecting passenger's
                                // seat is already counted.
                                if (!state) {
                                    //if already changes
                                    if (i != passenger) {
                                        //set
                                        optionsAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).setSeatsUsed(optionsAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).getSeatsUsed() + 1);
                                        //update UI
                                        ((OutboundAndReturnFragment) adapter.getItem(i)).updateFare(legIndex, j);
                                    }
                                    // The undo toast is shown only if at least one passenger
                                    // actually received the option.
                                    flag = true;
                                }
                            }
                    }
                    //check availability >>> work for UI only
                    enabled = fareOption.isChecked() || optionsAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).isAvailable();
                    //check for flag
                    if (fareOption.isEnabled() != enabled) {
                        //set the flag
                        fareOption.setEnabled(enabled);
                        //call the DetailsFragment for the passenger in order to update the corresponding Card
                        ((OutboundAndReturnFragment) adapter.getItem(i)).updateFare(legIndex, j);
                    }
                }
                //if not same = false && i != passenger => return the previous Option chosen
                if (i != passenger && !state && sameForAll) {
                    //set the luggage
                    setLuggageDetailsForFareOption(i, legIndex, index);
                    //update UI for other passengers
                    ((OutboundAndReturnFragment) adapter.getItem(i)).updateFareLuggage(legIndex);
                }
                //call same forAll
                checkSameOptionVisibility(i, legIndex, sameForAll, false, i == passenger || state || !sameForAll);
            }
            //put the buffer at the end
            previousLegOptionsMap.put(legIndex, buffer);
            //show toast
            if (flag && sameForAll)
                showToastNotification(getString(R.string.same_fare_toast_msg), legIndex, passenger);
            //call for the price to be updated
            setRoutesPriceForFareOptions();
        }
    }

    /**
     * Undoes a same-for-all on one leg. Each buffered passenger gets the option and extras they
     * had before, seat counts are kept in step, and the buffer is emptied. index is the passenger
     * who turned same-for-all on.
     */
    private void undoSameFare(int legIndex, int index) {
        //first, set false to all same forAll for ui changes designs
        for (int i = 0; i < returnPassengerDetailsList.get(index).getTripDetailsList().get(legIndex).getFareOptions().size(); i++)
            returnPassengerDetailsList.get(index).getTripDetailsList().get(legIndex).getFareOptions().get(i).setSameForAll(false);
        //call sameForAll
        checkSameOptionVisibility(index, legIndex, false, false, true);
        //get the List
        List<PreviousLegOptions_DTO> legOptionsList = previousLegOptionsMap.get(legIndex);
        //we lop the legOptionsList
        for (PreviousLegOptions_DTO legOptions : legOptionsList) {
            //get the index
            int goIndex = legOptions.getPassengerIndex();
            //loop in fareOptions
            for (int i = 0; i < returnPassengerDetailsList.get(goIndex).getTripDetailsList().get(legIndex).getFareOptions().size(); i++) {
                //get the specific options
                FareOption_DTO fareOption = returnPassengerDetailsList.get(goIndex).getTripDetailsList().get(legIndex).getFareOptions().get(i);
                //setSameForAll
                fareOption.setSameForAll(false);
                //make the map of optionsAvailability from return leg
                Map<Integer, OptionAvailability_DTO> optionsAvailabilityMap = returnLegsOptionsAvailability.get(legIndex);
                //check if isChecked
                if (fareOption.isChecked() && fareOption.getFareOptions().getOptionId() != legOptions.getFareOptionId()) {
                    //change options availability
                    optionsAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).setSeatsUsed(optionsAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).getSeatsUsed() - 1);
                    //make it not checked
                    fareOption.setChecked(false);
                    // The option being left loses a seat and is unchecked before the saved one is
                    // checked.
                    fareOption.setEnabled(true);
                } else
                    //check the previously chosen option
                    if (fareOption.getFareOptions().getOptionId() == legOptions.getFareOptionId()) {
                        //check it
                        boolean flag = fareOption.isChecked();
                        // Remember whether the option was already checked, so the seat count below
                        // is not raised twice.
                        fareOption.setChecked(true);
                        fareOption.setEnabled(true);
                        //now
                        returnPassengerDetailsList.get(goIndex).getPassengerLegDetailsForActivityList().get(legIndex).setFareOptionId(fareOption.getFareOptions().getOptionId());
                        // Only a restored option that was not checked takes back a seat.
                        if (!flag)
                            optionsAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).setSeatsUsed(optionsAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).getSeatsUsed() + 1);
                        //update UI
                        ((OutboundAndReturnFragment) adapter.getItem(goIndex)).updateFare(legIndex, i);
                        //now set the luggage details
                        //initialize luggage items
                        List<Extra_DTO.Item> luggageItems = new ArrayList<>();
                        //for index of extras
                        for (int j = 0; j < legOptions.getExtras().size(); j++) {
                            //get the return luggage
                            Extra_DTO extraReturn = fareOption.getFareOptions().getAvailableExtras().get(j);
                            //get the corresponding Extra Item
                            Extra_DTO extra = legOptions.getExtras().get(j);
                            // Saved extras are restored by position onto the option's current
                            // extras.
                            if (extra.getType() == Extra_DTO.Type.seat_choosing)
                                //change seat number
                                extraReturn.setQuantity(extra.getQuantity());
                            else
                                //loop in extra's items
                                for (int m = 0; m < extra.getItems().size(); m++) {
                                    //get luggage item => BUFFER
                                    Extra_DTO.Item goLuggage = extra.getItems().get(m);
                                    //get the returnLuggage
                                    Extra_DTO.Item luggage = extraReturn.getItems().get(m);
                                    //set quantity
                                    luggage.setQuantity(goLuggage.getQuantity());
                                    //set TripQuantity
                                    luggage.setTripQuantity(goLuggage.getTripQuantity());
                                    //add item
                                    luggageItems.add(luggage);
                                }
                        }
                        //buffer
                        int oldGoIndex = legOptions.getPassengerIndex();
                        // The restored items replace the passenger's luggage list for this leg.
                        returnPassengerDetailsList.get(oldGoIndex).getLegsLuggageOptionsList().set(legIndex, luggageItems);
                        //call the detailsFrag to update luggage
                        ((OutboundAndReturnFragment) adapter.getItem(oldGoIndex)).updateFareLuggage(legIndex);
                    }
                //check availability >>> work for UI only
                boolean enabled = fareOption.isChecked() || optionsAvailabilityMap.get(fareOption.getFareOptions().getOptionId()).isAvailable();
                //check for flag
                if (fareOption.isEnabled() != enabled) {
                    //set the flag
                    fareOption.setEnabled(enabled);
                    //call the DetailsFragment for the passenger in order to update the corresponding Card
                    ((OutboundAndReturnFragment) adapter.getItem(goIndex)).updateFare(legIndex, i);
                }
            }
            //call same forAll
            checkSameOptionVisibility(goIndex, legIndex, false, false, true);
        }
        //now clear the previous old options
        legOptionsList.clear();
        //now adjust the price again
        setRoutesPriceForFareOptions();
    }

    /*******************************************
     * ************LUGGAGE CHANGES*************
     * *****************************************/
    @Override
    public void stateLuggageView(int passenger, int legIndex) {
        //we make the bottomSheet dialog
        bottomSheetDialog = LuggageBottomSheetDialog.newInstance(passenger, legIndex, true);
        //show the menu
        bottomSheetDialog.show(getSupportFragmentManager(), "LuggageBottomSheetDialog");
    }

    /**
     * Luggage limits are per trip, so after one passenger saves, that passenger's tripQuantity
     * values are copied by position to everyone else on the leg, and the total is recalculated.
     */
    @Override
    public void onSave(int passenger, int legIndex) {
        //call the DetailsFragment for the passenger in order to update the corresponding luggageCard
        ((OutboundAndReturnFragment) adapter.getItem(passenger)).updateFareLuggage(legIndex);

        //update the other passenger
        List<Extra_DTO.Item> itemList = returnPassengerDetailsList.get(passenger).getLegsLuggageOptionsList().get(legIndex);

        for (int i = 0; i < returnPassengerDetailsList.size(); i++) {
            //skip the selected passenger
            if (i != passenger) {
                //buffer of items
                List<Extra_DTO.Item> backList = returnPassengerDetailsList.get(i).getLegsLuggageOptionsList().get(legIndex);
                // Assumes all passengers' luggage lists for the leg have the same items in the
                // same order.
                for (int index = 0; index < backList.size(); index++) {
                    //Set quantity
                    backList.get(index).setTripQuantity(itemList.get(index).getTripQuantity());
                    //update the luggage card of this passenger
                    ((OutboundAndReturnFragment) adapter.getItem(i)).updateFareLuggage(legIndex);
                }
            }
        }

        //now adjust the price again
        setRoutesPriceForFareOptions();
    }

    @Override
    public void onRemoveAll() {

    }

    /**
     * The dialog recalculates the trip-wide quantity for the changed item.
     */
    @Override
    public void onItemChanged(int passenger, int legIndex, int index) {
        //change the tripLuggage for this leg
        bottomSheetDialog.setLuggageTripQuantity(passenger, legIndex, index);
    }

    /*******************************************
     * **********ALERT DIALOG CONFIG***********
     * *****************************************/
    private void showLuggageAlertDialog() {
        //inflate the style
        DialogUtils.showDefaultInfoDialog(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            // Continuing from the luggage alert skips the luggage comparison and only checks that
            // the options are selected.
            @Override
            public void onPositiveClick() {
                //go to our passengerDetails Activity
                goToPassengerDetails();
            }

            @Override
            public void onNegativeClick() {

            }
        }, getString(R.string.luggages_alert_title), getString(R.string.luggages_alert_msg), null, getString(R.string.checkout), getString(R.string.no_choose_luggage), false, true);
    }

    /*******************************************
     * ****************ACTIVITY RESULT********
     * *****************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //check if successfully added
        if (resultCode == RESULT_OK && requestCode == 194) {
            //change RESULT_CODE
            setResult(RESULT_OK, data);
            //finish the activity
            finish();
            //animate
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Back first collapses an expanded bottom sheet and leaves the screen only on a second press.
     */
    @Override
    public void onBackPressed() {
        //check the state of Bottom Sheet
        if (behavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            //collapse the bottom sheet
            behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();

            //animate
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
}
