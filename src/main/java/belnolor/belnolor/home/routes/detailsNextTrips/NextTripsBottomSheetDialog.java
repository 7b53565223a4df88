/*
 * Shows the trips for one leg of the stored route in a modal bottom sheet, built once when the
 * view is created. newInstance packs the arguments. onCreate reads them and fetches the outbound
 * or return route from RouteViewModel, and onCreateView turns each transit detail of the chosen
 * leg into a NextTrip_DTO. The header shows the departure stop and headsign of the current trip.
 * When the dialog is shown, setupHeight sizes the sheet to the window height, collapses it to a
 * half-height peek, makes header taps toggle it and dismisses the fragment when the sheet is
 * hidden.
 */
package belnolor.belnolor.home.routes.detailsNextTrips;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.realtime.RealtimeStatus;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;

/**
 * Non updating dialog. Only shows once
 * For a dialog that updates, see NextTripsBottomSheetFragment
 */
public class NextTripsBottomSheetDialog extends BottomSheetDialogFragment {

    /**
     * Argument key for the route type; TYPE_LONG_ROUTE and TYPE_NORMAL_ROUTE are the values stored
     * under it.
     */
    public static String NEXT_TRIPS_TYPE_EXTRA = "type";
    public static String TYPE_LONG_ROUTE = "longRoute";
    public static String TYPE_NORMAL_ROUTE = "normalRoute";

    private TextView stopTV;
    private TextView headwayTV;

    private Route_DTO route;
    private int legIndex;
    private int passengers;
    private boolean isReturn;
    private String scheduleId;
    private String routeType;

    private RecyclerView nextTripsRV;

    /**
     * The arguments go in a Bundle so they survive the system recreating the fragment. onCreate
     * reads them back with the same keys.
     */
    public static NextTripsBottomSheetDialog newInstance(boolean isReturn, int passengers , int legIndex, String scheduleId, String type) {
        Bundle args = new Bundle();
        args.putInt("passengers", passengers);
        args.putInt("LEG_INDEX",legIndex);
        args.putBoolean("IS_RETURN_KEY",isReturn);
        args.putString("scheduleId",scheduleId);
        args.putString(NEXT_TRIPS_TYPE_EXTRA, type);

        NextTripsBottomSheetDialog fragment = new NextTripsBottomSheetDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // When a key is absent these defaults apply: one passenger, outbound route, leg 0 and no
        // schedule id.
        passengers = getArguments().getInt("passengers", 1);
        isReturn = getArguments().getBoolean("IS_RETURN_KEY",false);
        legIndex = getArguments().getInt("LEG_INDEX",0);
        scheduleId = getArguments().getString("scheduleId",null);
        routeType = getArguments().getString(NEXT_TRIPS_TYPE_EXTRA);

        SingletonRouteViewModelFactory singletonRouteViewModelFactory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel routeViewModel = new ViewModelProvider(this, singletonRouteViewModelFactory).get(RouteViewModel.class);
        // isReturn selects getReturnRoute over getRoute on the RouteViewModel obtained through
        // SingletonRouteViewModelFactory.
        route = isReturn ? routeViewModel.getReturnRoute() : routeViewModel.getRoute();

        // The fields are filled before super.onCreate, and onCreateView depends on route and
        // legIndex being set here.
        super.onCreate(savedInstanceState);
    }

