package belnolor.belnolor.home.trip;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import belnolor.locationservice.MyLocationService;
import belnolor.locationservice.MyLocationServiceHuawei;
import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.UIUpdater;
import belnolor.belnolor.compoundViews.OutlineButton;
import belnolor.belnolor.dialogs.DefaultDialogFragment;
import belnolor.belnolor.dialogs.EndTripDialogFragment;
import belnolor.belnolor.home.navigation.dtos.Notification_WS_DTO;
import belnolor.belnolor.home.park.OnBoardParkActivity;
import belnolor.belnolor.home.park.ParkActivity;
import belnolor.belnolor.home.routes.TripDetailsActivity;
import belnolor.belnolor.home.trip.crowdSourcing.CrowdSourcingMainActivity;
import belnolor.belnolor.home.trip.crowdSourcing.OnBoardCrowdSourcingActivity;
import belnolor.belnolor.listeners.TripListener;
import belnolor.belnolor.onBoarding.LocationPermissionDialog;
import belnolor.belnolor.pickMaps.PickMapListener;
import belnolor.belnolor.profile.ProfileUtils;
import belnolor.belnolor.realtime.ServiceAlertActivity;
import belnolor.belnolor.realtime.ServiceAlertsActivity;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.routes.dto.Ticket_DTO;
import belnolor.belnolor.travels.ScheduledTicketActivity;
import belnolor.belnolor.trip.Direction;
import belnolor.belnolor.trip.MyLocation;
import belnolor.belnolor.trip.NavigationListener;
import belnolor.belnolor.trip.TripNavigation_DAL;
import belnolor.belnolor.utils.Compass.MyCompassAssistant;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.Utils;

/**
 * Live-trip screen. It owns the location-service bindings, the compass and the broadcast receivers
 * for one route, and it routes the trip's action buttons to their screens.
 */
