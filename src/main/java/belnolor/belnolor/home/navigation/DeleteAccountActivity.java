/*
 * Lets the user delete their account from a confirmation screen. Pressing delete opens a danger
 * dialog, which either asks for the device lock-screen credential through a result activity or
 * posts the delete request straight away. A broadcast receiver, registered between onResume and
 * onPause, keeps the isConnected flag current. deleteAccount reads that flag to choose between
 * sending the request and showing an error. On an OK status the activity signs out of Google and
 * Firebase, clears stored profile data, stops background jobs and opens the account-deleted
 * screen.
 */
package belnolor.belnolor.home.navigation;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.FirebaseAuth;

import belnolor.belnolor.R;
import belnolor.belnolor.background.BackgroundUtils;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.profile.ProfileUtils;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class DeleteAccountActivity extends PickActivity {
    private static final String TAG = "DeleteAccountActivity";

    /**
     * Request code that ties the credential confirmation result back to its handling in
     * onActivityResult.
     */
    private static final int AUTH_CODE = 150;

    private LinearLayout loadingLayout;
    /**
     * Starts true, so deletion is allowed before any connectivity broadcast arrives; only
     * checkConnection changes it.
     */
    private boolean isConnected = true;

    /**
     * Marks the activity offline when neither the mobile nor the Wi-Fi network reports CONNECTED,
     * then checks again every 5000 ms until one does. Each offline call posts another check, so
     * every receiver trigger while offline starts its own repeating chain.
     */
    private void checkConnection() {
        try {
            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // getNetworkInfo returns null for a network type the device lacks; the resulting
            // exception is caught below and leaves isConnected unchanged.
            if (conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState() != NetworkInfo.State.CONNECTED
                    &&
                    conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() != NetworkInfo.State.CONNECTED) {
                isConnected = false;
                new Handler().postDelayed(this::checkConnection, 5000);
            } else {
                // Logs only on the change from offline back to online, not on every connected
                // check.
                if (!isConnected) {
                    isConnected = true;
                    System.out.println("CONNECTED TO WIFI");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tracks registration so onResume never registers the receiver twice and onPause never
     * unregisters one that is not registered, which would throw IllegalArgumentException.
     */
    private boolean isConnectionReceiverRegistered = false;
    /**
     * Re-runs the connectivity check on each connectivity-change broadcast received while the
     * receiver is registered.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            Log.e("Trigger", "getNetworkInfo");
            checkConnection();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_delete_account);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Edge-to-edge layout with a light status bar on a white background
        View mainView = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, mainView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }

        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        // Kept hidden until the delete button is pressed.
        loadingLayout.setVisibility(View.GONE);

        SolidButton cancelButton = findViewById(R.id.cancelTV);
        cancelButton.setButton(R.string.cancel, SolidButton.TextSize.MEDIUM, SolidButton.Type.BASIC);
        cancelButton.setOnClickListener(view -> finish());

        SolidButton deleteButton = findViewById(R.id.deleteTV);
        deleteButton.setButton(R.string.delete, SolidButton.TextSize.MEDIUM, SolidButton.Type.DANGER);
        deleteButton.setOnClickListener(view -> {
            // The overlay appears only briefly: authDialog hides it again before showing its
            // dialog.
            loadingLayout.setVisibility(View.VISIBLE);
            authDialog();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and removing in onPause limits broadcasts, and so connection checks, to
        // the time the screen is in the foreground.
        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            Utils.compatRegisterReceiver(this, receiver, filter, false);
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
     * When method is true the body uses the error_add_google_pay text, which deleteAccount shows
     * when offline; otherwise it asks the user to try again. The loading overlay is hidden first
     * so the dialog is not covered.
     */
    private void showErrorDialog(boolean method) {
        if (loadingLayout != null) {
            loadingLayout.setVisibility(View.GONE);
        }
        DialogUtils.showSecondaryInfoDialog(this, getLayoutInflater(), new DialogUtils.PositiveDialogListener() {
            @Override
            public void onPositiveClick() {
            }
        }, getString(R.string.something_went_wrong),
                (method) ? getString(R.string.error_add_google_pay) :
                        getString(R.string.please_try_again),
                getString(R.string.ok), true, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up button, drawn as a close icon, leaves the screen without deleting anything.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * createConfirmDeviceCredentialIntent returns null when the device has no secure lock screen.
     * In that case every dialog text falls back to a plain yes/no confirmation, and a positive
     * answer deletes directly without authentication.
     */
    private void authDialog() {
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        Intent authIntent = null;

        if (km != null) {
            authIntent = km.createConfirmDeviceCredentialIntent(null, null);
        }

        loadingLayout.setVisibility(View.GONE);
        // An effectively final copy is needed because authIntent is reassigned above and the
        // anonymous listener captures it.
        Intent finalAuthIntent = authIntent;
        DialogUtils.showDefaultDangerDialog(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            @Override
            public void onPositiveClick() {
                if (finalAuthIntent != null) {
                    startActivityForResult(finalAuthIntent, AUTH_CODE);
                } else {
                    deleteAccount();
                }
            }

            @Override
            public void onNegativeClick() {
            }
        }, (authIntent != null) ? getString(R.string.delete_my_account) : getString(R.string.delete_account),
                (authIntent != null) ? getString(R.string.delete_auth_msg) : getString(R.string.are_you_sure),
                (authIntent != null) ? getString(R.string.authenticate) : getString(R.string.yes),
                (authIntent != null) ? getString(R.string.cancel) : getString(R.string.no),
                false, (authIntent != null));
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only AUTH_CODE is handled; results with any other request code are ignored.
        switch (requestCode) {
            case AUTH_CODE:
                // Device credential confirmed, proceed with the deletion
                if (resultCode == RESULT_OK) {
                    Log.d(TAG, "onActivityResult: AUTH OK");
                    // A cancelled or failed credential check does not delete, and the user stays
                    // on this screen.
                    deleteAccount();
                }

                // Hides the keyboard on the next pass of the UI queue, whatever the result. The
                // returning credential screen may have left it open.
                loadingLayout.post(() -> Utils.hideKeyboard(findViewById(R.id.deleteTV), this));
                break;
        }
    }

    /**
     * Trusts the cached connectivity flag instead of querying the network at call time.
     */
    private void deleteAccount() {
        if (isConnected) {
            loadingLayout.setVisibility(View.VISIBLE);

            RESTListener listener = new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    loadingLayout.setVisibility(View.GONE);
                    // optString yields an empty string when status is absent. The comparison
                    // ignores case, so "ok" also succeeds. Any other status only hides the overlay
                    // and keeps the user here.
                    if (response.getResponse().optString("status").toUpperCase().equals("OK")) {
                        Log.d(TAG, "Delete Account Ok");
                        ProfileUtils.userChanged = false;

                        //Sign out from Google
                        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(DeleteAccountActivity.this);
                        if (acct != null) {
                            // The sign-out client needs GoogleSignInOptions, so one is built with
                            // the default sign-in and email scope.
                            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                    .requestEmail()
                                    .build();
                            GoogleSignIn.getClient(DeleteAccountActivity.this, gso).signOut();
                        }
                        //Clean preferences
                        ProfileUtils.cleanSharedPreferences(DeleteAccountActivity.this);
                        Utils.deleteProfileImage(DeleteAccountActivity.this);
                        FirebaseAuth.getInstance().signOut();
                        WSConstants.getInstance().logout();
                        BackgroundUtils.stopJobs(DeleteAccountActivity.this);
                        startActivity(new Intent(DeleteAccountActivity.this, AccountDeletedActivity.class));
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                        // Finishing removes this screen, so back navigation cannot return to a
                        // deleted account's settings.
                        finish();
                    }
                }

                @Override
                public void onListResponse(WSListResponse response) {

                }

                @Override
                public void onError(String error, VolleyError exception, String requestBody, Exception error2) {
                    // Any request or server failure hides the overlay and shows the generic retry
                    // dialog.
                    showErrorDialog(false);
                }
            };

            // Posts to the platform's users/account/delete endpoint with a 5000 ms timeout; the
            // current time in milliseconds is passed as the final argument.
            CommunicationUtils.makePostCallToPlatform(this, listener, null, WSConstants.getInstance().getBelnolorUrl(this) + "/users/account/delete", 5000, 0, String.valueOf(System.currentTimeMillis()));
        } else {
            // Offline by the cached flag, so no request is sent and the connection-specific error
            // dialog is shown instead.
            showErrorDialog(true);
        }
    }
}
