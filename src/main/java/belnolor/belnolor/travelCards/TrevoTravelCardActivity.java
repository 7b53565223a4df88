/*
 * Shows one travel card: a header with the card number, holder and expiry, a horizontally snapping
 * carousel of its fares kept in step with a row of tabs, and a grid of fare options (QR code,
 * recharge) whose enabled state follows the selected fare. The selected fare lives in fareIndex,
 * and checkFare is the single place that updates it together with the option states; tab
 * selection, carousel snapping and fare clicks all route through it. Callbacks from the parent
 * activity (card updated, products loaded, fare load events) rebuild the tabs and recheck the
 * layout. A switch-to-digital flow stacks fragments in root_frame, and their result buttons unwind
 * that back stack.
 */
package belnolor.belnolor.travelCards;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import belnolor.belnolor.Errors;
import belnolor.belnolor.R;
import belnolor.belnolor.checkSystems.SystemsUtils;
import belnolor.belnolor.compoundViews.InternalLabel;
import belnolor.belnolor.home.navigation.GenericImageWithTwoBtnsFragment;
import belnolor.belnolor.home.navigation.TravelCardActivity;
import belnolor.belnolor.home.navigation.adapters.TravelCardFareOptionsAdapter;
import belnolor.belnolor.home.navigation.adapters.TravelCardFaresAdapter;
import belnolor.belnolor.home.navigation.dtos.TravelCardFareOption_DTO;
import belnolor.belnolor.home.routes.OperatorsInfoActivity;
import belnolor.belnolor.home.trip.TripsHelper;
import belnolor.belnolor.profile.dtos.Operator_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.TravelCardsState_DTO;
import belnolor.belnolor.travels.dto.QRCode_DTO;
import belnolor.belnolor.utils.CenterZoomLayoutManager;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.EqualSpacingItemDecoration;
import belnolor.belnolor.utils.SnapOnScrollListener;
import belnolor.belnolor.utils.Utils;

/**
 * Receives results from the progress, result and switch-to-digital fragments through the three
 * listener interfaces, and relies on the parent activity for travelCard, products, the recharge
 * helpers and the card refresh that calls back into onCardUpdated and onGetProducts.
 */
public class TrevoTravelCardActivity extends TravelCardActionsActivity implements ProgressHorizontalFragment.ProgressHorizontalListener, GenericImageWithTwoBtnsFragment.GenericImageWithTwoBtnListener, SwitchToDigitalFragment.SwitchToDigitalListener {


    /**
     * Logging TAG
     */
    private static final String TAG = "TrevoCardActivity";

    /**
     * Flag that indicates if the user has already went out of the screen
     */
    private boolean mIsStateAlreadySaved = false;
    /**
     * Option buttons shown in faresOptionsRV, always in this order: OPEN_QR_CODE first when it was
     * added in onCreate, then RECHARGE. checkFare and the click handler address entries by
     * position, so the order must not change.
     */
    private final List<TravelCardFareOption_DTO> travelCardFareOptionList = new ArrayList<>();
    private TravelCardFareOptionsAdapter optionsAdapter;

    private TextView passIdTV;
    private TextView renewalTV;
    private TextView passPassengerTV;
    private TextView addFareTV;
    private TextView addNewFareTV;
    private RecyclerView faresRV;
    private RecyclerView faresOptionsRV;
    /**
     * Spacing between fares. The third spacing value is fixed when the activity is created: 8 dp
     * when the card has more than one transaction, 16 dp otherwise.
     */
    private EqualSpacingItemDecoration itemDecoration;

    private LinearLayout loadingLayout;

    private String showProductName;

    /**
     * Position in travelCard.getTransactions() of the fare currently selected; it must stay below
     * the transaction count because tabs and transactions are read at this index.
     */
    private int fareIndex = 0;

    /**
     * flag to control when the selected fare needs to be checked again on resume
     */
    private boolean needToRefresh = false;

    /**
     * tabs, one per fare
     */
    private TabLayout tabLayout;
    private InternalLabel internalLabel;
    /**
     * Set in onCreate when an error suspends recharging; the matching error's position is kept in
     * savedIs[0].
     */
    private boolean recharge = false;
    /**
     * Set when the first error suspends all actions; in that case errors.get(0) is shown for every
     * blocked action.
     */
    private boolean alert = false;
    /**
     * Positions in errors of the recharge error (slot 0) and the new-fare error (slot 1). With
     * errors [A recharge_fare, B new_fare] this becomes {0, 1}; when several errors match, the
     * last one wins.
     */
    private final int[] savedIs = new int[2];
    /**
     * Set when an error suspends adding a new fare; the error at savedIs[1] is then shown instead
     * of the new-fare sheet.
     */
    private boolean newFare = false;

    /**
     * Errors passed in the "error" intent extra; null when the extra is absent, and then none of
     * the suspension flags are set.
     */
    private ArrayList<Errors> errors;
    private CardView toast;
    private Handler toastHandler;
    /**
     * Swipe-dismissing the toast removes this runnable from toastHandler, so a pending callback
     * does not act on a toast the user already dismissed.
     */
    private Runnable toastRunnable;

