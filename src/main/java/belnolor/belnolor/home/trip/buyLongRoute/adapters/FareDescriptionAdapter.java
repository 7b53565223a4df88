package belnolor.belnolor.home.trip.buyLongRoute.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.buyLongRoute.dtos.OptionRuleDescription_DTO;
import belnolor.belnolor.listeners.ListItemClickListener;

/**
 * Shows rows describing what a fare option includes: a title, a check or cross icon, and a rules
 * text built as a Spannable. In extended mode every rule goes on its own line behind a check-icon
 * image span, and the description is shown. In collapsed mode only the first rule is shown. When
 * further rules or a description exist, it is followed by a coloured plus_info label, and only
 * then is the row clickable, reporting its position to the listener. The context comes from the
 * parent in onCreateViewHolder and is used for drawables, colours and strings.
 */
public class FareDescriptionAdapter extends RecyclerView.Adapter<FareDescriptionAdapter.ViewHolder> {

    private List<OptionRuleDescription_DTO> mDataSet;
    private ListItemClickListener itemClickListener;
    private Context context;

    public FareDescriptionAdapter(List<OptionRuleDescription_DTO> mDataSet, ListItemClickListener itemClickListener) {
        this.mDataSet = mDataSet;
        this.itemClickListener = itemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        this.context = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fare_description_adapter,parent,false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.titleDescriptionTV.setText(mDataSet.get(position).getTitle());
        // Clicks are cleared on every bind so that a reused holder does not keep a handler from an
        // earlier row that had more info. bind sets a new listener only when one is needed, and
        // that call makes the view clickable again.
        holder.itemView.setOnClickListener(null);
        holder.itemView.setClickable(false);
        // A null or empty rule list hides both the rules and the description, whatever the
        // extended flag is.
        if(mDataSet.get(position).getRules()!=null && mDataSet.get(position).getRules().size() > 0){
            holder.rulesTV.setVisibility(View.VISIBLE);
            SpannableStringBuilder builder = new SpannableStringBuilder();
            if(mDataSet.get(position).isExtended()){
                for(String rule : mDataSet.get(position).getRules()){
                    // A newline is added only when the built text is already non-empty. The first
                    // rule therefore starts without a leading break, and every later rule starts
                    // on a new line.
                    if(!builder.toString().equals("")){
                       builder.append("\n");
                    }
                    // the leading "s" is replaced by the check icon
                    SpannableString space = new SpannableString("s "+rule);
                    // Each rule gets its own drawable with bounds set to its intrinsic size.
                    // Without bounds the drawable would have an empty size and draw nothing inside
                    // the span.
                    Drawable d = ContextCompat.getDrawable(context,R.drawable.ic_small_check_awesome);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    ImageSpan span  = new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE);
                    // The range 0 to 1 covers exactly one character. EXCLUSIVE_EXCLUSIVE keeps
                    // text appended later from being drawn into the icon span.
                    space.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    builder.append(space);
                }
                if(mDataSet.get(position).getDescription() !=null){
                    holder.descriptionTV.setVisibility(View.VISIBLE);
                    holder.descriptionTV.setText(mDataSet.get(position).getDescription());
                }else{
                    holder.descriptionTV.setVisibility(View.GONE);
                }
            }else{
                holder.rulesTV.setVisibility(View.VISIBLE);
                holder.descriptionTV.setVisibility(View.GONE);
                // Reading index 0 is within range here, because the branch above only runs when
                // the list has at least one rule.
                builder.append(mDataSet.get(position).getRules().get(0));

                // Example: rules ["A","B"] with no description yield "A " followed by the green
                // plus_info text, and the row becomes clickable. A single rule ["A"] with a null
                // description yields just "A", and the row stays unclickable.
                if(mDataSet.get(position).getRules().size() > 1 || (mDataSet.get(position).getDescription() != null)){
                    holder.bind(position,itemClickListener);
                    builder.append(" ");

                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(context,R.color.success_500_default));
                    SpannableString cs = new SpannableString(context.getString(R.string.plus_info));
                    // The colour span runs over the whole plus_info string, from 0 to its length.
                    cs.setSpan(colorSpan, 0, context.getString(R.string.plus_info).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.append(cs);
                }


            }
            holder.rulesTV.setText(builder);
        }else{
            holder.rulesTV.setVisibility(View.GONE);
            holder.descriptionTV.setVisibility(View.GONE);
        }
        // The icon depends only on isCheck and is set whether or not any rules are shown.
        holder.checkIV.setImageResource(mDataSet.get(position).isCheck() ?  R.mipmap.ic_check_green_eva: R.drawable.ic_close_red);

    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView titleDescriptionTV,descriptionTV,rulesTV;
        ImageView checkIV;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            titleDescriptionTV = itemView.findViewById(R.id.titleDescriptionTV);
            descriptionTV = itemView.findViewById(R.id.descriptionTV);
            checkIV = itemView.findViewById(R.id.checkIV);
            rulesTV = itemView.findViewById(R.id.rulesTV);

        }

        public void bind(int position, ListItemClickListener listener){
            itemView.setOnClickListener(view -> {
                listener.onClick(position);
            });

        }
    }
}
