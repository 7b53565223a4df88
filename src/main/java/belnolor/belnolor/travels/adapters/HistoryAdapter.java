/*
 * Binds saved trips to rows showing styled origin and destination lines, a price or credit name,
 * and the departure date formatted in the trip's time zone. The context captured when a holder is
 * created supplies strings, styles and colours during binding. A row tap reports its position to
 * the item listener; the download listener is stored and handed to each holder's bind.
 */
package belnolor.belnolor.travels.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.routes.dto.SavedRoute_DTO;
import belnolor.belnolor.utils.CurrencyUtils;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.ViewHolder> {

    private List<SavedRoute_DTO> mDataset;
    private ListItemClickListener itemListener;
    private DownloadListener downloadListener;
    private Context mContext;

    public HistoryAdapter(List<SavedRoute_DTO> data, ListItemClickListener itemListener, DownloadListener downloadListener) {
        mDataset = data;
        this.itemListener = itemListener;
        this.downloadListener = downloadListener;
    }

    /**
     * Callback that receives a row position to download a receipt.
     */
    public interface DownloadListener{
        void onDownloadReceipt(int position);
    }

    @Override
    public HistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Kept for onBindViewHolder, which needs it to resolve strings, text appearances and
        // colours.
        mContext = parent.getContext();
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_scheduled_and_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(HistoryAdapter.ViewHolder holder, int position) {

        SpannableString fromText = new SpannableString(String.format("%s %s", mContext.getString(R.string.from).toLowerCase(), mDataset.get(position).getTripFrom()));
        // The prefix span runs from 0 to the length of the from string, so only the word before
        // the space gets the subtitle appearance and the accent colour.
        fromText.setSpan(new TextAppearanceSpan(mContext, R.style.text_font_s2_subtitle), 0, mContext.getString(R.string.from).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        fromText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.colorAccent)), 0, mContext.getString(R.string.from).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.fromTV.setText(fromText);

        SpannableString toText = new SpannableString(String.format("%s %s", mContext.getString(R.string.to).toLowerCase(), mDataset.get(position).getTripTo()));
        toText.setSpan(new TextAppearanceSpan(mContext, R.style.text_font_s2_subtitle), 0, mContext.getString(R.string.to).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        toText.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.colorAccent)), 0, mContext.getString(R.string.to).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Unlike the origin line, the text after the prefix here also gets the paragraph
        // appearance, from the end of the prefix to the end of the string, including the
        // separating space.
        toText.setSpan(new TextAppearanceSpan(mContext, R.style.text_font_p1_paragraph), mContext.getString(R.string.to).length(), toText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.toTV.setText(toText);

        // A price of -1.0 means no price. In that case both price views are cleared.
        if (mDataset.get(position).getPrice() != -1.0) {
            // Prices are in hundredths, so 4599 shows as 45.99 in the trip's currency. When a
            // credit name is present, it is shown instead of the amount and the amount view is
            // hidden.
            NumberFormat defaultFormat = CurrencyUtils.setCurrency(mDataset.get(position).getCurrency());
            holder.priceTV.setText(defaultFormat.format(mDataset.get(position).getPrice() / 100.0));

            if (mDataset.get(position).getCreditName() != null) {
                holder.priceTypeTV.setText(mDataset.get(position).getCreditName());
                holder.priceTypeTV.setVisibility(View.VISIBLE);
                holder.priceTV.setVisibility(View.GONE);
            } else {
                holder.priceTypeTV.setText("");
                holder.priceTypeTV.setVisibility(View.GONE);
                holder.priceTV.setVisibility(View.VISIBLE);
            }
        } else {
            holder.priceTV.setText("");
            holder.priceTypeTV.setText("");
            holder.priceTypeTV.setVisibility(View.GONE);
        }

        String dateText = "";
        // Two-digit day, abbreviated month and four-digit year, then 24-hour hours and minutes,
        // using the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm");

        TimeZone tz;
        // The trip's own time zone is used only when a date is present, and TimeZone.getTimeZone
        // falls back to GMT for an unrecognised id. Without a date, the text stays empty.
        if (mDataset.get(position).getDepartureTime().getDateWithTz() != null) {
            tz = TimeZone.getTimeZone(mDataset.get(position).getDepartureTime().getTimezone());
        } else {
            tz = TimeZone.getDefault();
        }
        dateFormat.setTimeZone(tz);
        if (mDataset.get(position).getDepartureTime().getDateWithTz() != null) {
        dateText = dateFormat.format(mDataset.get(position).getDepartureTime().getDateWithTz());
        }
        holder.dateTV.setText(dateText);

        holder.bind(position, itemListener, downloadListener);
    }


    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView fromTV;
        public TextView toTV;
        public TextView dateTV;
        public TextView passengersTV;
        public TextView priceTV;
        public TextView priceTypeTV;

        public ViewHolder(View itemView) {
            super(itemView);

            dateTV = itemView.findViewById(R.id.dateTV);
            fromTV = itemView.findViewById(R.id.fromTV);
            toTV = itemView.findViewById(R.id.toTV);
            priceTV = itemView.findViewById(R.id.priceTV);
            passengersTV = itemView.findViewById(R.id.passengersTV);
            // History rows never show a passenger count, so the view is hidden once when the
            // holder is built.
            passengersTV.setVisibility(View.GONE);
            priceTypeTV = itemView.findViewById(R.id.priceTypeTV);
        }

        /**
         * Only the row tap is wired, and it reports the position captured at bind time.
         */
        public void bind(final int position, final ListItemClickListener listener, final DownloadListener downloadListener) {
            itemView.setOnClickListener(view -> listener.onClick(position));
        }
    }
}
