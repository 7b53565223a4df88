/*
 * Lists the tickets for the route held by RouteViewModel, with one row per transit leg whose
 * recommended transit details carry a fare, and shows a promo banner that opens a landing page.
 * onCreate prepares the RecyclerView, analytics and the route, then setAdapter builds the rows.
 * Tapping any row logs one ticket_viewed event for each ticket in the route's ticket map,
 * whichever row was tapped.
 */
package belnolor.belnolor.home.trip;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import belnolor.belnolor.R;
import belnolor.belnolor.rockInRio.RockInRioLandingPageActivity;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.travels.TravelsListener;
import belnolor.belnolor.travels.adapters.ListTicketsAdapter;
import belnolor.belnolor.travels.dto.TicketDesc_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.Utils;

public class ListTicketActivity extends PickActivity {

    private TravelsListener callback;
    private RecyclerView ticketsRV;
    private Route_DTO route;
    private Bundle extras;
    private RecyclerView.LayoutManager layoutManager;
    private ImageView promoIV;
    private ConstraintLayout promoLayout;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_ticket);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_close_purple));
        // The close icon finishes the activity without setting a result.
        toolbar.setNavigationOnClickListener(view -> finish());

        ticketsRV = findViewById(R.id.ticketsRV);
        ticketsRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(getApplicationContext().getResources().getDrawable(R.drawable.shape_routes_new_divider));
        ticketsRV.addItemDecoration(itemDecoration);

        if (AccessController.getContext() != null) {

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        }

        extras = getIntent().getExtras();

        // The route comes from the RouteViewModel returned through this factory, so it must be set
        // before this activity starts; setAdapter reads it without a null check.
        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());

        RouteViewModel routeViewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
        route = routeViewModel.getRoute();

        promoIV = findViewById(R.id.promoIV);

        // Posted so the rounded bitmap and outline clipping are applied once the view is attached;
        // setClipToOutline clips drawing to the view's outline.
        promoIV.post(() -> {
            promoIV.setImageDrawable(Utils.getRoundedCornerBitmap(getResources(), R.mipmap.rir_going));
            promoIV.setClipToOutline(true);
        });

        promoLayout = findViewById(R.id.promoLayout);
        promoLayout.setOnClickListener(view -> {
            startActivity(new Intent(this, RockInRioLandingPageActivity.class));
            // Fades the landing page in while this screen stays unchanged underneath.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);

        });

        setAdapter();

    }

    private void setAdapter() {

        List<TicketDesc_DTO> ticketDescDTO = new ArrayList<>();

        // Each leg with a fare adds a row and then installs a new adapter over the rows collected
        // so far, passing the current leg index. For legs 0 (fare), 1 (no fare) and 2 (fare), the
        // list ends with two rows, and the adapter built at i = 2 is the one shown.
        for (int i = 0; i < route.getTransitLegs().size(); i++) {

            RouteTransitDetails_DTO transitDetails = route.getTransitLegs().get(i).getRecommendedTransitDetails();
            // Legs without a fare are skipped; if no leg has one, the RecyclerView never gets an
            // adapter or a layout manager and stays blank.
            if (route.getTransitLegs().get(i).getRecommendedTransitDetails().getFare() != null) {

                Fare_DTO fareDTO = route.getTransitLegs().get(i).getRecommendedTransitDetails().getFare();

                ticketDescDTO.add(new TicketDesc_DTO(fareDTO, transitDetails));

                ListTicketsAdapter ticketAdapter = new ListTicketsAdapter(ticketDescDTO, i, route, getApplicationContext(), pos -> {

                    // log a "ticket_viewed" event for every ticket of the route
                    for (Map.Entry<String, Ticket_DTO> entry : route.getTickets().entrySet()) {

                        Bundle bundle = new Bundle();
                        // Each event carries where = scheduled plus the ticket's map key as
                        // ticketID; the tapped position pos is not used.
                        bundle.putString("where", "scheduled");
                        bundle.putString("ticketID", entry.getKey());
                        mFirebaseAnalytics.logEvent("ticket_viewed", bundle);
                    }
                });

                ticketsRV.setAdapter(ticketAdapter);
                ticketsRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
                ticketsRV.setHasFixedSize(true);

            }

        }

    }
}
