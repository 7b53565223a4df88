/*
 * Shows a list of strings as bullet-prefixed rows in a RecyclerView and reports the tapped row's
 * position to a ListItemClickListener. onCreateViewHolder inflates each row, onBindViewHolder
 * fills its text and attaches the click handler, and getItemCount sizes the list from the same
 * list reference passed to the constructor.
 */
package belnolor.belnolor.home.trip.buyLongRoute.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;

public class AdditionalInfoAdapter extends RecyclerView.Adapter<AdditionalInfoAdapter.ViewHolder> {

    private List<String> mdataSet;
    private Context context;
    private ListItemClickListener listener;

    public AdditionalInfoAdapter(List<String> mdataSet, Context context, ListItemClickListener listener) {
        this.mdataSet = mdataSet;
        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The context passed to the constructor is replaced here by the parent's context each time
        // a row is created.
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.additional_info_adapter,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Each string gets a bullet character and a space in front, so "Wi-Fi" is shown as "•
        // Wi-Fi".
        holder.additionalDescriptionTV.setText(String.format("\u2022 %s",mdataSet.get(position)));
        holder.bind(position,listener);
    }

    @Override
    public int getItemCount() {
        return mdataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView additionalDescriptionTV;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            additionalDescriptionTV = itemView.findViewById(R.id.additionalDescriptionTV);

        }

        public void bind(int position,ListItemClickListener listener){
            // The lambda captures the position given at bind time; a reused holder is bound again,
            // which replaces this handler with one for its new position.
            itemView.setOnClickListener(view1 -> {
                listener.onClick(position);
            });
        }
    }
}
