/*
 * Shows Google Places autocomplete predictions for a typed query. Text changes go through
 * sourceTextChanged to an AutoCompleteFetcher built in the constructor; when it reports results,
 * its callback swaps in the new prediction list and redraws every row. Each bound row shows the
 * prediction's full text and an icon picked from its place types. A tap hands the whole list plus
 * the row position to the PlaceAutoCompleteInterface and hides the keyboard. Until the first
 * results arrive the list is null and the adapter reports zero rows.
 */
package belnolor.belnolor.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.search.AutoCompleteFetcher;
import belnolor.belnolor.home.search.controllers.AutoCompleteListener;
import belnolor.belnolor.trip.PlaceType;
import belnolor.belnolor.utils.Utils;

/**
 * Adapter showing address predictions of a search. Each item represents one address prediction.
 */

public class NewPlaceAutoCompleteAdapter extends RecyclerView.Adapter<NewPlaceAutoCompleteAdapter.PlaceViewHolder> {
    private static final String TAG = "PlaceAutocompAdapter";
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);
    /**
     * Stays null until the fetcher's first callback. getItemCount guards against null, but getItem
     * does not.
     */
    List<AutocompletePrediction> mResultList;
    Context mContext;
    private int layout;
    private LatLngBounds mBounds;
    PlaceAutoCompleteInterface mListener;
    private AutoCompleteFetcher completeFetcher;

    /**
     * Constructor
     * @param context Context
     * @param listener onPlaceClick Listener
     * @param resource Layout resource
     * @param bounds LatLngBounds
     */
    public NewPlaceAutoCompleteAdapter(Context context,
                                       final PlaceAutoCompleteInterface listener,
                                       int resource, LatLngBounds bounds) {
        mContext = context;
        layout = resource;
        mBounds = bounds;
        mListener = listener;

        // Built once per adapter with the given bounds and reused for every later query.
        completeFetcher = new AutoCompleteFetcher(new AutoCompleteListener() {
            @Override
            public void didAutoComplete(List<AutocompletePrediction> resultList) {
                // The list reference is replaced rather than merged, so each result set fully
                // overrides the previous one. notifyDataSetChanged then rebinds all rows.
                mResultList = resultList;
                notifyDataSetChanged();
            }
            @Override
            public void didFailAutoCompleteWithError(String error) {}
        }, bounds, mContext);
    }

    /**
     * Passes changed search text on to the AutoCompleteFetcher.
     *
     * @param s changed source text
     */
    public void sourceTextChanged(String s){
        completeFetcher.sourceTextChanged(s);
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(layout, parent, false);
        return new PlaceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PlaceViewHolder holder, int position) {
        // Passing null as the style argument returns the text without highlight spans.
        holder.mAddress.setText(mResultList.get(position).getFullText(null));
        getPlaceType(mResultList.get(position), holder);

        holder.mParentLayout.setOnClickListener(v -> {
            // Checks the list held at tap time, which clearList may have emptied after this row
            // was bound.
            if (mResultList.size() > 0) {
                mListener.onPlaceClick(mResultList, position);
                Utils.hideKeyboard(v, mContext);
            }
        });
    }

    private void getPlaceType(AutocompletePrediction item, PlaceViewHolder holder) {
        final SpannableString primaryText = item.getPrimaryText(null);
        // With an empty type list no resource is set, so the icon keeps whatever the layout or a
        // previous binding of this recycled row left there.
        if (item.getPlaceTypes().size() > 0) {
            List<Place.Type> list = item.getPlaceTypes();
            List<String> name = new ArrayList<>();
            for (Place.Type type : list) {
                // Enum constant names are lowercased, for example RESTAURANT becomes "restaurant",
                // before PlaceType.getMainType picks a single type from the list.
                name.add(type.name().toLowerCase());
            }
            PlaceType placeType = PlaceType.getMainType(name);
            holder.image.setImageResource(placeType.getPlaceResourceId());
        }
        // Logged on every bind, not only when an item is selected.
        Log.i(TAG, "Autocomplete item selected: " + primaryText);

    }

    @Override
    public int getItemCount() {
        // Zero before any results have arrived.
        return (mResultList!= null)? mResultList.size():0;
    }


    public AutocompletePrediction getItem(int position) {
        return mResultList.get(position);
    }

    public void clearList() {
        // A fresh empty list is swapped in and the rows redrawn only when there is something to
        // clear. Calls on a null or empty list do nothing.
        if (mResultList != null && mResultList.size() > 0) {
            mResultList = new ArrayList<>();
            notifyDataSetChanged();
        }
    }

    public class PlaceViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout mParentLayout;
        public TextView mAddress;
        public ImageView image;


        public PlaceViewHolder(View itemView) {
            super(itemView);
            mParentLayout = itemView.findViewById(R.id.predictedRow);
            mAddress = itemView.findViewById(R.id.address);
            image=  (ImageView) itemView.findViewById(R.id.image);
        }

    }


    public interface PlaceAutoCompleteInterface {
        void onPlaceClick(List<AutocompletePrediction> mResultList, int position);
    }
}
