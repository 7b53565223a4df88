package belnolor.belnolor.travelCards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.travelCards.dal.dto.Checkout_DTO;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Introduces a fare without zones (a Navegante metropolitan pass or the Cascais 30-day pass)
 * before it is bought: the fare name as title, a message and a link with more information. Adding
 * the fare prices the "passCheckout" of the intent through getPrice; once the confirmation screen
 * returns OK, the confirmed checkout is passed back to the caller under "passCheckout".
 */
public class NaveganteMetropolitanoActivity extends TravelCardActionsActivity {

    public static final String TITLE_EXTRA = "title";
    public static final String MESSAGE_EXTRA = "message";
    public static final String URL_EXTRA = "url";

    private LinearLayout loadingLayout;
    private Checkout_DTO checkoutDto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navegante_metropolitano);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
            getSupportActionBar().setTitle("");
        }

        checkoutDto = getIntent().getParcelableExtra("passCheckout");

        ((TextView) findViewById(R.id.toolbarTitle)).setText(getIntent().getStringExtra(TITLE_EXTRA));
        ((TextView) findViewById(R.id.introTV)).setText(getIntent().getStringExtra(MESSAGE_EXTRA));

        // Without a URL the link is hidden instead of doing nothing.
        String url = getIntent().getStringExtra(URL_EXTRA);
        TextView moreInfoTV = findViewById(R.id.moreInfoTV);
        if (url != null && !url.isEmpty()) {
            moreInfoTV.setOnClickListener(v -> Utils.openUrl(url, -1, this));
        } else {
            moreInfoTV.setVisibility(View.GONE);
        }

        SolidButton addBtn = findViewById(R.id.addBtn);
        addBtn.setButton(R.string.add_fare, SolidButton.TextSize.MEDIUM);
        // A purchase (buy true), so getPrice does not look for an existing fare to recharge.
        addBtn.setOnClickListener(v -> getPrice(checkoutDto, true));

        NestedScrollView scrollView = findViewById(R.id.scrollView);
        View addLayout = findViewById(R.id.addLayout);
        addBottomOptionsLayoutListeners(scrollView, addLayout);

        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        loadingLayout.setElevation(Utils.convertDpToPixel(11));
        loadingLayout.setVisibility(View.GONE);
        loadingLayout.setClickable(true);
    }

    @Override
    public void setFareIndex(int fareIndex) {

    }

    @Override
    public int getFareIndex() {
        return 0;
    }

    @Override
    public void showLoading(boolean loading) {
        loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onGetCardHistory() {

    }

    @Override
    public void onCardUpdated() {
    }

    @Override
    public void showChangeFare(String cardID) {
    }

    @Override
    public void onCancelFareCompleted() {
    }

    @Override
    public void onChangeFareCompleted() {
    }

    @Override
    public void onLoadFareFail() {
    }

    @Override
    public void onLoadFareCompleted() {
    }

    @Override
    public void onStartLoadFare() {
    }

    @Override
    public void onCancelPendingLoad(String cardID) {
    }

    @Override
    public void onGetProducts() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The confirmed purchase is handed to the card screen that opened this one, which loads
        // it; it is not completed here as well.
        if (requestCode == BUY_FARE && resultCode == Activity.RESULT_OK && data != null) {
            final Checkout_DTO checkout = data.getParcelableExtra("passCheckout");
            setResult(Activity.RESULT_OK, new Intent() {{
                putExtra("passCheckout", checkout);
            }});
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
