/*
 * Shows one card per ticket of a scheduled route: from and to stops, departure and arrival times
 * in each time's own zone, line colors, a passenger count, and realtime service warnings.
 * onCreateViewHolder captures the context that bind later uses for strings, colors and intents.
 * onBindViewHolder fills a card from the ticket at that position plus the shared route, and
 * ViewHolder.bind forwards taps on the card to the listener with that position. Tapping the
 * warning area opens a single-alert screen for one warning, or an alert list screen for several.
 */
package belnolor.belnolor.travels.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.realtime.ServiceAlertActivity;
import belnolor.belnolor.realtime.ServiceAlertsActivity;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.travels.dto.TicketDesc_DTO;
import belnolor.belnolor.utils.MyCircleView;

public class ScheduledTicketsAdapter extends RecyclerView.Adapter<ScheduledTicketsAdapter.ViewHolder> {
    private List<TicketDesc_DTO> mDataSet;
    private ListItemClickListener listener;
    /**
     * Shared by every card and read only to count passengers, so each card shows the same count.
     */
    private Route_DTO route;
    private Context context;

    public ScheduledTicketsAdapter(List<TicketDesc_DTO> mDataSet, Route_DTO route, ListItemClickListener listener) {

        this.mDataSet = mDataSet;
        this.listener = listener;
        this.route = route;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        context = viewGroup.getContext();

        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_scheduled_ticket,
                        viewGroup,
                        false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int i) {

        TicketDesc_DTO ticketInfo = mDataSet.get(i);

        // No locale is given, so the default one applies. The time zone is set before each format
        // call because departure and arrival may differ.
        final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        // Departure
        sdf.setTimeZone(TimeZone.getTimeZone(ticketInfo.getTransitDetails().getDepartureTime().getTimezone()));

        String departureTime = sdf.format(ticketInfo.getTransitDetails().getDepartureTime().getDateWithTz());

        // Arrival
        sdf.setTimeZone(TimeZone.getTimeZone(ticketInfo.getTransitDetails().getArrivalTime().getTimezone()));

        String arrivalTime = sdf.format(ticketInfo.getTransitDetails().getArrivalTime().getDateWithTz());

        viewHolder.departureCircle.setText(ticketInfo.getFare().getFromStop());
        viewHolder.arrivalCircle.setText(ticketInfo.getFare().getToStop());

        viewHolder.departureTime.setText(departureTime);
        viewHolder.arrivalTime.setText(arrivalTime);

        // The cast requires the layout to give realtimeIV an AnimationDrawable. Starting it is
        // posted to the view's message queue rather than run during the bind.
        AnimationDrawable realtimeAnim = ((AnimationDrawable)viewHolder.realtimeIV.getDrawable());
        viewHolder.realtimeIV.post(() -> realtimeAnim.start());

        // The strike-through flag is ORed into the existing flags so other paint flags stay set,
        // and repeating it on rebinds has no further effect.
        viewHolder.delayTV.setPaintFlags(viewHolder.delayTV.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

        // The colors on each card are those of the ticket at position i.
        if (ticketInfo.getTransitDetails().getLine().getColor() != -1) {
            viewHolder.circleView.setCircleColor(ticketInfo.getTransitDetails().getLine().getColor());
            viewHolder.bottomLineView.setBackgroundColor(ticketInfo.getTransitDetails().getLine().getColor());
            viewHolder.circleView2.setCircleColor(ticketInfo.getTransitDetails().getLine().getColor());
            // The bottom line appears only when the line has a color; -1 hides it and draws both
            // circles in black.
            viewHolder.bottomLineLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.circleView.setCircleColor(Color.BLACK);
            viewHolder.circleView2.setCircleColor(Color.BLACK);
            viewHolder.bottomLineLayout.setVisibility(View.GONE);
        }

        int passengers = 0;

        // Passengers are counted on the first leg with fares, ignoring special luggage
        for (int j=0; j<route.getLegs().size(); j++) {
            // Only the first leg that has recommended transit details with at least one fare is
            // counted, and the break stops the loop there.
            RouteLeg_DTO leg = route.getLegs().get(j);

            // Example: fares for two adults and one special luggage item give 2 passengers.
            if (leg.getRecommendedTransitDetails() != null && leg.getRecommendedTransitDetails().getFares().size() > 0) {

                for (Fare_DTO fare : leg.getRecommendedTransitDetails().getFares()) {
                    if (!fare.isSpecialLuggage()) {
                        passengers++;
                    }
                }

                break;
            }
        }

        // Counts of 0 or 1 use the singular word, and anything above 1 uses the plural.
        viewHolder.passengerTV.setText(String.format(Locale.getDefault(), "%d %s", passengers, context.getString(passengers > 1 ? R.string.passengers : R.string.passenger)));

        viewHolder.bind(i, listener);

        // The click listener below captures this same list, so a tap acts on the warnings that
        // were bound here.
        List<Notification_WS_DTO> warnings = mDataSet.get(i).getTransitDetails().getAllWarnings();

        if (warnings.size() > 0) {
            viewHolder.serviceWarnLayout.setVisibility(View.VISIBLE);

            // One warning shows its message and its effect as the title. Several warnings hide the
            // message and use a generic title.
            if (warnings.size() == 1) {
                viewHolder.warnMsgTV.setVisibility(View.VISIBLE);
                viewHolder.warnMsgTV.setText(warnings.get(0).getMessage());

                viewHolder.warnTitleTV.setText(warnings.get(0).getEffect().getString(context));

            } else {
                viewHolder.warnMsgTV.setVisibility(View.GONE);

                viewHolder.warnTitleTV.setText(context.getString(R.string.service_alterations_title));

            }

            // The strongest level picks both the icon and the color: YELLOW gives the warning
            // style, RED gives danger, and any other level gives info.
            RealtimeWarning_DTO.Level warningLevel = RealtimeUtils.getStrongestLevel(warnings);

            viewHolder.warnTitleTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, warningLevel == RealtimeWarning_DTO.Level.YELLOW ? R.mipmap.ic_alert_triangle_realtime : warningLevel == RealtimeWarning_DTO.Level.RED ? R.mipmap.ic_alert_triangle_red_realtime : R.mipmap.ic_info_realtime), null, null, null);

            viewHolder.warnTitleTV.setTextColor(ContextCompat.getColor(context, warningLevel == RealtimeWarning_DTO.Level.YELLOW ? R.color.warning_500_default : warningLevel == RealtimeWarning_DTO.Level.RED ? R.color.danger_500_default : R.color.info_500_default));

        } else {
            viewHolder.serviceWarnLayout.setVisibility(View.GONE);
        }

