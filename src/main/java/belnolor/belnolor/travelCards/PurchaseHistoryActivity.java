/*
 * Shows a travel card's purchase history grouped by year and month, and lets the user filter from
 * a chosen month onward, open a purchase's details or add a new fare. Fares, products, the card
 * and any errors arrive as intent extras in inherited fields; assignFares turns historyPassFares
 * into yearsList and the flat monthsList that the adapter displays. Pull-to-refresh, returning
 * from details and base-class callbacks reload the history, and onGetCardHistory rebuilds the
 * lists. The updated flag records whether the card changed and is sent back to the caller as
 * UPDATED_EXTRA when the screen closes.
 */
package belnolor.belnolor.travelCards;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.behavior.SwipeDismissBehavior;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import belnolor.belnolor.Errors;
import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.travelCards.adapters.HistoryMonthsAdapter;
import belnolor.belnolor.travelCards.dal.dto.HistoryMonth_DTO;
import belnolor.belnolor.travelCards.dal.dto.HistoryYear_DTO;
import belnolor.belnolor.travelCards.dal.dto.PassFare_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.ScannablePassID;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

/**
 * Implements the date-sheet listener: the sheet reads getDates and reports the chosen year and
 * month through showMonth.
 */
public class PurchaseHistoryActivity extends TravelCardActionsActivity implements HistoryDatesBottomSheetDialog.HistoryDatesListener {

    private static final String TAG = "PurchaseHistoryActivity";
    /**
     * Result extra key holding a boolean that tells the caller whether the card data changed while
     * this screen was open.
     */
    public static final String UPDATED_EXTRA = "updated";
    public static final String PASS_FARES_KEY = "passFares";
    public static final String AVAILABLE_PASS_FARES_KEY = "availablePassFares";
    /**
     * Request code that onActivityResult uses to recognise results from PurchaseDetailsActivity.
     */
    private static final int PURCHASE_DETAILS_CODE = 301;
    /**
     * Read both as an incoming intent extra and as a result extra from the details screen; its
     * value is the fare name shown in the confirmation toast.
     */
    public static final String PENDING_LOAD_CANCELED = "fareCanceled";

