/*
 * Email-and-password sign-in screen backed by Firebase Auth. It either signs in directly or, when
 * started with the assignAnonymous extra while a user is already signed in, links the email
 * credential onto that current user. After authentication it looks up the user's document and
 * chooses between two paths. If the document exists, it registers a push token through Google Play
 * services or Huawei Mobile Services and opens the main screen. Otherwise it sends the user to
 * complete their profile. Social sign-in, registration and recovery are launched from here, and in
 * the assignAnonymous flow children started with request code 151 report back through
 * onActivityResult. A connectivity receiver registered in onResume and removed in onPause keeps
 * isConnected current, and the sign-in button refuses to submit while it is false.
 */
package belnolor.belnolor.onBoarding;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.RecoverActivity;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.compoundViews.FormItem;
import belnolor.belnolor.compoundViews.FormItem_Password;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class SignInActivity extends AppCompatActivity {


    private static final String TAG = "SignInActivity";

    private FirebaseAnalytics mFirebaseAnalytics;
    private EditText emailET;
    private TextInputEditText pwdET;
    private TextView forgotTV;
    private LinearLayout loadingLayout;
    private SolidButton signLayout;
    private Toolbar toolbar;
    private LinearLayout createLayout;
    private ImageView googleIV, fbIV;
    private View viewGoogle;
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Starts true so sign-in is allowed before any connectivity broadcast arrives; only
     * checkConnectionInternet changes it.
     */
    private boolean isConnected = true;
    /**
     * Guards the receiver pairing, so onResume never registers internetReceiver twice and onPause
     * only unregisters it when it is registered.
     */
    private boolean isConnectionReceiverRegistered = false;
    /**
     * Read from the launching intent and false when absent. When true, sign-in links to the
     * current user and most exits report a result to the caller instead of opening MainActivity
     * directly.
     */
    private boolean assignAnonymous = false;
    /**
     * Set only by the presence of the "openLocation" extra, whatever its value. It changes back
     * navigation and how the registration screen is launched.
     */
    private boolean isForOpenLocation = false;

    /**
     * Each connectivity broadcast re-runs the full check rather than reading state from the
     * intent.
     */
    private BroadcastReceiver internetReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnectionInternet();
        }
    };


    /**
     * Treats the device as online when network type 0 or 1 (ConnectivityManager.TYPE_MOBILE and
     * TYPE_WIFI) reports CONNECTED. Any exception from the lookup is printed and leaves
     * isConnected unchanged, with no retry scheduled.
     */
    private void checkConnectionInternet() {
        try {

            if ((((ConnectivityManager) SignInActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(0).getState() == android.net.NetworkInfo.State.CONNECTED) || (((ConnectivityManager) SignInActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(1).getState() == android.net.NetworkInfo.State.CONNECTED)) {

                // Only a transition from offline to online is logged; repeated connected checks do
                // nothing.
                if (!isConnected) {
                    isConnected = true;
                    System.out.println("CONNECTED TO WIFI");
                }
            } else {
                isConnected = false;
                // keep polling until a connection comes back
                Handler handler = new Handler();
                // While offline the check reschedules itself every 5000 ms on a Handler for the
                // calling thread's looper, and the chain ends on the first connected result. No
                // reference is kept to cancel it.
                handler.postDelayed(SignInActivity.this::checkConnectionInternet, 5000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView or the window rejects it.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_signin_email);
        SignInActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View mainLayout = SignInActivity.this.findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, mainLayout);
        toolbar = (Toolbar) SignInActivity.this.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }
        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            if (this.getIntent().hasExtra("openLocation")) {
                isForOpenLocation = true;
                // With openLocation, toolbar navigation is routed through onBackPressed, which
                // opens MainActivity instead of going to onOptionsItemSelected, which would only
                // finish.
                this.toolbar.setNavigationOnClickListener((view) -> {
                    onBackPressed();

                });
            }
            assignAnonymous = this.getIntent().getBooleanExtra("assignAnonymous", false);
        }
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        googleIV = (ImageView) SignInActivity.this.findViewById(R.id.googleIV);
        fbIV = (ImageView) SignInActivity.this.findViewById(R.id.fbIV);
        forgotTV = (TextView) SignInActivity.this.findViewById(R.id.forgotTV);
        loadingLayout = (LinearLayout) SignInActivity.this.findViewById(R.id.loadingLayout);
        signLayout = (SolidButton) SignInActivity.this.findViewById(R.id.signLayout);
        signLayout.setButton(R.string.sign_in, SolidButton.TextSize.LARGE);
        viewGoogle = (View) SignInActivity.this.findViewById(R.id.viewGoogle);
        FormItem fi_email = (FormItem) SignInActivity.this.findViewById(R.id.containerEmail);
        // The form item builds its field and returns the inner EditText, which the rest of the
        // screen reads and watches.
        emailET = fi_email.setLabel(R.string.email, R.string.enter_email, -1, R.string.email_hint, -1);
        ImageView deleteEmailIV = fi_email.getRightIcon();
        FormItem_Password fi_Pwd = (FormItem_Password) SignInActivity.this.findViewById(R.id.containerPwd);
        // The text-plus-password input type masks the typed characters.
        pwdET = fi_Pwd.setLabel(R.string.password, R.string.enter_password, -1, R.string.password_hint, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        mAuth = FirebaseAuth.getInstance();


        // This listener only logs sign-in state; it is attached in onStart and removed in onStop.
        mAuthListener = firebaseAuth -> {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                // User is signed in
                Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
            } else {
                // User is signed out
                Log.d(TAG, "onAuthStateChanged:signed_out");
            }

        };

        // Check type of service available
        if (GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            // The Google button and its divider are shown and wired only when Play services report
            // SUCCESS. On a Huawei-only device they are hidden, and otherwise they keep their
            // layout visibility.
            googleIV.setVisibility(View.VISIBLE);
            viewGoogle.setVisibility(View.VISIBLE);
            googleIV.setOnClickListener(view -> {
                // Initialize sign in intent
                Intent i = new Intent(SignInActivity.this, PermissionActivity.class) {{
                    // The social type travels as the enum ordinal, so PermissionActivity has to
                    // decode it with the same enum order.
                    putExtra(PermissionActivity.TYPE_EXTRA, PermissionActivity.SocialType.GOOGLE.ordinal());
                }};
                // In the assignAnonymous flow this screen stays open and waits for request 151 so
                // onActivityResult can forward an OK result. Otherwise it finishes so back does
                // not return here.
                if (assignAnonymous) {
                    i.putExtra("assignAnonymous", true);
                    startActivityForResult(i, 151);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
                } else {
                    startActivity(i);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
                    finish();
                }
            });
        } else if (HuaweiApiAvailability.getInstance()
                .isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
            // Huawei MS logic
            googleIV.setVisibility(View.GONE);
            viewGoogle.setVisibility(View.GONE);
        }

        // Facebook sign-in is wired regardless of which mobile services are present and uses the
        // same two launch modes as the Google button.
        fbIV.setOnClickListener(view -> {
            // Initialize sign in intent
            Intent i = new Intent(SignInActivity.this, PermissionActivity.class) {{
                putExtra(PermissionActivity.TYPE_EXTRA, PermissionActivity.SocialType.FACEBOOK.ordinal());
            }};
            if (assignAnonymous) {
                i.putExtra("assignAnonymous", true);
                startActivityForResult(i, 151);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
            } else {
                startActivity(i);
                overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
                finish();
            }
        });

        // One listener serves both fields. It checks which field actually holds focus instead of
        // the gained/lost flag, so the clear icon shows only while the email field is focused.
        // When neither field has focus, it hides the keyboard.
        View.OnFocusChangeListener listener = (view, b) -> {
            if (emailET.hasFocus() || pwdET.hasFocus()) {
                if (emailET.hasFocus()) {
                    deleteEmailIV.setVisibility(View.VISIBLE);
                } else if (pwdET.hasFocus()) {
                    deleteEmailIV.setVisibility(View.GONE);
                }
            } else {
                Utils.hideKeyboard(view, SignInActivity.this);
                deleteEmailIV.setVisibility(View.GONE);
            }
        };

        emailET.setOnFocusChangeListener(listener);
        pwdET.setOnFocusChangeListener(listener);


        signLayout.setOnClickListener(view -> {

                    // Offline taps only show the no-connection dialog and never reach Firebase.
                    if (isConnected) {
                        Utils.hideKeyboard(view, SignInActivity.this);
                        // Validation reports one field at a time, email first. For example, an
                        // email of "  " with an empty password shows only the email error, because
                        // the trimmed length is 0.
                        if ((emailET.getText().toString().trim().length() == 0)) {
                            fi_email.setVisibilityError(true);
                            fi_Pwd.setVisibilityError(false);
                            fi_email.requestFocus();
                        } else if (pwdET.getText().toString().trim().length() == 0) {
                            fi_email.setVisibilityError(false);
                            fi_Pwd.setVisibilityError(true);
                            fi_Pwd.requestFocus();
                        } else {
                            // The overlay is shown before the asynchronous call; the failure paths
                            // hide it again in loginError or onActivityResult. The untrimmed field
                            // values are what get sent.
                            loadingLayout.setVisibility(View.VISIBLE);
                            signInWithEmail(emailET.getText().toString(), pwdET.getText().toString());
                        }
                    } else {
                        showNoConnectionDialog();
                    }
                }

        );

        // Recovery opens on top of this screen, which stays open underneath.
        forgotTV.setOnClickListener(view -> {
            startActivity(new Intent(SignInActivity.this, RecoverActivity.class));
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        // The overlay is looked up again here, hidden at start-up and given its dimmed background
        // colour.
        loadingLayout = (LinearLayout) SignInActivity.this.findViewById(R.id.loadingLayout);
        loadingLayout.setVisibility(View.GONE);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(SignInActivity.this, R.color.greyTColorDarker));
        createLayout = (LinearLayout) findViewById(R.id.createLayout);
        createLayout.setVisibility(View.VISIBLE);
        // There are three outcomes. With assignAnonymous and openLocation, RegisterActivity is
        // started for request 850 with both flags. With assignAnonymous alone, RESULT_OK is
        // returned carrying the "changeToCreate" action for the caller to act on. Otherwise
        // RegisterActivity is started normally. Every branch then finishes this screen.
        createLayout.setOnClickListener(view -> {
            if (assignAnonymous) {
                if (isForOpenLocation) {
                    Intent i = new Intent(SignInActivity.this, RegisterActivity.class);
                    i.putExtra("assignAnonymous", true);
                    i.putExtra("openLocation", true);
                    startActivityForResult(i, 850, ActivityOptions.makeCustomAnimation(SignInActivity.this, R.anim.slide_up_faster, R.anim.fade_none).toBundle());
                } else {
                    setResult(Activity.RESULT_OK, new Intent("changeToCreate"));
                }
            } else {
                startActivity(new Intent(SignInActivity.this, RegisterActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
            }
            finish();
        });
        // The clear icon empties the email field and keeps focus there so typing can continue.
        deleteEmailIV.setOnClickListener(view -> {
            emailET.setText("");
            emailET.requestFocus();
        });

        emailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit clears the email error and re-shows the clear icon. Because
                // onTextChanged runs after the change, getText holds the new content, so the grey
                // icon appears for an empty field and the darker one once text exists.
                if (emailET != null) {
                    fi_email.setVisibilityError(false);
                    deleteEmailIV.setVisibility(View.VISIBLE);
                    deleteEmailIV.setImageResource(emailET.getText().toString().isEmpty()
                            ? R.mipmap.ic_close_round_grey : R.mipmap.ic_close_round_dark_grey);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        pwdET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Any password edit clears that field's error; no other check runs while typing.
                if (pwdET != null) {
                    fi_Pwd.setVisibilityError(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        NestedScrollView scroll = (NestedScrollView) findViewById(R.id.scrollView);

        // Touches on the scroll area hide the keyboard. Returning false leaves the event
        // unconsumed, so scrolling still works.
        scroll.setOnTouchListener((view, motionEvent) -> {
            Utils.hideKeyboard(scroll, SignInActivity.this);

            return false;
        });
    }

    /**
     * Fetches a Huawei push token on a new thread so the synchronous getToken call stays off the
     * main thread. The app id comes from the AGConnect config key "client/app_id" and the scope is
     * "HCM". A non-empty token is passed to checkFirebaseToken with true, where the Play services
     * path passes false. ApiException is only logged.
     */
    private void getToken() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = AGConnectServicesConfig.fromContext(SignInActivity.this).getString("client/app_id");
                    String token = HmsInstanceId.getInstance(SignInActivity.this).getToken(appId, "HCM");
                    Log.i(TAG, "get token: " + token);

                    if (!TextUtils.isEmpty(token)) {
                        Firebase_DAL.getInstance()
                                .checkFirebaseToken(FirebaseAuth.getInstance()
                                        .getCurrentUser().getUid(), token, true, SignInActivity.this);
                    }
                } catch (ApiException e) {
                    Log.e(TAG, "get token failed, " + e);
                }
            }
        }.start();
    }

    /**
     * The user-document lookup reports through two callbacks: one with the document, one on
     * failure. An existing document means the account is set up, while a missing document or a
     * failed lookup both lead to CompleteProfileActivity.
     */
    private void validateUserRegistration(FirebaseUser user) {
        Firebase_DAL.getInstance().getUser(user.getUid(), doc -> {
            if (doc.exists()) {
                // Token registration is started but not awaited; navigation below proceeds at
                // once.
                if (GoogleApiAvailability.getInstance()
                        .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                    FirebaseMessaging.getInstance()
                            .getToken()
                            .addOnSuccessListener(token -> Firebase_DAL.getInstance()
                                    .checkFirebaseToken(user.getUid(), token, false, this));
                } else if (HuaweiApiAvailability.getInstance()
                        .isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                    getToken();
                }

                // continue normal flow
                if (assignAnonymous) {
                    setResult(Activity.RESULT_OK);
                    finish();
                } else {
                    startActivity(new Intent(this, MainActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
                    // finishAffinity clears the onboarding activities so back from MainActivity
                    // leaves the app instead of returning to sign-in.
                    finishAffinity();
                }
            } else {
                // no user document yet, so the profile still has to be completed
                if (assignAnonymous) {
                    // Started for request 151 without finishing, so a completed profile's OK
                    // result can be forwarded by onActivityResult.
                    startActivityForResult(new Intent(this, CompleteProfileActivity.class) {{
                        putExtra("assignAnonymous", true);
                    }}, 151);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    startActivity(new Intent(this, CompleteProfileActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                }
            }

        }, task -> {
            // lookup failed, go on to complete the profile
            if (assignAnonymous) {
                // A failed lookup takes the same route as a missing document, so a read error
                // sends the user to profile completion rather than showing an error.
                startActivityForResult(new Intent(this, CompleteProfileActivity.class) {{
                    putExtra("assignAnonymous", true);
                }}, 151);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                startActivity(new Intent(this, CompleteProfileActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop so the auth listener is attached only while the screen is started.
        mAuth.addAuthStateListener(mAuthListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    @Override
    public void onBackPressed() {
        // In the openLocation flow back opens MainActivity instead of returning to the previous
        // screen. The slide-out transition is applied on both branches.
        if (isForOpenLocation) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listens for the CONNECTIVITY_CHANGE broadcast only between onResume and onPause, so
        // state changes while paused are picked up by the next broadcast.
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

    /**
     * Builds a non-cancelable dialog from three string resources; the button only dismisses it.
     * Showing is skipped when the activity is finishing, since its window may already be gone.
     */
    private void showMessageDialog(int title, int msg, int option) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));

        builder.setCancelable(false)
                .setTitle(this.getString(title))
                .setMessage(this.getString(msg))
                .setPositiveButton(option, (dialogInterface, i) -> {

                });
        androidx.appcompat.app.AlertDialog alert = builder.create();
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Unlike showMessageDialog, there is no finishing check here; any exception while building or
     * showing is logged and swallowed.
     */
    public void showNoConnectionDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false)
                    .setTitle(this.getString(R.string.no_wifi_title))
                    .setMessage(this.getString(R.string.no_wifi))
                    .setPositiveButton(R.string.ok, (dialogInterface, i) -> {

                    });
            androidx.appcompat.app.AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception exc) {
            Log.d(TAG, "Exception on " + exc.getMessage());
        }

    }

    private void signInWithEmail(String email, String password) {
        // One completion handler serves both the link and plain sign-in calls. An analytics
        // "signin" event with the local time formatted as yyyy-MM-dd HH:mm:ss is logged on every
        // completion, whether it succeeded or failed.
        OnCompleteListener<AuthResult> onCompleteListener = task -> {
            Log.d(TAG, "signInWithEmail:onComplete:" + task.isSuccessful());
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Calendar mCalendar = Calendar.getInstance();
            String strDate = simpleDate.format(mCalendar.getTime());
            Bundle bundle = new Bundle();
            bundle.putString("date", strDate);
            mFirebaseAnalytics.logEvent("signin", bundle);
            if (task.isSuccessful()) {
                FirebaseUser user = mAuth.getCurrentUser();
                if (user != null) {
                    validateUserRegistration(user);
                }

            } else {
                // account already exists: drop the anonymous user and sign in directly
                if (task.getException() instanceof FirebaseAuthUserCollisionException &&
                        mAuth.getCurrentUser() != null) {
                    FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                    if (user.isAnonymous()) {
                        Firebase_DAL.getInstance().deleteUser(user.getUid());
                        user.delete();
                        WSConstants.getInstance().logout();
                    }
                    mAuth.signInWithEmailAndPassword(email, password)
                            .addOnCompleteListener(task2 -> {
                                // The retry's outcome is handled like a first-try result: success
                                // goes to validateUserRegistration, failure to loginError.
                                if (task2.isSuccessful()) {
                                    FirebaseUser signedInUser = mAuth.getCurrentUser();
                                    if (signedInUser != null) {
                                        validateUserRegistration(signedInUser);
                                    }
                                } else {
                                    loginError(task2);
                                }
                            });
                } else loginError(task);
            }
        };

        // Linking keeps the current user's uid, so the anonymous session becomes the email
        // account. Without a current user the plain sign-in path is used even when assignAnonymous
        // is set.
        if (assignAnonymous && mAuth.getCurrentUser() != null) {
            AuthCredential emailCredential = EmailAuthProvider.getCredential(email, password);
            mAuth.getCurrentUser().linkWithCredential(emailCredential)
                    .addOnCompleteListener(onCompleteListener);
        } else {
            mAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener(onCompleteListener);
        }
    }

    /**
     * Hides the overlay and picks the dialog text from the exception. An invalid-credentials error
     * with code "ERROR_INVALID_EMAIL" selects the email message, and any other code of that type
     * selects the enter_password text. Any other exception, including a null one, falls back to
     * the email message.
     */
    private void loginError(Task<AuthResult> task) {
        Log.w(TAG, "signInWithEmail:failed", task.getException());
        loadingLayout.setVisibility(View.GONE);

        if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
            Log.d(TAG, ((FirebaseAuthInvalidCredentialsException) task.getException()).getErrorCode());
            showMessageDialog(R.string.signin_email_error_title,
                    ((FirebaseAuthInvalidCredentialsException) task.getException()).getErrorCode().equals("ERROR_INVALID_EMAIL") ? R.string.signin_email_error_email_message : R.string.enter_password,
                    R.string.signin_email_error_option);
        } else {
            showMessageDialog(R.string.signin_email_error_title,
                    R.string.signin_email_error_email_message,
                    R.string.signin_email_error_option);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home item only closes the screen, with no result set beyond any already
        // recorded.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests other than 151, such as the 850 registration launch, reach only the superclass
        // handling here.
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the 151 flows (social sign-in, profile completion) is forwarded
        // to the caller, and then this screen closes. Cancelled or other results leave it open
        // with the loading overlay hidden.
        if (requestCode == 151 && resultCode == Activity.RESULT_OK) {
            setResult(resultCode);
            finish();
        } else if (requestCode == 151) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

}
