/*
 * Lists the options of a single card DTO, each with a label, an optional price and a warning icon
 * when the option has errors. A tapped row's position goes to the ListItemClickListener. The row
 * count and every row come from that one DTO's options list. The context used to load the icon is
 * given to the constructor.
 */
package belnolor.belnolor.travelCards.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.travelCards.dal.dto.TravelCard_DTO;
import belnolor.belnolor.utils.CurrencyUtils;

public class TravelCardsAdapter extends RecyclerView.Adapter<TravelCardsAdapter.ViewHolder> {

    private TravelCard_DTO.Card_DTO mDataSet;
    private ListItemClickListener itemClickListener;
    private Context context;

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView travelCardTV, priceTV;

        public ViewHolder(View v) {
            super(v);
            travelCardTV = v.findViewById(R.id.travelCardTV);
            priceTV = v.findViewById(R.id.priceTV);
        }

        void bind(final ListItemClickListener listener, final int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }

    public TravelCardsAdapter(Context context, TravelCard_DTO.Card_DTO options, ListItemClickListener itemClickListener) {
        this.context = context;
        this.mDataSet = options;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_travel_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        holder.travelCardTV.setText(mDataSet.getOptions().get(position).getLabel());

        // The price is a string of cents. It is shown only when it is present and above zero, so
        // null or "0" hides it. For "250", the value 250 / 100.0 is formatted as 2.50 in the
        // option's currency.
        if (mDataSet.getOptions().get(position).getPrice() != null && Double.parseDouble(mDataSet.getOptions().get(position).getPrice()) > 0.0) {
            holder.priceTV.setVisibility(View.VISIBLE);
            int priceInCents = Integer.parseInt(mDataSet.getOptions().get(position).getPrice());
            NumberFormat nf = CurrencyUtils.setCurrency(mDataSet.getOptions().get(position).getCurrency());
            holder.priceTV.setText(nf.format(priceInCents / 100.0));
            holder.priceTV.setText(nf.format(priceInCents / 100.0));
        } else {
            // INVISIBLE rather than GONE keeps the space the price takes in the row.
            holder.priceTV.setVisibility(View.INVISIBLE);
        }

        // Any non-null errors value puts the red triangle at the end of the label. Otherwise all
        // compound drawables are cleared, so a recycled row loses an earlier icon.
        if (mDataSet.getOptions().get(position).getErrors() != null) {
            holder.travelCardTV.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_red_triangle), null);
        } else {
            holder.travelCardTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        holder.bind(itemClickListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.getOptions().size();
    }


}
