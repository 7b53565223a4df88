/*
 * Shows the user's trips on two pages, scheduled and history, and opens trip detail screens from
 * them. Intent extras are read in onCreate before setupViewPager, which uses them to choose the
 * starting page and to pass arguments to the page fragments. Detail screens come in two forms.
 * Previous trips and scheduled tickets are fragments placed over the root frame and put on the
 * back stack, which onBackPressed pops first; other details start separate activities. Map and
 * boarding-info callbacks are passed on to whichever detail fragment has been created, and
 * analytics events are logged when the screen opens and when pages change.
 */
package belnolor.belnolor.home.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.adapters.MainPagerAdapter;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.explore.trip_details_scheduled_trip.Trip_Details_Fragment;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.home.park.dto.Street_DTO;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.home.routes.routesSearch.RoutesSearchActivity;
import belnolor.belnolor.home.routes.routesSearch.RoutesSearchInMapFragment;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.SavedRoute_DTO;
import belnolor.belnolor.travels.BoardingInformationFragment;
import belnolor.belnolor.travels.HistoryFragment;
import belnolor.belnolor.travels.PreviousTripFragment;
import belnolor.belnolor.travels.ScheduledFragment;
import belnolor.belnolor.travels.ScheduledTicketActivity;
import belnolor.belnolor.travels.ScheduledTicketsFragment;
import belnolor.belnolor.travels.TravelsListener;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.FragmentLifecycle;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;
import belnolor.belnolor.utils.UtilsGenericLayouts;

public class TripsActivity extends PickActivity implements TabLayout.OnTabSelectedListener, TravelsListener, BoardingInformationFragment.BoardingInfoListener, PickMapListener{

    private final String TAG = TripsActivity.class.getSimpleName();
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MainPagerAdapter adapter;
    /**
     * Request code for the sightseeing details screen; onActivityResult checks it before
     * refreshing the scheduled list.
     */
    private static int SIGHTSEEING_CODE = 300;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * The two page fragments are created in setupViewPager, while the two detail fragments below
     * are set only when the user opens a detail; this class never clears any of them.
     */
    private ScheduledFragment scheduledFragment;
    private HistoryFragment historyFragment;
    private ScheduledTicketsFragment scheduledTicketsFragment;
    private PreviousTripFragment previousTripFragment;
    /**
     * -1 means no trip index was requested, and then the scheduled fragment gets no arguments.
     */
    private int nextTripIndex = -1;
    private boolean showHistory = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        setContentView(R.layout.activity_travels_and_wallet);

        // Find the root view (outer-most parent)
        View rootView = findViewById(R.id.root_frame_travels);

        // Apply edge-to-edge with white background for dark icons
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("tripsTab_viewed", new Bundle());

