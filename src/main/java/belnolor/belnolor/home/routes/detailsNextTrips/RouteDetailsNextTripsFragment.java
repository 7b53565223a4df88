/*
 * Shows the next trips for one leg of either the outgoing or the return route held by
 * RouteViewModel. onCreateView reads the direction and the leg index from its arguments and takes
 * that leg's transit details. It titles the toolbar with the first departure stop and turns each
 * transit detail into a NextTrip_DTO row for a NextTripsAdapter. The host activity must implement
 * DismissListener, which onAttach checks; the toolbar's back arrow calls its onDismiss.
 */
package belnolor.belnolor.home.routes.detailsNextTrips;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.DismissListener;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;

public class RouteDetailsNextTripsFragment extends Fragment {

    public static String TRANSIT_DETAILS_EXTRA = "transitDetails";

    private Toolbar toolbar;

    private RecyclerView mRecyclerView;

    private Route_DTO route;
    /**
     * onCreateView replaces this with the leg's own list, so the empty list only holds before the
     * view is built.
     */
    private List<RouteTransitDetails_DTO> transitDetailsList = new ArrayList<>();

    private DismissListener mCallback;

    private int leg = 0;
    private boolean isReturn = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_route_details_next_trips, container, false);

        isReturn = getArguments().getBoolean("isReturn", false);
        // The factory is built around the instance from RouteViewModel.getInstance(), so the route
        // read here is the one set up before this screen opened.
        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel routeViewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
        // false reads the outgoing route and true the return route; the isReturn argument defaults
        // to false.
        route = !isReturn ? routeViewModel.getRoute() : routeViewModel.getReturnRoute();
        leg = getArguments().getInt("LEG", 0);

        // The leg index must be valid for the chosen route's legs. The code below also needs this
        // list to be non-empty, because it reads item 0 for the title and the line name.
        transitDetailsList = route.getLegs().get(leg).getTransitDetailsList();

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_left_arrow_purple));
        toolbar.setNavigationOnClickListener(view -> {
            // mCallback is already set here because onAttach runs before onCreateView.
            mCallback.onDismiss();
        });
        // The title is the from_ string, a space, and the departure stop name of the first transit
        // detail.
        toolbar.setTitle(String.format("%s %s", getString(R.string.from_), transitDetailsList.get(0).getDepartureStop().getName()));

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        mRecyclerView = rootView.findViewById(R.id.nextTripsRV);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.shape_rv_divider));
        mRecyclerView.addItemDecoration(dividerItemDecoration);
        List<NextTrip_DTO> nextTripsList = new ArrayList<>();

        // The line name is worked out once, from the first item, and used for every row. The short
        // name is used unless it is null or the literal text "null". For example, a short name of
        // "null" falls back to the line's full name.
        String legName = (transitDetailsList.get(0).getLine().getShortName() != null && !transitDetailsList.get(0).getLine().getShortName().equals("null"))
                ? transitDetailsList.get(0).getLine().getShortName()
                : transitDetailsList.get(0).getLine().getName();
        // One row per transit detail, in list order. Headsign, colours and departure time come
        // from each item, and the status is computed from that item's departure time. The fixed
        // false is the same for every row, and the last flag is true only when the item has a
        // vehicle position.
        for (int i = 0; i < transitDetailsList.size(); i++) {
            nextTripsList.add(
                    new NextTrip_DTO(legName,
                            transitDetailsList.get(i).getHeadsign(),
                            transitDetailsList.get(i).getLine().getColor(),
                            transitDetailsList.get(i).getLine().getTextColor(),
                            transitDetailsList.get(i).getDepartureTime(),
                            RealtimeUtils.getRealtimeStatus(transitDetailsList.get(i).getDepartureTime()),
                            false,
                            transitDetailsList.get(i).getVehiclePosition() != null)
            );
        }

        NextTripsAdapter nextTripsAdapter = new NextTripsAdapter(nextTripsList);
        mRecyclerView.setAdapter(nextTripsAdapter);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement DismissListener, the cast fails here at attach time and
        // the error names the host, rather than failing later on a back-arrow tap.
        try {
            mCallback = (DismissListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement DismissListener");
        }
    }
}
