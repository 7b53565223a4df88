/*
 * Lets the user pick exactly one zone for a municipal pass fare, then either prices it or returns
 * it to the caller. onCreate reads either a pass checkout or a miFare checkout from the intent and
 * builds a selectable zone list from the ZONES_EXTRA variations. Tapping a row writes the chosen
 * zone's value ID into whichever checkout was supplied. The add button then asks the parent class
 * for a price when a travel card is loaded, or hands the checkout straight back. Back, up and
 * forwarded purchase results carry the updatedNow flag.
 */
package belnolor.belnolor.travelCards;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.travelCards.adapters.RegionsAdapter;
import belnolor.belnolor.travelCards.dal.dto.Checkout_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.Product_DTO;
import belnolor.belnolor.travelCards.dal.dto.Region_DTO;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class NaveganteMunicipalActivity extends TravelCardActionsActivity {

    private RecyclerView regionsRV;
    private LinearLayout loadingLayout;
    private SolidButton addBtn;

    /**
     * Set only from the "passCheckout" extra; onCreate reads the extras with else-if, so at most
     * one of checkoutDto and mifareDto is set.
     */
    private Checkout_DTO checkoutDto;
    private Checkout_DTO mifareDto;
    /**
     * Zone options read from ZONES_EXTRA; each parameter becomes one row unless it is excluded for
     * an upgrade.
     */
    private Product_DTO.Variations_DTO variations;

    /**
     * Backs the adapter directly, so the click handler changes these objects in place and then
     * refreshes the whole list.
     */
    private List<Region_DTO> regionsList = new ArrayList<>();

    /**
     * Returned to the caller under UPDATED_NOW_EXTRA on back, on up, and when a purchase result is
     * forwarded.
     */
    private boolean updatedNow = false;

    public static final String ZONES_EXTRA = "zones";

    public static final String UPDATED_NOW_EXTRA = "updated";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navegante_municipal);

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

        // If both extras are present, passCheckout wins and the miFare extra is ignored.
        if (getIntent().hasExtra("passCheckout")) {
            checkoutDto = getIntent().getExtras().getParcelable("passCheckout");
        } else if (getIntent().hasExtra("miFareCheckout")) {
            mifareDto = getIntent().getExtras().getParcelable("miFareCheckout");
        }

        TextView toolbarTitleTV = findViewById(R.id.toolbarTitle);
        if (mifareDto != null) {
            toolbarTitleTV.setText(mifareDto.getProductName());
        } else {
            toolbarTitleTV.setText(R.string.navegante_municipal);
        }

        variations = getIntent().getParcelableExtra(ZONES_EXTRA);

        regionsRV = findViewById(R.id.regionsRV);

        Pass_DTO.Transaction_DTO transaction = null;

        // For an upgrade, this finds the transaction holding the previous product so its current
        // zone can be left out. In every other case transaction stays null and all zones are
        // listed.
        if (checkoutDto != null && checkoutDto.getType() == Checkout_DTO.Type.UPGRADE) {
            transaction = getTransactionByCardLoadId(checkoutDto.getPreviousProduct().getCardLoadId());
        }

        for (Product_DTO.Variations_DTO.Parameter_DTO parameter : variations.getParameters()) {
            // E.g. with parameters A, B and C and a previous product recharged with B's value ID,
            // only A and C are added.
            if (transaction == null || !transaction.getRechargeDetails().getProdSettings().getValueID().equals(parameter.getValueID())) {
                regionsList.add(new Region_DTO(parameter, false));
            }
        }

        // Single-choice toggle: the tapped row flips, then every other row is cleared, so at most
        // one row is checked. addBtn is assigned further down, but this handler only runs on taps
        // after onCreate has finished. E.g. with row 0 checked, tapping row 2 checks row 2, clears
        // row 0 and enables the button; tapping row 2 again leaves nothing checked and disables
        // the button.
        RegionsAdapter adapter = new RegionsAdapter(regionsList, position -> {
            Region_DTO region = regionsList.get(position);
            region.setChecked(!region.isChecked());

            addBtn.setEnable(region.isChecked());

            for (int i = 0; i < regionsList.size(); i++) {
                if (i != position) {
                    regionsList.get(i).setChecked(false);
                }
            }

            // Unchecking does not reset the value ID written by the last selection; the disabled
            // button is what blocks adding.
            if (checkoutDto != null && region.isChecked()) {
                checkoutDto.getProdSettings().setValueID(region.getZone().getValueID());
            } else if (mifareDto != null && region.isChecked()) {
                //changes selected zone from default to one selected above
                mifareDto.getProdSettings().setValueID(region.getZone().getValueID());
                // The miFare checkout also takes the zone's default price, parsed from text, so a
                // non-numeric price throws NumberFormatException.
                mifareDto.setPrice(Double.parseDouble(region.getZone().getDefaultPrice()));
            }

            // A full refresh redraws both the toggled row and any row that was just cleared.
            regionsRV.getAdapter().notifyDataSetChanged();
        });
        regionsRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        regionsRV.setHasFixedSize(true);
        regionsRV.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.shape_stops_crowd_divider));
        regionsRV.addItemDecoration(itemDecoration);
        regionsRV.setAdapter(adapter);

        addBtn = findViewById(R.id.addBtn);
        addBtn.setButton(R.string.add_fare, SolidButton.TextSize.MEDIUM);
        // Starts disabled; the row handler enables it only while a zone is checked.
        addBtn.setEnable(false);
        addBtn.setOnClickListener(v -> addFare());

        // Pass checkouts show the intro text and a more-info link. miFare checkouts hide both and
        // use a different prompt. With neither extra, the layout defaults stay.
        if (checkoutDto != null) {
            String url = getString(R.string.navegantes_url);
            String text = getString(R.string.intro_navegante_municipal);
            TextView introTV = findViewById(R.id.introTV);
            introTV.setText(text);
            findViewById(R.id.moreInfoTV).setOnClickListener(v -> {
                Utils.openUrl(url, -1,this);
            });
            // Lets links inside the intro text respond to taps, with no highlight flash and with
            // the primary link color.
            introTV.setMovementMethod(LinkMovementMethod.getInstance());
            introTV.setHighlightColor(Color.TRANSPARENT);
            introTV.setLinkTextColor(ContextCompat.getColor(this, R.color.primary_500_default));
        } else if (mifareDto != null) {
            TextView introTV = findViewById(R.id.introTV);
            TextView moreInfoTV = findViewById(R.id.moreInfoTV);
            TextView chooseTV = findViewById(R.id.chooseTV);
            chooseTV.setText(R.string.choose_one_of_the_available_options);
            introTV.setVisibility(View.GONE);
            moreInfoTV.setVisibility(View.GONE);
        }

        NestedScrollView scrollView = findViewById(R.id.scrollView);
        View addLayout = findViewById(R.id.addLayout);
        addBottomOptionsLayoutListeners(scrollView, addLayout);

        // Loading
        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        // Raised by 11dp and made clickable so that, when showLoading shows it, it sits over the
        // content and absorbs taps.
        loadingLayout.setElevation(Utils.convertDpToPixel(11));
        loadingLayout.setVisibility(View.GONE);
        loadingLayout.setClickable(true);
    }

    /**
     * Decides whether the selected pass zone is new to the card: newFare turns false as soon as
     * any transaction's recharge or pending load has product settings equal to the checkout's.
     * miFare checkouts skip the check and keep newFare true. With a loaded travelCard, pricing
     * goes to getPrice in the parent class. Otherwise the screen finishes with RESULT_OK and
     * attaches the miFare checkout if there is one.
     */
    private void addFare() {
        Boolean newFare = true;

        if (checkoutDto != null) {
            for (Pass_DTO.Transaction_DTO transaction : travelCard.getTransactions()) {
                if (transaction.getRechargeDetails() != null && transaction.getRechargeDetails().getProdSettings() != null &&
                        checkoutDto.getProdSettings().equals(transaction.getRechargeDetails().getProdSettings())) {
                    newFare = false;
                    break;
                }

                // A pending load in the same zone also counts as an existing fare.
                if (transaction.getPendingLoad() != null && transaction.getPendingLoad().getProdSettings() != null &&
                        checkoutDto.getProdSettings().equals(transaction.getPendingLoad().getProdSettings())) {
                    newFare = false;
                    break;
                }
            }
        }

        if (travelCard != null) {
            // checkoutDto takes precedence; mifareDto is passed only when there is no pass
            // checkout.
            getPrice(checkoutDto == null ? mifareDto : checkoutDto, newFare);
        } else {
            Intent intent = new Intent();
            if (mifareDto != null) {
                intent.putExtra("miFareCheckout", mifareDto);
            }
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void setFareIndex(int fareIndex) {

    }

    /**
     * Always reports 0, since setFareIndex stores nothing.
     */
    @Override
    public int  getFareIndex() {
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

    /**
     * The toolbar up arrow behaves like back: it cancels with the updatedNow flag and slides the
     * screen out to the right.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED, new Intent() {{
                    putExtra(UPDATED_NOW_EXTRA, updatedNow);
                }});
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        setResult(Activity.RESULT_CANCELED, new Intent() {{
            putExtra(UPDATED_NOW_EXTRA, updatedNow);
        }});
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On success from request code BUY_FARE, the checkout returned by that screen is passed up
        // unchanged and this screen closes too.
        if (requestCode == BUY_FARE && resultCode == Activity.RESULT_OK) {
            final Checkout_DTO checkout = data.getParcelableExtra("passCheckout");

            // Sent as RESULT_OK, so the caller gets the purchased checkout and the updatedNow flag
            // together.
            setResult(Activity.RESULT_OK, new Intent() {{
                putExtra("passCheckout", checkout);
                putExtra(UPDATED_NOW_EXTRA, updatedNow);
            }});

            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
}
