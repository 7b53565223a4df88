/*
 * Lists extra luggage options. Each row shows how many times the option's id occurs in a list of
 * selected ids, the title prefixed with that count, an optional rule and description, and the
 * price for that quantity in the given currency. Row taps report the row position to the listener.
 */
package belnolor.belnolor.travels.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.ExtraLuggage_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.utils.CurrencyUtils;

public class ExtrasTicketAdapter extends RecyclerView.Adapter<ExtrasTicketAdapter.ViewHolder> {

    private List<ExtraLuggage_DTO> mDataSet;
    /**
     * Selected extra ids, which may repeat; the number of times an option's id occurs is its
     * quantity.
     */
    private List<Integer> itemId;
    private String currency;
    private ListItemClickListener listener;
    private Context mContext;

    public ExtrasTicketAdapter(List<ExtraLuggage_DTO> mDataSet, List<Integer> itemId,
                               String currency, ListItemClickListener listener) {
        this.mDataSet = mDataSet;
        this.itemId = itemId;
        this.currency = currency;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.extras_tickets_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Counts matches using equals; for example, ids [3, 3, 5] give a count of 2 for option 3
        // and 0 for an option that does not appear.
        int count = Collections.frequency(itemId, mDataSet.get(position).getId());

        holder.titleDescriptionTV.setText(count + "x " + mDataSet.get(position).getTitle());

        // An empty rule hides the view; the rule must be non-null here or equals is called on
        // null.
        if(!mDataSet.get(position).getRule().equals("")) {
            holder.rulesTV.setVisibility(View.VISIBLE);
            holder.rulesTV.setText(mDataSet.get(position).getRule());
        } else {
            holder.rulesTV.setVisibility(View.GONE);
        }

        if(mDataSet.get(position).getDescription() != null) {
            holder.descriptionTV.setVisibility(View.VISIBLE);
            holder.descriptionTV.setText(mDataSet.get(position).getDescription());
        } else {
            holder.descriptionTV.setVisibility(View.GONE);
        }

        NumberFormat nf = CurrencyUtils.setCurrency(currency);

        // Values are in hundredths and multiplied by the count before dividing: a value of 1250
        // with a count of 2 gives 2500 / 100.0 = 25.0, which is then formatted in the currency.
        holder.extraPriceTV.setText(
            nf.format(mDataSet.get(position).getValue() * count/ 100.0));
        holder.bind(position, listener);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView titleDescriptionTV;
        private TextView extraPriceTV;
        private TextView rulesTV;
        private TextView descriptionTV;

        public ViewHolder(View itemView) {
            super(itemView);
            titleDescriptionTV = itemView.findViewById(R.id.titleDescriptionTV);
            extraPriceTV = itemView.findViewById(R.id.extraPriceTV);
            rulesTV = itemView.findViewById(R.id.rulesTV);
            descriptionTV = itemView.findViewById(R.id.descriptionTV);
        }
        public void bind(final int position, final ListItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }
}
