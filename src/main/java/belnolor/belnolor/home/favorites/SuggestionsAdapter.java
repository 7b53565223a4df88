package belnolor.belnolor.home.favorites;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.Shortcut;
import belnolor.belnolor.listeners.ListItemClickListener;

/**
 * The type Suggestions adapter that is the adapter for the List of cards of suggestions of favorite shortcuts.
 */
public class SuggestionsAdapter extends RecyclerView.Adapter<SuggestionsAdapter.ViewHolder> {

    private List<Shortcut> mDataSet;//dataset
    private ListItemClickListener listItemClickListener;//callback for the click of each element

    /**
     * Instantiates a new Suggestions adapter.
     *
     * @param myDataset the my dataset
     */
    public SuggestionsAdapter(final List<Shortcut> myDataset, final ListItemClickListener listItemClickListener) {

        // The list is kept as given. Changing it requires a notify call on this adapter.
        this.mDataSet = myDataset;
        this.listItemClickListener = listItemClickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_favourite, parent, false);

        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // Shows the shortcut at this position in the list
        holder.bind(position, listItemClickListener);

        // Reuses the favourite card layout. Only the name is shown, with a fixed icon.
        holder.favNameTV.setText(mDataSet.get(position).getName());

        // Set on every bind because reused holders keep their previous visibility.
        holder.favDescTV.setVisibility(View.GONE);


        holder.imageIV.setImageResource(R.mipmap.favourite);

    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // The list must be non-null.
        return mDataSet.size();
    }

    /**
     * The type View holder that is the viewholder of a shortcut card.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * The Fav name tv.
         */
        public TextView favNameTV;
        /**
         * The Fav desc tv.
         */
        public TextView favDescTV;
        /**
         * The Image iv.
         */
        public ImageView imageIV;

        /**
         * Instantiates a new View holder.
         *
         * @param v the v
         */
        public ViewHolder(View v) {
            super(v);

            favNameTV = v.findViewById(R.id.favNameTV);
            favDescTV = v.findViewById(R.id.favDesc);
            imageIV = v.findViewById(R.id.image);
        }

        /**
         * Bind.
         *
         * @param listIndex        the list index
         * @param listItemClickListener the list item click listener
         */
        public void bind(final int listIndex, final ListItemClickListener listItemClickListener) {
            // The index is captured at bind time. Items inserted or removed without a rebind make
            // clicks report the old position.
            itemView.setOnClickListener(v -> listItemClickListener.onClick(listIndex));
        }


    }
}//End of Class
