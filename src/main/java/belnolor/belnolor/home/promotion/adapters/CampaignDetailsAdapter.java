/*
 * Shows a list of Description_DTO entries as title-and-body rows inflated from item_conditions,
 * and reports a tap on any row to the ListItemClickListener with that row's position.
 */
package belnolor.belnolor.home.promotion.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.promotion.dtos.Description_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;

public class CampaignDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Stored by reference, so changes the caller makes to the list show up after a notify call.
     */
    private List<Description_DTO> mDataSet;
    private ListItemClickListener itemClickListener;
    private Context context;
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();

    public CampaignDetailsAdapter(List<Description_DTO> mDataSet, ListItemClickListener itemClickListener){

        this.mDataSet = mDataSet;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent's context is stored again each time a holder is created.
        context = parent.getContext();
        return new SavedPromotionsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_conditions, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Description_DTO description_dto = mDataSet.get(position);

        SavedPromotionsViewHolder savedPromotionsViewHolder = (SavedPromotionsViewHolder) holder;

        // A null title or text leaves that TextView with whatever the layout or an earlier bind
        // put there.
        if (description_dto.getTitle() != null){

            savedPromotionsViewHolder.titleTV.setText(description_dto.getTitle());
        }
        if (description_dto.getText() != null){
            savedPromotionsViewHolder.bodyTV.setText(description_dto.getText());
        }

        // The click reports the position captured at bind time.
        savedPromotionsViewHolder.bind(itemClickListener, position);
    }


    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Using the position as the view type gives each row its own type, so RecyclerView only reuses
     * a holder for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public static class SavedPromotionsViewHolder extends RecyclerView.ViewHolder {

        View container;
        TextView titleTV, bodyTV;

        public SavedPromotionsViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.campaignsRV);
            titleTV = (TextView) itemView.findViewById(R.id.titleContentTV);
            bodyTV = (TextView) itemView.findViewById(R.id.bodyContentTV);
        }

        /**
         * Replaces any earlier click listener on the row view.
         */
        void bind(ListItemClickListener listener, int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }


}
