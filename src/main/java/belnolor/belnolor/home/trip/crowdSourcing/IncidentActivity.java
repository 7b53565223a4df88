/*
 * Collects an incident report (security, crash or medical) for one leg of the route held by the
 * shared RouteViewModel, and returns it as a JSON string to the calling screen. onCreate reads the
 * report type and leg index from the intent and works out which stop to preselect. For reports
 * that are not onboard, it also fills a collapsible stop picker from the leg's stops. Choosing an
 * incident option reveals the comment field and the submit button. Submit then builds the JSON
 * from the route, the chosen option, the selected stop and the comment. The close menu action
 * returns a close flag instead.
 */
package belnolor.belnolor.home.trip.crowdSourcing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class IncidentActivity extends PickActivity {

    private CrowdSourcingType.MainType mainType;
    private Route_DTO route;
    /**
     * indexSelected is the chosen option's position in IncidentOptions, from 0 to 2, or -1 for
     * none; legIndex picks the route leg being reported on.
     */
    private int indexSelected = -1, legIndex = -1;
    private TextView commentTV;

    private List<Stop_DTO> stopDtos;
    private StopsAdapter stopsAdapter;
    /**
     * Position in stopDtos of the current stop; it starts at the departure stop.
     */
    private int selectedStopIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_crowd_incident);
        final View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);

        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel viewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
        // The route comes from the shared RouteViewModel instance rather than from the intent, so
        // it must be set before this screen opens.
        this.route = viewModel.getRoute();

        // The mainType extra is a MainType ordinal. When it is absent the type falls back to
        // ordinal 0, and a missing legIndex falls back to the first leg.
        mainType = CrowdSourcingType.MainType.values()[getIntent().getIntExtra("mainType", 0)];
        legIndex = getIntent().getIntExtra("legIndex", 0);
        RouteLeg_DTO leg = route.getLegs().get(legIndex);

        TextView textTV = findViewById(R.id.textTV);
        textTV.setText(getString(mainType == CrowdSourcingType.MainType.ONBOARD ? R.string.crowd_incident_onboard_msg : R.string.crowd_incident_onstation_msg));

        final RadioGroup radioGroup = findViewById(R.id.radioGroup);

        TextView stationTitleTV = findViewById(R.id.stationTitleTV);
        RecyclerView stationsRV = findViewById(R.id.stationsRV);
        ImageView stationImageIV = findViewById(R.id.stationImageIV);
        TextView stationTV = findViewById(R.id.stationTV);
        ImageView arrowIV = findViewById(R.id.arrowIV);
        LinearLayout stationLayout = findViewById(R.id.stationLayout);
        NestedScrollView scrollView = findViewById(R.id.scrollView);

        final TextView tellMoreTV = findViewById(R.id.tellMoreTV);
        commentTV = findViewById(R.id.commentTV);

        tellMoreTV.setVisibility(View.GONE);
        commentTV.setVisibility(View.GONE);

        commentTV.setHint(mainType == CrowdSourcingType.MainType.ONBOARD ? R.string.crowd_tellmore_incident_onboard : R.string.crowd_tellmore_incident_station);

        // Preselects the stop named by the nearestStop extra. The departure stop maps to 0, and
        // the arrival stop maps to the last usedStops index, or 1 if usedStops is empty. Any other
        // name maps to its first match in usedStops, and with no match the index stays 0.
        if(getIntent().hasExtra("nearestStop")) {

            String nearestStopN = getIntent().getStringExtra("nearestStop");

            if(nearestStopN.equals(leg.getRecommendedTransitDetails().getDepartureStop().getName())) {
                selectedStopIndex = 0;
            } else if(nearestStopN.equals(leg.getRecommendedTransitDetails().getArrivalStop().getName())) {
                selectedStopIndex = leg.getRecommendedTransitDetails().getUsedStops().size() > 0 ? leg.getRecommendedTransitDetails().getUsedStops().size() - 1 : 1;
            } else {
                for(int i=0; i<leg.getRecommendedTransitDetails().getUsedStops().size(); i++) {
                    if(nearestStopN.equals(leg.getRecommendedTransitDetails().getUsedStops().get(i).getName())) {
                        selectedStopIndex = i;
                        break;
                    }
                }
            }
        } 

        if (mainType != CrowdSourcingType.MainType.ONBOARD) {
            stationLayout.setVisibility(View.VISIBLE);
            stationTitleTV.setVisibility(View.VISIBLE);
            stationImageIV.setVisibility(View.VISIBLE);
            stationTV.setVisibility(View.VISIBLE);
            arrowIV.setVisibility(View.VISIBLE);

            stopDtos = new ArrayList<>();
            stopDtos.add(new Stop_DTO(leg.getRecommendedTransitDetails().getDepartureStop().getName(), selectedStopIndex == 0, R.mipmap.ic_crowd_start_station, leg.getRecommendedTransitDetails().getDepartureStop().getIdentifier()));
            // Only usedStops indices 1 to size-2 are added here, because the departure and arrival
            // entries stand for the first and last. This keeps stopDtos positions aligned with
            // usedStops positions. For example, five used stops give departure, three middle stops
            // and arrival, and the arrival is preselected when selectedStopIndex is 4.
            for (int j = 1; j < leg.getRecommendedTransitDetails().getUsedStops().size() - 1; j++) {
                stopDtos.add(new Stop_DTO(Utils.getStringForTransitStop(leg.getRecommendedTransitDetails().getUsedStops().get(j).getName()), selectedStopIndex == j, -1, leg.getRecommendedTransitDetails().getUsedStops().get(j).getIdentifier()));
            }
            stopDtos.add(new Stop_DTO(leg.getRecommendedTransitDetails().getArrivalStop().getName(), selectedStopIndex == leg.getRecommendedTransitDetails().getUsedStops().size() - 1, R.mipmap.pin_fill_green, leg.getRecommendedTransitDetails().getArrivalStop().getIdentifier()));

            // Shows the preselected stop in the collapsed picker; middle stops carry image id -1,
            // so they hide the icon.
            stationTV.setText(stopDtos.get(selectedStopIndex).getName());
            if (stopDtos.get(selectedStopIndex).getImageId() != -1) {
                stationImageIV.setVisibility(View.VISIBLE);
                stationImageIV.setImageResource(stopDtos.get(selectedStopIndex).getImageId());
            } else {
                stationImageIV.setVisibility(View.GONE);
            }

            // Tapping the header toggles the list. The arrow is chosen from the visibility before
            // the toggle, so a list that is open gets the down arrow as it closes.
            stationLayout.setOnClickListener(v -> {
                arrowIV.setImageResource(stationsRV.getVisibility() == View.VISIBLE ? R.mipmap.arrow_down_eva_purple : R.mipmap.arrow_up_eva_purple);
                stationsRV.setVisibility(stationsRV.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            });

            // The lambda parameter shadows the field, so this.selectedStopIndex still holds the
            // old choice. That row is unmarked before the new one is marked and stored, and only
            // then is the adapter refreshed.
            stopsAdapter = new StopsAdapter(stopDtos, selectedStopIndex -> {
                stationTV.setText(stopDtos.get(selectedStopIndex).getName());
                if (stopDtos.get(selectedStopIndex).getImageId() != -1) {
                    stationImageIV.setVisibility(View.VISIBLE);
                    stationImageIV.setImageResource(stopDtos.get(selectedStopIndex).getImageId());
                } else {
                    stationImageIV.setVisibility(View.GONE);
                }
                stationsRV.setVisibility(View.GONE);
                arrowIV.setImageResource(R.mipmap.arrow_down_eva_purple);
                stopDtos.get(this.selectedStopIndex).setSelected(false);
                stopDtos.get(selectedStopIndex).setSelected(true);
                this.selectedStopIndex = selectedStopIndex;
                stopsAdapter.notifyDataSetChanged();
            });

            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            DividerItemDecoration divider = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
            divider.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.shape_stops_crowd_divider));
            stationsRV.setLayoutManager(layoutManager);
            stationsRV.setHasFixedSize(true);
            stationsRV.addItemDecoration(divider);
            stationsRV.setAdapter(stopsAdapter);
        } else {
            stationLayout.setVisibility(View.GONE);
            stationTitleTV.setVisibility(View.GONE);
            stationsRV.setVisibility(View.GONE);
            stationImageIV.setVisibility(View.GONE);
            stationTV.setVisibility(View.GONE);
            arrowIV.setVisibility(View.GONE);
        }

        SolidButton submitTV = findViewById(R.id.submitTV);
        submitTV.setButton(R.string.submit, SolidButton.TextSize.LARGE);
        submitTV.setOnClickListener(v -> submit());
        // Hidden at start, since indexSelected begins at -1 and no incident option is chosen yet.
        submitTV.setVisibility(indexSelected == -1 ? View.GONE : View.VISIBLE);

        // Tapping the button that is already chosen deselects it: its index goes back to -1 and
        // the group is cleared, which a RadioGroup does not do by itself. For example, tapping
        // crash twice sets indexSelected to 1 and then to -1.
        View.OnClickListener onClickListener = v -> {
            switch (v.getId()) {
                case R.id.securityRB:
                    indexSelected = indexSelected == 0 ? -1 : 0;
                    break;
                case R.id.crashRB:
                    indexSelected = indexSelected == 1 ? -1 : 1;
                    break;
                case R.id.medicalRB:
                    indexSelected = indexSelected == 2 ? -1 : 2;
                    break;
                default:
                    indexSelected = -1;
                    break;
            }
            if (indexSelected == -1) {
                radioGroup.clearCheck();
            }
            // The submit button, the prompt and the comment field are shown only while an option
            // is chosen, so submit runs with an index from 0 to 2.
            if (indexSelected != -1) {
                submitTV.setVisibility(View.VISIBLE);
                tellMoreTV.setVisibility(View.VISIBLE);
                commentTV.setVisibility(View.VISIBLE);
            } else {
                submitTV.setVisibility(View.GONE);
                tellMoreTV.setVisibility(View.GONE);
                commentTV.setVisibility(View.GONE);
            }
            // The scroll is posted with a 100 ms delay so it runs after this handler returns, once
            // the newly shown views take part in layout, and brings the bottom of the form into
            // view.
            scrollView.postDelayed(() -> scrollView.smoothScrollTo(0, scrollView.getHeight()), 100);
        };

        // Button texts come from the first three IncidentOptions, matching the indices 0, 1 and 2
        // that the click handler assigns.
        RadioButton securityRB = findViewById(R.id.securityRB);
        securityRB.setText(CrowdSourcingType.IncidentOptions.values()[0].getText(this));
        RadioButton crashRB = findViewById(R.id.crashRB);
        crashRB.setText(CrowdSourcingType.IncidentOptions.values()[1].getText(this));
        RadioButton medicalRB = findViewById(R.id.medicalRB);
        medicalRB.setText(CrowdSourcingType.IncidentOptions.values()[2].getText(this));

        securityRB.setOnClickListener(onClickListener);
        crashRB.setOnClickListener(onClickListener);
        medicalRB.setOnClickListener(onClickListener);
    }

    /**
     * Builds the incident report and hands it to the caller under the object extra with RESULT_OK.
     * The agency is the first agency of the leg's line, and the stop is included only when
     * mainType is STATION. The issues array holds the single chosen option's name, and
     * observations is added only when the comment is not blank. A JSONException is only printed,
     * and the screen stays open.
     */
    private void submit() {
        JSONObject object = new JSONObject();
        try {
            final RouteTransitDetails_DTO transitDetails = route.getLegs().get(legIndex).getRecommendedTransitDetails();
            object.put("tripId", route.getUserTripId());
            object.put("legIndex", legIndex);
            object.put("agencyId", transitDetails.getLine().getAgencies().get(0).getId());
            if (mainType == CrowdSourcingType.MainType.STATION) {
                object.put("stop", stopDtos.get(selectedStopIndex).getJSONObject());
            }
            object.put("type", CrowdSourcingType.Type.INCIDENT.toString());
            object.put("issues", new JSONArray() {{
                put(CrowdSourcingType.IncidentOptions.values()[indexSelected].toString());
            }});
            if (!commentTV.getEditableText().toString().trim().equals("")) {
                object.put("observations", commentTV.getEditableText().toString());
            }
            setResult(Activity.RESULT_OK, new Intent() {{ putExtra("object", object.toString()); }});
            finish();

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } catch (JSONException e) { e.printStackTrace(); }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.close_menu_eva, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Close returns RESULT_OK with the close extra set to true, which differs from the object
        // extra of a submitted report, and then reaches the superclass call. The up arrow finishes
        // with no result and consumes the event.
        switch (item.getItemId()){
            case R.id.action_close:
                final Intent intent = new Intent();
                intent.putExtra("close", true);
                setResult(Activity.RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back finishes without setting a result and uses the same slide transition as the other
        // exits.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

}
