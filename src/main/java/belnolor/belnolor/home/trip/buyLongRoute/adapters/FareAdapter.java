/*
 * Lists fare options as radio-button rows showing the fare name and the total price for all
 * passengers, and greys out disabled options. A tap on an enabled row is forwarded to its radio
 * button, whose click handler reports the position to the listener. Disabled rows have both
 * handlers cleared. Colours are resolved with the context taken from the parent in
 * onCreateViewHolder, so binding relies on that call having run first.
 */
package belnolor.belnolor.home.trip.buyLongRoute.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.FareOption_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.utils.CurrencyUtils;

public class FareAdapter extends RecyclerView.Adapter<FareAdapter.ViewHolder> {

    private List<FareOption_DTO> mDataSet;
    private Context mContext;
    private ListItemClickListener mListener;

    public FareAdapter(List<FareOption_DTO> mDataSet, ListItemClickListener mListener) {
        this.mDataSet = mDataSet;
        this.mListener = mListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The constructor does not set a context, so every ContextCompat.getColor call in
        // onBindViewHolder depends on this assignment.
        mContext = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fare_option,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FareOption_DTO option = mDataSet.get(position);
        holder.fareNameTV.setText(option.getFareOptions().getName());

        NumberFormat format = CurrencyUtils.setCurrency(option.getFareOptions().getCurrency());

        // The fare value is multiplied by the passenger count and then divided by 100.0, which
        // makes the division floating-point. For example, 2 passengers at 1275 gives 2550 / 100.0
        // = 25.5, which is then formatted in the option's currency.
        holder.priceTV.setText(format.format((option.getPassengers() * option.getFareOptions().getFareValue()) / 100.0));

        // The checked and enabled states are taken from the DTO on every bind. A tap on the radio
        // therefore persists only if the DTO's checked flag changes and the row is bound again.
        holder.optionRB.setChecked(option.isChecked());
        holder.optionRB.setEnabled(option.isEnabled());
        holder.fareNameTV.setTextColor(ContextCompat.getColor(mContext,!option.isEnabled() ? R.color.grey : R.color.colorPrimaryDark));
        holder.layout.setBackgroundColor(ContextCompat.getColor(mContext,!option.isEnabled() ? R.color.lightGreyColor : R.color.whiteColor));
        holder.priceTV.setTextColor(ContextCompat.getColor(mContext,option.isEnabled() ? R.color.secondary_color : R.color.grey));

        // Disabled rows get null listeners because a recycled holder may still carry handlers from
        // an enabled option bound to it earlier.
        if(option.isEnabled())
            holder.bind(mListener,position);
        else {
            holder.itemView.setOnClickListener(null);
            holder.optionRB.setOnClickListener(null);
        }


    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        ConstraintLayout layout;
        TextView fareNameTV,fareDescTV,priceTV;
        RadioButton optionRB;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            layout = itemView.findViewById(R.id.layout);
            fareNameTV = itemView.findViewById(R.id.fareNameTV);
            fareDescTV = itemView.findViewById(R.id.fareDescTV);
            priceTV = itemView.findViewById(R.id.priceTV);
            optionRB = itemView.findViewById(R.id.optionRB);

        }

        public void bind(ListItemClickListener listener,int position){
            itemView.setOnClickListener(view1 -> {
                // A tap anywhere on the row clicks the radio button. Both paths therefore reach
                // the listener through the single handler set below.
                optionRB.performClick();

            });

            optionRB.setOnClickListener(view -> {
                listener.onClick(position);
            });

        }
    }
}
