/*
 * Renders the legs of a scheduled trip as a RecyclerView that mixes transit cards and transfer
 * rows. getItemViewType maps each leg to 1 for TRANSFER and 0 for anything else.
 * onCreateViewHolder inflates the layout for that code, and onBindViewHolder casts the holder back
 * using the same code. A transit bind formats departure and arrival times, each in its own time
 * zone, shows bus and seat rows only when they have values, and builds a nested list of
 * intermediate stops. A tap on the stop count shows or hides that list through ExpandListener. The
 * context field is taken from the parent in onCreateViewHolder, so it is set before any bind reads
 * it.
 */
package belnolor.belnolor.travels.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.Stop_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.travels.dto.ScheduledTripLegDetails_DTO;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class ScheduledTicketTripDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list is kept as passed, and getItemCount and every bind read it directly, so any change
     * to it needs a matching RecyclerView notify call.
     */
    private List<ScheduledTripLegDetails_DTO> mDataSet;
    /**
     * Captured from the parent when a holder is created; bind uses it for strings and layout
     * inflation details.
     */
    private Context context;

    public ScheduledTicketTripDetailsAdapter(List<ScheduledTripLegDetails_DTO> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        // These codes must agree with getItemViewType: 1 inflates a transfer row, and any other
        // value inflates a transit card.
        switch (viewType) {

            case 1:
                return new TransferViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_ticket_transfer,
                                parent,
                                false));

            default:
                return new TransitViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_ticket_transit,
                                parent,
                                false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The casts below depend on this code matching the holder type that onCreateViewHolder
        // created for it.
        int itemViewType = getItemViewType(position);

        switch (itemViewType) {

            case 0:

                TransitViewHolder transitViewHolder = (TransitViewHolder) holder;

                RouteTransitDetails_DTO transitDetails = mDataSet.get(position).getTransitDetails();

                Fare_DTO fare = mDataSet.get(position).getFare();

                // Only these seven vehicle types set an icon; any other type leaves vehicleIV as
                // it was.
                switch (transitDetails.getLine().getVehicle().getType()) {
                    case TRAIN:
                        transitViewHolder.vehicleIV.setImageResource(R.mipmap.train_eva_purple);
                        break;
                    case BUS:
                        transitViewHolder.vehicleIV.setImageResource(R.mipmap.bus_eva_purple);
                        break;
                    case CAR:
                        transitViewHolder.vehicleIV.setImageResource(R.mipmap.car_eva_purple);
                        break;
                    case TRAM:
                        transitViewHolder.vehicleIV.setImageResource(R.mipmap.tram_eva_purple);
                        break;
                    case FERRY:
                        transitViewHolder.vehicleIV.setImageResource(R.mipmap.ferry_eva_purple);
                        break;
                    case SUBWAY:
                        transitViewHolder.vehicleIV.setImageResource(R.mipmap.metro_eva_purple);
                        break;
                    case FUNICULAR:
                        transitViewHolder.vehicleIV.setImageResource(R.mipmap.funicular_eva_purple);
                        break;
                }

                // One formatter serves both times, so its time zone must be reset right before
                // each format call, because departure and arrival can carry different zones.
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());

                // Departure
                sdf.setTimeZone(TimeZone.getTimeZone(transitDetails.getDepartureTime().getTimezone()));

                transitViewHolder.initialStopNameTV.setText(transitDetails.getDepartureStop().getName());
                transitViewHolder.departureTimeTV.setText(sdf.format(transitDetails.getDepartureTime().getDateWithTz()));

                // Arrival
                transitViewHolder.lastStopNameTV.setText(transitDetails.getArrivalStop().getName());
                // Switches to the arrival's zone before formatting, so the arrival shows the local
                // clock time where the leg ends.
                sdf.setTimeZone(TimeZone.getTimeZone(transitDetails.getArrivalTime().getTimezone()));
                transitViewHolder.arrivalTimeTV.setText(sdf.format(transitDetails.getArrivalTime().getDateWithTz()));

                // A bus number of -1 means there is none, and the row is hidden.
                if (fare.getBusNumber() != -1) {
                    transitViewHolder.busTV.setVisibility(View.VISIBLE);
                    transitViewHolder.busTV.setText(String.format(Locale.getDefault(), "%s: %d", context.getString(R.string.bus), fare.getBusNumber()));
                } else {
                    transitViewHolder.busTV.setVisibility(View.GONE);

                }

                // A single seat string takes priority, and the first entry of the seats list is
                // the fallback; "0" in either counts as no seat. Example: seat null and seats
                // ["12","13"] shows the seat label followed by 12.
                if (fare.getSeat() != null && !fare.getSeat().equals("0")) {
                    transitViewHolder.seatsTV.setVisibility(View.VISIBLE);
                    transitViewHolder.seatsTV.setText(String.format(Locale.getDefault(), "%s: %s", context.getString(R.string.seat), fare.getSeat()));

                } else if (fare.getSeats() != null && fare.getSeats().size() > 0 && !fare.getSeats().get(0).equals("0")) {
                    transitViewHolder.seatsTV.setVisibility(View.VISIBLE);

                    transitViewHolder.seatsTV.setText(String.format(Locale.getDefault(), "%s: %s", context.getString(R.string.seat), fare.getSeats().get(0)));
                } else {
                    transitViewHolder.seatsTV.setVisibility(View.GONE);

                }


                // A fresh list on every bind keeps each card's nested adapter from sharing data
                // with another row.
                final List<Stop_DTO> stopsDataSet = new ArrayList<>();

                // Intermediate stops only, without the first and last one
                for (int j=1; j<transitDetails.getUsedStops().size()-1; j++) {
                    // The loop skips the first and last used stops, so 5 used stops give indices 1
                    // to 3, which is 3 intermediate stops, each drawn in the line's color.
                    RouteStop_DTO r = transitDetails.getUsedStops().get(j);
                    Stop_DTO stop = new Stop_DTO(r.getName(), transitDetails.getLine().getColor(), false, false, false, false, null);
                    stopsDataSet.add(stop);
                }

                // With no intermediate stops, the arrow is cleared and the click listener removed,
                // so a recycled holder cannot toggle an empty list.
                if (stopsDataSet.size() == 0) {
                    transitViewHolder.arrowIV.setImageDrawable(null);
                    transitViewHolder.numStopsTV.setOnClickListener(null);
                } else {
                    // bind resets the holder to collapsed, which matches the stop list being
                    // hidden further down in this same bind.
                    transitViewHolder.bind(new ExpandListener() {
                        @Override
                        public void expand(int position) {
                            transitViewHolder.stopsRV.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void collapse(int position) {
                            transitViewHolder.stopsRV.setVisibility(View.GONE);

                        }
                    }, position);
                }

                // The count adds one for the stop where the rider gets off: 3 intermediate stops
                // give 4 with the plural word, and 0 give 1 with the singular word.
                transitViewHolder.numStopsTV.setText(String.format(context.getString(R.string.get_off_in), stopsDataSet.size()+1, stopsDataSet.size()+1 > 1 ? context.getString(R.string.stops).toLowerCase() : context.getString(R.string.stop).toLowerCase()));



                // A new nested adapter and layout manager are created on every bind and replace
                // those of the previous row that used this holder.
                ScheduledLineStopsAdapter lineStopsAdapter = new ScheduledLineStopsAdapter(stopsDataSet, false, null);
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context,
                        LinearLayoutManager.VERTICAL,
                        false);

                // Hidden on each bind so that a recycled holder always starts with its stop list
                // collapsed.
                transitViewHolder.stopsRV.setVisibility(View.GONE);
                transitViewHolder.stopsRV.setLayoutManager(linearLayoutManager);
                transitViewHolder.stopsRV.setHasFixedSize(true);

                transitViewHolder.stopsRV.setAdapter(lineStopsAdapter);

                // The short name is used unless it is null or the literal text "null"; otherwise
                // the full line name is shown.
                transitViewHolder.lineNameTV.setText(transitDetails.getLine().getShortName() != null && !transitDetails.getLine().getShortName().equals("null") ?
                        transitDetails.getLine().getShortName() : transitDetails.getLine().getName());

                Utils.assignLineColor(transitViewHolder.lineIV, transitDetails.getLine().getColor(), context);

                // A color of -1 means the line has none, so a default background with black text
                // is used; otherwise the line supplies both the color and the text color.
                if (transitDetails.getLine().getColor() == -1) {
                    Utils.assignLineColorNew(-1, transitViewHolder.lineNameTV, context);
                    transitViewHolder.lineNameTV.setTextColor(Color.BLACK);
                } else {
                    Utils.assignLineColorNew(transitDetails.getLine().getColor(), transitViewHolder.lineNameTV, context);
                    transitViewHolder.lineNameTV.setTextColor(transitDetails.getLine().getTextColor());
                }

                transitViewHolder.lineHeadwayTV.setText(transitDetails.getHeadsign());

                // Runs after the headsign text is set, because the check measures that text's
                // layout.
                transitViewHolder.checkHeadwayWidth();

                // The time between departure and arrival, in milliseconds, is converted to whole
                // seconds, with truncation. Example: 10:00 to 10:45 is 2,700,000 ms, which gives
                // 2700 s.
                transitViewHolder.durationTV.setText(TimeUtils.getLegDurationTimeString(TimeUnit.SECONDS.convert(transitDetails.getArrivalTime().getDateWithTz().getTime()
                        - transitDetails.getDepartureTime().getDateWithTz().getTime(), TimeUnit.MILLISECONDS)));

                break;
            case 1:

                TransferViewHolder transferViewHolder = (TransferViewHolder) holder;

                // A transfer row shows only the leg's transfer time string.
                transferViewHolder.transferTimeTV.setText(mDataSet.get(position).getTransferTime());


                break;
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // TRANSFER maps to 1, and every other leg type maps to 0, the transit card.
        switch (mDataSet.get(position).getType()) {
            case TRANSFER:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Holds the views of one transit leg, plus whether its stop list is currently expanded.
     */
    public static class TransitViewHolder extends RecyclerView.ViewHolder {
        public ImageView vehicleIV;
        public ImageView lineIV;
        public TextView initialStopNameTV;
        public TextView lineNameTV;
        public TextView lineHeadwayTV;
        public TextView busTV;
        public TextView seatsTV;
        public ImageView arrowIV;
        public TextView numStopsTV;
        public RecyclerView stopsRV;
        public TextView departureTimeTV;
        public TextView durationTV;
        public TextView lastStopNameTV;
        public TextView arrivalTimeTV;
        ConstraintLayout mainLayout;

        /**
         * Whether the nested stop list is shown. bind resets it, and each tap flips it.
         */
        private boolean expanded = false;

        public TransitViewHolder(View v) {
            super(v);

            vehicleIV = v.findViewById(R.id.vehicleIV);
            lineIV = v.findViewById(R.id.lineIV);
            initialStopNameTV = v.findViewById(R.id.initialStopNameTV);
            lineNameTV = v.findViewById(R.id.lineNameTV);
            lineHeadwayTV = v.findViewById(R.id.lineHeadwayTV);
            busTV = v.findViewById(R.id.busTV);
            seatsTV = v.findViewById(R.id.seatsTV);
            arrowIV = v.findViewById(R.id.arrowIV);
            numStopsTV = v.findViewById(R.id.numStopsTV);
            stopsRV = v.findViewById(R.id.stopsRV);
            departureTimeTV = v.findViewById(R.id.departureTimeTV);
            durationTV = v.findViewById(R.id.durationTV);
            lastStopNameTV = v.findViewById(R.id.lastStopNameTV);
            arrivalTimeTV = v.findViewById(R.id.arrivalTimeTV);
            mainLayout = v.findViewById(R.id.mainLayout);
        }

        /**
         * Resets the state to collapsed and replaces any earlier click listener. index is passed
         * through to the listener callbacks unchanged.
         */
        public void bind(final ExpandListener expandListener, final int index) {
            expanded = false;
            numStopsTV.setOnClickListener(v -> {
                if (expanded) {
                    expandListener.collapse(index);
                    arrowIV.setImageResource(R.mipmap.arrow_down_eva);

                } else {
                    expandListener.expand(index);
                    arrowIV.setImageResource(R.mipmap.arrow_up_eva);
                }

                // The flag flips after the callback runs, so the first tap expands the list and
                // shows the up arrow, and the second tap collapses it.
                expanded = !expanded;
            });
        }

        // Moves the headsign below the line name when it gets ellipsized
        void checkHeadwayWidth() {

            // Posted so the check runs after the view has been laid out; getLayout returns null
            // before that, which the null check covers.
            lineHeadwayTV.post(() -> {
                Layout layout = lineHeadwayTV.getLayout();
                if(layout != null){
                    int lines = layout.getLineCount();
                    // Only the last line is tested, because that is where a TextView places its
                    // ellipsis when text is cut.
                    if(lines > 0)
                        if(layout.getEllipsisCount(lines-1) > 0){

                            // Copies the current constraints, moves the headsign's top to 5 dp
                            // below the line name, aligns its start with the initial stop name,
                            // and animates the change through TransitionManager.
                            ConstraintSet constraintSet = new ConstraintSet();
                            constraintSet.clone(mainLayout);
                            constraintSet.clear(lineHeadwayTV.getId(), ConstraintSet.TOP);
                            constraintSet.clear(lineHeadwayTV.getId(), ConstraintSet.START);
                            constraintSet.connect(lineHeadwayTV.getId(), ConstraintSet.TOP, lineNameTV.getId(), ConstraintSet.BOTTOM, (int) Utils.convertDpToPixel(5));
                            constraintSet.connect(lineHeadwayTV.getId(), ConstraintSet.START, initialStopNameTV.getId(), ConstraintSet.START);
                            TransitionManager.beginDelayedTransition(mainLayout);
                            constraintSet.applyTo(mainLayout);
                            mainLayout.requestLayout();

                        }
                }
            });

        }

    }

    /**
     * Holds the single text view of a transfer row.
     */
    public static class TransferViewHolder extends RecyclerView.ViewHolder {
        TextView transferTimeTV;
        public TransferViewHolder(View v) {
            super(v);

            transferTimeTV = v.findViewById(R.id.transferTimeTV);
        }
    }

    /**
     * Callbacks for showing and hiding a transit card's stop list; position is the index given to
     * bind.
     */
    public interface ExpandListener {
        void expand(int position);
        void collapse(int position);
    }

}
