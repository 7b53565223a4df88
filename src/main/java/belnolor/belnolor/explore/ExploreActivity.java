/*
 * Lists activities near a location in two sections, nearby and other, fetched from the platform's
 * explore endpoint. On create, on pull-to-refresh and on a new date pick, the cached location, or
 * the location carried in the routes extra, is sent in a GET request. The JSON reply fills two
 * lists that feed separate adapters, and tapping an item places its DTO in a shared view model and
 * opens the details screen with the chosen date. A connectivity receiver watches the network and
 * switches between the offline empty state and a fresh search, while a second receiver forwards
 * new-location broadcasts. Both receivers are registered in onResume and removed in onPause,
 * guarded by flags.
 */
package belnolor.belnolor.explore;

import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.explore.adapters.ActivitiesAdapter;
import belnolor.belnolor.explore.details_trip.MainDetailsTrip;
import belnolor.belnolor.explore.dtos.Activity_DTO;
import belnolor.belnolor.explore.viewModel.ActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonActivityViewModelFactory;
import belnolor.belnolor.home.routes.dtos.Explore_DTO;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.Utils;

public class ExploreActivity extends PickActivity {

    /**
     * Intent extra key holding a JSON string from a routes search; when present, its location
     * overrides the device location in the explore request.
     */
    public static final String FROM_ROUTES_EXTRA = "fromRoutes";

