/*
 * Shows a list of route options in which each row is either a switch row with an optional icon or
 * a checkbox row, chosen per item by its isSwitch flag. getItemViewType maps that flag to 0 or 1,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the holder back
 * using the same flag, so the two must stay in step. Toggling a control, either directly or by
 * tapping its row, writes the new state into the list item and then reports the row's position to
 * the listener.
 */
package belnolor.belnolor.home.routes.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.RouteOption_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;

public class RoutesOptionsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Items are read and updated in place, so the caller's list and this adapter always see the
     * same selection state.
     */
    private List<RouteOption_DTO> mDataSet;
    /**
     * Told the position of every row whose checked state the user changes, after the item has been
     * updated.
     */
    private ListItemClickListener listener;

    /**
     * Constructor
     * @param mDataSet the data set
     */
    public RoutesOptionsAdapter(List mDataSet, ListItemClickListener listener) {
        this.mDataSet = mDataSet;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 0 gets the switch layout and 1 gets the checkbox layout; any other value also
        // falls back to the switch layout.
        switch (viewType) {
            case 0:
                return new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_description_switch, parent, false));

            case 1:
                return new CheckViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_description_check, parent, false));

            default:
                return new ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_description_switch, parent, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Switch items map to 0 and all others map to 1, matching the cases in onCreateViewHolder.
        return mDataSet.get(position).isSwitch() ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (mDataSet.get(position).isSwitch()) {
            ViewHolder viewHolder = (ViewHolder) holder;
            // The old listener is removed before setChecked, because a recycled holder still
            // carries the previous row's listener, and setting the state would otherwise write
            // into that row's item and call the listener for it.
            viewHolder.optionSwitch.setOnCheckedChangeListener(null);
            viewHolder.optionSwitch.setChecked(mDataSet.get(position).isSelected());
            // The lambda captures the position passed to this bind, so it updates that item and
            // reports that index.
            viewHolder.optionSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mDataSet.get(position).setSelected(isChecked);
                listener.onClick(position);
            });

            viewHolder.descriptionTv.setText(mDataSet.get(position).getDescription());
            // A mipmap id of -1 means there is no icon. In that case the icon is hidden, so a
            // recycled row does not keep the previous item's icon.
            if (mDataSet.get(position).getMipmapId() != -1) {
                viewHolder.optionIV.setImageResource(mDataSet.get(position).getMipmapId());
                viewHolder.optionIV.setVisibility(View.VISIBLE);
            } else {
                viewHolder.optionIV.setVisibility(View.INVISIBLE);
            }

        } else {
            CheckViewHolder checkViewHolder = (CheckViewHolder) holder;
            // Same detach, set, reattach order as the switch branch, for the same recycling
            // reason.
            checkViewHolder.optionCheckBox.setOnCheckedChangeListener(null);
            checkViewHolder.optionCheckBox.setChecked(mDataSet.get(position).isSelected());
            checkViewHolder.optionCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                mDataSet.get(position).setSelected(isChecked);
                listener.onClick(position);
            });

            checkViewHolder.descriptionTv.setText(mDataSet.get(position).getDescription());
            // Checkbox items whose isVisible flag is false are collapsed with GONE, so they take
            // no space in the list.
            checkViewHolder.itemView.setVisibility(mDataSet.get(position).isVisible() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Holder for switch rows: an icon, a description and the switch itself.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public ImageView optionIV;
        public TextView descriptionTv;
        public Switch optionSwitch;

        /**
         * Constructor
         *
         * @param itemView the item view
         */
        public ViewHolder(View itemView) {
            super(itemView);
            optionIV = itemView.findViewById(R.id.optionIV);
            descriptionTv = itemView.findViewById(R.id.descTv);
            optionSwitch = itemView.findViewById(R.id.optionSwitch);
            // Tapping anywhere on the row flips the switch, which runs the checked-change listener
            // set in onBindViewHolder, so a row tap and a direct switch tap have the same effect.
            itemView.setOnClickListener(v -> {
                optionSwitch.setChecked(!optionSwitch.isChecked());
            });

        }

    }

    /**
     * Holder for checkbox rows; it has no icon.
     */
    public static class CheckViewHolder extends RecyclerView.ViewHolder {

        public TextView descriptionTv;
        public CheckBox optionCheckBox;
        public ConstraintLayout viewLayout;

        public CheckViewHolder(View itemView) {
            super(itemView);
            descriptionTv = itemView.findViewById(R.id.descTv);
            // The checkbox is looked up under the optionSwitch id inside the checkbox layout.
            optionCheckBox = itemView.findViewById(R.id.optionSwitch);
            viewLayout = itemView.findViewById(R.id.viewLayout);
            // A row tap flips the checkbox and so goes through the same bound listener as a direct
            // tap.
            itemView.setOnClickListener(v -> {
                optionCheckBox.setChecked(!optionCheckBox.isChecked());
            });

        }

    }

}
