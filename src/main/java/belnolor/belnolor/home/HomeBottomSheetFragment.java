/*
 * Runs the home screen's bottom sheet: it inflates the sheet and wires its entry points
 * (destination search, explore, park), polls the user's saved stops, and fetches event promos. It
 * also shows the next scheduled trip or a cancelled-trip alert, travel card and invitation
 * notices, active parkings and micromobility rentals, and a card for rejected terms. The host
 * activity must implement HomeListener, TravelsListener and ClickMenuSearchBar, because onAttach
 * casts to all three and later code calls mCallback without null checks. Flags such as
 * mIsStateAlreadySaved, eventsVisible, needToRefresh and lastCallTimestamp are shared across the
 * lifecycle callbacks. onResume refreshes travel cards, parkings and events, while onPause and
 * onDestroy stop polling, unregister the alarm receiver and cancel the alarm.
 */
package belnolor.belnolor.home;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.MainViewModel;
import belnolor.belnolor.R;
import belnolor.belnolor.UIUpdater;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.SavedStops_DTO;
import belnolor.belnolor.communication.VehicleByStop_DTO;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.explore.ExploreActivity;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.home.Micromobility.MicromobilityPersistence_DAL;
import belnolor.belnolor.home.Micromobility.adapters.ActiveMicroMobilityAdapter;
import belnolor.belnolor.home.Micromobility.dtos.ActiveMicromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.ReportProblem_DTO;
import belnolor.belnolor.home.navigation.TravelCardActivity;
import belnolor.belnolor.home.navigation.TripsActivity;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.home.nearbyStops.StopTripsAdapter;
import belnolor.belnolor.home.park.OnBoardParkActivity;
import belnolor.belnolor.home.park.ParkActivity;
import belnolor.belnolor.home.park.ParkingsPersistence_DAL;
import belnolor.belnolor.home.park.adapters.ActiveParkingAdapter;
import belnolor.belnolor.home.park.dto.ActiveParking_DTO;
import belnolor.belnolor.home.persistence.EventsPersistence_DAL;
import belnolor.belnolor.home.persistence.NotificationsPersistence_DAL;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.home.routes.RoutesUtils;
import belnolor.belnolor.home.routes.routesSearch.RoutesSearchActivity;
import belnolor.belnolor.home.routes.routesSearch.RoutesSearchInMapFragment;
import belnolor.belnolor.listeners.HomeListener;
import belnolor.belnolor.onBoarding.termsConditions.UpdateActivity;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.profile.ProfileFragment;
import belnolor.belnolor.profile.ProfileUtils;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.travelCards.CascaisTravelCardActivity;
import belnolor.belnolor.travelCards.MiFareTravelCardActivity;
import belnolor.belnolor.travelCards.TravelCardsPersistence_DAL;
import belnolor.belnolor.travelCards.TravelCardsUtils;
import belnolor.belnolor.travelCards.controllers.TravelCardsNotificationsUtils;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.ScannablePassID;
import belnolor.belnolor.travelCards.dal.dto.TravelCardNotification_DTO;
import belnolor.belnolor.travelCards.dal.dto.TravelCardsState_DTO;
import belnolor.belnolor.travelCards.enterprise.InvitationsPersistence_DAL;
import belnolor.belnolor.travelCards.enterprise.dtos.Invitation_DTO;
import belnolor.belnolor.travels.TravelsListener;
import belnolor.belnolor.travels.dto.Scheduled_DTO;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.TripPersistence_DAL;
import belnolor.belnolor.utils.CustomSnackBar;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.DividerItemDecorationWithoutLastItem;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.SingletonPromosViewModelProvider;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Type;
import belnolor.belnolor.utils.Utils;

/**
 * Implements SavedStopsListener because getSavedStop passes this fragment to
 * CommunicationUtils.getSavedStop, which reports back through onSavedStops or onError.
 */
public class HomeBottomSheetFragment extends Fragment implements CommunicationUtils.SavedStopsListener {

    /**
     * Starting interval handed to UIUpdater for saved stop polling. onError compares
     * timeForUiUpdater against this value to tell whether a server-supplied interval has replaced
     * it yet.
     */
    private static final int INITIAL_TIME_FOR_SAVED_STOP = 15000;

    private LinearLayout whereDestination;
    private PendingIntent alarmRefreshIntent;
    private CardView nextTripCard;
    private CardView tripCancelCard;
    private TextView dateTripTV;
    private TextView departureName;
    private TextView arrivalName;
    private RecyclerView stopsRV;
    private RecyclerView parkingRV;
    private RecyclerView micromobilityRV;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private ConstraintLayout mainLayout;
    private ConstraintLayout containerExplore;
    ClickMenuSearchBar menuSearchBar;
    private ConstraintLayout containerBikes;
    /**
     * Remembers whether the "half" broadcast was already sent for a non-empty saved stops result.
     * This makes the broadcast fire only when stops appear, and "ajustTrip" fire only when they
     * disappear.
     */
    private boolean alreadyOpened = false;
    private NestedScrollView scrollView;
    private CardView saveStopsCV;
    private CardView savedStopsCV;
    private TextView savedStopsTV;
    /**
     * Position used for saved stop requests and for isFarFromLastLocation. onCreateView seeds it
     * from the cached fix, and updateActualLocation later replaces it and stamps it with the
     * current time.
     */
    private MyLocation lastLocation;
    /**
     * Read through isLocationFound. While it is false, checkForChanges refetches regardless of how
     * much time has passed since the last call.
     */
    private boolean locationFound = false;
    private GhostButton seemMoreBtn;
    private String TAG = "HomeBottomSheetFrag";
    /**
     * Set when the events call fails, its JSON cannot be parsed, or there is no Wi-Fi.
     * checkForChanges then retries on its next run even if five minutes have not passed.
     */
    private boolean isEventsError = false;
    /**
     * True between onPause and onResume. setLayout and alarmReceiver skip UI work while it is set,
     * so nothing touches views after the state has been saved.
     */
    private boolean mIsStateAlreadySaved = false;
    private belnolor.belnolor.trip.Place_DTO.MyPlace lastPlace;

