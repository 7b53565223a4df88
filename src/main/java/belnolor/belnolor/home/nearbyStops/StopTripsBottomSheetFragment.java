/*
 * Shows the upcoming trips at a stop as a list, with a shimmer placeholder while data loads, and
 * reports to the host activity, which onAttach requires to implement StopTripsController.
 * setLayout builds a row for each VehicleByStop_DTO; tapping a row shows the shimmer, stores the
 * tapped index, stop and list, and starts a UIUpdater whose runnable requests that trip's stop
 * details. A response containing the tapped trip id is passed to the host's showStopTrip, and a
 * response without it, or an error, goes to onErrorTrips. stopUiUpdater stops the updates and sets
 * backpressed, which blocks new requests and drops responses that arrive later. setLayout and
 * setLoading use views made in onCreateView, so they must not be called before it.
 */
package belnolor.belnolor.home.nearbyStops;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import belnolor.belnolor.R;
import belnolor.belnolor.UIUpdater;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.NextStopTripsListener;
import belnolor.belnolor.communication.VehicleByRoute_DTO;
import belnolor.belnolor.communication.VehicleByStop_DTO;
import belnolor.belnolor.home.routes.detailsNextTrips.NextTrip_DTO;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;

public class StopTripsBottomSheetFragment extends Fragment {

    private StopTripsController mCallBack;

    private TextView stopNameTV, warnTV;
    private RecyclerView nextTripsRV;
    private LinearLayout stopLayout;
    private NestedScrollView scrollView;
    private ShimmerFrameLayout mShimmerViewContainer;
    private UIUpdater uiUpdater;

    private List<NextTrip_DTO> nextTripsList;
    private Context mContext;
    private NearbyStop_DTO nearbyStopId;
    /**
     * The first list is the one most recently given to setLayout; the second is the list in effect
     * when a row was tapped, so the tapped index keeps pointing into that same list even after
     * setLayout is called again.
     */
    private List<VehicleByStop_DTO> stopNextTripsDetails, stopNextTripsDetails_Clicked;

