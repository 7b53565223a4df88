/*
 * RecyclerView adapter that always shows a single row summing up one trip from a nearby stop:
 * vehicle icon, departure and arrival times, first and last stop names, agency, line badge and
 * headsign, plus a nested list of intermediate stops. The three DTOs given to the constructor
 * split the work. nearbyStop supplies the icon type and the starting stop name. stopTrip supplies
 * times, line and headsign. vehicleByRoute supplies used stops, per-stop times, the agency and
 * whether a vehicle id exists. The Context is captured in onCreateViewHolder and used later in
 * onBindViewHolder. Wherever a time is shown, the realtime value wins over the scheduled one when
 * present.
 */
package belnolor.belnolor.home.nearbyStops;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.VehicleByRoute_DTO;
import belnolor.belnolor.communication.VehicleByStop_DTO;
import belnolor.belnolor.dto.Stop_DTO;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class StopInfoAdapter extends RecyclerView.Adapter<StopInfoAdapter.ViewHolder> {

    private NearbyStop_DTO nearbyStop;
    private VehicleByStop_DTO stopTrip;
    private VehicleByRoute_DTO vehicleByRoute;
    /**
     * Null until onCreateViewHolder runs; binding depends on RecyclerView calling create before
     * bind.
     */
    private Context context;

    public StopInfoAdapter(NearbyStop_DTO nearbyStop,
                           VehicleByStop_DTO stopTrip,
                           VehicleByRoute_DTO vehicleByRoute) {
        this.nearbyStop = nearbyStop;
        this.stopTrip = stopTrip;
        this.vehicleByRoute = vehicleByRoute;

    }

    @NonNull
    @Override
    public StopInfoAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                         int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_stops_info, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StopInfoAdapter.ViewHolder holder, int position) {
        // A new layout manager is set on each bind, and the list stays hidden until the
        // intermediate stops are known further down.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        holder.stopsRV.setVisibility(View.GONE);
        holder.stopsRV.setLayoutManager(mLayoutManager);
        holder.stopsRV.setHasFixedSize(true);
        // Vehicle types not listed fall to default and set no image.
        switch (nearbyStop.getVehicleType()) {
            case TRAM:
                holder.vehicleIV.setImageResource(R.mipmap.tram_eva_purple);
                break;
            case CAR:
                holder.vehicleIV.setImageResource(R.mipmap.car_eva_purple);
                break;
            case BUS:
                holder.vehicleIV.setImageResource(R.mipmap.bus_eva_purple);
                break;
            case TRAIN:
                holder.vehicleIV.setImageResource(R.mipmap.train_eva_purple);
                break;
            case FERRY:
                holder.vehicleIV.setImageResource(R.mipmap.ferry_eva_purple);
                break;
            case FUNICULAR:
                holder.vehicleIV.setImageResource(R.mipmap.funicular_eva_purple);
                break;
            case SUBWAY:
                holder.vehicleIV.setImageResource(R.mipmap.metro_eva_purple);
                break;
            default:
                break;
        }
        // Departure and arrival each get their own drawable instance, because one drawable can
        // only be attached to a single view callback at a time.
        AnimationDrawable animationDrawableStart = (AnimationDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.animation_realtime_default, null);
        Calendar tripCalendar = stopTrip.getDepartureTime().getRealtime() != null ? stopTrip.getDepartureTime().getRealtimeCalendar() : stopTrip.getDepartureTime().getCalendar();
        // Formatted against the current time, so the same trip shows different text as time
        // passes.
        String tripDepartureTime = TimeUtils.getTimeStringForRouteDetails(tripCalendar, Calendar.getInstance()).text;
        holder.departureTimeTV.setText(tripDepartureTime);
        // The live-tracking animation is attached only when the route has a vehicle id.
        if (vehicleByRoute.getVehicleId() == null) {
            holder.departureTimeTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            holder.departureTimeTV.setCompoundDrawablesWithIntrinsicBounds(animationDrawableStart, null, null, null);
        }
        // Posting delays start() until the view has been processed on the UI thread's queue.
        holder.departureTimeTV.post(() -> animationDrawableStart.start());

        AnimationDrawable animationDrawableEnd = (AnimationDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.animation_realtime_default, null);
        String tripArrivalTime;
        // With used stops, arrival is the last used stop's entry in getStopsTimes, realtime when
        // present, otherwise scheduled. Without used stops, or when that entry is missing, the
        // arrival time comes from stopTrip.
        if (vehicleByRoute.getUsedStops() != null && !vehicleByRoute.getUsedStops().isEmpty()) {
            // For example, with used stops [A, B, C] the arrival comes from getStopsTimes keyed by
            // C's identifier.
            RouteDate_DTO lastStopTime = vehicleByRoute.getStopsTimes().get(vehicleByRoute.getUsedStops().get(vehicleByRoute.getUsedStops().size() - 1).getIdentifier());
            if (lastStopTime == null) {
                tripCalendar = stopTrip.getArrivalTime().getRealtime() != null ? stopTrip.getArrivalTime().getRealtimeCalendar() : stopTrip.getArrivalTime().getCalendar();
            } else {
                tripCalendar = lastStopTime.getRealtime() != null ? lastStopTime.getRealtimeCalendar() : lastStopTime.getCalendar();
            }
            tripArrivalTime = TimeUtils.getTimeStringForRouteDetails(tripCalendar, Calendar.getInstance()).text;
        } else {
            tripCalendar = stopTrip.getArrivalTime().getRealtime() != null ? stopTrip.getArrivalTime().getRealtimeCalendar() : stopTrip.getArrivalTime().getCalendar();
            tripArrivalTime = TimeUtils.getTimeStringForRouteDetails(tripCalendar, Calendar.getInstance()).text;
        }
        holder.arrivalTimeTV.setText(tripArrivalTime);
        if (vehicleByRoute.getVehicleId() == null) {
            holder.arrivalTimeTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            holder.arrivalTimeTV.setCompoundDrawablesWithIntrinsicBounds(animationDrawableEnd, null, null, null);
        }
        holder.arrivalTimeTV.post(() -> animationDrawableEnd.start());

        holder.initialStopNameTV.setText(nearbyStop.getName());
        holder.agencyTV.setText(vehicleByRoute.getAgencyName());

        String endStation;
        // The last used stop names the end of the trip; with no used stops the headsign stands in.
        if (vehicleByRoute.getUsedStops() != null && !vehicleByRoute.getUsedStops().isEmpty()) {
            endStation = vehicleByRoute.getUsedStops().get(vehicleByRoute.getUsedStops().size() - 1).getName();
        } else {
            endStation = vehicleByRoute.getHeadsign();
        }
        holder.lastStopNameTV.setText(endStation);

        List<Stop_DTO> intermediateStops = new ArrayList<>();
        // Skips the first and last used stops, which are already shown as start and end: 5 used
        // stops give indices 1 to 3, and 2 or fewer give no rows. A null list ends the loop at
        // once.
        for (int i = 1; vehicleByRoute.getUsedStops() != null && i < vehicleByRoute.getUsedStops().size() - 1; i++) {
            RouteStop_DTO stop = vehicleByRoute.getUsedStops().get(i);
            RouteDate_DTO time = null;
            // The time stays null when the stop has no identifier or no entry in getStopsTimes.
            if (stop.getIdentifier() != null && vehicleByRoute.getStopsTimes().containsKey(stop.getIdentifier())) {
                time = vehicleByRoute.getStopsTimes().get(stop.getIdentifier());
            }
            // Every intermediate row takes the line color from stopTrip.
            intermediateStops.add(new Stop_DTO(vehicleByRoute.getUsedStops().get(i).getName(), stopTrip.getLine().getColor(), false, false, false, false, null, time));
        }

        // The second argument is true only when a vehicle id exists, matching the live indicator
        // on the times above.
        StopTripLineDetailsAdapter stopTripLineDetailsAdapter = new StopTripLineDetailsAdapter(intermediateStops, vehicleByRoute.getVehicleId() != null);
        holder.stopsRV.setAdapter(stopTripLineDetailsAdapter);
        // The nested list shows only when at least one intermediate stop exists.
        holder.stopsRV.setVisibility(intermediateStops.size() == 0 ? View.GONE : View.VISIBLE);

        // Uses the short name unless it is null, the literal text "null" or three spaces;
        // otherwise it falls back to the full line name.
        String tripLineNameShort = stopTrip.getLine().getShortName() != null && !stopTrip.getLine().getShortName().equals("null") && !stopTrip.getLine().getShortName().equals("   ") ? stopTrip.getLine().getShortName() : stopTrip.getLine().getName();
        holder.lineNameTV.setText(tripLineNameShort);
        Utils.assignLineColor(holder.lineIV, stopTrip.getLine().getColor(), context);
        // A color of -1 gets the -1 badge treatment and opaque black text (-16777216 is
        // 0xFF000000); any other color uses the line's own text color.
        if (stopTrip.getLine().getColor() == -1) {
            Utils.assignLineColorNew(-1, holder.lineNameTV, context);
            holder.lineNameTV.setTextColor(-16777216);
        } else {
            Utils.assignLineColorNew(stopTrip.getLine().getColor(), holder.lineNameTV, context);
            holder.lineNameTV.setTextColor(stopTrip.getLine().getTextColor());
        }
        holder.lineHeadwayTV.setText(stopTrip.getHeadsign());
    }

    /**
     * Posting waits until the headway text has been laid out, since getLayout returns null before
     * that; the null and zero-line checks cover an empty or unmeasured view.
     */
    void checkHeadwayWidth(StopInfoAdapter.ViewHolder holder) {
        holder.lineHeadwayTV.post(() -> {
            Layout layout = holder.lineHeadwayTV.getLayout();
            if (layout != null) {
                int lines = layout.getLineCount();
                if (lines > 0) {
                    int ellipsisCount = layout.getEllipsisCount(lines - 1);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // The whole adapter is one summary row; the intermediate stops live in the nested
        // RecyclerView.
        return 1;
    }

    /**
     * Looks up every view of layout_stops_info once, so binding does no findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView vehicleIV;
        private ImageView lineIV;
        private LinearLayout initialStopLayout;
        private TextView initialStopNameTV;
        private TextView lineNameTV;
        private TextView lineHeadwayTV;
        private RecyclerView stopsRV;
        private TextView departureTimeTV;
        private TextView lastStopNameTV;
        private TextView arrivalTimeTV;
        private TextView agencyTV;
        ConstraintLayout mainLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            vehicleIV = itemView.findViewById(R.id.vehicleIV);
            lineIV = itemView.findViewById(R.id.lineIV);
            initialStopLayout = itemView.findViewById(R.id.initialStopLayout);
            initialStopNameTV = itemView.findViewById(R.id.initialStopNameTV);
            lineNameTV = itemView.findViewById(R.id.lineNameTV);
            lineHeadwayTV = itemView.findViewById(R.id.lineHeadwayTV);
            stopsRV = itemView.findViewById(R.id.stopsRV);
            departureTimeTV = itemView.findViewById(R.id.departureTimeTV);
            lastStopNameTV = itemView.findViewById(R.id.lastStopNameTV);
            arrivalTimeTV = itemView.findViewById(R.id.arrivalTimeTV);
            mainLayout = itemView.findViewById(R.id.mainLayout);
            agencyTV = itemView.findViewById(R.id.agencyTV);
        }
    }

}
