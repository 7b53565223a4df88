/*
 * Asks whether to refund a card load and, if confirmed, hands its two ids back to the caller. The
 * ids arrive as string extras and are returned unchanged with RESULT_OK when the main button is
 * tapped. The go-back button, the home item and back all return RESULT_CANCELED instead. The
 * presence of the noScan extra only changes the main button's label.
 */
package belnolor.belnolor.travelCards;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.GhostButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

public class ScanToCancelComplete extends PickActivity {
    private String cardLoadID;
    private String pickTransactionId;

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.activity_scan_to_cancel_complete);

        // With no extras the ids stay null, and they are then returned as null extras.
        if (getIntent().getExtras() != null) {
            cardLoadID = getIntent().getStringExtra("cardLoadID");
            pickTransactionId = getIntent().getStringExtra("pickTransactionId");
        }

        SolidButton scanTV = findViewById(R.id.scanTV);
        scanTV.setButton(R.string.scan_to_refund, SolidButton.TextSize.LARGE);

        // Only the presence of the noScan key matters, not its value. It replaces the label set
        // just above.
        if (getIntent().hasExtra("noScan")){
            scanTV.setText(R.string.refund);
        }

        View rootView = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setTitle("");
        }

        scanTV.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("cardLoadID", cardLoadID);
            intent.putExtra("pickTransactionId", pickTransactionId);
            setResult(Activity.RESULT_OK, intent);
            finish();
        });

        GhostButton cancelTV = findViewById(R.id.cancelTV);
        cancelTV.setLabel(R.string.go_back, SolidButton.TextSize.LARGE);
        cancelTV.setOnClickListener(v -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });

        String textStr = getString(R.string.scan_to_cancel_complete_msg);
        String boldStr = getString(R.string.scan_to_cancel_complete_key);
        SpannableStringBuilder sb = new SpannableStringBuilder(textStr);

        // Spans to make the key part of the message bold and coloured
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.basic_700));
        // split takes the key as a regular expression, and parts[0] is the text before its first
        // match, so both spans start at that length. The key must appear literally in the message
        // in every locale. EXCLUSIVE_INCLUSIVE lets text inserted right after the key take on bold
        // and colour.
        String[] parts = textStr.split(boldStr);
        sb.setSpan(boldSpan, parts[0].length(), parts[0].length() + boldStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        sb.setSpan(fcs, parts[0].length(), parts[0].length() + boldStr.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        ((TextView)findViewById(R.id.msgTV)).setText(sb);

        final NestedScrollView scrollView = findViewById(R.id.scrollView);
        final LinearLayout optionsLL = findViewById(R.id.optionsLayout);

        // Connects the scroll view and the bottom options layout through the helper inherited from
        // PickActivity.
        addBottomOptionsLayoutListeners(scrollView, optionsLL);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home indicator is disabled above, but a home item still returns RESULT_CANCELED.
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before the default back handling finishes the activity.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }
}
