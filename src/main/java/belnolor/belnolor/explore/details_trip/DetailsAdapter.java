package belnolor.belnolor.explore.details_trip;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.dtos.ActivityDetails_DTO;

/**
 * Shows one row per details section: its title and a nested list of that section's body strings.
 */
public class DetailsAdapter extends RecyclerView.Adapter<DetailsAdapter.ViewHolder> {

    private Context context;


    private List<ActivityDetails_DTO> mDataset;

    // Provide a suitable constructor (depends on the kind of dataset)
    public DetailsAdapter(List<ActivityDetails_DTO> mDataset) {
        this.mDataset = mDataset;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView titleTV;
        RecyclerView detailsRV;

        public ViewHolder(View view) {
            super(view);

            titleTV = view.findViewById(R.id.titleTV);
            detailsRV = view.findViewById(R.id.detailsRV);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public DetailsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is kept so onBindViewHolder can build each nested list's layout manager.
        context = parent.getContext();

        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_activity_details, parent, false));
    }


    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(DetailsAdapter.ViewHolder holder, int position) {

        holder.titleTV.setText(mDataset.get(position).getTitle());

        // Every bind sets a new layout manager and adapter on the nested list. This replaces the
        // ones from the previous bind, so a recycled row shows only the current section's body.
        LinearLayoutManager lmanager =new LinearLayoutManager(context);
        holder.detailsRV.setLayoutManager(lmanager);

        AdapterBringAllowDetails mAdapter = new AdapterBringAllowDetails(mDataset.get(position).getBody());

        // This tells the nested list that its own size does not change when its content changes.
        holder.detailsRV.setHasFixedSize(true);
        holder.detailsRV.setAdapter(mAdapter);


    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }



}
