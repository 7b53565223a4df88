/*
 * Shows one purchase or cancellation record, passed in through the intent, and offers the actions
 * that apply to it: loading a pending product onto the card, recharging, cancelling, and
 * downloading the invoice or credit note. onCreate reads the extras, fills the product and
 * purchase-info views, and looks up the name of the billing tax number in Firestore in the
 * background. It then calls assignLayout, which decides which option cards are visible and wires
 * their click handlers. Scanning, recharge and cancel flows are started through inherited methods,
 * and the overridden callbacks then either rebuild the layout or finish with a result that carries
 * an "updated" flag for the caller.
 */
package belnolor.belnolor.travelCards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import belnolor.belnolor.Errors;
import belnolor.belnolor.R;
import belnolor.belnolor.checkSystems.SystemsUtils;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.profile.dtos.TaxNumber;
import belnolor.belnolor.travelCards.controllers.WorkingModes_ENUM;
import belnolor.belnolor.travelCards.dal.dto.PassFare_DTO;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.travelCards.dal.dto.ScannablePassID;
import belnolor.belnolor.utils.CurrencyUtils;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.UiUtils;

public class PurchaseDetailsActivity extends TravelCardActionsActivity  {
    /**
     * Intent extra key for the index kept in passFareIndex; when the extra is absent the index
     * stays -1.
     */
    public final static String PASS_TRANSACTION_INDEX = "index";
    /**
     * Intent extra key for the PassFare_DTO to display; onCreate and assignLayout dereference it
     * without a null check, so the caller must always supply it.
     */
    public static final String PASS_FARE_KEY = "passFare";