    /**
     * Rebuilds a broadcast PendingIntent with the same request code 0 and the same receiver
     * component as setPendingTransactionAlarm. The new intent therefore matches the registered
     * alarm, and AlarmManager.cancel removes it. The null check covers the helper returning no
     * intent.
     */
    public void cancelAlarm() {
        PendingIntent alarmPendingIntent = Utils.createPendingIntentGetBroadCast(getContext(), 0,
                new Intent(getContext(), AlarmUpdatePendingTransactionReceiver.class),
                0);

        if (alarmPendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmPendingIntent);
            Log.d(TAG, "cancelAlarm: Cancelled Alarm");
        }
    }

    /**
     * Target of the AlarmManager alarm. Being a static nested receiver, it cannot reach the
     * fragment instance. Instead it re-sends a plain broadcast with
     * ALARM_UPDATE_PENDING_TRANSACTION_ACTION, which the fragment's dynamically registered
     * alarmReceiver picks up.
     */
    public static class AlarmUpdatePendingTransactionReceiver extends BroadcastReceiver {
        public static String ALARM_UPDATE_PENDING_TRANSACTION_ACTION = "updatePendTransactionAction";
        private String TAG = "AlarmUpdatePendingTransReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            // The outgoing intent carries only the action string. It reaches alarmReceiver only if
            // setTravelCardCard has registered that receiver for this action through
            // Utils.compatRegisterReceiver.
            context.sendBroadcast(new Intent(ALARM_UPDATE_PENDING_TRANSACTION_ACTION));
            Log.d(TAG, "onReceive: Sending ALARM TO REFRESH PENDING TRANSACTION");
        }
    }

    private LinearLayout activeParkingLayout;
    private LinearLayout activeMicromobilityLayout;
    private FirebaseAuth mAuth;
    /**
     * Keeps the alarm receiver from being registered twice when setTravelCardCard runs repeatedly.
     * It also tells onDestroy whether there is anything to unregister.
     */
    private boolean isAlarmsReceiverRegistered = false;
    /**
     * Created in onCreateView only when a context is available. That is why restart, stop, start
     * and onError all null-check it before use.
     */
    private UIUpdater mUIUpdater;
    private CardView passLayout;
    private View passLayoutView;

    FirebaseUser user;

    private CardView passNotLayout;
    private CardView termsCV;
    private TextView dismissTermsNotTV;
    private TextView actionTermsTV;

    private TextView stopNameTV;

    private TravelsListener callBack;

    private ActivityResultLauncher<Intent> savedStopsActivityResultLauncher;
    private List<Notification_WS_DTO> warnings = new ArrayList<>();

    private MainViewModel mainViewModel;

    private TextView upcomingTripTV;
    private ImageView warningAlertIV;
    private TextView tripAlertsTV;

    private HomeListener mCallback;

    private FirebaseAnalytics mFirebaseAnalytics;

    private boolean needToRefresh = false;

    /**
     * Runs when the pending-transaction alarm is re-broadcast. needToRefresh is always set so that
     * onResume redraws the travel card. The immediate redraw happens only while the fragment is
     * attached and not paused, which keeps view updates out of the saved-state window.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: RECEIVING ALARM TO REFRESH TRAVEL CARDS");
            needToRefresh = true;
            if (getContext() != null && !mIsStateAlreadySaved) {
                checkTravelCards();
            }
        }
    };

    /**
     * Polling interval pushed into UIUpdater before every saved stop request. It starts at 15000
     * and is replaced by the server's fetchInterval multiplied by 1000 on each non-empty response,
     * for example 30 becomes 30000.
     */
    private int timeForUiUpdater = INITIAL_TIME_FOR_SAVED_STOP;

    /**
     * Only request code 753 is handled here. That code is used when the park tile launches
     * OnBoardParkActivity through this fragment. On RESULT_OK the flow continues straight into
     * ParkActivity with code 754, which is started through the activity, so its result goes to the
     * host rather than back here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 753 && resultCode == Activity.RESULT_OK) {
            Intent openParkIntent = new Intent(getContext(), ParkActivity.class);
            getActivity().startActivityForResult(openParkIntent, 754);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_home_gaveta, container, false);
        mAuth = FirebaseAuth.getInstance();
        // Keeps the user field current with the signed-in Firebase user, whose uid
        // updateTravelCards sends. The listener is attached in onStart and removed in onStop.
        mAuthListener = firebaseAuth -> {
            user = firebaseAuth.getCurrentUser();
            if (user != null) {
                // User is signed in
                Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
            } else {
                // User is signed out
                Log.d(TAG, "onAuthStateChanged:signed_out");
            }
        };

        // Registered during view creation, before the fragment starts, as the Activity Result API
        // requires. It is launched from seemMoreBtn when more than one saved stop exists.
        savedStopsActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        // Three result shapes are handled in order. A "stops" extra without
                        // "route" opens that stop. A "route" extra opens the trip details for the
                        // vehicle and stop carried together. An "error" extra shows a danger
                        // toast. The first branch excludes "route" so that a result carrying both
                        // goes to trip details.
                        if (data != null && data.hasExtra("stops") && !data.hasExtra("route")) {
                            setAndSaveStop(data.getParcelableExtra("stops"));
                        } else if (data != null && data.hasExtra("route")){
                            VehicleByStop_DTO vehicleRoute = data.getParcelableExtra("route");
                            NearbyStop_DTO stop = data.getParcelableExtra("stops");
                            // Records the new screen state in the shared MainViewModel, then asks
                            // the host to display the chosen vehicle trip for that stop.
                            mainViewModel.setCurrentState(HomeMainFragment.MainState.STOP_TRIP_DETAILS_FROM_MAIN);
                            mCallback.setStopTripsDetails(vehicleRoute, stop);
                        } else if (data != null && data.hasExtra("error") && getActivity() != null) {
                            CustomSnackBar.Companion.infoToast(
                                    getActivity(),
                                    getString(R.string.something_wrong_toast_msg),
                                    true,
                                    Type.DANGER,
                                    true,
                                    R.drawable.ic_alert_triangle_basic_700);
                        }
                    } else {
                        Log.d(TAG, "savedStopsActivityResultLauncher error");
                    }
                });

        // Scoped to the activity, so the host and sibling fragments see the same MainViewModel
        // instance, including the last stop and the current state written here.
        mainViewModel = new ViewModelProvider(getActivity()).get(MainViewModel.class);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        upcomingTripTV = v.findViewById(R.id.upcomingTripTV);
        nextTripCard = v.findViewById(R.id.nextTripCard);
        warningAlertIV = v.findViewById(R.id.warningAlertIV);
        dateTripTV = v.findViewById(R.id.dateTripTV);
        departureName = v.findViewById(R.id.departureName);
        arrivalName = v.findViewById(R.id.arrivalName);
        mainLayout = v.findViewById(R.id.mainLayout);
        scrollView = v.findViewById(R.id.scrollView);
        savedStopsCV = v.findViewById(R.id.savedStopsCV);
        saveStopsCV = v.findViewById(R.id.saveStopsCV);
        savedStopsTV = v.findViewById(R.id.savedStopsTV);
        stopsRV = v.findViewById(R.id.stopsRV);
        seemMoreBtn = v.findViewById(R.id.seemMoreBtn);
        stopNameTV = v.findViewById(R.id.stopNameTV);

        // The sheet content starts hidden, and showGaveta reveals it with a slide-up animation the
        // first time it is called.
        mainLayout.setVisibility(View.GONE);

        // destination search
        whereDestination = v.findViewById(R.id.whereDestination);

        // Opens destination search with the origin flagged as the current location. The origin
        // place JSON is added only when both lastPlace and the cached last-location place exist;
        // otherwise the extra is left out entirely.
        whereDestination.setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), RoutesSearchActivity.class);
            belnolor.belnolor.trip.Place_DTO.MyPlace place = Utils.getLastLocationPlace(getContext());
            if(lastPlace!= null && place != null) {
                intent.putExtra(RoutesSearchActivity.EXTRA_FROM_PLACE,
                        place != null ? place.getJSON() : "");
            }
            intent.putExtra(RoutesSearchActivity.EXTRA_ROUTE_ORIGIN_CLICKED, false);
            intent.putExtra(RoutesActivity.IS_CURRENT_LOCATION_KEY_TO, false);
            intent.putExtra(RoutesActivity.IS_CURRENT_LOCATION_KEY_FROM, true);
            intent.putExtra(RoutesSearchInMapFragment.SEARCH_TYPE_KEY, RoutesSearchInMapFragment.SEARCH_DESTINATION);
            startActivity(intent);

            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        });

        //explore
        containerExplore = v.findViewById(R.id.containerExplore);
        // Logs the "exploreMode_tap" analytics event with an empty bundle, then opens
        // ExploreActivity with a fade transition.
        containerExplore.setOnClickListener(view -> {
            Bundle exploreMode = new Bundle();
            mFirebaseAnalytics.logEvent("exploreMode_tap", exploreMode);
            Intent exploreIntent = new Intent(getContext(), ExploreActivity.class);
            startActivity(exploreIntent);
            getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        });

        v.findViewById(R.id.containerPark).setVisibility(View.VISIBLE);

        // The first visit goes through the park on-boarding via this fragment's
        // startActivityForResult with code 753, so onActivityResult here can chain into
        // ParkActivity. Once on-boarding has been seen, ParkActivity opens directly through the
        // activity with code 754.
        v.findViewById(R.id.containerPark).setOnClickListener(view -> {
            if (getActivity() != null) {
                if(!ProfileUtils.seenOnBoardingPark(getContext())) {
                    Intent onBoardParkIntent = new Intent(getContext(), OnBoardParkActivity.class);
                    startActivityForResult(onBoardParkIntent, 753);
                } else {
                    Intent openParkIntent = new Intent(getContext(), ParkActivity.class);
                    getActivity().startActivityForResult(openParkIntent, 754);
                }

                getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
            }
        });

        // lastLocation holds the cached fix either way. When that fix is under five minutes old,
        // updateActualLocation rebuilds it from its coordinates and stamps it with the current
        // time, but only while Wi-Fi is reported connected. Minutes are truncated, so a 4 min 59 s
        // old fix counts as 4 and qualifies.
        if (getContext() != null) {
            lastLocation = Utils.getLastLocation(getContext(), false);
            if (lastLocation != null) {
                long diff = System.currentTimeMillis() - lastLocation.getTime();
                long min = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
                if (min < 5) {
                    updateActualLocation(lastLocation.getCoordinates());
                }
            }
            // The updater calls getSavedStop at timeForUiUpdater intervals. Polling begins only
            // when onResume calls startUpdates.
            mUIUpdater = new UIUpdater(this::getSavedStop, timeForUiUpdater);
            // Fetches event promos once when the view is created. Later refreshes go through
            // checkForChanges.
            checkForEvents();
        }

        tripCancelCard = v.findViewById(R.id.tripCancelCard);
        tripAlertsTV = v.findViewById(R.id.tripAlertsTV);

        passLayoutView = v.findViewById(R.id.passLayoutView);
        passLayout = v.findViewById(R.id.passLayout);
        passNotLayout = v.findViewById(R.id.passNotLayout);

        termsCV = v.findViewById(R.id.termsCV);
        dismissTermsNotTV = v.findViewById(R.id.dismissTermsNotTV);
        actionTermsTV = v.findViewById(R.id.actionTermsTV);

        activeParkingLayout = v.findViewById(R.id.activeParkingLayout);
        parkingRV = v.findViewById(R.id.parkingRV);

        // Sets up the active parkings list: vertical layout, default item animations, a divider
        // that skips the last row, and a fall-down layout animation when the adapter is set.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        parkingRV.setLayoutManager(mLayoutManager);
        parkingRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecorationWithoutLastItem dividerItemDecoration = new DividerItemDecorationWithoutLastItem(ContextCompat.getDrawable(getContext(), R.drawable.shape_scheduled_divider));
        parkingRV.addItemDecoration(dividerItemDecoration);
        LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(getContext(),
                R.anim.layout_animation_fall_down);
        parkingRV.setLayoutAnimation(controller);

        activeMicromobilityLayout = v.findViewById(R.id.activeMicromobilityLayout);
        micromobilityRV = v.findViewById(R.id.micromobilityRV);
        // The micromobility list gets the same layout and animation setup as the parkings list,
        // but no divider.
        LinearLayoutManager mLayoutManager1 = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        micromobilityRV.setLayoutManager(mLayoutManager1);
        micromobilityRV.setItemAnimator(new DefaultItemAnimator());
        LayoutAnimationController controller1 = AnimationUtils.loadLayoutAnimation(getContext(),
                R.anim.layout_animation_fall_down);
        micromobilityRV.setLayoutAnimation(controller1);

        // Observed with the view lifecycle owner, so the observer detaches when the view is
        // destroyed, and checkTerms runs each time the rejected-terms flag changes.
        mainViewModel.getRejectedTerms().observe(getViewLifecycleOwner(), this::checkTerms);

        return v;
    }

    /**
     * Posted to mainLayout so it runs after the view has been laid out. The animation starts only
     * while the layout is still GONE, so only the first call slides it up, collapses the host's
     * bottom sheet, and later tells the host the animation ended.
     */
    public void showGaveta() {
        mainLayout.post(() -> {
            if (getContext() != null) {
                Animation bottomUpAnim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up_slower);
                bottomUpAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        mCallback.bottomSheetAnimationComplete();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                if (mainLayout.getVisibility() == View.GONE) {
                    mainLayout.setVisibility(View.VISIBLE);
                    mainLayout.startAnimation(bottomUpAnim);
                    mCallback.hideBottomSheet(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });
    }

    /**
     * Null-safe because mUIUpdater is not created when onCreateView ran without a context.
     */
    public void updateSavedStop() {
        if (mUIUpdater != null) {
            mUIUpdater.restartUpdates();
        }
    }

    public void stopSavedStop() {
        if (mUIUpdater != null) {
            mUIUpdater.stopUpdates();
        }
    }

    /**
     * Merges scheduled trips and scheduled activities, sorts them with the scheduled
     * departure-time comparator, and shows the first entry with a route departing within the next
     * 24 hours. It then looks for unread cancelled-trip notifications in the same window and shows
     * the cancellation card instead when the cancelled service leaves no later than that trip.
     */
    public void checkForUpcomingTrip() {

        // Skips all work once the child fragment manager is destroyed, so views are not touched
        // after the fragment has been torn down.
        if (getContext() != null && !getChildFragmentManager().isDestroyed()) {
            SharedPreferences tripsSharedPref = getContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_TRIP_PREFS, Context.MODE_PRIVATE);
            List<Route_DTO> trips = TripPersistence_DAL.getScheduledTrips(tripsSharedPref);

            SharedPreferences activitiesSharedPref = getContext().getSharedPreferences(TripPersistence_DAL.SCHEDULED_ACTIVITIES_PREFS, Context.MODE_PRIVATE);
            List<ScheduledActivity_DTO> activities = TripPersistence_DAL.getScheduledActivities(activitiesSharedPref, getContext());
            List<Scheduled_DTO> scheduledList = new ArrayList<>();

            for (Route_DTO trip : trips) {
                scheduledList.add(new Scheduled_DTO(Scheduled_DTO.Type.TRIP, trip));
            }

            for (ScheduledActivity_DTO activity : activities) {
                scheduledList.add(new Scheduled_DTO(Scheduled_DTO.Type.ACTIVITY, activity));
            }

            Collections.sort(scheduledList, RoutesUtils.getScheduledDepartureTimeComparator());

            SharedPreferences notificationsSharedPref = getContext().getSharedPreferences(NotificationsPersistence_DAL.NOTIFICATIONS_PREFS, Context.MODE_PRIVATE);
            List<Notification_WS_DTO> notifications = NotificationsPersistence_DAL.getNotifications(notificationsSharedPref);

            boolean isNextTrip = false;
            String origin = "";
            String destination = "";
            RouteDate_DTO date = null;
            long time = -1;

            if (scheduledList.size() > 0) {

                for (int i = 0; i < scheduledList.size(); i++) {

                    // Entries whose getRouteDto is null are skipped, so only entries carrying a
                    // route can fill the next-trip card.
                    if(scheduledList.get(i).getRouteDto()!= null) {
                        Calendar now = Calendar.getInstance(scheduledList.get(i).getRouteDto().getDepartureTime().getCalendar().getTimeZone());
                        long departure = scheduledList.get(i).getRouteDto().getDepartureTime().getCalendar().getTimeInMillis();
                        // TimeUnit.convert truncates toward zero. A departure 90 minutes ahead
                        // gives 90 and qualifies for the window [0, 1440), and one 30 seconds in
                        // the past gives 0 and still qualifies.
                        long timeDiff = departure - now.getTimeInMillis();
                        long min = TimeUnit.MINUTES.convert(timeDiff, TimeUnit.MILLISECONDS);

                        if (min >= 0 && min < 1440) {
                            // Stays null when the route has no warnings, which later hides the
                            // alert icon. Otherwise it holds the strongest level among all route
                            // warnings: yellow and red get triangle icons, and any other level
                            // gets the info icon.
                            RealtimeWarning_DTO.Level level = null;
                            if (scheduledList.get(i).getRouteDto().getAllRouteWarnings() != null && scheduledList.get(i).getRouteDto().getAllRouteWarnings().size() > 0) {
                                List<Notification_WS_DTO> predictionWarnings = scheduledList.get(i).getRouteDto().getAllRouteWarnings();
                                level = RealtimeUtils.getStrongestLevel(predictionWarnings);
                            }

                            // The label depends on the first and last legs. A walking leg uses the
                            // route's own origin or destination text, and a transit leg uses its
                            // departure or arrival stop name. For walk, bus, walk both labels come
                            // from the route text; for bus then metro they are the bus departure
                            // stop and the metro arrival stop.
                            if (scheduledList.get(i).getRouteDto().getLegs().get(0).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                                origin = scheduledList.get(i).getRouteDto().getOrigin();
                                Log.d("ORIGEM WALKING", scheduledList.get(i).getRouteDto().getOrigin());
                                if (scheduledList.get(i).getRouteDto().getLegs().get(scheduledList.get(i).getRouteDto().getLegs().size() - 1).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                                    destination = scheduledList.get(i).getRouteDto().getDestination();
                                    Log.d("DESTINO WALKING-WALKING", scheduledList.get(i).getRouteDto().getDestination());
                                } else {
                                    destination = scheduledList.get(i).getRouteDto().getLegs().get(scheduledList.get(i).getRouteDto().getLegs().size() - 1).getRecommendedTransitDetails().getArrivalStop().getName();
                                    Log.d("DESTINO WALKING-TRANSIT", String.valueOf(scheduledList.get(i).getRouteDto().getLegs().get(scheduledList.get(i).getRouteDto().getLegs().size() - 1).getRecommendedTransitDetails().getArrivalStop().getName()));
                                }
                            } else if (scheduledList.get(i).getRouteDto().getLegs().get(0).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                                origin = scheduledList.get(i).getRouteDto().getLegs().get(0).getRecommendedTransitDetails().getDepartureStop().getName();
                                Log.d("ORIGEM TRANSIT", scheduledList.get(i).getRouteDto().getLegs().get(0).getRecommendedTransitDetails().getDepartureStop().getName());
                                if (scheduledList.get(i).getRouteDto().getLegs().get(scheduledList.get(i).getRouteDto().getLegs().size() - 1).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                                    destination = scheduledList.get(i).getRouteDto().getDestination();
                                    Log.d("DESTINO TRANSIT-WALKING", scheduledList.get(i).getRouteDto().getDestination());
                                } else {
                                    destination = scheduledList.get(i).getRouteDto().getLegs().get(scheduledList.get(i).getRouteDto().getLegs().size() - 1).getRecommendedTransitDetails().getArrivalStop().getName();
                                    Log.d("DESTINO TRANSIT-TRANSIT", String.valueOf(scheduledList.get(i).getRouteDto().getLegs().get(scheduledList.get(i).getRouteDto().getLegs().size() - 1).getRecommendedTransitDetails().getArrivalStop().getName()));
                                }
                            }

                            time = departure;
                            if (time != -1) {
                                isNextTrip = true;
                                upcomingTripTV.setVisibility(View.VISIBLE);
                                nextTripCard.setVisibility(View.VISIBLE);
                                upcomingTripTV.setTextColor(getResources().getColor(R.color.basic_800));
                                upcomingTripTV.setTextColor(getResources().getColor(R.color.basic_800));

                                if (level != null) {
                                    warningAlertIV.setVisibility(View.VISIBLE);
                                    warningAlertIV.setImageDrawable(getResources().getDrawable((level == RealtimeWarning_DTO.Level.YELLOW ?
                                            R.mipmap.ic_alert_triangle_realtime
                                            : level == RealtimeWarning_DTO.Level.RED ?
                                            R.mipmap.ic_alert_triangle_red_realtime : R.mipmap.ic_info_realtime)));
                                } else {
                                    // INVISIBLE rather than GONE keeps the icon's space, so the
                                    // card layout does not shift between trips with and without
                                    // warnings.
                                    warningAlertIV.setVisibility(View.INVISIBLE);
                                }

                                // date is stored so that the cancelled-trip comparison below can
                                // check which departure comes first.
                                dateTripTV.setText(TimeUtils.getDateForScheduledRoute(scheduledList.get(i).getRouteDto().getDepartureTime(), getContext()));
                                date = scheduledList.get(i).getRouteDto().getDepartureTime();
                                departureName.setText(origin);
                                arrivalName.setText(destination);

                            }
                            // Copies the loop index for the lambda. It indexes the merged, sorted
                            // list of trips and activities and is sent to TripsActivity as
                            // "nextTripIndex".
                            int position = i;
                            nextTripCard.setOnClickListener(view -> {
                                Intent scheduledTripsIntent = new Intent(getContext(), TripsActivity.class);
                                scheduledTripsIntent.putExtra("nextTripIndex", position);
                                startActivity(scheduledTripsIntent);
                            });
                            // Only the first qualifying entry in sorted order is shown, so the
                            // loop stops here.
                            break;
                        }
                    }

                }
            }

            boolean negativeCard = false;
            Calendar now = Calendar.getInstance(TimeZone.getDefault());

            Notification_WS_DTO cancelledNotification = null;
            for (Notification_WS_DTO notification : notifications) {

                // Among unread CANCELED_TRIP notifications, keeps the one whose first affected
                // service departs soonest within the next 24 hours. Only the first affected
                // service of each notification is examined, and notifications without a departure
                // date are ignored.
                if (!notification.isRead()
                        && notification.getEffect() == RealtimeWarning_DTO.Effect.CANCELED_TRIP ) {
                    RouteDate_DTO departureDate = notification.getAffectedServices().get(0).getDepartureTime();
                    if (departureDate != null && departureDate.getDate() != null) {
                        long timeDif = departureDate.getCalendar().getTimeInMillis() - now.getTimeInMillis();
                        long minutes = TimeUnit.MINUTES.convert(timeDif, TimeUnit.MILLISECONDS);
                        if (minutes >= 0 && minutes < 1440
                                && (cancelledNotification == null
                                    || departureDate.getCalendar().before(cancelledNotification.getAffectedServices().get(0).getDepartureTime().getCalendar()))) {
                                cancelledNotification = notification;
                                negativeCard = true;
                        }
                    }
                }
            }

            // The cancellation card wins when there is no next trip, or when the cancelled
            // departure is before or equal to the next trip's. With a next trip at 18:00, a
            // cancellation at 17:30 is shown, and one at 19:00 leaves the trip card visible. date
            // is non-null here whenever isNextTrip is true, because both are set together.
            if (cancelledNotification != null) {
                if (!isNextTrip
                        || (cancelledNotification.getAffectedServices().get(0).getDepartureTime().getCalendar().before(date.getCalendar())
                        || cancelledNotification.getAffectedServices().get(0).getDepartureTime().getCalendar().equals(date.getCalendar()))) {

                    tripCancelCard.setVisibility(View.VISIBLE);
                    tripAlertsTV.setText(cancelledNotification.getEffect().getString(getContext()));
                    tripAlertsTV.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(),R.mipmap.ic_alert_triangle_red_realtime, null), null, null, null);

                    Notification_WS_DTO finalCancelledNotification = cancelledNotification;
                    // The host is cast to PickActivity to show the full realtime alert built from
                    // the notification's JSON.
                    tripCancelCard.setOnClickListener(view -> {
                        if (getActivity() != null) {
                            ((PickActivity) getActivity()).showToastRealtimeAlertNotification(finalCancelledNotification.getJSONObject().toString(), false,
                                    true, true, -1);
                    }
                    });
                } else {
                    // the next trip departs before the cancelled one, so the next trip card is shown instead
                    tripCancelCard.setVisibility(View.GONE);
                    negativeCard = false;

                }
            } else {
                tripCancelCard.setVisibility(View.GONE);
                negativeCard = false;
            }

            // The "upcoming" header appears whenever either card is shown. The trip card is hidden
            // while the cancellation card takes its place.
            upcomingTripTV.setVisibility((isNextTrip || negativeCard) ? View.VISIBLE : View.GONE);

            if (isNextTrip && !negativeCard) {
                nextTripCard.setVisibility(View.VISIBLE);
            } else {
                nextTripCard.setVisibility(View.GONE);
            }

            Intent itNot;
            itNot = new Intent("nothing");
            if (getContext() != null) {
                // Announces the finished layout update with a local "nothing" broadcast through
                // LocalBroadcastManager, which only receivers inside this app process see.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(itNot);
            }
        }
    }

    public CardView getNextTripCard() { return nextTripCard; }

    public CardView getTripCancelCard() { return tripCancelCard; }

    public CardView getPassNotificationLayout() {
        return passNotLayout;
    }

    public CardView getTermsNotificationLayout() { return termsCV; }

    public LinearLayout getwhereDestination() { return whereDestination; }

    private void setClickMenuSearchBar(boolean menuClick) {
        menuSearchBar.clickMenuSearchBar(menuClick);
    }

    public CardView getPassLayout() { return passLayout; }

    public LinearLayout getActiveParkingLayout() { return activeParkingLayout; }

    public LinearLayout getActiveMicromobilityLayout() { return activeMicromobilityLayout; }

    public RecyclerView getParkingRV() { return parkingRV; }

    /**
     * Each cast is rethrown as a ClassCastException naming the missing interface, so a host that
     * lacks one fails on attach instead of later, on first use of mCallback or menuSearchBar.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mCallback = (HomeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException((context.toString() +
                    " must implement HomeListener"));
        }

        try {
            callBack = (TravelsListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + "must implement TravelsListener");
        }

        try {
            menuSearchBar = (ClickMenuSearchBar) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ClickMenuSearchBar");
        }
    }

    /**
     * True when the last setLayout found promos and showed the events button. While it is false,
     * onResume and checkForChanges fetch events again.
     */
    private boolean eventsVisible = false;

    /**
     * Shows the host's events button when the shared promo list is non-empty, flagging it when any
     * stored event state is UNREAD, and hides the button otherwise. It does nothing while paused
     * or detached.
     */
    private void setLayout() {
        if (!mIsStateAlreadySaved && getContext() != null) {
            // The provider is scoped to the activity, and its factory is given
            // PromoViewModel.getInstance(), so both setLayout and checkForEvents read the same
            // promos list.
            SingletonPromosViewModelProvider promosViewModelFactory = new SingletonPromosViewModelProvider(PromoViewModel.getInstance());
            PromoViewModel promoViewModel = new ViewModelProvider(getActivity(), promosViewModelFactory).get(PromoViewModel.class);
            if (promoViewModel.promos != null && promoViewModel.promos.size() > 0) {
                List<EventsPersistence_DAL.EventsState> states = EventsPersistence_DAL.getEventsState(promoViewModel.promos, getContext().getSharedPreferences(EventsPersistence_DAL.EVENTS_PREFS, Context.MODE_PRIVATE));
                if (states.size() > 0
                        && states.contains(EventsPersistence_DAL.EventsState.UNREAD)) {
                    mCallback.showEventsButton(View.VISIBLE, true);
                } else {
                    mCallback.showEventsButton(View.VISIBLE, false);
                }
                eventsVisible =true;
            } else {
                mCallback.showEventsButton(View.GONE, false);
                eventsVisible =false;
            }
        }
    }

    /**
     * Calls the events endpoint only while Wi-Fi is reported connected, passing the device
     * language. The response is parsed into Promo_DTO objects that are merged into the shared
     * promos list by position. setLayout then redraws the button when something changed or the
     * button was hidden.
     */
    private void checkForEvents() {
        if (getContext() != null) {
            if (mCallback.isWifiConnected()) {
                SingletonPromosViewModelProvider promosViewModelFactory = new SingletonPromosViewModelProvider(PromoViewModel.getInstance());
                PromoViewModel promoViewModel = new ViewModelProvider(getActivity(), promosViewModelFactory).get(PromoViewModel.class);
                if (promoViewModel.promos == null) {
                    promoViewModel.promos = new ArrayList<>();
                }
                CommunicationUtils.makeGetCallToPlatform(getContext(), new RESTListener() {
                    @Override
                    public void onResponse(WSResponse ws_dto) {
                        isEventsError = false;
                        boolean changed =false;
                        try {
                            // Parsing happens only when the response's "code" field equals "000"
                            // after trimming (compared case-insensitively). Any other code leaves
                            // the promos untouched, and only the finally block may redraw.
                            if (ws_dto.getResponse().has("code") && ws_dto.getResponse().getString("code").trim().equalsIgnoreCase("000")) {
                                JSONArray promoObj = ws_dto.getResponse().getJSONArray("data");
                                if (promoObj.length() > 0) {
                                    for (int i = 0; i < promoObj.length(); i++) {
                                        JSONObject promoJSON = promoObj.getJSONObject(i);
                                        // Every action field is optional. The type string is
                                        // upper-cased before the enum lookup, and an unknown value
                                        // is logged and left null instead of failing the whole
                                        // promo.
                                        Promo_DTO.Action action;
                                        if (promoJSON.has("action")) {
                                            JSONObject actionJSON = promoJSON.getJSONObject("action");
                                            String actionTitle = null;
                                            if (actionJSON.has("title")) {
                                                actionTitle = actionJSON.getString("title");
                                            }
                                            String actionContent = null;
                                            if (actionJSON.has("content")) {
                                                actionContent = actionJSON.getString("content");
                                            }
                                            Promo_DTO.ActionType type = null;
                                            try {
                                                if (actionJSON.has("type")) {
                                                    type = Promo_DTO.ActionType.valueOf(actionJSON.getString("type").toUpperCase());
                                                }
                                            }catch (IllegalArgumentException e) {
                                                e.printStackTrace();
                                            }
                                            JSONObject destinationJSON = null;
                                            if (actionJSON.has("destination")) {
                                                destinationJSON = actionJSON.getJSONObject("destination");
                                            }
                                            belnolor.belnolor.trip.Place_DTO.MyPlace destination = null;
                                            if (destinationJSON != null) {
                                                JSONObject finalDestinationJSON = destinationJSON;
                                                // An anonymous subclass with an instance initializer
                                                // is used because fromBelnolorWS is an instance
                                                // method, so the place fills itself from the JSON at
                                                // construction.
                                                destination = new belnolor.belnolor.trip.Place_DTO.MyPlace() {
                                                    {
                                                        fromBelnolorWS(finalDestinationJSON);
                                                    }
                                                };
                                            }
                                            JSONObject originJSON = null;
                                            if (actionJSON.has("origin")) {
                                                originJSON = actionJSON.getJSONObject("origin");
                                            }
                                            belnolor.belnolor.trip.Place_DTO.MyPlace origin = null;
                                            if (originJSON != null) {
                                                JSONObject finalOriginJSON = originJSON;
                                                origin = new belnolor.belnolor.trip.Place_DTO.MyPlace() {
                                                    {
                                                        fromBelnolorWS(finalOriginJSON);
                                                    }
                                                };
                                            }
                                            action = new Promo_DTO.Action(type, actionTitle, actionContent, origin, destination);
                                        } else {
                                            action = null;
                                        }
                                        List<Promo_DTO.Body_DTO> contentList = null;
                                        // Body sections are read only when "body" is a JSON array.
                                        // Each section needs "title" and its own "body" array,
                                        // while "subtitle" is optional. A missing required field
                                        // throws JSONException and aborts the rest of the
                                        // response.
                                        if (promoJSON.has("body") && promoJSON.get("body") instanceof JSONArray) {
                                            contentList = new ArrayList<>();
                                            JSONArray promoArray = promoJSON.getJSONArray("body");
                                            for (int j = 0; j < promoArray.length(); j++) {
                                                JSONObject contentJSON = promoArray.getJSONObject(j);
                                                contentList.add(new Promo_DTO.Body_DTO(contentJSON.getString("title"),
                                                        contentJSON.has("subtitle") ? contentJSON.getString("subtitle") : null,
                                                        Utils.parseJSONArrayToStringList(contentJSON.getJSONArray("body"))));
                                            }
                                        }
                                        // title, subtitle, image, start and end are required, and
                                        // discount defaults to an empty string. An empty body list
                                        // is stored as null.
                                        Promo_DTO promo = new Promo_DTO(promoJSON.getString("title"),
                                                promoJSON.getString("subtitle"),
                                                promoJSON.getString("image"),
                                                promoJSON.has("discount") ? promoJSON.getString("discount") : "", promoJSON.getLong("start"),
                                                promoJSON.getLong("end"),
                                                action,
                                                contentList != null && contentList.size() > 0 ? contentList : null);
                                        // Merges by index. With cached [A, B, C] and server [A,
                                        // X], index 0 is equal and skipped, index 1 replaces B
                                        // with X and sets changed, and the list is then trimmed to
                                        // [A, X]. With server [A, B, C, D], only D is appended.
                                        if (promoViewModel.promos.size() > i) {
                                            if (promo.equals(promoViewModel.promos.get(i))) {
                                                continue;
                                            } else {
                                                promoViewModel.promos.set(i, promo);
                                            }
                                        } else {
                                            changed =true;
                                            promoViewModel.promos.add(promo);
                                        }
                                        changed =true;
                                    }
                                    if (promoViewModel.promos.size() > promoObj.length()) {
                                        // Drops cached promos beyond the server's count. subList
                                        // returns a view of the first promoObj.length() entries.
                                        promoViewModel.promos = promoViewModel.promos.subList(0, promoObj.length());
                                    }
                                } else {
                                    // An empty data array clears the promos and redraws right
                                    // away, which hides the events button.
                                    promoViewModel.promos = new ArrayList<>();
                                    setLayout();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            isEventsError =true;
                        } finally {
                            // Also runs after a JSONException, so promos merged before the failure
                            // are still shown. Redrawing when nothing changed happens only when
                            // the button is not currently visible.
                            if (changed
                                    || !eventsVisible) {
                                setLayout();
                            }
                        }
                    }

                    @Override
                    public void onListResponse(WSListResponse list_resp) {

                    }

                    @Override
                    public void onError(String tag, VolleyError error, String errorMsg, Exception exception) {
                        // On a failed request the cached promos are still rendered, and the error
                        // flag makes checkForChanges retry.
                        setLayout();
                        isEventsError = true;
                    }
                }, WSConstants.getInstance().getBFFUrl(getContext()) + "/events?includeDetailed=true&language=" + Locale.getDefault().getLanguage(), false, 5000, Request.Method.GET);
            } else {
                // Without Wi-Fi no request is made. The cached promos are shown and the error flag
                // forces a retry later.
                isEventsError = true;
                setLayout();
            }
        }
    }

    public boolean isLocationFound() {
        return locationFound;
    }

    /**
     * Returns false when either location is missing. Otherwise it reports whether the new fix is
     * more than 5000 away from lastLocation, as measured by MyLocation.distanceTo.
     */
    public boolean isFarFromLastLocation(MyLocation location) {
        if (location != null && lastLocation != null) {
            float distance = location.distanceTo(lastLocation);
            return distance > 5000;
        }
        return false;
    }

    /**
     * Ignored when detached or when Wi-Fi is not reported connected. The parsed location is
     * stamped with the current time, so later age checks measure from this update rather than from
     * the original fix.
     */
    public void updateActualLocation(PickLatLng location) {
        if (getContext() != null && mCallback.isWifiConnected()) {
            lastLocation = Utils.parseLatLngToLocation(location);
            if (lastLocation != null) {
                lastLocation.setTime(System.currentTimeMillis());
            }
            locationFound = false;
        }
    }

    /**
     * Throttles refreshes to one every five minutes, unless an events error is pending, the
     * location flag is false, the caller forces it, or the events button is hidden. A never-set
     * timestamp of -1 is treated as time 0, which yields a huge gap and always refreshes. Math.abs
     * keeps the gap positive if the clock moves backwards.
     */
    public void checkForChanges(boolean forcedRefresh) {
        if (getContext() != null) {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(lastCallTimestamp == -1 ? 0 : lastCallTimestamp);
            long min = TimeUnit.MINUTES.convert(Math.abs(System.currentTimeMillis() - now.getTimeInMillis()), TimeUnit.MILLISECONDS);
            if (min >= 5 || isEventsError || (getContext() != null && !isLocationFound()) || forcedRefresh || !eventsVisible) {
                lastCallTimestamp = System.currentTimeMillis();
                checkForEvents();
                if (getContext() != null) {
                    MyLocation lastLocationSearch = Utils.getLastLocation(getContext(), false);
                    if (lastLocationSearch != null) {
                        long diffAdressRequestTime = System.currentTimeMillis() - lastLocationSearch.getTime();
                        // Uses a strict "more than 5" here, while onCreateView uses "less than 5".
                        // A fix whose truncated age is exactly 5 minutes (5:00 to 5:59) is
                        // therefore picked up by neither path.
                        long minCheckForChanges = TimeUnit.MINUTES.convert(diffAdressRequestTime, TimeUnit.MILLISECONDS);
                        if (minCheckForChanges > 5) {
                            updateActualLocation(new PickLatLng(lastLocationSearch.getLatitude(), lastLocationSearch.getLongitude()));
                        }
                    }
                }
            }
        }

        // Resets the sheet scroll to the top 100 ms later, whether or not a refresh happened.
        scrollView.postDelayed(() -> {
            scrollToInitialState();
        }, 100);
    }

    /**
     * Renders the travel card notice in one of three modes: a card-level state, a fare or
     * transaction state, or, when there is no state, the first pending invitation. Any
     * pending-transaction alarm is cancelled first, so at most the one set below is active. The
     * host's onReady is posted at the end in every mode.
     */
    public void setTravelCardCard(TravelCardsState_DTO state, List<Pass_DTO> cards, List<Invitation_DTO> invitations) {
        cancelAlarm();
        passNotLayout.setVisibility(View.VISIBLE);

        if (state != null) {
            // A card-level state takes priority over fare states. The title is left unchanged when
            // the card has no profile, since the title text needs the profile name.
            if (state.getTravelCardState() != null) {
                passNotLayout.findViewById(R.id.travelCardNotificationLayout).setVisibility(View.VISIBLE);
                passNotLayout.findViewById(R.id.travelCardFareNotificationLayout).setVisibility(View.GONE);
                TextView travelCardNotTitleTV = passNotLayout.findViewById(R.id.travelCardNotTitleTV);
                if (cards.get(state.getCardIndex()).getProfile() != null) {
                    String title = state.getTravelCardState().getTitle(getContext(), cards.get(state.getCardIndex()).getLayout(),
                            cards.get(state.getCardIndex()).getProfile().getName());
                    travelCardNotTitleTV.setText(title);
                }

                TextView travelCardNotMsgTV = passNotLayout.findViewById(R.id.travelCardNotMsgTV);
                String message = state.getTravelCardState().getMessage(getContext());
                travelCardNotMsgTV.setText(message);

                TextView dismissTravelNotTV = passNotLayout.findViewById(R.id.dismissTravelNotTV);

                // Records the dismissal keyed by the card's expiry date, card id and card state.
                // It then re-evaluates the cards so that the next notice, if any, replaces this
                // one, and broadcasts "closeNotifications" locally.
                dismissTravelNotTV.setOnClickListener(v -> {

                    Pass_DTO card = cards.get(state.getCardIndex());
                    TravelCardNotification_DTO travelCardNotification =
                            new TravelCardNotification_DTO(card.getExpireDate(),
                                    card.getCardId(), null, null, state.getTravelCardState());
                    TravelCardsUtils.dismissNotification(getContext(), travelCardNotification);
                    passNotLayout.setVisibility(View.VISIBLE);
                    checkForTravelCardsNotifications(cards, invitations);
                    Intent itNot;
                    itNot = new Intent("closeNotifications");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(itNot);
                });

                TextView actionTravelNotTV = passNotLayout.findViewById(R.id.actionTravelNotTV);
                actionTravelNotTV.setText(R.string.more_info_key_link);

                actionTravelNotTV.setOnClickListener(v -> {
                    Pass_DTO card = cards.get(state.getCardIndex());

                    // Falls back to the string resource URL when the card has no renew URL of its
                    // own.
                    String url = card.getRenewCardUrl() != null ? card.getRenewCardUrl() : getString(R.string.lisboa_viva_url);
                    Utils.openUrl(url, -1, getContext());
                });
            } else {
                TravelCardsState_DTO.TravelCardFareState fareState = state.getTravelCardFareState();
                double secondsRemaining = -1;

                // For pending loads that have not yet expired, this computes the seconds left for
                // the fare message, sets a minute-aligned alarm to refresh the countdown, and
                // registers the receiver that turns the alarm into a redraw. The receiver is
                // registered even when the load has already expired.
                if (fareState == TravelCardsState_DTO.TravelCardFareState.PENDING ||
                        fareState == TravelCardsState_DTO.TravelCardFareState.PENDING_FARE_CHANGE) {
                    Pass_DTO.Transaction_DTO transaction_dto = cards.get(state.getCardIndex()).getTransactions().get(state.getCardFareIndex());
                    Calendar now = Calendar.getInstance(TimeZone.getDefault());

                    if (transaction_dto.getPendingLoad() != null) {
                        if (transaction_dto.getPendingLoad() != null) {
                            if(transaction_dto.getPendingLoad().getExpireDate() != null){
                                Calendar expireDate = transaction_dto.getPendingLoad().getExpireDate().getCalendar();
                                expireDate.setTimeZone(TimeZone.getTimeZone(transaction_dto.getPendingLoad().getExpireDate().getTimezone()));
                                if (now.getTimeInMillis() < expireDate.getTimeInMillis()) {
                                    // For example, an expiry at 10:05:30 checked at 10:03:00 gives
                                    // 150 seconds. The value stays -1 when the load has expired or
                                    // has no expiry date.
                                    secondsRemaining = TimeUnit.SECONDS
                                            .convert(expireDate.getTimeInMillis() - now.getTimeInMillis(), TimeUnit.MILLISECONDS);
                                    // Rounds to the start of the next minute. At 10:30:45.5,
                                    // adding 60 s gives 10:31:45.5, converting to minutes
                                    // truncates it to 10:31, and converting back gives
                                    // 10:31:00.000. The alarm therefore fires within a minute, on
                                    // a minute boundary.
                                    long timeToSetUpdateAlarm =
                                            TimeUnit.MINUTES
                                                    .convert(System.currentTimeMillis() + 60000, TimeUnit.MILLISECONDS);
                                    timeToSetUpdateAlarm =
                                            TimeUnit.MILLISECONDS.convert(timeToSetUpdateAlarm, TimeUnit.MINUTES);
                                    setPendingTransactionAlarm(timeToSetUpdateAlarm);
                                }

                                if (!isAlarmsReceiverRegistered) {
                                    Utils.compatRegisterReceiver(getContext(), alarmReceiver, new IntentFilter() {{
                                        addAction(AlarmUpdatePendingTransactionReceiver.ALARM_UPDATE_PENDING_TRANSACTION_ACTION);
                                    }}, false);
                                    isAlarmsReceiverRegistered = true;
                                }
                            }
                        }
                    }
                }

                // Every fare state except PENDING_FARE_CHANGE uses the fare layout, with the
                // transaction's product name in the message. PENDING_FARE_CHANGE uses the card
                // layout, titled with the pending load's product name.
                if (fareState != TravelCardsState_DTO.TravelCardFareState.PENDING_FARE_CHANGE) {
                    passNotLayout.findViewById(R.id.travelCardNotificationLayout).setVisibility(View.GONE);
                    passNotLayout.findViewById(R.id.travelCardFareNotificationLayout).setVisibility(View.VISIBLE);
                    TextView travelCardFareNotMsgTV = passNotLayout.findViewById(R.id.travelCardFareNotMsgTV);
                    TextView actionTravelFareNotTV = passNotLayout.findViewById(R.id.actionTravelFareNotTV);
                    String message = fareState.getMessage(getContext(), cards.get(state.getCardIndex())
                            .getTransactions().get(state.getCardFareIndex()).getProductName(), secondsRemaining);
                    travelCardFareNotMsgTV.setText(message);
                    String mainOption = fareState.getMainOptionText(getContext());
                    actionTravelFareNotTV.setText(mainOption);

                    // The activity is chosen by scannable pass id: NAVEGANTE opens
                    // TravelCardActivity, VIVER_CASCAIS_DIGITAL opens CascaisTravelCardActivity,
                    // and any other id opens MiFareTravelCardActivity. Each receives the card and
                    // the product name.
                    actionTravelFareNotTV.setOnClickListener(v -> {
                        Intent createTravelCardAct;
                        if (cards.get(state.getCardIndex()).getScannablePassId() == ScannablePassID.NAVEGANTE.getValue()) {
                            createTravelCardAct = new Intent(getContext(), TravelCardActivity.class);
                        } else if (cards.get(state.getCardIndex()).getScannablePassId() == ScannablePassID.VIVER_CASCAIS_DIGITAL.getValue()) {
                            createTravelCardAct = new Intent(getContext(), CascaisTravelCardActivity.class);
                        } else {
                            createTravelCardAct = new Intent(getContext(), MiFareTravelCardActivity.class);
                        }

                        createTravelCardAct.putExtra("travelCard", cards.get(state.getCardIndex()));
                        createTravelCardAct.putExtra("productName",
                                cards.get(state.getCardIndex()).getTransactions().get(state.getCardFareIndex()).getProductName());
                        startActivity(createTravelCardAct);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    });

                    TextView dismissTravelFareNotTV = passNotLayout.findViewById(R.id.dismissTravelFareNotTV);
                    dismissTravelFareNotTV.setOnClickListener(v -> {
                        Pass_DTO card = cards.get(state.getCardIndex());
                        Pass_DTO.Transaction_DTO transaction_dto = card.getTransactions().get(state.getCardFareIndex());
                        // For PENDING and PENDING_MOBILITY the dismissal is keyed to the pending
                        // load's expiry when a pending load exists, and to the transaction's own
                        // expiry otherwise. All other fare states use the transaction expiry.
                        RouteDate_DTO expireDate = fareState == TravelCardsState_DTO.TravelCardFareState.PENDING ||
                                fareState == TravelCardsState_DTO.TravelCardFareState.PENDING_MOBILITY ?
                                (transaction_dto.getPendingLoad() != null ? transaction_dto.getPendingLoad().getExpireDate() : transaction_dto.getExpireDate())
                                : transaction_dto.getExpireDate();
                        TravelCardNotification_DTO travelCardNotification =
                                new TravelCardNotification_DTO(expireDate, card.getCardId(),
                                        transaction_dto.getProductName(), fareState, null);
                        TravelCardsUtils.dismissNotification(getContext(), travelCardNotification);
                        passNotLayout.setVisibility(View.VISIBLE);
                        checkForTravelCardsNotifications(cards, invitations);
                        Intent itNot;
                        itNot = new Intent("closeNotifications");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(itNot);
                    });
                } else {
                    passNotLayout.findViewById(R.id.travelCardNotificationLayout).setVisibility(View.VISIBLE);
                    passNotLayout.findViewById(R.id.travelCardFareNotificationLayout).setVisibility(View.GONE);
                    TextView travelCardNotTitleTV = passNotLayout.findViewById(R.id.travelCardNotTitleTV);
                    String title = fareState.getTitle(getContext(), cards.get(state.getCardIndex()).getTransactions()
                            .get(state.getCardFareIndex()).getPendingLoad().getProductName());
                    travelCardNotTitleTV.setText(title);

                    TextView travelCardNotMsgTV = passNotLayout.findViewById(R.id.travelCardNotMsgTV);
                    final double timeToReturn = secondsRemaining;

                    String message = fareState.getMessage(getContext(), null, timeToReturn);
                    travelCardNotMsgTV.setText(message);

                    TextView dismissTravelNotTV = passNotLayout.findViewById(R.id.dismissTravelNotTV);

                    dismissTravelNotTV.setOnClickListener(v -> {
                        Pass_DTO card = cards.get(state.getCardIndex());
                        Pass_DTO.Transaction_DTO transaction_dto = card.getTransactions().get(state.getCardFareIndex());
                        // The pending-fare-change dismissal uses the pending load's expiry when a
                        // pending load exists. The record carries the fare state and no card
                        // state.
                        RouteDate_DTO expireDate = transaction_dto.getPendingLoad() != null ? transaction_dto.getPendingLoad().getExpireDate() : transaction_dto.getExpireDate();
                        TravelCardNotification_DTO travelCardNotification =
                                new TravelCardNotification_DTO(expireDate, card.getCardId(),
                                        transaction_dto.getProductName(), fareState, null);
                        TravelCardsUtils.dismissNotification(getContext(), travelCardNotification);
                        passNotLayout.setVisibility(View.VISIBLE);
                        checkForTravelCardsNotifications(cards, invitations);
                        Intent itNot;
                        itNot = new Intent("closeNotifications");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(itNot);
                    });

                    TextView actionTravelNotTV = passNotLayout.findViewById(R.id.actionTravelNotTV);

                    actionTravelNotTV.setText(fareState.getMainOptionText(getContext()));

                    actionTravelNotTV.setOnClickListener(v -> {
                        Intent createTravelCardAct;
                        if (cards.get(state.getCardIndex()).getScannablePassId() == ScannablePassID.NAVEGANTE.getValue()) {
                            createTravelCardAct = new Intent(getContext(), TravelCardActivity.class);
                        } else if (cards.get(state.getCardIndex()).getScannablePassId() == ScannablePassID.VIVER_CASCAIS_DIGITAL.getValue()) {
                            createTravelCardAct = new Intent(getContext(), CascaisTravelCardActivity.class);
                        } else {
                            createTravelCardAct = new Intent(getContext(), MiFareTravelCardActivity.class);
                        }

                        createTravelCardAct.putExtra("travelCard", cards.get(state.getCardIndex()));
                        createTravelCardAct.putExtra("productName",
                                cards.get(state.getCardIndex()).getTransactions().get(state.getCardFareIndex()).getProductName());
                        startActivity(createTravelCardAct);
                        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    });
                }
            }
        } else if (invitations.size() > 0) {
            passNotLayout.findViewById(R.id.travelCardNotificationLayout).setVisibility(View.GONE);
            passNotLayout.findViewById(R.id.travelCardFareNotificationLayout).setVisibility(View.VISIBLE);
            TextView travelCardFareNotMsgTV = passNotLayout.findViewById(R.id.travelCardFareNotMsgTV);
            TextView actionTravelFareNotTV = passNotLayout.findViewById(R.id.actionTravelFareNotTV);
            travelCardFareNotMsgTV.setText(invitations.get(0).getTitle());
            actionTravelFareNotTV.setText(R.string.accept);
            actionTravelFareNotTV.setOnClickListener(view -> mCallback.acceptInvitation(invitations.get(0)));
            TextView dismissTravelFareNotTV = passNotLayout.findViewById(R.id.dismissTravelFareNotTV);
            dismissTravelFareNotTV.setText(R.string.decline);
            dismissTravelFareNotTV.setOnClickListener(view -> {
                DialogUtils.showDefaultDangerDialog(getContext(), getLayoutInflater(),
                        new DialogUtils.DefaultDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        mCallback.declineInvitation(invitations.get(0));
                    }

                    @Override
                    public void onNegativeClick() {

                    }
                }, getString(R.string.decline_invitation_title),
                        getString(R.string.decline_invitation_msg),
                        getString(R.string.decline), getString(R.string.cancel), false, true);
            });
        }

        // Posted so the host hears onReady after this layout pass has been queued.
        passNotLayout.post(() -> mCallback.onReady());
    }

    /**
     * Uses wall-clock RTC_WAKEUP, so the alarm fires at the absolute time even if the device is
     * asleep. Reusing request code 0 and the same receiver intent makes the PendingIntent match
     * the one cancelAlarm builds, and AlarmManager.set replaces any earlier alarm with that
     * PendingIntent.
     */
    private void setPendingTransactionAlarm(long timeInMillis) {
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(getContext(), AlarmUpdatePendingTransactionReceiver.class);
        alarmRefreshIntent = Utils.createPendingIntentGetBroadCast(getContext(), 0,
                alarmIntent,
                0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, alarmRefreshIntent);
    }

    /**
     * Hides the "add a card" promo, then asks TravelCardsUtils which card state to surface. When
     * there is neither a state nor an invitation, the notification card is hidden and the host
     * still gets onReady, so the host is notified on both paths.
     */
    private void checkForTravelCardsNotifications(List<Pass_DTO> cards, List<Invitation_DTO> invitations) {
        passLayout.setVisibility(View.GONE);
        passLayoutView.setVisibility(View.GONE);
        TravelCardsState_DTO travelCardsState = TravelCardsUtils.getTravelCardsState(cards, getContext());

        if (travelCardsState != null || invitations.size() > 0) {
            setTravelCardCard(travelCardsState, cards, invitations);
        } else {
            passLayoutView.post(() -> mCallback.onReady());
            passNotLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the stored active parkings, each row opening its parking through the host
     * PickActivity. A local "half" broadcast is sent when parkings exist, and "nothing" when they
     * do not.
     */
    public void checkActiveParkings() {
        SharedPreferences parkingSharedPref = getContext().getSharedPreferences(ParkingsPersistence_DAL.PARKING_PREFS, Context.MODE_PRIVATE);
        List<ActiveParking_DTO> parkings = ParkingsPersistence_DAL.getParkings(parkingSharedPref);

        Intent itNot;
        if (!parkings.isEmpty()) {

            ActiveParkingAdapter adapter = new ActiveParkingAdapter(parkings, position -> {
                ((PickActivity) getActivity()).showParking(parkings.get(position));
            });
            parkingRV.setAdapter(adapter);
            activeParkingLayout.setVisibility(View.VISIBLE);
            itNot = new Intent("half");
        } else {
            activeParkingLayout.setVisibility(View.GONE);
            itNot = new Intent("nothing");
        }
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(itNot);
        }
    }

    public void openActiveMicromobility(ActiveMicromobility_DTO mobilityDTO) {
        // The report carries the rental's name and operator id, with the two other fields left as
        // empty strings.
        ReportProblem_DTO report = new ReportProblem_DTO("",
                mobilityDTO.getName(),
                "",
                mobilityDTO.getOperator().getId());
        ((PickActivity) getActivity()).showMicromobility(mobilityDTO, report);
    }

    public void openActivePark(ActiveParking_DTO dto) {
        ((PickActivity) getActivity()).showParking(dto);
    }

    /**
     * Lists stored micromobility rentals, and a tap on a row opens the same host view as
     * openActiveMicromobility. The local broadcast is "nothing" in both branches.
     */
    public void checkActiveMicromobility() {
        SharedPreferences parkingSharedPref = getContext().getSharedPreferences(MicromobilityPersistence_DAL.MICROMOBILITY_PREFS, Context.MODE_PRIVATE);
        List<ActiveMicromobility_DTO> mobility = MicromobilityPersistence_DAL.getMicromobility(parkingSharedPref);

        Intent itNot;
        if (mobility.size() > 0) {
            ActiveMicroMobilityAdapter adapter = new ActiveMicroMobilityAdapter(mobility, position -> {
                ReportProblem_DTO report = new ReportProblem_DTO("",
                        mobility.get(position).getName(),
                        "",
                        mobility.get(position).getOperator().getId());
                ((PickActivity) getActivity()).showMicromobility(mobility.get(position), report);
            });
            micromobilityRV.setAdapter(adapter);
            activeMicromobilityLayout.setVisibility(View.VISIBLE);
            itNot = new Intent("nothing");
        } else {
            activeMicromobilityLayout.setVisibility(View.GONE);
            itNot = new Intent("nothing");
        }
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(itNot);
        }
    }

    /**
     * The card appears only when terms were rejected and the user has not dismissed it. Dismissal
     * writes DISMISSED_TERMS_KEY with commit, which saves synchronously, so
     * ProfileUtils.dismissedTerms sees it on the next check.
     */
    private void checkTerms(boolean rejected) {
        if (getContext() != null) {
            if (rejected && !ProfileUtils.dismissedTerms(getContext())) {
                termsCV.setVisibility(View.VISIBLE);
                dismissTermsNotTV.setOnClickListener(v -> {
                    SharedPreferences sharedPref = getContext().getSharedPreferences(ProfileFragment.SETTINGS_PREFS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(ProfileFragment.DISMISSED_TERMS_KEY, true);
                    editor.commit();
                    termsCV.setVisibility(View.GONE);
                });

                actionTermsTV.setOnClickListener(v -> {
                    if (getActivity() != null) {
                        Intent updateIntent = new Intent(getContext(), UpdateActivity.class);
                        startActivity(updateIntent);
                        getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                });
            } else {
                termsCV.setVisibility(View.GONE);
            }
        }
    }

    public void checkForInvitations() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so the auth listener is active only while the fragment is started.
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    /**
     * With Wi-Fi, posts the user's uid (when signed in) and language to the travel cards endpoint.
     * A response replaces the stored cards with the "data" array in server order and updates each
     * card's notifications before redrawing. A request error or missing Wi-Fi just redraws from
     * what is already stored.
     */
    private void updateTravelCards() {
        if (mCallback.isWifiConnected()) {
            try {
                JSONObject travelCardJson = new JSONObject();

                Locale current = Utils.getCurrentLocale(getContext());

                if(user != null) {
                    travelCardJson.put("user", user.getUid());
                }
                travelCardJson.put("language", current.getLanguage());

                CommunicationUtils.makePostCallToPlatform(getContext(), new RESTListener() {
                    @Override
                    public void onResponse(WSResponse ws_dto) {
                        Log.d(TAG, "SUCCESS ON " + ws_dto.getRestCall() + " CALL");
                        Log.d(TAG, "updateCard " + ws_dto.getResponse());
                        JSONObject respObj = ws_dto.getResponse();
                        if (getContext() != null) {
                            // The stored cards are cleared before parsing so the saved list
                            // mirrors the response exactly.
                            TravelCardsPersistence_DAL.clearTravelCards(getContext()
                                    .getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE));
                            try {
                                List<Pass_DTO> savedCards = new ArrayList<>();

                                JSONArray arrayJSON = respObj.getJSONArray("data");

                                for (int i = 0; i < arrayJSON.length(); i++) {
                                    JSONObject cardJSON = arrayJSON.getJSONObject(i);
                                    // Uses the same anonymous-subclass initializer pattern as the
                                    // promo places, so the card fills itself from the platform
                                    // JSON.
                                    Pass_DTO card = new Pass_DTO() {{
                                        fromBelnolorPlatform(cardJSON);
                                    }};
                                    // The order is taken from the card's index in the response, so
                                    // the saved list keeps the server's ordering.
                                    card.setOrder(i);
                                    savedCards.add(card);
                                    TravelCardsNotificationsUtils.updateTravelCardNotifications(card, i, getContext());
                                }
                                TravelCardsPersistence_DAL.saveTravelCards(savedCards,
                                        getContext()
                                                .getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE));

                                checkTravelCards();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onListResponse(WSListResponse list_resp) {
                    }

                    @Override
                    public void onError(String tag, VolleyError error, String errorMsg, Exception exception) {
                        if (getContext() != null) {
                            checkTravelCards();
                        }
                    }
                }, travelCardJson, WSConstants.getInstance().getBFFUrl(getContext()) + "/travelCards/user/get", 30000, 1, String.valueOf(System.currentTimeMillis()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            checkTravelCards();
        }
    }

    /**
     * When the user has no cards, no invitations, and has not dismissed the promo, the "add a
     * travel card" promo is shown. In every other case the notifications path decides what
     * appears. Both paths end with the host's onReady.
     */
    public void checkTravelCards() {
        if (getContext() != null) {
            SharedPreferences travelCardsSharedPref = getContext().getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE);
            List<Pass_DTO> cards = TravelCardsPersistence_DAL.getTravelCards(travelCardsSharedPref);
            List<Invitation_DTO> invitations = InvitationsPersistence_DAL.getInvitations(
                    getContext().getSharedPreferences(InvitationsPersistence_DAL.INVITATIONS_PREFS, Context.MODE_PRIVATE));
            if (!ProfileUtils.dismissedTravelCard(getContext()) && cards.size() == 0 && invitations.size() == 0) {
                passLayout.setVisibility(View.VISIBLE);
                passLayoutView.setVisibility(View.VISIBLE);
                passNotLayout.setVisibility(View.GONE);
                passLayoutView.post(() -> mCallback.onReady());
            } else {
                checkForTravelCardsNotifications(cards, invitations);
            }
        }
    }

    /**
     * Called by UIUpdater. It does nothing without Wi-Fi. Before each request it reapplies
     * timeForUiUpdater, so a server-supplied interval from the previous response takes effect.
     * Without a known location the request is made with no coordinates.
     */
    private void getSavedStop() {
        if (mCallback.isWifiConnected()) {
            if (lastLocation != null) {
                mUIUpdater.UIUpdaterInterval(timeForUiUpdater);
                CommunicationUtils.getSavedStop(this, new PickLatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), true, false, getContext());
            } else {
                mUIUpdater.UIUpdaterInterval(timeForUiUpdater);
                CommunicationUtils.getSavedStop(this, null, true, false, getContext());
            }
        }
    }

    /**
     * A non-empty result shows the first saved stop and its upcoming trips, and adopts the
     * server's fetch interval. An empty or null result shows the "save a stop" prompt instead. The
     * host is told whether to open the sheet half way.
     */
    @Override
    public void onSavedStops(SavedStops_DTO stops_dto) {

        if (stops_dto != null && stops_dto.getTotalStops() > 0) {
            savedStopsTV.setVisibility(View.VISIBLE);
            saveStopsCV.setVisibility(View.GONE);
            savedStopsCV.setVisibility(View.VISIBLE);
            mCallback.openHalfBottomSheet(true);
            timeForUiUpdater = stops_dto.getFetchInterval() * 1000;
            stopNameTV.setText(stops_dto.getStop().get(0).getName());

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
            stopsRV.setLayoutManager(mLayoutManager);
            stopsRV.setItemAnimator(new DefaultItemAnimator());

            if(getContext() != null) {
                DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
                ContextCompat.getDrawable(getContext(), R.drawable.shape_rv_divider);

                // Removes the previous divider before adding a new one, so repeated polls do not
                // stack dividers on the list.
                if(stopsRV.getItemDecorationCount() > 0) {
                    stopsRV.removeItemDecorationAt(0);
                }

                stopsRV.addItemDecoration(dividerItemDecoration);
            }

            // With exactly one saved stop, the button reads "see more" and opens that stop
            // directly. With several, it reads "see all" and opens SavedStopsActivity, whose
            // result comes back through savedStopsActivityResultLauncher.
            if (stops_dto.getTotalStops() == 1) {
                seemMoreBtn.setLabel(R.string.see_more, SolidButton.TextSize.SMALL);
            } else {
                seemMoreBtn.setLabel(R.string.see_all_, SolidButton.TextSize.SMALL);
            }

            seemMoreBtn.setOnClickListener(view -> {
                if (stops_dto.getTotalStops() == 1) {
                    setAndSaveStop(stops_dto.getStop().get(0));
                } else {
                    Intent intent = new Intent(getContext(), SavedStopsActivity.class);
                    savedStopsActivityResultLauncher.launch(intent);
                }
            });

            StopTripsAdapter adapter = new StopTripsAdapter(position -> {
                mainViewModel.setCurrentState(HomeMainFragment.MainState.STOP_TRIP_DETAILS_FROM_MAIN);
                mCallback.setStopTripsDetails(stops_dto.getStop().get(0).getTrips().get(position), stops_dto.getStop().get(0));
            }, stops_dto.getStop().get(0).getTrips());

            // The "half" broadcast is sent only on the change from no stops to some stops, not on
            // every poll.
            if (!alreadyOpened) {
                alreadyOpened = true;
                Intent itNot = new Intent("half");
                if (getContext() != null) {
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(itNot);
                }
            }
            stopsRV.setAdapter(adapter);
        } else {
            if (stops_dto != null) {
                // With an empty result the server's fetch interval is passed to the updater as
                // given, without the ×1000 applied in the non-empty branch. timeForUiUpdater is
                // left unchanged.
                mUIUpdater.UIUpdaterInterval(stops_dto.getFetchInterval());
            }
            savedStopsTV.setVisibility(View.GONE);
            saveStopsCV.setVisibility(View.VISIBLE);
            savedStopsCV.setVisibility(View.GONE);
            mCallback.openHalfBottomSheet(false);

            // "ajustTrip" is broadcast only when stops were previously shown and have now
            // disappeared.
            if (alreadyOpened) {
                alreadyOpened = false;
                Intent itNot1 = new Intent("ajustTrip");
                if (getContext() != null) {
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(itNot1);
                }
            }
        }
    }

    /**
     * Stores the stop as the last stop in the shared MainViewModel, then asks the host to open it,
     * passing an empty string as the second argument.
     */
    private void setAndSaveStop(NearbyStop_DTO stops_dto) {
        mainViewModel.setLastStop(stops_dto);
        mCallback.setStop(stops_dto, "");
    }

    /**
     * Polling stops only while timeForUiUpdater still equals the initial 15000 and Wi-Fi is
     * reported connected. Once a response has set a different server interval, errors leave
     * polling running.
     */
    @Override
    public void onError() {
        if (timeForUiUpdater == INITIAL_TIME_FOR_SAVED_STOP) {
            if (mUIUpdater != null) {
                if (mCallback.isWifiConnected()) {
                    mUIUpdater.stopUpdates();
                }
            }
        }
    }

    /**
     * Redraws cards that an alarm marked stale and restarts saved stop polling. It then fetches
     * travel cards, or hides all card views when detached, and reloads parkings. It clears the
     * saved-state flag and refetches events only while the events button is hidden.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (needToRefresh) {
            checkTravelCards();
        }
        if (mUIUpdater != null) {
            mUIUpdater.startUpdates();
        }

        if (getContext() != null) {
            updateTravelCards();
        } else {
            passLayout.setVisibility(View.GONE);
            passLayoutView.setVisibility(View.GONE);
            passNotLayout.setVisibility(View.GONE);
        }

        checkActiveParkings();
        mIsStateAlreadySaved = false;
        if (whereDestination != null && (!eventsVisible)) {
            checkForChanges(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set before polling stops, so setLayout and alarmReceiver skip view updates from this
        // point until onResume.
        mIsStateAlreadySaved = true;
        if (mUIUpdater != null) {
            mUIUpdater.stopUpdates();
        }
    }

    /**
     * Unregisters the alarm receiver and cancels the alarm, so a pending-transaction alarm does
     * not re-broadcast to this fragment after it is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isAlarmsReceiverRegistered) {
            isAlarmsReceiverRegistered = false;
            getContext().unregisterReceiver(alarmReceiver);
        }
        cancelAlarm();
    }

    void scrollToInitialState() {
        scrollView.scrollTo(0,0);
    }

    /**
     * -1 means events were never refreshed through checkForChanges. That method stores the current
     * time here before each refresh it triggers.
     */
    private long lastCallTimestamp = -1;
}
