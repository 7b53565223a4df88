/*
 * Shows the details of one planned route, either the outbound one or the return one, as a
 * RecyclerView list of rows. It also shows CO2 savings, ticket and time-zone warnings and trip
 * alerts, and for scheduled trips a delete action and a Google Pay button. The route object comes
 * from the shared RouteViewModel, and the host activity, which must implement TripDetailsListener,
 * supplies connectivity checks, the bottom options layout and follow-up actions. For live data, a
 * broadcast receiver and a one-shot AlarmManager alarm drive updateRealtimeBatch. That method asks
 * the backend for per-leg realtime data, writes departures, vehicle positions and polylines into
 * the route's DTOs, refreshes the affected rows and re-arms the alarm. A schedule picked in the
 * next-trips screen comes back through onActivityResult into assignRoute, which rebuilds the rows
 * and price and tells the host.
 */
package belnolor.belnolor.home.routes;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.dialogs.EndTripDialogFragment;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.home.routes.adapters.RouteDetailsAdapter;
import belnolor.belnolor.home.routes.detailsNextTrips.RouteDetailsNextTripsActivity;
import belnolor.belnolor.home.routes.dtos.RouteDetails_DTO;
import belnolor.belnolor.home.routes.listeners.RouteDetailsListener;
import belnolor.belnolor.home.routes.listeners.TripDetailsListener;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.realtime.ServiceAlertActivity;
import belnolor.belnolor.realtime.ServiceAlertsActivity;
import belnolor.belnolor.routes.dto.Polyline;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.utils.PlacesUtils;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.Utils;

/**
 * Implements RouteDetailsListener because setAdapters passes this fragment to RouteDetailsAdapter,
 * which calls back seeMore, seeLegAlert, onTicketClick and onExpandCollapse from its rows.
 */
public class TripDetailsFragment extends Fragment implements RouteDetailsListener{

    private static final String TAG = "TripDetailsFragment";

    /**
     * The object returned by the view model in onCreateView. This fragment writes origin,
     * destination, price, from/to places and realtime fields straight into it.
     */
    private Route_DTO route;
    private Place_DTO.MyPlace fromPlace, toPlace;

    /**
     * Chooses which route the view model supplies: false gives getRoute, true gives
     * getReturnRoute.
     */
    private boolean isReturn = false;
    /**
     * Computed in completeLayout; true only when every non-walking leg's recommended option has a
     * fare.
     */
    private boolean allOperatorsIn = false;
    /**
     * Set to true in setAdapters when the fragment's scheduled argument is set, and passed to the
     * adapter.
     */
    private boolean scheduledTrip = false;
    /**
     * Read from the arguments in onCreate (default 1), then forced to 1 for scheduled trips in
     * onCreateView.
     */
    private int numPassengers = 1;
    /**
     * Assigned in onAttach and used from onCreateView onward, so every method that touches it
     * needs the fragment to be attached.
     */
    private TripDetailsListener mCallBack;
    private FirebaseAnalytics mFirebaseAnalytics;

    // Listen for realtime updates
    private PendingIntent alarmRefreshIntent;
    /**
     * Static, so one flag is shared by every instance in the process. onResume sets it and onPause
     * clears it, and the alarm receiver skips refreshes while it is false.
     */
    private static boolean isVisible = false;

    //UI
    private CardView CO2Layout;
    private LinearLayout warnTimeLayout;
    private TextView CO2TV, deleteTV, warnTV, warnTitleTV;
    private RecyclerView routeRV;
    private LinearLayout deleteLayout, ticketWarning, warnLayout;
    private ConstraintLayout tripAlertsLayout;
    private RouteDetailsAdapter routeDetailsAdapter;
    private NestedScrollView scrollView;

    //DATA
    private List<RouteDetails_DTO> routeDetailsList;

    /**
     * Request code for the next-trips activity; onActivityResult only reacts to this value.
     */
    private static int NEXT_TRIPS_CODE = 98;

    /**
     * Gates the shadow handling of the bottom options layout. onCreate sets it to !isReturn, and
     * the host can change it through setSelected.
     */
    private boolean isSelected = false;
    /**
     * Starts true so the first onResume runs a realtime batch. Each alarm broadcast sets it back
     * to true, and updateRealtimeBatch clears it.
     */
    private boolean needToRefresh = true;
    /**
     * Same scheduled argument as scheduledTrip, but read in onCreate. It decides the place
     * handling, the Google Pay button and the price warning.
     */
    private boolean isScheduled = false;

