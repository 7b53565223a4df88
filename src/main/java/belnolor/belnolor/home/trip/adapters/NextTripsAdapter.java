/*
 * Shows upcoming departures as short text items, each with an optional animated realtime icon
 * chosen by RealtimeStatus. NextTripsAdapterDTO carries the status, the text, a focus flag that
 * selects subtitle or caption style, and whether realtime data backs the item. On-time and
 * delayed-type statuses load the realtime animation and start it. Any other status removes the
 * icons and greys any item whose text is exactly ", ".
 */
package belnolor.belnolor.home.trip.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.realtime.RealtimeStatus;

public class NextTripsAdapter extends RecyclerView.Adapter<NextTripsAdapter.ViewHolder> {

    private Context context;
    private List<NextTripsAdapterDTO> mDataSet;

    public NextTripsAdapter(List<NextTripsAdapterDTO> data){
        mDataSet = data;
    }

    @NonNull
    @Override
    public NextTripsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wait_next_departures, parent, false);

        return new ViewHolder(v);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(@NonNull NextTripsAdapter.ViewHolder holder, int position) {
        // For on-time statuses the icon shows only for realtime entries; otherwise it is
        // INVISIBLE, which keeps its space in the row.
        if(mDataSet.get(position).getStatus() == RealtimeStatus.ON_TIME ||
                mDataSet.get(position).getStatus() == RealtimeStatus.DEPARTED_ON_TIME ){
            holder.iconIV.setVisibility(View.VISIBLE);
            // A new drawable is loaded on each bind; the cast requires animation_realtime_default
            // to be an animation-list resource.
            AnimationDrawable animationDrawable =  (AnimationDrawable) ResourcesCompat.getDrawable(context.getResources(),R.drawable.animation_realtime_default,null);
            holder.iconIV.setImageDrawable(animationDrawable);

            if(!mDataSet.get(position).isRealtime){
                holder.iconIV.setVisibility(View.INVISIBLE);
            }

            // Starting the animation is queued on the view rather than done inline, so it runs
            // after this bind returns.
            holder.iconIV.post(animationDrawable::start);
        }else{
            // Delayed, cancelled, ahead and departed-delayed-or-ahead statuses use the same
            // animation. This branch differs from the one above only in setting visibility before
            // the image.
            if(mDataSet.get(position).getStatus() == RealtimeStatus.DELAYED ||
                    mDataSet.get(position).getStatus() == RealtimeStatus.CANCELLED ||
                    mDataSet.get(position).getStatus() == RealtimeStatus.AHEAD ||
                    mDataSet.get(position).getStatus() == RealtimeStatus.DEPARTED_DELAYED_AHEAD) {
                AnimationDrawable animationDrawable =  (AnimationDrawable)
                        ResourcesCompat.getDrawable(context.getResources(),R.drawable.animation_realtime_default,null);
                holder.iconIV.setVisibility(View.VISIBLE);
                holder.iconIV.setImageDrawable(animationDrawable);

                if(!mDataSet.get(position).isRealtime){
                    holder.iconIV.setVisibility(View.INVISIBLE);
                }
                holder.iconIV.post(animationDrawable::start);
            }else{
                // Reached by any other status, including null. The icon is GONE so it takes no
                // space. Text that is exactly ", " gets basic_600 and any other text gets the
                // default colour.
                holder.textView.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                holder.iconIV.setVisibility(View.GONE);
                holder.textView.setTextColor(ContextCompat.getColor(context, mDataSet.get(position).getText().equals(", ") ? R.color.basic_600 : R.color.text_color_default));
            }
        }

        // Applied on every bind; focused items get the subtitle style and all others the caption
        // style.
        holder.textView.setTextAppearance(mDataSet.get(position).isFocus() ? R.style.text_font_s2_subtitle : R.style.text_font_c1_caption);
        holder.textView.setText(mDataSet.get(position).getText());
    }


    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private ImageView iconIV;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textView);
            iconIV = itemView.findViewById(R.id.iconIV);
        }
    }

    /**
     * Plain data holder. isRealtime defaults to false, so items built with the three-argument
     * constructor show no icon unless setRealtime(true) is called.
     */
    public static class NextTripsAdapterDTO{

        private RealtimeStatus status;
        private String text;
        private boolean focus, isRealtime = false;

        public NextTripsAdapterDTO(RealtimeStatus status, String text, boolean focus) {
            this.status = status;
            this.text = text;
            this.focus = focus;
        }

        public NextTripsAdapterDTO(RealtimeStatus status, String text, boolean focus, boolean isRealtime) {
            this.status = status;
            this.text = text;
            this.focus = focus;
            this.isRealtime = isRealtime;
        }

        public RealtimeStatus getStatus() {
            return status;
        }

        public void setStatus(RealtimeStatus status) {
            this.status = status;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public boolean isFocus() {
            return focus;
        }

        public void setFocus(boolean focus) {
            this.focus = focus;
        }

        public boolean isRealtime() {
            return isRealtime;
        }

        public void setRealtime(boolean realtime) {
            isRealtime = realtime;
        }
    }
}
