/*
 * Lists reminder offsets as one-line rows. A nonzero value is turned into text by
 * TimeUtils.getTimeStringNormal and followed by the localised "before" word, while 0 shows the
 * localised "never" string. Taps report the row position to a ListItemClickListener.
 */
package belnolor.belnolor.profile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.listeners.ListItemClickListener;
import belnolor.belnolor.utils.TimeUtils;

public class RemindersAdapter extends RecyclerView.Adapter<RemindersAdapter.ViewHolder> {

    /**
     * Each entry is unboxed when it is compared with 0, so a null entry would throw
     * NullPointerException during binding.
     */
    private List<Long> mDataSet;
    private Context mContext;
    private ListItemClickListener mListener;

    public RemindersAdapter(List<Long> dataSet, ListItemClickListener listItemClickListener) {
        mDataSet = dataSet;
        mListener = listItemClickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Binding reads this Context for its strings, so it must be set here before any row is
        // bound.
        mContext = parent.getContext();
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_list_simple, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Zero is the only value treated specially. Any other value, including a negative one, is
        // passed to TimeUtils unchanged.
        String text = (mDataSet.get(position) != 0) ? String.format("%s %s", TimeUtils.getTimeStringNormal(mDataSet.get(position)), mContext.getString(R.string.before)) : mContext.getString(R.string.never);
        holder.descTV.setText(text);

        holder.bind(mListener, position);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView descTV;

        public ViewHolder(View itemView) {
            super(itemView);

            descTV = itemView.findViewById(R.id.descTV);
        }

        public void bind(final ListItemClickListener listener, int position) {
            itemView.setOnClickListener(v -> listener.onClick(position));
        }
    }
}
