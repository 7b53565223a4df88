/*
 * Lists saved payment methods using two row layouts chosen per item. getItemViewType reads the
 * item's stored record: with no acquirers it is an MB Way row, and with acquirers, type 0 means MB
 * Way and type 1 means a card. onCreateViewHolder inflates the layout for that view type.
 * onBindViewHolder calls getItemViewType again to fill the row, with a fixed icon and label for MB
 * Way, and the card's icon and last four digits for a card. Taps pass the position to a
 * ListItemClickListener.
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

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.profile.dtos.PaymentMethod_DTO;

public class PaymentMethodsAdapter extends RecyclerView.Adapter<PaymentMethodsAdapter.ViewHolder> {

    private List<PaymentMethod_DTO> mDataSet;
    private ListItemClickListener listener;
    private Context context;

    /**
     * View type ids. getItemViewType returns only these two values or 0, and onCreateViewHolder
     * inflates the MB Way row layout for any value other than CREDIT_CARD.
     */
    private static int MBWAY = 1;
    private static int CREDIT_CARD = 2;

    public PaymentMethodsAdapter(List<PaymentMethod_DTO> dataSet, ListItemClickListener listItemClickListener) {
        mDataSet = dataSet;
        listener = listItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        if (viewType == MBWAY) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_pay_method, parent, false);
            return new ViewHolder(v);
        }else if (viewType == CREDIT_CARD){
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_credit_card_show, parent, false);
            return new ViewHolder(v);
        }
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_pay_method, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bind(listener, position);

        if (getItemViewType(position) == MBWAY) {
            holder.imgTV.setImageResource(R.mipmap.icon_mbway);
            holder.descTV.setText(R.string.mb_way);
        }else if (getItemViewType(position) == CREDIT_CARD){

            // An icon value of -1 means no icon was set, so the generic card icon is used instead.
            holder.imgTV.setImageResource(mDataSet.get(position).getIcon() != -1 ? mDataSet.get(position).getIcon() : R.mipmap.icon_credit_card_eva);

            // only the last four digits of the card are shown
            String cardNumber = mDataSet.get(position).getFirebaseObject().getDetail();
            // The detail must hold at least four characters. For example, "12345678" gives "5678".
            // A shorter string makes substring throw StringIndexOutOfBoundsException, and a null
            // detail throws NullPointerException.
            String result = cardNumber.substring(cardNumber.length() - 4);

            List<Integer> indexes = new ArrayList<>();
            indexes.add(cardNumber.length()-4);

            holder.descTV.setText(result);


        }

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // When acquirers is null the item goes straight to MB Way, whatever its type. When
        // acquirers are present, any type other than 0 or 1 falls through to 0. onCreateViewHolder
        // inflates the MB Way layout for 0, but onBindViewHolder fills that row with neither
        // branch.
        if (mDataSet.get(position).getFirebaseObject().getAcquirers() != null){
            int type = mDataSet.get(position).getFirebaseObject().getType();
            if (type == 0){
                return MBWAY;
            }else if (type == 1){
                return CREDIT_CARD;
            }
        }else {

            return MBWAY;
        }
        return 0;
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
            container = (ConstraintLayout)itemView.findViewById(R.id.container);

        }

        public void bind(final ListItemClickListener listener, int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }
}
