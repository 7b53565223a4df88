/*
 * Shows the signed-in user's scheduled trips and booked activities in one list, sorted by
 * departure time. The lists are fetched from the platform's scheduled-trips endpoint and mirrored
 * into shared-preferences caches so they can be shown offline. getScheduledRoutes either posts to
 * the server and rebuilds scheduledRoutes and scheduledActivities from the JSON reply, or reloads
 * them from the cache when offline or on error; each of these paths ends in setAdapter. setAdapter
 * merges the new items into scheduledList, schedules trip reminders and, when activities exist,
 * activity reminders and calendar events. Broadcasts registered in onResume and dropped in onPause
 * trigger reloads, and taps are handed to the host activity through TravelsListener.
 */
package belnolor.belnolor.travels;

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
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.background.ScheduledTripsWorker;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.explore.dtos.TicketValidation_DTO;
import belnolor.belnolor.explore.viewModel.ScheduledActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonScheduledActivityViewModelFactory;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.navigation.TripsActivity;
import belnolor.belnolor.home.routes.RoutesUtils;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.home.trip.CalendarEvents;
import belnolor.belnolor.profile.ProfileUtils;
import belnolor.belnolor.profile.dtos.Notifications;
import belnolor.belnolor.profile.dtos.TripNotifications_DTO;
import belnolor.belnolor.routes.dto.Agency_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteStop_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.travels.adapters.ScheduledAdapter;
import belnolor.belnolor.travels.dto.Scheduled_DTO;
import belnolor.belnolor.trip.TripPersistence_DAL;
import belnolor.belnolor.utils.FragmentLifecycle;
import belnolor.belnolor.utils.NotificationsUtils;
import belnolor.belnolor.utils.PlacesUtils;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.Utils;

/**
 * Implements the adapter's row callbacks (onClick, onSwipe) and FragmentLifecycle, whose pause and
 * resume hooks are forwarded to the real lifecycle methods at the end of the class.
 */
public class ScheduledFragment extends Fragment implements ScheduledAdapter.ScheduledListener, FragmentLifecycle {
    private String TAG = "ScheduledFragment";

    private TextView titleEmptyState;
    private TextView bodyEmptyState;
    private ConstraintLayout emptyStateTrips;
    private SwipeRefreshLayout refreshEmptyLayout;
    private SolidButton planBtn;
    private TextView emptyTV;
    private RecyclerView scheduledRV;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Host activity cast in onAttach; receives plan, route, ticket and activity clicks.
     */
    private TravelsListener callBack;
    private ScheduledAdapter scheduledAdapter;
    /**
     * Backing list owned by scheduledAdapter; after the first build setAdapter edits it in place
     * so the adapter's insert and remove notifications match its contents.
     */
    private ArrayList<Scheduled_DTO> scheduledList;
    /**
     * Routes from the last server reply or cache read; set to null by the receiver before a
     * refetch, and onResume reloads from the cache when it is null.
     */
    private ArrayList<Route_DTO> scheduledRoutes;
    private ArrayList<ScheduledActivity_DTO> scheduledActivities;

    /**
     * Broadcast action that makes the receiver discard the current routes and fetch them again
     * from the server.
     */
    public static String ACTION_START_SCHEDULED_TRIP = "startScheduledTrip";

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * User reminder settings loaded asynchronously in onCreate; while still null, addCalendarEvent
     * does nothing and scheduleNotifications adds no departure reminders.
     */
    private Notifications notifications;

    private ItemTouchHelper mItemTouchHelper;

