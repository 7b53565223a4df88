/*
 * Lists a ticket's validations; each row shows the stop name and a time string that TimeUtils
 * builds with the context captured when holders are created.
 */
package belnolor.belnolor.home.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.dtos.TicketValidation_DTO;
import belnolor.belnolor.utils.TimeUtils;

public class TicketRecentAdapter extends RecyclerView.Adapter<TicketRecentAdapter.ViewHolder> {
    private List<TicketValidation_DTO> mDataSet;
    /**
     * Set in onCreateViewHolder, which runs before a holder is first bound, so it is available in
     * onBindViewHolder.
     */
    private Context mContext;

    public TicketRecentAdapter(List<TicketValidation_DTO> dataSet) {
        this.mDataSet = dataSet;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();

        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ticket_recent, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        TicketValidation_DTO ticketValidation = mDataSet.get(position);

        // Each validation needs a non-null stop; its time is passed to TimeUtils unchanged.
        holder.descTV.setText(ticketValidation.getStop().getName());
        holder.dateTV.setText(TimeUtils.getTicketRecentTimeString(ticketValidation.getTime(), mContext));
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView descTV;
        TextView dateTV;

        public ViewHolder(View v) {
            super(v);

            descTV = (TextView) v.findViewById(R.id.descTV);
            dateTV = (TextView) v.findViewById(R.id.dateTV);
        }
    }
}
