/*
 * Shows each street fee as a row with two nested vertical lists side by side: interval end times
 * and interval prices. onBindViewHolder gives both nested RecyclerViews a layout manager, then
 * calls setAdapters, which turns the fee's intervals into two index-aligned string lists and wraps
 * each in an IntervalsAdapter. A null entry in the data list hides both nested lists instead of
 * failing. The layout managers are built with the context captured in onCreateViewHolder.
 */
package belnolor.belnolor.home.park;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.park.adapters.IntervalsAdapter;
import belnolor.belnolor.home.park.dto.StreetFee_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.TimeUtils;

public class StreetPriceInfoAdapter extends RecyclerView.Adapter<StreetPriceInfoAdapter.ViewHolder> {

    /**
     * Set in onCreateViewHolder; onBindViewHolder can rely on it because RecyclerView creates a
     * holder before binding it.
     */
    private Context context;
    private List<StreetFee_DTO> mDataSet;


    public StreetPriceInfoAdapter(List<StreetFee_DTO> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        int layout = R.layout.item_street_price_info;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Null entries are allowed in the list. Visibility is restored here because a recycled
        // holder may have been hidden for a null row.
        if(mDataSet.get(position) != null) {
            holder.intervalsTimeRV.setVisibility(View.VISIBLE);
            holder.intervalsPriceRV.setVisibility(View.VISIBLE);
            holder.intervalsTimeRV.setHasFixedSize(true);
            // Each bind replaces the layout manager, and setAdapters replaces the adapter, so
            // nothing from the holder's previous row carries over.
            holder.intervalsTimeRV.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

            holder.intervalsPriceRV.setHasFixedSize(true);
            holder.intervalsPriceRV.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

            setAdapters(holder.intervalsTimeRV, holder.intervalsPriceRV, mDataSet.get(position));
        } else {
            holder.intervalsTimeRV.setVisibility(View.GONE);
            holder.intervalsPriceRV.setVisibility(View.GONE);
        }
    }

    /**
     * Walks the intervals once, so index i of timeList and priceList describes the same interval
     * and the two nested lists line up row by row. Where an interval's to value is 0, the fee's
     * name replaces the time: to values 30 and 0 give a formatted time, then the name.
     */
    private void setAdapters(RecyclerView timeRV, RecyclerView priceRV, StreetFee_DTO streetFee) {
        List<String> timeList = new ArrayList<>();
        List<String> priceList = new ArrayList<>();

        for(StreetFee_DTO.Interval_DTO i : streetFee.getIntervals()) {
            // Amount is in hundredths: 150 is shown as 1.50 in euro format.
            priceList.add(CurrencyUtils.setCurrency("EUR").format(i.getAmount() / 100.0));

            if(i.getTo() != 0) {
                timeList.add(TimeUtils.getTimeForParkIntervals(i.getTo()));
            } else {
                timeList.add(streetFee.getName());
            }
        }

        // false selects the time row layout and true the price row layout in IntervalsAdapter.
        IntervalsAdapter intervalsTimeAdapter = new IntervalsAdapter(false,timeList);
        IntervalsAdapter intervalsPriceAdapter = new IntervalsAdapter(true,priceList);
        timeRV.setAdapter(intervalsTimeAdapter);
        priceRV.setAdapter(intervalsPriceAdapter);

    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public RecyclerView intervalsTimeRV;
        public RecyclerView intervalsPriceRV;



        public ViewHolder(View v) {
            super(v);
            intervalsTimeRV = (RecyclerView) v.findViewById(R.id.intervalsTimeRV);
            intervalsPriceRV = (RecyclerView) v.findViewById(R.id.intervalsPriceRV);
        }

    }
}