    /**
     * Only affects later calls of setOptionsLayout and whether addBottomOptionsLayoutListeners
     * adds its one-shot layout listener.
     */
    public void setSelected(boolean selected) {
        this.isSelected = selected;
    }

    /**
     * The scroll listener is always added, but setOptionsLayout does nothing unless isSelected is
     * true when it fires. The one-shot global layout listener is added only when the fragment is
     * selected at call time; it waits for a pass where optionsLayout is non-null, removes itself,
     * and applies the state once sizes are known.
     */
    protected void addBottomOptionsLayoutListeners(final NestedScrollView scrollView, final View optionsLayout) {
        //Changes bottom options layout shadow when scrolling view
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            setOptionsLayout(scrollView, optionsLayout);
        });

        if(isSelected) {
            scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (optionsLayout != null) {
                        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        setOptionsLayout(scrollView, optionsLayout);
                    }
                }
            });
        }
    }

    private void setOptionsLayout(NestedScrollView scrollView, View optionsLayout) {
        if(isSelected) {
            // Pixels of content still below the visible area. Example: last child bottom 2000,
            // height 800, scrollY 1200 gives 0 (at the end); with scrollY 500 it gives 700 (more
            // to scroll).
            int diff = (scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
            if(optionsLayout != null) {
                // At or past the end only the elevation changes, to 24dp. While more content lies
                // below, the elevation is 25dp and the background is set to basic_100.
                if (diff <= 0) {
                    optionsLayout.setElevation(Utils.convertDpToPixel(24));
                } else {
                    optionsLayout.setElevation(Utils.convertDpToPixel(25));
                    optionsLayout.setBackgroundResource(R.color.basic_100);
                }
            }
        }
    }

    /**
     * Registered in onCreateView for ALARM_UPDATE_REALTIME_ACTION and unregistered in onDestroy.
     * needToRefresh is set before the visibility check, so a broadcast that arrives while the
     * fragment is paused makes the next onResume run the batch.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: RECEIVING ALARM TO REFRESH ROUTES");

            needToRefresh = true;
            if(getContext() == null || !isVisible) return;

            // Triggers a refresh when a transit option of a transit leg has a realtime line; a
            // route without any realtime line makes no request.
            for(int i = 0; i < route.getTransitLegs().size(); i++) {
                for (int j = 0; j < route.getTransitLegs().get(i).getTransitDetailsList().size(); j++) {
                    if (route.getTransitLegs().get(i).getTransitDetailsList().get(j).getLine().isRealtime()) {
                        updateRealtimeBatch();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Cancels the pending alarm first, so only one stays pending, then re-arms it at the end
     * whether or not requests were made. When offline no request is sent but polling continues.
     * Each qualifying leg gets its own asynchronous GET; responses may arrive after the new alarm
     * is set.
     */
    private void updateRealtimeBatch() {
        cancelAlarm();
        if(mCallBack.isConnected()) {
            for (int i = 0; i < route.getLegs().size(); i++) {
                // Stays -1 unless this leg is non-walking, has a recommended option, and has at
                // least one option on a realtime line; in that case it becomes i.
                int legWithRealtime = -1;

                if (route.getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && route.getLegs().get(i).getRecommendedTransitDetails() != null) {

                    for (int k = 0; k < route.getLegs().get(i).getTransitDetailsList().size(); k++) {
                        // Leg found with realtime != -1
                        if (route.getLegs().get(i).getTransitDetailsList().get(k).getLine().isRealtime()) {
                            legWithRealtime = i;
                            break;
                        }
                    }

                }

                if (legWithRealtime == -1) {
                    continue;
                }

                // The request path uses the first agency of the recommended option's line, that
                // line's id, and the recommended option's departure stop identifier.
                int agencyId = route.getLegs().get(legWithRealtime).getRecommendedTransitDetails().getLine().getAgencies().get(0).getId();
                int lineId = route.getLegs().get(legWithRealtime).getRecommendedTransitDetails().getLine().getId();
                String stopId = route.getLegs().get(legWithRealtime).getRecommendedTransitDetails().getDepartureStop().getIdentifier();

                String url = WSConstants.getInstance().getBFFUrl(getContext())
                        + "/gtfs/agency/" + agencyId
                        + "/route/" + lineId
                        + "/stop/" + stopId;

                // Effectively final copy so the anonymous listener can capture the leg index.
                int finalLegWithRealtime = legWithRealtime;
                CommunicationUtils.makeGetCallToPlatform(getContext(), new RESTListener() {

                    @Override
                    public void onResponse(WSResponse response) {
                        try {
                            // Only a response whose code is "000" (case-insensitive) is applied;
                            // any other code is ignored.
                            if(response.getResponse().getString("code").equalsIgnoreCase("000")) {

                                JSONArray results = response.getResponse().getJSONArray("data");

                                // Each result is matched to every transit option of the leg by
                                // trip id. stopTimesTripId is turned into a string so it can be
                                // compared with the JSON "tripId" string.
                                for(int i = 0; i < results.length(); i++) {

                                    for(RouteTransitDetails_DTO routeTransitDetails :  route.getLegs().get(finalLegWithRealtime).getTransitDetailsList()) {
                                        if(String.valueOf(routeTransitDetails.getStopTimesTripId()).equals(results.getJSONObject(i).getString("tripId"))) {

                                            // Realtime departures are only written for options
                                            // that already have a departure time and results that
                                            // carry "nextStops".
                                            if(routeTransitDetails.getDepartureTime() != null && results.getJSONObject(i).has("nextStops")) {
                                                JSONArray nextStops = results.getJSONObject(i).getJSONArray("nextStops");

                                                // Looks for the leg's departure stop among the next
                                                // stops. Ids can arrive as a JSON integer or a
                                                // string, so both are turned into strings before
                                                // comparing.
                                                for(int j = 0; j < nextStops.length(); j++) {
                                                    JSONObject stop = nextStops.getJSONObject(j);
                                                    String stopId;
                                                    if(stop.get("id") instanceof Integer){
                                                        stopId = String.valueOf(stop.getInt("id"));
                                                    }else{
                                                        stopId = stop.getString("id");
                                                    }
                                                    if(stopId.equals(route.getLegs().get(finalLegWithRealtime).getRecommendedTransitDetails().getDepartureStop().getIdentifier())) {

                                                        if(stop.has("arrivalTimeObj")) {
                                                            JSONObject timeObj = stop.getJSONObject("arrivalTimeObj");
                                                            if(timeObj.has("time")) {
                                                                // The payload time is in seconds and Date wants
                                                                // milliseconds. Example: 60 becomes 60000 ms after
                                                                // the epoch.
                                                                Date newRealtime = new Date(timeObj.getLong("time") * 1000);
                                                                RouteDate_DTO departureTime = routeTransitDetails.getDepartureTime();
                                                                departureTime.setRealtime(newRealtime);
                                                                routeTransitDetails.setDepartureTime(departureTime);
                                                            }
                                                        }
                                                        // The search ends at the first matching stop, even
                                                        // when that stop had no arrival time.
                                                        break;
                                                    }
                                                }
                                            }

                                            // The vehicle position is only replaced when the
                                            // result carries "position"; otherwise the previous
                                            // value stays.
                                            if(results.getJSONObject(i).has("position")) {
                                                JSONObject vehiclePosition = results.getJSONObject(i).getJSONObject("position");
                                                routeTransitDetails.setVehiclePosition(new PickLatLng(vehiclePosition.getDouble("lat"), vehiclePosition.getDouble("lng")));
                                            }

                                            int tripId;
                                            if(results.getJSONObject(i).has("tripId")) {
                                                tripId = results.getJSONObject(i).getInt("tripId");
                                            }

                                            // Without a "completePolyline" in the result, the
                                            // option falls back to the polyline of the whole
                                            // route.
                                            if(results.getJSONObject(i).has("completePolyline")) {
                                                JSONObject polyline = results.getJSONObject(i).getJSONObject("completePolyline");
                                                routeTransitDetails.setCompletePolyline(new Polyline(polyline.getString("points")));
                                            } else {
                                                Polyline polyline = route.getPolyline();
                                                routeTransitDetails.setCompletePolyline(polyline);
                                            }
                                        }
                                    }
                                }

                                // Swaps the refreshed leg into the first TRANSIT row with this leg
                                // index, then notifies that row and the last row. The last row is
                                // the FINISH_ROUTE row added last in setAdapters. It then asks the
                                // host to refresh the title for the current scheduleId.
                                // LONG_TRANSIT rows are not matched here.
                                for(int i = 0; i < routeDetailsList.size(); i++) {
                                    if(routeDetailsList.get(i).getLegIndex() == finalLegWithRealtime && routeDetailsList.get(i).getDetailsType() == RouteDetails_DTO.RouteDetailsType.TRANSIT) {
                                        routeDetailsList.get(i).setLeg(route.getLegs().get(finalLegWithRealtime));
                                        routeDetailsAdapter.notifyItemChanged(i);
                                        routeDetailsAdapter.notifyItemChanged(routeDetailsList.size() - 1);
                                        mCallBack.refreshTitleWithRealtime(scheduleId);
                                        return;
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            // A JSON error stops processing of this response; fields already
                            // updated before it stay updated.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onListResponse(WSListResponse response) {

                    }

                    @Override
                    public void onError(String requestId, VolleyError error, String rawResponse, Exception e) {
                        // Failures are only logged; the next alarm retries.
                        Log.d("ERROR", "ERROR");

                    }
                }, url, false, 30000, 0);
            }
        }

        needToRefresh = false;
        setUpdateRealtimeAlarm();
    }

    /**
     * Builds a PendingIntent with request code 0 for AlarmUpdateRealtimeReceiver. It matches the
     * one made by setUpdateRealtimeAlarm, so AlarmManager.cancel removes that alarm. The null
     * check covers the helper returning null.
     */
    public void cancelAlarm() {
        PendingIntent pendingIntent = Utils.createPendingIntentGetBroadCast(getContext(), 0,
                new Intent(getContext(), AlarmUpdateRealtimeReceiver.class), 0);

        if(pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);

            Log.d(TAG, "cancelAlarm: Cancelled Alarm");
        }
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm, not a repeating one; updateRealtimeBatch re-arms it after
     * each run. Because the PendingIntent is the same each time, a new call replaces any alarm
     * still pending.
     */
    private void setUpdateRealtimeAlarm() {
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(getContext(), AlarmUpdateRealtimeReceiver.class);
        alarmRefreshIntent = Utils.createPendingIntentGetBroadCast(getContext(), 0, alarmIntent, 0);

        // Added to currentTimeMillis, so the resource is treated as milliseconds. Example: 30000
        // fires about 30 seconds from now.
        long updatePeriod = getResources().getInteger(R.integer.update_realtime_time);

        long deltaTime = System.currentTimeMillis() + updatePeriod;
        alarmManager.set(AlarmManager.RTC_WAKEUP, deltaTime, alarmRefreshIntent);

    }

    /**
     * Null unless onCreateView finds a long route with a schedule or the next-trips screen returns
     * one. It is stamped into every row and passed to the ticket sheet and host callbacks.
     */
    private String scheduleId;

    public TripDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * The only way to supply the arguments that onCreate reads without a null check.
     */
    public static TripDetailsFragment newInstance(boolean isReturn, boolean isScheduled, int passengers) {
        TripDetailsFragment fragment = new TripDetailsFragment();
        Bundle args = new Bundle();
        args.putBoolean("isReturn", isReturn);
        args.putBoolean(TripDetailsActivity.EXTRA_ISSCHEDULED, isScheduled);
        args.putInt(TripDetailsActivity.EXTRA_PASSENGERS, passengers);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isReturn = getArguments().getBoolean("isReturn", false);
        isScheduled = getArguments().getBoolean(TripDetailsActivity.EXTRA_ISSCHEDULED, false);
        numPassengers = getArguments().getInt(TripDetailsActivity.EXTRA_PASSENGERS, 1);
        // The outbound fragment starts selected and the return fragment does not.
        isSelected = !isReturn;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.trip_details_fragment, container, false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        // The factory wraps the RouteViewModel singleton, so the provider hands back that shared
        // instance.
        SingletonRouteViewModelFactory singletonRouteViewModelFactory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel model = new ViewModelProvider(this, singletonRouteViewModelFactory).get(RouteViewModel.class);
        route = !isReturn ? model.getRoute() : model.getReturnRoute();

        // scheduleId comes from the route only when it is a long route with a schedule.
        if (route.isLongRoute() && route.getSchedule()!=null){
            scheduleId = route.getSchedule().getId();
        }

        CO2TV = view.findViewById(R.id.CO2TV);
        CO2Layout = view.findViewById(R.id.CO2Layout);
        scrollView = view.findViewById(R.id.scrollView);
        scrollView.setSmoothScrollingEnabled(true);
        deleteLayout = view.findViewById(R.id.deleteLayout);
        deleteTV = view.findViewById(R.id.deleteTV);

        if(route.getCo2() != null) {
            CO2Layout.setVisibility(View.VISIBLE);
            // "##.##" prints at most two decimals and drops trailing zeros. Example: 3.456 gives
            // "3.46" and 3.5 gives "3.5".
            DecimalFormat newFormat = new DecimalFormat("##.##");
            CO2TV.setText(getString(R.string.co2_emissions, newFormat.format(route.getCo2().getAvoided()), route.getCo2().getUnit()));
        } else {
            CO2Layout.setVisibility(View.GONE);
        }

        // Reads the scheduled flag from the host's arguments, not this fragment's; the delete
        // option is only made visible for scheduled trips.
        if(mCallBack.getArguments().getBoolean(TripDetailsActivity.EXTRA_ISSCHEDULED)) {
            deleteLayout.setVisibility(View.VISIBLE);
        }

        // When offline the host shows its no-connection dialog. When online, any dialog already
        // tagged "endTripDialog" is removed in the same transaction before the new one is shown,
        // so at most one is present. The first argument is true when the route has a bought-trip
        // timestamp other than -1.
        deleteTV.setOnClickListener(v -> {
            if(mCallBack.isConnected()) {
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                Fragment fragmentTransaction = getChildFragmentManager().findFragmentByTag("endTripDialog");

                EndTripDialogFragment dialogFragment = EndTripDialogFragment.newInstance(route.getBoughtTripTimestamp() != -1, route, true, false, false);
                if (fragmentTransaction != null) {
                    transaction.remove(fragmentTransaction);
                }
                transaction.addToBackStack(null);
                dialogFragment.show(transaction, "endTripDialog");

                Log.d(TAG, "completeLayout: Delete");
            } else {
                mCallBack.showNoConnectionDialog();
            }
        });


        tripAlertsLayout = view.findViewById(R.id.tripAlertsLayout);
        // Opens the full alerts list, marked as not coming from a live trip.
        tripAlertsLayout.setOnClickListener(v -> {
            Intent alerts = new Intent(getContext(), ServiceAlertsActivity.class);
            alerts.putExtra(ServiceAlertsActivity.FROM_LIVE_TRIP, false);
            startActivity(alerts);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        warnTitleTV = view.findViewById(R.id.warnTitleTV);

        warnTimeLayout = view.findViewById(R.id.warnTimeLayout);

        // LAYOUT MANAGERS
        LinearLayoutManager routeLM = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        routeRV = view.findViewById(R.id.routeRV);
        routeRV.setLayoutManager(routeLM);
        routeRV.setHasFixedSize(true);
        routeRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecorator = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(getContext().getResources().getDrawable(R.drawable.shape_legs_divider_transparent));
        routeRV.addItemDecoration(itemDecorator);

        ticketWarning = view.findViewById(R.id.ticketWarning);
        warnLayout = view.findViewById(R.id.warnLayout);
        warnTV = view.findViewById(R.id.warnTV);
        // The Google Pay container is first made visible, then hidden again below for
        // non-scheduled trips.
        ConstraintLayout tipsLayout = view.findViewById(R.id.containerAddGooglePay);
        tipsLayout.setVisibility(View.VISIBLE);
        if(!isScheduled) {
            tipsLayout.setVisibility(View.GONE);
            fromPlace = route.getFromPlace();
            toPlace = route.getToPlace();
            // The display name falls back in order: primary text, then the street unless it is
            // missing or reads "unnamed road" (trimmed, any case), then the city. Example: a
            // street " Unnamed Road " with no primary text uses the city.
            route.setOrigin(fromPlace.primaryText() != null ? fromPlace.primaryText() : (fromPlace.getStreet() != null && !fromPlace.getStreet().trim().toLowerCase().equals("unnamed road") ? fromPlace.getStreet() : fromPlace.getCity()));
            route.setDestination(toPlace.primaryText() != null ? toPlace.primaryText() : (toPlace.getStreet() != null && !toPlace.getStreet().trim().toLowerCase().equals("unnamed road") ? toPlace.getStreet() : toPlace.getCity()));
            completeLayout();
        } else {



            // For scheduled trips, places already on the route are used directly. Otherwise the
            // origin is resolved, then the destination, and completeLayout runs only after both
            // lookups. If the origin lookup returns null, the chain stops and the layout is not
            // completed.
            if(route.getFromPlace() != null && route.getToPlace() != null) {
                fromPlace = route.getFromPlace();
                toPlace = route.getToPlace();
                completeLayout();
            } else {
                PlacesUtils.getPlace(route.getFrom(), false, getContext(), fromPlace -> {

                    if(fromPlace != null) {
                        // The lambda parameters shadow the fields, hence the qualified this.
                        TripDetailsFragment.this.fromPlace = fromPlace;
                        route.setFromPlace(fromPlace);

                        PlacesUtils.getPlace(route.getTo(), false, getContext(), toPlace -> {
                            TripDetailsFragment.this.toPlace = toPlace;
                            route.setToPlace(toPlace);
                            completeLayout();
                        });
                    }
                });
            }

            tipsLayout.setVisibility(View.VISIBLE);
            ImageButton addGooglePayBtn = view.findViewById(R.id.buttonPAY);

            //Set appropriate image according to locale
            Locale locale = Utils.getCurrentLocale(getContext());
            Log.d(TAG, "onCreate: LOCALE: " + locale.getLanguage());

            // Portuguese and English get their localized button images; other languages keep the
            // layout's default background.
            if(locale.getLanguage().equals(new Locale("pt").getLanguage())) {
                addGooglePayBtn.setBackgroundResource(R.drawable.ic_save_google_pay_dark_pt);
            } else if(locale.getLanguage().equals(new Locale("en").getLanguage())) {
                addGooglePayBtn.setBackgroundResource(R.drawable.ic_save_to_google_pay_dark_en);
            }


            addGooglePayBtn.setOnClickListener(v -> {
                if (mCallBack.isConnected()) {
                    mCallBack.addToGooglePay();
                } else {
                    mCallBack.showNoConnectionDialog();
                }
            });

            // Scheduled trips always use one passenger. Later uses, such as adapter rebuilds in
            // assignRoute and the next-trips extra, see 1.
            numPassengers = 1;
        }


        // The filter is built with an instance initializer adding the alarm action. Arming the
        // alarm right away makes the first timed refresh come one update period after view
        // creation.
        Utils.compatRegisterReceiver(getContext(), alarmReceiver, new IntentFilter() {{
            addAction(AlarmUpdateRealtimeReceiver.ALARM_UPDATE_REALTIME_ACTION);
        }}, false);
        setUpdateRealtimeAlarm();

        TextView operatorsTV = view.findViewById(R.id.operatorsTV);
        operatorsTV.setOnClickListener(v -> {
            Intent operatorsInfoActivity = new Intent(getContext(), OperatorsInfoActivity.class);
            operatorsInfoActivity.putExtra("isReturn", false);
            operatorsInfoActivity.putExtra("origin", "fare");
            startActivity(operatorsInfoActivity);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Counts non-walking legs whose recommended fare has an info URL. The operators link is
        // shown only when at least one exists.
        int operatorLinks = 0;
        for (RouteLeg_DTO l: route.getLegs()) {
            if (l.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && l.getRecommendedTransitDetails().getFare() != null && l.getRecommendedTransitDetails().getFare().getInfoUrl() != null){
                operatorLinks ++;
            }
        }
        operatorsTV.setText(getString(R.string.operators_info));

        operatorsTV.setVisibility(operatorLinks >0 ? View.VISIBLE : View.GONE);
        // The options layout belongs to the host, so the shadow logic acts on a view outside this
        // fragment.
        addBottomOptionsLayoutListeners(scrollView, mCallBack.getOptionsLayout());

        return view;
    }

    /**
     * Rebuilds the rows, then sets trip alerts, the ticket warning and the time-zone warning from
     * the current route. fromPlace and toPlace must already be set because the adapter receives
     * them. It is called from the onCreateView paths and from assignRoute.
     */
    private void completeLayout() {
        setAdapters();

        //Trip alerts
        List<Notification_WS_DTO> notifications = this.route.getAllRouteWarnings();

        if(notifications.size() > 0){
            // YELLOW maps to warning colour and triangle, RED to danger colour and red triangle,
            // and any other level to info colour and icon.
            RealtimeWarning_DTO.Level strongestLevel = RealtimeUtils.getStrongestLevel(notifications);
            tripAlertsLayout.setVisibility(View.VISIBLE);

            int warnTextColor = strongestLevel == RealtimeWarning_DTO.Level.YELLOW?R.color.warning_500_default:
                    strongestLevel == RealtimeWarning_DTO.Level.RED?R.color.danger_500_default:R.color.info_500_default;
            warnTitleTV.setTextColor(ContextCompat.getColor(getContext(), warnTextColor));
            Drawable warnIcon = ContextCompat.getDrawable(getContext(), strongestLevel == RealtimeWarning_DTO.Level.YELLOW?R.mipmap.ic_alert_triangle_realtime:
                    strongestLevel == RealtimeWarning_DTO.Level.RED?R.mipmap.ic_alert_triangle_red_realtime:R.mipmap.ic_info_realtime);
            warnTitleTV.setCompoundDrawablesWithIntrinsicBounds(warnIcon, null, null, null);
        }else{
            tripAlertsLayout.setVisibility(View.GONE);
        }

        //Warn layout
        if(route.getPrice() == -1 && !isScheduled) {

            boolean addWarning = true;

            if(route.getLegs().size() == 1 && route.getLegs().get(0).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                addWarning = false;
            }

            if(!addWarning) {
                warnLayout.setVisibility(View.GONE);
            } else {
                warnLayout.setVisibility(View.VISIBLE);
                warnTV.setText(getString(R.string.tickets_unavailable));
                warnTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.mipmap.ic_no_ticket_purple), null, null, null);
            }

        } else {
            // The loop stops at the first non-walking leg without a fare. Example: walk, bus with
            // fare, train without fare sets false at the train and shows "tickets not included".
            allOperatorsIn = true;
            for(int i = 0; allOperatorsIn && i < route.getLegs().size(); i++) {
                if(route.getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                    allOperatorsIn = route.getLegs().get(i).getRecommendedTransitDetails().getFare() != null;
                }
            }

            if(!allOperatorsIn) {
                warnLayout.setVisibility(View.VISIBLE);
                warnTV.setText(getString(R.string.tickets_not_included_msg));
                warnTV.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), R.drawable.ic_alert_triangle_basic_700), null, null, null);
            } else {
                warnLayout.setVisibility(View.GONE);
            }
        }

        // Shown when the route's departure time zone differs from the arrival time zone of the
        // last leg.
        if(!route.getDepartureTime().getTimezone().equals(route.getLegs().get(route.getLegs().size() - 1).getArrivalTime().getTimezone())) {
            warnTimeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Row order per leg i: START_ROUTE before leg 0, a TRANSFER row between two consecutive
     * non-walking legs, the leg row if its duration or distance is non-zero, and FINISH_ROUTE
     * after the last leg. Example: walk, bus, train, walk gives START, WALKING, TRANSIT, TRANSFER,
     * TRANSIT, WALKING, FINISH. Each row keeps its leg index, which updateRealtimeBatch uses to
     * find rows. A new list and adapter replace the old ones on every call.
     */
    private void setAdapters() {


        // Only ever set to true here, never back to false.
        if (getArguments().getBoolean(TripDetailsActivity.EXTRA_ISSCHEDULED)){
            scheduledTrip = true;
        }

        routeDetailsList = new ArrayList<>();
        for(int i = 0; i < route.getLegs().size(); i++) {
            RouteLeg_DTO leg = route.getLegs().get(i);

            //Add start route view
            if(i == 0) {
                routeDetailsList.add(new RouteDetails_DTO(leg, RouteDetails_DTO.RouteDetailsType.START_ROUTE, i, scheduleId));
            } else if(route.getLegs().get(i - 1).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING &&
                    leg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                routeDetailsList.add(new RouteDetails_DTO(null, RouteDetails_DTO.RouteDetailsType.TRANSFER, i, scheduleId));
            }

            //Add leg view
            if(route.getLegs().get(i).getDuration() != 0 || route.getLegs().get(i).getDistance() != 0) {
                routeDetailsList.add(new RouteDetails_DTO(leg, leg.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING ? RouteDetails_DTO.RouteDetailsType.WALKING :
                        leg.getRecommendedTransitDetails().isLongRoute() ? RouteDetails_DTO.RouteDetailsType.LONG_TRANSIT : RouteDetails_DTO.RouteDetailsType.TRANSIT, i, scheduleId));
            }

            //Add finish route view
            if(i == route.getLegs().size() - 1) {
                routeDetailsList.add(new RouteDetails_DTO(leg, RouteDetails_DTO.RouteDetailsType.FINISH_ROUTE, i, scheduleId));
            }
        }

        routeDetailsAdapter = new RouteDetailsAdapter(routeDetailsList, numPassengers, route, scheduledTrip, this, fromPlace, toPlace);
        routeRV.setAdapter(routeDetailsAdapter);
    }

    /**
     * Opens the next-trips screen for a result only when the route has at most one transit leg and
     * this leg's recommended option is a long route with a schedule. Every other case is handed to
     * the host with isReturn and the leg index.
     */
    @Override
    public void seeMore(int legIndex) {
        if (mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent("viewSchedules_tap", new Bundle());
        }

        if(route.getTransitLegs().size() <= 1 && route.getLegs().get(legIndex).getRecommendedTransitDetails().isLongRoute() && route.getLegs().get(legIndex).getRecommendedTransitDetails().getSchedule() != null) {
            Intent nextTripsActivity = new Intent(getContext(), RouteDetailsNextTripsActivity.class);
            nextTripsActivity.putExtra("LEG", legIndex);
            nextTripsActivity.putExtra(RouteDetailsNextTripsActivity.NEXT_TRIPS_TYPE_EXTRA,
                    route.getLegs().get(legIndex).getRecommendedTransitDetails().isLongRoute() ? RouteDetailsNextTripsActivity.TYPE_LONG_ROUTE : RouteDetailsNextTripsActivity.TYPE_NORMAL_ROUTE);
            if(scheduleId != null) {
                nextTripsActivity.putExtra("scheduleId", scheduleId);
            }
            nextTripsActivity.putExtra("isReturn", isReturn);
            nextTripsActivity.putExtra(TripDetailsActivity.EXTRA_PASSENGERS, numPassengers);
            startActivityForResult(nextTripsActivity, NEXT_TRIPS_CODE);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        } else {
            mCallBack.seeMore(isReturn, legIndex);
        }
    }

    @Override
    public void seeLegAlert(int legIndex){

        // Collects warnings from the leg's recommended option and from each of its used stops.
        List<RealtimeWarning_DTO> notifications = new ArrayList<>();
        notifications.addAll(route.getLegs().get(legIndex).getRecommendedTransitDetails().getWarnings());
        for (RouteStop_DTO us:route.getLegs().get(legIndex).getRecommendedTransitDetails().getUsedStops()){
            notifications.addAll(us.getWarnings());
        }

        // With no warnings nothing opens. One warning opens the single-alert screen with that
        // warning's JSON; several open the list screen filtered to this leg.
        if(notifications.size() > 0){
            Intent alerts;

            if (notifications.size()==1){
                alerts = new Intent(getContext(), ServiceAlertActivity.class);
                alerts.putExtra(ServiceAlertActivity.REALTIME_ALERT_EXTRA, notifications.get(0).getJSONObject().toString());
            }else{
                alerts = new Intent(getContext(), ServiceAlertsActivity.class);
                alerts.putExtra(ServiceAlertsActivity.EXTRA_LEG_INDEX, legIndex);
                alerts.putExtra(ServiceAlertsActivity.FROM_LIVE_TRIP, false);
            }

            startActivity(alerts);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    @Override
    public void onTicketClick(int legIndex) {
        // The sheet is keyed by direction, leg and current scheduleId, so it reflects any schedule
        // chosen in next trips.
        TicketBottomSheetDialog.newInstance(isReturn, legIndex, scheduleId).show(getChildFragmentManager(), "TicketBottomSheet");
    }

    @Override
    public void onExpandCollapse() {
        /*
           On expand or collapse of a leg's details, the main scrollview should need some time to
           resize itself before being able to correctly set the bottom layout.
          */

        scrollView.postDelayed(() -> {
            // One second after the change, recomputes the shadow from the host's options layout.
            setOptionsLayout(scrollView, mCallBack.getOptionsLayout());
        }, 1000);
    }

    /**
     * scheduleId must be set before setAdapters because each row stores it. The price is replaced
     * by the chosen option's total fare only when the leg has an option with that id; otherwise
     * the old price stays. The host is told last, after the rows and warnings reflect the new
     * schedule.
     */
    public void assignRoute(String scheduleId, int legIndex) {
        this.scheduleId = scheduleId;

        setAdapters();

        RouteTransitDetails_DTO transitDetails = route.getLegs().get(legIndex).getTransitDetailsForId(scheduleId);

        if(transitDetails!=null) {
            route.setPrice(transitDetails.getTotalFarePrice());
        }

        completeLayout();

        mCallBack.assignRoute(scheduleId, legIndex, isReturn);
    }

    /**
     * Brings the details back to the top with a smooth scroll.
     */
    public void scrollToInitialState() {
        scrollView.smoothScrollTo(0, 0);
    }

    /**
     * The host must implement TripDetailsListener; otherwise a ClassCastException naming the
     * context is thrown.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallBack = (TripDetailsListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement TripDetailsListener");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs a batch on the first resume and whenever an alarm arrived while the fragment was
        // paused.
        isVisible = true;
        if(needToRefresh) {
            updateRealtimeBatch();
        }
    }

    /**
     * Undoes the receiver registration and the pending alarm made in onCreateView and
     * updateRealtimeBatch.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        getContext().unregisterReceiver(alarmReceiver);
        cancelAlarm();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the next-trips screen is handled. The leg index defaults
        // to 0 when the extra is missing.
        if(requestCode == NEXT_TRIPS_CODE && resultCode == Activity.RESULT_OK) {
            scheduleId = data.getStringExtra("scheduleId");

            int legIndex = data.getIntExtra("LEG", 0);
            Log.d(TAG, "onActivityResult: Schedule Id changed to: " + scheduleId);

            assignRoute(scheduleId, legIndex);
        }
    }

}
