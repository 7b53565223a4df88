/*
 * Binds a list of pass selections into selectable rows, each showing a pass's card number, holder,
 * optional profile, product names, expiry month and a selected state. The RecyclerView calls
 * onCreateViewHolder to inflate a row and capture the Context, then onBindViewHolder to fill it
 * from the PassSelection_DTO at that position. Row taps and radio taps both reach one
 * ListItemClickListener with the row position. The checked state shown is read back from the data
 * set on each bind.
 */
package belnolor.belnolor.travelCards.enterprise.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.InternalLabel;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.travelCards.dal.dto.PassSelection_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;

public class SelectCardsAdapter extends RecyclerView.Adapter<SelectCardsAdapter.ViewHolder> {

    /**
     * Captured from the parent in onCreateViewHolder and used in onBindViewHolder to resolve the
     * no-fares string; it stays null until the first holder is created.
     */
    private Context context;
    /**
     * The list is held by reference, so getItemCount and each bind read whatever it currently
     * contains.
     */
    private List<PassSelection_DTO> mDataSet;
    private ListItemClickListener itemClickListener;

    public SelectCardsAdapter(List<PassSelection_DTO> newDataSet, ListItemClickListener clickListener) {
        mDataSet = newDataSet;
        itemClickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_pass_select, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Pass_DTO pass = mDataSet.get(position).getPass();

        // Formats only month and year, in the pass's own expiry timezone, so an instant late on a
        // month's last day in UTC can print as the next month for a zone ahead of UTC.
        SimpleDateFormat formatterV = new SimpleDateFormat("MM/yyyy", Locale.getDefault());
        formatterV.setTimeZone(TimeZone.getTimeZone(pass.getExpireDate().getTimezone()));
        holder.validTV.setText(formatterV.format(pass.getExpireDate().getDateWithTz()));

        // The profile line is shown only for a non-null, non-empty name, and is otherwise GONE so
        // it takes no space. Both branches set visibility because a recycled row keeps the
        // previous pass's state.
        if (pass.getProfile() != null && pass.getProfile().getName() != null && !pass.getProfile().getName().equalsIgnoreCase("")){
            holder.passProfileTV.setText(pass.getProfile().getName());
            holder.passProfileTV.setVisibility(View.VISIBLE);
        }else
            holder.passProfileTV.setVisibility(View.GONE);

        holder.passIdTV.setText(pass.getCardNumber());
        holder.passPassengerTV.setText(pass.getHolder().getName());

        holder.internalLabel.setLabel(R.string.card_expired);
        // Compares the expiry instant with the current time at bind. An expired pass shows the
        // expired label and hides the validity row with INVISIBLE, which keeps its space in the
        // layout.
        if (pass.getExpireDate().getDateWithTz().before(new Date())) {
            holder.internalLabel.setVisibility(true);
            holder.validLayout.setVisibility(View.INVISIBLE);
        } else {
            holder.internalLabel.setVisibility(false);
            holder.validLayout.setVisibility(View.VISIBLE);
        }

        StringBuilder titlesStr = new StringBuilder();
        if (pass.getTransactions() != null && pass.getTransactions().size() > 0) {
            for (Pass_DTO.Transaction_DTO transaction_dto : pass.getTransactions()) {
                // A separator is added only once the builder holds text, so transactions "A" and
                // "B" give "A • B". An empty first description adds no leading bullet.
                if(!titlesStr.toString().equals("")) {
                    titlesStr.append( " \u2022 ");
                }
                titlesStr.append(transaction_dto.getProductNameDescription());
            }
        }else {
            titlesStr.append(context.getString(R.string.no_fares_added));
        }
        holder.titlesListTV.setText(titlesStr);

        // The radio and the highlight border both follow isChecked from the data set, so a
        // selection change shows only after that flag changes and the row is rebound.
        holder.optionRB.setChecked(mDataSet.get(position).isChecked());
        holder.borderView.setVisibility(mDataSet.get(position).isChecked() ? View.VISIBLE : View.GONE);

        // The company card is shown only when the pass has a mobility plan.
        holder.companyCV.setVisibility(pass.getMobilityPlan() != null ? View.VISIBLE : View.GONE);
        holder.bind(itemClickListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        CardView companyCV;
        TextView passProfileTV, passIdTV, passPassengerTV, titlesListTV, validTV;
        View borderView;
        InternalLabel internalLabel;
        LinearLayout validLayout;
        public RadioButton optionRB;

        public ViewHolder(View itemView) {
            super(itemView);

            passProfileTV = itemView.findViewById(R.id.passProfileTV);
            passIdTV = itemView.findViewById(R.id.passIdTV);
            passPassengerTV = itemView.findViewById(R.id.passPassengerTV);
            titlesListTV = itemView.findViewById(R.id.titlesListTV);
            validTV = itemView.findViewById(R.id.validTV);
            validLayout = itemView.findViewById(R.id.validLayout);
            internalLabel = itemView.findViewById(R.id.internalLabel);
            optionRB = itemView.findViewById(R.id.optionRB);
            borderView = itemView.findViewById(R.id.borderView);
            companyCV = itemView.findViewById(R.id.companyCV);
        }

        /**
         * A tap anywhere on the row calls performClick on the radio button, so both paths reach
         * the listener through one handler. They report the position captured at bind time, not
         * one read at click time.
         */
        void bind(final ListItemClickListener listener, final  int position) {
            itemView.setOnClickListener((View v) -> optionRB.performClick());
            optionRB.setOnClickListener(v -> listener.onClick(position));
        }
    }
}
