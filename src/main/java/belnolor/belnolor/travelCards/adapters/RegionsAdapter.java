/*
 * Lists regions as radio options, using the zone name as the title and the zone's default price as
 * the radio label. Each DTO supplies its checked state on every bind. A tap on either the row or
 * the radio reports the position to the ListItemClickListener.
 */
package belnolor.belnolor.travelCards.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.travelCards.dal.dto.Region_DTO;
import belnolor.belnolor.utils.CurrencyUtils;

public class RegionsAdapter extends RecyclerView.Adapter<RegionsAdapter.ViewHolder> {

    private List<Region_DTO> mDataSet;
    private ListItemClickListener itemClickListener;

    public RegionsAdapter(List<Region_DTO> regions, ListItemClickListener listener) {
        mDataSet = regions;
        itemClickListener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public RadioButton optionRB;
        public TextView titleTV;

        public ViewHolder(View v) {
            super(v);
            optionRB = v.findViewById(R.id.optionRB);
            titleTV = v.findViewById(R.id.titleTV);
        }

        /**
         * A row tap is forwarded to the radio button through performClick, so both kinds of tap
         * end in one listener call with the bound position.
         */
        public void bind(final ListItemClickListener listener, final int position) {
            itemView.setOnClickListener(v -> optionRB.performClick());
            optionRB.setOnClickListener(v -> listener.onClick(position));
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_available_region, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.titleTV.setText(mDataSet.get(position).getZone().getName());
        // The default price is a numeric string in cents. For example, "350" is parsed to 350.0
        // and shown as 3.50. With no default price, the radio label is cleared.
        if (mDataSet.get(position).getZone().getDefaultPrice() != null) {
            NumberFormat nf = CurrencyUtils.setCurrency(mDataSet.get(position).getZone().getCurrency());
            // The currency comes from the zone. A default price that is not numeric makes
            // Double.parseDouble throw NumberFormatException here.
            holder.optionRB.setText(nf.format(Double.parseDouble(mDataSet.get(position).getZone().getDefaultPrice()) / 100));
        } else {
            holder.optionRB.setText("");
        }
        // Set on every bind so a recycled radio button shows this region's state and not the one
        // it showed before.
        holder.optionRB.setChecked(mDataSet.get(position).isChecked());
        holder.bind(itemClickListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


}
