/*
 * Shows check options as checkbox rows. Each tick is written back into the DTO list before the
 * listener is given the position. A tap anywhere on the row toggles the checkbox, which fires the
 * same change handler as a tap on the box itself.
 */
package belnolor.belnolor.home.trip.buyLongRoute.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.DefaultCheckOption_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;

public class LuggageAdapter extends RecyclerView.Adapter<LuggageAdapter.ViewHolder>{

    private List<DefaultCheckOption_DTO> mDataSet;
    private ListItemClickListener mListener;

    public LuggageAdapter(List<DefaultCheckOption_DTO> mDataSet,ListItemClickListener listener) {
        this.mDataSet = mDataSet;
        this.mListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_check,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The old listener is removed before setChecked. Otherwise the programmatic update on a
        // reused holder would fire the previous item's handler, overwriting that item's DTO and
        // reporting the wrong position.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(mDataSet.get(position).isChecked());
        holder.checkBox.setText(mDataSet.get(position).getText());
        holder.checkBox.setOnCheckedChangeListener((compoundButton, b) -> {
            // The DTO is updated before the listener runs, so the listener sees the new checked
            // state.
            mDataSet.get(position).setChecked(b);
            mListener.onClick(position);
        });
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            checkBox = itemView.findViewById(R.id.checkbox);

            // This handler is set once per holder in the constructor, because it only toggles the
            // checkbox and needs no position; the change handler bound in onBindViewHolder does
            // the rest.
            itemView.setOnClickListener(view -> {
                checkBox.setChecked(!checkBox.isChecked());
            });
        }
    }
}
