/*
 * Fragment for the stop trip details sheet, switching between a loading state and a filled state.
 * startShimmer shows the shimmer placeholder and hides the header. setLayout reverses that,
 * installs a single-row StopInfoAdapter for the trip, and fills a line of up to three next
 * departures. Both methods use views bound in onCreateView, so they must only be called after the
 * view exists.
 */
package belnolor.belnolor.home.nearbyStops;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.Calendar;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.VehicleByRoute_DTO;
import belnolor.belnolor.communication.VehicleByStop_DTO;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.utils.TimeUtils;

public class StopTripDetailsBottomSheetFragment extends Fragment {
    private NearbyStop_DTO nearbyStop;
    private ConstraintLayout headerLayout;
    private RecyclerView stopInfoRV;
    private TextView nextTripsTV;
    private VehicleByStop_DTO stopTrip;
    private VehicleByRoute_DTO vehicleByRoute;
    /**
     * Bound in onCreateView but not read by this fragment's own methods.
     */
    ConstraintLayout mainLayout;
    private ShimmerFrameLayout shimmer;
    private boolean started = false;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_bottom_sheet_stop_trip_details, container, false);
        mainLayout = view.findViewById(R.id.bottomMainLayout);
        nextTripsTV = view.findViewById(R.id.nextTripsTV);
        headerLayout = view.findViewById(R.id.headerLayout);
        stopInfoRV = view.findViewById(R.id.stopInfoRV);
        shimmer = view.findViewById(R.id.shimmer_view_container);
        // Vertical list holding the single summary row from StopInfoAdapter.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        stopInfoRV.setLayoutManager(layoutManager);
        stopInfoRV.setHasFixedSize(true);
        return view;
    }

    /**
     * Ends the loading state that startShimmer began, then keeps the three DTOs and builds the
     * trip row from them.
     */
    public void setLayout(VehicleByStop_DTO stopTrip,
                          NearbyStop_DTO nearbyStop,
                          VehicleByRoute_DTO vehicleByRoute) {
        shimmer.stopShimmerAnimation();
        shimmer.setVisibility(View.INVISIBLE);
        headerLayout.setVisibility(View.VISIBLE);
        this.nearbyStop = nearbyStop;
        this.stopTrip = stopTrip;
        this.vehicleByRoute = vehicleByRoute;
        StopInfoAdapter stopsAdapter = new StopInfoAdapter(nearbyStop, stopTrip, this.vehicleByRoute);
        stopInfoRV.setAdapter(stopsAdapter);
        // The next-trips line appears only when vehicleByRoute has at least one next trip;
        // otherwise it is hidden.
        if (this.vehicleByRoute != null && this.vehicleByRoute.getNextTrips() != null && this.vehicleByRoute.getNextTrips().size() > 0) {
            nextTripsTV.setVisibility(View.VISIBLE);
            Spannable spanText = new SpannableString("");
            // With no attached context no label is built, and only the times are shown.
            if (getContext() != null) {
                String alsoAtText = requireContext().getString(R.string.also_at);
                spanText = new SpannableString(alsoAtText);
                // The paragraph text style covers the whole label, from 0 to its length.
                spanText.setSpan(new TextAppearanceSpan(requireContext(), R.style.text_font_p2_paragraph), 0, alsoAtText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Next departures are formatted relative to this trip's departure, realtime when
            // present, not to the current time as in StopInfoAdapter.
            Calendar tripCalendar = stopTrip.getDepartureTime().getRealtime() != null ? stopTrip.getDepartureTime().getRealtimeCalendar() : stopTrip.getDepartureTime().getCalendar();
            RouteDate_DTO firstDepartureTimeCalendar = this.vehicleByRoute.getNextTrips().get(0);
            TimeUtils.TimeStringForRoute_DTO tripDepartureTimeFirst = TimeUtils.getTimeStringForRouteDetails(firstDepartureTimeCalendar.getRealtime() != null ? firstDepartureTimeCalendar.getRealtimeCalendar() : firstDepartureTimeCalendar.getCalendar(), tripCalendar);
            StringBuilder builder = new StringBuilder();
            builder.append(tripDepartureTimeFirst.text);
            StringBuilder builderSecond = null;
            // The second and third entries each start with a bullet separator; entries past the
            // third are not shown.
            if (this.vehicleByRoute.getNextTrips().size() > 1) {
                RouteDate_DTO departureTimeCalendar = this.vehicleByRoute.getNextTrips().get(1);
                TimeUtils.TimeStringForRoute_DTO tripDepartureTime = TimeUtils.getTimeStringForRouteDetails(departureTimeCalendar.getRealtime() != null ? departureTimeCalendar.getRealtimeCalendar() : departureTimeCalendar.getCalendar(), tripCalendar);
                builderSecond = new StringBuilder();
                builderSecond.append(" \u2022 ").append(tripDepartureTime.text);
            }
            StringBuilder builderThird = null;
            if (this.vehicleByRoute.getNextTrips().size() > 2) {
                RouteDate_DTO departureTimeCalendar = this.vehicleByRoute.getNextTrips().get(2);
                TimeUtils.TimeStringForRoute_DTO tripDepartureTime = TimeUtils.getTimeStringForRouteDetails(departureTimeCalendar.getRealtime() != null ? departureTimeCalendar.getRealtimeCalendar() : departureTimeCalendar.getCalendar(), tripCalendar);
                builderThird = new StringBuilder();
                builderThird.append(" \u2022 ").append(tripDepartureTime.text);
            }
            // With two next trips, for example, the text is the label, a space, the first time,
            // then " • " and the second time.
            if (builderSecond == null) {
                nextTripsTV.setText(TextUtils.concat(spanText, " ", builder));
            } else if (builderThird == null) {
                nextTripsTV.setText(TextUtils.concat(spanText, " ", builder, builderSecond));
            } else {
                nextTripsTV.setText(TextUtils.concat(spanText, " ", builder, builderSecond, builderThird));
            }
        } else {
            nextTripsTV.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Loading state: the header stays hidden until setLayout shows it again.
     */
    public void startShimmer(){
        shimmer.startShimmerAnimation();
        headerLayout.setVisibility(View.GONE);
        shimmer.setVisibility(View.VISIBLE);
    }


}
