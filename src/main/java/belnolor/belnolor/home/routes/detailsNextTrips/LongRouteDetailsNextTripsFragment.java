/*
 * Lets the user choose another departure for one leg of a route, or of the return route, from the
 * leg's list of transit details. onCreateView reads the passenger count, the optional current
 * schedule id, the isReturn flag and the leg index from the arguments, takes the route from the
 * shared RouteViewModel, and turns each transit detail into a LongNextTrip_DTO with a styled time
 * range, duration and transfers, price and realtime data. Details that cannot be turned into a row
 * are dropped, so the trip list and transitDetailsList keep the same indices. A selection
 * different from the first one shows an options bar with the new price, and its update button
 * sends the chosen schedule id to the host, which must implement RouteDetailsListener (checked in
 * onAttach).
 */
package belnolor.belnolor.home.routes.detailsNextTrips;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.listeners.RouteDetailsListener;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Schedule_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.TimeUtils;

public class LongRouteDetailsNextTripsFragment extends Fragment {

    /**
     * Key for passing transit details; it is not read in this class.
     */
    public static String TRANSIT_DETAILS_EXTRA = "transitDetails";

    /**
     * Set in onAttach; used by the toolbar back button to dismiss and by the update button to send
     * the chosen schedule.
     */
    private RouteDetailsListener mCallback;

    // UI elements
    private Toolbar toolbar;
    private TextView msgTV;
    private RecyclerView nextTripsRV;
    private LinearLayout optionsLayout;
    private TextView updateTV;
    private TextView priceTV;

    // Parameters
    private List<RouteTransitDetails_DTO> transitDetailsList = new ArrayList<>();
    private Route_DTO route;

    private LongNextTripsAdapter adapter = null;
    private List<LongNextTrip_DTO> nextTripsList = new ArrayList<>();
    /**
     * Index of the currently selected row in nextTripsList.
     */
    private int selectedPos = 0;
    /**
     * Index of the row selected when the screen opened; the options bar is hidden while the
     * selection equals it.
     */
    private int firstSelectedPos = 0;

