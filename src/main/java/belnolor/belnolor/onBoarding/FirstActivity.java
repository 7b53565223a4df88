/*
 * Shows the onboarding landing screen, where two side-by-side columns drift up and down on their
 * own while the user chooses to register, sign in, or skip with an anonymous Firebase sign-in. The
 * motion is a ping-pong: scrollUp and scrollDown each run a background thread that posts small
 * scroll steps to the main thread, and at its end each one starts the other. The threads share
 * lefScrollY, which the left view's scroll listener keeps current, and isOnSavedState, which
 * onPause sets to end the loop. isGoingDown records the direction, so onResume restarts the motion
 * the same way after a 500 ms delay.
 */
package belnolor.belnolor.onBoarding;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.google.firebase.auth.FirebaseAuth;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.OutlineButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.utils.MyNestedScrollView;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class FirstActivity extends AppCompatActivity {

    private final String TAG = "FirstActivity";

    private ConstraintLayout animLayout;
    /**
     * Both views have user scrolling turned off and are moved only by the animation threads, and
     * both follow the left view's offset.
     */
    private MyNestedScrollView leftScrollView, rightScrollView;

    private Handler mHandler;

    /**
     * The left view's latest vertical offset, written by its scroll listener on the main thread
     * and read by the animation threads to compute the next target.
     */
    private int lefScrollY = 0;

    private FirebaseAuth mAuth;
    /**
     * Set in onPause and cleared in onResume; each animation loop checks it on every pass, so a
     * pause stops the current direction and keeps the opposite one from starting.
     */
    private boolean isOnSavedState = false;
    /**
     * The direction most recently started, read by onResume to resume it; it starts true, so the
     * first pass moves down.
     */
    private boolean isGoingDown = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView or the framework rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login_signin);

        final View rootView = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(FirstActivity.this, R.color.text_color_accent_link, rootView);

        mHandler = new Handler();

        mAuth = FirebaseAuth.getInstance();

        leftScrollView = findViewById(R.id.leftScrollView);
        rightScrollView = findViewById(R.id.rightScrollView);

        leftScrollView.setEnableScrolling(false);
        rightScrollView.setEnableScrolling(false);

        // Both columns start at a 1120 dp offset, which gives the first downward pass room to move
        // before it reaches 0.
        leftScrollView.scrollTo(0, (int) Utils.convertDpToPixel(1120));
        rightScrollView.scrollTo(0, (int) Utils.convertDpToPixel(1120));

        animLayout = findViewById(R.id.animLayout);

        // Only the left view is tracked, because the right view is always sent to the same target.
        leftScrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> lefScrollY = scrollY);

        SolidButton joinNow = findViewById(R.id.joinNowTV);
        joinNow.setButton(R.string.join_now, SolidButton.TextSize.MEDIUM, SolidButton.Type.WHITE);
        joinNow.setOnClickListener(view -> {
            startActivity(new Intent(FirstActivity.this, RegisterActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        });

        OutlineButton signInTV = findViewById(R.id.signInTV);
        signInTV.setLabel(R.string.login, SolidButton.TextSize.MEDIUM, SolidButton.Type.WHITE);
        signInTV.setOnClickListener(view -> {
            startActivity(new Intent(FirstActivity.this, SignInActivity.class));
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        });

        final TextView skipTV = findViewById(R.id.skipTV);
        skipTV.setOnClickListener(view -> {

            // Disabled so repeat taps can't start a second anonymous sign-in while one is pending;
            // it is re-enabled only on failure.
            skipTV.setEnabled(false);

            mAuth.signInAnonymously()
                    .addOnCompleteListener(this, task -> {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInAnonymously:success");
                            mAuth.getCurrentUser();
                            startActivity(new Intent(FirstActivity.this, MainActivity.class));
                            // finishAffinity closes the onboarding activities so Back from
                            // MainActivity doesn't return here.
                            finishAffinity();
                        } else {
                            skipTV.setEnabled(true);
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInAnonymously:failure", task.getException());
                            Toast.makeText(FirstActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
        });
    }

    /**
     * Every 50 ms a step of 3.05 dp past the current offset is posted, until the offset reaches
     * 1557 dp or the screen pauses; that is about 20 steps per second.
     */
    private void scrollUp() {
        isGoingDown = false;
        Thread scrollThread = new Thread(() -> {
            while (lefScrollY < (int) Utils.convertDpToPixel(1557) && !isOnSavedState) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The scroll calls are posted through mHandler because views must be changed on
                // the main thread, not on this worker thread.
                mHandler.post(() -> {
                    leftScrollView.smoothScrollTo(0, lefScrollY + (int) Utils.convertDpToPixel(3.05f));
                    rightScrollView.smoothScrollTo(0, lefScrollY + (int) Utils.convertDpToPixel(3.05f));
                });
            }
            // After a pause the loop just ends, and onResume starts a fresh thread later.
            if (!isOnSavedState) {
                scrollDown();
            }
        });
        scrollThread.start();
    }

    /**
     * Mirror of scrollUp: it steps 3.05 dp toward 0 until the offset is no longer above 0, then
     * hands off to scrollUp.
     */
    private void scrollDown() {
        isGoingDown = true;
        Thread scrollThread = new Thread(() -> {
            while (lefScrollY > 0 && !isOnSavedState) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mHandler.post(() -> {
                    leftScrollView.smoothScrollTo(0, lefScrollY - (int) Utils.convertDpToPixel(3.05f));
                    rightScrollView.smoothScrollTo(0, lefScrollY - (int) Utils.convertDpToPixel(3.05f));
                });
            }
            if (!isOnSavedState) {
                scrollUp();
            }
        });
        scrollThread.start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnSavedState = false;
        // Waits 500 ms, then picks the direction from isGoingDown; isOnSavedState is cleared first
        // so the new loop doesn't exit at once.
        animLayout.postDelayed(() -> {
            if (isGoingDown) {
                scrollDown();
            } else {
                scrollUp();
            }
        }, 500);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets the running animation thread exit at its next loop check.
        isOnSavedState = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
