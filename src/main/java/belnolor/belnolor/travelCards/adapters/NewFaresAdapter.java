/*
 * Lists products by name and price, and reports a tapped row's position to the
 * ListItemClickListener. Whether the price shows is decided on each bind from the price, the
 * product name and whether the product has variations.
 */
package belnolor.belnolor.travelCards.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.travelCards.dal.dto.Product_DTO;
import belnolor.belnolor.utils.CurrencyUtils;

public class NewFaresAdapter extends RecyclerView.Adapter<NewFaresAdapter.ViewHolder> {

    private ListItemClickListener itemClickListener;
    private List<Product_DTO> mDataSet;


    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView fareTV, farePriceTV;

        public ViewHolder(View v) {
            super(v);
            fareTV = v.findViewById(R.id.fareTV);
            farePriceTV = v.findViewById(R.id.farePriceTV);
        }

        void bind(final ListItemClickListener listener, final int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }

    public NewFaresAdapter(List<Product_DTO> fares, ListItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
        mDataSet = fares;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_card_fare, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        holder.fareTV.setText(mDataSet.get(position).getProductName());

        // The price view is shown only for a non-zero price.
        if (mDataSet.get(position).getPrice() != 0.0) {

            NumberFormat nf = CurrencyUtils.setCurrency(mDataSet.get(position).getCurrency());

            // These two product names always have the price hidden, even when it is non-zero.
            // Every other product shows it unless the variations check below hides it.
            if (mDataSet.get(position).getProductName().equals("Navegante Metropolitano") || mDataSet.get(position).getProductName().equals("Navegante Municipal")) {
                holder.farePriceTV.setVisibility(View.GONE);
            } else {
                holder.farePriceTV.setVisibility(View.VISIBLE);
            }
            // Prices are in cents, so 350 is shown as 3.50. The text is set even when the view is
            // hidden.
            holder.farePriceTV.setText(String.format("%s",nf.format(mDataSet.get(position).getPrice()/100.0)));
            // A product with a non-null variations value never shows a single price; this
            // overrides the visibility chosen above.
            if (mDataSet.get(position).getVariations() != null){
                holder.farePriceTV.setVisibility(View.GONE);
            }
        } else {
            // The text is cleared as well as hidden, so a recycled row shows no old price.
            holder.farePriceTV.setText("");
            holder.farePriceTV.setVisibility(View.GONE);
        }

        // Rebinding replaces the row listener, so the row reports this item's position.
        holder.bind(itemClickListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


}
