/*
 * Lists the user's scheduled items in a RecyclerView, drawing each Scheduled_DTO as a trip row or,
 * for the ACTIVITY type, as an activity row. getItemViewType picks the row kind.
 * onCreateViewHolder inflates the matching layout and keeps the parent's Context. onBindViewHolder
 * uses that Context to build labels, totals, dates and alert icons. Taps and swipes go out through
 * ScheduledListener: a tap reports the row's position at tap time, a swipe is forwarded without
 * touching the list, and a drag reorders the list in place.
 */
package belnolor.belnolor.travels.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.explore.dtos.ScheduledActivityFare_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.routes.dto.Extra_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.Option_DTO;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.travels.dto.Scheduled_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.helper_recyclerView.ItemTouchHelperListener;

public class ScheduledAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperListener{

    /**
     * Kept by reference, so drag moves swap entries in the caller's own list as well.
     */
    private List<Scheduled_DTO> mDataSet;
    /**
     * Set in onCreateViewHolder and read by both bind branches; RecyclerView creates a holder
     * before it binds one, so it is set by the time binding runs.
     */
    private Context mContext;
    private ScheduledListener listener;

    /*commands for swipe interface*/
    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // The backing list is reordered before the notify call, so later binds and reported
        // positions agree with where the row now sits on screen.
        Collections.swap(mDataSet, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDismiss(int position) {
        // The swipe is only reported; mDataSet is left unchanged, so the listener has to remove
        // the entry and notify the adapter, or the row stays in the data.
        listener.onSwipe(position);
    }

    public ScheduledAdapter(List<Scheduled_DTO> mDataSet, ScheduledListener listener) {
        this.mDataSet = mDataSet;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Cached for onBindViewHolder, which has no parent view to read a Context from.
        mContext = parent.getContext();

        // View types come from getItemViewType: 1 gives an activity row, and 0 or any other value
        // falls through to the trip layout.
        switch (viewType){
            default:
            case 0:
                return new TripViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_scheduled_and_history, parent, false));
            case 1:
                return new ActivityViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_scheduled_and_history_activity, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Scheduled_DTO scheduled = mDataSet.get(position);

        // Each case casts the holder to the class that onCreateViewHolder made for the same view
        // type, so the two switches must keep the same numbering.
        switch (getItemViewType(position)) {
            default:
            case 0:
                TripViewHolder tripViewHolder = (TripViewHolder) holder;


                Route_DTO route = scheduled.getRouteDto();
                // The lowercased "from" word comes first, then the origin, and the two spans cover
                // only the first getString(R.string.from).length() characters; for example, if the
                // resource reads "From", the text "from Porto" is styled and coloured over
                // characters 0 to 4.
                SpannableString fromString= new SpannableString(String.format("%s %s", mContext.getString(R.string.from).toLowerCase(), route.getOrigin()));
                fromString.setSpan(new TextAppearanceSpan(mContext, R.style.text_font_s2_subtitle), 0, mContext.getString(R.string.from).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                fromString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.primary_500_default)), 0, mContext.getString(R.string.from).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tripViewHolder.fromTV.setText(fromString);

                // Same pattern as the origin label, using the "to" resource and the destination.
                SpannableString toString= new SpannableString(String.format("%s %s",mContext.getString(R.string.to).toLowerCase(), route.getDestination()));
                toString.setSpan(new TextAppearanceSpan(mContext, R.style.text_font_s2_subtitle), 0, mContext.getString(R.string.to).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                toString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.primary_500_default)), 0, mContext.getString(R.string.to).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                tripViewHolder.toTV.setText(toString);

                /* Extras and special luggage are summed from the first leg that carries fares */
                double priceToReset = 0;
                // Fares that are not special luggage each count as one passenger; a special
                // luggage fare adds its value to the price instead.
                int passengersToReset = 0;
                // Only the first leg with a non-empty fare list is read, because the break ends
                // the loop there. Example: a passenger fare with one option of 150 and an extra
                // item of 2 x 50, plus a special luggage fare of 300, gives priceToReset 150 + 100
                // + 300 = 550 and passengersToReset 1.
                for (int i = 0; i < route.getLegs().size(); i++) {
                    RouteLeg_DTO leg = route.getLegs().get(i);
                    if (leg.getRecommendedTransitDetails() !=  null && leg.getRecommendedTransitDetails().getFares() != null && leg.getRecommendedTransitDetails().getFares().size() > 0) {
                        priceToReset = 0;
                        passengersToReset = 0;
                        for (Fare_DTO fare : leg.getRecommendedTransitDetails().getFares()) {
                            for (Option_DTO option : fare.getOptions()) {
                                priceToReset += option.getOptionValue();
                                for (Extra_DTO extraDTO : option.getExtras()) {
                                    for (Extra_DTO.Item item : extraDTO.getItems()) {
                                        priceToReset += item.getQuantity() * item.getValue();
                                    }
                                }

                            }
                            if (!fare.isSpecialLuggage()) {
                                passengersToReset++;
                            } else {
                                priceToReset += fare.getValue();
                            }
                        }
                        break;
                    }
                }
                // Uses the singular word for 0 or 1 passenger and the plural only above 1.
                tripViewHolder.passengersTV.setText(String.format(Locale.getDefault(), "%d %s",passengersToReset , mContext.getString(passengersToReset > 1 ? R.string.passengers : R.string.passenger).toLowerCase()));

