/*
 * A RecyclerView adapter that draws a trip's timeline as rows of four kinds: departure, arrival,
 * transfer and connection. getItemViewType turns each TripDetailsDTO's Type into an int code.
 * onCreateViewHolder uses that code to inflate one of four layouts, and onBindViewHolder uses the
 * same code to choose which holder cast and which fields to fill. The adapter keeps the list it is
 * given by reference, so a caller can edit that list and call the notify methods to update the
 * rows, which is what TripDetailsLegAdapter does when it expands or collapses a card.
 */
package belnolor.belnolor.home.trip.buyLongRoute.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.TripDetailsDTO;
import belnolor.belnolor.utils.MyCircleView;

public class TripDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private String TAG = "TripDetailsAdapter";
    private Context context;

    private List<TripDetailsDTO> mDataset;


    // Provide a suitable constructor (depends on the kind of dataset)
    public TripDetailsAdapter(List<TripDetailsDTO> myDataset) {
        // The list is stored, not copied, so later edits by the owner followed by notify calls
        // change what this adapter shows.
        mDataset = myDataset;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // The context is taken from the parent on each inflation and is used here only to get a
        // LayoutInflater.
        context = parent.getContext();
        // The cases must match the codes from getItemViewType: 1 is arrival, 2 is transfer, 3 is
        // connection, and 0 or any other value inflates the departure layout.
        switch(viewType){
            case 1: return new ArrivalViewHolder(LayoutInflater.from(context).inflate(R.layout.item_trip_detail_end, parent, false));
            case 2: return new TransferViewHolder(LayoutInflater.from(context).inflate(R.layout.item_trip_detail_transfer, parent, false));
            case 3: return new ConnectionViewHolder(LayoutInflater.from(context).inflate(R.layout.item_trip_detail_connection, parent, false));
            case 0:
            default: return new DepartureViewHolder(LayoutInflater.from(context).inflate(R.layout.item_trip_detail_start, parent, false));
        }

    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Get element from your dataset at this position
        // - replace the contents of the view with that element
        TripDetailsDTO elem = mDataset.get(position);

        // The type is looked up again from the element, so each case casts the holder to the class
        // that onCreateViewHolder made for that same code.
        switch(getItemViewType(position)){
            case 0:
                DepartureViewHolder departureVH = (DepartureViewHolder)holder;
                departureVH.timeTV.setText(elem.getTime());
                departureVH.stopNameTV.setText(elem.getStopName());
                // A departure row colours the segment below its circle and an arrival row colours
                // the one above, so the line drawn between stops has the leg's colour.
                departureVH.bottomLineView.setBackgroundColor(elem.getLineColor());
                departureVH.circleView.setCircleColor(elem.getLineColor());
                break;
            case 1:
                ArrivalViewHolder arrivalVH = (ArrivalViewHolder)holder;
                arrivalVH.timeTV.setText(elem.getTime());
                arrivalVH.stopNameTV.setText(elem.getStopName());
                arrivalVH.topLineView.setBackgroundColor(elem.getLineColor());
                arrivalVH.circleView.setCircleColor(elem.getLineColor());
                break;
            case 2:
                TransferViewHolder transferVH = (TransferViewHolder)holder;
                // A transfer row shows only its text; its time, stop name and colour are not used.
                transferVH.transferTV.setText(elem.getTransfer());
                break;
            case 3:
                ConnectionViewHolder connectionVH = (ConnectionViewHolder)holder;
                connectionVH.lineView.setBackgroundColor(elem.getLineColor());
                connectionVH.timeTV.setText(elem.getTime());
                // An empty transfer string hides the label, so a connection row shows only its
                // duration; getTransfer must not return null here, because equals is called on it.
                connectionVH.transferTV.setVisibility(elem.getTransfer().equals("") ? View.GONE : View.VISIBLE);
                connectionVH.transferTV.setText(elem.getTransfer());
                break;
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {
        // default sits with DEPARTURE, so any type not listed here is drawn as a departure row.
        switch(mDataset.get(position).getType()){
            default:
            case DEPARTURE:
                return 0;
            case ARRIVAL:
                return 1;
            case TRANSFER:
                return 2;
            case CONNECTION:
                return 3;
        }
    }


    public class DepartureViewHolder extends RecyclerView.ViewHolder {
        TextView timeTV;
        MyCircleView circleView;
        TextView stopNameTV;
        View bottomLineView;

        public DepartureViewHolder(View itemView) {
            super(itemView);
            timeTV = itemView.findViewById(R.id.timeTV);
            circleView = itemView.findViewById(R.id.circleView);
            stopNameTV = itemView.findViewById(R.id.stopNameTV);
            bottomLineView = itemView.findViewById(R.id.bottomLineView);
        }
    }

    public class ArrivalViewHolder extends RecyclerView.ViewHolder {
        TextView timeTV;
        MyCircleView circleView;
        TextView stopNameTV;
        View topLineView;

        public ArrivalViewHolder(View itemView) {
            super(itemView);
            timeTV = itemView.findViewById(R.id.timeTV);
            circleView = itemView.findViewById(R.id.circleView);
            stopNameTV = itemView.findViewById(R.id.stopNameTV);
            topLineView = itemView.findViewById(R.id.topLineView);
        }
    }

    public class TransferViewHolder extends RecyclerView.ViewHolder {
        TextView transferTV;

        public TransferViewHolder(View itemView) {
            super(itemView);
            transferTV = itemView.findViewById(R.id.tranferTV);
        }
    }

    public class ConnectionViewHolder extends RecyclerView.ViewHolder {
        TextView timeTV;
        TextView transferTV;
        View lineView;

        public ConnectionViewHolder(View itemView) {
            super(itemView);
            timeTV = itemView.findViewById(R.id.timeTV);
            transferTV = itemView.findViewById(R.id.tranferTV);
            lineView = itemView.findViewById(R.id.lineView);
        }
    }

}
