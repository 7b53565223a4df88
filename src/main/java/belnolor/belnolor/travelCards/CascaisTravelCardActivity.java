/*
 * Shows one Cascais travel card: a header styled by whether the card has a benefits fare, a
 * horizontally snapping carousel of the card's fares kept in step with a tab strip, an options
 * grid for the selected fare, and links to purchase history, FAQs and operator information. The
 * inherited card and product state (travelCard, products, errors_) drives every layout choice:
 * checkCardLayout styles the header, checkFaresLayout picks between the expired, empty and
 * populated fare views, and checkFare records the selected fare in fareIndex. Suspension errors
 * passed in the launch intent set the alert, recharge and newFare flags, which block adding or
 * recharging fares. Superclass callbacks such as onCardUpdated, onGetProducts and the load-fare
 * hooks re-run these steps whenever card or product data changes.
 */
package belnolor.belnolor.travelCards;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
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

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import belnolor.belnolor.Errors;
import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.checkSystems.SystemsUtils;
import belnolor.belnolor.compoundViews.InternalLabel;
import belnolor.belnolor.home.navigation.adapters.TravelCardFareOptionsAdapter;
import belnolor.belnolor.home.navigation.adapters.TravelCardFaresAdapter;
import belnolor.belnolor.home.navigation.dtos.TravelCardFareOption_DTO;
import belnolor.belnolor.home.routes.OperatorsInfoActivity;
import belnolor.belnolor.home.trip.TripsHelper;
import belnolor.belnolor.myCascais.JoinMyCascaisBottomSheetDialog;
import belnolor.belnolor.myCascais.MyCascaisHelper;
import belnolor.belnolor.profile.dtos.Operator_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travels.dto.QRCode_DTO;
import belnolor.belnolor.utils.CenterZoomLayoutManager;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.EqualSpacingItemDecoration;
import belnolor.belnolor.utils.SnapOnScrollListener;
import belnolor.belnolor.utils.Utils;

public class CascaisTravelCardActivity extends TravelCardActionsActivity implements JoinMyCascaisBottomSheetDialog.JoinMyCascaisSheetListener {
    private static final String TAG = "CascaisCardActivity";

    private InternalLabel internalLabel;
    private LinearLayout loadingLayout;

    private TextView passIdTV, renewalTV, passPassengerTV,addNewFareTV,addFareTV;

    private RecyclerView faresRV, faresOptionsRV;
    private TabLayout tabLayout;

    /**
     * When true, leaving through the up button or back starts MainActivity instead of returning
     * RESULT_OK to the caller.
     */
    private boolean loginFromMyCascais360 = false;

    private TravelCardFareOptionsAdapter optionsAdapter;
    /**
     * Shared with optionsAdapter, so click positions index straight into it; entry 0 is the
     * QR-code option added in onCreate, and checkFare trims any entry at index 1.
     */
    private final List<TravelCardFareOption_DTO> travelCardFareOptionList = new ArrayList<>();

    /**
     * Request code for PurchaseHistoryActivity; onActivityResult only handles results that carry
     * this code.
     */
    private static int PURCHASE_HISTORY_CODE = 201;

    /**
     * Read from the "error" intent extra; entry 0 is the one shown when all actions are suspended.
     */
    private ArrayList<Errors> errors;

    private EqualSpacingItemDecoration itemDecoration;

    // Toast
    private CardView toast;
    /**
     * Handler and runnable are kept as fields so a swipe dismissal can cancel the pending
     * auto-hide.
     */
    private Handler toastHandler;
    private Runnable toastRunnable;

    private boolean mIsStateAlreadySaved = false;

    /**
     * alert is set when the first error suspends "all"; recharge and newFare are set when any
     * error suspends that single action.
     */
    private boolean needToRefresh = false, alert =false, recharge = false, newFare = false;

