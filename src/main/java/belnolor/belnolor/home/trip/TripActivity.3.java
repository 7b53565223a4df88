package belnolor.belnolor.home.trip;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import belnolor.belnolor.R;
import belnolor.belnolor.adapters.MainPagerAdapter;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.dialogs.DefaultDialogFragment;
import belnolor.belnolor.dialogs.EndTripDialogFragment;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.home.routes.AlarmUpdateRealtimeReceiver;
import belnolor.belnolor.home.trip.dtos.TripOption_DTO;
import belnolor.belnolor.listeners.TripListener;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.trip.NavigationListener;
import belnolor.belnolor.trip.TripNavigation_DAL;
import belnolor.belnolor.utils.Compass.MyCompassAssistant;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.Utils;

public class TripActivity extends PickActivity implements TabLayout.OnTabSelectedListener,
        TripListener, NavigationListener, MyCompassAssistant.CompassAssistantListener,
        DetectScrollView, PickMapListener, LocationPermissionDialog.LocationDialogListener,
        EndTripDialogFragment.EndTripListener, DefaultDialogFragment.DefaultDialogListener {

    private static String TAG = "TripActivity";

    /**
     * Tab position to leg index. One leg can own more than one tab, which is why legTabsMap holds
     * a list.
     */
    private Map<Integer, Integer> tabsLegMap = new HashMap<>();
    private Map<Integer, List<Integer>> legTabsMap = new HashMap<>();

    private TripNavigation_DAL navigationDal;

    /**
     * Keyed by tab position, not by leg index.
     */
    private Map<Integer, Boolean> legFragmentsCreated = new HashMap<>();
    private PendingIntent alarmRefreshIntent;
    private TextView openGateTV;
    private FrameLayout openGateLayout;
    private boolean isConnected = true;

    /**
     * -1 means no tab position has been recorded yet.
     */
    private int tabPosition = -1;

    private boolean showingLegRealtime = false;

    private boolean needToRefresh = true;
    
    private List<TripOption_DTO> tripOptions;

    private MainPagerAdapter adapter;
    private TabLayout tabLayout;
    private Route_DTO route;
    private int currentLeg = 0;
    private List<RouteLeg_DTO> legs = new ArrayList<>();

    private void updateTripAlerts() {
        Log.d(TAG, "updateTripAlerts: UpdatingTripAlerts");
        if(isConnected) {
            JSONObject params = new JSONObject();
            try {
                params.put("tripId", route.getUserTripId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String link = WSConstants.getInstance().getBelnolorUrl(this)
                    + "/notifications/trip/get";
            RESTListener restListener = new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    Log.d(TAG, "onResponse: " + response.getResponse().toString());
                    try {
                        JSONObject alertsResponse = response.getResponse().getJSONObject("legs");
                        Iterator<String> keys = alertsResponse.keys();
                        while(keys.hasNext()) {
                            String key = keys.next();
                            // Keys of "legs" are leg indexes written as strings. Each one must be
                            // a valid index into the route's legs.
                            RouteLeg_DTO leg = route.getLegs().get(Integer.parseInt(key));
                            final JSONArray alertsArray = alertsResponse.getJSONObject(key).getJSONArray("alerts");
                            List<Notification_WS_DTO> alerts = new ArrayList<>();
                            for (int i = 0; i < alertsArray.length() ; i++) {
                                final int finalI = i;
                                // Exceptions thrown in these initializer blocks reach the
                                // JSONException catch below. The first bad alert stops all
                                // remaining legs.
                                Notification_WS_DTO alert = new Notification_WS_DTO() {{
                                    fromBelnolorPlatform(alertsArray.getJSONObject(finalI));
                             }};
                                alerts.add(alert);
                            }
                            leg.getRecommendedTransitDetails().setWarnings(alerts);
                            final JSONArray usedStops = alertsResponse.getJSONObject(key).getJSONArray("usedStops");
                            List<RouteStop_DTO> usedRouteStops = new ArrayList<>();
                            for (int i = 0; i < usedStops.length(); i++) {
                                final int finalI = i;
                                usedRouteStops.add(new RouteStop_DTO() {{
                                    fromGetTripAlerts(usedStops.getJSONObject(finalI));
                                }});
                            }
                            // An empty "usedStops" list leaves the existing stop alerts unchanged.
                            if(usedRouteStops.size()>0)
                                leg.getRecommendedTransitDetails().assignUsedStopsAlerts(usedRouteStops);
                            // Every adapter item is cast to LegFragment. Only fragments showing
                            // this leg reload their alerts, and none do while the activity is
                            // finishing.
                            for (int i = 0; i < adapter.getCount(); i++) {
                                if(!TripActivity.this.isFinishing()) {
                                    LegFragment tabFragment = (LegFragment) adapter.getItem(i);
                                    if(tabFragment.getLegIndex() == Integer.parseInt(key))
                                        tabFragment.updateAlerts();
                                }
                            }
                        }
                        // The badge is recounted once, after every leg in the response has been
                        // applied.
                        checkForUnreadAlerts();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {

                }

                @Override
                public void onError(String link, VolleyError error, String post, Exception exception) {

                }
            };
            // 5000 ms timeout with no retries. Errors are ignored, so alerts keep their previous
            // values.
            CommunicationUtils.makePostCallToPlatform(this, restListener, params, link,
                    5000, 0,
                    String.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * Unread warnings are summed over transit legs only. The badge shows when the total is above
     * zero. The total is also kept on the first trip option.
     */
    private void checkForUnreadAlerts() {
        int alerts=0;
        for (RouteLeg_DTO leg : route.getTransitLegs()) {
            alerts += leg.getRecommendedTransitDetails().getUnreadWarningsNumber();
        }
        ImageView badge = findViewById(R.id.alertBadgeIV);
        if(alerts>0)
            badge.setVisibility(View.VISIBLE);
        else
            badge.setVisibility(View.GONE);
        // The first trip option must exist. The options list is redrawn only when its count
        // actually changes.
        if(tripOptions.get(0).getNotifications()!=alerts) {
            tripOptions.get(0).setNotifications(alerts);
            ((RecyclerView)findViewById(R.id.optionsRV)).getAdapter().notifyDataSetChanged();
        }
    }

    private void updateRealtime() {
        // Any pending refresh alarm is cleared first, so only one is ever scheduled. It uses the
        // same receiver and request code 1 as setUpdateRealtimeAlarm.
        cancelAlarm();
        if(isConnected) {
            // One GET is sent per leg that has a realtime departure on any of its transit options.
            // Walking legs and legs without recommended details are skipped.
            for (int i = 0; i < route.getLegs().size(); i++) {
                // Leg index when this leg has realtime departures, otherwise -1
                int leg = -1;
                if (route.getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && route.getLegs().get(i).getRecommendedTransitDetails() != null) {
                    for (int j = 0; j < route.getLegs().get(i).getTransitDetailsList().size(); j++) {
                        if (route.getLegs().get(i).getTransitDetailsList().get(j).getDepartureTime().getRealtime() != null) {
                            leg = i;
                            break;
                        }
                    }
                }
                if (leg != -1) {
                    // The request uses the first agency of the recommended line.
                    int agency = route.getLegs().get(leg).getRecommendedTransitDetails().getLine().getAgencies().get(0).getId();
                    int line = this.route.getLegs().get(leg).getRecommendedTransitDetails().getLine().getId();
                    String stop = this.route.getLegs().get(leg).getRecommendedTransitDetails().getDepartureStop().getIdentifier();
                    String link = WSConstants.getInstance().getBFFUrl(this) + "/gtfs/agency/" + agency +
                            "/route/" + line + "/stop/" + stop;
                    final int finalLeg = leg;
                    RESTListener restListener = new RESTListener() {
                        @Override
                        public void onResponse(WSResponse response) {
                            Log.d(TAG, "onResponse: " + response.getResponse().toString());
                            try {
                                // Any code other than "000" skips the data update, but the UI
                                // refresh below still runs.
                                if (response.getResponse().getString("code").equalsIgnoreCase("000")) {
                                    JSONArray dataArray = response.getResponse().getJSONArray("data");
                                    for (int i = 0; i < dataArray.length(); i++) {
                                        for (RouteTransitDetails_DTO transitDetails : route.getLegs().get(finalLeg).getTransitDetailsList()) {
                                            // Results are matched to transit options by trip id as
                                            // text. Entries whose trip id matches no option are
                                            // ignored.
                                            if (String.valueOf(transitDetails.getStopTimesTripId()).equals(dataArray.getJSONObject(i).getString("tripId"))) {
                                                if (transitDetails.getDepartureTime() != null && dataArray.getJSONObject(i).has("nextStops")) {
                                                    JSONArray nextStops = dataArray.getJSONObject(i).getJSONArray("nextStops");
                                                    for (int j = 0; j < nextStops.length(); j++) {
                                                        JSONObject nextStop = nextStops.getJSONObject(j);
                                                        // The stop "id" can arrive as a JSON integer or a
                                                        // string. It is turned into a string so it can be
                                                        // compared with the stop identifier.
                                                        String id = nextStop.get("id") instanceof Integer ? String.valueOf(nextStop.getInt("id")) : nextStop.getString("id");
                                                        if (id.equals(route.getLegs().get(finalLeg).getRecommendedTransitDetails().getDepartureStop().getIdentifier())) {
                                                            if (nextStop.has("arrivalTimeObj")) {
                                                                JSONObject arrivalTimeObj = nextStop.getJSONObject("arrivalTimeObj");
                                                                if (arrivalTimeObj.has("time")) {
                                                                    // The feed gives "time" in seconds and Date wants
                                                                    // milliseconds, so 1,500 seconds becomes 1,500,000
                                                                    // ms. The value is stored both as the scheduled and
                                                                    // the realtime departure.
                                                                    Date departure = new Date(arrivalTimeObj.getLong("time") * 1000);
                                                                    RouteDate_DTO departureObj = new RouteDate_DTO(departure, TimeZone.getDefault().toString());
                                                                    departureObj.setRealtime(departure);
                                                                    transitDetails.setDepartureTime(departureObj);
                                                                }
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                                if (dataArray.getJSONObject(i).has("position")) {
                                                    JSONObject position = dataArray.getJSONObject(i).getJSONObject("position");
                                                    transitDetails.setVehiclePosition(new PickLatLng(position.getDouble("lat"), position.getDouble("lng")));
                                                }
                                                if (dataArray.getJSONObject(i).has("completePolyline")) {
                                                    JSONObject position = dataArray.getJSONObject(i).getJSONObject("completePolyline");
                                                    transitDetails.setCompletePolyline(new belnolor.belnolor.routes.dto.Polyline(position.getString("points")));
                                                } else {
                                                    transitDetails.setCompletePolyline(TripActivity.this.route.getPolyline());
                                                }
                                            }
                                        }
                                    }
                                }
                                // The trip state is stored after the realtime values are applied,
                                // so the stored state includes them. This happens even when the
                                // code is not "000".
                                if (navigationDal != null)
                                    navigationDal.storeTripState();
                                // This local shadows the currentLeg field. It stays -1 unless the
                                // current leg is transit with a realtime departure, or is walking
                                // and the next leg is transit with one. That index is what
                                // iconRealtimeMap receives.
                                int currentLeg = -1;
                                if (route.getLegs().get(TripActivity.this.currentLeg).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && route.getLegs().get(TripActivity.this.currentLeg).getRecommendedTransitDetails() != null) {
                                    if (route.getLegs().get(TripActivity.this.currentLeg).getRecommendedTransitDetails().getDepartureTime().getRealtime() != null)
                                        currentLeg = TripActivity.this.currentLeg;
                                } else if (route.getLegs().get(TripActivity.this.currentLeg).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                                    // A walking leg can only look ahead when a following leg
                                    // exists.
                                    if (route.getLegs().size() > TripActivity.this.currentLeg + 1) {
                                        if (route.getLegs().get(TripActivity.this.currentLeg + 1).getMode() == RouteTransitDetails_DTO.TravelMode.TRANSIT && route.getLegs().get(TripActivity.this.currentLeg + 1).getRecommendedTransitDetails() != null) {
                                            if (route.getLegs().get(TripActivity.this.currentLeg + 1).getRecommendedTransitDetails().getDepartureTime().getRealtime() != null)
                                                currentLeg = TripActivity.this.currentLeg + 1;
                                        }
                                    }
                                }
                                // When no tab position has been recorded yet (-1), the map icon is
                                // refreshed without checking the visible fragment.
                                if (tabPosition != -1) {
                                    if (adapter.getItem(tabPosition) instanceof WaitLegFragment) {
                                        if (((WaitLegFragment) adapter.getItem(tabPosition)).getLegIndex() == TripActivity.this.currentLeg) {
                                            if (legFragmentsCreated.get(tabPosition) && WaitLegFragment.isFragmentVisible())
                                                iconRealtimeMap(currentLeg);
                                        } else if (adapter.getItem(tabPosition - 1) instanceof MovingLegFragment && ((MovingLegFragment) adapter.getItem(tabPosition - 1)).getLegIndex() == TripActivity.this.currentLeg) {
                                            iconRealtimeMap(currentLeg);
                                        }
                                    } else if (tabPosition + 1 < legs.size() && adapter.getItem(tabPosition) instanceof MovingLegFragment && adapter.getItem(tabPosition + 1) instanceof WaitLegFragment) {
                                        MovingLegFragment movingLegFragment = ((MovingLegFragment) adapter.getItem(tabPosition));
                                        if (movingLegFragment.getLegIndex() == TripActivity.this.currentLeg) {
                                            if (legFragmentsCreated.get(tabPosition) && movingLegFragment.isMovingFragment())
                                                iconRealtimeMap(currentLeg);
                                        }
                                    }
                                } else {
                                    iconRealtimeMap(currentLeg);
                                }
                                // Only the first WaitLegFragment for this response's leg is
                                // handled. It reloads now if it was created and is visible.
                                // Otherwise it is flagged to reload when it is shown.
                                for (int i = 0; i < adapter.getCount(); i++) {
                                    if (adapter.getItem(i) instanceof WaitLegFragment) {
                                        WaitLegFragment tabFragment = (WaitLegFragment) adapter.getItem(i);
                                        if (tabFragment.getLegIndex() == finalLeg) {
                                            if (legFragmentsCreated.get(i) && WaitLegFragment.isFragmentVisible()) {
                                                tabFragment.checkNextDepartures();
                                            } else {
                                                tabFragment.setNeedToRefresh(true);
                                            }
                                            break;
                                        }
                                    }
                                }
                                // The realtime map is redrawn only when it is already on screen.
                                if (showingLegRealtime)
                                    showRealtimeMap(false);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onListResponse(WSListResponse response) {

                        }

                        @Override
                        public void onError(String link, VolleyError error, String post, Exception exception) {

                        }
                    };
                    // 40000 ms timeout with no retries. A failed request is silently dropped.
                    CommunicationUtils.makeGetCallToPlatform(this, restListener, link, false, 40000, 0);
                }
            }
        }
        // The next alarm is set right after the requests are sent, not after they answer. It is
        // set even when offline, so the refresh cycle keeps going.
        needToRefresh = false;
        setUpdateRealtimeAlarm();
    }

    public void cancelAlarm() {
        Intent alarmIntent = new Intent(this, AlarmUpdateRealtimeReceiver.class);
        PendingIntent alarmPendingIntent = Utils.createPendingIntentGetBroadCast(this, 1, alarmIntent, 0);
        // Cancelling is skipped when the helper returns no PendingIntent.
        if (alarmPendingIntent != null) {
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(alarmPendingIntent);
            Log.d(TAG, "cancelAlarm: Cancelled Alarm");
        }
    }

    private void setUpdateRealtimeAlarm() {
        AlarmManager alarmMgr;
        alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(this, AlarmUpdateRealtimeReceiver.class);
        alarmRefreshIntent = Utils.createPendingIntentGetBroadCast(this, 1, alarmIntent, 0);
        // The delay is read from resources in milliseconds. The one-shot RTC_WAKEUP alarm fires
        // once; a later call schedules the next one.
        long time = getResources().getInteger(R.integer.update_realtime_time);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + time, alarmRefreshIntent);
    }

    /**
     * This runs only when the route has tickets. The gate layout and its label follow different
     * rules depending on the selected tab.
     */
    private void checkForOpenGateLayout() {
        if (route.getTickets() != null) {
            if (navigationDal != null) {
                // The selected tab belongs to the current leg.
                if (currentLeg == tabsLegMap.get(tabLayout.getSelectedTabPosition())) {
                    boolean hideOpenGates = false;
                    // With two tabs for the current leg, the moving tab shows the gate only when
                    // the leg has one. The other tab follows the navigation state.
                    if (legTabsMap.get(currentLeg).size() == 2) {
                        if (adapter.getItem(tabLayout.getSelectedTabPosition()) instanceof MovingLegFragment) {
                            hideOpenGates = !isLegHasGate(currentLeg);
                        } else {
                            hideOpenGates = !navigationDal.currentStateForNeedsToOpenGate();
                        }
                    } else {
                        hideOpenGates = !navigationDal.currentStateForNeedsToOpenGate();
                    }
                    hideShowView(openGateLayout, hideOpenGates);
                    // The label always follows the navigation state, whichever tab of the current
                    // leg is selected.
                    hideShowViewX(openGateTV, !navigationDal.currentStateForNeedsToOpenGate());
                } else if (currentLeg < tabsLegMap.get(tabLayout.getSelectedTabPosition())) {
                    openGateTV.setVisibility(View.GONE);
                    hideShowView(openGateLayout, !isLegHasGate(tabsLegMap.get(tabLayout.getSelectedTabPosition())));
                }
            } else {
                // Without navigation state only the label is hidden. The layout keeps its current
                // visibility.
                openGateTV.setVisibility(View.GONE);
            }
        } else {
            openGateLayout.setVisibility(View.GONE);
        }
    }

}
