/*
 * Shows one travel card from the wallet, with its number, holder, profile, expiry and loaded
 * fares, and lets the user save, recharge, add or cancel fares, remove the card, or manage a
 * company mobility plan. onCreate reads action suspensions from the intent, builds the fare-option
 * grid, and links the horizontal fares list to the tab strip, so a snap and a tab tap both end in
 * checkFare. checkFaresLayout then picks one of four layouts: no NFC, expired or disabled, pending
 * save, or normal. Inherited card actions report back through onCardUpdated, onGetProducts and the
 * completion hooks, which mostly call updateCard and redraw. fareIndex is the shared cursor that
 * all of these read and write.
 */
package belnolor.belnolor.home.navigation;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.Errors;
import belnolor.belnolor.R;
import belnolor.belnolor.background.BackgroundUtils;
import belnolor.belnolor.checkSystems.SystemsUtils;
import belnolor.belnolor.communication.CommunicationUtils;
import belnolor.belnolor.communication.RESTListener;
import belnolor.belnolor.communication.WSConstants;
import belnolor.belnolor.communication.WSListResponse;
import belnolor.belnolor.communication.WSResponse;
import belnolor.belnolor.compoundViews.InternalLabel;
import belnolor.belnolor.home.HomeBottomSheetFragment;
import belnolor.belnolor.home.navigation.adapters.TravelCardFareOptionsAdapter;
import belnolor.belnolor.home.navigation.adapters.TravelCardFaresAdapter;
import belnolor.belnolor.home.navigation.dtos.TravelCardFareOption_DTO;
import belnolor.belnolor.home.routes.OperatorsInfoActivity;
import belnolor.belnolor.profile.dtos.Operator_DTO;
import belnolor.belnolor.travelCards.ChangeFareBottomSheetDialog;
import belnolor.belnolor.travelCards.NFCNotSupportedActivity;
import belnolor.belnolor.travelCards.NewFareBottomSheetDialog;
import belnolor.belnolor.travelCards.PurchaseHistoryActivity;
import belnolor.belnolor.travelCards.ScanCardActivity;
import belnolor.belnolor.travelCards.TravelCardActionsActivity;
import belnolor.belnolor.travelCards.TravelCardsPersistence_DAL;
import belnolor.belnolor.travelCards.TravelCardsUtils;
import belnolor.belnolor.travelCards.TurnNFCActivity;
import belnolor.belnolor.travelCards.controllers.TravelCardsNotificationsUtils;
import belnolor.belnolor.travelCards.controllers.WorkingModes_ENUM;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.TravelCardsState_DTO;
import belnolor.belnolor.travelCards.enterprise.MobilityPlanOptionsBottomSheetDialog;
import belnolor.belnolor.travelCards.enterprise.OnBoardEnterpriseAddCardActivity;
import belnolor.belnolor.travelCards.enterprise.RevokePlanActivity;
import belnolor.belnolor.travelCards.enterprise.SelectCardActivity;
import belnolor.belnolor.utils.CenterZoomLayoutManager;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.EqualSpacingItemDecoration;
import belnolor.belnolor.utils.SnapOnScrollListener;
import belnolor.belnolor.utils.Utils;

/**
 * Fields such as travelCard, productNameLoading, updateProductsListener, scanToActionListener,
 * historyPassFares and products, and helpers such as scanToAction, scanToLoad, updateCard,
 * rechargeFare and cancelFare, are not declared here, so they come from the card-action
 * superclass. The mobility plan listener interface lets the plan options sheet call back into this
 * activity.
 */
public class TravelCardActivity extends TravelCardActionsActivity implements MobilityPlanOptionsBottomSheetDialog.MobilityPlanOptionsListener {

    private static final String TAG = "TravelCardActivity";

    /**
     * Backs the options grid. Index 0 is always the save option. Index 1 is the recharge option
     * when present, and checkFare and the click handler address the entries by these positions.
     * checkFare removes index 1 for fares under a mobility plan and adds it back otherwise, so the
     * list holds one or two entries.
     */
    private final List<TravelCardFareOption_DTO> travelCardFareOptionList = new ArrayList<>();

    private TextView addNewFareTV, updateTV, addFareTV;
    private TextView passIdTV, renewalTV, passPassengerTV, passProfileTV;
    private RecyclerView faresRV, faresOptionsRV;

    private LinearLayout loadingLayout;

    /**
     * Request codes let onActivityResult tell which child screen returned. The upgrade result
     * there is matched against the literal 121, so none of these codes may equal 121 or each
     * other.
     */
    public static int PURCHASE_HISTORY_CODE = 201;
    private static int CHOOSE_MOBILITY_CARD_CODE = 202, REVOKE_MOBILITY_CODE = 203, CHANGE_CARD_CODE = 204,
            SCAN_PASS_CODE = 205, TURN_NFC_CODE = 206;

    private InternalLabel internalLabel;
    private TabLayout tabLayout;
    /**
     * fareNameCanceled is set by onCancelPendingLoad and is handed to the purchase history screen
     * once, then cleared. showProductName comes from the launching intent; it selects the matching
     * fare tab once and is then nulled.
     */
    private String fareNameCanceled, showProductName;

    private EqualSpacingItemDecoration itemDecoration;

    /**
     * Suspension errors passed in by the caller, or null when the intent has none. Entry 0 alone
     * decides the suspend-everything case. Otherwise savedIs records which entries suspend
     * recharging and which suspend new fares.
     */
    private ArrayList<Errors> errors;

    private TravelCardFareOptionsAdapter optionsAdapter;

    /**
     * Holds the broadcast PendingIntent that setPendingTransactionAlarm schedules.
     */
    private PendingIntent alarmRefreshIntent;


