/*
 * Shows the user's active tickets as cards, each with an operator logo, a fare summary and a
 * validity line. onBindViewHolder takes the earliest validation time of the first fare and adds
 * that fare's duration. If that moment is still ahead, a per-second CountDownTimer runs until it;
 * otherwise a date is shown and a callback is scheduled for the next UTC midnight. Both paths end
 * by reporting the position to the expire listener, and each holder owns its timer and runnable so
 * a rebind can cancel them.
 */
package belnolor.belnolor.home.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.DisplayMetrics;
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
import belnolor.belnolor.explore.dtos.ScheduledActivityFare_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.explore.dtos.TicketValidation_DTO;
import belnolor.belnolor.home.TicketsAdapter;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class ActiveTicketsAdapter extends RecyclerView.Adapter<ActiveTicketsAdapter.ViewHolder> {
    /**
     * Tickets are shown in list order; every entry needs a non-empty fares list, since binding
     * reads fares.get(0).
     */
    private List<ScheduledActivity_DTO> mDataSet;
    private ListItemClickListener mListener;
    /**
     * Captured when holders are created and cast to Activity for display metrics, so the
     * RecyclerView must sit in an Activity context.
     */
    private Context context;
    /**
     * Receives the bound position when a ticket runs out: byTime is false when the countdown
     * finishes and true when the midnight callback fires.
     */
    private TicketsAdapter.ExpireListener expireListener;

    public ActiveTicketsAdapter(List<ScheduledActivity_DTO> dataSet, ListItemClickListener mListener, TicketsAdapter.ExpireListener expireListener) {
        this.mDataSet = dataSet;
        this.mListener = mListener;
        this.expireListener = expireListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_active_ticket_new, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {

        // With more than one ticket, each card is narrowed to the screen width minus 80dp; a
        // single ticket keeps the width from the layout.
        if(mDataSet.size() > 1){
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels - (int) Utils.convertDpToPixel(80);
            viewHolder.cardViewLayout.getLayoutParams().width = width;
        }

        ScheduledActivity_DTO activity = mDataSet.get(position);
        // Logos are chosen by exact name match; any other name hides the logo with INVISIBLE, so
        // the slot keeps its space.
        if(activity.getName().equals("Sightseeing Scotturb")){
            viewHolder.logoIV.setImageResource(R.mipmap.logo_scotturb);
            viewHolder.logoIV.setVisibility(View.VISIBLE);
        } else if(activity.getName().equals("Cityrama Lisboa")){
            viewHolder.logoIV.setImageResource(R.mipmap.logo_cityrama);
            viewHolder.logoIV.setVisibility(View.VISIBLE);
        } else {
            viewHolder.logoIV.setVisibility(View.INVISIBLE);
        }

        // With one fare, the empty count leaves just the option name; with five fares the pattern
        // puts "5 x " before it.
        String desc = "%s%s";
        String faresCount = "";
        if(activity.getFares().size() > 1){
            desc = "%s x %s";// e.g. "5 x Route"
            faresCount = String.valueOf(activity.getFares().size());
        }
        viewHolder.descTV.setText(String.format(desc, faresCount, activity.getOption().getName()));

        // Starts at now and drops to the earliest validation timestamp of the first fare; null
        // times are skipped, so with no validations the ticket counts as validated now.
        long offset = System.currentTimeMillis();
        List<TicketValidation_DTO> validations = activity.getFares().get(0).getTicketValidations();
        for(TicketValidation_DTO validation : validations){
            if(validation.getTime() != null && validation.getTime().getDateWithTz() != null){
                if(validation.getTime().getDateWithTz().getTime() < offset) {
                    offset = validation.getTime().getDateWithTz().getTime();
                }
            }
        }

        // Holders are recycled, so the previous ticket's timer and pending runnable are stopped
        // first; otherwise they would keep writing into these views and report expiry for a stale
        // position.
        if(viewHolder.countDownTimer != null){
            viewHolder.countDownTimer.cancel();
        }
        if(viewHolder.expiryRunnable != null){
            viewHolder.expiryHandler.removeCallbacks(viewHolder.expiryRunnable);
            viewHolder.expiryRunnable = null;
        }

        // Remaining time is the start plus the fare duration in seconds times 1000, minus now:
        // validated at 10:00 with duration 3600 counts down to 11:00, and from 11:00 on the else
        // branch runs.
        if(((offset + ((long) (activity.getFares().get(0).getDuration() * 1000))) - System.currentTimeMillis()) > 0){
            viewHolder.countDownTimer = new CountDownTimer((offset + ((long) (activity.getFares().get(0).getDuration() * 1000))) - System.currentTimeMillis(), 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    String timeLeft = TimeUtils.getTimeStringForCounter(millisUntilFinished);
                    viewHolder.validValueTV.setText(timeLeft);
                }

                @Override
                public void onFinish() {
                    if(expireListener != null) {
                        expireListener.ticketExpired(position, false);
                    }
                }
            }.start();
        } else {
            // Next midnight on epoch-day (UTC) boundaries: the current millis floored to whole
            // days, plus one day. For example, now at 129600000 ms (1.5 days) gives day 2, or
            // 172800000 ms, so the callback below fires 43200000 ms later.
            long millis = TimeUnit.MILLISECONDS.convert(TimeUnit.DAYS.convert(System.currentTimeMillis(),TimeUnit.MILLISECONDS) + 1, TimeUnit.DAYS);
            viewHolder.validTitleTV.setText(R.string.expiry_date);
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
            calendar.setTimeInMillis(System.currentTimeMillis());
            viewHolder.validValueTV.setText(sdf.format(calendar.getTime()));
            viewHolder.expiryRunnable = () -> {
                if (expireListener != null) {
                    expireListener.ticketExpired(position, true);
                }
            };
            viewHolder.expiryHandler.postDelayed(viewHolder.expiryRunnable, millis - System.currentTimeMillis());
        }

        viewHolder.bind(mListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        CountDownTimer countDownTimer;
        Handler expiryHandler = new Handler();
        Runnable expiryRunnable;
        public TextView validTitleTV;
        public TextView validValueTV;
        public TextView descTV;
        public ImageView logoIV;
        public CardView cardViewLayout;

        public ViewHolder(View v) {
            super(v);
            cardViewLayout = (CardView) v.findViewById(R.id.cardViewLayout);
            validTitleTV = (TextView) v.findViewById(R.id.validTitleTV);
            validValueTV = (TextView) v.findViewById(R.id.validValueTV);
            logoIV = (ImageView) v.findViewById(R.id.logoIV);
            descTV = (TextView) v.findViewById(R.id.descTV);
        }

        void bind(final ListItemClickListener listener, final int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }

    public interface ExpireListener {

        void ticketExpired(int position, boolean byTime);
    }
}
