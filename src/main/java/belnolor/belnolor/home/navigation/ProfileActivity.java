/*
 * Shows the signed-in user's profile screen and routes taps to the app's other profile, help,
 * legal and sign-in screens. Firebase Auth decides the path: the user's Firestore document fills
 * in name, email and photo, while an anonymous user with no document gets a guest card with
 * create-account and sign-in buttons. A hidden developer mode is unlocked by tapping the version
 * label seven times and entering a password in a dialog. It is then kept in shared preferences
 * along with an endpoint switch, which exposes a credits-delete call. A connectivity receiver
 * keeps an online flag current while the activity is resumed, and the screen returns whether
 * developer settings changed when it closes.
 */
package belnolor.belnolor.home.navigation;

import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;

import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.dialogs.DebugDialogFragment;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.onBoarding.RegisterActivity;
import belnolor.belnolor.onBoarding.SignInActivity;
import belnolor.belnolor.profile.ProfileUtils;
import belnolor.belnolor.profile.dtos.User;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Implements the debug dialog listener so the password dialog opened from the version label
 * reports its outcome through onPasswordEntered.
 */
public class ProfileActivity extends PickActivity implements DebugDialogFragment.DebugDialogListener {

    private static final String TAG = "ProfileFragment";
    private static final int EDIT_PROFILE_CODE = 101;

    private FirebaseFirestore db;
    private ImageView profileIV;
    private TextView profileTV, nameTv, emailTv;
    private FirebaseAnalytics mFirebaseAnalytics;
    public static String SETTINGS_PREFS = "settingsPreferences";
    /**
     * Tap counter and window start for the version-label unlock gesture; the window start is only
     * reset when a tap lands more than three seconds after it.
     */
    private int clicksOnVersion = 0;
    private long lastClickVersionMillis = 0;
    public static String DEBUG_KEY = "debug";
    /**
     * Mirrors the DEBUG_KEY preference; while true, version taps are ignored and the endpoint and
     * delete-credits rows are shown.
     */
    private boolean isOnDebug = false;
    private Switch endPointSwitch;
    public static String ENDPOINT_KEY = "endpoint";
    private FrameLayout creditsLayout;
    /**
     * Set whenever the endpoint switch or debug preferences change, and handed back to the caller
     * as the "devChanged" result extra on close.
     */
    private boolean devChanged = false;
    private LinearLayout endPointLayout;
    private Toolbar toolbar;
    private boolean hasPhoto = false;
    /**
     * Starts true, so the delete-credits call is allowed before the first connectivity check has
     * run.
     */
    private boolean isConnected = true;
    /**
     * Receives connectivity broadcasts and re-evaluates the online flag; it is only registered
     * between onResume and onPause.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnection();

        }
    };
    /**
     * Guards against registering the receiver twice or unregistering it when it was never
     * registered, which would throw.
     */
    private boolean isConnectionReceiverRegistered = false;
    private LinearLayout deleteCreditsLayout;
    public static String SHOWN_ON_BOARDING_CROWD_SOURCING_KEY = "shownOnboardingCrowdSourcing";
    private boolean imageChanged;