        // Set title
        ((TextView) findViewById(R.id.toolbarTitle)).setText(R.string.menu_trips);
        Toolbar mTopToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mTopToolbar);
        // The action bar may be null, so the close icon and the empty title are set only when it
        // exists.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }

        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabsLayout);

        // Each tab callback in this class is empty; page changes are handled by pageChangeListener
        // instead.
        tabLayout.addOnTabSelectedListener(this);

        // The extras must be read here, before setupViewPager, because that method builds the
        // fragment arguments from them.
        if(getIntent().getExtras() != null) {
            nextTripIndex = getIntent().getIntExtra("nextTripIndex",-1);
            showHistory = getIntent().getBooleanExtra("showHistory",false);
        }

        setupViewPager();

        // Tabs are linked after the adapter is set, so each tab takes its label from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Reloads the scheduled list; onActivityResult calls it after a validated sightseeing result.
     */
    public void refresh() {
        if (scheduledFragment != null)
            scheduledFragment.refresh();
    }

    private void setupViewPager() {
        // Titles cover positions 0 and 1 only, matching the two fragments added below; any other
        // position returns null.
        adapter = new MainPagerAdapter(getSupportFragmentManager()) {
            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                switch (position){
                    case 0:
                        return getString(R.string.scheduled);
                    case 1:
                        return getString(R.string.history);
                }
                return null;
            }
        };

        scheduledFragment = new ScheduledFragment();
        if(nextTripIndex != -1) {
            Bundle args = new Bundle();
            args.putInt("nextTripIndex", nextTripIndex);
            scheduledFragment.setArguments(args);
        }
        historyFragment = new HistoryFragment();
        // showLast is passed on only when showHistory is also true; for example, showLast=true
        // with showHistory=false gives the history fragment no arguments.
        if(showHistory && getIntent().getBooleanExtra("showLast", false)) {
            Bundle args = new Bundle();
            args.putBoolean("showLast", true);
            historyFragment.setArguments(args);
        }

        // Adding in this order fixes position 0 as scheduled and 1 as history, which getPageTitle
        // and the page listener's analytics switch rely on.
        adapter.addFrag(scheduledFragment);
        adapter.addFrag(historyFragment);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Open the history tab when requested
        if(showHistory) {
            // The switch is posted to run after onCreate's current work, once the adapter and tabs
            // are in place; it also fires onPageSelected(1).
            viewPager.post(() -> viewPager.setCurrentItem(1));
        }
    }

    /**
     * Field initializers run before onCreate, so this listener already exists when setupViewPager
     * registers it.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // Remembers the last selected page, starting at 0, so the page being left can be paused.
        int currentPosition = 0;

        @Override
        public void onPageScrolled(int i, float v, int i1) { }

        @Override
        public void onPageSelected(int newPosition) {
            // The page being left is paused only on a real change, and every adapter item is cast
            // to FragmentLifecycle, so any page added must implement it.
            if (newPosition != currentPosition) {
                FragmentLifecycle fragmentToHide = (FragmentLifecycle) adapter.getItem(currentPosition);
                if (fragmentToHide != null) {
                    fragmentToHide.onPauseFragment();
                }
            }

            FragmentLifecycle fragmentToShow = (FragmentLifecycle) adapter.getItem(newPosition);

            if (fragmentToShow != null) {
                fragmentToShow.onResumeFragment();
            }

            // After the change, one analytics event is logged for each page shown.
            currentPosition = newPosition;
            if(getApplicationContext() != null) {
                switch (currentPosition) {
                    case 0:
                        if(mFirebaseAnalytics != null) mFirebaseAnalytics.logEvent("scheduledTrips_viewed", new Bundle());
                        break;
                    case 1:
                        if(mFirebaseAnalytics != null) mFirebaseAnalytics.logEvent("history_viewed", new Bundle());
                        break;
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) { }

    };

    @Override
    public void onBackPressed() {
        // A detail fragment on the back stack is removed first, which shows the pager again; only
        // with an empty stack does back leave the activity.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onArchivedRouteClick(SavedRoute_DTO route) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        previousTripFragment = new PreviousTripFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PreviousTripFragment.PREVIOUS_ROUTE_EXTRA, route.getJSONObject().toString());
        previousTripFragment.setArguments(bundle);
        trans.replace(R.id.root_frame_travels, previousTripFragment);
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.addToBackStack("showRoute");
        trans.commit();
    }

    @Override
    public void onTravelsClick() {

    }

    @Override
    public void onScheduledRouteClick(Route_DTO route) {
        // The route is given to a RouteViewModel, obtained through a factory built on
        // RouteViewModel.getInstance(), before the details activity is started.
        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel viewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
        viewModel.setRoute(route);
        Intent i = new Intent(this, TripDetailsActivity.class);
        i.putExtra(TripDetailsActivity.EXTRA_ISSCHEDULED, true);
        i.putExtra(TripDetailsActivity.EXTRA_ROUTE, "route.getJSONObject().toString()");
        startActivity(i);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onScheduledTicketsClick(Route_DTO route) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        scheduledTicketsFragment = new ScheduledTicketsFragment();
        Bundle bundle = new Bundle();
        bundle.putString(TripDetailsActivity.EXTRA_ROUTE, "route.getJSONObject().toString()");
        scheduledTicketsFragment.setArguments(bundle);
        trans.replace(R.id.root_frame_travels, scheduledTicketsFragment);
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.addToBackStack("showScheduledRoute");
        trans.commit();
    }

    @Override
    public void onScheduledActivityClick(ScheduledActivity_DTO activity) {
        Intent i = new Intent(this, Trip_Details_Fragment.class);
        // Started for a result so that onActivityResult can refresh the scheduled list when the
        // screen reports validation.
        startActivityForResult(i, SIGHTSEEING_CODE);
        this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onTicketClick(Route_DTO route, int legIndexExtra, RouteTransitDetails_DTO transitExtra, String agency) {
        Intent i = new Intent(this, ScheduledTicketActivity.class);
        i.putExtra(TripDetailsActivity.EXTRA_ROUTE, "route.getJSONObject().toString()");
        i.putExtra("transitExtra", transitExtra.getJSONObject().toString());
        i.putExtra("agency", agency);
        i.putExtra("legIndexExtra", legIndexExtra);
        startActivity(i);
        this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void showTabLayout(boolean shouldShow) {

    }

    @Override
    public void onNextActivitiesToExpire(List<ScheduledActivity_DTO> nextActivities) {}

    @Override
    public void onPlanTripClick() {
        Intent planIntent = new Intent(this, RoutesSearchActivity.class);
        Place_DTO.MyPlace place = Utils.getLastLocationPlace(this);
        if(place != null) planIntent.putExtra(RoutesSearchActivity.EXTRA_FROM_PLACE, place != null ? place.getJSON() : "");
        planIntent.putExtra(RoutesSearchActivity.EXTRA_ROUTE_ORIGIN_CLICKED, false);
        planIntent.putExtra(RoutesActivity.IS_CURRENT_LOCATION_KEY_TO, false);
        planIntent.putExtra(RoutesActivity.IS_CURRENT_LOCATION_KEY_FROM, true);
        planIntent.putExtra(RoutesSearchInMapFragment.SEARCH_TYPE_KEY, RoutesSearchInMapFragment.SEARCH_DESTINATION);
        startActivity(planIntent);
        // The activity finishes, so this screen is not under the search screen.
        finish();
    }

    @Override
    public void onInfo() {
        // Opens a generic info view in the root frame; the last argument is true only when the
        // isCascais string resource equals "true", ignoring case.
        UtilsGenericLayouts.GenericInfo(this, R.id.root_frame_travels, getString(R.string.more_info), getString(R.string.what_carbon), getString(R.string.what_carbon_msg), "", getString(R.string.isCascais).equalsIgnoreCase("true"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home (close) icon finishes the activity directly, even when a detail fragment is on
        // the back stack.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onExpand() {
        if(scheduledTicketsFragment != null)
            scheduledTicketsFragment.expandBoardingInfo();
    }

    @Override
    public void onCollapse() {
        if(scheduledTicketsFragment != null)
            scheduledTicketsFragment.collapseBoardingInfo();
    }

    @Nullable
    @Override
    public NestedScrollView getScrollView() {
        if(scheduledTicketsFragment != null)
            return scheduledTicketsFragment.getScrollView();
        // With no tickets fragment, callers get null instead of a scroll view.
        return null;
    }

    @Override
    public void setMaxPagerHeight() {
        if(scheduledTicketsFragment != null)
            scheduledTicketsFragment.setMaxPagerHeight();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The list is refreshed only when the request code, RESULT_OK and a true "validated" extra
        // all match.
        if (resultCode == RESULT_OK && requestCode == SIGHTSEEING_CODE) {
            if (data != null && data.hasExtra("validated") && data.getBooleanExtra("validated", false)) {
                refresh();
            }

        }
    }

    @Override
    public void updateCompass(float bearing) {

    }

    @Override
    public void onMapReady() {
        // Map style is loaded in each detail fragment that has been created; the adapter checks
        // depend on the two page fragments added in setupViewPager.
        if(adapter.getItem(0) != null) {
            if (scheduledTicketsFragment != null) {
                scheduledTicketsFragment.loadMapStyle();
            }
        }
        if(adapter.getItem(1) != null) {
            if(previousTripFragment != null) {
                previousTripFragment.loadMapStyle();
            }
        }
    }

    @Override
    public void onMapLoaded() {
        // After the map loads, the tickets fragment gets its map-loaded callback and the
        // previous-trip fragment draws its route, if each has been created.
        if(scheduledTicketsFragment != null) {
            scheduledTicketsFragment.OnMapLoadedCallback();
        }
        if(previousTripFragment != null) {
            previousTripFragment.drawPreviousTripRoute();
        }
    }

    @Override
    public void onClickMicromobility(Micromobility_DTO vehicle) {

    }

    @Override
    public void onClickEndMicromobility(EndRideInfo_DTO.Location location) {

    }

    @Override
    public void onMarkerClick() {

    }

    @Override
    public void onMapLongClick() {

    }

    @Override
    public void getPlace(Place_DTO.MyPlace place) {

    }

    @Override
    public void onShow() {

    }

    @Override
    public void onTripWarnings(List<Notification_WS_DTO> notifications) {

    }

    @Override
    public void showStopTrips(NearbyStop_DTO stop, boolean fromFavorites) {

    }

    @Override
    public void openStops() {

    }

    @Override
    public Street_DTO getStreet(int originRS) {
        // Always returns null, whatever origin is given.
        return null;
    }

    @Override
    public void onClickPolyline(int transitId) {

    }

    @Override
    public void onCameraIdle() {

    }

    @Override
    public void onCameraMove(boolean isGesture) {
        // Only camera moves made by user gestures reach the tickets fragment; moves made by code
        // are ignored.
        if(isGesture) {
            if (scheduledTicketsFragment != null)
                scheduledTicketsFragment.onCameraMove();
        }
    }

    @Override
    public void onMapClick() {
        // Map clicks go to the tickets fragment when it exists.
        if(scheduledTicketsFragment != null)
            scheduledTicketsFragment.onMapClick();
    }

    @Override
    public void onInfoWindowClick(int originRS) {

    }

}
