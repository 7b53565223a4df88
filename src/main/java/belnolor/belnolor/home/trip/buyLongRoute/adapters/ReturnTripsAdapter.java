/*
 * Lists return trip options as radio rows showing the schedule, description and price from each
 * data object. The checked state comes only from each object's selected flag, and nothing here
 * changes those flags. A tap on the row or on its radio button reports the position to the click
 * listener.
 */
package belnolor.belnolor.home.trip.buyLongRoute.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.ReturnTrip_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;

public class ReturnTripsAdapter extends RecyclerView.Adapter<ReturnTripsAdapter.ViewHolder> {
    private ListItemClickListener listener;

    private List<ReturnTrip_DTO> mDataSet;
    private Context context;

    public ReturnTripsAdapter(List<ReturnTrip_DTO> dataset, ListItemClickListener listener) {
        mDataSet = dataset;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_schedule_option, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Click handlers are reattached on every bind, so a recycled holder reports its new
        // position.
        holder.bind(listener, position);

        holder.scheduleTV.setText(mDataSet.get(position).getMainText());
        holder.descTV.setText(mDataSet.get(position).getSecText());
        holder.priceTV.setText(mDataSet.get(position).getPriceTV());

        // Set from the data on each bind, which overrides any state left on a recycled row.
        holder.optionRB.setChecked(mDataSet.get(position).isSelected());

        // The child with id view is hidden for every return option.
        holder.view.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView scheduleTV, descTV, priceTV;
        RadioButton optionRB;
        View view;

        public ViewHolder(View v) {
            super(v);

            scheduleTV = v.findViewById(R.id.scheduleTV);
            descTV = v.findViewById(R.id.descTV);
            priceTV = v.findViewById(R.id.priceTV);
            optionRB = v.findViewById(R.id.optionRB);
            view = v.findViewById(R.id.view);
        }

        public void bind(final ListItemClickListener listener, final int pos) {
            // A tap anywhere on the row is forwarded to the radio button, so both paths end in the
            // same listener call.
            itemView.setOnClickListener(view -> optionRB.performClick());
            optionRB.setOnClickListener(view -> listener.onClick(pos));
        }
    }
}
