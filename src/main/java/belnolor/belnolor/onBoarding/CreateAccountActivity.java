/*
 * Runs a sign-up screen that collects a name, an email and a password typed twice, checks them on
 * the device, and then creates a Firebase email/password account. When started with the
 * assignAnonymous extra and a user is already signed in, it links the email credential to that
 * user instead of creating a new one. A tap on the sign-up button runs validateDataInput, shows
 * the loading overlay, and then chains createAccount, signInWithEmail and completeProfile, which
 * opens LocationActivity with the name split into first and last parts. Failures go through
 * loginError or showMessageDialog, and both hide the overlay. A connectivity receiver, registered
 * between onResume and onPause, keeps isConnected up to date so that a tap while offline shows a
 * dialog instead.
 */
package belnolor.belnolor.onBoarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.atomic.AtomicBoolean;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.FormItem;
import belnolor.belnolor.compoundViews.FormItem_Password;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.profile.ProfileUtils;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Also serves as the editor-action listener for all four text fields; only the Go action is acted
 * on, in onEditorAction.
 */
public class CreateAccountActivity extends AppCompatActivity implements TextView.OnEditorActionListener {
    private TextInputLayout pwdLayout, rePwdLayout, emailLayout;
    private EditText nameET, emailET;
    private TextInputEditText pwdET, rePwdET;
    private AppCompatCheckBox agreeSwitch;
    private TextView agreeTV, signUpBtn;
    private Toolbar toolbar;
    private LinearLayout loadingLayout;
    private String TAG = "CreateAccountActivity";
    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * Starts true, so a tap before any connectivity broadcast proceeds; only checkConnection
     * changes it.
     */
    private boolean isConnected = true;
    /**
     * Keeps the receiver registered at most once and makes onPause unregister only when
     * registered, since unregistering an unregistered receiver throws IllegalArgumentException.
     */
    private boolean isConnectionReceiverRegistered = false;
    private FormItem containerEmail;
    private FormItem containerName;
    private FormItem_Password containerPwd;
    private FormItem_Password containerRePwd;
    /**
     * Read from the launching intent. When true and a user is signed in, the email credential is
     * linked to that user, and the next screens are started for a result instead of clearing the
     * task.
     */
    private boolean assignAnonymous = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, otherwise the framework throws because the content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_create_account);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }
        mAuth = FirebaseAuth.getInstance();
        // Only logs the auth state; it is attached in onStart and removed in onStop.
        mAuthListener = firebaseAuth -> {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                // User signed in
                Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
            } else {
                // User signed out
                Log.d(TAG, "onAuthStateChanged:signed_out");
            }
        };
        // getBooleanExtra falls back to false when the key is absent.
        if (getIntent().getExtras() != null){
            assignAnonymous = getIntent().getBooleanExtra("assignAnonymous",false);
        }

        containerName = findViewById(R.id.containerName);
        // setLabel returns the inner edit text that the rest of the activity reads and watches;
        // the email and password fields also get their keyboard input types here.
        nameET = containerName.setLabel(R.string.name, R.string.enter_name, -1, R.string.name_hint, -1);
        ImageView cancelNameButton = containerName.getRightIcon();
        containerEmail = findViewById(R.id.containerEmail);
        emailET = containerEmail.setLabel(R.string.email, R.string.enter_email, -1, R.string.email_hint, InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        ImageView cancelButton = containerEmail.getRightIcon();
        containerPwd  = findViewById(R.id.containerPwd);
        pwdET = containerPwd.setLabel(R.string.password, R.string.pwd_min_chars, -1, R.string.minimum_6_characters, InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        containerRePwd  = findViewById(R.id.containerRePwd);
        rePwdET = containerRePwd.setLabel(R.string.pwd_conf, R.string.pwd_not_match, -1, R.string.retype_pwd, InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Clearing a field fires its text watcher, which removes the field's error and greys the
        // clear icon.
        cancelButton.setOnClickListener(v-> emailET.setText(""));
        cancelNameButton.setOnClickListener(v-> nameET.setText(""));

        // An AtomicBoolean serves as a mutable flag the lambda can capture, since captured locals
        // must be effectively final. It makes focus landing on the button submit only once, until
        // a text field takes focus again.
        final AtomicBoolean signUpTriggered = new AtomicBoolean(false);
        // Checks which view now has focus instead of using v and hasFocus, so the result is the
        // same whichever view's change fired it. Only the focused name or email field shows its
        // clear icon.
        View.OnFocusChangeListener onFocusChangedListener = (v, hasFocus) -> {
            if (nameET.hasFocus()){
                signUpTriggered.set(false);
                cancelNameButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
            }else if(emailET.hasFocus()){
                signUpTriggered.set(false);
                cancelNameButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
            } else if (pwdET.hasFocus()) {
                signUpTriggered.set(false);
                cancelNameButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            } else if (rePwdET.hasFocus()){
                signUpTriggered.set(false);
                cancelNameButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
            } else if (signUpBtn.hasFocus()) {
                if (!signUpTriggered.get()){
                    signUpTriggered.set(true);
                    signUpBtn.performClick();
                }
            }
        };

        nameET.setOnFocusChangeListener(onFocusChangedListener);
        nameET.setOnEditorActionListener(this);
        emailET.setOnFocusChangeListener(onFocusChangedListener);
        emailET.setOnEditorActionListener(this);
        pwdET.setOnFocusChangeListener(onFocusChangedListener);
        pwdET.setOnEditorActionListener(this);
        rePwdET.setOnFocusChangeListener(onFocusChangedListener);
        rePwdET.setOnEditorActionListener(this);

        // The focus listener above reads signUpBtn only when it runs, so assigning the field here
        // is early enough.
        signUpBtn = findViewById(R.id.continueTV);
        signUpBtn.setOnFocusChangeListener(onFocusChangedListener);
        // Hides the keyboard first. Offline, it shows the dialog without validating. Online, the
        // overlay is shown only after validation passes, because account creation finishes
        // asynchronously.
        signUpBtn.setOnClickListener(v -> {
            Utils.hideKeyboard(v, this);
            if (isConnected) {
                if (validateDataInput()){
                    // Stays visible until completeProfile, loginError or a failed account creation
                    // hides it.
                    loadingLayout.setVisibility(View.VISIBLE);
                    createAccount(emailET.getText().toString(), pwdET.getText().toString());
                }
            } else {
                showNoConnectionDialog();
            }
        });

        // Assigned after the click listener, but the listener touches it only when tapped.
        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        loadingLayout.setVisibility(View.GONE);

        LinearLayout switchSensor = findViewById(R.id.switchLayout);
        agreeSwitch = findViewById(R.id.agreeSwitch);
        // The whole row forwards taps to the checkbox, so tapping the label text also toggles
        // agreement.
        switchSensor.setOnClickListener(v -> agreeSwitch.performClick());
        agreeSwitch = findViewById(R.id.agreeSwitch);

        // Keeps the button's enabled state equal to the checkbox, so the form can be submitted
        // only while the terms are accepted.
        agreeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                signUpBtn.setEnabled(true);
            } else {
                signUpBtn.setEnabled(false);
            }
        });

        agreeTV = findViewById(R.id.agreeTV);
        String tcs = agreeTV.getText().toString();
        String[] tcsSplit = tcs.split(getString(R.string.terms));
        int indexStartTerms = tcsSplit[0].length();
        // Spans are set on a copy of the displayed text and applied with setText below.
        SpannableString spannableStr = new SpannableString(agreeTV.getText());

        ClickableSpan clickableSpanTerms = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View textView) {
                Utils.openUrl(getResources().getString(R.string.terms_url), -1, CreateAccountActivity.this);
            }

        };
        // Exclusive-exclusive means text typed at either edge is not added to the span; tapping
        // the span opens the terms URL through Utils.openUrl.
        spannableStr.setSpan(clickableSpanTerms, indexStartTerms, indexStartTerms + getString(R.string.terms).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Same offset technique as for the terms link, using the policy string.
        String[] policy = tcs.split(getString(R.string.policy));
        int indexStartPolicy = policy[0].length();
        ClickableSpan clickableSpanPolicy = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View textView) {
                Utils.openUrl(getResources().getString(R.string.privacy_url), -1, CreateAccountActivity.this);
            }
        };
        spannableStr.setSpan(clickableSpanPolicy, indexStartPolicy, indexStartPolicy + getString(R.string.policy).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreeTV.setText(spannableStr);
        // Without LinkMovementMethod, taps never reach the ClickableSpans; the transparent
        // highlight hides the selection colour that a tap would otherwise show.
        agreeTV.setMovementMethod(LinkMovementMethod.getInstance());
        agreeTV.setHighlightColor(Color.TRANSPARENT);

        nameET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Any edit clears the name error and shows the clear icon. The lighter grey icon
                // is used when the trimmed text is empty, so a field of only spaces counts as
                // empty.
                if (nameET != null) {
                    containerName.setVisibilityError(false);
                    cancelNameButton.setVisibility(View.VISIBLE);
                    cancelNameButton.setImageResource(nameET.getText().toString().trim().isEmpty() ? R.mipmap.ic_close_round_grey : R.mipmap.ic_close_round_dark_grey);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        emailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Same behaviour as the name watcher, applied to the email field and its clear
                // icon.
                if (emailET != null) {
                    containerEmail.setVisibilityError(false);
                    cancelButton.setVisibility(View.VISIBLE);
                    cancelButton.setImageResource(emailET.getText().toString().trim().isEmpty() ? R.mipmap.ic_close_round_grey : R.mipmap.ic_close_round_dark_grey);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The password watchers only clear their own field's error and have no clear icon.
        pwdET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (pwdET != null) {
                    containerPwd.setVisibilityError(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        rePwdET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (rePwdET != null) {
                    containerRePwd.setVisibilityError(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Hide the keyboard when the scroll view is touched
        NestedScrollView scrollView = findViewById(R.id.scrollView);
        // Returning false leaves the touch unconsumed, so the scroll view still scrolls after
        // hiding the keyboard.
        scrollView.setOnTouchListener((v, event) -> {
            Utils.hideKeyboard(scrollView, this);
            return false;
        });
    }

    /**
     * Reads the mobile and Wi-Fi network states. If either is CONNECTED, it marks the activity
     * online. Otherwise it marks it offline and schedules itself again after 5000 ms, polling
     * until a connection appears. Any exception, such as a null NetworkInfo on a device without
     * that network type, is printed and leaves isConnected unchanged.
     */
    private void checkConnection(){
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED ||
                    cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                if (!isConnected) {
                    isConnected = true;
                    System.out.println("CONNECTED TO WIFI");
                }
            } else {
                isConnected = false;
                // Check again later until a connection is available
                new Handler().postDelayed(this::checkConnection, 5000);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }
    /**
     * Re-runs checkConnection on every connectivity-change broadcast it receives while registered.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnection();
        }
    };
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
    @Override
    protected void onPause() {
        super.onPause();
        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            unregisterReceiver(receiver);
        }
    }

    /**
     * Hides the overlay first so it does not stay behind the dialog. The dialog can only be closed
     * with its button, which does nothing else. Exceptions while building or showing the dialog
     * are logged and swallowed.
     */
    public void showNoConnectionDialog(){
        try {
            if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
            builder.setCancelable(false);
            builder.setTitle(getString(R.string.no_wifi_title));
            builder.setMessage(getString(R.string.no_wifi));
            builder.setPositiveButton(R.string.ok, (dialog, which) -> {
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception ex) {
            Log.d(TAG, "Exception on " + ex.getMessage());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The close arrow hides the keyboard and finishes without setting a result.
        if (item.getItemId() == android.R.id.home) {
            Utils.hideKeyboard(emailET, this);
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the fields in order: name, email, password, confirmation, match, then agreement. The
     * first failure flags only its own container and returns false. Worked examples: a password
     * "abc" fails the length branch; password "abcdef" with confirmation "abc" fails the
     * confirmation-length branch; confirmation "abcdeg" reaches the mismatch branch, which leaves
     * the other error flags as they were. A password of six spaces fails because its trimmed text
     * is empty.
     */
    private boolean validateDataInput() {
        if (nameET.getText().toString().trim().equals("")) {
            containerName.setVisibilityError(true);
            containerEmail.setVisibilityError(false);
            containerRePwd.setVisibilityError(false);
            containerPwd.setVisibilityError(false);
            return false;
        }else if (nameET.getText().toString() != null && emailET.getText().toString().trim().equals("")) {
            containerName.setVisibilityError(false);
            containerEmail.setVisibilityError(true);
            containerRePwd.setVisibilityError(false);
            containerPwd.setVisibilityError(false);
            return false;
        } else if (nameET.getText().toString() != null && emailET.getText().toString() != null && pwdET.getText().toString().trim().equals("") ||
                nameET.getText().toString() != null && emailET.getText().toString() != null && pwdET.getText().length() < 6) {
            containerPwd.setVisibilityError(true);
            containerEmail.setVisibilityError(false);
            containerRePwd.setVisibilityError(false);
            containerName.setVisibilityError(false);
            return false;
        } else if (nameET.getText().toString() != null && emailET.getText().toString() != null && pwdET.getText().length() >= 6 && rePwdET.getText().toString().trim().equals("")) {
            containerName.setVisibilityError(false);
            containerEmail.setVisibilityError(false);
            containerPwd.setVisibilityError(false);
            containerRePwd.setVisibilityError(true);
            return false;
        } else if (((pwdET.getText().length() >= 6) && (rePwdET.getText().toString().trim().equals("") || ((pwdET.getText().length() >= 6) && rePwdET.getText().length() < 6)))) {
            containerName.setVisibilityError(false);
            containerEmail.setVisibilityError(false);
            containerPwd.setVisibilityError(false);
            containerRePwd.setVisibilityError(true);
            return false;
        } else if (!rePwdET.getText().toString().equals(pwdET.getText().toString())) {
            containerRePwd.setVisibilityError(true);
            return false;
        } else {
            containerName.setVisibilityError(false);
            containerRePwd.setVisibilityError(false);
            containerPwd.setVisibilityError(false);
            containerEmail.setVisibilityError(false);
        }
        // With all fields valid, the result still depends on the checkbox; an unchecked box
        // returns false without showing any error.
        return agreeSwitch.isChecked();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removal in onStop, so the listener is only attached while the activity is
        // started.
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
        super.onBackPressed();
    }

    private void createAccount(final String email, final String password) {
        // In the linking case no account is created; signInWithEmail links the credential instead.
        if (assignAnonymous && mAuth.getCurrentUser() != null){
            signInWithEmail(email, password);
        }
        else {
            // The activity-scoped listener is removed when the activity stops. On failure, the
            // overlay is hidden and the exception's localized message is shown. On success, the
            // new account is signed in explicitly.
            mAuth.createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener(this, task -> {
                        Log.d(TAG, "createUserWithEmail:onComplete:" + task.isSuccessful());
                        if (!task.isSuccessful()) {
                            loadingLayout.setVisibility(View.GONE);
                            showMessageDialog(R.string.signin_email_error_title, task.getException().getLocalizedMessage(), R.string.signin_email_error_option);
                        } else {
                            signInWithEmail(email, password); // Once we create an account then login with email and password
                        }
                    });
        }
    }

    /**
     * Either links the email credential to the current user or signs in with email and password.
     * Both paths call completeProfile on success, if a current user exists, and loginError on
     * failure. Unlike in createAccount, these listeners are not tied to the activity.
     */
    private void signInWithEmail(String email, String password) {
        if (assignAnonymous && mAuth.getCurrentUser() != null){
            AuthCredential credential = EmailAuthProvider.getCredential(email,password);
            mAuth.getCurrentUser().linkWithCredential(credential).addOnCompleteListener(task -> {
                Log.d(TAG, "signInWithEmail:onComplete:" + task.isSuccessful());
                if (task.isSuccessful()) {
                    if(mAuth.getCurrentUser() != null) completeProfile(); // Complete user profile
                } else {
                    loginError(task);
                }
            });
        }
        else {
            mAuth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener(task -> {
                        Log.d(TAG, "signInWithEmail:onComplete:" + task.isSuccessful());
                        if (task.isSuccessful()) {
                            if(mAuth.getCurrentUser() != null) completeProfile(); // Complete user profile
                        } else {
                            loginError(task);
                        }
                    });
        }
    }

    /**
     * Hides the overlay, then chooses the message. An invalid-credentials exception with code
     * ERROR_INVALID_EMAIL shows the email message; any other code of that exception shows the
     * password message. Every other exception type shows the email message.
     */
    private void loginError(@NonNull Task<AuthResult> task) {
        Log.w(TAG, "signInWithEmail:failed", task.getException());
        loadingLayout.setVisibility(View.GONE);
        if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
            Log.d(TAG, ((FirebaseAuthInvalidCredentialsException) task.getException()).getErrorCode());
            showMessageDialog(R.string.signin_email_error_title, getString(!((FirebaseAuthInvalidCredentialsException) task.getException()).getErrorCode().equals("ERROR_INVALID_EMAIL") ?
                    R.string.signin_email_error_password_message : R.string.signin_email_error_email_message), R.string.signin_email_error_option);
        } else showMessageDialog(R.string.signin_email_error_title, getString(R.string.signin_email_error_email_message), R.string.signin_email_error_option);
    }

    // Check if the user is already registered
    private  void validateUserRegistration(FirebaseUser firebaseUser){
        // Looks up the user's stored document. If it exists, the messaging token is passed to
        // checkFirebaseToken. In the linking case the screen then returns RESULT_OK; otherwise it
        // opens MainActivity and clears the task. If the document is missing or the lookup fails,
        // CompleteProfileActivity opens instead, for result 151 when linking. onActivityResult
        // acts only on 150, so a 151 result leaves this screen open.
        Firebase_DAL.getInstance().getUser(firebaseUser.getUid(), documentSnapshot -> {
            // Check if the user already exists in Firestore
            if (documentSnapshot.exists()) {
                // Get token and save to firestore
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(refreshedToken-> Firebase_DAL.getInstance().checkFirebaseToken(firebaseUser.getUid(), refreshedToken, false, CreateAccountActivity.this));
                if (assignAnonymous) {
                    setResult(RESULT_OK);
                    finish();
                }else {
                    startActivity(new Intent(CreateAccountActivity.this, MainActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
                    finishAffinity();
                }
            } else {
                if (assignAnonymous){
                    // The double-brace block adds the extra inside an anonymous Intent subclass.
                    startActivityForResult(new Intent(CreateAccountActivity.this, CompleteProfileActivity.class) {{
                        putExtra("assignAnonymous", true);
                    }}, 151);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }else {
                    startActivity(new Intent(CreateAccountActivity.this, CompleteProfileActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                }
            }
        },e->{
            if (assignAnonymous){
                startActivityForResult(new Intent(CreateAccountActivity.this, CompleteProfileActivity.class) {{
                    putExtra("assignAnonymous", true);
                }}, 151);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }else {
                startActivity(new Intent(CreateAccountActivity.this, CompleteProfileActivity.class));
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                finish();
            }
        });

    }
    /**
     * Hides the overlay and opens LocationActivity with the name split on single spaces. All words
     * but the last become the first name, and the last word becomes the last name. "Ana Maria
     * Lopez" gives "Ana Maria" and "Lopez"; "Ana" gives "Ana" and "". The name is not trimmed, so
     * "Ana  Lopez" gives first name "Ana " (from the empty middle piece), and " Ana" gives an
     * empty first name with last name "Ana".
     */
    private void completeProfile() {
        loadingLayout.setVisibility(View.GONE);
        Intent intent = new Intent(CreateAccountActivity.this, LocationActivity.class);
        // Split the full name into first name(s) and last name
        String[] parts = nameET.getText().toString().split(" ");
        StringBuilder rider_firstName = new StringBuilder(parts[0]);
        String riderLastName = "";
        if (parts.length > 1) {
            for (int p = 1; p < parts.length - 1; p++) {
                rider_firstName.append(" ").append(parts[p]);
            }
            riderLastName = parts[parts.length - 1];
        }
        String phone = "";
        FirebaseUser mUser = FirebaseAuth.getInstance().getCurrentUser();
        if (mUser != null) {
            User usr = new User();
            usr.setId(FirebaseAuth.getInstance().getCurrentUser().getUid());
            usr.setEmail(mUser.getEmail() != null ? mUser.getEmail() : "");
            usr.setMobile((mUser.getPhoneNumber() != null) ? mUser.getPhoneNumber() : phone);
            usr.setName(nameET.getText().toString());
            usr.setFirstName(rider_firstName.toString());
            usr.setLastName(riderLastName);
        }

        // Only the two name parts travel to LocationActivity as extras.
        intent.putExtra("firstName", rider_firstName.toString());
        intent.putExtra("lastName", riderLastName);

        // When linking, the userChanged flag is set, and LocationActivity starts for result 150 so
        // onActivityResult can pass its result back. Otherwise finishAffinity closes this task's
        // activities, so Back cannot return to sign-up.
        if (assignAnonymous){
            ProfileUtils.userChanged = true;
            intent.putExtra("assignAnonymous", true);
            startActivityForResult(intent, 150);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        }else {
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
            finishAffinity();
        }

    }
    /**
     * Takes a string resource for the title and button but a ready string for the message, so
     * exception text can be shown as is. The dialog cannot be cancelled, and its button only
     * closes it.
     */
    private void showMessageDialog(int title, String message, int option) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyCustomMaterialTheme));
        builder.setCancelable(false);
        builder.setTitle(getString(title));
        builder.setMessage(message);
        builder.setPositiveButton(option, (dialog, which) -> {
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Checks only the field whose Go action fired. If it passes, focus moves to the next field,
     * which also runs the focus listener. The confirmation field hides the keyboard whether or not
     * it passes. Passwords are measured trimmed here but untrimmed in validateDataInput: "abcde "
     * fails here (5 characters) yet passes the length check there (6 characters).
     */
    private void validate(TextView textView) {
        if (textView.getId() == nameET.getId()) {
            if (nameET.getText().toString().trim().equals("")) {
                containerName.setVisibilityError(true);
            } else {
                containerName.setVisibilityError(false);
                emailET.requestFocus();
            }
        } else if (textView.getId() == emailET.getId()) {
            if (emailET.getText().toString().trim().length() == 0) {
                containerEmail.setVisibilityError(true);
            } else {
                containerEmail.setVisibilityError(false);
                pwdET.requestFocus();
            }

        } else if (textView.getId() == pwdET.getId()) {
            if (pwdET.getText().toString().trim().equals("") || pwdET.getText().toString().trim().length() < 6) {
                containerPwd.setVisibilityError(true);
            } else {
                containerPwd.setVisibilityError(false);
                rePwdET.requestFocus();
            }
        } else if (textView.getId() == rePwdET.getId()) {
            if (rePwdET.getText().toString().trim().equals("") || rePwdET.getText().toString().trim().length() < 6) {
                containerRePwd.setVisibilityError(true);
            } else {
                if (rePwdET.getText().toString().equals(pwdET.getText().toString())) {
                    containerRePwd.setVisibilityError(false);
                } else {
                    containerRePwd.setVisibilityError(true);
                }
            }
            Utils.hideKeyboard(textView, CreateAccountActivity.this);
        }
    }

    /**
     * Returning true for every action marks it as handled, so editor actions other than Go do
     * nothing.
     */
    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        if(i== 2) {// EditorInfo.IME_ACTION_GO
            validate(textView);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes LocationActivity's OK result from the linking flow back to this activity's caller
        // and closes. Other request codes or results keep the screen open.
        if(requestCode ==150 && resultCode == RESULT_OK) {
            setResult(resultCode);
            finish();
        }
    }
}
