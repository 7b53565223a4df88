/*
 * Shows a list of affected services as rows whose layout depends on which names each entry
 * carries. getItemViewType sorts each entry into one of four kinds, onCreateViewHolder inflates
 * the layout and holder for that kind, and onBindViewHolder works out the kind again to choose the
 * holder cast and the fields to fill. All three methods must use the same numbering, because
 * binding casts the holder that RecyclerView created for that kind. Route badges take the entry's
 * route color, set through whichever drawable class the badge background turns out to be.
 */
package belnolor.belnolor.realtime.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.routes.dto.AffectedService_DTO;
import belnolor.belnolor.utils.Utils;

public class AffectedLineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder, so it is set only once the first holder has
     * been created; in this adapter it is used only to inflate layouts.
     */
    private Context context;
    /**
     * Kept as the reference passed in, not copied; the count, the kind of each row and every
     * binding read this same list.
     */
    private List<AffectedService_DTO> mDataset;

    public AffectedLineAdapter(List<AffectedService_DTO> mDataset) {
        this.mDataset = mDataset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        RecyclerView.ViewHolder viewHolder;
        View view;
        // Kind 0 gets the holder with a separate name view. Kinds 1, 2 and any other value share
        // the single-text holder, each with its own layout, and each of those layouts is expected
        // to hold a view with the textView id.
        switch (viewType) {
            case 0:
                view = LayoutInflater.from(context).inflate(R.layout.item_affected_line_desc, parent, false);
                viewHolder = new RouteWithDescViewHolder(view);
                break;
            case 1:
                view = LayoutInflater.from(context).inflate(R.layout.item_affected_line, parent, false);
                viewHolder = new ViewHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(context).inflate(R.layout.item_affected_line_text, parent, false);
                viewHolder = new ViewHolder(view);
                break;
            default:
                view = LayoutInflater.from(context).inflate(R.layout.item_affected_other, parent, false);
                viewHolder = new ViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AffectedService_DTO affectedService = mDataset.get(position);
        // Computed from the same entry that RecyclerView used to pick the holder's kind, so the
        // casts below match the layout inflated in onCreateViewHolder.
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                RouteWithDescViewHolder routeWithDescViewHolder = (RouteWithDescViewHolder) holder;
                // Kind 0 means both the short name and the name are non-null, so both views get
                // text.
                routeWithDescViewHolder.textView.setText(affectedService.getShortName());
                routeWithDescViewHolder.nameTV.setText(affectedService.getName());
                // The extra top and bottom padding is applied only when the list has exactly one
                // entry, and left and right padding become 0 in that case; with more entries the
                // padding is not touched here.
                if (mDataset.size() == 1) {
                    routeWithDescViewHolder.affectedLayout.setPadding(0, (int) Utils.convertDpToPixel(4), 0, (int) Utils.convertDpToPixel(12));
                }
                // The badge is filled with the route color through the setter for its drawable
                // class, and any other class keeps its layout color. After that, if the name
                // view's background is a GradientDrawable, it gets a 0.5dp outline in the route
                // color; the int cast drops any fractional pixel.
                Drawable backgroundRounded = routeWithDescViewHolder.textView.getBackground();
                if (backgroundRounded instanceof ShapeDrawable) {
                    ((ShapeDrawable) backgroundRounded).getPaint().setColor(affectedService.getRouteColor());
                } else if (backgroundRounded instanceof GradientDrawable) {
                    ((GradientDrawable) backgroundRounded).setColor(affectedService.getRouteColor());
                } else if (backgroundRounded instanceof ColorDrawable) {
                    ((ColorDrawable) backgroundRounded).setColor(affectedService.getRouteColor());
                }

                //DESC BACKGROUND COLOR

                if (routeWithDescViewHolder.nameTV.getBackground() instanceof GradientDrawable) {
                    ((GradientDrawable) routeWithDescViewHolder.nameTV.getBackground()).setStroke((int) Utils.convertDpToPixel(0.5f), affectedService.getRouteColor());
                }
                break;
            case 1:
                ViewHolder viewHolder = (ViewHolder) holder;
                // Kind 1 has only a short name, so only the badge is filled and colored.
                viewHolder.textView.setText(affectedService.getShortName());
                Drawable shape = viewHolder.textView.getBackground();
                if (shape instanceof ShapeDrawable) {
                    ((ShapeDrawable) shape).getPaint().setColor(affectedService.getRouteColor());
                } else if (shape instanceof GradientDrawable) {
                    ((GradientDrawable) shape).setColor(affectedService.getRouteColor());
                } else if (shape instanceof ColorDrawable) {
                    ((ColorDrawable) shape).setColor(affectedService.getRouteColor());
                }
                break;
            case 2:
                viewHolder = (ViewHolder) holder;
                // Kind 2 has no short name, so the full name is shown in place of a badge,
                // outlined in the route color instead of filled.
                viewHolder.textView.setText(affectedService.getName());

                Drawable background = viewHolder.textView.getBackground();
                if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background).setStroke((int) Utils.convertDpToPixel(0.5f), affectedService.getRouteColor());
                }
                break;

            default:
                // Kind 3 covers non-route types and null types, and it shows only the name with
                // the layout's own styling.
                viewHolder = (ViewHolder) holder;
                viewHolder.textView.setText(affectedService.getName());
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Route and cancelled-trip entries map to 0 when both names are set, 1 when only the short
        // name is set, and 2 otherwise. Every other type maps to 3.
        // A type the app does not know is left null and shows like the other non-route types.
        if (mDataset.get(position).getType() == null)
            return 3;
        switch (mDataset.get(position).getType()) {
            case ROUTE:
            case TRIPS_CANCELED:
                // Example: a ROUTE entry with short name "12" and a null name gives 1, and one
                // with both names null gives 2.
                if (mDataset.get(position).getShortName() != null && mDataset.get(position).getName() != null) {
                    return 0;
                } else if (mDataset.get(position).getShortName() != null) {
                    return 1;
                } else {
                    return 2;
                }
            default:
                return 3;
        }
    }

    @Override
    public int getItemCount() {
        // Each entry becomes exactly one row.
        return mDataset.size();
    }


    /**
     * Holder for kinds 1, 2 and 3; its single textView gets either the short name or the name,
     * depending on the kind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ConstraintLayout affectedLayout;


        public ViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.textView);
            affectedLayout = view.findViewById(R.id.affectedLayout);
        }
    }

    /**
     * Holder for kind 0 only, with the badge text, the name text, and the row layout whose padding
     * binding may change.
     */
    public class RouteWithDescViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        TextView nameTV;
        ConstraintLayout affectedLayout;


        public RouteWithDescViewHolder(View view) {
            super(view);
            textView = view.findViewById(R.id.textView);
            affectedLayout = view.findViewById(R.id.affectedLayout);
            nameTV = view.findViewById(R.id.nameTV);
        }
    }
}
