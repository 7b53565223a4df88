/*
 * Shows one passenger's part of the booking: the outbound and optional return departure dates, a
 * list of legs for each direction, and that passenger's total price. The passenger index from the
 * arguments picks this passenger's entry in the shared model's passenger lists and in each leg's
 * fare list. Each list holds the model's long-route leg details, followed by one wrapped entry per
 * non-walking, non-long-route leg that has a fare for this passenger. The price sums the same two
 * sources. onCreate must run before onCreateView, and update, which the hosting sheet calls, needs
 * the views to exist.
 */
package belnolor.belnolor.home.trip.buyLongRoute;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.adapters.OutboundDetailsAdapter;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.FareOption_DTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.TripDetailsLeg_DTO;
import belnolor.belnolor.routes.dto.Extra_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.TimeUtils;

public class TotalDetailsBookingFragment extends Fragment {

    public static final String RETURN_LEG_DETAILS_LIST = "retLegDetailsList";
    public static final String GO_LEG_DETAILS_LIST = "goLegDetailsList";

    private Route_DTO route;
    private Route_DTO returnRoute;

    /**
     * Hold this passenger's long-route leg details for each direction, taken from the model's
     * passenger entries.
     */
    private List<TripDetailsLeg_DTO> tripDetailsLegDtos;
    private List<TripDetailsLeg_DTO> tripDetailsLegDtosReturn;
    /**
     * Identify which transit details of the first leg give the outbound and return departure
     * dates.
     */
    private String scheduleId, returnScheduleId;

    private TextView totalPricePassengerTV;
    private RecyclerView outboundDetailsRV, returnDetailsRV;

    /**
     * Zero-based passenger index; it is -1 until onCreate reads it from the arguments.
     */
    private int passengerIndex = -1;


