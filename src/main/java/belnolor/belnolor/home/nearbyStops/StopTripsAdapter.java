/*
 * Shows upcoming departures at a stop as clickable RecyclerView rows in one of two modes, chosen
 * by constructor: planned next trips or vehicles serving the stop. onBindViewHolder branches on
 * whichever list is non-null, filling a coloured line badge, a label, the departure time, a
 * weekday suffix when the departure is not today, and a realtime icon. In trip mode, a
 * status-dependent overlay dims departed or cancelled rows. A click reports the row position to
 * the listener, and the context captured in onCreateViewHolder is needed by every bind.
 */
package belnolor.belnolor.home.nearbyStops;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.VehicleByStop_DTO;
import belnolor.belnolor.home.routes.detailsNextTrips.NextTrip_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class StopTripsAdapter extends RecyclerView.Adapter<StopTripsAdapter.ViewHolder> {

    /**
     * Only one of these two lists is set, depending on which constructor was used; the other stays
     * null.
     */
    private List<NextTrip_DTO> mDataSet;
    private List<VehicleByStop_DTO> mVehicles;
    private Context context;

    private ListItemClickListener mListener;

    /**
     * Leaves mVehicles null, so binding uses the trip branch.
     */
    public StopTripsAdapter(List<NextTrip_DTO> dataSet, ListItemClickListener listener){
        mDataSet = dataSet;
        mListener = listener;
    }


    /**
     * Leaves mDataSet null, so binding falls through to the vehicle branch.
     */
    public StopTripsAdapter(ListItemClickListener listener, List<VehicleByStop_DTO> vehicles){
        mVehicles = vehicles;
        mListener = listener;
    }

    @NonNull
    @Override
    public StopTripsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_stop_next_trip, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        // The animated drawable is installed on every bind; setRealtimeImage later decides whether
        // the icon is visible.
        AnimationDrawable animationRealtime = (AnimationDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.animation_realtime_default, null);
        holder.realtimeIV.setImageDrawable(animationRealtime);
        holder.nextTripTV.post(() -> animationRealtime.start());

        if(mDataSet != null) {
            holder.lineHeadwayTV.setText(mDataSet.get(position).getHeadway());
            holder.lineNameTV.setText(mDataSet.get(position).getLineName());

                Utils.assignLineColorNew(mDataSet.get(position).getLineColor(), holder.lineNameTV, context);

            // A line colour of -1 gets black text; any other colour takes the text colour carried
            // by the trip.
            if (mDataSet.get(position).getLineColor() == -1) {
                Utils.assignLineColorNew(-1, holder.lineNameTV, context);
                holder.lineNameTV.setTextColor(Color.BLACK);
            } else {
                Utils.assignLineColorNew((mDataSet.get(position).getLineColor()), holder.lineNameTV, context);
                holder.lineNameTV.setTextColor((mDataSet.get(position).getTextColor()));
            }

            RouteDate_DTO departureDate = mDataSet.get(position).getDepartureDate();

            // The time text is built from the departure date, and the trip's realtime flag is
            // passed along. It is wrapped in a StringBuilder so that TextUtils.concat can append
            // the weekday.
            StringBuilder timeSB = new StringBuilder(TimeUtils.getTimeForNextDepartureStopList(departureDate, context, mDataSet.get(position).isRealtime()));

            // The realtime calendar is preferred whenever a realtime value exists, and it is the
            // one compared with today.
            Calendar departureCalendar = departureDate.getRealtime() != null ? departureDate.getRealtimeCalendar() : departureDate.getCalendar();
            Calendar today = Calendar.getInstance();

            // Only departures on another day get an abbreviated weekday appended after the time.
            if (!TimeUtils.isSameDay(departureCalendar, today)) {

                Calendar depCal = departureDate.getRealtime() != null ? departureDate.getRealtimeCalendar() : departureDate.getCalendar();
                // The anonymous subclass sets the formatter's time zone to the departure
                // calendar's zone. The weekday then follows that calendar rather than the device
                // default.
                SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.getDefault()){{
                    setTimeZone(depCal.getTimeZone());
                }};

                String daySimple = format.format(depCal.getTime());

                // Some locales produce longer short names; a four-character result, for example,
                // is cut to its first three characters.
                if (daySimple.length() > 3) {
                    daySimple = daySimple.substring(0, 3);
                }

                SpannableString daySpannable = new SpannableString(daySimple);
                // The caption style covers only the weekday part, leaving the time text with the
                // view's own appearance.
                daySpannable.setSpan(new TextAppearanceSpan(context, R.style.text_font_c1_caption), 0, daySimple.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.nextTripTV.setText(TextUtils.concat(timeSB, daySpannable));

            } else {
                holder.nextTripTV.setText(timeSB);
            }

            setRealtimeImage(mDataSet.get(position).isRealtime(), holder.realtimeIV);

            // The colour is reset on each bind because recycled holders keep whatever was set
            // before.
            holder.nextTripTV.setTextColor(ContextCompat.getColor(context, R.color.text_color_default));

            // The overlay is hidden for on-time, delayed, ahead and unknown statuses. For departed
            // or cancelled trips it shows a half-opaque disabled colour over the row.
            switch (mDataSet.get(position).getRealtimeStatus()) {
                case ON_TIME:
                case DELAYED:
                case AHEAD:
                    holder.view.setVisibility(View.GONE);
                    break;
                case DEPARTED_SCHEDULED:
                    holder.nextTripTV.setTextColor(ContextCompat.getColor(context, R.color.text_color_default));
                    holder.view.setBackgroundColor(ContextCompat.getColor(context, R.color.text_color_disabled_opacity_50));
                    holder.view.setVisibility(View.VISIBLE);
                    break;
                case CANCELLED:
                case DEPARTED_ON_TIME:
                case DEPARTED_DELAYED_AHEAD:
                    holder.view.setBackgroundColor(ContextCompat.getColor(context, R.color.text_color_disabled_opacity_50));
                    holder.view.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.nextTripTV.setTextColor(ContextCompat.getColor(context, R.color.text_color_default));
                    holder.view.setVisibility(View.GONE);
                    break;
            }
        }else if(mVehicles != null){
            // Vehicle rows never use the status overlay, so it is hidden to clear any state left
            // from recycling.
            holder.view.setVisibility(View.GONE);
            // In this mode the full line name fills the label and the short name goes in the
            // badge, always with white text.
            holder.lineHeadwayTV.setText(mVehicles.get(position).getLine().getName());
            holder.lineNameTV.setText(mVehicles.get(position).getLine().getShortName());

                Utils.assignLineColorNew(mVehicles.get(position).getLine().getColor(), holder.lineNameTV, context);
                holder.lineNameTV.setTextColor(Color.WHITE);

            RouteDate_DTO departureDate = mVehicles.get(position).getDepartureTime();

            StringBuilder timeSB = new StringBuilder(TimeUtils.getTimeForNextDepartureStopList(departureDate, context, mVehicles.get(position).getRealtime()));

            Calendar departureCalendar = departureDate.getRealtime() != null ? departureDate.getRealtimeCalendar() : departureDate.getCalendar();
            Calendar today = Calendar.getInstance();

            if (!TimeUtils.isSameDay(departureCalendar, today)) {

                Calendar depCal = departureDate.getRealtime() != null ? departureDate.getRealtimeCalendar() : departureDate.getCalendar();
                SimpleDateFormat format = new SimpleDateFormat("EEE", Locale.getDefault()){{
                    setTimeZone(depCal.getTimeZone());
                }};

                String daySimple = format.format(depCal.getTime());

                if (daySimple.length() > 3) {
                    daySimple = daySimple.substring(0, 3);
                }

                SpannableString daySpannable = new SpannableString(daySimple);
                daySpannable.setSpan(new TextAppearanceSpan(context, R.style.text_font_c1_caption), 0, daySimple.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.nextTripTV.setText(TextUtils.concat(timeSB, daySpannable));

            } else {
                holder.nextTripTV.setText(timeSB);
            }

            // The vehicle's realtime value is a Boolean that is unboxed inside setRealtimeImage.
            setRealtimeImage(mVehicles.get(position).getRealtime(), holder.realtimeIV);

            holder.nextTripTV.setTextColor(ContextCompat.getColor(context, R.color.text_color_default));

        }

        // Rebinding on every bind makes the click listener report the position this holder was
        // bound to.
        holder.bind(mListener, position);

    }



    /**
     * Shows the icon when the value is true and removes it from layout otherwise.
     */
    private void setRealtimeImage(Boolean isRealtime, ImageView realtimeImage) {
        if (isRealtime) {
            realtimeImage.setVisibility(View.VISIBLE);
        } else {
            realtimeImage.setVisibility(View.GONE);
        }
    }


    @Override
    public int getItemCount(){
        // If both lists are null this throws; the mVehicles branch assumes the vehicle constructor
        // was used.
        return mDataSet != null ? mDataSet.size() : mVehicles.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView lineHeadwayTV, nextTripTV, lineNameTV;
        /**
         * Overlay used to dim a row according to the trip's realtime status.
         */
        View view;
        public ImageView realtimeIV;

        public ViewHolder(View v) {
            super(v);
            lineNameTV = v.findViewById(R.id.lineNameTV);
            lineHeadwayTV = v.findViewById(R.id.lineHeadwayTV);
            nextTripTV = v.findViewById(R.id.nextTripTV);
            view = v.findViewById(R.id.view);
            realtimeIV = v.findViewById(R.id.realtimeIV);
        }

        public void bind(final ListItemClickListener listener, final int position){
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }
}
