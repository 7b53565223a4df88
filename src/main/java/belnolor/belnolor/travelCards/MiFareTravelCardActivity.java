/*
 * Shows one travel card's details: a header with number, holder and expiry, a snapping carousel of
 * its fares kept in step with a tab strip, and a grid of actions (QR code, recharge) for the fare
 * in the middle. The shared fareIndex field ties these together. The carousel, the tabs, the
 * option clicks and the card-update callbacks all read or move it, and checkFare recomputes which
 * actions are enabled for it. Error entries passed in the "error" extra can suspend all actions or
 * only recharge or new-fare actions. The activity also runs a switch-to-digital flow as fragments
 * swapped into root_frame on the back stack.
 */
package belnolor.belnolor.travelCards;

import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import belnolor.belnolor.travelCards.dal.dto.ScannablePassID;
import belnolor.belnolor.travelCards.dal.dto.TravelCardsState_DTO;
import belnolor.belnolor.travels.dto.QRCode_DTO;
import belnolor.belnolor.utils.CenterZoomLayoutManager;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.EqualSpacingItemDecoration;
import belnolor.belnolor.utils.SnapOnScrollListener;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Implements the callbacks of the switch-to-digital, progress and two-button result fragments that
 * it pushes into root_frame, so their outcomes drive its back-stack navigation.
 */
public class MiFareTravelCardActivity extends TravelCardActionsActivity implements ProgressHorizontalFragment.ProgressHorizontalListener, GenericImageWithTwoBtnsFragment.GenericImageWithTwoBtnListener, SwitchToDigitalFragment.SwitchToDigitalListener {
    private static final String TAG = "MifareCardActivity";

    private TextView passIdTV;
    private TextView renewalTV, validUntilTV, passPassengerTV;

    private InternalLabel internalLabel;
    private TextView addNewFareTV;
    private TextView addFareTV;
    private RecyclerView faresRV;
    private EqualSpacingItemDecoration itemDecoration;
    private RecyclerView faresOptionsRV;

    private TabLayout tabLayout;
    private TravelCardFareOptionsAdapter optionsAdapter;
    /**
     * Backs optionsAdapter. When the card is digital, index 0 is the QR option and RECHARGE
     * follows. Otherwise RECHARGE is the only entry. checkFare relies on this order to find the
     * recharge entry.
     */
    private final List<TravelCardFareOption_DTO> travelCardFareOptionList = new ArrayList<>();
    /**
     * Set to true in onPause and to false again in onResume.
     */
    private boolean mIsStateAlreadySaved = false;
    private boolean needToRefresh = false;

    /**
     * Error entries from the "error" intent extra; stays null when the extra is absent, and then
     * no action is suspended.
     */
    private ArrayList<Errors> errors;
    /**
     * True when some error entry suspends "recharge_fare"; the recharge option then opens that
     * error instead of recharging.
     */
    private boolean recharge = false;
    /**
     * True when the first error entry suspends "all"; every action then opens errors.get(0).
     */
    private boolean alert = false;

    /**
     * Slot 0 holds the position in errors of the "recharge_fare" entry and slot 1 that of the
     * "new_fare" entry. A later match overwrites an earlier one, so with [new_fare, recharge_fare]
     * the array ends as {1, 0}.
     */
    private final int[] savedIs = new int[2];
    private boolean newFare = false;

    public static final String DIGITAL = "digital";
    private LinearLayout loadingLayout;
    private CardView toast;
    private String showProductName;
    /**
     * Position of the fare currently selected in both the carousel and the tabs, so it must stay
     * below the transaction count when tabs are selected by it.
     */
    private int fareIndex = 0;
    private Handler toastHandler;
    private Runnable toastRunnable;

