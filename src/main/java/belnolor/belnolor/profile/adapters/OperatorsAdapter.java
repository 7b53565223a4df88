/*
 * Lists operators by name in a simple one-line row with its arrow hidden, and passes the tapped
 * row's position to a ListItemClickListener. It keeps no state beyond the list and the listener.
 */
package belnolor.belnolor.profile.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.profile.dtos.Operator_DTO;

public class OperatorsAdapter extends RecyclerView.Adapter<OperatorsAdapter.ViewHolder> {

    private List<Operator_DTO> mDataSet;
    private ListItemClickListener mListener;

    /**
     * The list is held by reference, so changes the caller makes to it show up once the caller
     * notifies the adapter.
     */
    public OperatorsAdapter(List<Operator_DTO> dataSet, ListItemClickListener listItemClickListener) {
        mDataSet = dataSet;
        mListener = listItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_simple, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The simple row layout carries an arrow icon, and this list hides it on every bind.
        holder.arrowIV.setVisibility(View.GONE);
        holder.descTV.setText(mDataSet.get(position).getName());

        // The click listener is set again on each bind, so a recycled row reports the position it
        // now shows rather than the one it was created for.
        holder.bind(mListener, position);

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView arrowIV;
        TextView descTV;

        public ViewHolder(View itemView) {
            super(itemView);

            descTV = itemView.findViewById(R.id.descTV);
            arrowIV = itemView.findViewById(R.id.arrowIV);
        }

        public void bind(final ListItemClickListener listener, int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }
}