    /**
     * Rebuilds a broadcast PendingIntent with the same request code 0 and the same receiver class
     * as setPendingTransactionAlarm. AlarmManager matches a PendingIntent by request code and
     * intent target, not by extras, so this cancels that alarm without needing the stored
     * alarmRefreshIntent. The null check covers the case where the helper returns no intent.
     */
    public void cancelAlarm() {
        PendingIntent cancelIntent = Utils.createPendingIntentGetBroadCast(this, 0, new Intent(this,
                        HomeBottomSheetFragment.AlarmUpdatePendingTransactionReceiver.class),
                0);
        if (cancelIntent != null) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(cancelIntent);
            Log.d(TAG, "cancelAlarm: Cancelled Alarm");
        }
    }


    /**
     * Toast-like card shown after a successful card change. toastHandler and toastRunnable are
     * created by showToastNotification for the 10 second auto-hide, and a swipe dismiss cancels
     * that runnable.
     */
    private CardView toast;
    private Handler toastHandler;
    private Runnable toastRunnable;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, which is why this
        // call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_travel_card);

        // Keep the keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Stable fullscreen layout lets the header image draw under the status bar behind a
        // transparent toolbar. The scroll listener below swaps these flags as the header scrolls
        // away.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The white back arrow suits the dark header. The scroll listener switches to the dark
            // arrow once the bar turns light.
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_left_arrow_white);
            getSupportActionBar().setTitle("");
        }

        // errors stays null when the extra is absent, and every later use of errors sits behind
        // alert, recharge or newFare, which can only be set when errors is non-null.
        if (getIntent().hasExtra("error"))
            errors = getIntent().getParcelableArrayListExtra("error");

        if (errors != null) {
            // A first entry suspending "all" sets alert and skips the per-action scan. Otherwise
            // every entry is checked, and the last match wins for each flag. For example,
            // [new_fare, recharge_fare] gives savedIs = {1, 0} with recharge and newFare both
            // true.
            if (errors.get(0).getActionsSuspended().equals("all"))
                alert = true;
            else
                for (int i = 0; i < errors.size(); i++) {
                    if (errors.get(i).getActionsSuspended().equals("recharge_fare")) {
                        savedIs[0] = i;
                        recharge = true;
                    }
                    if (errors.get(i).getActionsSuspended().equals("new_fare")) {
                        savedIs[1] = i;
                        newFare = true;
                    }
                }
        }

        internalLabel = findViewById(R.id.internalLabel);
        internalLabel.setLabel(R.string.card_expired);

        updateTV = findViewById(R.id.updateTV);
        // When nothing is globally suspended, the update button scans the card with an empty
        // follow-up action. Under alert it opens the first error's layout instead.
        if (!alert)
            updateTV.setOnClickListener(view -> scanToAction(scannedDto -> {
            }));
        else
            updateTV.setOnClickListener(view -> SystemsUtils.openLayoutError(this, getWindow(), getLayoutInflater(),
                    errors.get(0)));

        SwipeRefreshLayout.OnRefreshListener onRefreshListener = () -> {
            Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
            updateCard();
        };

        if (getIntent().hasExtra("productName"))
            showProductName = getIntent().getStringExtra("productName");

        // true only when the extra exists and is true. onGetCardHistory consumes it to open
        // purchase history once after the history loads.
        showPurchaseHistory = getIntent().hasExtra("goToPurchaseHistory")
                && getIntent().getBooleanExtra("goToPurchaseHistory", false);


        tabLayout = findViewById(R.id.tabLayout);

        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        loadingLayout.setVisibility(View.GONE);
        // A clickable overlay absorbs taps while visible, so the views underneath cannot start a
        // second action during loading.
        loadingLayout.setClickable(true);

        passIdTV = findViewById(R.id.passIdTV);
        renewalTV = findViewById(R.id.renewalTV);
        passPassengerTV = findViewById(R.id.passPassengerTV);
        passProfileTV = findViewById(R.id.passProfileTV);
        faresRV = findViewById(R.id.faresRV);

        // SAVE must be added first and RECHARGE second, because checkFare reaches them as get(0)
        // and get(1).
        travelCardFareOptionList.add(new TravelCardFareOption_DTO(TravelCardFareOption_DTO.Option.SAVE, true,
                alert || recharge));
        travelCardFareOptionList.add(new TravelCardFareOption_DTO(TravelCardFareOption_DTO.Option.RECHARGE, true,
                alert || recharge));
        // Dispatches a grid tap by the tapped option's type. Disabled options mostly do nothing.
        // The exception is a disabled recharge, which may still explain why it is inactive.
        optionsAdapter = new TravelCardFareOptionsAdapter(travelCardFareOptionList, position -> {
            final TravelCardFareOption_DTO fareOptionDTO = travelCardFareOptionList.get(position);
            switch (fareOptionDTO.getOption()) {
                case RECHARGE:
                    // Recharge runs only when neither alert nor recharge suspends it. When it is
                    // suspended, an enabled tap opens the error layout: the first entry under
                    // alert, otherwise the recharge_fare entry at savedIs[0].
                    if (!(alert || recharge)) {
                        if (fareOptionDTO.isEnabled()) {
                            // A one-element array lets the scan callback below replace the
                            // transaction, because lambda captures must be effectively final.
                            Pass_DTO.Transaction_DTO[] transDTO = new Pass_DTO.Transaction_DTO[]{travelCard.getTransactions().get(fareIndex)};

                            // The product named by this literal is recharged directly through
                            // rechargeZapping, without a scan first. Every other fare goes through
                            // scanToAction.
                            if (transDTO[0].getProductName().equalsIgnoreCase("Zapping"))
                                rechargeZapping(fareIndex, false);
                            else
                                scanToAction(scannedDto -> {
                                    // The scan may refresh and reorder the fares, so the fare is
                                    // looked up again by product name. If found, canRecharge
                                    // decides between rechargeFare with true and an
                                    // inactive-recharge dialog. If the name is gone, rechargeFare
                                    // runs on the pre-scan data with false.
                                    if (getProductNameIndex(transDTO[0].getProductName()) != -1) {
                                        transDTO[0] = travelCard.getTransactions().get(getProductNameIndex(transDTO[0].getProductName()));
                                        if (canRecharge(transDTO[0]))
                                            rechargeFare(transDTO[0].getProductId(), transDTO[0].getProductName(),
                                                    transDTO[0].getRechargeDetails(), true);
                                        else
                                            DialogUtils.showSecondaryInfoDialog(this, getLayoutInflater(), new DialogUtils.PositiveDialogListener() {
                                                        @Override
                                                        public void onPositiveClick() {
                                                        }
                                                    }, getString(R.string.recharge_inactive_title),
                                                    getString(R.string.recharge_inactive_msg),
                                                    getString(R.string.ok), true, false);
                                    } else {
                                        rechargeFare(transDTO[0].getProductId(), transDTO[0].getProductName(),
                                                transDTO[0].getRechargeDetails(), false);
                                    }

                                });

                        } else if (!travelCard.getTransactions().get(fareIndex).getProductName().equalsIgnoreCase("Zapping") &&
                                travelCard.getTransactions().get(fareIndex).getPendingLoad() == null &&
                                travelCard.getTransactions().get(fareIndex).getProductId() != null &&
                                travelCard.getTransactions().get(fareIndex).isTransactionInCard())
                            DialogUtils.showSecondaryInfoDialog(this, getLayoutInflater(), new DialogUtils.PositiveDialogListener() {
                                        @Override
                                        public void onPositiveClick() {
                                        }
                                    }, getString(R.string.recharge_inactive_title),
                                    getString(R.string.recharge_inactive_msg),
                                    getString(R.string.ok), true, false);
                    } else if (fareOptionDTO.isEnabled())
                        SystemsUtils.openLayoutError(this, getWindow(), getLayoutInflater(),
                                alert ? errors.get(0) : errors.get(savedIs[0]));
                    break;

                case SAVE:
                    // Save is blocked only by alert. Under alert an enabled tap opens the first
                    // error. Otherwise productNameLoading records the fare's name, so
                    // onCardUpdated can find the same fare again after the reload.
                    if (!alert) {
                        if (fareOptionDTO.isEnabled()) {

                            productNameLoading = travelCard.getTransactions().get(fareIndex).getProductName();
                            // An issued fare loads its pending product id and settings in
                            // LOAD_CARD mode. A fare that is not issued restores with null product
                            // data in RESTORE mode. Both pass the pending load's pick transaction
                            // id.
                            scanToLoad(productNameLoading,
                                    travelCard.getTransactions().get(fareIndex).isIssued() ? travelCard.getTransactions().get(fareIndex).getPendingLoad().getProductId(): null,
                                    travelCard.getTransactions().get(fareIndex).isIssued() ? travelCard.getTransactions().get(fareIndex).getPendingLoad().getProdSettings() : null,
                                    travelCard.getTransactions().get(fareIndex).getPendingLoad().getPickTransactionId(),
                                    travelCard.getTransactions().get(fareIndex).isIssued() ? WorkingModes_ENUM.LOAD_CARD : WorkingModes_ENUM.RESTORE);

                        }
                    } else if (fareOptionDTO.isEnabled())
                        SystemsUtils.openLayoutError(this, getWindow(), getLayoutInflater(),
                                alert ? errors.get(0) : errors.get(savedIs[0]));
                    break;

                // Cancel calls the inherited cancelFare when enabled. onCancelFareCompleted then
                // refreshes the card.
                case CANCEL_REFUND:
                    if (fareOptionDTO.isEnabled())
                        cancelFare();
                    break;
            }
        });
        faresOptionsRV = findViewById(R.id.faresOptionsRV);
        // Two columns hold save and recharge side by side. checkFare drops the span to 1 when
        // recharge is removed for a mobility plan fare, so save fills the row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2, LinearLayoutManager.VERTICAL, false);
        faresOptionsRV.setLayoutManager(gridLayoutManager);
        faresOptionsRV.setAdapter(optionsAdapter);

        // set data to view
        checkCardLayout();

        // The center-zoom manager and LinearSnapHelper settle one fare at the center after each
        // fling. The snap listener reports that position.
        faresRV.setLayoutManager(new CenterZoomLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(faresRV);
        // Spacing values are dp converted to pixels. The third value is 8dp when there is more
        // than one fare and 16dp for a single fare. It is computed once here, so later changes in
        // fare count keep the first value.
        itemDecoration = new EqualSpacingItemDecoration((int) Utils.convertDpToPixel(16),
                (int) Utils.convertDpToPixel(43), (int) Utils.convertDpToPixel(travelCard.getTransactions().size() > 1 ? 8 : 16), 0);
        faresRV.addItemDecoration(itemDecoration);

        //setup fares list
        setFaresAdapter();

        // set snap helper listeners
        SnapOnScrollListener scrollListener = new SnapOnScrollListener(snapHelper,
                SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL, this::onFareSnap);
        // Each new snapped position goes to onFareSnap, which moves the tab indicator without
        // triggering another scroll and then refreshes the options.
        faresRV.addOnScrollListener(scrollListener);

        //set tab selectable
        setupTabIcons();

        // Selects the first fare whose product name, or whose pending load's product name, matches
        // the requested name, ignoring case. The select is posted so it runs after faresRV is laid
        // out, and showProductName is cleared so the request is applied only once.
        if (showProductName != null)
            for (int i = 0; i < travelCard.getTransactions().size(); i++)
                if (travelCard.getTransactions().get(i).getProductName().equalsIgnoreCase(showProductName) ||
                        (travelCard.getTransactions().get(i).getPendingLoad() != null &&
                                travelCard.getTransactions().get(i).getPendingLoad().getProductName() != null &&
                                travelCard.getTransactions().get(i).getPendingLoad().getProductName().equalsIgnoreCase(showProductName))) {
                    final int index = i;
                    faresRV.post(() -> tabLayout.getTabAt(index).select());
                    showProductName = null;
                    break;
                }

        addNewFareTV = findViewById(R.id.addNewFareTV);
        addNewFareTV.setOnClickListener(addFareListener);

        addFareTV = findViewById(R.id.addFareTV);
        addFareTV.setOnClickListener(addFareListener);

        LinearLayout purchaseLayout = findViewById(R.id.purchaseLayout);
        // Purchase history receives the fares, available products, the card and any errors.
        // fareNameCanceled is passed and then cleared, so a cancelled pending load is reported
        // only on the next opening.
        purchaseLayout.setOnClickListener(v -> {
            Intent intent = new Intent(this, PurchaseHistoryActivity.class);
            intent.putExtra("passFares", historyPassFares);
            intent.putExtra("availablePassFares", products);
            intent.putExtra("travelCard", travelCard);
            if (errors != null) intent.putExtra("error", errors);
            if (fareNameCanceled != null) intent.putExtra("fareCanceled", fareNameCanceled);
            startActivityForResult(intent, PURCHASE_HISTORY_CODE);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            fareNameCanceled = null;
        });

        //load faqs url
        if (travelCard.getFaqUrl() != null)
            findViewById(R.id.faqsLayout).setOnClickListener(v -> Utils.openUrl(travelCard.getFaqUrl(), -1, this));
        else
            findViewById(R.id.faqsLayout).setVisibility(View.GONE);

        //load operators urls if available
        if (travelCard.getOperators() != null && travelCard.getOperators().size() > 0 &&
                travelCard.getOperators().get(0).getURL() != null)
            findViewById(R.id.operatorsLayout).setOnClickListener(v -> {
                // Only the first operator goes into the list. With that single entry, a tap opens
                // its URL directly instead of the operators screen.
                Intent operatorsIntent = new Intent(this, OperatorsInfoActivity.class);
                ArrayList<Operator_DTO> operators = new ArrayList<>();
                operators.add(travelCard.getOperators().get(0));
                operatorsIntent.putExtra("origin", "travelCard");
                operatorsIntent.putExtra("operators", operators);

                if (operators.size() > 1) {
                    startActivity(operatorsIntent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else
                    Utils.openUrl(operators.get(0).getURL(), -1, this);
            });
        else
            findViewById(R.id.operatorsLayout).setVisibility(View.GONE);

        // Removal asks for confirmation first. Only the positive button calls removeTravelCards,
        // and cancel leaves the card untouched.
        findViewById(R.id.removeCardTV).setOnClickListener(v -> {
            DialogUtils.DefaultDialogListener listener =
                    new DialogUtils.DefaultDialogListener() {
                        @Override
                        public void onPositiveClick() {
                            removeTravelCards(travelCard, TravelCardActivity.this);
                        }

                        @Override
                        public void onNegativeClick() {
                            // nothing to do here
                        }
                    };

            DialogUtils.showDefaultDangerDialog(this, getLayoutInflater(), listener, getString(R.string.remove_card),
                    getString(R.string.remove_card_dialog_msg), getString(R.string.remove), getString(R.string.cancel),
                    false, false);
        });

        // The plan options sheet gets the card's mobility plan. Its choices return through the
        // listener methods, such as chooseCard and revokePlan.
        findViewById(R.id.companyPlanTV).setOnClickListener(v ->
                MobilityPlanOptionsBottomSheetDialog.newInstance(travelCard.getMobilityPlan())
                        .show(getSupportFragmentManager(), "MobilityPlan"));

        // Posting defers the layout check until after the current layout pass, once the views
        // found above are measured and the tabs exist.
        faresOptionsRV.post(this::checkFaresLayout);


        NestedScrollView scrollView = findViewById(R.id.scrollView);
        ConstraintLayout headerLayout = findViewById(R.id.headerLayout);
        int updateBtnHeight = (int) Utils.convertDpToPixel(60);
        // Recolours the status bar, toolbar, back arrow and update button as the user scrolls. The
        // transparent look holds over the header, and an opaque light bar appears once the header
        // has nearly scrolled off.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            TypedValue typedValue = new TypedValue();
            // Resolving actionBarSize only gates the block; typedValue is not read afterwards.
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                // The switch happens 60dp before the header's bottom edge. For example, with the
                // header bottom at 900px and density 3, 60dp is 180px, so the bar changes at
                // scrollY of 720 or more.
                int offsetTriggered = headerLayout.getBottom() - updateBtnHeight;
                Window window = getWindow();
                View decorView = window.getDecorView();

                if (scrollView.getScrollY() >= offsetTriggered) {
                    int statusBarColor = window.getStatusBarColor();
                    int newStatusBarColor = ContextCompat.getColor(this, R.color.basic_100);

                    // Comparing against the current status bar colour keeps the views from being
                    // restyled on every scroll event. Styling happens only when crossing the
                    // threshold.
                    if (statusBarColor != newStatusBarColor) {
                        // The light status bar flag gives dark status icons on the light bar. The
                        // update icon is re-tinted to the default text colour so it stays visible
                        // on the outline button.
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                        window.setStatusBarColor(newStatusBarColor);
                        findViewById(R.id.appBarLayout).setBackgroundResource(R.color.basic_100);
                        toolbar.setBackgroundResource(R.color.basic_100);
                        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_left_arrow);
                        updateTV.setTextColor(ContextCompat.getColor(this, R.color.text_color_default));
                        updateTV.setBackgroundResource(R.drawable.shape_outline_button_hover_eva);
                        Drawable topDrawable = ContextCompat.getDrawable(this, R.drawable.ic_update_white);
                        topDrawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.text_color_default),
                                PorterDuff.Mode.SRC_IN));
                        updateTV.setCompoundDrawablesWithIntrinsicBounds(topDrawable, null, null, null);
                    }
                } else {
                    int statusBarColor = window.getStatusBarColor();
                    int newStatusBarColor = ContextCompat.getColor(this, R.color.transparentColor);
                    // Below the threshold the light-status flag is dropped, and the transparent
                    // bar, white arrow and white update button come back.
                    if (statusBarColor != newStatusBarColor) {
                        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                        window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparentColor));
                        findViewById(R.id.appBarLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.transparentColor));
                        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.transparentColor));
                        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_left_arrow_white);
                        updateTV.setTextColor(ContextCompat.getColor(this, R.color.basic_100));
                        updateTV.setBackgroundResource(R.drawable.shape_outline_filled_transp_basic_white_8);
                        Drawable topDrawable = ContextCompat.getDrawable(this, R.drawable.ic_update_white);
                        topDrawable.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(this, R.color.basic_100),
                                PorterDuff.Mode.SRC_IN));
                        updateTV.setCompoundDrawablesWithIntrinsicBounds(topDrawable, null, null, null);
                    }

                }
            }

        });

        headerLayout.post(() -> {
            ImageView header = findViewById(R.id.backgroundIV);
            ViewGroup.LayoutParams layoutParams = header.getLayoutParams();
            // Stretches the background image to cover the header, toolbar and status bar together.
            // It is posted because heights are only known after layout.
            layoutParams.height = headerLayout.getHeight() + toolbar.getHeight() + getResources().getDimensionPixelSize(R.dimen.status_bar_height);
            header.setLayoutParams(layoutParams);
        });


        //toast layout
        toast = findViewById(R.id.toastLayout);
        // Must run after toast is assigned, because the behaviour is attached to that view's
        // layout params.
        implementSwipeDismiss();
    }


    /**
     * Static, so it needs only the card and a context. Sends the card's scannable pass id and
     * serial number to the remove endpoint. On success it clears local storage and notifications
     * and closes the wallet screen.
     */
    public static void removeTravelCards(Pass_DTO travelCard, Context context) {
        JSONObject param = new JSONObject();
        try {
            param.put("scannablePassId", travelCard.getScannablePassId());
            param.put("serialNumber", travelCard.getSerialNumber());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RESTListener restListener = new RESTListener() {
            @Override
            public void onResponse(WSResponse response) {
                Log.d(TAG, "SUCCESS ON " + response.getRestCall() + " CALL");

                try {
                    // Only a response carrying code "000" counts as success. Any other code, or a
                    // missing code, shows the default error dialog, and a JSON failure is only
                    // printed.
                    if (response.getResponse().has("code") && response.getResponse().getString("code").equals("000")) {
                        FirebaseAnalytics.getInstance(context).logEvent("travelCard_removedFromWallet", new Bundle());
                        //remove card from sharedPreferences
                        TravelCardsPersistence_DAL.removeTravelCard(context.
                                getSharedPreferences(TravelCardsPersistence_DAL.TRAVEL_CARDS_PREFS, Context.MODE_PRIVATE), travelCard);
                        TravelCardsUtils.removeCardNotifications(context,travelCard.getCardId());
                        TravelCardsNotificationsUtils.removeCardNotifications(context,travelCard.getCardId());
                        // The activity returned by WalletActivity.getActivity_ for this context is
                        // finished with RESULT_OK and a slide-back animation.
                        WalletActivity.getActivity_(context).setResult(Activity.RESULT_OK);
                        WalletActivity.getActivity_(context).finish();
                        WalletActivity.getActivity_(context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    } else
                        DialogUtils.showDefaultErrorDialog(context,
                                WalletActivity.getActivity_(context).getLayoutInflater());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(String restCall, VolleyError error, String message, Exception exception) {
                DialogUtils.showDefaultErrorDialog(context, WalletActivity.getActivity_(context).getLayoutInflater());
            }

            @Override
            public void onListResponse(WSListResponse response) {
            }
        };

        //Make POST request to PLATFORM
        CommunicationUtils.makePostCallToPlatform(
                context,
                restListener,
                param,
                WSConstants.getInstance().getBFFUrl(context) + "/travelCards/remove",
                20000,
                0,
                String.valueOf(System.currentTimeMillis()));
    }


    /**
     * The cast requires the toast card to be a direct child of a CoordinatorLayout. Any-direction
     * swipes dismiss it.
     */
    private void implementSwipeDismiss() {
        //Swipe gesture
        SwipeDismissBehavior swipeDismissBehavior = new SwipeDismissBehavior();
        swipeDismissBehavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
        swipeDismissBehavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
            @Override
            public void onDismiss(View view) {
                // Hiding the card and removing the pending auto-hide keep the delayed runnable
                // from acting on an already dismissed toast.
                toast.setVisibility(View.GONE);
                toastHandler.removeCallbacks(toastRunnable);

            }

            @Override
            public void onDragStateChanged(int i) {
            }
        });
        // Now we tell the layoutParams of our view that a behavior has been implemented
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) toast.getLayoutParams();
        layoutParams.setBehavior(swipeDismissBehavior);

    }

    /**
     * Each call creates a new Handler and runnable that hide the toast after 10 seconds. The swipe
     * listener cancels through these same fields.
     */
    private void showToastNotification() {
        Utils.showView(toast);
        TextView textTV = findViewById(R.id.textTV);
        textTV.setTextColor(ContextCompat.getColor(this, R.color.text_color_hint));
        textTV.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(),
                R.mipmap.ic_check_green_eva, null), null, null, null);
        textTV.setText(getString(R.string.mobility_success_toast_msg));

        toastHandler = new Handler();
        toastRunnable = () -> Utils.hideView(toast);
        toastHandler.postDelayed(toastRunnable, 10000);
    }

    /**
     * Opens purchase history once, when the caller asked for it. The click is posted so it runs
     * after the current callback, and the flag is cleared so later history loads do not reopen the
     * screen.
     */
    @Override
    public void onGetCardHistory() {
        if (showPurchaseHistory) {
            LinearLayout purchaseLayout = findViewById(R.id.purchaseLayout);
            purchaseLayout.post(purchaseLayout::performClick);
            showPurchaseHistory = false;
        }
    }

    /**
     * After a refresh, fareIndex is moved to wherever the fare being loaded now sits. Suppose
     * productNameLoading is "A", fareIndex 2 now holds "B", and "A" is at 0; fareIndex becomes 0.
     * If fareIndex is past the end, the name search is skipped.
     */
    @Override
    public void onCardUpdated() {
        if (productNameLoading != null) {
            if (travelCard.getTransactions().size() > fareIndex &&
                    !travelCard.getTransactions().get(fareIndex).getProductName().equalsIgnoreCase(productNameLoading)) {
                for (int i = 0; i < travelCard.getTransactions().size(); i++)
                    if (travelCard.getTransactions().get(i).getProductName().equalsIgnoreCase(productNameLoading)) {
                        fareIndex = i;
                        break;
                    }
            }
            productNameLoading = null;
        }

        checkCardLayout();

        // Clamps the cursor to the new list. With 3 fares and fareIndex 5 it becomes 2, and with
        // zero or one fare it becomes 0. This must happen before setupTabIcons selects the tab at
        // fareIndex.
        if (travelCard.getTransactions() != null && travelCard.getTransactions().size() > 1) {
            if (fareIndex > travelCard.getTransactions().size() - 1)
                fareIndex = travelCard.getTransactions().size() - 1;
        } else
            fareIndex = 0;

        ((TravelCardFaresAdapter) faresRV.getAdapter()).changeDataSet(travelCard.getTransactions());
        // Tabs are rebuilt to match the new fare count, and fareIndex is reselected.
        setupTabIcons();

        faresOptionsRV.post(this::checkFaresLayout);
        //gets products again
        if (updateProductsListener != null)
            showLoading(true);

        // Both lists are reloaded after every card update. The loading overlay shows only while an
        // updateProductsListener waits, and onGetProducts hides it.
        getProducts();
        getCardHistory();

    }

    @Override
    public void onGetProducts() {
        // The waiting listener, armed by the add-fare scan, runs once and is then cleared. This
        // way the new fare sheet opens only for the scan that requested it.
        if (updateProductsListener != null) {
            updateProductsListener.updatedProducts();
            showLoading(false);
        }
        updateProductsListener = null;

        faresOptionsRV.post(this::checkFaresLayout);
    }

    @Override
    public void showLoading(boolean loading) {
        loadingLayout.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getFareIndex() {
        // Lets the superclass read and move the shared fare cursor that checkFare and the tab
        // strip also use.
        return fareIndex;
    }

    @Override
    public void setFareIndex(int fareIndex) {
        this.fareIndex = fareIndex;
    }

    @Override
    public void onStartLoadFare() {
        // A load has started, so the fare cards, tabs and options are redrawn to show the
        // in-progress state.
        faresRV.getAdapter().notifyDataSetChanged();
        setupTabIcons();
        faresOptionsRV.post(this::checkFaresLayout);
    }

    @Override
    public void onLoadFareCompleted() {
        faresOptionsRV.post(this::checkFaresLayout);
        updateCard();
    }

    @Override
    public void onCancelFareCompleted() {
        updateCard();
    }

    @Override
    public void onChangeFareCompleted() {
        updateCard();
    }

    @Override
    public void onCancelPendingLoad(String fareName) {
        // Stored so the next purchase history opening can be told which pending load was
        // cancelled.
        fareNameCanceled = fareName;
        updateCard();
    }

    @Override
    public void onLoadFareFail() {
        updateCard();
    }

    @Override
    public void showChangeFare(String cardLoadId) {
        // Opens the change-fare sheet for the given card load id.
        ChangeFareBottomSheetDialog.newInstance(cardLoadId)
                .show(getSupportFragmentManager(), "ChangeFareBottomSheet");
    }


    /**
     * The item click scrolls to the tapped fare and refreshes its options. The upgrade action uses
     * the cardLoadId of the fare at fareIndex. The balance action recharges the fare at fareIndex
     * unless alert suspends everything, in which case the first error layout opens.
     */
    private void setFaresAdapter() {
        TravelCardFaresAdapter fareAdapter = new TravelCardFaresAdapter(i -> {
            faresRV.smoothScrollToPosition(i);
            checkFare(i);
        }, travelCard.getTransactions(), travelCard.getReadDate(),
                new TravelCardFaresAdapter.OptionListener() {
                    @Override
                    public void onUpgradeClick() {
                        showChangeConditions(travelCard.getTransactions().get(fareIndex).getCardLoadId());

                    }

                    @Override
                    public void onBalanceClick() {
                        if (!alert)
                            rechargeZapping(fareIndex, false);
                        else {
                            SystemsUtils.openLayoutError(TravelCardActivity.this, getWindow(), getLayoutInflater(), errors.get(0));
                        }
                    }
                });
        faresRV.setAdapter(fareAdapter);
    }

    /**
     * Listeners are removed while the tab is selected, so tabSelectedListener does not call
     * smoothScrollToPosition and fight the snap that just finished. The listener is restored
     * before the options refresh.
     */
    private void onFareSnap(int position) {
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.getTabAt(position).select();
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        checkFare(position);
    }


    /**
     * A tap on a tab refreshes the options for that fare and scrolls the list to it. onFareSnap
     * and setupTabIcons detach this listener while they select tabs themselves.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            checkFare(tab.getPosition());
            faresRV.smoothScrollToPosition(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };


    /**
     * Rebuilds one tab per fare. fareIndex must be below the fare count, because getTabAt returns
     * null past the end.
     */
    private void setupTabIcons() {
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();
        for (int i = 0; i < travelCard.getTransactions().size(); i++) {
            // TabLayout auto-selects the first tab added to an empty strip. The listener is
            // detached at that point, so no callback fires.
            tabLayout.addTab(tabLayout.newTab());
        }
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        // Selecting the tab at fareIndex with the listener attached runs checkFare and scrolls the
        // list, but only if that tab was not already selected.
        if (tabLayout.getTabCount() > 0)
            tabLayout.getTabAt(fareIndex).select();

        // Tab 0 is already selected by the automatic first pick, so selecting it again counts as a
        // reselect and would not refresh. It is therefore checked and scrolled explicitly. With a
        // single fare this is skipped, and checkFaresLayout calls checkFare instead.
        if (tabLayout.getTabCount() > 1 && fareIndex == 0) {
            checkFare(fareIndex);
            faresRV.smoothScrollToPosition(fareIndex);
        }

        // The tab strip is hidden for zero or one fare, since there is nothing to switch between.
        tabLayout.setVisibility(tabLayout.getTabCount() <= 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * Position of the fare in focus. The options grid, the snap list, the tabs and the superclass
     * through getFareIndex all read this value.
     */
    private int fareIndex = 0;


    /**
     * alert means every action is suspended. needToRefresh is set by the alarm receiver.
     * mIsStateAlreadySaved is true between onPause and onResume, which lets the receiver skip UI
     * work while the screen is paused.
     */
    private boolean alert = false,
            needToRefresh = false,
            mIsStateAlreadySaved = false,
            isAlarmsReceiverRegistered = false;


    private boolean recharge = false, newFare = false;
    /**
     * savedIs[0] is the index of the recharge_fare error and savedIs[1] the index of the new_fare
     * error. They default to 0 and are read only when the matching flag is set.
     */
    private int[] savedIs = new int[2];

    /**
     * An alarm marks the fare state as stale. It rechecks right away when the screen is in the
     * foreground; otherwise onResume does so.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: RECEIVING ALARM TO REFRESH EXPIRE TIME");
            needToRefresh = true;
            if (!mIsStateAlreadySaved)
                checkFare(fareIndex);
        }
    };

    /**
     * Shared by both add-fare buttons. Under a suspension it opens the first error (alert) or the
     * new_fare entry. Otherwise it scans the card and arms updateProductsListener, so the new fare
     * sheet opens when onGetProducts next runs with fresh products.
     */
    private View.OnClickListener addFareListener = v -> {
        if (alert || newFare) {
            Window win = getWindow();
            LayoutInflater inflater = getLayoutInflater();

            SystemsUtils.openLayoutError(this, win, inflater, !alert ? errors.get(savedIs[1]) : errors.get(0));
        } else
            scanToAction(scannedDto -> updateProductsListener = () -> NewFareBottomSheetDialog.newInstance()
                    .show(getSupportFragmentManager(), "NewFareBottomSheet"));
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Applies any refresh the alarm requested while the screen was paused, then marks the
        // state as live again.
        if (needToRefresh)
            checkFare(fareIndex);
        mIsStateAlreadySaved = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the state as saved, so alarmReceiver does not touch the views until onResume.
        mIsStateAlreadySaved = true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The registration flag keeps unregisterReceiver from being called for a receiver that was
        // never registered. It is cleared first so a repeated call cannot unregister twice.
        if (isAlarmsReceiverRegistered) {
            isAlarmsReceiverRegistered = false;
            unregisterReceiver(alarmReceiver);
        }
        cancelAlarm();
    }


    /**
     * Fills the card header. The profile row shows only for a non-empty profile name, and the plan
     * link and its separator show only when a mobility plan exists.
     */
    private void checkCardLayout() {
        // set data to view
        if (travelCard.getProfile() != null &&
                travelCard.getProfile().getName() != null &&
                !travelCard.getProfile().getName().equalsIgnoreCase("")) {
            passProfileTV.setText(travelCard.getProfile().getName());
            passProfileTV.setVisibility(View.VISIBLE);
        } else
            passProfileTV.setVisibility(View.GONE);

        passIdTV.setText(travelCard.getCardNumber());
        passPassengerTV.setText(travelCard.getHolder().getName());

        // The expiry formatter takes the card's own timezone, so the displayed date matches the
        // card rather than the device.
        if (travelCard.getExpireDate() != null && travelCard.getExpireDate().getTimezone() != null)
            getExpiralFormat().setTimeZone(TimeZone.getTimeZone(travelCard.getExpireDate().getTimezone()));

        findViewById(R.id.companyPlanTV).setVisibility(travelCard.getMobilityPlan() != null ? View.VISIBLE : View.GONE);
        findViewById(R.id.companyPlanSepView).setVisibility(travelCard.getMobilityPlan() != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Picks the fares area in priority order: no NFC hardware, then expired or disabled card, then
     * a pending save, then the normal list. In the normal case it ends by refreshing the options
     * for fareIndex.
     */
    private void checkFaresLayout() {
        //check of pending loads
        int pendingIndex = -1;
        LinearLayout emptyFaresLayout = findViewById(R.id.emptyFaresLayout);
        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without an NFC adapter the card cannot be read, so every fare control is hidden and the
        // no-NFC message is shown instead.
        if(mAdapter==null){
            LinearLayout noNFCLayout = findViewById(R.id.noNfcLayout);
            noNFCLayout.setVisibility(View.VISIBLE);
            faresRV.setVisibility(View.GONE);
            addNewFareTV.setVisibility(View.GONE);
            faresOptionsRV.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            findViewById(R.id.faresTV).setVisibility(View.GONE);
        }
        else {
            // A card counts as unusable when its timezone-aware expiry is before now, or when it
            // is blacklisted. Both cases share the expired layout.
            if ((travelCard.getExpireDate() != null && travelCard.getExpireDate().getDateWithTz() != null &&
                    travelCard.getExpireDate().getDateWithTz().before(new Date())) || travelCard.isBlacklisted()) {
                internalLabel.setVisibility(true);

                findViewById(R.id.renewalLayout).setVisibility(View.INVISIBLE);
                faresRV.setVisibility(View.GONE);
                addNewFareTV.setVisibility(View.GONE);
                faresOptionsRV.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                findViewById(R.id.faresTV).setVisibility(View.GONE);

                findViewById(R.id.cardExpiredLayout).setVisibility(View.VISIBLE);

                // Expiry takes precedence over blacklisting for the button. An expired card links
                // to its renewal URL, or to the fallback URL string when the card has none.
                if (travelCard.getExpireDate() != null && travelCard.getExpireDate().getDateWithTz() != null &&
                        travelCard.getExpireDate().getDateWithTz().before(new Date()))

                    findViewById(R.id.moreInfoTV).setOnClickListener(view ->
                            Utils.openUrl(travelCard.getRenewCardUrl() != null ? travelCard.getRenewCardUrl()
                                    : getString(R.string.lisboa_viva_url), -1, this));
                else if (travelCard.isBlacklisted()) {
                    ((TextView) findViewById(R.id.cardIssueTitle)).setText(R.string.card_details_disabled_title);

                    // The highlighted key must appear in the message, or endIndex runs past the
                    // text. For example, with message "Tap here now" and key "here", the part
                    // before is "Tap ", so the span covers 4 to 8.
                    String parsedMsg = getString(R.string.card_details_disabled_msg);
                    String highlightKey = getString(R.string.card_details_disabled_key);

                    SpannableStringBuilder builder = new SpannableStringBuilder(parsedMsg);
                    String[] splitBySymbol = parsedMsg.split(highlightKey);
                    int startIndex = splitBySymbol[0].length();
                    int endIndex = splitBySymbol[0].length() + highlightKey.length();
                    ((TextView) findViewById(R.id.cardIssueMsg)).setTextColor(ContextCompat.getColor(this, R.color.basic_700));
                    builder.setSpan(new TextAppearanceSpan(this, R.style.text_font_s1_subtitle), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.info_500_default)), startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                    ((TextView) findViewById(R.id.cardIssueMsg)).setText(builder);

                    internalLabel.setText(R.string.card_disabled);
                    ((TextView) findViewById(R.id.moreInfoTV)).setAllCaps(true);
                    ((TextView) findViewById(R.id.moreInfoTV)).setText(R.string.update_card);

                    // The update button resets scanToActionListener to a no-op before calling the
                    // inherited onPositiveClick, so an earlier follow-up action cannot run after
                    // this scan.
                    findViewById(R.id.moreInfoTV).setOnClickListener(view -> {
                        scanToActionListener = scannedDto -> {
                        };

                        onPositiveClick();
                    });
                }



            } else {

                if (travelCard.getExpireDate() != null && travelCard.getExpireDate().getDateWithTz() != null) {
                    // Whole days until expiry, truncated toward zero, so 29.9 days gives 29. At 30
                    // days or fewer the text turns red and uses the plural expire-in string; for
                    // example, 45 days shows the formatted date in white.
                    long diff = TimeUnit.DAYS.convert(travelCard.getExpireDate().getDateWithTz().getTime() - System.currentTimeMillis(),
                            TimeUnit.MILLISECONDS);
                    if (diff <= 30) {
                        renewalTV.setTextColor(ContextCompat.getColor(this, R.color.danger_200));
                        renewalTV.setText(getResources().getQuantityString(R.plurals.card_expire_in, (int) diff, (int) diff));
                    } else {
                        renewalTV.setTextColor(ContextCompat.getColor(this, R.color.basic_100));
                        renewalTV.setText(getExpiralFormat().format(travelCard.getExpireDate().getDateWithTz()));
                    }
                } else
                    renewalTV.setText("");

                internalLabel.setVisibility(false);

                findViewById(R.id.renewalLayout).setVisibility(View.VISIBLE);
                findViewById(R.id.cardExpiredLayout).setVisibility(View.GONE);

                // The first fare that is not issued but already has a cardLoadId is treated as a
                // save left unfinished. Only that first match is used.
                if (travelCard.getTransactions() != null && travelCard.getTransactions().size() > 0)
                    for (int i = 0; i < travelCard.getTransactions().size(); i++)
                        if (!travelCard.getTransactions().get(i).isIssued() && travelCard.getTransactions().get(i).getCardLoadId() != null) {
                            pendingIndex = i;
                            break;
                        }

                //check if card has fares
                if (travelCard.getTransactions() != null && travelCard.getTransactions().size() > 0) {
                    faresRV.setVisibility(View.VISIBLE);
                    addNewFareTV.setVisibility(View.VISIBLE);
                    faresOptionsRV.setVisibility(View.VISIBLE);
                    findViewById(R.id.faresTV).setVisibility(View.VISIBLE);
                    emptyFaresLayout.setVisibility(View.GONE);

                } else {
                    faresRV.setVisibility(View.GONE);
                    addNewFareTV.setVisibility(View.GONE);
                    faresOptionsRV.setVisibility(View.GONE);
                    findViewById(R.id.faresTV).setVisibility(View.GONE);
                    emptyFaresLayout.setVisibility(View.VISIBLE);
                }


                LinearLayout cardActionNeededLayout = findViewById(R.id.cardActionNeededLayout);
                TextView cardActionTitleTV = findViewById(R.id.cardActionTitleTV);
                CardView cardActionCV = findViewById(R.id.cardActionCV);

                // While a save is pending, fareIndex points at it, and the list, tabs and options
                // are hidden. Adding, updating and purchase history are disabled, so the user must
                // finish the save through the action card.
                if (pendingIndex != -1) {
                    fareIndex = pendingIndex;

                    //set pending fare layout
                    faresRV.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.GONE);
                    faresOptionsRV.setVisibility(View.GONE);

                    addNewFareTV.setEnabled(false);
                    findViewById(R.id.updateTV).setEnabled(false);
                    findViewById(R.id.purchaseLayout).setEnabled(false);
                    ((TextView) findViewById(R.id.purchaseTV)).setTextColor(ContextCompat.getColor(this,
                            R.color.text_color_disabled));

                    cardActionNeededLayout.setVisibility(View.VISIBLE);

                    cardActionTitleTV.setText(String.format(getString(R.string.complete_save_fare_title),
                            travelCard.getTransactions().get(pendingIndex).getProductName()));

                    final int pendingFareIndex = pendingIndex;
                    // Finishing the save restores the fare in RESTORE mode with its pick
                    // transaction id. productNameLoading lets onCardUpdated find it again
                    // afterwards.
                    cardActionCV.setOnClickListener(v -> {
                        productNameLoading = travelCard.getTransactions().get(pendingFareIndex).getProductName();
                        scanToLoad(productNameLoading, null, null,travelCard.getTransactions().get(pendingFareIndex).getPickTransactionId(),
                                WorkingModes_ENUM.RESTORE);
                    });

                } else {
                    // Without a pending save the controls are re-enabled, and the options are
                    // refreshed for fareIndex.
                    tabLayout.setVisibility(tabLayout.getTabCount() <= 1 ? View.GONE : View.VISIBLE);
                    addNewFareTV.setEnabled(true);
                    findViewById(R.id.updateTV).setEnabled(true);
                    findViewById(R.id.purchaseLayout).setEnabled(true);
                    ((TextView) findViewById(R.id.purchaseTV)).setTextColor(ContextCompat.getColor(this,
                            R.color.basic_800));
                    cardActionNeededLayout.setVisibility(View.GONE);
                    checkFare(fareIndex);
                }
            }
        }

    }



    /**
     * Moves the cursor to position and reconfigures the save and recharge options for that fare.
     * position must be a valid index into the fares.
     */
    private void checkFare(int position) {

        fareIndex = position;

        if (travelCard.getTransactions() != null &&
                travelCard.getTransactions().size() > 0) {

            Pass_DTO.Transaction_DTO transaction = travelCard.getTransactions().get(position);

            // if it has mobility plan, remove the recharge option
            if (transaction.getMobilityPlan() != null) {
                if (travelCardFareOptionList.size() > 1) {
                    travelCardFareOptionList.remove(1);
                    ((GridLayoutManager) faresOptionsRV.getLayoutManager()).setSpanCount(1);
                }
            } else {
                if (travelCardFareOptionList.size() == 1) {
                    travelCardFareOptionList.add(new TravelCardFareOption_DTO(TravelCardFareOption_DTO.Option.RECHARGE, true));
                    ((GridLayoutManager) faresOptionsRV.getLayoutManager()).setSpanCount(2);
                }
            }


            TravelCardsState_DTO.TravelCardFareState state = TravelCardsUtils.getCardFareStateType(transaction);

            // A fare that has both a pending load and a cardLoadId hides the options grid, since
            // the pending-save card handles it.
            if (transaction.getPendingLoad() != null && transaction.getCardLoadId() != null) {
                faresOptionsRV.setVisibility(View.GONE);
            } else {
                faresOptionsRV.setVisibility(View.VISIBLE);
                // Outside the pending states, save is disabled. Recharge is enabled for expiring
                // or expired fares, and for OK fares only when on the card with no expiry date.
                // Fares with no product id, or matching the literal name, cannot recharge.
                if (state != TravelCardsState_DTO.TravelCardFareState.PENDING && state != TravelCardsState_DTO.TravelCardFareState.PENDING_MOBILITY) {
                    travelCardFareOptionList.get(0).setEnabled(false);

                    if (transaction.getMobilityPlan() == null) {

                        // The second slot is forced back to RECHARGE, so its type matches what the
                        // click handler expects at that position.
                        if (travelCardFareOptionList.get(1).getOption() != TravelCardFareOption_DTO.Option.RECHARGE)
                            travelCardFareOptionList.get(1).setOption(TravelCardFareOption_DTO.Option.RECHARGE);

                        if (transaction.getProductId() != null && !transaction.getProductName().equalsIgnoreCase("Zapping")) {
                            switch (state) {
                                case EXPIRING:
                                case EXPIRED:
                                    travelCardFareOptionList.get(1).setEnabled(true);
                                    break;
                                case OK:
                                    travelCardFareOptionList.get(1).setEnabled(transaction.isTransactionInCard() && transaction.getExpireDate() == null);
                                    break;
                                default:
                                    travelCardFareOptionList.get(1).setEnabled(false);
                                    break;
                            }
                        } else
                            travelCardFareOptionList.get(1).setEnabled(false);
                    }

                } else {
                    // Pending fares can be saved but not recharged. Mobility plan fares have no
                    // recharge slot, so the second entry is left alone.
                    travelCardFareOptionList.get(0).setEnabled(true);
                    if (transaction.getMobilityPlan() == null)
                        travelCardFareOptionList.get(1).setEnabled(false);
                }
            }

            // Pushes the enabled states and the added or removed option to the grid in one
            // refresh.
            optionsAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Schedules a wake-up broadcast at a wall-clock time in milliseconds. It uses the same request
     * code and receiver as cancelAlarm so that the cancel can find it.
     */
    private void setPendingTransactionAlarm(long runningTime) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmRefreshIntent = Utils.createPendingIntentGetBroadCast(this, 0,
                new Intent(this, HomeBottomSheetFragment.AlarmUpdatePendingTransactionReceiver.class), 0);

        alarmManager.set(AlarmManager.RTC_WAKEUP, runningTime, alarmRefreshIntent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Purchase history triggers a refresh only when it reports a change. A returned product
        // name is kept so onCardUpdated can refocus that fare.
        if (requestCode == PURCHASE_HISTORY_CODE) {
            if (data != null && data.getBooleanExtra("updated", false)) {
                if (data.hasExtra("productName"))
                    productNameLoading = data.getStringExtra("productName");
                updateCard();
            }
        } else if (requestCode == 121) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getExtras() != null) {

                    // The mode extra must name a WorkingModes_ENUM constant, or valueOf throws.
                    // The final flag is true exactly when product settings came back.
                    upgradeFare(data.getExtras().getString("cardLoadId"),
                            data.getStringExtra("productName"),
                            data.getStringExtra("productId"),
                            data.getParcelableExtra("prodSettings"),
                            WorkingModes_ENUM.valueOf(data.getStringExtra("mode")),
                            data.getParcelableExtra("prodSettings") != null);

                }
            }
        } else if (requestCode == REVOKE_MOBILITY_CODE) {
            // After a revoke, the card is refreshed behind the loading overlay with a no-op
            // follow-up action.
            if (resultCode == RESULT_OK) {
                loadingLayout.setVisibility(View.VISIBLE);
                scanToActionListener = scannedDto -> {
                };

                updateCard();
            }
        } else if (requestCode == CHOOSE_MOBILITY_CARD_CODE) {
            if (resultCode == RESULT_OK) {
                // The card picker returns either a request to scan a physical card, marked by the
                // "scanPass" action, or a choice from the existing passes.
                if (data != null && data.getAction() != null && data.getAction().equalsIgnoreCase("scanPass"))
                    scanPassForMobility();

                else
                    showPasses();
            }

        } else if (requestCode == CHANGE_CARD_CODE) {
            // A confirmed card change refreshes the card and arms the success toast. Backing out
            // returns to the card picker.
            if (resultCode == RESULT_OK) {
                loadingLayout.setVisibility(View.VISIBLE);
                scanToActionListener = scannedDto -> showToastNotification();

                updateCard();
            } else
                chooseCard();
        } else if (requestCode == TURN_NFC_CODE) {
            // Once NFC has been turned on, the scan for the mobility card continues.
            if (resultCode == RESULT_OK) {
                scanPassForMobility();
            }
        } else if (requestCode == SCAN_PASS_CODE) {
            if (resultCode == RESULT_OK) {
                loadingLayout.setVisibility(View.VISIBLE);
                // A scanned card with a different serial number moves the mobility plan to it. The
                // same card just refreshes. Backing out of the scan returns to the card picker.
                String cardSerialNumber = data.getStringExtra("cardSerialNumber");
                if (!cardSerialNumber.equalsIgnoreCase(travelCard.getSerialNumber()))
                    changeCardAction(cardSerialNumber);
                else
                    scanToActionListener = scannedDto -> {
                    };

                updateCard();
            } else
                chooseCard();
        }
    }

    /**
     * Asks the server to move the mobility plan from this card's serial to the scanned one. It
     * does nothing for a null serial.
     */
    private void changeCardAction(String cardSerialNumber) {
        if (cardSerialNumber != null) {

            JSONObject param = new JSONObject();
            try {
                param.put("previousCardSerialNumber", travelCard.getSerialNumber());
                param.put("newCardSerialNumber", cardSerialNumber);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            loadingLayout.setVisibility(View.VISIBLE);

            RESTListener restListener = new RESTListener() {
                @Override
                public void onResponse(WSResponse response) {
                    try {
                        // Success requires a "status" of "ok", ignoring case. It starts the
                        // background invitations job, arms the success toast for the next scan
                        // follow-up, and refreshes the card. Every failure path hides the overlay
                        // and shows the default error dialog.
                        if (response.getResponse().has("status") &
                                response.getResponse().getString("status").equalsIgnoreCase("ok")) {

                            BackgroundUtils.startInvitationsJob(TravelCardActivity.this);

                            scanToActionListener = scannedDto -> showToastNotification();

                            updateCard();
                        } else {
                            loadingLayout.setVisibility(View.GONE);
                            DialogUtils.showDefaultErrorDialog(TravelCardActivity.this, getLayoutInflater());
                        }
                    } catch (JSONException e) {
                        loadingLayout.setVisibility(View.GONE);
                        e.printStackTrace();
                        DialogUtils.showDefaultErrorDialog(TravelCardActivity.this, getLayoutInflater());
                    }

                }

                @Override
                public void onError(String restCall, VolleyError error, String message, Exception exception) {
                    loadingLayout.setVisibility(View.GONE);
                    DialogUtils.showDefaultErrorDialog(TravelCardActivity.this, getLayoutInflater());
                }

                @Override
                public void onListResponse(WSListResponse response) {
                }
            };

            //Make POST request to PLATFORM
            CommunicationUtils.makePostCallToPlatform(
                    this,
                    restListener,
                    param,
                    WSConstants.getInstance().getBelnolorUrl(this) + "/passes/mobilityPlan/user/changeCard",
                    5000,
                    0,
                    String.valueOf(System.currentTimeMillis()));


        }

    }


    /**
     * Routes by NFC state. Devices without NFC get the not-supported screen; NFC that is switched
     * off goes to the turn-on screen, which returns through TURN_NFC_CODE; otherwise the card is
     * read for the mobility change and returns through SCAN_PASS_CODE.
     */
    private void scanPassForMobility() {
        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mAdapter != null) {
            if (!NfcAdapter.getDefaultAdapter(this).isEnabled()) {
                Intent turnNFcIntent = new Intent(this, TurnNFCActivity.class);
                turnNFcIntent.putExtra("scannablePassID", 1);
                turnNFcIntent.putExtra("cardName", "Lisboa Viva");
                startActivityForResult(turnNFcIntent, TURN_NFC_CODE);
            } else {
                Intent intent = new Intent(this, ScanCardActivity.class);
                intent.putExtra("cardName", "Lisboa Viva");
                intent.putExtra("mode", WorkingModes_ENUM.READ_CARD.name());
                intent.putExtra("scannablePassID", 1);
                intent.setAction(ScanCardActivity.SCAN_CARD_FOR_MOBILITY_ACTION);
                startActivityForResult(intent, SCAN_PASS_CODE);
            }
        } else {
            Intent noNfcSupportIntent = new Intent(this, NFCNotSupportedActivity.class);
            startActivity(noNfcSupportIntent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
        }

    }

    /**
     * Lists the user's other passes for a plan change, passing this card's serial. The choice
     * returns through CHANGE_CARD_CODE.
     */
    private void showPasses() {
        Intent intent = new Intent(this, SelectCardActivity.class);
        intent.putExtra("cardSerialNumber", travelCard.getSerialNumber());
        intent.setAction(SelectCardActivity.CHANGE_CARD_ACTION);

        startActivityForResult(intent, CHANGE_CARD_CODE);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Both the up button and back finish with RESULT_OK and the same slide-back
                // animation.
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void chooseCard() {

        // The double-brace block builds an anonymous Intent subclass that fills the plan, the
        // current serial and the change-card action at construction. The result returns through
        // CHOOSE_MOBILITY_CARD_CODE.
        Intent intent = new Intent(this, OnBoardEnterpriseAddCardActivity.class) {{
            putExtra("company", travelCard.getMobilityPlan());
            putExtra("cardSerialNumber", travelCard.getSerialNumber());
            setAction(OnBoardEnterpriseAddCardActivity.CHANGE_CARD_ACTION);
        }};
        startActivityForResult(intent, CHOOSE_MOBILITY_CARD_CODE);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
    }

    @Override
    public void revokePlan() {
        // Passes only the card serial to the revoke screen. A confirmed revoke returns RESULT_OK
        // through REVOKE_MOBILITY_CODE.
        Intent intent = new Intent(this, RevokePlanActivity.class) {{
            putExtra("cardSerialNumber", travelCard.getSerialNumber());
        }};
        startActivityForResult(intent, REVOKE_MOBILITY_CODE);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_none);
    }
}
