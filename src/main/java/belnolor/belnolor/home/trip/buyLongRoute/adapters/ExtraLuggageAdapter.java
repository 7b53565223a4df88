/*
 * Renders extra-luggage entries, each with a title plus an optional rule line and an optional
 * description, hiding either text view when its value is absent. The list is held in a public
 * field that onBindViewHolder and getItemCount read directly. Rows have no click handling.
 */
package belnolor.belnolor.home.trip.buyLongRoute.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.ExtraLuggage_DTO;

public class ExtraLuggageAdapter extends RecyclerView.Adapter<ExtraLuggageAdapter.ViewHolder> {

    public List<ExtraLuggage_DTO> mDataSet;

    public ExtraLuggageAdapter(List<ExtraLuggage_DTO> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_extra_luggage,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.titleDescriptionTV.setText(mDataSet.get(position).getTitle());
        // A rule is treated as absent only when it equals the empty string. A null rule is not
        // handled here: calling equals on it throws NullPointerException.
        if(!mDataSet.get(position).getRule().equals("")){
            holder.rulesTV.setVisibility(View.VISIBLE);
            holder.rulesTV.setText(mDataSet.get(position).getRule());
        }else{
            // Setting GONE is needed because holders are reused. Without it, a row recycled from
            // an entry that had a rule would keep showing that rule.
            holder.rulesTV.setVisibility(View.GONE);
        }
        // The description is tested for null rather than for emptiness, so an empty description
        // string still leaves the view visible and blank.
        if(mDataSet.get(position).getDescription()!=null){
            holder.descriptionTV.setVisibility(View.VISIBLE);
            holder.descriptionTV.setText(mDataSet.get(position).getDescription());

        }else{
            holder.descriptionTV.setVisibility(View.GONE);

        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView titleDescriptionTV,rulesTV,descriptionTV;
        ConstraintLayout mainLayout;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            titleDescriptionTV = itemView.findViewById(R.id.titleDescriptionTV);
            rulesTV = itemView.findViewById(R.id.rulesTV);
            descriptionTV = itemView.findViewById(R.id.descriptionTV);
            mainLayout = itemView.findViewById(R.id.mainLayout);

        }
    }
}
