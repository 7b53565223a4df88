package belnolor.belnolor.realtime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;

/**
 * Lists notification alerts. Each row gets an icon and a title color from the alert's effect and
 * level, and optionally shows read state.
 */
public class ServiceAlertsAdapter extends RecyclerView.Adapter<ServiceAlertsAdapter.ViewHolder> {

    private List<Notification_WS_DTO> mDataSet;
    private ListItemClickListener mListener;
    private Context context;
    /**
     * When true, rows show read or unread state through the background and the badge. Otherwise
     * both keep the layout defaults.
     */
    private boolean fromLiveTrip;

    public ServiceAlertsAdapter(List<Notification_WS_DTO> mDataSet, ListItemClickListener mListener, boolean fromLiveTrip) {
        this.mDataSet = mDataSet;
        this.mListener = mListener;
        this.fromLiveTrip = fromLiveTrip;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Stored for resolving the effect title and the colors during binding.
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_service_alert, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int imgResource;
        // A cancelled trip takes priority over the level. It gets the yellow-level triangle icon,
        // but a danger title color further down.
        if (mDataSet.get(position).getEffect() == RealtimeWarning_DTO.Effect.CANCELED_TRIP) {
            imgResource = R.mipmap.ic_alert_triangle_realtime;
        } else if (mDataSet.get(position).getLevel() != null) {
            // The level comes wrapped in another object. Only YELLOW and RED change the icon, and
            // every other value shows the info icon.
            RealtimeWarning_DTO.Level level = mDataSet.get(position).getLevel().getLevel();
            if (level == RealtimeWarning_DTO.Level.YELLOW) {
                imgResource = R.mipmap.ic_alert_triangle_realtime;
            } else if (level == RealtimeWarning_DTO.Level.RED) {
                imgResource = R.mipmap.ic_alert_triangle_red_realtime;
            } else {
                imgResource = R.mipmap.ic_info_realtime;
            }
        } else {
            imgResource = R.mipmap.ic_info_realtime;
        }
        holder.typeIV.setImageResource(imgResource);

        // The title and its color are set only when an effect exists. With a null effect, the
        // title view keeps whatever it already shows.
        if (mDataSet.get(position).getEffect() != null) {
            holder.warnTitleTV.setText(mDataSet.get(position).getEffect().getString(context));
            int colorResource;
            // The color follows the same order as the icon: a cancelled trip first, then the
            // level, then info. Only the result for a cancelled trip differs from the icon choice.
            if (mDataSet.get(position).getEffect() == RealtimeWarning_DTO.Effect.CANCELED_TRIP) {
                colorResource = R.color.danger_500_default;
            } else if (mDataSet.get(position).getLevel() != null) {
                RealtimeWarning_DTO.Level level = mDataSet.get(position).getLevel().getLevel();
                if (level == RealtimeWarning_DTO.Level.YELLOW) {
                    colorResource = R.color.warning_500_default;
                } else if (level == RealtimeWarning_DTO.Level.RED) {
                    colorResource = R.color.danger_500_default;
                } else {
                    colorResource = R.color.info_500_default;
                }
            } else {
                colorResource = R.color.info_500_default;
            }


            holder.warnTitleTV.setTextColor(ContextCompat.getColor(context, colorResource));
        }

        holder.warnMsgTV.setText(mDataSet.get(position).getMessage());


        // The listener receives the position captured at bind time.
        holder.bind(position, mListener);


        if (fromLiveTrip) {
            // A read alert gets the darker background and no badge. An unread alert gets the
            // lighter background with the badge visible.
            if (mDataSet.get(position).isRead()) {
                holder.tripAlertsLayout.setBackgroundResource(R.color.basic_200);
                holder.badgeIV.setVisibility(View.GONE);
            } else {
                holder.tripAlertsLayout.setBackgroundResource(R.color.basic_100);
                holder.badgeIV.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView warnMsgTV;
        TextView warnTitleTV;
        ImageView typeIV;
        ImageView badgeIV;
        ConstraintLayout tripAlertsLayout;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            warnMsgTV = itemView.findViewById(R.id.warnMsgTV);
            warnTitleTV = itemView.findViewById(R.id.warnTitleTV);
            typeIV = itemView.findViewById(R.id.typeIV);
            badgeIV = itemView.findViewById(R.id.badgeIV);
            tripAlertsLayout = itemView.findViewById(R.id.tripAlertsLayout);
        }

        public void bind(final int clickedItemIndex, final ListItemClickListener clickHandler) {
            itemView.setOnClickListener(v -> clickHandler.onClick(clickedItemIndex));
        }
    }
}