                // Amounts are in hundredths of the currency unit. A route price of 1200 plus the
                // 550 above prints as 17.50 when a purchase timestamp is set. A timestamp of -1
                // prints zero.
                NumberFormat format = CurrencyUtils.setCurrency(route.getCurrency());

                //Has ticket bought
                tripViewHolder.priceTV.setText(format.format(route.getBoughtTripTimestamp() != -1 ? ((route.getPrice() + priceToReset)/ 100.0) : 0));

                // The first transit leg's credit name replaces the price only when a pass covers
                // all legs; the size check guards the get(0) calls.
                if (route.hasPassForAllLegs() && route.getTransitLegs().size() > 0 && route.getTransitLegs().get(0).getRecommendedTransitDetails().getFare() != null && route.getTransitLegs().get(0).getRecommendedTransitDetails().getFare().getCreditName() != null) {
                    //Has a pass valid for every leg
                    tripViewHolder.priceTV.setVisibility(View.GONE);
                    tripViewHolder.priceTypeTV.setVisibility(View.VISIBLE);
                    tripViewHolder.priceTypeTV.setText(route.getTransitLegs().get(0).getRecommendedTransitDetails().getFare().getCreditName());
                } else {
                    // Both views are set in each branch because a recycled holder may still show
                    // the other state from an earlier row.
                    tripViewHolder.priceTV.setVisibility(View.VISIBLE);
                    tripViewHolder.priceTypeTV.setVisibility(View.GONE);
                }

                tripViewHolder.dateTV.setText(TimeUtils.getDateForScheduledRoute(route.getDepartureTime(), mContext));

                // The click reports the row's current adapter position.
                tripViewHolder.bind(position, listener);

                List<Notification_WS_DTO> allAlerts = route.getAllRouteWarnings();
                // The alert strip is shown only when the route has warnings. The icon follows the
                // strongest level: YELLOW gives the triangle, RED the red triangle, and any other
                // level the info icon.
                if (allAlerts.size() > 0) {
                    RealtimeWarning_DTO.Level strongestLevel = RealtimeUtils.getStrongestLevel(allAlerts);

                    tripViewHolder.alertLayout.setVisibility(View.VISIBLE);
                    tripViewHolder.alertTripIV.setImageResource(strongestLevel == RealtimeWarning_DTO.Level.YELLOW ?
                            R.mipmap.ic_alert_triangle_realtime :
                            strongestLevel == RealtimeWarning_DTO.Level.RED ?
                                    R.mipmap.ic_alert_triangle_red_realtime :
                                    R.mipmap.ic_info_realtime);
                } else {
                    tripViewHolder.alertLayout.setVisibility(View.GONE);
                }
                break;
            case 1:
                ActivityViewHolder activityViewHolder = (ActivityViewHolder) holder;

                ScheduledActivity_DTO activity = mDataSet.get(position).getActivityDto();
                activityViewHolder.nameTV.setText(activity.getOption().getName());
                activityViewHolder.descriptionTV.setText(activity.getOption().getDescription());

                // The fare list must not be empty. The first fare's currency code formats the
                // whole activity, and Currency.getInstance throws IllegalArgumentException if that
                // code is not an ISO 4217 code.
                NumberFormat actFormat = CurrencyUtils.setCurrency(activity.getFares().get(0).getCurrency());
                actFormat.setCurrency(Currency.getInstance(activity.getFares().get(0).getCurrency()));

                // Sums every fare value in hundredths; for example, fares of 2500 and 1800 print
                // as 43.00 in the first fare's currency.
                double total = 0;
                for (ScheduledActivityFare_DTO fareDto : activity.getFares()) {
                    total += fareDto.getValue();
                }

                activityViewHolder.priceTV.setText(actFormat.format(total / 100.0));

