/*
 * Lists the applied promo codes, each with its title and its discount shown as a negative amount
 * in the given currency. Tapping the amount reports that row's position to the click listener.
 */
package belnolor.belnolor.home.trip.buyLongRoute.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.routes.dto.Promocode_DTO;
import belnolor.belnolor.utils.CurrencyUtils;

public class PromoCodesAdapter extends RecyclerView.Adapter<PromoCodesAdapter.ViewHolder> {

    private ListItemClickListener listener;

    private List<Promocode_DTO> mDataSet;
    /**
     * Currency key passed to CurrencyUtils on every bind to build the amount format.
     */
    private String currency;

    public PromoCodesAdapter(List<Promocode_DTO> dataset, String currency, ListItemClickListener listener) {
        mDataSet = dataset;
        this.listener = listener;
        this.currency = currency;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo_code, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.promoTV.setText(mDataSet.get(position).getTitle());
        NumberFormat format = CurrencyUtils.setCurrency(currency);
        // Discounts are stored in hundredths of the unit: a total discount of 1250 becomes 12.5,
        // which is then formatted and prefixed with a minus sign.
        holder.promoDescTV.setText(String.format("-%s", format.format(mDataSet.get(position).getTotalDiscount()/100.0)));

        // Only the amount text is clickable, and the position is captured at bind time.
        holder.promoDescTV.setOnClickListener((view) -> listener.onClick(position));
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView promoTV, promoDescTV;

        public ViewHolder(View v) {
            super(v);

            //Text View
            promoTV = v.findViewById(R.id.promoTV);
            promoDescTV = v.findViewById(R.id.promoDescTV);

        }
    }
}