        // The listener is set whatever the warning count; with no warnings the area is hidden, so
        // it cannot be tapped.
        viewHolder.serviceWarnLayout.setOnClickListener((v) -> {
            Intent intent;
            if (warnings.size() == 1) {
                intent = new Intent(context, ServiceAlertActivity.class);
                // The single alert is handed over as a JSON string.
                intent.putExtra(ServiceAlertActivity.REALTIME_ALERT_EXTRA, warnings.get(0).getJSONObject().toString());
            } else {
                intent = new Intent(context, ServiceAlertsActivity.class);
                // The card's adapter position is sent as the leg index, and the extra marks that
                // the screen is not opened from a live trip.
                intent.putExtra(ServiceAlertsActivity.EXTRA_LEG_INDEX, i);
                intent.putExtra(ServiceAlertsActivity.FROM_LIVE_TRIP, false);
            }

            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public MyCircleView circleView;
        public View bottomLineView;
        public LinearLayout bottomLineLayout;
        public MyCircleView circleView2;
        TextView departureCircle;
        TextView departureTime;
        TextView arrivalCircle;
        TextView arrivalTime;
        TextView passengerTV;

        ImageView realtimeIV;
        TextView delayTV;

        FrameLayout serviceWarnLayout;
        TextView warnTitleTV;
        TextView warnMsgTV;

        public ViewHolder(View v) {
            super(v);

            passengerTV = v.findViewById(R.id.passengerTV);
            departureCircle = v.findViewById(R.id.departureCircle);
            arrivalCircle = v.findViewById(R.id.arrivalCircle);
            departureTime = v.findViewById(R.id.departureTV);
            arrivalTime = v.findViewById(R.id.arrivalTV);
            circleView = v.findViewById(R.id.circleView);
            bottomLineView = v.findViewById(R.id.bottomLineView);
            bottomLineLayout = v.findViewById(R.id.bottomLineLayout);
            circleView2 = v.findViewById(R.id.circleView2);
            realtimeIV = v.findViewById(R.id.realtimeIV);
            delayTV = v.findViewById(R.id.delayTV);
            serviceWarnLayout = v.findViewById(R.id.serviceWarnLayout);
            warnMsgTV = v.findViewById(R.id.warnMsgTV);
            warnTitleTV = v.findViewById(R.id.warnTitleTV);
        }

        /**
         * The index is fixed when bound, and each rebind replaces the previous listener.
         */
        public void bind(final int index, final ListItemClickListener itemClickListener) {
            itemView.setOnClickListener(v -> itemClickListener.onClick(index));
        }
    }
}
