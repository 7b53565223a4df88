/*
 * Collects a star rating and an optional comment about the driver of one route leg, and hands them
 * back to the launching activity as a JSON string. onCreate takes the route from RouteViewModel
 * and reads mainType and legIndex from the intent. It then ties the rating bar to the visibility
 * of the comment and submit sections. submit reads the chosen leg's first agency, builds the JSON
 * and finishes with RESULT_OK. The close menu item instead returns a "close" flag, while the up
 * arrow and back only finish.
 */
package belnolor.belnolor.home.trip.crowdSourcing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProvider;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.trip.crowdSourcing.adapters.StopsAdapter;
import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.UiUtils;

public class DriverActivity extends AppCompatActivity {

    private TextView driverTV, commentTV;
    private Route_DTO route;
    private RatingBar ratingBar;
    private ConstraintLayout tellMoreLayout, submitLayout;
    /**
     * legIndex stays -1 only until onCreate replaces it with the intent extra, which defaults to
     * 0.
     */
    private int indexSelected = -1, legIndex = -1;
    private CrowdSourcingType.MainType mainType;
    private StopsAdapter stopsAdapter;
    private View viewSubmit;
    private NestedScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_onboard);
        driverTV = findViewById(R.id.driverTV);
        ratingBar = findViewById(R.id.rating);
        tellMoreLayout = findViewById(R.id.tellMoreLayout);
        viewSubmit = findViewById(R.id.viewSubmit);
        submitLayout = findViewById(R.id.submitLayout);

        View rootView = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);

        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel viewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
        // The route is read once here, and submit later indexes its legs with legIndex, so the
        // route must already hold that leg.
        route = viewModel.getRoute();

        Intent intent = getIntent();
        // The extra is an ordinal into MainType. A missing extra gives the first constant, and a
        // value past the last constant throws ArrayIndexOutOfBoundsException.
        mainType = CrowdSourcingType.MainType.values()[intent.getIntExtra("mainType", 0)];
        legIndex = intent.getIntExtra("legIndex", 0);

        // The cast assumes the progress drawable is a LayerDrawable with at least three layers.
        // Index 2 is the filled-star layer in the platform's rating bar drawable.
        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        stars.getDrawable(2).setColorFilter(ContextCompat.getColor(this, R.color.primary_500_default), PorterDuff.Mode.SRC_ATOP);

        // Show the comment and submit section only once a rating is given
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            if (rating > 0) {
                tellMoreLayout.setVisibility(View.VISIBLE);
                viewSubmit.setVisibility(View.VISIBLE);
                submitLayout.setVisibility(View.VISIBLE);
            } else {
                tellMoreLayout.setVisibility(View.GONE);
                viewSubmit.setVisibility(View.GONE);
                submitLayout.setVisibility(View.GONE);
            }
        });

        SolidButton submitTV = findViewById(R.id.submitTV);
        submitTV.setButton(R.string.submit, SolidButton.TextSize.LARGE);
        submitTV.setOnClickListener(v -> submit());

        commentTV = findViewById(R.id.commentTV);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.close_menu_eva, menu);
        return true;
    }

    /**
     * Handles action bar item clicks
     * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_close:
                // The "close" extra lets the caller tell a full close apart from a submit, which
                // puts "object" instead.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("close", true);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                // This case breaks rather than returning, so after finishing it still reaches
                // super.onOptionsItemSelected.
                break;
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void submit() {
        JSONObject crowdSourcingObject = new JSONObject();

        try {
            // Only JSONException is caught below, so a legIndex past the route's legs, or a line
            // with no agencies, propagates as a runtime exception.
            RouteTransitDetails_DTO transitDetails = route.getLegs().get(legIndex).getRecommendedTransitDetails();

            crowdSourcingObject.put("tripId", route.getUserTripId());
            crowdSourcingObject.put("legIndex", legIndex);
            crowdSourcingObject.put("agencyId", transitDetails.getLine().getAgencies().get(0).getId());
            crowdSourcingObject.put("type", CrowdSourcingType.Type.DRIVER.toString());
            // The rating is truncated to an int, so 3.5 stars is sent as 3 and 0.5 is sent as 0.
            crowdSourcingObject.put("issues", (int) ratingBar.getRating());

            // A comment made only of whitespace is left out, but a non-blank comment is sent
            // untrimmed, with its surrounding spaces kept.
            if (!commentTV.getEditableText().toString().trim().equals("")) {
                crowdSourcingObject.put("observations", commentTV.getEditableText().toString());
            }

            // The anonymous Intent subclass adds the JSON text under "object" in its instance
            // initializer.
            Intent intent = new Intent() {{
                putExtra("object", crowdSourcingObject.toString());
            }};

            setResult(Activity.RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } catch (JSONException e) {
            // On JSONException no result is set and the activity stays open.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide animation is applied after super.onBackPressed so leaving by back matches the
        // other exit paths.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
