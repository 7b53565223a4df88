/*
 * Shows fare options as selectable cards, each with the fare name, price, seats left and a
 * per-passenger label, coloured by checked and enabled state. When more than one fare is listed,
 * each card is sized from the screen width and its top strip is tinted by colorFor, which ramps
 * the primary colour from faint on the first card to opaque on the last. A lone fare hides the
 * strip and the radio. The whole card is the click target: the radio is made non-clickable, and
 * the row's handler passes the position to the listener. For lists of two or more, binding casts
 * the context to Activity.
 */
package belnolor.belnolor.home.trip.buyLongRoute.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.FareOption_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.Utils;

public class ItemFareAdapter extends RecyclerView.Adapter<ItemFareAdapter.ViewHolder> {

    private List<FareOption_DTO> mDataSet;
    private ListItemClickListener itemClickListener;
    private Context context;

    /**
     * The context stored here is overwritten by the parent's context in onCreateViewHolder, and
     * that is the one binding uses.
     */
    public ItemFareAdapter(List<FareOption_DTO> mDataSet,ListItemClickListener itemClickListener,Context context){
        this.mDataSet = mDataSet;
        this.context = context;
        this.itemClickListener = itemClickListener;
    }
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_fare_adapter,parent,false));
    }

    /**
     * Returns the top-strip colour for card pos out of total cards. The first card gets
     * primary_600 at low alpha, the last gets it opaque, and middle cards get alpha proportional
     * to their position. pos 0 is tested before the last-card case, so with total 1 the first
     * branch wins.
     */
    public static int colorFor(int pos,int total,Context context){
        int result;
        if(pos == 0){
            int color = ContextCompat.getColor(context,R.color.primary_600);
            // 10 * 255 / 100 is evaluated left to right in integers: 2550 / 100 = 25.
            result = ColorUtils.setAlphaComponent(color,10 * 255/100);
        } else if (pos == (total - 1)){
            result = ContextCompat.getColor(context,R.color.primary_600);
        }else {
            int color = ContextCompat.getColor(context,R.color.primary_600);

            /**
             * Value the alpha should be 0 - 255.  The equation below will generate a color
             * from transparent to the main color depending in the # or cards present in the
             * list.
             */
            int alpha = (int) (0.9/(double)total * (double)pos * 255);

            // Example with total 4: pos 1 gives 0.9 / 4 * 1 * 255 = 57.375, truncated to 57. pos 2
            // gives 114. pos 3 is the last card and takes the opaque branch instead.
            result = ColorUtils.setAlphaComponent(color,alpha);
        }

        return result;
    }
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        FareOption_DTO current = mDataSet.get(position);

        // With exactly one fare the radio is hidden but keeps its space (INVISIBLE), and the top
        // strip is removed. With an empty list no row is bound.
        if(mDataSet.size() == 1){
            holder.selectFareIV.setVisibility(View.INVISIBLE);
            holder.topView.setVisibility(View.GONE);
        }else if(mDataSet.size() > 1){
            holder.selectFareIV.setVisibility(View.VISIBLE);
            // The card width is the screen width in pixels minus 128 dp converted by
            // Utils.convertDpToPixel. If that gives 336 px, a 1080 px screen yields a 744 px card.
            // The cast to Activity throws ClassCastException when the parent's context is not an
            // Activity.
            DisplayMetrics metrics = new DisplayMetrics();

            ((Activity) context).getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(metrics);

            holder.fareCardLayout.getLayoutParams().width = metrics.widthPixels - (int) Utils.convertDpToPixel(128);
            holder.topView.setVisibility(View.VISIBLE);
            Drawable background = holder.topView.getBackground();
            // mutate lets the colour change affect only this view's drawable, not the constant
            // state shared by other views loaded from the same resource. The strip colour is
            // chosen in priority order: checked gives text_color_hint, otherwise enabled gives the
            // colorFor ramp, otherwise basic_600. ShapeDrawable, GradientDrawable and
            // ColorDrawable backgrounds are recoloured, and any other type is left as is.
            if (background != null) background = background.mutate();
            // 3 different options to set the background drawable color
            if (background instanceof ShapeDrawable) {
                ((ShapeDrawable)background).getPaint().setColor(mDataSet.get(position).isChecked() ? ContextCompat.getColor(context,R.color.text_color_hint): mDataSet.get(position).isEnabled()? colorFor(position,mDataSet.size(),context):ContextCompat.getColor(context,R.color.basic_600));

            } else if (background instanceof GradientDrawable) {
                ((GradientDrawable)background).setColor(mDataSet.get(position).isChecked() ? ContextCompat.getColor(context,R.color.text_color_hint): mDataSet.get(position).isEnabled()? colorFor(position,mDataSet.size(),context):ContextCompat.getColor(context,R.color.basic_600));

            } else if (background instanceof ColorDrawable) {
                ((ColorDrawable)background).setColor(mDataSet.get(position).isChecked() ? ContextCompat.getColor(context,R.color.text_color_hint): mDataSet.get(position).isEnabled()? colorFor(position,mDataSet.size(),context):ContextCompat.getColor(context,R.color.basic_600));
            }


        }


        // The card background is mutated for the same reason. Only a GradientDrawable gets
        // restyled: a 1 dp stroke, and a fill chosen with the same checked, then enabled, then
        // disabled priority.
        Drawable backgroundCard = holder.mainFareLayout.getBackground();
        if (backgroundCard != null) backgroundCard = backgroundCard.mutate();
        if (backgroundCard instanceof GradientDrawable) {
            ((GradientDrawable)backgroundCard).setStroke((int) Utils.convertDpToPixel(1), ContextCompat.getColor(context,mDataSet.get(position).isChecked() ? R.color.text_color_hint: mDataSet.get(position).isEnabled()?R.color.basic_500 : R.color.basic_600));
            ((GradientDrawable)backgroundCard).setColor(ContextCompat.getColor(context,mDataSet.get(position).isChecked() ? R.color.transparent_info_8: mDataSet.get(position).isEnabled()? R.color.basic_100:R.color.basic_300));

        }

        // Text colours have just two states, keyed on enabled. A checked card uses the same text
        // colours as any other enabled card.
        if(mDataSet.get(position).isEnabled()){
            holder.typeFareTV.setTextColor(ContextCompat.getColor(context,R.color.text_color_hint));
            holder.priceTV.setTextColor(ContextCompat.getColor(context,R.color.text_color_hint));
            holder.seatTV.setTextColor(ContextCompat.getColor(context,R.color.text_color_hint));
            holder.passengerTV.setTextColor(ContextCompat.getColor(context,R.color.text_color_hint));
        }else{
            holder.typeFareTV.setTextColor(ContextCompat.getColor(context,R.color.basic_600));
            holder.priceTV.setTextColor(ContextCompat.getColor(context,R.color.basic_600));
            holder.seatTV.setTextColor(ContextCompat.getColor(context,R.color.basic_600));
            holder.passengerTV.setTextColor(ContextCompat.getColor(context,R.color.basic_600));
        }


        holder.selectFareIV.setEnabled(mDataSet.get(position).isEnabled());
        holder.typeFareTV.setText(current.getFareOptions().getName());
        NumberFormat format = CurrencyUtils.setCurrency(current.getFareOptions().getCurrency());

        // The fare value is formatted as returned, with no division by 100 and no passenger
        // multiplier, unlike FareAdapter. The per_passenger label is set below.
        holder.priceTV.setText(format.format(current.getFareOptions().getFareValue()));
        holder.selectFareIV.setChecked(current.isChecked());
        // Because the radio is not clickable, it does not consume taps, and they reach the row's
        // handler. Its checked state only ever follows the DTO.
        holder.selectFareIV.setClickable(false);

        // A seat count of -1 hides the line, while any other value, including 0, is shown. Counts
        // above 1 use seats_left and others use seat_left, so 3 shows "3 " plus seats_left, and 1
        // shows "1 " plus seat_left.
        if(mDataSet.get(position).getFareOptions().getSeatDetails().getSeatsLeft() != -1){
            holder.seatTV.setText(String.format(Locale.getDefault(),"%d %s",
                    mDataSet.get(position).getFareOptions().getSeatDetails().getSeatsLeft(),
                    context.getString(mDataSet.get(position).getFareOptions().getSeatDetails().getSeatsLeft() > 1 ? R.string.seats_left:R.string.seat_left)));
            holder.seatTV.setVisibility(View.VISIBLE);
        }else{
            holder.seatTV.setVisibility(View.GONE);
        }
        holder.passengerTV.setText(context.getString(R.string.per_passenger));

        // bind runs for every row, disabled ones included, so taps on a disabled fare still reach
        // the listener with its position.
        holder.bind(itemClickListener,position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView passengerTV, typeFareTV,priceTV,seatTV;
        RadioButton selectFareIV;
        ConstraintLayout fareCardLayout;
        View topView;
        ConstraintLayout mainFareLayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            passengerTV = itemView.findViewById(R.id.passengerTV);
            fareCardLayout = itemView.findViewById(R.id.fareCardLayout);
            typeFareTV = itemView.findViewById(R.id.typeFareTV);
            priceTV = itemView.findViewById(R.id.priceTV);
            seatTV = itemView.findViewById(R.id.seatTV);
            selectFareIV = itemView.findViewById(R.id.selectFareIV);
            topView = itemView.findViewById(R.id.topView);
            mainFareLayout = itemView.findViewById(R.id.mainFareLayout);

        }

        public void bind(ListItemClickListener listener,int pos){
            itemView.setOnClickListener(view -> {
                listener.onClick(pos);
                Log.d("ItemFareAdapter","click on fare: "+pos);
            });

        }
    }

}
