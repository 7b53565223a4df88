/*
 * Displays favourite shortcuts in a RecyclerView, choosing one of two row layouts per item: a
 * shortcut whose index is -1 gets the horizontal "to set" row, and any other gets the editable row
 * with an extra edit icon. getItemViewType and onBindViewHolder apply the same index test, so the
 * holder created for a row always matches the cast made when binding it. Taps are passed to a
 * FavouriteListener as list positions, and the caller looks the shortcut up in the list it gave
 * the constructor.
 */
package belnolor.belnolor.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.Shortcut;

/**
 * Adapter for the favourites list, with each item representing a previously set or definable
 * favourite.
 */

public class FavouriteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<Shortcut> mDataSet;
    /**
     * Receives row taps and edit-icon taps. It is only used inside the click lambdas, so a null
     * listener fails only when a row is tapped.
     */
    private FavouriteAdapter.FavouriteListener listItemListener;

    public FavouriteAdapter(List<Shortcut> mDataSet, FavouriteAdapter.FavouriteListener listItemListener) {
        this.mDataSet = mDataSet;
        this.listItemListener = listItemListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Taken from the parent each time a holder is created, so it is the hosting RecyclerView's
        // context.
        mContext = parent.getContext();

        // View type 1 comes from getItemViewType for index -1. Every other value, including 0,
        // gets the editable layout.
        if (viewType != 1) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_favourite_edit, parent, false);
            return new ViewHolder(view);
        } else {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.item_favourite_horizontal, parent, false);
            return new FavouriteAdapter.FavoriteToSetViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // This repeats the index test from getItemViewType, because casting to the wrong holder
        // class would throw a ClassCastException. Only the editable row wires an edit icon, since
        // the other holder has none.
        if(mDataSet.get(position).getIndex() == -1){
            ((FavouriteAdapter.FavoriteToSetViewHolder)holder).bind(position,listItemListener);
            ((FavouriteAdapter.FavoriteToSetViewHolder)holder).favNameTV.setText(mDataSet.get(position).getName());
            ((FavouriteAdapter.FavoriteToSetViewHolder)holder).favDescTV.setText(mDataSet.get(position).getDescription());
            ((FavouriteAdapter.FavoriteToSetViewHolder)holder).imageIV.setImageResource(mDataSet.get(position).getImageResId());
        } else{
            ((FavouriteAdapter.ViewHolder)holder).bind(position,listItemListener);
            ((FavouriteAdapter.ViewHolder)holder).favNameTV.setText(mDataSet.get(position).getName());
            ((FavouriteAdapter.ViewHolder)holder).favDescTV.setText(mDataSet.get(position).getDescription());
            ((FavouriteAdapter.ViewHolder)holder).imageIV.setImageResource(mDataSet.get(position).getImageResId());
            ((FavouriteAdapter.ViewHolder)holder).editIV.setOnClickListener((v)-> listItemListener.onEditClick(position));
        }

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: a shortcut with index -1 yields 1 and the horizontal layout, while index 3
        // yields 0 and the edit layout.
        if(mDataSet.get(position).getIndex() == -1){
            return 1;
        }
        return 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView favNameTV, favDescTV;
        public ImageView imageIV, editIV;

        public ViewHolder(View view) {
            super(view);
            favNameTV = view.findViewById(R.id.favNameTV);
            favDescTV = view.findViewById(R.id.favDesc);
            imageIV = view.findViewById(R.id.image);
            editIV = view.findViewById(R.id.editIV);
        }

        /**
         * The lambda captures the position given at bind time, so onItemClick receives the index
         * the row had when it was last bound.
         */
        public void bind(final int position, final FavouriteAdapter.FavouriteListener listener) {
            itemView.setOnClickListener(v -> listener.onItemClick(position));
        }
    }

    public static class FavoriteToSetViewHolder extends RecyclerView.ViewHolder {
        public TextView favNameTV, favDescTV;
        public ImageView imageIV ;


        public FavoriteToSetViewHolder(View view) {
            super(view);
            favNameTV = view.findViewById(R.id.favNameTV);
            favDescTV = view.findViewById(R.id.favDesc);
            imageIV = view.findViewById(R.id.image);
        }

        public void bind(final int position, final FavouriteAdapter.FavouriteListener listener) {
            itemView.setOnClickListener(v -> listener.onItemClick(position));
        }
    }

    /**
     * Both callbacks receive an index into the list given to the constructor.
     */
    public interface FavouriteListener {
        void onItemClick(int position);
        void onEditClick(int position);
    }
}
