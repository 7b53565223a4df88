/*
 * Renders one leg of a trip as a RecyclerView list, either as walking instructions or as the stops
 * of a transit line, with the constructor flag choosing the same layout for every row.
 * onCreateViewHolder inflates the layout for that flag and keeps the parent's Context, which
 * onBindViewHolder then uses for colors, styles and resources, so binding relies on creation
 * having run first. Each stop row draws a marker between a top and a bottom line segment. The
 * stop's flags, its position in the list and any realtime warning decide how these are colored,
 * sized or hidden.
 */
package belnolor.belnolor.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import belnolor.belnolor.R;
import belnolor.belnolor.dto.Stop_DTO;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.routes.dto.RouteStep_DTO;
import belnolor.belnolor.utils.MyCircleView;
import belnolor.belnolor.utils.Utils;

public class TripLegAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Stop_DTO> mDataSet;
    private Context context;
    /**
     * Set only in the constructor; onBindViewHolder casts every holder according to this flag, so
     * it must match the layout onCreateViewHolder inflated.
     */
    private boolean walking;


    public TripLegAdapter(List<Stop_DTO> myDataset, boolean walking) {
        this.mDataSet = myDataset;
        this.walking = walking;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Kept for onBindViewHolder, which needs it for colors, text styles and resources.
        context = parent.getContext();

        // getItemViewType is not overridden, so every row shares one view type and only this flag
        // picks the holder class.
        if (walking) {
            //it's a walking stop;
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_route_leg_walk, parent, false);
            return new WalkViewHolder(view);

        } else {
            //it's a stop;
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_line_stop_trip, parent, false);
            return new StopViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!this.walking) {
            StopViewHolder stopHolder = (StopViewHolder) holder;

            // The first and last stops show their raw name, and stops in between go through
            // Utils.getStringForTransitStop; in a one-item list position 0 is also the last, so it
            // keeps its raw name.
            stopHolder.stopNameTV.setText(position == 0 || position == getItemCount() - 1 ?
                    mDataSet.get(position).getName() :
                    Utils.getStringForTransitStop(mDataSet.get(position).getName()));

            stopHolder.stopNameTV.setTextColor(ContextCompat.getColor(context, mDataSet.get(position).isPassedStop() ? R.color.grey : R.color.colorPrimaryDark));
            stopHolder.stopNameTV.setTextAppearance(context, R.style.Body2_Android);

            // A color of -1 marks a walking segment; -1 is also the int value of opaque white, so
            // a stop colored Color.WHITE takes this branch too.
            if (mDataSet.get(position).getColor() == -1) {
                //walking

                if (mDataSet.get(position).isStart()) {
                    stopHolder.circleView.setCircleColor(Color.BLACK);
                    // At the start, only the segment below the marker switches to its default
                    // layout.
                    assignLineDefaultColor(stopHolder, false);
                    stopHolder.stopNameTV.setTextAppearance(context, R.style.Subtitle2_Android);

                } else if (mDataSet.get(position).isEnd()) {
                    // At the end, only the segment above the marker switches to its default
                    // layout.
                    assignLineDefaultColor(stopHolder,true);
                    stopHolder.circleView.setCircleColor(Color.BLACK);
                    stopHolder.stopNameTV.setTextAppearance(context, R.style.Subtitle2_Android);
                } else {
                    stopHolder.circleView.setCircleColor(Color.BLACK);
                    assignLineDefaultColor(stopHolder, false);
                    // An intermediate walking stop switches both segments.
                    assignLineDefaultColor(stopHolder, true);
                    stopHolder.stopNameTV.setTextAppearance(context, R.style.Body2_Android);
                }
            } else {
                //bus/metro/train
                stopHolder.circleView.setCircleColor(mDataSet.get(position).getColor());
                // The marker and both segments take the line's own color, so consecutive stops
                // read as one continuous route.
                stopHolder.topLineView.setBackgroundColor(mDataSet.get(position).getColor());
                stopHolder.bottomLineView.setBackgroundColor(mDataSet.get(position).getColor());

                // Transit markers are 10 dp; the first-start and last-row blocks below run
                // afterwards and resize them to 12 dp.
                int widthHeightValue = (int) Utils.convertDpToPixel(10);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthHeightValue, widthHeightValue);
                stopHolder.circleView.setLayoutParams(layoutParams);

                // Position 0 never gets this emphasis here, even when it is the current stop.
                if (position > 0 && (mDataSet.get(position).isCurrentStop() && !mDataSet.get(position).isPassedStop())) {
                    stopHolder.stopNameTV.setTextAppearance(context, R.style.Subtitle2_Android);
                } else {
                    stopHolder.stopNameTV.setTypeface(null, Typeface.NORMAL);
                }
            }

            // A first row flagged as start has nothing above it, so its top segment becomes
            // transparent and its marker grows to 12 dp.
            if (position == 0 && mDataSet.get(position).isStart()) {
                int widthHeightValue = (int) Utils.convertDpToPixel(12);
                stopHolder.stopNameTV.setTextAppearance(context, R.style.Subtitle2_Android);
                stopHolder.circleView.setLayoutParams(new RelativeLayout.LayoutParams(widthHeightValue, widthHeightValue));
                stopHolder.topLineView.setBackgroundColor(context.getResources().getColor(R.color.transparentColor));
            }

            // The last row gets the same treatment at the bottom, decided by position alone and
            // not by isEnd; in a one-item list flagged as start, both blocks run and both segments
            // turn transparent.
            if (position == mDataSet.size() - 1) {
                int widthHeightValue = (int) Utils.convertDpToPixel(12);
                stopHolder.stopNameTV.setTextAppearance(context, R.style.Subtitle2_Android);
                stopHolder.circleView.setLayoutParams(new RelativeLayout.LayoutParams(widthHeightValue, widthHeightValue));
                stopHolder.bottomLineView.setBackgroundColor(context.getResources().getColor(R.color.transparentColor));
            }

            // A warning swaps the circle for an alert icon: YELLOW picks the triangle, RED the red
            // triangle and any other level the info icon. The else branch shows the circle again
            // for holders that previously displayed an alert.
            if (mDataSet.get(position).getWarningLevel() != null) {
                RealtimeWarning_DTO.Level warningLevel = mDataSet.get(position).getWarningLevel();

                stopHolder.alertIV.setImageResource(warningLevel == RealtimeWarning_DTO.Level.YELLOW ?
                        R.mipmap.ic_alert_triangle_realtime : warningLevel == RealtimeWarning_DTO.Level.RED ?
                        R.mipmap.ic_alert_triangle_red_realtime : R.mipmap.ic_info_realtime);

                stopHolder.alertIV.setVisibility(View.VISIBLE);
                stopHolder.circleView.setVisibility(View.GONE);

            } else {
                stopHolder.alertIV.setVisibility(View.GONE);
                stopHolder.circleView.setVisibility(View.VISIBLE);
            }

        } else {
            WalkViewHolder walkHolder = (WalkViewHolder) holder;

            // Each walking row shows the step's name as its instruction and greys it once passed.
            walkHolder.instructionTV.setText(mDataSet.get(position).getName());
            walkHolder.instructionTV.setTextColor(ContextCompat.getColor(context, mDataSet.get(position).isPassedStop() ? R.color.grey : R.color.colorPrimaryDark));
            // Body1 highlights the current step only while it is not yet passed.
            walkHolder.instructionTV.setTextAppearance(mDataSet.get(position).isCurrentStop() && !mDataSet.get(position).isPassedStop() ? R.style.Body1_Android : R.style.Body2_Android);

            if (mDataSet.get(position).getManeuver() != null) {
                // A passed step's icon is DISABLED even if it is also current; otherwise current
                // gives ACTUAL and the rest ENABLED.
                walkHolder.directionIV.setImageResource(RouteStep_DTO.ManeuverType.getManeuverResourceId(mDataSet.get(position).getManeuver(),
                        mDataSet.get(position).isPassedStop() ? RouteStep_DTO.StepState.DISABLED : mDataSet.get(position).isCurrentStop() ? RouteStep_DTO.StepState.ACTUAL : RouteStep_DTO.StepState.ENABLED));
            }

            // A distance of -1 means there is none, and the distance view is not touched.
            if (mDataSet.get(position).getDistance() != -1) {
                walkHolder.distanceTV.setText(String.format(Locale.ENGLISH, "%s", Utils.checkDistanceMeasure(mDataSet.get(position).getDistance(), false, false, context)));
                walkHolder.distanceTV.setVisibility(View.VISIBLE);
                walkHolder.distanceTV.setTextColor(ContextCompat.getColor(context, mDataSet.get(position).isPassedStop() ? R.color.grey : R.color.colorPrimaryDark));
            }
        }
    }

    /**
     * Hides the colored segment on one side (top when true, bottom when false) and shows its
     * default layout instead; INVISIBLE keeps the hidden layout's space, so the row does not
     * shift.
     */
    private void assignLineDefaultColor(StopViewHolder viewHolder, boolean top) {
        if (top) {
            viewHolder.topLineLayout.setVisibility(View.INVISIBLE);
            viewHolder.topLineDefaultLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.bottomLineLayout.setVisibility(View.INVISIBLE);
            viewHolder.bottomLineDefaultLayout.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class WalkViewHolder extends RecyclerView.ViewHolder {
        public TextView instructionTV;
        public ImageView directionIV;
        public TextView distanceTV;

        public WalkViewHolder(View view) {
            super((view));
            instructionTV = view.findViewById(R.id.instructionTV);
            directionIV = view.findViewById(R.id.directionIV);
            distanceTV = view.findViewById(R.id.distanceTV);
        }
    }

    /**
     * Holds, for each side of the marker, both a colored segment and a default layout that
     * assignLineDefaultColor toggles, along with the name, marker and alert views.
     */
    public class StopViewHolder extends RecyclerView.ViewHolder {
        public TextView stopNameTV;
        public View bottomLineView;
        public View topLineView;
        public MyCircleView circleView;
        public ImageView alertIV;
        public LinearLayout topLineLayout;
        public LinearLayout topLineDefaultLayout;
        public LinearLayout bottomLineLayout;
        public LinearLayout bottomLineDefaultLayout;

        public StopViewHolder(View view) {
            super((view));
            stopNameTV = view.findViewById(R.id.stopNameTV);
            bottomLineView = view.findViewById(R.id.bottomLineView);
            topLineView = view.findViewById(R.id.topLineView);
            circleView = view.findViewById(R.id.circleView);
            bottomLineLayout = view.findViewById(R.id.bottomLineLayout);
            bottomLineDefaultLayout = view.findViewById(R.id.bottomLineLayoutDefault);
            topLineLayout = view.findViewById(R.id.topLineLayout);
            topLineDefaultLayout = view.findViewById(R.id.topLineLayoutDefault);
            alertIV = view.findViewById(R.id.alertIV);
        }
    }
}
