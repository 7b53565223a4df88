/*
 * Shows a list of stops to pick from, with each row giving the stop name, an optional image and a
 * check mark when the stop is selected. Every bind sets the row's click listener to report its
 * position to the shared listener. Selection is read from each item at bind time, so a change in
 * which stop is selected appears only after the rows are bound again.
 */
package belnolor.belnolor.home.trip.crowdSourcing.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.crowdSourcing.dtos.Stop_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;

public class StopsAdapter extends RecyclerView.Adapter<StopsAdapter.ViewHolder> {

    private List<Stop_DTO> mDataSet;
    private ListItemClickListener itemClickListener;
    private Context mContext;

    public StopsAdapter(List<Stop_DTO> dataSet, ListItemClickListener itemclick) {
        mDataSet = dataSet;
        itemClickListener = itemclick;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_crowd_station, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(itemClickListener, position);
        Stop_DTO stop = mDataSet.get(position);

        // Visibility is set in both branches because holders are reused; otherwise the check could
        // stay on a row whose new stop is not selected.
        if (stop.isSelected()) {
            holder.arrowIV.setVisibility(View.VISIBLE);
            holder.arrowIV.setImageResource(R.mipmap.ic_check_eva);
        } else {
            holder.arrowIV.setVisibility(View.GONE);
        }
        holder.stationTV.setText(stop.getName());

        // A value of -1 hides the image view; any other value is used as a drawable resource id.
        if (stop.getImageId() != -1) {
            holder.stationImageIV.setVisibility(View.VISIBLE);
            holder.stationImageIV.setImageResource(stop.getImageId());
        } else {
            holder.stationImageIV.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {


        ImageView stationImageIV;
        TextView stationTV;
        ImageView arrowIV;

        public ViewHolder(View view) {
            super(view);
            stationImageIV = view.findViewById(R.id.stationImageIV);
            stationTV = view.findViewById(R.id.stationTV);
            arrowIV = view.findViewById(R.id.arrowIV);
        }

        void bind(final ListItemClickListener listener, final int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }
}
