/*
 * Displays a flat list of preformatted strings, one TextView per row, used for the time and price
 * columns of a street fee. The isPrice flag chooses between the price row layout and the time row
 * layout, and both layouts must contain a TextView with id textTV.
 */
package belnolor.belnolor.home.park.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;

public class IntervalsAdapter extends RecyclerView.Adapter<IntervalsAdapter.ViewHolder> {

    private boolean isPrice;
    private List<String> mDataSet;

    public IntervalsAdapter(boolean isPrice, List<String> mDataSet) {
        this.isPrice = isPrice;
        this.mDataSet = mDataSet;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is a single view type, so the flag fixed at construction decides the layout of
        // every row.
        int layout = isPrice ? R.layout.item_park_interval_price : R.layout.item_park_interval_time;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Strings are shown as given; formatting is done by the caller.
        holder.textTV.setText(mDataSet.get(position));
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView textTV;

        public ViewHolder(View v) {
            super(v);
                textTV = (TextView) v.findViewById(R.id.textTV);
        }
    }

}