    /**
     * savedIs[0] holds the index of a "recharge_fare" error and savedIs[1] the index of a
     * "new_fare" error; the loop overwrites them, so the last match wins.
     */
    private final int[] savedIs = new int[2];

    /**
     * When set, onCreate selects the first fare whose product name, or pending-load product name,
     * matches it ignoring case.
     */
    private String showProductName;

    /**
     * Position of the selected fare in travelCard.getTransactions(); the QR option, upgrade and
     * balance actions all read the fare at this index.
     */
    private int fareIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView, so this call
        // must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_travel_card_cascais);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The layout is drawn behind the status bar so the header image fills that area; the
        // scroll listener below swaps the bar colours later.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_left_arrow_white);
            getSupportActionBar().setTitle("");
        }

        if (getIntent().hasExtra("error")) {
            errors = getIntent().getParcelableArrayListExtra("error");
        }

        // If the first error suspends "all", only alert is set and the per-action loop is skipped.
        // For example, errors [new_fare, recharge_fare] give savedIs = {1, 0} with both recharge
        // and newFare true.
        if(errors != null){
            if(errors.get(0).getActionsSuspended().equals("all")) {
                alert = true;
            }else{
                for(int x = 0; x < errors.size(); x++){
                    if(errors.get(x).getActionsSuspended().equals("recharge_fare")){
                        savedIs[0] = x;
                        recharge = true;
                    }
                    if(errors.get(x).getActionsSuspended().equals("new_fare")){
                        savedIs[1] = x;
                        newFare = true;
                    }
                }
            }
        }

        tabLayout = findViewById(R.id.tabLayout);

        internalLabel = findViewById(R.id.internalLabel);
        internalLabel.setLabel(R.string.card_expired);

        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        loadingLayout.setVisibility(View.GONE);
        // Consume touches so the views underneath can't be clicked while loading
        loadingLayout.setClickable(true);

        passIdTV = findViewById(R.id.passIdTV);
        renewalTV = findViewById(R.id.renewalTV);
        passPassengerTV = findViewById(R.id.passPassengerTV);
        faresRV = findViewById(R.id.faresRV);

        // The options grid starts with a single enabled QR-code entry.
        travelCardFareOptionList.add(new TravelCardFareOption_DTO(TravelCardFareOption_DTO.Option.OPEN_QR_CODE,true));

        optionsAdapter = new TravelCardFareOptionsAdapter(travelCardFareOptionList, viewPosition -> {
            TravelCardFareOption_DTO item = travelCardFareOptionList.get(viewPosition);

            switch (item.getOption()){
                case OPEN_QR_CODE:
                    // Uses the fare at fareIndex, so the carousel and tabs must have updated
                    // fareIndex before this click arrives.
                    Pass_DTO.Transaction_DTO tran = travelCard.getTransactions().get(fareIndex);

                    // A fare without a QR code gets the default error dialog instead of an empty
                    // QR dialog.
                    if(tran.getQrCode() != null){
                        List<QRCode_DTO> qrCodeList = new ArrayList<>();
                        qrCodeList.add(new QRCode_DTO(
                                tran.getQrCode(),
                                BarcodeFormat.QR_CODE,
                                null,
                                null,
                                -1,
                                false
                        ));
                        new TripsHelper(CascaisTravelCardActivity.this).createQRCodeDialog(
                                qrCodeList,
                                -1,
                                true,
                                CascaisTravelCardActivity.this,
                                null
                        ).show();
                    }else{
                        DialogUtils.showDefaultErrorDialog(this, getLayoutInflater());
                    }
                    break;
            }
        });
        faresOptionsRV = findViewById(R.id.faresOptionsRV);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 1,GridLayoutManager.VERTICAL,false);
        faresOptionsRV.setLayoutManager(gridLayoutManager);

        faresOptionsRV.setAdapter(optionsAdapter);

        // While the benefits fare is unexpired and the card has more than one fare, every fare
        // whose product name contains "30" is removed. The loop runs backwards so that a removal
        // does not shift indexes still to be visited; for example, names [A30, B, C30] lose
        // indexes 2 and then 0, leaving [B].
        Pass_DTO.Transaction_DTO viver30T = TravelCardsUtils.getVivaCascaisWithBenefits(travelCard);
        if(viver30T != null && travelCard.getTransactions().size() > 1 && viver30T.getExpireDate() != null) {
            if(viver30T.getExpireDate().getDateWithTz().after(new Date())) {
                for(int x = travelCard.getTransactions().size() - 1; x >= 0; x--) {
                    if(travelCard.getTransactions().get(x).getProductName().contains("30")) {
                        travelCard.getTransactions().remove(x);
                    }
                }
            }
        }

        // Runs after the filter and before the adapter and tabs are built, so the carousel and tab
        // count only see the remaining fares.
        checkCardLayout();

        faresRV.setLayoutManager(new CenterZoomLayoutManager(this,
                LinearLayoutManager.HORIZONTAL, false));

        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(faresRV);

        // The third spacing value depends on the fare count: a single fare gets 16dp, and two or
        // more get 8dp.
        itemDecoration = new EqualSpacingItemDecoration((int) Utils.convertDpToPixel(16), (int) Utils.convertDpToPixel(43), (int) Utils.convertDpToPixel(travelCard.getTransactions().size() <= 1 ? 16 : 8), 0);

        faresRV.addItemDecoration(itemDecoration);

        setFaresAdapter();

        // Each snap calls onFareSnap with the snapped position, so swiping the carousel also moves
        // the tab selection.
        SnapOnScrollListener snapOnScrollListener = new SnapOnScrollListener(snapHelper,
                SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL,
                this::onFareSnap);
        faresRV.addOnScrollListener(snapOnScrollListener);

        // Builds one tab per remaining fare, so this must follow the filter and setFaresAdapter.
        setupTabIcons();
        if(showProductName != null){
            for(int x = 0; x<travelCard.getTransactions().size();x++){
                if(travelCard.getTransactions().get(x).getProductName().equalsIgnoreCase(showProductName) || (travelCard.getTransactions().get(x).getPendingLoad() != null && travelCard.getTransactions().get(x).getPendingLoad().getProductName() != null && travelCard.getTransactions().get(x).getPendingLoad().getProductName().equalsIgnoreCase(showProductName))){
                    int finalX = x;
                    // Posted to the carousel's queue so selection happens after layout; selecting
                    // the tab fires tabSelectedListener, which runs checkFare and scrolls the
                    // carousel there.
                    faresRV.post(() -> (tabLayout.getTabAt(finalX)).select());
                    showProductName = null;
                    break;
                }
            }
        }

        addNewFareTV = findViewById(R.id.addNewFareTV);
        addNewFareTV.setOnClickListener(addFareListener);
        addFareTV = findViewById(R.id.addFareTV);
        addFareTV.setOnClickListener(addFareListener);

        LinearLayout purchaseLayout = findViewById(R.id.purchaseLayout);
        // Opened for a result so that a purchase made in the history screen can trigger a card
        // reload in onActivityResult.
        purchaseLayout.setOnClickListener(view -> {
            Intent intent = new Intent(CascaisTravelCardActivity.this, PurchaseHistoryActivity.class);
            intent.putExtra("passFares", historyPassFares);
            intent.putExtra("availablePassFares", products);
            intent.putExtra("travelCard", travelCard);
            startActivityForResult(intent, PURCHASE_HISTORY_CODE);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });

        View faqsLayout = findViewById(R.id.faqsLayout);
        faqsLayout.setOnClickListener(view -> Utils.openUrl(getString(R.string.faq_mobicascais), -1, this));

        View operatorsLayout = findViewById(R.id.operatorsLayout);

        // The list holds a single operator, so the size check takes the else branch and opens that
        // operator's URL directly; OperatorsInfoActivity is only reached when there are two or
        // more.
        operatorsLayout.setOnClickListener(view -> {
            ArrayList<Operator_DTO> operators_DTOS = new ArrayList<>();
            operators_DTOS.add(new Operator_DTO("Viver Cascais", getString(R.string.viver_cascais_url)));

            Intent intent = new Intent(this, OperatorsInfoActivity.class);
            intent.putExtra("origin", "travelCard");
            intent.putExtra("operators", operators_DTOS);
            if (operators_DTOS.size() > 1) {
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else {
                Utils.openUrl(operators_DTOS.get(0).getURL(), -1, CascaisTravelCardActivity.this);
            }
        });

        // Posted so the fare views are laid out before their visibility is decided.
        faresOptionsRV.post(this::checkFaresLayout);

        ConstraintLayout headerLayout = findViewById(R.id.headerLayout);
        NestedScrollView scrollView = findViewById(R.id.scrollView);

        int margin = (int) Utils.convertDpToPixel(60);
        // Once scrollY reaches the header's bottom minus 60dp, the status bar, app bar and toolbar
        // switch to basic_100 with a dark arrow; above that point they revert to transparent with
        // a white arrow. For a header bottom of 900px and a 180px margin (60dp at 3x density), the
        // switch happens at scrollY 720. Comparing the current status bar colour first keeps each
        // scroll event from redoing the change.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                int scrollPosition = headerLayout.getBottom() - margin;
                Window window = getWindow();
                if (scrollView.getScrollY() >= scrollPosition) {
                    int color = ContextCompat.getColor(CascaisTravelCardActivity.this, R.color.basic_100);
                    if (window.getStatusBarColor() != color) {
                        window.setStatusBarColor(color);
                        findViewById(R.id.appBarLayout).setBackgroundResource(R.color.basic_100);
                        myToolbar.setBackgroundResource(R.color.basic_100);
                        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_left_arrow);
                    }
                } else {
                    int color = ContextCompat.getColor(CascaisTravelCardActivity.this, R.color.transparentColor);
                    if (window.getStatusBarColor() != color) {
                        window.setStatusBarColor(ContextCompat.getColor(CascaisTravelCardActivity.this, R.color.transparentColor));
                        findViewById(R.id.appBarLayout).setBackgroundColor(ContextCompat.getColor(CascaisTravelCardActivity.this, R.color.transparentColor));
                        myToolbar.setBackgroundColor(ContextCompat.getColor(CascaisTravelCardActivity.this, R.color.transparentColor));
                        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_left_arrow_white);
                    }
                }
            }
        });

        // Posted so the header and toolbar heights are measured; the background then spans header,
        // toolbar and status bar, so it shows through the transparent bars.
        headerLayout.post(() -> {
            ImageView backgroundIV = findViewById(R.id.backgroundIV);
            ViewGroup.LayoutParams lp = backgroundIV.getLayoutParams();
            lp.height = headerLayout.getHeight() + myToolbar.getHeight() + getResources().getDimensionPixelSize(R.dimen.status_bar_height);
            backgroundIV.setLayoutParams(lp);
        });

        toast = findViewById(R.id.toastLayout);
        implementSwipeDismiss();
    }

    /**
     * The cast needs the toast to be a direct child of a CoordinatorLayout, or it throws
     * ClassCastException. A swipe in any direction hides the toast and cancels the scheduled
     * auto-hide so that it does not fire later.
     */
    private void implementSwipeDismiss(){
        SwipeDismissBehavior swipe = new SwipeDismissBehavior();
        swipe.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
        swipe.setListener(new SwipeDismissBehavior.OnDismissListener() {
            @Override
            public void onDismiss(View view) {
                toast.setVisibility(View.GONE);
                if (toastHandler != null) {
                    toastHandler.removeCallbacks(toastRunnable);
                }
            }

            @Override
            public void onDragStateChanged(int i) {

            }
        });

        ((CoordinatorLayout.LayoutParams) toast.getLayoutParams()).setBehavior(swipe);
    }

    /**
     * Does nothing once the activity is finishing. Otherwise it shows the toast with a green check
     * icon and schedules it to hide after 10,000 ms. new Handler() binds to the calling thread's
     * looper, so it must be called from the main thread.
     */
    private void showToastNotification(String titleS){
        if(!isFinishing()) {
            Utils.showView(toast);
            TextView text = findViewById(R.id.textTV);
            text.setTextColor(ContextCompat.getColor(this, R.color.text_color_hint));
            text.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesCompat.getDrawable(getResources(), R.mipmap.ic_check_green_eva, null), null, null, null);
            text.setText(titleS);
            // Calling new Handler
            toastHandler = new Handler();
            toastRunnable = () -> Utils.hideView(toast);
            // Calling Function after some time (10 sec)
            toastHandler.postDelayed(toastRunnable, 10000);
        }
    }

    /**
     * Shared by addNewFareTV and addFareTV, with checks in a fixed order. First, suspended actions
     * show the error layout. Next, a product list that is null with errors_ set shows that error.
     * Next, a null or empty list without an error fetches products behind the loading overlay.
     * Only a non-empty list opens the new-fare sheet at once.
     */
    private final View.OnClickListener addFareListener = view -> {
        if(alert || newFare){
            // With alert the "all" error at index 0 is shown; otherwise it is the "new_fare" error
            // recorded in savedIs[1].
            SystemsUtils.openLayoutError(this, getWindow(), getLayoutInflater(), alert ? errors.get(0) : errors.get(savedIs[1]));
            return;
        }

        if(products == null || products.isEmpty()){
            if(products == null && errors_ != null) {
                SystemsUtils.openLayoutError(this, getWindow(), getLayoutInflater(), errors_);
                return;
            }
            showLoading(true);
            // onGetProducts runs this listener once the fetch finishes, hides the overlay and
            // clears the field, so the sheet opens at most once per click.
            updateProductsListener = () -> {
                if(products == null && errors_ != null) {
                    SystemsUtils.openLayoutError(this, getWindow(), getLayoutInflater(), errors_);
                    return;
                }
                NewFareBottomSheetDialog.newInstance().show(getSupportFragmentManager(),"NewFareBottomSheet");
            };
            // Stored on the inherited field for the superclass; it shows the default error dialog
            // when invoked.
            newProductsListener = () -> {
                DialogUtils.showDefaultErrorDialog(this, getLayoutInflater());
            };
            getProducts();
            return;
        }

        NewFareBottomSheetDialog.newInstance().show(getSupportFragmentManager(),"NewFareBottomSheet");

    };

    private void setFaresAdapter(){
        // Tapping a fare card scrolls it into view and selects it. The adapter receives the card's
        // live transactions list, so the filtering in onCreate and onCardUpdated affects what it
        // shows.
        TravelCardFaresAdapter fareAdapter = new TravelCardFaresAdapter(position -> {
            faresRV.smoothScrollToPosition(position);
            checkFare(position);
        }, travelCard.getTransactions(), travelCard.getReadDate(), new TravelCardFaresAdapter.OptionListener() {
            @Override
            public void onUpgradeClick() {
                // Upgrade acts on the cardLoadId of the fare currently selected by fareIndex.
                showChangeConditions(travelCard.getTransactions().get(fareIndex).getCardLoadId());
            }
            @Override
            public void onBalanceClick() {
                // Recharge is blocked by alert, with error 0, or by recharge, with the error at
                // savedIs[0]; otherwise it recharges the selected fare.
                if(alert || recharge){
                    SystemsUtils.openLayoutError(CascaisTravelCardActivity.this, getWindow(), getLayoutInflater(), alert ? errors.get(0) : errors.get(savedIs[0]));
                    return;
                }
                rechargeZapping(fareIndex, false);
            }
        });

        faresRV.setAdapter(fareAdapter);
    }

    /**
     * Handles tabs chosen by the user: it records the fare and scrolls the carousel, and the
     * resulting snap then reaches onFareSnap.
     */
    private final TabLayout.OnTabSelectedListener tabSelectedListener = new TabLayout.OnTabSelectedListener() {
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
     * The listener is detached while the tab is selected, so this selection does not start another
     * smooth scroll against the snap that caused it. It is then reattached, and checkFare is
     * called directly because the listener missed the change.
     */
    private void onFareSnap(int position) {
        tabLayout.clearOnTabSelectedListeners();
        (tabLayout.getTabAt(position)).select();
        tabLayout.addOnTabSelectedListener(tabSelectedListener);
        checkFare(position);
    }

    /**
     * The listener is cleared first, so removing tabs and adding them one per fare does not call
     * checkFare for each tab. fareIndex must be below the new tab count; onCardUpdated clamps it
     * before calling here.
     */
    private void setupTabIcons() {
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.removeAllTabs();

        for (int i = 0; i < travelCard.getTransactions().size(); i++) {
            tabLayout.addTab(tabLayout.newTab());
        }
        tabLayout.addOnTabSelectedListener(tabSelectedListener);

        if(tabLayout.getTabCount() > 0) (tabLayout.getTabAt(fareIndex)).select();
        // The first added tab is selected automatically while no listener is attached, so
        // selecting tab 0 again fires no onTabSelected; checkFare and the scroll are therefore
        // called explicitly for that case.
        if(tabLayout.getTabCount() > 1 && fareIndex == 0) {
            checkFare(fareIndex);
            faresRV.smoothScrollToPosition(fareIndex);
        }

        // A tab strip for a single fare would be redundant, so it is shown only for two or more
        // fares.
        tabLayout.setVisibility(tabLayout.getTabCount() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Records the position, then resets the options grid to its single QR entry and one span
     * whenever the card has any fares.
     */
    private void checkFare(int position) {
        fareIndex = position;

        if(travelCard.getTransactions() != null && travelCard.getTransactions().size() > 0) {
            if(travelCardFareOptionList.size() > 1) {
                travelCardFareOptionList.remove(1);
                ((GridLayoutManager)faresOptionsRV.getLayoutManager()).setSpanCount(1);
            }

            faresOptionsRV.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applies the selected fare's options when returning to the screen, if a refresh was
        // flagged.
        if (needToRefresh) {
            checkFare(fareIndex);
        }
        // Tracks whether the activity is between onPause and onResume.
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
    public void onGetCardHistory() {
        if(showPurchaseHistory) {
            LinearLayout purchaseLayout = findViewById(R.id.purchaseLayout);
            purchaseLayout.post(purchaseLayout::performClick);
            showPurchaseHistory = false;
        }
    }

    @Override
    public void onCardUpdated() {
        // After a purchase, fareIndex moves to the first fare whose name matches
        // productNameLoading ignoring case; if none matches, or the current fare already matches,
        // it stays put.
        if(productNameLoading != null) {
            if(travelCard.getTransactions().size() > fareIndex){

                if(!travelCard.getTransactions().get(fareIndex).getProductName().equalsIgnoreCase(productNameLoading)) {
                    for (int x = 0; x< travelCard.getTransactions().size(); x++){
                        if(travelCard.getTransactions().get(x).getProductName().equalsIgnoreCase(productNameLoading)) {
                            fareIndex = x;
                            break;
                        }
                    }
                }
            }
            productNameLoading = null;
        }

        Pass_DTO.Transaction_DTO viver30T = TravelCardsUtils.getVivaCascaisWithBenefits(travelCard);
        // The same "30" filter as in onCreate, applied only while the benefits fare is still
        // valid.
        if(viver30T != null && travelCard.getTransactions().size() > 1 && viver30T.getExpireDate() != null && viver30T.getExpireDate().getDateWithTz().after(new Date())) {
            for(int x = travelCard.getTransactions().size() - 1; x >= 0; x--) {
                if(travelCard.getTransactions().get(x).getProductName().contains("30")) {
                    travelCard.getTransactions().remove(x);
                }
            }
        }

        checkCardLayout();

        // Clamps fareIndex into the new list before setupTabIcons selects a tab; for example, 3
        // fares with index 4 give index 2, and one or no fares give 0.
        if(travelCard.getTransactions() != null && travelCard.getTransactions().size() > 1) {
            if (fareIndex > travelCard.getTransactions().size() -1) {
                fareIndex = travelCard.getTransactions().size() -1;
            }
        } else {
            fareIndex = 0;
        }

        ((TravelCardFaresAdapter) faresRV.getAdapter()).changeDataSet(travelCard.getTransactions());
        setupTabIcons();
        faresOptionsRV.post(this::checkFaresLayout);

        // An add-fare click is still waiting for products, so the overlay stays up until
        // onGetProducts hides it.
        if(updateProductsListener != null) {
            showLoading(true);
        }

        getProducts();
        getCardHistory();
    }

    @Override
    public void onGetProducts() {
        if(updateProductsListener != null) {
            updateProductsListener.updatedProducts();
            showLoading(false);
        }
        updateProductsListener = null;
        faresOptionsRV.post(this::checkFaresLayout);
    }

    @Override
    public void showLoading(boolean show) {
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getFareIndex() {
        return fareIndex;
    }

    @Override
    public void setFareIndex(int index) {
        this.fareIndex = index;
    }

    @Override
    public void showChangeFare(String productName) {
        // Do Nothing
    }

    @Override
    public void onCancelPendingLoad(String clientId) {
        // Do Nothing
    }

    @Override
    public void onChangeFareCompleted() {}

    @Override
    public void onCancelFareCompleted() {
        // Do Nothing
    }

    @Override
    public void onStartLoadFare() {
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
    public void onLoadFareFail() {
        updateCard();
    }

    /**
     * With a benefits fare, the header gets the bubble background, an 11dp Viver Cascais logo, and
     * the card number and holder name. Without one, it gets a green background, a 28dp MobiCascais
     * logo and blank texts.
     */
    private void checkCardLayout(){
        Pass_DTO.Transaction_DTO viver30T = TravelCardsUtils.getVivaCascaisWithBenefits(travelCard);

        ImageView backgroundIV = findViewById(R.id.backgroundIV);
        ImageView lisboaVivaIV = findViewById(R.id.lisboaVivaIV);
        if(viver30T != null){
            findViewById(R.id.backgroundBubblesIV).setVisibility(View.VISIBLE);
            findViewById(R.id.backgroundNoBenBubblesIV).setVisibility(View.GONE);

            backgroundIV.setBackgroundResource(R.drawable.ic_viver_cascais_pass_backg);

            lisboaVivaIV.setImageResource(R.drawable.ic_viver_cascais_logo);
            lisboaVivaIV.getLayoutParams().height = (int) Utils.convertDpToPixel(11);

            passIdTV.setText(travelCard.getCardNumber());
            passPassengerTV.setText(travelCard.getHolder().getName());
        }else{
            backgroundIV.setBackgroundColor(ContextCompat.getColor(this,R.color.cascais_card_green));

            findViewById(R.id.backgroundBubblesIV).setVisibility(View.GONE);
            findViewById(R.id.backgroundNoBenBubblesIV).setVisibility(View.VISIBLE);

            lisboaVivaIV.setImageResource(R.drawable.ic_mobi_cascais_logo_white);
            lisboaVivaIV.getLayoutParams().height = (int) Utils.convertDpToPixel(28);

            passIdTV.setText("");
            passPassengerTV.setText("");
        }

        // Adding fares is allowed only when there is no benefits fare or its expiry is before now;
        // a benefits fare with no expiry date keeps the button disabled.
        findViewById(R.id.addNewFareTV).setEnabled(viver30T == null ||
                                                    (viver30T.getExpireDate() != null && viver30T.getExpireDate().getDateWithTz().before(new Date())));
    }

    /**
     * A card counts as expired only if it has an expiry date that is before now. It then shows the
     * expired label and layout and hides the fares. Otherwise it chooses between the fare views
     * and the empty layout by fare count and re-runs checkFare.
     */
    private void checkFaresLayout(){
        LinearLayout layout = findViewById(R.id.emptyFaresLayout);
        if(travelCard.getExpireDate() != null && travelCard.getExpireDate().getDate() != null && travelCard.getExpireDate().getDateWithTz().before(new Date())){
            // Show Card Expired layout and hide another ones

            internalLabel.setVisibility(true);
            // The renewal layout is INVISIBLE in both branches, so it keeps its space in the
            // layout without being shown.
            findViewById(R.id.renewalLayout).setVisibility(View.INVISIBLE);
            faresRV.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            findViewById(R.id.faresTV).setVisibility(View.GONE);
            findViewById(R.id.cardExpiredLayout).setVisibility(View.VISIBLE);

            findViewById(R.id.moreInfoTV).setOnClickListener(view -> Utils.openUrl(getString(R.string.viver_cascais_url), -1, this));
        }else{
            // Hide Card Expired layout and show another ones

            internalLabel.setVisibility(false);
            findViewById(R.id.renewalLayout).setVisibility(View.INVISIBLE);
            tabLayout.setVisibility(tabLayout.getTabCount() > 1 ? View.VISIBLE : View.GONE);
            findViewById(R.id.cardExpiredLayout).setVisibility(View.GONE);

            if(travelCard.getTransactions() != null && travelCard.getTransactions().size() > 0) {
                faresRV.setVisibility(View.VISIBLE);
                addNewFareTV.setVisibility(View.VISIBLE);
                faresOptionsRV.setVisibility(View.VISIBLE);
                findViewById(R.id.faresTV).setVisibility(View.VISIBLE);

                layout.setVisibility(View.GONE);
            }else{
                faresRV.setVisibility(View.GONE);
                addNewFareTV.setVisibility(View.GONE);
                faresOptionsRV.setVisibility(View.GONE);
                findViewById(R.id.faresTV).setVisibility(View.GONE);

                layout.setVisibility(View.VISIBLE);
            }

            checkFare(fareIndex);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A reload happens only when the history screen reports "updated". Storing
        // productNameLoading first lets onCardUpdated move the selection to the purchased fare.
        if(requestCode == PURCHASE_HISTORY_CODE && data != null) {
            boolean updated = data.getBooleanExtra("updated", false);
            if(updated) {
                if (data.hasExtra("productName")) {
                    productNameLoading = data.getStringExtra("productName");
                }
                updateCard();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up button mirrors onBackPressed: it either starts MainActivity or returns RESULT_OK,
        // then slides out to the right.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (loginFromMyCascais360) {
                    Intent returnIntent = new Intent(this, MainActivity.class);
                    startActivity(returnIntent);
                } else {
                    setResult(RESULT_OK);
                }
                finish();
                overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        if (loginFromMyCascais360) {
            Intent returnIntent = new Intent(this, MainActivity.class);
            startActivity(returnIntent);
        } else {
            setResult(RESULT_OK);
        }

        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
    }

    @Override
    public void onRequest() {
        Utils.openUrl(getString(R.string.viver_cascais_url), -1, this);
    }

    @Override
    public void onCheckStatus() {
        MyCascaisHelper myCascaisHelper = MyCascaisHelper.getInstance(this);
        myCascaisHelper.setOnCascaisTravelCard(true);
        myCascaisHelper.setTravelCard(travelCard);
        myCascaisHelper.call();
    }
}
