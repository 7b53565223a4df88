/*
 * Shows the user's saved payment methods for picking one, with a check mark on the one matching
 * currentMethod and tap positions reported to a ListItemClickListener. getItemViewType sorts each
 * PaymentMethod_DTO into MBWay or credit card from its Firebase object, onCreateViewHolder picks
 * the layout for that type, and onBindViewHolder fills icon, label and check mark per type.
 * hideArrow lets a caller drop the trailing arrow.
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
import belnolor.belnolor.profile.dtos.PaymentMethod_DTO;

public class AdapterRVChoosePaymentMethod extends RecyclerView.Adapter<AdapterRVChoosePaymentMethod.ViewHolder> {

    private List<PaymentMethod_DTO> mDataSet;
    private boolean hideArrow;
    /**
     * Matched against the localized mb_way string for MBWay rows and against the last four digits
     * for card rows; null leaves every check mark hidden.
     */
    private String currentMethod;
    /**
     * View-type codes returned by getItemViewType; any other method yields 0, which inflates the
     * MBWay layout but is not filled in by onBindViewHolder.
     */
    private static int MBWAY = 1;
    private static int CREDIT_CARD = 2;
    private Context context;
    private ListItemClickListener listener;
    public static String CHOOSE_TAX = "tax";

    public AdapterRVChoosePaymentMethod(List<PaymentMethod_DTO> mDataSet, boolean hideArrow, String currentMethod, Context context, ListItemClickListener listener) {
        this.mDataSet = mDataSet;
        this.hideArrow = hideArrow;
        this.currentMethod = currentMethod;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 (MBWay) and the fallback type 0 share item_pay_method; only type 2 gets the
        // credit card layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_pay_method, parent, false);
            return new ViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.adapter_credit_card_show, parent, false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_pay_method, parent, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Attached before the type checks, so rows of every type, including type 0, report taps.
        holder.bind(listener, position);
        if (getItemViewType(position) == MBWAY) {
            holder.imgTV.setImageResource(R.mipmap.icon_mbway);
            holder.descTV.setText(R.string.mb_way);

            // With the arrow hidden, the check mark's right margin is set to 0, dropping the gap
            // kept for the arrow.
            if (hideArrow) {
                holder.arrowIV.setVisibility(View.GONE);

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) holder.checkIV.getLayoutParams();

                mlp.rightMargin = 0;
            }
            if (currentMethod != null && currentMethod.equals(context.getResources().getString(R.string.mb_way))) {
                holder.checkIV.setVisibility(View.VISIBLE);

            } else {
                holder.checkIV.setVisibility(View.INVISIBLE);
            }
        } else if (getItemViewType(position) == CREDIT_CARD) {
            // An icon of -1 means none was set, so the default credit card icon is used instead.
            holder.imgTV.setImageResource(mDataSet.get(position).getIcon() == -1 ? R.mipmap.icon_credit_card_eva : mDataSet.get(position).getIcon());
            String lastNumbers = mDataSet.get(position).getFirebaseObject().getDetail();

            // Only the last four characters of the detail are shown and compared, e.g. a detail of
            // "123456789012" becomes "9012".
            lastNumbers = lastNumbers.substring(lastNumbers.length() - 4);

            holder.descTV.setText(lastNumbers);

            if (hideArrow) {
                holder.arrowIV.setVisibility(View.GONE);

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) holder.checkIV.getLayoutParams();

                mlp.rightMargin = 0;
            }
            if (currentMethod != null && currentMethod.equals(lastNumbers)) {
                holder.checkIV.setVisibility(View.VISIBLE);

            } else {
                holder.checkIV.setVisibility(View.INVISIBLE);
            }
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
        public ImageView arrowIV;
        public ConstraintLayout container;

        public ViewHolder(View view) {

            super(view);
            descTV = view.findViewById(R.id.descTV);
            checkIV = view.findViewById(R.id.checkIV);
            imgTV = view.findViewById(R.id.imgTV);
            container = view.findViewById(R.id.container);
            arrowIV = view.findViewById(R.id.arrowIV);
        }

        public void bind(final ListItemClickListener listener, final int position) {
            itemView.setOnClickListener(view -> listener.onClick(position));
        }
    }


    @Override
    public int getItemViewType(int position) {
        // A method with no acquirers map is treated as MBWay; otherwise type 0 maps to MBWAY and
        // type 1 to CREDIT_CARD.
        if (mDataSet.get(position).getFirebaseObject().getAcquirers() == null) {
            return MBWAY;
        } else {
            if (mDataSet.get(position).getFirebaseObject().getType() == 0) {
                return MBWAY;
            } else if (mDataSet.get(position).getFirebaseObject().getType() == 1) {
                return CREDIT_CARD;
            }
        }

        // Any other type falls through to 0, a row that gets a layout and click listener but no
        // content.
        return 0;
    }
}
