/*
 * Shows the trips of one route leg in an embedded fragment whose list can be rebuilt on demand.
 * The host must implement NextTripsController: onAttach stores it, and on the first onStart the
 * fragment waits for a layout pass and then calls onNextTripsReady. setLayout must run after
 * onCreateView because it writes into the header views and the RecyclerView. It also stores the
 * route and leg index that updateSchedules reuses, so updateSchedules must follow setLayout. Both
 * build the same rows and mark the first trip that has not departed as current.
 */
package belnolor.belnolor.home.routes.detailsNextTrips;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.routes.detailsNextTrips.controllers.NextTripsController;
import belnolor.belnolor.realtime.RealtimeStatus;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;

/**
 * Updating next trips view, refreshed through updateSchedules.
 *
 * */

public class NextTripsBottomSheetFragment extends Fragment {

    private TextView stopTV;
    private TextView headwayTV;

    private Route_DTO route;
    private int legIndex;

    /**
     * Ensures the layout listener and the ready callback are set up only on the first onStart of
     * this instance, not on each restart.
     */
    private boolean started = false;

    private RecyclerView nextTripsRV;

    /**
     * Replaced with a new list on each setLayout or updateSchedules call, with a new adapter
     * attached to it.
     */
    private List<NextTrip_DTO> nextTripsList;

    private NextTripsController mCallBack;  //Se usa para mandar informacion de las proximas salidas a la clase que estemos llamado a nextTrips

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the views are prepared here; setLayout fills the rows later.
        View root = inflater.inflate(R.layout.layout_bottom_sheet_next_trips, container, false);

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
        dividerItemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.shape_rv_divider));
        nextTripsRV.addItemDecoration(dividerItemDecoration);

        return root;
    }

    /**
     * Picks the outbound or return route from RouteViewModel and stores it with legIndex for
     * updateSchedules. The chosen leg needs at least one transit detail.
     */
    public void setLayout(boolean isReturn, int legIndex){

        this.legIndex = legIndex;

        SingletonRouteViewModelFactory singletonRouteViewModelFactory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel routeViewModel = new ViewModelProvider(this, singletonRouteViewModelFactory).get(RouteViewModel.class);
        route = !isReturn ? routeViewModel.getRoute() : routeViewModel.getReturnRoute();

        List<RouteTransitDetails_DTO> routeDetailsList = route.getLegs().get(legIndex).getTransitDetailsList();
        // Used for the header when no trip is marked current.
        RouteTransitDetails_DTO transitDetails = routeDetailsList.get(0);

        nextTripsList = new ArrayList<>();

        // Marks only the first trip whose status is not one of the three DEPARTED states. For
        // example, with [DEPARTED_SCHEDULED, ON_TIME, DELAYED] index 1 is current, and its stop
        // and headsign fill the header.
        boolean currentSet = false;
        for (int i = 0; i < routeDetailsList.size(); i++) {

            // Falls back to the line's full name when the short name is null or the text "null".
            String lineName = (routeDetailsList.get(i).getLine().getShortName() != null && !routeDetailsList.get(i).getLine().getShortName().equals("null")) ? (routeDetailsList.get(i).getLine().getShortName()) : (routeDetailsList.get(i).getLine().getName());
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
        headwayTV.setText( String.format(getString(R.string.towards), transitDetails.getHeadsign() ) );

        // A new adapter replaces the old one outright, so the RecyclerView redraws every row.
        NextTripsAdapter nextTripsAdapter = new NextTripsAdapter(nextTripsList);
        nextTripsRV.setAdapter(nextTripsAdapter);

    }

    /**
     * Reuses the route and legIndex stored by setLayout and rereads the leg's transit details to
     * rebuild the rows, statuses and header. route is null until setLayout has run.
     */
    public void updateSchedules(){
        List<RouteTransitDetails_DTO> routeDetailsList = route.getLegs().get(legIndex).getTransitDetailsList();
        RouteTransitDetails_DTO transitDetails = routeDetailsList.get(0);

        nextTripsList = new ArrayList<>();

        boolean currentSet = false;
        for (int i = 0; i < routeDetailsList.size(); i++) {

            String lineName = (routeDetailsList.get(i).getLine().getShortName() != null && !routeDetailsList.get(i).getLine().getShortName().equals("null")) ? (routeDetailsList.get(i).getLine().getShortName()) : (routeDetailsList.get(i).getLine().getName());
            NextTrip_DTO nextTrip_dto = new NextTrip_DTO(lineName, routeDetailsList.get(i).getHeadsign(),
                    routeDetailsList.get(i).getLine().getColor(), routeDetailsList.get(i).getLine().getTextColor(), routeDetailsList.get(i).getDepartureTime(), RealtimeUtils.getRealtimeStatus(routeDetailsList.get(i).getDepartureTime()), false, routeDetailsList.get(i).getVehiclePosition() != null  ? true : false);
            // Statuses are recomputed for every trip on each call, so the current mark moves to
            // another row if the statuses change.
            if (!currentSet && ( (nextTrip_dto.getRealtimeStatus() != RealtimeStatus.DEPARTED_DELAYED_AHEAD) && (nextTrip_dto.getRealtimeStatus() != RealtimeStatus.DEPARTED_ON_TIME) && (nextTrip_dto.getRealtimeStatus() != RealtimeStatus.DEPARTED_SCHEDULED) ) ) {
                currentSet = true;
                transitDetails = routeDetailsList.get(i);
                nextTrip_dto.setCurrentTrip(true);
            }
            nextTripsList.add(nextTrip_dto);
        }

        stopTV.setText(transitDetails.getDepartureStop().getName());
        headwayTV.setText( String.format(getString(R.string.towards), transitDetails.getHeadsign() ) );

        NextTripsAdapter nextTripsAdapter = new NextTripsAdapter(nextTripsList);
        nextTripsRV.setAdapter(nextTripsAdapter);
    }

    /**
     * Lets the host tell which leg this fragment is showing.
     */
    public int getLegIndex() {
        return this.legIndex;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!started) {
            started = true;
            // The listener sits on headwayTV and removes itself on its first call, so
            // onNextTripsReady fires once, after the fragment's views have been laid out.
            ViewTreeObserver vto = headwayTV.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    headwayTV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mCallBack.onNextTripsReady();
                }
            });
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement NextTripsController; otherwise attaching fails with
            // a ClassCastException that names the context.
            mCallBack = (NextTripsController) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NextTripsController");
        }
    }
}
