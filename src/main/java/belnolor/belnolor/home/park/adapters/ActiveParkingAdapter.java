/*
 * Lists active parking sessions, each row showing vehicle, zone and a live countdown of the
 * remaining time. Each bind starts a CountDownTimer stored on the ViewHolder. On every tick it
 * writes the remaining seconds back into the session object, so a later rebind resumes from there.
 * When a countdown finishes, that session is removed from the shared list and the whole list is
 * refreshed. Clicks go to the listener with the position given at bind.
 */
package belnolor.belnolor.home.park.adapters;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.park.dto.ActiveParking_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.utils.TimeUtils;

public class ActiveParkingAdapter extends RecyclerView.Adapter<ActiveParkingAdapter.ViewHolder> {

    /**
     * Shared with the caller by reference; sessions whose countdown finishes are removed from it
     * here.
     */
    private List<ActiveParking_DTO> mDataSet;
    /**
     * Captured when a holder is created and used to look up colors inside the timer callbacks.
     */
    private Context context;
    private ListItemClickListener itemClickListener;

    public ActiveParkingAdapter(List<ActiveParking_DTO> mDataSet, ListItemClickListener itemClickListener) {
        this.mDataSet = mDataSet;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public ActiveParkingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        int layout = R.layout.item_active_parking;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ActiveParkingAdapter.ViewHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ActiveParkingAdapter.ViewHolder holder, int position) {
        //Set Items Texts
        final ActiveParking_DTO parking = mDataSet.get(position);

        // Holders are recycled, so a timer left from an earlier session must be stopped first, or
        // two timers would write into the same counterTV.
        if (holder.timer != null) {
            holder.timer.cancel();
            holder.timer = null;
        }

        holder.vehicleTV.setText(String.format("%s %s",parking.getVehicle().getLicensePlate(), parking.getVehicle().getName()));
        holder.zoneTV.setText(String.format("%s Cascais",parking.getZone().getName()));

        //Start Parking Time Counter
        long mNow = System.currentTimeMillis();
        // The limit holds seconds. The long literal keeps the multiplication in long arithmetic:
        // 5400 becomes 5400000 ms.
        long mLimitInMillis = parking.getLimit() * 1000L;


        //Start Counter
        if(mLimitInMillis > 0L) {

            // Ticks every second and counts down from the time left at bind.
            holder.timer = new CountDownTimer(mLimitInMillis, 1000L) {

                // Stores the remaining seconds in the session (61000 ms left saves a limit of 61),
                // so a rebind restarts the countdown from the current remainder instead of the
                // starting value.
                @Override
                public void onTick(long millisUntilFinished) {
                    //Set new time in the parking object to keep track of new remaining parking time
                    parking.setLimit(millisUntilFinished / 1000L);
                    holder.counterTV.setText(TimeUtils.getTimeStringForCounter(millisUntilFinished));
                }

                @Override
                public void onFinish() {
                    //TODO: use adapter position or parking object to delete item ?
                    Log.d("onFinish", String.valueOf(holder.getAdapterPosition()));
                    // The counter switches to the danger color and shows zero before the row is
                    // removed.
                    holder.counterTV.setTextColor(ContextCompat.getColor(context, R.color.danger_500_default));
                    holder.counterTV.setText("00h:00m:00s");
                    // getAdapterPosition returns -1 once the holder is no longer attached to the
                    // adapter, and removal is skipped then; the empty check covers a list already
                    // cleared.
                    if(!mDataSet.isEmpty() && holder.getAdapterPosition() >= 0) {
                        mDataSet.remove(holder.getAdapterPosition());
                        // The whole list is refreshed rather than one item, which rebinds every
                        // visible row and restarts each timer from its stored remaining time.
                        notifyDataSetChanged();
                    }
                }
            }.start();
        } else {
            // A limit of zero or less shows a zero counter in red and starts no timer.
            holder.counterTV.setText(TimeUtils.getTimeStringForCounter(0));
            holder.counterTV.setTextColor(ContextCompat.getColor(context, R.color.informationRed));
        }

        holder.bind(itemClickListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView vehicleTV;
        public TextView zoneTV;
        public TextView counterTV;
        public CountDownTimer timer;

        public ViewHolder(View v) {
            super(v);
            vehicleTV = (TextView) v.findViewById(R.id.vehicleTV);
            zoneTV = (TextView) v.findViewById(R.id.zoneTV);
            counterTV = (TextView) v.findViewById(R.id.counterTV);
        }

        /**
         * The click reports the position passed at bind time, not one read when the click happens.
         */
        void bind(final ListItemClickListener listener, final int position) {
            itemView.setOnClickListener(view -> listener.onClick(position));
        }
    }

}
