/*
 * Shows an onboarding screen for adding a travel card, made of a toolbar, an image and a bottom
 * sheet hosted by a SimpleBottomSheetFragment. onCreate reads the card name from the launching
 * intent and fills the sheet's texts. It picks the button label from a settings flag, then sets
 * that flag so later visits get the other label. When the fragment calls onReady, the sheet is
 * sized to its content, capped at the space left below the toolbar and image, and if it fits the
 * image is centered in the remaining gap. Confirming returns RESULT_OK with the same card name,
 * while the close button finishes without setting a result.
 */
package belnolor.belnolor.travelCards;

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

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import belnolor.belnolor.R;
import belnolor.belnolor.profile.ProfileFragment;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.SimpleBottomSheetFragment;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class OnBoardAddCardActivity extends PickActivity implements SimpleBottomSheetFragment.SimpleBottomSheetListener {

    private BottomSheetBehavior behavior;
    private FrameLayout bottomSheetContainer;
    private SimpleBottomSheetFragment bottomSheetFrag;
    private String cardName;
    /**
     * 32dp in pixels, reserved as spacing around the image when working out how tall the sheet may
     * grow.
     */
    private final int imageMargin = (int) Utils.convertDpToPixel(32);
    /**
     * True only when the onboarding flag was still unset as this activity was created.
     */
    private boolean firstTime = false;

    /**
     * Screen height minus toolbar, image, margin and status bar, for example 2000 - (150 + 600 +
     * 96 + 72) = 1082 px for the sheet.
     */
    private int getMaxBottomHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Measured heights are zero before layout, so this is only meaningful once views are
        // measured, as in onReady.
        return  displayMetrics.heightPixels - (findViewById(R.id.toolbar).getMeasuredHeight() + findViewById(R.id.imageIV).getMeasuredHeight() + imageMargin + getResources().getDimensionPixelSize(R.dimen.status_bar_height));
    }

    private void setImageMargins(int height) {
        ImageView image = findViewById(R.id.imageIV);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) image.getLayoutParams();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Splits the leftover vertical space evenly above and below the image, for example (2000 -
        // 150 - 600 - 72 - 800) / 2 = 189 px each.
        lp.topMargin = lp.bottomMargin =
                (displayMetrics.heightPixels - findViewById(R.id.toolbar).getMeasuredHeight() - image.getMeasuredHeight() - getResources().getDimensionPixelSize(R.dimen.status_bar_height) - height)/2;
        image.setLayoutParams(lp);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_onboard_add_card);
        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);

        Intent intent = getIntent();
        cardName = intent.getStringExtra("cardName");
        SharedPreferences sharedPreferences = this.getSharedPreferences(ProfileFragment.SETTINGS_PREFS, MODE_PRIVATE);
        bottomSheetFrag = ((SimpleBottomSheetFragment) getSupportFragmentManager().findFragmentById(R.id.bottomSheetFrag));
        // The button label is "ok" if onboarding was already shown and "scan card" on the first
        // visit; the four nulls leave the remaining sheet options unset.
        bottomSheetFrag.setLayout (getString(R.string.add_travel_card_title), getString(R.string.add_card_msg), getString(R.string.add_card_msg_key),
                getString(sharedPreferences.getBoolean(ProfileFragment.SHOWN_ON_BOARDING_ADD_PASS_KEY, false) ? R.string.ok : R.string.scan_card), null, null, null, null);

        bottomSheetContainer = (FrameLayout) findViewById(R.id.bottomSheetContainer);
        behavior = BottomSheetBehavior.from(bottomSheetContainer);

        // The flag is read before it is written below, so both the label and firstTime reflect the
        // state before this visit.
        if (!sharedPreferences.getBoolean(ProfileFragment.SHOWN_ON_BOARDING_ADD_PASS_KEY, false)) firstTime = true;
        else firstTime = false ;
        if (!firstTime) return;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ProfileFragment.SHOWN_ON_BOARDING_ADD_PASS_KEY, true);
        // commit writes synchronously, so the flag is stored before onCreate returns.
        editor.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The toolbar's close icon is the home button and simply closes the screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onNegativeClick() {
        // Negative clicks are ignored and the sheet stays open.
        return;
    }


    @Override
    public void onPositiveClick() {
        // The anonymous Intent subclass sends cardName back; it is null if the launching intent
        // carried no "cardName" extra.
        setResult(RESULT_OK, new Intent() {{
            putExtra("cardName", cardName);
        }});
        finish();
    }

    @Override
    public void onReady() {
        // Looked up again here because onReady can come from the fragment independently of the
        // fields set in onCreate.
        bottomSheetContainer = findViewById(R.id.bottomSheetContainer);
        behavior = BottomSheetBehavior.from(bottomSheetContainer);
        CoordinatorLayout.LayoutParams originalParams = (CoordinatorLayout.LayoutParams) bottomSheetContainer.getLayoutParams();
        int maxHeight = getMaxBottomHeight();
        int totalHeight = bottomSheetFrag.getTotalHeightPx();
        // The sheet never grows past the free space; when the content is too tall, the cap is used
        // and the options get elevation.
        if (totalHeight > maxHeight) {
            behavior.setPeekHeight(maxHeight);
            originalParams.height = maxHeight;
            bottomSheetFrag.setOptionsElevation();
        } else {
            behavior.setPeekHeight(totalHeight);
            originalParams.height = totalHeight;
            // The image margins are adjusted only when the whole sheet fits under it.
            setImageMargins(totalHeight);
        }
        // Keeps the sheet from being swiped away.
        behavior.setHideable(false);
        // The new height is applied through a posted runnable, so it runs after the current pass
        // on the view's message queue.
        bottomSheetContainer.post(new Runnable() {
            @Override
            public void run() {
                bottomSheetContainer.setLayoutParams(originalParams);
            }
        });
    }
}
