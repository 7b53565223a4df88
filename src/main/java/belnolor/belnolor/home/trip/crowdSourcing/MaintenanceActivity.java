/*
 * Lets the user report a maintenance issue for one leg of the current route, either on board or at
 * a station, and returns the report to the caller as a JSON string. onCreate reads the report kind
 * and leg index from the intent and takes the route from the shared RouteViewModel. For
 * non-onboard reports it also builds a selectable stop list, preset to the nearest stop when one
 * was passed. The four option radio buttons share one listener, which sets indexSelected and shows
 * or hides the submit button and comment box. submit then packs trip, leg, agency, optional stop,
 * issue and comment into the result intent. The close menu item returns only a close flag, while
 * up and back finish without setting a result.
 */
package belnolor.belnolor.home.trip.crowdSourcing;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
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
import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class MaintenanceActivity extends PickActivity {
    /**
     * Ordinal of the chosen MaintenanceOptions value, or -1 while nothing is chosen; submit can
     * only run while it is 0 to 3, because the button is hidden at -1.
     */
    private int indexSelected=-1;
    private int legIndex=-1;
    private Route_DTO route;
    private CrowdSourcingType.MainType mainType;
    /**
     * Position in stopDtos of the stop being reported; it stays 0 (the departure stop) unless the
     * nearest stop matches a later one or the user picks another.
     */
    private int selectedStopIndex=0;
    /**
     * Built only for non-ONBOARD reports and left null otherwise.
     */
    private List<Stop_DTO> stopDtos;
    private StopsAdapter stopsAdapter;
    private TextView commentTV;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_crowd_maintenance);

        View rootLayout= findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);

        SingletonRouteViewModelFactory factory=new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        route=new ViewModelProvider(this,factory).get(RouteViewModel.class).getRoute();
        // The mainType extra is an enum ordinal; with no extras, both values default to 0, meaning
        // the first MainType and the first leg.
        mainType= CrowdSourcingType.MainType.values()[this.getIntent().getIntExtra("mainType",0)];
        legIndex = this.getIntent().getIntExtra("legIndex",0);
        RouteLeg_DTO leg=route.getLegs().get(legIndex);

        TextView titleTV=findViewById(R.id.textTV);
        // Every type other than ONBOARD, STATION included, gets the station wording here and in
        // the comment hint.
        titleTV.setText(getString(mainType== CrowdSourcingType.MainType.ONBOARD?R.string.crowd_maintenance_onboard_msg:R.string.crowd_maintenance_onstation_msg));

        RadioGroup group=findViewById(R.id.radioGroup);

        TextView radioTV=findViewById(R.id.radioTV);
        TextView stationTitle=findViewById(R.id.stationTitleTV);
        RecyclerView stationsRV=findViewById(R.id.stationsRV);
        ImageView imageIV=findViewById(R.id.stationImageIV);
        TextView stationTV=findViewById(R.id.stationTV);
        ImageView arrowIV=findViewById(R.id.arrowIV);
        LinearLayout stationLayout=findViewById(R.id.stationLayout);

        NestedScrollView scrollView=findViewById(R.id.scrollView);
        TextView tellMoreTV=findViewById(R.id.tellMoreTV);
         commentTV=findViewById(R.id.commentTV);

        tellMoreTV.setVisibility(View.GONE);
        commentTV.setVisibility(View.GONE);

        commentTV.setHint(mainType== CrowdSourcingType.MainType.ONBOARD?R.string.crowd_tellmore_maintenance_onboard:R.string.crowd_tellmore_maintenance_station);

        // Preselects the stop matching the given name. The departure stop gives 0. The arrival
        // stop gives the last usedStops index, or 1 when usedStops is empty, which is the
        // arrival's position in a two-entry list. Otherwise the first usedStops entry with that
        // name wins, and an unmatched name leaves 0.
        if (getIntent().hasExtra("nearestStop")){
            String stopName=getIntent().getStringExtra("nearestStop");
            if (stopName.equals(leg.getRecommendedTransitDetails().getDepartureStop().getName())){
                selectedStopIndex=0;
            }else  if (stopName.equals(leg.getRecommendedTransitDetails().getArrivalStop().getName())){
                selectedStopIndex=leg.getRecommendedTransitDetails().getUsedStops().size()>0?leg.getRecommendedTransitDetails().getUsedStops().size()-1:1;
            }else{
                for (int i=0;i<leg.getRecommendedTransitDetails().getUsedStops().size();i++) {
                    if (stopName.equals(leg.getRecommendedTransitDetails().getUsedStops().get(i).getName())){
                        selectedStopIndex=i;
                        break;
                    }
                }
            }
        }

        if (mainType!= CrowdSourcingType.MainType.ONBOARD){
            stationLayout.setVisibility(View.VISIBLE);
            stationTitle.setVisibility(View.VISIBLE);
            imageIV.setVisibility(View.VISIBLE);
            stationTV.setVisibility(View.VISIBLE);
            arrowIV.setVisibility(View.VISIBLE);

            // With n used stops (n at least 2), the list mirrors usedStops positions: departure
            // first, entries 1 to n-2 next, arrival last. For n = 5 it holds departure, used[1],
            // used[2], used[3], arrival, so selectedStopIndex points at the same stop in both
            // lists.
            stopDtos=new ArrayList<>();

            stopDtos.add(new Stop_DTO(leg.getRecommendedTransitDetails().getDepartureStop().getName(),selectedStopIndex==0,R.mipmap.ic_crowd_start_station, leg.getRecommendedTransitDetails().getDepartureStop().getIdentifier()));
            for (int i=1;i<leg.getRecommendedTransitDetails().getUsedStops().size()-1;i++)
                stopDtos.add(new Stop_DTO(Utils.getStringForTransitStop(leg.getRecommendedTransitDetails().getUsedStops().get(i).getName()),selectedStopIndex==i,-1,leg.getRecommendedTransitDetails().getUsedStops().get(i).getIdentifier()));
            stopDtos.add(new Stop_DTO(leg.getRecommendedTransitDetails().getArrivalStop().getName(),selectedStopIndex==leg.getRecommendedTransitDetails().getUsedStops().size()-1,R.mipmap.pin_fill_green,leg.getRecommendedTransitDetails().getArrivalStop().getIdentifier()));
            stationTV.setText(stopDtos.get(selectedStopIndex).getName());
            if (stopDtos.get(selectedStopIndex).getImageId()!=-1) {
                imageIV.setVisibility(View.VISIBLE);
                imageIV.setImageResource(stopDtos.get(selectedStopIndex).getImageId());
            } else {
                imageIV.setVisibility(View.GONE);
            }
            stationLayout.setOnClickListener(v->{
                // Both lines read the visibility before it is toggled, so the arrow points up
                // exactly when the list is about to open.
                arrowIV.setImageResource(stationsRV.getVisibility()==View.VISIBLE?R.mipmap.arrow_down_eva_purple :R.mipmap.arrow_up_eva_purple );
                stationsRV.setVisibility(stationsRV.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
            });
            // Picking a stop updates the label and icon, collapses the list and moves the selected
            // flag to the new position.
            stopsAdapter=new StopsAdapter(stopDtos, selectedIndex -> {
                stationTV.setText(stopDtos.get(selectedIndex).getName());
                if (stopDtos.get(selectedIndex).getImageId()!=-1) {
                    imageIV.setVisibility(View.VISIBLE);
                    imageIV.setImageResource(stopDtos.get(selectedIndex).getImageId());
                } else {
                    imageIV.setVisibility(View.GONE);
                }
                stationsRV.setVisibility(View.GONE);
                arrowIV.setImageResource(R.mipmap.arrow_down_eva_purple);
                // The old flag must be cleared before selectedStopIndex is overwritten, or the
                // previous stop stays marked; the full refresh then redraws both rows.
                stopDtos.get(selectedStopIndex).setSelected(false);
                stopDtos.get(selectedIndex).setSelected(true);
                selectedStopIndex=selectedIndex;
                stopsAdapter.notifyDataSetChanged();
            });
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.shape_stops_crowd_divider));
            stationsRV.setLayoutManager(linearLayoutManager);
            stationsRV.setHasFixedSize(true);
            stationsRV.addItemDecoration(dividerItemDecoration);

            stationsRV.setAdapter(stopsAdapter);
        }else {
            stationLayout.setVisibility(View.GONE);
            stationTitle.setVisibility(View.GONE);
            stationsRV.setVisibility(View.GONE);
            imageIV.setVisibility(View.GONE);
            stationTV.setVisibility(View.GONE);
            arrowIV.setVisibility(View.GONE);
        }

        SolidButton submitTV=findViewById(R.id.submitTV);
        submitTV.setButton(R.string.submit, SolidButton.TextSize.LARGE);
        submitTV.setOnClickListener(v->{
            submit();
        });
        // Nothing is chosen yet at this point, so the button starts hidden.
        submitTV.setVisibility(indexSelected==-1?View.GONE:View.VISIBLE);

        // Tapping the option already chosen turns it off: with availableRB chosen (1), a second
        // tap sets -1. A tap on any other option switches to its index 0 to 3, which follows the
        // MaintenanceOptions order.
        View.OnClickListener listener=v->{
            switch (v.getId()){
                case R.id.emptyRB:
                    indexSelected=indexSelected==0?-1:0;
                    break;
                case R.id.availableRB:
                    indexSelected=indexSelected==1?-1:1;
                    break;
                case R.id.seatingNotRB:
                    indexSelected=indexSelected==2?-1:2;
                    break;
                case R.id.fullRB:
                    indexSelected=indexSelected==3?-1:3;
                    break;
                default:
                    indexSelected=-1;
                    break;
            }

            // A RadioGroup does not uncheck a button on a repeat tap, so the check is cleared by
            // hand to match the -1 state.
            if (indexSelected==-1)
                group.clearCheck();

            // The label shows the chosen option's text, or is emptied when the choice is cleared.
            radioTV.setText(indexSelected!=-1?CrowdSourcingType.MaintenanceOptions.values()[indexSelected].getText(MaintenanceActivity.this):"");

            if (indexSelected!=-1){
                submitTV.setVisibility(View.VISIBLE);
                tellMoreTV.setVisibility(View.VISIBLE);
                commentTV.setVisibility(View.VISIBLE);
            }else{
                submitTV.setVisibility(View.GONE);
                tellMoreTV.setVisibility(View.GONE);
                commentTV.setVisibility(View.GONE);
            }
            // The short delay gives the visibility changes a layout pass before the view scrolls
            // toward the bottom.
            scrollView.postDelayed(() -> scrollView.smoothScrollTo(0, scrollView.getHeight()), 100);

        };

        RadioButton radioEmpty=findViewById(R.id.emptyRB);
        RadioButton radioAvailable=findViewById(R.id.availableRB);
        RadioButton radioNotSeating=findViewById(R.id.seatingNotRB);
        RadioButton radioFull=findViewById(R.id.fullRB);

        radioEmpty.setOnClickListener(listener);
        radioAvailable.setOnClickListener(listener);
        radioNotSeating.setOnClickListener(listener);
        radioFull.setOnClickListener(listener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.close_menu_eva, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id){
            case R.id.action_close:
                // Close returns RESULT_OK with only the close flag; after the break, the
                // superclass handler still runs.
                Intent intent=new Intent();
                intent.putExtra("close",true);
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right );
                break;
            // Up finishes without setting a result, so the caller receives RESULT_CANCELED and no
            // data.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right );
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void submit() {

        JSONObject crowdSourcingObject=new JSONObject();
        try {
            RouteTransitDetails_DTO legTr=route.getLegs().get(legIndex).getRecommendedTransitDetails();

            crowdSourcingObject.put("tripId",route.getUserTripId());
            crowdSourcingObject.put("legIndex",legIndex);
            // Takes the first agency listed for the leg's line.
            crowdSourcingObject.put("agencyId",legTr.getLine().getAgencies().get(0).getId());
            // Only STATION reports carry a stop, and for them stopDtos was built in onCreate, so
            // this sends the stop the user last chose.
            if (mainType== CrowdSourcingType.MainType.STATION)
                crowdSourcingObject.put("stop",stopDtos.get(selectedStopIndex).getJSONObject());
            crowdSourcingObject.put("type", CrowdSourcingType.Type.MAINTENANCE.toString());

            // The array holds exactly one issue, the name of the chosen option, because only one
            // radio choice can be active.
            JSONArray issues=new JSONArray() {{
                put(CrowdSourcingType.MaintenanceOptions.values()[indexSelected].toString());
            }};

            crowdSourcingObject.put("issues",issues);

            // A comment made only of whitespace is left out, but a kept comment is stored
            // untrimmed.
            if (!commentTV.getEditableText().toString().trim().equals("")){
                crowdSourcingObject.put("observations",commentTV.getEditableText().toString());
            }

            Intent result = new Intent() {{
                putExtra("object", crowdSourcingObject.toString());
            }};

            // The caller gets the whole report as a JSON string in the object extra.
            setResult(RESULT_OK, result);
            finish();
            overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed(){
        // Back also finishes without a result, using the same slide-out animation as up and close.
        super.onBackPressed();
        overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right );
    }
}
