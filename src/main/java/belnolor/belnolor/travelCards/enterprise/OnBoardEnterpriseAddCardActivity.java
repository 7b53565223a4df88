/*
 * Shows an onboarding screen for adding a card to a company plan, titled with the "company" extra,
 * and reports the user's choice to the caller through the activity result. The add button returns
 * RESULT_OK with an Intent whose action is "scanPass", and the alreadyTV button returns RESULT_OK
 * with no data. Closing from the toolbar or with back returns RESULT_CANCELED. alreadyTV is
 * visible only when stored travel cards remain after the card named by the "cardSerialNumber"
 * extra is left out.
 */
package belnolor.belnolor.travelCards.enterprise;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;

import java.util.List;

import belnolor.belnolor.R;
import belnolor.belnolor.travelCards.TravelCardsPersistence_DAL;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;

public class OnBoardEnterpriseAddCardActivity extends PickActivity {

    /**
     * Intent action values read in onCreate; any action other than ADD_CARD_ACTION, including a
     * null action, gets the change-card title.
     */
    public static String ADD_CARD_ACTION = "addCard";
    public static String CHANGE_CARD_ACTION = "changeCard";

    /**
     * Serial of the card being replaced, taken from the extras; it stays null when no such extra
     * or no extras were passed, and then no stored card is left out.
     */
    private String cardSerialNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setContentView(R.layout.activity_onboard_enterprise_add_card);

        View rootLayout = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
            getSupportActionBar().setTitle("");
        }

        if (getIntent().getExtras() != null) {

            String company = getIntent().getExtras().getString("company");

            TextView titleTV = findViewById(R.id.titleTV);
            String titleText = getString(R.string.enterprise_add_card_title);

            // getAction() is checked for null first, so an intent with no action takes the
            // change-card title instead of throwing.
            if (getIntent().getAction() == null || !getIntent().getAction().equals(ADD_CARD_ACTION)){
                titleText = getString(R.string.enterprise_change_card_title);
            }

            // The chosen title resource is a format string, and the company name is substituted
            // into it.
            titleText = String.format(titleText, company);
            titleTV.setText(titleText);

            this.cardSerialNumber = getIntent().getExtras().getString("cardSerialNumber", null);
        }


        Button addBtn = findViewById(R.id.addTV);
        addBtn.setOnClickListener((v) -> {

            // The caller can tell the two OK results apart by this action: the add path carries
            // "scanPass", while the alreadyTV path returns OK with no Intent.
            setResult(RESULT_OK, new Intent(){{
                setAction("scanPass");
            }});

            finish();
        });


        Button alreadyTV = findViewById(R.id.alreadyTV);
        alreadyTV.setOnClickListener((v) -> {
            setResult(RESULT_OK);
            finish();
        });

        // Stored cards are read from the travel-cards shared preferences each time the screen is
        // created.
        List<Pass_DTO> travelCards = TravelCardsPersistence_DAL.getTravelCards(getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE));

        // The card being replaced does not count as an already added card
        if (this.cardSerialNumber != null){
            for (Pass_DTO card : travelCards) {
                if (card.getSerialNumber().equals(this.cardSerialNumber)){
                    // The break right after remove stops the for-each before it advances over the
                    // changed list, which would throw ConcurrentModificationException. Only the
                    // first card with a matching serial is removed.
                    travelCards.remove(card);
                    break;
                }
            }
        }

        // Example: if the only stored card is the one being replaced, the list is empty after
        // removal and alreadyTV is hidden.
        if (travelCards.size() > 0){
            alreadyTV.setVisibility(View.VISIBLE);
        }else{
            alreadyTV.setVisibility(View.GONE);
        }

        addBottomOptionsLayoutListeners((NestedScrollView) findViewById(R.id.scrollView), findViewById(R.id.optionsLayout));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:

                // The home button shows the close icon set in onCreate and cancels, like back.
                setResult(RESULT_CANCELED);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed() finishes the activity, so the caller
        // receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
