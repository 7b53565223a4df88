/*
 * Shows a vertical list of operators, each as a Fare_DTO with an agency name and info URL, handed
 * to OperatorsAdapter. The "origin" extra chooses the source. For "fare", the list comes from the
 * non-walking legs of the outbound or return route held in RouteViewModel; for any other value it
 * comes from the Operator_DTO list in the "operators" extra. With no extras at all the list stays
 * empty. Leaving through the toolbar arrow or the back button plays a slide-right transition.
 */
package belnolor.belnolor.home.routes;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.routes.adapters.OperatorsAdapter;
import belnolor.belnolor.profile.dtos.Operator_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.UiUtils;

public class OperatorsInfoActivity extends PickActivity {
    public static final String ORIGIN_KEY = "origin";
    public static final String ORIGIN_FARE = "fare";
    public static final String ORIGIN_TRAVEL_CARD = "travelCard";
    public static final String TRAVEL_CARD_OPERATORS = "operators";

    private Toolbar toolbar;
    private TextView toolbarTitle;

    private RecyclerView operatorsRV;

    private Route_DTO route;
    private boolean isReturn = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operators_info);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        View view = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, view);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
        }

        toolbarTitle = findViewById(R.id.toolbarTitle);

        operatorsRV = findViewById(R.id.operatorsRV);

        List<Fare_DTO> operators = new ArrayList<>();
        if (getIntent().getExtras() != null) {
            // The comparison ignores case, and an intent with extras but no origin key defaults to
            // the fare path.
            if (getIntent().getExtras().getString(ORIGIN_KEY, ORIGIN_FARE).equalsIgnoreCase(ORIGIN_FARE)) {
                isReturn = getIntent().getBooleanExtra("isReturn", false);

                // The factory is given RouteViewModel.getInstance(). The selected route must
                // already be set and non-null, because getLegs() is called on it directly.
                SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());

                // Create or retrieve an existing ViewModel for the [sub]Activity
                RouteViewModel routeViewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
                // The "isReturn" extra, false when absent, picks the return route over the main
                // route.
                route = (isReturn ? routeViewModel.getReturnRoute() : routeViewModel.getRoute());

                for (RouteLeg_DTO leg : route.getLegs()) {
                    // A leg is kept only if it is not walking and its recommended transit details
                    // have a fare with an info URL. For walk, bus (fare with URL), train (fare
                    // without URL), this keeps one entry.
                    if ((leg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) && (leg.getRecommendedTransitDetails().getFare() != null) && (leg.getRecommendedTransitDetails().getFare().getInfoUrl() != null)) {
                        operators.add(leg.getRecommendedTransitDetails().getFare());
                    }
                }
            } else {
                List<Operator_DTO> operatorsList = getIntent().getParcelableArrayListExtra(TRAVEL_CARD_OPERATORS);
                if (operatorsList != null) {
                    for (final Operator_DTO operator : operatorsList) {
                        // Each operator becomes a Fare_DTO whose agency name and info URL are
                        // copied from it, so the adapter handles both sources the same way.
                        operators.add(new Fare_DTO() {{
                            setAgencyName(operator.getName());
                            setInfoUrl(operator.getURL());
                        }});
                    }
                }
            }
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        operatorsRV.setLayoutManager(linearLayoutManager);

        OperatorsAdapter operatorsAdapter = new OperatorsAdapter(operators);

        // The list's contents do not change after onCreate.
        operatorsRV.setHasFixedSize(true);
        operatorsRV.setAdapter(operatorsAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Called after finish() so the closing uses the slide animations; onBackPressed
                // does the same.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
