/*
 * Binds a list of strings to rows of adapter_details_trip_map, one string per row in list order,
 * each set into the row's text_info view. The list reference is kept rather than copied, so later
 * changes to it show only once the adapter is notified.
 */
package belnolor.belnolor.explore.details_trip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;

/**
 * Shows each line of an activity's detail list (experience, frequency) as one bulleted text row,
 * in list order.
 */
public class AdapterDetailsTripMap extends RecyclerView.Adapter<AdapterDetailsTripMap.MyViewHolder> {

    private List<String> mDataset;

    public AdapterDetailsTripMap(List<String> mDataset) {
        this.mDataset = mDataset;
    }

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView text_info;

        public MyViewHolder(View v) {
            super(v);
            // The view is looked up once per holder here and reused on every bind of that recycled
            // row.
            text_info = v.findViewById(R.id.text_info);
        }
    }

    @Override
    public AdapterDetailsTripMap.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_details_trip_map, parent, false);
        return new AdapterDetailsTripMap.MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AdapterDetailsTripMap.MyViewHolder holder, int position) {
        // The text is set as plain text, so any markup in the string appears exactly as written.
        holder.text_info.setText(mDataset.get(position));
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
