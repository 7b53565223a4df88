/*
 * Lists the stops of one trip as RecyclerView rows, each with the stop name and, when known, a
 * departure time. Names of the first and last stop are shown as given, and names in between go
 * through Utils.getStringForTransitStop. Times prefer the realtime calendar over the scheduled
 * one. The constructor's isRealtime flag decides whether every time gets the animated realtime
 * icon. The context captured in onCreateViewHolder is read by onBindViewHolder.
 */
package belnolor.belnolor.home.nearbyStops;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.Stop_DTO;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class StopTripLineDetailsAdapter extends RecyclerView.Adapter<StopTripLineDetailsAdapter.ViewHolder> {

    private List<Stop_DTO> mDataSet;
    private boolean isRealtime;
    /**
     * Set in onCreateViewHolder and used by onBindViewHolder to load the animation drawable, so a
     * bind before any create would have no context.
     */
    private Context context;

    public StopTripLineDetailsAdapter(List<Stop_DTO> dataSet, boolean isRealtime){
        mDataSet = dataSet;
        this.isRealtime = isRealtime;
    }

    @NonNull
    @Override
    public StopTripLineDetailsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_line_stop_trip_stop, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // With a single stop, position 0 is both first and last, so its name is shown unchanged.
        int lastValue = mDataSet.size() - 1;

        // Example with five stops: positions 1 to 3 are formatted as transit stops, while 0 and 4
        // keep their raw names. A null name becomes an empty string.
        String stopName = mDataSet.get(position).getName() != null ?
                ((position != 0 && position != lastValue) ? Utils.getStringForTransitStop(mDataSet.get(position).getName()) :
                        mDataSet.get(position).getName()) : "";

        holder.stopNameTV.setText(stopName);

        if (mDataSet.get(position).getDepartureTime() != null) {
            holder.stopTimeTV.setVisibility(View.VISIBLE);

            AnimationDrawable  animation = (AnimationDrawable) ResourcesCompat.getDrawable(context.getResources(),
                    R.drawable.animation_realtime_default, null);

            // A non-null realtime value selects the realtime calendar; otherwise the scheduled
            // calendar is formatted relative to the current time.
            String arrivingAt = (mDataSet.get(position).getDepartureTime().getRealtime() != null) ?
                    TimeUtils.getTimeStringForRouteDetails(mDataSet.get(position).getDepartureTime().getRealtimeCalendar(), Calendar.getInstance()).text :
                    TimeUtils.getTimeStringForRouteDetails(mDataSet.get(position).getDepartureTime().getCalendar(), Calendar.getInstance()).text;

            holder.stopTimeTV.setText(arrivingAt);

            // The flag is fixed for the whole adapter, so rows either all show the icon or all
            // lack it.
            if(isRealtime){
                holder.stopTimeTV.setCompoundDrawablesWithIntrinsicBounds(animation, null, null, null);
            }
            else {
                holder.stopTimeTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            // Starting is queued on the view's message queue rather than run inside the bind.
            holder.stopTimeTV.post(() -> animation.start());
        }else{
            // Recycled holders may have been visible, so the time view is hidden explicitly here
            // and shown explicitly above.
            holder.stopTimeTV.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount(){
        return mDataSet.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView stopNameTV, stopTimeTV;

        public ViewHolder(View v) {
            super(v);
            stopNameTV = v.findViewById(R.id.stopNameTV);
            stopTimeTV = v.findViewById(R.id.stopTimeTV);
        }
    }
}
