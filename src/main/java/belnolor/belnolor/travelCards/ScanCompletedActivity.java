/*
 * Shows a scanned travel card, received as a parcelable extra, and offers to add it to the locally
 * stored wallet or update it there. onCreate picks a layout by pass type and fills in the card
 * face. It then sets the expired flag, reads the blacklisted state and checks shared preferences
 * for a card with the same id and number. From those three states it chooses the bottom sheet's
 * title, message and button labels. The bottom sheet fragment later calls onReady once its content
 * is ready, which sizes the sheet against the space left below the card. The fragment also calls
 * onPositiveClick and onNegativeClick, which branch on the same states that onCreate set.
 */
package belnolor.belnolor.travelCards;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.InternalLabel;
import belnolor.belnolor.travelCards.controllers.SaveListener;
import belnolor.belnolor.travelCards.dal.Webservices_DAL;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.ScannablePassID;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.SimpleBottomSheetFragment;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;
import belnolor.belnolor.utils.ViewUtils;

public class ScanCompletedActivity extends PickActivity implements SimpleBottomSheetFragment.SimpleBottomSheetListener, SaveListener {

    /**
     * These are intent actions set by the caller. Only SCAN_CARD_NORMAL_ACTION is tested: for a
     * card that is already saved, any other non-null action selects the mobility message and the
     * add_card button label.
     */
    public static String SCAN_CARD_FOR_MOBILITY_ACTION = "scanMobilityAction";
    public static String SCAN_CARD_NORMAL_ACTION = "scanNormalAction";

    /**
     * This is the key of the Pass_DTO parcelable. onCreate dereferences cardData right after
     * reading it, so the caller must always supply this extra.
     */
    public static final String CARD_DATA_EXTRA = "cardData";

    private Pass_DTO cardData;
    /**
     * Set in onCreate when a stored card has the same card id and card number. It switches the
     * bottom sheet texts and keeps onPositiveClick from saving again.
     */
    private boolean alreadySaved = false;
    private List<Pass_DTO> cardsSaved = new ArrayList<>();

    private TextView passProfileTV;
    private TextView passIdTV;
    private TextView passPassengerTV;
    private TextView titlesListTV;
    private TextView validTitleTV;
    private TextView validTV;
    private TextView passTitlesTV;

    private SimpleBottomSheetFragment bottomSheetFrag;
    private FrameLayout bottomSheetContainer;
    private BottomSheetBehavior behavior;

    /**
     * True when the expiry date is before now. In every text choice and click handler it takes
     * precedence over the blacklisted state.
     */
    private boolean expired = false;

    /**
     * Computes the pixel height the bottom sheet may take: the display height minus the measured
     * toolbar and card heights, an 8dp gap and the status bar dimension. Example: a 2000px screen
     * with a 150 toolbar, a 900 card, a 24px gap (density 3) and a 72 status bar gives 854. It
     * uses measured heights, so it only makes sense after layout, as in onReady.
     */
    private int getMaxBottomHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int minSpace = findViewById(R.id.toolbar).getMeasuredHeight() + findViewById(R.id.passLayout).getMeasuredHeight() + (int) Utils.convertDpToPixel(8) + getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        return screenHeight - minSpace;
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        if (getIntent().getExtras() != null) {
            cardData = getIntent().getExtras().getParcelable(CARD_DATA_EXTRA);
        }

        // Only one pass id gets the first layout; every other id uses the mifare layout. Both
        // layouts must therefore contain every view id looked up below.
        int scannablePass = cardData.getScannablePassId();
        if (scannablePass == ScannablePassID.NAVEGANTE.getValue()){
            setContentView(R.layout.activity_scan_completed);
        }
        else
            setContentView(R.layout.activity_scan_completed_mifare);

