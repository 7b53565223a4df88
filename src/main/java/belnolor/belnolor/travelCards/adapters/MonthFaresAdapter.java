/*
 * Shows the fares of one history month. Each row has the product name, a date, a price or a
 * canceled label, and either a save-to-card button or a cancellation message. The pass fare's type
 * decides whether the row is a cancellation or a purchase. The month fare's own type decides
 * between the button and the message. A row tap reports its position to the ListItemClickListener,
 * which HistoryMonthsAdapter turns into a month and fare pair.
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
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.OutlineButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.travelCards.dal.dto.HistoryMonth_DTO;
import belnolor.belnolor.travelCards.dal.dto.PassFare_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.TimeUtils;

public class MonthFaresAdapter extends RecyclerView.Adapter<MonthFaresAdapter.ViewHolder> {

    private List<HistoryMonth_DTO.HistoryMonthFare_DTO> mDataSet;
    /**
     * Set in onCreateViewHolder before the ViewHolder is built, because the ViewHolder constructor
     * reads it to load the button icon.
     */
    private Context mContext;
    private ListItemClickListener itemClickListener;


    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView nameTV, dateTV, priceTV, cancelMsgTV;
        public OutlineButton optionTV;

        public ViewHolder(View v) {
            super(v);
            nameTV = v.findViewById(R.id.nameTV);
            dateTV = v.findViewById(R.id.dateTV);
            priceTV = v.findViewById(R.id.priceTV);
            optionTV = v.findViewById(R.id.optionTV);
            // Label, text size, style and icon are set once per created view; onBindViewHolder
            // only toggles visibility and resets the text.
            optionTV.setLabel(R.string.save_to_card,
                    SolidButton.TextSize.TINY,
                    SolidButton.Type.SUCCESS,
                    ContextCompat.getDrawable(mContext,
                            R.drawable.ic_save_to_card_small_success500), null);
            cancelMsgTV = v.findViewById(R.id.cancelMsgTV);
        }

        void bind(final ListItemClickListener listener, final int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }

    public MonthFaresAdapter(List<HistoryMonth_DTO.HistoryMonthFare_DTO> months,
                             ListItemClickListener itemClickListener) {
        mDataSet = months;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        return new ViewHolder(LayoutInflater.from(mContext)
                .inflate(R.layout.item_history_month_fare, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final HistoryMonth_DTO.HistoryMonthFare_DTO fare = mDataSet.get(position);

        holder.nameTV.setText(fare.getPassFare().getProductName());
        // A cancellation shows the date it was canceled; every other pass fare type shows its
        // purchase date.
        belnolor.belnolor.routes.dto.RouteDate_DTO dateString = (fare.getPassFare().getType() != PassFare_DTO.Type.CANCELLATION)
                ? fare.getPassFare().getPurchaseDate() : fare.getPassFare().getCancellationDate();
        holder.dateTV.setText(TimeUtils.getDateForScheduledRoute(dateString, mContext));
        if(fare.getPassFare().getType() != PassFare_DTO.Type.CANCELLATION) {
            NumberFormat nf = CurrencyUtils.setCurrency(fare.getPassFare().getCurrency());
            // The price is in cents, so 1250 is formatted as 12.50 in the fare's own currency.
            holder.priceTV.setText(nf.format(fare.getPassFare().getPrice() / 100.0));
            // Every branch below sets the visibility of both the button and the message, so a
            // recycled row never shows what was left from a previous fare.
            if (fare.getType() != HistoryMonth_DTO.HistoryMonthFare_DTO.Type.NONE) {
                // A refund cancellation shows the message and hides the button. Any other type
                // apart from NONE shows the save-to-card button instead.
                if (fare.getType() == HistoryMonth_DTO.HistoryMonthFare_DTO.Type.CANCEL_REFUND) {
                    holder.cancelMsgTV.setVisibility(View.VISIBLE);
                    holder.optionTV.setVisibility(View.GONE);
                } else {
                    holder.optionTV.setVisibility(View.VISIBLE);
                    holder.cancelMsgTV.setVisibility(View.GONE);
                    holder.optionTV.setText(mContext.getString(R.string.save_to_card));
                }
            } else {
                holder.optionTV.setVisibility(View.GONE);
                holder.cancelMsgTV.setVisibility(View.GONE);
            }
        } else {
            // A canceled pass fare shows the canceled label where the price would be, and shows
            // neither the button nor the message.
            holder.priceTV.setText(mContext.getString(R.string.canceled));
            holder.optionTV.setVisibility(View.GONE);
            holder.cancelMsgTV.setVisibility(View.GONE);
        }
        holder.bind(itemClickListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


}
