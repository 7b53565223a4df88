/*
 * Lists fare options as radio buttons, taking each checked state from its DTO on every bind, and
 * reports the tapped row's position to the ListItemClickListener. A tap anywhere on the row is
 * forwarded to the radio button, so both kinds of tap end in the same listener call.
 */
package belnolor.belnolor.travelCards.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.travelCards.dal.dto.ProductCheck_DTO;

public class ChangeFareAdapter extends RecyclerView.Adapter<ChangeFareAdapter.ViewHolder> {

    private List<ProductCheck_DTO> mDataSet;
    private ListItemClickListener itemClickListener;


    public class ViewHolder extends RecyclerView.ViewHolder {

        RadioButton optionRB;

        public ViewHolder(View v) {
            super(v);
            optionRB = v.findViewById(R.id.optionRB);
        }

        /**
         * Called on each bind, so the new listeners replace the old ones and a recycled row
         * reports its new position.
         */
        public void bind(final ListItemClickListener listener, final int position) {
            itemView.setOnClickListener(v -> optionRB.performClick());
            optionRB.setOnClickListener(v -> listener.onClick(position));
        }
    }

    public ChangeFareAdapter(List<ProductCheck_DTO> fares, ListItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        mDataSet = fares;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_card_fare_upgrade, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        holder.optionRB.setText(mDataSet.get(position).getProductName());
        // The checked state is set from the DTO every time, so a recycled row never keeps the
        // state of the item it showed before.
        holder.optionRB.setChecked(mDataSet.get(position).isChecked());
        holder.bind(itemClickListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


}
