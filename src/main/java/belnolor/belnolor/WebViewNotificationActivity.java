/*
 * Shows notification content in a WebView, loaded from a "url" extra, an HTML string in "data", or
 * both. The content container stays invisible behind a progress bar and message until
 * CustomWebViewClient reports the page finished, and then it is revealed. Links open inside the
 * same WebView. The toolbar close icon starts MainActivity.
 */
package belnolor.belnolor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.nio.charset.StandardCharsets;

public class WebViewNotificationActivity extends AppCompatActivity {

    private WebView webView;
    private Toolbar toolbar;
    private ConstraintLayout container;
    private ProgressBar progressBar;
    private TextView textProgressBar;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_notification);

        webView = findViewById(R.id.webview);
        toolbar = findViewById(R.id.toolbar);
        // The click starts MainActivity, and this activity is not finished here.
        toolbar.setNavigationIcon(getResources().getDrawable(R.mipmap.ic_close_purple));
        toolbar.setNavigationOnClickListener(v -> {
                    startActivity(new Intent(this, MainActivity.class));
                }
        );
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        container = findViewById(R.id.container2);
        // Stays invisible until onPageFinished reveals it.
        container.setVisibility(View.INVISIBLE);

        progressBar = findViewById(R.id.progress_bar);
        textProgressBar = findViewById(R.id.progress_bar_message);


        String url = getIntent().getStringExtra("url");
        String data = getIntent().getStringExtra("data");

        webView.setWebViewClient(new CustomWebViewClient());
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDisplayZoomControls(true);

        // If both extras are present, both load calls run, and the data load is issued second.
        if(url!= null){
            webView.loadUrl(url);
        }

        if(data!= null){
            // Base64 encoding lets loadData accept HTML that contains characters such as '#' or
            // '%', which would otherwise be read as part of the data URL.
            webView.loadData(Base64.encodeToString(data.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), "text/html; charset=utf-8", "base64");
        }
    }


    private class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL in this view and returning true keeps every link inside this WebView
            // instead of handing it to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            progressBar.setVisibility(View.GONE);
            textProgressBar.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
        }
    }
}
