/*
 * Lists transport items as rows that show a vehicle-type icon and the customer-support email of
 * the item's first agency, and reports row taps by adapter position. onCreateViewHolder inflates
 * the row layout and records the parent's context. onBindViewHolder picks the icon and the text
 * from the item at that position. ViewHolder.bind then attaches a click handler that passes the
 * position to the shared ListItemClickListener.
 */
package belnolor.belnolor.home.trip.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.RouteTransport_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.routes.dto.Agency_DTO;

public class EmailLostFoundAdapter extends RecyclerView.Adapter<EmailLostFoundAdapter.ViewHolder> {
    private Context context;
    private List<RouteTransport_DTO> mDataSet;
    private ListItemClickListener listener;

    /**
     * The list is kept by reference, so the caller's changes appear once the adapter is notified.
     */
    public EmailLostFoundAdapter(List<RouteTransport_DTO> data, ListItemClickListener listener){
        mDataSet = data;
        this.listener = listener;
    }

    @NonNull
    @Override
    public EmailLostFoundAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.email_lost_found_adapter, parent, false);

        return new ViewHolder(v);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(@NonNull EmailLostFoundAdapter.ViewHolder holder, int position) {
        // A vehicle type outside these eight cases sets no image, so the view keeps whatever image
        // it already holds.
        switch (mDataSet.get(position).getVehicleType()){
            case BUS:
                holder.agencyIV.setImageResource(R.mipmap.bus_eva_purple);

                break;
            case CAR:
                holder.agencyIV.setImageResource(R.mipmap.car_eva_purple);
                break;
            case SUBWAY:
                holder.agencyIV.setImageResource(R.mipmap.metro_eva_purple);
                break;
            case TRAIN:
                holder.agencyIV.setImageResource(R.mipmap.train_eva_purple);
                break;
            case FERRY:
                holder.agencyIV.setImageResource(R.mipmap.ferry_eva_purple);
                break;
            case FUNICULAR:
                holder.agencyIV.setImageResource(R.mipmap.funicular_eva_purple);
                break;
            case TRAM:
                holder.agencyIV.setImageResource(R.mipmap.tram_eva_purple);
                break;
            case POINTS:
                holder.agencyIV.setImageResource(R.mipmap.points_eva);
                break;
            default:
                break;
        }

        // The line must have at least one agency with customer-support data; an empty agency list
        // throws IndexOutOfBoundsException here.
        holder.agencyNameTV.setText(mDataSet.get(position).getLine().getAgencies().get(0).getCustomerSupport().getEmail());

        // The position is captured at bind time, so a tap reports the index the row had when it
        // was last bound.
        holder.bind(position, listener);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView agencyIV;
        private TextView agencyNameTV;

        public ViewHolder(View itemView) {
            super(itemView);

            agencyIV =itemView.findViewById(R.id.agencyIV);
            agencyNameTV =itemView.findViewById(R.id.agencyNameTV);

        }

        /**
         * Replaces any earlier click handler on the recycled row view; the listener must be
         * non-null when a tap happens.
         */
        public void bind(int position, ListItemClickListener listener) {
            itemView.setOnClickListener(v ->
                    listener.onClick(position));
        }
    }
}
