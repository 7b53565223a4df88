/*
 * Lets the user send a community report about the live route. onCreate takes the shared route from
 * the RouteViewModel singleton and the leg from the "legIndex" extra, then turns that leg into the
 * transit leg the report is about. The tabs switch the fragment's grid between on board and
 * station. A grid tap opens the matching report screen for a result. The result is either posted
 * to the platform, and the screen closes once the platform accepts it, or it ends the flow.
 * selectedLegIndex is the state the leg label, the legs sheet and every report screen share.
 */
package belnolor.belnolor.home.trip.crowdSourcing;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.home.trip.crowdSourcing.CrowdSourcingType.MainType;
import belnolor.belnolor.home.trip.crowdSourcing.CrowdSourcingType.Type;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;

/**
 * Community reports about the live trip. Tabs choose on board or at the station, the grid of
 * CrowdSourcingFragment chooses the report, and the leg row chooses the transit leg it is about.
 * Each report screen answers with the report as JSON under "object", which is sent to the
 * platform, or with "close" to leave the community flow.
 */
public class CrowdSourcingMainActivity extends PickActivity implements CrowdSourcingListener, TabLayout.OnTabSelectedListener {

    private static final String TAG = "CrowdSourcingMain";
    /**
     * Request code for the report screens; onActivityResult ignores any result that carries
     * another code.
     */
    public static final int REPORT_CODE = 871;

