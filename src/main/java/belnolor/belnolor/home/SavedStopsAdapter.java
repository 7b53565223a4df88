/*
 * Shows one card per saved stop, with the stop's name, a nested list of its trips driven by
 * StopTripsAdapter, and a see-more button. Both kinds of tap go to the ListItemClickListener given
 * at construction, together with that card's stop. The context is captured in onCreateViewHolder
 * and used while binding, which works because RecyclerView creates a holder before it binds it.
 */
package belnolor.belnolor.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.VehicleByStop_DTO;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.nearbyStops.StopTripsAdapter;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.utils.Utils;

public class SavedStopsAdapter extends RecyclerView.Adapter<SavedStopsAdapter.ViewHolder> {
    private List<NearbyStop_DTO> mDataSet;
    private Context context;
    private ListItemClickListener itemClickListener;

    public SavedStopsAdapter(List<NearbyStop_DTO> list, ListItemClickListener clickListener) {
        mDataSet = list;
        itemClickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.saved_stop_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Only the first card gets the extra top margin of Utils.convertPixelsToDp(16).
        if(position==0){
            LinearLayout.LayoutParams cvParam = (LinearLayout.LayoutParams) holder.savedStopsCV.getLayoutParams();
            cvParam.topMargin = Utils.convertPixelsToDp(16);
            holder.savedStopsCV.setLayoutParams(cvParam);
        }

        final NearbyStop_DTO stop = mDataSet.get(position);
        // The nested list gets a new layout manager, animation and adapter on every bind, because
        // a recycled holder may have shown another stop's trips.
        LinearLayoutManager linearlayout = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        holder.stopsRV.setLayoutManager(linearlayout);
        holder.stopsRV.setItemAnimator(new DefaultItemAnimator());

        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.layout_animation_fall_down);
        holder.stopsRV.setLayoutAnimation(controller);
        DividerItemDecoration itemDecorator = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(context.getResources().getDrawable(R.drawable.shape_rv_divider));
        // Holders are reused, so the divider added on an earlier bind is removed first. Without
        // this, each rebind would stack another divider.
        if (holder.stopsRV.getItemDecorationCount() > 0)
            holder.stopsRV.removeItemDecorationAt(0);
        holder.stopsRV.addItemDecoration(itemDecorator);
        // StopTripsAdapter reports the tapped row as an index, which is mapped back to the trip in
        // stop.getTrips(). The same list feeds the adapter, so each index matches its trip.
        StopTripsAdapter mTripsAdapter = new StopTripsAdapter(data -> itemClickListener.onClickStop(stop.getTrips().get(data),stop), stop.getTrips());
        holder.stopsRV.setAdapter(mTripsAdapter);
        holder.seemMoreBtn.setLabel(R.string.see_more, SolidButton.TextSize.SMALL);
        holder.seemMoreBtn.setOnClickListener(view -> itemClickListener.onClickMore(stop));

        holder.stopNameTV.setText(mDataSet.get(position).getName());

        // The card is set visible on every bind, whatever its earlier state.
        holder.savedStopsCV.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public GhostButton seemMoreBtn;
        public RecyclerView stopsRV;
        public TextView stopNameTV;
        public CardView savedStopsCV;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            savedStopsCV = itemView.findViewById(R.id.savedStopsCV);
            stopNameTV = itemView.findViewById(R.id.stopNameTV);
            stopsRV = itemView.findViewById(R.id.stopsRV);
            seemMoreBtn = itemView.findViewById(R.id.seemMoreBtn);
        }
    }

    /**
     * onClickStop fires for a trip row, with that trip and its stop. onClickMore fires for the
     * see-more button, with the stop alone.
     */
    public interface ListItemClickListener{
        void onClickStop(VehicleByStop_DTO trip, NearbyStop_DTO stop);

        void onClickMore(NearbyStop_DTO stop);
    }
}
