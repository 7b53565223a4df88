/*
 * Asks the user to confirm revoking the mobility plan for the card named by the "cardSerialNumber"
 * extra, and sends the request to the platform. onCreate builds the screen and bolds and colours a
 * key phrase inside the message. The revoke button calls revoke(), which shows a blocking loading
 * overlay and posts the serial to the revoke endpoint. A response with status "ok" finishes with
 * RESULT_OK. Any other status, a response without a status field, or a network error hides the
 * overlay and shows the default error dialog, so the screen stays open for another try. Cancel,
 * toolbar close and back all finish with RESULT_CANCELED.
 */
package belnolor.belnolor.travelCards.enterprise;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class RevokePlanActivity extends PickActivity {

    /**
     * Serial sent in the revoke request; it is null when the extra is absent.
     */
    private String cardSerialNumber;

    /**
     * Overlay shown while the request runs; onCreate makes it clickable so that taps on it do not
     * reach the buttons underneath.
     */
    private LinearLayout loadingLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.activity_revoke_plan);

        View rootLayout = findViewById(R.id.rootLayout);

        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
            getSupportActionBar().setTitle("");
        }

        // getExtras() is used without a null check, so this screen must be started with an intent
        // that carries extras.
        this.cardSerialNumber = getIntent().getExtras().getString("cardSerialNumber", null);

        Button revokeTV = findViewById(R.id.revokeTV);
        revokeTV.setOnClickListener((v)->{
            revoke();
        });

        TextView cancelTV = findViewById(R.id.cancelTV);
        cancelTV.setOnClickListener((v)->{
            setResult(RESULT_CANCELED);
            finish();
        });


        String msg = getString(R.string.revoke_msg);
        String msgKey = getString(R.string.revoke_msg_key);

        SpannableStringBuilder ssb = new SpannableStringBuilder(msg);

        // Highlight the key phrase inside the message
        String[] splits = msg.split(msgKey);

        // start is the length of the text before the first match of msgKey, and end adds the key's
        // length. Example: msg "Are you sure?" with key "sure" gives splits[0] = "Are you ", so
        // start 8 and end 12. msgKey is passed to split as a regular expression and must occur in
        // msg for this range to cover it.
        int start = splits[0].length();
        int end = splits[0].length() + msgKey.length();

        // The bold span and the colour span cover the same start..end range, so the key phrase
        // gets both styles.
        ssb.setSpan(
                new StyleSpan(Typeface.BOLD),
                start,
                end,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        ssb.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(this, R.color.basic_700)),
                start,
                end,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);


        TextView msgTV = findViewById(R.id.msgTV);

        msgTV.setText(ssb);

        // loading
        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
        // The overlay starts hidden, and its 10dp elevation draws it above views with lower
        // elevation while it is visible.
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        loadingLayout.setVisibility(View.GONE);
        loadingLayout.setClickable(true);
        loadingLayout.setElevation(Utils.convertDpToPixel(10));

        addBottomOptionsLayoutListeners((NestedScrollView) findViewById(R.id.scrollView), findViewById(R.id.optionsLayout));

    }

    /**
     * Builds a one-field JSON body from cardSerialNumber, shows the overlay, and posts to the
     * platform; all outcomes are handled in the listener below.
     */
    private void revoke() {

        JSONObject requestObject = new JSONObject();

        try {
            // With Android's org.json, putting a null value removes the key, so a missing serial
            // sends an empty object.
            requestObject.put("cardSerialNumber", this.cardSerialNumber);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // loading
        loadingLayout.setVisibility(View.VISIBLE);

        CommunicationUtils.makePostCallToPlatform(this, new RESTListener() {

            @Override
            public void onResponse(WSResponse response) {

                try {
                    // response.getResponse() supplies the JSON body that the status check reads.
                    JSONObject responseObject = response.getResponse();

                    // getString throws when the status field is missing
                    if(responseObject.getString("status").equalsIgnoreCase("ok")){
                        Log.d("RevokePlanActivity", "onResponse: OK");
                        // The overlay is not hidden on success because the activity finishes at
                        // once; the return skips the error handling below.
                        setResult(RESULT_OK);
                       finish();
                       return;
                    }

                    // Reached for any status other than "ok", compared case-insensitively, so "OK"
                    // also counts as success.
                    loadingLayout.setVisibility(View.GONE);
                    DialogUtils.showDefaultErrorDialog(RevokePlanActivity.this, getLayoutInflater());
                }

                catch (JSONException e) {
                    e.printStackTrace();
                    // The overlay is hidden again here so the user can press revoke or cancel
                    // after the error dialog.
                    loadingLayout.setVisibility(View.GONE);
                    DialogUtils.showDefaultErrorDialog(RevokePlanActivity.this, getLayoutInflater());

                }
            }

            @Override
            public void onError(String type, VolleyError response, String message, Exception ex) {
                // Network or HTTP failures from Volley end the same way as a non-ok status.
                loadingLayout.setVisibility(View.GONE);
                DialogUtils.showDefaultErrorDialog(RevokePlanActivity.this, getLayoutInflater());
            }

            @Override
            public void onListResponse(WSListResponse response) {}

        },
                requestObject,
                WSConstants.getInstance().getBelnolorUrl(this)  + "/passes/mobilityPlan/user/revoke",
                5000,
                0,
                String.valueOf(System.currentTimeMillis()));

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:

                // The toolbar close icon cancels without sending any request.
                setResult(RESULT_CANCELED);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {

        // RESULT_CANCELED is set before super.onBackPressed() finishes the activity.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
