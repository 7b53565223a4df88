/*
 * Hosts the home screen. It adds a HomeRootFragment to the home container, wires a navigation
 * drawer that the floating menu button opens, and passes most map, stop and bottom-sheet callbacks
 * straight to that fragment. Launch and notification intents reach checkForLiveTrip in two ways:
 * through checkScheduledRoutes, which runs after the drawer's first layout and on every resume, or
 * through onNewIntent. checkForLiveTrip resumes a saved live trip or activity trip first, and only
 * then do checkForPendingIntent and checkForScheduleNotification act on the intent's action and
 * extras. While resumed, the activity registers the worker-result and connectivity receivers,
 * starts background jobs and runs two UIUpdater pollers, one for service status and one for stop
 * trips; onPause and onDestroy undo these. Badge visibility for the menu button and drawer items
 * comes from the "NEW" preferences, stored notifications and promotion lookups.
 */
package belnolor.belnolor;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.push.HmsMessaging;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.background.ActiveMicromobilityWorker;
import belnolor.belnolor.background.ActiveParkingsWorker;
import belnolor.belnolor.background.BackgroundUtils;
import belnolor.belnolor.background.InvitationsWorker;
import belnolor.belnolor.background.NotificationsWorker;
import belnolor.belnolor.background.ScheduledTripsWorker;
import belnolor.belnolor.checkSystems.SystemsUtils;
import belnolor.belnolor.checkSystems.Systems_WS;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.StopTripsListener;
import belnolor.belnolor.communication.VehicleByRoute_DTO;
import belnolor.belnolor.communication.VehicleByStop_DTO;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.dialogs.EndTripDialogFragment;
import belnolor.belnolor.explore.dtos.ScheduledActivity_DTO;
import belnolor.belnolor.explore.trip_details_scheduled_trip.Trip_Details_Fragment;
import belnolor.belnolor.explore.viewModel.ScheduledActivityViewModel;
import belnolor.belnolor.explore.viewModel.SingletonScheduledActivityViewModelFactory;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.AlarmRefreshNearbyStopReceiver;
import belnolor.belnolor.home.ClickMenuSearchBar;
import belnolor.belnolor.home.HomeMainFragment;
import belnolor.belnolor.home.HomePromoFragment;
import belnolor.belnolor.home.HomeRootFragment;
import belnolor.belnolor.home.Micromobility.dtos.ActiveMicromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.EndRideInfo_DTO;
import belnolor.belnolor.home.Micromobility.dtos.MicromobilityNotification_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Micromobility_DTO;
import belnolor.belnolor.home.navigation.AboutPickActivity;
import belnolor.belnolor.home.navigation.NewPaymentProviderBottomSheetDialog;
import belnolor.belnolor.home.navigation.NotificationCenterActivity;
import belnolor.belnolor.home.navigation.PaymentActivity;
import belnolor.belnolor.home.navigation.ProfileActivity;
import belnolor.belnolor.home.navigation.TravelCardActivity;
import belnolor.belnolor.home.navigation.TripsActivity;
import belnolor.belnolor.home.navigation.WalletActivity;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.home.nearbyStops.StopTripsController;
import belnolor.belnolor.home.park.NewParkingActivity;
import belnolor.belnolor.home.park.ParkActivity;
import belnolor.belnolor.home.park.ParkingsPersistence_DAL;
import belnolor.belnolor.home.park.dto.ActiveParking_DTO;
import belnolor.belnolor.home.park.dto.ParkNotification_DTO;
import belnolor.belnolor.home.park.dto.Street_DTO;
import belnolor.belnolor.home.persistence.NotificationsPersistence_DAL;
import belnolor.belnolor.home.promotion.OffersAndRewardsActivity;
import belnolor.belnolor.home.promotion.PromotionActivity;
import belnolor.belnolor.home.promotion.PromotionsWS_DAL;
import belnolor.belnolor.home.promotion.controllers.GetOffersAndRewardsListener;
import belnolor.belnolor.home.promotion.controllers.GetPromotionsListener;
import belnolor.belnolor.home.promotion.dtos.OffersAndRewards_DTO;
import belnolor.belnolor.home.promotion.dtos.Promotions_DTO;
import belnolor.belnolor.home.routes.RoutesActivity;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.home.trip.HelpActivity;
import belnolor.belnolor.home.trip.ShowHideFabListener;
import belnolor.belnolor.home.trip.TripActivity;
import belnolor.belnolor.listeners.AccountListener;
import belnolor.belnolor.listeners.HomeListener;
import belnolor.belnolor.listeners.PaymentMethodListener;
import belnolor.belnolor.listeners.TaxNumberListener;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.onBoarding.RegisterActivity;
import belnolor.belnolor.onBoarding.SignInActivity;
import belnolor.belnolor.onBoarding.termsConditions.UpdateActivity;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.pickPlaces.PickLatLng;
import belnolor.belnolor.profile.ProfileFragment;
import belnolor.belnolor.profile.ProfileUtils;
import belnolor.belnolor.profile.dtos.Payment_Method_Firebase;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.realtime.RealtimeAlertBottomSheetDialog;
import belnolor.belnolor.routes.dto.Credit_DTO;
import belnolor.belnolor.routes.dto.NearbyStop_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.SavedRoute_DTO;
import belnolor.belnolor.travelCards.CascaisTravelCardActivity;
import belnolor.belnolor.travelCards.MiFareTravelCardActivity;
import belnolor.belnolor.travelCards.NFCNotSupportedActivity;
import belnolor.belnolor.travelCards.ScanCardActivity;
import belnolor.belnolor.travelCards.TravelCardsPersistence_DAL;
import belnolor.belnolor.travelCards.TurnNFCActivity;
import belnolor.belnolor.travelCards.controllers.WorkingModes_ENUM;
import belnolor.belnolor.travelCards.dal.dto.AvailableCard_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.Product_DTO;
import belnolor.belnolor.travelCards.dal.dto.ScannablePassID;
import belnolor.belnolor.travelCards.dal.dto.TravelCardPushNotification_DTO;
import belnolor.belnolor.travelCards.dal.dto.TravelCard_DTO;
import belnolor.belnolor.travelCards.enterprise.InvitationBottomSheetDialog;
import belnolor.belnolor.travelCards.enterprise.InvitationsPersistence_DAL;
import belnolor.belnolor.travelCards.enterprise.dtos.Invitation_DTO;
import belnolor.belnolor.travels.BoardingInformationFragment;
import belnolor.belnolor.travels.ScheduledFragment;
import belnolor.belnolor.travels.TravelsListener;
import belnolor.belnolor.trip.Place_DTO;
import belnolor.belnolor.trip.TripPersistence_DAL;
import belnolor.belnolor.utils.BaseFragment;
import belnolor.belnolor.utils.CustomSnackBar;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.DownloadImageTask;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.PlacesUtils;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Receives callbacks from the home fragment tree and its dialogs through each of the listener
 * interfaces it implements. Many of these methods only pass the call to homeRootFragment or have
 * empty bodies, so the real behaviour of a callback often lives in the fragment rather than here.
 */
