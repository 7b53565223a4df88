/*
 * Lists route transports as support and lost-and-found rows. Each row shows the name of the first
 * agency on the transport's line, a contact label, and an icon picked by vehicle type. A tap
 * passes the row position to the listener given at construction, and the caller maps it back into
 * its own list.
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

public class SupportLostFoundAdapter extends RecyclerView.Adapter<SupportLostFoundAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView agencyNameTV, contactTV;
        private ImageView agencyIV;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            agencyNameTV = itemView.findViewById(R.id.agencyNameTV);
            contactTV = itemView.findViewById(R.id.contactTV);
            agencyIV = itemView.findViewById(R.id.agencyIV);

        }

        /**
         * Rebinding a recycled holder replaces the click listener, so the reported index always
         * matches the current row.
         */
        public void bind(final int idx, final ListItemClickListener listItemClickListener) {
            itemView.setOnClickListener(v -> listItemClickListener.onClick(idx));
        }
    }

    /**
     * Row source: positions from onBindViewHolder index it directly, and getItemCount returns its
     * size.
     */
    private List<RouteTransport_DTO> mDataSet;
    private ListItemClickListener listener;
    private Context context;

    public SupportLostFoundAdapter(List<RouteTransport_DTO> mDataSet, ListItemClickListener listener) {
        this.mDataSet = mDataSet;
        this.listener = listener;
    }

    @NonNull
    @Override
    public SupportLostFoundAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.support_lost_found_adapter, parent, false));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull SupportLostFoundAdapter.ViewHolder holder, int position) {

        // Only the first agency of the line is read, so every line needs at least one agency; an
        // empty agency list throws IndexOutOfBoundsException here.
        holder.agencyNameTV.setText(mDataSet.get(position).getLine().getAgencies().get(0).getName());
        // With an empty phone list, the contact text is the phone-support value. With one or more
        // phone numbers, for example two, the generic "call" string is shown instead.
        if (mDataSet.get(position).getLine().getAgencies().get(0).getCustomerSupport().getPhone().size() == 0)
            holder.contactTV.setText(mDataSet.get(position).getLine().getAgencies().get(0).getCustomerSupport().getPhoneSupport());
        else holder.contactTV.setText(R.string.call);

        // Switching on an enum value throws NullPointerException if the vehicle type is null. Each
        // listed type sets its own icon, and POINTS uses a resource from a different family than
        // the rest. Any other value sets no image, so a recycled view keeps the icon it showed
        // before.
        switch (mDataSet.get(position).getVehicleType()) {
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
        // Attached after the views are filled, so the tap handler always goes with the data just
        // shown.
        holder.bind(position, listener);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
}