    //TODO Cuando llegamos al final de la lista en recyclerview hay que cargar mas items si lo hay
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.urban_next_trips_layout, container, false);

        stopTV = root.findViewById(R.id.stopTV);
        headwayTV = root.findViewById(R.id.headwayTV);
        nextTripsRV = root.findViewById(R.id.nextTripsRV);

        //use linear layout manager to display the info vertically
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        nextTripsRV = root.findViewById(R.id.nextTripsRV);
        nextTripsRV.setLayoutManager(layoutManager);
        nextTripsRV.setHasFixedSize(true);
        nextTripsRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        // Replaces the default divider with the app's divider shape.
        dividerItemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.shape_rv_divider));
        nextTripsRV.addItemDecoration(dividerItemDecoration);

        // legIndex must be a valid index into the legs, and that leg needs at least one transit
        // detail, because get(0) below seeds the header.
        List<RouteLeg_DTO> legs = route.getLegs();

        List<RouteTransitDetails_DTO> routeDetailsList = legs.get(legIndex).getTransitDetailsList();
        // The header falls back to the first trip when no trip qualifies as current.
        RouteTransitDetails_DTO transitDetails = routeDetailsList.get(0);

        List<NextTrip_DTO> nextTripsList = new ArrayList<>();

        // Ensures at most one row is marked current: the first whose status is not
        // DEPARTED_DELAYED_AHEAD, DEPARTED_ON_TIME or DEPARTED_SCHEDULED. For example, with
        // statuses [DEPARTED_ON_TIME, CANCELLED, ON_TIME] the CANCELLED row at index 1 becomes
        // current and supplies the header.
        boolean currentSet = false;
        for (int i = 0; i < routeDetailsList.size(); i++) {

            // Uses the line's short name unless it is null or the literal text "null", in which
            // case the full line name is shown.
            String lineName = (routeDetailsList.get(i).getLine().getShortName() != null && !routeDetailsList.get(i).getLine().getShortName().equals("null")) ? (routeDetailsList.get(i).getLine().getShortName()) : (routeDetailsList.get(i).getLine().getName());
            // Every row starts with currentTrip false. isRealtime is true when the transit detail
            // carries a vehicle position.
            NextTrip_DTO nextTrip_dto = new NextTrip_DTO(lineName, routeDetailsList.get(i).getHeadsign(),
                    routeDetailsList.get(i).getLine().getColor(), routeDetailsList.get(i).getLine().getTextColor(), routeDetailsList.get(i).getDepartureTime(), RealtimeUtils.getRealtimeStatus(routeDetailsList.get(i).getDepartureTime()), false, routeDetailsList.get(i).getVehiclePosition() != null  ? true : false);
            if (!currentSet && ( (nextTrip_dto.getRealtimeStatus() != RealtimeStatus.DEPARTED_DELAYED_AHEAD) && (nextTrip_dto.getRealtimeStatus() != RealtimeStatus.DEPARTED_ON_TIME) && (nextTrip_dto.getRealtimeStatus() != RealtimeStatus.DEPARTED_SCHEDULED) ) ) {
                currentSet = true;
                transitDetails = routeDetailsList.get(i);
                nextTrip_dto.setCurrentTrip(true);
            }
            nextTripsList.add(nextTrip_dto);
        }

        stopTV.setText(transitDetails.getDepartureStop().getName());
        // The towards string is a format pattern that receives the current trip's headsign.
        headwayTV.setText( String.format(getString(R.string.towards), transitDetails.getHeadsign() ) );

        NextTripsAdapter nextTripsAdapter = new NextTripsAdapter(nextTripsList);
        nextTripsRV.setAdapter(nextTripsAdapter);

        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Sizing runs in the show listener so that it acts on the dialog's bottom sheet container
        // as displayed.
        dialog.setOnShowListener(dialogInterface -> setupHeight((BottomSheetDialog) dialogInterface));
        return dialog;
    }

    private void setupHeight(BottomSheetDialog bottomSheetDialog) {
        //couple argument bottomsheetbehavior with bottom sheet design from material design library
        FrameLayout bottomSheet = (FrameLayout) bottomSheetDialog.findViewById(R.id.design_bottom_sheet);
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);

        ViewGroup.LayoutParams layoutParams = bottomSheet.getLayoutParams();

        // For example, on a 2000-pixel-high window the sheet is laid out 2000 pixels tall and
        // peeks at 1000.
        int windowHeight = getWindowHeight();
        //setting dynamically layout params by calculating our own height
        if (layoutParams != null) {
            layoutParams.height = windowHeight;
        }
        bottomSheet.setLayoutParams(layoutParams);

        //add behavior to bottomhseet
        View.OnClickListener clickListener = view -> {
            // Tapping either header view collapses the sheet when it is expanded and expands it
            // from any other state.
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            } else {
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        };
        stopTV.setOnClickListener(clickListener);
        headwayTV.setOnClickListener(clickListener);


        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Only the hidden state is acted on: swiping the sheet away dismisses the fragment
                // along with it.
                switch (newState) {
                    case BottomSheetBehavior.STATE_DRAGGING:
                        break;

                    case BottomSheetBehavior.STATE_SETTLING:
                        break;

                    case BottomSheetBehavior.STATE_EXPANDED:
                        break;

                    case BottomSheetBehavior.STATE_COLLAPSED:
                        break;

                    case BottomSheetBehavior.STATE_HIDDEN:
                        // handle hidden
                        dismiss();
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onSlide(View view, float v) {
            }
        });

        //start collapsed, peeking at half the window height
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        // Integer division rounds odd heights down, so a 1999-pixel window peeks at 999.
        bottomSheetBehavior.setPeekHeight(windowHeight / 2);
    }

    @Override
    public int getTheme() {
        // Applies the rounded-corner bottom sheet theme to the dialog.
        return R.style.BottomSheetDialog8dpRadiusTheme;
    }

    /**
     * Requires the fragment's context to be an Activity, or the cast throws ClassCastException.
     * Returns the default display's height in pixels.
     */
    private int getWindowHeight() {
        // Calculate window height for fullscreen use
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

}