    /**
     * started makes sure onStopTripsReady is sent once per fragment instance; backpressed is read
     * both before each request and when each response arrives.
     */
    private boolean started = false, backpressed = false;
    /**
     * Stays -1 until a row is tapped, and only the tap handler sets it before the updater is
     * created.
     */
    private int position_clicked = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_bottom_sheet_stop_trips, container, false);
        stopNameTV = view.findViewById(R.id.stopNameTV);
        nextTripsRV = view.findViewById(R.id.nextTripsRV);
        stopLayout = view.findViewById(R.id.stopLayout);
        warnTV = view.findViewById(R.id.warnTV);
        scrollView = view.findViewById(R.id.scrollView);
        mShimmerViewContainer = view.findViewById(R.id.shimmer_view_container);

        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        // Repeats the lookup done above and returns the same view.
        nextTripsRV = view.findViewById(R.id.nextTripsRV);
        nextTripsRV.setLayoutManager(llm);
        nextTripsRV.setHasFixedSize(true);
        nextTripsRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        // Draws the shape_rv_divider drawable between rows of the vertical list.
        itemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.shape_rv_divider));
        nextTripsRV.addItemDecoration(itemDecoration);

        return view;
    }

    /**
     * Hides the stop name, warning and list and runs the shimmer; called when a row is tapped and
     * undone by setLayout or by either response callback.
     */
    public void setLoading() {
        stopLayout.setVisibility(View.INVISIBLE);
        warnTV.setVisibility(View.INVISIBLE);
        scrollView.setVisibility(View.INVISIBLE);

        mShimmerViewContainer.setVisibility(View.VISIBLE);
        mShimmerViewContainer.startShimmerAnimation();
    }

    /**
     * backpressed is set even when no updater exists, so a request already in flight has its
     * response ignored.
     */
    public void stopUiUpdater() {
        if(uiUpdater != null)
            uiUpdater.stopUpdates();

        backpressed = true;
    }

    public void setLayout(List<VehicleByStop_DTO> dto, NearbyStop_DTO nearbyStopDTO) {
        // A null stop returns before any view changes, so a running shimmer keeps running.
        if(nearbyStopDTO == null)
            return;

        stopLayout.setVisibility(View.VISIBLE);
        warnTV.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);

        stopNextTripsDetails = dto;
        nextTripsList = new ArrayList<>();

        for (int i = 0; i< dto.size(); i++) {
            // The short name is used unless it is null, the literal text "null" or exactly three
            // spaces; a short name of "   " therefore falls back to the line's full name, while
            // two spaces do not.
            String route = dto.get(i).getLine().getShortName() != null
                    && !dto.get(i).getLine().getShortName().equals("null")
                    && !dto.get(i).getLine().getShortName().equals("   ")
                    ? dto.get(i).getLine().getShortName()
                    : dto.get(i).getLine().getName();

            // The realtime status is worked out from the departure time, and the last argument is
            // true only when the trip has a vehicle id.
            NextTrip_DTO nextTrip = new NextTrip_DTO(route, dto.get(i).getHeadsign(), dto.get(i).getLine().getColor(), dto.get(i).getLine().getTextColor(),
                    dto.get(i).getDepartureTime(), RealtimeUtils.getRealtimeStatus(dto.get(i).getDepartureTime()), false,
                    dto.get(i).getVehicleId() != null);
            nextTripsList.add(nextTrip);
        }

        stopNameTV.setText(nearbyStopDTO.getName());

        // The listener captures this call's dto and stop, so a tap always refers to the list the
        // row was built from.
        StopTripsAdapter mStopTripsAdapter = new StopTripsAdapter(nextTripsList, position -> {
            StopTripsBottomSheetFragment.this.setLoading();

            backpressed = false;
            position_clicked = position;
            nearbyStopId = nearbyStopDTO;
            stopNextTripsDetails_Clicked = dto;

            // Must come before startUpdates, because updateRouteLayouts is where uiUpdater is
            // created; a new updater is made on every tap.
            updateRouteLayouts();
            uiUpdater.startUpdates();
        });

        nextTripsRV.setAdapter(mStopTripsAdapter);

        // The shimmer is stopped and the content shown only after the adapter is set, so the list
        // appears already filled.
        mShimmerViewContainer.stopShimmerAnimation();
        mShimmerViewContainer.setVisibility(View.GONE);
        stopLayout.setVisibility(View.VISIBLE);
        warnTV.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.VISIBLE);
    }

    private void updateRouteLayouts() {

        // The polling interval comes from the update_realtime_time integer resource; the runnable
        // reads the clicked fields at run time, not when it is created.
        uiUpdater = new UIUpdater(new Runnable() {
            @Override
            public void run() {

                // When backpressed there is no need to do new requests
                if(!backpressed) {
                    // The request is for the tapped entry of the stored list and the stored stop's
                    // id, with the context kept in onAttach.
                    CommunicationUtils.getStopDetails(stopNextTripsDetails_Clicked.get(position_clicked), nearbyStopId.getId(),
                            new NextStopTripsListener() {
                                @Override
                                public void onGetStopTrips(List<VehicleByRoute_DTO> vehicleByRouteDTO) {
                                    mShimmerViewContainer.stopShimmerAnimation();
                                    mShimmerViewContainer.setVisibility(View.GONE);

                                    // Checked after the shimmer is stopped, so a response that
                                    // arrives after back leaves the host uncalled but the
                                    // placeholder hidden.
                                    if(backpressed)
                                        return;

                                    if(vehicleByRouteDTO != null) {
                                        boolean trip = false;
                                        for (VehicleByRoute_DTO vehicleByRoute_DTO : vehicleByRouteDTO) {
                                            // Objects.equals also matches when both trip ids are
                                            // null; only the first matching route entry is
                                            // reported, together with the whole response list.
                                            if (Objects.equals(vehicleByRoute_DTO.getPickTripId(), stopNextTripsDetails_Clicked.get(position_clicked).getTripId())) {
                                                mCallBack.showStopTrip(stopNextTripsDetails_Clicked.get(position_clicked), vehicleByRoute_DTO, vehicleByRouteDTO,
                                                        nearbyStopId);
                                                trip = true;
                                                break;
                                            }
                                        }

                                        // A null response list is not an error here: it calls
                                        // neither showStopTrip nor onErrorTrips.
                                        if (!trip)
                                            mCallBack.onErrorTrips();
                                    }
                                }

                                @Override
                                public void onGetStopTripsError(String error) {
                                    // Unlike the success path, this does not check backpressed, so
                                    // the host is told of errors even after stopUiUpdater.
                                    mCallBack.onErrorTrips();
                                    mShimmerViewContainer.stopShimmerAnimation();
                                    mShimmerViewContainer.setVisibility(View.GONE);
                                }
                            }, mContext);
                }

            }
        }, getResources().getInteger(R.integer.update_realtime_time));
    }

    @Override
    public void onPause() {
        // The shimmer animation is stopped when the fragment pauses; it is started again only
        // through setLoading.
        mShimmerViewContainer.stopShimmerAnimation();
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();

        if(!started) {
            started = true;
            // The listener removes itself on its first call, so the host is told once, after the
            // stop name view has been laid out.
            stopNameTV.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    stopNameTV.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    mCallBack.onStopTripsReady();
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement StopTripsController fails at attach time with a
            // message naming it, rather than later at the first callback.
            mCallBack = (StopTripsController) context;
            mContext = context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement StopTripsController");
        }
    }
}