    private Route_DTO route;
    /**
     * The leg the user is on, from the intent (0 when absent); it is only handed to the legs
     * sheet, while reports use selectedLegIndex.
     */
    private int currentLegIndex;
    /**
     * The leg the reports are about: the transit leg nearest currentLegIndex at first, then
     * whatever onLegChange sets; it goes to each report screen as "legIndex".
     */
    private int selectedLegIndex;
    private CrowdSourcingFragment fragment;
    private TextView legTV;
    private LinearLayout loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crowd_sourcing_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }

        // The factory hands back the singleton, so this screen sees the same route as the trip
        // screens; route may still be null, which every use below checks.
        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        route = new ViewModelProvider(this, factory).get(RouteViewModel.class).getRoute();

        currentLegIndex = getIntent().getIntExtra("legIndex", 0);
        // Example: with legs [WALKING, BUS, WALKING], index 0 gives 1 by the forward search, and
        // index 2 finds nothing forward and gives 1 by the backward search.
        selectedLegIndex = transitLegFrom(currentLegIndex);

        loadingLayout = findViewById(R.id.loadingLayout);
        legTV = findViewById(R.id.legTV);
        findViewById(R.id.legLayout).setOnClickListener(v ->
                LegsBottomSheetDialog.newInstance(selectedLegIndex, currentLegIndex).show(getSupportFragmentManager(), "legs"));
        showSelectedLeg();

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.crowd_onboard_tab));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.crowd_station_tab));
        tabLayout.addOnTabSelectedListener(this);

        // On first creation the fragment is added, starting on ONBOARD to match the first tab.
        // After recreation the fragment manager has already restored it, so adding another would
        // stack a second grid; the existing one is looked up instead.
        if (savedInstanceState == null) {
            fragment = new CrowdSourcingFragment();
            Bundle args = new Bundle();
            args.putInt("type", MainType.ONBOARD.ordinal());
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        } else {
            fragment = (CrowdSourcingFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        }
    }

    /**
     * Reports are about a transit leg. From a walking leg the next transit leg is taken, or the
     * last one before it when none follows.
     */
    private int transitLegFrom(int legIndex) {
        // Without a route or legs there is nothing to search, so the given index is kept as it is.
        if (route == null || route.getLegs() == null) {
            return legIndex;
        }
        // The forward search starts at legIndex, clamped up to 0, so a walking leg prefers the
        // transit leg that comes after it.
        for (int i = Math.max(legIndex, 0); i < route.getLegs().size(); i++) {
            if (route.getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                return i;
            }
        }
        // The backward search starts at legIndex clamped down to the last leg. With an empty list
        // it starts at -1 and does not run, so that case, like an all-walking route, falls through
        // to the unchanged index.
        for (int i = Math.min(legIndex, route.getLegs().size() - 1); i >= 0; i--) {
            if (route.getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                return i;
            }
        }
        return legIndex;
    }

    private void showSelectedLeg() {
        // An index past the end of the legs leaves the label showing whatever it showed before.
        if (route == null || route.getLegs() == null || selectedLegIndex >= route.getLegs().size()) {
            return;
        }
        RouteTransitDetails_DTO details = route.getLegs().get(selectedLegIndex).getRecommendedTransitDetails();
        if (details != null && details.getLine() != null) {
            // The line's short name is preferred and its full name is the fallback; a leg without
            // transit details or a line leaves the label unchanged.
            String name = details.getLine().getShortName() != null ? details.getLine().getShortName() : details.getLine().getName();
            legTV.setText(name);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (fragment != null) {
            // The tab position is used as the MainType ordinal: 0 is ONBOARD and 1 is STATION,
            // following the order of the addTab calls in onCreate, so reordering the tabs or the
            // enum breaks this mapping.
            fragment.setType(MainType.values()[tab.getPosition()]);
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onClick(MainType type, Type crowd) {
        Class<?> screen;
        // Each report kind maps to its own screen; OCCUPANCY has no screen, reaches default and
        // opens nothing.
        switch (crowd) {
            case ACCESSIBILITY:
                screen = AccessibilityActivity.class;
                break;
            case DRIVER:
                screen = DriverActivity.class;
                break;
            case INCIDENT:
                screen = IncidentActivity.class;
                break;
            case SIGNAGE:
                screen = SignageActivity.class;
                break;
            case SKIPPED_STOP:
                screen = SkippedStopActivity.class;
                break;
            case TEMPERATURE:
                screen = TemperatureActivity.class;
                break;
            case MAINTENANCE:
                screen = MaintenanceActivity.class;
                break;
            default:
                return;
        }
        Intent intent = new Intent(this, screen);
        // The place travels as an ordinal, so the report screen has to turn it back with
        // MainType.values().
        intent.putExtra("mainType", type.ordinal());
        intent.putExtra("legIndex", selectedLegIndex);
        startActivityForResult(intent, REPORT_CODE);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onLegChange(int index) {
        // Stores a new leg choice and refreshes the label; only report screens opened after this
        // call receive the new leg.
        selectedLegIndex = index;
        showSelectedLeg();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled screen, a result for another request, or a result without data changes
        // nothing.
        if (requestCode != REPORT_CODE || resultCode != RESULT_OK || data == null) {
            return;
        }
        // "close" is checked first, so a result that carries both "close" and "object" ends the
        // flow without sending the report.
        if (data.getBooleanExtra("close", false)) {
            finish();
        } else if (data.hasExtra("object")) {
            try {
                // If the "object" string is not valid JSON the error is only printed: nothing is
                // sent and the user sees no message.
                sendReport(new JSONObject(data.getStringExtra("object")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one report to the trip feedback endpoint. The screen stays open when the platform refuses
     * it or does not answer, so the user can send it again.
     */
    private void sendReport(JSONObject report) throws JSONException {
        // A report that already holds "tripId" keeps it; otherwise it gets the route's user trip
        // id, and when route is null the report goes without one.
        if (!report.has("tripId") && route != null) {
            report.put("tripId", route.getUserTripId());
        }
        // The loading overlay stays up until either callback hides it.
        loadingLayout.setVisibility(View.VISIBLE);
        String url = WSConstants.getInstance().getBelnolorUrl(this) + "/trips/feedback";
        CommunicationUtils.makePostCallToPlatform(this, new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                loadingLayout.setVisibility(View.GONE);
                // Only a response whose "status" equals "OK", ignoring case, counts as sent;
                // optString gives an empty string when status is missing, which counts as refused.
                if (!response.getResponse().optString("status").equalsIgnoreCase("OK")) {
                    Toast.makeText(CrowdSourcingMainActivity.this, R.string.crowd_report_not_sent, Toast.LENGTH_LONG).show();
                    return;
                }
                Toast.makeText(CrowdSourcingMainActivity.this, R.string.crowd_report_sent, Toast.LENGTH_LONG).show();
                // Closing after a success also closes the community flow, so the user goes back to
                // whatever screen opened it.
                finish();
            }

            @Override
            public void onListResponse(WSListResponse response) {
            }

            @Override
            public void onError(String restCall, VolleyError error, String errorMessage, Exception e) {
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(CrowdSourcingMainActivity.this, R.string.crowd_report_not_sent, Toast.LENGTH_LONG).show();
            }
        }, report, url, 5000, 1, String.valueOf(System.currentTimeMillis()));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The close icon in the toolbar is the home button; it leaves without sending anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
