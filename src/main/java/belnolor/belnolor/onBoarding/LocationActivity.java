/*
 * Runs the onboarding step that asks a signed-in user to turn on location, then saves the user's
 * profile and moves on. onCreate builds a User, either from a parcelable extra or from name extras
 * plus the Firebase account. The enable button goes through the permission check, then the
 * location-settings check on Google or Huawei services, then sendEmail. The not-now button, back,
 * and leaving the screen (onPause) go straight to sendEmail. sendEmail may post a welcome-mail
 * request, then calls saveAction, which stores the user and routes on the pressedBack and
 * pressedButton flags. A connectivity receiver, registered in onResume and removed in onPause,
 * keeps isConnected up to date, and isConnected gates sendEmail.
 */
package belnolor.belnolor.onBoarding;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.myCascais.controllers.GetCustomerViverCascaisListener;
import belnolor.belnolor.myCascais.dal.MyCascaisWS_DAL;
import belnolor.belnolor.myCascais.dal.dto.CustomerViverCascais_DTO;
import belnolor.belnolor.myCascais.dal.dto.MyCascais_DTO;
import belnolor.belnolor.pickPlaces.PickPlaceFragment;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.travelCards.dal.Webservices_DAL;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class LocationActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 987;
    private LinearLayout enableLayout;
    private LinearLayout notNowLayout;
    /**
     * Becomes true when the permission is already held or is granted in the callback; nothing
     * resets it to false.
     */
    private boolean mLocationPermGranted = false;
    private FirebaseAnalytics mFirebaseAnalytics;

    private belnolor.belnolor.myCascais.dal.dto.MyCascais_DTO myCascaisDto;
    private User user;
    private String lastRegisterCall;

    /**
     * Set only by onBackPressed; in saveAction it turns the forward navigation into a plain close
     * of the task.
     */
    private boolean pressedBack = false;
    /**
     * Set by either button; together with pressedBack it tells onPause whether the user left
     * without choosing, and tells saveAction whether to navigate forward.
     */
    private boolean pressedButton = false;

    /**
     * Starts true so sendEmail can proceed before any connectivity broadcast has arrived.
     */
    private boolean isConnected = true;
    private PickPlaceFragment placeFragment;

    /**
     * Rechecks connectivity on every broadcast the receiver gets while it is registered.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnection();
        }
    };
    /**
     * Read from the intent extra; when true, saveAction opens WelcomeActivity for a result
     * carrying the same flag instead of closing the task.
     */
    private boolean assignAnonymous = false;
    /**
     * Keeps registration and unregistration paired, since unregisterReceiver throws if the
     * receiver is not registered.
     */
    private boolean isConnectionReceiverRegistered = false;
    private String TAG = "LocationActivity";
    private LinearLayout loadingLayout;

    /**
     * Network types 0 and 1 are the mobile and Wi-Fi types. If neither is connected, the method
     * marks the app offline and re-polls itself every 5 s through a Handler until one connects.
     * Any exception, such as a null NetworkInfo for a type the device lacks, is printed and leaves
     * isConnected unchanged.
     */
    private void checkConnection() {
        ConnectivityManager systemService;
        try {
            systemService = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (systemService.getNetworkInfo(0).getState() != NetworkInfo.State.CONNECTED && systemService.getNetworkInfo(1).getState() != NetworkInfo.State.CONNECTED) {
                isConnected = false;
                new Handler().postDelayed(this::checkConnection, 5000);
            } else {
                if (!isConnected) {
                    isConnected = true;
                    System.out.println("CONNECTED TO WIFI");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or the window feature cannot be requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//will hide the title
        setContentView(R.layout.activity_location);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View rootView = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Both flags start false for each new instance, so an early onPause counts as leaving
        // without a choice.
        pressedBack = false;
        pressedButton = false;

        enableLayout = findViewById(R.id.enableLayout);
        SolidButton enableLocationBtn = findViewById(R.id.enableTV);
        enableLocationBtn.setButton(R.string.enable_location_service, SolidButton.TextSize.LARGE);
        // The listener is on the surrounding layout, so a tap anywhere in it starts the permission
        // and settings flow.
        enableLayout.setOnClickListener(v -> {
            pressedButton = true;
            enableLocation();
        });

        notNowLayout = findViewById(R.id.notNowLayout);
        GhostButton dismissButton = findViewById(R.id.notNowLayoutButton);
        dismissButton.setLabel(R.string.not_now, SolidButton.TextSize.LARGE);
        // Not now takes the same sendEmail path as a successful settings check; pressedButton
        // makes saveAction open the welcome screen afterwards.
        notNowLayout.setOnClickListener(v -> {
            pressedButton = true;
            sendEmail();
        });

        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.GONE);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));

        // With no signed-in Firebase user, user stays null.
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if (currentUser != null) {
            // A parcelable extra under the myCascais key takes priority; the DTO is kept because
            // saveAction later uses it to fetch customer data and save a pass.
            if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("myCascais")) {
                myCascaisDto = getIntent().getParcelableExtra("myCascais");
                user = myCascaisDto.parseToUser(currentUser);
            } else {


                assignAnonymous = getIntent().getBooleanExtra("assignAnonymous", false);

                user = new User();
                String firstName = getIntent().getStringExtra("firstName");
                String lastName = getIntent().getStringExtra("lastName");

                // For example, extras A and B give the name "A B"; a missing extra is formatted as
                // the text "null".
                user.setName(String.format("%s %s", firstName, lastName));
                user.setFirstName(firstName);
                user.setLastName(lastName);
                user.setId(FirebaseAuth.getInstance().getCurrentUser().getUid());
                // A missing email or phone becomes an empty string; sendEmail then skips the mail
                // request for an empty email.
                user.setEmail(currentUser.getEmail() != null ? currentUser.getEmail() : "");
                user.setMobile(currentUser.getPhoneNumber() != null ? currentUser.getPhoneNumber() : "");
            }
        }


    }

    /**
     * Registers the connectivity receiver each time the screen becomes visible, paired with the
     * unregister in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            Utils.compatRegisterReceiver(this, receiver, intentFilter, false);
        }
    }

    /**
     * Besides unregistering the receiver, this saves the user when the screen is left without
     * pressing back or a button, for example by going home. saveAction then only closes the task,
     * because pressedButton is still false.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.isConnectionReceiverRegistered) {
            this.isConnectionReceiverRegistered = false;
            unregisterReceiver(this.receiver);
        }

        if (!pressedBack && !pressedButton) {
            sendEmail();
        }
    }

    /**
     * Hides the loading overlay and shows a non-cancelable dialog whose OK button only dismisses
     * it; a failure to show it, for example while the activity is finishing, is only logged.
     */
    public void showErrorDialog(String errorMessage) {
        try {
            if(loadingLayout != null) {
                loadingLayout.setVisibility(View.GONE);
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(getString(R.string.error_ocurred_title));
            // set message of alert dialog
            dialogBuilder.setMessage(errorMessage);
            dialogBuilder.setPositiveButton(R.string.ok, (dialog, id) -> {
            });

            // create dialog box
            AlertDialog alertDialog = dialogBuilder.create();
            // show alert dialog
            alertDialog.show();
        } catch  (Exception e) {
            Log.d(TAG, "Exception on "+e.getMessage());
        }
    }

    /**
     * Shown by sendEmail when offline. The overlay is hidden first so it does not stay over the
     * screen behind the dialog.
     */
    public void showNoConnectionDialog() {
        try {
            if(loadingLayout != null) {
                loadingLayout.setVisibility(View.GONE);
            }
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            dialogBuilder.setCancelable(false);
            dialogBuilder.setTitle(getString(R.string.no_wifi_title));
            // set message of alert dialog
            dialogBuilder.setMessage(getString(R.string.no_wifi));
            dialogBuilder.setPositiveButton(R.string.ok, (dialog, id) -> {
            });

            // create dialog box
            AlertDialog alertDialog = dialogBuilder.create();
            // show alert dialog
            alertDialog.show();
        } catch  (Exception e) {
            Log.d(TAG, "Exception on "+e.getMessage());
        }
    }

    /**
     * pressedBack is set before the simulated not-now click. The click, which also sets
     * pressedButton, still saves the user, but saveAction then only closes the task instead of
     * opening the welcome screen. With both flags set, the following onPause does not call
     * sendEmail a second time.
     */
    @Override
    public void onBackPressed() {
        pressedBack = true;
        notNowLayout.performClick();
        super.onBackPressed();
    }

    /**
     * When offline, this only shows the no-connection dialog, so nothing is saved. When online, it
     * shows the overlay, may start the welcome-mail request, and always calls saveAction. The mail
     * request runs only when the isCascais string resource is not "true" and the user has a
     * non-empty email.
     */
    private void sendEmail() {
        if (isConnected) {
            if(loadingLayout != null) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            if (!getString(R.string.isCascais).equalsIgnoreCase("true")) {
                if (user != null && user.getEmail() != null && !user.getEmail().equals("")) {
                    // getIdToken(true) forces a token refresh. If the token task fails, no mail is
                    // requested and no error is shown.
                    FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            GetTokenResult result = task.getResult();

                            JSONObject jsonObject = new JSONObject();
                            // A failed put is only printed, and whatever fields were already added
                            // are still sent.
                            try {
                                jsonObject.put("user", result.getToken());
                                jsonObject.put("emailTo", user.getEmail());
                                jsonObject.put("lang", Locale.getDefault().getLanguage());
                                jsonObject.put("userDisplayName", user.getFirstName());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // This event is logged only on the mail path, after the token has been
                            // fetched.
                            mFirebaseAnalytics.logEvent("user_newSignIn", new Bundle());

                            String registerUrl = WSConstants.getInstance().getBelnolorUrl(this) + "/mail/sendPickWelcome";

                            // A fresh id, "call_" followed by the current epoch milliseconds,
                            // passed as the last argument of the POST.
                            lastRegisterCall = "call_" + System.currentTimeMillis();
                            // All callbacks only log or do nothing, so a failed mail request never
                            // affects the onboarding flow.
                            CommunicationUtils.makePostCallToPlatform(this, new RESTListener() {
                                @Override
                                public void onResponse(WSResponse response) {
                                    Log.d(TAG, "sendEmail: Send EMAIL RECEIVED");

                                }

                                @Override
                                public void onListResponse(WSListResponse response) {

                                }

                                @Override
                                public void onError(String message, VolleyError error, String errorMessage, Exception exception) {
                                }
                            }, jsonObject, registerUrl, 5000, 0, lastRegisterCall);
                        }
                    });
                }
            }
            // Runs right after the asynchronous token request starts, so saving and navigation do
            // not wait for the mail.
            saveAction();
        } else {
            showNoConnectionDialog();

        }

    }

    /**
     * If the permission is already held, this goes straight to the settings check. Otherwise it
     * requests the permission and stops; the flow resumes in onRequestPermissionsResult.
     */
    private void enableLocation() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            mLocationPermGranted = true;
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }

        if (mLocationPermGranted) {

            checkLocationConfiguration();
        }
    }

    /**
     * Interval values are stored as strings in the default SharedPreferences, defaulting to 10000
     * and 5000 ms and high-accuracy priority; a non-numeric stored value makes parseInt throw.
     * Google Play services are tried first, then Huawei Mobile Services. With neither available,
     * nothing happens and the screen keeps waiting. On success the flow goes to sendEmail; a
     * resolvable failure opens the system settings dialog, whose result arrives in
     * onActivityResult.
     */
    private void checkLocationConfiguration() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int LOCATION_INTERVAL = Integer.parseInt(sharedPref.getString(getString(R.string.interval_filter), "10000"));
        int FASTEST_INTERVAL = Integer.parseInt(sharedPref.getString(getString(R.string.fast_interval_filter), "5000"));
        String LOCATION_PRIORITY = sharedPref.getString(getString(R.string.priority_filter), String.valueOf(LocationRequest.PRIORITY_HIGH_ACCURACY));

        // Request code for the settings resolution dialog, matched as 111 in onActivityResult by
        // both service branches.
        final int PLAY_SERVICES_RESOLUTION_REQUEST = 111;
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            LocationRequest mLocationRequest = LocationRequest.create();
            mLocationRequest.setInterval(LOCATION_INTERVAL);
            mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
            mLocationRequest.setPriority(Integer.parseInt(LOCATION_PRIORITY));
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            SettingsClient settingsClient = LocationServices.getSettingsClient(getApplicationContext());
            com.google.android.gms.tasks.Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
            // Success means the current device settings already satisfy the request, so the user
            // is saved and the flow moves on without a dialog.
            task.addOnSuccessListener((com.google.android.gms.tasks.OnSuccessListener<LocationSettingsResponse>) locationSettingsResponse -> sendEmail());
            task.addOnFailureListener(e -> {
                // Only RESOLUTION_REQUIRED is handled. Any other status code leaves the screen as
                // it is, with the overlay hidden and no message. A failure to launch the
                // resolution is ignored the same way.
                int statusCode = ((com.google.android.gms.common.api.ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:

                        try {
                            e.printStackTrace();
                            com.google.android.gms.common.api.ResolvableApiException rae = (com.google.android.gms.common.api.ResolvableApiException) e;
                            rae.startResolutionForResult(LocationActivity.this, PLAY_SERVICES_RESOLUTION_REQUEST);
                        } catch (IntentSender.SendIntentException sie) {
                        }
                        break;
                }
            });
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == ConnectionResult.SUCCESS) {
            com.huawei.hms.location.LocationRequest mLocationRequest = com.huawei.hms.location.LocationRequest.create();
            mLocationRequest.setInterval(LOCATION_INTERVAL);
            mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
            mLocationRequest.setPriority(Integer.parseInt(LOCATION_PRIORITY));
            com.huawei.hms.location.LocationSettingsRequest.Builder builder = new com.huawei.hms.location.LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
            com.huawei.hms.location.SettingsClient settingsClient = com.huawei.hms.location.LocationServices.getSettingsClient(getApplicationContext());
            com.huawei.hmf.tasks.Task<com.huawei.hms.location.LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());
            task.addOnSuccessListener((com.huawei.hmf.tasks.OnSuccessListener<com.huawei.hms.location.LocationSettingsResponse>) locationSettingsResponse -> sendEmail());
            task.addOnFailureListener(e -> {
                int statusCode = ((com.huawei.hms.common.ApiException) e).getStatusCode();
                switch (statusCode) {
                    case CommonStatusCodes.RESOLUTION_REQUIRED:

                        try {
                            e.printStackTrace();
                            com.huawei.hms.common.ResolvableApiException rae = (com.huawei.hms.common.ResolvableApiException) e;
                            rae.startResolutionForResult(LocationActivity.this, PLAY_SERVICES_RESOLUTION_REQUEST);
                        } catch (IntentSender.SendIntentException sie) {
                        }
                        break;
                }
            });
        }
    }

    /**
     * Firebase_DAL.createUser is called with the user id and the user, so user must be non-null
     * here. Navigation waits for its callback, and the callback's response value is not inspected.
     * Only a button press without back moves forward, to WelcomeActivity for a result, the card
     * path, or WelcomeActivity; back or leaving via onPause just closes the task.
     */
    private void saveAction() {

        Firebase_DAL.getInstance().createUser(user.getId(),user, response -> {
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.GONE);
            }
            if (!pressedBack && pressedButton) {
                if (assignAnonymous) {
                    // The anonymous subclass's initializer block adds the extra during
                    // construction.
                    Intent result = new Intent(this, WelcomeActivity.class) {{
                        putExtra("assignAnonymous", true);
                    }};
                    // Code 150 is handled in onActivityResult. Unlike the other branches, this one
                    // keeps the current activity in the stack so it can pass the result on.
                    startActivityForResult(result, 150);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
                } else {

                    if (myCascaisDto != null) {

                        // Both callbacks save a pass and open the welcome screen. On failure the
                        // pass is built with null customer data, so onboarding proceeds either
                        // way.
                        MyCascaisWS_DAL.getInstance(this).getCustomerViverCascais(myCascaisDto, new GetCustomerViverCascaisListener() {
                            @Override
                            public void onGetCustomerVivaCascais(CustomerViverCascais_DTO customerViverCascais) {

                                Webservices_DAL.getInstance(LocationActivity.this).saveCard(new Pass_DTO(myCascaisDto, customerViverCascais), LocationActivity.this, null);
                                startActivity(new Intent(LocationActivity.this, WelcomeActivity.class));
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
                                // Finishes this activity and those below it in the task with the
                                // same affinity, so back from the welcome screen does not return
                                // to onboarding.
                                finishAffinity();
                            }

                            @Override
                            public void onGetCustomerVivaCascaisFail(String message) {
                                Webservices_DAL.getInstance(LocationActivity.this).saveCard(new Pass_DTO(myCascaisDto, null), LocationActivity.this, null);
                                startActivity(new Intent(LocationActivity.this, WelcomeActivity.class));
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
                                finishAffinity();
                            }
                        }, LocationActivity.this);


                    } else {
                        startActivity(new Intent(this, WelcomeActivity.class));
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
                        finishAffinity();
                    }
                }
            } else {
                // Back was pressed or the screen was left without a choice, so no new screen is
                // started; the task is only closed.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
                finishAffinity();
            }
        });



    }

    /**
     * Only the fine-location request code can set the flag. On denial the flag keeps its previous
     * value, and if that is false the screen waits for another tap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationPermGranted = true;
                }
            }
        }
        if (mLocationPermGranted) {
            checkLocationConfiguration();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the welcome screen started with code 150 is passed on. An OK
        // from the location settings dialog (code 111) saves the user and continues. Anything
        // else keeps this screen open.
        if(requestCode == 150 && resultCode == RESULT_OK) {
            // Forwards the welcome screen's OK to whoever started this activity before closing it.
            setResult(resultCode);
            finish();
        } else if (requestCode == 111 && resultCode == RESULT_OK) {
            sendEmail();
        }
    }
}
