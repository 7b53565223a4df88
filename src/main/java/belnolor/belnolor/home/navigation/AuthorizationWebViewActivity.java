/*
 * Shows HTML received in the intent inside a WebView and waits for it to navigate to a given
 * redirect URL. The web content stays hidden behind a loading layout until a page other than the
 * redirect URL finishes loading. As soon as loading of the redirect URL starts, the activity
 * returns RESULT_OK with the charge token, plus the card token and tax details when present, and
 * closes. These values come from the intent and are passed back unchanged; the page's own response
 * is never read.
 */
package belnolor.belnolor.home.navigation;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.nio.charset.StandardCharsets;

import belnolor.belnolor.R;
import belnolor.belnolor.home.park.TaxDetails_DTO;
import belnolor.belnolor.utils.UiUtils;

public class AuthorizationWebViewActivity extends AppCompatActivity {

    //global defined constants declaration
    public static String REDIRECT_URL_KEY = "redirectURL";
    /**
     * This extra holds HTML markup, not a URL, and it is loaded directly; it must be present
     * because onCreate calls getBytes on it.
     */
    public static String REDIRECT_KEY = "redirect";
    /**
     * These keys serve both for reading the incoming intent and for writing the result intent.
     */
    public static String CHARGE_TOKEN_KEY = "chargeToken";
    public static String CARD_TOKEN_KEY = "cardToken";
    public static String TAX_DETAILS = "taxDetails";

    //views and data received by intent
    private ProgressBar progressBar;
    private TextView textProgressBar;
    private Toolbar toolbar;
    private ConstraintLayout containerWebView;
    private LinearLayout loadingLayout;
    private WebView webView;
    /**
     * Filled from the intent in onCreate and read by the WebViewClient callbacks.
     */
    String redirectURL;
    String redirect;
    String chargeToken;
    String cardToken;
    TaxDetails_DTO taxDetails_dto;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_auth_web_view_notification);

        View rootView = findViewById(R.id.rootLayout);
        UiUtils.setupEdgeToEdgeWithLightStatusBar(this, R.color.whiteColor, rootView);

        //initialize views
        webView = findViewById(R.id.webView);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_dark_eva);
        }

        containerWebView = findViewById(R.id.containerWebView);
        // Kept invisible until the first page that is not the redirect URL finishes.
        containerWebView.setVisibility(View.INVISIBLE);
        progressBar = findViewById(R.id.progress_bar);
        textProgressBar = findViewById(R.id.progress_bar_message);
        loadingLayout = findViewById(R.id.loadingLayout);

        //get data sent by intent
        redirectURL = getIntent().getStringExtra(REDIRECT_URL_KEY);
        redirect = getIntent().getStringExtra(REDIRECT_KEY);
        chargeToken = getIntent().getStringExtra(CHARGE_TOKEN_KEY);
        cardToken = getIntent().getStringExtra(CARD_TOKEN_KEY);
        taxDetails_dto = getIntent().getParcelableExtra(TAX_DETAILS);

        // The client is set before anything loads so every navigation event reaches it.
        webView.setWebViewClient(new CustomWebViewClient());
        // These settings apply to the redirect HTML loaded at the end of onCreate, which is
        // base64-encoded so loadData does not misread characters such as '#' or '%' in the markup.
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true); //activate javascript on page
        webSettings.setDisplayZoomControls(true); //activate zoom

        //load page
        webView.loadData(Base64.encodeToString(redirect.getBytes(StandardCharsets.UTF_8), 0), "text/html; charset=utf-8", "base64");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Closing by the toolbar icon sets no result, so the caller receives RESULT_CANCELED.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Drives the screen from navigation events: onPageStarted detects the redirect URL and ends
     * the flow, and onPageFinished reveals every other page.
     */
    private class CustomWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // The comparison is case-insensitive but otherwise exact, so a URL differing by a
            // trailing slash or query string is shown as an ordinary page. With no redirect URL
            // supplied, equalsIgnoreCase(null) is false, so every page is shown.
            super.onPageFinished(view, url);

            //when page stops loading check for redirectURL
            if (!url.equalsIgnoreCase(redirectURL)) {
                //redirectURL not found - show page
                loadingLayout.setVisibility(View.GONE);
                containerWebView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Returning false keeps link navigation inside this WebView, which lets onPageStarted see
         * the redirect URL.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            //load url inside the WebView
            return false;
        }

        /**
         * The check runs when loading starts, so the page at the redirect URL is never displayed.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            //While the page is loading check for redirectURL
            if (url.equalsIgnoreCase(redirectURL)) {
                //hide page an show loading - starting validations
                loadingLayout.setVisibility(View.VISIBLE);
                containerWebView.setVisibility(View.GONE);
                //set result to RESULT_OK and go to last activity.
                setResult(RESULT_OK, new Intent() {
                    {
                        // The charge token is always put, even when null; the card token and tax
                        // details are added only when present.
                        putExtra(CHARGE_TOKEN_KEY, chargeToken); //data sent to Activity that opened this View
                        if (cardToken != null) {
                            putExtra(CARD_TOKEN_KEY, cardToken); //data sent to Activity that opened this View
                        }
                        if (taxDetails_dto != null) {
                            putExtra(TAX_DETAILS, taxDetails_dto); //data sent to Activity that opened this View
                        }
                    }
                });
                // Closing here stops the page from finishing, so onPageFinished never reveals it.
                finish();
            }
        }
    }
}
