/*
 * Launch screen that reads the launch intent and decides which screen opens next. onCreate sends
 * push payloads (an "appDisplay" JSON or a top-level "topic") to MainActivity with an alert,
 * invitation or banner action, or to a web view for a "url". It decrypts a "tid" or ".vault" token
 * into the MyCascais flow, and passes payment results to handleMBWAYResponse. onResume then asks
 * the server for app settings, and that callback calls validateUserInfo and
 * validateUserRegistration, which refresh the push token and open MainActivity or onboarding. A
 * connectivity receiver, registered in onResume and removed in onPause, keeps isConnected current
 * for the Facebook check.
 */
package belnolor.belnolor;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.splashscreen.SplashScreen;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.gardavo.MBWAYPurchaseResponse;
import com.gardavo.GardaVo;

import nsop.neds.mycascais.messageencryption.MessageEncryption;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.background.BackgroundUtils;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.home.navigation.WalletActivity;
import belnolor.belnolor.home.trip.Payment_WS;
import belnolor.belnolor.home.trip.buyLongRoute.ConfirmationActivity;
import belnolor.belnolor.myCascais.MyCascaisHelper;
import belnolor.belnolor.myCascais.dal.dto.MyCascais_DTO;
import belnolor.belnolor.onBoarding.FirstActivity;
import belnolor.belnolor.onBoarding.FirstActivityMobiCascais;
import belnolor.belnolor.onBoarding.PermissionActivity;
import belnolor.belnolor.profile.ProfileUtils;
import belnolor.belnolor.realtime.RealtimeAlertBottomSheetDialog;
import belnolor.belnolor.routes.dto.RealtimeWarning_DTO;
import belnolor.belnolor.travelCards.enterprise.InvitationBottomSheetDialog;
import belnolor.belnolor.utils.RouteViewModel;
import belnolor.belnolor.utils.SingletonRouteViewModelFactory;
import belnolor.belnolor.utils.Utils;

