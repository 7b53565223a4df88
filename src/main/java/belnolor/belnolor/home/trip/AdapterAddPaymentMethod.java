/*
 * Lists the ways a new payment method can be added, one row per CreditCard_DTO, and turns a tap on
 * a row into starting the matching add screen. Rows are matched by name: the literal "MBWay" leads
 * to AddNewMBway, and the localized credit card string leads to PaymentCreditCard with a capture
 * URL. The context used for those intents is taken from the parent in onCreateViewHolder, so
 * onBindViewHolder relies on that having run first.
 */
package belnolor.belnolor.home.trip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.profile.PaymentCreditCard;
import belnolor.belnolor.profile.dtos.CreditCard_DTO;

public class AdapterAddPaymentMethod extends RecyclerView.Adapter<AdapterAddPaymentMethod.ViewHolder> {
    private List<CreditCard_DTO> mDataSet;
    /**
     * Capture endpoint, rebuilt on each bind as the credit_card_url resource plus "/captureCard"
     * and passed to PaymentCreditCard under the "url" extra.
     */
    private String url;
    private Context context;

    public AdapterAddPaymentMethod(List<CreditCard_DTO> mDataSet) {
        this.mDataSet = mDataSet;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView descTV;
        public ImageView checkIV;
        public ImageView imgTV;
        public ConstraintLayout container;

        public ViewHolder(View view) {

            super(view);
            descTV = view.findViewById(R.id.descTV);
            checkIV = view.findViewById(R.id.checkIV);
            imgTV = view.findViewById(R.id.imgTV);
            container = view.findViewById(R.id.container_credit);
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_payment_credit_card, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        url = context.getString(R.string.credit_card_url) + "/captureCard";
        // The MBWay name is compared as a fixed literal while the credit card name comes from a
        // string resource, so only the latter follows the app's language; names matching neither
        // get no icon, text or listener here.
        if (mDataSet.get(position).getName().equals("MBWay")) {
            holder.imgTV.setImageResource(R.mipmap.icon_mbway);
            holder.descTV.setText(mDataSet.get(position).getName());
            Log.d("nome", mDataSet.get(position).getName());
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, AddNewMBway.class);
                    context.startActivity(i);
                }
            });
        } else if (mDataSet.get(position).getName().equals(context.getResources().getString(R.string.credit_card))) {
            holder.imgTV.setImageResource(R.mipmap.icon_creditcard);
            holder.descTV.setText(mDataSet.get(position).getName());
            Log.d("nome", mDataSet.get(position).getName());
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, PaymentCreditCard.class);
                    Bundle extras = new Bundle();
                    extras.putString("url", url);
                    i.putExtras(extras);
                    context.startActivity(i);
                }
            });
        }
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
}
