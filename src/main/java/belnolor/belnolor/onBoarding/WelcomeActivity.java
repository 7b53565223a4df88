/*
 * Welcome screen whose start button registers the device's push token for the signed-in Firebase
 * user and then opens MainActivity. The token comes from Firebase Messaging when Google Play
 * services are available, otherwise from Huawei Mobile Services on a background thread. Neither
 * request is awaited before navigating. When launched with assignAnonymous true, the screen also
 * returns RESULT_OK to its caller, and a back press runs the same start action.
 */
package belnolor.belnolor.onBoarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.FirebaseMessaging;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.common.ApiException;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.utils.UiUtils;

public class WelcomeActivity extends AppCompatActivity {

    private static final String TAG = "WelcomeActivity";

    private SolidButton startLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WelcomeActivity.this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_welcome);
        WelcomeActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        View mainLayout = WelcomeActivity.this.findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, mainLayout);
        startLayout = (SolidButton) WelcomeActivity.this.findViewById(R.id.startLayout);
        startLayout.setButton(R.string.start_explore, SolidButton.TextSize.LARGE);
        // The user's uid is read only when the token arrives, from whoever is signed in at that
        // moment.
        startLayout.setOnClickListener(view -> {
            if (GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                FirebaseMessaging.getInstance()
                        .getToken()
                        .addOnSuccessListener(token -> Firebase_DAL.getInstance()
                                .checkFirebaseToken(FirebaseAuth.getInstance()
                                        .getCurrentUser().getUid(), token, false, this));
            } else if (HuaweiApiAvailability.getInstance()
                    .isHuaweiMobileServicesAvailable(this) == com.huawei.hms.api.ConnectionResult.SUCCESS) {
                getToken();
            }
            // In the assignAnonymous flow RESULT_OK is recorded for the caller before MainActivity
            // opens, and no fade transition is applied. Both branches finish this screen.
            if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("assignAnonymous", false)) {
                setResult(Activity.RESULT_OK);
                startActivity(new Intent(this, MainActivity.class));
            } else {
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
            }
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        // Back in the assignAnonymous flow first performs the start action, which registers the
        // token, opens MainActivity and finishes, and then runs the default back handling.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("assignAnonymous", false)) {
            startLayout.performClick();
        }
        super.onBackPressed();
    }

    /**
     * Reads the app id from AGConnect config and requests an "HCM" token on a new thread, away
     * from the main thread. Non-empty tokens are forwarded with true for the current user's uid,
     * and ApiException is only logged.
     */
    private void getToken() {
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = AGConnectServicesConfig.fromContext(WelcomeActivity.this).getString("client/app_id");
                    String token = HmsInstanceId.getInstance(WelcomeActivity.this).getToken(appId, "HCM");
                    Log.i(TAG, "get token: " + token);

                    if (!TextUtils.isEmpty(token)) {
                        Firebase_DAL.getInstance()
                                .checkFirebaseToken(FirebaseAuth.getInstance()
                                        .getCurrentUser().getUid(), token, true, WelcomeActivity.this);
                    }
                } catch (ApiException e) {
                    Log.e(TAG, "get token failed, " + e);
                }
            }
        }.start();
    }
}
