/*
 * Shows a list of card descriptions, one row per DTO, each with an image, a name, a description
 * and an optional link that opens a URL through Utils.openUrl. The list given to the constructor
 * is kept and read by position on each bind. The context the link needs is captured when rows are
 * created.
 */
package belnolor.belnolor.travelCards.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.travelCards.dal.dto.CardInfo_DTO;
import belnolor.belnolor.utils.Utils;

public class CardsInfoAdapter extends RecyclerView.Adapter<CardsInfoAdapter.ViewHolder> {
    private List<CardInfo_DTO> mDataSet;
    private Context mContext;

    public CardsInfoAdapter(List<CardInfo_DTO> cardsList) {
        mDataSet = cardsList;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView cardThumbIV;

        TextView cardNameTV;

        TextView moreInfoTV;

        TextView cardDescTV;

        public ViewHolder(@NonNull View v) {
            super(v);
            cardThumbIV = v.findViewById(R.id.cardThumbIV);
            cardNameTV = v.findViewById(R.id.cardNameTV);
            moreInfoTV = v.findViewById(R.id.moreInfoTV);
            cardDescTV = v.findViewById(R.id.cardDescTV);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, int viewType) {
        // Stored so the link's click listener in onBindViewHolder has a context to open the URL
        // with; a row is always created before it is bound.
        mContext = parent.getContext();

        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_get_card_info, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final CardInfo_DTO cardInfo_dto = mDataSet.get(position);
        // An image id of -1 means the DTO has no image, and the image view is left untouched.
        if (cardInfo_dto.getCardImageId() != -1)
            holder.cardThumbIV.setImageResource(cardInfo_dto.getCardImageId());
        holder.cardNameTV.setText(cardInfo_dto.getCardName());
        holder.cardDescTV.setText(cardInfo_dto.getCardDescription());
        // Only a non-null URL makes the link visible and clickable; otherwise the link is removed
        // from the layout with GONE.
        if (cardInfo_dto.getMoreInfoUrl() != null) {
            holder.moreInfoTV.setVisibility(View.VISIBLE);
            holder.moreInfoTV.setOnClickListener(v -> Utils.openUrl(cardInfo_dto.getMoreInfoUrl(), -1, mContext));
        } else {
            holder.moreInfoTV.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


}
