/*
 * Shows a street's parking fees from intent extras: the street name and a list of StreetFee_DTO.
 * The first list entry fills the hour and price lists and the benefits, minimum-time and schedule
 * texts. Any further entries fill two more lists with their names and prices. Without the fee
 * extra only the name is shown, and the close icon in the toolbar finishes the activity.
 */
package belnolor.belnolor.home.park;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.park.adapters.IntervalsAdapter;
import belnolor.belnolor.home.park.dto.StreetFee_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.UiUtils;

public class StreetInfoActivity extends PickActivity {

    /**
     * Filled from STREET_FEE_KEY; index 0 drives the main lists and texts, and later entries go to
     * the area lists.
     */
    private ArrayList<StreetFee_DTO> streetFee;
    private String streetName;

    public static String STREET_NAME_KEY = "streetName";
    public static String STREET_FEE_KEY = "streetFee";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_street_info);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }


        // Both extras are optional; a missing one stays null, and its part of the screen is left
        // as the layout defines it.
        if (null != getIntent().getExtras()) {
            streetFee = getIntent().getParcelableArrayListExtra(STREET_FEE_KEY);
            streetName = getIntent().getStringExtra(STREET_NAME_KEY);
        }

        TextView streetNameTV = findViewById(R.id.streetNameTV);
        if (streetName != null) {
            streetNameTV.setText(streetName);
        }
        if (streetFee != null) {
            RecyclerView hourRecyclerView = findViewById(R.id.intervalsTimeRV);
            hourRecyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            hourRecyclerView.setLayoutManager(mLayoutManager);

            RecyclerView priceRecyclerView = findViewById(R.id.intervalsPriceRV);
            priceRecyclerView.setHasFixedSize(true);
            RecyclerView.LayoutManager priceLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            priceRecyclerView.setLayoutManager(priceLayoutManager);

            setAdapters(hourRecyclerView, priceRecyclerView);

            TextView benefitsTV = findViewById(R.id.benefitsTV);
            // Each optional text of the first fee is shown only when present; GONE also removes
            // the space the view takes.
            if (streetFee.get(0).getBenefitsInfo() != null) {
                benefitsTV.setVisibility(View.VISIBLE);
                benefitsTV.setText(streetFee.get(0).getBenefitsInfo());
            } else {
                benefitsTV.setVisibility(View.GONE);
            }

            TextView minimumTV = findViewById(R.id.minimumTV);
            if (streetFee.get(0).getMinParkingTime() != null) {
                minimumTV.setVisibility(View.VISIBLE);
                minimumTV.setText(streetFee.get(0).getMinParkingTime());
            } else {
                minimumTV.setVisibility(View.GONE);
            }

            TextView scheduleTV = findViewById(R.id.scheduleTV);
            // When a schedule exists, the view keeps the visibility the layout gives it.
            if (streetFee.get(0) != null && streetFee.get(0).getSchedule() != null) {
                scheduleTV.setText(streetFee.get(0).getSchedule());
            } else {
                scheduleTV.setVisibility(View.GONE);
            }

            // Example: three fees give a two-entry list over indexes 1 and 2, shared by the area
            // list and the area price list; a single fee leaves both lists without an adapter.
            if (streetFee.size() > 1) {
                // subList returns a view backed by streetFee, not a copy.
                List<StreetFee_DTO> streetAreaInfo = streetFee.subList(1, streetFee.size());
                RecyclerView streetRecyclerView = findViewById(R.id.streetRV);
                streetRecyclerView.setHasFixedSize(true);
                RecyclerView.LayoutManager streetLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                streetRecyclerView.setLayoutManager(streetLayoutManager);
                StreetInfoAdapter streetAdapter = new StreetInfoAdapter(streetAreaInfo);
                streetRecyclerView.setAdapter(streetAdapter);

                List<StreetFee_DTO.DisplayInterval> displayIntervals = new ArrayList<>();
                for(StreetFee_DTO fee : streetFee){
                    for(StreetFee_DTO.Interval_DTO interval : fee.getIntervals()){
                        displayIntervals.add(new StreetFee_DTO.DisplayInterval(interval, fee.getName()));
                    }
                }

                RecyclerView streetPricesRecyclerView = findViewById(R.id.priceRV);
                streetPricesRecyclerView.setHasFixedSize(true);
                RecyclerView.LayoutManager streetPriceLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
                streetPricesRecyclerView.setLayoutManager(streetPriceLayoutManager);
                StreetPriceInfoAdapter streetPricesAdapter = new StreetPriceInfoAdapter(streetAreaInfo);
                streetPricesRecyclerView.setAdapter(streetPricesAdapter);
            }
        }
    }

    /**
     * Builds two parallel lists for the first fee, one end time and one price per interval, and
     * shows them in the two RecyclerViews. Adapters are recreated on each pass, and the last pair
     * holds every interval; a fee with no intervals gets no adapter.
     */
    private void setAdapters(RecyclerView hourRecyclerView, RecyclerView priceRecyclerView) {
        List<String> intervals = new ArrayList<>();
        List<String> prices = new ArrayList<>();
        IntervalsAdapter hourAdapter;
        IntervalsAdapter priceAdapter;
        for (StreetFee_DTO.Interval_DTO interval : streetFee.get(0).getIntervals()) {
            // Amounts are read as cents: 150 becomes 1.5 and is formatted as a euro amount.
            prices.add(CurrencyUtils.setCurrency("EUR").format(interval.getAmount() / 100d));
            intervals.add(TimeUtils.getTimeForParkIntervals(interval.getTo()));
            hourAdapter = new IntervalsAdapter(false, intervals);
            priceAdapter = new IntervalsAdapter(true, prices);

            hourRecyclerView.setAdapter(hourAdapter);
            priceRecyclerView.setAdapter(priceAdapter);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up button, shown with the close icon, finishes the activity.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
