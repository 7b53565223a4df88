/*
 * Shows one row per street fee in a RecyclerView, each row holding a benefits text and a minimum
 * parking time text. onCreateViewHolder inflates the row and keeps the parent's context,
 * getItemCount follows the list length, and onBindViewHolder fills the two TextViews of the
 * ViewHolder from the fee at that position. A null text hides its view, so the row takes no space
 * for it. The constructor keeps the list by reference, so later changes to it appear once the
 * adapter is notified.
 */
package belnolor.belnolor.home.park;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.park.adapters.IntervalsAdapter;
import belnolor.belnolor.home.park.dto.StreetFee_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.TimeUtils;

public class StreetInfoAdapter extends RecyclerView.Adapter<StreetInfoAdapter.ViewHolder> {

    /**
     * Context of the RecyclerView, captured in onCreateViewHolder; it stays null until the first
     * row is created.
     */
    private Context context;
    private List<StreetFee_DTO> mDataSet;

    public StreetInfoAdapter(List<StreetFee_DTO> mDataSet) {
        this.mDataSet = mDataSet;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        int layout = R.layout.item_street_info;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ViewHolder(inflater.inflate(layout, parent, false));
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }

    /**
     * Recycled holders may keep the visibility set for an earlier row, so each branch sets
     * visibility whether it shows or hides the view.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        //Set Benefits Info
        if(mDataSet.get(position).getBenefitsInfo() != null) {
            holder.benefitsTV.setVisibility(View.VISIBLE);
            holder.benefitsTV.setText(mDataSet.get(position).getBenefitsInfo());
        } else {
            holder.benefitsTV.setVisibility(View.GONE);
        }
        //Set Minimum Info
        if(mDataSet.get(position).getMinParkingTime() != null) {
            holder.minimumTV.setVisibility(View.VISIBLE);
            holder.minimumTV.setText(mDataSet.get(position).getMinParkingTime());
        } else {
            holder.minimumTV.setVisibility(View.GONE);
        }
    }

    /**
     * Turns a fee's intervals into two index-aligned string lists, price and end time, and hands
     * them to IntervalsAdapter instances on the two given lists. An interval whose to value is 0
     * gets firstItem as its time label instead of a formatted time.
     */
    private void setAdapters(RecyclerView timeRV, RecyclerView priceRV, List<StreetFee_DTO.Interval_DTO> intervals, String firstItem) {
        List<String> timeList = new ArrayList<>();
        List<String> priceList = new ArrayList<>();

        for(StreetFee_DTO.Interval_DTO i : intervals) {
            // Amounts are in hundredths: 250 becomes 2.50, formatted as euros.
            priceList.add(CurrencyUtils.setCurrency("EUR").format(i.getAmount() / 100.0));

            if(i.getTo() != 0) {
                timeList.add(TimeUtils.getTimeForParkIntervals(i.getTo()));
            } else {
                timeList.add(firstItem);
            }

            // The adapters are created and set inside the loop, so after the last interval both
            // lists show every entry; an empty interval list sets no adapter.
            IntervalsAdapter intervalsTimeAdapter = new IntervalsAdapter(false,timeList);
            IntervalsAdapter intervalsPriceAdapter = new IntervalsAdapter(true,priceList);
            timeRV.setAdapter(intervalsTimeAdapter);
            priceRV.setAdapter(intervalsPriceAdapter);
        }

    }


    /**
     * Keeps the two TextViews found once per inflated row, so binding does not search the view
     * tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView benefitsTV;
        public TextView minimumTV;


        public ViewHolder(View v) {
            super(v);
            benefitsTV = (TextView) v.findViewById(R.id.benefitsTV);
            minimumTV = (TextView) v.findViewById(R.id.minimumTV);
        }

    }

}
