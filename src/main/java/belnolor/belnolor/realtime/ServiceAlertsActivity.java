/*
 * Lists realtime alerts for the route held in the shared route view model, for the whole route or
 * for one leg when a leg index extra is given. onCreate reads the route and closes at once if
 * there is none. Otherwise it collects the warnings, sorts them with the static comparator and
 * gives them to an adapter. A row click sends that warning as JSON to ServiceAlertActivity. An
 * empty result hides the list and shows the no-alerts layout, and both back paths finish with the
 * same slide animation.
 */
package belnolor.belnolor.realtime;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.realtime.adapters.ServiceAlertsAdapter;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.UiUtils;

public class ServiceAlertsActivity extends PickActivity {
    /**
     * Boolean extra passed straight to the adapter; it is false when absent.
     */
    public static String FROM_LIVE_TRIP = "fromLiveTrip";
    /**
     * Integer extra naming a route leg; when missing, legIndex stays -1, which selects all route
     * warnings and the all-alterations title.
     */
    public static String EXTRA_LEG_INDEX = "legIndex";

    private TextView toolbarTitle;
    private ImageView backProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_service_alerts);

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.text_color_hint, rootLayout);

        toolbarTitle = findViewById(R.id.toolbarTitle);
        backProfile = findViewById(R.id.backProfile);

        int legIndex = -1;
        if (getIntent().getExtras() != null)
            legIndex = getIntent().getExtras().getInt(EXTRA_LEG_INDEX, -1);

        toolbarTitle.setText(getString(legIndex == -1 ? R.string.all_service_alterations_title : R.string.service_alterations_title));

        backProfile.setOnClickListener(view -> {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        // The factory is built around the instance from RouteViewModel.getInstance(), and the
        // route is then read from the model the provider returns.
        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());

        RouteViewModel routeViewModel = new ViewModelProvider(this, factory)
                .get(RouteViewModel.class);
        Route_DTO routeDTO = routeViewModel.getRoute();

        // Without a route there is nothing to list, so the screen closes before any list view is
        // set up.
        if (routeDTO == null) {
            finish();
            return;
        }

        RecyclerView servicesRV = findViewById(R.id.servicesRV);
        servicesRV.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
        servicesRV.setHasFixedSize(true);
        servicesRV.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                getApplicationContext(),
                DividerItemDecoration.VERTICAL
        );
        dividerItemDecoration.setDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.shape_rv_divider, null));

        servicesRV.addItemDecoration(dividerItemDecoration);

        List<Notification_WS_DTO> warnings = new ArrayList<>();

        if (legIndex == -1) {
            warnings.addAll(routeDTO.getAllRouteWarnings());
        } else {
            // A given index selects that leg's recommended transit details, and only their
            // warnings are listed.
            RouteLeg_DTO routeLegDto = routeDTO.getLegs().get(legIndex);
            warnings.addAll(routeLegDto.getRecommendedTransitDetails().getAllWarnings());
        }

        Collections.sort(warnings, getWarningsComparator());
        // The third argument hands the FROM_LIVE_TRIP flag to the adapter.
        ServiceAlertsAdapter serviceAlertsAdapter = new ServiceAlertsAdapter(warnings,
                position -> {
                    Intent serviceAlertIntent = new Intent(this, ServiceAlertActivity.class);
                    // Each warning is sent as JSON, which the
                    // detail screen decodes. Marking it read here and notifying the row updates
                    // the list immediately.
                    serviceAlertIntent.putExtra(ServiceAlertActivity.REALTIME_ALERT_EXTRA, warnings.get(position).getJSONObject().toString());

                    warnings.get(position).setRead(true);
                    servicesRV.getAdapter().notifyItemChanged(position);

                    startActivity(serviceAlertIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }, getIntent().getBooleanExtra(FROM_LIVE_TRIP, false));
        servicesRV.setAdapter(serviceAlertsAdapter);

        LinearLayout noAlertsLayout = findViewById(R.id.noAlertsLayout);

        // RecyclerView should be visible only if there are any warnings
        if (warnings.size() > 0) {
            servicesRV.setVisibility(View.VISIBLE);
            noAlertsLayout.setVisibility(View.GONE);
        } else {
            servicesRV.setVisibility(View.GONE);
            noAlertsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Merges a leg's warnings, then the warnings of its used stops, into the given list, skipping
     * any already present by equals. It returns early when the leg's getWarnings() is null or
     * empty, so stop warnings are then not added either.
     */
    private void addLegWarnings(RouteLeg_DTO legDTO, List<RealtimeWarning_DTO> warnings) {
        if (legDTO.getRecommendedTransitDetails().getWarnings() == null ||
                legDTO.getRecommendedTransitDetails().getWarnings().size() <= 0)
            return;

        for (RealtimeWarning_DTO realtimeWarning_dto : legDTO.getRecommendedTransitDetails().getAllWarnings()) {
            if (!warnings.contains(realtimeWarning_dto))
                warnings.add(realtimeWarning_dto);
        }

        if (legDTO.getRecommendedTransitDetails().getUsedStops() == null
                || legDTO.getRecommendedTransitDetails().getUsedStops().size() <= 0)
            return;

        for (RouteStop_DTO routeStop_dto : legDTO.getRecommendedTransitDetails().getUsedStops()) {
            if (routeStop_dto.getWarnings() != null && routeStop_dto.getWarnings().size() > 0) {
                for (RealtimeWarning_DTO realtimeWarning_dto : routeStop_dto.getWarnings()) {
                    if (!warnings.contains(realtimeWarning_dto))
                        warnings.add(realtimeWarning_dto);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Orders warnings by level first, then newer start time before older, then earlier end time
     * first; a warning without an end time goes after one that has it. Level and start calendar
     * are read without null checks, so every compared warning needs both.
     */
    public static Comparator<RealtimeWarning_DTO> getWarningsComparator() {
        return (realtimeWarning1, realtimeWarning2) -> {
            // sort by level (red, yellow, info)
            if (realtimeWarning1.getLevel().getLevel() != realtimeWarning2.getLevel().getLevel())
                return getStrongestLevel(realtimeWarning1, realtimeWarning2);

            // sort from latest to oldest
            long time1 = realtimeWarning1.getStartTime().getCalendar().getTimeInMillis();
            long time2 = realtimeWarning2.getStartTime().getCalendar().getTimeInMillis();

            if (time1 != time2)
                return Long.compare(time2, time1);

            // sort from soon to distant
            if (realtimeWarning1.getEndTime() != null && realtimeWarning2.getEndTime() != null)
                return Long.compare(realtimeWarning1.getEndTime().getCalendar().getTimeInMillis(), realtimeWarning2.getEndTime().getCalendar().getTimeInMillis());
            else if (realtimeWarning1.getEndTime() == null)
                return 1;
            else
                return -1;
        };
    }

    /**
     * Only called when levels differ. Since && binds tighter than ||, the test reads RED or
     * (YELLOW and other is INFORMATION): RED versus YELLOW gives -1, YELLOW versus INFORMATION -1,
     * and YELLOW versus RED 1.
     */
    private static int getStrongestLevel(RealtimeWarning_DTO realtimeWarning1, RealtimeWarning_DTO realtimeWarning2) {
        return (realtimeWarning1.getLevel().getLevel() == RealtimeWarning_DTO.Level.RED
                || realtimeWarning1.getLevel().getLevel() == RealtimeWarning_DTO.Level.YELLOW
                && realtimeWarning2.getLevel().getLevel() == RealtimeWarning_DTO.Level.INFORMATION) ? -1 : 1;
    }
}
