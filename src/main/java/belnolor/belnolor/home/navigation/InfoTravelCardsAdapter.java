/*
 * Adapts a list of Card_DTO items to RecyclerView rows. Each row shows a thumbnail chosen by the
 * card's id, plus the card's name and description. Tapping a row reports its adapter position to
 * the ListItemClickListener given at construction. The Context used to load drawables is taken
 * from the parent in onCreateViewHolder and reused in onBindViewHolder.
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
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.travelCards.dal.dto.ScannablePassID;
import belnolor.belnolor.travelCards.dal.dto.TravelCard_DTO.Card_DTO;

public class InfoTravelCardsAdapter extends RecyclerView.Adapter<InfoTravelCardsAdapter.ViewHolder>{

    /**
     * Set in onCreateViewHolder. RecyclerView creates a holder before binding it, so this is set
     * by the time onBindViewHolder loads drawables.
     */
    private Context context;
    /**
     * The list passed to the constructor is kept as is, and getItemCount reads its current size.
     */
    private ArrayList<Card_DTO> mDataSet;
    private ListItemClickListener itemClickListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgTV;
        private TextView passeTV;
        private TextView moreInfoTV;
        private TextView mainBodyTV;
        private RecyclerView methodsRV;
        ConstraintLayout mainLayout;

        public ViewHolder(View v) {
            super(v);
            imgTV = (ImageView)v.findViewById(R.id.imgTV);
            passeTV = (TextView)v.findViewById(R.id.passeTV);
            moreInfoTV = (TextView)v.findViewById(R.id.moreInfoTV);
            mainBodyTV = (TextView)v.findViewById(R.id.mainBodyTV);
            mainLayout = (ConstraintLayout)v.findViewById(R.id.mainLayout);
        }

        /**
         * Replaces the row's click listener on each bind, capturing the position at bind time.
         */
        void bind(final ListItemClickListener listener, final int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }

    /**
     * Stores the data list and the click listener used by every row.
     */
    public InfoTravelCardsAdapter(ArrayList<Card_DTO> list, ListItemClickListener wsListener) {
        this.mDataSet = list;
        this.itemClickListener = wsListener;
    }

    @Override
    public InfoTravelCardsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stored so onBindViewHolder can load drawables with ContextCompat.
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.travel_cards_info_item, parent, false);
        return new InfoTravelCardsAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(InfoTravelCardsAdapter.ViewHolder holder, int position) {
        Card_DTO item = mDataSet.get(position);

        // The thumbnail is chosen by comparing the card id with each ScannablePassID value in
        // turn. An id that matches none of them leaves whatever image the row already holds.
        if (item.getId() == ScannablePassID.NAVEGANTE.getValue()) {
            holder.imgTV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_navegante_thumb));
        } else if (item.getId() == ScannablePassID.TREVO_PRE_BOUGHT.getValue()) {
            holder.imgTV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_trevo_prepaid_small));
        } else if (item.getId() == ScannablePassID.TREVO_PASSE.getValue()) {
            holder.imgTV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_trevo_small));
        } else if (item.getId() == ScannablePassID.PXM_PRE_BOUGHT.getValue()) {
            holder.imgTV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_proximo_small_prepaid));
        } else if (item.getId() == ScannablePassID.PXM_PASS.getValue()) {
            holder.imgTV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_proximo_small_monthly));
        } else if (item.getId() == ScannablePassID.UBEJA_PRE_BOUGHT.getValue()) {
            holder.imgTV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_beja_small_prepaid));
        } else if (item.getId() == ScannablePassID.UBEJA_PASS.getValue()) {
            holder.imgTV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_beja_small_monthly));
        } else if (item.getId() == ScannablePassID.MOBIAZORES_PRE_BOUGHT.getValue()) {
            holder.imgTV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_mobiazores_small_prepaid));
        } else if (item.getId() == ScannablePassID.MOBIAZORES_PASS.getValue()) {
            holder.imgTV.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_mobiazores_small_monthly));
        }

        // The name and description come straight from the item, without formatting.
        holder.passeTV.setText(item.getName());

        // Text
        holder.mainBodyTV.setText(item.getDescription());

        // The listener receives the position the row had when it was bound.
        holder.bind(this.itemClickListener, position);
    }

    @Override
    public int getItemCount() {
        // The row count always equals the current size of the list.
        return mDataSet.size();
    }
}
