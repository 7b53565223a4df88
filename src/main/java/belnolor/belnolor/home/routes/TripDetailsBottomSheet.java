/*
 * Shows a trip summary in a bottom sheet: departure and arrival clock times, total duration,
 * walking time, and a countdown that reads either "leave in N minutes" or "leave at HH:mm", above
 * a pager with an outbound page and an optional return page. The routes come from the shared
 * RouteViewModel in onCreate. The host activity must implement TripDetailsListener and supplies
 * the arguments, the connectivity state and the start of trip following. The countdown stays
 * current through an AlarmManager alarm whose static receiver rebroadcasts an app action to
 * alarmReceiver, which refreshes at once when the sheet is visible or later in onResume through
 * needToRefresh. The directions button checks, in order, connectivity, location permission, the
 * GPS provider and the location settings of whichever of Google Play services or Huawei Mobile
 * Services is available, and only then starts the location service.
 */
package belnolor.belnolor.home.routes;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import belnolor.locationservice.MyLocationService;
import belnolor.locationservice.MyLocationServiceHuawei;
import belnolor.belnolor.R;
import belnolor.belnolor.adapters.MainPagerAdapter;
import belnolor.belnolor.home.routes.listeners.TripDetailsListener;
import belnolor.belnolor.pickPlaces.PickPlaceFragment;
import belnolor.belnolor.pickPlaces.PickPlaceType;
import belnolor.belnolor.pickPlaces.PickPlaceWrapper;
import belnolor.belnolor.realtime.RealtimeUtils;
import belnolor.belnolor.routes.dto.RouteLeg_DTO;
import belnolor.belnolor.routes.dto.RouteTransitDetails_DTO;
import belnolor.belnolor.routes.dto.Route_DTO;
import belnolor.belnolor.utils.BottomSheetViewPager;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.TimeUtils;
import belnolor.belnolor.utils.Utils;

public class TripDetailsBottomSheet extends Fragment {
    private static final String TAG = "TripDetailsBottomSheet";

    private TabLayout tabLayout;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public static final int REQUEST_ID_GPS_PERMISSIONS = 2;

    private BottomSheetViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    private TripDetailsListener mCallBack;
    private TextView timeTV, durationTV, leaveMinTV, leaveMinValueTV, leaveAtTV, leaveTitleTV, walkDurationTV;
    /**
     * route is the outbound trip and returnRoute stays null when the view model has none. The
     * selected tab position picks between them, with a position of 0 or less meaning outbound.
     */
    private Route_DTO route, returnRoute;
    private LinearLayout leaveMinLayout, tabLayoutContainer, directionsLayout;

    private Button directionsBtn;
    /**
     * Holds the last PendingIntent handed to AlarmManager. cancelAlarm does not read it; it
     * rebuilds an equal PendingIntent instead.
     */
    private PendingIntent alarmRefreshIntent;

