/*
 * Shows the cancellation or change conditions for a travel card, depending on the intent action,
 * and returns the card load and transaction ids to the caller when the user taps the scan button.
 * The message text is styled by making each condition key phrase bold and colored. Leaving through
 * the up button or back gives RESULT_CANCELED with no data.
 */
package belnolor.belnolor.travelCards;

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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

public class CardConditionsActivity extends PickActivity {

    /**
     * Intent actions that choose which conditions are shown; the activity compares them against
     * getIntent().getAction().
     */
    public static String CHANGE_CONDITIONS_ACTION = "changeConditions";
    public static String CANCEL_CONDITIONS_ACTION = "cancelConditions";
    private String cardLoadID;
    private String pickTransactionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.activity_cancel_conditions);

        if (getIntent().getExtras() != null) {
            cardLoadID = getIntent().getStringExtra("cardLoadID");
            pickTransactionId = getIntent().getStringExtra("pickTransactionId");
        }

        // A missing action falls back to the cancel variant, so the image, title, message and key
        // phrases below all show cancel conditions.
        String ACTION = getIntent().getAction() != null ? getIntent().getAction() : CANCEL_CONDITIONS_ACTION;

        // view
        View rootLayout = findViewById(R.id.rootLayout);

        // status bar
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        // toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
            getSupportActionBar().setTitle("");
        }

        ImageView imageIV = findViewById(R.id.imageIV);
        imageIV.setImageResource(ACTION.equals(CANCEL_CONDITIONS_ACTION) ? R.drawable.bg_pass_cancel : R.drawable.bg_pass_change);

        TextView titleTV = findViewById(R.id.titleTV);
        titleTV.setText(ACTION.equals(CANCEL_CONDITIONS_ACTION) ? R.string.cancel_conditions_title : R.string.change_conditions_title);

        // scan detail
        SolidButton scanTV = findViewById(R.id.scanTV);
        scanTV.setButton(R.string.scan_to_check, SolidButton.TextSize.LARGE);
        // Passes back the ids received in the launching intent (null when the intent had no
        // extras) so the caller can continue to the scan step.
        scanTV.setOnClickListener(v -> {
            Intent data = new Intent() {{
                putExtra("cardLoadID", cardLoadID);
                putExtra("pickTransactionId", pickTransactionId);
            }};
            setResult(Activity.RESULT_OK, data);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        });

        // message
        String msgStr = getString(ACTION.equals(CANCEL_CONDITIONS_ACTION) ? R.string.cancel_conditions_msg : R.string.change_conditions_msg);

        // Cancel conditions have two key phrases to highlight and change conditions have one; each
        // phrase should appear in the message text.
        List<String> conditionKeys = new ArrayList<>();
        if (ACTION.equals(CANCEL_CONDITIONS_ACTION)) {
            conditionKeys.add(getString(R.string.cancel_conditions_key_1));
            conditionKeys.add(getString(R.string.cancel_conditions_key_2));
        } else{
            conditionKeys.add(getString(R.string.change_conditions_key));
        }

        Spannable spannable = new SpannableStringBuilder(msgStr);
        for (String stringToBeApplied : conditionKeys) {
            // split treats the key as a regular expression, and chunks[0] is the text before its
            // first match. Example: message "Free until 24h before" with key "24h" gives chunks[0]
            // "Free until " (11 chars), so the span covers 11 to 14. Only the first occurrence is
            // styled.
            String chunks[] = msgStr.split(stringToBeApplied);
            int firstIndex = chunks[0].length();
            int secondIndexLength = chunks[0].length() + stringToBeApplied.length();
            spannable.setSpan(new StyleSpan(Typeface.BOLD), firstIndex, secondIndexLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.basic_700)), firstIndex, secondIndexLength, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        // set textViews
        TextView msgTV = findViewById(R.id.msgTV);
        msgTV.setText(spannable);

        addBottomOptionsLayoutListeners((NestedScrollView) findViewById(R.id.scrollView), findViewById(R.id.optionsLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation reports cancellation and uses the same slide-out animation as the
                // scan button.
                setResult(Activity.RESULT_CANCELED);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not receive it.
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
