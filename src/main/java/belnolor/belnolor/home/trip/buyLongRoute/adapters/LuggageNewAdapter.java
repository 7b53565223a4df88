/*
 * Shows one row per extra item with a quantity counter, and lets the user raise or lower each
 * count within a per-passenger and a per-trip limit. onBindViewHolder fills a row from its item
 * and attaches minus and plus click handlers. These handlers change the item's passenger and trip
 * quantities in place, keep a running price total in the adapter, and report the new trip quantity
 * through LuggageOptionsListener. The icons and text colours show whether the limits allow more
 * changes, where a limit of -1 means no limit and both limits at 0 greys out the row. Rows whose
 * item has additional info pass taps on the description block to ListItemClickListener.
 */
package belnolor.belnolor.home.trip.buyLongRoute.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.routes.dto.Extra_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.CurrencyUtils;

public class LuggageNewAdapter extends RecyclerView.Adapter<LuggageNewAdapter.ViewHolder> {

    private Context context;
    private List<Extra_DTO.Item> availableExtras;
    private Route_DTO route;
    /**
     * Running sum of item values, added by plus clicks and subtracted by minus clicks, each
     * rounded to one decimal. It starts at 0 and ignores the quantities items already hold when
     * the rows are first bound.
     */
    private double totalOptions;
    private ListItemClickListener mListener;
    private LuggageOptionsListener optionsListener;


    /**
     * Receives the row position and the item's trip quantity after each accepted plus or minus
     * click.
     */
    public interface LuggageOptionsListener{
        void itemChanged(int itemPosition, int quantity);
    }

    public LuggageNewAdapter(List<Extra_DTO.Item> availableExtras, Route_DTO route, Context context, ListItemClickListener mListener, LuggageOptionsListener optionsListener) {
        this.availableExtras = availableExtras;
        this.route = route;
        this.context = context;
        this.mListener = mListener;
        this.optionsListener = optionsListener;
    }

