/*
 * Shows a list of vehicles in rows from the item_tax_number layout. Each row shows the licence
 * plate and name, and a primary-coloured check mark appears only on the default vehicle.
 * onCreateViewHolder stores the parent's context for the tint used while binding. A row tap
 * reports its position to the ListItemClickListener.
 */
package belnolor.belnolor.home.navigation.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.profile.dtos.Vehicle;

/**
 * <p>
 * This adapter is used to show a list of vehicles.
 * </p>
 */
public class VehiclesAdapter extends RecyclerView.Adapter<VehiclesAdapter.ViewHolder> {
    /**
     * Held by reference with no method to replace it, so callers that change the list must notify
     * the adapter themselves.
     */
    private List<Vehicle> mDataSet;
    /**
     * Set in onCreateViewHolder, so it is available before any bind needs it for the check mark's
     * colour.
     */
    private Context mContext;
    private ListItemClickListener itemClickListener;

    /**
     * A view holder for an item
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView licenseTV, descTV;
        ImageView checkIV;

        public ViewHolder(View itemView) {
            super(itemView);
            // The numberTV and nameTV views hold the licence plate and the vehicle name.
            licenseTV = itemView.findViewById(R.id.numberTV);
            descTV = itemView.findViewById(R.id.nameTV);
            checkIV = itemView.findViewById(R.id.checkIV);
        }

        /**
         * Set again on every bind so a recycled row reports the position it currently shows.
         */
        public void bind(final ListItemClickListener listener, final int pos) {
            itemView.setOnClickListener(v -> listener.onClick(pos));
        }
    }

    public VehiclesAdapter(List<Vehicle> mDataSet, ListItemClickListener itemClickListener) {
        this.mDataSet = mDataSet;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public VehiclesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tax_number, parent, false);
        return new VehiclesAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(VehiclesAdapter.ViewHolder holder, int position) {
        holder.licenseTV.setText(this.mDataSet.get(position).getLicensePlate());
        holder.descTV.setText(this.mDataSet.get(position).getName());
        // The tint is applied on every bind, but the icon stays visible only for the vehicle that
        // getIsDefault marks.
        holder.checkIV.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(mContext, R.color.primary_500)));
        holder.checkIV.setVisibility(this.mDataSet.get(position).getIsDefault() ? View.VISIBLE : View.GONE);
        holder.bind(this.itemClickListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
}
