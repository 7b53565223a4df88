/*
 * Draws a scheduled trip's details as a vertical timeline made of departure and arrival stops,
 * transfer notes and connection rows. getItemViewType maps each item's type to one of four
 * layouts, and onCreateViewHolder and onBindViewHolder must use the same numbering. A connection
 * row holds its own RecyclerView of intermediate stops and starts collapsed. Tapping its "get off"
 * label alternately inserts and removes those stops in a list shared with a
 * ScheduledLineStopsAdapter. The Context kept when holders are created serves binding, layout
 * managers and the arrow icons.
 */
package belnolor.belnolor.travels.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.Stop_DTO;
import belnolor.belnolor.travels.dto.ScheduledTripDetails_DTO;
import belnolor.belnolor.utils.MyCircleView;

public class ScheduledTicketDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<ScheduledTripDetails_DTO> mDataSet;
    /**
     * Set in onCreateViewHolder; the connection row's listener and click handler also read it
     * later, when they build layout managers and arrow drawables.
     */
    private Context context;

    public ScheduledTicketDetailsAdapter(List<ScheduledTripDetails_DTO> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        // Numbering follows getItemViewType: 0 is departure, 1 arrival, 2 transfer and 3
        // connection, and unknown values get the departure layout.
        switch (viewType) {
            default:
            case 0:
                return new DepartureViewHolder(LayoutInflater.from(context).inflate(R.layout.item_scheduled_detail_start, parent, false));
            case 1:
                return new ArrivalViewHolder(LayoutInflater.from(context).inflate(R.layout.item_scheduled_detail_end, parent, false));
            case 2:
                return new TransferViewHolder(LayoutInflater.from(context).inflate(R.layout.item_scheduled_detail_transfer, parent, false));
            case 3:
                return new ConnectionViewHolder(LayoutInflater.from(context).inflate(R.layout.item_scheduled_detail_connection, parent, false));

        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ScheduledTripDetails_DTO item = mDataSet.get(position);

        switch (getItemViewType(position)) {
            default:
            case 0:
                DepartureViewHolder departureViewHolder = (DepartureViewHolder) holder;
                departureViewHolder.timeTV.setText(item.getTime());
                departureViewHolder.stopNameTV.setText(item.getStopName());
                // The departure circle and the line below it take the line colour; the arrival row
                // colours the line above its circle instead.
                departureViewHolder.bottomLineView.setBackgroundColor(item.getLineColor());
                departureViewHolder.circleView.setCircleColor(item.getLineColor());
                break;

            case 1:
                ArrivalViewHolder arrivalViewHolder = (ArrivalViewHolder) holder;
                arrivalViewHolder.timeTV.setText(item.getTime());
                arrivalViewHolder.stopNameTV.setText(item.getStopName());
                arrivalViewHolder.topLineView.setBackgroundColor(item.getLineColor());
                arrivalViewHolder.circleView.setCircleColor(item.getLineColor());
                break;

            case 2:
                TransferViewHolder transferViewHolder = (TransferViewHolder) holder;
                transferViewHolder.transferTV.setText(item.getTransfer());
                break;

            case 3:
                ConnectionViewHolder connectionViewHolder = (ConnectionViewHolder) holder;
                connectionViewHolder.lineView.setBackgroundColor(item.getLineColor());
                connectionViewHolder.timeTV.setText(item.getTime());

                // adapterList starts empty, so each bind shows the connection collapsed. Expand
                // and collapse edit this list, and the stops adapter created below holds it by
                // reference.
                final List<Stop_DTO> stopsList = mDataSet.get(position).getStops();
                final List<Stop_DTO> adapterList = new ArrayList<>();

                ScheduledLineStopsAdapter.ExpandListener stopsListener = new ScheduledLineStopsAdapter.ExpandListener() {
                    @Override
                    public void expand(int position) {
                        // The stops go in at index 0, ahead of any other entries, and collapse
                        // later clears exactly that many from the front.
                        adapterList.addAll(0, stopsList);

                        // getAdapter() returns the stops adapter set at the end of this case. The
                        // listener runs only on a tap, after binding has finished, so the adapter
                        // is already set. A new vertical layout manager is installed on every
                        // toggle.
                        connectionViewHolder.stopsRV.getAdapter().notifyItemRangeChanged(0, stopsList.size());
                        LinearLayoutManager stopManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                        connectionViewHolder.stopsRV.setLayoutManager(stopManager);
                        connectionViewHolder.stopsRV.setHasFixedSize(true);

                    }

                    @Override
                    public void collapse(int position) {
                        int size = stopsList.size();

                        // Removes the first stopsList.size() entries, the block that expand
                        // inserted. An expand must have run first, or subList throws
                        // IndexOutOfBoundsException; the toggle in ConnectionViewHolder.bind keeps
                        // that order.
                        adapterList.subList(0, size).clear();

                        connectionViewHolder.stopsRV.getAdapter().notifyItemRangeRemoved(0, size);
                        LinearLayoutManager stopManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                        connectionViewHolder.stopsRV.setLayoutManager(stopManager);
                        connectionViewHolder.stopsRV.setHasFixedSize(true);
                    }
                };

                // With no intermediate stops there is nothing to expand, so the arrow icon and the
                // tap handler are cleared; this also clears them from a recycled holder that had
                // them.
                if (stopsList.size() == 0) {
                    connectionViewHolder.getOffTV.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                    connectionViewHolder.getOffTV.setOnClickListener(null);
                } else {
                    connectionViewHolder.bind(stopsListener, position);
                }


                connectionViewHolder.busTV.setText(mDataSet.get(position).getBus());
                // The bus and seats labels are hidden only when their text is exactly empty.
                connectionViewHolder.busTV.setVisibility(mDataSet.get(position).getBus().equals("") ? View.GONE : View.VISIBLE);
                connectionViewHolder.seatsTV.setText(mDataSet.get(position).getSeats());
                connectionViewHolder.seatsTV.setVisibility(mDataSet.get(position).getSeats().equals("") ? View.GONE : View.VISIBLE);
                // Counts one more than the intermediate stops: 3 stops in the list read as 4 with
                // the plural word, and an empty list reads as 1 with the singular.
                connectionViewHolder.getOffTV.setText(String.format(context.getString(R.string.get_off_in), stopsList.size() + 1, context.getString((stopsList.size() + 1) > 1 ? R.string.stops : R.string.stop).toLowerCase()));


                // A new adapter and a new list are made on every bind, so an expanded state never
                // carries over to a recycled holder.
                ScheduledLineStopsAdapter stopsAdapter = new ScheduledLineStopsAdapter(adapterList, false, stopsListener);
                connectionViewHolder.stopsRV.setAdapter(stopsAdapter);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Only ARRIVAL, TRANSFER and CONNECTION have their own numbers; any other type returns 0.
        switch (mDataSet.get(position).getType()) {
            default:
                return 0;
            case ARRIVAL:
                return 1;
            case TRANSFER:
                return 2;
            case CONNECTION:
                return 3;
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


    public class DepartureViewHolder extends RecyclerView.ViewHolder {

        TextView timeTV, stopNameTV;
        MyCircleView circleView;
        View bottomLineView;

        public DepartureViewHolder(@NonNull View itemView) {
            super(itemView);

            this.timeTV = itemView.findViewById(R.id.timeTV);
            this.circleView = itemView.findViewById(R.id.circleView);
            this.stopNameTV = itemView.findViewById(R.id.stopNameTV);
            this.bottomLineView = itemView.findViewById(R.id.bottomLineView);
        }
    }

    public class ArrivalViewHolder extends RecyclerView.ViewHolder {

        TextView timeTV, stopNameTV;
        View topLineView;
        MyCircleView circleView;

        public ArrivalViewHolder(@NonNull View itemView) {
            super(itemView);

            this.timeTV = itemView.findViewById(R.id.timeTV);
            this.circleView = itemView.findViewById(R.id.circleView);
            this.stopNameTV = itemView.findViewById(R.id.stopNameTV);
            this.topLineView = itemView.findViewById(R.id.topLineView);
        }
    }

    public class TransferViewHolder extends RecyclerView.ViewHolder {

        TextView transferTV;

        public TransferViewHolder(@NonNull View itemView) {
            super(itemView);

            this.transferTV = itemView.findViewById(R.id.tranferTV);
        }
    }

    public class ConnectionViewHolder extends RecyclerView.ViewHolder {

        TextView timeTV, busTV, seatsTV, getOffTV;
        View lineView;
        RecyclerView stopsRV;
        /**
         * True after an expand and false after a collapse; it decides which listener method the
         * next tap calls and which arrow is shown.
         */
        private boolean isExpandable = false;

        public ConnectionViewHolder(@NonNull View itemView) {
            super(itemView);

            this.timeTV = itemView.findViewById(R.id.timeTV);
            this.busTV = itemView.findViewById(R.id.busTV);
            this.seatsTV = itemView.findViewById(R.id.seatsTV);
            this.getOffTV = itemView.findViewById(R.id.getOffTV);
            this.lineView = itemView.findViewById(R.id.lineView);
            this.stopsRV = itemView.findViewById(R.id.stopsRV);
        }

        private void bind(final ScheduledLineStopsAdapter.ExpandListener listener, final int position) {
            // Reset on every bind to match the newly emptied stops list, so the first tap after
            // binding always expands.
            isExpandable = false;
            getOffTV.setOnClickListener(v -> {
                if (isExpandable) {
                    listener.collapse(position);
                    // After a collapse the arrow points down to offer expanding again; after an
                    // expand it points up.
                    getOffTV.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesCompat.getDrawable(context.getResources(), R.mipmap.arrow_down, null), null, null, null);
                } else {
                    listener.expand(position);
                    getOffTV.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesCompat.getDrawable(context.getResources(), R.mipmap.arrow_up, null), null, null, null);
                }

                isExpandable = !isExpandable;
            });
        }
    }
}
