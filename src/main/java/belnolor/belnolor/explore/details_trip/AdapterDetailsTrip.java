/*
 * Renders an ordered list of stops as a vertical route, where the first row, the last row and the
 * rows between them each get their own layout, chosen by getItemViewType from the row's position.
 * onCreateViewHolder inflates a start/end holder or a middle holder for that type.
 * onBindViewHolder fills the holder with the stop's name, photo, route colour, a "nearest" marker
 * and an optional click handler. Photos are loaded in two steps: Utils.getPhotoUri resolves a URI,
 * the URI is cached on the stop object inside the shared list, and Utils.downloadPhoto then loads
 * it, so binding changes the list's elements.
 */
package belnolor.belnolor.explore.details_trip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.StopMapDetails_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.utils.MyCircleView;
import belnolor.belnolor.utils.Utils;

public class AdapterDetailsTrip extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;

    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder and onBindViewHolder branch
     * on the same values, so they must stay distinct.
     */
    private static int TYPE_INITIAL = 1;
    private static int TYPE_MIDLE = 2;
    private static int TYPE_FINAL = 3;

    private ListItemClickListener mListener;

    /**
     * Route colour applied to every row's circle and its connecting line views.
     */
    private int color;

    /**
     * Shared with the caller; binding writes each stop's resolved image URI back into these
     * elements.
     */
    private List<StopMapDetails_DTO> mDataset;

    // Provide a suitable constructor (depends on the kind of dataset)
    public AdapterDetailsTrip(List<StopMapDetails_DTO> mDataset, int color, ListItemClickListener listener) {
        this.mDataset = mDataset;
        this.color = color;
        // May be null, in which case no row gets a click handler.
        mListener = listener;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class StartEndViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public ImageView imageView;
        public MyCircleView circleView;
        public View bottomLineView;
        public LinearLayout bottomLineLayout;
        /**
         * Hidden only when the holder is bound as the last row.
         */
        public View separatorRecycler;
        public TextView nearestTV;

        public StartEndViewHolder(View v) {
            super(v);

            textView = v.findViewById(R.id.place_name);
            imageView = v.findViewById(R.id.place_image);
            // Clips the photo to the view's outline so it follows the shape of its background.
            imageView.setClipToOutline(true);

            circleView = v.findViewById(R.id.circleView);
            bottomLineView = v.findViewById(R.id.bottomLineView);
            bottomLineLayout = v.findViewById(R.id.bottomLineLayout);
            separatorRecycler = v.findViewById(R.id.separatorRecycler);
            nearestTV = v.findViewById(R.id.nearestTV);

        }

        /**
         * The listener receives the position captured at bind time.
         */
        public void bind(final ListItemClickListener listener, int position) {
            itemView.setOnClickListener(view -> listener.onClick(position));
        }

    }

    public static class MiddleViewHolder extends RecyclerView.ViewHolder {

        public TextView textView;
        public ImageView imageView;
        public MyCircleView circleView;
        public View bottomLineView;
        /**
         * Second line segment of a middle row; onBindViewHolder gives both segments the route
         * colour.
         */
        public View bottomLineView2;
        public LinearLayout bottomLineLayout;
        public LinearLayout bottomLineLayout2;
        public TextView nearestTV;

        public MiddleViewHolder(View v) {
            super(v);

            textView = v.findViewById(R.id.place_name);
            imageView = v.findViewById(R.id.place_image);
            imageView.setClipToOutline(true);

            circleView = (MyCircleView) v.findViewById(R.id.circleView);
            bottomLineView =  v.findViewById(R.id.bottomLineView);
            bottomLineView2 = v.findViewById(R.id.bottomLineView2);
            bottomLineLayout = v.findViewById(R.id.bottomLineLayout);
            bottomLineLayout2 = v.findViewById(R.id.bottomLineLayout2);
            nearestTV = v.findViewById(R.id.nearestTV);

        }

        public void bind(final ListItemClickListener listener, int position) {
            itemView.setOnClickListener(view -> listener.onClick(position));
        }

    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Cached for Utils.downloadPhoto in onBindViewHolder, which RecyclerView only calls after
        // at least one holder has been created.
        context = parent.getContext();

        if(viewType == TYPE_INITIAL) {

            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_rv_details_trip, parent, false);

            return new AdapterDetailsTrip.StartEndViewHolder(v);
        }

        if(viewType == TYPE_MIDLE) {

            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_rv_details_midle, parent, false);

            return new AdapterDetailsTrip.MiddleViewHolder(v);

        }

        if(viewType == TYPE_FINAL) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.custom_rv_details_trip_final, parent, false);

            return new AdapterDetailsTrip.StartEndViewHolder(v);
        }

        return null;

    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Both end rows share StartEndViewHolder, so this cast holds because onCreateViewHolder
        // built that class for both of these types.
        if(getItemViewType(position) == TYPE_FINAL || getItemViewType(position) == TYPE_INITIAL) {

            StartEndViewHolder customHolder = (StartEndViewHolder) holder;
            customHolder.textView.setText(mDataset.get(position).getStopDto().getName());

            // On a stop's first bind no URI is cached yet: resolve it asynchronously and store it
            // on the DTO, so that later binds go straight to downloadPhoto.
            if(mDataset.get(position).getStopDto().getImageUriString() == null) {
                Utils.getPhotoUri(mDataset.get(position).getStopDto().getImage(), uri -> {
                    mDataset.get(position).getStopDto().setImageUriString(uri.toString());
                    // The callback can arrive after this holder has been recycled for another row;
                    // loading only while it still shows the same position keeps one stop's photo
                    // out of another stop's row.
                    if (customHolder.getAdapterPosition() == position)
                        Utils.downloadPhoto(mDataset.get(position).getStopDto().getImageUriString(), customHolder.imageView, context, R.mipmap.bg_activity_stop_holder, false);
                });
            }else {
                Utils.downloadPhoto(mDataset.get(position).getStopDto().getImageUriString(), customHolder.imageView, context, R.mipmap.bg_activity_stop_holder, false);
            }

            customHolder.circleView.setCircleColor(color);
            customHolder.bottomLineView.setBackgroundColor(color);

            if(getItemViewType(position) == TYPE_FINAL) {
                // Holders are pooled per view type, so a final-layout holder is only rebound as a
                // last row and never needs its separator shown again.
                customHolder.separatorRecycler.setVisibility(View.GONE);
            }

            // Toggled on every bind because recycled holders keep the visibility from their
            // previous row.
            customHolder.nearestTV.setVisibility(mDataset.get(position).isNearest() ? View.VISIBLE : View.GONE);

            if(mListener != null) {
                customHolder.bind(mListener, position);
            }

        } else {

            MiddleViewHolder customHolder = (MiddleViewHolder) holder;

            // Same resolve-then-cache photo path as the end rows, including the check that the
            // holder still shows this position.
            if(mDataset.get(position).getStopDto().getImageUriString() == null) {
                Utils.getPhotoUri(mDataset.get(position).getStopDto().getImage(), uri -> {
                    mDataset.get(position).getStopDto().setImageUriString(uri.toString());
                    if (customHolder.getAdapterPosition() == position)
                        Utils.downloadPhoto(mDataset.get(position).getStopDto().getImageUriString(), customHolder.imageView, context, R.mipmap.bg_activity_stop_holder, false);
                });
            }else {
                Utils.downloadPhoto(mDataset.get(position).getStopDto().getImageUriString(), customHolder.imageView, context, R.mipmap.bg_activity_stop_holder, false);
            }

            customHolder.circleView.setCircleColor(color);
            // Middle rows have two line segments; both get the route colour.
            customHolder.bottomLineView2.setBackgroundColor(color);
            customHolder.bottomLineView.setBackgroundColor(color);
            customHolder.textView.setText(mDataset.get(position).getStopDto().getName());

            customHolder.nearestTV.setVisibility(mDataset.get(position).isNearest() ? View.VISIBLE : View.GONE);

            if(mListener != null) {
                customHolder.bind(mListener, position);
            }

        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The last index is tested before index 0: with 3 stops the types are 0 → initial, 1 →
        // middle, 2 → final, and with 1 stop position 0 equals size-1, so the only row uses the
        // final layout.
        if(position == mDataset.size() - 1) {
            return TYPE_FINAL;
        }

        if (position == 0) {
            return TYPE_INITIAL;
        }

        return TYPE_MIDLE;

    }
}
