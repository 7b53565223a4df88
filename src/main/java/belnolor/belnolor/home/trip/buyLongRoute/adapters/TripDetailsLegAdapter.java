/*
 * An adapter for a list of trip options that shows one card per TripDetailsLeg_DTO, each card
 * holding a nested TripDetailsAdapter. On bind it looks for the long-route transit details among
 * the option's non-walking legs, fills in the vehicle icon, the agency and the line badge, and
 * then builds two lists in the holder. allDetails has every departure, connection, arrival and
 * transfer row of the trip, while detailsList is the collapsed three-row view handed to the nested
 * adapter. Tapping the card's expand area flips holder.expanded, and expandCollapseDetails then
 * edits detailsList in place, taking rows from allDetails and sending matching notify calls.
 */
package belnolor.belnolor.home.trip.buyLongRoute.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.TripDetailsDTO;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.TripDetailsLeg_DTO;
import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class TripDetailsLegAdapter extends RecyclerView.Adapter<TripDetailsLegAdapter.ViewHolder> {

    private List<TripDetailsLeg_DTO> mDataSet;

    /**
     * Set in onCreateViewHolder and read during bind and toggles to resolve strings, so bind
     * depends on a holder having been created first.
     */
    private Context mContext;


    // Provide a suitable constructor (depends on the kind of dataset)
    public TripDetailsLegAdapter(List<TripDetailsLeg_DTO> myDataset) {
        mDataSet = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        mContext = parent.getContext();

        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trip_details_leg, parent, false));

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Get element from your dataset at this position
        // - replace the contents of the view with that element
        TripDetailsLeg_DTO elem = mDataSet.get(position);
        List<RouteLeg_DTO> legs = elem.getLegs();

        //looking for the long route
        String routeId = elem.getScheduleId();
        // Bind needs at least one non-walking leg whose recommended details are a long route; if
        // none is found this stays null and the later calls on it fail.
        RouteTransitDetails_DTO routeTransitDetails = null;
        for(int i = 0; i < legs.size(); i++){
            if(legs.get(i).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING)
                continue;

            // The first matching leg is used, and the details taken are the ones for the option's
            // schedule id, not the recommended ones.
            if(legs.get(i).getRecommendedTransitDetails().isLongRoute()){
                routeTransitDetails = legs.get(i).getTransitDetailsForId(routeId);
                break;
            }
        }

        //the details list is rebuilt collapsed on every bind
        holder.expanded = false;
        // The down arrow matches the collapsed list that is built below.
        holder.expandCollapseIV.setImageResource(R.mipmap.ic_arrow_down_small_purple);

        //Hide and Show details only when is they have more than 1 connection
        if(routeTransitDetails.getSchedule().getTransfers() > 0){
            holder.expandCollapseIV.setVisibility(View.VISIBLE);
            // A local copy is needed so that the lambda can capture it.
            RouteTransitDetails_DTO finalRouteTransitDetails = routeTransitDetails;
            // The listener only flips the flag; expandCollapseDetails reads the new value to
            // decide whether to insert rows or remove them.
            holder.expandCollapseLayout.setOnClickListener(v -> {
                holder.expanded = !holder.expanded;

                expandCollapseDetails(holder, position, finalRouteTransitDetails);
            });
        }else
            holder.expandCollapseIV.setVisibility(View.GONE);

        //Destiny vehicle
        switch (routeTransitDetails.getLine().getVehicle().getType()){
            // Each vehicle type is mapped to its purple icon; a type not listed here leaves the
            // image view as it was.
            case TRAIN:
                holder.transportIV.setImageResource(R.mipmap.train_purple);
                break;
            case TRAM:
                holder.transportIV.setImageResource(R.mipmap.tram_purple);
                break;
            case SUBWAY:
                holder.transportIV.setImageResource(R.mipmap.metro_purple);
                break;
            case CAR:
                holder.transportIV.setImageResource(R.mipmap.car_purple);
                break;
            case FERRY:
                holder.transportIV.setImageResource(R.mipmap.ferry_purple);
                break;
            case FUNICULAR:
                holder.transportIV.setImageResource(R.mipmap.funicular_purple);
                break;
            case BUS:
                holder.transportIV.setImageResource(R.mipmap.bus_purple);
                break;
        }

        //Agency name
        holder.agencyTV.setText(routeTransitDetails.getLine().getAgencies().get(0).getName());

        //line name and color
        holder.lineNameTV.setText(routeTransitDetails.getLine().getShortName() == null || routeTransitDetails.getLine().getShortName().equals("null") ? routeTransitDetails.getLine().getName() : routeTransitDetails.getLine().getShortName());
        // A colour of -1 is treated as no line colour: the badge is styled through
        // Utils.assignLineColor with -1 and given black text, and otherwise the line's own text
        // and background colours are used. The name shown above falls back to the full name when
        // the short name is null or the literal text "null".
        Utils.assignLineColor(routeTransitDetails.getLine().getColor(), holder.lineNameTV, mContext);
        if(routeTransitDetails.getLine().getColor() == -1){
            Utils.assignLineColor(-1, holder.lineNameTV, mContext);
            holder.lineNameTV.setTextColor(Color.BLACK);
        }
        else {
            holder.lineNameTV.setTextColor(routeTransitDetails.getLine().getTextColor());
            holder.lineNameTV.setBackgroundColor(routeTransitDetails.getLine().getColor());
        }

        //details list
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        // One formatter is reused, and its time zone is set again before each format, so every
        // time appears in its own stop's zone.
        TripDetailsDTO departure, arrival, connection;

        // For each leg this adds a departure, a connection and an arrival, plus a transfer when a
        // non-walking leg follows. For example, two transit legs give D0, C0, A0, T, D1, C1, A1,
        // which is 7 rows.
        holder.allDetails = new ArrayList<>();
        for(int i = 0; i < legs.size(); i++) {
            RouteTransitDetails_DTO transitDetail = legs.get(i).getTransitDetailsForId(routeId);

            //departure
            formatter.setTimeZone(TimeZone.getTimeZone(transitDetail.getDepartureTime().getTimezone()));
            departure = new TripDetailsDTO(TripDetailsDTO.Type.DEPARTURE, formatter.format(transitDetail.getDepartureTime().getDateWithTz()), transitDetail.getDepartureStop().getName(), null, transitDetail.getLine().getColor());
            holder.allDetails.add(departure);

            //connection details
            connection = new TripDetailsDTO(TripDetailsDTO.Type.CONNECTION, TimeUtils.getTimeStringNormal(legs.get(i).getDuration()), null, "", transitDetail.getLine().getColor());
            // A leg's connection row gets an empty transfer string, so TripDetailsAdapter hides
            // its label and shows only the leg's duration.
            holder.allDetails.add(connection);

            //arrival
            formatter.setTimeZone(TimeZone.getTimeZone(transitDetail.getArrivalTime().getTimezone()));
            arrival = new TripDetailsDTO(TripDetailsDTO.Type.ARRIVAL, formatter.format(transitDetail.getArrivalTime().getDateWithTz()), transitDetail.getArrivalStop().getName(), null, transitDetail.getLine().getColor());
            holder.allDetails.add(arrival);

            //transfer details
            //Transfer details exist when this is not the last leg and the next leg is not walking
            if(i != legs.size() - 1 && legs.get(i+1).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                // The wait is the next leg's departure minus this leg's arrival, in milliseconds,
                // converted to whole seconds. For example, an arrival at 10:05:00 and a departure
                // at 10:17:30 give 750000 ms, which is 750 s, and this is formatted by the same
                // helper used for durations.
                long transferTime = TimeUnit.SECONDS.convert(legs.get(i+1).getTransitDetailsForId(routeId).getDepartureTime().getDateWithTz().getTime() - transitDetail.getArrivalTime().getDateWithTz().getTime(), TimeUnit.MILLISECONDS);
                TripDetailsDTO transfer = new TripDetailsDTO(TripDetailsDTO.Type.TRANSFER, null, null, mContext.getString(R.string.transfer).toLowerCase() + " (" + TimeUtils.getTimeStringNormal(transferTime) + ")", transitDetail.getLine().getColor());
                holder.allDetails.add(transfer);
            }

        }

        // The collapsed view has three rows: the long route's departure, one connection that sums
        // up the whole schedule, and the final arrival.
        holder.detailsList = new ArrayList<>();
        //departure
        formatter.setTimeZone(TimeZone.getTimeZone(routeTransitDetails.getDepartureTime().getTimezone()));
        departure = new TripDetailsDTO(TripDetailsDTO.Type.DEPARTURE, formatter.format(routeTransitDetails.getDepartureTime().getDateWithTz()), routeTransitDetails.getDepartureStop().getName(), null, routeTransitDetails.getLine().getColor());
        holder.detailsList.add(departure);
        //connection
        TripDetailsDTO connection_collapsed = new TripDetailsDTO(TripDetailsDTO.Type.CONNECTION, TimeUtils.getTimeStringNormal(routeTransitDetails.getSchedule().getDuration()), null, routeTransitDetails.getSchedule().getTransfers() > 0 ? routeTransitDetails.getSchedule().getTransfers() + " " + mContext.getString(routeTransitDetails.getSchedule().getTransfers() > 1 ? R.string.transfers : R.string.transfer).toLowerCase() : "", routeTransitDetails.getLine().getColor());
        // The summary label reads, for example, "2 " plus the plural transfer string for 2
        // transfers or "1 " plus the singular for 1, and it is empty, and so hidden, for 0.
        holder.detailsList.add(connection_collapsed);
        //arrival
        if(routeTransitDetails.getSchedule().getTransfers() == 0){
            // With no transfers, the long-route details alone give the arrival stop and time.
            formatter.setTimeZone(TimeZone.getTimeZone(routeTransitDetails.getArrivalTime().getTimezone()));
            arrival = new TripDetailsDTO(TripDetailsDTO.Type.ARRIVAL, formatter.format(routeTransitDetails.getArrivalTime().getDateWithTz()), routeTransitDetails.getArrivalStop().getName(), null, routeTransitDetails.getLine().getColor());
            holder.detailsList.add(arrival);
        }
        else {
            //Looking for the last arrival
            boolean finished = false;
            // The scan runs backwards and skips walking legs; finished stops it after the first
            // transit leg, whose arrival becomes the final row, still drawn in the long route's
            // line colour.
            for(int i = legs.size() - 1; i >= 0 && !finished; i--){
                if(legs.get(i).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING)
                    continue;

                RouteTransitDetails_DTO lastTransitDetail = legs.get(i).getTransitDetailsForId(routeId);

                formatter.setTimeZone(TimeZone.getTimeZone(lastTransitDetail.getArrivalTime().getTimezone()));
                arrival = new TripDetailsDTO(TripDetailsDTO.Type.ARRIVAL, formatter.format(lastTransitDetail.getArrivalTime().getDateWithTz()), lastTransitDetail.getArrivalStop().getName(), null, routeTransitDetails.getLine().getColor());
                holder.detailsList.add(arrival);

                finished = true;
            }
        }

        // A new nested adapter is made on each bind and holds detailsList by reference, so the
        // toggle's in-place edits and notify calls reach it.
        TripDetailsAdapter adapter = new TripDetailsAdapter(holder.detailsList);
        holder.recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext,
                LinearLayoutManager.VERTICAL, false);
        holder.recyclerView.setLayoutManager(layoutManager);
        holder.recyclerView.setHasFixedSize(true);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


    /**
     * EXPAND AND COLLAPSE DETAILS
     * Now the details only show 3 items: departure, collapsed connection and arrival
     * When the connection is expanded we will have: departure, expanded connections and arrival
     * **/
    private void expandCollapseDetails(ViewHolder holder, int position, RouteTransitDetails_DTO routeTransitDetails){
        // While collapsed, detailsList is [departure, summary, arrival] and allDetails begins with
        // [D0, C0, A0, ...]. Expanding copies C0 and A0 over rows 1 and 2 and inserts the rest of
        // allDetails at index 3. In the 7-row example the inserted rows are [T, D1, C1, A1], which
        // leaves 7 rows.
        if(holder.expanded){//important to show the arrow up while the item is expanded

            holder.expandCollapseIV.setImageResource(R.mipmap.ic_arrow_up_small_purple);

            //save the detail between departure and arrival (connections and transfers)
            List<TripDetailsDTO> details = new ArrayList<>();
            for (int i = 3; i < holder.allDetails.size(); i++){
                details.add(holder.allDetails.get(i));
            }

            //store all the connections and transfers
            assignDetails(holder, 1,1);
            // Each replaced row is announced separately, so the nested adapter rebinds rows 1 and
            // 2 with their new types and contents.
            holder.recyclerView.getAdapter().notifyItemChanged(1);

            assignDetails(holder, 2,2);
            holder.recyclerView.getAdapter().notifyItemChanged(2);

            holder.detailsList.addAll(3, details);
            holder.recyclerView.getAdapter().notifyItemRangeInserted(3, details.size());

        }else{
            holder.expandCollapseIV.setImageResource(R.mipmap.ic_arrow_down_small_purple);

            // This relies on the expanded list having the same size as allDetails, which expanding
            // ensures.
            int size = holder.allDetails.size();
            // This clears indices 2 through size-2, which is size-3 rows, leaving [departure,
            // first connection, last arrival]. With 7 rows it removes 4 rows and keeps 3.
            holder.detailsList.subList(2, size - 1).clear();
            holder.recyclerView.getAdapter().notifyItemRangeRemoved(2, size - 3);

            //get the last arrival
            assignDetails(holder, 2, holder.allDetails.size() - 1);

            //changing connection and arrival
            holder.detailsList.get(1).setType(TripDetailsDTO.Type.CONNECTION);

            //following new connection information
            holder.detailsList.get(1).setTransfer(routeTransitDetails.getSchedule().getTransfers() > 0 ? routeTransitDetails.getSchedule().getTransfers() + " " + mContext.getString(routeTransitDetails.getSchedule().getTransfers() > 1 ? R.string.transfers : R.string.transfer).toLowerCase() : "");
            holder.detailsList.get(1).setTime(TimeUtils.getTimeStringNormal(routeTransitDetails.getSchedule().getDuration()));
            holder.detailsList.get(1).setStopName(null);
            holder.detailsList.get(1).setLineColor(routeTransitDetails.getLine().getColor());

            // Rows 1 and 2 are both reported as changed so that their new contents are drawn
            // again.
            holder.recyclerView.getAdapter().notifyItemChanged(1);
            holder.recyclerView.getAdapter().notifyItemChanged(2);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext,
                LinearLayoutManager.VERTICAL, false);
        holder.recyclerView.setLayoutManager(layoutManager);
        holder.recyclerView.setHasFixedSize(true);
    }

    /**
     * Rows are copied rather than shared because collapsing changes row 1 through its setters;
     * sharing the object would overwrite the first connection stored in allDetails.
     */
    private void assignDetails(ViewHolder holder, int posToChange, int posOriginal) {
        TripDetailsDTO copy = new TripDetailsDTO(holder.allDetails.get(posOriginal).getType(), holder.allDetails.get(posOriginal).getTime(),
                                            holder.allDetails.get(posOriginal).getStopName(), holder.allDetails.get(posOriginal).getTransfer(),
                                            holder.allDetails.get(posOriginal).getLineColor());
        holder.detailsList.set(posToChange, copy);
    }


    /**
     * Besides its views, a holder keeps the state of its card: the rows currently shown, the full
     * set of expanded rows and the expanded flag, all replaced on each bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView transportIV;
        TextView lineNameTV;
        TextView agencyTV;
        ImageView expandCollapseIV;
        LinearLayout expandCollapseLayout;
        CardView tripCard;
        RecyclerView recyclerView;

        /**
         * This is the same list object that the nested TripDetailsAdapter displays, so it must be
         * changed in place, never swapped for another list, while a toggle runs.
         */
        List<TripDetailsDTO> detailsList;
        /**
         * This is built once per bind and only read afterwards, as the source for expanding and
         * collapsing.
         */
        List<TripDetailsDTO> allDetails;
        /**
         * Changed by the click listener, reset on bind, and read by expandCollapseDetails.
         */
        boolean expanded = false;

        public ViewHolder(View itemView) {
            super(itemView);
            transportIV = itemView.findViewById(R.id.transportIV);
            lineNameTV = itemView.findViewById(R.id.lineNameTV);
            agencyTV = itemView.findViewById(R.id.agencyTV);
            expandCollapseIV = itemView.findViewById(R.id.expandCollapseIV);
            expandCollapseLayout = itemView.findViewById(R.id.expandCollapseLayout);
            tripCard = itemView.findViewById(R.id.tripCard);
            recyclerView = itemView.findViewById(R.id.recyclerView);
        }
    }

}