    private CardView toast;
    /**
     * Years in the order fares were walked, each holding its month groups; the source for the date
     * sheet and for showMonth's filtering.
     */
    private List<HistoryYear_DTO> yearsList;
    /**
     * Flat list of months currently handed to the adapter; assignFares and showMonth replace it
     * with a new list instead of mutating it.
     */
    private List<HistoryMonth_DTO> monthsList;
    private HistoryMonthsAdapter adapter;
    private RadioButton seeAllRB;
    private RadioButton dateRB;
    private LinearLayout loadingLayout;
    private ArrayList<Errors> errors;
    /**
     * The handler and runnable are created in showToastNotification, and the swipe-dismiss
     * listener cancels that runnable.
     */
    private Runnable toastRunnable;
    private Handler toastHandler;
    private SwipeRefreshLayout refreshLayout;
    private SwipeRefreshLayout refreshEmptyLayout;
    private boolean updated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_history);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View rootView = findViewById(R.id.root_frame);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
        }
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(R.string.purchase_history);
        refreshLayout = findViewById(R.id.swipeRefreshLayout);
        refreshEmptyLayout = findViewById(R.id.swipeRefreshEmptyLayout);

        // One listener shared by both swipe layouts, so refresh works whether the list or the
        // empty state is showing; assignFares later stops both spinners.
        SwipeRefreshLayout.OnRefreshListener refreshListener = () -> {
            Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
            updateCard();
            getCardHistory();
            updated = true;
        };

        refreshLayout.setOnRefreshListener(refreshListener);
        refreshEmptyLayout.setOnRefreshListener(refreshListener);

        historyPassFares = getIntent().getParcelableArrayListExtra(PASS_FARES_KEY);
        products = getIntent().getParcelableArrayListExtra(AVAILABLE_PASS_FARES_KEY);
        travelCard = getIntent().getParcelableExtra("travelCard");
        if (getIntent().hasExtra("error")) {
            errors = getIntent().getParcelableArrayListExtra("error");
        }

        // Must run after refreshLayout and refreshEmptyLayout are found, because it sets their
        // visibility, and before the adapter is created, because it builds monthsList.
        assignFares();

        RecyclerView historyRV = findViewById(R.id.historyRV);
        historyRV.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // position indexes monthsList and subPosition indexes that month's fares, so the lookup
        // matches whatever filtered list the adapter currently shows.
        adapter = new HistoryMonthsAdapter(monthsList, (position, subPosition) -> {
            Intent intent = new Intent(PurchaseHistoryActivity.this, PurchaseDetailsActivity.class);
            intent.putExtra("travelCard", travelCard);
            if(errors != null) {
                intent.putExtra("error", errors);
            }
            PassFare_DTO passFare = monthsList.get(position).getPassFares().get(subPosition).getPassFare();
            intent.putExtra("passFare", passFare);
            // No break, so when several transactions share the product name (case-insensitive),
            // the last match's index is sent; with no match the "index" extra is left out.
            for(int i = 0; i < travelCard.getTransactions().size(); i++) {
                if(travelCard.getTransactions().get(i).getProductName().equalsIgnoreCase(passFare.getProductName())){
                    intent.putExtra("index", i);
                }
            }
            startActivityForResult(intent, PURCHASE_DETAILS_CODE);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        });
        historyRV.setAdapter(adapter);

        // Adding a fare is offered only for pass IDs up to 2, and not for the Viva Cascais digital
        // pass once it already has a benefits product.
        boolean canAddNewFare = travelCard.getScannablePassId() <= 2;
        if(travelCard.getScannablePassId() == ScannablePassID.VIVER_CASCAIS_DIGITAL.getValue()
                && TravelCardsUtils.getVivaCascaisWithBenefits(travelCard) != null) {
            canAddNewFare = false;
        }

        SolidButton addFareBtn = findViewById(R.id.addFareBtn);
        addFareBtn.setButton(R.string.add_a_new_fare, SolidButton.TextSize.LARGE);
        addFareBtn.setVisibility(canAddNewFare ? View.VISIBLE : View.GONE);
        addFareBtn.setOnClickListener(v -> {
            // Cards other than the Viva Cascais digital pass must be scanned first; the sheet
            // opens in the scan callback only if the activity is not finishing, and
            // commitAllowingStateLoss keeps the commit from throwing if state was already saved.
            if(travelCard.getScannablePassId() != ScannablePassID.VIVER_CASCAIS_DIGITAL.getValue()){
                scanToAction(dto -> {
                    if (!isFinishing()) {
                        NewFareBottomSheetDialog newFareBottomSheetDialog = NewFareBottomSheetDialog.newInstance();
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.add(newFareBottomSheetDialog, "NewFareBottomSheet");
                        ft.commitAllowingStateLoss();
                    }
                });
            }
            else {
                NewFareBottomSheetDialog newFareBottomSheetDialog = NewFareBottomSheetDialog.newInstance();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(newFareBottomSheetDialog, "NewFareBottomSheet");
                ft.commitAllowingStateLoss();
            }
        });

        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        loadingLayout.setVisibility(View.GONE);
        // Clickable so the overlay absorbs touches meant for the views beneath it while loading is
        // shown.
        loadingLayout.setClickable(true);

        toast = findViewById(R.id.toastLayout);
        implementSwipeDismiss();

        if(getIntent().getExtras() != null && getIntent().hasExtra(PENDING_LOAD_CANCELED)) {
            // Shown after a 1000 ms delay, using the cancelled fare name passed in by the caller.
            toast.postDelayed(() -> showToastNotification(getIntent().getStringExtra(PENDING_LOAD_CANCELED)), 1000);
        }

        seeAllRB = findViewById(R.id.seeAllRB);
        dateRB = findViewById(R.id.dateRB);

        // Resets the date label and shows every month, since index 0,0 keeps all groups.
        findViewById(R.id.seeAllRB).setOnClickListener(v -> {
            dateRB.setText(R.string.select_a_date);
            showMonth(0, 0, false);
        });

        findViewById(R.id.dateRB).setOnClickListener(v -> HistoryDatesBottomSheetDialog
                .newInstance()
                .show(getSupportFragmentManager(), "datesBottomSheet"));
    }

    /**
     * Attaches a swipe-to-dismiss behaviour to the toast card; the cast requires the toast's
     * parent to be a CoordinatorLayout. Dismissing hides the card and cancels the pending
     * auto-hide so it does not run later.
     */
    private void implementSwipeDismiss() {
        final SwipeDismissBehavior<CardView> swipe = new SwipeDismissBehavior<>();
        swipe.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_ANY);
        swipe.setListener(new SwipeDismissBehavior.OnDismissListener() {
            @Override
            public void onDismiss(View view) {
                toast.setVisibility(View.GONE);
                toastHandler.removeCallbacks(toastRunnable);
            }

            @Override
            public void onDragStateChanged(int state) { }
        });

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) toast.getLayoutParams();
        params.setBehavior(swipe);
    }

    /**
     * Fills the toast with a green check icon and the formatted cancel message containing
     * fareName, then hides it automatically after 10000 ms unless the user swipes it away first.
     */
    private void showToastNotification(String fareName) {
        Utils.showView(toast);
        TextView textTV = findViewById(R.id.textTV);
        textTV.setTextColor(ContextCompat.getColor(this, R.color.text_color_hint));
        textTV.setCompoundDrawablesRelativeWithIntrinsicBounds(ResourcesCompat.getDrawable(
                getResources(), R.mipmap.ic_check_green_eva, null), null, null, null);
        textTV.setText(String.format(getString(R.string.cancel_pending_load_success), fareName));

        toastHandler = new Handler();
        toastRunnable = () -> Utils.hideView(toast);
        toastHandler.postDelayed(toastRunnable, 10000);
    }

    @Override
    public void onCardUpdated() {
        //NA
    }

    @Override
    public void onGetProducts() {
        //NA
    }

    @Override
    public void onGetCardHistory() {
        // Rebuilds the lists from the refreshed fares, then posts the adapter update to the list
        // view so it runs on the UI thread; the filter is reset to show all months.
        assignFares();
        if(adapter != null) {
            findViewById(R.id.historyRV).post(() -> {
                adapter.changeDataSet(monthsList);
                seeAllRB.setChecked(true);
                dateRB.setText(R.string.select_a_date);
            });
        }
    }

    @Override
    public int getFareIndex() {
        // This screen does not track a selected fare, so it always reports index 0.
        return 0;
    }

    @Override
    public void setFareIndex(int fareIndex) {
        //NA
    }

    @Override
    public void showLoading(boolean show) {
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStartLoadFare() {
        // Reloads the history and marks the card as changed so the caller is told on exit.
        getCardHistory();
        updated = true;
    }

    @Override
    public void onLoadFareCompleted() {
        // Closes the screen with updated set to true, whatever the flag held before.
        setResult(RESULT_OK, new Intent(){{ putExtra(UPDATED_EXTRA, true); }});
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onLoadFareFail() {
        //NA
    }

    @Override
    public void showChangeFare(String fareName) {
        //NA
    }

    @Override
    public void onChangeFareCompleted() {
        //NA
    }

    @Override
    public void onCancelFareCompleted() {
        // Same close-with-update as a completed load, so the caller refreshes after a
        // cancellation.
        setResult(RESULT_OK, new Intent(){{ putExtra(UPDATED_EXTRA, true); }});
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCancelPendingLoad(String fareName) {
        // Reuses the confirmation toast for cancelled pending loads.
        showToastNotification(fareName);
    }

    /**
     * Returns the index of the first non-cancellation fare that has a pending load, or -1 when
     * none does; that fare is tagged SAVE_TO_CARD.
     */
    private int getSaveToCardIndex() {
        int index = -1;

        for(int i = 0; i < historyPassFares.size(); i++) {
            PassFare_DTO fare = historyPassFares.get(i);
            if(fare.getType() != PassFare_DTO.Type.CANCELLATION && fare.getPendingLoad() != null) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Returns the index of the first non-cancellation fare whose cancel-until date is still later
     * than now, or -1; a fare with no cancel details or no date never qualifies.
     */
    private int getCancelAndRefundIndex() {
        int index = -1;

        for(int i = 0; i < historyPassFares.size(); i++) {
            PassFare_DTO fare = historyPassFares.get(i);
            if(fare.getType() != PassFare_DTO.Type.CANCELLATION && fare.getCancelDetails() != null
                    && fare.getCancelDetails().getCancelUntilDate() != null
                    && fare.getCancelDetails().getCancelUntilDate().getDateWithTz().after(new Date())) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Groups fares in list order, comparing each one only with the most recent year and month
     * group, so fares must arrive ordered by date for a month to form one group. For example, two
     * fares in one month, one in an earlier month of the same year and one in the previous year
     * give two years and three months.
     */
    private void assignFares() {
        yearsList = new ArrayList<>();
        monthsList = new ArrayList<>();
        int numberOfMonths = 0;

        if(historyPassFares != null && historyPassFares.size() > 0) {
            int fareIndex = getSaveToCardIndex();
            // At most one fare is tagged: the save-to-card fare if one exists, otherwise the first
            // refundable fare.
            int cancelRefundIndex = -1;
            if(fareIndex == -1) {
                cancelRefundIndex = getCancelAndRefundIndex();
            }
            for (int i = 0; i < historyPassFares.size(); i++) {
                PassFare_DTO fare = historyPassFares.get(i);
                // Cancellation entries are placed by their cancellation date when it is present,
                // otherwise by purchase date like other fares.
                RouteDate_DTO date = fare.getType() == PassFare_DTO.Type.CANCELLATION
                        && fare.getCancellationDate() != null ? fare.getCancellationDate() : fare.getPurchaseDate();
                // Formatters are built per fare because each date carries its own time zone; the
                // last group's date is formatted in the current fare's zone for the comparison.
                SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
                dateFormatter.setTimeZone(TimeZone.getTimeZone(date.getTimezone()));
                SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy", Locale.getDefault());
                yearFormatter.setTimeZone(TimeZone.getTimeZone(date.getTimezone()));

                if(yearsList.size() > 0) {
                    HistoryYear_DTO lastYear = yearsList.get(yearsList.size() - 1);
                    // A new year group starts when the formatted year differs from the last
                    // group's year.
                    if (!yearFormatter.format(date.getDateWithTz()).equals(yearFormatter.format(lastYear.getYearDate().getDateWithTz()))) {
                        yearsList.add(new HistoryYear_DTO(date, new ArrayList<>()));
                    }
                }else {
                    yearsList.add(new HistoryYear_DTO(date, new ArrayList<>()));
                }

                HistoryMonth_DTO.HistoryMonthFare_DTO fareDTO = new HistoryMonth_DTO.HistoryMonthFare_DTO(
                        fareIndex == i ? HistoryMonth_DTO.HistoryMonthFare_DTO.Type.SAVE_TO_CARD
                                : cancelRefundIndex == i ? HistoryMonth_DTO.HistoryMonthFare_DTO.Type.CANCEL_REFUND
                                : HistoryMonth_DTO.HistoryMonthFare_DTO.Type.NONE, fare);
                List<HistoryMonth_DTO> monthDTOList = yearsList.get(yearsList.size() - 1).getYearMonths();
                // Months are searched only inside the current year, so the first fare of a new
                // year always opens a new month group.
                if (monthDTOList.size() > 0) {
                    HistoryMonth_DTO lastMonth = monthDTOList.get(monthDTOList.size() - 1);
                    if (dateFormatter.format(date.getDateWithTz()).equals(dateFormatter.format(lastMonth.getMonthDate().getDateWithTz()))
                    ) {
                        lastMonth.getPassFares().add(fareDTO);
                    } else {
                        // numberOfMonths counts month groups created; it decides whether the
                        // filter radio group is shown.
                        numberOfMonths++;
                        monthDTOList.add(new HistoryMonth_DTO(date, new ArrayList<HistoryMonth_DTO.HistoryMonthFare_DTO>() {{
                            add(fareDTO);
                        }}, true));
                    }
                } else {
                    numberOfMonths++;
                    monthDTOList.add(new HistoryMonth_DTO(date, new ArrayList<HistoryMonth_DTO.HistoryMonthFare_DTO>() {{
                        add(fareDTO);
                    }}, true));
                }
            }

            // Flattens years into months in the same order for the unfiltered view.
            for(HistoryYear_DTO historyYear_dto : yearsList) {
                monthsList.addAll(historyYear_dto.getYearMonths());
            }

            findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.emptyLayout).setVisibility(View.GONE);
            refreshEmptyLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.mainLayout).setVisibility(View.GONE);
            findViewById(R.id.emptyLayout).setVisibility(View.VISIBLE);
            refreshEmptyLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }

        // Stops both refresh spinners whichever layout is now visible.
        refreshLayout.setRefreshing(false);
        refreshEmptyLayout.setRefreshing(false);

        // With zero or one month there is nothing to filter, so the radio group is hidden.
        findViewById(R.id.radioGroup).setVisibility(numberOfMonths > 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public List<HistoryYear_DTO> getDates() {
        // Returns the live list, so the date sheet sees the latest rebuild.
        return yearsList;
    }

    @Override
    public void showMonth(int yearIndex, int monthIndex, boolean label) {
        monthsList = new ArrayList<>();

        for(int y = yearIndex; y < yearsList.size(); y++) {
            for(int m = 0; m < yearsList.get(y).getYearMonths().size(); m++) {
                HistoryMonth_DTO month = yearsList.get(y).getYearMonths().get(m);

                if(y > yearIndex || m >= monthIndex) {
                    monthsList.add(month);
                }
            }
        }

        adapter.changeDataSet(monthsList);

        if(label) {
            RouteDate_DTO date = yearsList.get(yearIndex).getYearMonths().get(monthIndex).getMonthDate();
            SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            formatter.setTimeZone(TimeZone.getTimeZone(date.getTimezone()));
            dateRB.setText(formatter.format(date.getDateWithTz()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up navigation reports whether anything changed, then closes with the back slide
            // animation.
            setResult(RESULT_OK, new Intent(){{ putExtra(UPDATED_EXTRA, updated); }});
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the flag reaches
        // the caller.
        setResult(RESULT_OK, new Intent(){{ putExtra(UPDATED_EXTRA, updated); }});
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only acts when the details screen reports a change; other results are ignored.
        if(requestCode == PURCHASE_DETAILS_CODE && data != null
                && data.getBooleanExtra(UPDATED_EXTRA, false)) {
            updated = true;
            setResult(RESULT_OK, new Intent(){{
                putExtra(UPDATED_EXTRA, updated);
                // A product name from the details screen is forwarded to this screen's caller, and
                // this screen closes.
                if(data.hasExtra("productName")) {
                    putExtra("productName", data.getStringExtra("productName"));
                }
            }});

            if(data.hasExtra("productName")) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                // Without a product name the screen stays open and reloads: the inherited flag is
                // set, the overlay is shown, any cancelled pending load is announced, and the card
                // and history are refreshed.
                showPurchaseHistory = true;
                showLoading(true);
                if (data.hasExtra(PENDING_LOAD_CANCELED)) {
                    onCancelPendingLoad(data.getStringExtra(PENDING_LOAD_CANCELED));
                }
                updateCard();
                getCardHistory();
            }
        }
    }
}
