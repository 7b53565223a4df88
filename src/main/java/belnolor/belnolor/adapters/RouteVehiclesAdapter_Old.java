/*
 * Shows one vehicle-type icon per item for a list of vehicle types. Each item view is an ImageView
 * created in code rather than inflated, 24dp tall and as wide as its content, with an optional 5dp
 * gap on the right. Binding only swaps the icon resource for the item's type.
 */
package belnolor.belnolor.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.routes.dto.RouteVehicle_DTO;

/**
 * Adapter showing one vehicle type icon per item.
 */
public class RouteVehiclesAdapter_Old extends RecyclerView.Adapter<RouteVehiclesAdapter_Old.ViewHolder> {

    private Context context;
    private List<RouteVehicle_DTO.VehicleType> mDataSet;
    /**
     * When true, every icon gets right padding, which spaces consecutive icons apart.
     */
    private boolean withPadding;

    public RouteVehiclesAdapter_Old(List<RouteVehicle_DTO.VehicleType> mDataSet, boolean withPadding) {
        this.mDataSet = mDataSet;
        this.withPadding = withPadding;
    }

    @Override
    public int getItemViewType(int position) {
        // Defers to the base class, so all items share one view type.
        return super.getItemViewType(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        context = parent.getContext();
        ImageView view = new ImageView(context);
        // applyDimension converts dp to pixels for the screen density and the cast truncates. For
        // example, 24dp is 48 px at density 2.0 and 36 px at density 1.5.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    24,
                    context.getResources().getDisplayMetrics()
                )
        );
        view.setLayoutParams(params);
        if(withPadding) {
            // Only the right edge is padded. For example, 5dp at density 1.5 is 7.5, truncated to
            // 7 px.
            view.setPadding(
                0, 0,
                (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        5,
                        context.getResources().getDisplayMetrics()
                ),
                0
            );
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // POINTS uses a mipmap resource and every other case a drawable. A type with no case
        // leaves the recycled view's previous icon in place.
        switch(mDataSet.get(position)) {
            case BUS:
                holder.vehicleIV.setImageResource(R.drawable.ic_bus);
                break;
            case CAR:
                holder.vehicleIV.setImageResource(R.drawable.ic_car);
                break;
            case SUBWAY:
                holder.vehicleIV.setImageResource(R.drawable.ic_metro);
                break;
            case TRAIN:
                holder.vehicleIV.setImageResource(R.drawable.ic_train);
                break;
            case FERRY:
                holder.vehicleIV.setImageResource(R.drawable.ic_ferry);
                break;
            case FUNICULAR:
                holder.vehicleIV.setImageResource(R.drawable.ic_funicular);
                break;
            case TRAM:
                holder.vehicleIV.setImageResource(R.drawable.ic_tram);
                break;
            case POINTS:
                holder.vehicleIV.setImageResource(R.mipmap.t_points);
                break;
        }

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView vehicleIV ;

        public ViewHolder(View view) {
            super(view);
            // The item view is the ImageView created in onCreateViewHolder, so this cast holds.
            vehicleIV = (ImageView) view;

        }

    }

}
