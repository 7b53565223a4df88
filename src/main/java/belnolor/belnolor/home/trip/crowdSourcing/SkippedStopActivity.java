package belnolor.belnolor.home.trip.crowdSourcing;

import android.app.Activity;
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

public class SkippedStopActivity extends PickActivity {

    private StopsAdapter stopsAdapter;
    private List<Stop_DTO> stopDtos;

    private CrowdSourcingType.MainType mainType;
    private Route_DTO route;

    private int legIndex = -1;
    private int selectedStopIndex = 0;

    private TextView commentTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_crowd_skipped_stop);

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

        RouteLeg_DTO routeLeg_dto = route.getLegs().get(this.legIndex);

        TextView textTV = findViewById(R.id.textTV);
        textTV.setText(getString(R.string.crowd_skipped_stop_msg));

        RecyclerView stationsRecyclerView = findViewById(R.id.stationsRV);
        ImageView stationImageView = findViewById(R.id.stationImageIV);
        TextView stationTextView = findViewById(R.id.stationTV);
        ImageView arrowImageView = findViewById(R.id.arrowIV);
        LinearLayout stationViewsWrapper = findViewById(R.id.stationLayout);
        NestedScrollView scrollView = findViewById(R.id.scrollView);

        stationViewsWrapper.setVisibility(View.VISIBLE);
        stationImageView.setVisibility(View.VISIBLE);
        stationTextView.setVisibility(View.VISIBLE);
        arrowImageView.setVisibility(View.VISIBLE);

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
            this.selectedStopIndex = pos;
            this.stopsAdapter.notifyDataSetChanged();

            scrollView.postDelayed(() -> scrollView.smoothScrollTo(0, scrollView.getHeight()), 100);
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        dividerItemDecoration.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.shape_stops_crowd_divider));

        stationsRecyclerView.setLayoutManager(layoutManager);
        stationsRecyclerView.setHasFixedSize(true);
        stationsRecyclerView.addItemDecoration(dividerItemDecoration);
        stationsRecyclerView.setAdapter(stopsAdapter);

        SolidButton submitTV = findViewById(R.id.submitTV);
        submitTV.setButton(R.string.submit, SolidButton.TextSize.LARGE);
        submitTV.setOnClickListener(v -> submit());

        this.commentTV = findViewById(R.id.commentTV);
        submitTV.setVisibility(View.VISIBLE);

        this.commentTV.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                scrollView.smoothScrollTo(0, scrollView.getHeight());
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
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
            object.put("stop", stopDtos.get(selectedStopIndex).getJSONObject());
            object.put("type", CrowdSourcingType.Type.SKIPPED_STOP.toString());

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