    private PassFare_DTO passFare;
    /**
     * Errors sent by the caller under the "error" extra; when non-empty, the recharge option shows
     * a warning icon and opens an error layout instead of scanning.
     */
    private ArrayList<Errors> errors;
    private TravelCards_WS travelCards_ws;
    /**
     * Read and written by the inherited flows through getFareIndex and setFareIndex.
     */
    private int passFareIndex = -1;
    private LinearLayout loadingLayout;
    /**
     * Set to true once onStartLoadFare runs, and returned to the caller on back or up navigation
     * so it can tell whether to refresh.
     */
    private boolean updated = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_purchase_details);

        // Keeps the soft keyboard closed when the screen first opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        View root = findViewById(R.id.root_frame);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, root);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
        }

        ((TextView) findViewById(R.id.toolbarTitle)).setText(R.string.details);

        // Every later step reads this record, so it must be set before the views are filled.
        passFare = getIntent().getParcelableExtra(PASS_FARE_KEY);

        if (getIntent().hasExtra(PASS_TRANSACTION_INDEX)) {
            passFareIndex = getIntent().getIntExtra(PASS_TRANSACTION_INDEX, -1);
        }

        /****************************
         * Pass checkout layout
         ****************************/
        TextView passNameTV = findViewById(R.id.passNameTV);
        TextView profileTV = findViewById(R.id.profileTV);
        TextView holderTV = findViewById(R.id.holderTV);
        TextView expireDateTV = findViewById(R.id.expireDateTV);
        TextView expireTitleTV = findViewById(R.id.expireTitleTV);
        CardView passCheckoutLayout = findViewById(R.id.passCheckoutLayout);

        /****************************
         * Trevo checkout layout
         ****************************/
        CardView trevoCheckoutLayout = findViewById(R.id.trevoCheckoutLayout);
        TextView trevopassNameTV = findViewById(R.id.trevopassNameTV);
        TextView trevoCardNameTV = findViewById(R.id.trevocardNameTV);

        if (getIntent().hasExtra("error")) {
            errors = getIntent().getParcelableArrayListExtra("error");
        }
        
        // Pre-bought Trevo cards use a separate checkout card that shows only the product name,
        // while other cards also show profile and holder; travelCard comes from the superclass and
        // must already be set at this point.
        if (travelCard.getScannablePassId() == ScannablePassID.TREVO_PRE_BOUGHT.getValue()) {
            passCheckoutLayout.setVisibility(View.GONE);
            trevoCheckoutLayout.setVisibility(View.VISIBLE);
            trevopassNameTV.setText(passFare.getProductName());
            trevoCardNameTV.setVisibility(View.INVISIBLE);
        } else {
            passCheckoutLayout.setVisibility(View.VISIBLE);
            trevoCheckoutLayout.setVisibility(View.GONE);
            passNameTV.setText(passFare.getProductName());
            // Falls back to an empty string when the card has no profile or the profile has no
            // name.
            profileTV.setText(travelCard.getProfile() != null && travelCard.getProfile().getName() != null ? travelCard.getProfile().getName() : "");
            holderTV.setText(travelCard.getHolder().getName());
        }

        // A product named Zapping, matched ignoring case, never shows an expiry row.
        if (passFare.getProductName().equalsIgnoreCase("Zapping")) {
            expireDateTV.setVisibility(View.GONE);
            expireTitleTV.setVisibility(View.GONE);
        } else {
            SimpleDateFormat monthDate = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
            monthDate.setTimeZone(TimeZone.getDefault());

            // The expiry row is shown only when the validity list has at least one entry, and its
            // text comes from getProductValidFor rather than from that list.
            if (passFare.getValidFor().size() > 0) {
                expireDateTV.setText(passFare.getProductValidFor());
                expireDateTV.setTextColor(ContextCompat.getColor(this, R.color.success_500_default));
            } else {
                expireDateTV.setVisibility(View.GONE);
                expireTitleTV.setVisibility(View.GONE);
            }
        }

        /****************************
         * Purchase info layout
         ****************************/
        TextView transactionDateTV = findViewById(R.id.dateValueTV);
        TextView transactionPayTV = findViewById(R.id.paymentValueTV);
        TextView transactionTaxNumberTV = findViewById(R.id.taxValueTV);
        TextView transactionTaxNameTV = findViewById(R.id.taxValueNameTV);
        TextView transactionTotalPriceTV = findViewById(R.id.totalValueTV);

        /** Date **/
        SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        // For a cancellation record the date and its time zone come from the cancellation date,
        // otherwise from the purchase date, so the shown day is formatted in the time zone stored
        // with that date and not in the device's zone.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone((passFare.getType() != PassFare_DTO.Type.CANCELLATION ? passFare.getPurchaseDate() : passFare.getCancellationDate()).getTimezone()));

        transactionDateTV.setText(simpleDateFormat.format((passFare.getType() != PassFare_DTO.Type.CANCELLATION ? passFare.getPurchaseDate() : passFare.getCancellationDate()).getDateWithTz()));

        /** Tax number **/
        if (passFare.getBillingDetails() != null && passFare.getBillingDetails().getTaxNumber() != null) {
            // The tax name label is filled later, only if the lookup below finds a match.
            transactionTaxNumberTV.setText(passFare.getBillingDetails().getTaxNumber());

            //Get tax name
            String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
            // Fetches all tax numbers stored for the signed-in user and shows the name of the
            // first one whose number equals the billing tax number, ignoring case; this needs a
            // signed-in user, and if nothing matches the label keeps its layout text.
            Firebase_DAL.getInstance().getAllTaxNumbers(uid, new OnCompleteListener<QuerySnapshot>() {
                @Override
                public void onComplete(@NonNull Task<QuerySnapshot> task) {
                    if(task.isSuccessful()) {
                        for (DocumentSnapshot document : task.getResult()) {
                            Log.d("PurchaseDetailsActivity", "onComplete: " +document.getId() + " => " + document.getData());
                            TaxNumber number = new TaxNumber();
                            try{
                                // Maps the document onto TaxNumber by its fields; a document whose
                                // stored types do not fit makes this throw and falls into the
                                // manual path below.
                                number = document.toObject(TaxNumber.class);
                            } catch (Exception e) {
                                /** Fall back to reading the fields manually and store the fixed tax number */
                                Map<String, Object> data = document.getData();

                                // A missing name or number becomes the text "null" through
                                // String.valueOf, and preferred defaults to false when absent.
                                number = new TaxNumber(
                                        String.valueOf(data.get("name")),
                                        String.valueOf(data.get("number")),
                                        data.containsKey("preferred") ? (boolean) data.get("preferred") : false
                                );
                                // The document id is carried over so the update below writes to
                                // the same document.
                                number.setId(document.getId());

                                Firebase_DAL.getInstance().updateTaxNumber(FirebaseAuth.getInstance().getCurrentUser().getUid(), number);
                            }

                            // String.valueOf turns a null number into "null" before comparing, and
                            // the break stops at the first match so later documents are not
                            // mapped.
                            if ((number != null) && (String.valueOf(number.getNumber()).equalsIgnoreCase(passFare.getBillingDetails().getTaxNumber()))) {
                                transactionTaxNameTV.setText(number.getName());
                                break;
                            }
                        }
                    } else {
                        Log.w("PurchaseDetailsActivity", "Error getting documents.", task.getException());
                    }
                }
            });

        } else {
            // A dash stands in when the purchase has no billing tax number.
            transactionTaxNameTV.setText("-");
        }

        /** Payment **/
        if (passFare.getBillingDetails() != null && passFare.getBillingDetails().getPaymentMethod() != null)
            transactionPayTV.setText(passFare.getBillingDetails().getPaymentMethod());
        else
            transactionPayTV.setText("-");
        /** Price **/
        transactionTotalPriceTV.setText(CurrencyUtils.setCurrency(passFare.getCurrency()).format(passFare.getPrice() / 100.0));

        // assignLayout runs before loadingLayout is looked up; its listeners only touch
        // loadingLayout when clicked, by which time the field is set.
        assignLayout();

        loadingLayout = findViewById(R.id.loadingLayout);
        loadingLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.greyTColorDarker));
        loadingLayout.setVisibility(View.GONE);
        // Making the overlay clickable stops taps from reaching the buttons behind it while a
        // request runs.
        loadingLayout.setClickable(true);
    }

    /**
     * Picks the visible actions from the record's state, checked in order: cancellation record,
     * pending load, then a regular purchase; invoice download is handled separately after that. It
     * is also called again from onStartLoadFare, so each branch sets the visibility of the views
     * it controls rather than relying on earlier state.
     */
    private void assignLayout() {
        TextView detailsInfoTV = findViewById(R.id.detailsInfoTV);
        TextView purchaseTV = findViewById(R.id.purchaseTV);

        CardView saveToCardCV = findViewById(R.id.saveToCardCV);

        CardView optionsCV = findViewById(R.id.optionsCV);

        TextView rechargeTV = findViewById(R.id.rechargeTV);
        View rechargeSep = findViewById(R.id.rechargeSep);

        TextView downloadInvoiceTV = findViewById(R.id.downloadTV);

        CardView cancelCV = findViewById(R.id.cancelCV);

        // Adds a red warning triangle at the end of the recharge label, next to the swap icon at
        // its start.
        if (errors != null && !errors.isEmpty()) {
            rechargeTV.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_swap), null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_red_triangle), null);
        }


        // A cancellation record is shown as a refund: the labels change, the total turns green,
        // the download becomes a credit note, and recharge, cancel and load-to-card are hidden.
        if (passFare.getType() == PassFare_DTO.Type.CANCELLATION) {
            /****************************
             * Purchase info layout
             ****************************/
            detailsInfoTV.setText(R.string.refund_info);
            purchaseTV.setText(R.string.cancelation_date);
            ((TextView) findViewById(R.id.totalTV)).setText(R.string.total);

            TextView total = findViewById(R.id.totalValueTV);
            total.setTextColor(ContextCompat.getColor(this, R.color.success_600));

            downloadInvoiceTV.setText(R.string.download_credit_note);

            /****************************
             * Options layout
             ****************************/
            rechargeTV.setVisibility(View.GONE);

            cancelCV.setVisibility(View.GONE);

            saveToCardCV.setVisibility(View.GONE);

        } else if (passFare.getPendingLoad() != null) {
            saveToCardCV.setVisibility(View.VISIBLE);
            // Saves the product name in the inherited productNameLoading, then starts a scan in
            // LOAD_CARD mode with the pending load's product id, settings and pick transaction id.
            saveToCardCV.setOnClickListener(view -> {
                productNameLoading = passFare.getProductName();
                scanToLoad(passFare.getProductName(),
                    passFare.getPendingLoad().getProductId(),
                    passFare.getPendingLoad().getProdSettings(),
                    passFare.getPendingLoad() != null ? passFare.getPendingLoad().getPickTransactionId() : passFare.getPickTransactionId(),
                    WorkingModes_ENUM.LOAD_CARD );
            });

            /** Recharge **/
            rechargeTV.setVisibility(View.GONE);
            /** Cancel **/
            cancelCV.setVisibility(View.VISIBLE);
            // Cancelling a pending load goes through showCancelDialog; the result comes back
            // through onCancelPendingLoad.
            cancelCV.setOnClickListener(view -> showCancelDialog(passFare.getProductName(), passFare.getPendingLoad()));

        } else {
            /****************************
             * Options layout
             ****************************/
            saveToCardCV.setVisibility(View.GONE);

            /** Recharge **/
            if (passFare.getRechargeDetails() != null) {
                // getProductNameIndex returns -1 when the card has no transaction for this product
                // name, and in that case recharge is always offered; otherwise canRecharge on the
                // card's matching transaction decides.
                if (getProductNameIndex(passFare.getProductName()) == -1) {
                    rechargeTV.setVisibility(View.VISIBLE);
                } else {
                    if (canRecharge(travelCard.getTransactions().get(getProductNameIndex(passFare.getProductName())))) {
                        rechargeTV.setVisibility(View.VISIBLE);
                    } else {
                        rechargeTV.setVisibility(View.GONE);
                    }
                }
                rechargeTV.setOnClickListener(view -> {
                    // Exactly one error opens its error layout; with more than one error, the tap
                    // does nothing.
                    if (errors != null && !errors.isEmpty()) {
                        if (errors.size() == 1) {
                            SystemsUtils.openLayoutError(PurchaseDetailsActivity.this, getWindow(), getLayoutInflater(), errors.get(0));
                        }
                    } else {
                        // The product index is looked up again when the scan callback runs, rather
                        // than reusing the value computed when the layout was built.
                        scanToAction(pass_dto -> {
                            int productNameIndex = getProductNameIndex(passFare.getProductName());
                            if (productNameIndex != -1) { //the type of transaction is already in the card
                                if (passFare.getProductName().equalsIgnoreCase("Zapping")) {
                                    // A Zapping product already on the card is recharged by its
                                    // index and skips the canRecharge check.
                                    rechargeZapping(productNameIndex, true);
                                    return;
                                }

                                Pass_DTO.Transaction_DTO transaction_dto = travelCard.getTransactions().get(productNameIndex);
                                if (canRecharge(transaction_dto)) {
                                    // Uses the card transaction's product id, name and recharge
                                    // details with the flag true; the not-found branch below uses
                                    // the record's own values with false.
                                    rechargeFare(transaction_dto.getProductId(), transaction_dto.getProductName(), transaction_dto.getRechargeDetails(), true);
                                } else {
                                    //Mostrar en pop up que no puede recargar
                                    DialogUtils.showSecondaryInfoDialog(PurchaseDetailsActivity.this, getLayoutInflater(),
                                            new DialogUtils.PositiveDialogListener() {
                                                @Override
                                                public void onPositiveClick() {

                                                }
                                            },
                                            getString(R.string.recharge_inactive_title),
                                            getString(R.string.recharge_inactive_msg),
                                            getString(R.string.ok),
                                            true, false
                                    );
                                }
                            } else { //transaction type was not found in the card
                                rechargeFare(passFare.getProductId(), passFare.getProductName(), passFare.getRechargeDetails(), false);
                            }
                        });
                    }
                });
            } else {
                rechargeTV.setVisibility(View.GONE);
            }

            /** Cancel **/
            if (passFare.getCancelDetails() != null && passFare.getCancelDetails().isCancellable()) {
                // Cancel is offered only when the record is cancellable and its deadline is later
                // than the device clock's current time.
                if (passFare.getCancelDetails().getCancelUntilDate() != null && passFare.getCancelDetails().getCancelUntilDate().getDateWithTz().after(new Date())) {
                    cancelCV.setVisibility(View.VISIBLE);
                    cancelCV.setOnClickListener(view -> {
                        /** Cancel Preview **/
                        showCancelConditions(passFare.getCardLoadId(), passFare.getPickTransactionId());
                    });
                } else if (passFare.getCancelDetails().getCancelUntilDate()  == null) {
                    // With no deadline, cancel is offered too; this listener also shows the
                    // loading overlay before asking for the cancellation preview.
                    cancelCV.setVisibility(View.VISIBLE);
                    cancelCV.setOnClickListener(view -> {
                        /** Cancel Preview **/
                        loadingLayout.setVisibility(View.VISIBLE);
                        showCancelConditions(passFare.getCardLoadId(), passFare.getPickTransactionId());
                    });
                }
            } else {
                cancelCV.setVisibility(View.GONE);
            }
        }

        // Download needs a request invoice ID in the billing details; for a cancellation record
        // the label was already changed to credit note above.
        if (passFare.getBillingDetails() != null && passFare.getBillingDetails().getRequestInvoiceID() != null) {
            downloadInvoiceTV.setVisibility(View.VISIBLE);

            travelCards_ws = TravelCards_WS.getInstance(this);
            downloadInvoiceTV.setOnClickListener(view -> {
                loadingLayout.setVisibility(View.VISIBLE);
                // The overlay stays up while the request runs; on success DownloadInvoiceActivity
                // opens with both URLs, and onResume hides the overlay on return.
                travelCards_ws.downloadInvoice(passFare.getBillingDetails().getRequestInvoiceID(), new TravelCards_WS.InvoiceListener() {
                    @Override
                    public void onSuccess(String url, String changeInvoiceUrl) {
                        Intent intent = new Intent(PurchaseDetailsActivity.this, DownloadInvoiceActivity.class);
                        intent.putExtra(DownloadInvoiceActivity.EXTRA_INVOICE_URL, url);
                        intent.putExtra(DownloadInvoiceActivity.EXTRA_CHANGE_INVOICE_URL, changeInvoiceUrl);
                        startActivity(intent);
                    }

                    @Override
                    public void onGenericError(String title, String description) {
                        // Empty title and description mean no server message is available, so a
                        // default error dialog is shown; otherwise the server text is shown as an
                        // info dialog.
                        if (title.isEmpty() && description.isEmpty()) {
                            DialogUtils.showDefaultErrorDialog(PurchaseDetailsActivity.this, getLayoutInflater());
                        } else {
                            DialogUtils.showDefaultInfoDialog(PurchaseDetailsActivity.this, getLayoutInflater(), title, description);
                        }
                        loadingLayout.setVisibility(View.GONE);
                    }
                });
            });

            // The separator is shown only when both recharge and download are visible.
            if (rechargeTV.getVisibility() == View.VISIBLE) {
                rechargeSep.setVisibility(View.VISIBLE);
            }
        } else {
            downloadInvoiceTV.setVisibility(View.GONE);
        }

        // The whole options card is hidden when neither download nor recharge is visible, even if
        // cancel or load-to-card is showing.
        optionsCV.setVisibility(downloadInvoiceTV.getVisibility() == View.VISIBLE || rechargeTV.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showLoading(boolean show) {
        // Shows or hides the blocking overlay.
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getFareIndex() {
        return passFareIndex;
    }

    @Override
    public void setFareIndex(int passFareIndex) {
        this.passFareIndex = passFareIndex;
    }

    @Override
    public void showChangeFare(String productName) {}

    @Override
    public void onStartLoadFare() {
        // Rebuilds the options for the new state and marks the record as changed, so back or up
        // navigation reports updated=true.
        assignLayout();
        updated = true;
    }

    @Override
    public void onChangeFareCompleted() {}

    @Override
    public void onLoadFareCompleted() {
        // Returns RESULT_OK with the product name and updated=true, then closes with the slide-out
        // animation.
        setResult(Activity.RESULT_OK, new Intent() {{
            putExtra("productName", passFare.getProductName());
            putExtra("updated", true);
        }});
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears any overlay still showing from a flow that opened another screen, such as the
        // invoice download.
        if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onCancelFareCompleted() {
        setResult(Activity.RESULT_OK, new Intent() {{
            // Only the updated flag is returned, so the caller refreshes without any product name.
            putExtra("updated", true);
        }});
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCancelPendingLoad(String productName) {
        setResult(Activity.RESULT_OK, new Intent() {{
            putExtra("updated", true);
            // Also returns the name of the product whose pending load was cancelled.
            putExtra("fareCanceled", productName);
        }});
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onLoadFareFail() {
        // A failed load still ends with RESULT_OK and updated=true, so the caller refreshes either
        // way.
        setResult(Activity.RESULT_OK, new Intent() {{
            putExtra("updated", true);
        }});
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow returns the same updated flag as the back button.
                setResult(Activity.RESULT_OK, new Intent() {{
                    putExtra("updated", updated);
                }});
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives it.
        setResult(Activity.RESULT_OK, new Intent() {{
            putExtra("updated", updated);
        }});
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onCardUpdated() {

    }

    @Override
    public void onGetProducts() {}

    @Override
    public void onGetCardHistory() {}
}