        View rootView = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
            getSupportActionBar().setTitle("");
        }

        passProfileTV = (TextView) findViewById(R.id.passProfileTV);
        passIdTV = (TextView) findViewById(R.id.passIdTV);
        passPassengerTV = (TextView) findViewById(R.id.passPassengerTV);
        titlesListTV = (TextView) findViewById(R.id.titlesListTV);
        validTV = (TextView) findViewById(R.id.validTV);
        validTitleTV = (TextView) findViewById(R.id.validTitleTV);
        passTitlesTV = (TextView) findViewById(R.id.passTitlesTV);

        // Only the month and year of expiry are shown, formatted in the card's own time zone.
        // Without a date or a zone, validTV keeps its layout text.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy", Locale.getDefault());
        if (cardData.getExpireDate() != null && cardData.getExpireDate().getTimezone() != null) {
            sdf.setTimeZone(TimeZone.getTimeZone(cardData.getExpireDate().getTimezone()));
            validTV.setText(sdf.format(cardData.getExpireDate().getDateWithTz()));
        }

        if (cardData.getProfile() == null || cardData.getProfile().getName() == null || cardData.getProfile().getName().equalsIgnoreCase("")) {
            passProfileTV.setVisibility(View.GONE);
        } else {
            passProfileTV.setText(cardData.getProfile().getName());
            passProfileTV.setVisibility(View.VISIBLE);
        }

        passIdTV.setText(cardData.getCardNumber());
        passPassengerTV.setText(cardData.getHolder().getName());

        // The label starts hidden. A blacklisted card is relabelled as disabled only when it is
        // not expired, so an expired blacklisted card still shows the expired text.
        final InternalLabel internalLabel = findViewById(R.id.internalLabel);
        internalLabel.setLabel(R.string.card_expired_short);
        internalLabel.setVisibility(false);

        // before() is strict against the current moment, so a card expiring later today still
        // counts as valid. Expiry also hides the validity block, and INVISIBLE keeps its space in
        // the layout.
        if(cardData.getExpireDate()!= null && cardData.getExpireDate().getDateWithTz()!= null &&
                cardData.getExpireDate().getDateWithTz().before(new Date())){
            expired = true;
            internalLabel.setVisibility(true);

            findViewById(R.id.validLayout).setVisibility(View.INVISIBLE);
        }

        if (cardData.isBlacklisted() && !expired) {
            internalLabel.setVisibility(true);
            internalLabel.setText(R.string.card_disabled_short);

            findViewById(R.id.validLayout).setVisibility(View.INVISIBLE);
        }

        // Three pass ids restyle the card face. The first gets a coloured background with white
        // text. The other two get a white background with dark text through changeTextColor(true),
        // and the third then turns both title fields back to white.
        if(cardData.getScannablePassId() == ScannablePassID.PXM_PASS.getValue()){
            ImageView trevoIV =  findViewById(R.id.trevoImageDetail);
            findViewById(R.id.backgroundIV).setBackgroundColor(ContextCompat.getColor(this, R.color.primary_600_));
            ((ImageView) findViewById(R.id.logoIV)).setImageResource(R.drawable.ic_proximo_logo);
            trevoIV.setImageResource(R.drawable.bg_proximo);
            changeTextColor(false);
        }

        if(cardData.getScannablePassId() == ScannablePassID.UBEJA_PASS.getValue()){
            findViewById(R.id.backgroundIV).setBackgroundColor(ContextCompat.getColor(this, R.color.whiteColor));
            ((ImageView) findViewById(R.id.logoIV)).setImageResource(R.drawable.ic_beja_logo);
            (findViewById(R.id.trevoImageDetail)).setVisibility(View.GONE);
            (findViewById(R.id.footerIV)).setVisibility(View.VISIBLE);
            ImageView backgroundLogoIV = ((ImageView) findViewById(R.id.backgroundLogoIV));
            backgroundLogoIV.setVisibility(View.VISIBLE);
            backgroundLogoIV.setImageResource(R.drawable.bg_beja_card);

            changeTextColor(true);
        }

        if(cardData.getScannablePassId() == ScannablePassID.MOBIAZORES_PASS.getValue()){
            findViewById(R.id.backgroundIV).setBackgroundColor(ContextCompat.getColor(this, R.color.whiteColor));
            ((ImageView) findViewById(R.id.logoIV)).setImageResource(R.drawable.ic_mobiazores_logo);
            ((ImageView) findViewById(R.id.trevoImageDetail)).setImageResource(R.drawable.bg_mobiazores);
            changeTextColor(true);
            titlesListTV.setTextColor(getResources().getColor(R.color.whiteColor));
            passTitlesTV.setTextColor(getResources().getColor(R.color.whiteColor));
        }

        // Joins the product names of active transactions with a spaced bullet, adding the
        // separator only once something is already appended. For example, two active titles out of
        // three give "A • B". With no active titles, or no transactions at all, the no-fares text
        // is shown instead.
        StringBuilder titlesListStr = new StringBuilder();
        if (cardData.getTransactions() != null && cardData.getTransactions().size() > 0) {
            for (Pass_DTO.Transaction_DTO transaction : cardData.getTransactions())
                if (TravelCardsUtils.isTransactionActive(transaction)) {
                    if (!titlesListStr.toString().equals(""))
                        titlesListStr.append(" \u2022 ");
                    titlesListStr.append(transaction.getProductNameDescription());
                }
        }
        if (titlesListStr.toString().equals(""))
            titlesListStr.append(getString(R.string.no_fares_added));

        titlesListTV.setText(titlesListStr);

        //Set card conditions

        TextView conditionsTV = (TextView) findViewById(R.id.conditionsTV);
        final String moreInfoUrl = getString(R.string.how_to_get_card_lisboa_viva);
        String addCardConditionsStr = getString(R.string.add_card_conditions);

        SpannableStringBuilder sb = new SpannableStringBuilder(addCardConditionsStr);

        // split takes the link key as a regular expression, and parts[0] is the text before its
        // first match. The span starts at that length and runs for the key's length, so the key
        // must appear literally in the conditions text in every locale.
        String[] parts = addCardConditionsStr.split(getString(R.string.more_info_key_link));

        ClickableSpan onMoreTextSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Utils.openUrl(moreInfoUrl, -1, ScanCompletedActivity.this);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                // Keeps the theme's link colour but drops the default underline.
                ds.setUnderlineText(false);
                ds.setColor(ds.linkColor);
            }
        };
        sb.setSpan(onMoreTextSpan, parts[0].length(), parts[0].length() + getString(R.string.more_info_key_link).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        TextAppearanceSpan textSpan = new TextAppearanceSpan(this, R.style.text_font_c2_caption);
        sb.setSpan(textSpan, parts[0].length(), parts[0].length() + getString(R.string.more_info_key_link).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        conditionsTV.setText(sb);
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        conditionsTV.setMovementMethod(LinkMovementMethod.getInstance());
        conditionsTV.setHighlightColor(Color.TRANSPARENT); // prevent TextView change background when highlight
        conditionsTV.setLinkTextColor(ContextCompat.getColor(this, R.color.primary_500_default));

        // A stored card matches only when both card id and card number are non-null and equal to
        // the scanned ones. On a match the scanned data is sent to saveCard at once, before any
        // button is pressed, with this activity as a listener whose callbacks do nothing.
        cardsSaved = TravelCardsPersistence_DAL.getTravelCards(getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE));

        for (int i = 0; i < cardsSaved.size(); i++) {
            Pass_DTO p = cardsSaved.get(i);
            if (p.getCardId() != null && p.getCardId().equals(cardData.getCardId()) && p.getCardNumber() != null && p.getCardNumber().equals(cardData.getCardNumber())) {
                alreadySaved = true;

                // update the saved card with the scanned data
                Webservices_DAL.getInstance(this).saveCard(cardData, this, this);
                // Stopping at the first match means saveCard runs once, even if the stored list
                // holds duplicates.
                break;
            }
        }

        bottomSheetFrag = (SimpleBottomSheetFragment) getSupportFragmentManager().findFragmentById(R.id.bottomSheetFrag);

        // The title is chosen in this order: expired, then blacklisted, then already saved, then
        // the confirm prompt. The initial value already covers the expired case.
        String bottomTitle = getString(R.string.card_expired);
        if (!expired) {
            if (cardData.isBlacklisted()) {
               bottomTitle = getString(R.string.card_disabled_title);
            }
            else{
                if (alreadySaved)
                    bottomTitle = getString(R.string.card_already_on_wallet);
                else
                    bottomTitle = getString(R.string.confirm_pass_details);
            }
        }

        String bottomMsg;
        if (expired) {
            bottomMsg = getString(R.string.card_expired_bottom_msg);
        } else {
            if (cardData.isBlacklisted()) {
                bottomMsg = getString(R.string.card_disabled_msg);
            }
            else{
                // For a saved card, only SCAN_CARD_NORMAL_ACTION gets the plain already-in-wallet
                // message. A null action falls through to the confirm message, as for a new card.
                if (alreadySaved && getIntent().getAction() != null)
                    if(getIntent().getAction().equals(SCAN_CARD_NORMAL_ACTION))
                        bottomMsg = getString(R.string.card_already_on_wallet_msg);
                    else
                        bottomMsg = getString(R.string.card_already_on_wallet_mobility_msg);
                else
                    bottomMsg = getString(R.string.confirm_pass_details_msg);
            }

        }

        // The positive label follows the same split. Expired or blacklisted cards get a plain OK,
        // which onPositiveClick treats as just closing with RESULT_OK.
        String positiveBtnMsg;
        if (!expired && !cardData.isBlacklisted()) {
            if (alreadySaved && getIntent().getAction() != null)
                if(getIntent().getAction().equals(SCAN_CARD_NORMAL_ACTION))
                    positiveBtnMsg = getString(R.string.yes_update);
                else
                    positiveBtnMsg = getString(R.string.add_card);
            else
                positiveBtnMsg = getString(R.string.add_to_wallet);
        }
        else
            positiveBtnMsg = getString(R.string.ok);

        // The negative button gets the more-info label when the card is expired, null when it is
        // blacklisted, and cancel otherwise. onNegativeClick decides what each of these does.
        bottomSheetFrag.setLayout(bottomTitle, bottomMsg, positiveBtnMsg, expired ? getString(R.string.more_info_key_link) : cardData.isBlacklisted() ? null : getString(R.string.cancel),null, null,null);

        bottomSheetContainer = findViewById(R.id.bottomSheetContainer);
        behavior = BottomSheetBehavior.from(bottomSheetContainer);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button finishes without calling setResult, so the caller gets the default
        // canceled result.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPositiveClick() {
        // Saved cards were already sent to saveCard in onCreate, so only new cards that are
        // neither expired nor blacklisted are saved and logged here. RESULT_OK is returned
        // without waiting for the save to finish.
        if (!alreadySaved && !expired && !cardData.isBlacklisted()) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            mFirebaseAnalytics.logEvent("travelCard_addedToWallet", new Bundle());

            Webservices_DAL.getInstance(this).saveCard(cardData, this, this);
        }

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onNegativeClick() {
        // The expired and blacklisted branches open a link and leave this screen open. Only the
        // plain cancel case finishes.
        if (expired)
            Utils.openUrl(getString(R.string.how_to_get_card_lisboa_viva), -1, this);
        else
        if (cardData.isBlacklisted()) {
            String supportUrl = getString(R.string.fertagus_support_url);
            Utils.openUrl(supportUrl, -1, this);
        }
        else
            finish();
    }

    @Override
    public void onSaveComplete() {
        //nothing to do, this is not used
    }

    @Override
    public void onSaveFailed() {
        //nothing to do, this is not used
    }

    @Override
    public void onReady() {
        // The peek height is the fragment's content height, capped at getMaxBottomHeight. When the
        // cap applies, the fragment's options bar also gets elevation.
        bottomSheetContainer = findViewById(R.id.bottomSheetContainer);
        behavior = BottomSheetBehavior.from(bottomSheetContainer);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) bottomSheetContainer.getLayoutParams();
        int maxBotHeight = getMaxBottomHeight();
        int botHeight = bottomSheetFrag.getTotalHeightPx();

        if (botHeight > maxBotHeight) {
            behavior.setPeekHeight(maxBotHeight);
            bottomSheetFrag.setOptionsElevation();
        } else {
            behavior.setPeekHeight(botHeight);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        // Subtracts the status bar height only when the bar is at most 24dp. At density 3 (a 72px
        // threshold), a 2000px screen with a 63px bar gives 1937, while a 90px bar gives 2000.
        int windowHeight = screenHeight - (ViewUtils.getStatusBarHeight(this) > Utils.convertDpToPixel(24) ? 0 : ViewUtils.getStatusBarHeight(this));

        // The container is never taller than the usable window. The params are applied through the
        // post at the end of this method.
        layoutParams.height = Math.min(botHeight, windowHeight);

        // With hiding disabled, the user cannot swipe the sheet fully away.
        behavior.setHideable(false);

        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {

            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                //nothing to do, this is not used
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // While the sheet moves, the bar's y is the visible sheet height (window height
                // minus the sheet's top) less the bar's own height. For example, a window of 1937,
                // a sheet top of 1100 and a 160 bar give 677.
                bottomSheetFrag.getOptionsLayout().animate()
                        .y(windowHeight - bottomSheet.getY() - bottomSheetFrag.getOptionsLayout().getHeight()).setDuration(0).start();
            }
        });

        // After 100ms this places the bar for the collapsed state. The expression reduces to peek
        // height minus bar height, so a peek of 854 and a 160 bar give 694.
        bottomSheetFrag.getOptionsLayout().postDelayed(() -> {
            bottomSheetFrag.getOptionsLayout().animate()
                    .y(windowHeight - (windowHeight - behavior.getPeekHeight()) - bottomSheetFrag.getOptionsLayout().getHeight()).setDuration(0).start();
        }, 100);

        // Posting delays the height change until after the current layout pass.
        bottomSheetContainer.post(() -> bottomSheetContainer.setLayoutParams(layoutParams));
    }

    /**
     * true gives dark neutral text for light card backgrounds and false gives white.
     * passTitlesTV's inverted ternary resolves to the same colour as the other fields.
     */
    private void changeTextColor(boolean textColored){
        //pass txt color
        passIdTV.setTextColor(getResources().getColor(textColored ? R.color.neutral_800 : R.color.whiteColor));
        passPassengerTV.setTextColor(getResources().getColor(textColored ? R.color.neutral_800 : R.color.whiteColor));
        titlesListTV.setTextColor(getResources().getColor(textColored ? R.color.neutral_800 : R.color.whiteColor));
        validTitleTV.setTextColor(getResources().getColor(textColored ? R.color.neutral_800 : R.color.whiteColor));
        validTV.setTextColor(getResources().getColor(textColored ? R.color.neutral_800 : R.color.whiteColor));
        passProfileTV.setTextColor(getResources().getColor(textColored ? R.color.neutral_800 : R.color.whiteColor));
        passTitlesTV.setTextColor(getResources().getColor(!textColored ? R.color.whiteColor : R.color.neutral_800));
    }
}
