/*
 * Shows fare options as rows of an icon, a label and an alert marker, taking each row's colours
 * and drawable from the option object and its enabled flag. The adapter stores the context from
 * onCreateViewHolder for use in binds, and a row click reports the adapter position to the
 * listener.
 */
package belnolor.belnolor.home.navigation.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.navigation.dtos.TravelCardFareOption_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;

public class TravelCardFareOptionsAdapter extends RecyclerView.Adapter<TravelCardFareOptionsAdapter.ViewHolder> {

    private List<TravelCardFareOption_DTO> mDataSet;
    private ListItemClickListener itemClickListener;
    private Context context;

    public TravelCardFareOptionsAdapter(List<TravelCardFareOption_DTO> dataSet, ListItemClickListener itemClickListener) {
        this.mDataSet = dataSet;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Captured when a holder is created; onBindViewHolder passes it to the option's colour,
        // drawable and string lookups.
        context = parent.getContext();

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_travel_card_fare_option, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        TravelCardFareOption_DTO option = mDataSet.get(position);

        // Background, icon and text colour all depend on isEnabled, so a disabled option is styled
        // by the option object rather than by disabling the view, and its click is still bound.
        holder.imageIV.setBackgroundColor(option.getOption().getBackgroundColor(context, option.isEnabled()));
        holder.imageIV.setImageDrawable(option.getOption().getDrawable(context, option.isEnabled()));
        holder.optionTV.setTextColor(option.getOption().getTextColor(context, option.isEnabled()));
        holder.optionTV.setText(option.getOption().getStringForOption(context));
        // INVISIBLE keeps the alert's space, so labels line up whether or not an alert shows.
        holder.alertIV.setVisibility(option.isAlert() ? View.VISIBLE : View.INVISIBLE);
        // The listener receives the position at bind time, which indexes the same list that was
        // passed to the constructor.
        holder.bind(itemClickListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView optionTV;
        public ImageView imageIV;
        public ImageView alertIV;

        public ViewHolder(View itemView) {
            super(itemView);

            optionTV = itemView.findViewById(R.id.optionTV);
            imageIV = itemView.findViewById(R.id.imageIV);
            alertIV = itemView.findViewById(R.id.alertIV);
        }

        public void bind(final ListItemClickListener clickListener, final int position) {
            itemView.setOnClickListener(v -> clickListener.onClick(position));
        }
    }
}