    /**
     * opens the new fare sheet, waiting for the products if they aren't loaded yet, or shows the suspension error
     */
    private View.OnClickListener addFareListener = view -> {
        // Adding a fare proceeds only when neither all actions nor new fares are suspended.
        if (!alert && !newFare) {
            if (products != null && !products.isEmpty()) {
                NewFareBottomSheetDialog.newInstance().show(getSupportFragmentManager(), "NewFareBottomSheet");
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
                // Products are not loaded yet: the loading overlay is shown and the sheet opening
                // is stored; onGetProducts runs it once, hides the overlay and clears it.
                updateProductsListener = () -> NewFareBottomSheetDialog.newInstance().show(getSupportFragmentManager(), "NewFareBottomSheet");
            }
        } else {
            SystemsUtils.openLayoutError(this, getWindow(), getLayoutInflater(), alert ? errors.get(0) : errors.get(savedIs[1]));
        }
    };

    /**
     * Card type value that marks a digital pass, compared against travelCard.getType().
     */
    public static final String DIGITAL="digital";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so this call has to stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // hide title on activity
        setContentView(R.layout.activity_travel_card_trevo);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The light status bar flag exists only from API 23, so older versions get the layout
        // flags alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
            getSupportActionBar().setTitle("");
        }

        if (getIntent().hasExtra("error"))
            errors = getIntent().getParcelableArrayListExtra("error");


        if (errors != null) {
            // A first error of "all" suspends everything and skips the per-action scan; otherwise
            // every error is checked for the recharge and new-fare suspensions.
            if (errors.get(0).getActionsSuspended().equals("all"))
                alert = true;
            else {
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

        }

        internalLabel = findViewById(R.id.internalLabel);
        internalLabel.setLabel(R.string.card_expired);
        tabLayout = findViewById(R.id.tabLayout);
        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        loadingLayout.setVisibility(View.GONE);
        loadingLayout.setClickable(true);

        passIdTV = findViewById(R.id.passIdTV);
        renewalTV = findViewById(R.id.renewalTV);
        passPassengerTV = findViewById(R.id.passPassengerTV);

        faresRV = findViewById(R.id.faresRV);

        // Since && binds tighter than ||, this reads as (pass id 4 and digital) or pass id 3; only
        // those cards get the QR option, placed at position 0.
        if (travelCard.getScannablePassId() == 4 && travelCard.getType().equals(DIGITAL) || travelCard.getScannablePassId() == 3) {
            travelCardFareOptionList.add(new TravelCardFareOption_DTO(TravelCardFareOption_DTO.Option.OPEN_QR_CODE, true));
        }

        // Recharge is always added, so the list holds one or two entries; the third argument
        // records whether recharging is suspended.
        travelCardFareOptionList.add(new TravelCardFareOption_DTO(TravelCardFareOption_DTO.Option.RECHARGE, true, alert || recharge));

        optionsAdapter = new TravelCardFareOptionsAdapter(travelCardFareOptionList, position -> {
            TravelCardFareOption_DTO option = travelCardFareOptionList.get(position);
            // The option always acts on the fare at fareIndex, so this depends on checkFare having
            // set it for the fare in view.
            Pass_DTO.Transaction_DTO clickedFare = travelCard.getTransactions().get(fareIndex);
            switch (option.getOption()) {

                case OPEN_QR_CODE:
                    if (option.isEnabled()) {
                        if (clickedFare.getQrCode() != null) {
                            List<QRCode_DTO> qrCodes = new ArrayList<>();
                            qrCodes.add(new QRCode_DTO(clickedFare.getQrCode(), BarcodeFormat.QR_CODE, null, null, -1, true));
                            new TripsHelper(this).createQRCodeDialog(qrCodes, Integer.parseInt(travelCard.getSerialNumber()), false, this, null).show();
                        } else
                            DialogUtils.showDefaultErrorDialog(this, getLayoutInflater());
                    }
                    break;

                case RECHARGE:
                    // While recharging is suspended, an enabled recharge button shows the relevant
                    // error instead of recharging.
                    if (alert || recharge) {
                        if (option.isEnabled())
                            SystemsUtils.openLayoutError(this, getWindow(), getLayoutInflater(), alert ? this.errors.get(0) : this.errors.get(savedIs[0]));
                    } else if (option.isEnabled() || option.isClickable()) {
                        // When the fare's product name resolves to an index, the transaction at
                        // that index is used and canRecharge decides between recharging and, for
                        // pass id 4, a dialog giving the day from which recharging opens. When the
                        // name does not resolve (-1), rechargeFare is called with false.
                        if (getProductNameIndex(clickedFare.getProductName())!=-1) {
                            clickedFare = travelCard.getTransactions().get(getProductNameIndex(clickedFare.getProductName()));
                            if (canRecharge(clickedFare))
                                rechargeFare(clickedFare.getProductId(), clickedFare.getProductName(), clickedFare.getRechargeDetails(),true);
                            else if (travelCard.getScannablePassId()==4){
                                DialogUtils.showSecondaryInfoDialog(this, getLayoutInflater(), new DialogUtils.PositiveDialogListener() {
                                            @Override
                                            public void onPositiveClick() {
                                            }
                                            public void onNegativeClick() {

                                            }
                                        }, getString(R.string.recharge_inactive_title), String.format(getString(R.string.recharge_inactive_msg_day),
                                        clickedFare.getRechargeDetails().getRechargeFromDay()),
                                        getString(R.string.ok), true,false);
                            }
                        }
                        else
                            rechargeFare(clickedFare.getProductId(), clickedFare.getProductName(), clickedFare.getRechargeDetails(),false);
                    }
                    break;
            }
        });

        faresOptionsRV = findViewById(R.id.faresOptionsRV);
        // Two columns when the card is pass id 3 or digital, one otherwise; a physical pass id 4
        // card has only the recharge option, so it fills one column.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, travelCard.getScannablePassId() == 3 || travelCard.getType().equals(DIGITAL) ? 2 : 1, RecyclerView.VERTICAL, false);


        faresOptionsRV.setLayoutManager(gridLayoutManager);
        faresOptionsRV.setAdapter(optionsAdapter);

        // update card info part
        checkCardLayout();

        // fares part
        RecyclerView.LayoutManager fareLayoutManager = new CenterZoomLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        faresRV.setLayoutManager(fareLayoutManager);
        SnapHelper helper = new LinearSnapHelper();
        helper.attachToRecyclerView(faresRV);

        itemDecoration = new EqualSpacingItemDecoration((int) Utils.convertDpToPixel(16), (int) Utils.convertDpToPixel(43), (int) Utils.convertDpToPixel((travelCard.getTransactions().size() > 1) ? 8 : 16), 0);
        faresRV.addItemDecoration(itemDecoration);
        setFaresAdapter();
        SnapOnScrollListener snapOnScrollListener = new SnapOnScrollListener(helper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL, this::onFareSnap);
        faresRV.addOnScrollListener(snapOnScrollListener);

        // Tabs are built after the fares adapter is attached because setupTabIcons may call
        // checkFare and scroll the carousel.
        setupTabIcons();

        // When a product name to show is set, the first fare whose product name or pending-load
        // product name matches it, ignoring case, is selected, and the name is cleared so this
        // happens once.
        if (showProductName != null) {

            for (int i = 0; i < travelCard.getTransactions().size(); i++) {
                if (travelCard.getTransactions().get(i).getProductName().equalsIgnoreCase(showProductName) || (travelCard.getTransactions().get(i).getPendingLoad() != null && travelCard.getTransactions().get(i).getPendingLoad().getProductName() != null && travelCard.getTransactions().get(i).getPendingLoad().getProductName().equalsIgnoreCase(showProductName))) {
                    final int pos = i;
                    // Posted so the selection runs after layout; selecting the tab fires
                    // tabSelectedListener, which calls checkFare and scrolls to that fare.
                    faresRV.post(() -> tabLayout.getTabAt(pos).select());
                    showProductName = null;
                    break;
                }
            }
        }
        addNewFareTV = findViewById(R.id.addNewFareTV);
        addNewFareTV.setOnClickListener(addFareListener);

        addFareTV = findViewById(R.id.addFareTV);
        addFareTV.setOnClickListener(addFareListener);

        // Set purchase on click
        LinearLayout purchaseLayout = findViewById(R.id.purchaseLayout);
        purchaseLayout.setVisibility(View.VISIBLE);
        // Opens purchase history with the history fares, the available products and the card; the
        // result comes back under PURCHASE_HISTORY_CODE.
        purchaseLayout.setOnClickListener(view -> {
            Intent intent = new Intent(TrevoTravelCardActivity.this, PurchaseHistoryActivity.class);
            intent.putExtra("passFares", historyPassFares);
            intent.putExtra("availablePassFares", products);
            intent.putExtra("travelCard", travelCard);
            startActivityForResult(intent, TravelCardActivity.PURCHASE_HISTORY_CODE);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // Set FAQs on click and hide it, if needed
        if (travelCard.getFaqUrl() != null) {
            findViewById(R.id.faqsLayout).setOnClickListener(view -> Utils.openUrl(travelCard.getFaqUrl(), -1, TrevoTravelCardActivity.this));
        } else findViewById(R.id.faqsLayout).setVisibility(View.GONE);

        // The digital offer applies only to a physical pass id 4 card that the card data marks as
        // migratable; every other card hides the digital row and its divider.
        if (travelCard.getScannablePassId() == 4 && !travelCard.getType().equals(DIGITAL) && travelCard.isCanMigrateToDigital()) {
            // offer to convert the card to a digital pass, only once per card
            SharedPreferences settings = getSharedPreferences("TrevoPrefs", Context.MODE_PRIVATE);
            // The preference key is the card id, and both dialog answers store true, so the offer
            // dialog appears at most once per card.
            boolean dialogShown = settings.getBoolean(travelCard.getCardId(), false);
            if (!dialogShown) {
                DialogUtils.showDefaultInfoDialog(this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        openSwitchToDigital();
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean(travelCard.getCardId(), true);
                        editor.apply();
                    }

                    @Override
                    public void onNegativeClick() {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean(travelCard.getCardId(), true);
                        editor.apply();
                    }
                }, getString(R.string.digital_passes), getString(R.string.completely_digital_pass), null, getString(R.string.continue_), getString(R.string.not_interested), false, true);

            }
            // The digital row opens the switch flow whenever it is tapped, whatever was answered
            // in the dialog.
            findViewById(R.id.digitalLayout).setOnClickListener(v -> openSwitchToDigital());
        } else {
            findViewById(R.id.digitalLayout).setVisibility(View.GONE);
            findViewById(R.id.view2).setVisibility(View.GONE);
        }

        // Set Operator on click and hide it, if needed

        if (travelCard.getOperators() != null && travelCard.getOperators().size() > 0 && travelCard.getOperators().get(0).getURL() != null) {
            findViewById(R.id.operatorsLayout).setOnClickListener(v -> {
                Intent intent = new Intent(TrevoTravelCardActivity.this, OperatorsInfoActivity.class);
                ArrayList<Operator_DTO> operators = new ArrayList<>();
                operators.add(travelCard.getOperators().get(0));
                intent.putExtra("origin", "travelCard");
                intent.putExtra("operators", operators);

                if (operators.size() > 1) {
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else
                    Utils.openUrl(operators.get(0).getURL(), -1, TrevoTravelCardActivity.this);
            });
        } else {
            findViewById(R.id.operatorsLayout).setVisibility(View.GONE);
            findViewById(R.id.view1).setVisibility(View.GONE);
        }


        // Decides containerCard visibility only when the first operator has no URL and there is no
        // FAQ URL; in every other case its layout visibility is left as it is.
        if (travelCard.getOperators() != null && travelCard.getOperators().size() > 0 && travelCard.getOperators().get(0).getURL() == null && travelCard.getFaqUrl() == null) {
            if (travelCard.getScannablePassId() != -1) {
                findViewById(R.id.containerCard).setVisibility(View.VISIBLE);
            } else
                findViewById(R.id.containerCard).setVisibility(View.GONE);
        }

        TextView removeCardTV = findViewById(R.id.removeCardTV);
        if (travelCard.isCanRemove()) {
            removeCardTV.setVisibility(View.VISIBLE);
        } else {
            removeCardTV.setVisibility(View.GONE);
        }

        // The removal message counts the remaining tickets only for a pass id 3 card whose first
        // transaction has tickets left; every other card gets the generic pass message.
        findViewById(R.id.removeCardTV).setOnClickListener(view -> DialogUtils.showDefaultDangerDialog(TrevoTravelCardActivity.this, getLayoutInflater(), new DialogUtils.DefaultDialogListener() {
            @Override
            public void onPositiveClick() {
                TravelCardActivity.removeTravelCards(travelCard, TrevoTravelCardActivity.this);
            }

            @Override
            public void onNegativeClick() {

            }
        }, getString(R.string.remove_card), (travelCard.getScannablePassId() == 3 && travelCard.getTransactions().size() > 0) && travelCard.getTransactions().get(0).getTicketsLeft() > 0 ? String.format(getString(R.string.trevo_prepaid_remove_msg), travelCard.getTransactions().get(0).getTicketsLeft(), getString(R.string.app_name)) : String.format(getString(R.string.trevo_pass_remove_msg), getString(R.string.app_name)), getString(R.string.remove), getString(R.string.cancel), false, false));

        // Posted so the fares section is laid out after the views have been measured.
        faresOptionsRV.post(this::checkFaresLayout);

        ConstraintLayout headerLayout = findViewById(R.id.headerLayout);
        NestedScrollView scrollView = findViewById(R.id.scrollView);
        int scrollValue = (int) Utils.convertDpToPixel(60);
        // Once the scroll passes the header bottom minus 60 dp, the status bar, app bar and
        // toolbar turn basic_100 with a dark arrow; below it they turn transparent with a white
        // arrow. For example, a header bottom of 400 px and an offset of 120 px give a threshold
        // of 280 px.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            TypedValue typedValue = new TypedValue();
            // change colors on scroll
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                // toolbar color change
                int actionBarHeight = headerLayout.getBottom() - scrollValue;

                // status bar
                Window window = getWindow();
                if (scrollView.getScrollY() >= actionBarHeight) {
                    // Comparing the current status bar colour makes each switch run once per
                    // crossing instead of on every scroll event.
                    if (window.getStatusBarColor() != ContextCompat.getColor(this, R.color.basic_100)) {
                        window.setStatusBarColor(ContextCompat.getColor(this, R.color.basic_100));
                        findViewById(R.id.appBarLayout).setBackgroundResource(R.color.basic_100);
                        toolbar.setBackgroundResource(R.color.basic_100);
                        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_left_arrow);
                    }
                } else {
                    if (window.getStatusBarColor() != ContextCompat.getColor(this, R.color.transparentColor)) {
                        window.setStatusBarColor(ContextCompat.getColor(this, R.color.transparentColor));
                        findViewById(R.id.appBarLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.transparentColor));
                        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.transparentColor));
                        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_left_arrow_white);
                    }
                }

            }
        });

        toast = findViewById(R.id.toastLayout);

        // Must run after toast is looked up, since it reads the toast's layout params.
        implementSwipeDismiss();
    }

    private void implementSwipeDismiss() {
        // Implementation of swipe to dismiss
        SwipeDismissBehavior<CardView> swipe = new SwipeDismissBehavior<>();
        // Allow swiping in any direction
        swipe.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);

        // Set the listener to tell the coordinator when to dismiss the view
        swipe.setListener(new SwipeDismissBehavior.OnDismissListener() {
            @Override
            public void onDismiss(View view) {
                toast.setVisibility(View.GONE);
                toastHandler.removeCallbacks(toastRunnable);
            }

            @Override
            public void onDragStateChanged(int state) {
            }
        });
        // The cast needs the toast's parent to be a CoordinatorLayout; a behavior is only honoured
        // by that parent.
        CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) toast.getLayoutParams();
        // Set our custom swipe behavior as this view's behavior
        coordinatorParams.setBehavior(swipe);
    }

    private void setFaresAdapter() {
        // Tapping a fare scrolls it into place and selects it through checkFare; the snap listener
        // then syncs the tab.
        TravelCardFaresAdapter travelCardFaresAdapter = new TravelCardFaresAdapter(position -> {
            faresRV.smoothScrollToPosition(position);
            checkFare(position);
        }, travelCard.getTransactions(), travelCard.getReadDate(), new TravelCardFaresAdapter.OptionListener() {
            @Override
            public void onBalanceClick() {

            }

            @Override
            public void onUpgradeClick() {

            }
        });
        faresRV.setAdapter(travelCardFaresAdapter);
    }

    /**
     * The tab listener is removed around the programmatic select, so this select does not trigger
     * a second checkFare and a competing smooth scroll; the listener is added back afterwards.
     */
    private void onFareSnap(int position) {
        tabLayout.clearOnTabSelectedListeners();
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        tab.select();
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        checkFare(position);
    }

    /**
     * check if a Tab in the TabLayout has been selected and perform operations resultantly
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            int position = tab.getPosition();
            checkFare(position);
            faresRV.smoothScrollToPosition(position);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {

        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
        }
    };

    /**
     * Setup one tab per fare available
     */
    private void setupTabIcons() {
        // The listener is cleared first, so removing and adding tabs does not call checkFare with
        // positions that are only temporary.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();

        // One tab per transaction, so tab positions and fare positions match.
        for (int i = 0; i < travelCard.getTransactions().size(); i++) {
            tabLayout.addTab(tabLayout.newTab());
        }

        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        if (tabLayout.getTabCount() > 0) {
            // fareIndex must be a valid tab position here; onCardUpdated clamps it before calling
            // this.
            tabLayout.getTabAt(fareIndex).select();
        }

        // TabLayout selects the first tab added automatically, before the listener is attached, so
        // selecting tab 0 is only a reselect and does not reach checkFare. This explicit call
        // covers that case. A single fare is handled later by checkFaresLayout.
        if (tabLayout.getTabCount() > 1) {
            if (this.fareIndex == 0) {
                checkFare(this.fareIndex);
                faresRV.smoothScrollToPosition(this.fareIndex);
            }
        }

        // A single fare or none needs no tabs.
        tabLayout.setVisibility(tabLayout.getTabCount() <= 1 ? View.GONE : View.VISIBLE);
    }

    /**
     * selects the fare at the given position and updates the state of its options (QR code and recharge)
     */
    private void checkFare(int position) {
        // fareIndex is updated even when the card has no transactions, but the options are left
        // untouched in that case.
        fareIndex = position;
        if (travelCard.getTransactions() != null && travelCard.getTransactions().size() > 0) {
            Pass_DTO.Transaction_DTO clickedFare = travelCard.getTransactions().get(position);
            TravelCardsState_DTO.TravelCardFareState fareState = TravelCardsUtils.getCardFareStateType(clickedFare);
            // Position of the recharge option: 1 when QR code comes first, 0 when recharge is the
            // only option. If only a non-recharge option is present, recharge is appended and the
            // grid widens to two columns.
            int index = 1;
            if (travelCardFareOptionList.size() == 1 && !travelCardFareOptionList.get(0).getOption().equals(TravelCardFareOption_DTO.Option.RECHARGE)) {
                travelCardFareOptionList.add(new TravelCardFareOption_DTO(TravelCardFareOption_DTO.Option.RECHARGE, true));
                ((GridLayoutManager) faresOptionsRV.getLayoutManager()).setSpanCount(2);
            } else if (travelCardFareOptionList.size() == 1 && travelCardFareOptionList.get(0).getOption().equals(TravelCardFareOption_DTO.Option.RECHARGE)) {
                index = 0;
            }

            // Expiring or expired fares always get an enabled recharge. An OK fare is enabled only
            // when it is on the card, has recharge details and passes canRecharge. Any other state
            // is disabled. For pass id 4, OK and other states stay clickable so the click handler
            // can still explain why recharging is unavailable.
            switch (fareState) {
                case EXPIRING:
                case EXPIRED:
                    travelCardFareOptionList.get(index).setEnabled(true);
                    travelCardFareOptionList.get(index).setClickable(true);
                    break;
                case OK:

                    travelCardFareOptionList.get(index).setEnabled(clickedFare.isTransactionInCard() && clickedFare.getRechargeDetails() != null && canRecharge(clickedFare));
                    if (travelCard.getScannablePassId() == 4) {
                        travelCardFareOptionList.get(index).setClickable(true);
                    }
                    break;
                default:
                    travelCardFareOptionList.get(index).setEnabled(false);
                    if (travelCard.getScannablePassId() == 4) {
                        travelCardFareOptionList.get(index).setClickable(true);
                    }
                    break;
            }

            faresOptionsRV.setVisibility(View.VISIBLE);

            // The QR option at index 0 is enabled only when the selected fare carries a QR code.
            if (travelCard.getScannablePassId() != 4 && travelCardFareOptionList.get(0).getOption().equals(TravelCardFareOption_DTO.Option.OPEN_QR_CODE)) {
                travelCardFareOptionList.get(0).setEnabled(clickedFare.getQrCode() != null);

            }

            // The list entries were changed in place, so the adapter has to be told to redraw
            // them.
            optionsAdapter.notifyDataSetChanged();

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume asks the parent to refresh the card; the result comes back through
        // onCardUpdated.
        updateCard();
        if (needToRefresh) {
            checkFare(fareIndex);
        }

        // Paired with onPause: true while the activity is paused, false once it is in the
        // foreground again.
        mIsStateAlreadySaved = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsStateAlreadySaved = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCardUpdated() {
        // After a refresh that followed a fare load, the selection moves to the fare whose product
        // name matches the loaded one, ignoring case, unless the current fare already matches; the
        // pending name is then cleared.
        if (productNameLoading != null) {

            if (travelCard.getTransactions().size() > fareIndex && !travelCard.getTransactions().get(fareIndex).getProductName().equalsIgnoreCase(productNameLoading))
                for (int i = 0; i < travelCard.getTransactions().size(); i++) {
                    if (travelCard.getTransactions().get(i).getProductName().equalsIgnoreCase(productNameLoading)) {
                        fareIndex = i;
                        break;
                    }
                }

            productNameLoading = null;
        }
        checkCardLayout();
        // The index is clamped to the new transaction count. For example, with fareIndex 2, a
        // refresh that returns two fares sets it to 1; zero or one fare always gives 0.
        if (travelCard.getTransactions() != null && travelCard.getTransactions().size() > 1) {
            if (fareIndex > travelCard.getTransactions().size() - 1) {
                fareIndex = travelCard.getTransactions().size() - 1;
            }
        } else {
            fareIndex = 0;
        }

        ((TravelCardFaresAdapter) faresRV.getAdapter()).changeDataSet(travelCard.getTransactions());
        setupTabIcons();
        faresOptionsRV.post(() -> checkFaresLayout());

        // A new-fare request is still waiting for products, so the overlay stays up until
        // onGetProducts runs it.
        if (updateProductsListener != null) {
            showLoading(true);
        }
        getProducts();

    }

    @Override
    public void onGetProducts() {
        // The deferred action runs at most once per products load and is cleared afterwards.
        if (updateProductsListener != null) {
            updateProductsListener.updatedProducts();
            showLoading(false);
        }

        updateProductsListener = null;
        faresOptionsRV.post(() -> checkFaresLayout());

    }

    @Override
    public void onStartLoadFare() {
        // The carousel and tabs are redrawn from the current transactions as soon as a fare load
        // begins.
        faresRV.getAdapter().notifyDataSetChanged();
        setupTabIcons();
        faresOptionsRV.post(this::checkFaresLayout);
    }

    @Override
    public void onLoadFareCompleted() {
        faresOptionsRV.post(() -> checkFaresLayout());
        // A completed or failed load both trigger a card refresh, which ends in onCardUpdated.
        updateCard();
    }

    @Override
    public void onLoadFareFail() {
        updateCard();
    }

    /**
     * checks all the info related to the card at the top of the activity
     */
    private void checkCardLayout() {
        // Pass id 3 cards show a fixed prepaid label instead of a number and holder. Other cards
        // show the number and holder name, with an empty string for any missing value.
        if (travelCard.getScannablePassId() == 3)
            passIdTV.setText(R.string.trevo_prepaid);
        else {
            passIdTV.setText(travelCard.getCardNumber() != null ? travelCard.getCardNumber() : "");
            passPassengerTV.setText(travelCard.getHolder() != null ? travelCard.getHolder().getName() != null ? travelCard.getHolder().getName() : "" : "");

            // updates the time zone for the card
            if (travelCard.getExpireDate() != null)
                getExpiralFormat().setTimeZone(TimeZone.getTimeZone(travelCard.getExpireDate().getTimezone()));
        }
    }

    /**
     * checks what cards should the user see and the information on it
     */
    private void checkFaresLayout() {
        LinearLayout purchaseLayout = findViewById(R.id.emptyFaresLayout);
        // Because && binds tighter than ||, this reads as (has an expiry date and it is past) or
        // blacklisted; either hides the fares and shows the expired-card panel.
        if (this.travelCard.getExpireDate() != null && this.travelCard.getExpireDate().getDateWithTz().before(new Date()) || this.travelCard.isBlacklisted()) {
            findViewById(R.id.renewalLayout).setVisibility(View.INVISIBLE);
            faresRV.setVisibility(View.GONE);
            addNewFareTV.setVisibility(View.GONE);
            faresOptionsRV.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            findViewById(R.id.faresTV).setVisibility(View.GONE);

            findViewById(R.id.cardExpiredLayout).setVisibility(View.VISIBLE);
            internalLabel.setVisibility(true);

            // For an expired card, more info opens the card's renew URL, or the default URL string
            // when the card has none.
            if (this.travelCard.getExpireDate() != null && travelCard.getExpireDate().getDateWithTz().before(new Date()))
                findViewById(R.id.moreInfoTV).setOnClickListener(view -> Utils.openUrl(this.travelCard.getRenewCardUrl() != null ? this.travelCard.getRenewCardUrl() : getString(R.string.lisboa_viva_url), -1, TrevoTravelCardActivity.this));
            else if (travelCard.isBlacklisted()) {
                ((TextView) findViewById(R.id.cardIssueTitle)).setText(R.string.card_details_disabled_title);
                String warningMsg = getString(R.string.card_details_disabled_msg_);
                String replace = getString(R.string.card_details_disabled_key);

                SpannableStringBuilder spannable = new SpannableStringBuilder(warningMsg);
                // The key's span runs from the length of the text before its first occurrence to
                // that length plus the key length. For "Tap UPDATE now" with key "UPDATE", the
                // text before it is "Tap ", giving start 4 and finish 10. split treats the key as
                // a regular expression, and the key must appear in the message.
                String array[] = warningMsg.split(replace);
                int start = array[0].length();
                int finish = array[0].length() + replace.length();
                ((TextView) findViewById(R.id.cardIssueMsg)).setTextColor(ContextCompat.getColor(this, R.color.basic_700));
                spannable.setSpan(new TextAppearanceSpan(this, R.style.text_font_s1_subtitle), start, finish, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.info_500_default)), start, finish, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ((TextView) findViewById(R.id.cardIssueMsg)).setText(spannable);
                internalLabel.setText(R.string.card_disabled);
                internalLabel.setVisibility(true);
                ((TextView) findViewById(R.id.moreInfoTV)).setAllCaps(true);
                ((TextView) findViewById(R.id.moreInfoTV)).setText(R.string.update_card);
                ((TextView) findViewById(R.id.moreInfoTV)).setVisibility(View.GONE);

                findViewById(R.id.moreInfoTV).setOnClickListener(view -> {
                    // Installs an empty scan-action listener, then runs the inherited
                    // onPositiveClick.
                    scanToActionListener = dto -> {

                    };
                    onPositiveClick();
                });

            }
        } else {
            if (this.travelCard.getExpireDate() != null) {
                // Whole days until expiry, with TimeUnit dropping the fraction, so 30 days 23
                // hours counts as 30. Thirty days or fewer shows a red countdown; more shows the
                // formatted date.
                long diff = TimeUnit.DAYS.convert(this.travelCard.getExpireDate().getDateWithTz().getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (diff <= 30) {
                    renewalTV.setTextColor(ContextCompat.getColor(this, R.color.danger_600));
                    renewalTV.setText(String.format(getString(R.string.card_expire_in), diff));
                } else {
                    renewalTV.setTextColor(ContextCompat.getColor(this, R.color.neutral_800));
                    renewalTV.setText(getExpiralFormat().format(this.travelCard.getExpireDate().getDateWithTz()));
                }
            } else {
                renewalTV.setText("");
            }
            internalLabel.setVisibility(false);

            findViewById(R.id.renewalLayout).setVisibility(View.VISIBLE);
            tabLayout.setVisibility(tabLayout.getTabCount() > 1 ? View.VISIBLE : View.GONE);
            findViewById(R.id.cardExpiredLayout).setVisibility(View.GONE);
            // With transactions, the carousel, add button and options are shown; with none, only
            // the empty-fares purchase panel is shown.
            if (travelCard.getTransactions() != null && travelCard.getTransactions().size() > 0) {
                faresRV.setVisibility(View.VISIBLE);
                addNewFareTV.setVisibility(View.VISIBLE);
                faresOptionsRV.setVisibility(View.VISIBLE);
                findViewById(R.id.faresTV).setVisibility(View.VISIBLE);
                purchaseLayout.setVisibility(View.GONE);

            } else {
                faresRV.setVisibility(View.GONE);
                addNewFareTV.setVisibility(View.GONE);
                faresOptionsRV.setVisibility(View.GONE);
                findViewById(R.id.faresTV).setVisibility(View.GONE);
                purchaseLayout.setVisibility(View.VISIBLE);
            }
            // Refreshes the option states for the current fare now that the section is visible.
            checkFare(fareIndex);
        }
    }

    /**
     * Used to support back navigation for the Up navigation in the Action bar
     *
     * @param item The item pressed in the toolbar
     * @return True if one of the options comes from the toolbar
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow id is android.R.id.home
            case android.R.id.home:
                // RESULT_OK is set on Up as well as on back, so the calling screen gets the same
                // result either way.
                setResult(RESULT_OK);
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Places the switch-to-digital fragment in root_frame as a back-stack entry, so a back press
     * returns to the card.
     */
    public void openSwitchToDigital() {
        if (getSupportFragmentManager() != null) {

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            SwitchToDigitalFragment switchToDigital = new SwitchToDigitalFragment();

            // Set fragment animations
            fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_down, R.anim.slide_down);
            // Put the fragment in the root_frame container
            fragmentTransaction.replace(R.id.root_frame, switchToDigital);
            // Add fragment to the backstack, so we can navigate back
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }


    @Override
    public void onProgressSuccess(boolean isSuccess) {
        successOrErrorFragment(isSuccess); // true means success
    }

    /**
     * Swaps the progress fragment for a success or error screen. The popBackStack call queues
     * removal of the progress entry before the new entry is added, leaving the stack as switch
     * screen then result screen.
     */
    private void successOrErrorFragment(boolean isSuccess) {
        if (getSupportFragmentManager() != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            GenericImageWithTwoBtnsFragment successOrErrorFragment = new GenericImageWithTwoBtnsFragment();

            Bundle extras = new Bundle();
            if (isSuccess) {
                extras.putString("title", getString(R.string.hooray_you_have_digital_card));
                extras.putString("message", getString(R.string.your_pass_now_completely_digital));
                extras.putString("firstButton", getString(R.string.ok));
                extras.putString("secondButton", "");
                extras.putInt("image", R.drawable.layer_scan_success);

            } else {
                extras.putString("title", getString(R.string.uh_oh));
                extras.putString("message", getString(R.string.unable_complete_card_migration_process_msg));
                extras.putString("firstButton", getString(R.string.try_again));
                extras.putString("secondButton", getString(R.string.cancel));
                extras.putInt("image", R.drawable.bg_pass_not_found);

            }

            getSupportFragmentManager().popBackStack();
            successOrErrorFragment.setArguments(extras);
            fragmentTransaction.replace(R.id.root_frame, successOrErrorFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

        }
    }

    @Override
    public void onTryAgainTwoBtnListener() {
        // One back press pops the result screen and shows the switch screen again, so the user can
        // retry.
        onBackPressed();
    }


    @Override
    public void onCancelTwoBtnListener() {
        // Two back presses pop the result screen and then the switch screen, returning to the
        // card.
        onBackPressed();
        onBackPressed();

    }

    @Override
    public void onCompletedTwoBtnListener() {
        // After two pops empty the stack, the third back press reaches the default handling, which
        // finishes this activity with RESULT_OK.
        onBackPressed();
        onBackPressed();
        onBackPressed();
    }

    @Override
    public void onSwitchToDigitalStarted() {
        if (getSupportFragmentManager() != null) {
            // Replaces the switch screen with the progress fragment, which gets the card as an
            // argument and reports back through onProgressSuccess.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            ProgressHorizontalFragment progress = new ProgressHorizontalFragment();
            //set animations
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            Bundle bundle = new Bundle();
            bundle.putParcelable("travelCard", travelCard);
            progress.setArguments(bundle);

            fragmentTransaction.replace(R.id.root_frame, progress);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    @Override
    public int getFareIndex() {
        return fareIndex;
    }

    @Override
    public void onGetCardHistory() {

    }

    @Override
    public void setFareIndex(int index) {
        fareIndex = index;
    }

    @Override
    public void showLoading(boolean show) {
        // The overlay is clickable, so while it is visible it absorbs touches meant for the views
        // beneath.
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }


    @Override
    public void onChangeFareCompleted() {

    }

    @Override
    public void showChangeFare(String productName) {


    }

    @Override
    public void onCancelFareCompleted() {

    }

    @Override
    public void onCancelPendingLoad(String name) {
    }

}
