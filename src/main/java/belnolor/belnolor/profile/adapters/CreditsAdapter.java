/*
 * Lists credits as cards that show the name, the first agency, the expiry date and the price, and
 * reports taps by position to a ListItemClickListener. onCreateViewHolder stores the parent's
 * Context. onBindViewHolder then needs that Context for the locale, the "valid through" label and
 * its resources, so binding relies on a holder having been created first.
 */
package belnolor.belnolor.profile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.Utils;

public class CreditsAdapter extends RecyclerView.Adapter<CreditsAdapter.ViewHolder> {

    private List<Credit_DTO> mDataset;
    private Context mContext;
    private ListItemClickListener listener;

    public CreditsAdapter(List<Credit_DTO> mDataset, ListItemClickListener listItemClickListener) {
        this.mDataset = mDataset;
        this.listener = listItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_credit, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        holder.ticketTV.setText(mDataset.get(position).getName());

        List<String> agencies = mDataset.get(position).getAgencies();
        // Only the first agency is shown. With a null or empty list the text view is not set, and
        // it keeps whatever the layout or an earlier binding of a recycled row put there.
        if(agencies != null && !agencies.isEmpty())
            holder.agencyTV.setText(mDataset.get(position).getAgencies().get(0));

        // The pattern gives the day, the abbreviated month name and a four-digit year, with month
        // names in the locale returned by Utils.getCurrentLocale.
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Utils.getCurrentLocale(mContext));

        // The current time is a placeholder so the formatter never receives null. When validTo is
        // null the expiry view is hidden below, so that text is never seen.
        Date firebaseDate = new Date(System.currentTimeMillis());
        if (mDataset.get(position).getValidTo() != null)
            firebaseDate = mDataset.get(position).getValidTo().getDateWithTz();
        String dateString = formatter.format(firebaseDate);
        holder.expireTV.setText(String.format("%s %s", mContext.getString(R.string.valid_through), dateString));
        if (mDataset.get(position).getValidTo() != null) holder.expireTV.setVisibility(View.VISIBLE);
        else holder.expireTV.setVisibility(View.GONE);


        NumberFormat format = CurrencyUtils.setCurrency(mDataset.get(position).getCurrency());
        // The price is held in hundredths of the currency unit. A price of 1250 becomes 12.5,
        // which is then formatted with the currency chosen by CurrencyUtils.setCurrency.
        holder.priceTV.setText(format.format(mDataset.get(position).getPrice() / 100.0));

        holder.bind(listener, position);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView ticketTV;
        public TextView agencyTV;
        public TextView expireTV;
        public TextView priceTV;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            ticketTV = (TextView) itemView.findViewById(R.id.ticketTV);
            agencyTV = (TextView) itemView.findViewById(R.id.agencyTV);
            expireTV = (TextView) itemView.findViewById(R.id.expireTV);
            priceTV = (TextView) itemView.findViewById(R.id.priceTV);
        }

        public void bind(final ListItemClickListener listener, int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }
}
