/*
 * Shows one micromobility vehicle passed in through the launching intent and lets the user start a
 * ride on it. onCreate fills the labels from the vehicle data, picks Google or Huawei location
 * support, and wires four click listeners that share one double-tap timer. Unlocking needs fine
 * location permission: without it, the unlock button rechecks the permission or shows a dialog
 * that asks again or opens app settings. Once permission is granted, a device location-settings
 * check runs, and passing it starts the location service. The unlock request goes to
 * Micromobility_Info_WS, which answers through this class's listener methods; each answer hides
 * the spinner and restores the button label, and success moves on to the confirm screen.
 */
package belnolor.belnolor.home.Micromobility;

import android.Manifest;
import android.app.ActivityOptions;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import belnolor.locationservice.MyLocationService;
import belnolor.locationservice.MyLocationServiceHuawei;
import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.home.Micromobility.dtos.ActiveMicromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.ChosenMicromobility_DTO;
import belnolor.belnolor.home.Micromobility.dtos.Limits;
import belnolor.belnolor.home.Micromobility.dtos.ReportProblem_DTO;
import belnolor.belnolor.pickPlaces.PickPlaceFragment;
import belnolor.belnolor.pickPlaces.PickPlaceType;
import belnolor.belnolor.pickPlaces.PickPlaceWrapper;
import belnolor.belnolor.utils.AppLifecycleObserver;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

public class BikeInfoActivity extends PickActivity implements Micromobility_Info_WS.MicromobilityListenerInfo {

