package belnolor.belnolor.home.trip;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.travels.TicketTowardsFragment;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;

/**
 * The tickets one rail operator issued for the current route. The route comes from the shared
 * RouteViewModel; the "agency" extra names the operator, and "currentLeg" (when sent) picks the
 * leg whose ticket opens. The ticket card itself is ParentTicketFragment_v2.
 */
public class TicketsActivity extends PickActivity implements TicketTowardsFragment.TicketTowardsListener {

    private static final String AGENCY_EXTRA = "agency";
    private static final String CURRENT_LEG_EXTRA = "currentLeg";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tickets);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        toolbar.setNavigationIcon(R.mipmap.ic_close_dark_eva);
        toolbar.setNavigationOnClickListener(v -> finish());

        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        Route_DTO route = new ViewModelProvider(this, factory).get(RouteViewModel.class).getRoute();

        String agency = getIntent().getStringExtra(AGENCY_EXTRA);
        int currentLeg = getIntent().getIntExtra(CURRENT_LEG_EXTRA, -1);

        int legIndex = route != null ? ticketLegIndex(route, agency, currentLeg) : -1;
        TextView noTicketsTV = findViewById(R.id.noTicketsTV);
        if (legIndex == -1) {
            noTicketsTV.setVisibility(View.VISIBLE);
            return;
        }
        noTicketsTV.setVisibility(View.GONE);

        RouteLeg_DTO leg = route.getLegs().get(legIndex);
        Fare_DTO fare = leg.getRecommendedTransitDetails().getFare();
        ArrayList<Ticket_DTO> tickets = new ArrayList<>();
        String ticketId = null;
        for (String id : route.getLegsTickets().get(legIndex)) {
            Ticket_DTO ticket = route.getTickets().get(id);
            if (ticket != null) {
                tickets.add(ticket);
                if (ticketId == null) {
                    ticketId = id;
                }
            }
        }
        if (tickets.isEmpty()) {
            noTicketsTV.setVisibility(View.VISIBLE);
            return;
        }

        if (savedInstanceState == null) {
            int fareIndex = route.getTransitLegs().indexOf(leg);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.ticketsContainer, ParentTicketFragment_v2.newInstance(route, leg, fare,
                            tickets.get(0).getInspectionType(), legIndex, fareIndex, tickets, ticketId))
                    .commit();
        }
    }

    /**
     * The leg (route leg index) whose ticket to show: currentLeg when it is a transit leg of the
     * operator with tickets, otherwise the first such leg from currentLeg on, otherwise the first
     * one of the route; -1 when the route has none.
     */
    private static int ticketLegIndex(Route_DTO route, String agency, int currentLeg) {
        int first = -1;
        List<RouteLeg_DTO> legs = route.getLegs();
        for (int i = 0; i < legs.size(); i++) {
            RouteTransitDetails_DTO details = legs.get(i).getRecommendedTransitDetails();
            if (legs.get(i).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING || details == null
                    || details.getFare() == null || details.getLine() == null
                    || details.getLine().getAgencies() == null || details.getLine().getAgencies().isEmpty()
                    || route.getLegsTickets() == null || route.getLegsTickets().get(i) == null
                    || route.getLegsTickets().get(i).isEmpty()) {
                continue;
            }
            String name = details.getLine().getAgencies().get(0).getName();
            if (agency != null && (name == null || !name.equals(agency))) {
                continue;
            }
            if (i >= currentLeg) {
                return i;
            }
            if (first == -1) {
                first = i;
            }
        }
        return first;
    }

    /** A tap on the ticket's back turns the card over to its front again. */
    @Override
    public void fromChildToActivity(boolean close) {
        Fragment card = getSupportFragmentManager().findFragmentById(R.id.ticketsContainer);
        if (close && card != null) {
            card.getChildFragmentManager().popBackStack();
        }
    }

    /**
     * The ticket card installs the toolbar as action bar with a close indicator.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
