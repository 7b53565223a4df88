/*
 * Lists active micromobility rides, each row showing a vehicle name and a counter of time elapsed
 * since the ride started. For each row, onBindViewHolder first cancels any timer left on a
 * recycled holder, then reads start, end and warning threshold from the item's limits. It then
 * starts a per-row CountDownTimer that redraws the counter every second and turns it red once the
 * threshold is passed. The context captured in onCreateViewHolder is shared by all rows for color
 * lookups. Row clicks report the bound position to the ListItemClickListener.
 */
package belnolor.belnolor.home.Micromobility.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.Micromobility.dtos.ActiveMicromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Limits;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.utils.TimeUtils;

public class ActiveMicroMobilityAdapter extends RecyclerView.Adapter<ActiveMicroMobilityAdapter.ViewHolder> {
    private List<ActiveMicromobility_DTO> mDataSet;
    private Context context;

    private ListItemClickListener itemClickListener;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView vehicleTV;
        public TextView counterTV;
        /**
         * Timer driving this row's counter; kept on the holder so a rebind of a recycled view can
         * cancel the previous ride's timer.
         */
        public CountDownTimer timer;
        /**
         * Colors captured at inflation, restored on every bind so a reused holder does not keep a
         * previous ride's red warning color.
         */
        final ColorStateList defaultCounterColors;

        public ViewHolder(View view) {
            super(view);
            vehicleTV = view.findViewById(R.id.vehicleTV);
            counterTV = view.findViewById(R.id.counterTV);
            defaultCounterColors = counterTV.getTextColors();
        }

        /**
         * The position is captured at bind time, so the listener receives the index the row had
         * when last bound.
         */
        void bind(final ListItemClickListener listener, final int position) {
            itemView.setOnClickListener(v -> {
                listener.onClick(position);
            });
        }
    }

    public ActiveMicroMobilityAdapter(List<ActiveMicromobility_DTO> myDataSet, ListItemClickListener itemClickListener) {
        mDataSet = myDataSet;
        this.itemClickListener = itemClickListener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_active_micromobility, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final ActiveMicromobility_DTO micromobility = mDataSet.get(position);
        // Without this, the old timer would keep writing the previous ride's time into the reused
        // TextView.
        if (holder.timer != null)
            holder.timer.cancel();
        holder.timer = null;
        holder.counterTV.setTextColor(holder.defaultCounterColors);
        holder.vehicleTV.setText(String.format("%s", micromobility.getName()));

        // Each of the three values uses -1 for "not set"; only a limit whose value is not -1 fills
        // them.
        long currentTime = System.currentTimeMillis();
        long startTime = -1;
        long endTime = -1;
        long maxTime = -1;

        // maxTime is five minutes before the end of the allowed ride time
        if (micromobility.getLimits() != null) {
            // All three limit types compute the same values, so the last matching limit in the
            // list wins. Timestamps are seconds, scaled to milliseconds; with start 1000 and end
            // 4600, maxTime = 4,600,000 − 1,000,000 − 300,000 = 3,300,000 ms. With no end
            // timestamp, endTime stays -1 and the red warning is never applied.
            for (Limits limits : micromobility.getLimits()) {
                if (limits.getTypeLimits() != null) {
                    if (limits.getTypeLimits().equals(Limits.TypeLimits.RIDE_DURATION) && limits.getValue() != -1) {
                        if (micromobility.getEndTimestamp() != null)
                            endTime = Long.parseLong(micromobility.getEndTimestamp()) * 1000;
                        // Long.parseLong throws if the start timestamp is null or not numeric.
                        startTime = Long.parseLong(micromobility.getStartTimestamp()) * 1000;
                        maxTime = (endTime - startTime - 300000);
                    } else if (limits.getTypeLimits().equals(Limits.TypeLimits.DAILY_DURATION) && limits.getValue() != -1) {
                        if (micromobility.getEndTimestamp() != null)
                            endTime = Long.parseLong(micromobility.getEndTimestamp()) * 1000;
                        startTime = Long.parseLong(micromobility.getStartTimestamp()) * 1000;
                        maxTime = (endTime - startTime - 300000);
                    } else if (limits.getTypeLimits().equals(Limits.TypeLimits.USER_ACTIVE) && limits.getValue() != -1) {
                        if (micromobility.getEndTimestamp() != null)
                            endTime = Long.parseLong(micromobility.getEndTimestamp()) * 1000;
                        startTime = Long.parseLong(micromobility.getStartTimestamp()) * 1000;
                        maxTime = (endTime - startTime - 300000);
                    }
                }
            }
        }

        // When no limit set a start time, no timer starts and the counter text is not touched.
        if (startTime != -1) {
            // Despite the name, this is the time already elapsed since the ride started, used as
            // the counter's starting offset.
            long millisToFinish = (currentTime - startTime);
            if (millisToFinish > 0) {
                long finalEndTime = endTime;
                long finalMaxTime = maxTime;
                // A 24-hour timer (86,400,000 ms) ticking each second acts only as a clock.
                // Elapsed time is the part of the day used up plus the offset: 10 s in, with a
                // 60,000 ms offset, (86,400,000 − 86,390,000) + 60,000 = 70,000 ms is shown.
                holder.timer = new CountDownTimer(86400000, 1000) {
                    public void onTick(long millisUntilFinished) {
                        long elapsedTime = (86400000 - millisUntilFinished) + millisToFinish;
                        holder.counterTV.setText(TimeUtils.getTimeStringForCounter(elapsedTime));
                        // Once set, the red color stays for later ticks until the holder is
                        // rebound.
                        if (finalEndTime != -1 && elapsedTime > finalMaxTime) {
                            if (context != null)
                                holder.counterTV.setTextColor(ContextCompat.getColor(context, R.color.danger_600));
                        }
                    }

                    // After 24 hours the counter stops updating and is left red.
                    public void onFinish() {
                        if (context != null)
                            holder.counterTV.setTextColor(ContextCompat.getColor(context, R.color.danger_600));
                    }
                }.start();
            } else {
                // A start time at or after now shows zero in a different red; unlike the timer
                // callbacks, this line does not check context for null.
                holder.counterTV.setText(TimeUtils.getTimeStringForCounter(0));

                holder.counterTV.setTextColor(ContextCompat.getColor(context, R.color.informationRed));

            }


        }
        holder.bind(itemClickListener, position);

    }


    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
}
