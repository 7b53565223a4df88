/*
 * Binds a list of round-trip route options into RecyclerView cards, each showing an outbound and a
 * return route side by side. onCreateViewHolder inflates the card and stores the Context that
 * binding later uses for strings, colours and drawables. onBindViewHolder reads both routes of the
 * item and fills, for each route, the duration, times, warning icon, price, upcoming departures,
 * initial walk and a horizontal vehicle strip. Each strip is a nested RecyclerView whose
 * RouteVehiclesAdapter reports item widths to a listener. The listener sums them per adapter
 * position in goTotalWidthMap or retTotalWidthMap and, when the strip overflows, swaps in a
 * shortened list that ends in a POINTS entry. Card clicks go to RoutesListener with the bound
 * position and the route type.
 */
package belnolor.belnolor.home.routes.adapters;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnolor.belnolor.R;
import belnolor.belnolor.adapters.RouteVehiclesAdapter;
import belnolor.belnolor.dto.RouteTransport_DTO;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.home.routes.dtos.GoAndReturnRoutesDTO;
import belnolor.belnolor.realtime.RealtimeStatus;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.RouteVehicle_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.MyHorizontalDividerItemDecoration;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class GoAndReturnRoutesAdapter extends RecyclerView.Adapter<GoAndReturnRoutesAdapter.ViewHolder> {
    /**
     * Each item needs a non-null go route and a non-null return route, each with at least one leg:
     * binding indexes leg 0 and the last leg of both routes without checks.
     */
    private List<GoAndReturnRoutesDTO> mDataSet;
    private RoutesAdapter.RoutesListener listener;
    private int numPassengers;
    private RoutesAdapter.SortOptions sortOption;
    /**
     * Set from the parent in every onCreateViewHolder call and read throughout binding, so it is
     * null until the first holder has been created; binding uses whichever Context was stored
     * last.
     */
    private Context context;
    private RoutesAdapter.RouteType routeType;
    /**
     * Reference date handed to every TimeUtils format selector in this adapter, for the return
     * route's times as well as the go route's.
     */
    private Calendar goDateToTravel;

    /**
     * Running pixel width of the go vehicle strip, keyed by adapter position and written only by
     * the go listener built in onBindViewHolder. Entries are never removed, so the map gains one
     * key per distinct position bound.
     */
    private final Map<Integer, Integer> goTotalWidthMap = new HashMap<>();
    /**
     * Same as goTotalWidthMap, for the return vehicle strip and its listener.
     */
    private final Map<Integer, Integer> retTotalWidthMap = new HashMap<>();

    /**
     * Caches the views of one item_route_go_return card so that binding does not look them up
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView priceTotalTV;
        public TextView goTimeTV;
        public TextView retTimeTV;
        public TextView initialGoWalkTV;
        public TextView initialRetWalkTV;
        public RecyclerView goVehiclesRV;
        public RecyclerView retVehiclesRV;
        public TextView goDepartTimeTV;
        public TextView retDepartTimeTV;
        public TextView priceTypeTV;
        public TextView goDurationTV;
        public TextView retDurationTV;
        public ConstraintLayout initialGoWalkLayout;
        public ConstraintLayout initialRetWalkLayout;
        public TextView availabilityTV;
        public TextView pickTripTV;
        public ImageView goRealtimeIV;
        public ImageView retRealtimeIV;
        public TextView fromTV;
        public TextView goDepartFromTV;
        public TextView retDepartFromTV;

        public ViewHolder(View v) {
            super(v);
            priceTotalTV = v.findViewById(R.id.priceTotalTV);
            goTimeTV = v.findViewById(R.id.goTimeTV);
            retTimeTV = v.findViewById(R.id.retTimeTV);
            initialGoWalkTV = v.findViewById(R.id.initialGoWalkTV);
            initialRetWalkTV = v.findViewById(R.id.initialRetWalkTV);
            goVehiclesRV = v.findViewById(R.id.goVehiclesRV);
            // INVISIBLE keeps the strip's layout space while hiding it; the width listeners make
            // it VISIBLE once the last item is reported or the row overflows. Only this
            // constructor hides it, so a recycled holder keeps the visibility its previous bind
            // left.
            goVehiclesRV.setVisibility(View.INVISIBLE);
            retVehiclesRV = v.findViewById(R.id.retVehiclesRV);
            retVehiclesRV.setVisibility(View.INVISIBLE);
            goDepartTimeTV = v.findViewById(R.id.goDepartTimeTV);
            retDepartTimeTV = v.findViewById(R.id.retDepartTimeTV);
            priceTypeTV = v.findViewById(R.id.priceTypeTV);
            goDurationTV = v.findViewById(R.id.goDurationTV);
            retDurationTV = v.findViewById(R.id.retDurationTV);
            initialGoWalkLayout = v.findViewById(R.id.initialGoWalkLayout);
            initialRetWalkLayout = v.findViewById(R.id.initialRetWalkLayout);
            availabilityTV = v.findViewById(R.id.availabilityTV);
            pickTripTV = v.findViewById(R.id.pickTripTV);
            goRealtimeIV = v.findViewById(R.id.goRealtimeIV);
            retRealtimeIV = v.findViewById(R.id.retRealtimeIV);
            fromTV = v.findViewById(R.id.fromTV);
            goDepartFromTV = v.findViewById(R.id.goDepartFromTV);
            retDepartFromTV = v.findViewById(R.id.retDepartFromTV);
        }

        /**
         * Replaces any earlier click listener on the card; the lambda captures the position and
         * route type given here, so a click reports the position from the latest bind of this
         * holder.
         */
        public void bind(final RoutesAdapter.RoutesListener listener, final int position, RoutesAdapter.RouteType routeType) {
            itemView.setOnClickListener(v -> listener.onClick(position, routeType));
        }
    }

    public GoAndReturnRoutesAdapter(RoutesAdapter.RoutesListener listener,
                                    List<GoAndReturnRoutesDTO> routesDTO,
                                    int numPassengers,
                                    RoutesAdapter.SortOptions sortOption,
                                    RoutesAdapter.RouteType routeType,
                                    Calendar goDateToTravel){
        // The list reference itself is stored, not a copy, so later changes to it are seen by
        // getItemCount and by binding once the caller notifies the adapter.
        this.mDataSet = routesDTO;
        this.listener = listener;
        this.numPassengers = numPassengers;
        this.sortOption = sortOption;
        this.routeType = routeType;
        this.goDateToTravel = goDateToTravel;
    }

    @NonNull
    @Override
    public GoAndReturnRoutesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext ();
        // attachToRoot is false because RecyclerView adds the item view to the parent itself.
        View view = LayoutInflater.from (parent.getContext ())
                .inflate (R.layout.item_route_go_return, parent, false);
        return new GoAndReturnRoutesAdapter.ViewHolder (view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The click listener is rebound first so its callback carries this bind's position.
        holder.bind (listener, position, routeType);
        // Duration is the last leg's arrival minus the first leg's departure, in milliseconds,
        // divided by 1000.0 to give seconds. Example: departure 08:00 and arrival 09:15 differ by
        // 4,500,000 ms, so getTimeStringNormal receives 4500.0.
        holder.goDurationTV.setText (String.format(
                "%s",
                TimeUtils.getTimeStringNormal (
                        (mDataSet.get (position).getGoRoute ().getLegs ().get (mDataSet.get (position).getGoRoute ().getLegs ().size () - 1).getArrivalTime ().getCalendar ().getTime ().getTime ()
                                - mDataSet.get (position).getGoRoute ().getLegs ().get (0).getDepartureTime ().getCalendar ().getTime ().getTime ()) / 1000.0)));
        // A formatter is chosen for each time by comparing its calendar with goDateToTravel and
        // then applied to that same time; arrival comes from the last leg, departure from the
        // first, and the two strings are combined into one styled text in departure, arrival
        // order.
        String arrivalTimeTeste = TimeUtils.getDateFormatForDayForRoutesCard (mDataSet.get (position).getGoRoute ().getLegs ().get (mDataSet.get (position).getGoRoute ().getLegs ().size () - 1).getArrivalTime ().getCalendar (), goDateToTravel).format (mDataSet.get (position).getGoRoute ().getLegs ().get (mDataSet.get (position).getGoRoute ().getLegs ().size () - 1).getArrivalTime ().getCalendar ().getTime ());
        String departureTimeTeste = TimeUtils.getDateFormatForDayForRoutesCard (mDataSet.get (position).getGoRoute ().getLegs ().get (0).getDepartureTime ().getCalendar (), goDateToTravel).format (mDataSet.get (position).getGoRoute ().getLegs ().get (0).getDepartureTime ().getCalendar ().getTime ());
        holder.goTimeTV.setText (TimeUtils.getRoutesCardDepartureArrivalSpannableString (
                departureTimeTeste,
                arrivalTimeTeste, context));

        // Warnings are gathered over the whole go route, and the strongest level picks the icon:
        // YELLOW gives the alert triangle, RED the red triangle, any other level the info icon.
        // With no warnings every drawable is null, which also clears an icon left by a recycled
        // holder. The icon sits in the left slot of goTimeTV.
        List<Notification_WS_DTO> goWarnings = mDataSet.get (position).getGoRoute ().getAllRouteWarnings ();
        RealtimeWarning_DTO.Level goSuperLevel = RealtimeUtils.getStrongestLevel(goWarnings);
        holder.goTimeTV.setCompoundDrawablesWithIntrinsicBounds(goWarnings.size() > 0 ? ContextCompat.getDrawable(context, goSuperLevel == RealtimeWarning_DTO.Level.YELLOW ? R.mipmap.ic_alert_triangle_realtime : goSuperLevel == RealtimeWarning_DTO.Level.RED ? R.mipmap.ic_alert_triangle_red_realtime : R.mipmap.ic_info_realtime) : null, null, null, null);

        // Same duration, time and warning steps for the return route.
        holder.retDurationTV.setText (String.format(
                "%s",
                TimeUtils.getTimeStringNormal (
                        (mDataSet.get (position).getReturnRoute ().getLegs ().get (mDataSet.get (position).getReturnRoute ().getLegs ().size () - 1).getArrivalTime ().getCalendar ().getTime ().getTime ()
                                - mDataSet.get (position).getReturnRoute ().getLegs ().get (0).getDepartureTime ().getCalendar ().getTime ().getTime ()) / 1000.0)));
        // The return route's times are still formatted against goDateToTravel, the go date, not a
        // date of their own.
        arrivalTimeTeste = TimeUtils.getDateFormatForDayForRoutesCard (mDataSet.get (position).getReturnRoute ().getLegs ().get (mDataSet.get (position).getReturnRoute ().getLegs ().size () - 1).getArrivalTime ().getCalendar (), goDateToTravel).format (mDataSet.get (position).getReturnRoute ().getLegs ().get (mDataSet.get (position).getReturnRoute ().getLegs ().size () - 1).getArrivalTime ().getCalendar ().getTime ());
        departureTimeTeste = TimeUtils.getDateFormatForDayForRoutesCard (mDataSet.get (position).getReturnRoute ().getLegs ().get (0).getDepartureTime ().getCalendar (), goDateToTravel).format (mDataSet.get (position).getReturnRoute ().getLegs ().get (0).getDepartureTime ().getCalendar ().getTime ());
        holder.retTimeTV.setText (TimeUtils.getRoutesCardDepartureArrivalSpannableString (
                departureTimeTeste,
                arrivalTimeTeste, context));

        List<Notification_WS_DTO> retWarnings = mDataSet.get (position).getReturnRoute ().getAllRouteWarnings ();
        RealtimeWarning_DTO.Level retSuperLevel = RealtimeUtils.getStrongestLevel(retWarnings);
        holder.retTimeTV.setCompoundDrawablesWithIntrinsicBounds(retWarnings.size() > 0 ? ContextCompat.getDrawable(context, retSuperLevel == RealtimeWarning_DTO.Level.YELLOW ? R.mipmap.ic_alert_triangle_realtime : retSuperLevel == RealtimeWarning_DTO.Level.RED ? R.mipmap.ic_alert_triangle_red_realtime : R.mipmap.ic_info_realtime) : null, null, null, null);

        // Only the go route's availability warning is read; a null value hides the label.
        if (mDataSet.get (position).getGoRoute ().getAvailabilityWarning () != null) {
            holder.availabilityTV.setVisibility (View.VISIBLE);
            holder.availabilityTV.setText (mDataSet.get (position).getGoRoute ().getAvailabilityWarning ());
        } else {
            holder.availabilityTV.setVisibility (View.GONE);
        }

        // Linear search for the first non-walking leg of the go route. Example: legs WALKING, BUS,
        // WALKING end with index 1 and the flag true. If every leg walks, index ends at the leg
        // count and the flag stays false.
        int index = 0;
        boolean goHasTransitLegs = false;
        while (!goHasTransitLegs && index < mDataSet.get (position).getGoRoute ().getLegs ().size ()){
            if (mDataSet.get (position).getGoRoute ().getLegs ().get (index).getMode () != RouteTransitDetails_DTO.TravelMode.WALKING){
                goHasTransitLegs = true;
            } else {
                index ++;
            }
        }
        // Index of the first go transit leg, or the leg count when there is none; it is only used
        // when goHasTransitLegs is true.
        int goTransitLegPosition = index;

        // Same search over the return route's legs, starting again from zero.
        index = 0;
        boolean retHasTransitLegs = false;
        while (!retHasTransitLegs && index < mDataSet.get (position).getReturnRoute ().getLegs ().size ()){
            if (mDataSet.get (position).getReturnRoute ().getLegs ().get (index).getMode () != RouteTransitDetails_DTO.TravelMode.WALKING){
                retHasTransitLegs = true;
            } else {
                index ++;
            }
        }
        int retTransitLegPosition = index;

        // Collect the dates shown in each departure line, in display order, for the realtime pass
        // at the end of the bind.
        List<RouteDate_DTO> goDepartureTimes = new ArrayList<> ();
        List<RouteDate_DTO> retDepartureTimes = new ArrayList<> ();
        // Skipped when neither route has a transit leg; then the price, pick-trip, price-type and
        // departure views are not touched and keep what they showed for the previous item bound to
        // this holder.
        if (goHasTransitLegs || retHasTransitLegs) {
            // A price of -1 means no price; the total is shown only when both routes have one.
            if (mDataSet.get (position).getGoRoute ().getPrice() != -1 && mDataSet.get (position).getReturnRoute ().getPrice() != -1) {

                // allLegsHaveFares becomes false at the first non-walking leg, go route first,
                // whose recommended transit details have no fare; the loop conditions then skip
                // the remaining legs, including the whole return loop. Walking legs are never
                // checked.
                index = 0;
                boolean allLegsHaveFares = true;
                while (allLegsHaveFares && index < mDataSet.get (position).getGoRoute ().getLegs ().size ()){
                    if (mDataSet.get (position).getGoRoute ().getLegs ().get (index).getMode () != RouteTransitDetails_DTO.TravelMode.WALKING){
                        allLegsHaveFares = mDataSet.get (position).getGoRoute ().getLegs ().get (index).getRecommendedTransitDetails ().getFare () != null;
                    }
                    index ++;
                }
                index = 0;
                while (allLegsHaveFares && index < mDataSet.get (position).getReturnRoute ().getLegs ().size ()){
                    if (mDataSet.get (position).getReturnRoute ().getLegs ().get (index).getMode () != RouteTransitDetails_DTO.TravelMode.WALKING){
                        allLegsHaveFares = mDataSet.get (position).getReturnRoute ().getLegs ().get (index).getRecommendedTransitDetails ().getFare () != null;
                    }
                    index ++;
                }

                // Prices are in minor units, and a route marked isToGo adds 0. Example: go 250 not
                // isToGo plus return 180 isToGo gives 250 / 100.0 = 2.50, formatted with the go
                // route's currency; the return route's currency is not read.
                String price = CurrencyUtils.setCurrency (mDataSet.get (position).getGoRoute ().getCurrency ())
                        .format (((mDataSet.get (position).getGoRoute ().isToGo () ? 0 : mDataSet.get (position).getGoRoute ().getPrice ()) +
                        (!mDataSet.get (position).getReturnRoute ().isToGo () ? mDataSet.get (position).getReturnRoute ().getPrice () : 0)) / 100.0);
                holder.priceTotalTV.setText (price);
                holder.priceTotalTV.setVisibility (View.VISIBLE);

                // Complete fares show the pick-trip label and give the total and the from label
                // the success colour; otherwise both turn grey and the label is hidden.
                if (allLegsHaveFares) {
                    holder.pickTripTV.setVisibility (View.VISIBLE);
                    holder.priceTotalTV.setTextColor (context.getResources ().getColor (R.color.success_500_default));
                    holder.fromTV.setTextColor (context.getResources ().getColor (R.color.success_500_default));
                } else {
                    holder.pickTripTV.setVisibility (View.GONE);
                    holder.priceTotalTV.setTextColor (context.getResources ().getColor (R.color.basic_600));
                    holder.fromTV.setTextColor (context.getResources ().getColor (R.color.basic_600));
                }
            } else { // there is no price
                holder.pickTripTV.setVisibility (View.GONE);
                holder.priceTotalTV.setVisibility (View.GONE);
            }

            // The departure line lists up to three times for the first transit leg: the previous
            // departure if there is one, then the recommended one, then extra entries from the
            // leg's transit details list. goDepartureTimes receives the same dates in the same
            // order.
            if (goHasTransitLegs) {
                StringBuilder goDepartureTime = new StringBuilder ();
                if (mDataSet.get (position).getGoRoute ().getLegs ().get (goTransitLegPosition).getPreviousTransitDetails () != null) {
                    // The previous departure comes first in the line, followed by a bullet, and
                    // its date also goes first into goDepartureTimes.
                    goDepartureTime.append (TimeUtils.getDateFormatForDay (mDataSet.get (position).getGoRoute ().getLegs ().get (goTransitLegPosition).getPreviousTransitDetails ().getDepartureTime ().getCalendar (), goDateToTravel).format (mDataSet.get (position).getGoRoute ().getLegs ().get (goTransitLegPosition).getPreviousTransitDetails ().getDepartureTime ().getCalendar ().getTime ()));
                    goDepartureTime.append (" \u2022 ");
                    goDepartureTimes.add (mDataSet.get (position).getGoRoute ().getLegs ().get (goTransitLegPosition).getPreviousTransitDetails ().getDepartureTime ());
                }
                // Reached whenever the go route has a transit leg, so the recommended transit
                // details of that leg must not be null here.
                goDepartureTime.append (TimeUtils.getDateFormatForDay (mDataSet.get (position).getGoRoute ().getLegs ().get (goTransitLegPosition).getRecommendedTransitDetails ().getDepartureTime ().getCalendar (), goDateToTravel).format (mDataSet.get (position).getGoRoute ().getLegs ().get (goTransitLegPosition).getRecommendedTransitDetails ().getDepartureTime ().getCalendar ().getTime ()));
                goDepartureTimes.add (mDataSet.get (position).getGoRoute ().getLegs ().get (goTransitLegPosition).getRecommendedTransitDetails ().getDepartureTime ());

                if (mDataSet.get (position).getGoRoute ().getLegs ().get (goTransitLegPosition).getTransitDetailsList ().size () > 1) {
                    // startIndex is the number of times already in the text, counted by splitting
                    // on the bullet: 1 without a previous departure, 2 with one. The loop runs i
                    // from startIndex up to 2, so it adds at most 3 - startIndex entries.
                    int startIndex = goDepartureTime.toString ().split ("•").length;
                    for (int i = startIndex; i < 3; i++) {
                        // Without a previous departure, list entries 1 and 2 follow the
                        // recommended time when they exist. Example: a list of 4 runs i = 1 and i
                        // = 2, giving recommended • list[1] • list[2]. With a previous departure
                        // only i = 2 runs and reads list[2 + 1 - 2] = list[1], which exists
                        // because the list has more than one entry.
                        if (startIndex == 1) {
                            if (mDataSet.get (position).getGoRoute ().getLegs ().get (goTransitLegPosition).getTransitDetailsList ().size () > i) {
                                goDepartureTime.append (" \u2022 ");
                                goDepartureTime.append (TimeUtils.getDateFormatForDay (mDataSet.get (position).getGoRoute ().getLegs ().get (goTransitLegPosition).getTransitDetailsList ().get (i).getDepartureTime ().getCalendar (), goDateToTravel).format (mDataSet.get (position).getGoRoute ().getLegs ().get (goTransitLegPosition).getTransitDetailsList ().get (i).getDepartureTime ().getCalendar ().getTime ()));
                                goDepartureTimes.add (mDataSet.get (position).getGoRoute ().getLegs ().get (goTransitLegPosition).getTransitDetailsList ().get (i).getDepartureTime ());
                            }
                        } else {
                            if (mDataSet.get (position).getGoRoute ().getLegs ().get (goTransitLegPosition).getTransitDetailsList ().size () > i + 1 - startIndex) {
                                goDepartureTime.append (" \u2022 ");
                                goDepartureTime.append (TimeUtils.getDateFormatForDay (mDataSet.get (position).getGoRoute ().getLegs ().get (goTransitLegPosition).getTransitDetailsList ().get (i + 1 - startIndex).getDepartureTime ().getCalendar (), goDateToTravel).format (mDataSet.get (position).getGoRoute ().getLegs ().get (goTransitLegPosition).getTransitDetailsList ().get (i + 1 - startIndex).getDepartureTime ().getCalendar ().getTime ()));
                                goDepartureTimes.add (mDataSet.get (position).getGoRoute ().getLegs ().get (goTransitLegPosition).getTransitDetailsList ().get (i + 1 - startIndex).getDepartureTime ());
                            }
                        }
                    }
                }

                // The from text uses the departure stop of entry 0 of the transit details list, so
                // a transit leg needs a non-empty list here.
                String fromText = String.format (
                        context.getString (R.string.from_place),
                        mDataSet.get (position).getGoRoute ().getLegs ().get (goTransitLegPosition).getTransitDetailsList ().get (0).getDepartureStop ().getName ());
                holder.goDepartFromTV.setText (fromText);

                // Set here and replaced by the realtime pass below when any listed departure has a
                // realtime value.
                holder.goDepartTimeTV.setText (goDepartureTime.toString ());
            }

            // Same departure line and from text for the return route, built from its first transit
            // leg.
            if (retHasTransitLegs) {
                StringBuilder retDepartureTime = new StringBuilder ();
                if (mDataSet.get (position).getReturnRoute ().getLegs ().get (retTransitLegPosition).getPreviousTransitDetails () != null) {
                    retDepartureTime.append (TimeUtils.getDateFormatForDay (mDataSet.get (position).getReturnRoute ().getLegs ().get (retTransitLegPosition).getPreviousTransitDetails ().getDepartureTime ().getCalendar (), goDateToTravel).format (mDataSet.get (position).getReturnRoute ().getLegs ().get (retTransitLegPosition).getPreviousTransitDetails ().getDepartureTime ().getCalendar ().getTime ()));
                    retDepartureTime.append (" \u2022 ");
                    retDepartureTimes.add (mDataSet.get (position).getReturnRoute ().getLegs ().get (retTransitLegPosition).getPreviousTransitDetails ().getDepartureTime ());
                }
                retDepartureTime.append (TimeUtils.getDateFormatForDay (mDataSet.get (position).getReturnRoute ().getLegs ().get (retTransitLegPosition).getRecommendedTransitDetails ().getDepartureTime ().getCalendar (), goDateToTravel).format (mDataSet.get (position).getReturnRoute ().getLegs ().get (retTransitLegPosition).getRecommendedTransitDetails ().getDepartureTime ().getCalendar ().getTime ()));
                retDepartureTimes.add (mDataSet.get (position).getReturnRoute ().getLegs ().get (retTransitLegPosition).getRecommendedTransitDetails ().getDepartureTime ());

                if (mDataSet.get (position).getReturnRoute ().getLegs ().get (retTransitLegPosition).getTransitDetailsList ().size () > 1) {
                    int startIndex = retDepartureTime.toString ().split ("•").length;
                    for (int i = startIndex; i < 3; i++) {
                        if (startIndex == 1) {
                            if (mDataSet.get (position).getReturnRoute ().getLegs ().get (retTransitLegPosition).getTransitDetailsList ().size () > i) {
                                retDepartureTime.append (" \u2022 ");
                                retDepartureTime.append (TimeUtils.getDateFormatForDay (mDataSet.get (position).getReturnRoute ().getLegs ().get (retTransitLegPosition).getTransitDetailsList ().get (i).getDepartureTime ().getCalendar (), goDateToTravel).format (mDataSet.get (position).getReturnRoute ().getLegs ().get (retTransitLegPosition).getTransitDetailsList ().get (i).getDepartureTime ().getCalendar ().getTime ()));
                                retDepartureTimes.add (mDataSet.get (position).getReturnRoute ().getLegs ().get (retTransitLegPosition).getTransitDetailsList ().get (i).getDepartureTime ());
                            }
                        } else {
                            if (mDataSet.get (position).getReturnRoute ().getLegs ().get (retTransitLegPosition).getTransitDetailsList ().size () > i + 1 - startIndex) {
                                retDepartureTime.append (" \u2022 ");
                                retDepartureTime.append (TimeUtils.getDateFormatForDay (mDataSet.get (position).getReturnRoute ().getLegs ().get (retTransitLegPosition).getTransitDetailsList ().get (i + 1 - startIndex).getDepartureTime ().getCalendar (), goDateToTravel).format (mDataSet.get (position).getReturnRoute ().getLegs ().get (retTransitLegPosition).getTransitDetailsList ().get (i + 1 - startIndex).getDepartureTime ().getCalendar ().getTime ()));
                                retDepartureTimes.add (mDataSet.get (position).getReturnRoute ().getLegs ().get (retTransitLegPosition).getTransitDetailsList ().get (i + 1 - startIndex).getDepartureTime ());
                            }
                        }
                    }
                }

                String fromText = String.format (
                        context.getString (R.string.from_place),
                        mDataSet.get (position).getReturnRoute ().getLegs ().get (retTransitLegPosition).getTransitDetailsList ().get (0).getDepartureStop ().getName ());
                holder.retDepartFromTV.setText (fromText);

                holder.retDepartTimeTV.setText (retDepartureTime.toString ());
            }

            // The price type shows only when both routes are priced and both are isToGo; in that
            // case the total above counted neither price, so it reads as zero. The label is the go
            // route's credit name, or empty when that is null.
            if (mDataSet.get (position).getGoRoute ().getPrice () != -1 &&
                    mDataSet.get (position).getGoRoute ().isToGo () &&
                    mDataSet.get (position).getReturnRoute ().getPrice () != -1 &&
                    mDataSet.get (position).getReturnRoute ().isToGo ()){
                holder.priceTypeTV.setVisibility (View.VISIBLE);
                holder.priceTypeTV.setText (mDataSet.get (position).getGoRoute ().getCreditName () != null ? mDataSet.get (position).getGoRoute ().getCreditName () : "");
            } else {
                holder.priceTypeTV.setVisibility (View.GONE);
            }
        }

        // The initial-walk badge depends only on leg 0 and is set outside the transit block, so it
        // updates even for an all-walking route; getTimeString receives that leg's duration.
        if (mDataSet.get (position).getGoRoute ().getLegs ().get (0).getMode () == RouteTransitDetails_DTO.TravelMode.WALKING) {
            holder.initialGoWalkLayout.setVisibility (View.VISIBLE);
            holder.initialGoWalkTV.setText (TimeUtils.getTimeString (mDataSet.get (position).getGoRoute ().getLegs ().get (0).getDuration ()));
        } else {
            holder.initialGoWalkLayout.setVisibility (View.GONE);
        }
        if (mDataSet.get (position).getReturnRoute ().getLegs ().get (0).getMode () == RouteTransitDetails_DTO.TravelMode.WALKING) {
            holder.initialRetWalkLayout.setVisibility (View.VISIBLE);
            holder.initialRetWalkTV.setText (TimeUtils.getTimeString (mDataSet.get (position).getReturnRoute ().getLegs ().get (0).getDuration ()));
        } else {
            holder.initialRetWalkLayout.setVisibility (View.GONE);
        }

        // One transport per non-walking leg, in leg order, for the vehicle strip; the third
        // argument records whether the leg's total fare price differs from -1.
        List<RouteTransport_DTO> goTransports = new ArrayList<> ();
        for (RouteLeg_DTO leg : mDataSet.get (position).getGoRoute ().getLegs ()){
            if (leg.getMode () != RouteTransitDetails_DTO.TravelMode.WALKING){
                goTransports.add (new RouteTransport_DTO (leg.getRecommendedTransitDetails ().getVehicleType (), leg.getRecommendedTransitDetails ().getLine (), leg.getRecommendedTransitDetails ().getTotalFarePrice () != -1));
            }
        }
        List<RouteTransport_DTO> retTransports = new ArrayList<> ();
        for (RouteLeg_DTO leg : mDataSet.get (position).getReturnRoute ().getLegs ()){
            if (leg.getMode () != RouteTransitDetails_DTO.TravelMode.WALKING){
                retTransports.add (new RouteTransport_DTO (leg.getRecommendedTransitDetails ().getVehicleType (), leg.getRecommendedTransitDetails ().getLine (), leg.getRecommendedTransitDetails ().getTotalFarePrice () != -1));
            }
        }

        // 26 dp between items, converted to pixels to match the widths the listener receives; the
        // listener adds it before every item except the first.
        final int horizontalSpacing = (int) Utils.convertDpToPixel (26);

        // Receives item index i and its width for the row at adapterPosition, and keeps a running total
        // of widths plus spacing in goTotalWidthMap. i == 0 resets the total, because a rebind
        // reuses the same key. The first call for a position must carry i == 0, or get() returns
        // null and unboxing it throws.
        RouteVehiclesAdapter.RouteVehiclesAdapterListener goListener = (adapterPosition, i, width, isOperator) -> {
            if (i == 0) {
                goTotalWidthMap.put(adapterPosition, 0);
            }

            int totalWidth = goTotalWidthMap.get(adapterPosition) + width;
            if (i > 0) {
                totalWidth += horizontalSpacing;
            }
            goTotalWidthMap.put(adapterPosition, totalWidth);

            // Read at each callback, so it is the strip's laid-out width in pixels at the moment
            // the item is reported.
            int rvWidth = holder.goVehiclesRV.getLayoutManager().getWidth();

            int paddings = (int) Utils.convertDpToPixel(24);

            // Once the running total reaches the list width, the row is rebuilt with the items
            // that fit plus a trailing POINTS entry. Example at 1 px per dp, rvWidth 300 and items
            // 100 wide: i = 2 brings totalWidth to 100 + 126 + 126 = 352. Then 352 - 100 + 24 = 276 is
            // not above 300, so firstHiddenIndex = 2 and items 0 and 1 stay. If the 24 dp reserve had pushed
            // it past 300, only item 0 would stay.
            if (totalWidth >= rvWidth) {
                int firstHiddenIndex;
                if (totalWidth - width + paddings > rvWidth) {
                    firstHiddenIndex = i - 1;
                } else {
                    firstHiddenIndex = i;
                }
                List<RouteTransport_DTO> subVehicles = new ArrayList<>();
                // The copy keeps the transports that fit and leaves goTransports unchanged for the
                // operator check that follows.
                subVehicles.addAll (0, goTransports.subList(0, firstHiddenIndex));
                // The POINTS entry is marked as operator only when every hidden transport, from
                // firstHiddenIndex to the end, is one. The loop stops at the first that is not.
                boolean allHiddenAreOperators = true;
                for (int j = firstHiddenIndex; allHiddenAreOperators && j < goTransports.size(); j++) {
                    allHiddenAreOperators = goTransports.get(j).isOperator();
                }
                subVehicles.add(new RouteTransport_DTO(RouteVehicle_DTO.VehicleType.POINTS, null, allHiddenAreOperators));
                // The replacement adapter gets no listener, so this callback is not handed on to
                // it and the shortened row is not measured and cut again by this code.
                holder.goVehiclesRV.setAdapter(new RouteVehiclesAdapter(subVehicles, null, adapterPosition));
                // Frozen so the shortened row is not laid out or scrolled again after the swap.
                holder.goVehiclesRV.setLayoutFrozen(true);
                holder.goVehiclesRV.setVisibility(View.VISIBLE);
            }
            // When the row never overflows, the report for the last transport is what reveals the
            // strip.
            if (i == goTransports.size() - 1) {
                holder.goVehiclesRV.setVisibility(View.VISIBLE);
            }
        };

        // The full list is bound first, with this position as the key for goTotalWidthMap; the
        // listener may then replace it with a shortened adapter.
        RouteVehiclesAdapter goVehiclesAdapter = new RouteVehiclesAdapter (goTransports, goListener, position);
        LinearLayoutManager goVehiclesLM = new LinearLayoutManager (context, RecyclerView.HORIZONTAL, false);
        holder.goVehiclesRV.setLayoutManager (goVehiclesLM);
        holder.goVehiclesRV.setItemAnimator (new DefaultItemAnimator ());
        MyHorizontalDividerItemDecoration goVehicleDivider = new MyHorizontalDividerItemDecoration (context, DividerItemDecoration.HORIZONTAL);
        goVehicleDivider.setDrawable (context.getResources ().getDrawable (R.drawable.shape_vehicles_divider));
        // Holders are reused, so the divider is added only on a strip's first bind; without this
        // check each rebind would stack another divider.
        if (holder.goVehiclesRV.getItemDecorationCount () == 0) {
            holder.goVehiclesRV.addItemDecoration (goVehicleDivider);
        }
        holder.goVehiclesRV.setAdapter (goVehiclesAdapter);
        holder.goVehiclesRV.suppressLayout(true);

        // Mirror of goListener for the return strip, using retTotalWidthMap, retTransports and
        // retVehiclesRV; keep the two in step when editing either.
        RouteVehiclesAdapter.RouteVehiclesAdapterListener retListener = (adapterPosition, i, width, isOperator) -> {
            if (i == 0) {
                retTotalWidthMap.put(adapterPosition, 0);
            }
            int totalWidth = retTotalWidthMap.get(adapterPosition) + width;
            if (i > 0) {
                totalWidth += horizontalSpacing;
            }
            retTotalWidthMap.put(adapterPosition, totalWidth);

            int rvWidth = holder.retVehiclesRV.getLayoutManager().getWidth();

            int paddings = (int) Utils.convertDpToPixel(24);

            if (totalWidth >= rvWidth) {
                int firstHiddenIndex;
                if (totalWidth - width + paddings > rvWidth) {
                    firstHiddenIndex = i - 1;
                } else {
                    firstHiddenIndex = i;
                }
                List<RouteTransport_DTO> subVehicles = new ArrayList<>();
                subVehicles.addAll (0, retTransports.subList(0, firstHiddenIndex));
                boolean allHiddenAreOperators = true;
                for (int j = firstHiddenIndex; allHiddenAreOperators && j < retTransports.size(); j++) {
                    allHiddenAreOperators = retTransports.get(j).isOperator();
                }
                subVehicles.add(new RouteTransport_DTO(RouteVehicle_DTO.VehicleType.POINTS, null, allHiddenAreOperators));
                holder.retVehiclesRV.setAdapter(new RouteVehiclesAdapter(subVehicles, null, adapterPosition));
                holder.retVehiclesRV.setLayoutFrozen(true);
                holder.retVehiclesRV.setVisibility(View.VISIBLE);
            }
            if (i == retTransports.size() - 1) {
                holder.retVehiclesRV.setVisibility(View.VISIBLE);
            }
        };

        // Same strip setup for the return route, with the return listener and the same position
        // key.
        RouteVehiclesAdapter retVehiclesAdapter = new RouteVehiclesAdapter (retTransports, retListener, position);
        LinearLayoutManager retVehiclesLM = new LinearLayoutManager (context, RecyclerView.HORIZONTAL, false);
        holder.retVehiclesRV.setLayoutManager (retVehiclesLM);
        holder.retVehiclesRV.setItemAnimator (new DefaultItemAnimator ());
        MyHorizontalDividerItemDecoration retVehicleDivider = new MyHorizontalDividerItemDecoration (context, DividerItemDecoration.HORIZONTAL);
        retVehicleDivider.setDrawable (context.getResources ().getDrawable (R.drawable.shape_vehicles_divider));
        if (holder.retVehiclesRV.getItemDecorationCount () == 0) {
            holder.retVehiclesRV.addItemDecoration (retVehicleDivider);
        }
        holder.retVehiclesRV.setAdapter (retVehiclesAdapter);
        holder.retVehiclesRV.suppressLayout(true);

        // Realtime pass: runs only when the go route listed departures and at least one has a
        // realtime value. The animated icon depends on the first departure alone, so a realtime
        // value only on a later departure still rebuilds the text but hides the icon.
        if (goDepartureTimes.size() > 0){
            if (hasRealtime(goDepartureTimes)) {
                if (goDepartureTimes.get (0).getRealtime () != null) {
                    holder.goRealtimeIV.setVisibility (View.VISIBLE);
                    // A fresh AnimationDrawable is loaded on each bind, and start is posted to the
                    // view's message queue rather than called during the bind.
                    AnimationDrawable realtimeDrawable = (AnimationDrawable) ResourcesCompat.getDrawable (context.getResources (), R.drawable.animation_realtime_default, null);
                    holder.goRealtimeIV.setImageDrawable (realtimeDrawable);
                    holder.goRealtimeIV.post(realtimeDrawable::start);
                } else {
                    holder.goRealtimeIV.setVisibility (View.GONE);
                }

                StringBuilder[] departureTimes = new StringBuilder[goDepartureTimes.size()];
                RealtimeStatus[] adaptedLegs = new RealtimeStatus[goDepartureTimes.size ()];
                for (int i = 0; i < goDepartureTimes.size(); i++){
                    RouteDate_DTO original = goDepartureTimes.get(i);
                    // Status per departure: no realtime value is SCHEDULED; a scheduled date later
                    // than the realtime one is AHEAD; equal dates are ON_TIME; a realtime date
                    // after the scheduled one is DELAYED. Example: scheduled 08:10 with realtime
                    // 08:07 gives AHEAD.
                    adaptedLegs[i] = original.getRealtime() == null ? RealtimeStatus.SCHEDULED : original.getDate().getTime() > original.getRealtime().getTime() ? RealtimeStatus.AHEAD : original.getDate().equals(original.getRealtime()) ? RealtimeStatus.ON_TIME : RealtimeStatus.DELAYED;

                    if (i == 0) {
                        // Each time is formatted from the scheduled calendar, with the same
                        // per-date formatter choice against goDateToTravel as the first departure
                        // line.
                        departureTimes[i] = new StringBuilder(TimeUtils.getDateFormatForDay (original.getCalendar (), goDateToTravel).format (original.getCalendar ().getTime ()));
                    } else {
                        departureTimes[i] = new StringBuilder(TimeUtils.getDateFormatForDay (original.getCalendar (), goDateToTravel).format (original.getCalendar ().getTime ()));
                    }
                }

                // Joins n times with n - 1 bullets, so three times give a • b • c; the result
                // replaces the departure text set earlier.
                StringBuilder formattedString = new StringBuilder ();
                for (int i = 0; i < departureTimes.length; i++) {
                    formattedString.append (departureTimes[i]);
                    if (i < departureTimes.length - 1) {
                        formattedString.append (" \u2022 ");
                    }
                }

                // Wrapped as a SpannableString; no spans are added to it here.
                SpannableString spannableString = new SpannableString(formattedString);
                holder.goDepartTimeTV.setText(spannableString);
            } else {
                // No realtime value among the departures hides the icon and leaves the departure
                // text set earlier.
                holder.goRealtimeIV.setVisibility (View.GONE);
            }
        } else {
            // An empty list means the go route has no transit leg, so only the icon is hidden.
            holder.goRealtimeIV.setVisibility (View.GONE);
        }
        // Same realtime pass for the return route's departures, writing to retRealtimeIV and
        // retDepartTimeTV.
        if (retDepartureTimes.size() > 0){
            if (hasRealtime(retDepartureTimes)) {
                if (retDepartureTimes.get (0).getRealtime () != null) {
                    holder.retRealtimeIV.setVisibility(View.VISIBLE);
                    AnimationDrawable realtimeDrawable = (AnimationDrawable) ResourcesCompat.getDrawable (context.getResources (), R.drawable.animation_realtime_default, null);
                    holder.retRealtimeIV.setImageDrawable (realtimeDrawable);
                    holder.retRealtimeIV.post(realtimeDrawable::start);
                } else {
                    holder.retRealtimeIV.setVisibility (View.GONE);
                }

                StringBuilder[] departureTimes = new StringBuilder[retDepartureTimes.size()];
                RealtimeStatus[] adaptedLegs = new RealtimeStatus[retDepartureTimes.size ()];
                for (int i = 0; i < retDepartureTimes.size(); i++){
                    RouteDate_DTO original = retDepartureTimes.get(i);

                    if (i == 0) {
                        departureTimes[i] = new StringBuilder(TimeUtils.getDateFormatForDay(original.getCalendar(), goDateToTravel).format(original.getCalendar().getTime()));
                    } else {
                        departureTimes[i] = new StringBuilder(TimeUtils.getDateFormatForDay(original.getCalendar(), goDateToTravel).format(original.getCalendar().getTime()));
                    }
                }

                StringBuilder formattedString = new StringBuilder ();
                for (int i = 0; i < departureTimes.length; i++) {
                    formattedString.append (departureTimes[i]);
                    if (i < departureTimes.length - 1) {
                        formattedString.append (" \u2022 ");
                    }
                }

                SpannableString spannableString = new SpannableString(formattedString);
                holder.retDepartTimeTV.setText(spannableString);
            } else {
                holder.retRealtimeIV.setVisibility (View.GONE);
            }
        } else {
            holder.retRealtimeIV.setVisibility (View.GONE);
        }
        // Shown when showFrom finds a fare with a choice, whether or not a total price is
        // displayed; its colour comes from the price branch above.
        holder.fromTV.setVisibility (showFrom (position) ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true at the first transit leg, go route first and then the return route, whose first
     * fare has more than one option, or exactly one option with a non-empty extras list. Example:
     * one option with two extras gives true; one option with null or empty extras moves on to the
     * next leg. Each level up to the options list is checked for null and size, so a leg without
     * fares is skipped.
     */
    private boolean showFrom(int position) {
        for (RouteLeg_DTO leg : mDataSet.get(position).getGoRoute().getTransitLegs()) {
            if (leg.getRecommendedTransitDetails().getFares() != null &&
                    leg.getRecommendedTransitDetails().getFares().size() > 0 &&
                    leg.getRecommendedTransitDetails().getFares().get(0) != null &&
                    leg.getRecommendedTransitDetails().getFares().get(0).getOptions() != null &&
                    leg.getRecommendedTransitDetails().getFares().get(0).getOptions().size() > 0) {
                if (leg.getRecommendedTransitDetails().getFares().get(0).getOptions().size() > 1)
                    return true;
                else if (leg.getRecommendedTransitDetails().getFares().get(0).getOptions().get(0).getAvailableExtras () != null &&
                        leg.getRecommendedTransitDetails().getFares().get(0).getOptions().get(0).getAvailableExtras ().size () > 0)
                    return true;
            }
        }
        // A null return route is skipped and the result rests on the go route alone.
        if (mDataSet.get(position).getReturnRoute() != null) {
            for (RouteLeg_DTO leg : mDataSet.get(position).getReturnRoute().getTransitLegs()) {
                if (leg.getRecommendedTransitDetails().getFares() != null &&
                        leg.getRecommendedTransitDetails().getFares().size() > 0 &&
                        leg.getRecommendedTransitDetails().getFares().get(0) != null &&
                        leg.getRecommendedTransitDetails().getFares().get(0).getOptions() != null &&
                        leg.getRecommendedTransitDetails().getFares().get(0).getOptions().size() > 0) {
                    if (leg.getRecommendedTransitDetails().getFares().get(0).getOptions().size() > 1)
                        return true;
                    else if (leg.getRecommendedTransitDetails().getFares().get(0).getOptions().get(0).getAvailableExtras () != null &&
                            leg.getRecommendedTransitDetails().getFares().get(0).getOptions().get(0).getAvailableExtras ().size () > 0)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * True as soon as any departure has a non-null realtime value; an empty list gives false.
     */
    private boolean hasRealtime(List<RouteDate_DTO> departureTimes) {
        for (RouteDate_DTO departureTime : departureTimes) {
            if (departureTime.getRealtime() != null) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemCount() {
        // Size of the list passed to the constructor; a null list there makes this call throw.
        return mDataSet.size ();
    }
}
