/*
 * Lists an activity's bookable options, showing each option's name, description, working hours and
 * the combined price of all its passenger fares. Taps on a row go to the listener with that row's
 * position. A round-arrows icon is put beside the description when the option's first route is
 * circular. The context captured in onCreateViewHolder resolves that icon during binding.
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

import java.text.NumberFormat;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.dtos.ActivityFare_DTO;
import belnolor.belnolor.explore.dtos.OptionsAdapter_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.utils.CurrencyUtils;

public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.ViewHolder> {

    /**
     * Held by reference; each item pairs an option with its list of passenger fares.
     */
    private List<OptionsAdapter_DTO> mDataSet;
    private ListItemClickListener mListener;
    private Context context;


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameTV;
        TextView optionTV;
        TextView priceTV;
        TextView timeTV;

        public ViewHolder(View v) {
            super(v);
            nameTV = v.findViewById(R.id.nameTV);
            optionTV = v.findViewById(R.id.optionTV);
            priceTV = v.findViewById(R.id.priceTV);
            timeTV = v.findViewById(R.id.timeTV);
        }

        public void bind(ListItemClickListener listener, int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }

    public OptionsAdapter(List<OptionsAdapter_DTO> options, ListItemClickListener listener) {
        this.mDataSet = options;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_activity_option, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        OptionsAdapter_DTO item = mDataSet.get(position);

        holder.nameTV.setText(item.getOption().getName());
        holder.optionTV.setText(item.getOption().getDescription());
        // Only the first route decides the icon. The else branch clears the drawable, because a
        // recycled holder would otherwise keep the icon from a circular row.
        if(item.getOption().getRoutes().get(0).isCircular()){
            holder.optionTV.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesCompat.getDrawable(context.getResources(), R.mipmap.ic_round_arrows, null), null, null, null);
        } else {
            holder.optionTV.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
        holder.timeTV.setText(item.getOption().getWorkingHours());

        // The currency comes from the first fare alone, while the total sums every fare in cents:
        // fares of 1500 and 800 give 2300, shown as 23.00.
        NumberFormat defaultFormat = CurrencyUtils.setCurrency(item.getFares().get(0).getCurrency());
        double totalPrice = 0;
        for(ActivityFare_DTO passengerFare : item.getFares()){
            totalPrice +=passengerFare.getPrice();
        }
        // Prices are stored in cents
        holder.priceTV.setText((defaultFormat.format(totalPrice/ 100.0)));

        holder.bind(mListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

}
