/*
 * Renders a list of active fares, each row showing an optional logo, a description and a live
 * validity readout. For each bound row, onBindViewHolder finds the earliest validation time and
 * adds the fare duration. If time remains, it starts a CountDownTimer that refreshes the remaining
 * time. Otherwise it shows today's date and posts a delayed callback on the holder's Handler.
 * Either way, ExpireListener.ticketExpired is later called with the holder's current adapter
 * position, and its flag tells which of the two paths fired. The timer and Handler live on the
 * ViewHolder, so every rebind cancels both before starting new ones.
 */
package belnolor.belnolor.home.navigation.adapters;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.dtos.TicketValidation_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.utils.TimeUtils;

public class ActiveTicketsAdapter extends RecyclerView.Adapter<ActiveTicketsAdapter.ViewHolder> {
    private List<Fare_DTO> mDataSet;
    private ListItemClickListener itemClickListener;
    private ExpireListener expireListener;

    private Context mContext;

    public ActiveTicketsAdapter(List<Fare_DTO> data, ListItemClickListener listener, ExpireListener expireListener) {
        this.mDataSet = data;
        this.itemClickListener = listener;
        this.expireListener = expireListener;
    }

    @Override
    public ActiveTicketsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.mContext = parent.getContext();

        return new ActiveTicketsAdapter.ViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_active_ticket_wallet, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        final Fare_DTO fare = mDataSet.get(position);

        if (fare.isMobiCascais()) {
            viewHolder.logoIV.setImageResource(R.drawable.ic_mobi_cascais_logo);
            viewHolder.logoIV.setVisibility(View.VISIBLE);
        } else {
            viewHolder.logoIV.setVisibility(View.INVISIBLE);
        }

        viewHolder.descTV.setText(fare.getFareDescription());

        // Starts at the current time and is lowered only by a validation time earlier than it, so
        // validations with a null or future time are ignored; with no usable validation the fare
        // counts as starting now.
        long ticketStartMillis = System.currentTimeMillis();

        for (TicketValidation_DTO ticketVal : fare.getTicketValidations()) {
            if (ticketVal.getTime() != null &&
                    ticketVal.getTime().getDateWithTz() != null &&
                    ticketVal.getTime().getDateWithTz().getTime() < ticketStartMillis)
                ticketStartMillis = ticketVal.getTime().getDateWithTz().getTime();
        }

        // A recycled holder may still carry the previous row's timer and delayed callback; without
        // clearing both, an old countdown would keep writing into this view and report expiry for
        // whichever row now uses it.
        if (viewHolder.countDownTimer != null)
            viewHolder.countDownTimer.cancel();
        viewHolder.expiryHandler.removeCallbacksAndMessages(null);

        // The duration is taken as seconds: 3600 gives 3,600,000 ms.
        long fareDurationMillis = (long) (fare.getDuration() * 1000L);

        // Milliseconds still left: with a start 10 minutes ago and a 3600 s duration this is
        // 3,000,000 ms (50 minutes); zero or less means the span has already run out.
        long fareDifMillis = (ticketStartMillis + fareDurationMillis) - System.currentTimeMillis();

        if (fareDifMillis > 0) {
            // Ticks every 5 seconds, so the counter text changes at that granularity.
            viewHolder.countDownTimer = new CountDownTimer( (ticketStartMillis + fareDurationMillis) - System.currentTimeMillis(), 5000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    viewHolder.validValueTV.setText(TimeUtils.getTimeStringForCounter(millisUntilFinished));
                }

                @Override
                public void onFinish() {
                    // Reports the position the holder has when the timer ends, which can be
                    // RecyclerView.NO_POSITION if the row was removed meanwhile; false marks a
                    // countdown expiry.
                    if (expireListener != null)
                        expireListener.ticketExpired(viewHolder.getAdapterPosition(), false);
                }
            }.start();
        } else {
            // Shows today's date and expires the ticket at the start of the next day
            long endOfCurrentDay = TimeUnit.MILLISECONDS.convert(TimeUnit.DAYS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS) + 1, TimeUnit.DAYS);

            viewHolder.validTitleTV.setText(R.string.expiry_date);

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            Calendar c = Calendar.getInstance(TimeZone.getDefault());
            c.setTimeInMillis(System.currentTimeMillis());

            viewHolder.validValueTV.setText(sdf.format(c.getTime()));

            // Fires once that boundary is reached, with true marking this day-end expiry.
            viewHolder.expiryHandler.postDelayed(() -> {
                if (expireListener != null)
                    expireListener.ticketExpired(viewHolder.getAdapterPosition(), true);
            }, endOfCurrentDay - System.currentTimeMillis());
        }

        // The click lambda keeps the position passed here until the row is bound again.
        viewHolder.bind(itemClickListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * time is false for a finished countdown and true for the day-end expiry.
     */
    public interface ExpireListener {
        void ticketExpired(int position, boolean time);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView cardViewLayout;
        public TextView validTitleTV;
        public TextView validValueTV;
        public ImageView logoIV;
        public TextView descTV;

        CountDownTimer countDownTimer;
        /**
         * Created with the constructing thread's Looper, so delayed callbacks run on that thread.
         */
        final Handler expiryHandler = new Handler();

        public ViewHolder(View v) {
            super(v);
            cardViewLayout = (CardView) v.findViewById(R.id.cardViewLayout);
            validTitleTV = (TextView) v.findViewById(R.id.validTitleTV);
            validValueTV = (TextView) v.findViewById(R.id.validValueTV);
            logoIV = (ImageView) v.findViewById(R.id.logoIV);
            descTV = (TextView) v.findViewById(R.id.descTV);
        }

        void bind(final ListItemClickListener itemListener, final int position) {
            itemView.setOnClickListener(view -> itemListener.onClick(position));
        }
    }
}
