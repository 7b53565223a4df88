/*
 * Fills a nested list of intermediate stops with stop names for a connection row in the ticket
 * details. The list given to the constructor is kept by reference, so the owning adapter can add
 * or remove stops in it and then notify this adapter.
 */
package belnolor.belnolor.travels.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.Stop_DTO;
import belnolor.belnolor.utils.Utils;

public class ScheduledLineStopsAdapter extends RecyclerView.Adapter<ScheduledLineStopsAdapter.ViewHolder> {

    private List<Stop_DTO> mDataSet;
    private Context mContext;
    private ExpandListener listener;
    private boolean canCollapse;

    public ScheduledLineStopsAdapter(List<Stop_DTO> mDataSet, boolean canCollapse, ExpandListener listener) {
        this.mDataSet = mDataSet;
        this.canCollapse = canCollapse;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ScheduledLineStopsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_line_stop_new, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ScheduledLineStopsAdapter.ViewHolder holder, int position) {
        Stop_DTO stopDTO = mDataSet.get(position);

        // Only rows whose getNumStops() is -1 get a name, and a null name becomes an empty label.
        // The first and last positions show the raw name; any row between them goes through
        // Utils.getStringForTransitStop.
        if (stopDTO.getNumStops() == -1) {
            // First and last stops keep their raw name
            String stopName = "";
            if (stopDTO.getName() != null) {
                stopName = position == 0 || position == mDataSet.size() - 1 ? stopDTO.getName() : Utils.getStringForTransitStop(stopDTO.getName());
            }
            holder.stopNameTV.setText(stopName);
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView stopNameTV;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            stopNameTV = itemView.findViewById(R.id.stopNameTV);
        }
    }

    /**
     * Implemented by the ticket details adapter, which inserts the stops on expand and removes
     * them on collapse.
     */
    public interface ExpandListener {
        void expand(int position);
        void collapse(int position);
    }
}