    /**
     * Holds the most recent dialog built by enableLocationDialog, so the GPS receiver and the
     * settings-check success callbacks can close it once location is usable.
     */
    private AlertDialog gpsDialog;
    /**
     * Registered in onResume and unregistered in onPause or onDestroy. When the location providers
     * change, it closes the location dialog once the GPS provider is on. It does nothing while
     * fine location is not granted, so the dialog stays open until the user acts.
     */
    private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().matches("android.location.PROVIDERS_CHANGED")){
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
                    boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    if(gpsEnabled) {
                        if(gpsDialog != null && gpsDialog.isShowing()){
                            gpsDialog.dismiss();
                        }
                    }
                }
            }
        }
    };

    /**
     * Set to true once fine location is seen as granted, either in the click handler or in
     * checkAndRequestPermissionsGPS; the shown code never sets it back to false.
     */
    private boolean mLocationPermGranted = false;
    /**
     * Static, so its value is shared by every instance. It is true between onResume and onPause
     * and decides whether an alarm refreshes the text at once or only flags needToRefresh.
     */
    private static boolean isVisible;
    private boolean isGPSReceiverRegistered = false;

    /**
     * Explicit intent for the location service class that matches the available mobile services.
     * It stays null when neither Google nor Huawei services report success.
     */
    private Intent myLocationService;
    /**
     * Outbound departure time exposed by getDepartureTime. The refresh methods compute their own
     * local departure times and never update this field.
     */
    private Date departureTime;
    private int numPassengers;
    /**
     * Set only for long routes that carry a schedule. Each leg's transit details are looked up by
     * these ids, one per direction.
     */
    private String scheduleId, returnScheduleId;

    /**
     * The place-picking implementation chosen in onCreateView. Here it is used only to start the
     * location service.
     */
    private PickPlaceFragment placeType;
    private static boolean firstConnect;

    public static TripDetailsBottomSheet getInstance(){
        return new TripDetailsBottomSheet();
    }

    /**
     * Receives ALARM_UPDATE_LEAVE_TIME_ACTION as rebroadcast by AlarmUpdateLeaveTimeReceiver. It
     * always sets needToRefresh, so a refresh missed while the sheet is paused runs in the next
     * onResume.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: RECEIVING ALARM TO REFRESH LEAVE TIME");
            needToRefresh = true;
            if(getContext() != null && isVisible){
                refreshLeaveInText();
            }

        }
    };

    /**
     * Builds a non-cancelable dialog whose positive button takes the next step for the current
     * state. Without permission it either opens the system location menu or asks for the
     * permission; with permission it goes on to the location-settings check.
     */
    public void enableLocationDialog(boolean permissionGranted) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(this.getResources().getText(R.string.allow_precise_location));
        builder.setMessage(this.getResources().getText(R.string.allow_precise_location_start));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getText(R.string.settings),
                (dialogInterface, i) -> {
                    if(!permissionGranted){
                        SharedPreferences localeLocationPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                        // "locked" is written in onRequestPermissionsResult after a denial with no
                        // rationale. In that state the permission prompt is not shown again, so
                        // the user is sent to the location menu instead.
                        boolean locked = localeLocationPref.getBoolean("locked", false);
                        if(locked && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                            Utils.openLocationMenu(getContext());
                        }else{
                            checkAndRequestPermissionsGPS();
                        }
                    }else{
                        checkLocationConfiguration();
                    }
                    // The dialog is dismissed after the next step starts; gpsDialog still points
                    // to it.
                    dialogInterface.dismiss();
                });
        builder.setNegativeButton(getResources().getText(R.string.cancel),
                (dialogInterface, i) -> dialogInterface.dismiss());
        gpsDialog = builder.create();
        gpsDialog.show();
    }

    /**
     * Set only when onCreateView registers alarmReceiver, so onDestroy unregisters it only in that
     * case.
     */
    private boolean alarmsUpdateLeaveReceiverRegistered = false;
    /**
     * Explicit target of the alarm PendingIntent. It forwards the wake-up as a broadcast carrying
     * ALARM_UPDATE_LEAVE_TIME_ACTION, so the alarm needs no reference to a fragment instance.
     */
    public static class AlarmUpdateLeaveTimeReceiver extends BroadcastReceiver {
        private String TAG = "AlarmUpdateLeaveTimeReceiver";
        /**
         * The same action string is used by the sender here and by the IntentFilter that registers
         * alarmReceiver in onCreateView.
         */
        public static String ALARM_UPDATE_LEAVE_TIME_ACTION = "updateLeaveTimeAction";

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent register = new Intent(ALARM_UPDATE_LEAVE_TIME_ACTION);
            context.sendBroadcast(register);
            Log.d(TAG, "onReceive: Sending ALARM TO REFRESH LEAVE TIME");
        }
    }

    /**
     * Rebuilds a PendingIntent with request code 0 and the same explicit receiver component.
     * PendingIntents that match on these compare equal, so AlarmManager.cancel removes the alarm
     * set by setUpdateLeaveTimeAlarm. Nothing is cancelled when the helper returns null.
     */
    public void cancelAlarm(){
        PendingIntent alarmIntent = Utils.createPendingIntentGetBroadCast(getContext(), 0,
                new Intent(getContext(), AlarmUpdateLeaveTimeReceiver.class),
                0);

        if (alarmIntent != null) {
            AlarmManager alarm = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(alarmIntent);
            Log.d(TAG, "cancelAlarm: Cancelled Alarm");
        }
    }

    /**
     * startTime is a wall-clock time in milliseconds. RTC_WAKEUP fires it even while the device
     * sleeps, and reusing request code 0 with the same component means a new alarm replaces any
     * earlier one.
     */
    private void setUpdateLeaveTimeAlarm(long startTime) {
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        //this will update the leave at time of the route at the given time in order to show real time of the leave.
        Intent intent = new Intent(getContext(), AlarmUpdateLeaveTimeReceiver.class);
        alarmManager.set(AlarmManager.RTC_WAKEUP, startTime,
                alarmRefreshIntent = Utils.createPendingIntentGetBroadCast(getContext(), 0,
                intent, 0));
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wraps RouteViewModel.getInstance() in a factory, so this lookup and the one in
        // setupViewPager return the model that holds the selected routes.
        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel routeViewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
        route = routeViewModel.getRoute();
        if(routeViewModel.getReturnRoute() != null)
            returnRoute = routeViewModel.getReturnRoute();
        // mCallBack is assigned in onAttach, which runs before onCreate, so the host's arguments
        // can be read here.
        Bundle args = mCallBack.getArguments();
        if(route != null) {
            if (route.isLongRoute() && route.getSchedule() != null)
                scheduleId = route.getSchedule().getId();
        }
        if(returnRoute != null) {
            if (returnRoute.isLongRoute() && returnRoute.getSchedule() != null)
                returnScheduleId = returnRoute.getSchedule().getId();
        }

        // For unscheduled trips, the departure time and passenger count come from the host
        // arguments. For scheduled trips, the route's own departure is used with one passenger,
        // and departureTime stays null if there is no route.
        if (!args.getBoolean(TripDetailsActivity.EXTRA_ISSCHEDULED)) {
            departureTime = new Date(args.getLong(TripDetailsActivity.EXTRA_DEP_TIME));
            numPassengers = args.getInt(TripDetailsActivity.EXTRA_PASSENGERS);
        } else {
            if (route != null) {
                departureTime = route.getDepartureTime().getDateWithTz();
                numPassengers = 1;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.bottom_sheet_trip_details, container, false);
        viewPager = rootView.findViewById(R.id.viewPager);
        tabLayout = rootView.findViewById(R.id.tabsLayout);
        // The tabs are linked to the pager before it has an adapter. They are filled from the page
        // titles once setupViewPager sets the adapter.
        tabLayout.setupWithViewPager(viewPager);
        timeTV = rootView.findViewById(R.id.timeTV);
        durationTV = rootView.findViewById(R.id.durationTV);
        leaveTitleTV = rootView.findViewById(R.id.leaveTitleTV);
        leaveMinLayout = rootView.findViewById(R.id.leaveMinLayout);
        leaveMinValueTV = rootView.findViewById(R.id.leaveMinValueTV);
        leaveAtTV = rootView.findViewById(R.id.leaveAtTV);
        walkDurationTV = rootView.findViewById(R.id.walkDurationTV);
        tabLayoutContainer = rootView.findViewById(R.id.tabLayoutContainer);
        directionsLayout = rootView.findViewById(R.id.directionLayout);
        leaveMinTV = rootView.findViewById(R.id.leaveMinTV);

        // Google Play services are tried first and Huawei Mobile Services only when Google's check
        // does not return SUCCESS. If neither succeeds, placeType and myLocationService stay null.
        int checkGGAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext());
        if (checkGGAvailability == ConnectionResult.SUCCESS) {
            placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.GOOGLE_PLACE);
            myLocationService = new Intent(getContext(), MyLocationService.class);
        } else {
            int checkHWAvailability = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(getContext());
            if (checkHWAvailability == ConnectionResult.SUCCESS) {
                placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.HUAWEY_PLACE);
                myLocationService = new Intent(getContext(), MyLocationServiceHuawei.class);
            }
        }

        directionsBtn = rootView.findViewById(R.id.directionsBtn);
        // Runs connectivity, then permission, then GPS. Only when all three pass does
        // checkLocationConfiguration run; each other case shows the location dialog or the host's
        // no-connection dialog.
        directionsBtn.setOnClickListener(view -> {
            if(mCallBack.isConnected()) {
                if(ContextCompat.checkSelfPermission(
                        this.getContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermGranted = true;
                }

                if(mLocationPermGranted) {
                    LocationManager locationManager = (LocationManager) this.getContext().getSystemService(Context.LOCATION_SERVICE);
                    //GPS enabled
                    if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        //This will close the dialog
                        if(this.gpsDialog != null && this.gpsDialog.isShowing()){
                            gpsDialog.dismiss();
                        }
                        checkLocationConfiguration();
                    }else{
                        //Open the dialog to suggest the user to turn on the gps or not
                        firstConnect = true;
                        enableLocationDialog(mLocationPermGranted);
                    }
                }else{
                    //Without the location permission, ask the user to grant it
                    enableLocationDialog(mLocationPermGranted);
                }
            } else {
                mCallBack.showNoConnectionDialog();

            }
        });

        // Each format prints HH:mm in a leg's own time zone, set by the instance initializer of
        // the anonymous subclass. For example, an instant of 13:05 UTC prints as 15:05 in a zone
        // two hours ahead of UTC.
        SimpleDateFormat departureTimeFormat = new SimpleDateFormat("HH:mm") {
            {
                setTimeZone(TimeZone.getTimeZone(route.getLegs().get(0).getDepartureTime().getTimezone()));
            }
        };

        SimpleDateFormat arrivalTimeFormat = new SimpleDateFormat("HH:mm") {
            {
                setTimeZone(TimeZone.getTimeZone(route.getLegs().get(route.getLegs().size() - 1).getArrivalTime().getTimezone()));

            }
        };

        // At this point the pager has no tabs, so the selected position is below 0 and the
        // outbound route is shown. This call fills the times and duration and, through
        // refreshLeaveInText, schedules the first alarm.
        refreshTitleWithRealtime(scheduleId);

        // alarmReceiver is registered only when the first leg departs in the future, because no
        // countdown updates follow a departure that has already passed.
        if(route.getLegs().get(0).getDepartureTime().getCalendar().getTimeInMillis() > System.currentTimeMillis()) {
            Utils.compatRegisterReceiver(getContext(), alarmReceiver, new IntentFilter() {{addAction(AlarmUpdateLeaveTimeReceiver.ALARM_UPDATE_LEAVE_TIME_ACTION);}}, false);
            alarmsUpdateLeaveReceiverRegistered = true;
        }
        // Both calls read the selected tab, which is still outbound at this point.
        setWalkingDurationText();
        setupViewPager();

        // When the trip is not directions-only and has a schedule id, the directions button is
        // hidden and the header is rewritten from the schedule times of the first and last legs.
        if(!mCallBack.onlyDirections()) {
            if(scheduleId != null && !scheduleId.equals("")) {
                directionsBtn.setVisibility(View.GONE);

                // The negated OR means the rewrite runs only when both the last leg and the first
                // leg have a schedule for scheduleId.
                if (!((route.getLegs().get(route.getLegs().size() - 1).getTransitDetailsForId(scheduleId).getSchedule()) == null ||
                        (route.getLegs().get(0).getTransitDetailsForId(scheduleId).getSchedule()) == null)) {

                    Date arrivalTime = route.getLegs().get(route.getLegs().size() - 1).getTransitDetailsForId(scheduleId).getSchedule().getArrivalTime().getDateWithTz();
                    arrivalTimeFormat.setTimeZone(TimeZone.getTimeZone(route.getLegs().get(route.getLegs().size() - 1)
                            .getTransitDetailsForId(scheduleId).getSchedule().getArrivalTime().getTimezone()));
                    // This local departureTime hides the field of the same name; the field is not
                    // changed.
                    Date departureTime = route.getLegs().get(0).getTransitDetailsForId(scheduleId).getSchedule().getDepartureTime().getDateWithTz();
                    Date realTimeDepartureFirstNotWalkingLeg = null;
                    // Finds the first non-walking leg and takes its realtime scheduled departure.
                    // The value stays null when that leg has no realtime or when every leg is
                    // walking.
                    for(RouteLeg_DTO leg : route.getLegs()){
                        if(leg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                            realTimeDepartureFirstNotWalkingLeg = leg.getTransitDetailsForId(scheduleId).getSchedule().getDepartureTime().getRealtime();
                            break;
                        }
                    }
                    departureTimeFormat.setTimeZone(TimeZone.getTimeZone(route.getLegs().get(0).getTransitDetailsForId(scheduleId).getSchedule().getDepartureTime().getTimezone()));
                    String formatted = departureTimeFormat.format(departureTime) + " - " + arrivalTimeFormat.format(arrivalTime);

                    timeTV.setText(formatted);

                    // The duration prefers each leg's realtime calendar and falls back to the
                    // planned one. For example, 08:10 to 09:35 gives 5,100,000 ms, which is passed
                    // as 5,100 seconds.
                    Calendar arrivalCalendar = route.getLegs().get(route.getLegs().size() - 1).getArrivalTime().getRealtime() != null ?
                            route.getLegs().get(route.getLegs().size() - 1).getArrivalTime().getRealtimeCalendar() :
                            route.getLegs().get(route.getLegs().size() - 1).getArrivalTime().getCalendar();
                    Calendar departureCalendar = route.getLegs().get(0).getDepartureTime().getRealtime() != null ?
                            route.getLegs().get(0).getDepartureTime().getRealtimeCalendar() :
                            route.getLegs().get(0).getDepartureTime().getCalendar();

                    final long diff = arrivalCalendar.getTimeInMillis() - departureCalendar.getTimeInMillis();
                    String durationStr = TimeUtils.getLegDurationTimeString(TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS));
                    ((TextView) rootView.findViewById(R.id.durationTV)).setText(String.format("(%s)", durationStr));

                    // The countdown is based on the realtime departure of the first transit leg
                    // when there is one, otherwise on the first leg's scheduled departure.
                    long diffTime = (realTimeDepartureFirstNotWalkingLeg != null ? realTimeDepartureFirstNotWalkingLeg.getTime()
                            : departureTime.getTime()) - System.currentTimeMillis();

                    // TimeUnit conversion truncates toward zero. So 59,999 ms gives 0 and shows
                    // "now", and so does a departure 30 seconds in the past.
                    long diffTimeMins = TimeUnit.MINUTES.convert(diffTime, TimeUnit.MILLISECONDS);

                    // Departures under an hour away show a minute countdown; later ones show the
                    // clock time instead.
                    if (diffTimeMins < 60) {

                        leaveMinLayout.setVisibility(View.VISIBLE);
                        leaveAtTV.setVisibility(View.GONE);
                        if (diffTimeMins <= 0) {
                            leaveMinValueTV.setText(R.string.now);
                            leaveMinTV.setVisibility(View.GONE);
                        } else {
                            leaveMinValueTV.setText(String.valueOf(diffTimeMins));
                            leaveMinTV.setVisibility(View.VISIBLE);
                        }
                        leaveTitleTV.setText(R.string.leave_in);
                    } else {
                        leaveMinLayout.setVisibility(View.GONE);
                        leaveAtTV.setVisibility(View.VISIBLE);
                        leaveAtTV.setText(departureTimeFormat.format(departureTime));
                        leaveTitleTV.setText(R.string.leave_at);
                    }
                }
            }
        }else
            directionsBtn.setVisibility(View.VISIBLE);

        // This check runs last, so it overrides any visibility set for the directions button
        // above.
        if (mCallBack.getArguments().getBoolean(
                TripDetailsActivity.EXTRA_ISSCHEDULED, false)) {
            // Navigation is not offered for scheduled trips
            directionsBtn.setVisibility(View.GONE);
        }

        return rootView;
    }

    /**
     * Returns true when fine location is already granted. Otherwise it asks for the permission and
     * returns false, and the answer arrives in onRequestPermissionsResult under
     * REQUEST_ID_GPS_PERMISSIONS.
     */
    private boolean checkAndRequestPermissionsGPS() {
        int locationPermission = ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else if(locationPermission == PackageManager.PERMISSION_GRANTED){
            mLocationPermGranted = true;
        }
        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    REQUEST_ID_GPS_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Reads the location interval, fastest interval and priority from preferences. These are
     * stored as strings, with defaults of 10000 ms, 5000 ms and high accuracy, and a stored value
     * that is not numeric makes Integer.parseInt throw NumberFormatException. The settings client
     * then checks whether the device can meet the request: on success the dialog closes and the
     * service starts; if a resolution is needed, the system settings prompt opens. Other failure
     * codes are ignored.
     */
    private void checkLocationConfiguration(){
        // Retrieving Preferences.
        SharedPreferences localeLocationPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        int locationInterval  = Integer.parseInt(localeLocationPref.getString(this.getString(R.string.interval_filter), "10000"));
        int locationFastInterval  = Integer.parseInt(localeLocationPref.getString(this.getString(R.string.fast_interval_filter), "5000"));
        String locationPriority  = localeLocationPref.getString(this.getString(R.string.priority_filter),
                String.valueOf(LocationRequest.PRIORITY_HIGH_ACCURACY));
        int checkGGAvailability = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getContext());
        if(checkGGAvailability == ConnectionResult.SUCCESS){
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setInterval(locationInterval);
            locationRequest.setFastestInterval(locationFastInterval);
            locationRequest.setPriority(Integer.parseInt(locationPriority));

            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);

            Task<LocationSettingsResponse> result =
                    LocationServices.getSettingsClient(this.getContext()).checkLocationSettings(builder.build());
            result.addOnSuccessListener(locationSettingsResponse -> {
                if(this.gpsDialog != null && this.gpsDialog.isShowing()){
                    gpsDialog.dismiss();
                }
                startMyLocationService();
            });
            result.addOnFailureListener(e -> {
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        e.printStackTrace();
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        try {
                            //Ask the user to change the location settings
                            startIntentSenderForResult(resolvable.getResolution().getIntentSender(),
                                    111, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException ignored) {
                        }
                        break;
                }
            });
        }else{
            // Mirrors the Google branch with the Huawei classes. When neither service is
            // available, the click ends here with nothing started.
            int checkHWAvailability = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this.getContext());
            if(checkHWAvailability == ConnectionResult.SUCCESS){
                com.huawei.hms.location.LocationRequest locationRequest = com.huawei.hms.location.LocationRequest.create();
                locationRequest.setInterval(locationInterval);
                locationRequest.setFastestInterval(locationFastInterval);
                locationRequest.setPriority(Integer.parseInt(locationPriority));

                com.huawei.hms.location.LocationSettingsRequest.Builder builder = new com.huawei.hms.location.LocationSettingsRequest.Builder()
                        .addLocationRequest(locationRequest);

                com.huawei.hmf.tasks.Task<com.huawei.hms.location.LocationSettingsResponse> result =
                        com.huawei.hms.location.LocationServices.getSettingsClient(this.getContext()).checkLocationSettings(builder.build());
                result.addOnSuccessListener(locationSettingsResponse -> {
                    if(this.gpsDialog != null && this.gpsDialog.isShowing()){
                        gpsDialog.dismiss();
                    }
                    startMyLocationService();
                });
                result.addOnFailureListener(e -> {
                    int statusCode = ((com.huawei.hms.common.ApiException) e).getStatusCode();
                    switch (statusCode) {
                        case 6: // resolution required
                            e.printStackTrace();
                            com.huawei.hms.common.ResolvableApiException resolvable = (com.huawei.hms.common.ResolvableApiException) e;
                            try {
                                //Ask the user to change the location settings
                                startIntentSenderForResult(resolvable.getResolution().getIntentSender(),
                                        111, null, 0, 0, 0, null);
                            } catch (IntentSender.SendIntentException ignored) {
                            }
                            break;
                    }
                });
            }
        }

    }

    /**
     * The service gets fixed "1000" arguments rather than the preference values read in
     * checkLocationConfiguration. The host is then told to follow the trip.
     */
    private void startMyLocationService(){
        this.placeType.startLocationService(myLocationService, null, getContext(), "1000", "1000", false);
        mCallBack.followTrip();
    }

    /**
     * After this, alarms only flag needToRefresh. The GPS receiver is dropped while the sheet is
     * not in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        isVisible = false;
        if(isGPSReceiverRegistered){
            isGPSReceiverRegistered = false;
            getActivity().unregisterReceiver(gpsReceiver);
        }

    }

    /**
     * Runs any refresh that an alarm flagged while paused. The registered flag stops the GPS
     * receiver from being registered twice across resume cycles.
     */
    @Override
    public void onResume() {
        super.onResume();
        isVisible = true;

        if(needToRefresh){
            refreshLeaveInText();
        }

        if(!isGPSReceiverRegistered) {
            isGPSReceiverRegistered = true;
            Utils.compatRegisterReceiver(getContext(), gpsReceiver,
                    new IntentFilter("android.location.PROVIDERS_CHANGED"), false);
        }
    }


    /**
     * Unregisters alarmReceiver from the same context it was registered on, and cancels the
     * pending alarm so it cannot fire after the fragment is gone. It also drops the GPS receiver
     * if onPause has not already done so.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(alarmsUpdateLeaveReceiverRegistered) {
            alarmsUpdateLeaveReceiverRegistered = false;
            getContext().unregisterReceiver(alarmReceiver);
        }

        cancelAlarm();
        if(isGPSReceiverRegistered) {
            getActivity().unregisterReceiver(gpsReceiver);
            isGPSReceiverRegistered = false;
        }
    }

    /**
     * Scrolls the selected tab back to its initial position and shows or hides
     * the directions layout depending on the expanded state.
     * @param setExpanded True if is expanded. False otherwise.
     */
    public void setExpandedMode(boolean setExpanded) {
        ((TripDetailsFragment)pagerAdapter.getItem(tabLayout.getSelectedTabPosition()))
                .scrollToInitialState();

        if(setExpanded) {
            directionsLayout.setVisibility(View.GONE);
        }else
            directionsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The outbound page is always added. The return page and the tab strip are added only when the
     * view model holds a return route. The tab listener keeps the header, the walking time, the
     * directions button and each page's selected state in step with the chosen tab.
     */
    public void setupViewPager(){
        pagerAdapter = new MainPagerAdapter(getChildFragmentManager()) {
            @Override
            public CharSequence getPageTitle(int position) {
             // Positions other than 0 and 1 have no title.
             switch (position){
                 default: return null;
                 case 0: return getString(R.string.segmented_outbound).toUpperCase();
                 case 1: return getString(R.string.segmented_return).toUpperCase();
             }
            }
        };
        Bundle args = mCallBack.getArguments();
        pagerAdapter.addFrag(TripDetailsFragment.newInstance(false,
                args.getBoolean(TripDetailsActivity.EXTRA_ISSCHEDULED, false), numPassengers));
        SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
        RouteViewModel viewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
        if(viewModel.returnRoute != null) {
            tabLayoutContainer.setVisibility(View.VISIBLE);
            pagerAdapter.addFrag(TripDetailsFragment.newInstance(true,
                    args.getBoolean(TripDetailsActivity.EXTRA_ISSCHEDULED, false), numPassengers));
        }
        viewPager.setAdapter(pagerAdapter);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // By the time this callback runs, the selected position already reflects the new
                // tab. That lets refreshTitleWithRealtime, setWalkingDurationText and
                // getDirectionsVisibility read the route for this tab, while the schedule id
                // passed here matches the same tab.
                viewPager.requestLayout();
                mCallBack.onRouteSelected(tab.getPosition() != 0);
                refreshTitleWithRealtime(tab.getPosition() == 0 ? scheduleId : returnScheduleId);
                setWalkingDurationText();
                directionsBtn.setVisibility(getDirectionsVisibility());
                ((TripDetailsFragment) pagerAdapter.getItem(tab.getPosition())).setSelected(true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                ((TripDetailsFragment) pagerAdapter.getItem(tab.getPosition())).setSelected(false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * False whenever only the outbound page exists, because then there is no tab at position 1.
     */
    public boolean isReturnSelected(){
        return tabLayout.getSelectedTabPosition() == 1;
    }

    public Date getDepartureTime() {
        return departureTime;
    }

    public MainPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * Set by alarmReceiver and cleared at the end of each refreshLeaveInText.
     */
    private boolean needToRefresh = false;
    /**
     * Works out the planned departure from the first leg, using its transit details unless it is a
     * walking leg. It then finds the realtime departure of the first transit leg and the planned
     * arrival of the last leg, and shows the realtime values when RealtimeUtils reports realtime
     * for the route. The duration comes from leg-level calendars, and the method ends by redrawing
     * the leave text.
     */
    public void refreshTitleWithRealtime(String scheduleId){

        // Tab 0 (or no tab yet, before the pager is set up) shows the outbound route and tab 1 the return route. The scheduleId passed in must
        // belong to the same tab.
        final Route_DTO routeToRefresh = tabLayout.getSelectedTabPosition() <= 0 ? route : returnRoute;
        Date departureTime;

        // A walking first leg has no transit details, so its own departure time is used instead.
        if(routeToRefresh.getLegs().get(0).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
            RouteTransitDetails_DTO routeTransitDetails_dto = routeToRefresh.getLegs().get(0).getTransitDetailsForId(scheduleId);
            departureTime = routeTransitDetails_dto.getDepartureTime().getDateWithTz();
        }else
            departureTime = routeToRefresh.getLegs().get(0).getDepartureTime().getDateWithTz();


        Date realTimeDepartureFirstNotWalkingLeg = null;
        for(RouteLeg_DTO leg : routeToRefresh.getLegs()){
            if(leg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                realTimeDepartureFirstNotWalkingLeg = leg.getTransitDetailsForId(scheduleId).getDepartureTime().getRealtime();
                break;
            }
        }

        SimpleDateFormat departureTimeFormat = new SimpleDateFormat("HH:mm") {
            {
                setTimeZone(TimeZone.getTimeZone(routeToRefresh.getLegs().get(0).getDepartureTime().getTimezone()));

            }
        };

        SimpleDateFormat arrivalTimeFormat = new SimpleDateFormat("HH:mm") {
            {
                setTimeZone(TimeZone.getTimeZone(routeToRefresh.getLegs().get(routeToRefresh.getLegs().size() - 1).getArrivalTime().getTimezone()));
            }
        };

        final RouteLeg_DTO lastLeg = routeToRefresh.getLegs().get(routeToRefresh.getLegs().size() - 1);

        Date arrivalTime;

        // Same split for the arrival: a walking last leg uses its own time, and a transit leg uses
        // the details for scheduleId.
        if(lastLeg.getMode() == RouteTransitDetails_DTO.TravelMode.WALKING)
            arrivalTime = lastLeg.getArrivalTime().getDateWithTz();
        else
            arrivalTime = lastLeg.getTransitDetailsForId(scheduleId).getArrivalTime().getDateWithTz();

        Date realTimeArrivalRoute = RealtimeUtils.getArrivalRealtime(routeToRefresh, scheduleId);
        // Without realtime, the arrival falls back to the last leg's own arrival when the transit
        // arrival is null.
        timeTV.setText(String.format("%s - %s", arrivalTimeFormat.format(RealtimeUtils.hasRealtime(routeToRefresh) && realTimeDepartureFirstNotWalkingLeg != null ? realTimeDepartureFirstNotWalkingLeg : departureTime),
                arrivalTimeFormat.format(RealtimeUtils.hasRealtime(routeToRefresh) ? realTimeArrivalRoute : arrivalTime != null ? arrivalTime : lastLeg.getArrivalTime().getDateWithTz())));
        Calendar arrivalCalendar = lastLeg.getArrivalTime().getRealtime() != null ?
                lastLeg.getArrivalTime().getRealtimeCalendar() :
                lastLeg.getArrivalTime().getCalendar();
        Calendar departureCalendar = routeToRefresh.getLegs().get(0).getDepartureTime().getRealtime() != null ?
                routeToRefresh.getLegs().get(0).getDepartureTime().getRealtimeCalendar() :
                routeToRefresh.getLegs().get(0).getDepartureTime().getCalendar();

        final long diff = arrivalCalendar.getTimeInMillis() - departureCalendar.getTimeInMillis();
        String durationStr = TimeUtils.getLegDurationTimeString(TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS));
        durationTV.setText(String.format("(%s)", durationStr));

        refreshLeaveInText();

    }

    /**
     * Returns early when detached, since an alarm broadcast can arrive after the fragment leaves
     * its host. Cancelling first keeps at most one pending alarm, because each pass below
     * schedules a new one.
     */
    public void refreshLeaveInText(){
        if(getContext() == null) return;

        cancelAlarm();

        // The schedule id and the route are picked by the same tab test, so the lookups below use
        // matching data.
        String scheduleID = tabLayout.getSelectedTabPosition() <= 0 ? scheduleId : returnScheduleId;
        Route_DTO routeToRefresh = tabLayout.getSelectedTabPosition() <= 0 ? route : returnRoute;
        Date departureTime;

        if(routeToRefresh.getLegs().get(0).getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
            RouteTransitDetails_DTO routeTransitDetails_dto = routeToRefresh.getLegs().get(0).getTransitDetailsForId(scheduleID);
            departureTime = routeTransitDetails_dto.getDepartureTime().getDateWithTz();
        }else
            departureTime = routeToRefresh.getLegs().get(0).getDepartureTime().getDateWithTz();

        // A realtime departure of the first transit leg overrides the planned time only when it is
        // present; the loop stops at that leg either way.
        for(RouteLeg_DTO leg : routeToRefresh.getLegs()){
            if(leg.getMode() != RouteTransitDetails_DTO.TravelMode.WALKING) {
                RouteTransitDetails_DTO routeTransitDetails = leg.getTransitDetailsForId(scheduleID);
                Date realTimeFirstNotWalkingLegDeparture = routeTransitDetails.getDepartureTime().getRealtime();
                if(realTimeFirstNotWalkingLegDeparture != null){
                    departureTime = realTimeFirstNotWalkingLegDeparture;
                }
                break;
            }
        }



        // Only future departures get leave text and a new alarm. A past departure hides the views
        // and schedules nothing.
        if(System.currentTimeMillis() < departureTime.getTime()){
            leaveTitleTV.setVisibility(View.VISIBLE);
            SimpleDateFormat departureTimeFormat = new SimpleDateFormat("HH:mm") {
                {
                    setTimeZone(TimeZone.getTimeZone(route.getLegs().get(0).getDepartureTime().getTimezone()));

                }
            };
            long timeToUpdate;
            BigDecimal millis = BigDecimal.valueOf(60*1000);
            // FLOOR division gives whole minutes. For example, 150,000 ms gives 2, and 59,000 ms
            // gives 0, which shows "now".
            BigDecimal diffTime = BigDecimal.valueOf((departureTime.getTime() - System.currentTimeMillis())).divide(millis, RoundingMode.FLOOR);

            int diffTimeMins = diffTime.intValue();
            if (diffTimeMins < 60) {
                //refresh again at the start of the next minute
                millis = BigDecimal.valueOf((System.currentTimeMillis() + (60 * 1000)));
                // Converting to minutes truncates, so this is the start of the next minute. For
                // example, a current time of 10:00:42.300 plus 60 s is 10:01:42.300, which becomes
                // 10:01:00.000.
                timeToUpdate = TimeUnit.MILLISECONDS.convert(TimeUnit.MINUTES.convert(millis.longValue(),
                        TimeUnit.MILLISECONDS), TimeUnit.MINUTES);
                leaveMinLayout.setVisibility(View.VISIBLE);
                leaveAtTV.setVisibility(View.GONE);
                if (diffTimeMins <= 0) {
                    leaveMinValueTV.setText(R.string.now);
                    leaveMinTV.setVisibility(View.GONE);
                } else {
                    leaveMinValueTV.setText(String.valueOf(diffTimeMins));
                    leaveMinTV.setVisibility(View.VISIBLE);
                }
                leaveTitleTV.setText(R.string.leave_in);

            } else {
                leaveMinLayout.setVisibility(View.GONE);
                leaveAtTV.setVisibility(View.VISIBLE);
                leaveAtTV.setText(departureTimeFormat.format(departureTime));
                leaveTitleTV.setText(R.string.leave_at);

                // For departures an hour or more away, the alarm fires exactly one hour before
                // departure, when countdown mode takes over. For example, a 14:30 departure gives
                // an alarm at 13:30.
                timeToUpdate = departureTime.getTime() - TimeUnit.MILLISECONDS.convert(60, TimeUnit.MINUTES);
            }
            setUpdateLeaveTimeAlarm(timeToUpdate);
        }else{
            //the departure has already passed, so hide the leave views
            leaveTitleTV.setVisibility(View.GONE);
            leaveMinLayout.setVisibility(View.GONE);
            leaveAtTV.setVisibility(View.GONE);
        }
        // Cleared only after the views are redrawn, so a flag set while paused survives until
        // onResume runs this.
        needToRefresh = false;
    }

    /**
     * Shows the walking duration of the selected route, or hides it when there is none.
     */
    public void setWalkingDurationText() {
        // An exact 0.0 duration hides the label; any other value is shown through TimeUtils.
        Route_DTO routeDTO = tabLayout.getSelectedTabPosition() <= 0 ? route : returnRoute;
        if (routeDTO.getWalkingDuration() != 0.0) {
            walkDurationTV.setVisibility(View.VISIBLE);
            walkDurationTV.setText(TimeUtils.getTimeString(routeDTO.getWalkingDuration()));
        } else {
            walkDurationTV.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        try{
            mCallBack = (TripDetailsListener) context;
        }catch (ClassCastException e){
            throw new ClassCastException(context.toString() + " must implement TripDetailsListener");
        }
    }

    /**
     * Sets the button directly through Utils and also returns the visibility, which the tab
     * listener applies again. On the outbound tab, the button is shown first, then hidden for a
     * schedule id unless the trip is directions-only, then hidden for scheduled trips; the last
     * rule that applies wins. Every other tab hides it.
     */
    public int getDirectionsVisibility(){
        if(tabLayout.getSelectedTabPosition() == 0) {
            int visibility;
            Utils.showView(directionsBtn);
            if(!mCallBack.onlyDirections() && scheduleId != null && !scheduleId.equals("")){
                visibility = View.GONE;
                Utils.hideView(directionsBtn);
            }else
                visibility = View.VISIBLE;

            if (mCallBack.getArguments().getBoolean(
                    TripDetailsActivity.EXTRA_ISSCHEDULED, false)) {
                // Navigation is not offered for scheduled trips
                visibility = View.GONE;
                Utils.hideView(directionsBtn);
            }

            return visibility;
        } else {
            Utils.hideView(directionsBtn);
            return View.GONE;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "Permission callback called-------");
        switch (requestCode) {
            case REQUEST_ID_GPS_PERMISSIONS: {
                Map<String, Integer> perms = new HashMap<>();
                // Initialize the map with the location permission
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                // Fill with actual results from user
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                }
            }
        }

        int locationPermission = ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        // Once granted, the settings check follows directly, without the user pressing the button
        // again.
        if(locationPermission == PackageManager.PERMISSION_GRANTED){
            checkLocationConfiguration();
        }else{
            //The user don't want to see any dialog afterwards so the state is locked
            SharedPreferences localeLocationPref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
            boolean shouldShow = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
            // No rationale after a denial means the system no longer shows the prompt. Storing
            // "locked" makes enableLocationDialog open the location menu next time.
            if(!shouldShow){
                // commit writes synchronously, so the flag is stored before any later dialog reads
                // it.
                localeLocationPref.edit().putBoolean("locked", true).commit();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 111 is the request code of the settings resolution started in
        // checkLocationConfiguration. RESULT_OK starts the service, a cancellation only logs, and
        // every other request code goes to the superclass.
        if(requestCode == 111) {
            Log.d(TAG, "request location result");
            switch (resultCode){
                case Activity.RESULT_OK:
                    Log.d(TAG, "onActivityResult: REQUEST LOCATION RESOLVED");
                    startMyLocationService();
                    break;
                case Activity.RESULT_CANCELED:
                    Log.d(TAG, "onActivityResult: REQUEST LOCATION CANCELLED");
                    break;
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


}