    /**
     * Shared by both add-fare views. It opens the new-fare sheet when products are loaded, shows
     * the stored load error when loading failed, and otherwise loads products first and opens the
     * sheet afterwards.
     */
    private View.OnClickListener addFareListener = v -> {
        if (!alert && !newFare) {
            if (products != null && !products.isEmpty()) {
                NewFareBottomSheetDialog.newInstance().show(getSupportFragmentManager(), "NewFareBottomSheet");
            } else if (products == null && errors_ != null) {
                SystemsUtils.openLayoutError(MiFareTravelCardActivity.this, getWindow(), getLayoutInflater(), errors_);
            } else {
                // Products not loaded yet: load them and open the sheet afterwards
                loadingLayout.setVisibility(View.VISIBLE);
                // Kept as a pending action. onGetProducts runs it once when products arrive, hides
                // the loading overlay and clears it. While it is set, onCardUpdated also shows the
                // overlay.
                updateProductsListener = () -> {
                    if (products == null && errors_ != null) {
                        SystemsUtils.openLayoutError(MiFareTravelCardActivity.this, getWindow(), getLayoutInflater(), errors_);
                    } else {
                        NewFareBottomSheetDialog.newInstance().show(getSupportFragmentManager(), "NewFareBottomSheet");
                    }
                };
                // Fallback shown as the default error dialog when the product request itself does
                // not succeed.
                newProductsListener = () -> DialogUtils.showDefaultErrorDialog(MiFareTravelCardActivity.this, getLayoutInflater());
                getProducts();
            }
        } else {
            // Reached only when alert or newFare is set. Under alert the first entry is shown;
            // otherwise newFare is true and savedIs[1] points at the "new_fare" entry.
            SystemsUtils.openLayoutError(MiFareTravelCardActivity.this, getWindow(), getLayoutInflater(), alert ? errors.get(0) : errors.get(savedIs[1]));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, or Android throws,
        // so this call has to stay ahead of the layout inflation.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_travel_card_mifare);
        Window window = getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View rootView = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        if (getIntent().hasExtra("error")) {
            errors = getIntent().getParcelableArrayListExtra("error");
        }
        if (errors != null) {
            // Only the first entry is tested for "all". When it matches, the loop is skipped and
            // neither recharge nor newFare is set, because alert already blocks everything.
            if (errors.get(0).getActionsSuspended().equals("all")) {
                alert = true;
            } else {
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

        // The label starts as "card expired". checkFaresLayout shows it for expired or blacklisted
        // cards and replaces the text for blacklisted ones.
        internalLabel = findViewById(R.id.internalLabel);
        internalLabel.setLabel(R.string.card_expired);

        tabLayout = findViewById(R.id.tabLayout);

        // Full-screen overlay used by showLoading; it starts hidden.
        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        loadingLayout.setVisibility(View.GONE);
        // Being clickable, the overlay swallows touches while visible, so the screen underneath
        // cannot be used during a load.
        loadingLayout.setClickable(true);

        passIdTV = findViewById(R.id.passIdTV);
        renewalTV = findViewById(R.id.renewalTV);
        validUntilTV = findViewById(R.id.validUntilTV);
        passPassengerTV = findViewById(R.id.passPassengerTV);

        faresRV = findViewById(R.id.faresRV);

        // Digital cards put the QR option first, so it sits at index 0 and recharge at index 1.
        if (travelCard.getType().equals(DIGITAL)) {
            travelCardFareOptionList.add(new TravelCardFareOption_DTO(TravelCardFareOption_DTO.Option.OPEN_QR_CODE, true));
        }
        // The third argument passes whether recharge is suspended by the error extras, either
        // through "all" or through "recharge_fare".
        travelCardFareOptionList.add(new TravelCardFareOption_DTO(TravelCardFareOption_DTO.Option.RECHARGE, true, alert || recharge));

        // The click handler resolves the tapped option and always works on the transaction at
        // fareIndex, so a fare must exist and be selected before an option can act.
        optionsAdapter = new TravelCardFareOptionsAdapter(travelCardFareOptionList, position -> {
            TravelCardFareOption_DTO optionDTO = travelCardFareOptionList.get(position);
            // Read before the switch, so this needs a non-empty transaction list whichever option
            // was tapped.
            Pass_DTO.Transaction_DTO transaction = travelCard.getTransactions().get(fareIndex);
            switch (optionDTO.getOption()) {
                case OPEN_QR_CODE:
                    if (optionDTO.isEnabled()) {
                        if (transaction.getQrCode() != null) {
                            List<QRCode_DTO> qrList = new ArrayList<>();
                            // Wraps the fare's single QR string into a one-item list in QR_CODE
                            // format for the trips dialog.
                            qrList.add(new QRCode_DTO(transaction.getQrCode(), BarcodeFormat.QR_CODE, null, null, -1, true));
                            // The card serial number goes through Integer.parseInt, so it must be
                            // a decimal integer string that fits in an int.
                            new TripsHelper(MiFareTravelCardActivity.this).createQRCodeDialog(qrList, Integer.parseInt(travelCard.getSerialNumber()), false, MiFareTravelCardActivity.this, null).show();
                        } else {
                            DialogUtils.showDefaultErrorDialog(MiFareTravelCardActivity.this, getLayoutInflater());
                        }
                    }
                    break;
                case RECHARGE:
                    // Recharge runs only when no error suspends it. Otherwise the else-branch
                    // below shows the suspending error, but only if the option is enabled.
                    if (!alert && !recharge) {
                        if (optionDTO.isEnabled() || optionDTO.isClickable()) {
                            // A result other than -1 is used as an index into the transactions, so
                            // the fare matched by product name is the one recharged. With -1, the
                            // selected fare is recharged directly with false as the last argument.
                            if (getProductNameIndex(transaction.getProductName()) != -1) {
                                Pass_DTO.Transaction_DTO rechTransaction = travelCard.getTransactions().get(getProductNameIndex(transaction.getProductName()));
                                // When canRecharge refuses, the info dialog below appears only if
                                // every condition holds: the fare has recharge details, the pass
                                // ID is above 2, the pass is monthly and the fare is not expired.
                                // In any other case the tap does nothing.
                                if (canRecharge(rechTransaction)) {
                                    rechargeFare(rechTransaction.getProductId(), rechTransaction.getProductName(), rechTransaction.getRechargeDetails(), true);
                                } else {
                                    if (rechTransaction.getRechargeDetails() != null) {
                                        if (travelCard.getScannablePassId() > 2) {
                                            if (ScannablePassID.isMonthly(travelCard.getScannablePassId())) {
                                                if (TravelCardsUtils.getCardFareStateType(rechTransaction) != TravelCardsState_DTO.TravelCardFareState.EXPIRED) {
                                                    // The message includes the recharge-from day when
                                                    // the details carry one. Otherwise null is passed as
                                                    // the message.
                                                    DialogUtils.showSecondaryInfoDialog(this,
                                                            getLayoutInflater(),
                                                            new DialogUtils.PositiveDialogListener() {
                                                                @Override
                                                                public void onPositiveClick() {
                                                                    // Nothing to do here
                                                                }
                                                            },
                                                            getString(R.string.recharge_inactive_title),
                                                            rechTransaction.getRechargeDetails() != null && rechTransaction.getRechargeDetails().getRechargeFromDay() != null ?
                                                                    String.format(getString(R.string.recharge_inactive_msg_day), rechTransaction.getRechargeDetails().getRechargeFromDay()) : null,
                                                            getString(R.string.ok),
                                                            true,
                                                            false);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // No fare matched the product name, so the selected fare itself is
                                // recharged.
                                rechargeFare(transaction.getProductId(), transaction.getProductName(), transaction.getRechargeDetails(), false);
                            }
                        }
                    } else if (optionDTO.isEnabled()) {
                        // Under alert the first error is shown; otherwise savedIs[0] points at the
                        // "recharge_fare" entry.
                        SystemsUtils.openLayoutError(MiFareTravelCardActivity.this, getWindow(), getLayoutInflater(), alert ? errors.get(0) : errors.get(savedIs[0]));
                    }
                    break;
            }
        });
        faresOptionsRV = findViewById(R.id.faresOptionsRV);
        GridLayoutManager layoutManager;
        // Monthly or digital cards start with a two-column options grid and the rest with one.
        // checkFare can still raise the span to 2 when it appends a RECHARGE option.
        if (ScannablePassID.isMonthly(travelCard.getScannablePassId()) || travelCard.getType().equals(DIGITAL)) {
            layoutManager = new GridLayoutManager(MiFareTravelCardActivity.this, 2, LinearLayoutManager.VERTICAL, false);
        } else {
            layoutManager = new GridLayoutManager(MiFareTravelCardActivity.this, 1, LinearLayoutManager.VERTICAL, false);
        }

        faresOptionsRV.setLayoutManager(layoutManager);
        faresOptionsRV.setAdapter(optionsAdapter);

        // Fills the header before the fares are laid out.
        checkCardLayout();

        // The centre-zoom horizontal layout with a LinearSnapHelper leaves exactly one fare
        // centred after each fling.
        faresRV.setLayoutManager(new CenterZoomLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Create snap helper to snap to centered views
        final SnapHelper snapHelper = new LinearSnapHelper();
        // Attach snap helper to the RecyclerView
        snapHelper.attachToRecyclerView(faresRV);
        // The dp values 16, 43 and either 8 (more than one fare) or 16 (a single fare) are
        // converted to pixels. This is computed once here, so a later change in fare count does
        // not change the spacing.
        itemDecoration = new EqualSpacingItemDecoration((int) Utils.convertDpToPixel(16), (int) Utils.convertDpToPixel(43), (int) Utils.convertDpToPixel(travelCard.getTransactions().size() > 1 ? 8 : 16), 0);

        faresRV.addItemDecoration(itemDecoration);
        setFaresAdapter();

        // Each time a different fare snaps to centre, onFareSnap receives its adapter position and
        // syncs the tabs and options to it.
        SnapOnScrollListener snapListener = new SnapOnScrollListener(snapHelper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL, position -> onFareSnap(position));
        // Bind the snap listener to the RecyclerView
        faresRV.addOnScrollListener(snapListener);

        // Builds one tab per fare and selects fareIndex.
        setupTabIcons();
        // When a product name was requested, selects the first fare whose own name or pending-load
        // name matches it, ignoring case. The field is cleared so this happens only once.
        if (showProductName != null) {
            for (int i = 0; i < travelCard.getTransactions().size(); i++) {
                if (travelCard.getTransactions().get(i).getProductName().equalsIgnoreCase(showProductName) ||
                        (travelCard.getTransactions().get(i).getPendingLoad() != null && travelCard.getTransactions().get(i).getPendingLoad().getProductName() != null
                                && travelCard.getTransactions().get(i).getPendingLoad().getProductName().equalsIgnoreCase(showProductName))) {
                    int finalI = i;

                    // Posted to faresRV so that selection runs after layout. The tab listener then
                    // scrolls the carousel and runs checkFare for that fare.
                    faresRV.post(() -> tabLayout.getTabAt(finalI).select());
                    showProductName = null;
                    break;
                }
            }
        }

        addNewFareTV = findViewById(R.id.addNewFareTV);
        // Both add-fare entry points share one listener, so suspension and product-loading rules
        // apply the same way to each.
        addNewFareTV.setOnClickListener(addFareListener);

        addFareTV = findViewById(R.id.addFareTV);
        addFareTV.setOnClickListener(addFareListener);

        LinearLayout purchaseLayout = findViewById(R.id.purchaseLayout);
        purchaseLayout.setVisibility(View.VISIBLE);
        // Opens purchase history with the past fares, the available products and the card, and
        // asks for a result under PURCHASE_HISTORY_CODE.
        purchaseLayout.setOnClickListener(v -> {
            Intent intent = new Intent(MiFareTravelCardActivity.this, PurchaseHistoryActivity.class);
            intent.putExtra("passFares", MiFareTravelCardActivity.this.historyPassFares);
            intent.putExtra("availablePassFares", MiFareTravelCardActivity.this.products);
            intent.putExtra("travelCard", travelCard);
            startActivityForResult(intent, TravelCardActivity.PURCHASE_HISTORY_CODE);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        // The FAQ row is shown only when the card has a FAQ URL; otherwise it is hidden.
        if (travelCard.getFaqUrl() != null) {
            findViewById(R.id.faqsLayout).setOnClickListener(v -> {
                Utils.openUrl(travelCard.getFaqUrl(), -1, MiFareTravelCardActivity.this);
            });
        } else {
            findViewById(R.id.faqsLayout).setVisibility(View.GONE);
        }

        // Only physical cards that can migrate show the digital row and the one-time notice.
        if (!travelCard.getType().equals(DIGITAL) && travelCard.isCanMigrateToDigital()) {
            SharedPreferences sharedPreferences = getSharedPreferences("TrevoPrefs", MODE_PRIVATE);
            // The "seen" flag is keyed by card ID in private preferences and defaults to false, so
            // each card gets its own notice.
            boolean dialogSeen = sharedPreferences.getBoolean(travelCard.getCardId(), false);
            if (!dialogSeen) {
                DialogUtils.showDefaultInfoDialog(this, getLayoutInflater(), getString(R.string.successfully_added), getString(R.string.completely_digital_pass), new DialogUtils.PositiveDialogListener() {
                    @Override
                    public void onPositiveClick() {
                        // The flag is written only on the positive button, so the notice keeps
                        // appearing until the user confirms it once.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean(travelCard.getCardId(), true);
                        editor.apply();
                    }
                });
            }
            findViewById(R.id.digitalLayout).setOnClickListener(v -> openSwitchToDigital());
        } else {
            // Cards that are digital or cannot migrate lose both the digital row and view2.
            findViewById(R.id.digitalLayout).setVisibility(View.GONE);
            findViewById(R.id.view2).setVisibility(View.GONE);
        }

        // The operators row is active only when the first operator has a URL; otherwise the row
        // and view1 are hidden.
        if (travelCard.getOperators() != null && travelCard.getOperators().size() > 0 && travelCard.getOperators().get(0).getURL() != null) {
            findViewById(R.id.operatorsLayout).setOnClickListener(v -> {
                Intent intent = new Intent(MiFareTravelCardActivity.this, OperatorsInfoActivity.class);
                ArrayList<Operator_DTO> operatorList = new ArrayList<>();
                operatorList.add(travelCard.getOperators().get(0));
                intent.putExtra("origin", "travelCard");
                intent.putExtra("operators", operatorList);
                if (operatorList.size() > 1) {
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else {
                    Utils.openUrl(operatorList.get(0).getURL(), -1, MiFareTravelCardActivity.this);
                }
            });
        } else {
            findViewById(R.id.operatorsLayout).setVisibility(View.GONE);
            findViewById(R.id.view1).setVisibility(View.GONE);
        }

        // Applies only when operators exist but the first has no URL and there is no FAQ URL.
        // containerCard is then shown unless the scannable pass ID is -1. In every other case it
        // keeps its layout visibility.
        if ((travelCard.getOperators() != null && travelCard.getOperators().size() > 0 && travelCard.getOperators().get(0).getURL() == null) && travelCard.getFaqUrl() == null) {
            if (travelCard.getScannablePassId() != -1) {
                findViewById(R.id.containerCard).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.containerCard).setVisibility(View.GONE);
            }
        }

        TextView removeCardTV = findViewById(R.id.removeCardTV);

        // Visibility follows isCanRemove, but the click listener below is attached either way.
        if (travelCard.isCanRemove()) {
            removeCardTV.setVisibility(View.VISIBLE);
        } else {
            removeCardTV.setVisibility(View.GONE);
        }
        // Removal goes through a danger dialog. Only its positive button removes the card, through
        // TravelCardActivity.removeTravelCards.
        removeCardTV.setOnClickListener(v -> {

            DialogUtils.DefaultDialogListener defaultDialogListener = new DialogUtils.DefaultDialogListener() {
                @Override
                public void onPositiveClick() {
                    TravelCardActivity.removeTravelCards(travelCard, MiFareTravelCardActivity.this);
                }

                @Override
                public void onNegativeClick() {
                }
            };

            // Monthly passes whose first fare still has tickets left get a message that includes
            // the ticket count. All other cards get the generic removal message.
            DialogUtils.showDefaultDangerDialog(MiFareTravelCardActivity.this, getLayoutInflater(), defaultDialogListener, getString(R.string.remove_card),
                    ScannablePassID.isMonthly(travelCard.getScannablePassId()) && travelCard.getTransactions().size() > 0 && travelCard.getTransactions().get(0).getTicketsLeft() > 0 ?
                            String.format(getString(R.string.trevo_prepaid_remove_msg), travelCard.getTransactions().get(0).getTicketsLeft(), getString(R.string.app_name)) :
                            String.format(getString(R.string.trevo_pass_remove_msg), getString(R.string.app_name)),
                    getString(R.string.remove),
                    getString(R.string.cancel),
                    false,
                    false);
        });

        // Posted so the fares layout check runs after onCreate returns, when every view field
        // above is assigned and the options list has been laid out.
        faresOptionsRV.post(MiFareTravelCardActivity.this::checkFaresLayout);

        ConstraintLayout headerLayout = findViewById(R.id.headerLayout);
        NestedScrollView scrollView = findViewById(R.id.scrollView);

        // Offset of 60 dp in pixels. The bar turns solid once the scroll passes the header's
        // bottom minus this value.
        int heightInPx = (int) Utils.convertDpToPixel(60);
        scrollView.getViewTreeObserver()
                .addOnScrollChangedListener(() -> {
                    TypedValue typedValue = new TypedValue();
                    // Nothing changes unless the theme resolves actionBarSize.
                    if (MiFareTravelCardActivity.this.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
                        int bottomOfHeader = headerLayout.getBottom() - heightInPx;
                        Window window1 = MiFareTravelCardActivity.this.getWindow();
                        if (scrollView.getScrollY() >= bottomOfHeader) {
                            int appBarScrolledColor = ContextCompat.getColor(MiFareTravelCardActivity.this, R.color.basic_100);
                            // Returns early when the bar already has the target colour, so
                            // continuous scrolling does not reapply backgrounds and icons.
                            if (window1.getStatusBarColor() == appBarScrolledColor) return;
                            window1.setStatusBarColor(appBarScrolledColor);
                            findViewById(R.id.appBarLayout).setBackgroundResource(R.color.basic_100);
                            toolbar.setBackgroundResource(R.color.basic_100);
                            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
                        } else {
                            int appBarColor = ContextCompat.getColor(MiFareTravelCardActivity.this, R.color.transparentColor);
                            if (window1.getStatusBarColor() == appBarColor) return;

                            window1.setStatusBarColor(ContextCompat.getColor(MiFareTravelCardActivity.this,
                                    R.color.transparentColor));
                            findViewById(R.id.appBarLayout).setBackgroundColor(ContextCompat.getColor(MiFareTravelCardActivity.this,
                                    R.color.transparentColor));
                            toolbar.setBackgroundColor(ContextCompat.getColor(MiFareTravelCardActivity.this,
                                    R.color.transparentColor));
                            // These four pass IDs keep the purple back arrow even over the
                            // transparent bar. Every other pass ID switches to the white arrow.
                            if (travelCard.getScannablePassId() == ScannablePassID.TREVO_PRE_BOUGHT.getValue()
                                    || travelCard.getScannablePassId() == ScannablePassID.TREVO_PASSE.getValue()
                                    || travelCard.getScannablePassId() == ScannablePassID.UBEJA_PASS.getValue()
                                    || travelCard.getScannablePassId() == ScannablePassID.UBEJA_PRE_BOUGHT.getValue()) {
                                // Solid mode
                                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
                            } else {
                                // Transparent mode
                                getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_left_arrow_white);
                            }
                        }
                    }
                });

        // Every pass ID except these two gets its header restyled by changeLayout.
        if ((travelCard.getScannablePassId() != ScannablePassID.TREVO_PRE_BOUGHT.getValue()) && (travelCard.getScannablePassId() != ScannablePassID.TREVO_PASSE.getValue())) {
            changeLayout();
        }
        // The toast must be looked up before implementSwipeDismiss, which reads its layout params.
        toast = findViewById(R.id.toastLayout);
        implementSwipeDismiss();
    }

    /**
     * Swaps the header logo, background image and header colour for three pairs of pass IDs, each
     * pair being a pass and a pre-bought variant. Other IDs keep the default layout.
     */
    private void changeLayout() {
        ImageView logo = findViewById(R.id.backgroundLogoIV);
        ImageView bg = findViewById(R.id.backgroundIV);
        // Only this pair gets a coloured header, so it is the only one that also recolours the
        // header text through changeTextColor.
        if (travelCard.getScannablePassId() == ScannablePassID.PXM_PRE_BOUGHT.getValue() || travelCard.getScannablePassId() == ScannablePassID.PXM_PASS.getValue()) {
            ((ImageView) findViewById(R.id.lisboaVivaIV)).setImageResource(R.drawable.ic_proximo_logo);
            logo.setImageResource(R.drawable.bg_proximo);
            ((ConstraintLayout) findViewById(R.id.headerLayout)).setBackgroundColor(getResources().getColor(R.color.primary_600_));

            changeTextColor();
        }
        if (travelCard.getScannablePassId() == ScannablePassID.UBEJA_PRE_BOUGHT.getValue() || travelCard.getScannablePassId() == ScannablePassID.UBEJA_PASS.getValue()) {
            ((ImageView) findViewById(R.id.lisboaVivaIV)).setImageResource(R.drawable.ic_beja_logo);
            logo.setImageResource(R.drawable.bg_beja_card_big);
            ((ConstraintLayout) findViewById(R.id.headerLayout)).setBackgroundColor(getResources().getColor(R.color.whiteColor));
        }
        if (travelCard.getScannablePassId() == ScannablePassID.MOBIAZORES_PASS.getValue() || travelCard.getScannablePassId() == ScannablePassID.MOBIAZORES_PRE_BOUGHT.getValue()) {
            ((ImageView) findViewById(R.id.lisboaVivaIV)).setImageResource(R.drawable.ic_mobiazores_logo);
            logo.setVisibility(View.GONE);
            bg.setImageResource(R.drawable.bg_mobiazores_detail);
            ((ConstraintLayout) findViewById(R.id.headerLayout)).setBackgroundColor(getResources().getColor(R.color.whiteColor));
        }
    }

    /**
     * Switches the four header labels to basic_100 so they stay readable on the coloured header.
     */
    private void changeTextColor() {
        passIdTV.setTextColor(getResources().getColor(R.color.basic_100));
        passPassengerTV.setTextColor(getResources().getColor(R.color.basic_100));
        renewalTV.setTextColor(getResources().getColor(R.color.basic_100));
        validUntilTV.setTextColor(getResources().getColor(R.color.basic_100));
    }

    /**
     * Lets the toast card be swiped away in any direction.
     */
    private void implementSwipeDismiss() {
        SwipeDismissBehavior<CardView> swipe = new SwipeDismissBehavior<>();
        swipe.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
        swipe.setListener(new SwipeDismissBehavior.OnDismissListener() {
            @Override
            public void onDismiss(View view) {
                // Hides the toast and cancels any pending hide runnable, so it cannot act on a
                // toast that is already gone. The null check covers the case where no handler was
                // ever created.
                toast.setVisibility(View.GONE);
                if (toastHandler != null) {
                    toastHandler.removeCallbacks(toastRunnable);
                }
            }

            @Override
            public void onDragStateChanged(int state) {

            }
        });
        // The cast requires the toast's parent to be a CoordinatorLayout, since only its
        // LayoutParams carry a Behavior.
        CoordinatorLayout.LayoutParams coordinator = (CoordinatorLayout.LayoutParams) toast.getLayoutParams();
        coordinator.setBehavior(swipe);
    }

    /**
     * Binds the fares carousel to the card's transaction list. Tapping a fare scrolls it to centre
     * and refreshes the options for it. The balance and upgrade callbacks are no-ops.
     */
    private void setFaresAdapter() {
        TravelCardFaresAdapter faresAdapter = new TravelCardFaresAdapter(
                position -> {
                    faresRV.smoothScrollToPosition(position);
                    checkFare(position);
                },
                travelCard.getTransactions(),
                travelCard.getReadDate(),
                new TravelCardFaresAdapter.OptionListener() {
                    @Override
                    public void onBalanceClick() {
                        // Nothing to do here
                    }

                    @Override
                    public void onUpgradeClick() {
                        // Nothing to do here
                    }
                });
        faresRV.setAdapter(faresAdapter);
    }

    /**
     * Listeners are removed before selecting, so this selection does not trigger
     * tabSelectedListener's smooth scroll while the snap is settling. The listener is re-added
     * afterwards and checkFare runs directly.
     */
    private void onFareSnap(int position) {
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.getTabAt(position).select();
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        checkFare(position);
    }

    /**
     * A tab tap runs checkFare for that fare and scrolls the carousel to it, the reverse of
     * onFareSnap.
     */
    private TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            checkFare(tab.getPosition());
            faresRV.smoothScrollToPosition(tab.getPosition());
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            // Nothing to do here
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Nothing to do here
        }
    };

    /**
     * Listeners are cleared before rebuilding, so the automatic selection of the first added tab
     * does not run checkFare for a stale position.
     */
    private void setupTabIcons() {
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();
        for (int i = 0; i < travelCard.getTransactions().size(); i++) {
            tabLayout.addTab(tabLayout.newTab());
        }
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        // TabLayout already auto-selected tab 0 when it was added. For fareIndex 0, select()
        // therefore only reaches onTabReselected, which is a no-op. Any other index fires
        // onTabSelected.
        if (tabLayout.getTabCount() > 0) {
            tabLayout.getTabAt(fareIndex).select();
        }
        // This branch covers that gap. With two or more fares and fareIndex 0, it runs checkFare
        // and the scroll by hand. With a single fare, checkFaresLayout's own checkFare call covers
        // it.
        if (tabLayout.getTabCount() > 1) {
            if (fareIndex == 0) {
                checkFare(fareIndex);
                faresRV.smoothScrollToPosition(fareIndex);
            }
        }
        // The tab strip is shown only when there is more than one fare to switch between.
        tabLayout.setVisibility(tabLayout.getTabCount() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Recomputes the options grid for the fare at the given position and records that position as
     * fareIndex.
     */
    private void checkFare(int position) {
        // Assigned before the emptiness check, so fareIndex moves even when there are no fares.
        fareIndex = position;
        // With a null or empty list, the options are left untouched.
        if (travelCard.getTransactions() != null && travelCard.getTransactions().size() > 0) {
            Pass_DTO.Transaction_DTO transaction = travelCard.getTransactions().get(position);
            TravelCardsState_DTO.TravelCardFareState fareState = TravelCardsUtils.getCardFareStateType(transaction);
            int indexAdd = 0;
            // Picks the list position of the recharge entry. A lone non-RECHARGE entry gets
            // RECHARGE appended at 1 and the grid goes to two columns. A lone RECHARGE entry stays
            // at 0. With two entries, for example [QR, RECHARGE], it is at 1.
            if (travelCardFareOptionList.size() == 1 && !travelCardFareOptionList.get(0).getOption().equals(TravelCardFareOption_DTO.Option.RECHARGE)) {
                indexAdd = 1;
                travelCardFareOptionList.add(new TravelCardFareOption_DTO(TravelCardFareOption_DTO.Option.RECHARGE, true));
                ((GridLayoutManager) faresOptionsRV.getLayoutManager()).setSpanCount(2);
            } else if (travelCardFareOptionList.size() == 1 && travelCardFareOptionList.get(0).getOption().equals(TravelCardFareOption_DTO.Option.RECHARGE)) {
                // Only the recharge option is shown
            } else {
                indexAdd = 1;
            }
            // Expired and expiring fares make recharge enabled and clickable. An OK fare is
            // enabled only when it is on the card, has recharge details and passes canRecharge.
            // Any other state disables it. For monthly passes, the OK and other states stay
            // clickable, so a tap can still reach the inactive-recharge dialog.
            switch (fareState) {
                case EXPIRED:
                    travelCardFareOptionList.get(indexAdd).setEnabled(true);
                    travelCardFareOptionList.get(indexAdd).setClickable(true);
                    break;
                case EXPIRING:
                    travelCardFareOptionList.get(indexAdd).setEnabled(true);
                    travelCardFareOptionList.get(indexAdd).setClickable(true);
                    break;
                case OK:
                    travelCardFareOptionList.get(indexAdd).setEnabled(transaction.isTransactionInCard() && transaction.getRechargeDetails() != null && canRecharge(transaction));
                    if (ScannablePassID.isMonthly(travelCard.getScannablePassId())) {
                        travelCardFareOptionList.get(indexAdd).setClickable(true);
                    }
                    break;
                default:
                    travelCardFareOptionList.get(indexAdd).setEnabled(false);
                    if (ScannablePassID.isMonthly(travelCard.getScannablePassId())) {
                        travelCardFareOptionList.get(indexAdd).setClickable(true);
                    }
                    break;
            }
            faresOptionsRV.setVisibility(View.VISIBLE);

            // The QR option, when present at 0, is enabled only if the selected fare has a QR
            // code.
            if (travelCardFareOptionList.get(0).getOption().equals(TravelCardFareOption_DTO.Option.OPEN_QR_CODE)) {
                travelCardFareOptionList.get(0).setEnabled(transaction.getQrCode() != null);
            }
            // Redraws the grid, because the option objects were changed in place.
            optionsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refreshes the card each time the screen returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateCard();
        if (needToRefresh) {
            checkFare(fareIndex);
        }
        // Cleared only after the refresh calls above.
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

    /**
     * Runs after the card data is refreshed. It re-anchors the selection, then rebuilds the fares,
     * tabs and options before reloading products.
     */
    @Override
    public void onCardUpdated() {
        // If a fare with this product name was being loaded and the current fare is a different
        // one, the selection moves to the first fare with that name. The name is then cleared. A
        // fareIndex already past the end skips this search.
        if (productNameLoading != null) {
            if (travelCard.getTransactions().size() > fareIndex && !travelCard.getTransactions().get(fareIndex).getProductName().equalsIgnoreCase(productNameLoading)) {
                for (int i = 0; i < travelCard.getTransactions().size(); i++) {
                    if (travelCard.getTransactions().get(i).getProductName().equalsIgnoreCase(productNameLoading)) {
                        fareIndex = i;
                        break;
                    }
                }
            }
            productNameLoading = null;
        }
        checkCardLayout();
        // Clamps the selection to the new list size. For example, fareIndex 3 with 2 fares becomes
        // 1, and a list of at most one fare resets it to 0.
        if (travelCard.getTransactions() != null && travelCard.getTransactions().size() > 1) {
            if (fareIndex > travelCard.getTransactions().size() - 1) {
                fareIndex = travelCard.getTransactions().size() - 1;
            }
        } else {
            fareIndex = 0;
        }

        ((TravelCardFaresAdapter) faresRV.getAdapter()).changeDataSet(travelCard.getTransactions());
        // Tabs are rebuilt only after fareIndex is clamped, because setupTabIcons selects the tab
        // at that index.
        setupTabIcons();
        faresOptionsRV.post(() -> checkFaresLayout());

        // Shows the overlay while a deferred add-fare action is still waiting for products;
        // onGetProducts hides it again.
        if (updateProductsListener != null) {
            showLoading(true);
        }
        getProducts();
    }

    /**
     * Runs the deferred add-fare action once, if any, hides the overlay and clears the action so a
     * later product refresh does not reopen the sheet.
     */
    @Override
    public void onGetProducts() {
        if (updateProductsListener != null) {
            updateProductsListener.updatedProducts();
            showLoading(false);
        }
        updateProductsListener = null;
        faresOptionsRV.post(() -> checkFaresLayout());
    }

    @Override
    public void showLoading(boolean show) {
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns the shared fare index.
     */
    @Override
    public int getFareIndex() {
        return fareIndex;
    }

    @Override
    public void setFareIndex(int index) {
        fareIndex = index;
    }

    /**
     * The fare list changed when the load started, so the carousel, tabs and options are rebuilt
     * from the current data.
     */
    @Override
    public void onStartLoadFare() {
        faresRV.getAdapter().notifyDataSetChanged();
        setupTabIcons();
        faresOptionsRV.post(this::checkFaresLayout);
    }

    /**
     * Re-lays out the options and refreshes the card. onCardUpdated then rebuilds the rest.
     */
    @Override
    public void onLoadFareCompleted() {
        faresOptionsRV.post(() -> checkFaresLayout());
        updateCard();
    }

    /**
     * A failed load still refreshes the card, so the screen matches its actual state.
     */
    @Override
    public void onLoadFareFail() {
        updateCard();
    }

    @Override
    public void onCancelFareCompleted() {
        // Nothing to do here
    }

    @Override
    public void onCancelPendingLoad(String preBook) {
        // Nothing to do here
    }

    @Override
    public void onChangeFareCompleted() {
        // Nothing to do here
    }

    /**
     * Fills the number and holder, with empty text when either is missing. It also sets the card's
     * expiry time zone on the getExpiralFormat() formatter, the same accessor checkFaresLayout
     * uses to format the expiry date.
     */
    private void checkCardLayout() {
        passIdTV.setText(travelCard.getCardNumber() != null ? travelCard.getCardNumber() : "");
        passPassengerTV.setText(travelCard.getHolder() != null && travelCard.getHolder().getName() != null ? travelCard.getHolder().getName() : "");
        if (travelCard.getExpireDate() != null) {
            getExpiralFormat().setTimeZone(TimeZone.getTimeZone(travelCard.getExpireDate().getTimezone()));
        }
    }

    /**
     * Switches between the blocked view (card expired or blacklisted) and the normal fares view,
     * then refreshes the options for the selected fare.
     */
    private void checkFaresLayout() {
        LinearLayout noFaresLayout = findViewById(R.id.emptyFaresLayout);
        if ((travelCard.getExpireDate() != null && travelCard.getExpireDate().getDateWithTz().before(new Date()))
                || travelCard.isBlacklisted()) {
            findViewById(R.id.renewalLayout).setVisibility(View.INVISIBLE);
            faresRV.setVisibility(View.GONE);
            addNewFareTV.setVisibility(View.GONE);
            faresOptionsRV.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);

            findViewById(R.id.faresTV).setVisibility(View.GONE);
            findViewById(R.id.cardExpiredLayout).setVisibility(View.VISIBLE);
            internalLabel.setVisibility(true);

            // Expiry takes priority. An expired card that is also blacklisted gets the renew link,
            // which falls back to a fixed URL string when the card has none, not the disabled
            // message.
            if (travelCard.getExpireDate() != null
                    && (travelCard.getExpireDate().getDateWithTz().before(new Date()))) {
                findViewById(R.id.moreInfoTV).setOnClickListener(view -> Utils.openUrl(travelCard.getRenewCardUrl() != null ? travelCard.getRenewCardUrl() : getString(R.string.lisboa_viva_url), -1, MiFareTravelCardActivity.this));
            } else if (travelCard.isBlacklisted()) {
                ((TextView) findViewById(R.id.cardIssueTitle)).setText(R.string.card_details_disabled_title);
                String msg = getString(R.string.card_details_disabled_msg_);
                String key = getString(R.string.card_details_disabled_key);
                SpannableStringBuilder spannable = new SpannableStringBuilder(msg);
                // The message must contain the key, or the span offsets run past its end. With msg
                // "Tap X now" and key "X", parts[0] is "Tap ", giving start 4 and end 5. split
                // treats the key as a regex.
                String[] parts = msg.split(key);
                int start = parts[0].length();
                int end = start + key.length();
                ((TextView) findViewById(R.id.cardIssueMsg)).setTextColor(ContextCompat.getColor(MiFareTravelCardActivity.this, R.color.basic_700));
                spannable.setSpan(new TextAppearanceSpan(MiFareTravelCardActivity.this, R.style.text_font_s1_subtitle), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MiFareTravelCardActivity.this, R.color.info_500_default)), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                ((TextView) findViewById(R.id.cardIssueMsg)).setText(spannable);
                internalLabel.setText(R.string.card_disabled);
                internalLabel.setVisibility(true);
                ((TextView) findViewById(R.id.moreInfoTV)).setAllCaps(true);
                ((TextView) findViewById(R.id.moreInfoTV)).setText(R.string.update_card);
                ((TextView) findViewById(R.id.moreInfoTV)).setVisibility(View.GONE);
                findViewById(R.id.moreInfoTV).setOnClickListener(view -> {
                    // Installs a no-op scan callback first, so onPositiveClick runs with a
                    // listener already set.
                    scanToActionListener = aBoolean -> {
                        // Nothing to do here
                    };
                    onPositiveClick();
                });
            }
        } else {
            // Normal view: the card is neither expired nor blacklisted.
            long timeDifference = 0;
            if (travelCard.getExpireDate() != null) {
                // toDays truncates, so 12 days and 5 hours gives 12, and anything under a full day
                // gives 0.
                timeDifference = TimeUnit.MILLISECONDS.toDays(travelCard.getExpireDate().getDateWithTz().getTime() - System.currentTimeMillis());
                // At 30 days or fewer, a red pluralised countdown is shown. Beyond that, the
                // expiry date is formatted in neutral colour.
                if (timeDifference <= 30) {
                    renewalTV.setTextColor(ContextCompat.getColor(MiFareTravelCardActivity.this, R.color.danger_600));
                    renewalTV.setText(getResources().getQuantityString(R.plurals.card_expire_in, (int) timeDifference, (int) timeDifference));
                } else {
                    renewalTV.setTextColor(ContextCompat.getColor(MiFareTravelCardActivity.this, R.color.neutral_800));
                    renewalTV.setText(getExpiralFormat().format(travelCard.getExpireDate().getDateWithTz()));
                }
            } else {
                renewalTV.setText("");
            }
            // validUntilTV keeps its current text only when a renewal text exists. Because it
            // copies its own text, once cleared it stays empty on later calls.
            validUntilTV.setText((!renewalTV.getText().toString().isEmpty() ? validUntilTV.getText() : ""));

            internalLabel.setVisibility(false);
            findViewById(R.id.renewalLayout).setVisibility(View.VISIBLE);
            tabLayout.setVisibility(tabLayout.getTabCount() > 1 ? View.VISIBLE : View.GONE);
            findViewById(R.id.cardExpiredLayout).setVisibility(View.GONE);
            // Without fares, the carousel, add link and options are hidden and the empty-fares
            // layout is shown.
            if (travelCard.getTransactions() != null && travelCard.getTransactions().size() > 0) {
                faresRV.setVisibility(View.VISIBLE);
                addNewFareTV.setVisibility(View.VISIBLE);
                faresOptionsRV.setVisibility(View.VISIBLE);

                findViewById(R.id.faresTV).setVisibility(View.VISIBLE);
                noFaresLayout.setVisibility(View.GONE);
            } else {
                faresRV.setVisibility(View.GONE);
                addNewFareTV.setVisibility(View.GONE);
                faresOptionsRV.setVisibility(View.GONE);

                findViewById(R.id.faresTV).setVisibility(View.GONE);
                noFaresLayout.setVisibility(View.VISIBLE);
            }
            // Runs last, so the options reflect the fare selected after this layout pass.
            checkFare(fareIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow returns RESULT_OK and closes with the reverse slide animation.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Every back press reports RESULT_OK. While the migration fragments are on the back stack,
        // the press only pops one of them.
        setResult(RESULT_OK);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Starts the migration flow by putting the switch fragment into root_frame as a back-stack
     * entry.
     */
    public void openSwitchToDigital() {
        if (getSupportFragmentManager() != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            SwitchToDigitalFragment switchToDigitalFragment = new SwitchToDigitalFragment();
            transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_down, R.anim.slide_down);
            // replace with addToBackStack keeps the card screen underneath, so back returns to it.
            transaction.replace(R.id.root_frame, switchToDigitalFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * The progress fragment reports the migration outcome here.
     */
    @Override
    public void onProgressSuccess(boolean success) {
        successOrErrorFragment(success);
    }

    /**
     * Swaps the progress screen for a result screen. On success, the result has one OK button and
     * an empty second label. On failure, it has retry and cancel.
     */
    private void successOrErrorFragment(boolean success) {
        if (getSupportFragmentManager() != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            GenericImageWithTwoBtnsFragment genericImageWithTwoBtnsFragment = new GenericImageWithTwoBtnsFragment();
            Bundle bundle = new Bundle();
            if (success) {
                bundle.putString("title", getString(R.string.hooray_you_have_digital_card));
                bundle.putString("message", getString(R.string.your_pass_now_completely_digital));
                bundle.putString("firstButton", getString(R.string.ok));
                bundle.putString("secondButton", "");
                bundle.putInt("image", R.drawable.layer_scan_success);
            } else {
                bundle.putString("title", getString(R.string.uh_oh));
                bundle.putString("message", getString(R.string.unable_complete_card_migration_process_msg));
                bundle.putString("firstButton", getString(R.string.try_again));
                bundle.putString("secondButton", getString(R.string.cancel));
                bundle.putInt("image", R.drawable.bg_pass_not_found);
            }
            // Pops the progress entry first. The back stack then holds the switch fragment and the
            // result fragment, which the two-button callbacks below count on.
            getSupportFragmentManager().popBackStack();
            genericImageWithTwoBtnsFragment.setArguments(bundle);
            transaction.replace(R.id.root_frame, genericImageWithTwoBtnsFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    /**
     * One back pops the result and returns to the switch screen to try again.
     */
    @Override
    public void onTryAgainTwoBtnListener() {
        onBackPressed();
    }

    /**
     * Two backs pop the result and the switch screen, back to the card details.
     */
    @Override
    public void onCancelTwoBtnListener() {
        onBackPressed();
        onBackPressed();
    }

    /**
     * The third back finds the fragment stack empty, so it finishes the activity with RESULT_OK.
     */
    @Override
    public void onCompletedTwoBtnListener() {
        onBackPressed();
        onBackPressed();
        onBackPressed();
    }

    /**
     * Pushes the progress fragment on top of the switch screen and passes the card to it as a
     * parcelable.
     */
    @Override
    public void onSwitchToDigitalStarted() {
        if (getSupportFragmentManager() != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            ProgressHorizontalFragment progressHorizontalFragment = new ProgressHorizontalFragment();
            transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            Bundle bundles = new Bundle();
            // The progress fragment receives the card under the "travelCard" key.
            bundles.putParcelable("travelCard", travelCard);
            progressHorizontalFragment.setArguments(bundles);
            transaction.replace(R.id.root_frame, progressHorizontalFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    @Override
    public void showChangeFare(String pendingId) {
        // Nothing to do here
    }

    @Override
    public void onGetCardHistory() {
        // Nothing to do here
    }
}