    private String TAG = "ExploreActivity";
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout loadingLayout;
    private TextView loadingMessageTV;
    private LinearLayout emptyRoutesLayout;
    private ImageView emptyIV;
    private TextView emptyTV;
    private TextView resetDateTV;
    private NestedScrollView scrollView;
    private LinearLayout activitiesLayout;
    private RecyclerView activitiesRV;
    private ActivitiesAdapter activitiesAdapter;
    private LinearLayout otherActivitiesLayout;
    private RecyclerView otherActivitiesRV;
    private ActivitiesAdapter otherActivitiesAdapter;
    private BroadcastReceiver mServiceBroadcastReceiver;
    /**
     * True while mServiceBroadcastReceiver is registered; keeps register and unregister calls
     * paired across onResume, onPause and onDestroy.
     */
    private boolean isRegistered;
    private boolean locationFound = false;
    private Place_DTO.MyPlace lastPlace;
    private MyLocation lastLocation;
    private TextView calendarTV;
    private LinearLayout calendarLayout;
    /**
     * Tracks the connectivity receiver separately so onPause never unregisters it twice, which
     * Android rejects with an exception.
     */
    private boolean isConnectionReceiverRegistered = false;
    /**
     * Starts true so the first search runs before any connectivity broadcast arrives;
     * checkConnection flips it and uses the change from false back to true to trigger a reload.
     */
    private boolean isConnected = true;
    private List<Activity_DTO> activities = new ArrayList<>();
    private List<Activity_DTO> otherActivities = new ArrayList<>();
    /**
     * Date chosen in the picker, defaulting to now; it seeds the picker and is passed in millis to
     * the details screen.
     */
    private Date date = new Date();
    /**
     * Reacts to each connectivity broadcast by re-reading the network state.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnection();
        }
    };
    /**
     * Parsed routes-search extra; stays null when the extra is absent or unparsable, and then the
     * device location is used.
     */
    private Explore_DTO exploreDto;
    /**
     * Marks the screen offline when neither mobile nor Wi-Fi is connected, shows the offline empty
     * state and re-checks every 5000 ms until one connects. Only the change back from offline
     * acts: with no results yet, it starts a search if none is running and a location is cached;
     * otherwise it clears the offline message if that message is still shown. Any exception while
     * reading the network state is printed and ignored.
     */
    private void checkConnection() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) ExploreActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.CONNECTED && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.CONNECTED) {
                isConnected = false;
                System.out.println("DISCONNECTED");
                showLoading(false);
                showEmptyRoutesState(true, getString(R.string.unable_routes), R.mipmap.ic_non_cloud, false);
                new Handler().postDelayed(ExploreActivity.this::checkConnection, 5000);

            } else {
                if (!isConnected) {
                    isConnected = true;
                    System.out.println("CONNECTED TO WIFI");
                    // An empty result list means nothing was loaded while offline, so a new search
                    // is worth running.
                    if (activities != null && activities.size() == 0) {
                        if (!isLoading() && lastLocation != null) {
                            searchForActivities(new PickLatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
                        }
                    } else {
                        // Compares against the offline text so that an unrelated empty state, such
                        // as no activities, is left in place.
                        if (emptyTV.getText().equals(getString(R.string.unable_routes))) {
                            showEmptyRoutesState(false, null, -1, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Lets the layout extend under the system status bar while keeping its insets stable.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(R.layout.activity_explore);

        final CollapsingToolbarLayout collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.icon_close_white);

        TextView sepTitleTV = findViewById(R.id.sepTitleTV);
        sepTitleTV.setText(R.string.nearby_activities);
        sepTitleTV.setTextAppearance(this, R.style.text_font_s1_subtitle);
        sepTitleTV.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));

        activitiesLayout = findViewById(R.id.activitiesLayout);
        otherActivitiesLayout = findViewById(R.id.otherActivitiesLayout);

        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.GONE);
        loadingMessageTV = findViewById(R.id.loadingMessageTV);
        loadingMessageTV.setText(getString(R.string.searching_activities));
        loadingMessageTV.setVisibility(View.VISIBLE);

        emptyRoutesLayout = findViewById(R.id.emptyRoutesLayout);
        emptyTV = findViewById(R.id.emptyTV);
        emptyIV = findViewById(R.id.emptyIV);
        resetDateTV = findViewById(R.id.resetDateTV);
        
        calendarLayout = findViewById(R.id.calendarLayout);
        // Opens a date picker seeded with the current choice; the selection goes to setNewDate.
        calendarLayout.setOnClickListener(v -> {

            Log.d(TAG, "onClick: calendar");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            DatePickerDialog  datePickerDialog = new DatePickerDialog(ExploreActivity.this, (datePicker, year, month, day) -> {
                // The calendar is reused, so the time of day taken from date is kept and only the
                // year, month and day change.
                calendar.set(year, month, day);
                setNewDate(calendar);
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            datePickerDialog.show();
            // Picking is limited to the range from now up to 31 December of next year; for
            // example, when the picker is opened during year Y, the last selectable day is 31
            // December of Y+1, at the current time of day.
            datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
            Calendar maxDate = Calendar.getInstance(TimeZone.getDefault());
            maxDate.set(Calendar.YEAR, maxDate.get(Calendar.YEAR) + 1);
            maxDate.set(Calendar.MONTH, Calendar.DECEMBER);
            maxDate.set(Calendar.DATE, 31);
            datePickerDialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
        });
        calendarTV = findViewById(R.id.calendarTV);


        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        activitiesRV = findViewById(R.id.activitiesRV);
        activitiesRV.setLayoutManager(layoutManager);
        activitiesRV.setHasFixedSize(true);
        activitiesRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecorator = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(getResources().getDrawable(R.drawable.shape_routes_divider));
        activitiesRV.addItemDecoration(itemDecorator);

        otherActivitiesRV = findViewById(R.id.otherActivitiesRV);
        otherActivitiesRV.setLayoutManager(new LinearLayoutManager(this));
        otherActivitiesRV.setHasFixedSize(true);
        otherActivitiesRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecoratorOther = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoratorOther.setDrawable(getResources().getDrawable(R.drawable.shape_routes_divider));
        otherActivitiesRV.addItemDecoration(itemDecoratorOther);

        final ConstraintLayout mainLayout = findViewById(R.id.mainLayout);
        final ConstraintLayout introLayout = findViewById(R.id.introLayout);
        scrollView = findViewById(R.id.scrollView);
        scrollView.setSmoothScrollingEnabled(true);

        final CoordinatorLayout mainContent = findViewById(R.id.mainContent);

        // Posted so it runs after layout, when measured heights are known; the loading panel then
        // fills the content height minus the collapsing toolbar, so 2000 px of content and a 600
        // px toolbar give a 1400 px panel.
        scrollView.post(() -> {
            ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, mainContent.getMeasuredHeight() - collapsingToolbar.getMeasuredHeight());
            loadingLayout.setLayoutParams(params);
        });

        final TextView introTitleTV = findViewById(R.id.introTitleTV);
        final TextView introSubtitleTV = findViewById(R.id.introSubtitleTV);

        // The label starts as today; setActivitiesAdapter compares this text to decide whether to
        // offer the reset-date link.
        calendarTV.setText(getString(R.string.today));
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(() -> {
            refresh();
        });

        // The extra's JSON is parsed through an instance initializer of an anonymous Explore_DTO;
        // a JSONException leaves exploreDto null.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(FROM_ROUTES_EXTRA)) {
            try {
                exploreDto = new Explore_DTO() {{
                        fromRoutesSearch(new JSONObject(ExploreActivity.this.getIntent().getExtras().getString(FROM_ROUTES_EXTRA, "")));
                }};
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The first search uses only the cached location; with none, nothing is fetched here.
        lastLocation = Utils.getLastLocation(this, false);
        if (lastLocation != null) {
            searchForActivities(new PickLatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        }
        // Builds the location receiver now so that onResume, which follows onCreate, has an object
        // to register.
        startBroadcast();

    }

    /**
     * Stores the picked date and shows it, or "today" when it is the current date. The search runs
     * again only when a location is cached.
     */
    private void setNewDate(Calendar calendar) {

        Calendar currentCalendar = Calendar.getInstance();

        date = calendar.getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        // The same year and day of year means today, so the label shows the today string rather
        // than the dd MMM yyyy form; that exact text is what later checks compare against.
        if (calendar.get(Calendar.YEAR) != currentCalendar.get(Calendar.YEAR) || calendar.get(Calendar.DAY_OF_YEAR) != currentCalendar.get(Calendar.DAY_OF_YEAR)) {
            calendarTV.setText(sdf.format(date));
        } else {
            calendarTV.setText(String.format("%s", getString(R.string.today)));
        }
        if (lastLocation != null) {
            // Shows the spinner by hand because refresh is called directly rather than through a
            // swipe.
            refreshLayout.setRefreshing(true);
            refresh();
        }
    }

    /**
     * Re-reads the cached location before searching, so a location stored since onCreate is used;
     * with none, no request is made, so the spinner must be stopped here.
     */
    private void refresh() {
        lastLocation = Utils.getLastLocation(this, false);

        if (lastLocation != null) {
            searchForActivities(new PickLatLng(lastLocation.getLatitude(), lastLocation.getLongitude()));
        } else {
            refreshLayout.setRefreshing(false);
        }
    }


    /**
     * Builds adapters for both lists from the current fields. A tap stores the chosen Activity_DTO
     * in the ActivityViewModel obtained through a factory that wraps its singleton, then opens
     * MainDetailsTrip with date in millis and a slide transition. An empty nearby list shows the
     * no-activities state; the reset-date link is offered only when a non-today date is picked,
     * and the final check narrows that to cases where the other list is empty too. Example: a
     * non-today date with 0 nearby and 3 other items shows the message without the link.
     */
    private void setActivitiesAdapter() {
        if (activities.size() > 0) {
            activitiesAdapter = new ActivitiesAdapter(activities, position -> {
                SingletonActivityViewModelFactory factory = new SingletonActivityViewModelFactory(ActivityViewModel.getInstance());
                new ViewModelProvider(ExploreActivity.this, factory).get(ActivityViewModel.class).setActivity(activities.get(position));
                Intent intent = new Intent(ExploreActivity.this, MainDetailsTrip.class);
                intent.putExtra(BookingOptionsActivity.EXTRA_DATE, date.getTime());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
            activitiesRV.setAdapter(activitiesAdapter);
        } else {
            showEmptyRoutesState(true, getString(R.string.no_activities), -1, !calendarTV.getText().toString().equals(getString(R.string.today)));
        }

        if (otherActivities.size() > 0) {
            otherActivitiesAdapter = new ActivitiesAdapter(otherActivities, position -> {
                SingletonActivityViewModelFactory factory = new SingletonActivityViewModelFactory(ActivityViewModel.getInstance());
                new ViewModelProvider(ExploreActivity.this, factory).get(ActivityViewModel.class).setActivity(otherActivities.get(position));
                Intent intent = new Intent(ExploreActivity.this, MainDetailsTrip.class);
                intent.putExtra(BookingOptionsActivity.EXTRA_DATE, date.getTime());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
            otherActivitiesRV.setAdapter(otherActivitiesAdapter);
        }

        if (activities.size() == 0) {
            showEmptyRoutesState(true, getString(R.string.no_activities), -1, !calendarTV.getText().toString().equals(getString(R.string.today)) && otherActivities.size() == 0);
        }

    }

    /**
     * Clears both lists and refreshes any existing adapters so stale rows vanish. If online, it
     * requests activities for the routes-extra location when set, or else for the given location.
     * A "000" code replaces the lists with the data object's activities and otherActivities
     * arrays, each optional, and builds adapters when either has items. Loading and the refresh
     * spinner stop after every response; errors show the not-found state.
     */
    private void searchForActivities(PickLatLng location) {

        activities.clear();
        if (activitiesAdapter != null) {
            activitiesAdapter.notifyDataSetChanged();
        }

        otherActivities.clear();
        if (otherActivitiesAdapter != null) {
            otherActivitiesAdapter.notifyDataSetChanged();
        }

        if (isConnected) {

            showEmptyRoutesState(false, null, -1, false);
            showLoading(true);

            // Latitude and longitude each fall back to the argument separately when exploreDto or
            // its location is null.
            String url = WSConstants.getInstance().getBFFUrl(getApplicationContext()) + "/activities/explore/?lat=" + (exploreDto != null && exploreDto.getLocation() != null ? exploreDto.getLocation().getLatitude(): location.getLatitude()) + "&lng=" + (exploreDto != null && exploreDto.getLocation()  != null ? exploreDto.getLocation() : location).getLongitude();
            CommunicationUtils.makeGetCallToPlatform(this,
                    new RESTListener() {
                        @Override
                        public void onResponse(WSResponse response) {
                            // Any other code skips parsing and leaves the cleared lists, but
                            // loading is still hidden below.
                            if (response.getResponse().optString("code").toLowerCase().equals("000")) {
                                // Fresh list objects are assigned here; setActivitiesAdapter then
                                // builds its adapters over these new objects.
                                activities = new ArrayList<>();
                                otherActivities = new ArrayList<>();
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = response.getResponse().getJSONObject("data");
                                    JSONArray activitiesArray = jsonObject.optJSONArray("activities");
                                    if (activitiesArray != null) {
                                        for (int i = 0; i < activitiesArray.length(); i++) {
                                            final int finalI = i;
                                            // Each element is parsed through an instance
                                            // initializer of an anonymous Activity_DTO; a
                                            // malformed element throws JSONException and stops the
                                            // rest of the parsing.
                                            activities.add(new Activity_DTO() {{
                                                fromBelnolorPlatform(activitiesArray.getJSONObject(finalI));
                                            }});
                                        }
                                    }

                                    JSONArray otherActivitiesArray = jsonObject.optJSONArray("otherActivities");
                                    if (otherActivitiesArray != null) {
                                        for (int i = 0; i < otherActivitiesArray.length(); i++) {
                                            final int finalI = i;
                                            otherActivities.add(new Activity_DTO() {{
                                                fromBelnolorPlatform(otherActivitiesArray.getJSONObject(finalI));
                                            }});


                                            Log.d("IS ACTIVE", String.valueOf(otherActivities.get(0).getIsActive()));
                                        }
                                    }

                                    if (activities.size() > 0 || otherActivities.size() > 0) {
                                        setActivitiesAdapter();
                                    }

                                } catch (JSONException e)  {
                                    // Items parsed before the failure stay in the lists, but no
                                    // adapter is built for them.
                                    e.printStackTrace();
                                }
                            }

                            showLoading(false);
                            refreshLayout.setRefreshing(false);

                        }

                        @Override
                        public void onError(String requestTag, VolleyError error, String msg, Exception exception) {
                            // showEmptyRoutesState also stops the refresh spinner, which this path
                            // does not do directly.
                            showLoading(false);
                            showEmptyRoutesState(true, getString(R.string.no_activities_found), R.mipmap.ic_connect_grey, false);
                        }

                        @Override
                        public void onListResponse(WSListResponse response) {

                        }
                    },
                    url, false, 5000, 1);

        } else {
            // When offline, only the offline empty state is shown; checkConnection restarts the
            // search when the network returns and the list is still empty.
            showEmptyRoutesState(true, getString(R.string.unable_routes), R.mipmap.ic_non_cloud, false);
        }
    }

    public boolean isLocationFound() {
        return locationFound;
    }

    /**
     * True only when both locations exist and distanceTo between them exceeds 5000; a null on
     * either side gives false.
     */
    public boolean isFarFromLastLocation(MyLocation location) {
        if (location != null && lastLocation != null && location.distanceTo(lastLocation) > 5000) {
            return true;
        }
        return false;
    }

    /**
     * Switches between the loading panel and the results; the other-activities section appears
     * only when not loading and its list has items. The loadingLayout null check skips everything
     * before the views are bound.
     */
    private void showLoading(boolean enable) {
        if (loadingLayout != null) {
            loadingMessageTV.setText(getString(R.string.searching_activities));
            loadingLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
            activitiesLayout.setVisibility(enable ? View.GONE : View.VISIBLE);
            otherActivitiesLayout.setVisibility(enable || otherActivities.size() <= 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Uses the loading panel's visibility as the in-flight flag, so it depends on showLoading
     * being called at both the start and the finish of a search.
     */
    private boolean isLoading() {
        return (loadingLayout != null && loadingLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * Shows or hides the empty panel with a message, where null becomes empty text, and an icon
     * resource, where -1 clears the image. While the panel is visible it also hides the nearby
     * section, and every call stops the refresh spinner.
     */
    private void showEmptyRoutesState(boolean visible, String message, int icon, boolean isResetDateVisible) {
        if (emptyRoutesLayout != null) {
            activitiesLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
            refreshLayout.setRefreshing(false);
            emptyRoutesLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            emptyTV.setText(message == null ? "" : message);
            if (icon != -1) {
                emptyIV.setImageResource(icon);
            } else {
                emptyIV.setImageDrawable(null);
            }
            resetDateTV.setVisibility(isResetDateVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Connectivity broadcasts are received only while the screen is resumed.
        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            Utils.compatRegisterReceiver(this, receiver, filter, false);
        }

        if (!isRegistered) {
            registerReceiver();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Both receivers are removed while paused; the flags prevent a second unregister.
        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            unregisterReceiver(receiver);
        }
        if (isRegistered) {
            unregisterReceiver();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded by isRegistered, so it does nothing if onPause has already unregistered.
        unregisterReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up button shows a close icon, so it finishes this screen.
            case android.R.id.home:

                finish();

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Creates, but does not register, a receiver for action-new-location broadcasts. It hands the
     * parsed intent location to Utils.checkMyLocationPlace when Google Play services are
     * available, otherwise when Huawei Mobile Services are, and ignores the broadcast when neither
     * is available.
     */
    private void startBroadcast() {

        mServiceBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {


                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {

                    if (intent.getAction().equals("action-new-location")) {
                        double lat = intent.getDoubleExtra("lat", 0);
                        double lng = intent.getDoubleExtra("lng", 0);
                        Utils.checkMyLocationPlace(Utils.parseIntentLocation(intent, context), context);
                    }

                } else { //Huawei services
                    if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) == ConnectionResult.SUCCESS) {

                        if (intent.getAction().equals("action-new-location")) {
                            double lat = intent.getDoubleExtra("lat", 0);
                            double lng = intent.getDoubleExtra("lng", 0);
                            Utils.checkMyLocationPlace(Utils.parseIntentLocation(intent, context), context);
                        }
                    }
                }
            }
        };
    }

    /**
     * Sets the flag first, then registers; it expects startBroadcast to have built the receiver
     * already.
     */
    public void registerReceiver() {
        isRegistered = true;
        Utils.compatRegisterReceiver(this, mServiceBroadcastReceiver, getServiceIntentFilter(), false);
    }

    public void unregisterReceiver() {
        if (isRegistered) {
            isRegistered = false;
            unregisterReceiver(mServiceBroadcastReceiver);
        }
    }

    private IntentFilter getServiceIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action-new-location");
        return intentFilter;
    }


    /**
     * Caps a view's height: on each global layout pass, a view taller than the limit has its
     * layout height set to the limit in pixels.
     */
    class OnViewGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private int maxHeight;
        private View view;
        private Context context;

        /**
         * @param view View to apply listener on
         * @param maxHeightDP maximum height allowed in DP units.
         */
        public OnViewGlobalLayoutListener(View view, int maxHeightDP, Context context) {
            this.context = context;
            this.view = view;
            maxHeight = dpToPx(maxHeightDP);
        }

        @Override
        public void onGlobalLayout() {
            if(view.getHeight() > maxHeight) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = maxHeight;
                view.setLayoutParams(params);
            }
        }

        public int pxToDp(int px) {
            // Both conversions scale by the horizontal dpi over 160, the default density; for
            // example, at an xdpi of 320, 100 dp becomes 200 px and 200 px becomes 100 dp.
            return Math.round(px / (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        }

        public int dpToPx(int dp) {
            return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
        }
    }

}