    @androidx.annotation.NonNull
    @Override
    public ViewHolder onCreateViewHolder(@androidx.annotation.NonNull ViewGroup parent, int viewType) {
        // Replaces the constructor's context with the parent's, which the bind step later uses for
        // colours and strings.
        context = parent.getContext();
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.luggage_item_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@androidx.annotation.NonNull ViewHolder holder, int position) {

        final Extra_DTO.Item item = availableExtras.get(position);

        // CHECK IF WE CAN MINUS ITEM OR NOT
        if (item.getQuantity() <= 0){
            holder.minusTV.setImageResource(R.mipmap.ic_minus_luggage);
        } else{
            holder.minusTV.setImageResource(R.mipmap.ic_minus_purple);
        }

        // CHECK IF WE CAN PLUS ITEM OR NOT
        if ((item.getLimitPerPassenger() == -1 && item.getLimitPerTrip() == -1) ||
                (item.getLimitPerPassenger() != -1 && item.getQuantity() < item.getLimitPerPassenger() &&
                        (item.getLimitPerTrip() == -1 || item.getTripQuantity() < item.getLimitPerTrip())) ||
                (item.getLimitPerTrip() != -1 && item.getTripQuantity() < item.getLimitPerTrip() &&
                        (item.getLimitPerPassenger() == -1 || item.getQuantity() < item.getLimitPerPassenger()))){
            holder.plusTV.setImageResource(R.mipmap.ic_plus_luggage);
        }else{
            holder.plusTV.setImageResource(R.drawable.ic_plus_luggage_full);
        }

        holder.totalLuggageTV.setText(String.valueOf(item.getQuantity()));

        // The lambda keeps the item and the position from this bind, so it changes that item
        // directly.
        holder.minusTV.setOnClickListener(v -> {
            // Refuses to go below zero. The passenger quantity and the trip quantity are
            // decremented together, so the two counters keep moving in step.
            if(item.getQuantity() > 0){
                item.setQuantity(item.getQuantity() - 1);
                item.setTripQuantity(item.getTripQuantity() -1);
                // The value is rounded half-up to one decimal before it is subtracted, matching
                // the plus handler. For example, 250 removes 250.0.
                BigDecimal decimal = new BigDecimal(item.getValue()).setScale(1, RoundingMode.HALF_UP);
                totalOptions -= decimal.doubleValue();
                Log.d("TOTAL OPTIONS MIN", String.valueOf(totalOptions));
                holder.totalLuggageTV.setText(String.valueOf(item.getQuantity()));
                // After one is removed, the plus icon is set back to active without the limit
                // conditions being checked again.
                holder.plusTV.setImageResource(R.mipmap.ic_plus_luggage);
                if(item.getQuantity() == 0){
                    holder.minusTV.setImageResource(R.mipmap.ic_minus_luggage);
                }
                // The listener gets the trip-wide quantity, not this passenger's quantity.
                optionsListener.itemChanged(position, item.getTripQuantity());
            }
        });

        holder.plusTV.setOnClickListener(v -> {
            // Both limits at 0 mark an unavailable item, so the click is ignored. Otherwise the
            // same limit test used for the plus icon decides, with the added rule that quantity
            // must not be negative.
            if((item.getLimitPerPassenger() != 0 || item.getLimitPerTrip() != 0)) {
                if (item.getQuantity() >= 0 && ((item.getLimitPerPassenger() == -1 && item.getLimitPerTrip() == -1) ||
                        (item.getLimitPerPassenger() != -1 && item.getQuantity() < item.getLimitPerPassenger() &&
                                (item.getLimitPerTrip() == -1 || item.getTripQuantity() < item.getLimitPerTrip())) ||
                        (item.getLimitPerTrip() != -1 && item.getTripQuantity() < item.getLimitPerTrip() &&
                                (item.getLimitPerPassenger() == -1 || item.getQuantity() < item.getLimitPerPassenger())))) {
                    item.setQuantity(item.getQuantity() + 1);
                    item.setTripQuantity(item.getTripQuantity() + 1);
                    holder.minusTV.setImageResource(R.mipmap.ic_minus_purple);
                    holder.totalLuggageTV.setText(String.valueOf(item.getQuantity()));
                    BigDecimal decimal = new BigDecimal(item.getValue()).setScale(1, RoundingMode.HALF_UP);
                    totalOptions += decimal.doubleValue();
                    Log.d("TOTAL OPTIONS", String.valueOf(totalOptions));
                    // The full icon is set as soon as either limit is reached exactly. For
                    // example, with limitPerTrip 3, a click that takes tripQuantity from 2 to 3
                    // shows the full icon.
                    if (item.getLimitPerTrip() > 0 && item.getTripQuantity() == item.getLimitPerTrip()) {
                        holder.plusTV.setImageResource(R.drawable.ic_plus_luggage_full);
                    }
                    if (item.getLimitPerPassenger() > 0 && item.getQuantity() == item.getLimitPerPassenger()) {
                        holder.plusTV.setImageResource(R.drawable.ic_plus_luggage_full);
                    }
                    optionsListener.itemChanged(position, item.getTripQuantity());
                }
            }
        });

        // *** CHECK FOR COLOR ***
        if((item.getLimitPerPassenger() == 0 && item.getLimitPerTrip() == 0) ||
           (item.getLimitPerTrip() > 0 && item.getTripQuantity() == item.getLimitPerTrip() && item.getQuantity() == 0)){
            holder.minusTV.setImageResource(R.drawable.ic_minus_luggage_disabled);
            holder.plusTV.setImageResource(R.drawable.ic_plus_luggage_disabled);

            holder.descriptionLuggageTV.setTextColor(ContextCompat.getColor(context, R.color.basic_600));
            holder.priceLuggageTV.setTextColor(ContextCompat.getColor(context, R.color.basic_600));
            holder.limitsLuggageTV.setTextColor(ContextCompat.getColor(context, R.color.basic_600));
            holder.totalLuggageTV.setTextColor(ContextCompat.getColor(context, R.color.basic_600));
        } else {
            // Puts back the colours captured when the holder was created, because a recycled
            // holder may still carry the grey from an earlier row.
            holder.descriptionLuggageTV.setTextColor(holder.descriptionColor);
            holder.priceLuggageTV.setTextColor(holder.priceColor);
            holder.limitsLuggageTV.setTextColor(holder.limitsColor);
            holder.totalLuggageTV.setTextColor(holder.totalColor);
        }

        holder.descriptionLuggageTV.setText(item.getName());

        // The value is divided by 100 and formatted in the route's currency. For example, 250 is
        // shown as "+ " followed by 2.50 in that currency's format.
        holder.priceLuggageTV.setText(String.format("+ %s", CurrencyUtils.setCurrency(route.getCurrency()).format((item.getValue() / 100.0))));

        // The limit line is shown only when at least one limit is positive. The "max items" prefix
        // is written once. The trip part picks a singular or plural string. The passenger part
        // uses a plurals resource and is joined with " / " when a trip part comes before it.
        if (item.getLimitPerTrip() > 0 || item.getLimitPerPassenger() > 0){
            holder.limitsLuggageTV.setVisibility(View.VISIBLE);
            StringBuilder builder = new StringBuilder();

            if (item.getLimitPerTrip() > 0){
                builder.append(String.format("%s ", context.getString(R.string.max_items)));
                if(item.getLimitPerTrip() > 1){
                    builder.append(String.format(context.getString(R.string.items_per_trip), item.getLimitPerTrip()));
                }else {
                    builder.append(String.format(context.getString(R.string.item_per_trip), item.getLimitPerTrip()));
                }
            }

            if (item.getLimitPerPassenger() > 0){
                if (builder.toString().length() > 0){
                    builder.append(" / ");
                }else{
                    builder.append(String.format("%s ", context.getString(R.string.max_items)));
                }
                builder.append(String.format(context.getResources().getQuantityString(R.plurals.item_per_passenger, Math.max(item.getLimitPerPassenger(), 0), Math.max(item.getLimitPerPassenger(), 0))));
            }

            holder.limitsLuggageTV.setText(builder);
        } else{
            holder.limitsLuggageTV.setVisibility(View.GONE);
        }

        // When the item has no additional info, the click listener is cleared, so a recycled row
        // doesn't keep the listener of its earlier item.
        if (item.hasAdditionalInfo()) {
            holder.bind(mListener, position);
        } else {
            holder.containerDescription.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return availableExtras.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView descriptionLuggageTV, priceLuggageTV, limitsLuggageTV, totalLuggageTV;
        ImageButton plusTV, minusTV;
        LinearLayout containerDescription;
        /**
         * Default text colour lists taken from the layout, used to undo the greyed-out state.
         */
        ColorStateList descriptionColor, priceColor, limitsColor, totalColor;

        public ViewHolder(@androidx.annotation.NonNull View itemView) {
            super(itemView);

            descriptionLuggageTV = itemView.findViewById(R.id.descriptionLuggageTV);
            priceLuggageTV = itemView.findViewById(R.id.priceLuggageTV);
            totalLuggageTV = itemView.findViewById(R.id.totalLuggageTV);
            minusTV = itemView.findViewById(R.id.minusTV);
            plusTV = itemView.findViewById(R.id.plusTV);
            limitsLuggageTV = itemView.findViewById(R.id.limitsLuggageTV);
            containerDescription = itemView.findViewById(R.id.containerDescription);
            descriptionColor = descriptionLuggageTV.getTextColors();
            priceColor = priceLuggageTV.getTextColors();
            limitsColor = limitsLuggageTV.getTextColors();
            totalColor = totalLuggageTV.getTextColors();
        }

        public void bind(ListItemClickListener listener, int position) {
            // Reports the position captured at bind time, not the holder's current adapter
            // position.
            containerDescription.setOnClickListener(v -> listener.onClick(position));
        }
    }
}
