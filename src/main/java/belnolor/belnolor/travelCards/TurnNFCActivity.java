/*
 * Shows a prompt asking the user to turn NFC on, opening the system NFC settings screen and, when
 * NFC is found enabled on return, finishing with RESULT_OK and the caller's card and product
 * extras copied back. onCreate stores the incoming extras in fields, the settings button starts
 * the settings screen with request code 100, and onActivityResult checks the adapter for that
 * code. Leaving through the close icon or the not-now button finishes without setting a result.
 */
package belnolor.belnolor.travelCards;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.travelCards.controllers.WorkingModes_ENUM;
import belnolor.belnolor.travelCards.dal.dto.ProdSettings_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

public class TurnNFCActivity extends PickActivity {

    private String cardName = "";
    private String productID = "";
    private int scannablePassId = -1;
    private String productName = "";
    private WorkingModes_ENUM mode = WorkingModes_ENUM.LOAD_CARD;
    private String cardLoadID;
    private boolean paidForUpgrade = false;
    private String pickTransactionId;
    private ProdSettings_DTO prodSettings;
    private NfcAdapter mNfcAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.activity_turn_nfc);

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this,R.color.whiteColor,rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }

        // getStringExtra returns null for an absent extra, so these "" field defaults become null
        // when the caller omits them; scannablePassId keeps -1.
        cardName = getIntent().getStringExtra("cardName");
        productID = getIntent().getStringExtra("productID");
        scannablePassId = getIntent().getIntExtra("scannablePassID", -1);
        productName = getIntent().getStringExtra("prodShowName");

        // The optional extras are read only when present, so otherwise their fields keep null,
        // false or LOAD_CARD.
        if(getIntent().getExtras()!=null) {
            if(getIntent().getExtras().containsKey("prodSettings")){
                prodSettings = getIntent().getParcelableExtra("prodSettings");
            }
            // The "mode" value must be a WorkingModes_ENUM name, since valueOf throws on anything
            // else; a null value falls back to READ_CARD.
            if(getIntent().getExtras().containsKey("mode"))
                mode = WorkingModes_ENUM.valueOf(getIntent().getExtras().getString("mode", WorkingModes_ENUM.READ_CARD.name()));

            if(getIntent().getExtras().containsKey("cardLoadID"))
                cardLoadID = getIntent().getStringExtra("cardLoadID");

            if(getIntent().getExtras().containsKey("paidForUpgrade"))
                paidForUpgrade = getIntent().getBooleanExtra("paidForUpgrade", false);

            if(getIntent().getExtras().containsKey("pickTransactionId"))
                pickTransactionId = getIntent().getStringExtra("pickTransactionId");
        }

        SolidButton goToSettingsButton = findViewById(R.id.goToSettingsTV);
        goToSettingsButton.setButton(R.string.go_to_settings, SolidButton.TextSize.LARGE);
        goToSettingsButton.setOnClickListener((v) -> {
            Intent turnNFCIntent = new Intent(Settings.ACTION_NFC_SETTINGS);
            // Request code 100 is the one onActivityResult acts on; the settings screen's own
            // result code is ignored.
            startActivityForResult(turnNFCIntent, 100);
        });

        GhostButton notNowButton = findViewById(R.id.notNowTV);
        notNowButton.setLabel(R.string.not_now, SolidButton.TextSize.LARGE);
        // Finishes without setResult, so the caller receives RESULT_CANCELED.
        notNowButton.setOnClickListener((v) -> {
            finish();
        });

        NestedScrollView scrollView = findViewById(R.id.scrollView);
        View optionsLayout = findViewById(R.id.optionsLayout);
        addBottomOptionsLayoutListeners(scrollView, optionsLayout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 100) {
            // The adapter is read again after the user returns, since NFC may have been switched
            // in settings; if it is still off nothing happens and this screen stays open for
            // another try.
            mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

            // check if the device supports NFC
            if (mNfcAdapter != null) {
                // If NFC is active, hand the collected extras back to the caller
                if (mNfcAdapter.isEnabled()) {

                    // Hands every collected extra back under the key it arrived with; optional
                    // ones are added only when set, and the mode is sent as its enum name.
                    setResult(Activity.RESULT_OK, new Intent(){{
                        putExtra("cardName", cardName);
                        putExtra("productID", productID);
                        putExtra("scannablePassID", scannablePassId);
                        putExtra("mode", mode.name());
                        putExtra("prodShowName", productName);
                        if(pickTransactionId != null){
                            putExtra("pickTransactionId", pickTransactionId);
                        }
                        if(prodSettings!=null){
                            putExtra("prodSettings", prodSettings);
                        }
                        if(cardLoadID != null)
                            putExtra("cardLoadID", cardLoadID);
                        putExtra("paidForUpgrade", paidForUpgrade);
                    }});

                    finish();
                }
            } else {
                // NFC not supported on this device
                startActivity(new Intent(TurnNFCActivity.this, NFCNotSupportedActivity.class));
                // Without an NFC adapter this opens NFCNotSupportedActivity with a fade, and since
                // finish() is not called this screen stays beneath it.
                overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
            }
        }
    }
}
