/*
 * Shows a list of promotion items as card rows in a RecyclerView. Each row gets an image, a title
 * and a subtitle, and a tap on a row reports its position to the supplied listener.
 * onCreateViewHolder inflates the card layout and saves the parent's Context. onBindViewHolder
 * then passes that Context to the photo download. The list is read by index on each bind, and its
 * current size gives the row count.
 */
package belnolor.belnolor.home.promotion.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.promotion.dtos.Promotions_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.utils.Utils;

public class SavedPromotionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor keeps the caller's list itself rather than a copy, so later changes to that
     * list show up in getItemCount and in later binds.
     */
    private List<Promotions_DTO> mDataSet;
    private ListItemClickListener itemClickListener;

    private Context context;
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();

    public SavedPromotionsAdapter(List<Promotions_DTO> dataSet, ListItemClickListener itemClickListener) {
        this.mDataSet = dataSet;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position becomes its own view type, and the recycled pool is keyed by view type.
        // So a recycled holder is only ever rebound to the position it was created for.
        return position;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Saved for onBindViewHolder. RecyclerView creates a holder before it binds one, so this
        // field is set before its first use.
        context = parent.getContext();
        return new SavedPromotionsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo_active_campaigns, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        Promotions_DTO itemDTO = mDataSet.get(position);
        SavedPromotionsViewHolder generalVH = (SavedPromotionsViewHolder) holder;

        // A photo URL takes precedence. The bundled background is applied only when there is no
        // URL and the title contains "50".
        if (itemDTO.getPhotoUrl() != null) {
            ImageView photoIV = generalVH.backgroundIV;
            Utils.downloadPhoto(itemDTO.getPhotoUrl(), photoIV, context, -1, false);
        } else if (itemDTO.getTitle() != null && itemDTO.getTitle().contains("50")){
            generalVH.backgroundIV.setBackgroundResource(R.drawable.ic_promotions_background);
        }

        if (itemDTO.getTitle() != null)
            generalVH.firstTitleTV.setText(itemDTO.getTitle());

        if (itemDTO.getDescription() != null)
            generalVH.secondTitleTV.setText(itemDTO.getAgency());

        if (!itemDTO.getNewTag())
            generalVH.newCampaignIV.setVisibility(View.INVISIBLE);

        // The listener receives the position captured at bind time, not a position looked up again
        // when the click happens.
        generalVH.bind(itemClickListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public static class SavedPromotionsViewHolder extends RecyclerView.ViewHolder {

        TextView firstTitleTV, secondTitleTV, newCampaignIV;
        ImageView backgroundIV;
        CardView campaignsCV;

        public SavedPromotionsViewHolder(@NonNull View itemView) {
            super(itemView);

            newCampaignIV = itemView.findViewById(R.id.newCampaignIV);
            backgroundIV = itemView.findViewById(R.id.backgroundIV);
            firstTitleTV = itemView.findViewById(R.id.firstTitleTV);
            secondTitleTV = itemView.findViewById(R.id.secondTitleTV);
            campaignsCV = itemView.findViewById(R.id.campaignsCV);
        }

        void bind(final ListItemClickListener listener, final int position) {
            itemView.setOnClickListener(view -> listener.onClick(position));
        }
    }
}
