/*
 * Shows a list of affected services, grouping them into the same four row kinds as the
 * affected-line list, with its own layout for non-route entries. getItemViewType chooses the kind
 * from the entry's type and which names are set, onCreateViewHolder inflates the layout and holder
 * for that kind, and onBindViewHolder works out the kind again to know how to cast and fill the
 * holder. Binding depends on the context stored during holder creation, because the outline color
 * for non-route rows is resolved from resources. Route rows are colored with each entry's route
 * color, and non-route rows get a black outline.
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
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.routes.dto.AffectedService_DTO;
import belnolor.belnolor.utils.Utils;

public class AffectedServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set in onCreateViewHolder from the parent. onBindViewHolder reads it for the default kind,
     * which works because RecyclerView creates a holder before it binds one.
     */
    private Context context;
    /**
     * Kept as the reference passed in, not copied; the count, the kinds and the bindings all read
     * this same list.
     */
    private List<AffectedService_DTO> mDataset;

    public AffectedServiceAdapter(List<AffectedService_DTO> mDataset) {
        this.mDataset = mDataset;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        RecyclerView.ViewHolder viewHolder;
        View view;
        // Kind 0 uses the holder with a separate name view. Kinds 1, 2 and any other value share
        // the single-text holder, each with its own layout. The fallback layout here is specific
        // to the service list.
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
                view = LayoutInflater.from(context).inflate(R.layout.item_affected_service_other, parent, false);
                viewHolder = new ViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AffectedService_DTO affectedService = mDataset.get(position);
        // Computed again from the same entry that RecyclerView used to choose the holder's kind,
        // so each cast below matches the holder built for that kind.
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                RouteWithDescViewHolder routeWithDescViewHolder = (RouteWithDescViewHolder) holder;
                // Kind 0 guarantees that both the short name and the name are non-null.
                routeWithDescViewHolder.textView.setText(affectedService.getShortName());
                routeWithDescViewHolder.nameTV.setText(affectedService.getName());
                // Padding changes only when the list holds exactly one entry: 4dp on top, 12dp at
                // the bottom and 0 on the sides. Longer lists keep the layout's padding.
                if (mDataset.size() == 1) {
                    routeWithDescViewHolder.affectedLayout.setPadding(0, (int) Utils.convertDpToPixel(4), 0, (int) Utils.convertDpToPixel(12));
                }
                // The badge background is colored through the setter for its drawable class, and
                // any other class is left alone. Next, the name view's outline, when it is a
                // GradientDrawable, gets a 0.5dp stroke in the route color, and the int cast
                // truncates the pixel width.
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
                // Kind 1 shows only the short name, in a badge filled with the route color.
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
                // Kind 2 has no short name, so the full name is shown with a route-colored outline
                // instead of a filled badge.
                viewHolder.textView.setText(affectedService.getName());

                Drawable background = viewHolder.textView.getBackground();
                if (background instanceof GradientDrawable) {
                    ((GradientDrawable) background).setStroke((int) Utils.convertDpToPixel(0.5f), affectedService.getRouteColor());
                }
                break;
            default:
                // Non-route and null-type entries show the name with a 0.5dp black outline,
                // resolved through the stored context. This outline is applied only when the
                // background is a GradientDrawable.
                viewHolder = (ViewHolder) holder;
                viewHolder.textView.setText(affectedService.getName());
                Drawable background3 = viewHolder.textView.getBackground();
                if (background3 instanceof GradientDrawable) {
                    ((GradientDrawable) background3).setStroke((int) Utils.convertDpToPixel(0.5f), ContextCompat.getColor(context, R.color.black));
                }
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Same mapping as in the affected-line list: 0 when both names are set, 1 when only the
        // short name is set, 2 otherwise, and 3 for non-route types.
        // A type the app does not know is left null and shows like the other non-route types.
        if (mDataset.get(position).getType() == null)
            return 3;
        switch (mDataset.get(position).getType()) {
            case ROUTE:
            case TRIPS_CANCELED:
                // Example: a TRIPS_CANCELED entry with a short name and a name gives 0; the same
                // entry without a short name gives 2, even if the name is also null.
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
        // Each entry yields exactly one row.
        return mDataset.size();
    }


    /**
     * Single-text holder shared by kinds 1, 2 and 3; binding sets its textView to the short name
     * or the name, depending on the kind.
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
     * Holder used only for kind 0: the badge text, the name text and the row layout whose padding
     * may change during binding.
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
