/*
 * Reads the card, the amount choices and the optional balance from the launching intent in
 * onCreate, then lets the user check one amount in a three-column grid and hands it to the base
 * class's getPrice. The fields zapping, lastRead and updated are shared by the scan callback,
 * showBalance, isAllowed and both result paths, so a rescan changes the balance text and also
 * which amounts are enabled. The views are looked up before showBalance and setValues run, because
 * both write to them straight away. Back, up and a confirmed purchase each set a result before the
 * screen finishes.
 */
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.travelCards.adapters.ZappingValuesAdapter;
import belnolor.belnolor.travelCards.dal.dto.Checkout_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.ProdSettings_DTO;
import belnolor.belnolor.travelCards.dal.dto.Product_DTO;
import belnolor.belnolor.travelCards.dal.dto.ZappingValue_DTO;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Chooses the amount of a Zapping (stored value) purchase or recharge. The amounts come from the
 * "values" variations, each parameter's valueID being the amount in cents. For a recharge
 * ("rechargeZapping" action) the card's balance and the time it was read are shown, the balance
 * can be refreshed by scanning the card, and an amount is offered only while the new balance stays
 * under the card's maximum. The chosen amount is priced with getPrice; after the confirmation
 * screen returns OK the checkout is passed back with the card ("cardData") and its session.
 */
public class ZappingActivity extends TravelCardActionsActivity {

    private LinearLayout loadingLayout;
    private TextView balanceTV;
    private TextView lastReadTV;
    private RecyclerView valuesRV;
    private SolidButton addBtn;

    private Checkout_DTO checkoutDto;
    private Product_DTO.Variations_DTO variations;
    private Pass_DTO.Transaction_DTO zapping;
    private RouteDate_DTO lastRead;
    private boolean isRecharge;
    /**
     * Becomes true when a scan on this screen replaces the card, or when the caller passes it in;
     * cancel uses it to decide whether to return the card data.
     */
    private boolean updated = false;

