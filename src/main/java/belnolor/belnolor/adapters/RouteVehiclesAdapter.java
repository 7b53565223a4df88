/*
 * Shows one route's vehicles as a row of icon-and-line-label items. Each icon depends on the
 * vehicle type and on whether the vehicle is an operator vehicle (purple) or not (grey). A line
 * label appears only when a line is attached, coloured with the line's own colours or a fallback.
 * After each bind the item's laid-out width is reported to a listener, tagged with the route's
 * position, so an enclosing view can measure rows of vehicles.
 */
package belnolor.belnolor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.RouteTransport_DTO;
import belnolor.belnolor.routes.dto.RouteVehicle_DTO;
import belnolor.belnolor.utils.Utils;

/**
 * Adapter for the vehicles and lines included in a route item.
 */
public class RouteVehiclesAdapter extends RecyclerView.Adapter<RouteVehiclesAdapter.ViewHolder> {

    private Context context;
    private List<RouteTransport_DTO> mDataSet;
    /**
     * Position of the owning route in its parent list, passed back unchanged in every width
     * callback.
     */
    private int routePos;
    private RouteVehiclesAdapterListener listener;

    public RouteVehiclesAdapter(List<RouteTransport_DTO> mDataSet, RouteVehiclesAdapterListener listener, int routePos) {
        this.mDataSet = mDataSet;
        this.listener = listener;
        this.routePos = routePos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_route_vehicle,parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // A vehicle type with no matching case sets no image, so a recycled row keeps its previous
        // icon.
        switch(mDataSet.get(position).getVehicleType()) {
            case BUS:
                holder.vehicleIV.setImageResource(mDataSet.get(position)
                        .isOperator() ? R.mipmap.bus_eva_purple : R.mipmap.bus_eva_grey);
                break;
            case CAR:
                holder.vehicleIV.setImageResource(mDataSet.get(position)
                        .isOperator() ? R.mipmap.car_eva_purple : R.mipmap.car_eva_grey);
                break;
            case SUBWAY:
                holder.vehicleIV.setImageResource(mDataSet.get(position)
                        .isOperator() ? R.mipmap.metro_eva_purple : R.mipmap.metro_eva_grey);
                break;
            case TRAIN:
                holder.vehicleIV.setImageResource(mDataSet.get(position)
                        .isOperator() ? R.mipmap.train_eva_purple : R.mipmap.train_eva_grey);
                break;
            case FERRY:
                holder.vehicleIV.setImageResource(mDataSet.get(position)
                        .isOperator() ? R.mipmap.ferry_eva_purple : R.mipmap.ferry_eva_grey);
                break;
            case FUNICULAR:
                holder.vehicleIV.setImageResource(mDataSet.get(position)
                        .isOperator() ? R.mipmap.funicular_eva_purple : R.mipmap.funicular_eva_grey);
                break;
            case TRAM:
                holder.vehicleIV.setImageResource(mDataSet.get(position)
                        .isOperator() ? R.mipmap.tram_eva_purple : R.mipmap.tram_eva_grey);
                break;
            case POINTS:
                holder.vehicleIV.setImageResource(mDataSet.get(position)
                        .isOperator() ? R.mipmap.points_eva : R.mipmap.points_eva_grey);
                break;
        }
        if(mDataSet.get(position).getLine() != null){
            holder.lineTV.setVisibility(View.VISIBLE);
            holder.lineTV.setText(
                    mDataSet.get(position).getLine().getShortName() == null ||
                            mDataSet.get(position).getLine().getShortName().equals("null") ?
                            mDataSet.get(position).getLine().getName(): mDataSet.get(position).getLine().getShortName());
            // -1 marks a line with no colour of its own. Its background comes from
            // Utils.assignLineColor and its text is forced to black.
            if(mDataSet.get(position).getLine().getColor() == -1){
                Utils.assignLineColor(-1,holder.lineTV,this.context);
                holder.lineTV.setTextColor(Color.BLACK);
            }else{
                // Otherwise both the text colour and the background colour come from the line.
                holder.lineTV.setTextColor(mDataSet.get(position).getLine().getTextColor());
                holder.lineTV.setBackgroundColor(mDataSet.get(position).getLine().getColor());
            }
        } else{
            // GONE lets items without a line take no space for the label.
            holder.lineTV.setVisibility(View.GONE);
        }

        if(listener != null){
            // Posted to the item view so it runs after layout, when getWidth returns the measured
            // width rather than 0. isPoints is true only for POINTS items.
            holder.itemView.post(()-> listener.onWidthMeasure(routePos,position,holder.itemView.getWidth(),mDataSet.get(position).getVehicleType()== RouteVehicle_DTO.VehicleType.POINTS));
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView vehicleIV;
        private TextView lineTV;

        public ViewHolder(View view) {
            super(view);
            vehicleIV = view.findViewById(R.id.vehicleIV);
            lineTV = view.findViewById(R.id.lineTV);

        }

    }

    /**
     * vehiclePos is the item's index in this adapter, and routePos is the value given to the
     * constructor.
     */
    public interface RouteVehiclesAdapterListener{
        void onWidthMeasure(int routePos, int vehiclePos, int itemWidth, boolean isPoints);
    }
}
