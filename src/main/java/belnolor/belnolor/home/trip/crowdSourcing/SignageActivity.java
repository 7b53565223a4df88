package belnolor.belnolor.home.trip.crowdSourcing;

import android.app.Activity;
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

public class SignageActivity extends PickActivity {

    private int indexSelected = -1;

    private CrowdSourcingType.MainType mainType;

    private Route_DTO route;
    private int legIndex = -1;
    private int selectedStopIndex = 0;

    private TextView commentTV;
    private NestedScrollView scrollView;

    private StopsAdapter stopsAdapter;
    private List<Stop_DTO> stopDtos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signage);

        View rootView = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        //Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);

        //Ride
        ViewModelProvider.Factory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel routeViewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
        this.route = routeViewModel.getRoute();

        //Intents
        this.mainType = CrowdSourcingType.MainType.values()[getIntent().getIntExtra("mainType", 0)];
        this.legIndex = getIntent().getIntExtra("legIndex", 0);

        RouteLeg_DTO routeLeg_dto = route.getLegs().get(legIndex);

        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        TextView stationTitleTextView = findViewById(R.id.stationTitleTV);
        LinearLayout stationViewsWrapper = findViewById(R.id.stationLayout);
        RecyclerView stationsRecyclerView = findViewById(R.id.stationsRV);
        TextView tellMoreTextView = findViewById(R.id.tellMoreTV);
        commentTV = findViewById(R.id.commentTV);
        scrollView = findViewById(R.id.scrollView);
        ImageView stationImageView = findViewById(R.id.stationImageIV);
        TextView stationTextView = findViewById(R.id.stationTV);
        ImageView arrowImageView = findViewById(R.id.arrowIV);

        tellMoreTextView.setVisibility(View.GONE);
        commentTV.setVisibility(View.GONE);
        commentTV.setHint(mainType == CrowdSourcingType.MainType.ONBOARD ? R.string.tell_more_signage_onboard : R.string.tell_more_signage_station);

        if (this.getIntent().hasExtra("nearestStop")) {
            String nearestStopName = this.getIntent().getStringExtra("nearestStop");

            if (nearestStopName.equals(routeLeg_dto.getRecommendedTransitDetails().getDepartureStop().getName())) {
                this.selectedStopIndex = 0;
            } else if (nearestStopName.equals(routeLeg_dto.getRecommendedTransitDetails().getArrivalStop().getName())) {
                this.selectedStopIndex = routeLeg_dto.getRecommendedTransitDetails().getUsedStops().size() > 0 ? routeLeg_dto.getRecommendedTransitDetails().getUsedStops().size() - 1 : 1;
            } else {
                for (int i = 0; i < routeLeg_dto.getRecommendedTransitDetails().getUsedStops().size(); i++) {
                      if (nearestStopName.equals(routeLeg_dto.getRecommendedTransitDetails().getUsedStops().get(i).getName())) {
                          this.selectedStopIndex = i;
                          break;
                      }
                }
            }
        }

        if (this.mainType != CrowdSourcingType.MainType.ONBOARD) {
            stationViewsWrapper.setVisibility(View.VISIBLE);
            stationTitleTextView.setVisibility(View.VISIBLE);
            stationImageView.setVisibility(View.VISIBLE);
            stationTextView.setVisibility(View.VISIBLE);
            arrowImageView.setVisibility(View.VISIBLE);

            this.stopDtos = new ArrayList<>();

            this.stopDtos.add(new Stop_DTO(routeLeg_dto.getRecommendedTransitDetails().getDepartureStop().getName(), this.selectedStopIndex == 0, R.mipmap.ic_crowd_start_station, routeLeg_dto.getRecommendedTransitDetails().getDepartureStop().getIdentifier()));

            for (int i = 1; i < routeLeg_dto.getRecommendedTransitDetails().getUsedStops().size() - 1; i++) {
                this.stopDtos.add(new Stop_DTO(Utils.getStringForTransitStop(routeLeg_dto.getRecommendedTransitDetails().getUsedStops().get(i).getName()), this.selectedStopIndex == i, -1, routeLeg_dto.getRecommendedTransitDetails().getUsedStops().get(i).getIdentifier()));
            }

            this.stopDtos.add(new Stop_DTO(routeLeg_dto.getRecommendedTransitDetails().getArrivalStop().getName(), this.selectedStopIndex == routeLeg_dto.getRecommendedTransitDetails().getUsedStops().size() - 1, R.mipmap.pin_fill_green, routeLeg_dto.getRecommendedTransitDetails().getArrivalStop().getIdentifier()));

            stationTextView.setText(this.stopDtos.get(selectedStopIndex).getName());

            if (this.stopDtos.get(selectedStopIndex).getImageId() != -1) {
                stationImageView.setVisibility(View.VISIBLE);
                stationImageView.setImageResource(this.stopDtos.get(selectedStopIndex).getImageId());
            } else {
                stationImageView.setVisibility(View.GONE);
            }

            stationViewsWrapper.setOnClickListener(v -> {
                arrowImageView.setImageResource(stationsRecyclerView.getVisibility() == View.VISIBLE ? R.mipmap.arrow_down_eva_purple : R.mipmap.arrow_up_eva_purple);
                stationsRecyclerView.setVisibility(stationsRecyclerView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            });
            
            this.stopsAdapter = new StopsAdapter(this.stopDtos, pos -> {
                stationTextView.setText(this.stopDtos.get(pos).getName());

                if (this.stopDtos.get(pos).getImageId() != -1) {
                    stationImageView.setVisibility(View.VISIBLE);
                    stationImageView.setImageResource(this.stopDtos.get(pos).getImageId());
                } else {
                    stationImageView.setVisibility(View.GONE);
                }

                stationsRecyclerView.setVisibility(View.GONE);
                arrowImageView.setImageResource(R.mipmap.arrow_down_eva_purple);

                this.stopDtos.get(this.selectedStopIndex).setSelected(false);
                this.stopDtos.get(pos).setSelected(true);
                selectedStopIndex = pos;
                stopsAdapter.notifyDataSetChanged();
            });

            LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
            DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
            dividerItemDecoration.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.shape_stops_crowd_divider));

            stationsRecyclerView.setLayoutManager(layoutManager);
            stationsRecyclerView.setHasFixedSize(true);
            stationsRecyclerView.addItemDecoration(dividerItemDecoration);
            stationsRecyclerView.setAdapter(this.stopsAdapter);
        } else {
            stationViewsWrapper.setVisibility(View.GONE);
            stationTitleTextView.setVisibility(View.GONE);
            stationsRecyclerView.setVisibility(View.GONE);
            stationImageView.setVisibility(View.GONE);
            stationTextView.setVisibility(View.GONE);
            arrowImageView.setVisibility(View.GONE);
        }

        SolidButton submitTV = findViewById(R.id.submitTV);
        submitTV.setButton(R.string.submit, SolidButton.TextSize.LARGE);
        submitTV.setOnClickListener(v -> submit());
        submitTV.setVisibility(this.indexSelected == -1 ? View.GONE : View.VISIBLE);

        View.OnClickListener onClickListener = view -> {

            int id = view.getId();
            switch(id) {
                case R.id.enoughRB:
                    indexSelected = indexSelected == 1 ? -1 : 1;
                    break;
                case R.id.tooMuchRB:
                    indexSelected = indexSelected == 2 ? -1 : 2;
                    break;
                case R.id.noInfoRB:
                    indexSelected = indexSelected == 0 ? -1 : 0;
                    break;
                default:
                    indexSelected = -1;
                    break;
            }

            if (this.indexSelected == -1) {
                radioGroup.clearCheck();
            }

            if (indexSelected != -1) {
                submitTV.setVisibility(View.VISIBLE);

                tellMoreTextView.setVisibility(View.VISIBLE);
                commentTV.setVisibility(View.VISIBLE);
            } else {
                submitTV.setVisibility(View.GONE);

                tellMoreTextView.setVisibility(View.GONE);
                commentTV.setVisibility(View.GONE);
            }

            scrollView.postDelayed(() -> scrollView.smoothScrollTo(0, scrollView.getHeight()), 100);
        };

        RadioButton noInfoRB = findViewById(R.id.noInfoRB);
        noInfoRB.setText(CrowdSourcingType.SignageOptions.values()[0].getText(this));

        RadioButton enoughRB = findViewById(R.id.enoughRB);
        enoughRB.setText(CrowdSourcingType.SignageOptions.values()[1].getText(this));

        RadioButton tooMuchRB = findViewById(R.id.tooMuchRB);
        tooMuchRB.setText(CrowdSourcingType.SignageOptions.values()[2].getText(this));

        noInfoRB.setOnClickListener(onClickListener);
        enoughRB.setOnClickListener(onClickListener);
        tooMuchRB.setOnClickListener(onClickListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.close_menu_eva, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }

        if (id == R.id.action_close) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("close", true);
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        return super.onOptionsItemSelected(item);
    }

    private void submit() {
        JSONObject object = new JSONObject();

        try {
            RouteTransitDetails_DTO routeTransitDetailsDto = route.getLegs().get(legIndex).getRecommendedTransitDetails();

            object.put("tripId", route.getUserTripId());
            object.put("legIndex", legIndex);
            object.put("agencyId", routeTransitDetailsDto.getLine().getAgencies().get(0).getId());
            if (this.mainType == CrowdSourcingType.MainType.STATION) {
                object.put("stop", stopDtos.get(selectedStopIndex).getJSONObject());
            }
            object.put("type", CrowdSourcingType.Type.SIGNAGE.toString());
            object.put("issues", new JSONArray() {{
                put(CrowdSourcingType.SignageOptions.values()[SignageActivity.this.indexSelected].toString());
            }});

            if (!commentTV.getEditableText().toString().trim().equals("")) {
                object.put("observations", commentTV.getEditableText().toString());
            }

            Intent returnIntent = new Intent() {{
                putExtra("object", object.toString());
            }};

            setResult(Activity.RESULT_OK, returnIntent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
