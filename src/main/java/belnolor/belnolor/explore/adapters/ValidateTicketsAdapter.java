/*
 * Shows a read-only list of ticket lines, each with a number, a description and a price, with
 * separators between rows; rows have no click handling.
 */
package belnolor.belnolor.explore.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.dtos.TicketsDescDTO;

public class ValidateTicketsAdapter extends RecyclerView.Adapter<ValidateTicketsAdapter.ViewHolder> {

    private List<TicketsDescDTO> mDataSet;


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView numberTV;
        TextView descTV;
        TextView priceTV;
        View separatorView;

        public ViewHolder(View v) {
            super(v);
            numberTV = v.findViewById(R.id.numberTV);
            priceTV = v.findViewById(R.id.priceTV);
            descTV = v.findViewById(R.id.descTV);
            separatorView = v.findViewById(R.id.separatorView);
        }
    }

    public ValidateTicketsAdapter(List<TicketsDescDTO> tickets) {
        this.mDataSet = tickets;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_validate_ticket, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // String.valueOf makes the number display as text; setText(int) would instead look it up
        // as a string resource id.
        holder.numberTV.setText(String.valueOf(mDataSet.get(position).getNum()));
        holder.descTV.setText(mDataSet.get(position).getDesc());
        holder.priceTV.setText(mDataSet.get(position).getPrice());
        // No separator after the last item
        holder.separatorView.setVisibility(position != mDataSet.size() - 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

}
