/*
 * Shows an invoice as a PDF inside the app, passing the URL from the launching intent to
 * DownloadInvoice together with the PDF view. Two buttons open the invoice URL and an optional
 * change-invoice URL through Utils.openUrl. The change button stays invisible when no change URL
 * was provided.
 */
package belnolor.belnolor.travelCards;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.github.barteksc.pdfviewer.PDFView;

import belnolor.belnolor.R;
import belnolor.belnolor.compoundViews.OutlineButton;
import belnolor.belnolor.compoundViews.SolidButton;
import belnolor.belnolor.utils.DownloadInvoice;
import belnolor.belnolor.utils.PickActivity;
import belnolor.belnolor.utils.UiUtils;
import belnolor.belnolor.utils.Utils;

public class DownloadInvoiceActivity extends PickActivity {

    /**
     * Intent extra keys the caller uses to pass the invoice and change-invoice URLs.
     */
    public static String EXTRA_INVOICE_URL = "invoiceURL";
    public static String EXTRA_CHANGE_INVOICE_URL = "changeInvoiceURL";
    PDFView pdfView;
    String invoiceURL = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.invoice_details);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // view
        View rootLayout = findViewById(R.id.rootLayout);

        // status bar
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootLayout);

        // set the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.arrow_back_purple_eva);
            toolbar.setNavigationOnClickListener(v -> onBackPressed());
        }

        pdfView = (PDFView)findViewById(R.id.pdfView);
        ConstraintLayout containerWebView = findViewById(R.id.containerWebView);

        OutlineButton changeInvoiceTV = findViewById(R.id.changeInvoiceTV);
        changeInvoiceTV.setLabel(R.string.change_invoice, SolidButton.TextSize.SMALL);

        ImageButton buyTV = findViewById(R.id.buyTV);

        // Separate locals assigned once in each branch stay effectively final, which the click
        // lambdas below require.
        String invoiceURL;
        String changeInvoiceURL;
        // With no extras both URLs become empty; with extras but a missing key, getStringExtra
        // returns null.
        if (getIntent().getExtras() != null) changeInvoiceURL = getIntent().getStringExtra(EXTRA_CHANGE_INVOICE_URL); else changeInvoiceURL = "";
        if (getIntent().getExtras() != null) invoiceURL = getIntent().getStringExtra(EXTRA_INVOICE_URL); else invoiceURL = "";

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        if (changeInvoiceURL == null || changeInvoiceURL.isEmpty()) changeInvoiceTV.setVisibility(View.INVISIBLE);
        changeInvoiceTV.setOnClickListener(view -> {
            // Opens the change page and then leaves this screen.
            Utils.openUrl(changeInvoiceURL, 0, this);
            onBackPressed();
        });

        buyTV.setOnClickListener(view -> Utils.openUrl(invoiceURL, 0, this));

        // The local shadows the field, so the field is assigned explicitly.
        this.invoiceURL = invoiceURL;

        DownloadInvoice.Companion.executeTask(invoiceURL, pdfView, DownloadInvoiceActivity.this);
    }
}