    /**
     * Base endpoint for the scheduled-trips list; cancelScheduledTrip posts to the same path with
     * "/cancel" appended.
     */
    public static String getScheduledTripsUrl(Context c) {
        return WSConstants.getInstance().getBelnolorUrl(c) + "/trips/scheduled";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A signed-in user gets their settings loaded at once; otherwise an auth-state listener
        // waits for a user to appear and then loads them the same way.
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            Firebase_DAL.getInstance().getNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), onSuccessListener -> {
                notifications = onSuccessListener.toObject(Notifications.class);
                if (notifications == null) {
                    // Default settings when the user has none stored: two flags set true and one
                    // reminder of 600 seconds, which scheduleNotifications turns into a reminder
                    // ten minutes before departure. Saving the defaults means the next load finds
                    // a stored object.
                    notifications = new Notifications(true, true, Collections.singletonList((long) 600));
                    Firebase_DAL.getInstance().saveNotifications(FirebaseAuth.getInstance().getCurrentUser().getUid(), notifications, v -> {});
                }
            });
        } else {
            // The listener runs on every auth change; it only loads settings when that change
            // leaves a user signed in.
            FirebaseAuth.getInstance().addAuthStateListener(new FirebaseAuth.AuthStateListener() {
                @Override
                public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                    FirebaseUser user = firebaseAuth.getCurrentUser();
                    if (user != null) {
                        Firebase_DAL.getInstance().getNotifications(user.getUid(), onSuccessListener -> {
                            notifications = onSuccessListener.toObject(Notifications.class);
                            if (notifications == null) {
                                notifications = new Notifications(true, true, Collections.singletonList((long) 600));
                                Firebase_DAL.getInstance().saveNotifications(user.getUid(), notifications, v -> {});
                            }
                        });
                    }
                }
            });
        }
        // The index of a trip to open is read once and then removed from the arguments, so a later
        // onCreate with the same Bundle does not open it again; setAdapter opens it once the list
        // is built.
        if (getArguments() != null && getArguments().containsKey("nextTripIndex")) {
            nexTripIndex = getArguments().getInt("nextTripIndex");
            getArguments().remove("nextTripIndex");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_scheduled, container, false);
        planBtn = view.findViewById(R.id.planBtn);
        planBtn.setButton(SolidButton.TextSize.LARGE);
        titleEmptyState = view.findViewById(R.id.titleEmptyState);
        bodyEmptyState = view.findViewById(R.id.bodyEmptyState);
        emptyStateTrips = view.findViewById(R.id.emptyStateTrips);
        scheduledRV = view.findViewById(R.id.scheduledRV);
        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        refreshEmptyLayout = view.findViewById(R.id.swipeRefreshEmptyLayout);
        // Vertical list with a custom divider drawable and a fall-down animation for the first
        // layout.
        LinearLayoutManager llm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        scheduledRV.setLayoutManager(llm);
        scheduledRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration decoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.shape_scheduled_divider, null);
        decoration.setDrawable(d);
        scheduledRV.addItemDecoration(decoration);
        LayoutAnimationController animationController = AnimationUtils.loadLayoutAnimation(getContext(), R.anim.layout_animation_fall_down);
        scheduledRV.setLayoutAnimation(animationController);

        // The same refresh handler serves both swipe layouts, because setAdapter shows only the
        // list layout or the empty-state layout at a time.
        SwipeRefreshLayout.OnRefreshListener listener = () -> {
            Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
            getScheduledRoutes();
        };
        refreshLayout.setOnRefreshListener(listener);
        refreshEmptyLayout.setOnRefreshListener(listener);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        return view;
    }

    /**
     * Shows the spinner at once; setAdapter turns it off when loading finishes on any path.
     */
    public void refresh() {
        refreshLayout.setRefreshing(true);
        getScheduledRoutes();
    }

    /**
     * Connectivity is only known when the host is TripsActivity; any other host counts as offline,
     * so data then comes from the cache.
     */
    public boolean isConnected() {
        if (getActivity() != null && getActivity() instanceof TripsActivity)
            return ((TripsActivity) getActivity()).isConnected();
        return false;
    }

    /**
     * Loads the schedule from the server when online, from the cache when offline or on a failed
     * call, and as empty lists when detached; each branch ends in setAdapter.
     */
    private void getScheduledRoutes() {
        if (getContext() != null) {
            if (isConnected()) {
                JSONObject request = new JSONObject();
                try {
                    // Without a signed-in user the request cannot name one, so the user is logged
                    // out and nothing is fetched or rendered.
                    if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                        ProfileUtils.logout(getActivity());
                        return;
                    }
                    request.put("user", FirebaseAuth.getInstance().getCurrentUser().getUid());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                CommunicationUtils.makePostCallToPlatform(getContext(), new RESTListener() {
                    @Override
                    public void onResponse(WSResponse wsResponse) {
                        // Fresh lists for each reply, so items no longer on the server disappear
                        // on the next setAdapter merge.
                        scheduledRoutes = new ArrayList<>();
                        scheduledActivities = new ArrayList<>();
                        Log.d(TAG, "SUCCESS ON" + wsResponse.getRestCall() + " CALL");
                        JSONObject response = wsResponse.getResponse();
                        if (getContext() != null) {
                            // Both caches are cleared before parsing. If parsing throws part-way,
                            // only what was parsed before the error is saved again below.
                            TripPersistence_DAL.clearScheduledTrips(getContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE));
                            TripPersistence_DAL.clearScheduledActivities(getContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_ACTIVITIES_PREFS, Context.MODE_PRIVATE));
                            try {
                                // Expects data.scheduled as an array; if it is missing, the
                                // JSONException jumps to the catch, routes parsed so far are kept
                                // and no activities are read.
                                JSONArray routesJson = response.getJSONObject("data").getJSONArray("scheduled");
                                for (int i = 0; i < routesJson.length(); i++) {
                                    JSONObject scheduledObj = routesJson.getJSONObject(i);
                                    Log.d("JSON OBJECT", String.valueOf(scheduledObj));
                                    // Anonymous subclass whose initializer parses the JSON into
                                    // the new route object.
                                    Route_DTO routeDTO = new Route_DTO() {{
                                        fromBelnolorPlatform(scheduledObj);
                                    }};
                                    // tickets maps each ticket id to its ticket; legsTickets maps
                                    // a leg index to the ticket ids bought for that leg.
                                    Map<String, Ticket_DTO> tickets = new HashMap<>();
                                    Map<Integer, List<String>> legsTickets = new HashMap<>();

                                    // -1 means no purchase time found yet. The first fare seen
                                    // whose timestamp is not -1 sets it; for example, if the first
                                    // leg with fares has fares stamped -1 and then 1700000000, the
                                    // value becomes 1700000000.
                                    long liveTripBoughtTimestamp = -1;

                                    for (int j = 0; j < routeDTO.getLegs().size(); j++) {
                                        RouteLeg_DTO leg = routeDTO.getLegs().get(j);
                                        // Only legs whose recommended transit details carry at
                                        // least one fare take part in ticket building.
                                        if (leg.getRecommendedTransitDetails() != null && leg.getRecommendedTransitDetails().getFares() != null && leg.getRecommendedTransitDetails().getFares().size() > 0) {
                                            // Names, agencies and vehicle types are collected per
                                            // leg and handed to each ticket built for that leg.
                                            List<String> ticketNames = new ArrayList<>();
                                            List<Agency_DTO> agencies = new ArrayList<>();
                                            List<belnolor.belnolor.routes.dto.RouteVehicle_DTO.VehicleType> vehicleTypes = new ArrayList<>();
                                            RouteStop_DTO departStop = null;
                                            for (Fare_DTO f : leg.getRecommendedTransitDetails().getFares()) {
                                                if (liveTripBoughtTimestamp == -1)
                                                    liveTripBoughtTimestamp = f.getTicketBoughtTimestamp();
                                                if (f.getTicketId() != null) {
                                                    String ticketId = f.getTicketId();
                                                    // A fare only becomes a ticket when the leg's line
                                                    // has a first agency with a name; otherwise its id
                                                    // is not added to ticketNames either.
                                                    if (leg.getRecommendedTransitDetails() != null && leg.getRecommendedTransitDetails().getLine() != null && leg.getRecommendedTransitDetails().getLine().getAgencies() != null) {
                                                        if (leg.getRecommendedTransitDetails().getLine().getAgencies().size() > 0 && leg.getRecommendedTransitDetails().getLine().getAgencies().get(0).getName() != null) {
                                                            Agency_DTO agency = leg.getRecommendedTransitDetails().getLine().getAgencies().get(0);
                                                            RouteStop_DTO arrivalStop = leg.getRecommendedTransitDetails().getArrivalStop();
                                                            vehicleTypes.add(leg.getRecommendedTransitDetails().getVehicleType());
                                                            // The departure stop is taken from the first
                                                            // ticketed fare of the leg; the arrival stop is read
                                                            // again for each fare.
                                                            if (departStop == null)
                                                                departStop = leg.getRecommendedTransitDetails().getDepartureStop();
                                                            ticketNames.add(ticketId);
                                                            if (agency != null) agencies.add(agency);
                                                            // The ticket's name and fare come from the leg's
                                                            // single getFare(), while the id, inspection type
                                                            // and last flag come from the fare-list entry f
                                                            // being looped over.
                                                            if (leg.getRecommendedTransitDetails().getFare() != null) {
                                                                Fare_DTO fare = leg.getRecommendedTransitDetails().getFare();
                                                                tickets.put(ticketId, new Ticket_DTO(ticketId, fare.getName(), new RouteDate_DTO() {{
                                                                    Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                                                                    // The bought timestamp is in seconds, so it is
                                                                    // scaled to milliseconds: 1700000000 becomes
                                                                    // 1700000000000 before being set on the calendar.
                                                                    cal.setTimeInMillis(fare.getTicketBoughtTimestamp() * 1000L);
                                                                    setDate(cal.getTime());
                                                                    setTimezone(TimeZone.getDefault().getID());
                                                                }}, departStop, arrivalStop, fare, agencies, vehicleTypes, f.getInspectionType(), f.isMobiCascais()));
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // Recorded for every leg with fares, with an empty
                                            // list when none of its fares produced a ticket.
                                            legsTickets.put(j, ticketNames);
                                        }
                                    }

                                    // Stays -1 when no leg had fares.
                                    routeDTO.setBoughtTripTimestamp(liveTripBoughtTimestamp);
                                    routeDTO.setTickets(tickets);
                                    routeDTO.setLegsTickets(legsTickets);

                                    scheduledRoutes.add(routeDTO);

                                    // Origin and destination places are resolved only when
                                    // missing. For a long trip the first transit leg's departure
                                    // stop and the last transit leg's arrival stop are used
                                    // instead of the route ends. The lookups call back later, so
                                    // the calendar event added just below may still use the origin
                                    // and destination text.
                                    if (routeDTO.getFromPlace() == null)
                                        PlacesUtils.getPlace(!isScheduledLongTrip(scheduledRoutes.get(scheduledRoutes.size() - 1)) ? routeDTO.getFrom() : routeDTO.getTransitLegs().get(0).getRecommendedTransitDetails().getDepartureStop().getLocation(), false, getContext(), place -> {
                                            if (place != null)
                                                routeDTO.setFromPlace(place);
                                        });
                                    if (routeDTO.getToPlace() == null)
                                        PlacesUtils.getPlace(!isScheduledLongTrip(scheduledRoutes.get(scheduledRoutes.size() - 1)) ? routeDTO.getTo() : routeDTO.getTransitLegs().get(routeDTO.getTransitLegs().size() - 1).getRecommendedTransitDetails().getArrivalStop().getLocation(), false, getContext(), place -> {
                                            if (place != null)
                                                routeDTO.setToPlace(place);
                                        });

                                    // Each parsed route gets a calendar event during parsing;
                                    // nothing is added if the reminder settings have not loaded
                                    // yet.
                                    addCalendarEvent(routeDTO);
                                }

                                final JSONArray activitiesJson = response.getJSONObject("data").getJSONArray("activities");
                                for (int i = 0; i < activitiesJson.length(); i++) {
                                    // Copy of the loop index, because the initializer block below
                                    // can only capture an effectively final variable.
                                    int finalI = i;
                                    ScheduledActivity_DTO scheduledActivity_dto = new ScheduledActivity_DTO() {{
                                        fromBelnolor(activitiesJson.getJSONObject(finalI), getContext());
                                    }};
                                    scheduledActivities.add(scheduledActivity_dto);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Saved only after both arrays are handled, so the cache matches the
                            // lists that setAdapter is about to show.
                            TripPersistence_DAL.saveScheduledTrips(scheduledRoutes, getContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE));
                            TripPersistence_DAL.saveScheduledActivities(scheduledActivities, getContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_ACTIVITIES_PREFS, Context.MODE_PRIVATE));
                            // Topic subscriptions are brought in line with the routes just
                            // received.
                            TripPersistence_DAL.updateSubscribedTopics(scheduledRoutes, getContext().getSharedPreferences(TripPersistence_DAL.TOPICS_SUBSCRIBED_PREFS, Context.MODE_PRIVATE), getContext());
                            setAdapter();
                        }
                    }

                    @Override
                    public void onListResponse(WSListResponse wsListResponse) {

                    }

                    @Override
                    public void onError(String restCall, VolleyError error, String message, Exception e) {
                        // A failed call falls back to the cached lists so the screen still shows
                        // the last known schedule.
                        if (error != null)
                            Log.d(TAG, "onError: " + restCall + " VolleyError: " + error.getMessage());
                        if (getContext() != null) {
                            scheduledRoutes = TripPersistence_DAL.getScheduledTrips(getContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE));
                            scheduledActivities = TripPersistence_DAL.getScheduledActivities(getContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_ACTIVITIES_PREFS, Context.MODE_PRIVATE), getContext());
                            setAdapter();
                        }
                    }
                }, request, getScheduledTripsUrl(getContext()), 5000, 1, String.valueOf(System.currentTimeMillis()));
            } else {
                // Offline: show the cached schedule without any network call.
                scheduledRoutes = TripPersistence_DAL.getScheduledTrips(getContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE));
                scheduledActivities = TripPersistence_DAL.getScheduledActivities(getContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_ACTIVITIES_PREFS, Context.MODE_PRIVATE), getContext());
                setAdapter();
            }
        } else {
            // Detached: empty lists are used so setAdapter still runs and the empty state is
            // shown.
            scheduledRoutes = new ArrayList<>();
            scheduledActivities = new ArrayList<>();
            setAdapter();
        }
    }

    /**
     * Schedules departure reminders for one trip and, for long trips, transfer reminders. When the
     * trip has a schedule id, the departure time comes from the first transit leg's details for
     * that id; otherwise it is the first leg's departure.
     */
    private void scheduleNotifications(Route_DTO scheduledTrip) {
        if (getContext() != null) {
            String parentRoute = null;
            if (scheduledTrip.getSchedule() != null && scheduledTrip.getSchedule().getId() != null)
                parentRoute = scheduledTrip.getSchedule().getId();
            Date departureTime;
            if (parentRoute != null && !parentRoute.equals(""))
                departureTime = scheduledTrip.getTransitLegs().get(0).getTransitDetailsForId(parentRoute).getDepartureTime().getDateWithTz();
            else
                departureTime = scheduledTrip.getLegs().get(0).getDepartureTime().getDateWithTz();
            TripNotifications_DTO t = new TripNotifications_DTO();
            t.setStartTime(departureTime.getTime());
            List<Long> reminders = new ArrayList<>();
            if (notifications != null) {
                // Each stored reminder is a number of seconds before departure, and only reminders
                // still in the future are kept. For a 09:00 departure with 600, the reminder is at
                // 08:50 and is skipped if it is already 08:55.
                for (int i = 0; i < notifications.getUpcomingTripReminders().size(); i++) {
                    long secs = notifications.getUpcomingTripReminders().get(i);
                    long reminderTime = departureTime.getTime() - secs * 1000;
                    if (System.currentTimeMillis() <= reminderTime)
                        reminders.add(reminderTime);
                }
            }
            // Because setAdapter runs on every resume and refresh, hasTripNotifications stops the
            // same reminder set from being scheduled and saved twice.
            if (reminders.size() > 0) {
                t.setReminders(reminders);
                if (!NotificationsUtils.hasTripNotifications(getContext(), t)) {
                    for (int i = 0; i < reminders.size(); i++) {
                        // Request id is departure seconds plus the reminder index plus the type
                        // ordinal; for a departure at 1000000 s, index 1 and ordinal 2 it is
                        // 1000003.
                        NotificationsUtils.scheduleNotification(getContext(), departureTime.getTime(), reminders.get(i), (int) (departureTime.getTime() / 1000) + i + NotificationsUtils.NotificationType.TRIP_REMINDER.ordinal(), NotificationsUtils.NotificationType.TRIP_REMINDER);
                    }
                    NotificationsUtils.saveTripNotifications(t, getContext());
                }
            }
            // Transfer reminders apply only to long trips with more than one transit leg. They are
            // set for each pair of adjacent legs that are both non-walking.
            if (isScheduledLongTrip(scheduledTrip) && scheduledTrip.getTransitLegs().size() > 1) {
                for (int i = 0; i < scheduledTrip.getLegs().size(); i++) {
                    if (i != scheduledTrip.getLegs().size() - 1 && scheduledTrip.getLegs().get(i + 1).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING && scheduledTrip.getLegs().get(i).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                        RouteTransitDetails_DTO providerLeg = scheduledTrip.getLegs().get(i).getTransitDetailsForId(parentRoute);
                        // No transfer reminder when the arrival stop of one leg is the same
                        // location as the next leg's departure stop.
                        if (providerLeg.getArrivalStop().getLocation().equals(scheduledTrip.getLegs().get(i + 1).getTransitDetailsForId(parentRoute).getDepartureStop().getLocation()))
                            continue;
                        long transferTime = providerLeg.getArrivalTime().getDateWithTz().getTime();
                        // Transfer reminder fires ten minutes before arriving at the transfer
                        // stop, and only if that moment is still in the future.
                        long transferNotificationTime = transferTime - 600 * 1000;
                        if (transferNotificationTime > System.currentTimeMillis()) {
                            TripNotifications_DTO transferNotifications = new TripNotifications_DTO();
                            transferNotifications.setStartTime(transferTime);
                            List<Long> reminder = new ArrayList<>();
                            reminder.add(transferNotificationTime);
                            transferNotifications.setReminders(reminder);
                            transferNotifications.setType(NotificationsUtils.NotificationType.TRANSFER_REMINDER);
                            NotificationsUtils.saveTripNotifications(transferNotifications, getContext());
                            NotificationsUtils.scheduleNotification(getContext(), transferTime, transferNotificationTime, (int) (transferTime / 1000) + i + NotificationsUtils.NotificationType.TRANSFER_REMINDER.ordinal(), NotificationsUtils.NotificationType.TRANSFER_REMINDER);
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds one calendar event for a trip when the reminder settings are loaded. With a schedule id
     * the span runs from the first to the last transit leg; without one it runs from the first to
     * the last leg. Title and location use the resolved place names when present, else the origin
     * and destination text.
     */
    private void addCalendarEvent(Route_DTO scheduledTrip) {
        if (notifications != null) {
            String parentRoute = null;
            if (scheduledTrip.getSchedule() != null && scheduledTrip.getSchedule().getId() != null)
                parentRoute = scheduledTrip.getSchedule().getId();
            CalendarEvents.addCalendarEvent(getContext(), parentRoute != null && !parentRoute.equals("") ? scheduledTrip.getTransitLegs().get(0).getDepartureTime().getDateWithTz().getTime() : scheduledTrip.getLegs().get(0).getDepartureTime().getDateWithTz().getTime(), parentRoute != null && !parentRoute.equals("") ? scheduledTrip.getTransitLegs().get(scheduledTrip.getTransitLegs().size() - 1).getArrivalTime().getDateWithTz().getTime() : scheduledTrip.getLegs().get(scheduledTrip.getLegs().size() - 1).getArrivalTime().getDateWithTz().getTime(), String.format(getString(R.string.calendar_title_msg), scheduledTrip.getFromPlace() != null ? scheduledTrip.getFromPlace().primaryText() : scheduledTrip.getOrigin(), scheduledTrip.getToPlace() != null ? scheduledTrip.getToPlace().primaryText() : scheduledTrip.getDestination()), notifications.getUpcomingTripReminders(), scheduledTrip.getFromPlace() != null ? scheduledTrip.getFromPlace().primaryText() : scheduledTrip.getOrigin());
        }
    }

    /**
     * Calendar event for an activity, spanning its departure to arrival time, titled with the
     * option name and using the user's reminder offsets.
     */
    private void addCalendarEvent(ScheduledActivity_DTO activity) {
        if (notifications != null) {
            CalendarEvents.addCalendarEvent(getContext(), activity.getDepartureTime().getDateWithTz().getTime(), activity.getArrivalTime().getDateWithTz().getTime(), activity.getOption().getName(), notifications.getUpcomingTripReminders(), activity.getLocation());
        }
    }

    /**
     * Builds a sorted list of trips and activities and scheduling reminders for each trip on the
     * way. It then either builds a new adapter or merges the changes into the shown list, opens a
     * pending trip, and switches between list and empty state.
     */
    private void setAdapter() {
        List<Scheduled_DTO> elements = new ArrayList<>();
        for (Route_DTO route_dto : scheduledRoutes) {
            elements.add(new Scheduled_DTO(Scheduled_DTO.Type.TRIP, route_dto));
            scheduleNotifications(route_dto);
        }
        for (ScheduledActivity_DTO activity_dto : scheduledActivities) {
            elements.add(new Scheduled_DTO(Scheduled_DTO.Type.ACTIVITY, activity_dto));
        }
        // Trips and activities are interleaved by departure time using the shared comparator.
        Collections.sort(elements, RoutesUtils.getScheduledDepartureTimeComparator());
        // With nothing shown yet, the adapter is built fresh; otherwise changes are merged so rows
        // animate instead of the whole list resetting.
        if (scheduledList == null || scheduledList.size() == 0 || scheduledAdapter == null) {
            scheduledList = new ArrayList<>();
            scheduledList.addAll(elements);
            scheduledAdapter = new ScheduledAdapter(scheduledList, this);
            scheduledRV.setAdapter(scheduledAdapter);
        } else {
            // Insert pass: any element missing from the shown list, by equals, is placed at its
            // sorted index. For shown [A, C] and new [A, B, C], B is inserted at index 1.
            for (int i = 0; i < elements.size(); i++) {
                if (!scheduledList.contains(elements.get(i))) {
                    scheduledList.add(i, elements.get(i));
                    scheduledAdapter.notifyItemInserted(i);
                    scheduledAdapter.notifyItemRangeChanged(i, scheduledList.size());
                }
            }
            // Remove pass runs backwards so removals do not shift the indices still to be checked.
            // For shown [A, B, C] and new [A, C], index 2 is kept and index 1 is removed.
            for (int i = scheduledList.size() - 1; i >= 0; i--) {
                if (!elements.contains(scheduledList.get(i))) {
                    scheduledList.remove(i);
                    scheduledAdapter.notifyItemRemoved(i);
                    scheduledAdapter.notifyItemRangeChanged(i, scheduledList.size());
                }
            }
        }
        // The trip requested through the arguments is opened once, after the list exists, and the
        // index is reset so later refreshes do not reopen it.
        if (nexTripIndex != -1) {
            onClick(nexTripIndex);
            nexTripIndex = -1;
        }
        if (scheduledList != null && scheduledList.size() > 0) {
            refreshEmptyLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
            emptyStateTrips.setVisibility(View.GONE);
        } else {
            emptyStateTrips.setVisibility(View.VISIBLE);
            titleEmptyState.setText(getResources().getText(R.string.title_empty_state_trips));
            bodyEmptyState.setText(getResources().getText(R.string.body_empty_state_trips));
            planBtn.setText(R.string.plan_a_new_trip);
            // The empty state's button asks the host to start planning a new trip.
            planBtn.setOnClickListener(view -> callBack.onPlanTripClick());
            refreshEmptyLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }
        // Both spinners are stopped whichever layout is visible, ending a refresh started from
        // either one.
        refreshLayout.setRefreshing(false);
        refreshEmptyLayout.setRefreshing(false);
        // Activity calendar events and expiry reminders are handled only when there is at least
        // one activity.
        if (scheduledActivities.size() > 0)
            checkForActivitiesNotifications();
    }

    /**
     * Returns activities whose ticket runs out today or later, earliest expiry first, or null when
     * there are none. Expiry is a validation time plus the first fare's duration in seconds times
     * 1000; a duration of 3600 adds 3600000 ms.
     */
    public List<ScheduledActivity_DTO> getActivitiesExpiring() {
        List<JSONObject> activitiesExpiringTimes = new ArrayList<>();
        List<ScheduledActivity_DTO> activitiesSorted = new ArrayList<>();
        try {
            for (int i = 0; i < scheduledActivities.size(); i++) {
                ScheduledActivity_DTO activity = scheduledActivities.get(i);
                long validationTime = -1;
                for (TicketValidation_DTO validation : activity.getFares().get(0).getTicketValidations()) {
                    // Only validations with a time are considered. A candidate is taken when it is
                    // the first one, or when its expiry is earlier than the one found so far.
                    if (validation.getTime() != null && validation.getTime().getDateWithTz() != null && ((validation.getTime().getDateWithTz().getTime() + (int) (activity.getFares().get(0).getDuration() * 1000)) < validationTime || validationTime == -1)) {
                        validationTime = validation.getTime().getDateWithTz().getTime() + (int) (activity.getFares().get(0).getDuration() * 1000);
                        // Both values are whole days since the epoch, truncated, so an expiry
                        // earlier today still counts as not expired.
                        long today = TimeUnit.DAYS.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                        long expTime = TimeUnit.DAYS.convert(validationTime, TimeUnit.MILLISECONDS);
                        int finalI = i;
                        long finalValidationTime = validationTime;
                        if (expTime >= today)
                            activitiesExpiringTimes.add(new JSONObject() {{
                                put("index", finalI);
                                put("time", finalValidationTime);
                            }});
                    }
                }
            }
            // Ascending by expiry time; an entry without a readable time compares as equal.
            Collections.sort(activitiesExpiringTimes, (t0, t1) -> {
                try {
                    return Long.compare(t0.getLong("time"), t1.getLong("time"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return 0;
            });
            for (JSONObject activity : activitiesExpiringTimes) {
                // Stored indices point back into scheduledActivities, which must not change
                // between the loop above and this lookup.
                activitiesSorted.add(scheduledActivities.get(activity.getInt("index")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // An empty result is returned as null, so callers must test for null rather than for an
        // empty list.
        return activitiesSorted.size() == 0 ? null : activitiesSorted;
    }

    /**
     * For each activity: adds a calendar event, finds its earliest validated ticket expiry, and
     * schedules expiry reminders or a ticket-not-used reminder.
     */
    private void checkForActivitiesNotifications() {
        for (int i = 0; i < scheduledActivities.size(); i++) {
            final int idx = i;
            ScheduledActivity_DTO activity = scheduledActivities.get(idx);
            addCalendarEvent(activity);
            // Check expiration
            long validationTime = -1;
            int earliestTicketToExpireId = -1;
            for (TicketValidation_DTO validation : activity.getFares().get(0).getTicketValidations()) {
                // The first accepted expiry must lie in the future; after that, any validation
                // with an earlier expiry replaces it.
                if (validation.getTime() != null && validation.getTime().getDateWithTz() != null
                        && ((validation.getTime().getDateWithTz().getTime() + (int) (activity.getFares().get(0).getDuration() * 1000)) < validationTime
                        || (validationTime == -1 && (validation.getTime().getDateWithTz().getTime() + (int) (activity.getFares().get(0).getDuration() * 1000)) > System.currentTimeMillis()))) {
                    validationTime = validation.getTime().getDateWithTz().getTime() + (int) (activity.getFares().get(0).getDuration() * 1000);
                    // Holds the activity index, but is only tested against -1 as a flag that an
                    // expiry was found.
                    earliestTicketToExpireId = idx;
                }
            }
            if (earliestTicketToExpireId != -1) {
                // Check expiring
                if (getContext() != null) {
                    // Two reminders are set: one an hour before the ticket expires and one at the
                    // moment it expires.
                    long oneHourMillis = TimeUnit.MILLISECONDS.convert(1, TimeUnit.HOURS);
                    scheduleActivityNotification(validationTime, oneHourMillis, NotificationsUtils.NotificationType.SIGHTSEEING_EXPIRING_REMINDER);
                    scheduleActivityNotification(validationTime, 0, NotificationsUtils.NotificationType.SIGHTSEEING_EXPIRED_REMINDER);
                    // Ticket validated: drop a pending ticket-not-used reminder
                    TripNotifications_DTO t = new TripNotifications_DTO(activity.getArrivalTime().getDateWithTz().getTime(), new ArrayList<Long>() {{
                        add(activity.getArrivalTime().getDateWithTz().getTime());
                    }}, NotificationsUtils.NotificationType.TICKET_NOT_USED_REMINDER);
                    if (NotificationsUtils.hasTripNotifications(getContext(), t)) {
                        // The id uses the same formula as scheduleActivityNotification, start
                        // seconds plus 1 plus ordinal, so it matches the reminder scheduled by the
                        // else branch below.
                        NotificationsUtils.cancelNotification(getContext(), t.getStartTime(), NotificationsUtils.NotificationType.TICKET_NOT_USED_REMINDER, t.getReminders().get(0), (int) (t.getStartTime() / 1000) + 1 + NotificationsUtils.NotificationType.TICKET_NOT_USED_REMINDER.ordinal());
                        NotificationsUtils.removeTripNotifications(getContext(), t);
                    }
                }
            } else {
                // No running validation: remind that the ticket was not used
                scheduleActivityNotification(activity.getArrivalTime().getDateWithTz().getTime(), 0, NotificationsUtils.NotificationType.TICKET_NOT_USED_REMINDER);
            }
        }
    }

    /**
     * Schedules and stores a single reminder heightsBefore milliseconds before startTime, only if
     * that moment is still ahead. For an expiry at 10:00 and one hour, the reminder is at 09:00;
     * the request id is start seconds plus 1 plus the type ordinal.
     */
    private void scheduleActivityNotification(long startTime, long heightsBefore, NotificationsUtils.NotificationType type) {
        if (getContext() != null) {
            long reminderTime = startTime - heightsBefore;
            if (reminderTime > System.currentTimeMillis()) {
                TripNotifications_DTO t = new TripNotifications_DTO();
                t.setStartTime(startTime);
                List<Long> reminders = new ArrayList<>();
                reminders.add(reminderTime);
                t.setReminders(reminders);
                t.setType(type);
                NotificationsUtils.scheduleNotification(getContext(), startTime, reminders.get(0), (int) (startTime / 1000) + 1 + type.ordinal(), type);
                NotificationsUtils.saveTripNotifications(t, getContext());
            }
        }
    }

    /**
     * Registers the receiver before rendering so broadcasts sent while resumed are caught;
     * setAdapter then renders and reschedules.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerReceiver();
        // The cache is read when nothing is displayed yet or the trip list is not loaded.
        // Otherwise the current lists are re-rendered.
        if (scheduledList == null || scheduledList.size() == 0 || scheduledRoutes == null) {
            scheduledRoutes = TripPersistence_DAL.getScheduledTrips(getContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE));
            scheduledActivities = TripPersistence_DAL.getScheduledActivities(getContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_ACTIVITIES_PREFS, Context.MODE_PRIVATE), getContext());
        }
        setAdapter();
    }

    /**
     * Receiver is dropped while paused; reloads triggered by broadcasts only happen while the
     * fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
    }

    /**
     * Only logs; nothing is written to outState.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        Log.d(TAG, "onSaveInstanceState called");
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Log.d(TAG, "onViewStateRestored called");
    }

    /**
     * Scheduling a trip or starting a scheduled trip forces a server fetch. A successful
     * background update re-renders from the cache the worker wrote. Other actions are only logged.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Received broadcast with action: " + action);
            if (action.equals(TripDetailsActivity.ACTION_TRIP_SCHEDULED)) {
                scheduledRoutes = null;
                getScheduledRoutes();
            } else if (action.equals(ACTION_START_SCHEDULED_TRIP)) {
                scheduledRoutes = null;
                getScheduledRoutes();
            } else if (action.equals(ScheduledTripsWorker.ACTION_SCHEDULED_UPDATE_OK)) {
                scheduledRoutes = TripPersistence_DAL.getScheduledTrips(getContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE));
                scheduledActivities = TripPersistence_DAL.getScheduledActivities(getContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_ACTIVITIES_PREFS, Context.MODE_PRIVATE), getContext());
                setAdapter();
            }
        }
    };

    /**
     * Guards against double registration or unregistration, since onResume and onPause can also be
     * reached through onResumeFragment and onPauseFragment.
     */
    private boolean isReceiverRegistered = false;

    private void registerReceiver() {
        if (!isReceiverRegistered) {
            isReceiverRegistered = true;
            Utils.compatRegisterReceiver(getContext(), mBroadcastReceiver, new IntentFilter() {{
                addAction(TripDetailsActivity.ACTION_TRIP_SCHEDULED);
                addAction(ACTION_START_SCHEDULED_TRIP);
                addAction(ScheduledTripsWorker.ACTION_SCHEDULED_UPDATE_FAILED);
                addAction(ScheduledTripsWorker.ACTION_SCHEDULED_UPDATE_OK);
            }}, false);
        }
    }

    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            isReceiverRegistered = false;
            getContext().unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * The host must implement TravelsListener; otherwise the cast fails and a ClassCastException
     * with the host's name is thrown.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Make sure that container activity implement the callback interface
        try {
            callBack = (TravelsListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString() + "must implement TravelsListener");
        }
    }

    /**
     * Long trips are put into the shared RouteViewModel and open the ticket view; other trips open
     * the route view. Activities are put into the shared ScheduledActivityViewModel before the
     * host is told.
     */
    @Override
    public void onClick(int position) {
        if (scheduledList.get(position).getType() == Scheduled_DTO.Type.TRIP) {
            if (isScheduledLongTrip(scheduledList.get(position).getRouteDto())) {
                // Factory built around RouteViewModel.getInstance(), so the model is fetched
                // through that shared instance.
                SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
                ViewModelProvider provider = new ViewModelProvider(this, factory);
                RouteViewModel model = provider.get(RouteViewModel.class);
                model.setRoute(scheduledList.get(position).getRouteDto());
                callBack.onScheduledTicketsClick(scheduledList.get(position).getRouteDto());
            } else {
                callBack.onScheduledRouteClick(scheduledList.get(position).getRouteDto());
            }
        } else {
            SingletonScheduledActivityViewModelFactory factory = new SingletonScheduledActivityViewModelFactory(ScheduledActivityViewModel.getInstance());
            ViewModelProvider provider = new ViewModelProvider(this, factory);
            ScheduledActivityViewModel model = provider.get(ScheduledActivityViewModel.class);
            model.setActivity(scheduledList.get(position).getActivityDto());
            callBack.onScheduledActivityClick(scheduledList.get(position).getActivityDto());
        }
    }

    @Override
    public void onSwipe(int position) {
    }

    /**
     * True only when every transit leg has a fare with a seat and is flagged as a long route. A
     * route with no transit legs returns false.
     */
    private boolean isScheduledLongTrip(Route_DTO scheduledTrip) {
        for (RouteLeg_DTO leg : scheduledTrip.getTransitLegs()) {
            Fare_DTO fare = null;
            if (leg.getRecommendedTransitDetails() != null)
                fare = leg.getRecommendedTransitDetails().getFare();
            // A leg with no recommended transit details has no fare, so it also makes the result
            // false.
            if (fare == null || fare.getSeat() == null || !leg.getRecommendedTransitDetails().isLongRoute()) {
                return false;
            }
        }
        return !scheduledTrip.getTransitLegs().isEmpty();
    }

    private void cancelScheduledTrip(int position) {
        if (getContext() != null) {
            if (isConnected()) {
                if ((scheduledList.get(position).getType() == Scheduled_DTO.Type.TRIP && scheduledList.get(position).getRouteDto().getUserTripId() != -1) || (scheduledList.get(position).getType() == Scheduled_DTO.Type.ACTIVITY && scheduledList.get(position).getActivityDto().getBookingId() != null)) {
                    JSONObject request = new JSONObject();
                    try {
                        request.put("user", FirebaseAuth.getInstance().getCurrentUser().getUid());
                        request.put("tripId", scheduledList.get(position).getType() == Scheduled_DTO.Type.TRIP ? scheduledList.get(position).getRouteDto().getUserTripId() : scheduledList.get(position).getActivityDto().getBookingId());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    CommunicationUtils.makePostCallToPlatform(getContext(), new RESTListener() {
                        @Override
                        public void onResponse(WSResponse wsResponse) {
                            Log.d(TAG, "SUCCESS ON " + wsResponse.getRestCall() + " CALL");
                            if (getContext() != null) {
                                if (scheduledList.get(position).getType() == Scheduled_DTO.Type.TRIP)
                                    TripPersistence_DAL.removeScheduledTrip(getContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE), scheduledList.get(position).getRouteDto());
                                else
                                    TripPersistence_DAL.removeScheduledActivity(getContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_ACTIVITIES_PREFS, Context.MODE_PRIVATE), scheduledList.get(position).getActivityDto());
                                scheduledList.remove(position);
                                scheduledAdapter.notifyItemRemoved(position);
                            }
                        }

                        @Override
                        public void onListResponse(WSListResponse wsListResponse) {

                        }

                        @Override
                        public void onError(String restCall, VolleyError error, String message, Exception e) {
                            if (getContext() != null)
                                setAdapter();
                        }
                    }, request, getScheduledTripsUrl(getContext()) + "/cancel", 5000, 1, String.valueOf(System.currentTimeMillis()));
                } else {
                    setAdapter();
                }
            } else {
                if (getContext() != null)
                    setAdapter();
            }
        }
    }

    /**
     * Index of a row to open after the next render; -1 means none. Set from the fragment arguments
     * in onCreate.
     */
    private int nexTripIndex = -1;

    /**
     * Pager-driven pause and resume reuse the lifecycle methods, so the receiver guard and cache
     * reload behave the same either way.
     */
    @Override
    public void onPauseFragment() {
        onPause();
    }

    @Override
    public void onResumeFragment() {
        Log.d(TAG, "onResume called");
        onResume();
    }
}