    /**
     * The position is kept in the arguments bundle, so it is restored with the fragment instead of
     * living only in a field.
     */
    public static TotalDetailsBookingFragment newInstance(int position) {
        TotalDetailsBookingFragment fragment = new TotalDetailsBookingFragment();
        Bundle bundle  = new Bundle();
        bundle.putInt("PASSENGER_INDEX", position);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the same shared BookingViewModel as the hosting sheet, so the passenger lists and
        // fares match what the sheet shows.
        SingletonBookingViewModelFactory factory = new SingletonBookingViewModelFactory(BookingViewModel.getInstance());
        BookingViewModel model = new ViewModelProvider(this, factory).get(BookingViewModel.class);

        route = model.getRoute();
        if (model.getReturnRoute() != null) {
            returnRoute = model.getReturnRoute();
        }


        if (getArguments() != null) {
            this.passengerIndex = getArguments().getInt("PASSENGER_INDEX");

            // passengerIndex must be a valid position in the model's outbound passenger list.
            this.tripDetailsLegDtos = model.getGoPassengerDetailsList().get(passengerIndex).getTripDetailsList();
            this.scheduleId = model.getScheduleId();

            // The return schedule id and the return leg details are read only for a round trip.
            if (returnRoute != null) {
                this.returnScheduleId = model.getReturnScheduleId();
                this.tripDetailsLegDtosReturn = model.getReturnPassengerDetailsList().get(passengerIndex).getTripDetailsList();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_total_details_booking, container, false);
        TextView returnTV = rootView.findViewById(R.id.returnTV);
        outboundDetailsRV = rootView.findViewById(R.id.outboundDetailsRV);
        outboundDetailsRV.setItemAnimator(new DefaultItemAnimator());
        // One decoration object is added to both lists, and the second setDrawable passes the same
        // drawable.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.shape_booking_details_divider));
        outboundDetailsRV.addItemDecoration(itemDecoration);
        outboundDetailsRV.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        outboundDetailsRV.setHasFixedSize(true);

        returnDetailsRV = rootView.findViewById(R.id.returnDetailsRV);
        returnDetailsRV.setItemAnimator(new DefaultItemAnimator());
        itemDecoration.setDrawable(getContext().getResources().getDrawable(R.drawable.shape_booking_details_divider));
        returnDetailsRV.addItemDecoration(itemDecoration);
        returnDetailsRV.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        returnDetailsRV.setHasFixedSize(true);

        TextView outboundDateTV = rootView.findViewById(R.id.outboundDateTV);
        // A transit first leg takes its departure from the transit details matching scheduleId,
        // while a walking first leg uses its own departure time.
        RouteDate_DTO date = route.getLegs().get(0).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING ? route.getLegs().get(0).getTransitDetailsForId(scheduleId).getDepartureTime() : route.getLegs().get(0).getDepartureTime();
        outboundDateTV.setText(TimeUtils.getDateForScheduledRoute(date, getContext()));

        TextView returnDateTV = rootView.findViewById(R.id.returnDateTV);
        if(returnRoute != null) {
            RouteDate_DTO returnDate = returnRoute.getLegs().get(0).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING ? returnRoute.getLegs().get(0).getTransitDetailsForId(returnScheduleId).getDepartureTime() : returnRoute.getLegs().get(0).getDepartureTime();
            returnDateTV.setText(TimeUtils.getDateForScheduledRoute(returnDate, getContext()));
        } else {
            // One-way trips hide the return header, date and list.
            returnTV.setVisibility(View.GONE);
            returnDateTV.setVisibility(View.GONE);
            returnDetailsRV.setVisibility(View.GONE);
        }

        totalPricePassengerTV = rootView.findViewById(R.id.totalPricePassengerTV);
        // Needs totalPricePassengerTV, which is assigned just above.
        setRoutesPriceForSelectedFares();
        // add the non-long-route legs that have a fare for this passenger
        // it uses shallow copy
        List<TripDetailsLeg_DTO> legs = new ArrayList<>(tripDetailsLegDtos);
        // Each non-walking leg whose recommended transit details are not a long route and have a
        // fare at passengerIndex is appended as a one-leg entry. For example, a leg with two fares
        // and passengerIndex 2 gets no fare and is left out.
        for(int i = 0; i < route.getLegs().size(); i++) {
            if (route.getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                RouteTransitDetails_DTO transitDetails = route.getLegs().get(i).getRecommendedTransitDetails();

                if(transitDetails != null && transitDetails.getFares() != null && !transitDetails.isLongRoute()) {
                    final Fare_DTO fare = transitDetails.getFares().size() > this.passengerIndex ? transitDetails.getFares().get(passengerIndex) : null;

                    if(fare != null) {
                        // Copied to a final local because the anonymous list below captures it.
                        int finalI = i;
                        // An anonymous ArrayList subclass whose initializer adds just this leg.
                        TripDetailsLeg_DTO legDto = new TripDetailsLeg_DTO(new ArrayList<RouteLeg_DTO>() {
                            {
                                add(route.getLegs().get(finalI));
                            }
                        }, null, null, false);
                        legs.add(legDto);
                    }
                }
            }
        }

        OutboundDetailsAdapter adapter = new OutboundDetailsAdapter(legs, this.passengerIndex, getContext());
        outboundDetailsRV.setAdapter(adapter);

        if(this.returnRoute != null) {
            // Builds the return list the same way, from the return route's long-route details and
            // its fared ordinary legs.
            List<TripDetailsLeg_DTO> legsRet = new ArrayList<>(tripDetailsLegDtosReturn);
            for (int i = 0; i < this.returnRoute.getLegs().size(); i++) {
                if (this.returnRoute.getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                    RouteTransitDetails_DTO transitDetails = this.returnRoute.getLegs().get(i).getRecommendedTransitDetails();

                    if (transitDetails != null && transitDetails.getFares() != null && !transitDetails.isLongRoute()) {
                        final Fare_DTO fare = transitDetails.getFares().size() > this.passengerIndex ? transitDetails.getFares().get(this.passengerIndex) : null;

                        if (fare != null) {
                            int finalI = i;

                            TripDetailsLeg_DTO legDto = new TripDetailsLeg_DTO(new ArrayList<RouteLeg_DTO>() {
                                {
                                    add(returnRoute.getLegs().get(finalI));
                                }
                            }, null, null, false);
                            legsRet.add(legDto);
                        }
                    }

                }

            }
            OutboundDetailsAdapter adapterRet = new OutboundDetailsAdapter(legsRet, this.passengerIndex, getContext());
            returnDetailsRV.setAdapter(adapterRet);
        }

        TextView numberPassengerTV = rootView.findViewById(R.id.numberPassengerTV);
        // Shows the label followed by the one-based passenger number; for example, index 0 shows
        // the label then 1.
        numberPassengerTV.setText(String.format(Locale.getDefault(), "%s %d", getString(R.string.total_passenger), passengerIndex+1));

        return rootView;
    }

    /**
     * For each direction, adds the checked fare option and its chosen extras for every long-route
     * leg, plus this passenger's own fares for the ordinary transit legs. It then formats the sum
     * divided by 100 in the outbound route's currency.
     */
    private void setRoutesPriceForSelectedFares() {
        double total = 0.;
        double perRoute = 0.;

        // Only the first checked option of each leg counts, and the inner loop stops there. A
        // seat_choosing extra adds its value once whenever its quantity is above 0, while other
        // extras add quantity times value for each item. For example, a fare of 2000, a seat extra
        // of 300 with quantity 1 and an item of 150 with quantity 2 give 2000 + 300 + 300 = 2600.
        for(TripDetailsLeg_DTO legDetail : tripDetailsLegDtos) {
            // get ticket option card selected
            for(FareOption_DTO option : legDetail.getFareOptions()) {
                if(option.isChecked()) {
                    // add price for fare option
                    perRoute += option.getFareOptions().getFareValue();
                    // add price for selected extras
                    for(Extra_DTO extra : option.getFareOptions().getAvailableExtras()) {
                        if(extra.getType() == Extra_DTO.Type.seat_choosing) {
                            if(extra.getQuantity() > 0) {
                                perRoute += extra.getValue();
                            }
                        } else {
                            for(Extra_DTO.Item item : extra.getItems()) {
                                if(item.getQuantity() > 0) {
                                    perRoute += item.getQuantity() * item.getValue();
                                }
                            }
                        }
                    }

                    break;
                }
            }

        }
        // add the fares of the legs that are not long routes
        for(int i = 0; i < route.getLegs().size(); i++) {
            if (route.getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                RouteTransitDetails_DTO transitDetails = route.getLegs().get(i).getRecommendedTransitDetails();
                if(transitDetails != null && transitDetails.getFares() != null && !transitDetails.isLongRoute()) {
                    // Legs with fewer fares than passengerIndex + 1 add nothing for this
                    // passenger.
                    if(transitDetails.getFares().size() > passengerIndex) {
                        Fare_DTO fare = transitDetails.getFares().get(passengerIndex);
                        // Only this passenger's fare of the leg is added. Fares tied to
                        // another leg index are skipped, and credit fares add 0.
                        if( fare != null && fare.getIncludedWithLegIndex() == -1) {
                            perRoute += fare.isCredit() ? 0. : fare.getValue();
                        }
                    }

                }

            }
        }
        // perRoute is reset so the return route's sum starts from zero.
        total += perRoute;
        perRoute = 0.;

        if(returnRoute != null) {
            // Applies the same rules as the outbound pass to the return leg details and the return
            // route.
            for(TripDetailsLeg_DTO legDetail : tripDetailsLegDtosReturn) {
                // get ticket option card selected
                for(FareOption_DTO option : legDetail.getFareOptions()) {
                    if(option.isChecked()) {
                        // add price for fare option
                        perRoute += option.getFareOptions().getFareValue();
                        // add price for selected extras
                        for(Extra_DTO extra : option.getFareOptions().getAvailableExtras()) {
                            if(extra.getType() == Extra_DTO.Type.seat_choosing) {
                                if(extra.getQuantity() > 0) {
                                    perRoute += extra.getValue();
                                }
                            } else {
                                for(Extra_DTO.Item item : extra.getItems()) {
                                    if(item.getQuantity() > 0) {
                                        perRoute += item.getQuantity() * item.getValue();
                                    }
                                }
                            }
                        }

                        break;
                    }
                }

            }
            // add the fares of the legs that are not long routes
            for(int i = 0; i < returnRoute.getLegs().size(); i++) {
                if (returnRoute.getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                    RouteTransitDetails_DTO transitDetails = returnRoute.getLegs().get(i).getRecommendedTransitDetails();
                    if(transitDetails != null && transitDetails.getFares() != null  && !transitDetails.isLongRoute()) {
                        if(transitDetails.getFares().size() > passengerIndex) {
                            Fare_DTO fare = transitDetails.getFares().get(passengerIndex);
                            if ( fare != null && fare.getIncludedWithLegIndex() == -1) {
                                perRoute += fare.isCredit() ? 0. : fare.getValue();
                            }
                        }

                    }

                }
            }
            total += perRoute;

        }



        // The outbound route's currency is used for the whole sum, return included.
        NumberFormat format = CurrencyUtils.setCurrency(route.getCurrency());
        // Uses double division, so fractional units survive; for example, 2600 + 1550 = 4150 gives
        // 41.5 before formatting.
        totalPricePassengerTV.setText(format.format(total/100));
    }

    /**
     * Recomputes the price from the current option and extra selections, then redraws both lists.
     * Requires onCreateView to have run, since both lists are used directly.
     */
    public void update() {
        setRoutesPriceForSelectedFares();
        // The adapter is null before one is set, and the return list never gets one on one-way
        // trips.
        if(outboundDetailsRV.getAdapter() != null) {
            outboundDetailsRV.getAdapter().notifyDataSetChanged();
        }
        if(returnDetailsRV.getAdapter() != null) {
            returnDetailsRV.getAdapter().notifyDataSetChanged();
        }
    }
}
