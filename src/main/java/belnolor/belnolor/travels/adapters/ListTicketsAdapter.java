/*
 * Binds each scheduled ticket of one route leg into a row showing the departure and arrival stop
 * names, the departure time, the line colour, a passenger count and any service warnings. The
 * route and the transit-leg index are fixed at construction, and every row reads that same route
 * for its passenger count and warnings. Stop, time and line data come from the row's own ticket. A
 * row click builds an intent whose target activity depends on the first agency's name, and starts
 * it with the context captured in onCreateViewHolder.
 */
package belnolor.belnolor.travels.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import belnolor.belnolor.R;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.home.trip.TicketsActivity;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.travels.ScheduledTicketActivity;
import belnolor.belnolor.travels.dto.TicketDesc_DTO;
import belnolor.belnolor.utils.MyCircleView;

/**
 * Adapter for the list of scheduled tickets of a route.
 */
public class ListTicketsAdapter extends RecyclerView.Adapter<ListTicketsAdapter.ViewHolder> {

    /**
     * Intent extra key under which the clicked ticket's agency name is handed to the started
     * activity.
     */
    public static final String AGENCY_ROUTE = "agency";
    private List<TicketDesc_DTO> mDataSet;
    private ListItemClickListener listener;
    private Context context;
    private Route_DTO route;
    private Bundle extras;
    /**
     * Index into route.getTransitLegs() whose warnings are shown on every row; it must be within
     * that list's bounds or each bind throws.
     */
    private int transitLeg;

    public ListTicketsAdapter(List<TicketDesc_DTO> dataSet, int transitLeg, Route_DTO route, Context context,
                              ListItemClickListener listener) {
        this.mDataSet = dataSet;
        this.listener = listener;
        this.context = context;
        this.route = route;
        this.transitLeg = transitLeg;
    }

