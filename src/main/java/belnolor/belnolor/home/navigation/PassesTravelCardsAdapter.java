/*
 * Binds a list of travel cards to rows showing the card name, a thumbnail chosen by card id, and a
 * red warning triangle when any of the card's options carries errors. Taps reach the
 * ListItemClickListener only as the row position, so the caller resolves the card from its own
 * list. The context captured when rows are created is reused during binding to load drawables.
 */
package belnolor.belnolor.home.navigation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.travelCards.dal.dto.ScannablePassID;
import belnolor.belnolor.travelCards.dal.dto.TravelCard_DTO;

public class PassesTravelCardsAdapter extends RecyclerView.Adapter<PassesTravelCardsAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so the caller's later changes to this list appear after a
     * RecyclerView notify call.
     */
    private ArrayList<TravelCard_DTO.Card_DTO> mDataSet;
    private ListItemClickListener itemClickListener;
    /**
     * Set in onCreateViewHolder, which runs before any onBindViewHolder call that uses it to load
     * drawables.
     */
    private Context context;


    public PassesTravelCardsAdapter(ArrayList<TravelCard_DTO.Card_DTO> passes, ListItemClickListener itemClickListener) {
        mDataSet = passes;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        context = parent.getContext();
        View view = LayoutInflater.
                from(parent.getContext()).inflate(R.layout.travel_cards_selection_passes, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        TravelCard_DTO.Card_DTO card = mDataSet.get(position);

        // Rows are recycled, so the warning icon is cleared first; otherwise a card without errors
        // could keep the triangle left by a previous card.
        holder.passeTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // The first option with non-null errors sets the end drawable and stops the scan. A card
        // with no options, or with none that have errors, shows no icon.
        for (TravelCard_DTO.Options_DTO option : mDataSet.get(position).getOptions()) {
            if (option.getErrors() != null) {
                holder.passeTV.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(context, R.drawable.ic_red_triangle), null);
                break;
            }
        }

        holder.passeTV.setText(card.getName());
        // The thumbnail is picked by comparing the card id with each ScannablePassID value in
        // turn, and the first match wins.
        if (card.getId() == ScannablePassID.NAVEGANTE.getValue()) {
            holder.imgTV.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_navegante_thumb, null));
        } else if (card.getId() == ScannablePassID.TREVO_PRE_BOUGHT.getValue()) {
            holder.imgTV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_trevo_prepaid_small));
        } else if (card.getId() == ScannablePassID.TREVO_PASSE.getValue()) {
            holder.imgTV.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_trevo_small, null));
        } else if (card.getId() == ScannablePassID.PXM_PRE_BOUGHT.getValue()) {
            holder.imgTV.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_proximo_small_prepaid, null));
        } else if (card.getId() == ScannablePassID.PXM_PASS.getValue()) {
            holder.imgTV.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_proximo_small_monthly, null));
        } else if (card.getId() == ScannablePassID.UBEJA_PRE_BOUGHT.getValue()) {
            holder.imgTV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_beja_small_prepaid));
        } else if (card.getId() == ScannablePassID.UBEJA_PASS.getValue()) {
            holder.imgTV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_beja_small_monthly));
        } else if (card.getId() == ScannablePassID.MOBIAZORES_PRE_BOUGHT.getValue()) {
            holder.imgTV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_mobiazores_small_prepaid));
        } else if (card.getId() == ScannablePassID.MOBIAZORES_PASS.getValue()) {
            holder.imgTV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_mobiazores_small_monthly));
        }

        // The position captured here stays fixed until the row is bound again.
        holder.bind(itemClickListener, position);

    }


    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView passeTV;
        private ImageView imgTV;
        ConstraintLayout mainLayout;

        public ViewHolder(View view) {
            super(view);

            passeTV = (TextView) view.findViewById(R.id.passeTV);
            imgTV = (ImageView) view.findViewById(R.id.imgTV);
            mainLayout = (ConstraintLayout) view.findViewById(R.id.mainLayout);
        }

        void bind(final ListItemClickListener listener, final int position) {

            // Replaces any earlier listener on the recycled view, so only the most recently bound
            // position is reported.
            itemView.setOnClickListener(v -> listener.onClick(position));

        }
    }


}
