/*
 * Drives the sign-in step of onboarding: once the agreement box is ticked, the agree button starts
 * a Facebook, Google or MobiCascais login, chosen by the type read from the launching intent.
 * Facebook and Google both end in a Firebase credential. That credential is either linked to the
 * current user or used to sign in, and if it collides with an existing account the anonymous user
 * is dropped and a plain sign-in is tried instead. After Firebase sign-in,
 * validateUserRegistration looks up the stored user record and routes to MainActivity, back to the
 * caller, or to CompleteProfileActivity, while a push token is registered through Play Services or
 * Huawei services. A MobiCascais account passed as an intent extra skips the button and logs in at
 * once. The callbacks share isConnected, assignAnonymous and loadingLayout, and isConnected is
 * updated by a connectivity receiver active between onResume and onPause.
 */
package belnolor.belnolor.onBoarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONException;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.myCascais.MyCascaisHelper;
import belnolor.belnolor.myCascais.MyCascaisLogin_DAL;
import belnolor.belnolor.myCascais.controllers.GetCustomerViverCascaisListener;
import belnolor.belnolor.myCascais.dal.MyCascaisWS_DAL;
import belnolor.belnolor.myCascais.dal.dto.CustomerViverCascais_DTO;
import belnolor.belnolor.myCascais.dal.dto.MyCascais_DTO;
import belnolor.belnolor.travelCards.dal.Webservices_DAL;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Terms acceptance screen that starts the Facebook, Google or MobiCascais sign-in
 */

public class PermissionActivity extends AppCompatActivity {

    private static final String TAG = "PermissionActivity";
    //FACEBOOK
    private ActivityResultLauncher<Intent> fbLoginLauncher;
    /**
     * Created in onCreate and fed Facebook results both from onActivityResult and from
     * fbLoginLauncher; onActivityResult calls it before anything else, so it must exist by then.
     */
    private CallbackManager callbackManager;
    //FIREBASE
    private FirebaseAnalytics mFirebaseAnalytics;
    //GOOGLE
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code for the Google sign-in intent; onActivityResult tells it apart from 150, the
     * code used for CompleteProfileActivity, and any other code only hides the loading overlay.
     */
    private static final int RC_SIGN_IN = 991;
    //Intent
    public static String TYPE_EXTRA = "typeExtra";
    /**
     * Defaults to the first constant, FACEBOOK, and onCreate replaces it with the ordinal from
     * TYPE_EXTRA; an ordinal outside 0 to 2 would throw ArrayIndexOutOfBoundsException there.
     */
    private SocialType type = SocialType.values()[0];
    /**
     * When true, Facebook and Google credentials are linked to the user already signed in, a
     * collision replaces an anonymous user, and a finished flow returns RESULT_OK to the caller
     * instead of opening MainActivity.
     */
    private boolean assignAnonymous = false;
    // UI
    AppCompatCheckBox agreeSwitch;
    /**
     * Overlay shown while a sign-in is in flight; the cancel and error paths set it back to GONE
     * so the screen is usable again.
     */
    private LinearLayout loadingLayout;

    /**
     * Starts true so the first tap works before any broadcast arrives; checkConnectionInternet
     * flips it, and the agree button reads it to choose between starting a login and showing
     * showNoConnectionDialog.
     */
    private boolean isConnected = true;
    /**
     * Keeps registration and unregistration paired, so the receiver is registered at most once and
     * unregisterReceiver only runs on a registered receiver, where it would otherwise throw
     * IllegalArgumentException.
     */
    private boolean isConnectionReceiverRegistered = false;