    private final List<ZappingValue_DTO> values = new ArrayList<>();
    /**
     * Position in values of the checked amount, or -1 when none is checked; addValue does nothing
     * at -1.
     */
    private int selectedIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zapping);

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

        // Recharge mode depends only on the intent action; any other action, or none, is treated
        // as adding a fare.
        isRecharge = RECHARGE_ZAPPING_ACTION.equals(getIntent().getAction());
        checkoutDto = getIntent().getParcelableExtra("passCheckout");
        variations = getIntent().getParcelableExtra("values");
        zapping = getIntent().getParcelableExtra("zapping");
        lastRead = getIntent().getParcelableExtra("lastRead");
        // The caller may mark the card as already refreshed, so it is handed back even on cancel.
        updated = getIntent().getBooleanExtra("updated", false);

        ((TextView) findViewById(R.id.toolbarTitle)).setText(isRecharge ? R.string.recharge : R.string.add_fare);

        balanceTV = findViewById(R.id.balanceTV);
        lastReadTV = findViewById(R.id.lastReadTV);
        TextView updateBalanceTV = findViewById(R.id.updateBalanceTV);
        View balanceLayout = findViewById(R.id.balanceLayout);
        // The balance block needs both recharge mode and a zapping transaction, since showBalance
        // reads zapping without a null check.
        if (isRecharge && zapping != null) {
            balanceLayout.setVisibility(View.VISIBLE);
            // A new scan replaces the card; the balance shown is then the one just read.
            updateBalanceTV.setOnClickListener(v -> scanToAction(scannedCard -> {
                updated = true;
                // The scanned transaction is matched to the current one by product name, ignoring
                // case. If none matches, the old zapping and so the old balance stay, while
                // lastRead still moves to the new read date.
                for (Pass_DTO.Transaction_DTO transaction : scannedCard.getTransactions()) {
                    if (transaction.getProductName() != null && transaction.getProductName().equalsIgnoreCase(zapping.getProductName())) {
                        zapping = transaction;
                        break;
                    }
                }
                lastRead = scannedCard.getReadDate();
                showBalance();
                // Rebuilding recomputes isAllowed against the new balance and drops any earlier
                // selection.
                setValues();
            }));
            showBalance();
        } else {
            balanceLayout.setVisibility(View.GONE);
        }

        valuesRV = findViewById(R.id.valuesRV);
        valuesRV.setLayoutManager(new GridLayoutManager(this, 3));
        valuesRV.setHasFixedSize(true);

        addBtn = findViewById(R.id.addBtn);
        addBtn.setButton(isRecharge ? R.string.recharge : R.string.add_fare, SolidButton.TextSize.MEDIUM);
        addBtn.setOnClickListener(v -> addValue());

        // Runs only after valuesRV and addBtn are assigned, because setValues sets the adapter and
        // disables the button.
        setValues();

        NestedScrollView scrollView = findViewById(R.id.scrollView);
        View addLayout = findViewById(R.id.addLayout);
        addBottomOptionsLayoutListeners(scrollView, addLayout);

        // The overlay is raised and made clickable so that, while visible, it takes the touches
        // meant for the controls beneath it.
        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        loadingLayout.setElevation(Utils.convertDpToPixel(11));
        loadingLayout.setVisibility(View.GONE);
        loadingLayout.setClickable(true);
    }

    /**
     * Balance in cents shown in the card's currency, and the read time in the date's own zone.
     */
    private void showBalance() {
        if (zapping.getBalanceDetails() != null) {
            NumberFormat nf = CurrencyUtils.setCurrency(zapping.getBalanceDetails().getCurrency());
            // Amounts are held in cents, so a balance of 1250 shows as 12.50 in the currency's
            // format.
            balanceTV.setText(nf.format(zapping.getBalanceDetails().getCurrentBalance() / 100.0));
        }
        if (lastRead != null && lastRead.getDateWithTz() != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
            if (lastRead.getTimezone() != null) {
                // Without a zone, the formatter keeps the device's default zone.
                sdf.setTimeZone(TimeZone.getTimeZone(lastRead.getTimezone()));
            }
            lastReadTV.setText(String.format(getString(R.string.zapping_last_read), sdf.format(lastRead.getDateWithTz())));
        } else {
            lastReadTV.setText("");
        }
    }

    /**
     * Rebuilds the amounts. On a recharge an amount is enabled only while balance plus amount stays
     * strictly under the maximum balance, the same rule the card screen applies.
     */
    private void setValues() {
        values.clear();
        // The old index may point at an amount that is now disabled, so the selection starts
        // empty.
        selectedIndex = -1;
        if (variations != null && variations.getParameters() != null) {
            for (Product_DTO.Variations_DTO.Parameter_DTO parameter : variations.getParameters()) {
                values.add(new ZappingValue_DTO(parameter, false, isAllowed(parameter)));
            }
        }

        // A tap toggles the tapped amount and unchecks all others, so at most one is ever checked.
        // For example, with 2 checked, tapping 4 leaves only 4 checked and selectedIndex at 4.
        // Tapping 4 again clears it, sets -1 and disables the button.
        valuesRV.setAdapter(new ZappingValuesAdapter(values, position -> {
            ZappingValue_DTO value = values.get(position);
            value.setChecked(!value.isChecked());
            for (int i = 0; i < values.size(); i++) {
                if (i != position) {
                    values.get(i).setChecked(false);
                }
            }
            selectedIndex = value.isChecked() ? position : -1;
            addBtn.setEnable(selectedIndex != -1);
            valuesRV.getAdapter().notifyDataSetChanged();
        }));
        valuesRV.setVisibility(values.isEmpty() ? View.GONE : View.VISIBLE);
        findViewById(R.id.noValuesTV).setVisibility(values.isEmpty() ? View.VISIBLE : View.GONE);
        // No amount is checked after a rebuild, so the button starts disabled.
        addBtn.setEnable(false);
    }

    private boolean isAllowed(Product_DTO.Variations_DTO.Parameter_DTO parameter) {
        // Outside recharge mode, or when no balance is known, every amount is offered.
        if (!isRecharge || zapping == null || zapping.getBalanceDetails() == null) {
            return true;
        }
        Pass_DTO.BalanceDetails_DTO balance = zapping.getBalanceDetails();
        // valueID is parsed as cents. With a balance of 4000, a maximum of 5000 and an amount of
        // 1000, the test 5000 < 5000 fails, so that amount is disabled. A valueID that is not
        // numeric throws NumberFormatException.
        return balance.getCurrentBalance() + Double.parseDouble(parameter.getValueID()) < balance.getMaxAllowedBalance();
    }

    private void addValue() {
        if (selectedIndex == -1 || checkoutDto == null) {
            return;
        }
        Product_DTO.Variations_DTO.Parameter_DTO parameter = values.get(selectedIndex).getParameter();
        if (checkoutDto.getProdSettings() == null) {
            // variations cannot be null here: a selected index means values is non-empty, and
            // values is only filled from variations. New settings take its id when the checkout
            // carries none.
            checkoutDto.setProdSettings(new ProdSettings_DTO(variations.getId(), null));
        }
        checkoutDto.getProdSettings().setValueID(parameter.getValueID());
        // The price is in currency units, so valueID 2000 gives 20.0.
        checkoutDto.setPrice(Double.parseDouble(parameter.getValueID()) / 100.0);
        // The second argument is true only when adding a fare, not when recharging.
        getPrice(checkoutDto, !isRecharge);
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

    /**
     * Leaving without buying still hands back the card when it was refreshed here.
     */
    private void cancel() {
        // Called before finish and before super.onBackPressed, since a result set after the
        // activity finishes does not reach the caller.
        setResult(Activity.RESULT_CANCELED, new Intent() {{
            putExtra("updated", updated);
            if (updated) {
                // travelCard is the base class's card field. It is returned only after a refresh,
                // and the caller can tell from updated whether to read it.
                putExtra("cardData", travelCard);
            }
        }});
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            cancel();
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        cancel();
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // The confirmed purchase goes back to the card screen, which loads it on the card.
        if ((requestCode == BUY_FARE || requestCode == BUY_FARE2) && resultCode == Activity.RESULT_OK && data != null) {
            // BUY_FARE2 answers carry the checkout under "miFareCheckout" and BUY_FARE answers
            // under "passCheckout"; both are passed on under "passCheckout".
            final Checkout_DTO checkout = data.getParcelableExtra(requestCode == BUY_FARE2 ? "miFareCheckout" : "passCheckout");
            setResult(Activity.RESULT_OK, new Intent() {{
                putExtra("passCheckout", checkout);
                putExtra("cardData", travelCard);
                // travelCard is read for its session and correlation ids, so it must already be
                // set when a purchase is confirmed.
                putExtra("sessionID", travelCard.getSessionId());
                putExtra("correlationID", travelCard.getCorrelationId());
                putExtra("updated", updated);
            }});
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return;
        }
        // Other request codes, cancellations and empty answers go to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
