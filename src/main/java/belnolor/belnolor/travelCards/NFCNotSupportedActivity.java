/*
 * Shows a notice screen whose close icon and OK button both simply finish it. The soft keyboard is
 * kept hidden, and the layout is drawn edge to edge under a light status bar.
 */
package belnolor.belnolor.travelCards;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

/**
 * Tells the user that this device has no NFC reader, so travel cards cannot be scanned or loaded
 * here. The only way out is closing the screen.
 */
public class NFCNotSupportedActivity extends PickActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.activity_nfc_not_supported);

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The up button shows a close icon rather than a back arrow; its tap is handled in
            // onOptionsItemSelected.
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
            // An empty title keeps the toolbar blank, so only the layout's own text is shown.
            getSupportActionBar().setTitle("");
        }

        SolidButton okButton = findViewById(R.id.okTV);
        okButton.setButton(R.string.ok, SolidButton.TextSize.LARGE);
        okButton.setOnClickListener(v -> finish());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up button; other menu items go to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