    /**
     * Re-checks connectivity on each CONNECTIVITY_CHANGE broadcast received while the activity is
     * resumed.
     */
    private BroadcastReceiver internetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnectionInternet();
        }
    };

    /**
     * Reads network types 0 and 1, which in ConnectivityManager are TYPE_MOBILE and TYPE_WIFI;
     * either one CONNECTED marks the activity online, otherwise it is marked offline and checked
     * again after 5000 ms.
     */
    private void checkConnectionInternet() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // getNetworkInfo returns null for a network type the device lacks; the resulting
            // NullPointerException is caught below and leaves isConnected unchanged.
            if (cm.getNetworkInfo(0).getState() == NetworkInfo.State.CONNECTED || cm.getNetworkInfo(1).getState() == NetworkInfo.State.CONNECTED) {
                // Only a change from offline to online is logged; repeated connected checks leave
                // the flag as it is.
                if (!isConnected) {
                    isConnected = true;
                    System.out.println("CONNECTED TO WIFI");
                }
            } else {
                isConnected = false;
                // Each offline check schedules one further check five seconds later, so a chain of
                // checks runs until the first connected result ends it.
                new Handler().postDelayed(this::checkConnectionInternet, 5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, since the framework throws if a
        // feature is requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_terms_conditions);

        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
        );

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Blanks the title and shows a close icon as the up button; tapping it ends the activity
        // through onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }

        //FIREBASE
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // TYPE_EXTRA carries the SocialType ordinal (default 0, FACEBOOK), and assignAnonymous
        // asks for the credential to be linked to the current user instead of replacing it.
        if (getIntent().getExtras() != null) {
            type = SocialType.values()[getIntent().getExtras().getInt(TYPE_EXTRA, 0)];
            assignAnonymous = getIntent().getBooleanExtra("assignAnonymous", false);
        }

        loadingLayout = findViewById(R.id.loadingLayout);
        // Starts hidden; the darker grey background makes it a covering overlay while visible.
        loadingLayout.setVisibility(View.GONE);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));

        LinearLayout switchLayout = findViewById(R.id.switchLayout);
        agreeSwitch = findViewById(R.id.agreeSwitch);
        // A tap anywhere on the row toggles the checkbox by forwarding a click to it.
        switchLayout.setOnClickListener(view -> agreeSwitch.performClick());

        SolidButton agreeLayout = findViewById(R.id.agreeLayout);
        agreeLayout.setButton(R.string.agree, SolidButton.TextSize.LARGE);
        // Without the box ticked, this only shows the accept-terms dialog. With it ticked,
        // FACEBOOK and GOOGLE show the overlay and start their login when isConnected; otherwise
        // they show the no-connection dialog and hide the overlay again.
        agreeLayout.setOnClickListener(view -> {
            if (agreeSwitch.isChecked()) {
                if ( type == SocialType.FACEBOOK) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    if(isConnected) {
                        signWithFacebook();
                    } else {
                        showNoConnectionDialog();
                        loadingLayout.setVisibility(View.GONE);
                    }
                } else if (type == SocialType.GOOGLE) {
                    loadingLayout.setVisibility(View.VISIBLE);
                    if(isConnected) {
                        // The result comes back through onActivityResult with RC_SIGN_IN, after
                        // the Facebook callback manager has declined it.
                        startActivityForResult(mGoogleSignInClient.getSignInIntent(), RC_SIGN_IN);
                    } else {
                        showNoConnectionDialog();
                        loadingLayout.setVisibility(View.GONE);
                    }
                } else {
                    // With three SocialType constants, this branch is MOBICASCAIS; only the
                    // dialog's positive button starts the helper call, and the negative button
                    // does nothing.
                    DialogUtils.showDefaultInfoDialogWithImage(
                            this,
                            getLayoutInflater(),
                            new DialogUtils.DefaultDialogListener() {
                                @Override
                                public void onPositiveClick() {
                                    loadingLayout.setVisibility(View.VISIBLE);
                                    if (isConnected) {
                                        MyCascaisHelper myCascaisHelper = MyCascaisHelper.getInstance(PermissionActivity.this);
                                        // Resets the travel-card flag and the card on the helper
                                        // before call() starts the MobiCascais login.
                                        myCascaisHelper.setOnCascaisTravelCard(false);
                                        myCascaisHelper.setTravelCard(null);
                                        myCascaisHelper.call();
                                    } else {
                                        showNoConnectionDialog();
                                    }
                                    loadingLayout.setVisibility(View.GONE);
                                }

                                @Override
                                public void onNegativeClick() {
                                }
                            },
                            R.mipmap.bg_far_location,
                            null,
                            getString(R.string.mobicascais_login_dialog_msg),
                            getString(R.string.ok),
                            getString(R.string.cancel),
                            false,
                            true
                    );
                }
            } else {
                DialogUtils.showDefaultInfoDialog(
                        this
                        , getLayoutInflater()
                        , getString(R.string.accept_terms_title)
                        , getString(R.string.accept_terms_msg));
            }
        });

        TextView termsAndPolicyTextView = findViewById(R.id.agreeTV);

        // Finds where the terms and policy strings sit in the full label text and makes each one a
        // clickable span that opens its own URL.
        String completeText = termsAndPolicyTextView.getText().toString();
        String[] splitAtTerms = completeText.split(getString(R.string.terms));
        // Built from the TextView's CharSequence, so any spans already in the label text are kept
        // alongside the two new ones.
        SpannableString ss = new SpannableString(termsAndPolicyTextView.getText());
        ClickableSpan clickableSpan1 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Utils.openUrl(getResources().getString(R.string.terms_url), -1, PermissionActivity.this);
            }
        };
        // SPAN_EXCLUSIVE_EXCLUSIVE stops the span from growing when text is inserted at either
        // edge.
        ss.setSpan(clickableSpan1, splitAtTerms[0].length(), splitAtTerms[0].length() + getString(R.string.terms).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Same calculation for the policy string; both spans are set on the one SpannableString
        // ss.
        String[] splitAtPolicy = completeText.split(getString(R.string.policy));
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Utils.openUrl(getResources().getString(R.string.privacy_url), -1, PermissionActivity.this);
            }
        };
        ss.setSpan(clickableSpan2,  splitAtPolicy[0].length(), splitAtPolicy[0].length() + getString(R.string.policy).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        termsAndPolicyTextView.setText(ss);
        // LinkMovementMethod is needed for taps to reach ClickableSpan.onClick; the transparent
        // highlight colour hides the tap flash.
        termsAndPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsAndPolicyTextView.setHighlightColor(Color.TRANSPARENT);

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        // The options ask for an ID token for the web client id, which firebaseAuthWithGoogle
        // turns into a Firebase credential, and for the account email.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Collects Facebook login results and dispatches them to the callback registered just
        // below.
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(TAG, "facebook:onSuccess:" + loginResult);
                        // Hands the access token to the Firebase step; the overlay stays visible
                        // until that step finishes or fails.
                        handleFacebookAccessToken(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the Facebook screen only hides the overlay; no dialog is
                        // shown.
                        loadingLayout.setVisibility(View.GONE);
                        Log.d(TAG, "onCancel: Facebook cancel");
                    }

                    @Override
                    public void onError(FacebookException error) {
                        // Any Facebook error first logs out of the SDK, clearing its stored
                        // session.
                        LoginManager.getInstance().logOut();
                        // Only authorization errors get the session-expired dialog; its OK button
                        // opens the Facebook app if installed, else the website.
                        if (error instanceof FacebookAuthorizationException) {
                            DialogUtils.showDefaultDangerDialog(
                                    PermissionActivity.this,
                                    getLayoutInflater(),
                                    new DialogUtils.DefaultDialogListener() {
                                        @Override
                                        public void onPositiveClick() {
                                            try {
                                                // getPackageInfo throws NameNotFoundException when
                                                // the app is absent, and the catch below then opens
                                                // the web address instead.
                                                getPackageManager().getPackageInfo("com.facebook.katana", 0);
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/")));
                                            } catch (Exception e) {
                                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/")));
                                            }
                                        }

                                        @Override
                                        public void onNegativeClick() {
                                        }
                                    },
                                    getString(R.string.facebook_session_expired),
                                    getString(R.string.please_log_in_again),
                                    getString(R.string.ok),
                                    getString(R.string.cancel),
                                    true,
                                    false
                            );
                        }
                        // Runs for every error type, whether a dialog was shown or not.
                        loadingLayout.setVisibility(View.GONE);
                        Log.w(TAG, "onError: Facebook error", error);
                    }
                });
        // Forwards this launcher's results to the callback manager under the SDK's callback
        // request code offset, so the manager handles them as its own login results; a null result
        // is skipped.
        fbLoginLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                activityResult -> {
                    if (activityResult != null)
                        callbackManager.onActivityResult(FacebookSdk.getCallbackRequestCodeOffset(), activityResult.getResultCode(), activityResult.getData());
                }
        );

        // An intent carrying a MyCascais_DTO under "myCascais" ticks the agreement box and logs in
        // at once, without a button press.
        Intent intent = getIntent();
        if (intent.getExtras() != null && intent.getExtras().containsKey("myCascais")) {
            agreeSwitch.setChecked(true);
            handleMyCascaisLogin(intent.getParcelableExtra("myCascais"));
        }
    }

    /**
     * Signs in with the MobiCascais account and branches on the listener outcome. onSuccess
     * registers the push token, fetches customer data, saves a card and opens MainActivity;
     * firstSignIn goes to LocationActivity; onFailure hides the overlay and shows an error.
     */
    private void handleMyCascaisLogin(MyCascais_DTO myCascais) {
        loadingLayout.setVisibility(View.VISIBLE);

        // myCascais must not be null; it is dereferenced right here.
        Log.d(TAG, "handleMyCascaisLogin: myCascaisId: " + myCascais.getMyCascaisID());

        MyCascaisLogin_DAL.MyCascaisLoginListener myCascaisLoginListener = new MyCascaisLogin_DAL.MyCascaisLoginListener() {
            @Override
            public void onSuccess() {
                // Token registration prefers Play Services; Huawei services are tried only when
                // Play Services is unavailable, and with neither no token is sent.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(PermissionActivity.this) == ConnectionResult.SUCCESS) {
                    FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                        // Runs only once the token task succeeds; the third argument is false here
                        // and true for the Huawei token sent in getToken.
                        Firebase_DAL.getInstance().checkFirebaseToken(FirebaseAuth.getInstance().getCurrentUser().getUid(), token, false, PermissionActivity.this);
                    });
                } else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(PermissionActivity.this) == ConnectionResult.SUCCESS) {
                    getToken();
                }

                // Both outcomes save a pass and open MainActivity; the failure path just builds
                // the pass with null customer data.
                MyCascaisWS_DAL.getInstance(PermissionActivity.this).getCustomerViverCascais(
                        myCascais,
                        new GetCustomerViverCascaisListener() {
                            @Override
                            public void onGetCustomerVivaCascais(CustomerViverCascais_DTO customerViverCascais) {
                                Pass_DTO pass = new Pass_DTO(myCascais, customerViverCascais);
                                Webservices_DAL.getInstance(PermissionActivity.this).saveCard(pass, PermissionActivity.this, null);

                                Intent intent = new Intent(PermissionActivity.this, MainActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
                                // finishAffinity closes this activity and those below it in the
                                // task, so back does not lead into onboarding again.
                                finishAffinity();
                            }

                            @Override
                            public void onGetCustomerVivaCascaisFail(String errorDescription) {
                                Pass_DTO pass = new Pass_DTO(myCascais, null);
                                Webservices_DAL.getInstance(PermissionActivity.this).saveCard(pass, PermissionActivity.this, null);

                                Intent intent = new Intent(PermissionActivity.this, MainActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
                                finishAffinity();
                            }
                        },
                        PermissionActivity.this
                );
            }

            @Override
            public void firstSignIn() {
                // A first-time account continues onboarding at LocationActivity, carrying the same
                // DTO.
                Intent intent = new Intent(PermissionActivity.this, LocationActivity.class);
                intent.putExtra("myCascais", myCascais);
                startActivity(intent);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
                finishAffinity();
            }

            @Override
            public void onFailure() {
                loadingLayout.setVisibility(View.GONE);
                DialogUtils.showDefaultErrorDialog(PermissionActivity.this, getLayoutInflater());
            }
        };

        // The listener is wired in before signInWithMyCascais starts, so each outcome above can
        // act on this activity.
        MyCascaisLogin_DAL myCascaisLogin_dal = new MyCascaisLogin_DAL(this, myCascaisLoginListener);
        myCascaisLogin_dal.signInWithMyCascais(myCascais);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reaching this running activity reuses the MobiCascais path; unlike
        // onCreate, it does not tick the agreement box.
        if (intent.getExtras() != null && intent.getExtras().containsKey("myCascais")) {
            handleMyCascaisLogin(intent.getParcelableExtra("myCascais"));
        }
    }

    /**
     * Ordinals 0, 1 and 2 are what TYPE_EXTRA carries, so reordering these constants changes which
     * login a given extra selects.
     */
    public enum SocialType {
        FACEBOOK, GOOGLE, MOBICASCAIS
    }


    @Override
    public void onResume() {
        super.onResume();
        // The receiver listens only while the activity is resumed; onPause removes it through the
        // same flag.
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
        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            unregisterReceiver(internetReceiver);
        }
    }

    public void signWithFacebook() {
        // Asks for public_profile and email; the result arrives in onActivityResult and reaches
        // the callback registered in onCreate.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    /**
     * Runs after a Firebase sign-in or link succeeds. It fetches id, name and email from the Graph
     * API, logs a signin analytics event, copies the email onto the Firebase user, then lets
     * validateUserRegistration pick the next screen.
     */
    private void finalizeFacebookLogin(AccessToken accessToken) {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();

        // The callback runs when the Graph request completes; the request is sent only at
        // executeAsync below, after its fields are set.
        GraphRequest request = GraphRequest.newMeRequest(accessToken, (object, response) -> {
            try {
                Log.d(TAG, "signInWithCredential:success");

                // Read inside the callback, after the Firebase task has set the current user.
                FirebaseUser user = mAuth.getCurrentUser();


                Calendar c = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Formats the current time in the default locale and time zone as year-month-day
                // with a 24-hour clock time.
                String formattedDate = df.format(c.getTime());

                Bundle bundle = new Bundle();
                bundle.putString("date", formattedDate);
                mFirebaseAnalytics.logEvent("signin", bundle);

                if (user != null) {
                    // The email is updated only when the response has an "email" field. The email
                    // update is not awaited.
                    if (object.has("email")) {
                        user.updateEmail(object.getString("email"));
                    }
                }

                // validateUserRegistration dereferences user, so this step expects a signed-in
                // Firebase user.
                validateUserRegistration(user);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        });
        Bundle parameters = new Bundle();
        // Limits the Graph response to these three fields; only email is read from it.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Turns the Facebook token into a Firebase credential. It links the credential to the current
     * user when assignAnonymous is set and someone is signed in; otherwise it signs in with it.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        Log.d(TAG, "handleFacebookAccessToken");

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());

        // Shared completion handler for linking and signing in. Success finalizes; a failure is
        // retried as a plain sign-in only for an account collision with assignAnonymous set, and
        // any other failure goes to loginError.
        OnCompleteListener<AuthResult> onCompleteListener = task -> {
            if (task.isSuccessful()) {

                finalizeFacebookLogin(token);

            } else {
                //Account already exists: drop the anonymous user and sign in with the credential
                FirebaseAuth mAuth = FirebaseAuth.getInstance();

                // FirebaseAuthUserCollisionException means the credential already belongs to
                // another Firebase account, so linking is dropped in favour of signing into that
                // account.
                if (assignAnonymous && task.getException() instanceof FirebaseAuthUserCollisionException) {
                    if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                        // Only an anonymous current user is removed, from the Firebase_DAL store
                        // and from Firebase Auth, with the web-service session logged out; a
                        // non-anonymous user is simply replaced by the sign-in below.
                        if (currentUser.isAnonymous()) {
                            Firebase_DAL.getInstance().deleteUser(currentUser.getUid());
                            currentUser.delete();
                            WSConstants.getInstance().logout();
                        }
                        // One retry only: its outcome goes to finalizeFacebookLogin or to
                        // loginError.
                        mAuth.signInWithCredential(credential)
                                .addOnCompleteListener(task1 -> {

                                    if (task1.isSuccessful()) {

                                        finalizeFacebookLogin(token);

                                    } else {
                                        loginError(task1);
                                    }

                                });
                    } else {
                        // A collision with nobody signed in is reported as an ordinary error.
                        loginError(task);
                    }
                } else {
                    loginError(task);
                }
            }
        };

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        if (assignAnonymous && mAuth.getCurrentUser() != null) {
            mAuth.getCurrentUser().linkWithCredential(credential)
                    .addOnCompleteListener(onCompleteListener);
        } else {
            mAuth.signInWithCredential(credential).addOnCompleteListener(onCompleteListener);
        }
    }

     /*************************************************************************************************
     * GOOGLE
     */
    private void handleSignInResult(Intent data) {
        // Parses the Google sign-in intent; success passes the account on, and failure shows the
        // status message in a dialog and hides the overlay.
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
        if (result.isSuccess()) {
            GoogleSignInAccount acc = result.getSignInAccount();
            firebaseAuthWithGoogle(acc);
        } else {

            System.out.println("PermissionActivity STATUS CODE: " + result.getStatus().getStatusCode());
            showMessageDialog(R.string.signin_email_error_title, result.getStatus().getStatusMessage(), R.string.signin_email_error_option);
            loadingLayout.setVisibility(View.GONE);

        }

    }

    /**
     * Shared end of the Google path: logs the signin analytics event with the current time and
     * passes the Firebase current user to validateUserRegistration.
     */
    private void finalizeGoogleLogin() {
        Log.d(TAG, "signInWithCredential:success");

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String formattedDate = df.format(c.getTime());

        Bundle bundle = new Bundle();
        bundle.putString("date", formattedDate);
        mFirebaseAnalytics.logEvent("signin", bundle);

        validateUserRegistration(user);
    }

    /**
     * Same link-or-sign-in logic as handleFacebookAccessToken, built from the account's ID token;
     * the Google credential is made with no access token, hence the null.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.getId());
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

        OnCompleteListener<AuthResult> onCompleteListener = task -> {
            // Shows the overlay again at completion; the failure paths through loginError hide it.
            loadingLayout.setVisibility(View.VISIBLE);
            if (task.isSuccessful()) {

                finalizeGoogleLogin();

            } else {
                //Account already exists: drop the anonymous user and sign in with the credential
                FirebaseAuth mAuth = FirebaseAuth.getInstance();

                // Collision handling matches the Facebook path: an anonymous current user is
                // deleted, and the Google credential is used for a single plain sign-in.
                if (assignAnonymous && task.getException() instanceof FirebaseAuthUserCollisionException) {
                    if(FirebaseAuth.getInstance().getCurrentUser() != null) {
                        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
                        if (currentUser.isAnonymous()) {
                            Firebase_DAL.getInstance().deleteUser(currentUser.getUid());
                            currentUser.delete();
                            WSConstants.getInstance().logout();
                        }
                        mAuth.signInWithCredential(credential)
                                .addOnCompleteListener(task1 -> {

                                    if (task1.isSuccessful()) {

                                        finalizeGoogleLogin();

                                    } else {
                                        loginError(task1);
                                    }

                                });
                    } else {
                        loginError(task);
                    }
                } else {
                    loginError(task);
                }
            }
        };

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        if (assignAnonymous && mAuth.getCurrentUser() != null) {
            mAuth.getCurrentUser().linkWithCredential(credential)
                    .addOnCompleteListener(onCompleteListener);
        } else {
            mAuth.signInWithCredential(credential).addOnCompleteListener(onCompleteListener);
        }
    }

    /**
     * Logs the failure, shows the task exception's localized message in a dialog and hides the
     * overlay; it expects a failed task, whose getException is non-null.
     */
    private void loginError(Task<AuthResult> task) {
        Log.w(TAG, "signInWithCredential:failure", task.getException());
        showMessageDialog(R.string.signin_email_error_title, task.getException().getLocalizedMessage(), R.string.signin_email_error_option);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Signs in with the Google credential first and, after success, deletes the previous user if
     * it was anonymous, then finalizes.
     */
    private void linkWithGoogle(GoogleSignInAccount acct) {
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);

        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // Captured before the sign-in, so isAnonymous and delete below act on the previous user,
        // not the one just signed in.
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        if (currentUser.isAnonymous()) {
                            currentUser.delete();
                        }

                        finalizeGoogleLogin();
                    } else {
                        loginError(task);
                    }
                });
    }

    /**
     * Looks up the stored record by uid. If it exists, the push token is registered, then either
     * RESULT_OK goes to the caller or MainActivity opens. A missing record or failed lookup opens
     * CompleteProfileActivity, for result 150 when assignAnonymous is set, otherwise replacing
     * this activity.
     */
    private void validateUserRegistration(FirebaseUser user) {

        Firebase_DAL.getInstance().getUser(
                user.getUid(),
                queryDocumentSnapshot -> {
                    if (queryDocumentSnapshot.exists()) {
                        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(PermissionActivity.this) == ConnectionResult.SUCCESS) {

                            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                                Firebase_DAL.getInstance().checkFirebaseToken(FirebaseAuth.getInstance().getCurrentUser().getUid(), token, false, PermissionActivity.this);
                            });

                        }else if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(PermissionActivity.this) == ConnectionResult.SUCCESS) {
                            getToken();
                        }

                        if (assignAnonymous) {
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Intent intent = new Intent(PermissionActivity.this, MainActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
                            finishAffinity();
                        }
                    } else {
                        Intent intent = new Intent(PermissionActivity.this, CompleteProfileActivity.class);
                        // Only the missing-record path passes assignAnonymous on; the
                        // lookup-failure path below starts CompleteProfileActivity without that
                        // extra.
                        if (assignAnonymous) {
                            intent.putExtra("assignAnonymous", true);
                            // This activity stays open so onActivityResult can pass the request
                            // 150 result on to its own caller.
                            startActivityForResult(intent, 150);

                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        } else {
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                            finish();
                        }
                    }
                },
                e -> {
                    // A failed lookup is handled like a missing record.
                    Intent intent = new Intent(PermissionActivity.this, CompleteProfileActivity.class);
                    if (assignAnonymous) {
                        startActivityForResult(intent, 150);

                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    } else {
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        finish();
                    }
                }
        );
    }

    /**********************************************************************************************
     * AIR-HUAWEI
     */

    private void getToken() {
        // Create a new thread for obtaining a token.
        new Thread() {
            // Runs on a new thread because the Huawei getToken call blocks until the token is
            // obtained.
            @Override
            public void run() {
                try {
                    // Obtain the app ID from the AGConnect config.
                    String appId = AGConnectServicesConfig.fromContext(PermissionActivity.this).getString("client/app_id");
                    // Set tokenScope to HCM.
                    String tokenScope = "HCM";
                    // Requests an HCM-scoped token for the app id read from the AGConnect
                    // configuration.
                    String token = HmsInstanceId.getInstance(PermissionActivity.this).getToken(appId, tokenScope);
                    Log.i(TAG, "get token: " + token);
                    // Check whether the token is empty.
                    if (!TextUtils.isEmpty(token)) {
                        // An empty token is not sent; a non-empty one is checked against the
                        // current Firebase user with true as the third argument, unlike the false
                        // used for Firebase tokens.
                        Firebase_DAL.getInstance().checkFirebaseToken(FirebaseAuth.getInstance().getCurrentUser().getUid(), token, true, PermissionActivity.this);
                    }
                } catch (ApiException e) {
                    // Failures are only logged, and no token is registered.
                    Log.e(TAG, "get token failed, " + e);
                }
            }
        }.start();
    }

    /**
     * The Facebook callback manager gets the result first, and nothing else runs if it consumes
     * it. Otherwise RC_SIGN_IN with RESULT_OK goes to handleSignInResult, code 150 passes the
     * profile screen's result to this activity's caller and finishes, and anything else hides the
     * overlay.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Pass the activity result back to the Facebook SDK
        if(callbackManager.onActivityResult(requestCode, resultCode, data)){
            return;
        }
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                handleSignInResult(data);
            } else {
                loadingLayout.setVisibility(View.GONE);
            }
        } else if(requestCode == 150) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            } else {
                // Forwards the exact code, e.g. RESULT_CANCELED when the profile screen was closed
                // without finishing.
                setResult(resultCode);
                finish();
            }
        } else {
            loadingLayout.setVisibility(View.GONE);
        }
    }


    /**********************************************************************************************
     * AUX
     */

    private void showMessageDialog(int titleStr, String messageStr, int positiveOptionStr) {
        // A non-cancelable dialog with a title and button from resource ids but a raw message
        // string, so exception and status texts can be shown; its single button only closes it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PermissionActivity.this, R.style.MyCustomMaterialTheme));
        builder.setCancelable(false);
        builder.setTitle(getString(titleStr));
        builder.setMessage(messageStr);
        builder.setPositiveButton(positiveOptionStr, (dialog, which) -> {
            //do nothing
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public void showNoConnectionDialog() {
        try {
            // Same dialog shape as showMessageDialog with fixed no-connection texts; exceptions
            // while building or showing it are caught and only logged.
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(PermissionActivity.this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.no_wifi_title));
            builder.setMessage(getString(R.string.no_wifi));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                //do nothing
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            Log.d(TAG, "Exception on " + e.getMessage());
        }
    }

    /**********************************************************************************************
     * ACTIVITY METHODS
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The close icon set in onCreate arrives as home and finishes without setting a result, so
        // a caller waiting for a result gets RESULT_CANCELED.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
