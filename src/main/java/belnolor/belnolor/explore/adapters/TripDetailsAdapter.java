/*
 * Renders a trip itinerary as a list of departure stops, arrival stops, connection rows and
 * separators, with lines and circles tinted in each item's line color. getItemViewType turns each
 * item's type into an integer code, and onCreateViewHolder inflates the layout for that code.
 * onBindViewHolder switches on the same code, so each cast matches the holder that was created. A
 * new row kind needs all three switches extended together.
 */
package belnolor.belnolor.explore.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.dtos.TripDetailsDTO;
import belnolor.belnolor.utils.MyCircleView;

public class TripDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Public and held by reference, so outside code can change the list, but RecyclerView only
     * redraws when it is notified.
     */
    public List<TripDetailsDTO> mDataSet;
    private Context context;
    private String TAG = "TripDetailsAdapter";


    /**
     * Holds the line view above the stop, which is tinted in the item's line color along with the
     * circle.
     */
    public class ArrivalViewHolder extends RecyclerView.ViewHolder {
        MyCircleView circleView;
        TextView stopNameTV;
        View topLineView;

        public ArrivalViewHolder(View v) {
            super(v);
            circleView = v.findViewById(R.id.circleView);
            stopNameTV = v.findViewById(R.id.stopNameTV);
            topLineView = v.findViewById(R.id.topLineView);
        }
    }

    public class DepartureViewHolder extends RecyclerView.ViewHolder {
        MyCircleView circleView;
        TextView stopNameTV;
        View bottomLineView;

        public DepartureViewHolder(View v) {
            super(v);
            circleView = v.findViewById(R.id.circleView);
            stopNameTV = v.findViewById(R.id.stopNameTV);
            bottomLineView = v.findViewById(R.id.bottomLineView);
        }
    }

    public class ConnectionViewHolder extends RecyclerView.ViewHolder {
        TextView connectionTV;
        View lineView;

        public ConnectionViewHolder(View v) {
            super(v);
            connectionTV = v.findViewById(R.id.connectionTV);
            lineView = v.findViewById(R.id.lineView);
        }
    }

    public class SeparatorViewHolder extends RecyclerView.ViewHolder {

        public SeparatorViewHolder(View v) {
            super(v);
        }
    }

    public TripDetailsAdapter(List<TripDetailsDTO> details) {
        this.mDataSet = details;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        // Code 1 is an arrival, 2 a separator and 3 a connection; any other code, including the 0
        // from getItemViewType, gets the departure layout.
        switch (viewType) {
            case 1:
                return new ArrivalViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_explore_trip_detail_end, parent, false));

            case 2:
                return new SeparatorViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_explore_trip_detail_separator, parent, false));

            case 3:
                return new ConnectionViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_explore_trip_detail_connection, parent, false));

            default:
                return new DepartureViewHolder(LayoutInflater.from(context)
                        .inflate(R.layout.item_explore_trip_detail_start, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TripDetailsDTO item = mDataSet.get(position);

        // This switches on the type code rather than the holder class; the two agree because
        // RecyclerView created this holder for the same code.
        switch (getItemViewType(position)) {
            case 1:
                ((ArrivalViewHolder)holder).stopNameTV.setText(item.getStopName());
                ((ArrivalViewHolder)holder).topLineView.setBackgroundColor(item.getLineColor());
                ((ArrivalViewHolder)holder).circleView.setCircleColor(item.getLineColor());
                break;

            case 3:
                ((ConnectionViewHolder)holder).lineView.setBackgroundColor(item.getLineColor());
                ((ConnectionViewHolder)holder).connectionTV.setVisibility(View.VISIBLE);
                ((ConnectionViewHolder)holder).connectionTV.setText(item.getConnection());
                // The else branch clears the drawable so a recycled connection row does not keep
                // the grey round-arrows icon from a circular one.
                if(item.isCircular()){
                    ((ConnectionViewHolder)holder).connectionTV.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesCompat.getDrawable(context.getResources(), R.mipmap.ic_round_arrows_grey, null), null, null, null);
                } else {
                    ((ConnectionViewHolder)holder).connectionTV.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                }
                break;


            // Separators carry no data to bind.
            case 2:
                break;

            // Departure rows tint the line below the stop and the circle with the same color.
            default:
                ((DepartureViewHolder)holder).stopNameTV.setText(item.getStopName());
                ((DepartureViewHolder)holder).bottomLineView.setBackgroundColor(item.getLineColor());
                ((DepartureViewHolder)holder).circleView.setCircleColor(item.getLineColor());
        }
    }

    @Override
    public int getItemCount()
    {
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any type not listed here falls through to 0 and is drawn as a departure stop.
        switch (mDataSet.get(position).getType()) {
            case SEPARATOR:
                return 2;

            case CONNECTION:
                return 3;

            case ARRIVAL:
                return 1;

            default:
                return 0;
        }
    }
}
