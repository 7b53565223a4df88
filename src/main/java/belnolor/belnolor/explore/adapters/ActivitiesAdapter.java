/*
 * Shows activities as cards with an image, title, location, first-fare price and an unavailable
 * marker, and passes taps to the listener with the row position. Items in the list passed in are
 * written to: a resolved image URI is cached on the item, so later binds skip the lookup.
 * onCreateViewHolder captures the context for image loading, and RecyclerView always runs it for a
 * holder before binding that holder.
 */
package belnolor.belnolor.explore.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.dtos.Activity_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.Utils;

public class ActivitiesAdapter extends RecyclerView.Adapter<ActivitiesAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so the caller's list sees the image URIs cached during
     * binding.
     */
    private List<Activity_DTO> mDataSet;
    private String TAG = "ActivitiesAdapter";
    private ListItemClickListener mListener;
    private Context context;

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageIV;
        TextView titleTV;
        TextView locTV;
        TextView priceTV;
        TextView unavailableTV;

        public ViewHolder(View v) {
            super(v);
            imageIV = v.findViewById(R.id.imageIV);
            titleTV = v.findViewById(R.id.titleTV);
            locTV = v.findViewById(R.id.locTV);
            priceTV = v.findViewById(R.id.priceTV);
            unavailableTV = v.findViewById(R.id.unavailableTV);
        }

        /**
         * The position is fixed when this is called, and onBindViewHolder calls it on every bind,
         * so a recycled holder gets a listener for its new row.
         */
        public void bind(ListItemClickListener listener, int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }

    public ActivitiesAdapter(List<Activity_DTO> activities, ListItemClickListener listener) {
        this.mDataSet = activities;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_activity, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        holder.imageIV.setClipToOutline(true);
        Utils.clipToOutLineTopCorners(holder.imageIV, (int) Utils.convertDpToPixel(2));

        // The URI lookup is asynchronous, so the result is cached on the item and the photo is
        // loaded only if the holder still shows this position; the holder may have been recycled
        // for another row in the meantime.
        if(mDataSet.get(position).getImageUriString() == null && mDataSet.get(position).getImage() !=null ){
            Utils.getPhotoUri(mDataSet.get(position).getImage(), uri -> {
                Log.d("Utils", "SUCCESS getting Image URI");
                mDataSet.get(position).setImageUriString(uri.toString());
                if (holder.getAdapterPosition() == position) {
                    Utils.downloadPhoto(mDataSet.get(position).getImageUriString(), holder.imageIV, context, R.mipmap.bg_activity_holder, false);
                }
            });

        }
        else{
            // Runs with the cached URI, or with a null URI when the item has no image either.
            Utils.downloadPhoto(mDataSet.get(position).getImageUriString(), holder.imageIV, context, R.mipmap.bg_activity_holder, false);
        }

        // Both branches set both views because a recycled holder keeps the previous row's alpha
        // and label; 180 of 255 dims the image.
        if(mDataSet.get(position).getIsActive()==0) {
            holder.imageIV.setImageAlpha(180);
            holder.unavailableTV.setVisibility(View.VISIBLE);
        } else {
            holder.imageIV.setImageAlpha(255);
            holder.unavailableTV.setVisibility(View.GONE);
        }

        holder.titleTV.setText(mDataSet.get(position).getName());
        holder.locTV.setText(mDataSet.get(position).getLocation());
        // get(0) requires at least one fare option; a stored 1250 then shows as 12.50 in that
        // option's currency.
        NumberFormat defaultFormat = CurrencyUtils.setCurrency(mDataSet.get(position).getFareOptions().get(0).getCurrency());
        // Prices are stored in cents
        holder.priceTV.setText((defaultFormat.format(mDataSet.get(position).getFareOptions().get(0).getPrice()/100.0)));

        holder.bind(mListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

}
