/*
 * Shows the user's expiring tickets as a horizontally snapping carousel, with a row of empty tabs
 * acting as a page indicator and a list of recent validations for the selected ticket. onCreate
 * builds the views, then passes the list from HomeUtils to setActivitiesToExpire, which stores it
 * in the activities field. The snap listener, the button handlers and setRecentAdapter all index
 * that shared list by snap or tab position. Before opening details, validation or the tickets
 * screen, the chosen activity is put into the ScheduledActivityViewModel. A successful validation
 * sets a flag that is returned to the caller when the screen closes.
 */
package belnolor.belnolor.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Objects;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.explore.TicketsActivity;
import belnolor.belnolor.explore.ValidateTripActivity;
import belnolor.belnolor.explore.dtos.ScheduledActivityFare_DTO;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.explore.trip_details_scheduled_trip.Trip_Details_Fragment;
import belnolor.belnolor.explore.viewModel.ScheduledActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonScheduledActivityViewModelFactory;
import belnolor.belnolor.home.adapters.ActiveTicketsAdapter;
import belnolor.belnolor.home.adapters.TicketRecentAdapter;
import belnolor.belnolor.utils.EqualSpacingItemDecoration;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.SnapOnScrollListener;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class ActiveTicketsActivity extends PickActivity {

    /**
     * Request code for ValidateTripActivity, matched again in onActivityResult.
     */
    public static int VALIDATE_TICKET_CODE = 106;
    /**
     * Becomes true once ValidateTripActivity returns RESULT_OK and never goes back to false; it is
     * sent back as the "validated" extra on close or back.
     */
    private boolean validated = false;
    private Toolbar toolbar;
    /**
     * This is the same list object handed to ActiveTicketsAdapter, so removing an expired item
     * here keeps carousel, tabs and list positions aligned.
     */
    private List<ScheduledActivity_DTO> activities;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Non-null once a spacing decoration has been added to ticketsRV; later calls to
     * setActivitiesToExpire only reassign it and add nothing.
     */
    private EqualSpacingItemDecoration itemDecoration;

    //View Declarations
    private LinearLayout detailsLayout, gateLayout, recentLayout;
    private RecyclerView ticketsRV, recentRV;
    private TabLayout tabLayout;
    private SolidButton detailsIV, gateIV;

    //Adapter
    private ActiveTicketsAdapter ticketsAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_tickets);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        ticketsRV = findViewById(R.id.ticketsRV);

        ticketsRV.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        // The layout is horizontal so the tickets form a side-scrolling carousel.
        layoutManager.setOrientation(RecyclerView.HORIZONTAL);

        ticketsRV.setLayoutManager(layoutManager);
        // LinearSnapHelper settles the nearest card into place, and its findSnapView is later used
        // to decide which ticket is current.
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(ticketsRV);

        // The tab-count guard keeps the position inside the tab row. The tab must be selected
        // before setRecentAdapter runs, because that method reads getSelectedTabPosition to choose
        // the ticket.
        SnapOnScrollListener snapOnScrollListener = new SnapOnScrollListener(snapHelper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL, position -> {
            if (tabLayout.getTabCount() > position) {
                tabLayout.getTabAt(position).select();
                setRecentAdapter();
                Log.d("SNAPSCROLL", "onSnapPositionChange: " + position);
            }
        });
        ticketsRV.addOnScrollListener(snapOnScrollListener);

        detailsLayout = findViewById(R.id.detailsLayout);
        // Acts on the card currently snapped into place and does nothing if none is found, for
        // example while the list is empty.
        detailsLayout.setOnClickListener(v -> {
            RecyclerView.LayoutManager lm = ticketsRV.getLayoutManager();
            View snapView = snapHelper.findSnapView(lm);
            if (snapView == null) return;
            int snapPos = lm.getPosition(snapView);

            // The chosen activity is stored in the view model before the details screen starts, so
            // that screen can read it from there.
            SingletonScheduledActivityViewModelFactory activityFactory = new SingletonScheduledActivityViewModelFactory(
                    ScheduledActivityViewModel.getInstance());
            ScheduledActivityViewModel activityViewModel = new ViewModelProvider(this, activityFactory)
                    .get(ScheduledActivityViewModel.class);
            activityViewModel.setActivity(activities.get(snapPos));

            Intent intent = new Intent(this, Trip_Details_Fragment.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        gateLayout = findViewById(R.id.gateLayout);
        gateIV = findViewById(R.id.gateIV);
        gateIV.setButton(Color.WHITE, SolidButton.TextSize.MEDIUM, SolidButton.Type.PRIMARY, ContextCompat.getDrawable(this, R.mipmap.ic_open_gate_eva), null);
        detailsIV = findViewById(R.id.detailsIV);
        detailsIV.setButton(Color.WHITE, SolidButton.TextSize.MEDIUM, SolidButton.Type.PRIMARY, ContextCompat.getDrawable(this, R.mipmap.ic_eye_eva), null);

        // Uses the same snapped-card lookup as the details button, then starts validation for a
        // result so that onActivityResult can set the validated flag.
        gateLayout.setOnClickListener(v -> {
            RecyclerView.LayoutManager lm = ticketsRV.getLayoutManager();
            View snapView = snapHelper.findSnapView(lm);
            if (snapView == null) return;
            int snapPos = lm.getPosition(snapView);

            SingletonScheduledActivityViewModelFactory activityFactory = new SingletonScheduledActivityViewModelFactory(
                    ScheduledActivityViewModel.getInstance());
            ScheduledActivityViewModel activityViewModel = new ViewModelProvider(this, activityFactory)
                    .get(ScheduledActivityViewModel.class);
            activityViewModel.setActivity(activities.get(snapPos));

            Intent intent = new Intent(this, ValidateTripActivity.class);
            startActivityForResult(intent, VALIDATE_TICKET_CODE);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);

            Bundle bundle = new Bundle();
            bundle.putString("where", "home");
            // Only the first fare's ticket id is logged here, so the activity is expected to have
            // at least one fare. A card click logs every fare instead.
            bundle.putString("ticketID", activities.get(snapPos).getFares().get(0).getTicketId());
            mFirebaseAnalytics.logEvent("ticket_viewed", bundle);
        });
        tabLayout = findViewById(R.id.tabLayout);

        recentLayout = findViewById(R.id.recentLayout);
        recentRV = findViewById(R.id.recentRV);
        // Recent validations appear as a vertical list with a custom divider.
        recentRV.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recentRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration decorator = new DividerItemDecoration(this, RecyclerView.VERTICAL);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(),
                R.drawable.shape_stops_crowd_divider, null);
        // requireNonNull throws if the divider drawable cannot be loaded.
        decorator.setDrawable(Objects.requireNonNull(drawable));
        recentRV.addItemDecoration(decorator);

        setActivitiesToExpire(HomeUtils.getActivitiesExpiring(this));
    }


    /**
     * Reads the validations of the first fare of the activity at the selected tab. When there are
     * any, it shows the section and sets the adapter; otherwise it hides the section.
     */
    private void setRecentAdapter() {
        List validations = activities.get(tabLayout.getSelectedTabPosition())
                .getFares().get(0).getTicketValidations();

        if (validations.size() > 0) {
            recentLayout.setVisibility(View.VISIBLE);
            // The adapter is set in a posted runnable, so it runs after the current UI message,
            // once the visibility change has been made.
            recentLayout.post(() -> {
                TicketRecentAdapter adapter = new TicketRecentAdapter(validations);
                recentRV.setAdapter(adapter);
            });
        } else {
            recentLayout.setVisibility(View.GONE);
        }
    }


    /**
     * A null list hides both the carousel and the tabs. Otherwise the tabs are shown only for two
     * or more tickets and the carousel for one or more; one ticket, for example, gives a carousel
     * without tabs.
     */
    void setActivitiesToExpire(List<ScheduledActivity_DTO> activities) {
        this.activities = activities;

        if (activities != null) {
            setupTabIcons();
            tabLayout.setVisibility(activities.size() > 1 ? View.VISIBLE : View.GONE);
            ticketsRV.setVisibility(activities.size() > 0 ? View.VISIBLE : View.GONE);

            // The first callback handles a card click at a position; the second reports whether
            // the ticket at a position has expired.
            ticketsAdapter = new ActiveTicketsAdapter(activities, position -> {

                SingletonScheduledActivityViewModelFactory activityFactory = new SingletonScheduledActivityViewModelFactory(
                        ScheduledActivityViewModel.getInstance());
                ScheduledActivityViewModel activityViewModel = new ViewModelProvider(this, activityFactory)
                        .get(ScheduledActivityViewModel.class);
                activityViewModel.setActivity(activities.get(position));

                // Logs one ticket_viewed event per fare, with where set to "live".
                for (ScheduledActivityFare_DTO fare : activities.get(position).getFares()) {
                    Bundle bundle = new Bundle();
                    bundle.putString("where", "live");
                    bundle.putString("ticketID", fare.getTicketId());
                    mFirebaseAnalytics.logEvent("ticket_viewed", bundle);
                }

                Intent intent = new Intent(this, TicketsActivity.class);
                startActivity(intent);
            }, (position, expired) -> {
                // An expired ticket is removed from the shared list and from the adapter, then the
                // tabs are rebuilt so their count matches. A ticket that has not expired only
                // triggers a full refresh.
                if (expired) {
                    activities.remove(position);
                    ticketsAdapter.notifyItemRemoved(position);
                    tabLayout.setVisibility(activities.size() > 0 ? View.VISIBLE : View.GONE);
                    setupTabIcons();
                } else {
                    ticketsAdapter.notifyDataSetChanged();
                }
            });
            if (itemDecoration == null) {
                // The third spacing value is 11dp when there are several tickets and 16dp for a
                // single one. Converted pixel values are truncated to int.
                itemDecoration = new EqualSpacingItemDecoration((int) Utils.convertDpToPixel(24), (int) Utils.convertDpToPixel(40), (int) Utils.convertDpToPixel(activities.size() > 1 ? 11 : 16), 0);
                ticketsRV.addItemDecoration(new EqualSpacingItemDecoration((int) Utils.convertDpToPixel(24), (int) Utils.convertDpToPixel(40), (int) Utils.convertDpToPixel(activities.size() > 1 ? 11 : 16), 0));
            } else
                itemDecoration = new EqualSpacingItemDecoration((int) Utils.convertDpToPixel(24), (int) Utils.convertDpToPixel(40), (int) Utils.convertDpToPixel(activities.size() > 1 ? 11 : 16), 0);
            // The adapter is attached last, after the tabs and the decoration match the new list.
            ticketsRV.setAdapter(ticketsAdapter);
        } else {
            ticketsRV.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Adds one empty tab per activity and selects the first one
     */
    private void setupTabIcons() {
        // Clearing first lets the method be called again after an expiry without adding duplicate
        // tabs.
        tabLayout.removeAllTabs();
        for (int pos = 0; pos < activities.size(); pos++)
            tabLayout.addTab(tabLayout.newTab());

        // The guard skips selection for an empty list, where getTabAt(0) has no tab.
        if (tabLayout.getTabCount() > 0)
            tabLayout.getTabAt(0).select();
    }


    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            // The toolbar close button returns the same result as the back button.
            case android.R.id.home:
                // The anonymous Intent subclass adds the extra in an instance initializer. The
                // result code is always RESULT_OK, and only the extra tells whether a validation
                // happened.
                setResult(Activity.RESULT_OK, new Intent() {{
                    putExtra("validated", validated);
                }});
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful validation result sets the flag; other request codes and cancelled
        // results leave it unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == VALIDATE_TICKET_CODE) {
                validated = true;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Mirrors the close button, so the caller receives the validated flag either way.
        setResult(Activity.RESULT_OK, new Intent() {{
            putExtra("validated", validated);
        }});
        finish();
    }

}
