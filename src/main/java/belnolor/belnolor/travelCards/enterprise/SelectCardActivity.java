/*
 * Lets the user pick one stored travel card that can be used, either to accept a plan invitation
 * (action SELECT_CARD_ACTION with an "inviteId" extra) or to replace the card on a plan (another
 * action, with the old "cardSerialNumber"). onCreate filters the stored cards into a single-choice
 * list with the first one preselected. The adapter's click callback updates cardSerialNumber, the
 * checked flags and whether the add button is enabled. Pressing add posts either an invitation
 * accept or a change-card request. On status "ok" it starts the invitations background job and
 * finishes with RESULT_OK; otherwise it shows the default error dialog and stays open. Each cancel
 * path returns RESULT_CANCELED with a slide-out animation.
 */
package belnolor.belnolor.travelCards.enterprise;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.R;
import belnolor.belnolor.background.BackgroundUtils;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.travelCards.TravelCardsPersistence_DAL;
import belnolor.belnolor.travelCards.dal.dto.PassSelection_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.enterprise.adapters.SelectCardsAdapter;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class SelectCardActivity extends PickActivity {

    /**
     * Overlay that blocks input while either POST request runs.
     */
    private LinearLayout loadingLayout;

    /**
     * Only SELECT_CARD_ACTION is compared anywhere in this class; any other non-null action is
     * handled as a card change.
     */
    public static String SELECT_CARD_ACTION = "selectCard";
    public static String CHANGE_CARD_ACTION = "changeCard";

    /**
     * Currently selected serial. It is null only when no stored card passes the filter, which
     * leaves add disabled and makes both actions return early.
     */
    private String cardSerialNumber;
    /**
     * Card being replaced, set only in change mode; add stays disabled while the selection equals
     * it, compared case-insensitively.
     */
    private String previousCardSerialNumber;

    /**
     * Invitation id, set only in select mode and sent with the accept request.
     */
    private String inviteId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.activity_select_card);

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
            getSupportActionBar().setTitle("");
        }


        // With a null action neither field is set, and an add click then takes the change path,
        // because a null action does not equal SELECT_CARD_ACTION.
        if (getIntent().getAction() != null){
            if (getIntent().getAction().equals(SELECT_CARD_ACTION)){
                this.inviteId = getIntent().getStringExtra("inviteId");
            }else{
                this.previousCardSerialNumber = getIntent().getStringExtra("cardSerialNumber");
            }
        }

        RecyclerView travelCardsList = findViewById(R.id.travelCardsRV);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        travelCardsList.setLayoutManager(layoutManager);
        travelCardsList.setItemAnimator(new DefaultItemAnimator());

        SharedPreferences prefs = getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE);

        List<Pass_DTO> travelCards = TravelCardsPersistence_DAL.getTravelCards(prefs);

        List<PassSelection_DTO> passes = new ArrayList<>();

        // Only valid (not blacklisted, not expired) cards can be selected; the first one is preselected
        for (int i = 0; i < travelCards.size(); i++){

            // A card is listed only if it is not blacklisted, has an expiry date, and that date is
            // after now. A card that expired yesterday, or that has no expiry date, is left out.
            if (!travelCards.get(i).isBlacklisted() && travelCards.get(i).getExpireDate() != null && new Date().before(travelCards.get(i).getExpireDate().getDateWithTz())) {

                // passes.isEmpty() is evaluated before the add, so only the first valid card
                // starts checked.
                passes.add(new PassSelection_DTO(travelCards.get(i), passes.isEmpty()));

                // Keeps cardSerialNumber in step with the preselected first card; later cards do
                // not overwrite it.
                if (passes.size() == 1) {
                    this.cardSerialNumber = travelCards.get(i).getSerialNumber();
                }
            }
        }

        Button addBtn = findViewById(R.id.addBtn);
        // Example: in change mode where the only valid card is the old one, the preselected serial
        // equals previousCardSerialNumber and add starts disabled.
        addBtn.setEnabled(this.cardSerialNumber != null && (this.previousCardSerialNumber == null || !this.previousCardSerialNumber.equalsIgnoreCase(this.cardSerialNumber)));
        addBtn.setOnClickListener((view)->{

            // The constant is on the left, so a null action does not throw and falls to
            // changeCardAction.
            if (SELECT_CARD_ACTION.equals(getIntent().getAction()))
                selectCardAction();
            else
                changeCardAction();

        });

        // The callback receives the clicked position in passes, which is the same list the adapter
        // displays.
        travelCardsList.setAdapter(new SelectCardsAdapter(passes, (position)->{

            PassSelection_DTO pass = passes.get(position);

            cardSerialNumber = pass.getPass().getSerialNumber();

            // Checks the clicked item and unchecks every other one, then redraws the whole list,
            // so exactly one card shows as checked.
            pass.setChecked(true);

            for (int i = 0; i < passes.size(); i++){

                if (i != position){
                    passes.get(i).setChecked(false);
                }
            }

            travelCardsList.getAdapter().notifyDataSetChanged();

            // After a click cardSerialNumber is never null, so only the test against the replaced
            // card decides whether add is enabled.
            addBtn.setEnabled((previousCardSerialNumber == null || !previousCardSerialNumber.equalsIgnoreCase(cardSerialNumber)));

        }));


        View cancelTV = findViewById(R.id.cancelTV) ;
        cancelTV.setOnClickListener(view->{
           setResult(RESULT_CANCELED);
           finish();
           // The slide animation is applied right after finish() so that it plays for this exit.
           overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right );
        });

        addBottomOptionsLayoutListeners((NestedScrollView) findViewById(R.id.scrollView), findViewById(R.id.optionsLayout));

        // loading
        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        // The 11dp elevation draws the overlay above views with lower elevation while it is shown.
        loadingLayout.setElevation(Utils.convertDpToPixel(11));
        loadingLayout.setVisibility(View.GONE);
        loadingLayout.setClickable(true);
    }


    /**
     * Accepts the invitation with the chosen card. The early return covers the case where no valid
     * card exists, even though add is disabled then.
     */
    private void selectCardAction(){

        if (cardSerialNumber == null)
            return;

        JSONObject requestObject = new JSONObject();

        try {
            // A null inviteId is dropped from the body, since putting null removes the key.
            requestObject.put("inviteId", this.inviteId);
            requestObject.put("action", "accept");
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
                            // The overlay is hidden first, so every outcome of this callback,
                            // including a JSON error, leaves the screen usable.
                            loadingLayout.setVisibility(View.GONE);

                            JSONObject responseObject = response.getResponse();

                            // getString throws when the status field is missing
                            if(responseObject.getString("status").equalsIgnoreCase("ok")){
                                // The invitations background job is started before finishing, and
                                // only after the server reports "ok".
                                BackgroundUtils.startInvitationsJob(SelectCardActivity.this);
                                setResult(RESULT_OK);
                                finish();
                                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right );
                                return;
                            }
                            // Any non-ok status leaves the screen open with the same selection, so
                            // the user can press add again.
                            DialogUtils.showDefaultErrorDialog(SelectCardActivity.this, getLayoutInflater());
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                            loadingLayout.setVisibility(View.GONE);
                            DialogUtils.showDefaultErrorDialog(SelectCardActivity.this, getLayoutInflater());
                        }
                    }

                    @Override
                    public void onError(String type, VolleyError response, String message, Exception ex) {
                        loadingLayout.setVisibility(View.GONE);
                        DialogUtils.showDefaultErrorDialog(SelectCardActivity.this, getLayoutInflater());
                    }

                    @Override
                    public void onListResponse(WSListResponse response) {
                    }

                },
                requestObject,
                WSConstants.getInstance().getBelnolorUrl(this) + "/passes/mobilityPlan/invitation/action",
                5000,
                0,
                String.valueOf(System.currentTimeMillis()));

    }


    /**
     * Asks the platform to move the plan from previousCardSerialNumber to the selected card, with
     * the same loading and result handling as selectCardAction.
     */
    private void changeCardAction(){

        if (cardSerialNumber == null)
            return;

        JSONObject requestObject = new JSONObject();

        try {
            // previousCardSerialNumber is null when the screen was started without an action, and
            // then this key is left out of the body.
            requestObject.put("previousCardSerialNumber", this.previousCardSerialNumber);
            requestObject.put("newCardSerialNumber", this.cardSerialNumber);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // loading
        loadingLayout.setVisibility(View.VISIBLE);

        CommunicationUtils.makePostCallToPlatform(this, new RESTListener() {

            @Override
            public void onResponse(WSResponse response) {

                try {
                    // Hiding the overlay before parsing also covers the JSONException branch,
                    // which does not hide it itself.
                    loadingLayout.setVisibility(View.GONE);

                    JSONObject responseObject = response.getResponse();

                    // getString throws when the status field is missing
                    if(responseObject.getString("status").equalsIgnoreCase("ok")){

                        // The same background job as after accepting an invitation is started once
                        // the change succeeds.
                        BackgroundUtils.startInvitationsJob(SelectCardActivity.this);
                        setResult(RESULT_OK);
                        finish();
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right );
                        return;
                    }

                    DialogUtils.showDefaultErrorDialog(SelectCardActivity.this, getLayoutInflater());

                }

                catch (JSONException e) {
                    e.printStackTrace();
                    // A response without a status field ends here; the overlay was already hidden
                    // above.
                    DialogUtils.showDefaultErrorDialog(SelectCardActivity.this, getLayoutInflater());
                }
            }

            @Override
            public void onError(String type, VolleyError response, String message, Exception ex) {
                // Network or HTTP failures hide the overlay and show the same default error
                // dialog.
                loadingLayout.setVisibility(View.GONE);
                DialogUtils.showDefaultErrorDialog(SelectCardActivity.this, getLayoutInflater());
            }

            @Override
            public void onListResponse(WSListResponse response) {}

        },
                requestObject,
                WSConstants.getInstance().getBelnolorUrl(this) + "/passes/mobilityPlan/user/changeCard",
                5000,
                0,
                String.valueOf(System.currentTimeMillis()));

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:

                setResult(RESULT_CANCELED);
                finish();
                // Toolbar back cancels with the same slide animation as the cancel button.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right );
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {

        setResult(RESULT_CANCELED);
        super.onBackPressed();

        // The animation is overridden after super.onBackPressed() has finished the activity, so
        // the exit slides like the other cancel paths.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right );
    }


}