public class SplashActivity extends AppCompatActivity {
    private String TAG = "SplashActivity";
    /**
     * Starts true, so until the receiver reports otherwise validateUserRegistration treats the
     * device as online and makes the Facebook Graph request.
     */
    private boolean isConnected = true;
    /**
     * Keeps registerReceiver and unregisterReceiver paired across onResume and onPause, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean isConnectionReceiverRegistered = false;

    /**
     * Receives the connectivity-change broadcast registered in onResume; each broadcast recomputes
     * isConnected.
     */
    private BroadcastReceiver internetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnectionInternet();
        }
    };

    /**
     * Marks the device offline only when neither the mobile nor the Wi-Fi network reports
     * CONNECTED. While offline it re-posts itself every 5000 ms until one of them connects, and
     * each broadcast received while offline starts another such chain. getNetworkInfo returns null
     * for a network type the device lacks; the resulting exception is caught, and isConnected
     * keeps its previous value.
     */
    private void checkConnectionInternet() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if ((connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.CONNECTED) &&
                    (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.CONNECTED)) {
                //we are not connected to a network
                isConnected = false;
                // RETRY INTERNET CONNECTION CHECK IN 5S
                new Handler().postDelayed(this::checkConnectionInternet, 5000);
            } else {
                //we are connected to a network
                isConnected = true;
                System.out.println("CONNECTED TO WIFI");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Forces the light theme before the splash screen and the layout are inflated.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // installSplashScreen has to run before super.onCreate so the splash theme is applied to
        // this activity.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        // When isCascais is not "true", the keep-on-screen condition stays true for the whole life
        // of this activity. The system splash then covers it until the next activity replaces it.
        // The Cascais build shows the activity_splash layout once the first frame is drawn.
        if (!getString(R.string.isCascais).equalsIgnoreCase("true")) {
            splashScreen.setKeepOnScreenCondition(() -> true);
        }


        try {
            // Stores the installed versionName in the static WSConstants.appVersion. A missing
            // package only prints the stack trace, and the previous value is kept.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            WSConstants.appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Intent intent = getIntent();
        // hasPayment marks a launch that carries a payment result. It exempts that launch from the
        // task-root finish below and sends it to handleMBWAYResponse.
        boolean hasPayment = false;
        // LOOP THROUGH ALL THE INTENT EXTRAS
        if (getIntent().getExtras() != null) {
            // Logs every extra. getString returns null for values that are not Strings, so only
            // the keys matter in the payment check. Either "status" or "purchaseToken" is enough
            // to set hasPayment.
            for (String key : getIntent().getExtras().keySet()) {
                String value = getIntent().getExtras().getString(key);
                // IF KEYS ARE FROM A PAYMENT RESPONSE
                if (!hasPayment && (key.equals("status") || key.equals("purchaseToken"))) {
                    hasPayment = true;
                }
                Log.d(TAG, "Key: " + key + " Value: " + value);
            }
        }
        // Handles the "appDisplay" extra only when it is a String. The value is trimmed and parsed
        // as JSON, and any JSONException skips the rest of this block.
        if (getIntent().hasExtra("appDisplay") && getIntent().getExtras().get("appDisplay") instanceof String) {
            try {
                JSONObject jsonAppDisplay = new JSONObject(getIntent().getStringExtra("appDisplay").trim());
                // A service_alert with a topic is routed by the topic's prefix. For example, topic
                // "live_trip_42" matches the first branch, and "mobility_plan_invite_7" matches
                // the second.
                if (jsonAppDisplay.has("component") && jsonAppDisplay.getString("component").equals("service_alert")) {
                    if (jsonAppDisplay.has("topic")) {
                        String topic = jsonAppDisplay.getString("topic");
                        boolean serviceAlertFromTopic = topic.startsWith("live_trip");
                        String title, body, data;
                        if (serviceAlertFromTopic || topic.startsWith("scheduled_trip") || topic.startsWith("general_info")) {
                            boolean fromGeneralTopic = false;
                            // fromGeneralTopic tells MainActivity that the alert came from a
                            // general_info topic rather than a trip topic.
                            if (topic.startsWith("/topics/general_info") || topic.startsWith("general_info"))
                                fromGeneralTopic = true;
                            title = getIntent().getStringExtra("title");
                            body = getIntent().getStringExtra("body");
                            // The anonymous subclass's initializer fills the warning from the
                            // notification extras. Its JSON form is then sent to MainActivity as
                            // "data".
                            RealtimeWarning_DTO warning = new RealtimeWarning_DTO() {
                                {
                                    fromNotificationIntent(getIntent());
                                }
                            };
                            Intent mainIntent = new Intent(this, MainActivity.class);
                            mainIntent.putExtra("body", body);
                            mainIntent.putExtra("title", title);
                            mainIntent.putExtra("data", warning.getJSONObject().toString());
                            mainIntent.putExtra("fromGeneralTopic", fromGeneralTopic);
                            mainIntent.setAction(RealtimeAlertBottomSheetDialog.OPEN_ALERT_ACTION);
                            // NEW_TASK plus CLEAR_TOP removes any activities above an existing
                            // MainActivity in the task. finish() then removes this splash, and
                            // because it is called inside onCreate the system skips onResume.
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainIntent);
                            finish();

                        } else if (topic.startsWith("mobility_plan_invite")) {
                            // Starts the invitations background job before forwarding. The
                            // top-level "topic" branch further down does not start this job.
                            BackgroundUtils.startInvitationsJob(this);
                            title = getIntent().getStringExtra("title");
                            body = getIntent().getStringExtra("body");
                            data = getIntent().getStringExtra("data");
                            // When an "inviteId" extra exists, "data" is rebuilt from the
                            // inviteId, topic and company extras. If the JSON build fails, the
                            // original "data" extra is kept.
                            if (getIntent().hasExtra("inviteId")) {
                                Log.d(TAG, "onCreate: MOBILITY PLAN INTENT HAS INVITE ID ON BASE");
                                // BUILD DATA FROM THE INVITE EXTRAS
                                try {
                                    JSONObject inviteData = new JSONObject();
                                    inviteData.put("inviteId", getIntent().getStringExtra("inviteId"));
                                    inviteData.put("topic", getIntent().getStringExtra("topic"));
                                    inviteData.put("company", getIntent().getStringExtra("company"));
                                    data = inviteData.toString();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            Intent mainIntent = new Intent(this, MainActivity.class);
                            mainIntent.putExtra("body", body);
                            mainIntent.putExtra("title", title);
                            mainIntent.putExtra("data", data);
                            mainIntent.setAction(InvitationBottomSheetDialog.OPEN_INVITATION_ACTION);
                            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(mainIntent);
                            finish();

                        } else if (!(getIntent().hasExtra("from") && (getIntent().getStringExtra("from").startsWith("/topics/live_trip") || getIntent().getStringExtra("from").startsWith("live_trip") || getIntent().getStringExtra("from").startsWith("scheduled_trip") || getIntent().getStringExtra("from").startsWith("/topics/scheduled_trip") || getIntent().getStringExtra("from").startsWith("general_info") || getIntent().getStringExtra("from").startsWith("/topics/general_info"))) && getIntent().hasExtra("url")) {
                            // OPEN THE NOTIFICATION URL UNLESS IT CAME FROM A REALTIME TOPIC
                            String url = intent.getStringExtra("url");
                            Intent notificationIntent = new Intent(SplashActivity.this, WebViewNotificationActivity.class);
                            notificationIntent.putExtra("url", url);
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(notificationIntent);
                        }

                    }
                } else if (jsonAppDisplay.has("component") && jsonAppDisplay.getString("component").equals("banner") || jsonAppDisplay.getString("component").equals("dialog") || jsonAppDisplay.getString("component").equals("toaster")) {
                    String title = "";
                    String action_type = "";
                    String action = "";
                    String toasterTitle = getIntent().getStringExtra("title");
                    String toasterMsg = getIntent().getStringExtra("message");
                    if (jsonAppDisplay.has("mainAction")) {
                        JSONObject mainAction = jsonAppDisplay.getJSONObject("mainAction");
                        if (mainAction.has("title")) {
                            title = mainAction.getString("title");
                        }
                        if (mainAction.has("actionType")) {
                            action_type = mainAction.getString("actionType");
                        }
                        if (mainAction.has("action")) {
                            action = mainAction.getString("action");
                        }
                    }

                    Intent mainIntent = new Intent(this, MainActivity.class);
                    mainIntent.putExtra("title", title);
                    mainIntent.putExtra("action_type", action_type);
                    mainIntent.putExtra("action", action);
                    mainIntent.putExtra("toasterTitle", toasterTitle);
                    mainIntent.putExtra("toasterMsg", toasterMsg);
                    mainIntent.setAction("OpenBanner");
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // If the launcher icon is tapped while the app's task already exists, this activity is not
        // the root. It finishes so the existing task is shown. Payment returns are exempt so their
        // result can still be processed.
        if (!isTaskRoot() && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_MAIN) && !hasPayment) {
            finish();
            return;
        }
        setContentView(R.layout.activity_splash);
        // IF THE ACTIVITY WAS OPENED FROM THE OUTSIDE APP, GET BUNDLE EXTRA
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        Bundle bundle = intent.getExtras();
        String tokenID = "";
        // The token can arrive as the "tid" query parameter of the launch URI. The
        // "<package>.vault" extra overrides it when present. A URI without "tid" sets tokenID to
        // null, and the decryption step is then skipped.
        Uri outsideURI = getIntent().getData();
        if (outsideURI != null) {
            tokenID = outsideURI.getQueryParameter("tid");
        }
        if (bundle != null && bundle.containsKey(getApplicationContext().getPackageName() + ".vault")) {
            tokenID = bundle.getString(getApplicationContext().getPackageName() + ".vault");
        }
        // CHECK IF TOKEN HAS VALUE
        if (tokenID != null) {
            // A non-empty decrypted message hands off to handleMyCascaisResponse and returns,
            // which skips notification and payment routing. A decryption exception or an empty
            // result falls through to the steps below.
            MessageEncryption messageEncryption = new MessageEncryption();
            try {
                String token = messageEncryption.Decrypt(MyCascaisHelper.getAppKey(), tokenID);
                if (!token.equalsIgnoreCase("")) {
                    handleMyCascaisResponse(token);
                    return;
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        // Repeats the topic routing for data messages that put "topic" directly in the extras.
        // Only String values are accepted.
        if (getIntent().hasExtra("topic") && getIntent().getExtras().get("topic") instanceof String) {
            String topic = getIntent().getExtras().getString("topic");
            String title, body, data;
            // Trip and general_info topics open the realtime alert in MainActivity, the same way
            // as the appDisplay service_alert branch.
            if (topic.startsWith("live_trip") || topic.startsWith("scheduled_trip") || topic.startsWith("general_info")) {
                title = getIntent().getStringExtra("title");
                body = getIntent().getStringExtra("body");
                boolean fromGeneralTopic = false;
                if (topic.startsWith("/topics/general_info") || topic.startsWith("general_info"))
                    fromGeneralTopic = true;
                RealtimeWarning_DTO warning = new RealtimeWarning_DTO() {
                    {
                        fromNotificationIntent(getIntent());
                    }
                };
                // FIREBASE FROM WARNING KICK OFF
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.putExtra("body", body);
                mainIntent.putExtra("title", title);
                mainIntent.putExtra("data", warning.getJSONObject().toString());
                mainIntent.putExtra("fromGeneralTopic", fromGeneralTopic);
                mainIntent.setAction(RealtimeAlertBottomSheetDialog.OPEN_ALERT_ACTION);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
                finish();

            } else if (topic.startsWith("mobility_plan_invite")) {

                title = getIntent().getStringExtra("title");
                body = getIntent().getStringExtra("body");
                data = getIntent().getStringExtra("data");
                // Same invitation data rebuild as above: inviteId, topic and company replace
                // "data" when an inviteId is present.
                if (getIntent().hasExtra("inviteId")) {
                    Log.d(TAG, "onCreate: MOBILITY PLAN INTENT HAS INVITE ID ON BASE");
                    // BUILD DATA FROM THE INVITE EXTRAS
                    try {
                        JSONObject inviteData = new JSONObject();
                        inviteData.put("inviteId", getIntent().getStringExtra("inviteId"));
                        inviteData.put("topic", getIntent().getStringExtra("topic"));
                        inviteData.put("company", getIntent().getStringExtra("company"));
                        data = inviteData.toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.putExtra("body", body);
                mainIntent.putExtra("title", title);
                mainIntent.putExtra("data", data);
                mainIntent.setAction(InvitationBottomSheetDialog.OPEN_INVITATION_ACTION);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);
                finish();
            } else if (!(getIntent().hasExtra("from") && (getIntent().getStringExtra("from").startsWith("/topics/live_trip") || getIntent().getStringExtra("from").startsWith("live_trip") || getIntent().getStringExtra("from").startsWith("scheduled_trip") || getIntent().getStringExtra("from").startsWith("/topics/scheduled_trip") || getIntent().getStringExtra("from").startsWith("general_info") || getIntent().getStringExtra("from").startsWith("/topics/general_info"))) && getIntent().hasExtra("url")) {
                // OPEN THE NOTIFICATION URL UNLESS IT CAME FROM A REALTIME TOPIC
                String url = intent.getStringExtra("url");
                Intent notificationIntent = new Intent(SplashActivity.this, WebViewNotificationActivity.class);
                notificationIntent.putExtra("url", url);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(notificationIntent);
            }

        } else if (hasPayment || intent != null && intent.getExtras() != null && !intent.getExtras().containsKey("collapse_key") && !intent.getExtras().containsKey("google.message_id") && intent.getExtras().size() > 2) {
            // CHECK IF SPLASH WAS OPENED FROM RESULT OF MBWAY PAYMENT
            handleMBWAYResponse(intent);
        }

    }

    /**
     * Chooses the store label from the available mobile services: "android" when Google Play
     * services report SUCCESS, otherwise "huawei" when HMS does. When neither is available the
     * platform parameter is empty.
     */
    private void checkVersionCode() {
        String store = "";
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            store = "android";
        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            store = "huawei";
        }

        // The query sends platform, version and versionCode, and the version and versionCode are
        // fixed in the code. The request goes out without a logged-in session.
        String url = getCheckVersionCode(this) + "?" +  "platform=" + store + "&version=5.29.6" + "&versionCode=" + String.valueOf(4310139);
        // Every outcome except update_required continues to validateUserInfo. That includes a
        // missing or non-"000" code, a parsing exception and a network error. Only update_required
        // stops the flow, by showing the update dialog.
        CommunicationUtils.makeGetCallToPlatformWithoutLogin(this, new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                try {
                    SharedPreferences prefs = getSharedPreferences("Update", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    JSONObject jsonObject;
                    if (response.getResponse().has("code")) {
                        if (response.getResponse().getString("code").equals("000")) {
                            jsonObject = response.getResponse().getJSONObject("data");

                            String status = jsonObject.getString("status");
                            if (status.equals("update_required")) {
                                Log.d("Version Server", jsonObject.getString("version"));
                                versionCodeDialog(jsonObject.getString("storeURL"));
                            } else if (status.equals("update_recommended")) {
                                // Stores the recommendation flag in the "Update" preferences. Any
                                // status other than update_recommended resets it to false.
                                editor.putBoolean("update_recommended", true);
                                editor.apply();
                                validateUserInfo();
                            } else {
                                editor.putBoolean("update_recommended", false);
                                editor.apply();
                                validateUserInfo();
                            }
                        } else {
                            validateUserInfo();
                        }
                    } else {
                        validateUserInfo();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    validateUserInfo();
                }
            }

            @Override
            public void onListResponse(WSListResponse response) {

            }

            @Override
            public void onError(String response, VolleyError error, String requestType, Exception e) {
                validateUserInfo();
            }
        }, url, false, 8000, 1);
    }

    /**
     * App-settings endpoint, built from the BFF base URL and a fixed path.
     */
    private static String getCheckVersionCode(Context context) {
        return WSConstants.getInstance().getBFFUrl(context) + "/service-status/app-settings";
    }

    /**
     * Tries to update the security provider through Play services first. Both failure types are
     * only logged, and routing continues. A Firebase user goes on to the registration check;
     * without one, the onboarding screen for the build variant opens.
     */
    private void validateUserInfo() {
        try {
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }

        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            validateUserRegistration();
        } else {
            // isCascais picks FirstActivityMobiCascais over FirstActivity. The same choice is
            // repeated for every onboarding fallback below.
            Intent intent = new Intent(this, getString(R.string.isCascais).equalsIgnoreCase("true") ? FirstActivityMobiCascais.class : FirstActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
    }

    /**
     * Loads the user document for the Firebase uid. An existing document, or an anonymous account,
     * lets the user into MainActivity. Otherwise, or when the load fails, onboarding opens.
     */
    private void validateUserRegistration() {
        if (FirebaseAuth.getInstance().getCurrentUser() != null) {
            Firebase_DAL.getInstance().getUser(FirebaseAuth.getInstance().getCurrentUser().getUid(), documentSnapshot -> {
                if (documentSnapshot.exists() || FirebaseAuth.getInstance().getCurrentUser().isAnonymous()) {
                    boolean facebookProvider = false;
                    // Only the first "facebook.com" provider is checked, because of the break
                    // below. A missing or expired access token signs the account out instead of
                    // opening MainActivity.
                    for (UserInfo user : FirebaseAuth.getInstance().getCurrentUser().getProviderData()) {
                        if (user.getProviderId().equals("facebook.com")) {
                            facebookProvider = true;
                            AccessToken accessToken = AccessToken.getCurrentAccessToken();
                            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();
                            if (isLoggedIn) {
                                // Online, a Graph "me" request for id, name and email must succeed
                                // before MainActivity opens, and a Graph error signs the account
                                // out. Offline, the request is skipped and the app proceeds
                                // directly.
                                if (isConnected) {
                                    GraphRequest request = GraphRequest.newMeRequest(
                                            accessToken,
                                            (object, response) -> {
                                                if (response.getError() == null) {
                                                    // Refreshes the push token before navigating. The
                                                    // FCM token is checked with the flag false, and HMS
                                                    // goes through getToken, which passes true. The
                                                    // token work finishes asynchronously after this
                                                    // activity has started MainActivity.
                                                    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                                                        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(this, newToken -> {
                                                            Log.e("newToken", newToken);
                                                            Firebase_DAL.getInstance().checkFirebaseToken(FirebaseAuth.getInstance().getCurrentUser().getUid(), newToken, false, SplashActivity.this);
                                                        });
                                                    } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                                                        getToken();
                                                    }
                                                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                                    startActivity(intent);
                                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                                    finish();
                                                } else {
                                                    // LOGOUT FROM APPLICATION
                                                    Log.d(TAG, "validateUserRegistration: ERROR facebook");
                                                    ProfileUtils.signOutAccount(SplashActivity.this);
                                                }
                                            });
                                    Bundle parameters = new Bundle();
                                    parameters.putString("fields", "id,name,email");
                                    request.setParameters(parameters);
                                    request.executeAsync();
                                } else {
                                    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                                        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(SplashActivity.this, newToken -> {
                                            Log.e("newToken", newToken);
                                            Firebase_DAL.getInstance().checkFirebaseToken(FirebaseAuth.getInstance().getCurrentUser().getUid(), newToken, false, SplashActivity.this);
                                        });
                                    } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                                        getToken();
                                    }
                                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                    finish();
                                }
                            } else {
                                ProfileUtils.signOutAccount(this);
                            }
                            break;
                        }
                    }
                    // Accounts without a Facebook provider skip the Graph check and go straight to
                    // the token refresh and MainActivity.
                    if (!facebookProvider) {
                        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(SplashActivity.this, newToken -> {
                                Log.e("newToken", newToken);
                                Firebase_DAL.getInstance().checkFirebaseToken(FirebaseAuth.getInstance().getCurrentUser().getUid(), newToken, false, SplashActivity.this);
                            });
                        } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                            getToken();
                        }
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        finish();
                    }
                } else {
                    Intent intent = new Intent(this, getString(R.string.isCascais).equalsIgnoreCase("true") ? FirstActivityMobiCascais.class : FirstActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                }
            }, e -> {
                Intent intent = new Intent(this, getString(R.string.isCascais).equalsIgnoreCase("true") ? FirstActivityMobiCascais.class : FirstActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                finish();
            });
        } else {
            Intent intent = new Intent(this, getString(R.string.isCascais).equalsIgnoreCase("true") ? FirstActivityMobiCascais.class : FirstActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();
        }
    }

    /**
     * Runs on a new thread because HmsInstanceId.getToken is called synchronously here. The app id
     * comes from the AGConnect "client/app_id" setting. An empty token is not stored, and any
     * exception is only logged.
     */
    private void getToken() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = AGConnectServicesConfig.fromContext(SplashActivity.this).getString("client/app_id");

                    String pushToken = HmsInstanceId.getInstance(SplashActivity.this).getToken(appId, "HCM");
                    Log.i(TAG, "get token: " + pushToken);

                    if (!TextUtils.isEmpty(pushToken)) {
                        Firebase_DAL.getInstance().checkFirebaseToken(FirebaseAuth.getInstance().getCurrentUser().getUid(), pushToken, true, SplashActivity.this);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "get token failed, " + e);
                }
            }

        }.start();
    }

    /**
     * GardaVo.handleResponse reads the payment or OTP-change result from the intent. A non-null
     * status marks a real payment result, and the splash finishes after handling it. A null status
     * means no payment data, and normal routing runs through validateUserInfo.
     */
    private void handleMBWAYResponse(Intent paymentIntent) {
        // RECEIVE PAYMENT OR CHANGE OTP
        MBWAYPurchaseResponse response = GardaVo.handleResponse(paymentIntent);
        if (response.getStatus() != null) {
            // The RouteViewModel is obtained through a factory built from
            // RouteViewModel.getInstance(), so the route chosen earlier in the purchase flow can
            // be read here.
            SingletonRouteViewModelFactory factory = new SingletonRouteViewModelFactory(RouteViewModel.getInstance());
            RouteViewModel routeViewModel = new ViewModelProvider(this, factory).get(RouteViewModel.class);
            // The confirmation screen opens, and the response is passed to Payment_WS, only when a
            // route is present. Without a route, the result is dropped and the splash just
            // finishes.
            if (routeViewModel.getRoute() != null) {
                Intent intent = new Intent(SplashActivity.this, ConfirmationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                Payment_WS.getInstance(SplashActivity.this).handleMBwayresponse(response);
            }
            finish();
        } else {
            validateUserInfo();
        }

    }

    /**
     * The anonymous subclass's initializer parses the decrypted message into the DTO. A null
     * MyCascais id means the token is not accepted, and the splash finishes without opening
     * anything.
     */
    private void handleMyCascaisResponse(String message) {
        MyCascais_DTO myCascais = new MyCascais_DTO() {
            {
                fromMyCascais(message);
            }
        };
        // CASCAIS TOKEN IS VALID
        if (myCascais.getMyCascaisID() != null) {
            // Users already on the Cascais travel card go to WalletActivity, and others go to
            // PermissionActivity. The DTO travels as the "myCascais" extra.
            Intent intent = new Intent(SplashActivity.this, MyCascaisHelper.getInstance(SplashActivity.this).isOnCascaisTravelCard() ? WalletActivity.class : PermissionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("myCascais", myCascais);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Runs on every resume, so returning from the store or from another app repeats the version
     * check and the navigation chain that follows it. The connectivity receiver is registered only
     * once per resume-pause cycle.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkPlayServices();
        checkVersionCode();

        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            Utils.compatRegisterReceiver(this, internetReceiver, intentFilter, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters only when onResume registered the receiver, keeping the two calls paired.
        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            this.unregisterReceiver(internetReceiver);
        }
    }

    /**
     * Shows a blocking update dialog with no negative button, styled with colour spans on the
     * title, message and button. setCancelable(false) stops the back key and outside taps from
     * closing it. Tapping the positive button dismisses it and opens the store; when the user
     * returns, onResume runs the version check again and shows the dialog again while the server
     * still requires the update.
     */
    public void versionCodeDialog(String url) {

        SpannableString title = new SpannableString(getResources().getString(R.string.pick_update_title));
        title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString message = new SpannableString(getResources().getString(R.string.pick_update_msg));
        message.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.grey)), 0, message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString updateButtonText = new SpannableString(getResources().getString(R.string.pick_update));
        updateButtonText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.secondary_color)), 0, updateButtonText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(updateButtonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                                try {
                                    // Opens the server-supplied store URL. If no activity can
                                    // handle it, the fallback opens the Play Store details page
                                    // for this package.
                                    Utils.openUrl(url, 0, SplashActivity.this);
                                } catch (ActivityNotFoundException anfe) {
                                    Utils.openUrl("https://play.google.com/store/apps/details?id=" + appPackageName, -1, SplashActivity.this);
                                }
                            }
                        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
        dialog.setCancelable(false);

    }

    /**
     * Checks whether Google Play services are available.
     */
    private boolean checkPlayServices() {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (apiAvailability.isUserResolvableError(resultCode)) {
                    apiAvailability.getErrorDialog(this, resultCode, 0).show();
                } else {
                    Log.i(TAG, "This device is not supported.");
                }
                return false;
            }
            return true;
        }
        return true;
    }

}
