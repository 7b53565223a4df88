/*
 * Shows a list of notifications, each bound to an icon, title, body and a date text built from its
 * timestamp in the device's time zone. Clicks and swipe dismissals both go to
 * NotificationsListener by position. On dismissal the adapter also removes the entry from the list
 * it was constructed with, so the caller's list shrinks too.
 */
package belnolor.belnolor.home.navigation.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.home.navigation.dtos.NotificationDTO;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.helper_recyclerView.ItemTouchHelperListener;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.ViewHolder> implements ItemTouchHelperListener  {
    private Context context;

    private List<NotificationDTO> mDataSet;
    private NotificationsListener mListener;

    public NotificationsAdapter(List<NotificationDTO> data, NotificationsListener listener) {
        this.mDataSet = data;
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();

        return new ViewHolder(LayoutInflater.from(parent.getContext()).
                inflate(R.layout.item_notification, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {
        NotificationDTO data = mDataSet.get(position);

        viewHolder.iconIV.setImageResource(data.getImageResource());
        viewHolder.titleTV.setText(data.getTitle());
        viewHolder.msgTV.setText(data.getBody());

        // The timestamp is placed in a Calendar in the default zone so TimeUtils receives it as
        // local time.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(data.getTimeInMillis());

        viewHolder.dateTV.setText(TimeUtils.getDateForNotificationCenter(calendar, context));

        viewHolder.bind(mListener, position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        if(mDataSet != null) {
            return mDataSet.size();
        }else {
            return 0;
        }
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Returning false reports the move as not handled, so rows keep their order.
        return false;
    }

    @Override
    public void onItemDismiss(final int position) {
        // The listener is told first, while the entry is still in the list, so it can still read
        // the item at that position.
        mListener.onDismiss(position);
        mDataSet.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one shift up while their click lambdas still hold old positions;
        // rebinding from this position onward refreshes those indices.
        notifyItemRangeChanged(position, getItemCount());
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconIV;
        public TextView titleTV;
        public TextView msgTV;

        public TextView dateTV;

        public ViewHolder(View v) {
            super(v);
            iconIV = (ImageView) v.findViewById(R.id.iconIV);
            titleTV = (TextView) v.findViewById(R.id.titleTV);
            msgTV = (TextView) v.findViewById(R.id.msgTV);
            dateTV = (TextView) v.findViewById(R.id.dateTV);
        }

        void bind(final NotificationsListener notificationListener, final int position){
            itemView.setOnClickListener(view -> notificationListener.onClick(position));
        }
    }

    public interface NotificationsListener{
        void onClick(int position);
        void onDismiss(int position);
    }

}
