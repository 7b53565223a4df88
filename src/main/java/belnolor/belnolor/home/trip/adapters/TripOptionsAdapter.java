/*
 * Renders trip options as rows with a label and an icon, both produced by the option object from a
 * Context, plus a badge with the notification count. The badge is shown only when the count is
 * nonzero. A tap reports the row position to the listener given at construction.
 */
package belnolor.belnolor.home.trip.adapters;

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
import belnolor.belnolor.home.trip.dtos.TripOption_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;

public class TripOptionsAdapter extends RecyclerView.Adapter<TripOptionsAdapter.ViewHolder> {

    private List<TripOption_DTO> mDataSet;
    private ListItemClickListener itemClickListener;
    /**
     * Captured from the parent in onCreateViewHolder, because onBindViewHolder needs a Context to
     * resolve option strings and drawables. A holder must exist before it can be bound, so this is
     * set before any bind.
     */
    private Context mContext;

    public TripOptionsAdapter(List<TripOption_DTO> mDataSet, ListItemClickListener itemListener) {
        this.mDataSet = mDataSet;
        this.itemClickListener = itemListener;
    }

    /**
     * Holds the icon, the label and the badge views, looked up once when the row is inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        ImageView optionIV;
        TextView optionTV, alertBadgeTV;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            optionIV = itemView.findViewById(R.id.optionIV);
            optionTV = itemView.findViewById(R.id.optionTV);
            alertBadgeTV = itemView.findViewById(R.id.alertBadgeTV);
        }

        void bind(final ListItemClickListener listItemClickListener, final int idx) {
            itemView.setOnClickListener(v -> listItemClickListener.onClick(idx));
        }

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_trip_option, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        holder.optionTV.setText(mDataSet.get(position).getOption().getStringForOption(mContext));
        holder.optionIV.setImageDrawable(mDataSet.get(position).getOption().getDrawable(mContext));
        // The count text is always set, then visibility is chosen separately.
        holder.alertBadgeTV.setText(String.valueOf(mDataSet.get(position).getNotifications()));

        // Both branches set visibility because holders are recycled: without the VISIBLE branch, a
        // badge hidden for a count of 0 would stay hidden when the holder is reused for a row
        // with, for example, 3 notifications.
        if (mDataSet.get(position).getNotifications() == 0)
            holder.alertBadgeTV.setVisibility(View.GONE);
        else holder.alertBadgeTV.setVisibility(View.VISIBLE);

        holder.bind(itemClickListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
}
