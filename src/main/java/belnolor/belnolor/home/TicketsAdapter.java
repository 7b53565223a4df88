/*
 * Displays a list of tickets in a RecyclerView, choosing for each item between an active layout
 * with a live countdown and an expired layout. getItemViewType computes expiry as the earliest
 * validation time of the first fare plus that fare's duration. onBindViewHolder repeats the same
 * calculation. For active items it runs a one-second CountDownTimer; for expired items it posts a
 * Handler callback at the next whole-day boundary since the epoch. Both paths report through
 * ExpireListener with the bound position, and clicks go to ListItemClickListener.
 */
package belnolor.belnolor.home;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.TimeUnit;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.explore.dtos.TicketValidation_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class TicketsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference, so getItemCount and every bind read the caller's list as it is at that
     * moment.
     */
    private List<ScheduledActivity_DTO> mDataSet;
    private ListItemClickListener mListener;
    /**
     * Captured from the parent in onCreateViewHolder. onBindViewHolder casts it to Activity when
     * the list has more than one item.
     */
    private Context context;
    private ExpireListener expireListener;

    public TicketsAdapter(List<ScheduledActivity_DTO> mDataSet, ListItemClickListener mListener, ExpireListener expireListener) {
        this.mDataSet = mDataSet;
        this.mListener = mListener;
        this.expireListener = expireListener;
    }

    /**
     * Type 0 is an active ticket and 1 an expired one. The first fare must exist, or get(0)
     * throws.
     */
    @Override
    public int getItemViewType(int position) {
        // Starts at the current time, so the loop only lowers it to a non-null validation
        // timestamp earlier than now. With no such validation, the ticket counts as validated just
        // now, and any positive duration makes it active.
        long validationTime = System.currentTimeMillis();
        for (TicketValidation_DTO ticketValidation : mDataSet.get(position).getFares().get(0).getTicketValidations()) {
            if (ticketValidation.getTime() != null && ticketValidation.getTime().getDateWithTz() != null && ticketValidation.getTime().getDateWithTz().getTime() < validationTime)
                validationTime = ticketValidation.getTime().getDateWithTz().getTime();
        }
        // Duration is in seconds, scaled to milliseconds, and the fraction is truncated by the
        // cast. Example: validated ten minutes ago with duration 3600.0 gives expiry fifty minutes
        // ahead, so type 0.
        long expiryTime = validationTime + (long) (mDataSet.get(position).getFares().get(0).getDuration() * 1000.0);

        // An expiry exactly equal to the current time counts as expired.
        if (expiryTime  > System.currentTimeMillis()) {
            return 0;
        } else {
            return 1;
        }

    }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder (@NonNull ViewGroup parent,int viewType){
            context = parent.getContext();
            // Any type other than 1 gets the active layout.
            if (viewType != 1) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_active_ticket, parent, false);
                return new ViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_expired_ticket, parent, false);
                return new ValidForDayViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder (@NonNull RecyclerView.ViewHolder holder,int position){

            // The type is recomputed from the current time rather than taken from the holder.
            if (getItemViewType(position) == 0) {
                ViewHolder viewHolder = (ViewHolder) holder;
                //Make item look smaller if there is more than one ticket
                if (mDataSet.size() > 1) {
                    // The item width becomes the display width minus the pixel value
                    // Utils.convertDpToPixel returns for 44. For example, a value of 132 on a
                    // 1080-pixel-wide display gives 948.
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int displayWidth = displayMetrics.widthPixels;
                    int leftover = displayWidth - (int) Utils.convertDpToPixel(44);
                    viewHolder.ticketLayout.getLayoutParams().width = leftover;
                }

                ScheduledActivity_DTO ticket = mDataSet.get(position);
                viewHolder.productNameTV.setText(ticket.getOption().getName());


                // Same earliest-validation rule as getItemViewType, starting from the current
                // time.
                long validationTime = System.currentTimeMillis();
                for (TicketValidation_DTO ticketValidation : ticket.getFares().get(0).getTicketValidations()) {
                    if (ticketValidation.getTime() != null && ticketValidation.getTime().getDateWithTz() != null && ticketValidation.getTime().getDateWithTz().getTime() < validationTime)
                        validationTime = ticketValidation.getTime().getDateWithTz().getTime();
                }


                // A recycled holder may still carry a timer from an earlier binding. Cancelling it
                // stops two timers from writing to the same timerTV or reporting an old position.
                if (viewHolder.countDownTimer != null)
                    viewHolder.countDownTimer.cancel();
                //If ticket is still valid start counter
                long expiryTime = validationTime + (long) (ticket.getFares().get(0).getDuration() * 1000.0) - System.currentTimeMillis();
                // A timer is only started while time remains.
                if (expiryTime > 0) {
                    // The timer counts down the remaining milliseconds and ticks every 1000 ms.
                    // Each tick shows the time left through TimeUtils.
                    viewHolder.countDownTimer = new CountDownTimer(validationTime + (long) (ticket.getFares().get(0).getDuration() * 1000.0) - System.currentTimeMillis(), 1000) {
                        @Override
                        public void onTick(long timeLeftInMillis) {
                            viewHolder.timerTV.setText(TimeUtils.getTimeStringForCounter(timeLeftInMillis));
                        }

                        @Override
                        public void onFinish() {
                            // Reports the position captured at bind time, with false marking a
                            // timed ticket rather than a valid-for-day one.
                            if (expireListener != null)
                                expireListener.ticketExpired(position, false);
                        }
                    }.start();
                }
                viewHolder.bind(mListener, position);


            } else {
                ValidForDayViewHolder validForDayViewHolder = (ValidForDayViewHolder) holder;
                //Make item look smaller if there is more than one ticket
                if (mDataSet.size() > 1) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int displayWidth = displayMetrics.widthPixels;
                    int leftover = displayWidth - (int) Utils.convertDpToPixel(44);
                    validForDayViewHolder.ticketLayout.getLayoutParams().width = leftover;
                }

                ScheduledActivity_DTO ticket = mDataSet.get(position);
                validForDayViewHolder.productNameTV.setText(ticket.getOption().getName());

                validForDayViewHolder.bind(mListener, position);
                // Integer conversion to days truncates to whole days since the epoch. Adding one
                // and converting back gives the next day boundary. Example: 1.5 days of
                // milliseconds becomes 1, then 2, then 172800000 ms.
                long atTheEndOfTheDay = System.currentTimeMillis(); // Calculate at the end of the day
                atTheEndOfTheDay = TimeUnit.DAYS.convert(atTheEndOfTheDay, TimeUnit.MILLISECONDS);
                atTheEndOfTheDay = atTheEndOfTheDay + 1;
                atTheEndOfTheDay = TimeUnit.MILLISECONDS.convert(atTheEndOfTheDay, TimeUnit.DAYS);

                // The holder's no-argument Handler posts to the looper of the thread that created
                // it. The callback from an earlier binding is removed before a new one is posted.
                if (validForDayViewHolder.expiryRunnable != null)
                    validForDayViewHolder.expiryHandler.removeCallbacks(validForDayViewHolder.expiryRunnable);
                // The lambda captures this bind's position and reports true for a valid-for-day
                // ticket.
                validForDayViewHolder.expiryRunnable = () -> {
                    if (expireListener != null) expireListener.ticketExpired(position, true);
                };
                // The delay is the milliseconds left until that day boundary.
                validForDayViewHolder.expiryHandler.postDelayed(validForDayViewHolder.expiryRunnable, atTheEndOfTheDay - System.currentTimeMillis());

            }

        }

        @Override
        public int getItemCount () {
            return mDataSet.size();
        }


        /**
         * Holder for the expired layout. Each instance owns its own Handler and the last callback
         * posted to it, so a rebind can remove that callback.
         */
        public static class ValidForDayViewHolder extends RecyclerView.ViewHolder {

            TextView productNameTV;
            ConstraintLayout ticketLayout;

            Handler expiryHandler = new Handler();
            Runnable expiryRunnable;


            public ValidForDayViewHolder(View itemView) {
                super(itemView);
                productNameTV = (TextView) itemView.findViewById(R.id.productNameTV);
                ticketLayout = (ConstraintLayout) itemView.findViewById(R.id.ticketLayout);

            }

            /**
             * Clicking anywhere on the item passes the position given at bind time to the
             * listener.
             */
            public void bind(final ListItemClickListener listener, final int position) {
                itemView.setOnClickListener(v -> listener.onClick(position));
            }

        }

        /**
         * Holder for the active layout. It keeps the running CountDownTimer so the next bind can
         * cancel it.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {

            TextView productNameTV;
            TextView timerTV;
            ConstraintLayout ticketLayout;

            CountDownTimer countDownTimer;


            public ViewHolder(View itemView) {
                super(itemView);
                productNameTV = (TextView) itemView.findViewById(R.id.productNameTV);
                timerTV = (TextView) itemView.findViewById(R.id.timerTV);
                ticketLayout = (ConstraintLayout) itemView.findViewById(R.id.ticketLayout);
            }

            /**
             * The click listener on the whole item is replaced on each bind and carries that
             * bind's position.
             */
            public void bind(final ListItemClickListener listener, final int position) {
                itemView.setOnClickListener(v -> listener.onClick(position));
            }

        }

        /**
         * Receives the adapter position of a ticket whose timer or day callback has fired. The
         * flag is true for expired-layout items and false for active ones.
         */
        public interface ExpireListener {
        void ticketExpired(int position, boolean isValidForDayTicket);
    }
}
