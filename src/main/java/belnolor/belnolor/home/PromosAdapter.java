package belnolor.belnolor.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.utils.Utils;

/**
 * Shows promos as cards and reports taps by list position.
 */
public class PromosAdapter extends RecyclerView.Adapter<PromosAdapter.ViewHolder> {
    private List<Promo_DTO> mDataSet;
    private Context context;
    private ListItemClickListener mListener;

    /**
     * Init of the adapter
     *
     * @param dataset data for the adapter
     * @param listener listener for item clicks
     */
    public PromosAdapter(List<Promo_DTO> dataset, ListItemClickListener listener) {
        mDataSet = dataset;
        mListener = listener;
    }

    /**
     * Create a new view
     *
     * @param parent   parent view group
     * @param viewType view type
     * @return new view
     */
    @NonNull
    @Override
    public PromosAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new PromosAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event, parent, false));
    }

    /**
     * Bind the data to the view
     *
     * @param holder   object that contains the view
     * @param position position on the data structure
     */
    @Override
    public void onBindViewHolder(@NonNull PromosAdapter.ViewHolder holder, int position) {
        String title = mDataSet.get(position).getTitle();
        String subtitle = mDataSet.get(position).getSubTitle();
        // The image is decoded from base64 on every bind, including rebinds of recycled rows.
        Bitmap image =  Utils.base64ToBitmap(mDataSet.get(position).getImageBase64());
        String percDisc = mDataSet.get(position).getDiscount();

        holder.promoIV.setImageBitmap(image);
        // An empty discount or the text "null" hides the badge. INVISIBLE keeps its space, so the
        // layout does not shift.
        holder.percTV.setVisibility(percDisc.equals("") || percDisc.equals("null") ? View.INVISIBLE : View.VISIBLE);
        holder.titleTV.setText(title);
        holder.subTitleTV.setText(subtitle);
        holder.percTV.setText(percDisc);
        // The click reports the position captured at this bind.
        holder.bind(mListener,position);
    }

    /**
     * Return the size of the data structure
     *
     * @return the size of the data structure
     */
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Holds the views of a promo item
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView promoIV;
        TextView percTV, titleTV, subTitleTV;
        LinearLayout mainLayout;

        /**
         * Constructor
         *
         * @param v item view
         */
        public ViewHolder(View v) {
            super(v);
            mainLayout = v.findViewById(R.id.mainLayout);
            promoIV = v.findViewById(R.id.promoIV);
            percTV = v.findViewById(R.id.percTV);
            titleTV = v.findViewById(R.id.titleTV);
            subTitleTV = v.findViewById(R.id.subTitleTV);
        }

        public void bind(final ListItemClickListener listener, final int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }
}
