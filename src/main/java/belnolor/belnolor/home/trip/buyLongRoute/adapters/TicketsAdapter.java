/*
 * Builds the price breakdown rows: each ticket line shows a name, optional option text, an agency
 * and a price, and may nest its own list of extras. A bind first styles the row either as a credit
 * (green, negative amount, no extras) or as a regular ticket (grey, count-and-price text, filtered
 * extras). Then a promo flag recolors the row green and replaces the price text. Removable promos
 * add a close icon whose tap reports the position to the click listener.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.FacebookSdk;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.TicketDescription_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.utils.CurrencyUtils;

public class TicketsAdapter extends RecyclerView.Adapter<TicketsAdapter.ViewHolder> {

    /**
     * Null when the adapter is built with the one-argument constructor; it is read only by the
     * removable-promo click.
     */
    private ListItemClickListener listener;

    private List<TicketDescription_DTO> mDataSet;
    /**
     * Set in onCreateViewHolder and used during bind for colors, text styles and strings.
     */
    private Context context;

    public TicketsAdapter(List<TicketDescription_DTO> dataset) {
        mDataSet = dataset;
    }

    public TicketsAdapter(List<TicketDescription_DTO> dataset, ListItemClickListener listener) {
        mDataSet = dataset;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ticket_desc, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.ticketNameTV.setText(mDataSet.get(position).getName());

        // The option line appears only when a description exists; otherwise it is hidden, so
        // recycled rows lose their old text.
        if (mDataSet.get(position).getOptionDescription() != null) {
            holder.ticketOptionTV.setVisibility(View.VISIBLE);
            holder.ticketOptionTV.setText(mDataSet.get(position).getOptionDescription());
        } else {
            holder.ticketOptionTV.setVisibility(View.GONE);
        }

        // All amounts are stored in hundredths, and this format is built per row from the row's
        // own currency.
        NumberFormat format = CurrencyUtils.setCurrency(mDataSet.get(position).getCurrency());

        holder.ticketAgencyTV.setText(mDataSet.get(position).getAgency());
        // Credit rows show the amount as a deduction: a price of 800 shows as "- " followed by 8.0
        // formatted. These rows never show extras.
        if(mDataSet.get(position).isCredit()){
            holder.ticketNameTV.setTextColor(ContextCompat.getColor(context, R.color.success_500_default));
            holder.ticketAgencyTV.setTextColor(ContextCompat.getColor(context, R.color.success_500_default));

            holder.priceDescTV.setTextColor(ContextCompat.getColor(context, R.color.success_500_default));
            holder.priceDescTV.setText(String.format(Locale.getDefault(), "- %s", format.format(mDataSet.get(position).getPrice()/100.0)));
            holder.extrasRV.setVisibility(View.GONE);
        }else {
            holder.ticketNameTV.setTextColor(ContextCompat.getColor(context, R.color.basic_700));
            holder.ticketAgencyTV.setTextColor(ContextCompat.getColor(context, R.color.basic_700));
            holder.priceDescTV.setTextColor(ContextCompat.getColor(context, R.color.basic_700));

            // For a count of 2 and a price of 1500, the text is "2x " followed by 15.0 formatted,
            // and only the "2x" part is styled with the paragraph text appearance.
            String countText = String.format(Locale.getDefault(), "%dx", mDataSet.get(position).getNumber());
            SpannableStringBuilder ssb = new SpannableStringBuilder();

            SpannableString countSpan = new SpannableString(countText);
            countSpan.setSpan(new TextAppearanceSpan(context, R.style.text_font_p1_paragraph), 0, countText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(countSpan);
            ssb.append(" ");
            ssb.append(format.format(mDataSet.get(position).getPrice()/100.0));

            // A price equal to -1 shows the count followed by the in_credit string instead of an
            // amount, and the builder above goes unused.
            if (mDataSet.get(position).getPrice() == -1.0) {
                holder.priceDescTV.setText(String.format(Locale.getDefault(), "%s %s", countText, context.getString(R.string.in_credit)));
            } else {
                holder.priceDescTV.setText(ssb);
            }

            // An extra is copied only when both its value and its count are positive, and each
            // copy takes the parent ticket's currency; if none remain, the nested list is hidden.
            if (mDataSet.get(position).getExtras() != null && mDataSet.get(position).getExtras().size() > 0) {
                List<TicketDescription_DTO.TicketDescExtra_DTO> filteredExtras = new ArrayList<>();
                for (TicketDescription_DTO.TicketDescExtra_DTO ticket : mDataSet.get(position).getExtras()) {
                    if (ticket.getValue() > 0 && ticket.getNumber() > 0) {
                        filteredExtras.add(new TicketDescription_DTO.TicketDescExtra_DTO(ticket.getName(), ticket.getValue(), ticket.getNumber(),
                                mDataSet.get(position).getCurrency()));
                    }
                }

                if (filteredExtras.size() > 0) {
                    holder.extrasRV.setVisibility(View.VISIBLE);

                    // A new layout manager and adapter are created on every bind, so the nested
                    // list always reflects this row's filtered extras.
                    holder.extrasRV.setHasFixedSize(true);

                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
                    holder.extrasRV.setLayoutManager(layoutManager);

                    TicketsExtraAdapter adapter = new TicketsExtraAdapter(filteredExtras);
                    holder.extrasRV.setAdapter(adapter);
                } else {
                    holder.extrasRV.setVisibility(View.GONE);
                }
            } else {
                holder.extrasRV.setVisibility(View.GONE);
            }
        }

        // Clear the close icon and the click handler first, because holders are recycled and a row
        // that once showed a removable promo would otherwise keep both.
        holder.priceDescTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.priceDescTV.setOnClickListener(null);
        // Applied after the credit/regular branch, so a promo row ends up green and shows the
        // plain formatted price, whatever that branch wrote; the extras visibility set by that
        // branch is left as it is.
        if (mDataSet.get(position).isPromo()) {
            holder.ticketNameTV.setTextColor(ContextCompat.getColor(context, R.color.success_500_default));
            holder.ticketAgencyTV.setTextColor(ContextCompat.getColor(context, R.color.success_500_default));
            holder.priceDescTV.setTextColor(ContextCompat.getColor(context, R.color.success_500_default));
            holder.priceDescTV.setText(String.format(Locale.getDefault(), "%s", format.format(mDataSet.get(position).getPrice()/100.0)));

            if(mDataSet.get(position).isRemovable()){
                // The trailing spaces put a gap between the amount and the close icon drawn at the
                // right end; the icon is loaded through the Facebook SDK's application context.
                holder.priceDescTV.setText(String.format(Locale.getDefault(), "%s    ", format.format(mDataSet.get(position).getPrice()/100.0)));
                holder.priceDescTV.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(FacebookSdk.getApplicationContext(), R.drawable.ic_close_grey), null);
                // Tapping the price of a removable promo reports its position to the listener.
                holder.priceDescTV.setOnClickListener((view) -> listener.onClick(position));
            }

        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView ticketNameTV, ticketAgencyTV, priceDescTV, ticketOptionTV;
        LinearLayout layout;
        RecyclerView extrasRV;

        public ViewHolder(View v) {
            super(v);

            ticketNameTV = v.findViewById(R.id.ticketNameTV);
            ticketAgencyTV = v.findViewById(R.id.ticketAgencyTV);
            priceDescTV = v.findViewById(R.id.priceDescTV);
            layout = v.findViewById(R.id.layout);
            extrasRV = v.findViewById(R.id.extrasRV);
            ticketOptionTV = v.findViewById(R.id.ticketOptionTV);
        }
    }
}