    @Override
    public ListTicketsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Replaces the constructor's context with the parent's, so later string, drawable and
        // colour lookups and startActivity use the RecyclerView's context.
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scheduled_ticket, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ListTicketsAdapter.ViewHolder holder, final int position) {
        final TicketDesc_DTO ticketDesc = mDataSet.get(position);

        // The pattern gives 24-hour hours and minutes, e.g. 14:05, in the device's default time
        // zone; a new formatter is built on each bind.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String departureTime = sdf.format(ticketDesc.getTransitDetails().getDepartureTime().getDate());
        // The arrival time is only written to the log below; the row displays the departure time
        // alone.
        String arrivalTime = sdf.format(ticketDesc.getTransitDetails().getArrivalTime().getDate());

        Log.d("DEPART", departureTime);
        Log.d("ARRIVAL", arrivalTime);

        holder.departureCircle.setText(ticketDesc.getTransitDetails().getDepartureStop().getName());
        holder.arrivalCircle.setText(ticketDesc.getTransitDetails().getArrivalStop().getName());
        holder.departureTime.setText(departureTime);

        // A colour of -1 means the line has none: both circles fall back to black and the whole
        // connecting-line layout is hidden instead of tinted.
        if (ticketDesc.getTransitDetails().getLine().getColor() != -1) {
            Log.d("COR", String.valueOf(ticketDesc.getTransitDetails().getLine().getColor()));
            holder.circleView.setCircleColor(ticketDesc.getTransitDetails().getLine().getColor());
            holder.bottomLineView.setBackgroundColor(ticketDesc.getTransitDetails().getLine().getColor());
            holder.circleView2.setCircleColor(ticketDesc.getTransitDetails().getLine().getColor());
        }
        else {
            holder.circleView.setCircleColor(Color.BLACK);
            holder.circleView2.setCircleColor(Color.BLACK);
            holder.bottomLineLayout.setVisibility(View.GONE);
        }

        // Number of passengers is the largest ticket list among the route's legs
        int listSize = 1;
        // The count starts at 1, so a missing map or lists of at most one entry read "1
        // passenger"; legs with 2 and 3 tickets give 3. Each map value is cast to a List, so every
        // value must be one.
        if (route.getLegsTickets() != null) {
            Iterator it = route.getLegsTickets().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry) it.next();
                if (((List<String>) pair.getValue()).size() > listSize) {
                    listSize = ((List<String>) pair.getValue()).size();
                }
            }
        }
        // The plural string is chosen only when the count exceeds 1. Both strings are lower-cased
        // before being joined to the number.
        holder.passengerTV.setText(String.format(Locale.getDefault(), "%d %s", listSize,
                listSize > 1 ? context.getString(R.string.passengers).toLowerCase() :
                        context.getString(R.string.passenger).toLowerCase()));

        // The handler ignores the position it receives and uses the ticketDesc captured for this
        // bind. The agency is the first agency of the ticket's line, so that list must not be
        // empty.
        holder.bind(position, p -> {
            final Intent intent;
            String agency = ticketDesc.getTransitDetails().getLine().getAgencies().get(0).getName();
            // Rows whose first agency name contains this fixed substring open TicketsActivity; all
            // others open ScheduledTicketActivity.
            if (agency.contains("Fertagus")) {
                intent = new Intent(context, TicketsActivity.class);
            }
            else{
                intent = new Intent(context, ScheduledTicketActivity.class);
            }
            intent.putExtra(TripDetailsActivity.EXTRA_ROUTE, "route.getJSONObject().toString()");
            intent.putExtra(AGENCY_ROUTE,agency);

            context.startActivity(intent);
        });

        // Warnings come from the adapter's route leg, not from the ticket, so every row shows the
        // same warning block.
        List<Notification_WS_DTO> warnings = route.getTransitLegs().get(transitLeg).getRecommendedTransitDetails().getAllWarnings();
        if (warnings.size() > 0) {
            holder.serviceWarnLayout.setVisibility(View.VISIBLE);

            // A single warning shows its message, with its effect text as the title. Several
            // warnings show a generic title and hide the message view.
            if (warnings.size() == 1) {
                holder.warnMsgTV.setVisibility(View.VISIBLE);
                holder.warnMsgTV.setText(warnings.get(0).getMessage());
                holder.warnTitleTV.setText(warnings.get(0).getEffect().getString(context));
            } else {
                holder.warnMsgTV.setVisibility(View.GONE);
                holder.warnTitleTV.setText(context.getString(R.string.service_alterations_title));
            }

            // The icon and title colour follow the strongest level: YELLOW gives the warning
            // triangle and colour, RED gives the red triangle and danger colour, and any other
            // level gives the info icon and colour.
            RealtimeWarning_DTO.Level strongestLevel = RealtimeUtils.getStrongestLevel(warnings);

            holder.warnTitleTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context,
                    strongestLevel == RealtimeWarning_DTO.Level.YELLOW ? R.mipmap.ic_alert_triangle_realtime :
                            (strongestLevel == RealtimeWarning_DTO.Level.RED ? R.mipmap.ic_alert_triangle_red_realtime : R.mipmap.ic_info_realtime)
            ), null, null, null);

            holder.warnTitleTV.setTextColor(ContextCompat.getColor(context,
                    strongestLevel == RealtimeWarning_DTO.Level.YELLOW ? R.color.warning_500_default :
                            (strongestLevel == RealtimeWarning_DTO.Level.RED ? R.color.danger_500_default : R.color.info_500_default)));
        } else {
            holder.serviceWarnLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView ticketTV;
        TextView departureCircle;
        TextView arrivalCircle;
        TextView passengerTV;
        TextView departureTime;
        public MyCircleView circleView;
        public View bottomLineView;
        public MyCircleView circleView2;
        public LinearLayout bottomLineLayout;

        FrameLayout serviceWarnLayout;
        TextView warnTitleTV;
        TextView warnMsgTV;

        public ViewHolder(View view) {
            super(view);

            passengerTV = view.findViewById(R.id.passengerTV);
            departureCircle = view.findViewById(R.id.departureCircle);
            arrivalCircle = view.findViewById(R.id.arrivalCircle);
            departureTime = view.findViewById(R.id.departureTV);
            circleView = view.findViewById(R.id.circleView);
            bottomLineView = view.findViewById(R.id.bottomLineView);
            bottomLineLayout = view.findViewById(R.id.bottomLineLayout);
            circleView2 = view.findViewById(R.id.circleView2);

            ticketTV = view.findViewById(R.id.ticketTV);
            TextView separatorTV = view.findViewById(R.id.separatorTV);
            // The separator is hidden once, when the holder is created, and nothing here shows it
            // again.
            separatorTV.setVisibility(View.GONE);

            serviceWarnLayout = view.findViewById(R.id.serviceWarnLayout);
            warnMsgTV = view.findViewById(R.id.warnMsgTV);
            warnTitleTV = view.findViewById(R.id.warnTitleTV);
        }

        /**
         * Replaces the row's click listener on every bind, so a recycled row reports the position
         * it was last bound to.
         */
        public void bind(final int listPosition, final ListItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onClick(listPosition));
        }
    }
}
