/*
 * Shows a landing screen with one sign-in button that opens PermissionActivity, passing the
 * MOBICASCAIS social type as an ordinal extra. While the activity is resumed, a connectivity
 * broadcast receiver calls checkConnectionInternet, which keeps isConnected current and, while
 * offline, checks again every 5 seconds. Between onStart and onStop an auth state listener logs
 * whether a Firebase user is signed in. The registration flag pairs onResume with onPause, so the
 * receiver is never registered or unregistered twice.
 */
package belnolor.belnolor.onBoarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class FirstActivityMobiCascais extends AppCompatActivity {

    private final String TAG = "FirstActivity";
    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseAuth mAuth;
    private BroadcastReceiver internetReceiver;
    private FirebaseAuth.AuthStateListener mAuthListener;
    /**
     * isConnected starts true, so the connected message is logged only on a change from offline to
     * online.
     */
    private boolean isConnected = true, isConnectionReceiverRegistered = false;

    /**
     * The receiver is built once in the constructor, so onResume and onPause register and
     * unregister the same instance.
     */
    public FirstActivityMobiCascais() {
        internetReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e("Trigger", "getNetworkInfo");
                checkConnectionInternet();
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_signin_mobicascais);

        final View rootView = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(FirstActivityMobiCascais.this, R.color.whiteColor, rootView);

        mAuth = FirebaseAuth.getInstance();
        // Only logs the current user's uid or a signed-out message; nothing else depends on it.
        mAuthListener = firebaseAuth -> {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
            } else {
                Log.d(TAG, "onAuthStateChanged:signed_out");
            }
        };

        SolidButton signInBtn = findViewById(R.id.signInBtn);
        signInBtn.setButton(R.string.sign_in_with_mycascais, SolidButton.TextSize.LARGE, SolidButton.Type.MOBI);
        signInBtn.setOnClickListener(view -> {
            // The extra is the enum's ordinal, so the receiving activity must map it back by
            // position, and reordering SocialType would change what it reads.
            startActivity(new Intent(FirstActivityMobiCascais.this, PermissionActivity.class) {
                {
                    putExtra(PermissionActivity.TYPE_EXTRA, PermissionActivity.SocialType.MOBICASCAIS.ordinal());
                }
            });
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        });
    }

    private void checkConnectionInternet() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            // Network types 0 and 1 are the platform's mobile and Wi-Fi types; either one being
            // connected counts as online.
            if (cm.getNetworkInfo(0).getState() == NetworkInfo.State.CONNECTED || cm.getNetworkInfo(1).getState() == NetworkInfo.State.CONNECTED) {
                if (!isConnected) {
                    isConnected = true;
                    System.out.println("CONNECTED TO WIFI");
                }
            } else {
                // Offline: check again in 5 seconds
                isConnected = false;
                // While offline, this schedules another check in 5 s, so checks run at 0, 5, 10 s
                // and so on until a connection is found.
                new Handler().postDelayed(this::checkConnectionInternet, 5000);
            }
        } catch (Exception e) {
            // Any exception thrown during the check is printed, and that check ends without
            // rescheduling.
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removal in onStop, so the listener logs only while the activity is started.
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
    public void onResume() {
        super.onResume();
        // The flag keeps a second onResume from registering the receiver again.
        if (!isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = true;
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            Utils.compatRegisterReceiver(this, internetReceiver, filter, false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isConnectionReceiverRegistered) {
            isConnectionReceiverRegistered = false;
            // Unregistering in onPause means no connectivity broadcasts arrive while the screen is
            // in the background.
            unregisterReceiver(internetReceiver);
        }
    }
}
