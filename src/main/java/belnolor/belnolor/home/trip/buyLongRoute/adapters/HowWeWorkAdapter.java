/*
 * Shows a plain list of message strings, one TextView per row inflated from item_how_work, with no
 * click handling. The list is held by reference, so binding and getItemCount read its current
 * contents.
 */
package belnolor.belnolor.home.trip.buyLongRoute.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;

public class HowWeWorkAdapter extends RecyclerView.Adapter<HowWeWorkAdapter.ViewHolder> {

    private List<String> mdataSet;

    public HowWeWorkAdapter(List<String> mdataSet) {
        this.mdataSet = mdataSet;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_how_work,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull HowWeWorkAdapter.ViewHolder holder, int position) {
        // The position indexes straight into the list, and the string is set without any
        // formatting.
        holder.howWorkMsgTv.setText(mdataSet.get(position));
    }

    @Override
    public int getItemCount() {
        return mdataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView howWorkMsgTv;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            // If findViewById finds no view with this id in the row layout, the field stays null
            // and setText in onBindViewHolder throws.
            howWorkMsgTv = itemView.findViewById(R.id.howWorkMsgTV);
        }
    }
}
