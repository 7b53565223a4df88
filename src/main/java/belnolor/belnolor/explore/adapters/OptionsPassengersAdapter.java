/*
 * Shows a counter row for each passenger fare type, with its title, age range, current count and
 * minus and plus buttons. A tap changes the count stored on the item in the list itself. It then
 * updates only that row's count and minus icon directly, without notifying the adapter, so the
 * caller reads the chosen counts back from the same list.
 */
package belnolor.belnolor.explore.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.dtos.OptionsPassengersDTO;

public class OptionsPassengersAdapter extends RecyclerView.Adapter<OptionsPassengersAdapter.ViewHolder> {

    private List<OptionsPassengersDTO> mDataSet;
    private Context context;


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView typeTV;
        TextView typeDescTV;
        ImageView minusIV;
        ImageView plusIV;
        TextView valueTV;

        public ViewHolder(View v) {
            super(v);
            typeTV = v.findViewById(R.id.typeTV);
            typeDescTV = v.findViewById(R.id.typeDescTV);
            minusIV = v.findViewById(R.id.minusIV);
            plusIV = v.findViewById(R.id.plusIV);
            valueTV = v.findViewById(R.id.valueTV);
        }
    }

    public OptionsPassengersAdapter(List<OptionsPassengersDTO> passengerOptions) {
        this.mDataSet = passengerOptions;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_options_passengers, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        holder.typeTV.setText(mDataSet.get(position).getFare().getTitle());
        String desc;
        // A maxAge of -1 means no upper bound: a minimum of 18 gives "18 + " and a range of 4 to
        // 12 gives "4 - 12 ", each followed by the years_old string.
        if(mDataSet.get(position).getFare().getMaxAge()==-1) desc = String.format("%s %s %s", mDataSet.get(position).getFare().getMinAge(), "+", context.getString(R.string.years_old));
        else desc = String.format("%s %s %s %s", mDataSet.get(position).getFare().getMinAge(), "-", mDataSet.get(position).getFare().getMaxAge(), context.getString(R.string.years_old));
        holder.typeDescTV.setText(desc);
        holder.valueTV.setText(String.valueOf(mDataSet.get(position).getPassengers()));

        // The minus icon shows as disabled once the count is at or below the item's minimum value.
        holder.minusIV.setImageResource(mDataSet.get(position).getPassengers()>mDataSet.get(position).getMinValue() ? R.mipmap.icon_subtract : R.mipmap.icon_subtract_disabled);

        // Minus decrements down to the minimum value, plus always increments
        View.OnClickListener clickListener = view -> {

            // Both buttons share one listener and are told apart by view id. With a minimum of 1
            // and a count of 2, minus gives 1, a second minus adds 0 and leaves it at 1, and plus
            // always adds 1 with no upper limit.
            int newValue =  mDataSet.get(position).getPassengers() + (view.getId()==holder.minusIV.getId() ?  (mDataSet.get(position).getPassengers()==mDataSet.get(position).getMinValue() ? 0 : -1) : 1);
            mDataSet.get(position).setPassengers(newValue);

            holder.minusIV.setImageResource(mDataSet.get(position).getPassengers()>mDataSet.get(position).getMinValue() ? R.mipmap.icon_subtract : R.mipmap.icon_subtract_disabled);
            holder.valueTV.setText(String.valueOf(mDataSet.get(position).getPassengers()));
        };

        holder.minusIV.setOnClickListener(clickListener);
        holder.plusIV.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

}