                // Each fare counts as one passenger, so two fares read "2 passengers" and one fare
                // uses the singular.
                activityViewHolder.passengersTV.setText(String.format(Locale.getDefault(), "%d %s", activity.getFares().size(), mContext.getString(activity.getFares().size() > 1? R.string.passengers : R.string.passenger).toLowerCase()));
                activityViewHolder.dateTV.setText(TimeUtils.getDateForScheduledActivity(activity.getDepartureTime(), activity.getArrivalTime(), mContext));

                // When the device clock is past the arrival time in epoch milliseconds and the
                // first fare has no ticket validations, the date is replaced by a "valid until"
                // line.
                if (System.currentTimeMillis() > activity.getArrivalTime().getDateWithTz().getTime() && activity.getFares().get(0).getTicketValidations().size() == 0) {
                    activityViewHolder.dateTV.setVisibility(View.GONE);
                    if (activity.getFares().get(0).getValidTo() != null) {
                        activityViewHolder.validUntilTV.setVisibility(View.VISIBLE);
                        SimpleDateFormat validToFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                        // The valid-to date is formatted in its own time zone, so the printed day
                        // does not move with the device's zone.
                        validToFormat.setTimeZone(TimeZone.getTimeZone(activity.getFares().get(0).getValidTo().getTimezone()));
                        activityViewHolder.validUntilTV.setText(String.format(mContext.getString(R.string.valid_until_sightseeing), validToFormat.format(activity.getFares().get(0).getValidTo().getDateWithTz())));
                    }
                } else {
                    // An upcoming or validated activity shows its date and hides the valid-until
                    // line, undoing the other branch on a recycled holder.
                    activityViewHolder.dateTV.setVisibility(View.VISIBLE);
                    activityViewHolder.validUntilTV.setVisibility(View.GONE);
                }

                activityViewHolder.bind(position, listener);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only ACTIVITY maps to 1; every other type is drawn as a trip row.
        switch (mDataSet.get(position).getType()){
            case ACTIVITY: return 1;
            default: return 0;
        }
    }


    /**
     * Positions passed here are the rows' current adapter positions.
     */
    public interface ScheduledListener {
        /**
         * Click handlers call this only when getAdapterPosition is not NO_POSITION, so it never
         * receives that value.
         */
        void onClick(int position);
        void onSwipe(int position);
    }

    public class TripViewHolder extends RecyclerView.ViewHolder {
        public TextView dateTV, fromTV, toTV, priceTV, passengersTV, priceTypeTV;

        public LinearLayout alertLayout;
        public ImageView alertTripIV;

        public TripViewHolder(@NonNull View itemView) {
            super(itemView);
            this.dateTV = itemView.findViewById(R.id.dateTV);
            this.fromTV = itemView.findViewById(R.id.fromTV);
            this.toTV = itemView.findViewById(R.id.toTV);
            this.priceTV = itemView.findViewById(R.id.priceTV);
            this.passengersTV = itemView.findViewById(R.id.passengersTV);
            this.priceTypeTV = itemView.findViewById(R.id.priceTypeTV);

            this.alertLayout = itemView.findViewById(R.id.alertLayout);
            this.alertTripIV = itemView.findViewById(R.id.alertTripIV);
        }

        /**
         * The handler reads getAdapterPosition at tap time, so a row moved by a drag reports where
         * it is now. Taps while the row has no position are dropped.
         */
        public void bind(final int position, final ScheduledListener listener) {
            itemView.setOnClickListener(v -> {
                int current = getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) {
                    listener.onClick(current);
                }
            });
        }
    }

    public class ActivityViewHolder extends RecyclerView.ViewHolder {
        public TextView dateTV, nameTV, descriptionTV, priceTV, passengersTV, validUntilTV;

        public ActivityViewHolder(@NonNull View itemView) {
            super(itemView);
            this.dateTV = itemView.findViewById(R.id.dateTV);
            this.nameTV = itemView.findViewById(R.id.nameTV);
            this.descriptionTV = itemView.findViewById(R.id.descriptionTV);
            this.priceTV = itemView.findViewById(R.id.priceTV);
            this.passengersTV = itemView.findViewById(R.id.passengersTV);
            this.validUntilTV  = itemView.findViewById(R.id.validUntilTV);
        }

        /**
         * Same click handling as TripViewHolder.bind.
         */
        public void bind(final int position, final ScheduledListener listener) {
            itemView.setOnClickListener(v -> {
                int current = getAdapterPosition();
                if (current != RecyclerView.NO_POSITION) {
                    listener.onClick(current);
                }
            });
        }
    }
}
