/*
 * Shows one row per Fare_DTO with its agency name and an underlined info URL, and opens that URL
 * when the row is tapped. The Context is taken from the parent in onCreateViewHolder and later
 * used by the click handler, which relies on RecyclerView creating a holder before binding it.
 */
package belnolor.belnolor.home.routes.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.utils.Utils;

public class OperatorsAdapter extends RecyclerView.Adapter<OperatorsAdapter.ViewHolder> {

    private List<Fare_DTO> mDataSet;
    private Context context;

    public OperatorsAdapter(List<Fare_DTO> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @Override
    public OperatorsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view;
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_operator_info, parent, false);

        return new OperatorsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final OperatorsAdapter.ViewHolder holder, final int position) {
        holder.operatorTV.setText(mDataSet.get(position).getAgencyName());

        String infoUrl = mDataSet.get(position).getInfoUrl();
        // A null info URL is shown as empty underlined text instead of being passed to
        // SpannableString.
        SpannableString content = new SpannableString(infoUrl != null ? infoUrl : "");
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);

        holder.operatorUrlTV.setText(content);

        // The click looks the fare up again by position when tapped; when its info URL is null,
        // Uri.parse throws a NullPointerException and the expressos_url string resource is opened
        // instead.
        holder.bind(pos -> {
            String url = mDataSet.get(pos).getInfoUrl();
            try {
                Uri uri = Uri.parse(url);
            } catch (NullPointerException ne) {
                url = context.getResources().getString(R.string.expressos_url);
            }
            Utils.openUrl(url,-1,context);
        }, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView operatorTV;
        public TextView operatorUrlTV;


        public ViewHolder(View v) {
            super(v);
            operatorTV = v.findViewById(R.id.operatorTV);
            operatorUrlTV = v.findViewById(R.id.operatorUrlTV);
        }

        /**
         * Replaces any earlier click listener on the recycled row, so each tap reports the index
         * passed at the latest bind.
         */
        void bind(final ListItemClickListener listener, int index) {
            itemView.setOnClickListener(v -> listener.onClick(index));
        }
    }
}
