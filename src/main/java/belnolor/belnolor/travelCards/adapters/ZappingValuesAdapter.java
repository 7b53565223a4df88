/*
 * Shows selectable recharge amounts in euros, colored by each DTO's checked and enabled flags.
 * Only enabled amounts report taps to the ListItemClickListener.
 */
package belnolor.belnolor.travelCards.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.travelCards.dal.dto.ZappingValue_DTO;
import belnolor.belnolor.utils.CurrencyUtils;

public class ZappingValuesAdapter extends RecyclerView.Adapter<ZappingValuesAdapter.ViewHolder> {
    private List<ZappingValue_DTO> mDataSet;
    private Context context;
    private ListItemClickListener itemClickListener;

    public ZappingValuesAdapter(List<ZappingValue_DTO> zappingValues, ListItemClickListener itemClickListener) {
        mDataSet = zappingValues;
        this.itemClickListener = itemClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView valueTV;

        public ViewHolder(View v) {
            super(v);
            valueTV = v.findViewById(R.id.valueTV);
        }

        public void bind(final ListItemClickListener listener, final int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stored for the color lookups in onBindViewHolder, which runs only after a view has been
        // created.
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recharge_value, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ZappingValuesAdapter.ViewHolder holder, final int position) {
        NumberFormat nf = CurrencyUtils.setCurrency("EUR");
        // With no minimum fraction digits, a whole amount drops its decimals. A value id of "500"
        // shows as 5, while "550" shows as 5.5.
        nf.setMinimumFractionDigits(0);
        final ZappingValue_DTO zappingValue_dto = mDataSet.get(position);
        // A checked amount gets the success background with light text. An enabled, unchecked
        // amount gets dark text on the light background. A disabled amount gets muted text.
        holder.valueTV.setBackgroundResource(zappingValue_dto.isChecked() ? R.color.success_600 : R.color.basic_100);
        holder.valueTV.setTextColor(ContextCompat.getColor(context,
                zappingValue_dto.isEnabled() ? (zappingValue_dto.isChecked() ? R.color.basic_100 : R.color.info_900) : R.color.basic_500));
        holder.valueTV.setText(nf.format(Double.parseDouble(zappingValue_dto.getParameter().getValueID()) / 100.00));
        // Disabled rows have their listener removed, so a recycled row that was once enabled
        // cannot still report taps.
        if (zappingValue_dto.isEnabled()) {
            holder.bind(itemClickListener, position);
        } else {
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
}
