/*
 * Shows each string of the given list as one row of item_ticket_list, turning its HTML markup into
 * styled text. The adapter keeps the list it was given rather than a copy, so the row count and
 * texts follow whatever that list holds when the RecyclerView asks for them.
 */
package belnolor.belnolor.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;

/**
 * One row per ticket type of a purchase. Each entry is HTML text such as
 * "2&lt;font color=…&gt; x &lt;/font&gt;Single", shown with its markup applied.
 */
public class TicketListAdapter extends RecyclerView.Adapter<TicketListAdapter.ViewHolder> {

    private List<String> mDataSet;

    public TicketListAdapter(List<String> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ticket_list, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // In legacy mode, inline tags such as font become spans on the row's text, so the count,
        // the separator colour and the ticket name all come from the entry itself.
        holder.ticketTV.setText(Html.fromHtml(mDataSet.get(position), Html.FROM_HTML_MODE_LEGACY));
    }

    @Override
    public int getItemCount() {
        // The size is read on every call, so a change to the list shows only after the adapter is
        // notified.
        return mDataSet.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView ticketTV;

        ViewHolder(View itemView) {
            super(itemView);
            ticketTV = itemView.findViewById(R.id.ticketTV);
        }
    }
}
