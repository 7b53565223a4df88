/*
 * Shows the parking onboarding screen: an image above a non-hideable bottom sheet that holds a
 * SimpleBottomSheetFragment with a title, a message and one action. onCreate fills the fragment,
 * labels the action by whether onboarding was shown before, and then records that it has been
 * shown. When the fragment calls onReady, the sheet is sized to its content but capped to the
 * space left under the toolbar, image and status bar; when the content fits, the image is centred
 * in what remains. The action button returns RESULT_OK, and the close icon finishes without
 * setting a result.
 */
package belnolor.belnolor.home.park;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import belnolor.belnolor.R;
import belnolor.belnolor.profile.ProfileFragment;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.SimpleBottomSheetFragment;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class OnBoardParkActivity extends PickActivity implements SimpleBottomSheetFragment.SimpleBottomSheetListener {

    private SimpleBottomSheetFragment bottomSheetFrag;
    private FrameLayout bottomSheetContainer;
    private BottomSheetBehavior behavior;
    /**
     * 32dp in pixels, kept free between the image and the sheet when the cap is computed.
     */
    private final int imageMargin = (int) Utils.convertDpToPixel(32);
    private boolean firstTime = false;

    /**
     * Uses measured heights, which are 0 before layout, so the cap is right only once the views
     * have been measured. Example: a 2000px screen with a 150px toolbar, a 600px image, an 84px
     * margin and a 60px status bar leaves 1106px for the sheet.
     */
    private int getMaxBottomHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int bottomSheetShift = screenHeight -
                (findViewById(R.id.toolbar).getMeasuredHeight() +
                        findViewById(R.id.imageIV).getMeasuredHeight() + imageMargin +
                        getResources().getDimensionPixelSize(R.dimen.status_bar_height));

        return bottomSheetShift;
    }

    /**
     * Splits the space left after the toolbar, image, status bar and sheet evenly above and below
     * the image; with 2000, 150, 600 and 60 and an 800px sheet, each margin is 195px. The cast
     * requires the image to sit inside a LinearLayout.
     */
    private void setImageMargins(int height) {
        ImageView image = findViewById(R.id.imageIV);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) image.getLayoutParams();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;

        int imageMeasuredHeight = image.getMeasuredHeight();

        int margin = (screenHeight
                - findViewById(R.id.toolbar).getMeasuredHeight()
                - imageMeasuredHeight
                - getResources().getDimensionPixelSize(R.dimen.status_bar_height)
                - height) / 2;

        layoutParams.topMargin = layoutParams.bottomMargin = margin;
        image.setLayoutParams(layoutParams);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_onboard_park);

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }

        //------------------
        // bottom sheet
        //------------------
        SharedPreferences prefs = getSharedPreferences(ProfileFragment.SETTINGS_PREFS, Context.MODE_PRIVATE);

        bottomSheetFrag = (SimpleBottomSheetFragment) getSupportFragmentManager().findFragmentById(R.id.bottomSheetFrag);
        // The label reads the flag before it is set below, so the first visit shows the begin
        // label and later visits show OK.
        bottomSheetFrag.setLayout(
                getString(R.string.park_onboard_title),
                getString(R.string.park_onboard_msg),
                getString(
                        prefs.getBoolean(ProfileFragment.SHOWN_ON_BOARDING_PARK_KEY, false) ? R.string.ok : R.string.begin_park_onboard
                ),
                null,
                null,
                null,
                null
        );

        bottomSheetContainer = findViewById(R.id.bottomSheetContainer);
        behavior = BottomSheetBehavior.from(bottomSheetContainer);

        // Read again here, and still the stored value, because nothing has been written yet.
        boolean shownOnBoarding = prefs.getBoolean(ProfileFragment.SHOWN_ON_BOARDING_PARK_KEY, false);

        firstTime = !shownOnBoarding;

        // commit writes synchronously, so the flag is on disk before onCreate returns.
        if( !shownOnBoarding ) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean(ProfileFragment.SHOWN_ON_BOARDING_PARK_KEY, true);
            prefsEditor.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaves the result unset, so the caller receives RESULT_CANCELED.
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPositiveClick() {
        // An empty intent; the result code alone tells the caller that the user accepted.
        Intent intent = new Intent() {};
        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void onNegativeClick() { }

    /**
     * Called by the fragment; peek height and layout height are set to the same value so the sheet
     * shows in full at rest.
     */
    @Override
    public void onReady() {
        bottomSheetContainer = findViewById(R.id.bottomSheetContainer);
        behavior = BottomSheetBehavior.from(bottomSheetContainer);

        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheetContainer.getLayoutParams();

        int maxHeight = getMaxBottomHeight();
        int totalViewHeight = bottomSheetFrag.getTotalHeightPx();
        // Content taller than the cap is cut to the cap and setOptionsElevation is called on the
        // fragment; otherwise the sheet fits its content and the image is centred above it.
        if( totalViewHeight > maxHeight ) {
            behavior.setPeekHeight(maxHeight);
            layoutParams.height = maxHeight;
            bottomSheetFrag.setOptionsElevation();
        } else {
            behavior.setPeekHeight(totalViewHeight);
            layoutParams.height = totalViewHeight;
            setImageMargins(totalViewHeight);
        }

        // Keeps the sheet from being dragged off screen.
        behavior.setHideable(false);
        // Posting queues the new height on the container's message queue, so it is applied after
        // this callback returns rather than during it.
        bottomSheetContainer.post(() -> bottomSheetContainer.setLayoutParams(layoutParams));
    }
}
