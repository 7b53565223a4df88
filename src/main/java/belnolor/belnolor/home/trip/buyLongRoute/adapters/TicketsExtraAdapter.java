/*
 * Lists the extras nested under one ticket row, each with its name and a count-and-price line in
 * that extra's currency. A bind builds the format from the extra's currency and styles the count
 * with the paragraph text appearance. It then appends the amount converted from hundredths. An
 * extra whose value is -1 shows its count with the in-credit string instead.
 */
package belnolor.belnolor.home.trip.buyLongRoute.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.TicketDescription_DTO;
import belnolor.belnolor.utils.CurrencyUtils;

public class TicketsExtraAdapter extends RecyclerView.Adapter<TicketsExtraAdapter.ViewHolder> {

    private List<TicketDescription_DTO.TicketDescExtra_DTO> mDataSet;
    /**
     * Taken in onCreateViewHolder; bind needs it for the text appearance and the string lookup.
     */
    private Context mContext;

    public TicketsExtraAdapter(List<TicketDescription_DTO.TicketDescExtra_DTO> dataset) {
        mDataSet = dataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_ticket_extra, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NumberFormat format = CurrencyUtils.setCurrency(mDataSet.get(position).getCurrency());

        holder.extraTV.setText(mDataSet.get(position).getName());
        // For a count of 3 and a value of 450, the text is "3x " followed by 4.5 formatted, and
        // only the "3x" part is styled.
        String countText = String.format(Locale.getDefault(), "%dx", mDataSet.get(position).getNumber());
        SpannableStringBuilder ssb = new SpannableStringBuilder();

        SpannableString countSpan = new SpannableString(countText);
        countSpan.setSpan(new TextAppearanceSpan(mContext, R.style.text_font_p1_paragraph), 0, countText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.append(countSpan);
        ssb.append(" ");
        ssb.append(format.format(mDataSet.get(position).getValue()/100.0));

        // Compared on the raw value before any division; in this case the spanned text built above
        // is discarded.
        if (mDataSet.get(position).getValue() == -1.0) {
            holder.priceDescTV.setText(String.format(Locale.getDefault(), "%s %s", countText, mContext.getString(R.string.in_credit)));
        } else {
            holder.priceDescTV.setText(ssb);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView extraTV, priceDescTV;

        public ViewHolder(View v) {
            super(v);

            //Text View
            extraTV = v.findViewById(R.id.extraTV);
            priceDescTV = v.findViewById(R.id.priceDescTV);
        }
    }
}
