/*
 * Shows purchase history grouped by month. Each row has a month title and a nested list of that
 * month's fares, built with MonthFaresAdapter. A tap on a fare is passed up through
 * MonthFareListener as a month position and a fare position. changeDataSet swaps the whole list
 * and redraws every row.
 */
package belnolor.belnolor.travelCards.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.travelCards.dal.dto.HistoryMonth_DTO;

public class HistoryMonthsAdapter extends RecyclerView.Adapter<HistoryMonthsAdapter.ViewHolder> {
    private List<HistoryMonth_DTO> mDataSet;
    private Context mContext;
    private MonthFareListener monthFareListener;

    /**
     * Receives the month row's position and the fare's position inside that month's nested list.
     */
    public interface MonthFareListener {
        void onClick(int monthPosition, int farePosition);
    }

    public HistoryMonthsAdapter(List<HistoryMonth_DTO> months, MonthFareListener monthFareListener) {
        mDataSet = months;
        this.monthFareListener = monthFareListener;
    }

    /**
     * Replaces the list reference and redraws all rows, with no per-item change detection.
     */
    public void changeDataSet(List<HistoryMonth_DTO> mDataSet) {
        this.mDataSet = mDataSet;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView monthTV;
        public RecyclerView faresRV;
        public ConstraintLayout mainLayout;

        public ViewHolder(View v) {
            super(v);
            monthTV = v.findViewById(R.id.monthTV);
            faresRV = v.findViewById(R.id.faresRV);
            mainLayout = itemView.findViewById(R.id.mainLayout);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Kept for the nested layout manager, the divider and the drawable that onBindViewHolder
        // creates.
        mContext = parent.getContext();
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_history_month, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final HistoryMonth_DTO historyMonth_dto = mDataSet.get(position);

        // Short month name and year in the default locale. The formatter uses the month date's own
        // time zone, so a date near a month boundary is shown in the month that zone places it in.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone(historyMonth_dto.getMonthDate().getTimezone()));
        holder.monthTV.setText(sdf.format(historyMonth_dto.getMonthDate().getDateWithTz()));

        // A new nested adapter is built on every bind. Its fare-position callback is combined with
        // this row's position before it reaches monthFareListener.
        MonthFaresAdapter monthFaresAdapter = new MonthFaresAdapter(historyMonth_dto.getPassFares(), farePosition -> monthFareListener.onClick(position, farePosition));
        holder.faresRV.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        holder.faresRV.setHasFixedSize(true);
        holder.faresRV.setItemAnimator(new DefaultItemAnimator());
        // Holders are recycled, so the divider is added only the first time. Without this check,
        // every rebind would stack another divider on the same nested list.
        if (holder.faresRV.getItemDecorationCount() == 0) {
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mContext,
                    DividerItemDecoration.VERTICAL);
            Drawable horizontalDivider = ContextCompat.getDrawable(mContext,
                    R.drawable.shape_stops_crowd_divider);
            dividerItemDecoration.setDrawable(horizontalDivider);
            holder.faresRV.addItemDecoration(dividerItemDecoration);
        }

        holder.faresRV.setAdapter(monthFaresAdapter);

        // A DTO that is not visible keeps its place in the list, but its row is collapsed with
        // GONE.
        holder.mainLayout.setVisibility(historyMonth_dto.isVisible() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


}
