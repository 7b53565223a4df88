package belnolor.belnolor.explore.details_trip;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;

/**
 * Shows each string of the list as one text row, in list order.
 */
public class AdapterBringAllowDetails extends RecyclerView.Adapter<AdapterBringAllowDetails.MyViewHolder> {

    private List<String> mDataset;


    // Provide a suitable constructor (depends on the kind of dataset)
    public AdapterBringAllowDetails(List<String> mDataset) {
        // The list is kept by reference, so later changes to it appear only after the adapter is
        // notified.
        this.mDataset = mDataset;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView text_info;

        public MyViewHolder(View v) {
            super(v);
            text_info = v.findViewById(R.id.text_info);
        }

    }

    // Create new views (invoked by the layout manager)
    @Override
    public AdapterBringAllowDetails.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_bring_allowed_details, parent, false);

        return new AdapterBringAllowDetails.MyViewHolder(v);
    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(AdapterBringAllowDetails.MyViewHolder holder, int position) {

        holder.text_info.setText(mDataset.get(position));

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // An empty list gives no rows.
        return mDataset.size();
    }

}
