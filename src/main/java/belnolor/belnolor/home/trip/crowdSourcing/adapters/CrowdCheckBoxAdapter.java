/*
 * Shows a list of checkable text options in a RecyclerView and keeps each option's selected flag
 * in the backing list in step with its check box. Binding writes the text and the stored state,
 * then attaches a listener that updates the item and reports its position to the shared click
 * listener. A tap anywhere on the row is passed to the check box, so it takes the same path.
 */
package belnolor.belnolor.home.trip.crowdSourcing.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.crowdSourcing.dtos.CheckBox_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;

public class CrowdCheckBoxAdapter extends RecyclerView.Adapter<CrowdCheckBoxAdapter.ViewHolder>{

    private List<CheckBox_DTO> mDataSet;
    private ListItemClickListener mListener;

    public CrowdCheckBoxAdapter(List<CheckBox_DTO> dataSet, ListItemClickListener clickListener) {
        mDataSet = dataSet;
        mListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_crowd_check_option, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.checkTV.setText(mDataSet.get(position).getText());
        // Detach the listener of a recycled holder so it does not fire for its previous item
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(mDataSet.get(position).isSelected());
        holder.checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            // The item is updated before the listener is called, so the callback already sees the
            // new selected flag at that position.
            mDataSet.get(position).setSelected(isChecked);
            mListener.onClick(position);
        });
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView checkTV;
        private AppCompatCheckBox checkBox;

        public ViewHolder(View itemView) {
            super(itemView);
            checkTV = itemView.findViewById(R.id.checkTV);
            checkBox = itemView.findViewById(R.id.checkBox);

            // performClick toggles the box and fires its change listener, so a row tap updates the
            // item and notifies mListener just as a direct tap on the box does.
            itemView.setOnClickListener(v -> checkBox.performClick());
        }

    }
}
