/*
 * Shows Huawei Site Kit search results that the caller supplies up front, rather than fetching
 * them itself. The constructor's list is kept by reference, so the caller updates rows by changing
 * that list and notifying the adapter. Each row shows the site's name and formatted address plus
 * an icon chosen from its POI types. A tap reports the list and position to the
 * PlaceAutoCompleteInterface and hides the keyboard.
 */
package belnolor.belnolor.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.huawei.hms.site.api.model.Poi;
import com.huawei.hms.site.api.model.Site;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.trip.PlaceType;
import belnolor.belnolor.utils.Utils;

/**
 * Huawei adapter showing address results of a search. Each item represents one address result.
 */

public class NewPlaceAutoCompleteHuaweiAdapter extends RecyclerView.Adapter<NewPlaceAutoCompleteHuaweiAdapter.PlaceViewHolder> {
    private static final String TAG = "PlaceAutocompHuaweiAdapter";
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);
    /**
     * The constructor replaces this initial list with its argument, so the field ends up holding
     * the caller's list, possibly null.
     */
    List<Site> mResultList = new ArrayList<>();
    Context mContext;
    private int layout;
    PlaceAutoCompleteInterface mListener;

    /**
     * Constructor
     * @param context Context
     * @param listener onPlaceClick Listener
     * @param resource Layout resource
     * @param resultList Site results
     */
    public NewPlaceAutoCompleteHuaweiAdapter(Context context,
                                       final PlaceAutoCompleteInterface listener,
                                       int resource, List<Site> resultList) {
        mContext = context;
        layout = resource;
        mListener = listener;
        mResultList = resultList;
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

        // Joins name and address with a space. For example, a site named "Central Station" at
        // "Main St 1" shows "Central Station Main St 1".
        holder.mAddress.setText(mResultList.get(position).getName() + " " + mResultList.get(position).getFormatAddress());

        getPlaceType(mResultList.get(position).getPoi(), holder);


        holder.mParentLayout.setOnClickListener(v -> {
            mListener.onPlaceHuaweiClick(mResultList, position);
            Utils.hideKeyboard(v, mContext);
        });

    }

    private void getPlaceType(Poi poi, PlaceViewHolder holder) {

        // getPoiTypes can be null, and in that case the icon is left as it was.
        if(poi.getPoiTypes() != null && Arrays.toString(poi.getPoiTypes()).length()>0){
            List<String> list = new ArrayList<>();
            for(String s : poi.getPoiTypes()){
                // Each type is lowercased, the same form the Google adapter passes to
                // PlaceType.getMainType.
                list.add(s.toLowerCase());
            }

            PlaceType placeType = PlaceType.getMainType(list);
            holder.image.setImageResource(placeType.getPlaceResourceId());
        }

    }

    @Override
    public int getItemCount() {
        // Tolerates a null list passed to the constructor.
        return (mResultList!= null)? mResultList.size():0;
    }

    public void clearList() {
        if (mResultList != null && mResultList.size() > 0) {
            // Empties the caller's own list in place without notifying observers, so the owner
            // must call notifyDataSetChanged for the rows to disappear.
            mResultList.clear();
        }
    }

    /**
     * Throws IndexOutOfBoundsException for positions outside the current list.
     */
    public Site getItem(int position) {
        return mResultList.get(position);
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
        void onPlaceHuaweiClick(List<Site> mResultList,int position);
    }
}
