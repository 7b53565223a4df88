/*
 * Lists the next trips of a route leg as radio-button rows and decorates each row according to its
 * realtime status. onBindViewHolder sets the texts and the selection from LongNextTrip_DTO and
 * then, through the status switch, shows a coloured, animated time in minutes, greys out the row
 * with a "departed" label, or hides the realtime parts. The adapter keeps no selection itself:
 * each click on an enabled row is passed to the listener with its position, and the listener is
 * expected to update the DTO flags and notify the changed rows.
 */
package belnolor.belnolor.home.routes.detailsNextTrips;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;

public class LongNextTripsAdapter extends RecyclerView.Adapter<LongNextTripsAdapter.ViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder and used in onBindViewHolder to load drawables
     * and colours.
     */
    private Context context;

    /**
     * Read on every bind; the selected flags in this list are changed by the listener's owner.
     */
    private List<LongNextTrip_DTO> mDataSet;
    private ListItemClickListener listener;

    /**
     * Constructor
     *
     * @param mDataSet the data set
     */
    public LongNextTripsAdapter(List<LongNextTrip_DTO> mDataSet, ListItemClickListener listener) {
        this.mDataSet = mDataSet;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        this.context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_schedule_option, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // Listeners are set again on every bind so that the captured position matches the row
        // currently shown by this recycled holder.
        holder.bind(listener, position);

        holder.scheduleTV.setText(mDataSet.get(position).getMainText());
        holder.descTV.setText(mDataSet.get(position).getSecText());
        holder.priceTV.setText(mDataSet.get(position).getPriceTV());

        // The radio button is checked and enabled on every bind first, because the departed branch
        // below turns both off and a recycled holder would otherwise keep that state.
        holder.optionRB.setChecked(mDataSet.get(position).isSelected());
        holder.optionRB.setEnabled(true);

        // Each case sets every view it relies on, because holders are recycled across rows with
        // different statuses.
        switch (mDataSet.get(position).getRealtimeStatus()) {
            case AHEAD:
            case DELAYED:
                holder.statusTV.setVisibility(View.GONE);

                // A fresh drawable is loaded for each bind, so each row runs its own animation.
                AnimationDrawable animationDrawable =
                        (AnimationDrawable) ResourcesCompat.getDrawable(context.getResources(),
                                R.drawable.animation_realtime_warn, null);

                holder.timeTV.setCompoundDrawablesWithIntrinsicBounds(animationDrawable, null, null, null);
                holder.timeTV.setTextColor(ContextCompat.getColor(context, R.color.danger_500_default));
                holder.timeMinTV.setTextColor(ContextCompat.getColor(context, R.color.danger_500_default));
                // The stored time is in seconds and is shown in whole minutes through integer
                // division, for example 150 seconds is shown as 2.
                holder.timeTV.setText(String.valueOf(mDataSet.get(position).getTime() / 60));
                holder.timeLayout.setVisibility(View.VISIBLE);
                holder.view.setVisibility(View.GONE);

                final AnimationDrawable finalAnimationDrawable1 = animationDrawable;
                // The animation is started through post, so it begins on a later pass of the
                // view's message queue, after this bind has finished.
                holder.timeTV.post(() -> finalAnimationDrawable1.start());

                break;
            case ON_TIME:
                holder.statusTV.setVisibility(View.GONE);

                // ON_TIME follows the same steps as AHEAD and DELAYED, with the ok animation and
                // the success colour instead of the warning ones.
                animationDrawable =
                        (AnimationDrawable) ResourcesCompat.getDrawable(context.getResources(),
                                R.drawable.animation_realtime_ok, null);

                holder.timeTV.setCompoundDrawablesWithIntrinsicBounds(animationDrawable, null, null, null);
                holder.timeTV.setTextColor(ContextCompat.getColor(context, R.color.success_500_default));
                holder.timeMinTV.setTextColor(ContextCompat.getColor(context, R.color.success_500_default));
                holder.timeTV.setText(String.valueOf(mDataSet.get(position).getTime() / 60));
                holder.timeLayout.setVisibility(View.VISIBLE);
                holder.view.setVisibility(View.GONE);

                final AnimationDrawable finalAnimationDrawable2 = animationDrawable;
                holder.timeTV.post(() -> finalAnimationDrawable2.start());

                break;
            case CANCELLED:
            case DEPARTED_ON_TIME:
            case DEPARTED_DELAYED_AHEAD:
                // Cancelled trips and trips that have already left all get the same "departed"
                // label, a greyed overlay and an unchecked, disabled radio button, so they cannot
                // be chosen.
                holder.statusTV.setVisibility(View.VISIBLE);
                holder.statusTV.setTextColor(ContextCompat.getColor(context, R.color.danger_500_default));
                holder.statusTV.setText(R.string.departed);
                holder.view.setBackgroundColor(ContextCompat.getColor(context, R.color.text_color_disabled_opacity_50));
                holder.optionRB.setChecked(false);
                holder.optionRB.setEnabled(false);
                holder.timeLayout.setVisibility(View.GONE);
                holder.view.setVisibility(View.VISIBLE);
                break;
            default:
                // For any other status all realtime parts are hidden and the status text colour
                // and drawable are reset, which clears what an earlier row may have left on this
                // holder.
                holder.statusTV.setVisibility(View.GONE);
                holder.statusTV.setTextColor(ContextCompat.getColor(context, R.color.text_color_default));
                holder.statusTV.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                holder.timeLayout.setVisibility(View.GONE);
                holder.view.setVisibility(View.GONE);
                break;
        }

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Inner class; it holds no reference to adapter state and gets the listener and position from
     * bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView scheduleTV;
        TextView descTV;
        TextView priceTV;
        RadioButton optionRB;
        TextView statusTV;
        TextView timeTV;
        TextView timeMinTV;
        LinearLayout timeLayout;
        View view;

        /**
         * Constructor
         *
         * @param itemView the item view
         */
        public ViewHolder(View itemView) {
            super(itemView);
            scheduleTV = itemView.findViewById(R.id.scheduleTV);
            descTV = itemView.findViewById(R.id.descTV);
            priceTV = itemView.findViewById(R.id.priceTV);
            optionRB = itemView.findViewById(R.id.optionRB);
            statusTV = itemView.findViewById(R.id.statusTV);
            timeTV = itemView.findViewById(R.id.timeTV);
            timeMinTV = itemView.findViewById(R.id.timeMinTV);
            timeLayout = itemView.findViewById(R.id.timeLayout);
            view = itemView.findViewById(R.id.view);
        }

        /**
         * Sets on click listeners
         */
        public void bind(final ListItemClickListener listener, final int position) {
            // Tapping the row clicks the radio button only while it is enabled, so rows disabled
            // in the departed branch ignore row taps.
            itemView.setOnClickListener(v -> {
                if (optionRB.isEnabled()) optionRB.performClick();
            });

            // Selection is reported only through the radio button's click, which also runs for the
            // performClick from a row tap.
            optionRB.setOnClickListener(v -> listener.onClick(position));
        }

    }

}