    private TextView nameTv, agencyTV, agencyOperatedTV, docaTV, freeTV, minutesTV;
    private SolidButton containerBuy;
    private Micromobility_Info_WS micromobility_ws;
    private ChosenMicromobility_DTO bikeInfo;
    public final static String BIKE_NAME = "bikeName";
    /**
     * Permissions still missing; checkAndRequestPermissionsGPS adds to it and
     * onRequestPermissionsResult clears it when the permission stays denied.
     */
    private List<String> listPermissionsNeeded = new ArrayList<>();
    public static final String BIKE_INFO = "bikeInfo";
    /**
     * Set only by checkAndRequestPermissionsGPS and checkAgain; the unlock button reads it to
     * choose between starting the ride and asking for permission.
     */
    private boolean mLocationPermGranted = false;
    /**
     * Shared by all four click listeners, so a tap on any of them within 1000 ms of the last
     * accepted tap is dropped.
     */
    private long mLastClickTime = 0;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult only fills its result
     * map when it sees this code.
     */
    private static final int REQUEST_ID_GPS_PERMISSIONS = 100;
    private LinearLayout loadingLayout;
    /**
     * Set in onCreate from whichever location platform reports success; startMyLocationService
     * uses this together with myLocationService.
     */
    private PickPlaceFragment placeType;
    private Intent myLocationService;
    /**
     * Kept so a later successful location-settings check can dismiss it if it is still showing.
     */
    private AlertDialog gpsDialog;
    private ImageView reportIV,howToUseIV,stationIV;
    private String rideId, startTime, endTime;
    /**
     * Built once in onCreate from the vehicle data and handed to the report, how-to-use and
     * confirm-start screens.
     */
    private ReportProblem_DTO reportProblem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.micromobility_info);

        // Asks for fine location at once; the answer arrives later in onRequestPermissionsResult,
        // while an already granted permission sets mLocationPermGranted right here.
        checkAndRequestPermissionsGPS();

        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        //Pick Google or Huawei location services, whichever is available
        if (resultCode == ConnectionResult.SUCCESS) {

            placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.GOOGLE_PLACE);
            myLocationService = new Intent(this, MyLocationService.class);

        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {

            placeType = PickPlaceWrapper.getPickPlace(PickPlaceType.HUAWEY_PLACE);
            myLocationService = new Intent(this, MyLocationServiceHuawei.class);

        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // --- EDGE TO EDGE ---
        View rootView = findViewById(R.id.root_frame);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
            // The toolbar arrow goes through onBackPressed, so it is also blocked while an unlock
            // request is running.
            mToolbar.setNavigationOnClickListener(v -> {
                onBackPressed();
            });
        }

        // bikeInfo is read only when extras exist, but every later use dereferences it without a
        // check, so the launching intent must carry BIKE_INFO.
        if (getIntent().getExtras() != null)
            bikeInfo = getIntent().getParcelableExtra(BIKE_INFO);


        // The web-service object comes from getInstance, and this activity registers as its
        // listener for unlock results.
        micromobility_ws = Micromobility_Info_WS.getInstance(this);
        micromobility_ws.setListenerInfo(this);
        loadingLayout = findViewById(R.id.loadingLayout);
        nameTv = findViewById(R.id.nameTv);
        agencyTV = findViewById(R.id.agencyTV);
        docaTV = findViewById(R.id.docaTV);
        freeTV = findViewById(R.id.freeTV);
        minutesTV = findViewById(R.id.minutesTV);
        agencyOperatedTV = findViewById(R.id.agencyOperatedTV);
        containerBuy = findViewById(R.id.containerBuy);
        containerBuy.setButton(R.color.success_500_default, SolidButton.TextSize.LARGE);
        reportIV = findViewById(R.id.reportIV);
        howToUseIV = findViewById(R.id.howToUseIV);
        stationIV = findViewById(R.id.stationIV);

        if (bikeInfo.getOptions().getName() != null)
            nameTv.setText(bikeInfo.getOptions().getName());

        // A dock number of -1 means there is none, and the dock label keeps its layout text.
        if (bikeInfo.getOptions().getDocaNumber() != -1) {
            docaTV.setText(getString(R.string.dock) + " " + bikeInfo.getOptions().getDocaNumber());
        }
        if (bikeInfo.getOperator().name != null) {
            agencyTV.setText(bikeInfo.getOperator().name);
            agencyOperatedTV.setText(bikeInfo.getOperator().name);
        }

        // Only FREE pricing changes the labels; any other pricing type leaves both views with
        // their layout text.
        if (bikeInfo.getPricing().getType() != null) {
            if (bikeInfo.getPricing().getType().equals(ChosenMicromobility_DTO.Pricing.Type.FREE)) {
                freeTV.setText(R.string.free);
                containerBuy.setText(R.string.unlock_bike);

            }
        }

        // All three limit types write to the same label, so with several valid entries the last
        // one in the list wins: RIDE_DURATION 30 followed by DAILY_DURATION 120 shows 120 followed
        // by the min string. Entries with a value of -1 are skipped.
        if (bikeInfo.getLimits() != null) {
            for (Limits limits : bikeInfo.limits) {
                if (limits.getTypeLimits() != null) {
                    if (limits.getTypeLimits().equals(Limits.TypeLimits.RIDE_DURATION)) {
                        if (limits.getValue() != -1) {
                            minutesTV.setText(limits.getValue() + " " + getString(R.string.min));
                        }
                    } else if (limits.getTypeLimits().equals(Limits.TypeLimits.DAILY_DURATION)) {
                        if (limits.getValue() != -1) {
                            minutesTV.setText(limits.getValue() + " " + getString(R.string.min));
                        }
                    } else if (limits.getTypeLimits().equals(Limits.TypeLimits.USER_ACTIVE)) {
                        if (limits.getValue() != -1) {
                            minutesTV.setText(limits.getValue() + " " + getString(R.string.min));
                        }
                    }
                }
            }
        }


        reportProblem = new ReportProblem_DTO(bikeInfo.getOptions().getId(), bikeInfo.getOptions().getName(), bikeInfo.getOptions().getLocationId(),
                bikeInfo.getOperator().getId());
        reportProblem.setLocationName(bikeInfo.getOptions().getLocationName());

        containerBuy.setOnClickListener(v -> {
            // Permission granted: start the unlock request. The double-tap guard sits inside this
            // branch, so the permission path below is not throttled.
            if (mLocationPermGranted) {
                // PREVENT DOUBLE CLICK
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                // The empty label marks a request in flight: onBackPressed ignores back while it
                // is empty, and each listener callback sets the label again.
                containerBuy.setText("");
                loadingLayout.setVisibility(View.VISIBLE);
                // The reply comes back through onStartRide or one of the error callbacks below,
                // not as a return value.
                micromobility_ws.startMicromobilityRide("", "", bikeInfo.getOptions().getId(), bikeInfo.getOptions().getLocationId(), bikeInfo.operator.getId());

            } else {
                // checkAgain sets mLocationPermGranted if the permission was granted since
                // onCreate, so performClick re-enters this listener once and takes the first
                // branch; otherwise the explanatory dialog opens.
                if (checkAgain()) {
                    containerBuy.performClick();
                } else {
                    enableLocationDialog();
                }
            }
        });

        // Uses the same shared timer as the unlock button. For example, if unlock is accepted at
        // 5000 ms, a report tap at 5600 ms is ignored because 600 is under 1000.
        reportIV.setOnClickListener(v -> {
            // PREVENT DOUBLE CLICK
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(this, MicromobilityReportProblem.class);
            intent.putExtra("reportProblem", reportProblem);
            startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.slide_up, R.anim.fade_none).toBundle());

        });

        howToUseIV.setOnClickListener(v -> {
            // PREVENT DOUBLE CLICK
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(this, MicromobilityHowToUse.class);
            // The how-to-use screen receives the same reportProblem object under the same key as
            // the report screen.
            intent.putExtra("reportProblem", reportProblem);
            startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.slide_up, R.anim.fade_none).toBundle());
        });

        stationIV.setOnClickListener(v -> {
            // PREVENT DOUBLE CLICK
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            Intent intent = new Intent(this, BikesActivity.class);
            // The whole vehicle object goes to BikesActivity under the key stations.
            intent.putExtra("stations", bikeInfo);
            startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.slide_up, R.anim.fade_none).toBundle());
        });
    }

    @Override
    public void onStartRide(String responserideId, String responseBikeId, String responselocationId) {

        // Undo the in-flight state set by the unlock button before leaving.
        loadingLayout.setVisibility(View.GONE);
        containerBuy.setText(R.string.unlock_bike);

        // Item and vehicle types are converted by upper-casing the source enum constant's name and
        // calling valueOf, so each enum pair must share constant names apart from case; a name
        // with no match throws IllegalArgumentException.
        ActiveMicromobility_DTO activeMicromobility = new ActiveMicromobility_DTO(
                responseBikeId, "", responserideId, responselocationId, bikeInfo.getOptions().getName(), -1,
                ActiveMicromobility_DTO.ItemType.valueOf(bikeInfo.getOptions().getItemType().name().toUpperCase()),
                ActiveMicromobility_DTO.VehicleType.valueOf(bikeInfo.getOptions().getVehicleType().name().toUpperCase()),
                bikeInfo.getOperator(), bikeInfo.getLimits());

        Intent intent = new Intent(this, MicromobilityConfirmStart.class);
        intent.putExtra("reportProblem", reportProblem);
        intent.putExtra("activeMicro", activeMicromobility);
        startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.slide_up, R.anim.fade_none).toBundle());
        // Finishing removes this screen, so going back from the confirm screen does not return to
        // the unlock button.
        finish();
    }

    @Override
    public void onGenericUnlockError() {
        loadingLayout.setVisibility(View.GONE);
        containerBuy.setText(R.string.unlock_bike);

        // Both dialog callbacks are empty, so the dialog's buttons trigger no further action in
        // this activity.
        DialogUtils.showDefaultInfoDialogWithImage(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            @Override
            public void onPositiveClick() {

            }

            @Override
            public void onNegativeClick() {

            }
        }, R.drawable.ic_no_cross, getString(R.string.oh_no), getString(R.string.there_problem),
                getString(R.string.try_again), null, false, true);

    }

    @Override
    public void onBenefitError() {
        loadingLayout.setVisibility(View.GONE);
        containerBuy.setText(R.string.unlock_bike);

        // A benefit error opens the join screen instead of showing a dialog.
        Intent intent = new Intent(this, JoinMobiActivity.class);
        startActivity(intent, ActivityOptions.makeCustomAnimation(this, R.anim.slide_up, R.anim.fade_none).toBundle());

    }

    @Override
    public void onUserBlackListedError() {
        // Only the in-flight state is undone; no message is shown in this case.
        loadingLayout.setVisibility(View.GONE);
        containerBuy.setText(R.string.unlock_bike);
    }

    @Override
    public void onBikeAlreadyInUse(String title, String message) {
        loadingLayout.setVisibility(View.GONE);
        containerBuy.setText(R.string.unlock_bike);

        // Title and message come from the service reply rather than from local string resources.
        DialogUtils.showDefaultInfoDialogWithImage(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            @Override
            public void onPositiveClick() {

            }

            @Override
            public void onNegativeClick() {

            }
        }, R.drawable.ic_no_cross, title, message,
                getString(R.string.ok), null, false, true);
    }

    @Override
    public void onBikeDockNotAvailable(String title, String message) {
        loadingLayout.setVisibility(View.GONE);
        containerBuy.setText(R.string.unlock_bike);

        DialogUtils.showDefaultInfoDialogWithImage(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            @Override
            public void onPositiveClick() {

            }

            @Override
            public void onNegativeClick() {

            }
        }, R.drawable.ic_no_cross, title, message,
                getString(R.string.ok), null, false, true);
    }

    @Override
    public void onLocationTooFar(int distance) {
        loadingLayout.setVisibility(View.GONE);
        containerBuy.setText(R.string.unlock_bike);

        DialogUtils.showDefaultInfoDialogWithImage(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            @Override
            public void onPositiveClick() {

            }

            @Override
            public void onNegativeClick() {

            }
        }, R.mipmap.bg_splash2, getString(R.string.too_far_away),
                String.format(getString(R.string.meters_away), distance),
                getString(R.string.ok), null, false, true);

    }

    @Override
    public void onBackEndError() {
        // Like the blacklist case, this only resets the button and the spinner.
        loadingLayout.setVisibility(View.GONE);
        containerBuy.setText(R.string.unlock_bike);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed while the unlock label is empty, that is, between a tap on unlock and
        // the service's reply.
        if (containerBuy.getText().length() != 0) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when fine location is already granted; otherwise it queues the permission,
     * starts the system request with code 100 and returns false.
     */
    private boolean checkAndRequestPermissionsGPS() {

        int permGPS = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permGPS != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else if (permGPS == PackageManager.PERMISSION_GRANTED) {
            mLocationPermGranted = true;
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    REQUEST_ID_GPS_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Rechecks the permission without asking the user, and sets the flag only when it is granted.
     */
    private boolean checkAgain() {
        int permGPS = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);

        if (permGPS == PackageManager.PERMISSION_GRANTED) {
            mLocationPermGranted = true;
            return true;
        } else
            return false;
    }

    /**
     * The outcome is decided by re-reading the live permission state below, not by grantResults.
     * mLocationPermGranted is not set here; the unlock button picks up a grant through checkAgain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        Log.d(AppLifecycleObserver.TAG, "Permission callback called-------");
        if (requestCode == REQUEST_ID_GPS_PERMISSIONS) {
            Map<String, Integer> perms = new HashMap<>();
            // Initialize the map with the location permission
            perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);

            // Fill with actual results from user
            if (grantResults.length > 0) {
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);
            }
        }

        // A grant leads on to the device location-settings check, and a denial empties the queue
        // so the next request starts from an empty list.
        int permGPS = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permGPS == PackageManager.PERMISSION_GRANTED) {
            checkLocationConfiguration();

        } else {
            listPermissionsNeeded.clear();
        }
    }

    /**
     * Builds a location request from preference strings, with defaults of 10000 ms interval, 5000
     * ms fastest interval and high-accuracy priority, and asks the available platform whether the
     * device settings satisfy it.
     */
    private void checkLocationConfiguration() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Values are stored as strings and parsed here, so a non-numeric stored value throws
        // NumberFormatException.
        int interval = Integer.parseInt(preferences.getString(getString(R.string.interval_filter), "10000"));
        int fastInterval = Integer.parseInt(preferences.getString(getString(R.string.fast_interval_filter), "5000"));
        String priority = preferences.getString(getString(R.string.priority_filter), String.valueOf(LocationRequest.PRIORITY_HIGH_ACCURACY));

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(interval);
            mLocationRequest.setFastestInterval(fastInterval);
            mLocationRequest.setPriority(Integer.parseInt(priority));
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            SettingsClient client = LocationServices.getSettingsClient(getApplicationContext());
            Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
            // Settings already satisfy the request: close the permission dialog if it is still up
            // and start location updates.
            task.addOnSuccessListener(locationSettingsResponse -> {

                if (gpsDialog != null && gpsDialog.isShowing()) {
                    gpsDialog.dismiss();
                }

                startMyLocationService();
            });

            task.addOnFailureListener(e -> {
                int statusCode = ((ApiException) e).getStatusCode();
                // Only RESOLUTION_REQUIRED is handled, by launching the platform's own
                // settings-resolution screen with request code 111; any other status does nothing.
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:
                        e.printStackTrace();
                        try {
                            ResolvableApiException rae = (ResolvableApiException) e;
                            startIntentSenderForResult(rae.getResolution().getIntentSender(), 111, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException sie) {

                        }
                        break;
                }
            });

        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
            // Same flow as the Google branch, using the Huawei location classes and task type.
            com.huawei.hms.location.LocationRequest mLocationRequest= com.huawei.hms.location.LocationRequest.create();
            mLocationRequest.setInterval(interval);
            mLocationRequest.setFastestInterval(fastInterval);
            mLocationRequest.setPriority(Integer.parseInt(priority));
            com.huawei.hms.location.LocationSettingsRequest.Builder builder = new com.huawei.hms.location.LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            com.huawei.hms.location.SettingsClient client = com.huawei.hms.location.LocationServices.getSettingsClient(getApplicationContext());
            com.huawei.hmf.tasks.Task<com.huawei.hms.location.LocationSettingsResponse> task = client.checkLocationSettings(builder.build());
            task.addOnSuccessListener(locationSettingsResponse -> {

                if (getApplicationContext() != null) {

                    if (gpsDialog != null && gpsDialog.isShowing()) {
                        gpsDialog.dismiss();
                    }

                    startMyLocationService();

                }
            });

            task.addOnFailureListener(e -> {

                int statusCode = ((com.huawei.hms.common.ApiException) e).getStatusCode();

                switch (statusCode) {
                    // resolution required
                    case 6:

                        e.printStackTrace();

                        try {
                            com.huawei.hms.common.ResolvableApiException rae = (com.huawei.hms.common.ResolvableApiException) e;
                            startIntentSenderForResult(rae.getResolution().getIntentSender(), 111, null, 0, 0, 0, null);
                        } catch (IntentSender.SendIntentException sie) {

                        }

                        break;

                }
            });
        }

    }

    /**
     * Skips the start once the activity is finishing; an IllegalStateException from starting the
     * service is printed and does not close the screen.
     */
    private void startMyLocationService() {

        if (!isFinishing()) {
            try {
                placeType.startLocationService(myLocationService, null, BikeInfoActivity.this, "10000", "5000", false);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * The dialog cannot be cancelled. Its settings button asks for the permission again when
     * Android says a rationale should be shown, and otherwise opens this app's system details
     * page, where the user must enable location by hand.
     */
    public void enableLocationDialog() {

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle(getResources().getText(R.string.allow_precise_location));
        mBuilder.setMessage(getResources().getText(R.string.allow_precise_location_trip));
        mBuilder.setCancelable(false);
        mBuilder.setPositiveButton(getResources().getText(R.string.settings), (dialog, which) -> {

            if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

                checkAndRequestPermissionsGPS();

            } else {

                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                dialog.dismiss();

            }
        });

        gpsDialog = mBuilder.create();
        gpsDialog.show();
    }
}
