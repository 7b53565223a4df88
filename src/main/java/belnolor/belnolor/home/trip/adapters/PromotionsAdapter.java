/*
 * Shows available cards as tappable rows, each with the card's name and an action label chosen
 * from its pass id. Row positions index straight into the list given to the constructor, and a tap
 * hands that position to the listener, so the caller looks the card up in its own list.
 */
package belnolor.belnolor.home.trip.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.travelCards.dal.dto.AvailableCard_DTO;

public class PromotionsAdapter extends RecyclerView.Adapter<PromotionsAdapter.ViewHolder> {

    /**
     * Backs every row: getItemCount returns its size and onBindViewHolder reads by position, so
     * items can't be null and the list can't be null.
     */
    private List<AvailableCard_DTO> mDataSet;
    private ListItemClickListener itemClickListener;

    public PromotionsAdapter(List<AvailableCard_DTO> mDataSet, ListItemClickListener itemListener) {
        this.mDataSet = mDataSet;
        this.itemClickListener = itemListener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView promotionTV, addTV;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            promotionTV = itemView.findViewById(R.id.promotionTV);
            addTV = itemView.findViewById(R.id.addTV);
        }

        /**
         * Called on every bind, so a recycled holder replaces its click listener and reports the
         * position it was last bound to.
         */
        void bind(final ListItemClickListener listItemClickListener, final int idx) {
            itemView.setOnClickListener(v -> listItemClickListener.onClick(idx));
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder v = new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_promotions, parent, false));
        return v;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        holder.promotionTV.setText(mDataSet.get(position).getName());
        // Only passId 1 gets the "apply" label; any other value, such as 0 or 2, gets "select".
        if (mDataSet.get(position).getPassId() == 1) holder.addTV.setText(R.string.apply_);
        else holder.addTV.setText(R.string.select);
        holder.bind(itemClickListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

}
