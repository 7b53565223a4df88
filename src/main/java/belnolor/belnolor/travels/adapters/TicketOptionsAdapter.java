/*
 * Lists ticket options, each row showing the option's text with a leading icon, both obtained from
 * the option with the context captured in onCreateViewHolder. A tap on a row reports that row's
 * position to the listener.
 */
package belnolor.belnolor.travels.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.travels.dto.TicketOption_DTO;

public class TicketOptionsAdapter extends RecyclerView.Adapter<TicketOptionsAdapter.ViewHolder> {
    private List<TicketOption_DTO> mDataSet;
    private ListItemClickListener itemClickListener;
    private Context context;

    public TicketOptionsAdapter(List<TicketOption_DTO> dataSet, ListItemClickListener listener) {
        mDataSet = dataSet;
        itemClickListener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView optionTV;

        public ViewHolder(View v) {
            super(v);

            optionTV = v.findViewById(R.id.optionTV);
        }

        /**
         * The index is captured at bind time, and each rebind replaces the earlier listener.
         */
        void bind(final ListItemClickListener listItemClickListener, final int index) {
            itemView.setOnClickListener(v -> listItemClickListener.onClick(index));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        context = viewGroup.getContext();

        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_ticket_option,
                        viewGroup,
                        false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        viewHolder.optionTV.setText(mDataSet.get(i).getOptionString(context));

        // The option's drawable goes in the left slot, and the other three slots are cleared.
        viewHolder.optionTV.setCompoundDrawablesWithIntrinsicBounds(mDataSet.get(i).getImageDrawable(context), null, null, null);

        viewHolder.bind(itemClickListener, i);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
}
