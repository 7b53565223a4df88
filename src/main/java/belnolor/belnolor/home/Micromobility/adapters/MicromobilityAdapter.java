/*
 * Shows one of two lists in the same row layout: micromobility options, or docks from end-ride
 * location info, chosen by which constructor built the adapter. Binding and counting both check
 * the options list first, then the docks list, with a count of 0 when neither is set. Option rows
 * show name, operator and a dock label and report plain position clicks. Dock rows show a radio
 * button, a park-outside icon and a fixed name, and report clicks together with the row's
 * RadioButton. The context captured when views are created is used during binding for strings and
 * drawables.
 */
package belnolor.belnolor.home.Micromobility.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.MicromobilityItem;
import belnolor.belnolor.home.promotion.controllers.ClickListener;

public class MicromobilityAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<MicromobilityItem.Options> mDataSet;
    private List<EndRideInfo_DTO.Location.Docks> mDocks;
    private RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
    private Context context;
    private EndRideInfo_DTO.Location location;

    private ClickListener clickListener;

    public static class MicromobilityAdapterViewHolder extends RecyclerView.ViewHolder {

        //TextViews
        TextView microNameTV;
        TextView docaTV;
        TextView agencyTV;

        ImageView bikeIV;
        RadioButton checkBox;

        public MicromobilityAdapterViewHolder(View view) {
            super(view);
            microNameTV = view.findViewById(R.id.microNameTV);
            bikeIV = view.findViewById(R.id.bikeIV);
            agencyTV = view.findViewById(R.id.agencyTV);
            docaTV = view.findViewById(R.id.docaTV);
            checkBox = view.findViewById(R.id.checkBox);
        }

        /**
         * The flag picks the ClickListener overload: false passes only the position, true passes
         * the position and the row's RadioButton.
         */
        void bind(final ClickListener listener, final int position, boolean button, RadioButton checkBox) {
            if (!button)
                itemView.setOnClickListener(v -> {
                    listener.onPositionClicked(position);
                });
            else
                itemView.setOnClickListener(v -> {
                    listener.onPositionClicked(position, checkBox);
                });

        }
    }


    /**
     * Sets only the docks list, leaving the options list null so binding and counting take the
     * docks path.
     */
    public MicromobilityAdapter(List<EndRideInfo_DTO.Location.Docks> myDataSet, EndRideInfo_DTO.Location location, ClickListener clickListener) {
        mDocks = myDataSet;
        this.clickListener = clickListener;
        this.location = location;
    }

    /**
     * Sets only the options list, which then takes precedence in binding and counting.
     */
    public MicromobilityAdapter(List<MicromobilityItem.Options> myDataSet, ClickListener clickListener) {
        mDataSet = myDataSet;
        this.clickListener = clickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        context = parent.getContext();
        View v;
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.micromobility_item, parent, false);

        return new MicromobilityAdapterViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (mDataSet != null) {
            final MicromobilityItem.Options microItem = mDataSet.get(position);
            MicromobilityAdapterViewHolder ourHolder = (MicromobilityAdapterViewHolder) holder;
            if (microItem.getName() != null) {
                ourHolder.microNameTV.setText(microItem.getName());
            }
            // Only the operator's name is null-checked; getOperator() itself must return an object
            // here.
            if (microItem.getOperator().getName() != null)
                ourHolder.agencyTV.setText(microItem.getOperator().getName());

            // The label is the localized dock string, a space and the item id, for example "<dock>
            // 12" for id 12.
            ourHolder.docaTV.setText(context.getString(R.string.dock) + " " + microItem.getId());


            ourHolder.bind(clickListener, position, false, ourHolder.checkBox);
        } else if (mDocks != null) {
            final EndRideInfo_DTO.Location.Docks docks = mDocks.get(position);
            MicromobilityAdapterViewHolder ourHolder = (MicromobilityAdapterViewHolder) holder;
            // Dock rows force the radio button visible and the dock label hidden; option rows
            // leave both at their layout defaults.
            ourHolder.checkBox.setVisibility(View.VISIBLE);
            ourHolder.docaTV.setVisibility(View.GONE);

            ourHolder.bikeIV.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_park_outside, null));
            // Every dock row shows the same fixed name; the dock's own name goes into the operator
            // text field.
            ourHolder.microNameTV.setText(R.string.free_2);
            if (docks.getName() != null) {
                ourHolder.agencyTV.setText(docks.getName());
            }

            ourHolder.bind(clickListener, position, true, ourHolder.checkBox);
        }

    }

    @Override
    public int getItemCount() {
        if (mDataSet != null)
            return mDataSet.size();
        else if (mDocks != null)
            return mDocks.size();
        else
            return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each row its own view type, so a holder is only ever reused
        // for the same position; five rows yield types 0 to 4.
        return position;
    }


}
