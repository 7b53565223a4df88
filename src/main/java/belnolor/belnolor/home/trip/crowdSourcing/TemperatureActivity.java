/*
 * Collects a temperature report (cold, good or hot) for one leg of the route held in the shared
 * RouteViewModel and returns it as JSON in the result Intent. onCreate reads the report kind and
 * leg index from the launching Intent and looks up that leg. For any kind other than ONBOARD, it
 * builds a collapsible stop list (departure, intermediate used stops, arrival) and preselects the
 * stop named by the "nearestStop" extra. Radio clicks toggle indexSelected, which shows or hides
 * the submit button, and submit() packs route, leg, agency, optional stop and the chosen option
 * into JSON before finishing. The close menu item finishes with a "close" flag, while home and
 * back finish without setting result data.
 */
package belnolor.belnolor.home.trip.crowdSourcing;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.trip.crowdSourcing.adapters.StopsAdapter;
import belnolor.belnolor.home.trip.crowdSourcing.dtos.Stop_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class TemperatureActivity extends PickActivity {

    /**
     * Index into TemperatureOptions.values(), matching the cold, good and hot buttons as 0, 1 and
     * 2; -1 means nothing is chosen and keeps the submit button hidden.
     */
    private int indexSelected = -1;

    private CrowdSourcingType.MainType mainType;

    private Route_DTO route;
    private int legIndex = -1;

    /**
     * Position in stopDtos; stays 0, the departure stop, when "nearestStop" is absent or matches
     * no stop.
     */
    private int selectedStopIndex = 0;
    private StopsAdapter stopsAdapter;
    /**
     * Only built when mainType is not ONBOARD, so it is null for onboard reports; submit() reads
     * it only for STATION.
     */
    private List<Stop_DTO> stopDtos;
    private NestedScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_temperature_onboard);

        final View rootView = findViewById(R.id.rootLayout);

        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);

        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel routeViewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
        route = routeViewModel.getRoute();

        // The extra is an enum ordinal, and a missing extra falls back to the first constant; an
        // ordinal outside the enum throws ArrayIndexOutOfBoundsException.
        mainType = CrowdSourcingType.MainType.values()[getIntent().getIntExtra("mainType", 0)];
        legIndex = getIntent().getIntExtra("legIndex", 0);

        // Requires the view model to already hold a route whose legs include legIndex.
        RouteLeg_DTO leg = route.getLegs().get(legIndex);

        TextView tempTV = findViewById(R.id.textTV);
        tempTV.setText(getString(CrowdSourcingType.MainType.ONBOARD == mainType ? R.string.ask_temperature_onboard : R.string.ask_temperature_station));

        RadioGroup radioGroup = findViewById(R.id.radioGroup);

        TextView stationTitleTV = findViewById(R.id.stationTitleTV);
        LinearLayout stationLayout = findViewById(R.id.stationLayout);
        RecyclerView stationsRecyclerView = findViewById(R.id.stationsRV);
        scrollView = findViewById(R.id.scrollView);
        ImageView stationImageIV = findViewById(R.id.stationImageIV);
        TextView stationTV = findViewById(R.id.stationTV);
        ImageView arrowIV = findViewById(R.id.arrowIV);

        if (getIntent().hasExtra("nearestStop")) {
            String nearestStop = getIntent().getStringExtra("nearestStop");

            if (nearestStop.equals(leg.getRecommendedTransitDetails().getDepartureStop().getName())) {
                selectedStopIndex = 0;
            } else if (nearestStop.equals(leg.getRecommendedTransitDetails().getArrivalStop().getName())) {
                // stopDtos positions line up with usedStops indices, so the arrival stop sits at
                // usedStops.size() - 1; for example, 5 used stops give departure, 3 intermediates
                // and arrival, with arrival at 4. With no used stops, stopDtos holds only
                // departure and arrival, so 1 is the arrival.
                selectedStopIndex = (leg.getRecommendedTransitDetails().getUsedStops().size() > 0) ? leg.getRecommendedTransitDetails().getUsedStops().size() - 1 : 1;
            } else {
                // Matches raw used-stop names, while the list shows them through
                // Utils.getStringForTransitStop; with no match the index stays 0.
                for (int i = 0; i < leg.getRecommendedTransitDetails().getUsedStops().size(); i++) {
                    if (nearestStop.equals(leg.getRecommendedTransitDetails().getUsedStops().get(i).getName())) {
                        selectedStopIndex = i;
                        break;
                    }
                }
            }
        }

        if (CrowdSourcingType.MainType.ONBOARD != mainType) {
            stationLayout.setVisibility(View.VISIBLE);
            stationTitleTV.setVisibility(View.VISIBLE);
            stationImageIV.setVisibility(View.VISIBLE);
            stationTV.setVisibility(View.VISIBLE);
            arrowIV.setVisibility(View.VISIBLE);

            stopDtos = new ArrayList<>();

            stopDtos.add(new Stop_DTO(leg.getRecommendedTransitDetails().getDepartureStop().getName(), selectedStopIndex == 0, R.mipmap.ic_crowd_start_station, leg.getRecommendedTransitDetails().getDepartureStop().getIdentifier()));

            // Skips the first and last used-stop indices, which the departure and arrival entries
            // fill, so entry i here is usedStops index i.
            for (int i = 1; i < leg.getRecommendedTransitDetails().getUsedStops().size() - 1; i++) {
                stopDtos.add(new Stop_DTO(Utils.getStringForTransitStop(leg.getRecommendedTransitDetails().getUsedStops().get(i).getName()), selectedStopIndex == i, -1, leg.getRecommendedTransitDetails().getUsedStops().get(i).getIdentifier()));
            }

            stopDtos.add(new Stop_DTO(leg.getRecommendedTransitDetails().getArrivalStop().getName(), selectedStopIndex == leg.getRecommendedTransitDetails().getUsedStops().size() - 1, R.mipmap.pin_fill_green, leg.getRecommendedTransitDetails().getArrivalStop().getIdentifier()));

            stationTV.setText(stopDtos.get(selectedStopIndex).getName());

            // An image id of -1 marks a stop without an icon; only the departure and arrival
            // entries carry one.
            if (stopDtos.get(selectedStopIndex).getImageId() != -1) {
                stationImageIV.setVisibility(View.VISIBLE);
                stationImageIV.setImageResource(stopDtos.get(selectedStopIndex).getImageId());
            } else {
                stationImageIV.setVisibility(View.GONE);
            }

            stationLayout.setOnClickListener(view -> {
                // Picks the arrow from the visibility before the next line flips it, so an open
                // list shows the down arrow once it collapses.
                arrowIV.setImageResource((stationsRecyclerView.getVisibility() == View.VISIBLE) ? R.mipmap.arrow_down_eva_purple : R.mipmap.arrow_up_eva_purple);
                stationsRecyclerView.setVisibility((stationsRecyclerView.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
            });

            // The callback receives the clicked position; it updates the header, collapses the
            // list and moves the selection flag.
            stopsAdapter = new StopsAdapter(stopDtos, itemClicked -> {
                stationTV.setText(stopDtos.get(itemClicked).getName());

                if (stopDtos.get(itemClicked).getImageId() != -1) {
                    stationImageIV.setVisibility(View.VISIBLE);
                    stationImageIV.setImageResource(stopDtos.get(itemClicked).getImageId());
                } else {
                    stationImageIV.setVisibility(View.GONE);
                }

                stationsRecyclerView.setVisibility(View.GONE);
                arrowIV.setImageResource(R.mipmap.arrow_down_eva_purple);

                // Clears the old flag before setting the new one so exactly one entry stays
                // selected, including when the same entry is clicked again.
                stopDtos.get(selectedStopIndex).setSelected(false);
                stopDtos.get(itemClicked).setSelected(true);

                selectedStopIndex = itemClicked;

                stopsAdapter.notifyDataSetChanged();
            });

            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);

            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.shape_stops_crowd_divider));

            stationsRecyclerView.setLayoutManager(linearLayoutManager);
            stationsRecyclerView.setHasFixedSize(true);
            stationsRecyclerView.addItemDecoration(dividerItemDecoration);
            stationsRecyclerView.setAdapter(stopsAdapter);
        } else {
            stationLayout.setVisibility(View.GONE);
            stationTitleTV.setVisibility(View.GONE);
            stationsRecyclerView.setVisibility(View.GONE);
            stationImageIV.setVisibility(View.GONE);
            stationTV.setVisibility(View.GONE);
            arrowIV.setVisibility(View.GONE);
        }

        final SolidButton button = findViewById(R.id.submitTV);
        button.setButton(R.string.submit, SolidButton.TextSize.LARGE);

        button.setOnClickListener(view -> {
            submit();
        });

        // indexSelected is still -1 here, so the button starts hidden until an option is picked.
        button.setVisibility(indexSelected == -1 ? View.GONE : View.VISIBLE);

        // Clicking the already chosen option deselects it; for example, tapping cold twice sets 0
        // and then -1.
        View.OnClickListener listener = view -> {
            switch (view.getId()) {
                case R.id.coldRB:
                    if (indexSelected == 0) {
                        indexSelected = -1;
                    } else {
                        indexSelected = 0;
                    }
                    break;
                case R.id.goodRB:
                    if (indexSelected == 1) {
                        indexSelected = -1;
                    } else {
                        indexSelected = 1;
                    }
                    break;
                case R.id.hotRB:
                    if (indexSelected == 2) {
                        indexSelected = -1;
                    } else {
                        indexSelected = 2;
                    }
                    break;
                default:
                    indexSelected = -1;
                    break;
            }

            if (indexSelected == -1) {
                // RadioGroup does not uncheck a button on a repeat click, so the visual check is
                // cleared by hand when the selection is dropped.
                radioGroup.clearCheck();
            }

            if (indexSelected != -1) {
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.GONE);
            }

            // The short delay lets the layout settle after the button's visibility change before
            // scrolling to the bottom.
            scrollView.postDelayed(() -> scrollView.smoothScrollTo(0, scrollView.getHeight()), 100);
        };

        RadioButton coldRB = findViewById(R.id.coldRB);
        // Labels come from TemperatureOptions in ordinal order, which is the same order
        // indexSelected uses when submit() reads the option back.
        coldRB.setText(CrowdSourcingType.TemperatureOptions.values()[0].getText(this));
        RadioButton goodRB = findViewById(R.id.goodRB);
        goodRB.setText(CrowdSourcingType.TemperatureOptions.values()[1].getText(this));
        RadioButton hotRB = findViewById(R.id.hotRB);
        hotRB.setText(CrowdSourcingType.TemperatureOptions.values()[2].getText(this));

        coldRB.setOnClickListener(listener);
        goodRB.setOnClickListener(listener);
        hotRB.setOnClickListener(listener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.close_menu_eva, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_close:
                // Sets a "close" extra with RESULT_OK so the caller can tell an explicit close
                // apart from a submitted report.
                Intent intent = new Intent();
                intent.putExtra("close", true);
                setResult(RESULT_OK, intent);
                finish();

                //close activity with animation
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case android.R.id.home:
                finish();
                //close activity with animation
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reached only through the submit button, which is visible only while indexSelected is not -1,
     * so the option lookup below has a valid index.
     */
    private void submit() {
        final JSONObject object = new JSONObject();

        try {
            RouteTransitDetails_DTO details = route.getLegs().get(legIndex).getRecommendedTransitDetails();
            object.put("tripId", route.getUserTripId());
            object.put("legIndex", legIndex);
            // Uses the first agency of the leg's line; a line with no agencies throws here rather
            // than a JSONException.
            object.put("agencyId", details.getLine().getAgencies().get(0).getId());

            // Only STATION reports attach the stop, even though the stop picker is shown for every
            // non-ONBOARD kind.
            if (CrowdSourcingType.MainType.STATION == mainType) {
                object.put("stop", stopDtos.get(selectedStopIndex).getJSONObject());
            }

            object.put("type", CrowdSourcingType.Type.TEMPERATURE.toString());
            // Anonymous JSONArray subclass whose initializer adds the single chosen option name.
            object.put("issues", new JSONArray() {{
                put(CrowdSourcingType.TemperatureOptions.values()[indexSelected].toString());
            }});

            Intent data = new Intent() {{
                putExtra("object", object.toString());
            }};
            setResult(RESULT_OK, data);

            finish();

            //close activity with animation
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Back finishes without result data, with the same slide animation as the other exits.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        //close activity with animation
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
