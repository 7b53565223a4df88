/*
 * Lists trip changes as either a cancellation card or a clickable change row, chosen by each
 * entry's cancelled flag. getItemViewType maps that flag to 0 or 1, onCreateViewHolder inflates
 * the matching card, and onBindViewHolder checks the flag again to pick the holder cast. A trip
 * with no departure date shows the current date in the device time zone. Only change rows pass
 * clicks to the listener, along with the row position.
 */
package belnolor.belnolor.realtime.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.realtime.dtos.TripChange_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.utils.TimeUtils;

public class AffectedTripsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<TripChange_DTO> mDataSet;
    /**
     * Stored from the parent in onCreateViewHolder and used during binding for date formatting and
     * the destination text style, so it is valid only after a holder has been created.
     */
    private Context mContext;
    /**
     * Receives the position of a tapped change row; cancellation cards never call it.
     */
    private ListItemClickListener itemClickListener;

    public AffectedTripsAdapter(List<TripChange_DTO> mDataSet, ListItemClickListener itemClickListener) {
        this.mDataSet = mDataSet;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        RecyclerView.ViewHolder view;
        // Kind 0, a cancelled trip, gets the cancellation card. Every other kind gets the change
        // row.
        switch (viewType) {

            case 0:

                view = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trip_cancel_card, parent, false));
                break;
            default:
                view = new ChangeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_trip_changed, parent, false));
                break;
        }
        return view;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Uses the same flag as getItemViewType, so a cancelled entry always reaches this branch
        // with a cancellation holder.
        if (mDataSet.get(position).isCanceled()) {
            ViewHolder viewHolder = (ViewHolder) holder;
            viewHolder.departureName.setText(mDataSet.get(position).getOrigin());
            viewHolder.arrivalName.setText(mDataSet.get(position).getDestination());
            // A missing departure time, or one whose date is null, is replaced by the current time
            // in the device's default zone. For example, a trip whose departure time has a null
            // date shows today's date.
            String dateTrip = TimeUtils.getDateForScheduledRoute(
                    mDataSet.get(position).getDepartureTime() == null || mDataSet.get(position).getDepartureTime().getDate() == null ? new RouteDate_DTO(new Date(), TimeZone.getDefault().getID()) : mDataSet.get(position).getDepartureTime(), mContext);
            viewHolder.dateTripTV.setText(dateTrip);
        } else {
            ChangeViewHolder viewHolder = (ChangeViewHolder) holder;

            String dateTrip = TimeUtils.getDateForScheduledRoute(
                    mDataSet.get(position).getDepartureTime() == null || mDataSet.get(position).getDepartureTime().getDate() == null ? new RouteDate_DTO(new Date(), TimeZone.getDefault().getID()) : mDataSet.get(position).getDepartureTime(), mContext);
            viewHolder.dateTripTV.setText(dateTrip);

            // Builds "origin → destination" with the origin in the view's own style. The arrow and
            // the destination get the subtitle text appearance, with an exclusive-exclusive span
            // that covers exactly that appended piece.
            SpannableStringBuilder builder = new SpannableStringBuilder();

            String origin = mDataSet.get(position).getOrigin();
            builder.append(origin);

            String destination = " → " + mDataSet.get(position).getDestination();
            SpannableString styledDestination = new SpannableString(destination);
            styledDestination.setSpan(new TextAppearanceSpan(mContext, R.style.text_font_s2_subtitle), 0, destination.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(styledDestination);

            viewHolder.tripTV.setText(builder);
            // The click reports the position as it was when this row was bound.
            viewHolder.bind(itemClickListener, position);
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Example: a cancelled trip gives 0 and the cancellation card, and any other trip gives 1,
        // which onCreateViewHolder handles in its default branch.
        return mDataSet.get(position).isCanceled() ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Holder for cancellation cards, with date, origin and destination texts; it sets no click
     * handler.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView dateTripTV;
        TextView departureName;
        TextView arrivalName;

        public ViewHolder(@NonNull View view) {
            super(view);
            dateTripTV = view.findViewById(R.id.dateTripTV);
            departureName = view.findViewById(R.id.departureName);
            arrivalName = view.findViewById(R.id.arrivalName);

        }
    }

    /**
     * Holder for changed trips, with a date text and a combined route text; it is the only holder
     * that handles clicks.
     */
    public static class ChangeViewHolder extends RecyclerView.ViewHolder {
        TextView dateTripTV;
        TextView tripTV;

        public ChangeViewHolder(@NonNull View view) {
            super(view);
            dateTripTV = view.findViewById(R.id.dateTripTV);
            tripTV = view.findViewById(R.id.tripTV);
        }

        /**
         * Replaces any earlier listener on the row view, so a recycled row reports only its latest
         * bound position.
         */
        void bind(final ListItemClickListener clickHandler, int position) {
            itemView.setOnClickListener(view -> clickHandler.onClick(position));
        }
    }
}