    private boolean isReturn = false;
    private int leg;
    private int numPassengers;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_long_route_details_next_trips, container, false);

        // Defaults to one passenger when the argument is missing; more than one shows msgTV.
        numPassengers = getArguments().getInt(TripDetailsActivity.EXTRA_PASSENGERS, 1);
        String scheduleId = null;
        if (getArguments().containsKey("scheduleId")) {
            scheduleId = getArguments().getString("scheduleId");
        }
        isReturn = getArguments().getBoolean("isReturn", false);
        leg = getArguments().getInt("LEG", 0);

        SingletonRouteViewModelFactory viewModelFactory =
                new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel routeViewModel =
                new ViewModelProvider(this, viewModelFactory).get(RouteViewModel.class);

        // The return route is used when isReturn is true, otherwise the outbound route.
        this.route = !isReturn ? routeViewModel.getRoute() : routeViewModel.getReturnRoute();
        leg = getArguments().getInt("LEG", 0);

        // The LEG index must exist in the route's legs list.
        transitDetailsList = route.getLegs().get(leg).getTransitDetailsList();

        toolbar = v.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_left_arrow_purple));
        toolbar.setNavigationOnClickListener(v1 -> mCallback.onDismiss());

        msgTV = v.findViewById(R.id.msgTV);
        msgTV.setVisibility(numPassengers > 1 ? View.VISIBLE : View.GONE);

        // Define layout manager
        LinearLayoutManager linearLayoutManager =
                new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        nextTripsRV = v.findViewById(R.id.nextTripsRV);
        nextTripsRV.setLayoutManager(linearLayoutManager);
        nextTripsRV.setHasFixedSize(true);
        nextTripsRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        decoration.setDrawable(getContext().getResources().getDrawable(R.drawable.shape_rv_divider));
        nextTripsRV.addItemDecoration(decoration);
        String durationString;
        boolean selected;
        SimpleDateFormat dbFormat;
        // Each day comparison below is made against the departure of the first transit detail, so
        // the leg must have at least one detail.
        Calendar searchTime = transitDetailsList.get(0).getDepartureTime().getCalendar();
        String price;
        List<RouteTransitDetails_DTO> shownDetails = new ArrayList<>();
        for(int i = 0; i < transitDetailsList.size(); i++) {
            RouteTransitDetails_DTO routeTrip = transitDetailsList.get(i);
            Schedule_DTO schedule = transitDetailsList.get(i).getSchedule();

            selected = false;
            // The row matching the given schedule id is selected; nextTripsList.size() is the
            // index the new row will receive if it is added below.
            if (scheduleId != null && scheduleId.equals(schedule.getId())) {
                selected = true;
                selectedPos = nextTripsList.size();
                firstSelectedPos = nextTripsList.size();
            }

            dbFormat = new SimpleDateFormat("HH:mm");

            price = "";
            // Without a fare currency the price stays empty rather than being formatted.
            if (routeTrip.getFare() != null && routeTrip.getFare().getCurrency() != null) {
                NumberFormat numberFormat = CurrencyUtils.setCurrency(routeTrip.getFare().getCurrency());
                // The total fare is in minor units and divided by 100.0, for example 4599 is
                // formatted as 45.99 in the fare's currency.
                price = numberFormat.format(routeTrip.getTotalFarePrice() / 100.0);
            }

            durationString = TimeUtils.getTimeStringNormal(schedule.getDuration());

            // Any NullPointerException while reading schedule times skips this detail: no row is
            // added and it is left out of shownDetails.
            try {
                SimpleDateFormat format = TimeUtils.getDateFormatForDay(schedule.getDepartureTime().getCalendar(),
                        searchTime);

                String timeString = format.format(schedule.getDepartureTime().getDateWithTz());
                String arrivalTimeString =
                        TimeUtils.getDateFormatForDay(schedule.getArrivalTime().getCalendar(), searchTime)
                                .format(schedule.getArrivalTime().getDateWithTz());

                String scheduleString = String.format("%s - %s", timeString, arrivalTimeString);
                SpannableString spanString = new SpannableString(scheduleString);

                // Set differentiation for different days
                if (!TimeUtils.isSameDay(schedule.getDepartureTime().getCalendar(), searchTime)) {
                    spanString.setSpan(new TextAppearanceSpan(getContext(), R.style.text_font_c1_caption),
                            timeString.length() - 3, timeString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int color = ContextCompat.getColor(getContext(), R.color.text_color_hint);
                    spanString.setSpan(new ForegroundColorSpan(color),
                            timeString.length() - 3, timeString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // The same styling is applied to the last three characters of the whole string,
                // which is the end of the arrival part, when the arrival is on another day.
                if (!TimeUtils.isSameDay(schedule.getArrivalTime().getCalendar(), searchTime)) {
                    spanString.setSpan(new TextAppearanceSpan(getContext(), R.style.text_font_c1_caption),
                            spanString.length() - 3, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    int color = ContextCompat.getColor(getContext(), R.color.text_color_hint);
                    spanString.setSpan(new ForegroundColorSpan(color),
                            spanString.length() - 3, spanString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // The secondary line reads duration, transfer count and word, singular only when
                // there is exactly one transfer, for example 0 or 2 use the plural.
                nextTripsList.add(new LongNextTrip_DTO(
                        spanString,
                        String.format("%s / %d %s", durationString, routeTrip.getSchedule().getTransfers(),
                                schedule.getTransfers() == 1 ?
                                        getString(R.string.transfer).toLowerCase() :
                                        getString(R.string.transfers).toLowerCase()),
                        price,
                        scheduleId == null ? nextTripsList.isEmpty() : selected,
                        RealtimeUtils.getRealtimeStatus(schedule.getDepartureTime()),
                        schedule.getDepartureTime().getRealtime() == null ? -1 :
                                (schedule.getDepartureTime().getRealtime().getTime() - new Date().getTime()) / 1000
                ));
                shownDetails.add(routeTrip);
            } catch (NullPointerException e) {
                e.printStackTrace();
                // When the skipped detail was the selected one, both selection indices fall back
                // to 0.
                if (selected) {
                    selectedPos = 0;
                    firstSelectedPos = 0;
                }
            }
        }
        // From here on transitDetailsList has one entry per shown row, in the same order.
        transitDetailsList = shownDetails;

        optionsLayout = v.findViewById(R.id.optionsLayout);
        updateTV = v.findViewById(R.id.updateTV);
        priceTV = v.findViewById(R.id.priceTV);

        // The schedule id of the selected row is sent with the leg index.
        updateTV.setOnClickListener(v1 ->
                mCallback.updateSchedule(transitDetailsList.get(selectedPos).getSchedule().getId(), leg));

        adapter = new LongNextTripsAdapter(nextTripsList,
                newPos -> {
                    // Clicks on the already selected row do nothing; otherwise the old row is
                    // cleared, the new one set, and both rows rebound through notifyItemChanged.
                    if(newPos != selectedPos) {
                        nextTripsList.get(selectedPos).setSelected(false);
                        nextTripsList.get(newPos).setSelected(true);
                        adapter.notifyItemChanged(selectedPos);
                        adapter.notifyItemChanged(newPos);
                        selectedPos = newPos;

                        // The options bar is shown only while the choice differs from the one the
                        // screen opened with.
                        optionsLayout.setVisibility(newPos == firstSelectedPos ? View.GONE : View.VISIBLE);

                        RouteTransitDetails_DTO selectedTrip = transitDetailsList.get(selectedPos);
                        // Without a fare currency the price text is cleared and formatting is
                        // skipped.
                        if (selectedTrip.getFare() == null || selectedTrip.getFare().getCurrency() == null) {
                            priceTV.setText("");
                            return;
                        }
                        NumberFormat numberFormat = CurrencyUtils.setCurrency(transitDetailsList.get(selectedPos).getFare()
                                .getCurrency());
                        priceTV.setText(numberFormat.format(transitDetailsList.get(selectedPos).getTotalFarePrice() / 100.0));
                    }
                });
        nextTripsRV.setAdapter(adapter);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement RouteDetailsListener; otherwise attaching fails
            // with a ClassCastException naming the host.
            mCallback = (RouteDetailsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement RouteDetailsListener");
        }
    }

}
