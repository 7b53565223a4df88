/*
 * Binds a list of NextTrip_DTO rows into a RecyclerView, one item_next_trip layout per trip.
 * onCreateViewHolder inflates the row and captures the parent's Context, which onBindViewHolder
 * then uses for colours, styles and drawables. Each bind writes the line name and headsign,
 * colours the name, and styles the departure time by whether the row is the current trip. It then
 * switches on the realtime status to choose the realtime icon, whether to start its animation, and
 * whether to show the dimming overlay view.
 */
package belnolor.belnolor.home.routes.detailsNextTrips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class NextTripsAdapter extends RecyclerView.Adapter<NextTripsAdapter.ViewHolder> {

    /**
     * Set on every onCreateViewHolder call. RecyclerView creates a holder before binding it, so
     * this is non-null by the time onBindViewHolder runs.
     */
    private Context context;
    private List<NextTrip_DTO> mDataSet;

    public NextTripsAdapter(List<NextTrip_DTO> nextTripsList) {
        // The list is kept by reference, so later changes to it show up only after the adapter is
        // notified.
        mDataSet = nextTripsList;
    }


    /**
     * Caches the row's three text views and the overlay view, so binding does not repeat
     * findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView lineNameTV;
        public TextView lineHeadwayTV;
        public TextView nextTripTV;
        View view;

        public ViewHolder(View itemView) {
            super(itemView);
            lineNameTV = (TextView) itemView.findViewById(R.id.lineNameTV);
            lineHeadwayTV = (TextView) itemView.findViewById(R.id.lineHeadwayTV);
            nextTripTV = (TextView) itemView.findViewById(R.id.nextTripTV);
            // A plain View laid over the row. It is shown tinted for departed or cancelled trips
            // and hidden otherwise.
            view = itemView.findViewById(R.id.view);
        }
    }

    @Override
    public NextTripsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates the item layout
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_next_trip, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        // Holders are recycled, so each view property below is set again on every bind. Otherwise
        // values from a previously bound trip would remain.
        holder.lineHeadwayTV.setText(mDataSet.get(position).getHeadway());

        holder.lineNameTV.setText(mDataSet.get(position).getLineName());

        Utils.assignLineColorNew(mDataSet.get(position).getLineColor(), holder.lineNameTV, context);
        // A line colour of -1 gets black name text. Any other value uses the trip's own text
        // colour.
        if (mDataSet.get(position).getLineColor() == -1) {
            Utils.assignLineColorNew(-1, holder.lineNameTV, context);
            holder.lineNameTV.setTextColor(Color.BLACK);
        } else {
            Utils.assignLineColorNew(mDataSet.get(position).getLineColor(), holder.lineNameTV, context);
            holder.lineNameTV.setTextColor(mDataSet.get(position).getTextColor());
        }

        RouteDate_DTO departureDate = mDataSet.get(position).getDepartureDate();

        // The span covers the whole formatted time, from 0 to the string's length. It uses the
        // headline style on the current trip and the paragraph style on the others.
        SpannableString ss = new SpannableString(TimeUtils.getTimeForNextDepartureList(departureDate, context));
        ss.setSpan(new
                        TextAppearanceSpan
                        (context, mDataSet.get(position).isCurrentTrip()
                                ? R.style.text_font_h6_headline
                                : R.style.text_font_p2_paragraph),
                0, ss.toString()
                        .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        holder.nextTripTV.setText(ss);


        // Loaded on every bind, and used as the left compound drawable only when the trip has
        // realtime data.
        AnimationDrawable loadingDrawable = (AnimationDrawable) ResourcesCompat.getDrawable(context.getResources(), R.drawable.animation_realtime_default, null);
        //TODO Que colores necesitamos utilizar para pintar las paradas que han sido salidas y las que todavia no han sido salidas (al ir llegando a la parada o no)
        //TODO Que detalles deberiamos de tener en cuenta para pintar un viaje con retrazo de o adelanto

        holder.nextTripTV.setTextColor(ContextCompat.getColor(context, R.color.text_color_default));        //Color por defecto

        // Switching on an enum throws NullPointerException if the status is null. Every branch
        // sets both the compound drawable and the overlay visibility, so no state from a recycled
        // row carries over.
        switch (mDataSet.get(position).getRealtimeStatus()) {           //Estado del viaje
            case ON_TIME:
            case DELAYED:
            case AHEAD:
                // The icon appears only when the trip has a vehicle position. Otherwise the
                // drawable slot is cleared.
                if (mDataSet.get(position).isRealtime()) {              //Tiene datos en tiempo real (viene vehiclePosition)
                    holder.nextTripTV.setCompoundDrawablesWithIntrinsicBounds(loadingDrawable, null, null, null);
                } else {                                                //No tiene datos de tiempo real
                    holder.nextTripTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                holder.view.setVisibility(View.GONE);               //No queremos que aparezca filtrado del viaje
                // start() is posted so the animation begins on a later pass of the UI thread,
                // after the drawable has been set on the view.
                holder.nextTripTV.post(() -> {
                    loadingDrawable.start();
                });
                break;
            // Departed and cancelled trips share this branch. They follow the same icon rule, but
            // the overlay is shown in a half-opacity disabled colour that dims the row.
            case DEPARTED_ON_TIME:
            case DEPARTED_DELAYED_AHEAD:
            case CANCELLED:
                if (mDataSet.get(position).isRealtime()) {
                    holder.nextTripTV.setCompoundDrawablesWithIntrinsicBounds(loadingDrawable, null, null, null);
                } else {
                    holder.nextTripTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                holder.view.setBackgroundColor(ContextCompat.getColor(context, R.color.text_color_disabled_opacity_50));
                holder.view.setVisibility(View.VISIBLE);        //Queremos que aparezca filtrado del viaje
                holder.nextTripTV.post(() -> {
                    loadingDrawable.start();
                });
                break;
            // Like the branch above, but the animation is never started, so a realtime icon here
            // stays on its initial frame.
            case DEPARTED_SCHEDULED:
                holder.nextTripTV.setTextColor(ContextCompat.getColor(context, R.color.text_color_default));
                if (mDataSet.get(position).isRealtime()) {
                    holder.nextTripTV.setCompoundDrawablesWithIntrinsicBounds(loadingDrawable, null, null, null);
                } else {
                    holder.nextTripTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                holder.view.setBackgroundColor(ContextCompat.getColor(context, R.color.text_color_disabled_opacity_50));
                holder.view.setVisibility(View.VISIBLE);
                break;
            // Any other status follows the same icon rule, with no overlay and no animation start.
            default:
                holder.nextTripTV.setTextColor(ContextCompat.getColor(context, R.color.text_color_default));
                if (mDataSet.get(position).isRealtime()) {
                    holder.nextTripTV.setCompoundDrawablesWithIntrinsicBounds(loadingDrawable, null, null, null);
                } else {
                    holder.nextTripTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                holder.view.setVisibility(View.GONE);
                break;
        }

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

}
