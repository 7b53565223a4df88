/*
 * Shows one row per ticket option with its title and rules, and reports row taps by position. An
 * extended option lists every rule behind a check icon, plus its description if it has one. A
 * collapsed option shows only its first rule as plain text. The context taken from the parent when
 * a holder is created is used while binding to load the icon.
 */
package belnolor.belnolor.travels.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.OptionRuleDescription_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;

public class ConditionsTicketAdapter extends RecyclerView.Adapter<ConditionsTicketAdapter.ViewHolder> {

    private ArrayList<OptionRuleDescription_DTO> mDataSet;
    private ListItemClickListener listener;
    /**
     * Assigned in onCreateViewHolder; RecyclerView creates a holder before binding it, so the
     * context is set whenever binding loads the icon.
     */
    private Context mContext;

    public ConditionsTicketAdapter(ArrayList<OptionRuleDescription_DTO> mDataSet,
                                   ListItemClickListener listener) {
        this.mDataSet = mDataSet;
        this.listener = listener;
        // Logs the rule count; a null list throws here.
        Log.d("RULES SIZE", String.valueOf(mDataSet.size()));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.conditions_ticket_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.titleDescriptionTV.setText(mDataSet.get(position).getTitle());

        // Options with null or empty rules hide both the rules view and the description view.
        if (mDataSet.get(position).getRules() != null && mDataSet.get(position).getRules().size() > 0) {
            holder.rulesTV.setVisibility(View.VISIBLE);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();

            // Extended options list every rule; collapsed ones show only getRules().get(0) and
            // always hide the description.
            if (mDataSet.get(position).isExtended()) {
                for (String string : mDataSet.get(position).getRules()) {

                    // A newline goes only between rules, so two rules give icon, text, newline,
                    // icon, text, with no trailing break.
                    if (spannableStringBuilder.toString().equals("")) {//si es la primera vuelta
                        //no añades salto de linea
                    } else {
                        spannableStringBuilder.append("\n");
                    }
                    // the leading "s" is replaced by the check icon
                    SpannableString ss = new SpannableString("s " + string);
                    // ImageSpan draws using the drawable's bounds, so they are set to its
                    // intrinsic size; the drawable is loaded again for each rule.
                    Drawable d = ContextCompat.getDrawable(mContext, R.drawable.ic_small_check_awesome);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
                    // The span covers index 0 to 1 only, so the space after the icon and the rule
                    // text stay plain, with the icon aligned to the text baseline.
                    ss.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableStringBuilder.append(ss);
                }
                if (mDataSet.get(position).getDescription() != null) {
                    holder.descriptionTV.setVisibility(View.VISIBLE);
                    holder.descriptionTV.setText(mDataSet.get(position).getDescription());
                } else {
                    holder.descriptionTV.setVisibility(View.GONE);
                }
            } else {
                holder.rulesTV.setVisibility(View.VISIBLE);
                holder.descriptionTV.setVisibility(View.GONE);
                spannableStringBuilder.append(mDataSet.get(position).getRules().get(0));
            }
            holder.rulesTV.setText(spannableStringBuilder);
        } else {
            holder.rulesTV.setVisibility(View.GONE);
            holder.descriptionTV.setVisibility(View.GONE);
        }

        // The click listener receives the position captured at bind time.
        holder.bind(position, listener);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView titleDescriptionTV;
        private TextView rulesTV;
        private TextView descriptionTV;

        public ViewHolder(View itemView) {
            super(itemView);
            titleDescriptionTV = itemView.findViewById(R.id.titleDescriptionTV);
            rulesTV = itemView.findViewById(R.id.rulesTV);
            descriptionTV = itemView.findViewById(R.id.descriptionTV);
        }
        public void bind(final int position, final ListItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }
}
