/*
 * Shows the full details of one credit passed in as a JSON string extra, filling the layout once
 * in onCreate and showing or hiding rows based on the credit's data. The string is decoded into a
 * Credit_DTO. Name, formatted price, first agency, fare description, transport means, trip count,
 * transfer flag and expiry are then written to fixed views. Origin-destination credits also get a
 * vertical list of stop pairs, and every other type hides that section. Leaving through the
 * toolbar arrow or back plays a slide that reverses the one used to open the screen.
 */
package belnolor.belnolor.home.navigation;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.adapters.RouteVehiclesAdapter_Old;
import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.travels.adapters.OriginDestinationAdapter;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class CreditDetailsActivity extends PickActivity {

    /**
     * Intent key under which callers put the credit as a JSON string; CreditsFragment.onClick
     * fills it from the credit's getJSONObject().
     */
    public static String CREDIT_EXTRA = "creditExtra";

    /**
     * Decoded once in onCreate and read by every view setup step after it.
     */
    private Credit_DTO credit;

    private TextView creditNameTV;
    private TextView priceTV;
    private TextView agencyTV;
    private TextView changesTV;
    private TextView changesValueTV;
    private TextView conditionsTV;
    private TextView conditionsValueTV;
    private TextView validTV;
    private TextView validValueTV;
    private TextView numOfTripsValueTV;

    private ConstraintLayout originDestLayout;
    private RecyclerView originDestRV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_credit_details);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View mainLayout = findViewById(R.id.rootLayout);

        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, mainLayout);

        //Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_left_arrow_purple);
        }

        if (getIntent().hasExtra(CREDIT_EXTRA)) {
            // Double-brace initialization: an anonymous Credit_DTO subclass whose instance
            // initializer calls decode on the parsed extra. A JSONException is only printed, and
            // the object keeps whatever state it had at that point.
            credit = new Credit_DTO() {{
                try {
                    decode(new JSONObject(getIntent().getStringExtra(CREDIT_EXTRA)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }};

        }

        this.creditNameTV = findViewById(R.id.creditNameTV);
        creditNameTV.setText(credit.getName());

        priceTV = findViewById(R.id.priceTV);
        NumberFormat formatForTest = CurrencyUtils.setCurrency(credit.getCurrency());
        // The price is divided by 100.0 before formatting, so a stored 1250 shows as 12.50 in the
        // number format chosen for the credit's currency.
        priceTV.setText(formatForTest.format(credit.getPrice() / 100.0));

        agencyTV = findViewById(R.id.agencyTV);
        // Only the first agency is shown; with an empty list the view keeps its layout text.
        if (!credit.getAgencies().isEmpty())
            agencyTV.setText(credit.getAgencies().get(0));

        TextView ticketDescTV = findViewById(R.id.ticketDescTV);
        Log.d("FARE DESC", credit.getFareDescription());
        ticketDescTV.setText(credit.getFareDescription());

        // The means are shown in a horizontal list only when present; otherwise the list gets no
        // adapter.
        if (credit.getMeans() != null) {
            RecyclerView meansRV = findViewById(R.id.meansRV);
            RouteVehiclesAdapter_Old meansAdapter = new RouteVehiclesAdapter_Old(credit.getMeans(), true);
            meansRV.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL,false));
            meansRV.setAdapter((meansAdapter));
        }


        numOfTripsValueTV = findViewById(R.id.numOfTripsValueTV);
        // Zero trips means no limit, so 0 shows the unlimited string and 5 shows "5".
        numOfTripsValueTV.setText(credit.getNumTrips() == 0 ? getString(R.string.unlimited) : String.valueOf(credit.getNumTrips()));

        changesTV = findViewById(R.id.changesTV);
        changesValueTV = findViewById(R.id.changesValueTV);
        changesValueTV.setText(credit.isAllowsTransfers() ? R.string.yes : R.string.no);

        conditionsTV = findViewById(R.id.conditionsTV);
        conditionsValueTV = findViewById(R.id.conditionsValueTV);
        validTV = findViewById(R.id.validTV);
        validValueTV = findViewById(R.id.validValueTV);
        // The conditions and validity rows all start hidden. Only the validity pair is shown
        // again, and only when an expiry date exists.
        conditionsValueTV.setVisibility(View.GONE);
        conditionsTV.setVisibility(View.GONE);
        validValueTV.setVisibility(View.GONE);
        validTV.setVisibility(View.GONE);
        if (credit.getValidTo() != null) {
            validValueTV.setVisibility(View.VISIBLE);
            validTV.setVisibility(View.VISIBLE);
            // The expiry is shown as day, abbreviated month, year and 24-hour time, using the
            // device's current locale for month names.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, HH:mm", Utils.getCurrentLocale(this));
            String validTo = sdf.format(credit.getValidTo().getDateWithTz());
            validValueTV.setText(validTo);
        }

        originDestLayout = findViewById(R.id.originDestLayout);
        originDestRV = findViewById(R.id.originDesRV);
        LinearLayoutManager llm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        originDestRV.setLayoutManager(llm);

        // Origin-destination credits list their stop pairs and hide conditions and validity again,
        // which overrides any expiry row set above. Every other type hides the whole
        // origin-destination section.
        if (credit.getType() == Credit_DTO.FareType.ORIGIN_DESTINATION) {

            OriginDestinationAdapter adapter = new OriginDestinationAdapter(credit.getStopsPairs());
            originDestRV.setAdapter(adapter);

            // if origin destination then remove conditions & valid until

            conditionsTV.setVisibility(View.GONE);
            conditionsValueTV.setVisibility(View.GONE);
            validTV.setVisibility(View.GONE);
            validValueTV.setVisibility(View.GONE);
        } else {
            originDestLayout.setVisibility(View.GONE);
        }


    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the screen with the reverse of the slide used when
        // CreditsFragment opened it; other items go to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Applies the same reverse slide to the system back button, after the activity starts
        // finishing.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