public class TripActivity extends PickActivity implements TabLayout.OnTabSelectedListener, TripListener, NavigationListener
        , EndTripDialogFragment.EndTripListener, DefaultDialogFragment.DefaultDialogListener, MyCompassAssistant.CompassAssistantListener, DetectScrollView, PickMapListener, LocationPermissionDialog.LocationDialogListener {

    private static String TAG = "TripActivity";

    // Firebase
    private FirebaseAnalytics mFirebaseAnalytics;

    //Service
    private MyLocationService mService;
    private boolean mBound = false;

    //Service Huawei
    private MyLocationServiceHuawei mServiceHuawei;
    private boolean mBoundHuawei = false;


    /******* GPS *******/
    private boolean changeColorGPS = false;
    private boolean isConnectionReceiverRegistered = false;
    private boolean mLocationPermGranted = false;

    /****** Card View ********/
    private LinearLayout containerGate;
    private boolean openGateState = false;
    private boolean mapFullExpanded = false;

    private Route_DTO route;
    private Dialog bottomDialog;
    private Dialog validateDialog;
    private FrameLayout validateLayout;
    private FrameLayout validateQRLayout;

    private Direction directionTemp = null;
    private boolean timeout = false;


    private OutlineButton endTripTV;

    private TripNavigation_DAL navigationDal;
    private RouteViewModel viewModel;

    // Compass
    private MyCompassAssistant compassAssistant;

    /* Default Dialog Fragment */
    private DefaultDialogFragment defaultDialogFragment;

    private boolean mIsStateAlreadySaved = false;
    private boolean mPendingShowDialog = false;
    private boolean mPendingEndTripDialog = false;

    /**
     * Static, so the value is shared by every TripActivity instance and survives recreation. It is
     * true while the "enable GPS" dialog has been shown and GPS is still off.
     */
    private static boolean firstConnect;
    private boolean mPendingReadjusted = false;
    private boolean isGPSReceiverRegistered = false;
    private boolean isUpdateTripAlertsReceiverRegistered = false;

    private UIUpdater mUIUpdater;
    private AlertDialog gpsDialog;

    private MyLocation lastLocation;

    private final BroadcastReceiver internetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnectionInternet();
        }
    };


    private final BroadcastReceiver updateTripAlertsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            TripActivity.this.updateTripAlerts();
        }
    };


    /**
     * -1 means no background time has been recorded. onPause sets it only once the trip has
     * arrived.
     */
    private long appOnBackgTimestamp = -1;
    private boolean needToRefresh = true;
    private int currentLeg = 0;
    private int numMessages = 0;
    private boolean readjusting = false;
    private boolean arrived = false;

    @Override
    protected void onResume() {
        super.onResume();
        // A non-null bottomDialog means an end-of-trip state was reached. It is replayed on
        // resume, either as a timeout or as an arrival at directionTemp.
        if (bottomDialog != null) {
            if (timeout) {
                tripTerminatedByTimeout();
            } else {
                arrivedAtDestination(directionTemp);
            }
        }
        /*****  GPS INFO *****/
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            mLocationPermGranted = true;
        }
        // mLocationPermGranted is only ever set to true here, never reset. A permission revoked
        // later still counts as granted until the activity is recreated.
        if (mLocationPermGranted) {

            final LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                // The dialog is shown once while GPS stays off. Without the flag, every resume
                // would reopen it.
                if (!firstConnect) {

                    enableLocationDialog(mLocationPermGranted);
                    firstConnect = true;
                }

            } else if (firstConnect) {
                if (gpsDialog != null && gpsDialog.isShowing())
                    gpsDialog.dismiss();

                changeColorGPS = false;
                checkLocationConfiguration();
                firstConnect = false;
            }

        } else {
            enableLocationDialog(mLocationPermGranted);
        }

        /*******   GATE INFO *******/
        if (openGateState && !mapFullExpanded) {

            if (containerGate.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) containerGate.getLayoutParams();
                p.setMargins(0, 0, (int) getResources().getDimension(R.dimen.openGateRightMargin), (int) getResources().getDimension(R.dimen.trip_leg_max_height));
                containerGate.requestLayout();
            }
        } else {
            if (!openGateState && !mapFullExpanded) {
                if (containerGate.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) containerGate.getLayoutParams();
                    p.setMargins(0, 0, (int) getResources().getDimension(R.dimen.openGateRightMargin), (int) getResources().getDimension(R.dimen.trip_leg_min_height));
                    containerGate.requestLayout();
                }
            }
        }

        if (validateLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) validateLayout.getLayoutParams();
            p.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.openGateRightMargin));
            validateLayout.requestLayout();
        }

        if (validateQRLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) validateQRLayout.getLayoutParams();
            p.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.openGateRightMargin));
            validateQRLayout.requestLayout();

        }

        checkForOpenGateLayout();

        Log.d(TAG, "onResume: ");
        numMessages = 0;
        mIsStateAlreadySaved = false;
        if(arrived && !mPendingEndTripDialog){
            // close the finished trip after five minutes or more in background
            if (appOnBackgTimestamp != -1 && TimeUnit.MINUTES.convert(System.currentTimeMillis() - appOnBackgTimestamp, TimeUnit.MILLISECONDS) >= 5) {
                closeTrip();
            }else{
                // Returning sooner discards the timestamp, so background periods are not summed.
                appOnBackgTimestamp = -1;
            }
        }
        cleanNotifications();

        // These flags were set while the state was saved, between onPause and here. They are
        // replayed only after mIsStateAlreadySaved has been cleared above.
        if (mPendingShowDialog) {
            mPendingShowDialog = false;
            showTripDialog(defaultDialogFragment, readjusting);
        }
        if (mPendingReadjusted) {
            mPendingReadjusted = false;
            // The dialog is hidden only if readjusting is still in progress. Otherwise only the
            // pending flag is cleared.
            if (readjusting) {
                readjusting = false;
                hideDefaultDialog();
            }
        }
        if (mPendingEndTripDialog) {
            mPendingEndTripDialog = false;
            // Reuses the end-trip button's click handler rather than opening the dialog directly.
            endTripTV.performClick();
        }
        // Created once per activity and stopped in onDestroy. It is seeded with the last location
        // only if that fix is under 10 s old (10000 ms).
        if (compassAssistant == null) {
            MyLocation myLastLocation = Utils.getLastLocation(getApplicationContext(), false);
            if (myLastLocation != null && System.currentTimeMillis() - myLastLocation.getTime() < 10000L) {
                compassAssistant = new MyCompassAssistant(this, Utils.getLastLocation(getApplicationContext(), false));
            }else{
                compassAssistant = new MyCompassAssistant(this);
            }
            compassAssistant.addListener(this);
            compassAssistant.start();
        }

        // The flags stop double registration. The connectivity and GPS receivers are dropped in
        // onPause, but the trip-alerts receiver stays registered until onDestroy.
        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            Utils.compatRegisterReceiver(this, internetReceiver, intentFilter, false);
        }

        if (!isGPSReceiverRegistered){
            Utils.compatRegisterReceiver(this, gpsReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"), false);
            isGPSReceiverRegistered = true;
        }

        if(!isUpdateTripAlertsReceiverRegistered){
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("UpdateTripAlerts");
            Utils.compatRegisterReceiver(this, updateTripAlertsReceiver, intentFilter, false);
            isUpdateTripAlertsReceiverRegistered = true;
        }

        if (needToRefresh){
            updateRealtime();
        }

        if(mUIUpdater != null)
            mUIUpdater.startUpdates();

        checkForUnreadAlerts();

        // -1 means the route has no user trip id, so there are no trip alerts to fetch.
        if(route.getUserTripId() != -1)
            updateTripAlerts();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause: ");
        // Set before any dialog work can happen while paused. The resume path uses it to know
        // pending work must wait.
        mIsStateAlreadySaved = true;

        // Arrival starts the background timer that onResume uses for the five-minute auto close.
        if(arrived){
            appOnBackgTimestamp = System.currentTimeMillis();
        }

        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            unregisterReceiver(internetReceiver);
        }

        if (isGPSReceiverRegistered) {
            isGPSReceiverRegistered = false;
            unregisterReceiver(gpsReceiver);
        }

        if(mUIUpdater != null)
            mUIUpdater.stopUpdates();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy: Destroyed");
        if (validateDialog != null) {
            validateDialog.cancel();
        }
        cleanNotifications();
        if (navigationDal != null){
            navigationDal.unregisterReceiver();
        }

        if (compassAssistant != null){
            compassAssistant.stop();
        }
        unregisterReceiver();
        unregisterFinishReceiver();

        if(mUIUpdater != null)
            mUIUpdater.stopUpdates();


        // Normally already false after onPause. This covers a destroy that arrives without a
        // matching pause.
        if(isGPSReceiverRegistered) {
            isGPSReceiverRegistered = false;
            unregisterReceiver(gpsReceiver);
        }
        if(isUpdateTripAlertsReceiverRegistered){
            isUpdateTripAlertsReceiverRegistered = false;
            unregisterReceiver(updateTripAlertsReceiver);
        }


        cancelAlarm();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Clears the shared route, opens MainActivity, stops the foreground service of whichever
     * binding is active (both use mConnection), then finishAffinity removes every activity of this
     * task.
     */
    private void closeTrip() {
        cleanNotifications();
        viewModel.setRoute(null);
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        if (mBound) {
            mService.stopServiceForeground();
            unbindService(mConnection);
            mBound = false;
        }

        if (mBoundHuawei) {
            mServiceHuawei.stopServiceForeground();
            unbindService(mConnection);
            mBoundHuawei = false;
        }

        finishAffinity();
    }

    private void alertsClick() {
        Intent intent;
        List<Notification_WS_DTO> warnings = route.getAllRouteWarnings();
        // A single warning opens directly and is marked read. Zero or several warnings open the
        // list screen instead.
        if (warnings.size() == 1){
            intent = new Intent(this, ServiceAlertActivity.class);
            intent.putExtra(ServiceAlertActivity.REALTIME_ALERT_EXTRA, warnings.get(0).getJSONObject().toString());
            warnings.get(0).setRead(true);
        } else{
            intent = new Intent(this, ServiceAlertsActivity.class);
            intent.putExtra(ServiceAlertsActivity.FROM_LIVE_TRIP, true);
        }

        // Request codes 842 here and 754/753 in showActiveParking identify the returning screen in
        // the result callback.
        startActivityForResult(intent, 842);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    private void communityClick() {
        Intent communityIntent;
        if (!ProfileUtils.seenOnBoardingCrowdSourcing(this)) {
            communityIntent = new Intent(this, OnBoardCrowdSourcingActivity.class);
        } else {
            communityIntent = new Intent(this, CrowdSourcingMainActivity.class);
        }
        communityIntent.putExtra("legIndex", currentLeg);
        startActivity(communityIntent);
    }

    private void ticketsClick() {
        // One analytics event per ticket id, all with where = "live".
        for (Map.Entry<String, Ticket_DTO> entry : route.getTickets().entrySet()) {
            Bundle bundle = new Bundle();
            bundle.putString("where", "live");
            bundle.putString("ticketID", entry.getKey());
            mFirebaseAnalytics.logEvent("ticket_viewed", bundle);
        }

        String agency = null;
        // With more than one leg ticket, the list screen reads the route from the view model. It
        // must be set before startActivity.
        if (route.getLegsTickets().size() > 1) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            Intent account = new Intent(TripActivity.this, ListTicketActivity.class);
            viewModel.setRoute(navigationDal.getTripRoute());
            startActivity(account);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        } else {
            // Only the first transit leg that has both a line and a fare is used, and the method
            // returns after it. If no leg qualifies, nothing opens.
            for (int i = 0; i < route.getTransitLegs().size(); i++) {
                if (route.getTransitLegs().get(i).getRecommendedTransitDetails().getLine() != null && route.getTransitLegs().get(i).getRecommendedTransitDetails().getFare() != null) {
                    // Only the first agency of the line is tested, by substring on its name.
                    if (route.getTransitLegs().get(i).getRecommendedTransitDetails().getLine().getAgencies().get(0).getName().contains("Fertagus")) {
                        agency = route.getTransitLegs().get(i).getRecommendedTransitDetails().getLine().getAgencies().get(0).getName();

                        Intent intent = new Intent(this, TicketsActivity.class);
                        intent.putExtra(TripDetailsActivity.EXTRA_ROUTE, "route.getJSONObject().toString()");
                        intent.putExtra("agency", agency);
                        // The sentinel -1 values for currentLeg and lastStop are left out of the
                        // extras, not sent.
                        if (currentLeg != -1) {
                            intent.putExtra("currentLeg", currentLeg);
                        }
                        if (navigationDal != null && navigationDal.getLastStop() != -1) {
                            intent.putExtra("lastStop", navigationDal.getLastStop());
                        }
                        startActivity(intent);
                        return;
                    } else {
                        agency = route.getTransitLegs().get(i).getRecommendedTransitDetails().getLine().getAgencies().get(0).getName();
                        Intent intent = new Intent(this, ScheduledTicketActivity.class);
                        intent.putExtra(TripDetailsActivity.EXTRA_ROUTE, "route.getJSONObject().toString()");
                        intent.putExtra("agency", agency);
                        if (currentLeg != -1) {
                            intent.putExtra("currentLeg", currentLeg);
                        }
                        if (navigationDal != null && navigationDal.getLastStop() != -1) {
                            intent.putExtra("lastStop", navigationDal.getLastStop());
                        }
                        startActivity(intent);
                        return;
                    }
                }
            }
        }
    }

    private void shareClick() {
        String distance = "";
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getDefault());
        // remainingDuration is in seconds, scaled to ms. At 14:05 with 900 s remaining, the text
        // reads "14:20", formatted in the default zone.
        String arrivalTime = formatter.format((new Date().getTime() + navigationDal.remainingDuration() * 1000.0));
        // Every pass reads the last leg, so the result depends only on it. A walking leg gives the
        // route destination, a transit leg gives its arrival stop, and an empty leg list leaves
        // "".
        for (int i = 0; i < route.getLegs().size(); i++) {
            if (route.getLegs().get(route.getLegs().size() - 1).getMode() == RouteTransitDetails_DTO.TravelMode.WALKING) {
                distance = route.getDestination();
            } else if (route.getLegs().get(route.getLegs().size() - 1).getMode() == RouteTransitDetails_DTO.TravelMode.TRANSIT) {
                distance = route.getLegs().get(route.getLegs().size() - 1).getRecommendedTransitDetails().getArrivalStop().getName();
            }
        }
        String share = getString(R.string.on_my_way_share) + " " + distance + ". " + getString(R.string.arrive_at_share) + " " + arrivalTime + ". " + getString(R.string.send_pick_share) + ".";
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, share);
        sendIntent.setType("text/plain");
        startActivity(sendIntent);

    }

    private void lostAndFoundClick() {
        Intent intent = new Intent(this, LostAndFoundActivity.class);
        startActivity(intent);
    }

    private void showActiveParking() {
        Intent intent;
        if (ProfileUtils.seenOnBoardingPark(this)) {
            intent = new Intent(this, ParkActivity.class);
            // The request code tells the result handler whether the user went to parking directly
            // (754) or through onboarding (753).
            startActivityForResult(intent, 754);
        } else {
            intent = new Intent(this, OnBoardParkActivity.class);
            startActivityForResult(intent, 753);
        }

        overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
    }
}
