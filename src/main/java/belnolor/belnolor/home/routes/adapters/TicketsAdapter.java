/*
 * Lists the tickets of a route, one row per ticket description, showing its name, an optional
 * option line, the agency, the count and the price. The list is given once in the constructor and
 * only read; onBindViewHolder turns each item into text, formatting the price with the currency
 * returned by CurrencyUtils.
 */
package belnolor.belnolor.home.routes.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.TicketDescription_DTO;
import belnolor.belnolor.utils.CurrencyUtils;

public class TicketsAdapter extends RecyclerView.Adapter<TicketsAdapter.ViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder.
     */
    private Context context;

    private List<TicketDescription_DTO> mDataSet;

    public TicketsAdapter(List<TicketDescription_DTO> mDataSet) {
        this.mDataSet = mDataSet;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView ticketTV;
        TextView optionTV;
        TextView agencyTV;
        TextView ticketPriceTV;
        TextView ticketDescTV;
        TextView ticketCountTV;

        /**
         * Constructor
         *
         * @param itemView the item view of the adapter
         */
        public ViewHolder(View itemView) {
            super(itemView);
            ticketTV = itemView.findViewById(R.id.ticketTV);
            optionTV = itemView.findViewById(R.id.optionTV);
            agencyTV = itemView.findViewById(R.id.agencyTV);
            ticketPriceTV = itemView.findViewById(R.id.ticketPriceTV);
            ticketDescTV = itemView.findViewById(R.id.ticketDescTV);
            ticketCountTV = itemView.findViewById(R.id.ticketCountTV);
        }

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        this.context = parent.getContext();
        // Every row uses the same ticket layout, so viewType is ignored.
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_route_ticket, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.ticketTV.setText(mDataSet.get(position).getName());
        // Visibility is set on both branches because holders are recycled: a row without an option
        // description must hide any text left from an earlier item.
        if (mDataSet.get(position).getOptionDescription() != null) {
            holder.optionTV.setVisibility(View.VISIBLE);
            holder.optionTV.setText(mDataSet.get(position).getOptionDescription());
        } else {
            holder.optionTV.setVisibility(View.GONE);
        }
        holder.agencyTV.setText(mDataSet.get(position).getAgency());
        // The formatter comes from the ticket's own currency, so rows with different currencies
        // each format correctly.
        NumberFormat numberFormat = CurrencyUtils.setCurrency(mDataSet.get(position).getCurrency());
        // The ticket count is shown with a trailing "x", for example 3 becomes "3x".
        String ticketCount = String.format(Locale.getDefault(), "%dx", mDataSet.get(position).getNumber());

        // The price is stored in minor units and divided by 100.0 before formatting, for example
        // 1250 is formatted as 12.50 in the ticket's currency.
        holder.ticketPriceTV.setText(numberFormat.format((mDataSet.get(position).getPrice() / 100.0)));
        holder.ticketCountTV.setText(ticketCount);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

}
