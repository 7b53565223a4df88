/*
 * Lists one row per map, showing its "fromStop" and "toStop" values joined by " - ".
 */
package belnolor.belnolor.travels.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import belnolor.belnolor.R;

/**
 * Adapter that lists origin - destination stop pairs.
 */
public class OriginDestinationAdapter extends RecyclerView.Adapter<OriginDestinationAdapter.ViewHolder> {
    /**
     * Each element is a map read only by the keys "fromStop" and "toStop"; any other keys are
     * ignored.
     */
    private List<Map<String, String>> mDataSet;

    public OriginDestinationAdapter(List<Map<String, String>> dataSet) {
        this.mDataSet = dataSet;
    }

    @Override
    public OriginDestinationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_origin_dest, parent, false);
        return new OriginDestinationAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(OriginDestinationAdapter.ViewHolder holder, final int position) {
        // A missing key makes Map.get return null, which String.format prints as "null"; e.g. a
        // map holding only fromStop "A" shows "A - null".
        holder.originDestTV.setText(String.format("%s - %s",
                mDataSet.get(position).get("fromStop"),
                mDataSet.get(position).get("toStop")));
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public TextView originDestTV;

        public ViewHolder(View view) {
            super(view);
            originDestTV = view.findViewById(R.id.originDestTV);
        }
    }
}
