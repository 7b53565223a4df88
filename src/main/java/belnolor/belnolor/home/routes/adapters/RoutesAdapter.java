/*
 * Renders each Route_DTO as a result card: total journey time, departure and arrival times, a
 * realtime warning icon, availability and price, up to three departure times of the first
 * non-walking leg, an optional first walk and a horizontal row of vehicle icons. The vehicle row
 * is a nested RouteVehiclesAdapter that reports each icon's width back through a listener.
 * totalWidthMap sums those widths per card, and on overflow the row's adapter is swapped for a
 * shortened list ending in a POINTS marker. Context is taken in onCreateViewHolder and used
 * throughout binding. Taps go to RoutesListener with the card index and the adapter's fixed
 * RouteType.
 */
package belnolor.belnolor.home.routes.adapters;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnolor.belnolor.R;
import belnolor.belnolor.adapters.RouteVehiclesAdapter;
import belnolor.belnolor.dto.RouteTransport_DTO;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.realtime.RealtimeStatus;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO.Level;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO.TravelMode;
import belnolor.belnolor.routes.dto.RouteVehicle_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.MyHorizontalDividerItemDecoration;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class RoutesAdapter extends RecyclerView.Adapter<RoutesAdapter.ViewHolder> {

    private List<Route_DTO> mDataSet;
    private Context context;
    private RoutesListener listener;
    private int numPassengers;
    private SortOptions sortOption;
    private RouteType routeType;
    /**
     * Running pixel width of the vehicle icons for each card position, written by the vehicle
     * listener in onBindViewHolder; seeded with 0 for every position present at construction.
     */
    private final Map<Integer, Integer> totalWidthMap = new HashMap<>();
    /**
     * Reference day passed with each time to the TimeUtils format getters.
     */
    private Calendar dateToTravel;

    public RoutesAdapter(RoutesListener listener, List<Route_DTO> mDataSet,
                         int numPassengers, SortOptions sortOption, RouteType routeType, Calendar dateToTravel) {
        this.listener = listener;
        this.mDataSet = mDataSet;
        this.numPassengers = numPassengers;
        this.sortOption = sortOption;
        this.routeType = routeType;

        for (int i = 0; i < mDataSet.size() ; i++) {
            totalWidthMap.put(i, 0);
        }
        this.dateToTravel = dateToTravel;
    }

    @Override
    public RoutesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view;
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_route_new, parent, false);

        return new RoutesAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RoutesAdapter.ViewHolder holder, final int position) {

        // The click listener is rebound on every bind so a recycled holder reports its new
        // position.
        holder.bind(listener, position, routeType);

        // Duration in seconds is the last leg's arrival minus the first leg's departure, in
        // milliseconds, divided by 1000; e.g. 10:00 to 11:30 gives 5,400,000 ms and so 5400 s. The
        // route must have at least one leg.
        holder.durationTV.setText(String.format("%s", TimeUtils.getTimeStringNormal(((double)mDataSet.get(position).getLegs().get(mDataSet.get(position).getLegs().size()-1).getArrivalTime().getCalendar().getTime().getTime() -
                (double)mDataSet.get(position).getLegs().get(0).getDepartureTime().getCalendar().getTime().getTime())/1000)));

        // For each time, TimeUtils picks a format from that time and dateToTravel, and that format
        // is then applied to the same instant.
        String timeFrom =
                TimeUtils.getDateFormatForDayForRoutesCard(mDataSet.get(position).getLegs().get(0).getDepartureTime().getCalendar(), dateToTravel).format(mDataSet.get(position).getLegs().get(0).getDepartureTime().getCalendar().getTime());
        String timeTo =
                TimeUtils.getDateFormatForDayForRoutesCard(mDataSet.get(position).getLegs().get(mDataSet.get(position).getLegs().size() - 1).getArrivalTime().getCalendar(), dateToTravel).format(mDataSet.get(position).getLegs().get(mDataSet.get(position).getLegs().size()-1).getArrivalTime().getCalendar().getTime());

        holder.timeTV.setText(TimeUtils.getRoutesCardDepartureArrivalSpannableString(timeFrom, timeTo, context));

        List<Notification_WS_DTO> realtimeWarnings = mDataSet.get(position).getAllRouteWarnings();

        RealtimeWarning_DTO.Level level = RealtimeUtils.getStrongestLevel(realtimeWarnings);

        // Yellow picks the alert triangle, red the red triangle, and any other level the info
        // icon. With no warnings the drawable is null, which clears an icon left by an earlier
        // bind of this holder.
        Drawable dr = realtimeWarnings.size() > 0 ? ContextCompat.getDrawable(context,
                level == Level.YELLOW ? R.mipmap.ic_alert_triangle_realtime:
                        level == Level.RED ? R.mipmap.ic_alert_triangle_red_realtime :
                                R.mipmap.ic_info_realtime) : null;

        holder.timeTV.setCompoundDrawablesWithIntrinsicBounds(dr, null, null, null);

        // Each branch sets visibility explicitly because holders are recycled between routes.
        if (mDataSet.get(position).getAvailabilityWarning() != null) {
            holder.availabilityTV.setVisibility(View.VISIBLE);
            holder.availabilityTV.setText(mDataSet.get(position).getAvailabilityWarning());
        } else {
            holder.availabilityTV.setVisibility(View.GONE);
        }

        // Finds the index of the first non-walking leg, and the loop stops once one is found; e.g.
        // legs WALKING, BUS, TRAIN give transitString 1. If every leg walks, isTransit stays false
        // and the price and departure block is skipped.
        boolean isTransit = false;
        int transitString = 0;
        for (int i = 0; !isTransit && i < mDataSet.get(position).getLegs().size(); i++) {
            if (mDataSet.get(position).getLegs().get(i).getMode() != TravelMode.WALKING) {
                isTransit = true;
                transitString = i;
            }
        }

        List<RouteDate_DTO> departureDates = new ArrayList<>();

        if (isTransit) {
            // A price of -1.0 marks a route with no price, which hides both the price and the
            // pick-trip label.
            if (mDataSet.get(position).getPrice() != -1.0) {
                // isOperator ends true only when every non-walking leg's recommended transit
                // details carry a fare; the loop stops at the first leg that does not.
                boolean isOperator = true;
                for (int i = 0; isOperator && i < mDataSet.get(position).getLegs().size() ; i++) {
                    if (mDataSet.get(position).getLegs().get(i).getMode() != TravelMode.WALKING) {
                        isOperator = mDataSet.get(position).getLegs().get(i).getRecommendedTransitDetails().getFare() != null;
                    }
                }

                // To-go routes show zero. Others show getFinalPriceWithoutCredits divided by 100,
                // formatted in the route's currency.
                String farePrice = CurrencyUtils.setCurrency(mDataSet.get(position).getCurrency()).format(mDataSet.get(position).isToGo() ? 0 : (mDataSet.get(position).getFinalPriceWithoutCredits() / 100));
                holder.priceTotalTV.setText(farePrice);
                holder.priceTotalTV.setVisibility(View.VISIBLE);
                // A fully fared route shows the pick-trip label and the success colour on the
                // price and from text; otherwise both texts are grey and the label is hidden.
                if(isOperator) {
                    holder.pickTripTV.setVisibility(View.VISIBLE);
                    // COLOR CALCULO PREU
                    holder.priceTotalTV.setTextColor(context.getResources().getColor(R.color.success_500_default));
                    holder.fromTV.setTextColor(context.getResources().getColor(R.color.success_500_default));
                } else {
                    holder.pickTripTV.setVisibility(View.GONE);
                    // COLOR CALCULO PREU
                    holder.priceTotalTV.setTextColor(context.getResources().getColor(R.color.basic_600));
                    holder.fromTV.setTextColor(context.getResources().getColor(R.color.basic_600));
                }
            } else {
                holder.pickTripTV.setVisibility(View.GONE);
                holder.priceTotalTV.setVisibility(View.GONE);
            }


            // Builds the bullet-separated departure text and, in step, departureDates with the
            // same RouteDate_DTO values in the same order, so the realtime branch below can
            // rebuild the text from them. A previous departure, when present, comes first, then
            // the recommended one.
            StringBuilder timeStringJoiner = new StringBuilder();
            if (mDataSet.get(position).getLegs().get(transitString).getPreviousTransitDetails() != null) {
                timeStringJoiner = new StringBuilder(TimeUtils.getDateFormatForDay(mDataSet.get(position).getLegs().get(transitString).getPreviousTransitDetails().getDepartureTime().getCalendar(), dateToTravel)
                        .format(mDataSet.get(position).getLegs().get(transitString).getPreviousTransitDetails().getDepartureTime().getCalendar().getTime()) + " \u2022 ");
                departureDates.add(mDataSet.get(position).getLegs().get(transitString).getPreviousTransitDetails().getDepartureTime());
            }

            timeStringJoiner.append(TimeUtils.getDateFormatForDay(mDataSet.get(position).getLegs().get(transitString).getRecommendedTransitDetails().getDepartureTime().getCalendar(), dateToTravel)
                    .format(mDataSet.get(position).getLegs().get(transitString).getRecommendedTransitDetails().getDepartureTime().getCalendar().getTime()));
            departureDates.add(mDataSet.get(position).getLegs().get(transitString).getRecommendedTransitDetails().getDepartureTime());
            // Tops the list up to three times from transitDetailsList. split counts the entries so
            // far: 1 without a previous departure, 2 with one. With split 1, i runs 1 and 2,
            // taking list indices 1 and 2; with split 2, i is 2 and index i + 1 - split is 1.
            // Index 0 is never added here, and a short list just yields fewer times; e.g. no
            // previous departure and a list of four gives three times.
            if (mDataSet.get(position).getLegs().get(transitString).getTransitDetailsList().size() > 1) {
                int split = timeStringJoiner.toString().split("\u2022").length;
                for (int i = split ; i < 3 ; i++) {
                    if (split == 1) {
                        if (mDataSet.get(position).getLegs().get(transitString).getTransitDetailsList().size() > i) {
                            timeStringJoiner.append(" \u2022 ").append(TimeUtils.getDateFormatForDay(mDataSet.get(position).getLegs().get(transitString).getTransitDetailsList().get(i).getDepartureTime().getCalendar(), dateToTravel)
                                    .format(mDataSet.get(position).getLegs().get(transitString).getTransitDetailsList().get(i).getDepartureTime().getCalendar().getTime()));
                            departureDates.add(mDataSet.get(position).getLegs().get(transitString).getTransitDetailsList().get(i).getDepartureTime());
                        }
                    } else {
                        if (mDataSet.get(position).getLegs().get(transitString).getTransitDetailsList().size() > (i + 1 - split)) {
                            timeStringJoiner.append(" \u2022 ").append(TimeUtils.getDateFormatForDay(mDataSet.get(position).getLegs().get(transitString).getTransitDetailsList().get(i + 1 - split).getDepartureTime().getCalendar(), dateToTravel)
                                    .format(mDataSet.get(position).getLegs().get(transitString).getTransitDetailsList().get(i + 1 - split).getDepartureTime().getCalendar().getTime()));
                            departureDates.add(mDataSet.get(position).getLegs().get(transitString).getTransitDetailsList().get(i + 1 - split).getDepartureTime());
                        }
                    }
                }
            }

            // The from text names the departure stop of the first entry in that leg's
            // transitDetailsList, formatted with the from_place string.
            String departString = String.format(context.getString(R.string.from_place), mDataSet.get(position).getLegs().get(transitString).getTransitDetailsList().get(0).getDepartureStop().getName());
            holder.departFromTV.setText(departString);
            holder.departTimeTV.setText(timeStringJoiner.toString());
            // Priced to-go routes show the credit name, or empty text when it is null.
            if (mDataSet.get(position).getPrice() != -1.0 && mDataSet.get(position).isToGo()) {
                holder.priceTypeTV.setVisibility(View.VISIBLE);
                String creditString = mDataSet.get(position).getCreditName() != null ? mDataSet.get(position).getCreditName() : "";
                holder.priceTypeTV.setText(creditString);
            } else {
                holder.priceTypeTV.setVisibility(View.GONE);
            }

        }

        // Shows the first leg's duration only when that leg is walking, whether or not the route
        // has transit.
        if (mDataSet.get(position).getLegs().get(0).getMode() == TravelMode.WALKING) {
            holder.initialWalkLayout.setVisibility(View.VISIBLE);
            holder.initialWalkTV.setText(TimeUtils.getTimeString(mDataSet.get(position).getLegs().get(0).getDuration()));
        } else {
            holder.initialWalkLayout.setVisibility(View.GONE);
        }

        // One vehicle icon per non-walking leg, in leg order; an icon counts as operator when its
        // recommended details have a total fare price other than -1.0.
        List<RouteTransport_DTO> transports = new ArrayList<>();
        for (RouteLeg_DTO leg : mDataSet.get(position).getLegs()) {
            if (leg.getMode() != TravelMode.WALKING) {
                transports.add(new RouteTransport_DTO(
                        leg.getRecommendedTransitDetails().getVehicleType(),
                        leg.getRecommendedTransitDetails().getLine(),
                        leg.getRecommendedTransitDetails().getTotalFarePrice() != -1.0));
            }
        }

        // Spacing in pixels added before each icon after the first when summing widths.
        int horizontalSpacing = (int) Utils.convertDpToPixel(26);
        // Mutable holder so the lambda below can flip a flag while capturing only effectively
        // final locals; hasChanged limits the truncation to once per bind.
        var ref = new Object() {
            boolean hasChanged = false;
        };

        // Once the vehicles overflow the row, truncate the list and end it with a "more" marker
        RouteVehiclesAdapter.RouteVehiclesAdapterListener vehiclesListener = (adapterPosition, vehiclePosition, width, isOperator) -> {
            // A report for the first icon restarts the sum, so rebinding a recycled position does
            // not add to a stale width.
            if (vehiclePosition == 0) {
                totalWidthMap.put(adapterPosition, 0);
            }
            // E.g. icons 80 and 90 px wide with 78 px spacing give 80 after the first report, then
            // 80 + 90 + 78 = 248.
            int totalWidth = totalWidthMap.get(adapterPosition) + width + (vehiclePosition > 0 ? horizontalSpacing : 0);
            totalWidthMap.put(adapterPosition, totalWidth);

            int rvWidth = holder.vehiclesRV.getLayoutManager().getWidth();
            if (totalWidth >= rvWidth && !ref.hasChanged) {
                ref.hasChanged = true;
                // Decides whether the icon that crossed the edge stays. If the width before it
                // plus 24dp for the marker exceeds the row, that icon is dropped too. E.g. a 300
                // px row, a 72 px marker and a new 90 px icon bringing the sum to 320: 230 + 72 =
                // 302 > 300, so only icons up to vehiclePosition - 1 are kept.
                int itemIndex = totalWidth - width + (int) Utils.convertDpToPixel(24) > rvWidth ? vehiclePosition - 1 : vehiclePosition;
                List<RouteTransport_DTO> transportsList = new ArrayList<>();
                // Keeps icons 0 through itemIndex, in order.
                transportsList.addAll(0, transports.subList(0, itemIndex + 1));

                // The marker is flagged operator only if every icon from itemIndex to the end,
                // kept or hidden, is an operator.
                boolean allOperators = true;
                for (int j = itemIndex ; allOperators && j < transports.size() ; j++) {
                    allOperators = transports.get(j).isOperator();
                }
                transportsList.add(new RouteTransport_DTO(RouteVehicle_DTO.VehicleType.POINTS, null, allOperators));
                // The replacement adapter gets a null listener, so it sends no further width
                // reports for this card.
                RouteVehiclesAdapter holderAdapter = new RouteVehiclesAdapter(transportsList, null, adapterPosition);
                holder.vehiclesRV.setAdapter(holderAdapter);
                holder.vehiclesRV.suppressLayout(true);
                holder.vehiclesRV.setVisibility(View.VISIBLE);
            }
            // Reveals the row once the last icon has reported, which covers rows that never
            // overflow.
            if (vehiclePosition == transports.size() - 1) {
                holder.vehiclesRV.setVisibility(View.VISIBLE);
            }
        };

        // The nested adapter reports widths to vehiclesListener under this card's position.
        RouteVehiclesAdapter mAdapter = new RouteVehiclesAdapter(transports, vehiclesListener, position);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        holder.vehiclesRV.setLayoutManager(mLayoutManager);
        holder.vehiclesRV.setItemAnimator(new DefaultItemAnimator());
        MyHorizontalDividerItemDecoration itemDecorator = new MyHorizontalDividerItemDecoration(context, LinearLayoutManager.HORIZONTAL);
        itemDecorator.setDrawable(context.getResources().getDrawable(R.drawable.shape_vehicles_divider));
        // Clears decorations from earlier binds so a recycled row does not stack dividers.
        while (holder.vehiclesRV.getItemDecorationCount() > 0) {
            holder.vehiclesRV.removeItemDecorationAt(0);
        }
        holder.vehiclesRV.addItemDecoration(itemDecorator);
        holder.vehiclesRV.setAdapter(mAdapter);
        // Suppresses layout and scrolling of the icon row.
        holder.vehiclesRV.suppressLayout(true);

        // If any collected departure has realtime data, the departure text is rebuilt from each
        // date's getDateWithTz value. Otherwise the scheduled text built above stays and the
        // realtime icon is hidden.
        if (departureDates.size() > 0) {
            if (hasRealtime(departureDates)) {
                // The animated realtime icon shows only when the first listed departure has
                // realtime data.
                if (departureDates.get(0).getRealtime() != null) {
                    holder.realtimeIV.setVisibility(View.VISIBLE);
                    AnimationDrawable animationDrawable = (AnimationDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.animation_realtime_default, null);
                    holder.realtimeIV.setImageDrawable(animationDrawable);

// Start the animation
                    holder.realtimeIV.post(animationDrawable::start);
                } else {
                    holder.realtimeIV.setVisibility(View.GONE);
                }
                // Both lists start as lists of nulls with one slot per departure, so entries can
                // be set by index.
                List<String> newTimeString = new ArrayList<>(Arrays.asList(new String[departureDates.size()]));
                List<RealtimeStatus> realtimeStatuses = new ArrayList<>(Arrays.asList(new RealtimeStatus[departureDates.size()]));
                for (int i = 0; i < departureDates.size() ; i++) {
                    RouteDate_DTO leg = departureDates.get(i);
                    newTimeString.set(i, TimeUtils.getDateFormatForDay(leg.getCalendar(), dateToTravel).format(leg.getDateWithTz()));
                }
                // Joins the times with bullets, with none after the last; e.g. three times a, b, c
                // give "a • b • c".
                StringBuilder newLineJointer = new StringBuilder();
                for (int k = 0; k < newTimeString.size() ; k++) {
                    newLineJointer.append(newTimeString.get(k));
                    if (k < newTimeString.size() - 1) {
                        newLineJointer.append(" \u2022 ");
                    }
                }



                SpannableString stringWithRealtime = new SpannableString(newLineJointer);

                holder.departTimeTV.setText(stringWithRealtime);
            } else {
                holder.realtimeIV.setVisibility(View.GONE);
            }
        } else {
            holder.realtimeIV.setVisibility(View.GONE);
        }
        // The from label depends only on the fare options checked in showFrom.
        holder.fromTV.setVisibility(showFrom(position) ? View.VISIBLE : View.GONE);
    }

    /**
     * True when any transit leg's first fare has more than one option, or its first option has
     * available extras. Legs with null or empty fares or options are skipped, and the result is
     * false when no leg qualifies.
     */
    private boolean showFrom(int position) {
        for (RouteLeg_DTO transitLeg: mDataSet.get(position).getTransitLegs()) {
            if (transitLeg.getRecommendedTransitDetails().getFares() != null && transitLeg.getRecommendedTransitDetails().getFares().size() > 0 &&
             transitLeg.getRecommendedTransitDetails().getFares().get(0) != null && transitLeg.getRecommendedTransitDetails().getFares().get(0).getOptions() != null &&
             transitLeg.getRecommendedTransitDetails().getFares().get(0).getOptions().size() > 0) {

                if (transitLeg.getRecommendedTransitDetails().getFares().get(0).getOptions().size() > 1) {
                    return true;
                }
                if (transitLeg.getRecommendedTransitDetails().getFares().get(0).getOptions().get(0).getAvailableExtras() != null &&
                        transitLeg.getRecommendedTransitDetails().getFares().get(0).getOptions().get(0).getAvailableExtras().size() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when at least one date carries realtime data; an empty list yields false.
     */
    private boolean hasRealtime(List<RouteDate_DTO> transitLegList) {
        for (RouteDate_DTO leg: transitLegList) {
            if (leg.getRealtime() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public enum SortOptions {
        PRICE, TIME, TRANSFERS,ARRIVAL_TIME;

        /**
         * Maps each sort option to its search parameter: TIME and ARRIVAL_TIME get their own
         * values, while TRANSFERS and any other constant, PRICE included, fall through to
         * fewer_transfers.
         */
        public String getSortOptionForSearch() {
            switch (this) {
                case TIME:
                    return "less_time";
                case ARRIVAL_TIME:
                    return "arrival_time";
                case TRANSFERS:
                default:
                    return  "fewer_transfers";
            }
        }
    }

    public enum RouteType {
        ALL_TICKETS, SOME_TICKETS, NO_TICKETS
    }

    /**
     * Non-static inner class, so each holder keeps a reference to its adapter; it looks up the
     * card's views once at creation.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView priceTotalTV;
        public TextView timeTV;
        public TextView initialWalkTV;
        public RecyclerView vehiclesRV;
        public TextView departTimeTV;
        public TextView priceTypeTV;
        public TextView durationTV;
        public ConstraintLayout initialWalkLayout;
        public TextView availabilityTV;
        public TextView pickTripTV;
        public ImageView realtimeIV;
        public TextView fromTV;
        public TextView departFromTV;

        public ViewHolder(View v) {
            super(v);
            priceTotalTV = v.findViewById(R.id.priceTotalTV);
            timeTV = v.findViewById(R.id.timeTV);
            initialWalkTV = v.findViewById(R.id.initialWalkTV);
            vehiclesRV = v.findViewById(R.id.vehiclesRV);
            // Starts INVISIBLE, which keeps the row in layout so its width can be read, until the
            // vehicle listener reveals it.
            vehiclesRV.setVisibility(View.INVISIBLE);
            departTimeTV = v.findViewById(R.id.departTimeTV);
            priceTypeTV = v.findViewById(R.id.priceTypeTV);
            durationTV = v.findViewById(R.id.durationTV);
            initialWalkLayout = v.findViewById(R.id.initialWalkLayout);
            availabilityTV = v.findViewById(R.id.availabilityTV);
            pickTripTV = v.findViewById(R.id.pickTripTV);
            realtimeIV = v.findViewById(R.id.realtimeIV);
            fromTV = v.findViewById(R.id.fromTV);
            departFromTV = v.findViewById(R.id.departFromTV);
        }

        /**
         * Index and route type are fixed at bind time, and a later rebind replaces the listener.
         */
        public void bind(final RoutesListener listener, int index, RouteType routeType) {
            itemView.setOnClickListener(v -> listener.onClick(index, routeType));
        }
    }

    /**
     * Receives the tapped card's position and the adapter's RouteType.
     */
    public interface RoutesListener {
        void onClick(int index, RouteType routeType);
    }
}
