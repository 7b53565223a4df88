/*
 * Shows a confirmation screen in the card-load flow and passes the load parameters back to whoever
 * launched it. onCreate reads the product, mode, settings, load id and pick transaction id from
 * the launching intent, then changes the title, message and buttons to suit the mode or the
 * mobility flag. The scan button returns RESULT_OK with those values under the same keys. Cancel,
 * the toolbar home item and back all return RESULT_CANCELED, so a result only reaches a caller
 * that started this activity for a result.
 */
package belnolor.belnolor.travelCards;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.travelCards.controllers.WorkingModes_ENUM;
import belnolor.belnolor.travelCards.dal.dto.ProdSettings_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

public class ScanToLoadCompleteActivity extends PickActivity {

    /**
     * These keys are used both for the incoming extras and for the result intent, so the caller
     * reads the result with the same constants. MOBILITY_ADDED_KEY and MOBILITY_COMPANY_KEY are
     * only read here and are never written into the result.
     */
    public static final String PRODUCT_ID_KEY = "productId";
    public static final String PRODUCT_NAME_KEY = "productName";
    public static final String MODE_KEY = "mode";
    public static final String PROD_SETTINGS_KEY = "prodSettings";
    public static final String CARD_LOAD_ID = "cardLoadId";
    public static final String MOBILITY_ADDED_KEY = "mobilityAdded";
    public static final String MOBILITY_COMPANY_KEY = "mobilityCompany";
    public static final String PICK_TRANSACTION_ID_KEY = "pickTransactionId";

    private String productId;
    private String productName;
    private WorkingModes_ENUM mode;
    private ProdSettings_DTO prodSettings;
    private String cardLoadId;
    private String pickTransactionId;
    private String company;
    /**
     * Defaults to false, so the mobility branch in onCreate only runs when the launcher sets the
     * flag explicitly.
     */
    private boolean mobilityAdded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.activity_scan_to_load_complete);

        // Without extras, every field keeps its default: null for the strings, DTO and mode, and
        // false for the flag.
        if (getIntent().getExtras() != null) {
            productId = getIntent().getExtras().getString(PRODUCT_ID_KEY, null);
            productName = getIntent().getExtras().getString(PRODUCT_NAME_KEY, null);
            // The mode arrives as the enum constant's name. A missing key falls back to READ_CARD,
            // but a string that matches no constant makes valueOf throw IllegalArgumentException.
            mode = WorkingModes_ENUM.valueOf(getIntent().getExtras().getString(MODE_KEY, WorkingModes_ENUM.READ_CARD.toString()));
            prodSettings = getIntent().getExtras().getParcelable(PROD_SETTINGS_KEY);
            cardLoadId = getIntent().getExtras().getString(CARD_LOAD_ID, null);

            mobilityAdded = getIntent().getExtras().getBoolean(MOBILITY_ADDED_KEY, false);
            company = getIntent().getExtras().getString(MOBILITY_COMPANY_KEY, "");
            pickTransactionId = getIntent().getExtras().getString(PICK_TRANSACTION_ID_KEY, null);
        }

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setTitle("");
        }

        SolidButton scanSolidButton = findViewById(R.id.scanTV);
        scanSolidButton.setButton(R.string.scan_to_save, SolidButton.TextSize.LARGE);
        // Returns the values it received, under the same keys, so the caller can go on to the scan
        // for the same product, load and transaction.
        scanSolidButton.setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent() {{
                putExtra(PRODUCT_ID_KEY, productId);
                putExtra(PRODUCT_NAME_KEY, productName);
                putExtra(MODE_KEY, mode.toString());
                putExtra(PROD_SETTINGS_KEY, prodSettings);
                putExtra(CARD_LOAD_ID, cardLoadId);
                putExtra(PICK_TRANSACTION_ID_KEY, pickTransactionId);
            }});

            finish();
        });

        GhostButton cancelGhostTV = findViewById(R.id.cancelTV);
        cancelGhostTV.setLabel(R.string.cancel, SolidButton.TextSize.LARGE);
        TextView titleTV = findViewById(R.id.titleTV);
        TextView msgTV = findViewById(R.id.msgTV);

        // The branches are checked in priority order. The two upgrade modes win over
        // mobilityAdded, and any other mode without the flag keeps the texts defined in the
        // layout.
        if (mode == WorkingModes_ENUM.READ_AFTER_UPGRADE_UNLOAD) {
            cancelGhostTV.setVisibility(View.INVISIBLE);
            titleTV.setText(R.string.all_set);
            msgTV.setText(R.string.upgrade_removed_msg);
        } else if (mode == WorkingModes_ENUM.UNLOAD_UPGRADE) {
            titleTV.setText(R.string.conditions_verified);
            msgTV.setText(R.string.conditions_verified_msg);
            // Only the label changes here; tapping the button still returns RESULT_OK with the
            // same extras.
            scanSolidButton.setText(R.string.scan_to_change_it);
        } else if (mobilityAdded) {
            cancelGhostTV.setVisibility(View.GONE);
            scanSolidButton.setText(R.string.got_it);
            // enterprise_added_title is used as a format string, and the company name fills its
            // placeholder.
            titleTV.setText(String.format(getString(R.string.enterprise_added_title), company));
            msgTV.setText(R.string.enterprise_added_msg);
        }

        cancelGhostTV.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });


        NestedScrollView infoNestedScrollView = findViewById(R.id.scrollView);
        View optionsLayout = findViewById(R.id.optionsLayout);
        addBottomOptionsLayoutListeners(infoNestedScrollView, optionsLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item ends the screen the same way the cancel button does.
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before calling super because the default back handling finishes the
        // activity, and a result set after finishing is not delivered.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
