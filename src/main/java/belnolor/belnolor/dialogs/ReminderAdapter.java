package belnolor.belnolor.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import belnolor.belnolor.R;

/**
 * Shows each integer as text in its own row and reports clicks with the row's position.
 */
public class ReminderAdapter extends RecyclerView.Adapter<ReminderAdapter.ViewHolder> {
    private List<Integer> mDataSet;
    private ReminderClickListener mListener;
    private Context mContext;

    public ReminderAdapter(List<Integer> myDataset, ReminderClickListener listener) {
        mDataSet = myDataset;
        mListener = listener;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ReminderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext=parent.getContext();
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_slider_reminder, parent, false);
        return new ReminderAdapter.ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.reminderTV.setText(String.valueOf(mDataSet.get(position)));
        // The click listener is replaced on every bind, so a recycled holder reports its current
        // position and not an old one.
        holder.bind(mListener,position);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataSet.size();
    }




    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView  reminderTV;

        public ViewHolder(View itemView) {
            super(itemView);
            reminderTV = (TextView) (itemView.findViewById(R.id.reminderTV));

        }
        public void bind(final  ReminderClickListener listener, int position) {
            // The position is captured at bind time. The listener must be non-null, since it is
            // called without a check.
            itemView.setOnClickListener(view -> listener.onClick(view,position));
        }

    }
    public interface ReminderClickListener{
        /**
         *
         * @param view the view that was clicked
         * @param position the position of the item within the adapter's data set
         */
        void onClick(View view, int position);
    }
}
