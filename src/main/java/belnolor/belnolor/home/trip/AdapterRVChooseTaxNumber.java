/*
 * Lists the user's tax numbers for choosing one, showing each entry's name and number and marking
 * the preferred ones. Taps are forwarded by position to the ListItemClickListener given to the
 * constructor.
 */
package belnolor.belnolor.home.trip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.profile.dtos.TaxNumber;

public class AdapterRVChooseTaxNumber extends RecyclerView.Adapter<AdapterRVChooseTaxNumber.ViewHolder> {

    private List<TaxNumber> mDataSet;
    private Context context;
    private ListItemClickListener listener;

    public AdapterRVChooseTaxNumber(List<TaxNumber> mDataSet, ListItemClickListener listener) {
        this.mDataSet = mDataSet;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_rv_choose_tax_number, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The listener is captured with the position at bind time, so the index reported is the
        // one this row had when last bound.
        holder.bind(listener, position);
        holder.nameTV.setText(mDataSet.get(position).getName());
        // The number is converted with String.valueOf before display, so a numeric value is shown
        // as its digits.
        holder.numberTV.setText(String.valueOf(mDataSet.get(position).getNumber()));
        // Non-preferred rows use GONE, which also frees the check mark's space, unlike the
        // INVISIBLE used in the payment method list.
        holder.checkIV.setVisibility(mDataSet.get(position).isPreferred() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameTV, numberTV;
        ImageView checkIV;
        ConstraintLayout container;

        public ViewHolder(View view) {
            super(view);
            nameTV = view.findViewById(R.id.nameTV);
            numberTV = view.findViewById(R.id.numberTV);
            checkIV = view.findViewById(R.id.checkIV);
            container = view.findViewById(R.id.taxLayout);
        }

        /**
         * The listener goes on the whole item view, so a tap anywhere in the row counts.
         */
        public void bind(final ListItemClickListener listener, final int position) {
            itemView.setOnClickListener(view -> listener.onClick(position));
        }
    }
}
