/*
 * Collects an accessibility report for one leg of the route held by the shared RouteViewModel and
 * hands it back to the caller as a JSON string. The intent's "mainType" sets the mode: ONBOARD
 * shows only the onboard option list, while any other type also shows a collapsible stop picker
 * built from the leg's departure, intermediate and arrival stops. The submit button appears once
 * an option is checked or the comment holds non-blank text, and submit() turns the checked
 * options, chosen stop and comment into the result. The close menu item instead returns a result
 * carrying "close" set to true.
 */
package belnolor.belnolor.home.trip.crowdSourcing;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import belnolor.belnolor.home.trip.crowdSourcing.adapters.CrowdCheckBoxAdapter;
import belnolor.belnolor.home.trip.crowdSourcing.adapters.StopsAdapter;
import belnolor.belnolor.home.trip.crowdSourcing.dtos.CheckBox_DTO;
import belnolor.belnolor.home.trip.crowdSourcing.dtos.Stop_DTO;
import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class AccessibilityActivity extends PickActivity {

    /**
     * selectedStopIndex is a position in stopDtos, starting at 0 (the departure stop) and changed
     * by the nearest-stop match and by the stop picker.
     */
    private int indexSelected = -1, legIndex = -1,selectedStopIndex=0;;
    private TextView commentTV;
    /**
     * Holds one CheckBox_DTO per option constant, in the enum's declaration order; submit() maps
     * position i back to values()[i], so that order must not change.
     */
    private List<CheckBox_DTO> optionsList = new ArrayList<>();
    private StopsAdapter stopsAdapter;
    private Route_DTO route;
    private CrowdSourcingType.MainType mainType;
    /**
     * Built only when mainType is not ONBOARD and stays null otherwise.
     */
    private List<Stop_DTO> stopDtos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_crowd_accessibility);

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this , R.color.whiteColor , rootLayout);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);

        // The factory supplies the RouteViewModel singleton, so route comes from that shared
        // instance rather than from a new model.
        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel routeModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
        route = routeModel.getRoute();

        // The extra is an ordinal into MainType.values(); a missing extra picks the first
        // constant, and an out-of-range value throws ArrayIndexOutOfBoundsException.
        mainType = CrowdSourcingType.MainType.values()[getIntent().getIntExtra("mainType", 0)];
        // A missing legIndex falls back to the first leg; the same index is sent back in the
        // submitted report.
        legIndex = getIntent().getIntExtra("legIndex", 0);
        RouteLeg_DTO leg = route.getLegs().get(legIndex);

        TextView textTV = (TextView) findViewById(R.id.textTV);
        textTV.setText(getString(mainType == CrowdSourcingType.MainType.ONBOARD ? R.string.crowd_accessibility_onboard_msg :
                R.string.crowd_accessibility_onstation_msg));


        final TextView stationTitleTV = (TextView) findViewById(R.id.stationTitleTV);
        final RecyclerView stationsRV = (RecyclerView) findViewById(R.id.stationsRV);
        final ImageView stationImageIV = (ImageView) findViewById(R.id.stationImageIV);
        final TextView stationTV = (TextView) findViewById(R.id.stationTV);
        final ImageView arrowIV = (ImageView) findViewById(R.id.arrowIV);
        final LinearLayout stationLayout = (LinearLayout) findViewById(R.id.stationLayout);
        final NestedScrollView scrollView = (NestedScrollView) findViewById(R.id.scrollView);
        final TextView tellMoreTV = (TextView) findViewById(R.id.tellMoreTV);
        commentTV = (TextView) findViewById(R.id.commentTV);

        tellMoreTV.setVisibility(View.VISIBLE);
        commentTV.setVisibility(View.VISIBLE);
        commentTV.setHint(R.string.crowd_tellmore_accessibility_onboard);

        // Preselects the stop whose name exactly equals the "nearestStop" extra; with no match the
        // departure stop at index 0 stays selected.
        if(getIntent().hasExtra("nearestStop")){
            String stopName = getIntent().getStringExtra("nearestStop");
            if(stopName.equals(leg.getRecommendedTransitDetails().getDepartureStop().getName())){
                selectedStopIndex = 0;
            }else if(stopName.equals(leg.getRecommendedTransitDetails().getArrivalStop().getName())){
                // Points at the arrival entry, which is the last stopDtos item. With 5 used stops
                // the list holds departure, used stops 1 to 3 and arrival, so arrival is index 4;
                // with no used stops the list is only departure and arrival, hence 1.
                selectedStopIndex = leg.getRecommendedTransitDetails().getUsedStops().size()>0 ? (leg.getRecommendedTransitDetails().getUsedStops().size() - 1) :1;
            }else{
                // A match at used-stop index i selects stopDtos index i, because the loop below
                // places used stop i at position i.
                for(int i=0; i<leg.getRecommendedTransitDetails().getUsedStops().size(); i++){
                    if(stopName.equals(leg.getRecommendedTransitDetails().getUsedStops().get(i).getName())){
                        selectedStopIndex=i;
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
            stopDtos.add(new Stop_DTO(leg.getRecommendedTransitDetails().getDepartureStop().getName(), selectedStopIndex==0,
                    R.mipmap.ic_crowd_start_station, leg.getRecommendedTransitDetails().getDepartureStop().getIdentifier()));
            // Starts at 1 and stops before the last used stop because the departure and arrival
            // entries are added separately from the leg's own departure and arrival stop objects.
            for (int i = 1; i < leg.getRecommendedTransitDetails().getUsedStops().size() - 1; i++) {
                stopDtos.add(new Stop_DTO(Utils.getStringForTransitStop(leg.getRecommendedTransitDetails()
                        .getUsedStops().get(i).getName()), selectedStopIndex==i, -1, leg.getRecommendedTransitDetails().getUsedStops().get(i).getIdentifier()));
            }

            stopDtos.add(new Stop_DTO(leg.getRecommendedTransitDetails().getArrivalStop().getName(), selectedStopIndex == (leg.getRecommendedTransitDetails().getUsedStops().size()-1), R.mipmap.pin_fill_green,
                    leg.getRecommendedTransitDetails().getArrivalStop().getIdentifier()));

            // The header shows the preselected stop before the picker is ever opened.
            stationTV.setText(stopDtos.get(selectedStopIndex).getName());
            // An image id of -1 marks a stop without an icon; only the departure and arrival
            // entries carry one, so intermediate stops hide the image view.
            if (stopDtos.get(selectedStopIndex).getImageId() != -1) {
                stationImageIV.setVisibility(View.VISIBLE);
                stationImageIV.setImageResource(stopDtos.get(selectedStopIndex).getImageId());
            } else {
                stationImageIV.setVisibility(View.GONE);
            }

            stationLayout.setOnClickListener(beginView ->
            {
                // The arrow is chosen from the visibility before the toggle: an open list gets the
                // down arrow because the next line closes it, and a closed list gets the up arrow.
                arrowIV.setImageResource(stationsRV.getVisibility() == View.VISIBLE ? R.mipmap.arrow_down_eva_purple :
                        R.mipmap.arrow_up_eva_purple);
                stationsRV.setVisibility(stationsRV.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            });

            stopsAdapter = new StopsAdapter(stopDtos, position -> {
                stationTV.setText(stopDtos.get(position).getName());
                if (stopDtos.get(position).getImageId() != -1) {
                    stationImageIV.setVisibility(View.VISIBLE);
                    stationImageIV.setImageResource(stopDtos.get(position).getImageId());
                } else {
                    stationImageIV.setVisibility(View.GONE);
                }
                stationsRV.setVisibility(View.GONE);
                arrowIV.setImageResource(R.mipmap.arrow_down_eva_purple);
                // Clearing the old flag before setting the new one means tapping the already
                // selected row leaves it selected. notifyDataSetChanged then redraws both rows.
                this.stopDtos.get(selectedStopIndex).setSelected(false);
                this.stopDtos.get(position).setSelected(true);
                selectedStopIndex = position;
                this.stopsAdapter.notifyDataSetChanged();
            });
            LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
            DividerItemDecoration itemDecoration = new DividerItemDecoration(getApplicationContext(), LinearLayoutManager.VERTICAL);
            itemDecoration.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.shape_stops_crowd_divider));
            stationsRV.setLayoutManager(layoutManager);
            stationsRV.setHasFixedSize(true);
            stationsRV.addItemDecoration(itemDecoration);
            stationsRV.setAdapter(stopsAdapter);
        } else {
            stationLayout.setVisibility(View.GONE);
            stationTitleTV.setVisibility(View.GONE);
            stationsRV.setVisibility(View.GONE);
            stationImageIV.setVisibility(View.GONE);
            stationTV.setVisibility(View.GONE);
            arrowIV.setVisibility(View.GONE);
        }

        final SolidButton submitTV = (SolidButton) findViewById(R.id.submitTV);
        submitTV.setButton(R.string.submit, SolidButton.TextSize.LARGE);
        submitTV.setOnClickListener(beginView -> submit());
        // indexSelected is -1 at this point, so the button starts hidden until a checked option or
        // the comment makes it visible.
        submitTV.setVisibility(indexSelected == -1 ? View.GONE : View.VISIBLE);

        final RecyclerView optionsRV = (RecyclerView) findViewById(R.id.optionsRV);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getApplicationContext(), LinearLayoutManager.VERTICAL);
        itemDecoration.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.shape_stops_crowd_divider));
        optionsRV.setLayoutManager(layoutManager);
        optionsRV.setHasFixedSize(true);
        optionsRV.addItemDecoration(itemDecoration);

        // Options come from the enum that matches the mode, and every checkbox starts unchecked.
        if (mainType == CrowdSourcingType.MainType.ONBOARD) {
            for (CrowdSourcingType.AccessibilityOnBoardOptions option : CrowdSourcingType.AccessibilityOnBoardOptions.values()) {
                optionsList.add(new CheckBox_DTO(option.getText(this), false));
            }
        } else {
            for (CrowdSourcingType.AccessibilityStationOptions option : CrowdSourcingType.AccessibilityStationOptions.values()) {
                optionsList.add(new CheckBox_DTO(option.getText(this), false));
            }
        }

        optionsRV.setAdapter(new CrowdCheckBoxAdapter(optionsList, position -> {
            // Reads the selection back from optionsList. The button is shown when any option is
            // checked and hidden only when none is and the trimmed comment is empty, so the
            // comment alone can keep it visible.
            if (isAnyOptionChecked()) {
                if (submitTV.getVisibility() == View.GONE)
                    submitTV.setVisibility(View.VISIBLE);
            } else {
                if (commentTV.getEditableText().toString().trim().equals(""))
                    submitTV.setVisibility(View.GONE);
            }
        }));

        commentTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Scrolls by the scroll view's own height on every edit, which moves the view
                // toward its end as the comment changes.
                scrollView.smoothScrollTo(0, scrollView.getHeight());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the checkbox rule: non-blank text shows the button, and blank text hides
                // it only if no option is checked.
                if (!s.toString().trim().equals("")) {
                    if (submitTV.getVisibility() == View.GONE)
                        submitTV.setVisibility(View.VISIBLE);
                } else {
                    if (!isAnyOptionChecked())
                        submitTV.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Stops at the first checked option; an empty list yields false.
     */
    private boolean isAnyOptionChecked() {
        boolean result = false;
        for (CheckBox_DTO option : optionsList) {
            if (option.isSelected()) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.close_menu_eva, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up navigation closes without calling setResult and consumes the event.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
            // Tells the caller to close as well through the "close" extra. This case breaks rather
            // than returns, so the return value comes from the superclass handler.
            case R.id.action_close:
                Intent intent = new Intent();
                intent.putExtra("close", true);
                setResult(RESULT_OK, intent);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Builds the report from the shared route and the current UI state: tripId, legIndex, the id
     * of the first agency of the leg's line, the selected stop only in STATION mode, the
     * ACCESSIBILITY type, the checked option names and any comment. If a put throws JSONException,
     * the trace is printed and the activity stays open.
     */
    private void submit() {
        JSONObject issue = new JSONObject();
        try {
            RouteTransitDetails_DTO fullTransitDetails = route.getLegs().get(legIndex).getRecommendedTransitDetails();

            issue.put("tripId", route.getUserTripId());
            issue.put("legIndex", legIndex);

            Agency_DTO agency = fullTransitDetails.getLine().getAgencies().get(0);
            issue.put("agencyId", agency.getId());

            if (mainType == CrowdSourcingType.MainType.STATION) {
                issue.put("stop", stopDtos.get(selectedStopIndex).getJSONObject());
            }

            issue.put("type", CrowdSourcingType.Type.ACCESSIBILITY.toString());
            // The double-brace initializer runs the loop while the array is created. It adds the
            // constant name for each checked position i, using the same enum order that built
            // optionsList.
            issue.put("issues", new JSONArray() {{
                for (int i = 0; i < optionsList.size(); i++) {
                    if (optionsList.get(i).isSelected()) {
                        put(mainType == CrowdSourcingType.MainType.ONBOARD ?
                                CrowdSourcingType.AccessibilityOnBoardOptions.values()[i].toString() :
                                CrowdSourcingType.AccessibilityStationOptions.values()[i].toString());
                    }
                }
            }});

            // A blank comment is left out, while a non-blank comment is sent untrimmed.
            if (!commentTV.getEditableText().toString().trim().equals("")) {
                issue.put("observations", commentTV.getEditableText().toString());
            }

            // The report travels as the serialized JSON string under "object", with RESULT_OK.
            setResult(RESULT_OK, new Intent() {{
                putExtra("object", issue.toString());
            }});

            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

}