public class MainActivity extends PickActivity implements HomeListener, AccountListener, DownloadImageTask.DownloadPhotoListener,
        TravelsListener, TaxNumberListener, PaymentMethodListener, BoardingInformationFragment.BoardingInfoListener,
        NavigationView.OnNavigationItemSelectedListener, ClickMenuSearchBar, ShowHideFabListener, ResizeMenuSandwich, EndTripDialogFragment.EndTripListener, PickMapListener, LocationPermissionDialog.LocationDialogListener, StopTripsController , NewPaymentProviderBottomSheetDialog.PaymentProviderListener {

    private static final String ACTION_NOTIFICATION_LISTENER_SETTINGS = "android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS";
    private static final String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    /**
     * Static, so all instances of this activity share it. onResume sets it and onPause clears it.
     * The alarm receiver reads it to decide whether a nearby-stop refresh can be drawn at once or
     * must wait for onResume to see needToRefresh.
     */
    private static boolean isVisible;

    /**
     * Holds the last PendingIntent handed to AlarmManager by setRefreshNearbyAlarm. cancelAlarm
     * rebuilds an equal PendingIntent instead of reading this field.
     */
    private PendingIntent alarmRefreshIntent;
    private LocalBroadcastManager bManager;
    private AlertDialog enableNotificationListenerAlertDialog;
    SharedPreferences fabBadgeViewPreferences;
    private Intent myLocationService;
    private ArrayList<AvailableCard_DTO> travelCardsList;

    private DrawerLayout drawerLayout;
    private ConstraintLayout legalLayout;

    public static final String OPEN_BANNER =  "OpenBanner";

    private LocationManager manager;
    /**
     * Tells whether the promotions drawer item has been opened, mirrored from key "1" of
     * preferencesNew. It starts true and is reloaded in setNavigationMenu and onResume, so the
     * initial value matters only before the drawer's first layout.
     */
    boolean isPromotionsViewed = true;


    /**
     * Invite id taken from an invitation launch intent in checkForPendingIntent. It waits here
     * until the invitations worker reports success; the receiver then looks it up, shows it and
     * resets the field to null, so one launch shows the invitation at most once.
     */
    private String pendingInviteId;
    private ConstraintLayout bottomLayout;
    private Toolbar toolbar;

    /**
     * Created in onCreate. Several callbacks below dereference it without a null check and depend
     * on onCreate having run first.
     */
    private HomeRootFragment homeRootFragment;

    private FloatingActionButton fab;

    private int[] tabIcons = {
            R.drawable.ic_search_tab,
            R.drawable.ic_wallet_tab,
            R.drawable.ic_account_tab
    };

    private boolean mLocationPermGranted = false;
    /**
     * Passed as the trip-state extra to both trip screens. Nothing in this class reassigns it.
     */
    private String notificationString = TripActivity.TRIP_STATE_FROM_NOTIFICATION;
    private String TAG = "MainActivity";

    private MainViewModel mainViewModel;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * onPause sets it and onResumeFragments clears it. While it is true, availableTravelCards does
     * not start an activity; it sets mPendingShowDialog instead, and onResumeFragments replays the
     * request once fragments are resumed.
     */
    boolean mIsStateAlreadySaved = false;
    boolean mPendingShowDialog = false;
    private boolean changeColorStatus = false;

    private String msgType = "";
    private List<Product_DTO> products;
    private String teste = "";

    public static final String LONG_CLICK_MAP = "longClickMap";

    String lastApplyPromoCall = "";

    TextView promotionsIV;
    ImageView promotionsIV_;
    private ConstraintLayout promoLayout;
    private TextView usePromoTV, noThanksTV;
    /**
     * The "NEW" preferences file. Key "1" is stored when the promotions item is opened, and key
     * "2" is stored by getPromotions when no campaign or offer is new. checkScheduledRoutes hides
     * the menu button badge only while "2" is true.
     */
    public SharedPreferences preferencesNew;

    /**
     * Tracks the connectivity receiver registration, which lasts from onResume to onPause.
     * setNavigationHeader also reads it, so the downloaded profile picture is applied only while
     * the activity is resumed.
     */
    private boolean isConnectionReceiverRegistered = false;
    /**
     * Starts true and only checkConnection updates it. It counts mobile data as well as Wi-Fi, and
     * it gates both the promotions request and isWifiConnected.
     */
    private boolean isConnected = true;

    /**
     * Connectivity receiver registered in onResume. Each broadcast re-runs checkConnection, which
     * also starts its own 5-second retry loop while offline.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnection();
        }
    };

    /**
     * Stays true until downloadOk runs. It is saved in the instance state, so a recreated activity
     * whose image has already downloaded skips both the signed-in check and the download in
     * onCreate.
     */
    private boolean imageChanged = true;
    Place_DTO.MyPlace myPlace;
    /**
     * Id of the last snackbar-type service error shown. checkServiceStatus passes it to Systems_WS
     * and compares it with the first reported error, so the same banner is not repeated on every
     * ten-minute poll.
     */
    private String lastIdBanner = "";

    /**
     * Receives the worker results registered in registerReceiver. Only the success actions and the
     * two trip-scheduling actions have branches, so the FAILED actions arrive and match none of
     * them.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Received broadcast with action: " + action);
            // A newly scheduled trip restarts the schedule, notifications and parkings jobs and
            // then opens the trips list. Starting a scheduled trip, in the next branch, restarts
            // only the schedule and notifications jobs.
            if (action.equals(TripDetailsActivity.ACTION_TRIP_SCHEDULED)) {
                BackgroundUtils.stopJobs(MainActivity.this);
                BackgroundUtils.startScheduleJob(MainActivity.this);
                BackgroundUtils.startNotificationsJob(MainActivity.this);
                BackgroundUtils.startParkingsJob(MainActivity.this);
                startActivity(new Intent(MainActivity.this, TripsActivity.class));
            } else if (action.equals(ScheduledFragment.ACTION_START_SCHEDULED_TRIP)) {
                BackgroundUtils.stopJobs(MainActivity.this);
                BackgroundUtils.startScheduleJob(MainActivity.this);
                BackgroundUtils.startNotificationsJob(MainActivity.this);
                startActivity(new Intent(MainActivity.this, TripsActivity.class));
            } else if (action.equals(ScheduledTripsWorker.ACTION_SCHEDULED_UPDATE_OK)
                    || action.equals(NotificationsWorker.ACTION_NOTIFICATIONS_UPDATE_OK)
                    || action.equals(InvitationsWorker.ACTION_INVITATIONS_UPDATE_OK)) {
                // An invitations refresh re-checks travel cards. If an invite id is waiting from a
                // launch intent, it is looked up in the stored invitations. The id is cleared even
                // when the lookup finds nothing, so a missing invitation is not looked up again.
                if (action.equals(InvitationsWorker.ACTION_INVITATIONS_UPDATE_OK)) {
                    if (homeRootFragment != null)
                        homeRootFragment.checkTravelCards();
                    if (pendingInviteId != null) {
                        Invitation_DTO invitation = InvitationsPersistence_DAL.getInvitationWithId(pendingInviteId,
                                getSharedPreferences(InvitationsPersistence_DAL.INVITATIONS_PREFS, MODE_PRIVATE));
                        if (invitation != null) {
                            showTravelCardInvitation(invitation.getTitle(), invitation.getBody(),
                                    invitation.getCompany(), invitation.getInviteId());
                        }
                        pendingInviteId = null;
                    }
                }
                // All three success actions in this group end by recomputing badges and upcoming
                // trips. That step also runs checkForLiveTrip.
                checkScheduledRoutes();
            } else if (action.equals(ActiveParkingsWorker.ACTION_PARKINGS_UPDATE_OK)) {
                if (homeRootFragment != null)
                    homeRootFragment.checkActiveParkings();
            } else if (action.equals(ActiveMicromobilityWorker.ACTION_MICROMOBILITY_UPDATE_OK)) {
                if (homeRootFragment != null)
                    homeRootFragment.checkActiveMicromobility();
            }
        }
    };

    private boolean isReceiverRegistered = false;

    /**
     * Fired by the refresh-nearby-stop alarm action. It marks a refresh as needed on every alarm.
     * It polls at once only when the activity is visible and the home fragment has a nearby stop;
     * otherwise onResume performs the refresh later through needToRefresh.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: RECEIVING ALARM TO REFRESH NearbyStop");
            needToRefresh = true;
            if (getApplicationContext() != null && isVisible && homeRootFragment != null
                    && homeRootFragment.getNearbyStop() != null) {
                showStopTrips(homeRootFragment.getNearbyStop(), true);
            }
        }
    };

    private boolean needToRefresh = false;

    /**
     * Local broadcast from the map. A LONG_CLICK_MAP intent whose longClickMap extra is false, or
     * missing (which reads as false), brings the menu button back.
     */
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean longClick = intent.getBooleanExtra(LONG_CLICK_MAP, false);
            if (intent.getAction().equals(LONG_CLICK_MAP) && !longClick) {
                fab.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Rebuilds a PendingIntent with the same request code 0 and receiver component that
     * setRefreshNearbyAlarm uses. PendingIntents matching on these count as the same one, so
     * AlarmManager cancels the alarm already set. A null result skips the cancel.
     */
    public void cancelAlarm() {
        PendingIntent pendingIntent = Utils.createPendingIntentGetBroadCast(this, 0,
                new Intent(this, AlarmRefreshNearbyStopReceiver.class), 0);
        if (pendingIntent != null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
            Log.d(TAG, "cancelAlarm: Cancelled Alarm");
        }
    }

    /**
     * Schedules one wall-clock alarm that can wake the device. With a delay of 60000 it fires one
     * minute after the current System.currentTimeMillis(). Setting an alarm again with an equal
     * PendingIntent replaces the earlier one.
     */
    private void setRefreshNearbyAlarm(long delay) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmRefreshIntent = Utils.createPendingIntentGetBroadCast(this, 0,
                new Intent(this, AlarmRefreshNearbyStopReceiver.class), 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, alarmRefreshIntent);
    }

    /**
     * Private no-argument overload of Context.registerReceiver. The flag stops repeated onResume
     * calls from registering mBroadcastReceiver twice. It pairs with the no-argument
     * unregisterReceiver called from onPause.
     */
    private void registerReceiver() {
        if (!isReceiverRegistered) {
            isReceiverRegistered = true;
            // The double-brace block is an anonymous IntentFilter subclass. Its initializer adds
            // the OK and FAILED actions of the five workers, ten actions in all.
            Utils.compatRegisterReceiver(this, mBroadcastReceiver, new IntentFilter() {{
                addAction(ScheduledTripsWorker.ACTION_SCHEDULED_UPDATE_FAILED);
                addAction(ScheduledTripsWorker.ACTION_SCHEDULED_UPDATE_OK);
                addAction(NotificationsWorker.ACTION_NOTIFICATIONS_UPDATE_OK);
                addAction(NotificationsWorker.ACTION_NOTIFICATIONS_UPDATE_FAILED);
                addAction(InvitationsWorker.ACTION_INVITATIONS_UPDATE_OK);
                addAction(InvitationsWorker.ACTION_INVITATIONS_UPDATE_FAILED);
                addAction(ActiveParkingsWorker.ACTION_PARKINGS_UPDATE_OK);
                addAction(ActiveParkingsWorker.ACTION_PARKINGS_UPDATE_FAILED);
                addAction(ActiveMicromobilityWorker.ACTION_MICROMOBILITY_UPDATE_OK);
                addAction(ActiveMicromobilityWorker.ACTION_MICROMOBILITY_UPDATE_FAILED);
            }}, false);
        }
    }

    /**
     * Calls the inherited unregisterReceiver(BroadcastReceiver) only while the flag says the
     * receiver is registered. Unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            isReceiverRegistered = false;
            unregisterReceiver(mBroadcastReceiver);
        }
    }

    /**
     * Treats the device as online when either the mobile or the Wi-Fi network reports CONNECTED. A
     * change from offline to online calls homeRootFragment.checkForChanges(true) once; staying
     * online does nothing further. While offline it re-checks every 5000 ms through a Handler on
     * the calling thread's looper, until a check finds a connection. Any exception is printed and
     * ends that loop, because only the offline branch posts a retry.
     */
    private void checkConnection(){
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED ||
                    cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                if (!isConnected){
                    isConnected = true;
                    if (homeRootFragment != null){
                        homeRootFragment.checkForChanges(true);
                    }
                }
                System.out.println("CONNECTED TO WIFI");
            } else {
                isConnected = false;
                new Handler().postDelayed(this::checkConnection, 5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Function that sets all the data on the Menu Header
     */
    private void setNavigationHeader(boolean loaded){
        // loaded is true only when called from downloadOk. With false, the header shows the
        // initial-letter placeholder even if an older image file exists. With true, the saved
        // profile image file is used when it exists and is non-empty.
        View headerView = ((NavigationView)findViewById(R.id.navigationView)).getHeaderView(0);
        ImageView profileIV = headerView.findViewById(R.id.profileIV);
        TextView profileTV = headerView.findViewById(R.id.profileTV);
        TextView nameTV = headerView.findViewById(R.id.nameTV);
        TextView emailTV = headerView.findViewById(R.id.emailTV);

        // The user document is fetched asynchronously. An existing document fills the name and
        // e-mail. A missing document for an anonymous user shows the guest labels. A missing
        // document for a signed-in, non-anonymous user leaves the header as it is. Fetch errors
        // are only logged.
        Firebase_DAL.getInstance().getUser(FirebaseAuth.getInstance().getUid(), userDoc -> {
            if (userDoc.exists()) {
                User user = userDoc.toObject(User.class);
                if (nameTV != null)
                    nameTV.setText(user.getName());
                if (emailTV != null)
                    emailTV.setText(user.getEmail());
                if (profileIV != null)
                    profileIV.post( () -> {
                        File file = Utils.getProfileImageFile(this);
                        if (loaded && file != null && file.exists() && file.length() > 0) {
                            profileTV.setVisibility(View.GONE);
                            if (isConnectionReceiverRegistered)
                                Utils.setMenuProfilePicture(this, profileIV, file.getAbsolutePath(), true);
                        }else {
                            profileIV.setImageResource(R.drawable.shape_circle_accent_color);
                            profileTV.setVisibility(View.VISIBLE);
                            // The placeholder is the first character of the displayed name: a name
                            // "Joana" shows "J", and an empty name shows an empty string.
                            profileTV.setText(String.valueOf(nameTV.getText().length() > 0 ? nameTV.getText().charAt(0) : ""));
                        }
                    });

            }else if (FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                if (nameTV != null)
                    nameTV.setText(R.string.guest);
                if (emailTV != null)
                    emailTV.setText(R.string.unregistered_user);
                if (profileIV != null)
                    profileIV.post( () -> {
                        profileTV.setVisibility(View.GONE);
                        profileIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        profileIV.setImageResource(R.drawable.ic_pick_white);
                        profileIV.setBackgroundResource(R.drawable.shape_circle_accent_color);
                    });
            }
        }, error -> Log.d("error", "user iamge"));
    }

    /**
     * Sets all the navigation menu
     */
    private void setNavigationMenu(Menu menu){
        // Each drawer item uses a custom action view with a label (menuItemTV) and a badge
        // (alertIV). This method fills in the label and icon and sets the initial badge state. It
        // runs once, from the navigation view's first global layout, when the action views can be
        // found.
        MenuItem tripsMI = menu.findItem(R.id.action_trips);
        //get the actionView to interact with it
        TextView tripsIV = (TextView) tripsMI.getActionView().findViewById(R.id.menuItemTV);
        tripsIV.setText(R.string.menu_trips);
        tripsIV.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(this,R.drawable.ic_icon),null,null,null);
        ImageView alertIV = (ImageView) tripsMI.getActionView().findViewById(R.id.alertIV);
        alertIV.setVisibility(View.GONE);

        MenuItem paymentIV = menu.findItem(R.id.action_payment);
        TextView paymentTV = (TextView) paymentIV.getActionView().findViewById(R.id.menuItemTV);
        paymentTV.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(this,R.drawable.ic_credit_card),null,null,null);
        paymentTV.setText(R.string.menu_payment);
        ImageView payAlertIV = (ImageView) paymentIV.getActionView().findViewById(R.id.alertIV);
        payAlertIV.setVisibility(View.GONE);

        MenuItem walletIV = menu.findItem(R.id.action_wallet);
        TextView walletTV = (TextView) walletIV.getActionView().findViewById(R.id.menuItemTV);
        walletTV.setText(R.string.menu_my_wallet);
        walletTV.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(this,R.drawable.ic_my_wallet),null,null,null);
        ImageView walletAlertIV = (ImageView) walletIV.getActionView().findViewById(R.id.alertIV);
        walletAlertIV.setVisibility(View.GONE);

        MenuItem notificationIV = menu.findItem(R.id.action_notification);
        TextView notificationTV = (TextView) notificationIV.getActionView().findViewById(R.id.menuItemTV);
        notificationTV.setText(R.string.menu_notification_center);
        notificationTV.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(this,R.drawable.ic_bell),null,null,null);
        ImageView notficationIV = (ImageView) notificationIV.getActionView().findViewById(R.id.alertIV);
        // The notifications badge starts visible. checkScheduledRoutes hides it later when no
        // unread notification is stored.
        notficationIV.setVisibility(View.VISIBLE);

        isPromotionsViewed = preferencesNew.getBoolean("1", false);

        MenuItem promotionIV = menu.findItem(R.id.action_promotion);
        TextView promotionTV = (TextView) promotionIV.getActionView().findViewById(R.id.menuItemTV);
        promotionTV.setText(R.string.menu_promotions);
        promotionTV.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(this,R.drawable.ic_gift),null,null,null);
        // The promotions item has two badges: a TextView alertIV and an ImageView alertIV_. While
        // the item has never been opened, the text badge is shown and the image badge hidden.
        promotionsIV = (TextView) promotionIV.getActionView().findViewById(R.id.alertIV);
        promotionsIV_ = (ImageView) promotionIV.getActionView().findViewById(R.id.alertIV_);

        if (isPromotionsViewed == false) {
            promotionsIV.setVisibility(View.VISIBLE);
            promotionsIV_.setVisibility(View.INVISIBLE);
        }

        // The promotions request is made after both badge views are assigned, because its
        // callbacks write to them.
        getPromotions();
    }

    /**
     * Decides whether anything promotional is new. Campaigns are checked first; offers and rewards
     * are requested only when no campaign is new. An item counts as new when its id is not stored
     * as true in the matching preferences file. For example, with campaign ids 4 and 7 and only
     * "4" stored, campaign 7 is new. Nothing is requested while offline, and the failure callbacks
     * leave the badges as they are.
     */
    private void getPromotions(){
        SharedPreferences CampaignPreferences =  this.getSharedPreferences(PromotionActivity.CAMPAIGNS, Context.MODE_PRIVATE);
        SharedPreferences OfferPreferences = this.getSharedPreferences(OffersAndRewardsActivity.OFFERS, Context.MODE_PRIVATE);
        ImageView fabBadgeView = (ImageView) findViewById(R.id.fabBadgeView);

        // Restores the text badge before any network answer, so an unopened promotions item shows
        // its badge even when offline.
        if (isPromotionsViewed == false) {
            if (promotionsIV != null){
                if (promotionsIV_ != null){
                    promotionsIV.setVisibility(View.VISIBLE);
                    promotionsIV_.setVisibility(View.INVISIBLE);
                }
            }
        }

        if (isConnected) {
            PromotionsWS_DAL.getInstance(this).getPromotions(new GetPromotionsListener() {
                @Override
                public void onGetPromotions(ArrayList<Promotions_DTO> promotionsList) {
                    boolean hasNewCampaigns = false;
                    for (Promotions_DTO promotion : promotionsList) {
                        if (CampaignPreferences.getBoolean(String.valueOf(promotion.getId()), false) == false)
                            hasNewCampaigns = true;
                    }

                    if (hasNewCampaigns == true){
                        if(fabBadgeView!=null)
                            fabBadgeView.setVisibility(View.VISIBLE);

                        // When there is new content, the text badge marks an item never opened,
                        // and the image badge marks new content in an item already opened.
                        if (isPromotionsViewed == false) {
                            promotionsIV.setVisibility(View.VISIBLE);
                            promotionsIV_.setVisibility(View.INVISIBLE);
                        }else{
                            promotionsIV.setVisibility(View.INVISIBLE);
                            promotionsIV_.setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                    else {
                        PromotionsWS_DAL.getInstance(MainActivity.this).getOfferAndRewards(new GetOffersAndRewardsListener() {
                            @Override
                            public void onGetOffersAndRewards(ArrayList<OffersAndRewards_DTO> promotionsList) {

                                boolean hasNewOffers = false;
                                for (OffersAndRewards_DTO promotion : promotionsList) {
                                    if (OfferPreferences.getBoolean(String.valueOf(promotion.getId()), false) == false){
                                        hasNewOffers = true;
                                    }
                                }

                                if (hasNewOffers == true){
                                    if(fabBadgeView!=null) {
                                        fabBadgeView.setVisibility(View.VISIBLE);
                                    }
                                    if (isPromotionsViewed == false) {
                                        promotionsIV.setVisibility(View.VISIBLE);
                                        promotionsIV_.setVisibility(View.INVISIBLE);
                                    }else {
                                        promotionsIV.setVisibility(View.INVISIBLE);
                                        promotionsIV_.setVisibility(View.VISIBLE);
                                    }
                                }else{
                                    // When neither list has anything new, every promotions badge
                                    // is hidden and key "2" is stored, which lets
                                    // checkScheduledRoutes hide the menu button badge.
                                    promotionsIV_.setVisibility(View.INVISIBLE);
                                    promotionsIV.setVisibility(View.INVISIBLE);
                                    fabBadgeView.setVisibility(View.INVISIBLE);
                                    saveId("2");
                                }
                                return;
                            }

                            @Override
                            public void onGetOffersAndRewardsFail(String error) {
                            }

                        }, MainActivity.this);
                    }
                }

                @Override
                public void onGetPromotionsFail(String error) {
                }

            }, this);
        }
    }

    /**
     * Removes every key in the given preferences and writes with commit, so the cleared state is
     * on disk when the call returns.
     */
    public void clear(SharedPreferences preferences)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Stores the key as true in the "NEW" preferences with a synchronous commit.
     * onNavigationItemSelected uses "1" and getPromotions uses "2".
     */
    public void saveId(String id) {
        SharedPreferences.Editor editor = preferencesNew.edit();
        editor.putBoolean(id,true);
        editor.commit();
    }

    /**
     * Only imageChanged is saved. Once a download has finished it stays false across recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("imageChanged", imageChanged);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        imageChanged = savedInstanceState.getBoolean("imageChanged");
    }

    /**
     * Calls the platform's /tickets/shouldUse4Sign endpoint and reports one boolean to the
     * callback. The server's use4Sign value is passed on only when the response code, trimmed and
     * compared case-insensitively, is "000" and data contains that field. Any other code, a
     * missing field, a JSON error or a request error reports true.
     */
    protected void getIsMobiCascais(Consumer<Boolean> callback) {
        CommunicationUtils.makeGetCallToPlatform(this, new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                Log.d(TAG, "onResponse: " + response);
                JSONObject responseObject = response.getResponse();
                try {
                    if (responseObject.getString("code").trim().equalsIgnoreCase("000")) {
                        JSONObject data = responseObject.getJSONObject("data");
                        if (data.has("use4Sign")) {
                            boolean isMobi = data.getBoolean("use4Sign");
                            Log.d(TAG, "onResponse: " + data.getBoolean("use4Sign"));
                            callback.accept(isMobi);
                        }else{
                            callback.accept(true);
                        }
                    }else {
                        callback.accept(true);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.accept(true);
                }
            }

            @Override
            public void onError(String errorCode, VolleyError error, String errorMsg, Exception e) {
                callback.accept(true);
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }
        }, WSConstants.getInstance().getBFFUrl(this) + "/tickets/shouldUse4Sign", false, 10000, 1);
    }

    /**
     * Sets things up in a fixed order: services, layout and notification channel, push topics,
     * toolbar and home fragment, promo card, sign-in check, drawer, receivers, and finally the
     * service-status poller. If no user is signed in while imageChanged is true, it logs out and
     * returns early, and nothing after that point is wired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);

        WSConstants.getInstance();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        View v = findViewById(R.id.drawerLayout);

        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, v, true);

        // Creates the default channel on each launch. Creating a channel whose id already exists
        // keeps the user's settings and only updates its name and description.
        String channelId = getString(R.string.default_notification_channel_id);
        String channelName = getString(R.string.default_notification_channel_name);
        NotificationManager notificationManager =
                getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelName);
        channel.enableLights(true);
        channel.setLightColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        notificationManager.createNotificationChannel(channel);

        // The preference is written only when the answer differs from the stored value, which is
        // read with default true. A first launch answered true therefore writes nothing, since
        // true is also the fallback.
        getIsMobiCascais(isMobi -> {
            SharedPreferences preferences = getSharedPreferences("shouldUse4Sign", MODE_PRIVATE);
            if (preferences.getBoolean("isMobi", true) != isMobi) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("isMobi", isMobi);
                editor.apply();
            }
        });

        // Subscribes to the three topics for the current language and unsubscribes from the six
        // topics of the other two languages. Any language other than Portuguese or Spanish uses
        // the English topics. Because this runs on every creation, a device language change moves
        // the subscriptions on the next launch.
        Locale locale = Utils.getCurrentLocale(this);
        Log.d(TAG, "onCreate: LOCALE: " + locale.getLanguage());
        if (locale.getLanguage().equals(new Locale("pt").getLanguage())) {
            FirebaseMessaging.getInstance().subscribeToTopic("pick_general_android_pt");
            FirebaseMessaging.getInstance().subscribeToTopic("pick_general_pt");
            FirebaseMessaging.getInstance().subscribeToTopic("pick_newRoute_android_pt");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_general_android_en");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_general_android_es");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_general_en");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_general_es");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_newRoute_android_en");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_newRoute_android_es");
        } else if (locale.getLanguage().equals(new Locale("es").getLanguage())) {
            FirebaseMessaging.getInstance().subscribeToTopic("pick_general_android_es");
            FirebaseMessaging.getInstance().subscribeToTopic("pick_general_es");
            FirebaseMessaging.getInstance().subscribeToTopic("pick_newRoute_android_es");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_general_android_en");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_general_android_pt");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_general_en");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_general_pt");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_newRoute_android_en");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_newRoute_android_pt");
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("pick_general_android_en");
            FirebaseMessaging.getInstance().subscribeToTopic("pick_general_en");
            FirebaseMessaging.getInstance().subscribeToTopic("pick_newRoute_android_en");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_general_android_pt");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_general_android_es");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_general_pt");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_general_es");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_newRoute_android_pt");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_newRoute_android_es");
        }

        // Zero is the success code in both availability APIs. Firebase messaging is used when
        // Google Play services are present, and HMS messaging only when they are absent and HMS is
        // available. With neither, no topic change is made here.
        int gms = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (gms == 0)  {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("pick_general");
            FirebaseMessaging.getInstance().subscribeToTopic("captureCard");
        }else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == 0) {
            HmsMessaging.getInstance(this).unsubscribe("pick_general");
            HmsMessaging.getInstance(this).subscribe("captureCard");
        }

        // Scoped to this activity. Its current state decides whether the stop-trips poller may run
        // and how stop-trip callbacks are handled.
        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);
        //setup Toolbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar becomes the action bar with an empty title and an up arrow but stays hidden.
        // onOptionsItemSelected declines the up arrow.
        this.getSupportActionBar().setTitle("");
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setVisibility(View.GONE);

        // commit() is asynchronous, so homeRootFragment is assigned at once but its views exist
        // only after the transaction has run.
        homeRootFragment = new HomeRootFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.homeContainer, homeRootFragment);
        fragmentTransaction.commit();

        fab = (FloatingActionButton) findViewById(R.id.fabView);
        promoLayout = findViewById(R.id.promoLayout);
        promoLayout.setVisibility(View.GONE);
        usePromoTV = findViewById(R.id.usePromoTV);
        // Both promo-card buttons run searchPromoAction and differ only in whether the promotion
        // is to be used. Tapping the transparent area just hides the card and resets its dimmed
        // background.
        usePromoTV.setOnClickListener(v2 ->{
            searchPromoAction(true);
        });
        noThanksTV = findViewById(R.id.noThanksTV);
        noThanksTV.setOnClickListener(v2 ->{
            searchPromoAction(false);
        });
        findViewById(R.id.transparentView).setOnClickListener(v2 ->{
            promoLayout.setVisibility(View.GONE);
            promoLayout.setBackgroundResource(R.color.transparentColor);
        });
        // Assigned here, before the first layout pass, because setNavigationMenu and
        // checkScheduledRoutes read it from the global layout listener.
        preferencesNew = this.getSharedPreferences("NEW", MODE_PRIVATE);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);


        // downloadOk on this activity is the listener implementation that downloadUserImage passes
        // to the download helpers.
        downloadPhotoListener = this;
        if (imageChanged) {
            // With no signed-in user the activity logs out and returns, skipping the rest of
            // onCreate. This check runs only while imageChanged is true, which is the case on a
            // fresh start.
            if (FirebaseAuth.getInstance().getCurrentUser() == null) {
                ProfileUtils.logout(this);
                return;
            } else {
                downloadUserImage();
            }
        }
        FirebaseCrashlytics.getInstance().setUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());

        drawerLayout = findViewById(R.id.drawerLayout);
        bottomLayout = findViewById(R.id.bottomLayout);
        // The bottom drawer entry opens help for a result under LOST_FOUND_CODE. A RESULT_OK
        // answer makes onActivityResult open the trips history.
        bottomLayout.setOnClickListener(v2->{
            startActivityForResult(new Intent(MainActivity.this,HelpActivity.class),LOST_FOUND_CODE);
            drawerLayout.closeDrawer(GravityCompat.START);
        });

        legalLayout = findViewById(R.id.legalLayout);
        legalLayout.setOnClickListener(v2->{
            startActivity(new Intent(MainActivity.this, AboutPickActivity.class));
            drawerLayout.closeDrawer(GravityCompat.START);
        });

        NavigationView navigationView = findViewById(R.id.navigationView);
        // The listener removes itself first, so drawer menu, header and badge setup run once,
        // after the navigation view has been laid out and its action views can be found.
        navigationView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                                                           @Override
                                                                           public void onGlobalLayout() {
                                                                               navigationView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                                                               setNavigationMenu(navigationView.getMenu());
                                                                               setNavigationHeader(false);
                                                                               checkScheduledRoutes();
                                                                           }
                                                                       }
        );
        navigationView.getHeaderView(0).setOnClickListener(v2->{
            drawerLayout.closeDrawer(GravityCompat.START);
            startActivity(new Intent(MainActivity.this, ProfileActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        });
        navigationView.setNavigationItemSelectedListener(MainActivity.this);

        // The floating button toggles the drawer. On opening, it also sends local "closeFav" and
        // "recenterLocation" broadcasts with their flag extras set to true.
        fab.setOnClickListener(v2 -> {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
                //close fav if open to show drawer
                Intent intent = new Intent("closeFav");
                intent.putExtra("closeFav", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                Intent recenterIntent = new Intent("recenterLocation");
                recenterIntent.putExtra("recenterLocation", true);
                LocalBroadcastManager.getInstance(this).sendBroadcast(recenterIntent);
            }
        });

        // The local receiver for LONG_CLICK_MAP stays registered for the activity's lifetime;
        // onDestroy unregisters it.
        bManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LONG_CLICK_MAP);
        bManager.registerReceiver(bReceiver, intentFilter);

        // Unlike the worker receiver, the alarm receiver stays registered until onDestroy, so an
        // alarm that fires while the activity is paused still sets needToRefresh.
        BackgroundUtils.startScheduleJob(this);
        Utils.compatRegisterReceiver(this, alarmReceiver, new IntentFilter() {{
            addAction(AlarmRefreshNearbyStopReceiver.REFRESH_NEARBY_STOP_ACTION);
        }}, false);

        // 10 * 60 * 1000 gives 600000 ms, one service-status check every ten minutes. onCreate
        // only builds the updater; onResume starts the updates and onPause stops them.
        serviceStatusUpdater = new UIUpdater(new Runnable() {
            @Override
            public void run() {
                checkServiceStatus();
            }
        }, 10 * 60 * 1000); // Minutos * Segundos * MiliSegundos

    }
    private UIUpdater serviceStatusUpdater;
    private UIUpdater stopTripsUpdater;
    /**
     * Shows at most the first reported error, and only when its id differs from lastId_Banner; a
     * null or empty list shows nothing. The id is remembered only for SnackBarError, so other
     * error types can be shown again on later polls.
     */
    private void checkServiceStatus()
    {
        Systems_WS.checkServiceStatus(MainActivity.this, new Systems_WS.CheckSystems() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(ArrayList<Errors> errors, String lastId_Banner) {
                boolean flag = errors!=null ;

                if( flag && !errors.isEmpty()){
                    if(!lastId_Banner.equals(errors.get(0).getErrorId())){
                        SystemsUtils.openLayoutError(MainActivity.this,getWindow(),getLayoutInflater(),errors.get(0));
                        if (errors.get(0).getErrorType() == Errors.ErrorType.SnackBarError )
                            lastIdBanner = errors.get(0).getErrorId();
                    }
                }

            }
        },lastIdBanner);
    }
    /**
     * Opens sign-in under request code 151 with assignAnonymous set. onActivityResult can switch
     * to the registration screen and back when the result action is changeToCreate or
     * changeToSign.
     */
    private void signAction() {
        Intent i = new Intent(MainActivity.this, SignInActivity.class);
        i.putExtra("assignAnonymous", true);
        int requestCode = 151;
        ActivityOptions opts = ActivityOptions.makeCustomAnimation(this
                , R.anim.slide_up_faster
                , R.anim.fade_none);
        startActivityForResult(i, requestCode, opts.toBundle());
    }

    /**
     * Same as signAction, but for registration, under request code 150 and with the same slide-up
     * entry animation.
     */
    private void registerAction() {
        Intent i = new Intent(MainActivity.this, RegisterActivity.class);
        i.putExtra("assignAnonymous", true);
        int requestCode = 150;
        ActivityOptions opts = ActivityOptions.makeCustomAnimation(this
                , R.anim.slide_up_faster
                , R.anim.fade_none);
        startActivityForResult(i, requestCode, opts.toBundle());
    }

    /**
     * Chooses one of three screens. A device without an NFC adapter gets the not-supported screen.
     * With NFC turned off, the user is sent to turn it on under TURN_NFC_CODE, and that screen's
     * OK result calls this method again with the returned card. Otherwise the card is read in
     * READ_CARD mode under SCAN_PASS_CODE.
     */
    private void scanPassAction(TravelCard_DTO.Card_DTO passId){
        if (NfcAdapter.getDefaultAdapter(MainActivity.this)!=null) {
            if (!NfcAdapter.getDefaultAdapter(MainActivity.this).isEnabled()) {
                Intent i = new Intent(MainActivity.this, TurnNFCActivity.class);
                i.putExtra("scannablePassID",passId.getId());
                i.putExtra("cardName",passId.getName());
                startActivityForResult(i,TURN_NFC_CODE);
                return;
            }

            Intent i = new Intent(MainActivity.this, ScanCardActivity.class);
            i.putExtra("cardName",passId.getName());
            i.putExtra("mode", WorkingModes_ENUM.READ_CARD.name());
            i.putExtra("scannablePassID",passId.getId());
            startActivityForResult(i,SCAN_PASS_CODE);
        }else {
            Intent i = new Intent(MainActivity.this, NFCNotSupportedActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        }
    }

    /**
     * Recomputes the menu button badge (fabBadgeView) and the notifications and promotions badges,
     * then refreshes upcoming trips and checks for a live trip. The badge starts from key "2" of
     * preferencesNew, and the later steps can only turn it on: "2" stored true hides it, but one
     * unread notification shows it again. It runs on every resume, after the drawer's first
     * layout, and after scheduled-trip, notification and invitation refreshes.
     */
    private void checkScheduledRoutes() {
        ImageView fabBadgeView= (ImageView) findViewById(R.id.fabBadgeView);

        if (preferencesNew.getBoolean("2", false) == false) {
            fabBadgeView.setVisibility(View.VISIBLE);
        } else{
            fabBadgeView.setVisibility(View.INVISIBLE);
        }

        NavigationView navigationView =
                findViewById(R.id.navigationView);

        ImageView notificationsIV =
                (ImageView) navigationView.getMenu().
                        findItem(R.id.action_notification).
                        getActionView().
                        findViewById(R.id.alertIV);
        navigationView.getMenu().findItem(R.id.action_promotion).getActionView();
        notificationsIV.setVisibility(View.VISIBLE);

        // Notifications and their states are read as parallel lists, so index i of the state list
        // describes index i of the notification list. A notification counts as unread when it is
        // not DELETED and not marked read. The loop stops at the first one found.
        List<Notification_WS_DTO> notifications = NotificationsPersistence_DAL.getNotifications(this.getSharedPreferences(NotificationsPersistence_DAL.NOTIFICATIONS_PREFS, Context.MODE_PRIVATE));
        List<NotificationsPersistence_DAL.NotificationState> notificationsState = NotificationsPersistence_DAL.getNotificationsState(notifications, this.getSharedPreferences(NotificationsPersistence_DAL.NOTIFICATIONS_PREFS, Context.MODE_PRIVATE));
        boolean hasUnreadItems = false;
        for (int i = 0; i < notificationsState.size(); i++) {
            if (notificationsState.get(i) != NotificationsPersistence_DAL.NotificationState.DELETED && !notifications.get(i).isRead()) {
                hasUnreadItems = true;
                break;
            }
        }

        // If either promotions badge is showing, an item already opened switches to the image
        // badge, and the menu button badge is shown.
        if (promotionsIV != null)
            if ((promotionsIV.getVisibility() == View.VISIBLE) || promotionsIV_.getVisibility() == View.VISIBLE){
                if (isPromotionsViewed) {
                    promotionsIV.setVisibility(View.INVISIBLE);
                    promotionsIV_.setVisibility(View.VISIBLE);
                }
                fabBadgeView.setVisibility(View.VISIBLE);
            }

        if (hasUnreadItems) {
            fabBadgeView.setVisibility(View.VISIBLE);
            notificationsIV.setVisibility(View.VISIBLE);
        } else {
            notificationsIV.setVisibility(View.GONE);
        }

        // Because checkForLiveTrip follows, any call to this method can reopen a live trip screen
        // or handle the launch intent's pending action.
        homeRootFragment.setNextActivitiesToExpire();
        homeRootFragment.checkForUpcomingTrips();
        checkForLiveTrip();
    }

    /**
     * Looks up a fixed named destination. When the lookup returns null, it uses a place at fixed
     * coordinates instead and gives it the same name. Either way RoutesActivity opens with
     * PROMO_ACTION, the place as destination, the current time as the promotion start, and the
     * isToUse flag. The card is hidden at once, before the asynchronous lookup answers.
     */
    private void searchPromoAction(boolean isToUse){
        Utils.getPlace("Rock in Rio Lisboa", this, result -> {
            if (result == null){
                PlacesUtils.getPlace(new PickLatLng(38.750923, -9.124354), false, MainActivity.this, place -> {
                    place.setName("Rock in Rio Lisboa");
                    Intent i = new Intent(MainActivity.this, RoutesActivity.class);
                    i.setAction(HomePromoFragment.PROMO_ACTION);
                    i.putExtra(RoutesActivity.TO_KEY, place.getJSON());
                    i.putExtra(HomePromoFragment.PROMO_START_DATE, new Date().getTime());
                    i.putExtra(HomePromoFragment.PROMO_USE_PROMO, isToUse);
                    startActivity(i);
                });
            }else{
                result.setName("Rock in Rio Lisboa");
                Intent i = new Intent(MainActivity.this, RoutesActivity.class);
                i.setAction(HomePromoFragment.PROMO_ACTION);
                i.putExtra(RoutesActivity.TO_KEY, result.getJSON());
                i.putExtra(HomePromoFragment.PROMO_START_DATE, new Date().getTime());
                i.putExtra(HomePromoFragment.PROMO_USE_PROMO, isToUse);
                startActivity(i);
            }
        });
        promoLayout.setVisibility(View.GONE);
        promoLayout.setBackgroundResource(R.color.transparentColor);
    }

    /**
     * Uses FirebaseAuth's uid, or the current user's uid when that is null. A non-empty picture
     * URL is downloaded to profileImage.jpg on the thread-pool executor, so it does not queue
     * behind other AsyncTasks on the default serial executor. An empty URL downloads from the
     * app's storage bucket instead. Both paths report through downloadPhotoListener; a malformed
     * URL is printed and produces no callback.
     */
    private void downloadUserImage() {
        Firebase_DAL.getInstance().getUser(FirebaseAuth.getInstance().getUid() != null ? FirebaseAuth.getInstance().getUid() : FirebaseAuth.getInstance().getCurrentUser().getUid(), userDoc -> {
            if (userDoc.exists()) {
                User user = userDoc.toObject(User.class);
                user.setId(userDoc.getId());
                if(!user.getPictureURL().equals("")) {
                    try {
                        DownloadImageTask downloadImageTask = new DownloadImageTask(null, "profileImage.jpg", downloadPhotoListener, this);
                        downloadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new URL(user.getPictureURL()));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                } else {
                    Firebase_DAL.getInstance().downloadPhoto(user.getId(), null, downloadPhotoListener,"gs://" + getString(R.string.google_storage_bucket), this);
                }
            }
        }, error -> Log.d("ERROR", "Download user image failed"));
    }

    /**
     * Each return to the foreground undoes what onPause did and refreshes state. In order, it
     * handles the pollers, promotion badges, intent-driven bottom sheets, receivers, background
     * jobs, badge recompute, pending refreshes and the terms check.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (serviceStatusUpdater!=null) {
            serviceStatusUpdater.startUpdates();
        }
        // The stop-trips poller restarts only if the home screen is still showing stop trips. In
        // any other state it stays stopped until showStopTrips or setRefreshNearbyAlarmReturn
        // starts it.
        if (stopTripsUpdater!=null) {
            boolean canRun = mainViewModel.getCurrentState() == HomeMainFragment.MainState.STOP_TRIPS ;
            if (canRun) {
                stopTripsUpdater.startUpdates();
            }
        }

        // Reloads key "1". For an opened promotions item both badges are hidden here;
        // getPromotions or checkScheduledRoutes may show the image badge again later.
        if (promotionsIV != null) {
            isPromotionsViewed = preferencesNew.getBoolean("1", false);
            if (isPromotionsViewed == false) {
                promotionsIV.setVisibility(View.VISIBLE);

            } else {
                promotionsIV.setVisibility(View.INVISIBLE);
                promotionsIV_.setVisibility(View.INVISIBLE);

            }
        }
        // A launch intent carrying both openBottomSheet and activeMicro opens that ride's sheet.
        // Removing openBottomSheet afterwards stops later resumes from reopening it, since both
        // extras are required.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra("openBottomSheet") && getIntent().hasExtra("activeMicro")) {
            ActiveMicromobility_DTO activeMicromobility = getIntent().getParcelableExtra("activeMicro");
            if (homeRootFragment != null) {
                homeRootFragment.openActiveMicromobility(activeMicromobility);
                homeRootFragment.checkActiveMicromobility();
            }
            getIntent().removeExtra("openBottomSheet");
        }
        // Same pattern for an active parking, keyed on NewParkingActivity's extras.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra(NewParkingActivity.OPEN_BOTTOMSHEET) && getIntent().hasExtra(NewParkingActivity.ACTIVE_PARK)) {
            ActiveParking_DTO activePark = getIntent().getParcelableExtra(NewParkingActivity.ACTIVE_PARK);
            if (homeRootFragment != null) {
                homeRootFragment.openActivePark(activePark);
                homeRootFragment.checkActiveParkings();
            }
            getIntent().removeExtra(NewParkingActivity.OPEN_BOTTOMSHEET);
        }

        isVisible = true;

        registerReceiver();

        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);

        // The flag prevents a second registration when onResume repeats; onPause clears it when it
        // unregisters the receiver.
        if (!isConnectionReceiverRegistered){
            isConnectionReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            Utils.compatRegisterReceiver(this, receiver, intentFilter, false);
        }

        // Disabled notifications are logged as an analytics event on every resume, not just once.
        if (NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            Log.d("Notifications","enable");
        }
        else {
            mFirebaseAnalytics.logEvent("notificationsOff_tap", new Bundle());
            Log.d("Notifications","disable");
        }

        // The notifications, invitations, parkings and micromobility jobs are started on each
        // resume. Their success broadcasts reach mBroadcastReceiver, registered just above.
        BackgroundUtils.startNotificationsJob(this);
        BackgroundUtils.startInvitationsJob(this);
        BackgroundUtils.startParkingsJob(this);
        BackgroundUtils.startMicromobilityJob(this);

        checkScheduledRoutes();

        // onActivityResult sets this static flag after a sign-in or registration result. It is
        // consumed once here to reload the picture and the header.
        if (ProfileUtils.userChanged){
            ProfileUtils.userChanged = false;
            downloadUserImage();
            setNavigationHeader(false);
        }

        // Catches up on a nearby-stop alarm that arrived while the activity was not visible.
        if (needToRefresh) {
            if (homeRootFragment != null )
                if (homeRootFragment.getNearbyStop() != null)
                    showStopTrips(homeRootFragment.getNearbyStop(), true);
        }

        // Accepted terms clear the rejected flag in the view model and, for a signed-in user,
        // clean old credit cards; the cleanup callback shows the payment provider sheet. Pending
        // terms reset the dismissed flag and open the update screen. Rejected terms set the flag
        // in the view model for its observers.
        isTermsOk(new TermsListener() {
            @Override
            public void accepted() {
                mainViewModel.getRejectedTerms().postValue(false);
                if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                    Firebase_DAL.getInstance().checkAndCleanOldCreditCards(FirebaseAuth.getInstance().getCurrentUser().getUid(), () -> NewPaymentProviderBottomSheetDialog.newInstance().show(getSupportFragmentManager(), "PaymentProvider"));
                }
            }

            @Override
            public void pending() {
                SharedPreferences sharedPreferences = getSharedPreferences(ProfileFragment.SETTINGS_PREFS, MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(ProfileFragment.DISMISSED_TERMS_KEY, false);
                editor.apply();
                startActivity(new Intent(MainActivity.this, UpdateActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }

            @Override
            public void rejected() {
                mainViewModel.getRejectedTerms().postValue(true);
            }
        });
    }

    /**
     * Marks state as saved first, so availableTravelCards defers any launch. It then stops both
     * pollers, clears visibility and unregisters the connectivity and worker receivers. The alarm
     * and local receivers stay registered until onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();

        mIsStateAlreadySaved = true;

        if (serviceStatusUpdater!=null) {
            serviceStatusUpdater.stopUpdates();
        }
        if (stopTripsUpdater!=null) {
            stopTripsUpdater.stopUpdates();
        }

        isVisible = false;
        if (isConnectionReceiverRegistered){
            isConnectionReceiverRegistered = false;
            unregisterReceiver(receiver);
        }

        unregisterReceiver();
    }

    /**
     * Stops the background jobs and releases the receivers that live for the whole activity.
     * Unregistering alarmReceiver is wrapped so that a failure is only printed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BackgroundUtils.stopJobs(this);
        try {
            unregisterReceiver(alarmReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (stopTripsUpdater!=null) {
            stopTripsUpdater.stopUpdates();
        }
        if (bManager != null) {
            bManager.unregisterReceiver(bReceiver);
        }
    }

    /**
     * Back is consumed by the first of these that applies: an open drawer closes, a visible promo
     * card hides, then each BaseFragment is asked in the fragment manager's order, and the loop
     * stops at the first one that returns true. If none handles it, finishAndRemoveTask finishes
     * the activity and removes its task from recents.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawerLayout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        }

        if (promoLayout.getVisibility() == View.VISIBLE){
            promoLayout.setVisibility(View.GONE);
            return;
        }

        boolean backHandled = false;

        // let the fragments handle the back press; stop at the first one that does
        for (Object fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment) {
                backHandled = ((BaseFragment) fragment).onBackPressed();

                if (backHandled) {
                    break;
                }
            }
        }
        if (!backHandled) {
            try {
                finishAndRemoveTask();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both shortcut callbacks switch the home fragment's content and keep the toolbar hidden with
     * an empty title.
     */
    @Override
    public void onHomeClick(){
        homeRootFragment.startInitialTransaction();
        toolbar.setVisibility(View.GONE);
        toolbar.setTitle("");
    }

    @Override
    public void onEditShortCuts(){
        homeRootFragment.editShortCutsTransaction();
        toolbar.setVisibility(View.GONE);
        toolbar.setTitle("");
    }

    /**
     * Sets the window's status bar color directly. The argument is a color int, not a resource id.
     */
    @Override
    public void setStatusBarColor(int color) {
        this.getWindow().setStatusBarColor(color);
    }

    /**
     * Hands the route to TripActivity through the shared RouteViewModel.getInstance() object,
     * wrapped by the singleton factory so the trip screen can read the same instance. A
     * realtime-alert or invitation launch action is forwarded as OPEN_ALERT_ACTION with its data.
     * The current intent's action is then set to the string "null", so the action is forwarded
     * only once.
     */
    @Override
    public void startTrip(Route_DTO routeDTO) {
        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel mRouteViewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
        mRouteViewModel.setRoute(routeDTO);
        Intent intent = new Intent(this, TripActivity.class);

        Intent prevIntent = getIntent();
        if (prevIntent.getAction() != null) {
            if (prevIntent.getAction().equals(RealtimeAlertBottomSheetDialog.OPEN_ALERT_ACTION)) {
                boolean fromGeneralTopic = prevIntent.getBooleanExtra("fromGeneralTopic", false);
                intent.setAction(RealtimeAlertBottomSheetDialog.OPEN_ALERT_ACTION);
                intent.putExtra("fromGeneralTopic", fromGeneralTopic);
                intent.putExtra("data", prevIntent.getStringExtra("data"));
                getIntent().setAction("null");
            } else if (prevIntent.getAction().equals(InvitationBottomSheetDialog.OPEN_INVITATION_ACTION)) {
                intent.setAction(RealtimeAlertBottomSheetDialog.OPEN_ALERT_ACTION);
                intent.putExtra("data", prevIntent.getStringExtra("data"));
                intent.putExtra("title", prevIntent.getStringExtra("title"));
                intent.putExtra("body", prevIntent.getStringExtra("body"));
                getIntent().setAction("null");
            }
        }

        // A route with tickets starts in bought mode, and one with null tickets in follow mode.
        // The departure time is sent as epoch milliseconds of getDateWithTz().
        intent.putExtra(TripActivity.TRIP_EXTRA, routeDTO.getTickets() != null ? TripActivity.TRIP_BOUGHT : TripActivity.TRIP_FOLLOW);
        intent.putExtra(TripDetailsActivity.EXTRA_DEP_TIME, routeDTO.getDepartureTime().getDateWithTz().getTime());
        intent.putExtra(TripActivity.TRIP_STATE_EXTRA, notificationString);

        startActivity(intent);
    }

    /**
     * Rebuilds the saved live activity from its JSON in ACTIVITY_TRIP_PREFS and publishes it
     * through the shared ScheduledActivityViewModel. An empty or invalid stored string throws
     * JSONException, which is printed and leaves the view model unset, but the explore trip screen
     * still opens. The route index defaults to 0.
     */
    @Override
    public void startActivityTrip() {
        ScheduledActivity_DTO activity = new ScheduledActivity_DTO();
        SharedPreferences preferences = getSharedPreferences(TripPersistence_DAL.ACTIVITY_TRIP_PREFS, MODE_PRIVATE);
        try {
            activity.decodeNew(new JSONObject(preferences.getString(TripPersistence_DAL.LIVE_ACTIVITY_TRIP_KEY, "")),this);
            SingletonScheduledActivityViewModelFactory factory = new SingletonScheduledActivityViewModelFactory(ScheduledActivityViewModel.getInstance());
            ScheduledActivityViewModel mActivityViewModel = new ViewModelProvider(this, factory).get(ScheduledActivityViewModel.class);
            mActivityViewModel.setActivity(activity);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        int routeIndex =preferences.getInt(TripPersistence_DAL.LIVE_ACTIVITY_TRIP_ROUTE_INDEX_KEY,0);
        Intent intent = new Intent(this, belnolor.belnolor.explore.trip.TripActivity.class);

        intent.putExtra(belnolor.belnolor.explore.trip.TripActivity.TRIP_EXTRA, belnolor.belnolor.explore.trip.TripActivity.TRIP_BOUGHT);
        intent.putExtra(TripDetailsActivity.EXTRA_ROUTE, routeIndex);
        intent.putExtra(belnolor.belnolor.explore.trip.TripActivity.TRIP_STATE_EXTRA, notificationString);

        startActivity(intent);
    }

    /**
     * Replaces only the action of the current launch intent. Callers pass "" to mark the launch
     * action as handled, so checkForPendingIntent ignores it later.
     */
    @Override
    public void setIntentAction(String action){
        Intent intent = getIntent();
        intent.setAction(action);
        setIntent(intent);
    }

    /**
     * Makes the home fragment re-check for changes, the same call used when connectivity returns.
     */
    @Override
    public void onDevChanged() {
        homeRootFragment.checkForChanges(true);
    }

    /**
     * popBackStackImmediate pops synchronously, so the fragment is gone when this method returns.
     */
    @Override
    public void onDismiss() {
        getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Returning false for the up arrow leaves it unhandled here; other items go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fragments are resumed by this point, so the saved-state flag is cleared and a deferred
     * wallet launch is replayed for a signed-in user.
     */
    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        mIsStateAlreadySaved = false;
        if (mPendingShowDialog) {
            mPendingShowDialog = false;
            if (FirebaseAuth.getInstance().getCurrentUser() != null)
                availableTravelCards(FirebaseAuth.getInstance().getCurrentUser());
        }
    }

    /**
     * Opens the wallet straight into travel-card selection through its openTravelCardSelection
     * extra. If state is already saved, it defers the request to onResumeFragments instead.
     */
    private void availableTravelCards(FirebaseUser mUser){

        if (mIsStateAlreadySaved) {
            // prevent IllegalStateException
            mPendingShowDialog = true;
            return;
        }

        Intent i = new Intent(this, WalletActivity.class);
        i.putExtra("openTravelCardSelection", true);
        startActivity(i);
    }

    /**
     * Request codes for child screens; onActivityResult matches results against these values.
     */
    private static final int LOST_FOUND_CODE = 781;
    private static final int TURN_NFC_CODE = 782;
    private static final int SCAN_PASS_CODE = 783;
    private static final int TREVO_PASS_CODE = 124;

    /**
     * Dispatches results by request code. Several branches require RESULT_OK, while 752 and the
     * sign-in codes 150 and 151 act on any result. Codes TREVO_PASS_CODE and SCAN_PASS_CODE chain
     * into the wallet under 991, and an OK result for 991 performs a click on the whereDestination
     * view.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 998) {
            if (resultCode == RESULT_OK) {
                if (data.getExtras() != null) {
                    boolean devChanged = data.getBooleanExtra("devChanged", false);
                    if (devChanged) {
                        onDevChanged();
                    }
                }
            }
        }else if (requestCode == LOST_FOUND_CODE){
            if (resultCode == RESULT_OK) {
                Intent i = new Intent(MainActivity.this, TripsActivity.class);
                i.putExtra("showHistory",true);
                // showLast defaults to false when the help screen returns no data.
                i.putExtra("showLast",data!=null ? data.getBooleanExtra("showLast",false) : false);
                startActivity(i);
            }
        }else if(requestCode == TURN_NFC_CODE){
            if (resultCode == RESULT_OK) {
                // The NFC screen returns the card name and id it was given. A missing id becomes
                // -1 before the scan is retried.
                scanPassAction(new TravelCard_DTO.Card_DTO(data.getStringExtra("cardName"), data.getIntExtra("scannablePassID", -1)));
            }
        }else if (requestCode == TREVO_PASS_CODE) {
            if (resultCode == RESULT_OK) {
                Intent i = new Intent(MainActivity.this, WalletActivity.class);
                startActivityForResult(i, 991);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }else if (requestCode == 752){
            if (FirebaseAuth.getInstance().getCurrentUser()!= null) {
                availableTravelCards(FirebaseAuth.getInstance().getCurrentUser());
            }
        }else  if (requestCode == SCAN_PASS_CODE) {
            if (resultCode == RESULT_OK) {
                Intent i = new Intent(MainActivity.this, WalletActivity.class);
                startActivityForResult(i, 991);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        }else if (requestCode == 151 || requestCode == 150){
            // changeToSign and changeToCreate reopen the other screen and stop here. Any other
            // result with a signed-in user sets userChanged for the next onResume, and a
            // non-anonymous user is also sent to travel-card selection.
            if (data != null && data.getAction() != null) {
                if (data.getAction().equals("changeToSign")) {
                    signAction();
                    return;
                } else if (data.getAction().equals("changeToCreate")) {
                    registerAction();
                    return;
                }
            }

            if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                if (!FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                    if (FirebaseAuth.getInstance().getCurrentUser() != null) {
                        availableTravelCards(FirebaseAuth.getInstance().getCurrentUser());
                    }
                }
                ProfileUtils.userChanged = true;
            }
        }else if(requestCode == 991){
            if (resultCode == RESULT_OK) {
                findViewById(R.id.whereDestination).performClick();
            }
        }else if (requestCode == 753){
            if (resultCode == RESULT_OK) {
                Intent i = new Intent(MainActivity.this, ParkActivity.class);
                // ParkActivity opens under request code 754, which no branch here handles.
                startActivityForResult(i, 754);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
            }
        }
    }

    @Override
    public Toolbar getToolBar() {
        return toolbar;
    }

    /**
     * Returns the flag kept by checkConnection, which is true on mobile data as well as on Wi-Fi.
     */
    @Override
    public boolean isWifiConnected() {
        return isConnected;
    }

    /**
     * Shows a non-cancelable dialog whose OK button only dismisses it. Any exception while
     * building or showing it is logged.
     */
    @Override
    public void showNoConnectionDialog() {
        try{
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.no_wifi_title));
            builder.setMessage(getString(R.string.no_wifi));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {

            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }catch (Exception e){
            Log.d(TAG,"Exception on "+ e.getMessage());
        }
    }

    /**
     * Treats the stop as a fresh selection, not an update, and draws the polyline of its first
     * trip, so the stop must have at least one trip.
     */
    @Override
    public void setStop(NearbyStop_DTO stop, String error) {
        showStopTrips(stop,false);
        homeRootFragment.drawThisLocation(stop.getTrips().get(0).getPolyline());
    }

    /**
     * Shows details for one vehicle of the stop, draws the stop's first trip polyline and hides
     * the menu button.
     */
    @Override
    public void setStopTripsDetails(VehicleByStop_DTO vehicle, NearbyStop_DTO nearbyStop) {
        if (this.homeRootFragment != null) {
            //Detalhes de cada paragem(Ao aceder a esses detalhes através do click da mesma)
            this.homeRootFragment.setStopTripsDetails(nearbyStop,vehicle);
        }
        homeRootFragment.drawThisLocation(nearbyStop.getTrips().get(0).getPolyline());
        fab.setVisibility(View.GONE);
    }

    private DownloadImageTask.DownloadPhotoListener downloadPhotoListener;
    /**
     * Whatever responseOk says, the header is redrawn in loaded mode, which itself checks that the
     * image file exists and is non-empty. An open profile fragment found by its tag is refreshed.
     * imageChanged is cleared so a recreated activity does not download again.
     */
    @Override
    public void downloadOk(boolean responseOk) {
        setNavigationHeader(true);

        Log.d(TAG, "DOWNLOAD PROFILE IMAGE COMPLETE");
        ProfileFragment profileFragment = (ProfileFragment) getSupportFragmentManager().findFragmentByTag("profileFragment");
        if (profileFragment != null) {
            profileFragment.updateProfile();
        }
        imageChanged = false;
    }

    @Override
    public void showEventsButton(int position, boolean isTicketSelected) {
        homeRootFragment.showEventsButton(position,isTicketSelected);
    }

    /**
     * Wires the travel-card prompt when its views are in the current layout. The dismiss action
     * writes DISMISSED_TRAVEL_CARD_KEY once, hides both pass views and broadcasts "ajustTrip"
     * locally; later taps find the key set and do nothing. On devices without NFC, the wallet
     * badge shows only when saved travel cards exist and the no-NFC notice has not been dismissed.
     * walletAlert records this so that opening the wallet stores the dismissal.
     */
    @Override
    public void onReady() {
        View addCardTV = findViewById(R.id.addCardTV);
        if(addCardTV!=null)
            addCardTV.setOnClickListener(v ->{
                if (FirebaseAuth.getInstance().getCurrentUser()!= null)
                    availableTravelCards(FirebaseAuth.getInstance().getCurrentUser());
            });

        View dismissTV = findViewById(R.id.dismissTV);
        if(dismissTV!=null)
            dismissTV.setOnClickListener(v ->{
                SharedPreferences preferences = getSharedPreferences(ProfileFragment.SETTINGS_PREFS, MODE_PRIVATE);
                if (!preferences.getBoolean(ProfileFragment.DISMISSED_TRAVEL_CARD_KEY, false)) {
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(ProfileFragment.DISMISSED_TRAVEL_CARD_KEY, true);
                    editor.commit();

                    findViewById(R.id.passLayout).setVisibility(View.GONE);
                    findViewById(R.id.passLayoutView).setVisibility(View.GONE);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ajustTrip"));
                }
            });
        if (NfcAdapter.getDefaultAdapter(this) == null) {
            SharedPreferences preferences = getSharedPreferences(ProfileFragment.SETTINGS_PREFS, MODE_PRIVATE);
            ImageView fabBadgeView= (ImageView) findViewById(R.id.fabBadgeView);

            ImageView walletAlertIV = (ImageView)((NavigationView) findViewById(R.id.navigationView)).getMenu().findItem(R.id.action_wallet).getActionView().findViewById(R.id.alertIV);
            List<?> cards = TravelCardsPersistence_DAL.getTravelCards(getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, MODE_PRIVATE));
            if (preferences.getBoolean(ProfileFragment.DISMISSED_NO_NFC_WALLET_KEY, false) || cards.size() <= 0){
                walletAlertIV.setVisibility(View.GONE);
                checkScheduledRoutes();
                walletAlert = false;
            } else{
                walletAlertIV.setVisibility(View.VISIBLE);
                fabBadgeView.setVisibility(View.VISIBLE);
                walletAlert = true;
            }
        }
    }

    /**
     * Set by onReady on devices without NFC and read by onNavigationItemSelected when the wallet
     * is opened.
     */
    private boolean walletAlert = false;
    @Override
    public void onAccountClick(){
    }

    /**
     * The base activity handles invitation decisions, using the invite id, plus the company when
     * accepting.
     */
    @Override
    public void acceptInvitation(Invitation_DTO invitation) {
        super.acceptInvitation(invitation.getInviteId(), invitation.getCompany());
    }

    @Override
    public void declineInvitation(Invitation_DTO invitation) {
        super.declineInvitation(invitation.getInviteId());
    }

    @Override
    public void bottomSheetAnimationComplete() {
        if (homeRootFragment != null)
            homeRootFragment.bottomSheetAnimationComplete();
    }

    /**
     * Stops the stop-trips poller, then hides the sheet.
     */
    @Override
    public void closeStopTrips() {
        if (stopTripsUpdater!=null) {
            stopTripsUpdater.stopUpdates();
        }
        if (homeRootFragment != null)
            homeRootFragment.hideStopTrips();
    }

    /**
     * Keeps the expired-trip dialog from stacking, because checkForLiveTrip can run again on a
     * resume or a new intent while the dialog is showing.
     */
    private boolean endTripDialogVisible = false;

    @Override
    public void onScheduledActivityClick(ScheduledActivity_DTO activity) {
        Intent i = new Intent(this, Trip_Details_Fragment.class);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
    }

    @Override
    public void onNextActivitiesToExpire(List<ScheduledActivity_DTO> activities) {
        homeRootFragment.setNextActivitiesToExpire();
    }

    /**
     * Looks up the live trip from Firebase. If one exists, the arrival time of its last leg
     * decides: an arrival in the future or less than one hour ago resumes the trip, and an arrival
     * at least one hour ago asks whether to continue or finish. TimeUnit truncates, so 40 minutes
     * past arrival converts to 0 hours and resumes, while 65 minutes converts to 1 and shows the
     * dialog. With no live trip, a saved activity trip reopens; otherwise the pending launch
     * action is handled.
     */
    @Override
    public void checkForLiveTrip() {
        Log.d(TAG, "checkForLiveTrip: ");
        TripPersistence_DAL.getLiveTripFromFirebase(this, routeDAL -> {

            if (routeDAL != null) {
                Date currentDate = new Date();
                Date pastDate = routeDAL.getTripRoute().getLegs().get(routeDAL.getTripRoute().getLegs().size() -1).getArrivalTime().getDateWithTz();

                if (pastDate.getTime() < currentDate.getTime()) {
                    long diff = Math.abs(currentDate.getTime() - pastDate.getTime());

                    if (TimeUnit.HOURS.convert(diff, TimeUnit.MILLISECONDS) >= 1){
                        if (!endTripDialogVisible){
                            endTripDialogVisible = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.MyCustomMaterialTheme));
                            builder.setTitle(R.string.trip_expired_title)
                                    .setCancelable(false)
                                    .setMessage(R.string.trip_expired_message)
                                    .setPositiveButton(R.string.continue_trip, (dialog, which) -> {
                                        endTripDialogVisible = false;
                                        startTrip(routeDAL.getTripRoute());
                                    })
                                    .setNegativeButton(R.string.finish_trip, (dialog, which) -> {
                                        // Finishing cancels the live trip and only then handles
                                        // the launch action that was waiting behind it.
                                        endTripDialogVisible = false;
                                        if (routeDAL != null) {
                                            routeDAL.cancelTrip();
                                        }
                                        checkForPendingIntent();
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    } else {
                        startTrip(routeDAL.getTripRoute());
                    }
                } else {
                    startTrip(routeDAL.getTripRoute());
                }
            }  else {
                SharedPreferences sharedPreferences = getSharedPreferences(TripPersistence_DAL.ACTIVITY_TRIP_PREFS, MODE_PRIVATE);
                if (TripPersistence_DAL.hasActivityTripSaved(sharedPreferences)) {
                    startActivityTrip();
                } else {
                    checkForPendingIntent();
                }
            }
        });
    }

    /**
     * Acts on the launch intent's action. Most branches reset the action to "null" or ""
     * afterwards, so a later resume does not repeat them. The invitation branch shows nothing
     * itself: it stores the invite id and starts the invitations job, and the worker's success
     * broadcast shows the invitation.
     */
    @Override
    public void checkForPendingIntent() {//Handles the action the activity was opened with
        Intent i = getIntent();
        int toView=-1;
        if (i.getAction() != null ){
            if (i.getAction().equals("OpenLocation")) {
                this.checkForOpenLocation();
            } else if (i.getAction().equals("open_promotion")) {
                Intent intent = new Intent(MainActivity.this, OffersAndRewardsActivity.class);
                intent.putExtra("yourBoolName", true );
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            } else if (i.getAction().equals("OpenSchedules")){
                checkForScheduleNotification();
            } else if (i.getAction().equals(RealtimeAlertBottomSheetDialog.OPEN_ALERT_ACTION)) {
                boolean fromGeneralTopic = i.getBooleanExtra("fromGeneralTopic", false);
                super.showToastRealtimeAlertNotification(i.getStringExtra("data"), false, fromGeneralTopic, true, toView);
                getIntent().setAction("null");
            } else if (i.getAction().equals(InvitationBottomSheetDialog.OPEN_INVITATION_ACTION)) {
                try {
                    JSONObject json = new JSONObject(getIntent().getStringExtra("data"));
                    pendingInviteId = json.getString("inviteId");
                    BackgroundUtils.startInvitationsJob(this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                getIntent().setAction("null");
            }else if (i.getAction().equals(OPEN_BANNER)) {
                String title = i.getStringExtra("title");
                String actionType = i.getStringExtra("action_type");
                String action = i.getStringExtra("action");
                String toastTitle = i.getStringExtra("toasterTitle");
                String toastMessage = i.getStringExtra("toasterMsg");

                // The banner launch extras go straight to the base activity's dialog, and the
                // action is then cleared.
                PickActivity.showDialog(this, getLayoutInflater(), title, action, actionType, toastTitle, toastMessage,-1);

                getIntent().setAction("null");
            }
        }
    }

    /**
     * Checks the launch extras in a fixed order and handles only the first flag that is true:
     * isScheduled, goToWallet, goToTravelCard, parkNot, then microNot. It ends in every case by
     * clearing the intent action, which also marks an OpenSchedules launch as handled.
     */
    @Override
    public void checkForScheduleNotification(){
        Intent i = getIntent();
        // A scheduled-trip launch restarts the schedule, notifications, parkings and micromobility
        // jobs before opening the trips list.
        if (i.getBooleanExtra("isScheduled", false)) {
            Log.d(TAG, "checkForIntent: showScheduled");
            BackgroundUtils.stopJobs(this);
            BackgroundUtils.startScheduleJob(this);
            BackgroundUtils.startNotificationsJob(this);
            BackgroundUtils.startParkingsJob(this);
            BackgroundUtils.startMicromobilityJob(this);
            i.getExtras().putBoolean("isScheduled", false);
            setIntent(i);
            startActivity(new Intent(this, TripsActivity.class));
        } else if (i.getBooleanExtra("goToWallet", false)) {
            Log.d(TAG, "checkForIntent: goToWallet");
            i.getExtras().putBoolean("goToWallet", false);
            setIntent(i);
            startActivityForResult(new Intent(MainActivity.this, WalletActivity.class){{
                putExtra("goToCredits", true);
            }}, 991);
        } else if (i.getBooleanExtra("goToTravelCard", false)) {
            i.getExtras().putBoolean("goToTravelCard", false);
            String id = i.getStringExtra("cardId");
            String productName = i.getStringExtra("productName");
            // TYPE is an enum ordinal. When it is missing, the default is the ordinal of
            // PENDING_RECHARGE_EXPIRED, which takes the charge-expired branch below instead of
            // opening a card.
            TravelCardPushNotification_DTO.Type type = TravelCardPushNotification_DTO.Type.values()[i.getIntExtra("TYPE", TravelCardPushNotification_DTO.Type.PENDING_RECHARGE_EXPIRED.ordinal())];
            setIntent(i);

            if (type != TravelCardPushNotification_DTO.Type.PENDING_RECHARGE_EXPIRED ){
                Pass_DTO pass = null;
                pass = TravelCardsPersistence_DAL.getTravelCard(id, getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, MODE_PRIVATE));
                if (pass != null ){
                    Intent intent = null;
                    // The card screen depends on the stored pass's scannable id. Two specific ids
                    // each have their own screen, and every other id uses the MiFare screen. A
                    // card id not found in storage opens nothing.
                    if ( pass.getScannablePassId() == ScannablePassID.NAVEGANTE.getValue()) {
                        intent = new Intent(this, TravelCardActivity.class);
                    } else if (pass.getScannablePassId() == ScannablePassID.VIVER_CASCAIS_DIGITAL.getValue()) {
                        intent = new Intent(this, CascaisTravelCardActivity.class);
                    } else {
                        intent = new Intent(this, MiFareTravelCardActivity.class);
                    }

                    intent.putExtra("travelCard", pass);
                    if (productName != null)
                        intent.putExtra("productName", productName);

                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            } else {
                super.showTravelCardChargeExpiredNotification(id, productName);
            }
        } else if ( i.getBooleanExtra("parkNot", false)) {
                i.getExtras().putBoolean("parkNot", false);
                String vehicle = i.getStringExtra("vehicle");
                String parkId = i.getStringExtra("parkId");
                // The parking state also arrives as an ordinal in TYPE, defaulting to EXPIRED.
                // Both expiring states offer Extend, which looks up the parking by id and extends
                // it; they pass 5 and 15 to the message. EXPIRED passes 0 and has only an OK
                // button that does nothing.
                ParkNotification_DTO.ParkState parkState = ParkNotification_DTO.ParkState.values()[i.getIntExtra("TYPE", ParkNotification_DTO.ParkState.EXPIRED.ordinal())];
                i.getLongExtra("expireTime", System.currentTimeMillis());

                switch (parkState) {
                    case EXPIRING: {
                        DialogUtils.DefaultDialogListener listener = new DialogUtils.DefaultDialogListener() {
                            @Override
                            public void onPositiveClick() {
                                extendParking(ParkingsPersistence_DAL.getParkingWithId(parkId, getSharedPreferences(ParkingsPersistence_DAL.PARKING_PREFS, MODE_PRIVATE)));
                            }
                            @Override
                            public void onNegativeClick() {}
                        };
                        DialogUtils.showDefaultInfoDialogWithImage(MainActivity.this, getLayoutInflater(), listener, R.mipmap.bg_wrong_transp_img, parkState.getTitle(MainActivity.this),
                                parkState.getMessage(MainActivity.this, vehicle, 5),
                                getString(R.string.extend), getString(R.string.dismiss), false, false);
                        break;
                    }
                    case EXPIRING_15: {
                        DialogUtils.DefaultDialogListener listener = new DialogUtils.DefaultDialogListener() {
                            @Override
                            public void onPositiveClick() {
                                extendParking(ParkingsPersistence_DAL.getParkingWithId(parkId, getSharedPreferences(ParkingsPersistence_DAL.PARKING_PREFS, MODE_PRIVATE)));
                            }
                            @Override
                            public void onNegativeClick() {}
                        };
                        DialogUtils.showDefaultInfoDialogWithImage(MainActivity.this, getLayoutInflater(), listener, R.mipmap.bg_wrong_transp_img, parkState.getTitle(MainActivity.this),
                                parkState.getMessage(MainActivity.this, vehicle, 15),
                                getString(R.string.extend), getString(R.string.dismiss), false, false);
                        break;
                    }
                    case EXPIRED: {
                        DialogUtils.DefaultDialogListener listener = new DialogUtils.DefaultDialogListener() {
                            @Override
                            public void onPositiveClick() {

                            }
                            @Override
                            public void onNegativeClick() {}
                        };
                        DialogUtils.showDefaultInfoDialogWithImage(MainActivity.this, getLayoutInflater(), listener, R.mipmap.bg_end_trip_image, parkState.getTitle(MainActivity.this),
                                parkState.getMessage(MainActivity.this, vehicle, 0),
                                getString(R.string.ok), null, false, false);
                        break;
                    }
                }
        } else if ( i.getBooleanExtra("microNot", false)) {
            i.getExtras().putBoolean("microNot", false);
            String vehicle = i.getStringExtra("vehicle");
            // Micromobility notifications use the same ordinal scheme with EXPIRED as the default.
            // Every state shows only an OK button with no action, and the message receives 5.0,
            // 15.0 or 0.0 as a double.
            MicromobilityNotification_DTO.MicroState microState = MicromobilityNotification_DTO.MicroState.values()[i.getIntExtra("TYPE", MicromobilityNotification_DTO.MicroState.EXPIRED.ordinal())];
            i.getLongExtra("expireTime", System.currentTimeMillis());

            switch (microState) {
                case EXPIRING: {
                    DialogUtils.DefaultDialogListener listener = new DialogUtils.DefaultDialogListener() {
                        @Override
                        public void onPositiveClick() {}
                        @Override
                        public void onNegativeClick() {}
                    };
                    DialogUtils.showDefaultInfoDialogWithImage(MainActivity.this, getLayoutInflater(), listener, R.mipmap.bg_wrong_transp_img, microState.getTitle(MainActivity.this),
                            microState.getMessage(MainActivity.this, vehicle, 5.),
                            getString(R.string.ok), null, false, false);
                    break;
                }
                case EXPIRING_15: {
                    DialogUtils.DefaultDialogListener listener = new DialogUtils.DefaultDialogListener() {
                        @Override
                        public void onPositiveClick() {}
                        @Override
                        public void onNegativeClick() {}
                    };
                    DialogUtils.showDefaultInfoDialogWithImage(MainActivity.this, getLayoutInflater(), listener, R.mipmap.bg_wrong_transp_img, microState.getTitle(MainActivity.this),
                            microState.getMessage(MainActivity.this, vehicle, 15.),
                            getString(R.string.ok), null, false, false);
                    break;
                }
                case EXPIRED: {
                    DialogUtils.DefaultDialogListener listener = new DialogUtils.DefaultDialogListener() {
                        @Override
                        public void onPositiveClick() {}
                        @Override
                        public void onNegativeClick() {}
                    };
                    DialogUtils.showDefaultInfoDialogWithImage(MainActivity.this, getLayoutInflater(), listener, R.mipmap.bg_end_trip_image, microState.getTitle(MainActivity.this),
                            microState.getMessage(MainActivity.this, vehicle, 0.),
                            getString(R.string.ok), null, false, false);
                    break;
                }
            }
        }
        // Runs after any branch, including when no flag was set.
        setIntentAction("");
    }

    /**
     * These forwarders call homeRootFragment without a null check and rely on onCreate having
     * created it.
     */
    @Override
    public void hideBottomSheet(int bottomsheetId) {
        homeRootFragment.hideBottomSheet(bottomsheetId);
    }

    @Override
    public void hideGaveta(int gavetaId) {
        homeRootFragment.hideGaveta(gavetaId);
    }

    @Override
    public void setBottomSheetState(int bottomSheetId) {
        homeRootFragment.setBottomSheetState(bottomSheetId);
    }

    @Override
    public void addFavorite(Place_DTO.MyPlace place) {
        homeRootFragment.addFavorite(place);
    }

    @Override
    public void setMaxPagerHeight() {
    }

    /**
     * Shows the promo card only when it is fully gone. It slides up, and 500 ms later the
     * container gets its dimmed background. Hiding it through the transparent area or either
     * button restores the transparent background.
     */
    @Override
    public void showPromoCard() {
        Animation slideAnimation = AnimationUtils
                .loadAnimation(this, R.anim.slide_up);

        if (promoLayout.getVisibility() == View.GONE) {
            promoLayout.setVisibility(View.VISIBLE);
            promoLayout.startAnimation(slideAnimation);
            promoLayout.postDelayed(() -> promoLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark70)), 500);
        }
    }

    /**
     * Passes the launch intent's from and to extras unchanged to RoutesActivity; either may be
     * null. It then clears the action so the location is not opened again.
     */
    @Override
    public void checkForOpenLocation(){
        Intent i = getIntent();

        Intent intent = new Intent(MainActivity.this, RoutesActivity.class);
        intent.putExtra(RoutesActivity.FROM_KEY, i.getStringExtra(RoutesActivity.FROM_KEY));
        intent.putExtra(RoutesActivity.TO_KEY, i.getStringExtra(RoutesActivity.TO_KEY));
        startActivity(intent);
        setIntentAction("");
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }


    /**
     * Stores the new intent first, so later checks read it instead of the old one. The first true
     * extra among isScheduled, goToWallet, isRealtimeAlert and restartService is handled, and
     * isRealtimeAlert only logs. With none of them set, checkForLiveTrip runs and may end in
     * checkForPendingIntent. The onResume that follows also runs checkScheduledRoutes, so the
     * live-trip check can happen twice; endTripDialogVisible keeps this from producing two
     * dialogs.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // Unlike checkForScheduleNotification, this path restarts only the schedule job before
        // opening the trips list.
        if (intent.hasExtra("isScheduled") && intent.getBooleanExtra("isScheduled", false)) {
            Log.d(TAG, "onNewIntent: showScheduled");
            BackgroundUtils.stopJobs(this);
            BackgroundUtils.startScheduleJob(this);
            startActivity(new Intent(this, TripsActivity.class));
        } else if (intent.hasExtra("goToWallet") && intent.getBooleanExtra("goToWallet", false)) {
            Log.d(TAG, "onNewIntent: showWallet");
            startActivityForResult(new Intent(MainActivity.this, WalletActivity.class){{
                putExtra("goToCredits", true);
            }}, 991);
        } else if (intent.hasExtra("isRealtimeAlert") && intent.getBooleanExtra("isRealtimeAlert", false)) {
            Log.d(TAG, "onNewIntent: Show RealtimeAlert");
        } else if (intent.hasExtra("restartService") && intent.getBooleanExtra("restartService", false)) {
            BackgroundUtils.stopJobs(this);
            BackgroundUtils.startScheduleJob(this);
            if (intent.hasExtra("showEndTripNotification") && intent.getBooleanExtra("showEndTripNotification", false)){
                // Any end-trip dialog already shown under the same tag is removed in the same
                // transaction. The new one is added to the back stack, so back dismisses it.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                Fragment prev = getSupportFragmentManager().findFragmentByTag("endTripDialog");
                EndTripDialogFragment dialogFragment = EndTripDialogFragment.newInstance(false, null, false, true, true);
                if (prev != null){
                    fragmentTransaction.remove(prev);
                }
                fragmentTransaction.addToBackStack(null);
                dialogFragment.show(fragmentTransaction, "endTripDialog");
            }
        } else {
            checkForLiveTrip();
        }
    }

    @Override
    public void clickMenuSearchBar(boolean clicked) {
        if (clicked) {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * true hides the menu button and false shows it.
     */
    @Override
    public void showHideFab(boolean toShow) {
        if (toShow) {
            fab.setVisibility(View.GONE);
        } else {
            fab.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every item, unknown ids included, ends with the fade transition and a closed drawer, and
     * returning true marks the item as handled. Opening promotions stores key "1". Opening the
     * wallet stores the no-NFC dismissal when walletAlert is set and waits for a result under 991.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_trips:
                startActivity(new Intent(this,TripsActivity.class));
                break;
            case R.id.action_promotion:
                saveId("1");
                startActivity(new Intent(this, PromotionActivity.class));
                break;
            case R.id.action_notification:
                startActivity(new Intent(this, NotificationCenterActivity.class));
                break;
            case R.id.action_wallet:
                if (walletAlert) {
                    SharedPreferences preferences = getSharedPreferences(ProfileFragment.SETTINGS_PREFS, MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean(ProfileFragment.DISMISSED_NO_NFC_WALLET_KEY, true);
                    editor.commit();
                }
                startActivityForResult(new Intent(this,WalletActivity.class), 991);
                break;
            case R.id.action_payment:
                startActivity(new Intent(this,PaymentActivity.class));
                break;
        }
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Reads the button view again, then sets its top margin to the given value, keeps the left
     * margin and sets the right and bottom margins to zero. Layout params without margins are left
     * unchanged.
     */
    @Override
    public void resizeMenuButton(int margin) {
        fab = (FloatingActionButton) findViewById(R.id.fabView);
        if (fab.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
            p.setMargins(p.leftMargin,margin, 0, 0);
            fab.requestLayout();
        }
    }

    /**
     * The map style loads as soon as the map is ready, before the map finishes loading.
     */
    @Override
    public void onMapReady() {
        homeRootFragment.loadMapStyleHome();
    }

    boolean mapLoaded;
    /**
     * mapLoaded becomes true on the first load, and nothing in this class resets it; isMapLoaded
     * exposes it.
     */
    @Override
    public void onMapLoaded() {
        mapLoaded = true;
        homeRootFragment.drawMyLocation();
        homeRootFragment.onMapLoaded();
    }

    public boolean isMapLoaded() {
        return mapLoaded;
    }

    @Override
    public void onMapClick() {

    }

    @Override
    public void onMarkerClick() {

    }

    @Override
    public void onInfoWindowClick(int stopType) {

    }

    @Override
    public void onClickPolyline(int stopType) {

    }

    /**
     * A long press marks the selected position through the home fragment.
     */
    @Override
    public void onMapLongClick() {

        if (this.homeRootFragment != null) {
            this.homeRootFragment.drawSelectedPositionOnMap();
        }
    }

    /**
     * Stores the picked place so getLocation can return it, hides the menu button and lets the
     * home fragment show the selection.
     */
    @Override
    public void getPlace(Place_DTO.MyPlace place) {

        fab.setVisibility(View.GONE);

        myPlace = place;
        getLocation();
        homeRootFragment.showSelectedLocation();
    }

    public Place_DTO.MyPlace getLocation() {
        return myPlace;
    }

    /**
     * Only movement flagged true updates the center indicator; other camera movement is ignored.
     */
    @Override
    public void onCameraMove(boolean reason) {
        if (reason) {
            homeRootFragment.getCenterIV();
        }
    }

    /**
     * Nearby-stop visibility is recomputed each time the camera stops.
     */
    @Override
    public void onCameraIdle() {
        homeRootFragment.checkNearbyStopsVisibility();
    }

    /**
     * Starts polling trips for one stop and replaces any earlier poller. A new selection (isUpdate
     * false) hides the menu button and shows loading; a refresh keeps the current sheet. Each tick
     * fetches only while the state is STOP_TRIPS and otherwise stops the poller. Results are
     * applied only if the state is still STOP_TRIPS when they arrive. An error is shown only
     * before the first success: it stops polling and shows an empty list with the message. After
     * one success, later errors leave the last data on screen.
     */
    @Override
    public void showStopTrips(NearbyStop_DTO stop,boolean isUpdate) {

        if (!isUpdate) {
            fab.setVisibility(View.GONE);

            homeRootFragment.showStopTripsLoading();

        }
        // A one-element array so the anonymous listeners can change it. It stays true until the
        // first successful response.
        boolean[] firstEnter = {true};

        if (stopTripsUpdater != null) {
            stopTripsUpdater.stopUpdates();
        }
        // The new UIUpdater ticks at the interval set by the update_realtime_time integer
        // resource. Stopping the old updater first leaves only one poller running.
        stopTripsUpdater = new UIUpdater(new Runnable() {
            @Override
            public void run() {
                boolean canRun =mainViewModel.getCurrentState() == HomeMainFragment.MainState.STOP_TRIPS ;
                if (canRun) {
                    CommunicationUtils.getStopTrips(stop, new StopTripsListener() {
                        @Override
                        public void onGetStopTrips(List<VehicleByStop_DTO> vehicles) {
                            firstEnter[0] =false;
                            if( mainViewModel.getCurrentState() == HomeMainFragment.MainState.STOP_TRIPS)
                                if (homeRootFragment != null){
                                    homeRootFragment.setStop(stop, vehicles, "");
                                }
                        }

                        @Override
                        public void onGetStopTripsError(String err) {
                            if (firstEnter[0]){
                                stopTripsUpdater.stopUpdates();
                                
                                boolean condition = mainViewModel.getCurrentState() == HomeMainFragment.MainState.STOP_TRIPS || mainViewModel.getCurrentState() == HomeMainFragment.MainState.STOP_TRIP_DETAILS ;
                                if( condition)
                                    homeRootFragment.setStop(stop, new ArrayList<>(), err);
                            }
                        }
                    }, MainActivity.this);
                    // needToRefresh is cleared as soon as a request is sent, not when it answers.
                    needToRefresh = false;
                } else {
                    stopTripsUpdater.stopUpdates();
                }
            }
        }, getResources().getInteger(R.integer.update_realtime_time));
        stopTripsUpdater.startUpdates();
    }

    /**
     * These forwarders check homeRootFragment for null before calling it.
     */
    @Override
    public void openStops() {
        if (homeRootFragment != null)
            homeRootFragment.openStops();
    }

    @Override
    public void closeStopTripDetails_() {

        if (homeRootFragment != null)
            homeRootFragment.closeStopTripDetails_();
    }

    /**
     * Shows loading, then restarts the existing poller for the stop it was last built with. If no
     * poller was ever built, only the loading state appears.
     */
    @Override
    public void setRefreshNearbyAlarmReturn() {

        homeRootFragment.showStopTripsLoading();
        if (stopTripsUpdater!=null) {
            stopTripsUpdater.startUpdates();
        }

    }

    @Override
    public void updateSavedStop() {

        if (homeRootFragment != null)
            homeRootFragment.updateSavedStop();
    }

    @Override
    public void openHalfBottomSheet(boolean tripCount) {

        if (homeRootFragment != null)
            homeRootFragment.openHalfBottomSheet(tripCount);
    }

    /**
     * Three paths, traced by calls. On the first request the rationale flag and locked are both
     * false, so locked is stored and permission is requested. After one denial Android reports a
     * rationale, so the request is made again. Once the rationale is no longer reported while
     * locked is true, the app's settings page opens instead.
     */
    @Override
    public void turnLocation() {
        /*
         * Check if the user denied the permission previously and checked "Never ask again".
         */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean locked = prefs.getBoolean("locked", false);
        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            homeRootFragment.requestLocationPermission();
        } else if (locked) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } else {
            prefs.edit().putBoolean("locked",true).commit();
            homeRootFragment.requestLocationPermission();
        }
    }

    /**
     * The tax number callbacks from here on are accepted but do nothing in this activity.
     */
    @Override
    public void noUseTaxID(boolean non_Taxpayer_Ok) {
    }

    @Override
    public void getTaxID(String taxId, String country,String address,boolean only_save) {
    }

    @Override
    public void onAddTaxNumber() {
    }

    @Override
    public void onAddTaxNumberClose() {
    }

    @Override
    public void onTaxNumberAdded() {

    }

    @Override
    public void onTaxNumberDeleted() {
    }

    @Override
    public void onTaxNumberClicked(String taxNumber) {

    }

    /**
     * The payment method and trip warning callbacks below have empty bodies here.
     */
    @Override
    public void onPaymentMethod() {

    }

    @Override
    public void onTripWarningsClick() {

    }

    @Override
    public void onAddPaymentMethod() {}

    @Override
    public void onAddPaymentMethodClose() {}

    @Override
    public void onPaymentMethodAdded(Payment_Method_Firebase payment) {}

    @Override
    public void onPaymentMethodClicked(String id) {}

    @Override
    public void onPaymentMethodDeleted() {}

    /**
     * Passes dialog dismissal to the home fragment.
     */
    @Override
    public void dismissDialog(AlertDialog ad) {
        homeRootFragment.dismissDialog(ad);
    }

    @Override
    public void onStopTripsReady() {

    }

    @Override
    public void onCreditClick(Credit_DTO credit) {}

    @Override
    public void onCreditsClick() {}

    /**
     * Shows a dismissible danger toast and lets the home fragment react. It also closes the
     * stop-trips sheet when the details were opened from the main screen.
     */
    @Override
    public void onErrorTrips() {

        boolean toDismiss=true;
        CustomSnackBar.Companion.infoToast(this,getString(R.string.something_wrong_toast_msg),toDismiss, belnolor.belnolor.utils.Type.DANGER,toDismiss,belnolor.belnolor.R.drawable.ic_alert_triangle_basic_700);

        if (homeRootFragment != null)
            homeRootFragment.onErrorTrips();
        if (mainViewModel.getCurrentState() == HomeMainFragment.MainState.STOP_TRIP_DETAILS_FROM_MAIN) {
            homeRootFragment.closeStopTripsSheet();
        }

    }

    @Override
    public void updateCompass(float angle) {
    }

    @Override
    public void showTabLayout(boolean toShow) {

    }

    @Override
    public void onOperators() {}

    @Override
    public void onPasses() {}

    /**
     * fromStopTrips is true when the state is STOP_TRIPS or STOP_TRIP_DETAILS_FROM_MAIN, and it is
     * passed on with the vehicle, route and other parts.
     */
    @Override
    public void showStopTrip(VehicleByStop_DTO vehicle, VehicleByRoute_DTO route, List<VehicleByRoute_DTO> otherParts, NearbyStop_DTO nearbyStopFromTrips) {

        if (homeRootFragment != null) {
            boolean fromStopTrips = mainViewModel.getCurrentState() == HomeMainFragment.MainState.STOP_TRIPS || mainViewModel.getCurrentState() == HomeMainFragment.MainState.STOP_TRIP_DETAILS_FROM_MAIN;
            homeRootFragment.showStopTrip(vehicle, route, fromStopTrips,otherParts,nearbyStopFromTrips);
        }
    }

    @Override
    public void onTripWarnings(List<Notification_WS_DTO> notifications) {

    }

    @Override
    public void onVehicles() {

    }

    @Override
    public void onVehicleClick(String vehicleId) {

    }

    @Override
    public void onPlanTripClick() {

    }

    @Override
    public void addCreditCard() {
    }

    /**
     * Opens the payment screen with the addCreditCard action, which is set through a double-brace
     * initializer.
     */
    @Override
    public void onAddCreditCard() {
        startActivity(new Intent(this,PaymentActivity.class){{
            setAction("addCreditCard");
        }});
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    @Override
    public void onNotifications() {
    }

    @Override
    public void DeletePaymentMethod(String methodId, String methodName) {
    }

    @Override
    public void onInfo() {
    }

    @Override
    public void deleteFavorite(Place_DTO.MyPlace place) {}

    @Override
    public void endTrip() {}

    /**
     * Returns null, so callers going through this listener must handle a missing scroll view;
     * getStreet likewise returns null for every index.
     */
    @Override
    public NestedScrollView getScrollView() {
        return null;
    }

    @Override
    public Street_DTO getStreet(int index) {
        return null;
    }

    /**
     * The remaining listener callbacks have empty bodies in this activity.
     */
    @Override
    public void onAddedFavorite(Place_DTO.MyPlace place) {}

    @Override
    public void onArchivedRouteClick(SavedRoute_DTO route) {}

    @Override
    public void onClickEndMicromobility(EndRideInfo_DTO.Location location) {}

    @Override
    public void onClickMicromobility(Micromobility_DTO micromobility) {}

    @Override
    public void onCollapse() {}

    @Override
    public void onEditProfile() {}

    @Override
    public void onExpand() {}

    @Override
    public void onNotNow() {}

    @Override
    public void onReminderClick(long time) {}

    @Override
    public void onSaveProfileClick(boolean changed) {}

    @Override
    public void onScheduledRouteClick(Route_DTO route) {}

    @Override
    public void onScheduledTicketsClick(Route_DTO route) {}

    @Override
    public void onShow() {}

    @Override
    public void onTicketClick(ScheduledActivity_DTO activity) {}

    @Override
    public void onTicketClick(Route_DTO route, int position, RouteTransitDetails_DTO transitDetails, String ticketId) {}

    @Override
    public void onTravelsClick() {}

}
