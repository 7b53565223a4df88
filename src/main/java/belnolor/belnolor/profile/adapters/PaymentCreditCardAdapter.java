/*
 * Lists payment options and picks each row's icon from its name, which must be either the literal
 * "MBWay" or the localised credit card string. A tap anywhere on a row passes its position to the
 * ListItemClickListener. onCreateViewHolder replaces the Context given to the constructor with the
 * parent's Context, and binding uses it to load the credit card string for the comparison.
 */
package belnolor.belnolor.profile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.profile.dtos.CreditCard_DTO;

public class PaymentCreditCardAdapter extends RecyclerView.Adapter<PaymentCreditCardAdapter.ViewHolder> {

    private List<CreditCard_DTO> mDataSet;
    private ListItemClickListener listener;
    private Context context;

    /**
     * The row actions: a tap on a row reports its position.
     */
    public interface OnActionsListener extends ListItemClickListener {
    }

    public PaymentCreditCardAdapter(List<CreditCard_DTO> dataSet, Context context, ListItemClickListener listItemClickListener) {
        mDataSet = dataSet;
        listener = listItemClickListener;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_payment_credit_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The click listener is set before the name check, so every row still reports taps,
        // including one whose name matches neither option.
        holder.bind(listener, position);

        // The name must not be null because equals is called on it. Matching is exact and
        // case-sensitive. A name that matches neither branch leaves the icon and the text as the
        // layout or an earlier binding left them.
        if(mDataSet.get(position).getName().equals("MBWay")){
            holder.imgTV.setImageResource(R.mipmap.icon_mbway);
            holder.descTV.setText(mDataSet.get(position).getName());
        }else if (mDataSet.get(position).getName().equals(context.getResources().getString(R.string.credit_card))){
            holder.imgTV.setImageResource(R.mipmap.icon_credit_card_eva);
            holder.descTV.setText(mDataSet.get(position).getName());
        }

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView descTV;
        public ImageView checkIV;
        public ImageView imgTV;
        public ConstraintLayout container;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            descTV = (TextView) itemView.findViewById(R.id.descTV);
            checkIV = (ImageView) itemView.findViewById(R.id.checkIV);
            imgTV = itemView.findViewById(R.id.imgTV);
            container = (ConstraintLayout)itemView.findViewById(R.id.container_credit);

        }

        public void bind(final ListItemClickListener listener, int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }
}
