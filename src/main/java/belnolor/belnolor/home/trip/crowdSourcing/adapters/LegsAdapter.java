/*
 * Lists the transit legs of a trip so one can be chosen, with each row showing the line label, the
 * departure and arrival stop names, and a check mark for a selected leg. Legs flagged as future
 * are drawn in a disabled colour and have their click handling removed. Other legs report their
 * position to the shared click listener. The context is taken from the parent when a holder is
 * created and is then used for colours during binding.
 */
package belnolor.belnolor.home.trip.crowdSourcing.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.crowdSourcing.dtos.Leg_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.utils.Utils;

public class LegsAdapter extends RecyclerView.Adapter<LegsAdapter.ViewHolder> {
    private List<Leg_DTO> mDataSet;
    private ListItemClickListener mListener;
    /**
     * Set in onCreateViewHolder and read during binding, so it is null until the first holder has
     * been created.
     */
    private Context mContext;

    public LegsAdapter(List<Leg_DTO> dataSet, ListItemClickListener clickListener) {
        mDataSet = dataSet;
        mListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_crowd_leg, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Leg_DTO leg_dto = mDataSet.get(position);
        RouteTransitDetails_DTO route = leg_dto.getTransitDetails();


        String lineName = route.getLine().getShortName() != null && !route.getLine().getShortName().equals("null") ? route.getLine().getShortName() : route.getLine().getName();

        holder.lineNameTV.setText(lineName);

        if (!leg_dto.isFutureLeg()) {
            holder.bind(mListener, position);
            Utils.assignLineColorNew(route.getLine().getColor(), holder.lineNameTV, mContext);
            // A colour value of -1 takes this branch, which paints the label white with black
            // text; any other value uses the line's colour and its own text colour.
            if (route.getLine().getColor() == -1) {
                Utils.assignLineColorNew(Color.WHITE, holder.lineNameTV, mContext);
                holder.lineNameTV.setTextColor(Color.BLACK);
            } else {
                Utils.assignLineColorNew(route.getLine().getColor(), holder.lineNameTV, mContext);
                holder.lineNameTV.setTextColor(route.getLine().getTextColor());
            }

        } else {
            Utils.assignLineColorDisabled(ContextCompat.getColor(mContext, R.color.text_color_disabled), holder.lineNameTV, mContext);
            holder.lineNameTV.setTextColor(Color.WHITE);
            holder.headwayTV.setTextColor(ContextCompat.getColor(mContext, R.color.text_color_disabled));
            // Both are cleared because a reused holder may still carry the click listener set for
            // an earlier leg that was not a future leg.
            holder.itemView.setOnClickListener(null);
            holder.itemView.setClickable(false);
        }

        String headwayTime = String.format("%s - %s", route.getDepartureStop().getName(), route.getArrivalStop().getName());

        holder.headwayTV.setText(headwayTime);
        holder.checkIV.setImageResource(R.mipmap.ic_check_eva);
        // Only a selected leg shows the check mark, and GONE removes its space when the leg is not
        // selected.
        holder.checkIV.setVisibility(mDataSet.get(position).isSelected() ? View.VISIBLE : View.GONE);

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView headwayTV;
        TextView lineNameTV;
        ImageView checkIV;

        public ViewHolder(View itemView) {
            super(itemView);
            headwayTV = itemView.findViewById(R.id.headwayTV);
            lineNameTV = itemView.findViewById(R.id.lineTV);
            checkIV = itemView.findViewById(R.id.checkIV);
        }

        void bind(final ListItemClickListener listener, int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }


}
