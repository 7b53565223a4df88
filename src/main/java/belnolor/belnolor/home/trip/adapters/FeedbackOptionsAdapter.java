/*
 * Renders feedback options as rows of issue text with a checkbox, and keeps each option's checked
 * flag in its FeedbackOptions_DTO. Binding restores the checkbox from the DTO. A change, whether
 * it comes from the box itself or from a tap anywhere on the row, writes the new flag back to the
 * DTO and then notifies the listener with the row position.
 */
package belnolor.belnolor.home.trip.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.crowdSourcing.dtos.FeedbackOptions_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;

public class FeedbackOptionsAdapter extends RecyclerView.Adapter<FeedbackOptionsAdapter.ViewHolder> {
    private Context context;
    /**
     * The adapter writes check flags into these DTOs, so the caller's list reflects the current
     * selections.
     */
    private ArrayList<FeedbackOptions_DTO> options;
    private ListItemClickListener mListener;


    public FeedbackOptionsAdapter(ArrayList<FeedbackOptions_DTO> listOptions, ListItemClickListener listener){
        this.options = listOptions;
        mListener = listener;
    }


    @NonNull
    @Override
    public FeedbackOptionsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.feedback_options_adapter, parent, false);

        return new FeedbackOptionsAdapter.ViewHolder(v);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(@NonNull FeedbackOptionsAdapter.ViewHolder holder, int position) {
        String textOption = options.get(position).getIssue();

        holder.problemTV.setText(textOption);
        // Detach the recycled holder's previous listener so restoring the state doesn't alter another option
        holder.selectionState.setOnCheckedChangeListener(null);
        // Set while no listener is attached, so restoring the state neither writes back to the DTO
        // nor notifies mListener.
        holder.selectionState.setChecked(options.get(position).isCheck());
        holder.selectionState.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The DTO is updated before the listener runs, so the listener can read the new state
            // from the list.
            options.get(position).setCheck(isChecked);
            Log.d("OPTION", String.valueOf(this.options.get(position).isCheck()));
            mListener.onClick(position);
            Log.d("CHECK BOX", "ESTATE");
        });
    }



    @Override
    public int getItemCount() {
        return options.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView problemTV;
        public CheckBox selectionState;

        public ViewHolder(View itemView) {
            super(itemView);

            problemTV = itemView.findViewById(R.id.problemTV);
            selectionState = itemView.findViewById(R.id.stateSelect);

            // A row tap toggles the checkbox, which goes through its change listener, so taps and
            // direct checks are handled the same way.
            itemView.setOnClickListener(view -> {
                selectionState.setChecked(!selectionState.isChecked());
            });
        }
    }
}