    /**
     * Sets isConnected from the mobile and Wi-Fi network states and, while offline, re-runs itself
     * on the main thread every five seconds until one of them reports CONNECTED.
     */
    private void checkConnection() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // If either getNetworkInfo call returns null, for example on a device without that
            // radio, the exception is caught below and isConnected keeps its previous value.
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() == NetworkInfo.State.CONNECTED || connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
                if (!isConnected) {
                    isConnected = true;
                    System.out.println("CONNECTED TO WIFI");
                }
            } else {
                // Marking offline here blocks the delete-credits call until a later check or
                // broadcast finds a connected network.
                isConnected = false;
                Handler handler = new Handler();
                handler.postDelayed(this::checkConnection,
                        5000);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Wires every row of the profile screen, reads the stored debug and endpoint flags, and fills
     * in the version label; view lookups must come before updateProfile, whose callbacks write
     * into these views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_profile);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }
        db = FirebaseFirestore.getInstance();


        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("profileTab_viewed", bundle);

        // With no current user yet, an auth-state listener defers the anonymous check until some
        // user appears; with a user present, checkAndSetupAnonymous reads the current user itself.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            checkAndSetupAnonymous(null);
        } else
            FirebaseAuth.getInstance().addAuthStateListener(firebaseAuth -> {
                FirebaseUser firebaseUser1 = firebaseAuth.getCurrentUser();
                if (firebaseUser1 != null)
                    checkAndSetupAnonymous(firebaseUser1);

            });
        profileIV = findViewById(R.id.profileIV);
        profileTV = findViewById(R.id.profileTV);
        nameTv = findViewById(R.id.nameTV);
        emailTv = findViewById(R.id.emailTV);

        // Called after the name, email and image views are found, because the profile callback and
        // loadProfileImage read them.
        updateProfile();
        creditsLayout = findViewById(R.id.creditsLayout);
        creditsLayout.setOnClickListener(view -> {
        });
        FrameLayout paymentsLayout = findViewById(R.id.paymentLayout);
        paymentsLayout.setOnClickListener(view -> {

        });
        FrameLayout notificationsLayout = findViewById(R.id.notificationsLayout);
        notificationsLayout.setOnClickListener(view -> {
            Intent newActivity = new Intent(ProfileActivity.this, NotificationsProfileActivity.class);
            startActivity(newActivity);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        });
        FrameLayout vehiclesLayout = findViewById(R.id.vehiclesLayout);
        vehiclesLayout.setOnClickListener(view -> {
            Intent newActivity = new Intent(ProfileActivity.this, VehiclesActivity.class);
            startActivity(newActivity);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        });
        LinearLayout shareLayout = findViewById(R.id.spreadLayout);
        // Opens the system share chooser path with a plain-text share message and logs a separate
        // analytics event first.
        shareLayout.setOnClickListener(view -> {
            Bundle bundle1 = new Bundle();
            mFirebaseAnalytics.logEvent("sharePick_tap", bundle1);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT,
                    getString(R.string.share_msg));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
        });
        LinearLayout helpLayout = findViewById(R.id.helpLayout);
        helpLayout.setOnClickListener(view -> {
            // An ACTION_SENDTO mailto intent limits the match to mail apps; when none is installed
            // a toast replaces the crash.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(Uri.parse("mailto:" + getString(R.string.help_mail)));
            try {
                startActivity(emailIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(ProfileActivity.this, R.string.no_email_client, Toast.LENGTH_SHORT).show();
            }
        });
        LinearLayout rateLayout = findViewById(R.id.rateLayout);
        rateLayout.setOnClickListener(view -> {
            final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
            // Tries the store app's market URI first and falls back to the web store page when no
            // activity handles it.
            try {
                Utils.openUrl("market://details?id=" + appPackageName, 1, ProfileActivity.this);
            } catch (android.content.ActivityNotFoundException anfe) {
                Utils.openUrl("https://play.google.com/store/apps/details?id=" + appPackageName, -1, ProfileActivity.this);
            }
        });
        LinearLayout operatorsLayout = findViewById(R.id.operatorsLayout);
        operatorsLayout.setOnClickListener(view -> {
            Intent newActivity = new Intent(ProfileActivity.this, ProfileOperatorsActivity.class);
            startActivity(newActivity);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

        });
        LinearLayout termsLayout = findViewById(R.id.termsLayout);
        termsLayout.setOnClickListener(view -> Utils.openUrl(getResources().getString(R.string.terms_url), -1, ProfileActivity.this));
        LinearLayout privacyLayout = findViewById(R.id.privacyLayout);
        privacyLayout.setOnClickListener(view -> Utils.openUrl(getResources().getString(R.string.privacy_url), -1, ProfileActivity.this));
        LinearLayout licensesLayout = findViewById(R.id.licensesLayout);
        licensesLayout.setOnClickListener(view -> Utils.openUrl(getResources().getString(R.string.licenses_url), -1, ProfileActivity.this));
        LinearLayout logoutLayout = findViewById(R.id.logoutLayout);
        logoutLayout.setOnClickListener(view -> signOutDialog());
        // One private preferences file holds both the debug flag and the endpoint flag, and is
        // read again by the switch listener and onPasswordEntered.
        SharedPreferences settings = getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE);
        isOnDebug = settings.getBoolean(DEBUG_KEY, false);
        TextView versionTV = findViewById(R.id.versionTV);
        // Counts rapid taps on the version label only while developer mode is off; once it is on,
        // taps do nothing.
        versionTV.setOnClickListener(view -> {
            if (!isOnDebug) {
                long now = System.currentTimeMillis();
                // if more than 3 seconds since last click restart counter
                if (lastClickVersionMillis != 0) {
                    // Example: taps at 0, 400, 800, 1200, 1600, 2000 and 2400 ms all fall within
                    // 3000 ms of the first, so the seventh makes the count 7; a tap at 3500 ms
                    // instead restarts the count at 1.
                    if (now - lastClickVersionMillis <= 3000) {
                        clicksOnVersion++;
                    } else {
                        lastClickVersionMillis = now;
                        clicksOnVersion = 1;
                    }
                } else {
                    lastClickVersionMillis = now;
                    clicksOnVersion = 1;
                }
                // Fires only on exactly the seventh tap; further quick taps push the count past 7
                // and do not reopen the dialog until the window restarts.
                if (clicksOnVersion == 7) {
                    Log.d(TAG, "DEBUG MODE ON");
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    // Removes any existing dialog with the same tag before showing a new one, so
                    // two password dialogs never stack.
                    Fragment prev = getSupportFragmentManager().findFragmentByTag("debugDialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    // Create and show the dialog.
                    DebugDialogFragment newFragment = DebugDialogFragment.newInstance();
                    // Not cancelable, so the dialog closes only through its own buttons, which
                    // report back via onPasswordEntered.
                    newFragment.setCancelable(false);
                    newFragment.setDebugDialogListener(ProfileActivity.this);
                    newFragment.show(ft, "debugDialog");
                }
            }
        });
        endPointLayout = findViewById(R.id.endPointLayout);
        endPointSwitch = findViewById(R.id.endPointSwitch);
        // The switch is restored from preferences before its listener is attached, so this initial
        // setChecked does not mark devChanged.
        boolean isEndPointChecked = settings.getBoolean(ENDPOINT_KEY, false);
        endPointSwitch.setChecked(isEndPointChecked);
        // Turning the switch off asks for confirmation and leaves developer mode entirely; turning
        // it on only stores the endpoint flag.
        endPointSwitch.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (!isChecked) {
                String[] options = {getString(R.string.yes),
                        getString(R.string.cancel)};
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ProfileActivity.this, R.style.MyCustomMaterialTheme));
                builder.setCancelable(false);
                builder.setTitle(getString(R.string.leave_developer_mode));
                builder.setMessage(getString(R.string.are_you_sure));
                // Confirming clears both ENDPOINT_KEY and DEBUG_KEY (isChecked is false here) and
                // hides the developer rows, so seven taps are needed again.
                builder.setPositiveButton(options[0], (dialog, which) -> {
                    endPointLayout.setVisibility(View.GONE);
                    deleteCreditsLayout.setVisibility(View.GONE);
                    isOnDebug = false;
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean(ENDPOINT_KEY, isChecked);
                    editor.putBoolean(DEBUG_KEY, isChecked);
                    editor.commit();
                    devChanged = true;
                });
                // Re-checking the switch fires this listener again through the checked branch,
                // which stores the endpoint flag as true and sets devChanged.
                builder.setNegativeButton(options[1], (dialog, which) -> {
                    endPointSwitch.setChecked(true);
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                devChanged = true;
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(ENDPOINT_KEY, isChecked);
                editor.commit();
            }
        });
        // The confirm handler above reads this field only when tapped, after onCreate has assigned
        // it here.
        deleteCreditsLayout = findViewById(R.id.deleteCreditsLayout);
        endPointLayout.setVisibility(isOnDebug ? View.VISIBLE : View.GONE);
        deleteCreditsLayout.setVisibility(isOnDebug ? View.VISIBLE : View.GONE);
        // Available only in developer mode; while offline the tap does nothing and shows no
        // message.
        deleteCreditsLayout.setOnClickListener(view -> {
            if (isConnected) {
                CommunicationUtils.makePostCallToPlatform(ProfileActivity.this,
                        new RESTListener() {
                            @Override
                            public void onResponse(WSResponse response) {
                                Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");

                                JSONObject jsonObject = response.getResponse();

                                if (getApplicationContext() != null) {
                                    // Success needs a "status" of "ok" in any letter case; a
                                    // missing status gives an empty string from optString and
                                    // shows "Error".
                                    if (jsonObject.optString("status").toLowerCase().equals("ok")) {
                                        Toast.makeText(ProfileActivity.this, R.string.credits_deleted_msg, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(ProfileActivity.this, "Error", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onListResponse(WSListResponse response) {

                            }

                            @Override
                            public void onError(String restCall, VolleyError error, String details, Exception e) {
                                Toast.makeText(ProfileActivity.this, "Error", Toast.LENGTH_LONG).show();
                            }
                        }, new JSONObject(), WSConstants.getInstance().getBelnolorUrl(this) + "/credits/delete", 5000, 0, String.valueOf(System.currentTimeMillis()));
            }
        });
        // Shows the label as the app name, " v" and the package's versionName; if the package
        // lookup fails, the label keeps its layout text.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            versionTV.setText(getString(R.string.app_name) + " v" + version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * A null argument means "use the current user", so callers must pass null only when
     * FirebaseAuth already has one.
     */
    private void checkAndSetupAnonymous(FirebaseUser newUser) {
        boolean shouldSetup = false;
        if (newUser != null) {
            if (newUser.isAnonymous())
                shouldSetup = true;
        } else if (FirebaseAuth.getInstance().getCurrentUser().isAnonymous())
            shouldSetup = true;
        // Anonymous users get the create-account button and the already-have-an-account row; other
        // users get a profile card that opens the editor.
        if (shouldSetup) {
            findViewById(R.id.createLayout).setVisibility(View.VISIBLE);
            SolidButton solidButton = findViewById(R.id.createTV);
            solidButton.setButton(R.string.create_account, SolidButton.TextSize.LARGE);
            solidButton.setOnClickListener(v -> registerAction());
            LinearLayout alreadyLayout = findViewById(R.id.alreadyLayout);
            alreadyLayout.setVisibility(View.VISIBLE);
            alreadyLayout.setOnClickListener(view -> signAction());
        } else {
            // The same card handler is set again in updateProfileForUser when a profile document
            // is found.
            CardView cardView = findViewById(R.id.profileCard);
            cardView.setOnClickListener(view -> {
                Intent intent = new Intent(this, EditProfileActivity.class);
                intent.putExtra(EditProfileActivity.INTENT_ORIGIN, EditProfileActivity.ORIGIN_EDIT);
                startActivityForResult(intent, EDIT_PROFILE_CODE);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            });
        }

    }

    /**
     * Both anonymous flows pass "assignAnonymous" and use distinct request codes so
     * onActivityResult can tell which screen returned.
     */
    private void signAction() {
        Intent signInIntent = new Intent(ProfileActivity.this, SignInActivity.class);
        signInIntent.putExtra("assignAnonymous", true);
        startActivityForResult(signInIntent, SIGN_ACCOUNT_FOR_ANONYMOUS,
                ActivityOptions.makeCustomAnimation(this, R.anim.slide_up_faster, R.anim.fade_none).toBundle());
    }

    private void registerAction() {
        Intent signInIntent = new Intent(ProfileActivity.this, RegisterActivity.class);
        signInIntent.putExtra("assignAnonymous", true);
        startActivityForResult(signInIntent, CREATE_ACCOUNT_FOR_ANONYMOUS,
                ActivityOptions.makeCustomAnimation(this, R.anim.slide_up_faster, R.anim.fade_none).toBundle());
    }

    /**
     * Request codes for the anonymous upgrade flows; they share one branch in onActivityResult and
     * must differ from EDIT_PROFILE_CODE.
     */
    public static final int CREATE_ACCOUNT_FOR_ANONYMOUS = 150;
    public static final int SIGN_ACCOUNT_FOR_ANONYMOUS = 151;

    /**
     * Logs the sign-out event and calls ProfileUtils.logout only after the danger dialog is
     * confirmed; cancelling does nothing.
     */
    private void signOutDialog() {
        DialogUtils.showDefaultDangerDialog(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            @Override
            public void onPositiveClick() {
                Bundle bundle = new Bundle();
                mFirebaseAnalytics.logEvent("signout", bundle);
                ProfileUtils.logout(ProfileActivity.this);
            }

            @Override
            public void onNegativeClick() {

            }
        }, getString(R.string.signout), getString(R.string.are_you_sure), getString(R.string.yes), getString(R.string.cancel), false, false);
    }

    /**
     * Posted to the image view's queue so it runs after the current layout work, with name text
     * already set by the caller.
     */
    private void loadProfileImage() {
        if (profileIV != null) {
            profileIV.post(() -> {
                File file = Utils.getProfileImageFile(ProfileActivity.this);
                // A missing or zero-length cached file counts as no photo, giving an accent circle
                // with the first letter of the shown name, or an empty letter for an empty name.
                if (file != null && file.exists() && file.length() > 0) {
                    profileTV.setVisibility(View.GONE);
                    Utils.setProfilePicture(ProfileActivity.this, profileIV, file.getAbsolutePath(), true);
                } else {
                    profileIV.setImageResource(R.drawable.shape_circle_accent_color);
                    profileTV.setVisibility(View.VISIBLE);
                    profileTV.setText(String.valueOf((nameTv.getText().length() > 0) ? nameTv.getText().charAt(0) : ""));
                }
            });
        }
    }


    /**
     * Same deferral as in onCreate: with no user yet, the profile loads once an auth-state change
     * yields one.
     */
    public void updateProfile() {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null)
            updateProfileForUser(null);
        else
            FirebaseAuth.getInstance().addAuthStateListener(firebaseAuth -> {
                FirebaseUser firebaseUser1 = firebaseAuth.getCurrentUser();
                if (firebaseUser1 != null)
                    updateProfileForUser(firebaseUser1);

            });
    }

    /**
     * Fetches the user's document through Firebase_DAL; an existing document means a registered
     * profile, otherwise only anonymous users get the guest card.
     */
    public void updateProfileForUser(FirebaseUser firebaseUser) {
        // A null argument resolves the uid from the current user, so it relies on one being signed
        // in.
        Firebase_DAL.getInstance().getUser(firebaseUser == null ? FirebaseAuth.getInstance().getCurrentUser().getUid() : firebaseUser.getUid(), documentSnapshot -> {
            // A found document hides the anonymous upgrade rows and shows the edit icon, even if
            // checkAndSetupAnonymous showed them earlier.
            if (documentSnapshot.exists()) {
                CardView cardView = findViewById(R.id.profileCard);
                cardView.setOnClickListener(view -> {
                    Intent intent = new Intent(this, EditProfileActivity.class);
                    intent.putExtra(EditProfileActivity.INTENT_ORIGIN, EditProfileActivity.ORIGIN_EDIT);
                    startActivityForResult(intent, EDIT_PROFILE_CODE);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                });
                findViewById(R.id.createLayout).setVisibility(View.GONE);
                findViewById(R.id.alreadyLayout).setVisibility(View.GONE);
                findViewById(R.id.editProfileIV).setVisibility(View.VISIBLE);
                User user = documentSnapshot.toObject(User.class);
                if (nameTv != null) {
                    nameTv.setText(user.getName());
                }
                if (emailTv != null) {
                    emailTv.setText(user.getEmail());
                }
                loadProfileImage();
            } else {
                // A non-anonymous user without a document changes nothing on screen; read failures
                // are ignored by the empty error callback.
                boolean isAnonymous = (firebaseUser == null ? FirebaseAuth.getInstance().getCurrentUser().isAnonymous() : firebaseUser.isAnonymous());
                if (isAnonymous) {
                    if (nameTv != null)
                        nameTv.setText(R.string.guest);
                    if (emailTv != null)
                        emailTv.setText(R.string.unregistered_user);
                    if (profileIV != null)
                        profileIV.post(() -> {
                            profileTV.setVisibility(View.GONE);
                            profileIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            profileIV.setImageResource(R.drawable.ic_pick_white);
                            profileIV.setBackgroundResource(R.drawable.shape_circle_accent_color);
                            findViewById(R.id.editProfileIV).setVisibility(View.GONE);
                        });
                }

            }
        }, e -> {

        });
    }

    /**
     * Receives the debug dialog's result; a correct password turns on developer mode and stores
     * it, while a wrong one shows an error dialog and changes nothing.
     */
    @Override
    public void onPasswordEntered(boolean isOK) {
        Log.d("PROFILE FRAGMENT", "IS OK:" + isOK);
        if (isOK) {
            isOnDebug = true;
            SharedPreferences settings = getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(DEBUG_KEY, true);
            editor.commit();
            // If the switch was off, this fires its listener through the checked branch, storing
            // ENDPOINT_KEY as true and setting devChanged.
            endPointSwitch.setChecked(true);
            endPointLayout.setVisibility(View.VISIBLE);
            deleteCreditsLayout.setVisibility(View.VISIBLE);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(ProfileActivity.this, R.style.MyCustomMaterialTheme));
            builder.setTitle(R.string.developer_error_title)
                    .setMessage(R.string.developer_error_message)
                    .setPositiveButton(R.string.ok, (dialog, id) -> {
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Registers the connectivity receiver for CONNECTIVITY_CHANGE each time the screen resumes,
     * paired with unregistering in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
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

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Toolbar up arrow closes the screen the same way as back, returning RESULT_OK with the
     * devChanged flag.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent intent = new Intent();
            intent.putExtra("devChanged", devChanged);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Always returns RESULT_OK with the devChanged extra, whether or not anything changed.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("devChanged", devChanged);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Refreshes the profile after the editor or an anonymous upgrade screen returns, and sets
     * ProfileUtils.userChanged so other code can see the user changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case EDIT_PROFILE_CODE:
                if (resultCode == RESULT_OK) {
                    // imageChanged is read from the editor's extras only on RESULT_OK and defaults
                    // to false when no extras arrive.
                    imageChanged = (data!=null && data.getExtras()!=null)?data.getBooleanExtra("imageChanged",false):false;
                }
                // Reloads the profile whatever result the editor returned.
                updateProfile();
                ProfileUtils.userChanged = true;

                break;
            case CREATE_ACCOUNT_FOR_ANONYMOUS:
            case SIGN_ACCOUNT_FOR_ANONYMOUS:
                // The sign-in and register screens can ask to switch to each other through the
                // result intent's action, which relaunches the other flow instead of refreshing.
                if (data != null && data.getAction() != null && data.getAction().equals("changeToSign")) {
                    signAction();
                } else if (data != null && data.getAction() != null && data.getAction().equals("changeToCreate")) {
                    registerAction();
                } else {
                    // Any other return from the upgrade flows, whatever the result code, is
                    // treated as a possible new account and photo, so the profile is reloaded.
                    imageChanged = true;
                    updateProfile();
                    ProfileUtils.userChanged = true;
                }
                break;
        }
    }

}
